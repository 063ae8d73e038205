// Stand-in for PictureSelector (com.luck.picture.lib): media type constants used by this app.
package com.luck.picture.lib.config;

public final class PictureMimeType {
    private PictureMimeType() {
    }

    public static int ofImage() {
        return 1;
    }
}

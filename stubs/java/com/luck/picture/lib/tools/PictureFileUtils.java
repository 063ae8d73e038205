// Stand-in for PictureSelector (com.luck.picture.lib): manages the cache folder holding copies of picked images.
package com.luck.picture.lib.tools;

import android.content.Context;

import java.io.File;

public final class PictureFileUtils {
    private PictureFileUtils() {
    }

    /** Deletes the copies that PictureSelector made in the cache folder "picture_selector". */
    public static void deleteCacheDirFile(Context context) {
        File[] files = new File(context.getCacheDir(), "picture_selector").listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }
}

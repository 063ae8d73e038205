// Stand-in for PictureSelector (com.luck.picture.lib): opens the system image picker and turns its
// result into local files, written for this app.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureSelector {
    private static Context appContext;

    final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        Context app = activity.getApplicationContext();
        appContext = app != null ? app : activity;
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(this, mimeType);
    }

    /**
     * Gives at most one item, taken from the Intent's data URI, and copies content URIs into the
     * cache; the library's method reads the list that its own picker put into the Intent.
     */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return result;
        }
        if ("file".equals(uri.getScheme())) {
            result.add(new LocalMedia(uri.getPath()));
            return result;
        }
        // Returns empty when create was never called in this process, because the content resolver
        // comes from that stored context.
        if (appContext == null) {
            return result;
        }
        String ext = null;
        try {
            String type = appContext.getContentResolver().getType(uri);
            ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        } catch (RuntimeException ignored) {
            // no provider answering for this uri: fall back to jpg
        }
        File dir = new File(appContext.getCacheDir(), "picture_selector");
        File copy = new File(dir, "picked_" + System.currentTimeMillis() + "." + (ext != null ? ext : "jpg"));
        try (InputStream in = appContext.getContentResolver().openInputStream(uri)) {
            if (in == null || (!dir.isDirectory() && !dir.mkdirs())) {
                return result;
            }
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            result.add(new LocalMedia(copy.getPath()));
        } catch (IOException | SecurityException e) {
            Log.w("PictureSelector", "cannot copy " + uri, e);
        }
        return result;
    }
}

// Stand-in for UpdateAppManager (com.vector.update_app): asks the update URL through the app's HttpManager,
// downloads the APK and starts the installer. Written for this app.
package com.vector.update_app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vector.update_app.service.DownloadService;

import java.io.File;
import java.util.HashMap;

public class UpdateAppManager {
    private final Activity activity;
    private final HttpManager httpManager;
    private final String updateUrl;
    private final boolean post;
    private final String targetPath;
    private UpdateAppBean bean;

    private UpdateAppManager(Builder builder) {
        this.activity = builder.activity;
        this.httpManager = builder.httpManager;
        this.updateUrl = builder.updateUrl;
        this.post = builder.post;
        this.targetPath = builder.targetPath;
    }

    public void checkNewApp(final UpdateCallback callback) {
        callback.onBefore();
        HttpManager.Callback answer = new HttpManager.Callback() {
            @Override
            public void onResponse(String result) {
                callback.onAfter();
                UpdateAppBean parsed = callback.parseJson(result);
                if (parsed != null && parsed.isUpdate()) {
                    bean = parsed;
                    callback.hasNewApp(parsed, UpdateAppManager.this);
                } else {
                    callback.noNewApp("没有新版本");
                }
            }

            @Override
            public void onError(String error) {
                callback.onAfter();
                callback.noNewApp(error);
            }
        };
        if (post) {
            httpManager.asyncPost(updateUrl, new HashMap<String, String>(), answer);
        } else {
            httpManager.asyncGet(updateUrl, new HashMap<String, String>(), answer);
        }
    }

    /**
     * The download runs straight through the HttpManager, not through the background
     * DownloadService that the real library starts.
     */
    public void download(final DownloadService.DownloadCallback callback) {
        String url = bean.getApkFileUrl();
        String fileName = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(fileName)) {
            fileName = "update.apk";
        }
        httpManager.download(url, targetPath, fileName, new HttpManager.FileCallback() {
            private boolean maxSet;

            @Override
            public void onBefore() {
                callback.onStart();
            }

            @Override
            public void onProgress(float progress, long total) {
                if (!maxSet) {
                    maxSet = true;
                    callback.setMax(total);
                }
                callback.onProgress(progress, total);
            }

            @Override
            public void onResponse(File file) {
                if (callback.onFinish(file)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // A file URI goes straight to the installer, while the real library hands the
                    // APK over through a FileProvider on newer Android versions.
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.startActivity(intent);
                    } catch (RuntimeException e) {
                        callback.onError("无法安装: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    public static class Builder {
        private Activity activity;
        private HttpManager httpManager;
        private String updateUrl;
        private boolean post;
        private String targetPath;

        public Builder() {
        }

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder setPost(boolean post) {
            this.post = post;
            return this;
        }

        public Builder setTargetPath(String targetPath) {
            this.targetPath = targetPath;
            return this;
        }

        public UpdateAppManager build() {
            return new UpdateAppManager(this);
        }
    }
}

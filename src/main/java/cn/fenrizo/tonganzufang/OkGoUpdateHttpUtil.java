/*
 * Adapts the update library's HttpManager to OkGo. GET and POST share one StringCallback that
 * passes the body or the exception text to the library's callback. download saves the file under
 * path and fileName and reports progress as it goes.
 */
package cn.fenrizo.tonganzufang;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.vector.update_app.HttpManager;

import java.io.File;
import java.util.Map;

/**
 * The update library's HttpManager, done with OkGo.
 */
public class OkGoUpdateHttpUtil implements HttpManager {
    @Override
    public void asyncGet(String url, Map<String, String> params, Callback callBack) {
        OkGo.<String>get(url).params(params).execute(answer(callBack));
    }

    @Override
    public void asyncPost(String url, Map<String, String> params, Callback callBack) {
        OkGo.<String>post(url).params(params).execute(answer(callBack));
    }

    /**
     * On error the library gets String.valueOf of the exception, which is "null" when the response
     * carries none.
     */
    private static StringCallback answer(final Callback callBack) {
        return new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                callBack.onResponse(response.body());
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                callBack.onError(String.valueOf(response.getException()));
            }
        };
    }

    @Override
    public void download(String url, String path, String fileName, final FileCallback callback) {
        // onBefore is called before the request is even queued, so the library can show its
        // progress UI first.
        callback.onBefore();
        // The parameter's FileCallback is the update library's nested type, so OkGo's callback is
        // named in full.
        OkGo.<File>get(url).execute(new com.lzy.okgo.callback.FileCallback(path, fileName) {
            @Override
            public void onSuccess(Response<File> response) {
                callback.onResponse(response.body());
            }

            @Override
            public void onError(Response<File> response) {
                super.onError(response);
                callback.onError(String.valueOf(response.getException()));
            }

            @Override
            public void downloadProgress(Progress progress) {
                // fraction runs from 0 to 1, and totalSize is the byte count OkGo reports.
                callback.onProgress(progress.fraction, progress.totalSize);
            }
        });
    }
}

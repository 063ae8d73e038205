// Stand-in for OkGo (com.lzy.okgo): shared request logic; builds an OkHttp call, enqueues it and
// delivers every callback on the Android main thread. Written for this app.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public abstract class Request<T, R extends Request<T, R>> {
    protected final String url;
    protected final Map<String, String> headers = new LinkedHashMap<>();
    protected final Map<String, String> params = new LinkedHashMap<>();
    protected final Map<String, File> files = new LinkedHashMap<>();
    protected Object tag;
    /**
     * Cache key and mode are stored but never read, so nothing is cached; OkGo itself uses them to
     * read and write its response cache.
     */
    protected String cacheKey;
    protected CacheMode cacheMode = CacheMode.NO_CACHE;

    private Handler mainHandler;
    private Callback<T> callback;

    protected Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    private R self() {
        return (R) this;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return self();
    }

    public R cacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return self();
    }

    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return self();
    }

    public R headers(String name, String value) {
        headers.put(name, value);
        return self();
    }

    public R params(String name, String value) {
        params.put(name, value == null ? "" : value);
        return self();
    }

    public R params(String name, File file) {
        files.put(name, file);
        return self();
    }

    public R params(Map<String, String> map) {
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                params(e.getKey(), e.getValue());
            }
        }
        return self();
    }

    /** Builder with the url, method and body set; headers and tag are added by execute. */
    protected abstract okhttp3.Request.Builder newBuilder();

    /**
     * The stub Callback has no onStart or onFinish, so only onSuccess or onError, plus progress,
     * ever reach it, unlike OkGo, which calls both around every request.
     */
    public void execute(final Callback<T> callback) {
        this.callback = callback;
        this.mainHandler = new Handler(Looper.getMainLooper());
        okhttp3.Request request;
        try {
            okhttp3.Request.Builder builder = newBuilder();
            for (Map.Entry<String, String> e : headers.entrySet()) {
                builder.header(e.getKey(), e.getValue());
            }
            if (tag != null) {
                builder.tag(tag);
            }
            request = builder.build();
        } catch (RuntimeException e) {
            deliverError(e);
            return;
        }
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    if (!response.isSuccessful()) {
                        deliverError(new IOException("HTTP " + response.code() + " " + response.message()));
                        return;
                    }
                    final Response<T> result = new Response<>(callback.convertResponse(response), null);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (Throwable t) {
                    deliverError(t);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void deliverError(Throwable error) {
        final Response<T> result = new Response<>(null, error);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(result);
            }
        });
    }

    /** Wraps a body so that every chunk actually written to the network reports uploadProgress. */
    protected RequestBody wrapForUploadProgress(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    private long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        final Progress progress = new Progress(written, total);
                        // Progress is posted for every chunk written, whereas OkGo limits its
                        // progress updates to a fixed refresh interval.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.uploadProgress(progress);
                            }
                        });
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
    }
}

// Stand-in for OkGo (com.lzy.okgo): POST request sending a form body, or multipart when asked or when files are attached.
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private boolean multipart;

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest<T> isMultipart(boolean multipart) {
        this.multipart = multipart;
        return this;
    }

    @Override
    protected okhttp3.Request.Builder newBuilder() {
        RequestBody body;
        if ((multipart || !files.isEmpty()) && !(params.isEmpty() && files.isEmpty())) {
            MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : params.entrySet()) {
                mb.addFormDataPart(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, File> e : files.entrySet()) {
                File f = e.getValue();
                // Every file part is sent as application/octet-stream; OkGo itself guesses each
                // part's type from the file name.
                mb.addFormDataPart(e.getKey(), f.getName(), RequestBody.create(OCTET_STREAM, f));
            }
            body = mb.build();
        } else {
            FormBody.Builder fb = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                fb.add(e.getKey(), e.getValue());
            }
            body = fb.build();
        }
        return new okhttp3.Request.Builder().url(url).post(wrapForUploadProgress(body));
    }
}

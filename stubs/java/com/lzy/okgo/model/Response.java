// Stand-in for OkGo (com.lzy.okgo): result handed to callbacks (converted body or the error), written for this app.
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;
    private final Throwable exception;
    private final int code;

    public Response(T body, Throwable exception, int code) {
        this.body = body;
        this.exception = exception;
        this.code = code;
    }

    public T body() {
        return body;
    }

    public Throwable getException() {
        return exception;
    }

    /** HTTP status code, or -1 when no answer was received. */
    public int code() {
        return code;
    }
}

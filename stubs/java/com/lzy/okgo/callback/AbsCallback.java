/*
 * Replacement for the unserved OkGo HTTP library (com.lzy.okgo): the request callback. The body is
 * converted on OkHttp's thread; onSuccess / onError and onFinish run on the main thread.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class AbsCallback<T> {

    /**
     * Turns the raw answer into the callback's body type. Runs off the main thread; a thrown
     * exception makes the request fail with onError.
     */
    public abstract T convertResponse(okhttp3.Response response) throws Throwable;

    public abstract void onSuccess(Response<T> response);

    public void onError(Response<T> response) {
        Throwable exception = response.getException();
        if (exception != null) {
            exception.printStackTrace();
        }
    }

    public void onFinish() {
    }
}

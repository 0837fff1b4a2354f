package com.elralio.smarthome.support.api;

/**
 * 接口请求回调，在主线程回调
 *
 * @param <T> the bean of the answer's data
 */
public interface CommonApiListener<T> {

    void onSuccess(T bean);

    /**
     * @param code the cloud's result code, or -1 for a network or parse error
     * @param msg  the cloud's description or a localized generic message
     */
    void onFail(int code, String msg);
}

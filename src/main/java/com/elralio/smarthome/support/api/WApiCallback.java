package com.elralio.smarthome.support.api;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * 云端接口回调：把应答的JSON按回调的泛型类型解析，例如
 * new WApiCallback&lt;ResponseBean&lt;X&gt;&gt;(params){...} 解析为 ResponseBean&lt;X&gt;。
 * It must be subclassed with a concrete type argument, because the target type is read from the
 * subclass's generic superclass. The request's parameters are kept to be logged on an error.
 */
public abstract class WApiCallback<T> extends AbsCallback<T> {

    private static final String TAG = "WApiCallback";

    private final String requestParams;

    public WApiCallback(String requestParams) {
        this.requestParams = requestParams;
    }

    public WApiCallback(Map<String, ?> requestParams) {
        this.requestParams = requestParams == null ? null : requestParams.toString();
    }

    @Override
    public T convertResponse(okhttp3.Response response) throws Throwable {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            response.close();
            throw new IllegalStateException("没有填写泛型参数");
        }
        Type type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
        ResponseBody body = response.body();
        String resultStr = body == null ? null : body.string();
        response.close();
        T result = JSON.parseObject(resultStr, type);
        if (result == null) {
            throw new IllegalStateException("应答为空");
        }
        return result;
    }

    @Override
    public void onError(Response<T> response) {
        super.onError(response);
        Log.w(TAG, "request failed, code " + response.code() + ", params " + requestParams, response.getException());
    }
}

/*
 * Reads and writes the user's push switches: one master switch, and per-product-type switches of a
 * given channel. Getters send GET requests and setters a JSON POST body in which a boolean becomes
 * pushFlag 1 or 0. All four callbacks unwrap the ResponseBean envelope identically, passing
 * success data on, the cloud's code and description on failure, and -1 with the generic
 * Service_Error text on a network or parse error. The class holds only its lazily created
 * singleton, so the calls need no set order.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.UserPushInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Push settings of the logged-in user: the master switch of app pushes and the per-product-type
 * switches of one channel (pushType 1: app push, 2: SMS).
 */
public class PushApiUnit {
    /**
     * Volatile is needed for the double-checked locking below, so no thread sees a partly
     * constructed instance.
     */
    private volatile static PushApiUnit instance;

    /**
     * Double-checked locking: the outer test avoids the lock once the instance exists, and the
     * inner test keeps racing threads from creating two.
     */
    public static PushApiUnit getInstance() {
        if (instance == null) {
            synchronized (PushApiUnit.class) {
                if (instance == null) {
                    instance = new PushApiUnit();
                }
            }
        }
        return instance;
    }

    private PushApiUnit() {
    }

    /**
     * 获取推送总开关
     */
    public void getUserPushInfo(final CommonApiListener<UserPushInfo> listener) {
        // The request has no parameters, and the callback is built with an empty string instead of
        // a map.
        OkGo.<ResponseBean<UserPushInfo>>get(ApiConstant.url_get_user_push_info)
                .execute(new WApiCallback<ResponseBean<UserPushInfo>>("") {
                    @Override
                    public void onSuccess(Response<ResponseBean<UserPushInfo>> response) {
                        ResponseBean<UserPushInfo> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<UserPushInfo>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 设置推送总开关
     */
    public void setUserPushInfo(boolean enable, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        // The boolean is sent as the number pushFlag: true becomes 1 and false becomes 0.
        paramList.put("pushFlag", enable ? 1 : 0);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_set_user_push_info)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<Object>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 获取各类设备的推送开关
     *
     * @param pushType 1: app推送，2: 短信
     */
    public void getTypePushInfo(int pushType, final CommonApiListener<UserPushInfo> listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        // pushType goes as a query string, so 2 is sent as "2"; the answer uses the same
        // UserPushInfo type as the master switch.
        paramList.put("pushType", String.valueOf(pushType));
        OkGo.<ResponseBean<UserPushInfo>>get(ApiConstant.url_get_type_push_info)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<UserPushInfo>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<UserPushInfo>> response) {
                        ResponseBean<UserPushInfo> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<UserPushInfo>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 设置某类设备的推送开关
     *
     * @param pushType 1: app推送，2: 短信
     */
    public void setTypePushInfo(String productType, boolean enable, int pushType, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        // productType names the device class the switch applies to; a null one is left out of the
        // serialized body.
        paramList.put("productType", productType);
        paramList.put("pushFlag", enable ? 1 : 0);
        // Example: setTypePushInfo(type, false, 2, listener) sends pushFlag 0 and pushType 2, both
        // as JSON numbers.
        paramList.put("pushType", pushType);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_set_type_push_info)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<Object>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        // The base callback's error handling runs first, then the listener gets -1
                        // and the localized generic message.
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }
}

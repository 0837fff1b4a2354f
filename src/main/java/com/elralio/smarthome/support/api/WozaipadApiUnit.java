/*
 * Posts the panel's QR code key to the cloud as a JSON body and turns the answer into one listener
 * call: onSuccess with the answer's data when isSuccess() holds, onFail with its result code and
 * resultDesc otherwise, and onFail(-1, the app's Service_Error text) when the request itself
 * fails. Callers reach it through the single instance from getInstance.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.ResponseBean;

/**
 * 智能面板接口：扫码授权面板登录当前账号
 */
public class WozaipadApiUnit {
    private volatile static WozaipadApiUnit instance;

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to threads
     * that skip the synchronized block.
     */
    public static WozaipadApiUnit getInstance() {
        if (instance == null) {
            synchronized (WozaipadApiUnit.class) {
                if (instance == null) {
                    instance = new WozaipadApiUnit();
                }
            }
        }
        return instance;
    }

    private WozaipadApiUnit() {
    }

    /**
     * 扫码授权面板登录
     *
     * @param qrCode 面板二维码中的key
     */
    public void authLoginByQRCode(String qrCode, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        paramList.put("qrCode", qrCode);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_pad_auth_login)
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
                        // super.onError logs the failure code and request parameters before the
                        // listener hears of it.
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }
}

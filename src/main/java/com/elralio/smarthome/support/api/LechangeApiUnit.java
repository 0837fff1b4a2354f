/*
 * Sends Lechange requests for a device: a power-info query and a wake-up. Each method puts the
 * token from Business and the device id into a params object, wraps it in a signed envelope with
 * getApiJSONObject, and posts that JSON to BASE_URL followed by the method name. The answer is
 * parsed as a LechangeResponseBean<String>, and either its data or its result message is handed to
 * the listener.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.elralio.smarthome.support.api.bean.lechange.LechangeResponseBean;
import com.calvarex.lechange.business.Business;
import com.calvarex.lechange.business.util.MD5Helper;

import java.util.UUID;

/**
 * Shared through getInstance; apart from the instance it holds no per-request state.
 */
public class LechangeApiUnit {
    private static LechangeApiUnit instance;

    public static LechangeApiUnit getInstance() {
        if (instance == null) {
            synchronized (LechangeApiUnit.class) {
                if (instance == null)
                    instance = new LechangeApiUnit();
            }
        }
        return instance;
    }

    private LechangeApiUnit() {

    }

    private static final String BASE_URL = ApiConstant.LECHANGE_BASE_URL;


    public void getDevicePowerInfo(String thingId, final CommonApiListener<String> listener) {
        JSONObject params = new JSONObject();
        // The token is read from Business on each call rather than stored here.
        params.put("token", Business.getInstance().getToken());
        params.put("deviceId", thingId);
        JSONObject apiJsonObject = getApiJSONObject(params);

        ((PostRequest) OkGo.post(BASE_URL + "getDevicePowerInfo").upJson(apiJsonObject.toJSONString())).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // A TypeReference is used so that the generic data field keeps its String type. A
                // refusal reports -1 with the server's result message.
                LechangeResponseBean<String> responseBean = JSON.parseObject(response.body(), new TypeReference<LechangeResponseBean<String>>() {
                });
                if (responseBean.isSuccess()) {
                    listener.onSuccess(responseBean.data);
                } else
                    listener.onFail(-1, responseBean.getResultMsg());
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // Network or conversion errors give -1 with an empty message, unlike the other
                // units, which use the localized Service_Error text.
                listener.onFail(-1, "");
            }
        });
    }

    public void wakeUpDevice(String thingId, final CommonApiListener<String> listener) {
        JSONObject params = new JSONObject();
        params.put("token", Business.getInstance().getToken());
        params.put("deviceId", thingId);
        // The wake-up request also carries a url entry inside params, beside the token and the
        // device id.
        params.put("url", "/device/wakeup");
        JSONObject apiJsonObject = getApiJSONObject(params);

        ((PostRequest) OkGo.post(BASE_URL + "wakeUpDevice").upJson(apiJsonObject.toJSONString())).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LechangeResponseBean<String> responseBean = JSON.parseObject(response.body(), new TypeReference<LechangeResponseBean<String>>() {
                });
                if (responseBean.isSuccess()) {
                    listener.onSuccess(responseBean.data);
                } else
                    listener.onFail(-1, responseBean.getResultMsg());
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                listener.onFail(-1, "");
            }
        });
    }

    /**
     * Builds a fresh envelope for each call, so id, time and nonce differ from one request to the
     * next.
     */
    private JSONObject getApiJSONObject(JSONObject params) {
        JSONObject json = new JSONObject();
        json.put("params", params);
        json.put("id", UUID.randomUUID().toString());
        JSONObject system = new JSONObject();
        system.put("ver", "1.0");
        system.put("appId", Business.APP_ID);

        // Time is in whole seconds, so 12345678 ms becomes "12345".
        long timestamp = System.currentTimeMillis() / 1000;
        String time = String.valueOf(timestamp);
        system.put("time", time);

        // The nonce is a second random UUID, separate from the id above.
        StringBuilder nonceBuilder = new StringBuilder();
        nonceBuilder.append(UUID.randomUUID().toString());
        String nonce = nonceBuilder.toString();
        system.put("nonce", nonce);

        // The sign is the lowercase MD5 of "time:<time>,nonce:<nonce>,appSecret:<secret>", hashed
        // from the same time and nonce strings that are sent in system. The secret enters only the
        // hash and is never put in the envelope.
        StringBuilder signBuilder = new StringBuilder();
        signBuilder.append("time").append(":").append(time).append(",");
        signBuilder.append("nonce").append(":").append(nonce).append(",");
        signBuilder.append("appSecret").append(":").append(Business.APP_SECRET);
        String signMD5 = MD5Helper.encodeToLowerCase(signBuilder.toString());
        system.put("sign", signMD5);
        json.put("system", system);
        return json;
    }

}

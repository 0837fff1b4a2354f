/*
 * Sends the family guard requests through OkGo and turns each answer into exactly one listener
 * call. A successful result passes its data on, a result the server marks as failed passes its
 * code and text, and a request error passes -1 with the generic Service_Error text. The class
 * holds no state except its single instance. Reads are GET requests with query parameters, while
 * the save sends the whole bean as a JSON body.
 */
package com.elralio.smarthome.common.api;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.ApiConstant;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.WApiCallback;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.guard.FamilyGuardConfigBean;
import com.elralio.smarthome.support.api.bean.guard.FamilyGuardRecordBean;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 家庭守护接口: the family guard calls, which no ApiUnit of this program holds. The config is read
 * and written whole; records come in pages. Answers and failures reach the CommonApiListener the
 * same way as in the ApiUnits.
 */
public class ApiClient {
    /**
     * The addresses are built from ApiConstant.baseUrl, so they follow the same smarthome.cloud
     * setting as the rest of the cloud table. They are fixed when the class loads.
     */
    private static final String url_guard_config = ApiConstant.baseUrl + "guard/config";
    private static final String url_guard_config_save = ApiConstant.baseUrl + "guard/config/save";
    private static final String url_guard_records = ApiConstant.baseUrl + "guard/records";

    private static ApiClient instance;

    /**
     * The instance is created lazily on the first call, and every later call returns that same
     * object.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null)
                    instance = new ApiClient();
            }
        }
        return instance;
    }

    private ApiClient() {
    }

    /**
     * 获取家庭守护配置
     */
    public void getFamilyGuardConfig(final CommonApiListener<FamilyGuardConfigBean> listener) {
        // The config read has no parameters, so this map stays empty and the GET goes out without
        // a query string. The callback is still given the same map.
        Map<String, String> params = new HashMap<>();
        OkGo.<ResponseBean<FamilyGuardConfigBean>>get(url_guard_config)
                .params(params)
                .execute(new WApiCallback<ResponseBean<FamilyGuardConfigBean>>(params) {
                    @Override
                    public void onSuccess(Response<ResponseBean<FamilyGuardConfigBean>> response) {
                        ResponseBean<FamilyGuardConfigBean> respData = response.body();
                        // Only the server's own success flag selects onSuccess. A delivered answer
                        // that the server marks as failed goes to onFail with the server's code
                        // and description.
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<FamilyGuardConfigBean>> response) {
                        // The base callback's onError runs first. Only then does the listener hear
                        // of the failure, as code -1 with the Service_Error string rather than a
                        // server code.
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 保存家庭守护配置: the whole config replaces the stored one.
     */
    public void saveFamilyGuardConfig(FamilyGuardConfigBean bean, final CommonApiListener<Object> listener) {
        // The bean is serialized once, and the same string is both uploaded as the body and handed
        // to the callback.
        String json = JSON.toJSONString(bean);
        OkGo.<ResponseBean<Object>>post(url_guard_config_save)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<Object>>(json) {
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
     * 修改家庭守护配置 (push type): sent whole, like saveFamilyGuardConfig.
     */
    public void updateFamilyGuardConfig(FamilyGuardConfigBean bean, CommonApiListener<Object> listener) {
        // Both methods post to the same save address, so an update replaces the stored config
        // exactly as a save does.
        saveFamilyGuardConfig(bean, listener);
    }

    /**
     * 获取家庭守护记录, pageNum counts from 1.
     */
    public void getFamilyGuardRecords(int pageNum, int pageSize, final CommonApiListener<List<FamilyGuardRecordBean>> listener) {
        Map<String, String> params = new HashMap<>();
        // Both numbers go out as strings. For example, pageNum 2 and pageSize 20 become the query
        // values "2" and "20", which ask for the second page.
        params.put("pageNum", String.valueOf(pageNum));
        params.put("pageSize", String.valueOf(pageSize));
        OkGo.<ResponseBean<List<FamilyGuardRecordBean>>>get(url_guard_records)
                .params(params)
                .execute(new WApiCallback<ResponseBean<List<FamilyGuardRecordBean>>>(params) {
                    @Override
                    public void onSuccess(Response<ResponseBean<List<FamilyGuardRecordBean>>> response) {
                        ResponseBean<List<FamilyGuardRecordBean>> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<List<FamilyGuardRecordBean>>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }
}

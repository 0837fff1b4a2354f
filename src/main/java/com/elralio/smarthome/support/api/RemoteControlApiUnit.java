/*
 * Wraps the infrared code-library endpoints used to set up a remote control. They list the brands
 * of a remote type, list the code libraries (rid) for a brand, then turn a chosen brand and rid
 * into a remote-control device under a parent thing. The code does not enforce that order, but
 * each step takes values the earlier answers supply, such as the brand id and the rid. Queries go
 * as GET parameters and device creation as a POST JSON body. Every callback hands successful data
 * to the listener, passes the cloud's code on an unsuccessful result, and reports -1 with the
 * service-error text on transport errors.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.remotecontrol.BrandListBean;
import com.elralio.smarthome.support.api.bean.remotecontrol.RCDeviceBean;
import com.elralio.smarthome.support.api.bean.remotecontrol.RidListBean;

import java.util.HashMap;
import java.util.Map;

/**
 * 红外遥控码库接口：品牌列表、品牌的码库（rid）列表、匹配好的码库生成遥控器设备
 */
public class RemoteControlApiUnit {
    /**
     * Volatile for the double-checked locking in getInstance, so no thread sees a half-built
     * instance.
     */
    private volatile static RemoteControlApiUnit instance;

    /**
     * Checks once without the lock so later calls skip locking, and again inside the lock so only
     * one instance is made.
     */
    public static RemoteControlApiUnit getInstance() {
        if (instance == null) {
            synchronized (RemoteControlApiUnit.class) {
                if (instance == null) {
                    instance = new RemoteControlApiUnit();
                }
            }
        }
        return instance;
    }

    private RemoteControlApiUnit() {
    }

    /**
     * 获取遥控器品牌列表
     *
     * @param deviceType 遥控器类型，如 RC_ORAC（空调）
     */
    public void getBrands(String deviceType, final CommonApiListener<BrandListBean> listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        // The remote type is sent under the key "type", for example type=RC_ORAC for air
        // conditioners.
        paramList.put("type", deviceType);
        OkGo.<ResponseBean<BrandListBean>>get(ApiConstant.url_rc_brands)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<BrandListBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<BrandListBean>> response) {
                        ResponseBean<BrandListBean> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<BrandListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 获取品牌下的码库列表
     *
     * @param brandId    品牌id，-1 为不限品牌
     * @param deviceType 遥控器类型，如 RC_ORAC（空调）
     */
    public void getRids(int brandId, String deviceType, final CommonApiListener<RidListBean> listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        // The int id is turned into text for the query; passing -1 sends brandId=-1, which the
        // Javadoc describes as no brand limit.
        paramList.put("brandId", String.valueOf(brandId));
        paramList.put("type", deviceType);
        OkGo.<ResponseBean<RidListBean>>get(ApiConstant.url_rc_rids)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<RidListBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<RidListBean>> response) {
                        ResponseBean<RidListBean> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<RidListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 用匹配好的码库生成遥控器设备，返回其设备id（之后绑定到红外转发器下）
     *
     * @param parentThingId 红外转发器（魔方）的设备id
     * @param rid           匹配好的码库
     */
    public void getRemoteControlDeviceId(int brandId, String deviceType, String parentThingId, int rid, final CommonApiListener<RCDeviceBean> listener) {
        // In this JSON body brandId and rid stay numbers, whereas getRids sends brandId as a
        // string query value.
        JSONObject paramList = new JSONObject();
        paramList.put("brandId", brandId);
        paramList.put("type", deviceType);
        paramList.put("parentThingId", parentThingId);
        paramList.put("rid", rid);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<RCDeviceBean>>post(ApiConstant.url_rc_device_id)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<RCDeviceBean>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<RCDeviceBean>> response) {
                        ResponseBean<RCDeviceBean> respData = response.body();
                        if (respData.isSuccess()) {
                            // The returned RCDeviceBean carries the new device; per the Javadoc it
                            // is bound under the infrared forwarder afterwards, a step left to the
                            // caller.
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<RCDeviceBean>> response) {
                        super.onError(response);
                        // On a transport error no device is returned; the caller gets only -1 and
                        // the generic message.
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }
}

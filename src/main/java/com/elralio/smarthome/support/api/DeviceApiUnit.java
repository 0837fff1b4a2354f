/*
 * Wraps the device endpoints of the cloud: listing devices, reading properties of a device or of a
 * gateway's children, binding and unbinding, renaming, area and endpoint settings, and the ordered
 * list of frequently used devices. Read calls send their arguments as GET query parameters, and
 * write calls serialize a fastjson object into a JSON POST body. Every callback unwraps the
 * ResponseBean envelope the same way: success data to onSuccess, the cloud's code and description
 * to onFail, and a network or parse error to onFail(-1, Service_Error). Only refreshDeviceCacheNet
 * touches shared state: it runs getDevices(0, ...), rewrites the app's DeviceCache, saves it and
 * posts a DeviceEvent.
 */
package com.elralio.smarthome.support.api;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.CheckBindBean;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.ThingDataListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceCache;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 设备相关接口：设备列表（设备缓存）、属性、绑定与解绑、改名、端点设置、常用设备
 */
public class DeviceApiUnit {
    /**
     * Volatile is needed for the double-checked locking below, so no thread sees a partly
     * constructed instance.
     */
    private volatile static DeviceApiUnit instance;

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test keeps two racing threads from creating two instances.
     */
    public static DeviceApiUnit getInstance() {
        if (instance == null) {
            synchronized (DeviceApiUnit.class) {
                if (instance == null) {
                    instance = new DeviceApiUnit();
                }
            }
        }
        return instance;
    }

    private DeviceApiUnit() {
    }

    /**
     * 从云端刷新设备缓存
     * <p>
     * The cache takes every listed device (a known one is updated in place, see DeviceCache.add)
     * and drops the ones the cloud no longer lists; then a DeviceEvent with action 0 tells the
     * screens. The listener may be null.
     */
    public void refreshDeviceCacheNet(final CommonApiListener<DeviceListBean> listener) {
        // Type 0 asks for the full list, which the removal pass below depends on; a partial list
        // would make the cache drop every device it leaves out.
        getDevices(0, new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean bean) {
                DeviceCache deviceCache = MainApplication.getApplication().getDeviceCache();
                // Holds the ids kept in this pass so the second loop can find stale devices; a
                // listed device with an empty id is neither cached nor recorded here.
                Set<String> deviceIds = new HashSet<>();
                for (Device device : bean.getThings()) {
                    if (!TextUtils.isEmpty(device.deviceId)) {
                        // Example: the cache holds A and B and the cloud lists A and C; A is
                        // updated, C is added, and the next loop removes B.
                        deviceCache.add(device);
                        deviceIds.add(device.deviceId);
                    }
                }
                // Iterates over a copy because remove changes the cache's own device list, so
                // removals do not disturb the loop.
                for (Device device : new ArrayList<>(deviceCache.getDevices())) {
                    // A cached device with an empty id can never be in deviceIds, so it is removed
                    // as well.
                    if (!deviceIds.contains(device.deviceId)) {
                        deviceCache.remove(device);
                    }
                }
                // Saving comes after both passes so the stored copy matches the cloud list; none
                // of this runs on failure, which leaves cache and database untouched.
                deviceCache.saveDatabaseCache();
                // Action 0 with a null payload names no single device, only that the cache as a
                // whole was rebuilt.
                EventBus.getDefault().post(new DeviceEvent(0, null));
                // The listener is optional here, unlike the other methods of this class, which
                // call it without a null check.
                if (listener != null) {
                    listener.onSuccess(bean);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // A failed request leaves the cache exactly as it was and only forwards the code
                // and message.
                if (listener != null) {
                    listener.onFail(code, msg);
                }
            }
        });
    }

    /**
     * 获取设备列表
     *
     * @param type 列表类型，0：全部设备
     */
    public void getDevices(int type, final CommonApiListener<DeviceListBean> listener) {
        // The type goes as a string query parameter; refreshDeviceCacheNet passes 0 for the whole
        // list.
        Map<String, String> paramList = new HashMap<String, String>();
        paramList.put("type", String.valueOf(type));
        OkGo.<ResponseBean<DeviceListBean>>get(ApiConstant.url_device_list)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<DeviceListBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<DeviceListBean>> response) {
                        ResponseBean<DeviceListBean> respData = response.body();
                        if (respData.isSuccess()) {
                            // The parsed data is passed on with no check of its content.
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<DeviceListBean>> response) {
                        super.onError(response);
                        // -1 marks a request that never produced a usable envelope, as opposed to
                        // a cloud result code.
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 获取常用设备
     */
    public void getHotDevices(final CommonApiListener<DeviceListBean> listener) {
        // No parameters are sent; the empty map still goes to WApiCallback like the other GET
        // calls.
        Map<String, String> paramList = new HashMap<String, String>();
        OkGo.<ResponseBean<DeviceListBean>>get(ApiConstant.url_device_hot)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<DeviceListBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<DeviceListBean>> response) {
                        ResponseBean<DeviceListBean> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<DeviceListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 设置常用设备
     *
     * @param thingIds 常用设备，按显示顺序
     */
    public void setHotDevices(List<String> thingIds, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        // The ids are copied into a JSONArray in list order, which carries the display order; an
        // empty list sends an empty array, and a null list throws NullPointerException before any
        // request is made.
        paramList.put("thingIds", new JSONArray(new ArrayList<Object>(thingIds)));
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_device_hot_set)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<Object>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> respData = response.body();
                        if (respData.isSuccess()) {
                            // The payload is typed Object, so callers get whatever the parser
                            // produced and mostly need only the outcome.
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
     * 获取设备属性
     */
    public void getDeviceProperties(String thingId, final CommonApiListener<ThingData> listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        // The thing id is sent as a query parameter, and the answer is one ThingData for that
        // device.
        paramList.put("thingId", thingId);
        OkGo.<ResponseBean<ThingData>>get(ApiConstant.url_device_properties)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<ThingData>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<ThingData>> response) {
                        ResponseBean<ThingData> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<ThingData>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 获取网关（父设备）的子设备
     */
    public void getChildDevices(String thingId, final CommonApiListener<DeviceListBean> listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        // Here thingId is the gateway's id; the answer has the same DeviceListBean shape as the
        // full device list but is not merged into DeviceCache.
        paramList.put("thingId", thingId);
        OkGo.<ResponseBean<DeviceListBean>>get(ApiConstant.url_device_children)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<DeviceListBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<DeviceListBean>> response) {
                        ResponseBean<DeviceListBean> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<DeviceListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 获取子设备的属性
     */
    public void getChildThingProperties(String thingId, final CommonApiListener<ThingDataListBean> listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        paramList.put("thingId", thingId);
        // Unlike getDeviceProperties, the answer is a ThingDataListBean covering the children of
        // the given thing.
        OkGo.<ResponseBean<ThingDataListBean>>get(ApiConstant.url_device_children_properties)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<ThingDataListBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<ThingDataListBean>> response) {
                        ResponseBean<ThingDataListBean> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<ThingDataListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 查询设备的绑定信息
     */
    public void checkDeviceBindInfo(String thingId, final CommonApiListener<CheckBindBean> listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        // Only reads the bind information; nothing is bound or cached by this call.
        paramList.put("thingId", thingId);
        OkGo.<ResponseBean<CheckBindBean>>get(ApiConstant.url_device_bind_info)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<CheckBindBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<CheckBindBean>> response) {
                        ResponseBean<CheckBindBean> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<CheckBindBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 绑定设备到当前账号
     */
    public void bindDevice(String thingId, String productCode, final CommonApiListener<Object> listener) {
        // Delegates with verifyCode, parentThingId and extData all null, so the body carries only
        // thingId and productCode.
        bindDevice(thingId, productCode, null, null, null, listener);
    }

    /**
     * 绑定设备到当前账号
     *
     * @param verifyCode    设备验证码，可为null
     * @param parentThingId 父设备（网关），可为null
     */
    public void bindDevice(String thingId, String productCode, String verifyCode, String parentThingId, final CommonApiListener<Object> listener) {
        // Delegates with extData null, which toJSONString then leaves out of the body.
        bindDevice(thingId, productCode, verifyCode, parentThingId, null, listener);
    }

    /**
     * 绑定设备到当前账号
     *
     * @param verifyCode    设备验证码，可为null
     * @param parentThingId 父设备（网关），可为null
     * @param extData       设备附加信息，可为null
     */
    public void bindDevice(String thingId, String productCode, String verifyCode, String parentThingId, JSONObject extData, final CommonApiListener<Object> listener) {
        // Null arguments are dropped by toJSONString, so each omitted optional value is absent
        // from the body rather than sent as null.
        JSONObject paramList = new JSONObject();
        paramList.put("thingId", thingId);
        paramList.put("productCode", productCode);
        paramList.put("verifyCode", verifyCode);
        paramList.put("parentThingId", parentThingId);
        // extData is nested as a JSON object inside the body, not as an escaped string.
        paramList.put("extData", extData);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_device_bind)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<Object>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> respData = response.body();
                        if (respData.isSuccess()) {
                            // A successful bind is reported only to the listener; this method does
                            // not add the device to DeviceCache.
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
     * 解绑设备
     */
    public void unbindDevice(String thingId, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        // The body holds only the thingId; DeviceCache is not changed here, only
        // refreshDeviceCacheNet rewrites it.
        paramList.put("thingId", thingId);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_device_unbind)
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
     * 修改设备名称
     */
    public void modifyDeviceInfo(String thingId, String name, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        paramList.put("thingId", thingId);
        // The name is sent exactly as given, with no trimming or length check in this method.
        paramList.put("name", name);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_device_modify)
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
     * 设置设备所在区域
     *
     * @param areaCode 区域，为null时设备不属于任何区域
     */
    public void setDeviceArea(String thingId, String areaCode, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        paramList.put("thingId", thingId);
        // With areaCode null the serialized body holds just the thingId key.
        paramList.put("areaCode", areaCode);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_device_area)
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
     * 修改端点（开关按键）名称
     *
     * @param epNum 端点号，从"1"开始
     */
    public void modifyEpName(String thingId, String epNum, String name, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        paramList.put("thingId", thingId);
        // epNum stays a string, so the body carries "1", not the number 1.
        paramList.put("epNum", epNum);
        paramList.put("name", name);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_device_ep_name)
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
     * 端点绑定（场景开关按键绑定场景）
     *
     * @param epNum    端点号，从"1"开始
     * @param bindType 绑定类型，1：场景
     * @param bindId   绑定对象的id（场景id）
     */
    public void modifyEpBind(String thingId, String epNum, int bindType, String bindId, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        paramList.put("thingId", thingId);
        paramList.put("epNum", epNum);
        // bindType goes as a JSON number while epNum stays a string; for epNum "2" and bindType 1
        // the body holds "epNum":"2" and "bindType":1.
        paramList.put("bindType", bindType);
        paramList.put("bindId", bindId);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_device_ep_bind)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<Object>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> respData = response.body();
                        if (respData.isSuccess()) {
                            // As with the other write calls, success carries no typed result and
                            // changes no local state.
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        // The base callback's error handling runs before the listener gets -1 and
                        // the generic message.
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }
}

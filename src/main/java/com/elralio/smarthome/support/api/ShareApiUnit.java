/*
 * Calls the cloud's sharing endpoints for devices and scenes, each method building its request and
 * sending it through OkGo with a WApiCallback. Every successful response goes through the shared
 * deliver helper, so all methods report results the same way. Transport errors are handled inline
 * with -1 and the localized service-error text. Endpoint URLs are fixed at class load by appending
 * paths to ApiConstant.baseUrl. Device requests name the device with the key thingId and scene
 * requests with sceneId, and share and cancel calls also carry the target user's uId.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.ShareUserBean;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分享接口: finding a user by phone number, sharing devices and scenes with a user, the users a
 * device or scene is shared with, cancelling a share, and who shared a device or scene with the
 * current user. Reads are GET with query parameters, changes are POST with a JSON body.
 */
public class ShareApiUnit {
    /**
     * Each URL is built once, when the class loads, from ApiConstant.baseUrl plus a fixed path;
     * for example, the batch share URL is baseUrl followed by share/device/batch.
     */
    private static final String url_share_user_search = ApiConstant.baseUrl + "share/user/search";
    private static final String url_share_device_users = ApiConstant.baseUrl + "share/device/users";
    private static final String url_share_scene_users = ApiConstant.baseUrl + "share/scene/users";
    private static final String url_share_device = ApiConstant.baseUrl + "share/device";
    private static final String url_share_device_batch = ApiConstant.baseUrl + "share/device/batch";
    private static final String url_share_scene = ApiConstant.baseUrl + "share/scene";
    private static final String url_share_device_cancel = ApiConstant.baseUrl + "share/device/cancel";
    private static final String url_share_scene_cancel = ApiConstant.baseUrl + "share/scene/cancel";
    private static final String url_share_device_owner = ApiConstant.baseUrl + "share/device/owner";
    private static final String url_share_scene_owner = ApiConstant.baseUrl + "share/scene/owner";

    private static ShareApiUnit instance;

    /**
     * Double-checked: the outer null test avoids locking once the instance exists, and the inner
     * test inside the lock keeps two threads that both saw null from creating two instances.
     */
    public static ShareApiUnit getInstance() {
        if (instance == null) {
            synchronized (ShareApiUnit.class) {
                if (instance == null)
                    instance = new ShareApiUnit();
            }
        }
        return instance;
    }

    private ShareApiUnit() {
    }

    /**
     * 按手机号查找用户: data is the user, or null when no user has that phone number.
     */
    public void searchUser(String phone, final CommonApiListener<ShareUserBean> listener) {
        Map<String, String> params = new HashMap<>();
        // The phone number goes as a query parameter, phone=..., on the search URL.
        params.put("phone", phone);
        OkGo.<ResponseBean<ShareUserBean>>get(url_share_user_search)
                .params(params)
                .execute(new WApiCallback<ResponseBean<ShareUserBean>>(params) {
                    @Override
                    public void onSuccess(Response<ResponseBean<ShareUserBean>> response) {
                        // deliver maps the body to onSuccess or onFail; the Javadoc above says
                        // data is null when no user has the number, so the listener must accept a
                        // null user.
                        deliver(response.body(), listener);
                    }

                    @Override
                    public void onError(Response<ResponseBean<ShareUserBean>> response) {
                        // The base callback's onError runs first; the listener then gets only -1
                        // and a fixed message, not the HTTP error.
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 设备的分享用户: the users the device is shared with.
     */
    public void getDeviceShareUsers(String deviceId, final CommonApiListener<List<ShareUserBean>> listener) {
        Map<String, String> params = new HashMap<>();
        // The device id is sent under thingId, the key these sharing endpoints use for devices.
        params.put("thingId", deviceId);
        OkGo.<ResponseBean<List<ShareUserBean>>>get(url_share_device_users)
                .params(params)
                .execute(new WApiCallback<ResponseBean<List<ShareUserBean>>>(params) {
                    @Override
                    public void onSuccess(Response<ResponseBean<List<ShareUserBean>>> response) {
                        deliver(response.body(), listener);
                    }

                    @Override
                    public void onError(Response<ResponseBean<List<ShareUserBean>>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 场景的分享用户: the users the scene is shared with.
     */
    public void getSceneShareUsers(String sceneId, final CommonApiListener<List<ShareUserBean>> listener) {
        Map<String, String> params = new HashMap<>();
        // Scenes are identified by sceneId; otherwise the request matches getDeviceShareUsers.
        params.put("sceneId", sceneId);
        OkGo.<ResponseBean<List<ShareUserBean>>>get(url_share_scene_users)
                .params(params)
                .execute(new WApiCallback<ResponseBean<List<ShareUserBean>>>(params) {
                    @Override
                    public void onSuccess(Response<ResponseBean<List<ShareUserBean>>> response) {
                        deliver(response.body(), listener);
                    }

                    @Override
                    public void onError(Response<ResponseBean<List<ShareUserBean>>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 分享设备给用户
     */
    public void shareDevice(String deviceId, String uId, final CommonApiListener<Object> listener) {
        JSONObject params = new JSONObject();
        // The body has the shape {"thingId":...,"uId":...}; cancelDeviceShare sends the same shape
        // to a different URL.
        params.put("thingId", deviceId);
        params.put("uId", uId);
        String json = params.toJSONString();
        OkGo.<ResponseBean<Object>>post(url_share_device)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<Object>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        deliver(response.body(), listener);
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 批量分享设备给用户
     */
    public void shareDeviceBatch(List<String> deviceIds, String uId, final CommonApiListener<Object> listener) {
        JSONObject params = new JSONObject();
        // fastjson writes the list as a JSON array, so ids a and b give "thingIds":["a","b"] next
        // to uId; an empty list is sent as [] with no local check.
        params.put("thingIds", deviceIds);
        params.put("uId", uId);
        String json = params.toJSONString();
        OkGo.<ResponseBean<Object>>post(url_share_device_batch)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<Object>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        deliver(response.body(), listener);
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 分享场景给用户
     */
    public void shareScene(String sceneId, String uId, final CommonApiListener<Object> listener) {
        JSONObject params = new JSONObject();
        // Scene counterpart of shareDevice: sceneId takes the place of thingId and uId stays the
        // same.
        params.put("sceneId", sceneId);
        params.put("uId", uId);
        String json = params.toJSONString();
        OkGo.<ResponseBean<Object>>post(url_share_scene)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<Object>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        deliver(response.body(), listener);
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 取消设备分享
     */
    public void cancelDeviceShare(String deviceId, String uId, final CommonApiListener<Object> listener) {
        JSONObject params = new JSONObject();
        // Same body as shareDevice; only the URL it is posted to decides whether the share is made
        // or removed.
        params.put("thingId", deviceId);
        params.put("uId", uId);
        String json = params.toJSONString();
        OkGo.<ResponseBean<Object>>post(url_share_device_cancel)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<Object>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        deliver(response.body(), listener);
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 取消场景分享
     */
    public void cancelSceneShare(String sceneId, String uId, final CommonApiListener<Object> listener) {
        JSONObject params = new JSONObject();
        // Same body as shareScene, posted to the scene cancel URL.
        params.put("sceneId", sceneId);
        params.put("uId", uId);
        String json = params.toJSONString();
        OkGo.<ResponseBean<Object>>post(url_share_scene_cancel)
                .upJson(json)
                .execute(new WApiCallback<ResponseBean<Object>>(json) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        deliver(response.body(), listener);
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 设备的分享者: the owner who shared the device with the current user.
     */
    public void getShareUserInfo(String deviceId, final CommonApiListener<ShareUserBean> listener) {
        Map<String, String> params = new HashMap<>();
        // Asks for the owner of a device shared with the current user, so the response holds one
        // user rather than a list.
        params.put("thingId", deviceId);
        OkGo.<ResponseBean<ShareUserBean>>get(url_share_device_owner)
                .params(params)
                .execute(new WApiCallback<ResponseBean<ShareUserBean>>(params) {
                    @Override
                    public void onSuccess(Response<ResponseBean<ShareUserBean>> response) {
                        deliver(response.body(), listener);
                    }

                    @Override
                    public void onError(Response<ResponseBean<ShareUserBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 场景的分享者: the owner who shared the scene with the current user.
     */
    public void getShareSceneUserInfo(String sceneId, final CommonApiListener<ShareUserBean> listener) {
        Map<String, String> params = new HashMap<>();
        // Scene version of getShareUserInfo, keyed by sceneId instead of thingId.
        params.put("sceneId", sceneId);
        OkGo.<ResponseBean<ShareUserBean>>get(url_share_scene_owner)
                .params(params)
                .execute(new WApiCallback<ResponseBean<ShareUserBean>>(params) {
                    @Override
                    public void onSuccess(Response<ResponseBean<ShareUserBean>> response) {
                        deliver(response.body(), listener);
                    }

                    @Override
                    public void onError(Response<ResponseBean<ShareUserBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * A result code of 0 hands on the data (null too); any other code fails with the cloud's
     * code and description.
     */
    private static <T> void deliver(ResponseBean<T> respData, CommonApiListener<T> listener) {
        // Expects a non-null body, since it is read at once; the generic T lets list, single-user
        // and Object results share this one path.
        if (respData.isSuccess()) {
            listener.onSuccess(respData.data);
        } else {
            listener.onFail(respData.getResultCode(), respData.resultDesc);
        }
    }
}

/*
 * Calls the ApiConstant lock endpoints for lock keys, avatars and camera-lock data through one
 * shared instance. Reads use GET with query parameters. Writes POST a JSON body built with
 * fastjson, and the avatar upload posts a file as a multipart form. Every request is answered
 * through a WApiCallback typed as a ResponseBean of its payload. On success the data goes to the
 * listener. A refusal gives resultDesc with -1, except in the avatar upload, which forwards the
 * server's result code. An error gives -1 with the localized Service_Error text.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.AvatarUrlBean;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.lock.ICamGetSipInfoBean;
import com.elralio.smarthome.support.api.bean.lock.LockKeyListBean;
import com.elralio.smarthome.support.api.bean.lock.SeedBean;

import java.io.File;
import java.util.HashMap;

/**
 * Shared through getInstance like the other API units; it keeps no state besides the instance.
 */
public class LockApiUnit {
    private static LockApiUnit instance;

    public static LockApiUnit getInstance() {
        if (instance == null) {
            synchronized (LockApiUnit.class) {
                if (instance == null)
                    instance = new LockApiUnit();
            }
        }
        return instance;
    }

    private LockApiUnit() {

    }


    /**
     * 获取门锁钥匙列表
     */
    public void getLockKeyDetails(String thingId, final CommonApiListener<LockKeyListBean> listener) {
        // thingId goes out as a query parameter, and the same map is also given to WApiCallback.
        HashMap<String, String> params = new HashMap<>();
        params.put("thingId", thingId);
        ((GetRequest) OkGo.get(ApiConstant.url_get_lock_key_details).params(params)).execute(new WApiCallback<ResponseBean<LockKeyListBean>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<LockKeyListBean>> response) {
                // A refusal is reported as -1 with resultDesc, so the server's own result code is
                // not passed on here.
                ResponseBean<LockKeyListBean> responseBean = response.body();
                if (responseBean.isSuccess()) {
                    listener.onSuccess(responseBean.data);
                } else
                    listener.onFail(-1, responseBean.resultDesc);
            }

            @Override
            public void onError(Response<ResponseBean<LockKeyListBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * 修改用户信息
     */
    public void saveLockKeyDetails(String thingId, String name, String userId, String avatar, Integer keyType, String keyId, final CommonApiListener<Object> listener) {
        // The fields go into a JSON body rather than into query parameters. keyType is declared as
        // Integer, so a caller may pass null.
        JSONObject params = new JSONObject();
        params.put("thingId", thingId);
        params.put("name", name);
        params.put("userId", userId);
        params.put("avatar", avatar);
        params.put("keyType", keyType);
        params.put("keyId", keyId);

        // The body is serialized once, and the same text is given both to upJson and to
        // WApiCallback.
        String json = params.toJSONString();
        ((PostRequest) OkGo.post(ApiConstant.url_save_lock_key_details).upJson(json)).execute(new WApiCallback<ResponseBean<Object>>(json) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> responseBean = response.body();
                if (responseBean.isSuccess()) {
                    listener.onSuccess(responseBean.data);
                } else
                    listener.onFail(-1, responseBean.resultDesc);
            }

            @Override
            public void onError(Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * 添加授权用户
     */
    public void addLockKeyDetails(String thingId, String name, String avatar, int keyType, int keyRole, String keyId, long startDate, long endDate, final CommonApiListener<Object> listener) {
        // Unlike saveLockKeyDetails, this sends keyRole and a start and end value, but no userId.
        JSONObject params = new JSONObject();
        params.put("thingId", thingId);
        params.put("name", name);
        params.put("avatar", avatar);
        params.put("keyType", keyType);
        params.put("keyRole", keyRole);
        params.put("keyId", keyId);
        // startDate and endDate are sent as numbers under the keys startTime and endTime; no unit
        // conversion happens here.
        params.put("startTime", startDate);
        params.put("endTime", endDate);

        String json = params.toJSONString();
        ((PostRequest) OkGo.post(ApiConstant.url_add_lock_key_details).upJson(json)).execute(new WApiCallback<ResponseBean<Object>>(json) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> responseBean = response.body();
                if (responseBean.isSuccess()) {
                    listener.onSuccess(responseBean.data);
                } else
                    listener.onFail(-1, responseBean.resultDesc);
            }

            @Override
            public void onError(Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * 删除授权用户
     */
    public void removeLockKey(String thingId, String userId, final CommonApiListener<Object> listener) {
        JSONObject params = new JSONObject();
        params.put("thingId", thingId);
        // Only thingId and userId identify the entry to remove; no keyId is sent.
        params.put("userId", userId);

        String json = params.toJSONString();
        ((PostRequest) OkGo.post(ApiConstant.url_remove_lock_user).upJson(json)).execute(new WApiCallback<ResponseBean<Object>>(json) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> responseBean = response.body();
                if (responseBean.isSuccess()) {
                    listener.onSuccess(responseBean.data);
                } else
                    listener.onFail(-1, responseBean.resultDesc);
            }

            @Override
            public void onError(Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }


    /**
     * 上传用户头像
     */
    public void uploadAvatar(String avatarFilePath, final CommonApiListener<AvatarUrlBean> listener) {
        // The path is wrapped without checking that the file exists, and OkGo sends it as the
        // multipart field "file".
        File file = new File(avatarFilePath);
        ((PostRequest) OkGo.post(ApiConstant.url_upload_user_avatar).params("file", file)).execute(new WApiCallback<ResponseBean<AvatarUrlBean>>("") {
            @Override
            public void onSuccess(Response<ResponseBean<AvatarUrlBean>> response) {
                ResponseBean<AvatarUrlBean> responseBean = response.body();
                if (responseBean.isSuccess()) {
                    listener.onSuccess(responseBean.data);
                } else
                    listener.onFail(responseBean.getResultCode(), responseBean.resultDesc);
            }

            @Override
            public void onError(Response<ResponseBean<AvatarUrlBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * 获取wl摄像头锁的seed
     */
    public void getCameraLockSeed(String uId, String thingId, String cameraId, String deviceType, final CommonApiListener<SeedBean> listener) {
        // All four values travel as query parameters, and each is put into the map exactly as
        // given.
        HashMap<String, String> params = new HashMap<>();
        params.put("uId", uId);
        params.put("thingId", thingId);
        params.put("cameraId", cameraId);
        params.put("deviceType", deviceType);
        ((GetRequest) OkGo.get(ApiConstant.url_get_wl_camera_seed).params(params)).execute(new WApiCallback<ResponseBean<SeedBean>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<SeedBean>> response) {
                ResponseBean<SeedBean> responseBean = response.body();
                if (responseBean.isSuccess()) {
                    listener.onSuccess(responseBean.data);
                } else
                    listener.onFail(-1, responseBean.resultDesc);
            }

            @Override
            public void onError(Response<ResponseBean<SeedBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * 获取wl摄像头锁的sip信息
     */
    public void getCameraLockSipInfo(String uId, String thingId, final CommonApiListener<ICamGetSipInfoBean> listener) {
        // Follows the same GET pattern as getCameraLockSeed, but sends only uId and thingId.
        HashMap<String, String> params = new HashMap<>();
        params.put("uId", uId);
        params.put("thingId", thingId);
        ((GetRequest) OkGo.get(ApiConstant.url_get_wl_camera_lock_sip).params(params)).execute(new WApiCallback<ResponseBean<ICamGetSipInfoBean>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<ICamGetSipInfoBean>> response) {
                ResponseBean<ICamGetSipInfoBean> responseBean = response.body();
                if (responseBean.isSuccess()) {
                    listener.onSuccess(responseBean.data);
                } else
                    listener.onFail(-1, responseBean.resultDesc);
            }

            @Override
            public void onError(Response<ResponseBean<ICamGetSipInfoBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }


}

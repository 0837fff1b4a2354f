/*
 * Reads and changes the current user's account on the cloud: fetching the profile, changing the
 * nickname and uploading an avatar image. The profile fetch is the only call with effects beyond
 * its listener: it stores the user as JSON in Preference and posts AccountEvent action 1 before
 * calling back. The nickname goes as a POST JSON body and the avatar as a multipart file upload.
 * All three map results the same way, with -1 and the service-error text for transport errors.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.event.AccountEvent;
import com.elralio.smarthome.support.preference.Preference;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户信息接口
 */
public class UserApiUnit {
    /**
     * Volatile so the unlocked read in getInstance never sees a partly built object.
     */
    private volatile static UserApiUnit instance;

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * re-check inside it ensures just one instance is created.
     */
    public static UserApiUnit getInstance() {
        if (instance == null) {
            synchronized (UserApiUnit.class) {
                if (instance == null) {
                    instance = new UserApiUnit();
                }
            }
        }
        return instance;
    }

    private UserApiUnit() {
    }

    /**
     * 获取用户信息
     * <p>
     * The answer is stored as the current account info (JSON) and AccountEvent action 1 tells the
     * screens that show it.
     */
    public void getUserInfo(final CommonApiListener<UserBean> listener) {
        // No parameters; the empty map is passed for the query and to the callback.
        Map<String, String> paramList = new HashMap<String, String>();
        OkGo.<ResponseBean<UserBean>>get(ApiConstant.url_user_info)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<UserBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<UserBean>> response) {
                        ResponseBean<UserBean> respData = response.body();
                        if (respData.isSuccess()) {
                            // Saved before the event and the listener, so code run by either comes
                            // after the save call has returned; the bean is serialized whole with
                            // fastjson.
                            Preference.getPreferences().saveCurrentAccountInfo(JSON.toJSONString(respData.data));
                            // Posted only on success; a failed fetch stores nothing and posts no
                            // event.
                            EventBus.getDefault().post(new AccountEvent(1));
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<UserBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 修改昵称
     */
    public void updateUserInfo(String nick, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        // Only the nickname is sent, as {"nick":"..."}.
        paramList.put("nick", nick);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_user_update)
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
     * 上传用户头像，文件以multipart字段"file"提交
     */
    public void uploadAvatar(String avatarFilePath, final CommonApiListener<Object> listener) {
        // No existence check is made on the path here; the File is handed straight to OkGo.
        File file = new File(avatarFilePath);
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_user_avatar)
                .params("file", file)
                .execute(new WApiCallback<ResponseBean<Object>>(avatarFilePath) {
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
}

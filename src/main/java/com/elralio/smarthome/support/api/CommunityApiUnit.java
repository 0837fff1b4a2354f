/*
 * Sends the community login as a JSON POST body and reads the community main-page navigation with
 * a GET query, each through OkGo on a lazily created singleton. Both requests unwrap the same
 * ResponseBean envelope: when it reports success its data goes to the listener's onSuccess,
 * otherwise the cloud's code and description go to onFail. A network or parse error becomes
 * onFail(-1) with the localized Service_Error text. The class keeps no state beyond its singleton,
 * so the two calls need no particular order.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.tc.NavigationBean;

import java.util.HashMap;
import java.util.Map;

/**
 * The community service: its login with the app account, and the navigation of its main page
 * (whose "首页" entry is the web page CommunityActivity opens).
 */
public class CommunityApiUnit {
    /**
     * Volatile is needed for the double-checked locking below, so another thread never sees a
     * partly constructed instance.
     */
    private volatile static CommunityApiUnit instance;

    /**
     * Double-checked locking: the unsynchronized null test keeps later calls lock-free, and the
     * second test inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static CommunityApiUnit getInstance() {
        if (instance == null) {
            synchronized (CommunityApiUnit.class) {
                if (instance == null) {
                    instance = new CommunityApiUnit();
                }
            }
        }
        return instance;
    }

    private CommunityApiUnit() {
    }

    /**
     * 社区登录
     *
     * @param account   app账号
     * @param loginType 登录来源
     */
    public void login(String account, String password, String loginType, String nickName, String headImg,
                      String pushToken, final CommonApiListener<String> listener) {
        // Every argument goes into the body as given; fastjson's toJSONString leaves out keys
        // whose value is null by default, so a null nickName, headImg or pushToken is simply
        // absent from the request.
        JSONObject paramList = new JSONObject();
        paramList.put("account", account);
        paramList.put("password", password);
        paramList.put("loginType", loginType);
        paramList.put("nickName", nickName);
        paramList.put("headImg", headImg);
        paramList.put("pushToken", pushToken);
        // The same serialized string is both the uploaded body and the WApiCallback constructor
        // argument.
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<String>>post(ApiConstant.url_community_login)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<String>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<String>> response) {
                        ResponseBean<String> respData = response.body();
                        // A delivered response whose envelope reports failure is still a failure
                        // for the caller; the cloud's own code and text are passed on, so the
                        // listener can tell them from the -1 of a transport error.
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<String>> response) {
                        // The base callback's error handling runs first; the listener then gets -1
                        // and the generic message, never any server text.
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 获取社区首页导航
     */
    public void getMainIndex(String account, final CommonApiListener<NavigationBean> listener) {
        // The account travels as a URL query parameter, and the same map is handed to
        // WApiCallback.
        Map<String, String> paramList = new HashMap<String, String>();
        paramList.put("account", account);
        OkGo.<ResponseBean<NavigationBean>>get(ApiConstant.url_community_main_index)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<NavigationBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<NavigationBean>> response) {
                        ResponseBean<NavigationBean> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<NavigationBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }
}

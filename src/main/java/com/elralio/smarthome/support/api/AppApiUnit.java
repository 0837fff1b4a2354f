/*
 * Wraps the app-level server calls for feedback, the latest version, and reading and saving the
 * home widget layout, behind one lazily created instance. Each method builds its parameters and
 * sends them with OkGo, either as POST bodies of JSON text through upJson or as GET query
 * parameters. It then passes the same parameters to a WApiCallback subclass. That callback unwraps
 * the ResponseBean and tells the CommonApiListener the outcome: data on success, the server's own
 * code and description when the server refuses, or -1 with the localized Service_Error text when
 * OkGo reports an error. No state is kept between calls apart from the singleton.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.AppVersionBean;
import com.elralio.smarthome.support.api.bean.HomeWidgetInfoBean;
import com.elralio.smarthome.support.api.bean.HomeWidgetInfoListBean;
import com.elralio.smarthome.support.api.bean.ResponseBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * APP相关接口：意见反馈、版本检测、首页组件配置
 */
public class AppApiUnit {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a partly constructed instance.
     */
    private volatile static AppApiUnit instance;

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static AppApiUnit getInstance() {
        if (instance == null) {
            synchronized (AppApiUnit.class) {
                if (instance == null) {
                    instance = new AppApiUnit();
                }
            }
        }
        return instance;
    }

    private AppApiUnit() {
    }

    /**
     * 意见反馈
     *
     * @param content 反馈内容
     * @param email   联系邮箱，可为空
     */
    public void feedback(String content, String email, final CommonApiListener<Object> listener) {
        // With fastjson's default settings, toJSONString leaves out map entries whose value is
        // null, so a null email yields a body with only the content key rather than an explicit
        // null.
        JSONObject paramList = new JSONObject();
        paramList.put("content", content);
        paramList.put("email", email);
        String objString = paramList.toJSONString();
        // The serialized string is built once and used both as the POST body and as the callback's
        // argument, so both see identical text.
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_app_feedback)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<Object>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> respData = response.body();
                        // A request the server refuses in its ResponseBean still reaches
                        // onSuccess, and isSuccess picks the path; on refusal the listener gets
                        // the server's result code and description instead of -1.
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        // Every OkGo-reported error in this class is turned into code -1 plus a
                        // message read from string resources, so the text follows the device
                        // language.
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 获取最新版本信息
     */
    public void getAppVersionInfo(final CommonApiListener<AppVersionBean> listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        // Only osType is sent, and its value is read from the application's local info on each
        // call.
        paramList.put("osType", MainApplication.getApplication().getLocalInfo().os);
        OkGo.<ResponseBean<AppVersionBean>>get(ApiConstant.url_app_version)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<AppVersionBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<AppVersionBean>> response) {
                        ResponseBean<AppVersionBean> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<AppVersionBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 获取首页组件配置
     */
    public void getHomeWidgetInfo(final CommonApiListener<HomeWidgetInfoListBean> listener) {
        // The map is left empty, so the GET carries no query parameters and the callback receives
        // an empty map.
        Map<String, String> paramList = new HashMap<String, String>();
        OkGo.<ResponseBean<HomeWidgetInfoListBean>>get(ApiConstant.url_home_widget)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<HomeWidgetInfoListBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<HomeWidgetInfoListBean>> response) {
                        ResponseBean<HomeWidgetInfoListBean> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<HomeWidgetInfoListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 保存首页组件配置
     *
     * @param widgets 组件，sortNum为显示顺序
     */
    public void saveHomeWidgetInfo(List<HomeWidgetInfoBean> widgets, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        // JSON.toJSON turns the bean list into a JSONArray with one object per widget, in list
        // order; for example, two widgets give a body of the form {"widgets":[{...},{...}]}.
        paramList.put("widgets", JSON.toJSON(widgets));
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_home_widget_save)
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
}

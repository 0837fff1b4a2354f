/*
 * Wraps the server calls for automations, several of them filtered by an int sceneType. It covers
 * listing, the home-page common list, manual execution, deletion, reordering, enabling, reading
 * and saving details, device abilities usable as actions or triggers, templates and scene images.
 * Each method stands alone. It builds either a String map for GET query parameters or a fastjson
 * JSONObject serialized to text for a POST body, sends it with OkGo, and passes the same
 * parameters to a WApiCallback. The callback forwards ResponseBean data on success, the server's
 * code and description on refusal, and -1 with the localized Service_Error text on an OkGo error.
 * No state is kept between calls apart from the singleton.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.automation.ActionAbilityListBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationTemplateDetailBean;
import com.elralio.smarthome.support.api.bean.automation.ImageListBean;
import com.elralio.smarthome.support.api.bean.automation.TemplateDetailBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerAbilityListBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自动化（场景、触发器）接口
 */
public class AutomationApiUnit {
    /**
     * Volatile so the double-checked locking in getInstance cannot hand another thread an instance
     * whose construction is not yet visible.
     */
    private volatile static AutomationApiUnit instance;

    /**
     * The outer check avoids the lock on the common path; the inner check, under the class lock,
     * keeps racing first callers from creating two instances.
     */
    public static AutomationApiUnit getInstance() {
        if (instance == null) {
            synchronized (AutomationApiUnit.class) {
                if (instance == null) {
                    instance = new AutomationApiUnit();
                }
            }
        }
        return instance;
    }

    private AutomationApiUnit() {
    }

    /**
     * 获取自动化列表
     *
     * @param sceneType 自动化类型
     */
    public void getAutomationList(int sceneType, final CommonApiListener<AutomationListBean> listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        // The query map holds only strings, so the int is converted; for example, sceneType 2 is
        // sent as sceneType=2 in the query string.
        paramList.put("sceneType", String.valueOf(sceneType));
        // The listener receives the AutomationListBean exactly as parsed, with no filtering or
        // sorting done here.
        OkGo.<ResponseBean<AutomationListBean>>get(ApiConstant.url_automation_list)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<AutomationListBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<AutomationListBean>> response) {
                        ResponseBean<AutomationListBean> respData = response.body();
                        // A ResponseBean with isSuccess false still arrives through onSuccess; its
                        // own result code and description go to the listener, which keeps server
                        // refusals apart from the -1 used for OkGo errors.
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<AutomationListBean>> response) {
                        // The base class's onError runs before the listener is told, and the
                        // listener always gets -1 and the resource text, whatever the HTTP status
                        // or exception.
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 获取常用自动化（首页显示）
     *
     * @param sceneType 自动化类型
     */
    public void getCommonAutomationList(int sceneType, final CommonApiListener<AutomationListBean> listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        // Same query shape as getAutomationList, and only the endpoint differs, so both lists are
        // filtered by the same sceneType value.
        paramList.put("sceneType", String.valueOf(sceneType));
        OkGo.<ResponseBean<AutomationListBean>>get(ApiConstant.url_automation_common_list)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<AutomationListBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<AutomationListBean>> response) {
                        ResponseBean<AutomationListBean> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<AutomationListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 设置常用自动化
     *
     * @param sceneIds 常用自动化，按显示顺序
     */
    public void setCommonAutomationList(List<String> sceneIds, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        // JSONArray's constructor takes a List<Object>, and a List<String> is not one, so the ids
        // are copied into a new ArrayList first. A null sceneIds throws NullPointerException here,
        // before any request is sent. List order is kept, so ["b","a"] goes out as
        // {"sceneIds":["b","a"]}.
        paramList.put("sceneIds", new JSONArray(new ArrayList<Object>(sceneIds)));
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_automation_common_set)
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
     * 手动执行场景
     */
    public void postAutomationExecute(String sceneId, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        // Execution is requested by id alone, and the listener receives whatever data the server
        // returns, typed only as Object.
        paramList.put("sceneId", sceneId);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_automation_execute)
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
     * 删除自动化
     */
    public void postAutomationDelete(String sceneId, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        // Only the id is sent; lists fetched earlier still contain the automation until they are
        // fetched again.
        paramList.put("sceneId", sceneId);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_automation_delete)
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
     * 调整自动化在列表中的位置
     *
     * @param index     新位置，从0开始
     * @param sceneType 自动化类型
     */
    public void postAutomationUpdateIndex(String sceneId, int index, int sceneType, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        paramList.put("sceneId", sceneId);
        // index and sceneType are put as ints, so they become JSON numbers rather than strings.
        // Example: moving scene s1 to the first place of type 1 sends a body with sceneId "s1",
        // index 0 and sceneType 1.
        paramList.put("index", index);
        paramList.put("sceneType", sceneType);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_automation_update_index)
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
     * 启用或停用自动化（enable 1：启用，0：停用）
     */
    public void postAutomationEnable(String sceneId, boolean enable, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        paramList.put("sceneId", sceneId);
        // The boolean is sent as a number: true gives "enable":1 and false gives "enable":0.
        paramList.put("enable", enable ? 1 : 0);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_automation_enable)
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
     * 获取自动化详情
     */
    public void getAutomationDetail(String sceneId, final CommonApiListener<AutomationDetailBean> listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        // On this GET, sceneId travels as a query parameter rather than in a body.
        paramList.put("sceneId", sceneId);
        OkGo.<ResponseBean<AutomationDetailBean>>get(ApiConstant.url_automation_detail)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<AutomationDetailBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<AutomationDetailBean>> response) {
                        ResponseBean<AutomationDetailBean> respData = response.body();
                        // The data is an AutomationDetailBean, the same type postAutomationSave
                        // takes, so a detail fetched here can be edited and sent back.
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<AutomationDetailBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 保存自动化，没有sceneId时新建
     */
    public void postAutomationSave(AutomationDetailBean automation, final CommonApiListener<Object> listener) {
        // JSON.toJSON converts the whole bean into a JSONObject, and the cast relies on the bean
        // serializing as an object. When that object is written as text with fastjson defaults,
        // null fields are left out, so a bean with no sceneId reaches the server without that key.
        JSONObject paramList = (JSONObject) JSON.toJSON(automation);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_automation_save)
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
     * 获取设备可作为动作的能力
     */
    public void getActionAbilities(String thingId, final CommonApiListener<ActionAbilityListBean> listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        // The device's thingId is the only query parameter, and the answer lists abilities usable
        // as actions.
        paramList.put("thingId", thingId);
        OkGo.<ResponseBean<ActionAbilityListBean>>get(ApiConstant.url_automation_action_abilities)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<ActionAbilityListBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<ActionAbilityListBean>> response) {
                        ResponseBean<ActionAbilityListBean> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<ActionAbilityListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 获取设备可作为触发条件的能力
     */
    public void getTriggerAbilities(String thingId, final CommonApiListener<TriggerAbilityListBean> listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        // Same request shape as getActionAbilities; only the endpoint and the result type differ.
        paramList.put("thingId", thingId);
        OkGo.<ResponseBean<TriggerAbilityListBean>>get(ApiConstant.url_automation_trigger_abilities)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<TriggerAbilityListBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<TriggerAbilityListBean>> response) {
                        ResponseBean<TriggerAbilityListBean> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<TriggerAbilityListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 获取场景模板详情
     */
    public void getSceneTemplateDetail(String templateId, final CommonApiListener<TemplateDetailBean> listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        // The server key is id, not templateId, so renaming the Java parameter must not change
        // this map key.
        paramList.put("id", templateId);
        OkGo.<ResponseBean<TemplateDetailBean>>get(ApiConstant.url_automation_template_scene)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<TemplateDetailBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<TemplateDetailBean>> response) {
                        ResponseBean<TemplateDetailBean> respData = response.body();
                        if (respData.isSuccess()) {
                            // TemplateDetailBean is a different type from AutomationDetailBean, so
                            // this result cannot be passed directly to postAutomationSave.
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<TemplateDetailBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 获取触发器模板详情
     */
    public void getTriggerTemplateDetail(String templateId, final CommonApiListener<AutomationTemplateDetailBean> listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        // Uses the same id key as getSceneTemplateDetail, but this endpoint answers with an
        // AutomationTemplateDetailBean instead of a TemplateDetailBean.
        paramList.put("id", templateId);
        OkGo.<ResponseBean<AutomationTemplateDetailBean>>get(ApiConstant.url_automation_template_trigger)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<AutomationTemplateDetailBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<AutomationTemplateDetailBean>> response) {
                        ResponseBean<AutomationTemplateDetailBean> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<AutomationTemplateDetailBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 获取场景图标列表
     */
    public void getSceneImageList(final CommonApiListener<ImageListBean> listener) {
        // With no parameters, the empty map leaves the GET without a query string, and the
        // listener receives the ImageListBean as parsed.
        Map<String, String> paramList = new HashMap<String, String>();
        OkGo.<ResponseBean<ImageListBean>>get(ApiConstant.url_automation_images)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<ImageListBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<ImageListBean>> response) {
                        ResponseBean<ImageListBean> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<ImageListBean>> response) {
                        super.onError(response);
                        // Like every onError in this class, this reports -1 and the Service_Error
                        // resource text, so callers cannot tell one OkGo error from another
                        // through the listener.
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }
}

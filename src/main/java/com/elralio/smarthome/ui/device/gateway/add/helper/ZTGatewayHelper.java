package com.elralio.smarthome.ui.device.gateway.add.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.ApiConstant;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.log.WLog;

import java.util.HashMap;

/**
 * 网关（AP配网模式）配置：手机连上网关的热点后，通过网关的HTTP接口读取版本信息、初始化网关、
 * 设置要连接的家庭WiFi或网关热点。网关地址由setDomain给出（热点的DHCP网关地址）。
 * <p>
 * The gateway answers {"code": 0, "msg": ..., "data": ...}; code 0 is success. Its port is the
 * setting "smarthome.zt.port" (a system property), 80 by default. The fragments of one add flow
 * share the instance; release() drops it when the flow ends.
 */
public class ZTGatewayHelper {
    private static final String TAG = "ZTGatewayHelper";
    /**
     * Read once at class load as a static final, so later changes to the property have no effect
     * in this process.
     */
    private static final String PORT = System.getProperty("smarthome.zt.port", "80");

    /**
     * volatile for the double-checked locking in getInstance.
     */
    private volatile static ZTGatewayHelper instance;

    public static ZTGatewayHelper getInstance() {
        if (instance == null) {
            synchronized (ZTGatewayHelper.class) {
                if (instance == null) {
                    instance = new ZTGatewayHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Forgets the shared instance and the gateway address it held.
     */
    public static void release() {
        synchronized (ZTGatewayHelper.class) {
            // A later getInstance builds a new helper whose domain is null until setDomain is
            // called again.
            instance = null;
        }
    }

    private String domain;

    private ZTGatewayHelper() {
    }

    /**
     * The gateway's address (an IP without port).
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    private String url(String path) {
        return "http://" + domain + ":" + PORT + path;
    }

    /**
     * 获取网关版本信息：序列号（设备id）与是否已初始化
     */
    public void getVersionInfo(final CommonApiListener<ZTGatewayInfoBean> listener) {
        OkGo.<String>get(url("/api/info"))
                .execute(new GatewayCallback() {
                    @Override
                    void onAnswer(JSONObject answer) {
                        // A missing "data", or one that cannot be bound to the bean, yields null
                        // and is reported as a service error with code -1.
                        ZTGatewayInfoBean bean = answer.getObject("data", ZTGatewayInfoBean.class);
                        if (bean == null) {
                            listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                        } else {
                            listener.onSuccess(bean);
                        }
                    }

                    @Override
                    void onFail(int code, String msg) {
                        listener.onFail(code, msg);
                    }
                });
    }

    /**
     * 初始化网关：告诉网关要连接的云端
     */
    public void setGatewayInitConfig(final CommonApiListener<Object> listener) {
        JSONObject params = new JSONObject();
        // The body is {"server": CLOUD_HOST}, the cloud host the gateway is given.
        params.put("server", ApiConstant.CLOUD_HOST);
        post("/api/init", params, listener);
    }

    /**
     * 设置网关要连接的家庭WiFi
     */
    public void setWifiConfig(String ssid, String password, final CommonApiListener<Object> listener) {
        JSONObject params = new JSONObject();
        params.put("ssid", ssid);
        params.put("password", password);
        post("/api/wifi", params, listener);
    }

    /**
     * 设置网关热点的名称与密码
     */
    public void setApConfig(String ssid, String password, final CommonApiListener<Object> listener) {
        JSONObject params = new JSONObject();
        params.put("ssid", ssid);
        params.put("password", password);
        post("/api/ap", params, listener);
    }

    private void post(String path, JSONObject params, final CommonApiListener<Object> listener) {
        // The parameters go as a JSON request body; the "data" of a successful answer is passed on
        // unchanged and may be null.
        OkGo.<String>post(url(path))
                .upJson(params.toJSONString())
                .execute(new GatewayCallback() {
                    @Override
                    void onAnswer(JSONObject answer) {
                        listener.onSuccess(answer.get("data"));
                    }

                    @Override
                    void onFail(int code, String msg) {
                        listener.onFail(code, msg);
                    }
                });
    }

    /**
     * Turns the gateway's answer into onAnswer (code 0) or onFail (its code and msg; -1 when the
     * gateway could not be reached or answered something else).
     */
    private abstract static class GatewayCallback extends StringCallback {
        abstract void onAnswer(JSONObject answer);

        abstract void onFail(int code, String msg);

        @Override
        public void onSuccess(Response<String> response) {
            JSONObject answer = null;
            try {
                // An empty body makes parseObject return null and invalid JSON throws; both end as
                // failure -1.
                answer = JSON.parseObject(response.body());
            } catch (Exception e) {
                WLog.e(TAG, "bad answer", e);
            }
            if (answer == null) {
                onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            } else if (answer.getIntValue("code") == 0) {
                onAnswer(answer);
            } else {
                // The gateway's own code and msg are passed on; msg is null if the answer has
                // none.
                onFail(answer.getIntValue("code"), answer.getString("msg"));
            }
        }

        @Override
        public void onError(Response<String> response) {
            // Errors that OkGo reports, such as an unreachable gateway, become failure -1 with the
            // generic service error text.
            super.onError(response);
            onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
        }
    }
}

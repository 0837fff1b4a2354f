/*
 * Wraps EZVIZ cloud calls for a device behind one lazily created shared instance. getAccessToken
 * fetches a token from the ApiConstant token URL. Each device getter or setter builds a form
 * holding the device serial and passes it to postWithToken, which waits for that token, adds it to
 * the form and posts to the EZVIZ open API. Getters answer through statusCallback with an
 * EzvizDeviceCommonStatusBean, and setters answer through resultCallback with untyped data.
 * EzvizApiCallback turns each response body into the bean type named by its own generic argument,
 * and failures reach the listener's onFail with a code and a message.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.ezviz.EzvizAccessTokenBean;
import com.elralio.smarthome.support.api.bean.ezviz.EzvizDeviceCommonStatusBean;
import com.elralio.smarthome.support.api.bean.ezviz.EzvizResponseBean;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Holds one shared instance for EZVIZ-related calls. getAccessToken asks the cloud for the EZVIZ
 * access token; the device calls fetch it first and then post to the EZVIZ open API.
 */
public class EzvizApiUnit {
    /**
     * Created on the first getInstance call and reused afterwards. The class keeps no other
     * mutable state, so all callers share this one object.
     */
    private static EzvizApiUnit instance;

    public static EzvizApiUnit getInstance() {
        // The unlocked check skips synchronization once the instance exists. The second check
        // inside the lock stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (EzvizApiUnit.class) {
                if (instance == null)
                    instance = new EzvizApiUnit();
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private EzvizApiUnit() {

    }


    /**
     * Prefix for every relative path that postWithToken posts to, for example
     * api/lapp/device/light/switch/set.
     */
    private static final String EZVIZ_BASE_URL = ApiConstant.EZVIZ_BASE_URL;


    /**
     * 获取AccessToken
     *
     * @param listener
     */
    public void getAccessToken(final CommonApiListener<EzvizAccessTokenBean> listener) {
        // The token request is a GET with a single query parameter, and the same map is also
        // handed to WApiCallback.
        HashMap<String, String> params = new HashMap<>();
        params.put("tppId", "ys7");
        ((GetRequest) OkGo.get(ApiConstant.url_get_access_token).params(params)).execute(new WApiCallback<ResponseBean<EzvizAccessTokenBean>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<EzvizAccessTokenBean>> response) {
                // isSuccess on the server envelope picks the branch. On a refusal the server's own
                // resultCode and resultDesc go to the listener, so callers of postWithToken see
                // exactly those values when the token step fails.
                ResponseBean<EzvizAccessTokenBean> tokenBean = response.body();
                if (tokenBean.isSuccess()) {
                    listener.onSuccess(response.body().data);
                } else {
                    listener.onFail(tokenBean.getResultCode(), tokenBean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<EzvizAccessTokenBean>> response) {
                // super.onError runs first. The listener then gets -1 with the localized
                // Service_Error text, which is used for network errors and conversion errors
                // alike.
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * 设置猫眼设备防区状态
     *
     * @param deviceSN  设备序列号
     * @param isDefence 是否开启防区
     * @param listener
     */
    public void setDefenceStatus(String deviceSN, int isDefence, final CommonApiListener<Object> listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceSerial", deviceSN);
        // The flag is sent as its decimal text, so isDefence 1 goes out as "1". The value is not
        // range-checked here.
        params.put("isDefence", String.valueOf(isDefence));
        postWithToken("api/lapp/device/defence/set", params, listener, resultCallback(listener));
    }

    /**
     * 获取内置摄像头镜头遮蔽状态
     *
     * @param deviceSN 设备序列号
     * @param listener
     */
    public void getCoverCameraStatus(String deviceSN, final CommonApiListener<EzvizDeviceCommonStatusBean> listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceSerial", deviceSN);
        // Status reads use statusCallback, so the listener receives the
        // EzvizDeviceCommonStatusBean parsed from the data field.
        postWithToken("api/lapp/device/scene/switch/status", params, listener, statusCallback(listener));
    }

    /**
     * 设置内置摄像头镜头遮蔽状态
     *
     * @param deviceSN 设备序列号
     * @param enable   是否开启遮蔽镜头
     * @param listener
     */
    public void setCoverCameraStatus(String deviceSN, int enable, final CommonApiListener<Object> listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceSerial", deviceSN);
        params.put("enable", String.valueOf(enable));
        // Setters use resultCallback, which passes whatever data the response holds as a plain
        // Object.
        postWithToken("api/lapp/device/scene/switch/set", params, listener, resultCallback(listener));
    }

    /**
     * 获取猫眼设备灯状态
     *
     * @param deviceSN 设备序列号
     * @param listener
     */
    public void getLightStatus(String deviceSN, final CommonApiListener<EzvizDeviceCommonStatusBean> listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceSerial", deviceSN);
        postWithToken("api/lapp/device/light/switch/status", params, listener, statusCallback(listener));
    }

    /**
     * 设置猫眼设备灯状态
     *
     * @param deviceSN 设备序列号
     * @param enable   状态
     * @param listener
     */
    public void setLightStatus(String deviceSN, int enable, final CommonApiListener<Object> listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceSerial", deviceSN);
        params.put("enable", String.valueOf(enable));
        postWithToken("api/lapp/device/light/switch/set", params, listener, resultCallback(listener));
    }

    /**
     * 设置猫眼设备语音引导状态
     *
     * @param deviceSN 设备序列号
     * @param enable   状态
     * @param listener
     */
    public void setVoiceGuideStatus(String deviceSN, int enable, final CommonApiListener<Object> listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceSerial", deviceSN);
        params.put("enable", String.valueOf(enable));
        postWithToken("api/lapp/device/voice/switch/set", params, listener, resultCallback(listener));
    }

    /**
     * 获取猫眼设备语音引导状态
     *
     * @param deviceSN 设备序列号
     * @param listener
     */
    public void getVoiceGuideStatus(String deviceSN, final CommonApiListener<EzvizDeviceCommonStatusBean> listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceSerial", deviceSN);
        postWithToken("api/lapp/device/voice/switch/status", params, listener, statusCallback(listener));
    }

    /**
     * 设置猫眼设备移动侦测状态
     *
     * @param deviceSN 设备序列号
     * @param enable   状态
     * @param listener
     */
    public void setMobileTrackingStatus(String deviceSN, int enable, final CommonApiListener<Object> listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceSerial", deviceSN);
        params.put("enable", String.valueOf(enable));
        postWithToken("api/lapp/device/mobile/switch/set", params, listener, resultCallback(listener));
    }

    /**
     * 获取猫眼设备移动侦测状态
     *
     * @param deviceSN 设备序列号
     * @param listener
     */
    public void getMobileTrackingStatus(String deviceSN, final CommonApiListener<EzvizDeviceCommonStatusBean> listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceSerial", deviceSN);
        postWithToken("api/lapp/device/mobile/switch/status", params, listener, statusCallback(listener));
    }

    /**
     * 设置猫眼设备图像翻转状态
     *
     * @param deviceSN  设备序列号
     * @param channelNo 通道号
     * @param command   参数
     * @param listener
     */
    public void setReverseStatus(String deviceSN, int channelNo, int command, final CommonApiListener<Object> listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceSerial", deviceSN);
        // channelNo and command are both sent as decimal text: channelNo 1 and command 2 become
        // "1" and "2".
        params.put("channelNo", String.valueOf(channelNo));
        params.put("command", String.valueOf(command));
        postWithToken("api/lapp/device/ptz/mirror", params, listener, resultCallback(listener));
    }


    /**
     * EZVIZ calls carry an access token: it is fetched from the cloud first, then the form is
     * posted to EZVIZ_BASE_URL + path. A failed token request fails the call with its code.
     */
    private void postWithToken(final String path, final HashMap<String, String> params, final CommonApiListener<?> listener, final EzvizApiCallback<?> callback) {
        // A new token request is made on every call. Each device call therefore costs two round
        // trips, and the EZVIZ post only starts after the token answer arrives.
        getAccessToken(new CommonApiListener<EzvizAccessTokenBean>() {
            @Override
            public void onSuccess(EzvizAccessTokenBean bean) {
                // The token is written into the caller's own map. Each public method builds a new
                // HashMap per call, so no map is shared between requests.
                params.put("accessToken", bean.accessToken);
                ((PostRequest) OkGo.post(EZVIZ_BASE_URL + path).params(params)).execute(callback);
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onFail(code, msg);
            }
        });
    }

    /**
     * Passes data of a status answer to the listener; a refused call gives the EZVIZ code and
     * message.
     */
    private EzvizApiCallback<EzvizResponseBean<EzvizDeviceCommonStatusBean>> statusCallback(final CommonApiListener<EzvizDeviceCommonStatusBean> listener) {
        return new EzvizApiCallback<EzvizResponseBean<EzvizDeviceCommonStatusBean>>() {
            @Override
            public void onSuccess(Response<EzvizResponseBean<EzvizDeviceCommonStatusBean>> response) {
                EzvizResponseBean<EzvizDeviceCommonStatusBean> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
                    // EZVIZ envelopes report failure through getCode and msg, not through the
                    // resultCode and resultDesc fields of the ResponseBean used for the token
                    // step.
                    listener.onFail(bean.getCode(), bean.msg);
                }
            }

            @Override
            public void onError(Response<EzvizResponseBean<EzvizDeviceCommonStatusBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        };
    }

    /**
     * Passes the data of a setting's answer to the listener; a refused call gives the EZVIZ code
     * and message.
     */
    private EzvizApiCallback<EzvizResponseBean<Object>> resultCallback(final CommonApiListener<Object> listener) {
        return new EzvizApiCallback<EzvizResponseBean<Object>>() {
            @Override
            public void onSuccess(Response<EzvizResponseBean<Object>> response) {
                EzvizResponseBean<Object> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(bean.getCode(), bean.msg);
                }
            }

            @Override
            public void onError(Response<EzvizResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        };
    }

    /**
     * Converts the raw OkHttp response into T by reading T from the subclass's declared generic
     * argument. It only works when created as a subclass with a concrete type argument, as the
     * anonymous classes in statusCallback and resultCallback are.
     */
    public static abstract class EzvizApiCallback<T> extends AbsCallback<T> {

        @SuppressWarnings("unchecked")
        @Override
        public T convertResponse(okhttp3.Response response) throws Throwable {
            // For new EzvizApiCallback<EzvizResponseBean<Object>>() {}, the generic superclass is
            // EzvizApiCallback<EzvizResponseBean<Object>>, and argument 0 is
            // EzvizResponseBean<Object>.
            Type superclass = getClass().getGenericSuperclass();
            Type type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
            // 异常判断
            if (!(type instanceof ParameterizedType))
                throw new IllegalStateException("没有填写泛型参数");
            // From EzvizResponseBean<EzvizDeviceCommonStatusBean>, rawType is EzvizResponseBean
            // and argType is EzvizDeviceCommonStatusBean. A non-generic T such as String is
            // already rejected by the check above.
            ParameterizedType paramType = (ParameterizedType) type;
            Type rawType = paramType.getRawType();
            Type argType = paramType.getActualTypeArguments()[0];
            // With an Object payload the body is parsed without looking at rawType. Any other
            // payload passes only if the outer type is EzvizResponseBean, and both branches parse
            // in the same way.
            if (argType == Object.class) {
                // The body is read fully into a string first. Passing the full generic type to
                // JSON.parseObject lets fastjson build the nested data as the declared payload
                // class.
                String resultStr = response.body().string();
                EzvizResponseBean resultBean = JSON.parseObject(resultStr, type);
                // Closing after the read releases the underlying connection.
                response.close();
                return (T) resultBean;
            }
            if (rawType == EzvizResponseBean.class) {
                String resultStr = response.body().string();
                EzvizResponseBean resultBean = JSON.parseObject(resultStr, type);
                response.close();
                return (T) resultBean;
            } else {
                // The response is also closed on this path before throwing, so a wrong base type
                // does not leave the body open.
                response.close();
                throw new IllegalStateException("基类错误无法解析!");
            }
        }
    }
}

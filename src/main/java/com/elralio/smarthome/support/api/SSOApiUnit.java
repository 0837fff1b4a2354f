/*
 * A lazily created singleton that wraps the account and sign-on HTTP calls: terminal registration,
 * password, SMS-code and third-party login, phone registration, password reset, verification-code
 * requests, third-party bind checks, MQTT credential lookup and logout. Each public method builds
 * a parameter map or JSON body and sends it through OkGo, as a JSON POST or a query-string GET.
 * The ResponseBean reply then becomes one CommonApiListener onSuccess or onFail call, and
 * transport errors always report -1 with the localized service-error string. Methods whose reply
 * carries a RegisterPhoneBean call saveAccount and then onLoginSuccess before notifying the
 * listener. That way the W-TID and W-TOKEN common headers, stored token, user id and AES key exist
 * before the MQTT connection and cache refreshes start. The terminal id stored by doRegisterDevice
 * is what later requests read for their W-TID header and terminalId parameters.
 */
package com.elralio.smarthome.support.api;

import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.entity.LocalInfo;
import com.elralio.smarthome.lifecycle.AppLifecycleManager;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.sso.BindStateBean;
import com.elralio.smarthome.support.api.bean.sso.MqttInfoBean;
import com.elralio.smarthome.support.api.bean.sso.RegisterDeviceBean;
import com.elralio.smarthome.support.api.bean.sso.RegisterPhoneBean;
import com.elralio.smarthome.support.api.bean.sso.ThirdPartyInfoBean;
import com.elralio.smarthome.support.api.bean.sso.TokenToMqttBean;
import com.elralio.smarthome.support.cipher.CipherUtil;
import com.elralio.smarthome.support.mqtt.MQTTCmdHelper;
import com.elralio.smarthome.support.mqtt.MQTTManager;
import com.elralio.smarthome.support.mqtt.Topic;
import com.elralio.smarthome.support.mqtt.parser.DataMessageParser;
import com.elralio.smarthome.support.mqtt.parser.NoticeMessageParser;
import com.elralio.smarthome.support.mqtt.parser.PushMessageParser;
import com.elralio.smarthome.support.mqtt.parser.StatusMessageParser;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.MD5Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-request state of its own; everything a call needs comes from its arguments,
 * LocalInfo or Preference, and results are written back to Preference and the OkGo common headers.
 */
public class SSOApiUnit {
    /**
     * volatile makes the fully constructed instance visible to other threads once the
     * double-checked lock in getInstance publishes it.
     */
    private volatile static SSOApiUnit instance;

    /**
     * Double-checked locking: the unsynchronized first test keeps the common path lock-free, and
     * the lock is taken only while the instance is still null.
     */
    public static SSOApiUnit getInstance() {
        if (instance == null) {
            synchronized (SSOApiUnit.class) {
                // Re-checked inside the lock because two threads can both pass the outer test;
                // without this second test each would build its own instance.
                if (instance == null) {
                    instance = new SSOApiUnit();
                }
            }
        }
        return instance;
    }

    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private SSOApiUnit() {
    }

    /**
     * 注册设备
     *
     * @param listener
     */
    public void doRegisterDevice(final CommonApiListener<RegisterDeviceBean> listener) {
        // Reads the app's LocalInfo once so all seven fields in the body come from the same
        // snapshot.
        final LocalInfo localInfo = MainApplication.getApplication().getLocalInfo();
        Map<String, Object> params = new HashMap<String, Object>();
        // The body's deviceId field is filled from LocalInfo.appID, while the imei field below
        // takes LocalInfo.deviceId; keep the two mappings distinct when editing.
        params.put("deviceId", localInfo.appID);//设备唯一标识
        params.put("appLang", localInfo.appLang);//app语言
        params.put("appVersion", localInfo.appVersion);//app版本信息
        params.put("imei", localInfo.deviceId);
        params.put("osType", localInfo.os);
        params.put("osVersion", localInfo.osVersion);//手机系统版本
        params.put("market", localInfo.market);
        // fastjson turns a Map into a JSONObject, which is why the cast holds; the same string is
        // both the upload body and the WApiCallback constructor argument.
        String objString = ((JSONObject) JSON.toJSON(params)).toJSONString();
        OkGo.<ResponseBean<RegisterDeviceBean>>post(ApiConstant.url_terminal)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<RegisterDeviceBean>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<RegisterDeviceBean>> response) {
                        // The body is the ResponseBean already parsed by WApiCallback; isSuccess
                        // decides between the stored-terminal path and the failure report.
                        ResponseBean<RegisterDeviceBean> respData = response.body();
                        if (respData.isSuccess()) {
                            // Stored before the header is built, because the header below reads
                            // the id back from Preference rather than from respData.
                            Preference.getPreferences().saveTerminalId(respData.data.terminalId);
                            // OkGo may have no common headers yet, so a fresh HttpHeaders is made
                            // when null; existing headers such as W-TOKEN are kept and only W-TID
                            // is set or replaced.
                            HttpHeaders headers = OkGo.getInstance().getCommonHeaders();
                            if (headers == null) {
                                headers = new HttpHeaders();
                            }
                            headers.put("W-TID", Preference.getPreferences().getTerminalId());
                            // Once added as common headers, W-TID travels on every later OkGo
                            // request, including the login calls in this class.
                            OkGo.getInstance().addCommonHeaders(headers);
                            listener.onSuccess(respData.data);
                        } else {
                            // Unlike the other methods, a business failure here reports -1 instead
                            // of respData.getResultCode(), so callers cannot tell it apart from a
                            // transport error by code alone.
                            listener.onFail(-1, respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<RegisterDeviceBean>> response) {
                        // The base WApiCallback error handling runs first, and then the listener
                        // always gets -1 and the Service_Error text, whatever the HTTP status was.
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 手机号登录
     *
     * @param account
     * @param password
     * @param listener
     */
    public void doLoginByPhone(String account, String password, final CommonApiListener<RegisterPhoneBean> listener) {
        // Body for password login: phone, a fixed country code and the hashed password, posted as
        // JSON.
        Map<String, Object> paramList = new HashMap<String, Object>();
        paramList.put("phone", account);
        paramList.put("phoneCountryCode", "86");
        // The password is passed through MD5Util.encrypt before it goes into the body, so the
        // plain text is never placed in this request.
        paramList.put("password", MD5Util.encrypt(password));
        String objString = ((JSONObject) JSON.toJSON(paramList)).toJSONString();
        OkGo.<ResponseBean<RegisterPhoneBean>>post(ApiConstant.url_login_by_phone)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<RegisterPhoneBean>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<RegisterPhoneBean>> response) {
                        ResponseBean<RegisterPhoneBean> respData = response.body();
                        if (respData.isSuccess()) {
                            // Order matters: saveAccount writes the token and user id to
                            // Preference, and onLoginSuccess then reads both to build the MQTT
                            // client id and topics; reversing them would connect with the previous
                            // account's values.
                            saveAccount(respData.data);
                            onLoginSuccess(respData.data.mqttInfo);
                            // The listener hears success only after local login state, headers and
                            // MQTT setup have run, so its handler can rely on them.
                            listener.onSuccess(respData.data);
                        } else {
                            // Server-side failures pass the server's own result code and
                            // description through unchanged.
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<RegisterPhoneBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 短信验证码登录
     *
     * @param account
     * @param verifyCode
     */
    public void doLoginByVerifyCode(String account, String verifyCode, final CommonApiListener<RegisterPhoneBean> listener) {
        // This login is a GET, so the parameters travel as a query string and the map itself, not
        // a JSON string, is handed to WApiCallback.
        Map<String, String> paramList = new HashMap<String, String>();
        paramList.put("phone", account);
        paramList.put("phoneCountryCode", "86");
        // The SMS code goes in as authCode, the same key used by the register and reset-password
        // checks.
        paramList.put("authCode", verifyCode);
        OkGo.<ResponseBean<RegisterPhoneBean>>get(ApiConstant.url_login_by_verifycode)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<RegisterPhoneBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<RegisterPhoneBean>> response) {
                        ResponseBean<RegisterPhoneBean> respData = response.body();
                        if (respData.isSuccess()) {
                            // Same post-login sequence as doLoginByPhone: persist account and
                            // headers, connect MQTT, then notify.
                            saveAccount(respData.data);
                            onLoginSuccess(respData.data.mqttInfo);
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<RegisterPhoneBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 第三方登录
     *
     * @param account
     * @param listener
     */
    public void doLoginThirdParty(ThirdPartyInfoBean account, final CommonApiListener<RegisterPhoneBean> listener) {
        // fastjson copies the bean's readable properties into a JSONObject; terminalId and
        // partnerId added next overwrite any bean property of the same name.
        JSONObject paramList = (JSONObject) JSON.toJSON(account);
        // Reads the terminal id stored by doRegisterDevice; if none has been stored yet, whatever
        // Preference returns goes out as is.
        paramList.put("terminalId", Preference.getPreferences().getTerminalId());
        paramList.put("partnerId", "calvarex_app");
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<RegisterPhoneBean>>post(ApiConstant.url_login_third_party)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<RegisterPhoneBean>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<RegisterPhoneBean>> response) {
                        ResponseBean<RegisterPhoneBean> respData = response.body();
                        if (respData.isSuccess()) {
                            // A successful third-party login is handled exactly like a phone
                            // login, including saving the returned token and connecting MQTT.
                            saveAccount(respData.data);
                            onLoginSuccess(respData.data.mqttInfo);
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<RegisterPhoneBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 登录获取验证码
     *
     * @param account
     * @param listener
     */
    public void getVerifyCodeForLogin(String account, final CommonApiListener listener) {
        // Raw CommonApiListener: the reply's data is passed through as a plain Object and nothing
        // is stored locally.
        Map<String, String> paramList = new HashMap<String, String>();
        paramList.put("phone", account);
        paramList.put("phoneCountryCode", "86");
        OkGo.<ResponseBean<Object>>get(ApiConstant.url_login_send_verifycode)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<Object>>(paramList) {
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
     * 获取验证码用于绑定手机
     *
     * @param account
     * @param info
     * @param listener
     */
    public void getVerifyCodeForThirdParty(String account, ThirdPartyInfoBean info, final CommonApiListener listener) {
        // All values must be Strings because the map is String-typed, which is why thirdType is
        // converted with String.valueOf below.
        Map<String, String> paramList = new HashMap<String, String>();
        paramList.put("phone", account);
        paramList.put("phoneCountryCode", "86");
        paramList.put("terminalId", Preference.getPreferences().getTerminalId());
        paramList.put("partnerId", "calvarex_app");
        paramList.put("openId", info.openId);
        paramList.put("unionId", info.unionId);
        // For example, a thirdType of 2 is sent as the query value "2".
        paramList.put("thirdType", String.valueOf(info.thirdType));
        OkGo.<ResponseBean<Object>>get(ApiConstant.url_get_phone_code_third_party)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<Object>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> respData = response.body();
                        if (respData.isSuccess()) {
                            // Only asks the server to send a code; no account state changes here,
                            // the binding itself happens in checkVerifyCodeBindThirdParty.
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
     * 手机绑定第三方
     *
     * @param account
     * @param verifyCode
     * @param info
     * @param listener
     */
    public void checkVerifyCodeBindThirdParty(String account, String verifyCode, ThirdPartyInfoBean info, final CommonApiListener<RegisterPhoneBean> listener) {
        // Starts from the third-party bean's own fields, then adds phone, country code, code,
        // terminal id and partner id on top, replacing same-named bean fields.
        JSONObject paramList = (JSONObject) JSON.toJSON(info);
        paramList.put("phone", account);
        paramList.put("phoneCountryCode", "86");
        // The verification code goes under the key code here, not authCode as in the phone login
        // and register calls.
        paramList.put("code", verifyCode);
        paramList.put("terminalId", Preference.getPreferences().getTerminalId());
        paramList.put("partnerId", "calvarex_app");
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<RegisterPhoneBean>>post(ApiConstant.url_bind_phone_third_party)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<RegisterPhoneBean>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<RegisterPhoneBean>> response) {
                        ResponseBean<RegisterPhoneBean> respData = response.body();
                        if (respData.isSuccess()) {
                            // A successful bind also logs the user in: the returned
                            // RegisterPhoneBean is saved and MQTT is connected before the listener
                            // is told.
                            saveAccount(respData.data);
                            onLoginSuccess(respData.data.mqttInfo);
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<RegisterPhoneBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 检查账号是否绑定第三方
     *
     * @param account
     * @param code
     * @param listener
     */
    public void checkPhoneBindThirdParty(String account, String code, final CommonApiListener<BindStateBean> listener) {
        // This endpoint uses the keys appId and countryCode instead of partnerId and
        // phoneCountryCode used by the other third-party calls, though the values are the same
        // literals.
        JSONObject paramList = new JSONObject();
        paramList.put("appId", "calvarex_app");
        paramList.put("phone", account);
        paramList.put("countryCode", "86");
        paramList.put("thirdCode", code);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<BindStateBean>>post(ApiConstant.url_third_party_check_phone)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<BindStateBean>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<BindStateBean>> response) {
                        ResponseBean<BindStateBean> respData = response.body();
                        if (respData.isSuccess()) {
                            // The BindStateBean is returned untouched; no login or local storage
                            // follows from this check.
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<BindStateBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 查询第三方绑定的账号
     *
     * @param openId
     * @param unionId
     * @param listener
     */
    public void checkThirdPartyBindPhone(String openId, String unionId, final CommonApiListener<BindStateBean> listener) {
        // Lookup by openId and unionId only; no terminal id, partner id or user id is sent.
        JSONObject paramList = new JSONObject();
        paramList.put("openId", openId);
        paramList.put("unionId", unionId);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<BindStateBean>>post(ApiConstant.url_third_party_check_openId)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<BindStateBean>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<BindStateBean>> response) {
                        ResponseBean<BindStateBean> respData = response.body();
                        if (respData.isSuccess()) {
                            // Like checkPhoneBindThirdParty, the result is only handed back, with
                            // no effect on login state.
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<BindStateBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 绑定第三方
     */
    public void bindThirdParty(String thirdCode, String openId, String unionId, final CommonApiListener<Object> listener) {
        // The uid comes from Preference, so this call relies on a prior login having saved the
        // user id through saveAccount.
        final JSONObject paramList = new JSONObject();
        paramList.put("uid", Preference.getPreferences().getUserID());
        paramList.put("thirdCode", thirdCode);
        paramList.put("openId", openId);
        paramList.put("unionId", unionId);
        final String objString = paramList.toJSONString();
        // The W-TOKEN common header set at login is what accompanies this request; the body itself
        // carries no token.
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_bind_third_party)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<Object>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> respData = response.body();
                        if (respData.isSuccess()) {
                            // Success reports the server's data without changing any local account
                            // or header state.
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
     * Counterpart of bindThirdParty: identifies the link by the stored uid and the thirdCode
     * alone, without openId or unionId.
     */
    public void unbindThirdParty(String thirdCode, final CommonApiListener<Object> listener) {
        final JSONObject paramList = new JSONObject();
        paramList.put("uid", Preference.getPreferences().getUserID());
        paramList.put("thirdCode", thirdCode);
        final String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_unbind_third_party)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<Object>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> respData = response.body();
                        if (respData.isSuccess()) {
                            // No local cleanup happens on success; callers update their own view
                            // of linked accounts.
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
     * 获得mqtt鉴权信息
     */
    public void doTokenToMqtt(final CommonApiListener<TokenToMqttBean> listener) {
        // The stored app token is sent as a query parameter to obtain MQTT credentials.
        final Map<String, String> paramList = new HashMap<String, String>();
        paramList.put("token", Preference.getPreferences().getAppToken());
        OkGo.<ResponseBean<TokenToMqttBean>>get(ApiConstant.url_mqtt_by_token)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<TokenToMqttBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<TokenToMqttBean>> response) {
                        ResponseBean<TokenToMqttBean> respData = response.body();
                        if (respData.isSuccess()) {
                            // The TokenToMqttBean is only returned; unlike the login paths, this
                            // method does not call connectMQTT itself.
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<TokenToMqttBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 退出登录
     *
     * @param listener
     */
    public void logout(final CommonApiListener listener) {
        // The token goes in a JSON body here, while doTokenToMqtt sends it as a query parameter.
        final Map<String, Object> paramList = new HashMap<String, Object>();
        paramList.put("token", Preference.getPreferences().getAppToken());
        String objString = ((JSONObject) JSON.toJSON(paramList)).toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_logout)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<Object>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> respData = response.body();
                        if (respData.isSuccess()) {
                            // Local logout through MainApplication runs only when the server
                            // confirms; on a server failure or network error the local session is
                            // left as it was.
                            MainApplication.getApplication().logout(true);
                            // The listener is notified after the local logout, so its handler sees
                            // the cleared state.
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
     * 手机注册
     *
     * @param account
     * @param password
     * @param listener
     */
    public void doRegisterByPhone(String account, String password, String verifyCode, final CommonApiListener<RegisterPhoneBean> listener) {
        // Registration sends the same hashed password and fixed country code as login, plus the
        // SMS code as authCode.
        Map<String, Object> paramList = new HashMap<String, Object>();
        paramList.put("phone", account);
        paramList.put("phoneCountryCode", "86");
        paramList.put("password", MD5Util.encrypt(password));
        paramList.put("authCode", verifyCode);
        String objString = ((JSONObject) JSON.toJSON(paramList)).toJSONString();
        OkGo.<ResponseBean<RegisterPhoneBean>>post(ApiConstant.url_reg_by_phone)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<RegisterPhoneBean>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<RegisterPhoneBean>> response) {
                        ResponseBean<RegisterPhoneBean> respData = response.body();
                        if (respData.isSuccess()) {
                            // A successful registration logs the new account in at once, with the
                            // same save, connect and notify order as the login methods.
                            saveAccount(respData.data);
                            onLoginSuccess(respData.data.mqttInfo);
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<RegisterPhoneBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 获取验证码
     *
     * @param account
     * @param listener
     */
    public void getVerifyCodeForRegister(String account, final CommonApiListener listener) {
        // Same request shape as getVerifyCodeForLogin, but aimed at the registration code
        // endpoint.
        Map<String, String> paramList = new HashMap<String, String>();
        paramList.put("phone", account);
        paramList.put("phoneCountryCode", "86");
        OkGo.<ResponseBean<Object>>get(ApiConstant.url_reg_send_verifycode)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<Object>>(paramList) {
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
     * 检查验证码
     *
     * @param account
     * @param code
     * @param listener
     */
    public void checkVerifyCodeForRegister(String account, String code, final CommonApiListener listener) {
        // Verifies a registration code without registering; doRegisterByPhone still sends the code
        // again as authCode.
        final Map<String, String> paramList = new HashMap<String, String>();
        paramList.put("phone", account);
        paramList.put("phoneCountryCode", "86");
        paramList.put("authCode", code);
        OkGo.<ResponseBean<Object>>get(ApiConstant.url_reg_check_verifycode)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<Object>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> respData = response.body();
                        if (respData.isSuccess()) {
                            // Success only passes the data back; nothing is saved.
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
     * Resetting the password also logs the user in: the reply is a RegisterPhoneBean and goes
     * through saveAccount and onLoginSuccess like a login.
     */
    public void resetPassword(String account, String password, String verifyCode, final CommonApiListener<RegisterPhoneBean> listener) {
        Map<String, Object> paramList = new HashMap<String, Object>();
        paramList.put("phone", account);
        paramList.put("phoneCountryCode", "86");
        // The new password is hashed with MD5Util.encrypt, the same transform login applies, so
        // the stored hash and later login attempts match.
        paramList.put("password", MD5Util.encrypt(password));
        paramList.put("authCode", verifyCode);
        String objString = ((JSONObject) JSON.toJSON(paramList)).toJSONString();
        OkGo.<ResponseBean<RegisterPhoneBean>>post(ApiConstant.url_reset_password)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<RegisterPhoneBean>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<RegisterPhoneBean>> response) {
                        ResponseBean<RegisterPhoneBean> respData = response.body();
                        if (respData.isSuccess()) {
                            saveAccount(respData.data);
                            onLoginSuccess(respData.data.mqttInfo);
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<RegisterPhoneBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * Requests the SMS code for a password reset; the shape matches the login and register code
     * requests.
     */
    public void getVerifyCodeForResetPassword(String account, final CommonApiListener listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        paramList.put("phone", account);
        paramList.put("phoneCountryCode", "86");
        OkGo.<ResponseBean<Object>>get(ApiConstant.url_reset_password_send_verifycode)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<Object>>(paramList) {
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
     * Checks a reset code on its own; resetPassword sends the code again with the new password.
     */
    public void checkVerifyCodeForResetPassword(String account, String code, final CommonApiListener listener) {
        final Map<String, String> paramList = new HashMap<String, String>();
        paramList.put("phone", account);
        paramList.put("phoneCountryCode", "86");
        paramList.put("authCode", code);
        OkGo.<ResponseBean<Object>>get(ApiConstant.url_reset_password_check_verifycode)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<Object>>(paramList) {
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
     * 登录成功
     */
    public void onLoginSuccess(MqttInfoBean mqttInfo) {
        // Public entry point for the post-login steps. The login flag is saved first, then MQTT is
        // connected, area and device caches are refreshed from the network with a null listener,
        // lifecycle observers are told, and the static loginSuccess flag is set.
        Preference.getPreferences().saveIsLogin(true);
        // Runs after saveAccount in each caller, because connectMQTT reads the token and user id
        // that saveAccount stored.
        connectMQTT(mqttInfo);
        AreaApiUnit.getInstance().refreshAreaCacheNet(null);
        DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
        AppLifecycleManager.onLoginSuccess();
        // Set last, so code that checks this static flag sees true only after every earlier step
        // has been started.
        MainApplication.loginSuccess = true;
    }

    //连接mqtt
    private void connectMQTT(MqttInfoBean mqttInfo) {
        // A null mqttInfo skips the connection entirely, while onLoginSuccess still carries on
        // with the cache refreshes and flags.
        if (mqttInfo != null) {
            MQTTManager mqttManager = MainApplication.getApplication().getMqttManager();
            // The MQTT client id is derived from the stored app token through MQTTCmdHelper, and
            // the same id is then wrapped into the will message below.
            String clientId = MQTTCmdHelper.createCloudWill(Preference.getPreferences().getAppToken());
            // The will topic is the user prefix plus the stored user id plus /will; for a user id
            // 42 it ends in /42/will.
            String rpcWillTopic = "biz/user/calvarex/" + Preference.getPreferences().getUserID() + "/will";
            String cloudMessage = CipherUtil.createCloudMessage(clientId);
            // The will is set before connect so it is part of this connection's setup.
            mqttManager.setWill(rpcWillTopic, cloudMessage, 1, false);
            // Four subscriptions, each paired with the parser that will handle messages arriving
            // on that topic.
            List<Topic> topicList = new ArrayList<Topic>();
            topicList.add(new Topic("biz/user/calvarex/" + Preference.getPreferences().getUserID() + "/data", new DataMessageParser()));
            topicList.add(new Topic("biz/user/calvarex/" + Preference.getPreferences().getUserID() + "/status", new StatusMessageParser()));
            topicList.add(new Topic("biz/user/calvarex/" + Preference.getPreferences().getUserID() + "/push", new PushMessageParser()));
            // The notice topic adds one more path segment, the appID from LocalInfo, between the
            // user id and /notice, so it differs per app id under the same user.
            topicList.add(new Topic("biz/user/calvarex/" + Preference.getPreferences().getUserID() + "/" + MainApplication.getApplication().getLocalInfo().appID + "/notice", new NoticeMessageParser()));
            // Host and port are joined with a colon; a host h with port 1883 gives h:1883, and the
            // protocal value is passed through unchanged.
            mqttManager.connect(mqttInfo.user, mqttInfo.passwd, mqttInfo.host + ":" + mqttInfo.port, mqttInfo.protocal, topicList);
        }
    }

    /**
     * Shared by every path that receives a RegisterPhoneBean. It sets the W-TID and W-TOKEN
     * headers for later requests and persists the token, user id and secret key. It also derives
     * the AES key used by the cloud cipher.
     */
    private void saveAccount(RegisterPhoneBean accountBean) {
        // As in doRegisterDevice, existing common headers are reused when present and created when
        // null, so other headers already set are kept.
        HttpHeaders headers = OkGo.getInstance().getCommonHeaders();
        if (headers == null) {
            headers = new HttpHeaders();
        }
        headers.put("W-TID", Preference.getPreferences().getTerminalId());
        // From here on every OkGo request carries this token until the headers are replaced.
        headers.put("W-TOKEN", accountBean.token);
        OkGo.getInstance().addCommonHeaders(headers);
        Preference.getPreferences().saveAppToken(accountBean.token);
        Preference.getPreferences().saveUserID(accountBean.uId);
        Preference.getPreferences().saveCloudSecretKey(accountBean.secretKey);
        //计算key alg=MD5 ukey=MD5(uid)
        //ukey=ukey.substr(ukey.length-16)
        //ukey=decodeBase64(userSecretKey+ukey+"==")
        String uKeyForAESKey = MD5Util.encrypt(accountBean.uId);
        // With an empty or null uId no AES key is written, so whatever key Preference already held
        // stays in place.
        if (!TextUtils.isEmpty(accountBean.uId)) {
            // Base64.NO_WRAP is the flag passed to the decoder; the decoded bytes are stored, not
            // the concatenated string.
            Preference.getPreferences().saveCloudAESKey(
                    Base64.decode(accountBean.secretKey + uKeyForAESKey.substring(uKeyForAESKey.length() - 16, uKeyForAESKey.length()) + "=="
                            , Base64.NO_WRAP)
            );
        }
    }
}

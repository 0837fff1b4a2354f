/*
 * Waits for a camera to be bound to the current account, then replaces itself with the result
 * screen. initData reads the mode and type from the host activity's intent and the device details
 * from its arguments; in Wi-Fi config mode it arms a two-minute timeout before checking, otherwise
 * it checks at once. checkDeviceStatus asks the cloud who owns the camera: another account fails
 * at once, otherwise bindDevice runs and retries code 50115 up to eight times, five seconds apart.
 * Success and failure both open ElralioWifiAddResultFragment through startWithPop, and
 * hasToFailedFragment lets failure appear at most once and blocks a later success screen.
 */
package com.elralio.smarthome.ui.device.ezviz.add;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.api.bean.CheckBindBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddResultFragment;

public class EzvizAddWaitingFragment extends BaseSupportFragment {
    private String ssidText;
    private String bssidText;
    private String passwordText;
    private String type;
    private String deviceId;
    private String securityCode;
    private String ezviz_type;
    private TitleView titleView;
    private boolean isWire;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes.
     */
    private static final int CONFIG_WIFI_TIMEOUT_TIME = 2 * 60 * 1000;

    // 绑定失败后的剩余重试次数
    private int bindRetryCount = 8;
    /**
     * Set when the cloud reports this user already owns the camera; binding is still attempted in
     * that case.
     */
    private boolean hasBeanBoundBySelf = false;
    private boolean isWifiConfig;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_waiting;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        // Back cancels the timeout before popping, so it cannot open the failure screen after the
        // user has left.
        titleView.title(getString(R.string.connect_device))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopConfig();
                        pop();
                    }
                });
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Mode and type come from the host activity's intent, not the arguments; type is sent with
        // the bind request.
        isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        type = _mActivity.getIntent().getStringExtra("type");
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceId = bundle.getString("deviceId");
            securityCode = bundle.getString("securityCode");
            ezviz_type = bundle.getString("ezviz_type");
            // Missing keys give empty strings here; a null bundle leaves every field null or
            // false.
            ssidText = bundle.getString("ssid", "");
            bssidText = bundle.getString("bssid", "");
            passwordText = bundle.getString("password", "");
            isWire = bundle.getBoolean("isWire", false);
        }
        userLogin();
    }

    private void bindPhoneNumber() {
        String userId = Preference.getPreferences().getCurrentAccountID();
    }

    private void userLogin() {
        String userId = Preference.getPreferences().getCurrentAccountID();
        if (isWifiConfig) {
            startConfig();
        } else {
            checkDeviceStatus();
        }
    }

    private void startConfig() {
        // The timeout ends the wait on the failure screen unless the camera is bound first.
        handler.postDelayed(configTimeoutTask, CONFIG_WIFI_TIMEOUT_TIME);
        checkDeviceStatus();
    }

    private void stopConfig() {
        handler.removeCallbacks(configTimeoutTask);
    }

    /**
     * Asks the cloud who bound the camera: another account ends in failure; this account's
     * camera, or a free one, goes on to be bound.
     */
    public void checkDeviceStatus() {
        DeviceApiUnit.getInstance().checkDeviceBindInfo(deviceId, new CommonApiListener<CheckBindBean>() {
            @Override
            public void onSuccess(CheckBindBean bean) {
                // The camera counts as bound only when uid is non-empty and flag is 1; any other
                // answer is treated as free and falls through to binding.
                if (!TextUtils.isEmpty(bean.uid) && bean.flag == 1) {
                    if (Preference.getPreferences().getUserID().equals(bean.uid)) {
                        hasBeanBoundBySelf = true;
                        ToastUtil.show("设备已经被自己绑定");
                    } else {
                        ToastUtil.show("设备已经被别的账号绑定");
                        stopConfig();
                        toFailedFragment();
                        return;
                    }
                }
                // Reached for a free camera or one this account already owns.
                bindEzvizDevice();
            }

            @Override
            public void onFail(int code, String msg) {
                // A failed check also ends the flow on the failure screen.
                ToastUtil.show(msg);
                stopConfig();
                toFailedFragment();
            }
        });
    }

    private boolean isBinding = false;
    private boolean hasToFailedFragment = false;

    private void bindDevice(final String deviceId) {
        // Guards against overlapping bind requests; both callbacks clear it before a retry is
        // scheduled, so the retry's own call is not dropped.
        if (isBinding) {
            return;
        }
        isBinding = true;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("verifyCode", securityCode);
        DeviceApiUnit.getInstance().bindDevice(deviceId, type, null, null, jsonObject, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                // If the timeout or an earlier failure already showed the failure screen, success
                // no longer opens the success screen, but the caches and records are still
                // refreshed.
                if (!hasToFailedFragment) {
                    toSuccessFragment();
                }
                isBinding = false;
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }

            @Override
            public void onFail(int code, String msg) {
                isBinding = false;
                // Example: with 8 retries left, each 50115 answer lowers the count and retries
                // after 5 s, so up to nine requests are sent over about 40 s plus request time;
                // the ninth 50115, with the count at 0, goes to failure.
                if (code == 50115 && bindRetryCount > 0) {
                    bindRetryCount--;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindDevice(deviceId);
                        }
                    }, 5000);
                } else {
                    ToastUtil.show(msg);
                    // Any other error code fails at once without retrying.
                    toFailedFragment();
                }
            }
        });
    }

    private void toSuccessFragment() {
        // startWithPop opens the result and removes this fragment, so back does not return to the
        // waiting screen.
        ElralioWifiAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ElralioWifiAddResultFragment.class);
        if (fragment == null) {
            fragment = new ElralioWifiAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", true);
        fragment.setArguments(bundle);
        startWithPop(fragment);
    }

    private void toFailedFragment() {
        // The timeout, a failed check and a failed bind can each call this; only the first opens
        // the result screen.
        if (hasToFailedFragment) {
            return;
        }
        hasToFailedFragment = true;
        ElralioWifiAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ElralioWifiAddResultFragment.class);
        if (fragment == null) {
            fragment = new ElralioWifiAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", false);
        fragment.setArguments(bundle);
        startWithPop(fragment);
    }


    /**
     * The cloud adds the camera to the EZVIZ account with the verify code that bindDevice hands
     * it, and answers 50115 until the camera is online.
     */
    private void bindEzvizDevice() {
        bindDevice(deviceId);
    }

    private volatile boolean hasWifiConfigSuccess = false;

    private Runnable configTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Reached only when two minutes pass in Wi-Fi config mode without a result screen
            // having replaced this one.
            stopConfig();
            toFailedFragment();
        }
    };

    @Override
    public void onClickView(View v) {
    }


    @Override
    public void onDestroy() {
        // Removes the pending timeout and any scheduled bind retry so none of them run after the
        // fragment is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

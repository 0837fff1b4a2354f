/*
 * Connects and binds a camera after the earlier screens have collected its serial, its security
 * code and, for Wi-Fi setup, the network credentials. initData sets up the Business wrapper and
 * logs in. From there each step's Handler callback starts the next: login (binding a phone first
 * when asked), the cloud bind check, the Wi-Fi config broadcast with a LAN search (only the search
 * when wired), device init for CM_DH7, online polling, the cloud bind and then the app-server
 * bind. Each failure path shown ends in toFailedFragment, and success ends in toSuccessFragment.
 * Both replace this screen with the shared result fragment.
 */
package com.elralio.smarthome.ui.device.lechange.add;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.lechange.common.configwifi.LCSmartConfig;
import com.lechange.opensdk.api.bean.CheckDeviceBindOrNot;
import com.lechange.opensdk.api.bean.DeviceOnline;
import com.lechange.opensdk.configwifi.LCOpenSDK_ConfigWifi;
import com.lechange.opensdk.media.DeviceInitInfo;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddResultFragment;
import com.calvarex.lechange.business.Business;

public class LechangeAddWaitingFragment extends BaseSupportFragment {

    /**
     * Both limits are 2 × 60 × 1000 = 120000 ms: the search runs for that span, and the config
     * timeout fires after the same span.
     */
    private static final int CONFIG_SEARCH_DEVICE_TIME = 2 * 60 * 1000;
    private static final int CONFIG_WIFI_TIMEOUT_TIME = 2 * 60 * 1000;

    private TitleView titleView;
    /**
     * Main-looper handler that owns the config timeout, the 2 s online polls and the 5 s bind
     * retries, so onDestroy can cancel all of them with one removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Retries left for the app-server bind when it fails with 50115. Eight retries at 5 s each add
     * about 40 s after the first attempt.
     */
    private int bindRetryCount = 8;

    /**
     * Posted only by startConfig. If no search result arrives within CONFIG_WIFI_TIMEOUT_TIME, it
     * stops config and search and reports failure. Any search result calls stopConfig, which
     * removes it first.
     */
    private Runnable configTimeoutTask = new Runnable() {
        @Override
        public void run() {
            stopConfig();
            toFailedFragment();
        }
    };

    /**
     * Keeps bindDevice from sending a second request while one is pending; both callbacks clear
     * it, so a delayed retry can run.
     */
    private boolean isBinding = false;
    /**
     * Lets only the first of several failing callbacks (timeout, search, poll, bind) open the
     * result screen.
     */
    private boolean hasToFailedFragment = false;

    private String passwordText;
    private String ssidText;
    private String bssidText;
    private String deviceId;
    private String securityCode;
    private boolean isWifiConfig;
    private String type;
    private boolean isWire;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_waiting;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.connect_device))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pop();
                    }
                });
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Bundle values come from the previous screen. ssid, bssid and password default to "", so
        // startConfig never reads null for them.
        isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        type = _mActivity.getIntent().getStringExtra("type");
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            deviceId = bundle.getString("deviceId");
            securityCode = bundle.getString("securityCode");
            ssidText = bundle.getString("ssid", "");
            bssidText = bundle.getString("bssid", "");
            passwordText = bundle.getString("password", "");
            isWire = bundle.getBoolean("isWire", false);
        }

        // Must run before userLogin, because every later step goes through Business.getInstance().
        Business.getInstance().init(Business.APP_ID, Business.APP_SECRET, Business.HOST);
        userLogin();
    }

    /**
     * Reached when login answers with what 1. The current account id is passed as both arguments
     * to checkUserSms; on what 0 login is tried again, and any other code toasts obj and fails.
     */
    private void bindPhoneNumber() {
        String phoneNumber = Preference.getPreferences().getCurrentAccountID();
        // 用当前账号绑定手机号，成功后重新登录
        Business.getInstance().checkUserSms(phoneNumber, phoneNumber, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0){
                    userLogin();
                }else {
                    ToastUtil.show((String) msg.obj);
                    toFailedFragment();
                }
            }
        });
    }

    /**
     * On what 0, obj is the access token; it is stored with setToken before the bind check, which
     * relies on it. what 1 leads to bindPhoneNumber; any other code toasts obj and fails.
     */
    private void userLogin() {
        // 登录APP用户
        String loginName = Preference.getPreferences().getCurrentAccountID();
        Business.getInstance().userlogin(loginName, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    // 用户登录
                    String accessToken = (String) msg.obj;
                    Business.getInstance().setToken(accessToken);
                    // 登录成功后检查设备绑定状态
                    checkOnBindAndRemind();
                } else if (1 != msg.what) {
                    ToastUtil.show((String) msg.obj);
                    toFailedFragment();
                }else {
                    bindPhoneNumber();
                }
            }
        });
    }

    /**
     * An unbound device goes to searchDevice alone for wired setup, or to startConfig for Wi-Fi.
     * One already bound to this account skips the hardware steps and goes straight to bindDevice.
     * One bound elsewhere fails.
     */
    public void checkOnBindAndRemind() {
        // 查询设备是否已被绑定
        Business.getInstance().checkBindOrNot(deviceId, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Business.RetObject retObject = (Business.RetObject) msg.obj;
                if (msg.what == 0) {
                    CheckDeviceBindOrNot.Response checkBind = (CheckDeviceBindOrNot.Response) retObject.resp;
                    if (!checkBind.data.isBind) {
                        if (isWire){
                            searchDevice();
                        }else {
                            startConfig();
                        }
                    } else {
                        //判断是不是自己的设备
                        if (checkBind.data.isMine) {
                            ToastUtil.show("设备已经被自己绑定");
                            bindDevice(deviceId);
                        } else {
                            ToastUtil.show("设备已经被别的账号绑定");
                            toFailedFragment();
                        }
                    }
                } else {
                    ToastUtil.show(retObject.mMsg);
                    toFailedFragment();
                }
            }
        });
    }

    /**
     * Quotes are stripped from the SSID and the serial is upper-cased. The timeout is armed before
     * the broadcast starts, and the search then runs alongside it.
     */
    private void startConfig() {
        String mSsid = ssidText.replaceAll("\"", "");
        String mPwd = passwordText;
        String mDeviceID = deviceId.toUpperCase();
        handler.postDelayed(configTimeoutTask, CONFIG_WIFI_TIMEOUT_TIME);
        LCOpenSDK_ConfigWifi.configWifiStart(mDeviceID, mSsid, mPwd, "WPA2",
                LCSmartConfig.ConfigType.LCConfigWifi_Type_ALL, true, 11000, 1);
        searchDevice();
    }

    /**
     * Called from the timeout, from both search outcomes and from onDestroy. The timeout is
     * removed first, so it cannot fire after a search result has already moved the flow on.
     */
    private void stopConfig() {
        handler.removeCallbacks(configTimeoutTask);
        LCOpenSDK_ConfigWifi.configWifiStop();
        // 调用sdk停止搜索
        Business.getInstance().stopSearchDevice();
    }

    /**
     * A negative what is a failure, and both -2 and other codes lead to the failure screen.
     * Otherwise obj is the found device's DeviceInitInfo. Config is stopped in both cases before
     * moving on. CM_DH7 goes through initDevice; other types go straight to online polling.
     */
    private void searchDevice() {
        // 开始搜索设备
        Business.getInstance().searchDevice(deviceId, CONFIG_SEARCH_DEVICE_TIME, new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                if (msg.what < 0) {
                    // 发现设备失败 在这里进行错误处理
                    stopConfig();
                    if (msg.what == -2) {
                        toFailedFragment();
                    } else {
                        toFailedFragment();
                    }
                } else {
                    // 发现设备成功
                    stopConfig();
                    if ("CM_DH7".equals(type)){
                        initDevice((DeviceInitInfo) msg.obj);
                    }else {
                        checkOnline();
                    }
                }
            }
        });
    }

    /**
     * Status 0 or 2 skips initialisation and goes straight to polling. Any other status
     * initialises the device by its MAC with securityCode, which for CM_DH7 may be the default set
     * on the tip screen.
     */
    private void initDevice(final DeviceInitInfo deviceInitInfo) {
        if (deviceInitInfo.mStatus != 0 && deviceInitInfo.mStatus != 2) {
            // 初始化设备
            Business.getInstance().initDevice(deviceInitInfo.mMac, securityCode, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String ret = (String) msg.obj;
                    if (msg.what == 0) {
                        checkOnline();
                    } else {
                        WLog.i(TAG, "initDevice failed:  " + msg.what + " " + ret);
                        toFailedFragment();
                    }
                }
            });
        } else {
            checkOnline();
        }
    }

    /**
     * Polls every 2 s while onLine is anything other than "1", with no count limit; onDestroy's
     * handler clear stops a pending poll. -1000 and any other non-zero code fail.
     */
    private void checkOnline() {
        // 查询设备是否在线
        Business.getInstance().checkOnline(deviceId, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A reply that comes after the screen is gone starts no further poll or bind.
                if (!isAdded()) return;
                Business.RetObject retObject = (Business.RetObject) msg.obj;
                if (msg.what == -1000) {
                    WLog.i(TAG, "check_online_respond : -1000");
                    toFailedFragment();
                    return;
                }
                if (msg.what == 0) {
                    DeviceOnline.Response deviceStatus = (DeviceOnline.Response) retObject.resp;
                    // 设备在线  进行绑定操作
                    if (deviceStatus.data.onLine.equals("1")) {
                        WLog.i("Online");
                        bindLechangeDevice();
                    } else {
                        // 未在线，2秒后再次检测
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkOnline();
                            }
                        }, 2000);
                    }
                } else {
                    WLog.i(TAG, "checkonline  :  " + msg.what);
                    toFailedFragment();
                }
            }
        });
    }

    /**
     * Binds the serial and security code on the cloud side. Only success moves on to the
     * app-server bind in bindDevice.
     */
    private void bindLechangeDevice() {
        // 将设备绑定到乐橙账号
        Business.getInstance().bindDevice(deviceId, securityCode, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Business.RetObject ret = (Business.RetObject) msg.obj;
                if (msg.what == 0) {
                    // 绑定成功，
                    bindDevice(deviceId);
                } else {
                    WLog.d(TAG, ret.mMsg);
                    toFailedFragment();
                }
            }
        });
    }

    /**
     * Trace with bindRetryCount 8: each 50115 failure takes one from the count and retries after 5
     * s, so the ninth 50115 failure, reached when the count is 0, toasts the error and fails. On
     * success the result screen opens first, and then the device cache and alarm records are
     * refreshed.
     */
    private void bindDevice(final String deviceId) {
        if (isBinding) return;
        isBinding = true;
        // 绑定设备到APP账号
        DeviceApiUnit.getInstance().bindDevice(deviceId, type, securityCode, null, new CommonApiListener() {
            @Override
            public void onSuccess(Object t) {
                toSuccessFragment();
                isBinding = false;
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                isBinding = false;
                if(errorCode == 50115 && bindRetryCount > 0){ // 5秒后重试
                    bindRetryCount--;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindDevice(deviceId);
                        }
                    }, 5000);
                } else {
                    ToastUtil.show(errorMsg);
                    toFailedFragment();
                }
            }
        });
    }

    private void toSuccessFragment(){
        // A bind that ends after the screen is gone opens no result from it.
        if (!isAdded()) return;
        // A result fragment already in the activity is reused with new arguments; isSuccess tells
        // it which outcome to show.
        ElralioWifiAddResultFragment resultFragment = ((BaseSupportActivity) _mActivity).findFragment(ElralioWifiAddResultFragment.class);
        if (resultFragment == null) resultFragment = new ElralioWifiAddResultFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", true);
        resultFragment.setArguments(bundle);
        startWithPop(resultFragment);
    }

    private void toFailedFragment(){
        // Also returns when the fragment is detached, so a late callback does not start a
        // transaction from a fragment that is gone.
        if (hasToFailedFragment || !isAdded()) return;
        hasToFailedFragment = true;
        ElralioWifiAddResultFragment resultFragment = ((BaseSupportActivity) _mActivity).findFragment(ElralioWifiAddResultFragment.class);
        if (resultFragment == null) resultFragment = new ElralioWifiAddResultFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", false);
        resultFragment.setArguments(bundle);
        startWithPop(resultFragment);
    }

    @Override
    public void onDestroy() {
        // Removes the config timeout, pending online polls and bind retries, so none run after the
        // fragment is gone. Config and search are stopped as well.
        stopConfig();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClickView(View v) {

    }
}

/*
 * Runs soft-AP Wi-Fi setup for a lock using credentials from the arguments, then polls the cloud
 * until the device reports online. In add mode it then binds the lock with the Lechange service
 * first and with the app's platform second. One main-thread handler carries the overall timeout,
 * the 2-second online polls and the 5-second bind retries; onDestroy clears them all. Each
 * finished path opens the result fragment for success, or for failure at most once.
 */
package com.elralio.smarthome.ui.device.lechange.add;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.lechange.opensdk.api.bean.DeviceOnline;
import com.lechange.opensdk.softap.LCOpenSDK_SoftAPConfig;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddResultFragment;
import com.calvarex.lechange.business.Business;

public class K5LockAddWaitingFragment extends BaseSupportFragment {
    /**
     * Search window in milliseconds, 120 000, passed to the SDK calls.
     */
    private final static int CONFIG_SEARCH_DEVICE_TIME = 120 * 1000;//配网时间
    /**
     * Overall limit, 120 000 ms: if the device is not seen online within it, configTimeoutTask
     * opens the failure screen.
     */
    private final static int CONFIG_WIFI_TIMEOUT_TIME = 120 * 1000;//配网时间

    private TitleView titleView;
    /**
     * Bound to the main looper so posted tasks run on the UI thread, and one
     * removeCallbacksAndMessages call cancels them all.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Retries left for error 50115. Starting at 8 allows up to 9 bind attempts with 40 seconds of
     * delays in all.
     */
    private int bindRetryCount = 8;
    /**
     * Posted in startConfig and removed only when the device reports online, so bind retries after
     * that point are not cut short by it.
     */
    private Runnable configTimeoutTask = new Runnable() {
        @Override
        public void run() {
            toFailedFragment();
        }
    };

    private String deviceId;
    private String securityCode;
    private String ssidText;
    private String bssidText;
    private String passwordText;
    private String type;
    private boolean isWifiConfig;
    private boolean isBinding = false;
    private boolean hasToFailedFragment = false;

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
        isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        type = _mActivity.getIntent().getStringExtra("type");
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceId = bundle.getString("deviceId");
            securityCode = bundle.getString("securityCode");
            // ssid, bssid and password default to "", so the replaceAll in startConfig never runs
            // on null; deviceId has no default, and toUpperCase needs it non-null.
            ssidText = bundle.getString("ssid", "");
            bssidText = bundle.getString("bssid", "");
            passwordText = bundle.getString("password", "");
        }
        // Setup starts as soon as data is loaded, with no user action.
        startConfig();
    }

    private void startConfig() {
        // Strips double quotes, for example "Home" with quotes becomes Home.
        String ssid = ssidText.replaceAll("\"", "");
        // A lock whose QR code gives no security code is set up with the default one.
        if (TextUtils.isEmpty(securityCode)) {
            securityCode = "admin";
        }
        // The timeout is armed before the SDK call, so a setup that never reports back still ends
        // on the failure screen.
        handler.postDelayed(configTimeoutTask, CONFIG_WIFI_TIMEOUT_TIME);
        LCOpenSDK_SoftAPConfig.startSoftAPConfig(ssid, passwordText, deviceId.toUpperCase(), securityCode, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only this value starts online polling; any other message is ignored, and the
                // timeout decides the outcome.
                if(msg.what == Integer.MAX_VALUE){
                    ToastUtil.show("软AP配网成功，开始检查设备状态");
                    checkOnline();
                }
            }
        },CONFIG_SEARCH_DEVICE_TIME);
    }

    /**
     * Reply 0 restarts startConfig, replies 1 and 2 are ignored, and any other reply shows a
     * timeout toast and fails.
     */
    private void searchDevice() {
        Business.getInstance().searchDevice(deviceId, CONFIG_SEARCH_DEVICE_TIME, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1 || msg.what == 2) {
                } else if (msg.what == 0) {
                    startConfig();
                } else {
                    ToastUtil.show("搜索设备超时");
                    toFailedFragment();
                }
            }
        });
    }

    /**
     * Reply 0 with onLine "1" cancels the timeout and moves on. Reply 0 with any other onLine
     * value, or reply -1000, polls again after 2 seconds. Any other code fails. Polling can
     * therefore run until the 120-second timeout.
     */
    private void checkOnline() {
        Business.getInstance().checkOnline(deviceId, new Handler() {
            public void handleMessage(Message msg) {
                // A reply that comes after the screen is gone starts no further poll or bind.
                if (!isAdded()) {
                    return;
                }
                Business.RetObject ret = (Business.RetObject) msg.obj;
                switch (msg.what) {
                    case 0:
                        DeviceOnline.Response response = (DeviceOnline.Response) ret.resp;
                        if (response.data.onLine.equals("1")) {
                            WLog.i("Online");
                            handler.removeCallbacks(configTimeoutTask);
                            if (isWifiConfig) {
                                toSuccessFragment();
                            } else {
                                bindLechangeDevice();
                            }
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkOnline();
                                }
                            }, 2 * 1000);
                        }

                        break;
                    case -1000:
                        WLog.i(TAG, "check_online_respond : " + msg.what);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkOnline();
                            }
                        }, 2 * 1000);
                        break;
                    default:
                        WLog.i(TAG, "checkonline  :  " + msg.what);
                        toFailedFragment();
                }

            }
        });
    }

    private void bindLechangeDevice() {
        // The Lechange bind uses the security code; reply 0 goes on to the platform bind, and any
        // other reply fails.
        Business.getInstance().bindDevice(deviceId, securityCode, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Business.RetObject ret = (Business.RetObject) msg.obj;
                switch (msg.what) {
                    case 0:
                        bindDevice(deviceId);
                        break;
                    default:
                        WLog.d(TAG, ret.mMsg);
                        toFailedFragment();
                }
            }
        });
    }

    private void bindDevice(final String deviceId) {
        // Drops calls while a platform bind is pending, including a retry that overlaps a new
        // call.
        if (isBinding) {
            return;
        }
        isBinding = true;

        DeviceApiUnit.getInstance().bindDevice(deviceId, type, new CommonApiListener() {
            @Override
            public void onSuccess(Object o) {
                toSuccessFragment();
                isBinding = false;
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }

            @Override
            public void onFail(int error, String msg) {
                isBinding = false;
                // Only error 50115 is retried, every 5 seconds, while the count lasts; any other
                // error, or running out of retries, shows the message and fails.
                if (error == 50115 && bindRetryCount > 0) {
                    bindRetryCount -= 1;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindDevice(deviceId);
                        }
                    }, 5 * 1000);
                } else {
                    ToastUtil.show(msg);
                    toFailedFragment();
                }
            }
        });
    }

    private void toSuccessFragment() {
        // A bind that ends after the screen is gone opens no result from it.
        if (!isAdded()) {
            return;
        }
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
        // Returns early if the failure screen was already opened or if the fragment is detached.
        if (hasToFailedFragment || !isAdded()) {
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
     * No view here registers this fragment as a click listener.
     */
    @Override
    public void onClickView(View v) {

    }

    @Override
    public void onDestroy() {
        // Cancels the timeout, pending polls and bind retries, so none of them runs after the
        // fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

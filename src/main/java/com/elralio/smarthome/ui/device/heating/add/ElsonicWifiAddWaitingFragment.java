/*
 * Runs the ESPTouch send on a worker thread and handles its result on the main thread, then binds
 * the device unless the flow is a Wi-Fi reconfiguration. One main-looper handler holds the overall
 * timeout, the bind retries and the posted send result, so clearing it stops all three.
 * hasToResultFragment makes the move to the result page happen once. The timeout, a send failure
 * and each bind outcome all go through that move, onDestroy sets the flag too, and later callbacks
 * see it set and do nothing.
 */
package com.elralio.smarthome.ui.device.heating.add;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;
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

/**
 * 等待设备配网：把"ssid"、"bssid"、"password"用ESPTouch发给处于配网模式的设备，设备连上网络后应答；
 * 然后绑定"deviceId"（从设备更多页重新配网时不绑定），设备还没上线（50115）时每5秒重试。整个等待最长120秒。
 */
public class ElsonicWifiAddWaitingFragment extends BaseSupportFragment {
    /**
     * Covers the ESPTouch send, the bind and all its retries together.
     */
    private static final int CONFIG_WIFI_TIMEOUT_TIME = 120 * 1000;

    private TitleView titleView;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Retries left after error 50115. With 8 retries 5 s apart, binding can go on for about 40 s
     * plus request time, within the 120 s limit.
     */
    private int bindRetryCount = 8;
    /**
     * Keeps a second bind request from starting while one is in flight.
     */
    private boolean isBinding = false;
    private boolean hasToResultFragment = false;

    private String ssid;
    private String bssid;
    private String password;
    private String deviceId;
    private String type;
    private boolean isWifiConfig;

    private EsptouchTask esptouchTask;

    /**
     * Sends the user to the failure page when the whole wait runs out, interrupting ESPTouch on
     * the way.
     */
    private Runnable configTimeoutTask = new Runnable() {
        @Override
        public void run() {
            toFailedFragment();
        }
    };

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
        titleView.title(getString(R.string.connect_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Read from the activity's intent rather than the arguments, so every page of the flow
        // sees the same values.
        isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        type = _mActivity.getIntent().getStringExtra("type");
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing values default to empty strings before they are turned into bytes.
            ssid = bundle.getString("ssid", "");
            bssid = bundle.getString("bssid", "");
            password = bundle.getString("password", "");
            deviceId = bundle.getString("deviceId");
        }
        startConfig();
    }

    private void startConfig() {
        // The 120 s count starts here, together with the send.
        handler.postDelayed(configTimeoutTask, CONFIG_WIFI_TIMEOUT_TIME);
        esptouchTask = new EsptouchTask(ByteUtil.getBytesByString(ssid), TouchNetUtil.parseBssid2bytes(bssid),
                ByteUtil.getBytesByString(password), _mActivity);
        // The worker thread captures this task rather than reading the field.
        final EsptouchTask task = esptouchTask;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks until the device answers, the task gives up or it is interrupted, which
                // is why it has its own thread.
                final IEsptouchResult result = task.executeForResult();
                // The result is handed to the main thread, where all state of this page is read
                // and written.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onConfigResult(result);
                    }
                });
            }
        }).start();
    }

    private void onConfigResult(IEsptouchResult result) {
        // A cancelled task belongs to a page that is gone.
        if (result.isCancelled() || hasToResultFragment) {
            return;
        }
        if (!result.isSuc()) {
            // The timeout is cancelled before leaving, so it does not stay pending.
            handler.removeCallbacks(configTimeoutTask);
            toFailedFragment();
            return;
        }
        WLog.i(TAG, "device " + result.getBssid() + " joined at " + result.getInetAddress());
        if (isWifiConfig) {
            handler.removeCallbacks(configTimeoutTask);
            toSuccessFragment();
        } else {
            // The device has joined the network, but binding can still fail with 50115 until the
            // device reaches the cloud.
            bindDevice(deviceId);
        }
    }

    private void bindDevice(final String deviceId) {
        if (isBinding) {
            return;
        }
        isBinding = true;
        DeviceApiUnit.getInstance().bindDevice(deviceId, type, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                handler.removeCallbacks(configTimeoutTask);
                toSuccessFragment();
                isBinding = false;
                // Refreshes the device cache and the alarm records once the device is bound.
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }

            @Override
            public void onFail(int code, String msg) {
                isBinding = false;
                // The page has already moved on or been destroyed, so no retry is made.
                if (hasToResultFragment) {
                    return;
                }
                // 50115: the device has not reached the cloud yet.
                if (code == 50115 && bindRetryCount > 0) {
                    // Starting at 8, the ninth 50115 in a row finds the count at 0 and goes to the
                    // failure page.
                    bindRetryCount--;
                    // Posted on the page's handler, so removeCallbacksAndMessages in onDestroy
                    // drops a pending retry.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindDevice(deviceId);
                        }
                    }, 5000);
                } else {
                    handler.removeCallbacks(configTimeoutTask);
                    ToastUtil.show(msg);
                    toFailedFragment();
                }
            }
        });
    }

    private void toSuccessFragment() {
        toResultFragment(true);
    }

    private void toFailedFragment() {
        toResultFragment(false);
    }

    private void toResultFragment(boolean isSuccess) {
        // Only the first caller moves on; the timeout, a send result or a bind outcome arriving
        // later is ignored.
        if (hasToResultFragment) {
            return;
        }
        hasToResultFragment = true;
        if (esptouchTask != null) {
            // Stops the worker's send so it does not keep running after the page moves on.
            esptouchTask.interrupt();
        }
        ElralioWifiAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ElralioWifiAddResultFragment.class);
        if (fragment == null) {
            fragment = new ElralioWifiAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", isSuccess);
        fragment.setArguments(bundle);
        // Replaces this page, so going back from the result does not return to the waiting page.
        startWithPop(fragment);
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public void onDestroy() {
        // Stops the sending and the timeout and any pending retry.
        hasToResultFragment = true;
        if (esptouchTask != null) {
            esptouchTask.interrupt();
        }
        // This also drops a send result already posted from the worker thread but not yet run.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

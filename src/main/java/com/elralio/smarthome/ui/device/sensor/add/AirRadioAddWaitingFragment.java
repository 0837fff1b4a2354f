/*
 * Runs one ESPTouch round on a worker thread, using the network named in the arguments, and moves
 * on exactly once on the main thread. The worker blocks in executeForResult and posts the result
 * through the main-looper handler to onConfigResult. On success, onConfigResult replaces this step
 * with the confirmation step. On failure, it shows the shared Wi-Fi result step marked failed.
 * onDestroy interrupts a running round and drops callbacks already queued.
 */
package com.elralio.smarthome.ui.device.sensor.add;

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
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddResultFragment;

/**
 * 等待空气电台配网：把"ssid"、"bssid"、"password"用ESPTouch发给处于配网模式的设备。设备应答后进入结果确认页
 * （带上"deviceId"），由用户确认设备屏幕上的WiFi标志后绑定；没有应答则显示失败。
 */
public class AirRadioAddWaitingFragment extends BaseSupportFragment {
    private TitleView titleView;
    /**
     * The worker thread's result touches views and fragment navigation, so it is handed to the
     * main thread through this handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first result that is acted on; any later result is ignored, so navigation happens
     * only once.
     */
    private boolean hasToNextFragment = false;

    /**
     * Filled from the arguments with "" for a missing key, except deviceId, which stays null; with
     * no arguments at all every field keeps its null default.
     */
    private String ssid;
    private String bssid;
    private String password;
    private String deviceId;

    /**
     * Kept so onDestroy can interrupt a round that is still running.
     */
    private EsptouchTask esptouchTask;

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
        Bundle bundle = getArguments();
        if (bundle != null) {
            ssid = bundle.getString("ssid", "");
            bssid = bundle.getString("bssid", "");
            password = bundle.getString("password", "");
            deviceId = bundle.getString("deviceId");
        }
        // Provisioning starts as soon as the data is read, with no user action.
        startConfig();
    }

    private void startConfig() {
        esptouchTask = new EsptouchTask(ByteUtil.getBytesByString(ssid), TouchNetUtil.parseBssid2bytes(bssid),
                ByteUtil.getBytesByString(password), _mActivity);
        // The final local lets the anonymous Runnable capture the task.
        final EsptouchTask task = esptouchTask;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks until a device answers, the round ends or it is interrupted, which is why
                // it runs off the main thread.
                final IEsptouchResult result = task.executeForResult();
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
        // A cancelled round, as after the interrupt in onDestroy, leads nowhere.
        if (result.isCancelled() || hasToNextFragment) {
            return;
        }
        hasToNextFragment = true;
        if (result.isSuc()) {
            WLog.i(TAG, "device " + result.getBssid() + " joined at " + result.getInetAddress());
            // An instance already in the stack is reused and its arguments are replaced;
            // startWithPop removes this waiting step from the back stack.
            AirRadioAddWifiResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(AirRadioAddWifiResultFragment.class);
            if (fragment == null) {
                fragment = new AirRadioAddWifiResultFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            fragment.setArguments(bundle);
            startWithPop(fragment);
        } else {
            ElralioWifiAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ElralioWifiAddResultFragment.class);
            if (fragment == null) {
                fragment = new ElralioWifiAddResultFragment();
            }
            Bundle bundle = new Bundle();
            // Only the failure flag is passed; no deviceId.
            bundle.putBoolean("isSuccess", false);
            fragment.setArguments(bundle);
            startWithPop(fragment);
        }
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public void onDestroy() {
        if (esptouchTask != null) {
            esptouchTask.interrupt();
        }
        // Clears result callbacks already queued, so onConfigResult does not run for a destroyed
        // fragment.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

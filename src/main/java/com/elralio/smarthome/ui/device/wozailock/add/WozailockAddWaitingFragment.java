/*
 * Each step of adding the lock is started by the callback of the step before it, on a worker
 * thread first and then on the main thread. startConfig runs ESPTouch on a worker thread, and
 * onConfigResult picks the next step on the main thread. bindDevice may post itself again through
 * handler, and setDeviceName and onBound finish the bind. These steps share handler, esptouchTask
 * and the flags isBinding and hasToFailedFragment. initData must fill the fields before
 * startConfig reads them, and onDestroy interrupts the task and clears the handler so no queued
 * step runs after the screen is gone.
 */
package com.elralio.smarthome.ui.device.wozailock.add;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddResultFragment;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;

/**
 * Waiting step of adding a Wozai lock: gives the lock the Wi-Fi network by ESPTouch, then binds it
 * to the account (error 50115, not online yet, is retried) and gives it the name typed in the
 * first step. Re-configuring the Wi-Fi ("isWifiConfig") ends once the lock has joined. Every
 * outcome ends on the result screen.
 */
public class WozailockAddWaitingFragment extends BaseSupportFragment {
    private TitleView titleView;
    /**
     * Bound to the main looper, so the worker thread's result and the delayed bind retries both
     * run on the UI thread, and onDestroy can drop all of them with one call.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private String deviceId;
    private String type;
    private String name;
    private String ssidText;
    private String bssidText;
    private String passwordText;
    private boolean isWifiConfig;

    private EsptouchTask esptouchTask;
    /**
     * Retries left for error 50115: with 8 there are at most 9 bind requests, and at least 40 s of
     * delay between the first and the last.
     */
    private int bindRetryCount = 8;
    /**
     * Drops a bindDevice call while a request is out; both callbacks clear it first, so a delayed
     * retry passes this check.
     */
    private boolean isBinding = false;
    /**
     * Lets toFailedFragment start the failure screen only once, whichever failure path reaches it
     * first.
     */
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
                        // Stops the blocking ESPTouch run before leaving, so its worker thread
                        // ends.
                        stopConfig();
                        pop();
                    }
                });
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The mode and type come from the activity intent, and the rest from this fragment's
        // arguments; ssid, bssid and password default to empty strings when their keys are absent.
        isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        type = _mActivity.getIntent().getStringExtra("type");
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceId = bundle.getString("deviceId");
            name = bundle.getString("name");
            ssidText = bundle.getString("ssid", "");
            bssidText = bundle.getString("bssid", "");
            passwordText = bundle.getString("password", "");
        }
        // Called last because it reads the Wi-Fi fields set just above.
        startConfig();
    }

    /**
     * ESPTouch blocks until the lock answers or its time is up, so it runs off the main thread;
     * its result comes back to the main thread.
     */
    private void startConfig() {
        esptouchTask = new EsptouchTask(ByteUtil.getBytesByString(ssidText),
                TouchNetUtil.parseBssid2bytes(bssidText), ByteUtil.getBytesByString(passwordText), _mActivity);
        // A final local copy, so the thread works on the task created here even if the field is
        // later replaced.
        final EsptouchTask task = esptouchTask;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread until ESPTouch ends.
                final IEsptouchResult result = task.executeForResult();
                // Posted back so the result screens are started on the main thread; onDestroy
                // removes this post if it has not run yet.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onConfigResult(result);
                    }
                });
            }
        }, "WozailockEsptouch").start();
    }

    private void stopConfig() {
        if (esptouchTask != null) {
            esptouchTask.interrupt();
        }
    }

    private void onConfigResult(IEsptouchResult result) {
        // A stopped config means the user left this step.
        if (result.isCancelled()) {
            return;
        }
        if (!result.isSuc()) {
            toFailedFragment();
            return;
        }
        // Re-configuring stops here because the lock is already bound; adding goes on to bind it.
        if (isWifiConfig) {
            toSuccessFragment();
        } else {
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
                isBinding = false;
                setDeviceName();
            }

            @Override
            public void onFail(int code, String msg) {
                isBinding = false;
                // The lock may not be online yet right after joining: 50115 is retried every 5 s.
                if (code == 50115 && bindRetryCount > 0) {
                    // Counted down before the retry is posted: 8 becomes 7 on the first 50115, and
                    // once it reaches 0 the next 50115 goes to the failure branch.
                    bindRetryCount--;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Passes the isBinding check because onFail cleared the flag before
                            // posting this.
                            bindDevice(deviceId);
                        }
                    }, 5000);
                } else {
                    // Any other code, or 50115 with no retries left, shows the server's message
                    // and ends on failure.
                    ToastUtil.show(msg);
                    toFailedFragment();
                }
            }
        });
    }

    /**
     * The lock is bound whether or not the name is taken; a refused name is only told.
     */
    private void setDeviceName() {
        // An empty or absent name skips the rename request.
        if (TextUtils.isEmpty(name)) {
            onBound();
            return;
        }
        DeviceApiUnit.getInstance().modifyDeviceInfo(deviceId, name, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                onBound();
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.show(msg);
                onBound();
            }
        });
    }

    private void onBound() {
        // The success screen is started first; then the device cache and the home's alarm records
        // are requested again.
        toSuccessFragment();
        DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
        RecordApiUnit.getInstance().getAlarmRecordsForHome();
        RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
    }

    private void toSuccessFragment() {
        // An existing result fragment is reused if one is found; its arguments are replaced with
        // isSuccess true, and startWithPop takes this waiting step off the stack.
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
        // Bind failures and ESPTouch failures can both end up here; only the first one opens the
        // screen.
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

    @Override
    public void onClickView(View v) {

    }

    @Override
    public void onDestroy() {
        stopConfig();
        // Drops pending bind retries and an ESPTouch result that was not yet delivered.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

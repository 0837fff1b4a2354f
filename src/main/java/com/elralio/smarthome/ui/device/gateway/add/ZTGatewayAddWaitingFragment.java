/*
 * Decides the outcome of adding a gateway and ends on the result page, which it opens at most
 * once. The mode comes from the activity's "isWifiConfig" extra. In re-configuration mode it polls
 * the device list every five seconds until the gateway with deviceId reports online or two minutes
 * pass. Otherwise it binds deviceId with the activity's "type" extra and retries on code 50115. A
 * main-thread Handler runs the delayed retries, and hasToResultFragment stops both loops once
 * navigation has happened or the fragment is destroyed.
 */
package com.elralio.smarthome.ui.device.gateway.add;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddResultFragment;

/**
 * 等待网关连上云端（有线或无线，"isWire"）：绑定参数"deviceId"的网关，网关还没上线（50115）时每5秒重试，最多8次。
 * 从设备更多页重新配网时网关已绑定，这时每5秒刷新设备列表，直到网关在线（最长2分钟）。
 */
public class ZTGatewayAddWaitingFragment extends BaseSupportFragment {
    private static final int CHECK_ONLINE_INTERVAL = 5 * 1000;
    /**
     * Measured from startTime, which initData sets once. Polling stops at the first check made at
     * or after two minutes, so about 24 polls fit at the five-second interval, fewer if requests
     * are slow.
     */
    private static final int CHECK_ONLINE_TIMEOUT = 120 * 1000;

    private TitleView titleView;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Retries left after code 50115. Starting at 8, one bind plus eight retries gives at most nine
     * bind requests, about five seconds apart.
     */
    private int bindRetryCount = 8;
    /**
     * Blocks a second bind call while one is in flight; each callback resets it.
     */
    private boolean isBinding = false;
    /**
     * Set when navigation to the result page starts, or in onDestroy, so late callbacks and
     * pending Runnables neither navigate twice nor keep polling.
     */
    private boolean hasToResultFragment = false;

    private String deviceId;
    private boolean isWifiConfig;
    private String type;
    private long startTime;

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
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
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
        }
        startTime = System.currentTimeMillis();
        if (isWifiConfig) {
            checkOnline();
        } else {
            bindDevice(deviceId);
        }
    }

    private void checkOnline() {
        DeviceApiUnit.getInstance().refreshDeviceCacheNet(new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean bean) {
                // The lookup reads the device cache that refreshDeviceCacheNet has just updated; a
                // missing or offline device counts as not yet online.
                Device device = MainApplication.getApplication().getDeviceCache().get(deviceId);
                if (device != null && device.isOnLine()) {
                    toResultFragment(true);
                } else {
                    checkOnlineLater();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                checkOnlineLater();
            }
        });
    }

    private void checkOnlineLater() {
        if (hasToResultFragment) {
            return;
        }
        // For example, a check that finishes 121 seconds after startTime goes to the failure page
        // instead of scheduling another poll.
        if (System.currentTimeMillis() - startTime >= CHECK_ONLINE_TIMEOUT) {
            toResultFragment(false);
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkOnline();
            }
        }, CHECK_ONLINE_INTERVAL);
    }

    private void bindDevice(final String deviceId) {
        if (isBinding) {
            return;
        }
        isBinding = true;
        DeviceApiUnit.getInstance().bindDevice(deviceId, type, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                // Navigation comes first. The cache and alarm-record refreshes after it are
                // started in any case, with no listener for their results.
                toResultFragment(true);
                isBinding = false;
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }

            @Override
            public void onFail(int code, String msg) {
                isBinding = false;
                if (hasToResultFragment) {
                    return;
                }
                // Any other code, or 50115 once the count reaches zero, shows the server message
                // and the failure page.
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
                    toResultFragment(false);
                }
            }
        });
    }

    private void toResultFragment(boolean isSuccess) {
        if (hasToResultFragment) {
            return;
        }
        hasToResultFragment = true;
        ElralioWifiAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ElralioWifiAddResultFragment.class);
        if (fragment == null) {
            fragment = new ElralioWifiAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", isSuccess);
        fragment.setArguments(bundle);
        startWithPop(fragment);
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public void onDestroy() {
        // Drops pending retries and polls; setting the flag also stops callbacks still in flight
        // from navigating after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        hasToResultFragment = true;
        super.onDestroy();
    }
}

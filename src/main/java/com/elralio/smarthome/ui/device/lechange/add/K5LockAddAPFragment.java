/*
 * Guides the user onto the lock's own WiFi hotspot and moves on to the WiFi step once the phone is
 * connected to it. initData takes the last four characters of the deviceId argument, upper-cased,
 * as the hotspot suffix, shows it in the instructions and registers the receiver, or first asks
 * for location permission and registers once the result is granted. The receiver turns network and
 * location-provider changes into a WifiInfo for onWifiChanged, which schedules toNextStepFragment
 * 1.5 seconds after a matching SSID. onDestroy cancels that pending step and unregisters the
 * receiver.
 */
package com.elralio.smarthome.ui.device.lechange.add;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

public class K5LockAddAPFragment extends BaseSupportFragment {

    public static final int REQUEST_PERMISSION = 1;

    private TitleView titleView;
    private TextView btn_next;


    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_device)).enableBack(this);
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }


    @Override
    public void initData(Bundle savedInstanceState) {
        boolean isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        if (getArguments() != null) {
            deviceId = getArguments().getString("deviceId");
        }
        // deviceId must be set and at least four characters long; a deviceId ending in 0a1b gives
        // 0A1B, so the hotspot sought is K5-0A1B.
        deviceIdEnd = deviceId.substring(deviceId.length() - 4, deviceId.length());
        deviceIdEnd = deviceIdEnd.toUpperCase();

        if (isWifiConfig) {
            titleView.title(getString(R.string.wifi_setting));
        }
        TextView tv_step = rootView.findViewById(R.id.tv_step);
        tv_step.setText(String.format("进入手机的WiFi设置，连接上名为“K5-%s”的热点，然后返回此页面\n连接后将自动进入下一步", deviceIdEnd));
        // Only the first entry of the set is checked, the one that unlocks the SSID; without it
        // nothing is registered until onRequestPermissionsResult sees a grant.
        if (ContextCompat.checkSelfPermission(_mActivity, locationPermissions()[0])
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(locationPermissions(), REQUEST_PERMISSION);
        } else {
            registerBroadcastReceiver();
        }
    }

    @Override
    public void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
    }

    private String deviceId;
    private String deviceIdEnd;
    private WifiInfo wifiInfo;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            switch (action) {
                // Switching location can change whether the SSID is readable, so the current
                // connection is read again.
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    onWifiChanged(wifiManager.getConnectionInfo());
                    break;

                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    WifiInfo wifiInfo = null;
                    if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO)) {
                        wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO); // 获取当前wifi信息
                        String ssid = wifiInfo.getSSID();
                        // The broadcast's own WifiInfo can carry an empty or placeholder SSID;
                        // then the manager's current connection is used instead.
                        if (TextUtils.isEmpty(ssid) || ssid.contains("<unknown ssid>")) {
                            wifiInfo = wifiManager.getConnectionInfo();
                        }
                    } else {
                        wifiInfo = wifiManager.getConnectionInfo();
                    }
                    onWifiChanged(wifiInfo);
                    break;
            }
        }
    };
    /**
     * Set once registration has run, so onDestroy unregisters only a registered receiver;
     * unregistering one that never was throws.
     */
    private boolean mReceiverRegistered = false;
    private Runnable toNextStepFragmentTask = new Runnable() {
        @Override
        public void run() {
            toNextStepFragment();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the first entry of locationPermissions.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            registerBroadcastReceiver();
        }
    }

    private boolean isSDKAtLeastP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * From Q on the SSID needs fine location, which must be asked for together with coarse; the
     * first entry is the one that unlocks the SSID.
     */
    private String[] locationPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    public void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (isSDKAtLeastP()) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        _mActivity.registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        // Cancelling first keeps the delayed step from starting a fragment after this one is gone.
        mainHandler.removeCallbacks(toNextStepFragmentTask);
        if (mReceiverRegistered) {
            _mActivity.unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    private void onWifiChanged(WifiInfo wifiInfo) {
        this.wifiInfo = wifiInfo;
        if (wifiInfo != null) {
            final String ssid = wifiInfo.getSSID();
            // contains is used because getSSID wraps a UTF-8 name in double quotes. Each match
            // removes and re-posts the task, so the move happens once, 1.5 seconds after the last
            // matching broadcast.
            if (ssid.contains("K5-" + deviceIdEnd)) {
                mainHandler.removeCallbacks(toNextStepFragmentTask);
                mainHandler.postDelayed(toNextStepFragmentTask, 1500);
            }
        } else {
            // With no connection info, a missing SSID permission brings up a dialog that asks
            // again; otherwise the user is told to join a WiFi network first.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (ContextCompat.checkSelfPermission(_mActivity, locationPermissions()[0])
                            != PackageManager.PERMISSION_GRANTED) {
                        CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                        dialog.content("请允许应用获取位置信息以获取WIFI网络名称").activeButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                requestPermissions(locationPermissions(),
                                        REQUEST_PERMISSION);
                            }
                        }).show();
                    } else {
                        ToastUtil.show("请先连接一个WIFI网络");
                    }
                }
            });
        }
    }

    private void toNextStepFragment() {
        // An existing WiFi step is reused, and either way it gets a copy of this fragment's
        // arguments so the deviceId carries over.
        K5LockWifiFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(K5LockWifiFragment.class);
        if (fragment == null) {
            fragment = new K5LockWifiFragment();
        }
        fragment.setArguments(new Bundle(getArguments()));
        startWithPop(fragment);
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            // Only opens the system WiFi settings; the registered receiver notices when the user
            // joins the hotspot.
            final Intent wirelessIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(wirelessIntent);
        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_orvibo_cube_add_ap;
    }
}

/*
 * Guides the user onto the gateway's own Wi-Fi access point and then opens an MQTT session with it
 * through the MiniGatewayHelper singleton. The expected access point name comes from the deviceId
 * argument. A broadcast receiver, registered at once or only after the location permission is
 * granted, keeps the latest WifiInfo current through onWifiChanged. The Next button checks that
 * the joined network's SSID contains that name and then connects to the broker at the Wi-Fi
 * gateway address. Connection results come back as EventBus events in onEvent, which either shows
 * a toast or moves on to the Wi-Fi setup fragment or the failure result screen.
 */
package com.elralio.smarthome.ui.device.gateway.add;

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
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.util.NetgearIpAddressTranfer;
import com.elralio.smarthome.support.util.NetworkUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddResultFragment;
import com.elralio.smarthome.ui.device.gateway.add.helper.MiniGatewayConnectEvent;
import com.elralio.smarthome.ui.device.gateway.add.helper.MiniGatewayHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import me.yokeyword.fragmentation.SupportFragment;

public class LegrandGatewayAddAPFragment extends BaseSupportFragment {


    /**
     * Request code shared by both requestPermissions calls; onRequestPermissionsResult reacts only
     * to this value.
     */
    public static final int REQUEST_PERMISSION = 1;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * mAPName is the SSID the user must join, e.g. deviceId "ABCDEF1234" gives "legrand_1234"; it
     * stays null when the fragment has no arguments.
     */
    private String deviceId, mAPName;
    /**
     * Latest connection info passed to onWifiChanged, possibly null; onClickView and connectMqtt
     * do nothing useful until the receiver has set it.
     */
    private WifiInfo wifiInfo;

    private TitleView titleView;

    private TextView btn_next, tv_wifi_info;

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.wifi_setting))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            }
        });
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        tv_wifi_info = rootView.findViewById(R.id.tv_wifi_info);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_legrand_gateway_add_ap;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return this.titleView;
    }

    @Override
    public boolean isEventBusEnable() {
        // Kept true because onEvent below is an EventBus subscriber for connection results.
        return true;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if(bundle != null){
            deviceId = bundle.getString("deviceId");
            // deviceId must have at least six characters, since substring(6) keeps everything
            // after the first six.
            mAPName = "legrand_" + deviceId.substring(6);
        }
        // With no arguments mAPName is null, and String.format prints it as "null".
        tv_wifi_info.setText(String.format("WiFi默认名称：%s", mAPName));
        // On P and above the receiver is only registered once the first location permission is
        // held. If the user denies it, wifiInfo never gets set and Next only shows the
        // connect-first toast.
        if (isSDKAtLeastP()) {
            if (ContextCompat.checkSelfPermission(_mActivity, locationPermissions()[0])
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(locationPermissions(),
                        REQUEST_PERMISSION);
            }else {
                registerBroadcastReceiver();
            }
        }else {
            registerBroadcastReceiver();
        }
    }

    @Override
    public void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // Only the first result is checked, because per locationPermissions that entry is the
            // one that unlocks the SSID.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                registerBroadcastReceiver();
            }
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

    /**
     * Tracks registration so onDestroy unregisters only a receiver that was really registered;
     * unregistering an unknown receiver throws IllegalArgumentException.
     */
    private boolean mReceiverRegistered = false;
    public void registerBroadcastReceiver() {
        // NETWORK_STATE_CHANGED_ACTION is a sticky broadcast, so registering delivers the current
        // state right away and fills wifiInfo without waiting for a change.
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (isSDKAtLeastP()) {
            // On P and above the SSID is readable only while location is available, so toggling
            // location providers triggers a fresh read of the connection info.
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        // Registered on the host activity, not the fragment, so it stays active until onDestroy
        // unregisters it.
        this._mActivity.registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        if(mReceiverRegistered){
            this._mActivity.unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Local variable shadowing the field; onWifiChanged is what stores the value into the
            // field.
            WifiInfo wifiInfo;
            WifiManager wifiManager = (WifiManager) (context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            switch (action) {
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    wifiInfo = wifiManager.getConnectionInfo();
                    onWifiChanged(wifiInfo);
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO)) {
                        wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        // The broadcast's own WifiInfo is used only when its SSID is usable. An
                        // empty SSID or the "<unknown ssid>" placeholder falls back to
                        // WifiManager.getConnectionInfo().
                        if (!TextUtils.isEmpty(wifiInfo.getSSID()) && !wifiInfo.getSSID().contains("<unknown ssid>")) {
                            onWifiChanged(wifiInfo);
                        }else {
                            wifiInfo = wifiManager.getConnectionInfo();
                            onWifiChanged(wifiInfo);
                        }
                    }else {
                        wifiInfo = wifiManager.getConnectionInfo();
                        onWifiChanged(wifiInfo);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Stores every value, null included, so a lost connection clears the earlier info. A null
     * value means either the first location permission is missing, which shows a dialog that
     * requests it, or no Wi-Fi is connected, which shows a toast.
     */
    private void onWifiChanged(WifiInfo wifiInfo){
        this.wifiInfo = wifiInfo;
        if (wifiInfo == null) {
            if (ContextCompat.checkSelfPermission(_mActivity, locationPermissions()[0])
                    != PackageManager.PERMISSION_GRANTED) {
                final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                dialog.content("请允许应用获取位置信息以获取WIFI网络名称")
                        .activeButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // A grant here goes through onRequestPermissionsResult, which registers
                        // the receiver again.
                        requestPermissions(locationPermissions(),
                                REQUEST_PERMISSION);
                    }
                })
                        .show();
            } else {
                ToastUtil.show("请先连接一个WIFI网络");
            }
        }
    }

    private void toWifiFragment(){
        // Reuses an instance already held by the activity; the new Bundle replaces its arguments.
        // SINGLETASK keeps a second copy off the stack.
        LegrandGatewayAddWifiFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(LegrandGatewayAddWifiFragment.class);
        if (fragment == null) {
            fragment = new LegrandGatewayAddWifiFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        fragment.setArguments(bundle);
        this.start(fragment, SupportFragment.SINGLETASK);
    }
    private void toFailedFragment() {
        ElralioWifiAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ElralioWifiAddResultFragment.class);
        if (fragment == null) {
            fragment = new ElralioWifiAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", false);
        fragment.setArguments(bundle);
        // startWithPop removes this fragment, so going back from the result screen skips the
        // access point step.
        this.startWithPop(fragment);
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            // Needs both an active Wi-Fi link and a WifiInfo already seen by the receiver; a
            // missing one shows the same connect-first toast.
            if (NetworkUtil.isWifiConnected(_mActivity) && this.wifiInfo != null) {
                // getSSID usually returns the name wrapped in quotes, e.g. "\"legrand_1234\"", so
                // the match is a case-insensitive contains rather than equals.
                if (!this.wifiInfo.getSSID().toLowerCase().contains(mAPName.toLowerCase())) {
                    ToastUtil.show("请连接到正确的网关WIFI网络");
                    return;
                }
                connectMqtt();
            }else {
                ToastUtil.show("请先连接一个WIFI网络");
            }
        }
    }

    private void connectMqtt(){
        WifiManager wifiManager = (WifiManager) (_mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // With Wi-Fi off or no WifiInfo, no connect call is made and no event follows, so the user
        // gets no feedback.
        if (wifiManager.isWifiEnabled()) {
            // The gateway's DHCP address hosts its MQTT broker
            String ip = NetgearIpAddressTranfer.long2ip(wifiManager.getDhcpInfo().gateway);
            if (this.wifiInfo != null) {
                // The millisecond timestamp gives each connection attempt a distinct MQTT client
                // id.
                String clientId = "a" + System.currentTimeMillis();
                String deviceID = "b";
                // 1883 is the standard unencrypted MQTT port, added to the gateway address that
                // long2ip produced.
                final String mqttUrl = ip + ":1883";
                MiniGatewayHelper.getInstance().connect(clientId, deviceID, mqttUrl);
            }
        }
    }

    /**
     * Delivered on the main thread, so the toasts and fragment transactions below run on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MiniGatewayConnectEvent event) {
        // Action 1 with a non-zero result only shows a toast and the fragment stays put. Action 2
        // decides navigation: result 0 opens the Wi-Fi setup fragment, and any other value opens
        // the failure screen.
        if (event.action == 1) {
            if(event.result != 0){
                ToastUtil.show("连接失败，请确认已连接网关WiFi");
            }
        }else if(event.action == 2){
            if(event.result == 0){
                toWifiFragment();
            }else {
                toFailedFragment();
            }
        }
    }
}

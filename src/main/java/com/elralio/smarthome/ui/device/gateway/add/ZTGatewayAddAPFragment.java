/*
 * Walks the user through joining the gateway's own Wi-Fi hotspot, then contacts the gateway to
 * decide the next setup screen. A broadcast receiver tracks the phone's Wi-Fi connection and
 * stores it in the wifiInfo field, which the next button and the navigation helpers read. On
 * Android P and above the receiver is registered only after the location permission is held, so
 * wifiInfo stays null until then. Tapping next asks ZTGatewayHelper for version info at the DHCP
 * gateway address. The reply's serial number and init flag, together with the isAPConfig and
 * isWire arguments, choose between the AP config, waiting, Wi-Fi and failure screens.
 */
package com.elralio.smarthome.ui.device.gateway.add;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.util.NetgearIpAddressTranfer;
import com.elralio.smarthome.support.util.NetworkUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddResultFragment;
import com.elralio.smarthome.ui.device.gateway.add.helper.ZTGatewayHelper;
import com.elralio.smarthome.ui.device.gateway.add.helper.ZTGatewayInfoBean;

/**
 * 配网模式连接AP fragment
 */
public class ZTGatewayAddAPFragment extends BaseSupportFragment {
    /**
     * Request code shared by the first permission request in initData and the retry from the
     * dialog in onWifiChanged, and matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION = 0x01;

    private String deviceId;
    private String mAPName;
    private boolean isAPConfig;
    private boolean isWire;

    // UI
    private TitleView titleView;
    private TextView btn_next;
    private TextView tv_wifi_info;
    private ImageView iv_tip;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Last usable connection passed to onWifiChanged, or null when there is none; the click
     * handler, connectServer and the APName bundles all read it.
     */
    private WifiInfo wifiInfo;

    @Override
    protected View getFullscreenPaddingLayout() {
        // The title bar is the view that receives the full-screen padding.
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.wifi_setting)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            }
        });
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        tv_wifi_info = rootView.findViewById(R.id.tv_wifi_info);
        iv_tip = rootView.findViewById(R.id.iv_tip);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // With no arguments every field keeps its default: null strings and false flags.
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceId = bundle.getString("deviceId");
            //设备当前AP网络名
            mAPName = "MINI_xxxx";
            isAPConfig = bundle.getBoolean("isAPConfig");
            isWire = bundle.getBoolean("isWire");
        }
        iv_tip.setImageResource(R.mipmap.image_device_add_gw_zt_2);
        tv_wifi_info.setText(String.format("WiFi默认名称：%s", mAPName));

        // From P on, the receiver waits until the first entry of locationPermissions is granted;
        // below P it is registered at once.
        if (isSDKAtLeastP()) {
            if (ContextCompat.checkSelfPermission(_mActivity, locationPermissions()[0])
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(locationPermissions(), REQUEST_PERMISSION);
            } else {
                registerBroadcastReceiver();
            }
        } else {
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
        // On denial nothing is registered, so wifiInfo stays null and the next button keeps
        // showing the connect toast.
        if(requestCode == REQUEST_PERMISSION) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 已允许获取权限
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
                ? new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}
                : new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * Both actions end in onWifiChanged. For a network change, the WifiInfo extra is preferred,
     * and the manager's connection info is used when the extra is absent or its SSID is empty or
     * the placeholder. A location provider change re-reads the connection, since the SSID's
     * readability depends on location.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // 获取当前wifi信息
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // 获取连接信息
                WifiInfo wifiInfo;
                if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO)) {
                    wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    String ssid = wifiInfo.getSSID();
                    if (TextUtils.isEmpty(ssid) || ssid.contains("<unknown ssid>")) {
                        wifiInfo = wifiManager.getConnectionInfo();
                    }
                } else {
                    wifiInfo = wifiManager.getConnectionInfo();
                }
                onWifiChanged(wifiInfo);
            } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                // 获取连接信息
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                onWifiChanged(wifiInfo);
            }
        }
    };

    private boolean mReceiverRegistered = false;
    /**
     * The provider change action is added only from P on, matching the permission gate in
     * initData; the receiver is bound to the activity, so it has to be unregistered in onDestroy.
     */
    public void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if(isSDKAtLeastP()) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        _mActivity.registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        // The flag guards the case where permission was never granted; unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        if(mReceiverRegistered)
            _mActivity.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private void onWifiChanged(WifiInfo wifiInfo) {
        // The value is stored even when it is null, so the next button stays blocked until a real
        // connection is reported. A placeholder or empty SSID counts as no connection.
        if (wifiInfo != null && (TextUtils.isEmpty(wifiInfo.getSSID()) || wifiInfo.getSSID().contains("<unknown ssid>"))) {
            wifiInfo = null;
        }
        this.wifiInfo = wifiInfo;
        if (wifiInfo == null) {
            // With no connection, a missing permission is explained in a dialog whose OK button
            // asks again; with the permission present the user just has no Wi-Fi.
            if (ContextCompat.checkSelfPermission(_mActivity, locationPermissions()[0])
                    != PackageManager.PERMISSION_GRANTED) {
                final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                dialog.content("请允许应用获取位置信息以获取WIFI网络名称")
                        .activeButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                requestPermissions(locationPermissions(), REQUEST_PERMISSION);
                            }
                        }).show();
            } else {
                ToastUtil.show("请先连接一个WIFI网络");
            }
        }
    }

    /**
     * An instance already in the stack is reused and given fresh arguments. WifiInfo returns the
     * SSID wrapped in double quotes when it decodes as UTF-8, so a value of "Home" in quotes
     * becomes Home; APName is left out when wifiInfo is null.
     */
    private void toWifiFragment(String deviceId) {
        ZTGatewayAddWifiFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(ZTGatewayAddWifiFragment.class);
        if(fragment == null) {
            fragment = new ZTGatewayAddWifiFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putBoolean("isWire", isWire);
        if(this.wifiInfo != null) {
            String APName = this.wifiInfo.getSSID();
            if(APName.startsWith("\"") && APName.endsWith("\"")){
                APName = APName.substring(1,APName.length()-1);
            }
            bundle.putString("APName", APName);
        }
        fragment.setArguments(bundle);
        start(fragment, SINGLETASK);
    }

    /**
     * Carries only deviceId and isWire; by this point deviceId holds the serial number read from
     * the gateway, not the one from the arguments.
     */
    private void toWaitingFragment() {
        ZTGatewayAddWaitingFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(ZTGatewayAddWaitingFragment.class);
        if(fragment == null) {
            fragment = new ZTGatewayAddWaitingFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putBoolean("isWire", isWire);
        fragment.setArguments(bundle);
        startWithPop(fragment);
    }

    /**
     * Passes deviceId and the unquoted SSID as APName, but no isWire flag.
     */
    private void toApConfigFragment() {
        ZTGatewayAddApConfigFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(ZTGatewayAddApConfigFragment.class);
        if(fragment == null) {
            fragment = new ZTGatewayAddApConfigFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        if(this.wifiInfo != null) {
            String APName = this.wifiInfo.getSSID();
            if(APName.startsWith("\"") && APName.endsWith("\"")){
                APName = APName.substring(1,APName.length()-1);
            }
            bundle.putString("APName", APName);
        }
        fragment.setArguments(bundle);
        startWithPop(fragment);
    }

    /**
     * Shows the shared result screen with isSuccess false; it is reached only when gateway
     * initialisation fails.
     */
    private void toFailedFragment() {
        ElralioWifiAddResultFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(ElralioWifiAddResultFragment.class);
        if(fragment == null) {
            fragment = new ElralioWifiAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", false);
        fragment.setArguments(bundle);
        startWithPop(fragment);
    }

    @Override
    public void onClickView(View v) {
        // Both checks are needed: NetworkUtil confirms a live Wi-Fi link, and wifiInfo confirms
        // that the receiver saw a readable SSID.
        if(v == btn_next) {
            boolean isConnectedWifi = NetworkUtil.isWifiConnected(_mActivity);
            if (isConnectedWifi && wifiInfo != null) {
                connectServer();
            } else {
                ToastUtil.show("请先连接一个WIFI网络");
            }
        }
    }

    private void connectServer() {
        WifiManager wifiManager = (WifiManager) _mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean isWifiEnabled = wifiManager.isWifiEnabled();
        if (isWifiEnabled) {
            // While the phone is on the gateway's hotspot, the DHCP gateway address is the gateway
            // itself; long2ip turns the int address into dotted text for setDomain.
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            String ip = NetgearIpAddressTranfer.long2ip(dhcpInfo.gateway);
            // If Wi-Fi is off or wifiInfo is null, the method returns without showing anything.
            if (wifiInfo != null) {
                ZTGatewayHelper.getInstance().setDomain(ip);
                ZTGatewayHelper.getInstance().getVersionInfo(new CommonApiListener<ZTGatewayInfoBean>() {
                    @Override
                    public void onSuccess(ZTGatewayInfoBean infoBean) {
                        // The gateway's serial number replaces the deviceId from the arguments for
                        // every later screen.
                        deviceId = infoBean.sn;
                        // In AP config mode the init flag is ignored. Otherwise isinit equal to 1
                        // counts as initialised, and any other value triggers setGatewayInitConfig
                        // before the wired or wireless screen.
                        if(isAPConfig) {
                            toApConfigFragment();
                        } else {
                            if(isWire) {
                                toWireConfig(infoBean.isinit == 1);
                            } else {
                                toWirelessConfig(infoBean.isinit == 1);
                            }
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        // Any failure of the version request, whatever its code, is reported as
                        // being on the wrong gateway network.
                        ToastUtil.show("请连接到正确的网关WIFI网络");
                    }
                });
            }
        }
    }

    /**
     * An initialised gateway goes straight to the waiting screen. Otherwise it is initialised
     * first, and a failed init leads to the failure screen.
     */
    private void toWireConfig(boolean isInit) {
        if(isInit) {
            toWaitingFragment();
        } else {
            // 网关未初始化，对网关初始化
            ZTGatewayHelper.getInstance().setGatewayInitConfig(new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object bean) {
                    toWaitingFragment();
                }

                @Override
                public void onFail(int code, String msg) {
                    toFailedFragment();
                }
            });
        }
    }

    /**
     * Same as toWireConfig, but the success path leads to the Wi-Fi credentials screen with the
     * gateway's serial number.
     */
    private void toWirelessConfig(boolean isInit) {
        if(isInit) {
            toWifiFragment(deviceId);
        } else {
            // 网关未初始化，对网关初始化
            ZTGatewayHelper.getInstance().setGatewayInitConfig(new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object bean) {
                    toWifiFragment(deviceId);
                }

                @Override
                public void onFail(int code, String msg) {
                    toFailedFragment();
                }
            });
        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_legrand_gateway_add_ap;
    }
}

/*
 * Collects the Wi-Fi network and password for adding a device, then hands them to
 * AirRadioAddWaitingFragment. A broadcast receiver tracks the current connection and stores it in
 * wifiInfo through onWifiChanged, which also shows the network name. From Android P on, the
 * receiver is registered only after the location permission is granted, either in initData or in
 * the permission callback. Before that, wifiInfo stays null. Next validates wifiInfo and passes
 * ssid, bssid, password and the received deviceId onward. onDestroy unregisters the receiver only
 * if it was registered.
 */
package com.elralio.smarthome.ui.device.sensor.add;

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
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.espressif.iot.esptouch.util.ByteUtil;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

public class AirRadioAddWifiFragment extends BaseSupportFragment{
    private TitleView titleView;
    private TextView tv_wifi_support_tip;
    private EditText et_password;
    private AppCompatCheckBox checkbox_eye;
    private AppCompatCheckBox checkbox_no_password;
    private TextView tv_wifi_ssid;
    private TextView btn_switch_wifi;
    private TextView btn_next;

    private ButtonSkinWrapper buttonSkinWrapper;

    /**
     * This holds the last connection with a readable network name, or null when there is none or
     * the receiver has not reported yet. Next refuses to continue while it is null.
     */
    private WifiInfo wifiInfo;
    /**
     * Both the initial request and the request from the Next dialog use this code, so a grant from
     * either path registers the receiver in onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION = 0x01;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_wifi_set;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.wifi_setting))
                .enableBack(this);

        tv_wifi_support_tip = rootView.findViewById(R.id.tv_wifi_support_tip);

        et_password = rootView.findViewById(R.id.et_password);
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateBtnNext();
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        checkbox_eye = rootView.findViewById(R.id.checkbox_eye);
        // After the visibility switch, the cursor is placed at the end of the text in both
        // branches.
        checkbox_eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().length());
                } else {
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().length());
                }
            }
        });
        checkbox_no_password = rootView.findViewById(R.id.checkbox_no_password);
        // Checking the box clears and locks the password field. The explicit updateBtnNext is what
        // refreshes the button on uncheck, because no text change fires the watcher then.
        checkbox_no_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    et_password.setText("");
                    et_password.setEnabled(false);
                } else {
                    et_password.setEnabled(true);
                }
                updateBtnNext();
            }
        });

        tv_wifi_ssid = rootView.findViewById(R.id.tv_wifi_ssid);
        btn_switch_wifi = rootView.findViewById(R.id.btn_switch_wifi);
        btn_switch_wifi.setOnClickListener(this);
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        // The wrapper must exist before the first updateBtnNext, which dereferences it.
        buttonSkinWrapper = new ButtonSkinWrapper(btn_next);
        updateBtnNext();
    }

    private void updateBtnNext() {
        // The button is active when a password is typed or the no-password box is checked. An
        // empty password with the box unchecked leaves it inactive.
        buttonSkinWrapper.setActive(et_password.getText().length() > 0 || checkbox_no_password.isChecked());
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // On P and later the receiver is registered only once the location permission is granted.
        // Without the grant, wifiInfo stays null and Next shows the permission dialog.
        if (isSDKAtLeastP()) {
            // Only the first permission of the set is checked. From Q on, that is fine location.
            if (ContextCompat.checkSelfPermission(
                    _mActivity, locationPermissions()[0])
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(locationPermissions(),
                        REQUEST_PERMISSION);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is inspected. A denial leaves the receiver unregistered, so
        // wifiInfo stays null and Next offers the permission dialog again.
        if (requestCode == REQUEST_PERMISSION) {
            // 请求被中断时结果为空
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                registerBroadcastReceiver();
            }
        }
    }

    private boolean isSDKAtLeastP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    private String[] locationPermissions() {
        // From Q on, reading the SSID needs fine location, which must be asked for together with
        // coarse; the first entry is the one that unlocks the SSID.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * This flag keeps onDestroy from calling it when permission was never granted.
     */
    private boolean mReceiverRegistered = false;

    /**
     * Location provider changes are also watched from P on, since the network name can become
     * readable once location changes.
     */
    public void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (isSDKAtLeastP()) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }

        // The network state action is a sticky broadcast. Registering delivers its last value at
        // once, so the network name can appear without waiting for a change.
        _mActivity.registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        if (mReceiverRegistered) {
            _mActivity.unregisterReceiver(mReceiver);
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

            WifiManager wifiManager =
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                    WifiInfo wifiInfo;
                    // The WifiInfo attached to the broadcast is used unless its name is empty or
                    // the "<unknown ssid>" placeholder. In that case the current connection is
                    // read from WifiManager instead.
                    if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO)) {
                        wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        String tempSSID = wifiInfo.getSSID();
                        if (TextUtils.isEmpty(tempSSID) || tempSSID.contains("<unknown ssid>")) {
                            wifiInfo = wifiManager.getConnectionInfo();
                        }
                    } else {
                        wifiInfo = wifiManager.getConnectionInfo();
                    }
                    onWifiChanged(wifiInfo);
                    break;
                }
                // A change of location providers carries no WifiInfo, so the current connection is
                // re-read.
                case LocationManager.PROVIDERS_CHANGED_ACTION: {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    onWifiChanged(wifiInfo);
                    break;
                }
            }
        }
    };

    /**
     * An empty or placeholder name is treated as no network. A quoted name is shown without its
     * quotes, so "\"Home\"" displays as Home. The tag stores the bytes of that unquoted name.
     */
    private void onWifiChanged(WifiInfo info) {
        if (info != null && (TextUtils.isEmpty(info.getSSID()) || info.getSSID().contains("<unknown ssid>"))) {
            info = null;
        }
        // wifiInfo keeps the raw object with its quoted SSID, which is why the Next handler strips
        // the quotes again.
        wifiInfo = info;
        if (info == null) {
            tv_wifi_ssid.setText("");
            tv_wifi_ssid.setTag(null);
        } else {
            String wss = info.getSSID();
            if (wss.startsWith("\"") && wss.endsWith("\"")) {
                wss = wss.substring(1, wss.length() - 1);
            }
            tv_wifi_ssid.setText(wss);
            tv_wifi_ssid.setTag(ByteUtil.getBytesByString(wss));
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_switch_wifi) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (v == btn_next) {
            hideSoftKeyboard(v);
            // A null wifiInfo means either the location grant is missing (explain it, then ask) or
            // no network name is readable.
            if (wifiInfo == null) {
                if (ContextCompat.checkSelfPermission(
                        _mActivity, locationPermissions()[0])
                        != PackageManager.PERMISSION_GRANTED) {
                    CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                    dialog.content("请允许应用获取位置信息以获取WIFI网络名称")
                            .activeButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    String[] strs = locationPermissions();
                                    requestPermissions(strs, REQUEST_PERMISSION);
                                }
                            })
                            .show();
                } else {
                    ToastUtil.show("请先连接一个WIFI网络");
                }
                return ;
            }
            // getFrequency exists from Lollipop on, hence the guard. Frequencies strictly between
            // 4900 and 5900 MHz count as 5 GHz and are rejected: for example, 5180 stops here
            // while 2437 passes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int frequency = wifiInfo.getFrequency();
                if (frequency > 4900 && frequency < 5900) {
                    ToastUtil.show("暂不支持5G网络");
                    return ;
                }
            }
            // An existing waiting fragment is reused if one is found. Its arguments are replaced
            // by the new bundle either way.
            AirRadioAddWaitingFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(AirRadioAddWaitingFragment.class);
            if (fragment == null) {
                fragment = new AirRadioAddWaitingFragment();
            }
            Bundle bundle = new Bundle();
            String SSID = wifiInfo.getSSID();
            if (SSID.startsWith("\"") && SSID.endsWith("\"")) {
                SSID = SSID.substring(1, SSID.length() - 1);
            }
            bundle.putString("ssid", SSID);
            bundle.putString("bssid", wifiInfo.getBSSID());
            bundle.putString("password", et_password.getText().toString());
            // The deviceId this fragment received in its own arguments is passed on unchanged.
            bundle.putString("deviceId", getArguments().getString("deviceId"));
            fragment.setArguments(bundle);
            start(fragment, 2);
        }
    }
}

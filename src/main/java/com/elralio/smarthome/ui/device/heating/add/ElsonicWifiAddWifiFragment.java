/*
 * Collects the Wi-Fi network and password that the device should join, then hands them to
 * ElsonicWifiAddWaitingFragment. A broadcast receiver tracks the phone's current network and keeps
 * the name label and the shared wifiInfo field up to date through onWifiChanged. From Android P
 * on, the receiver is registered only after location permission is granted, because without it the
 * SSID cannot be read. When Next is pressed, onClickView reads wifiInfo and the password field,
 * rejects the case with no network and the 5 GHz case, and builds the bundle for the next
 * fragment. mReceiverRegistered pairs that registration with the unregister call in onDestroy.
 */
package com.elralio.smarthome.ui.device.heating.add;

import android.Manifest;
import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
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

public class ElsonicWifiAddWifiFragment extends BaseSupportFragment {
    private TitleView titleView;
    private TextView btn_switch_wifi, tv_wifi_support_tip;
    private TextView btn_next;
    private EditText et_password;
    private AppCompatCheckBox checkbox_eye;
    private TextView tv_wifi_ssid;
    private ButtonSkinWrapper buttonSkinWrapper;
    private AppCompatCheckBox checkbox_no_password;
    /**
     * Serves as the request code both for the first permission request in initData and for the
     * re-request from the Next dialog, and onRequestPermissionsResult matches on it.
     */
    public static final int REQUEST_PERMISSION = 1;
    /**
     * Holds the last usable connection, or null when there is no connection or the SSID is hidden;
     * onClickView checks it before going on.
     */
    private WifiInfo wifiInfo;

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_wifi_set;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.wifi_setting)).enableBack(this);
        tv_wifi_support_tip = rootView.findViewById(R.id.tv_wifi_support_tip);
        et_password = rootView.findViewById(R.id.et_password);
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The Next button's look is re-evaluated on every edit, so it turns active as soon
                // as one character is typed.
                updateBtnNext();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        checkbox_eye = rootView.findViewById(R.id.checkbox_eye);
        checkbox_eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // Changing the transformation method moves the cursor, so it is put back at
                    // the end of the text in both branches.
                    et_password.setSelection(et_password.getText().length());
                }else{
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().length());
                }
            }
        });
        checkbox_no_password = rootView.findViewById(R.id.checkbox_no_password);
        checkbox_no_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The password is cleared, not just disabled, so a no-password network sends
                    // an empty string as "password".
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
        buttonSkinWrapper = new ButtonSkinWrapper(btn_next);
        // This sets the starting state; it runs after buttonSkinWrapper exists, which
        // updateBtnNext depends on.
        updateBtnNext();
    }

    private void updateBtnNext() {
        // The button is active when a password has been typed or "no password" is ticked. For
        // example, an empty field with the box unticked gives inactive, and the same field with
        // the box ticked gives active.
        buttonSkinWrapper.setActive(et_password.getText().length() > 0 || checkbox_no_password.isChecked());
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Below P the receiver is registered straight away. On P and later it is registered only
        // if the permission is already held; otherwise registration waits for
        // onRequestPermissionsResult.
        if (isSDKAtLeastP()) {
            if (ContextCompat.checkSelfPermission(_mActivity,
                    locationPermissions()[0]) != PackageManager.PERMISSION_GRANTED) {
                String[] perarrays = locationPermissions();
                requestPermissions(perarrays, REQUEST_PERMISSION);
            } else {
                registerBroadcastReceiver();
            }
        } else
            registerBroadcastReceiver();
    }

    @Override
    public void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant of the first permission registers the receiver. On denial wifiInfo stays
        // null, so Next shows the permission dialog again.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            registerBroadcastReceiver();
    }

    private boolean isSDKAtLeastP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * From Q on the SSID needs fine location, which must be asked for together with coarse; the
     * first entry is the one that unlocks the SSID.
     */
    private String[] locationPermissions() {
        // The first element is the one checked elsewhere, so its position in the array matters.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, so
     * onDestroy unregisters only when this flag is set.
     */
    private boolean mReceiverRegistered = false;

    public void registerBroadcastReceiver() {
        // NETWORK_STATE_CHANGED_ACTION is a sticky broadcast, so registering delivers the current
        // state at once and fills the label without waiting for a change.
        IntentFilter mFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (isSDKAtLeastP()) {
            // Turning location on or off changes whether the SSID can be read, so on P and later
            // that event also triggers a re-read.
            mFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        _mActivity.registerReceiver(mReceiver, mFilter);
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
            @SuppressLint("WrongConstant")
            WifiManager wifiManager = ((WifiManager) context.getApplicationContext().getSystemService("wifi"));
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                    WifiInfo wifiInfo;
                    // The broadcast's own info is preferred. The current connection info is read
                    // instead when that extra is missing or its SSID is empty or the "<unknown
                    // ssid>" placeholder.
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

                    break;
                }

                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    onWifiChanged(wifiManager.getConnectionInfo());
                    break;
            }
        }
    };

    private void onWifiChanged(WifiInfo info) {
        // With no connection, or location off, the info carries no name or the placeholder.
        if (info != null && (TextUtils.isEmpty(info.getSSID()) || info.getSSID().contains("<unknown ssid>"))) {
            info = null;
        }
        // This updates the shared field that onClickView reads, so it always matches what the
        // label shows.
        wifiInfo = info;
        if (info == null) {
            tv_wifi_ssid.setText("");
            tv_wifi_ssid.setTag(null);
        } else {
            String ssid = info.getSSID();
            // getSSID returns a UTF-8 name wrapped in double quotes, so "\"Home\"" becomes Home.
            // An SSID without quotes is left unchanged.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            tv_wifi_ssid.setText(ssid);
            // The tag holds the byte form of the displayed name and is reset to null whenever no
            // network is shown.
            tv_wifi_ssid.setTag(ByteUtil.getBytesByString(ssid));
        }
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_switch_wifi) {
            // Opens the system Wi-Fi settings; when the user changes network there, the registered
            // receiver updates the label.
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            return;
        }
        if (view == btn_next) {
            hideSoftKeyboard(view);
            // With no usable network there are two cases. If the permission is missing, the dialog
            // explains that location access is needed to read the name and asks again. Otherwise a
            // toast asks the user to connect to a Wi-Fi network first.
            if (wifiInfo == null) {
                if (ContextCompat.checkSelfPermission(_mActivity,
                        locationPermissions()[0]) != PackageManager.PERMISSION_GRANTED) {
                    CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                    dialog.content("请允许应用获取位置信息以获取WIFI网络名称").activeButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v1) {
                            dialog.dismiss();
                            String[] perarrays = locationPermissions();
                            requestPermissions(perarrays, REQUEST_PERMISSION);
                        }
                    }).show();
                } else {
                    ToastUtil.show("请先连接一个WIFI网络");
                }
                return;
            }
            // getFrequency exists from API 21, so older systems skip the band check.
            if (Build.VERSION.SDK_INT >= 21) {
                int frequency = wifiInfo.getFrequency();
                // The 4900 to 5900 MHz window covers the 5 GHz band: 5180 is rejected with the "5G
                // not supported" toast, while 2412 goes on.
                if (frequency > 4900 && frequency < 5900) {
                    // Connected 5G wifi. Device does not support 5G
                    ToastUtil.show("暂不支持5G网络");
                    return;
                }
            }
            // An existing waiting fragment is reused, and SINGLETASK start keeps only one instance
            // on the stack.
            ElsonicWifiAddWaitingFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ElsonicWifiAddWaitingFragment.class);
            if (fragment == null) {
                fragment = new ElsonicWifiAddWaitingFragment();
            }
            Bundle bundle = new Bundle();
            // wifiInfo holds the raw, possibly quoted SSID, so the quotes are stripped again the
            // same way as for the label.
            String ssid = wifiInfo.getSSID();
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            bundle.putString("ssid", ssid);
            bundle.putString("bssid", wifiInfo.getBSSID());
            bundle.putString("password", et_password.getText().toString());
            // deviceId is passed through from this fragment's own arguments, so the fragment must
            // have been started with arguments containing it.
            bundle.putString("deviceId", getArguments().getString("deviceId"));
            fragment.setArguments(bundle);
            start(fragment, SINGLETASK);
            return;
        }
    }
}

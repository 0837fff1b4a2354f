/*
 * Collects the Wi-Fi network the phone is connected to, plus a password, and passes both on to
 * LechangeConfigWaitingFragment. A broadcast receiver listens for network-state changes, and from
 * P on also for location provider changes. It sends each event to onWifiChanged, which stores the
 * current WifiInfo and shows its SSID. initData registers that receiver at once below P; on P and
 * later it does so only after location permission is granted, either directly or from
 * onRequestPermissionsResult. The next button reads the stored wifiInfo, rejects 5 GHz networks
 * and forwards the ssid, bssid and password. onDestroy unregisters the receiver if it was
 * registered.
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

public class LechangeConfigWifi2Fragment extends BaseSupportFragment {
    private TitleView titleView;
    private AppCompatCheckBox checkbox_no_password;
    private EditText et_password;
    private AppCompatCheckBox checkbox_eye;
    private TextView tv_wifi_ssid;
    private TextView btn_switch_wifi;
    private TextView btn_next;
    private ButtonSkinWrapper buttonSkinWrapper;
    private TextView tv_wifi_support_tip;

    /**
     * Each event resolves to a WifiInfo, possibly null, and hands it to onWifiChanged. The
     * receiver is registered without a handler, so it runs on the main thread and can update views
     * directly.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            Context appContext = context.getApplicationContext();
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo;
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    // The info carried by the broadcast may report an empty or placeholder SSID.
                    // In that case the manager's current connection info is read instead, since it
                    // may already hold the real name.
                    if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO)) {
                        wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        String wifiSSID = wifiInfo.getSSID();
                        if (TextUtils.isEmpty(wifiSSID) || wifiSSID.contains("<unknown ssid>")) {
                            wifiInfo = wifiManager.getConnectionInfo();
                        }
                    } else {
                        wifiInfo = wifiManager.getConnectionInfo();
                    }
                    onWifiChanged(wifiInfo);
                    break;
                // On P and later the SSID is readable only while location is on, so switching
                // location on or off re-reads the connection to show or clear the name.
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    wifiInfo = wifiManager.getConnectionInfo();
                    onWifiChanged(wifiInfo);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Last network accepted by onWifiChanged. It is null when there is no connection or the SSID
     * is unreadable, and onClickView uses it to choose between forwarding and prompting.
     */
    private WifiInfo wifiInfo;
    /**
     * Set only by registerBroadcastReceiver, so onDestroy skips unregistering when permission was
     * never granted and the receiver was never added.
     */
    private boolean mReceiverRegistered = false;

    /**
     * Request code shared by initData and the dialog in onClickView. onRequestPermissionsResult
     * acts only on results that carry it.
     */
    public static final int REQUEST_PERMISSION = 0x01;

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
                if (isChecked) {
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // Changing the transformation method moves the cursor, so it is put back at
                    // the end of the text.
                    et_password.setSelection(et_password.getText().length());
                } else {
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().length());
                }
            }
        });
        checkbox_no_password = rootView.findViewById(R.id.checkbox_no_password);
        checkbox_no_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Ticking no-password empties and locks the field, so the password sent on is then
                // an empty string.
                if (isChecked) {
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
        // Sets the initial button state, because neither listener has fired yet.
        updateBtnNext();
    }

    private void updateBtnNext() {
        // Active when a password is typed or no-password is ticked. The SSID plays no part here;
        // onClickView handles a missing network instead.
        buttonSkinWrapper.setActive(et_password.getText().length() > 0 || checkbox_no_password.isChecked());
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // On P and later the receiver is registered only once location permission is granted. Until
        // then no SSID arrives and wifiInfo stays null.
        if (isSDKAtLeastP()) {
            // Only the first entry is checked: fine location from Q on, coarse location before Q.
            if (ContextCompat.checkSelfPermission(_mActivity, locationPermissions()[0])
                    != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = locationPermissions();
                requestPermissions(permissions, REQUEST_PERMISSION);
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
        // Only a grant of the first requested permission registers the receiver. After a denial
        // wifiInfo stays null, and the next button offers the permission dialog again.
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
        // This broadcast is sticky, so registering delivers the current network state right away
        // and fills in the SSID without waiting for a change.
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (isSDKAtLeastP()) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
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

    private void onWifiChanged(WifiInfo wifiInfo) {
        // Without a connection (or a readable SSID) the info carries a placeholder name, so it is
        // treated the same as no connection.
        if (wifiInfo != null && (TextUtils.isEmpty(wifiInfo.getSSID())
                || wifiInfo.getSSID().contains("<unknown ssid>"))) {
            wifiInfo = null;
        }
        this.wifiInfo = wifiInfo;
        if (wifiInfo == null) {
            tv_wifi_ssid.setText("");
            tv_wifi_ssid.setTag(null);
        } else {
            String ssid = wifiInfo.getSSID();
            // getSSID wraps names it can decode in double quotes, so "Home" becomes Home. A name
            // without quotes at both ends is shown unchanged.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")){
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            tv_wifi_ssid.setText(ssid);
            // The tag holds the byte form of the shown name from ByteUtil.getBytesByString. It is
            // cleared together with the text when no network is known.
            tv_wifi_ssid.setTag(ByteUtil.getBytesByString(ssid));
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_switch_wifi) {
            // Opens the system Wi-Fi settings. A network chosen there reaches this screen through
            // the receiver.
            startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        } else if (v == btn_next) {
            hideSoftKeyboard(v);
            // With no network known, the code tells the two causes apart. If permission is
            // missing, a dialog requests it; otherwise a toast asks the user to connect to a Wi-Fi
            // network first.
            if (wifiInfo == null) {
                if (ContextCompat.checkSelfPermission(_mActivity, locationPermissions()[0])
                        != PackageManager.PERMISSION_GRANTED) {
                    CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                    dialog.content("请允许应用获取位置信息以获取WIFI网络名称")
                            .activeButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    String[] permissions = locationPermissions();
                                    requestPermissions(permissions, REQUEST_PERMISSION);
                                }
                            }).show();
                } else {
                    ToastUtil.show("请先连接一个WIFI网络");
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // 5 GHz networks are rejected
                    int frequency = wifiInfo.getFrequency();
                    // The bounds are exclusive MHz values: 2437 passes, while 5180 is rejected and
                    // nothing is forwarded.
                    if (frequency > 4900 && frequency < 5900) {
                        ToastUtil.show("暂不支持5G网络");
                        return;
                    }
                }
                // A waiting fragment that already exists in the activity is reused and given the
                // new arguments, instead of a second one being created.
                LechangeConfigWaitingFragment next= ((BaseSupportActivity) _mActivity).findFragment(LechangeConfigWaitingFragment.class);
                if (next == null) {
                    next = new LechangeConfigWaitingFragment();
                }
                // The incoming arguments are copied, so values put in by earlier steps travel on
                // together with the ones added here.
                Bundle newBundle = new Bundle(getArguments());
                String ssid = wifiInfo.getSSID();
                // The SSID is read again from wifiInfo rather than the text view, so it is
                // unquoted again here.
                if (ssid.startsWith("\"") && ssid.endsWith("\"")){
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                newBundle.putString("ssid", ssid);
                newBundle.putString("bssid", wifiInfo.getBSSID());
                newBundle.putString("password", et_password.getText().toString());
                next.setArguments(newBundle);
                start(next, SINGLETASK);
            }
        }
    }
}

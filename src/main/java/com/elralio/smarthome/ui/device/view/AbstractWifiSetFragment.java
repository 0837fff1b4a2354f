/*
 * Shows the phone's current Wi-Fi network, read through a broadcast receiver, and enables the next
 * button once a password is typed or the no-password box is checked. From Android 9 the SSID needs
 * location permission, so initData either requests it, with registration following the grant, or
 * registers at once. wifiInfo holds the last connection with a readable SSID and is null while
 * none is known. The next button refuses to go on while it is null or while the network is at 5
 * GHz. Subclasses supply only the waiting step's class and constructor.
 */
package com.elralio.smarthome.ui.device.view;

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

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

/**
 * Wi-Fi step of adding a device over Wi-Fi, and the first step of re-configuring its Wi-Fi: shows
 * the network the phone is on and takes its password, then hands the incoming arguments with ssid,
 * bssid and password to the device's waiting step (getWaitingFragmentClass / newWaitingFragment).
 */
public abstract class AbstractWifiSetFragment extends BaseSupportFragment {
    /**
     * Matched in onRequestPermissionsResult; the retry from the next button uses the same code.
     */
    public static final int REQUEST_PERMISSION = 1;

    private TitleView titleView;
    private EditText et_password;
    private AppCompatCheckBox checkbox_eye;
    private AppCompatCheckBox checkbox_no_password;
    private TextView tv_wifi_ssid;
    private TextView btn_switch_wifi;
    private TextView btn_next;
    private ButtonSkinWrapper buttonSkinWrapper;

    /**
     * Written only by onWifiChanged and read by onClickView; null means no readable network.
     */
    private WifiInfo wifiInfo;
    /**
     * Keeps onDestroy from unregistering a receiver that was never registered, and keeps a later
     * grant from registering it twice.
     */
    private boolean mReceiverRegistered = false;

    /**
     * On Android 9 and later the SSID is only readable with location on, so location changes
     * re-read the connection too.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    WifiInfo info;
                    // The extra's SSID can be empty or "<unknown ssid>" when it cannot be read, so
                    // WifiManager is asked instead.
                    if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO)) {
                        info = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        String ssid = info.getSSID();
                        if (TextUtils.isEmpty(ssid) || ssid.contains("<unknown ssid>")) {
                            info = wifiManager.getConnectionInfo();
                        }
                    } else {
                        // Without the extra, the current connection is read directly.
                        info = wifiManager.getConnectionInfo();
                    }
                    onWifiChanged(info);
                    break;
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    // Turning location on or off changes whether the SSID can be read, so the
                    // connection is read again.
                    onWifiChanged(wifiManager.getConnectionInfo());
                    break;
            }
        }
    };

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_wifi_set;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.wifi_setting)).enableBack(this);
        et_password = rootView.findViewById(R.id.et_password);
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button state follows every edit.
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
                } else {
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Changing the transformation resets the cursor, so it is put back at the end of
                // the text.
                et_password.setSelection(et_password.getText().length());
            }
        });
        checkbox_no_password = rootView.findViewById(R.id.checkbox_no_password);
        checkbox_no_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Clearing the field means the password passed on is "" while the box is
                    // checked.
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
        updateBtnNext();
    }

    private void updateBtnNext() {
        // For example, an empty field with the box unchecked leaves the button inactive; typing
        // one character activates it.
        buttonSkinWrapper.setActive(et_password.getText().length() > 0 || checkbox_no_password.isChecked());
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // From Android 9 the SSID needs location permission, so the receiver waits for the grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(_mActivity, locationPermissions()[0])
                != PackageManager.PERMISSION_GRANTED) {
            // The receiver is not registered here; onRequestPermissionsResult registers it when
            // the grant arrives.
            requestPermissions(locationPermissions(), REQUEST_PERMISSION);
        } else {
            // Below Android 9, or with the permission already held, the receiver is registered at
            // once.
            registerBroadcastReceiver();
        }
    }

    /**
     * From Q on the SSID needs fine location, which must be asked for together with coarse; the
     * first entry is the one that unlocks the SSID.
     */
    private static String[] locationPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result counts, the permission locationPermissions puts first; a denial
        // leaves the receiver unregistered and the name blank.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && !mReceiverRegistered) {
            registerBroadcastReceiver();
        }
    }

    private void registerBroadcastReceiver() {
        // NETWORK_STATE_CHANGED_ACTION is sticky: registering delivers the current connection.
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Location provider changes matter only from Android 9, where they decide whether the SSID
        // is readable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        _mActivity.registerReceiver(mReceiver, filter);
        // Set right after registering, so onDestroy unregisters exactly once.
        mReceiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the check.
        if (mReceiverRegistered) {
            _mActivity.unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    private void onWifiChanged(WifiInfo info) {
        // An unreadable SSID counts as no network: the name is blanked and next is refused.
        if (info != null && (TextUtils.isEmpty(info.getSSID()) || info.getSSID().contains("<unknown ssid>"))) {
            info = null;
        }
        wifiInfo = info;
        if (info == null) {
            tv_wifi_ssid.setText("");
            return;
        }
        // Shown without the quotes that getSSID adds.
        tv_wifi_ssid.setText(unquote(info.getSSID()));
    }

    /**
     * getSSID wraps a readable name in double quotes: "\"Home\"" becomes Home.
     */
    private static String unquote(String ssid) {
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        // A name not wrapped in quotes at both ends comes back unchanged.
        return ssid;
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_switch_wifi) {
            // Opens the system Wi-Fi settings; when the user returns, the receiver reports the new
            // network.
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (v == btn_next) {
            hideSoftKeyboard(v);
            // With no readable network, a missing permission is explained and requested again;
            // otherwise the user is asked to connect first.
            if (wifiInfo == null) {
                if (ContextCompat.checkSelfPermission(_mActivity, locationPermissions()[0])
                        != PackageManager.PERMISSION_GRANTED) {
                    final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                    dialog.content("请允许应用获取位置信息以获取WIFI网络名称")
                            .activeButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    requestPermissions(locationPermissions(),
                                            REQUEST_PERMISSION);
                                }
                            }).show();
                } else {
                    ToastUtil.show("请先连接一个WIFI网络");
                }
                return;
            }
            int frequency = wifiInfo.getFrequency();
            // The frequency is in MHz; for example 5180 falls in the 5 GHz range and is refused,
            // while 2437 passes.
            if (frequency > 4900 && frequency < 5900) {
                ToastUtil.show("暂不支持5G网络");
                return;
            }
            // A waiting step already in the stack is reused and receives the new arguments.
            BaseSupportFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(getWaitingFragmentClass());
            if (fragment == null) {
                fragment = newWaitingFragment();
            }
            // The incoming arguments travel on, with the network added.
            Bundle bundle = new Bundle(getArguments());
            // The SSID goes on unquoted, the same text shown on screen; the BSSID is passed as
            // WifiInfo gives it.
            bundle.putString("ssid", unquote(wifiInfo.getSSID()));
            bundle.putString("bssid", wifiInfo.getBSSID());
            // "" when the no-password box is checked, since the field was cleared.
            bundle.putString("password", et_password.getText().toString());
            fragment.setArguments(bundle);
            // SINGLETASK brings a reused instance forward instead of stacking a second one.
            start(fragment, SINGLETASK);
        }
    }

    /**
     * The class of the waiting step; an instance already in the stack is reused.
     */
    protected abstract Class<? extends BaseSupportFragment> getWaitingFragmentClass();

    /**
     * A new waiting step, when none is in the stack.
     */
    protected abstract BaseSupportFragment newWaitingFragment();
}

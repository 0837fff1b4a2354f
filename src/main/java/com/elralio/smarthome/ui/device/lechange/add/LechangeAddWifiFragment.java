/*
 * Collects the Wi-Fi network and password that a device should join, then passes them to the next
 * setup step. A broadcast receiver keeps the shared wifiInfo field and the SSID label current as
 * the connection or the location providers change. On Android 9 and later the receiver is
 * registered only once location permission is granted. The password field and the no-password box
 * decide, through updateBtnNext, whether the next button looks active. Pressing next checks that
 * wifiInfo is present and not in the 5 GHz band. It then adds the unquoted SSID, the BSSID and the
 * password to a copy of this fragment's arguments and starts LechangeAddTip2Fragment with them.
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

import androidx.annotation.Nullable;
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

public class LechangeAddWifiFragment extends BaseSupportFragment {
    private TitleView titleView;
    private ButtonSkinWrapper buttonSkinWrapper;
    private TextView tv_wifi_support_tip;
    private EditText et_password;
    private AppCompatCheckBox checkbox_eye;
    private AppCompatCheckBox checkbox_no_password;
    private TextView tv_wifi_ssid;
    private TextView btn_switch_wifi;
    private TextView btn_next;

    /**
     * The network the user will configure, or null when there is no usable SSID. Only
     * onWifiChanged sets it, and onClickView reads it.
     */
    private WifiInfo wifiInfo;

    /**
     * The request code used both by initData and by the dialog's retry, and matched in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION = 1;
    @Override
    public void initView() {
        titleView = (TitleView) rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.wifi_setting))
                .enableBack(this);

        tv_wifi_support_tip = rootView.findViewById(R.id.tv_wifi_support_tip);

        et_password = rootView.findViewById(R.id.et_password);
        // Re-evaluates the next button on every edit, including the clearing done by the
        // no-password box.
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

        checkbox_eye = (AppCompatCheckBox) rootView.findViewById(R.id.checkbox_eye);
        checkbox_eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //如果选中，显示密码
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // Puts the cursor back at the end of the text after the display mode changes.
                    et_password.setSelection(et_password.getText().length());
                } else {
                    //否则隐藏密码
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().length());
                }
            }
        });

        checkbox_no_password = (AppCompatCheckBox) rootView.findViewById(R.id.checkbox_no_password);
        checkbox_no_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // Clearing the field fires the text watcher, and disabling it keeps the
                    // password empty while the box stays checked.
                    et_password.setText("");
                    et_password.setEnabled(false);
                }else{
                    et_password.setEnabled(true);
                }
                // Needed for the unchecked case too: with an empty field, unchecking must turn the
                // button inactive, and no text change happens then.
                updateBtnNext();
            }
        });

        tv_wifi_ssid = (TextView) rootView.findViewById(R.id.tv_wifi_ssid);
        btn_switch_wifi = (TextView) rootView.findViewById(R.id.btn_switch_wifi);
        btn_switch_wifi.setOnClickListener(this);

        btn_next = (TextView) rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);

        buttonSkinWrapper = new ButtonSkinWrapper(btn_next);

        // Sets the starting state. The field is empty and the box unchecked, so the button starts
        // inactive.
        updateBtnNext();
    }

    private void updateBtnNext(){
        // Active when the password has at least one character or the no-password box is checked.
        // For example, empty text with the box checked gives active, and empty text with the box
        // unchecked gives inactive.
        buttonSkinWrapper.setActive(et_password.getText().length()>0||checkbox_no_password.isChecked());
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        // On Android 9+ the receiver is registered only once location permission is granted, because
        // without it the SSID cannot be read. Older versions register at once.
        if (isSDKAtLeastP()) {
            // Only the first entry is checked, which is fine location from Android 10 on and
            // coarse location before that.
            if (ContextCompat.checkSelfPermission(_mActivity, locationPermissions()[0]) != PackageManager.PERMISSION_GRANTED) {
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant of the first permission registers the receiver. After a denial the SSID
        // stays empty, and the next button asks for permission again.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            registerBroadcastReceiver();
        }
    }

    private boolean isSDKAtLeastP() {
        // API level 28 is Android 9.
        return Build.VERSION.SDK_INT >= 28;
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
     * Turns connection and location-provider broadcasts into onWifiChanged calls. The WifiManager
     * is taken from the application context.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    WifiInfo wifiInfo;
                    if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO)) {
                        wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        String ssid = wifiInfo.getSSID();
                        // The broadcast's own info can carry an empty or placeholder SSID, so the
                        // manager's current connection info is read instead.
                        if (TextUtils.isEmpty(ssid) || ssid.contains("<unknown ssid>")) {
                            wifiInfo = manager.getConnectionInfo();
                        }
                    } else {
                        wifiInfo = manager.getConnectionInfo();
                    }
                    onWifiChanged(wifiInfo);
                    break;
                // Turning location on or off changes whether the SSID can be read, so the
                // connection is read again.
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    onWifiChanged(manager.getConnectionInfo());
                    break;
            }
        }
    };

    public void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (isSDKAtLeastP()) {
            // Location-provider changes are watched only where location access decides SSID
            // visibility.
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        _mActivity.registerReceiver(mReceiver, filter);
        // The flag lets onDestroy skip unregistering when registration never happened, as on a
        // denied permission. Unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        mReceiverRegistered = true;
    }

    private boolean mReceiverRegistered = false;
    @Override
    public void onDestroy() {
        if (mReceiverRegistered) {
            _mActivity.unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    private void onWifiChanged(WifiInfo info) {
        // A connection info without a usable SSID, as reported after leaving Wi-Fi, counts as
        // no network.
        if (info != null && (TextUtils.isEmpty(info.getSSID()) || info.getSSID().contains("<unknown ssid>"))) {
            info = null;
        }
        wifiInfo = info;
        if (info == null) {
            tv_wifi_ssid.setText("");
            // Clears the tag as well, so it never holds the bytes of an earlier network.
            tv_wifi_ssid.setTag(null);
            return;
        }
        String ssid = info.getSSID();
        // WifiManager wraps UTF-8 SSIDs in double quotes, so "\"Home\"" becomes Home for display
        // and for the tag bytes.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        tv_wifi_ssid.setText(ssid);
        tv_wifi_ssid.setTag(ByteUtil.getBytesByString(ssid));
    }

    @Override
    public void onClickView(View v) {
        if(v==btn_switch_wifi){
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }else if(v==btn_next){
            hideSoftKeyboard(v);
            if (wifiInfo == null) {
                // With no network, missing permission gets a dialog explaining that location
                // access is needed for the network name, and its OK button asks again. Otherwise a
                // toast asks the user to connect to a Wi-Fi network first.
                if (ContextCompat.checkSelfPermission(_mActivity, locationPermissions()[0]) != PackageManager.PERMISSION_GRANTED) {
                    CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                    dialog.content("请允许应用获取位置信息以获取WIFI网络名称")
                            .activeButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            String[] permissions = locationPermissions();
                            requestPermissions(permissions, REQUEST_PERMISSION);
                        }
                    })
                            .show();
            }else {
                ToastUtil.show("请先连接一个WIFI网络");
            }
            return;
        }

        // WifiInfo.getFrequency exists from API 21, and below that the band check is skipped.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            int curwifi_frequency=wifiInfo.getFrequency();
            // The frequency is in MHz, and this range counts as 5 GHz. For example, 5180 shows the
            // "5G not supported" toast and stops, while 2437 passes.
            if(curwifi_frequency>4900&&curwifi_frequency<5900){
                ToastUtil.show("暂不支持5G网络");
                return;
            }
        }

            // Reuses an instance already on the back stack instead of creating a second one.
            LechangeAddTip2Fragment f=((BaseSupportActivity)_mActivity).findFragment(LechangeAddTip2Fragment.class);
            if(f==null){
                f=new LechangeAddTip2Fragment();
            }

            // Copying the received arguments carries every key this fragment was given forward,
            // next to the three added here.
            Bundle bundle=new Bundle(getArguments());
        String ssid = wifiInfo.getSSID();
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        bundle.putString("ssid",ssid);
            bundle.putString("bssid",wifiInfo.getBSSID());
            // This is an empty string when the no-password box is checked, since that box clears
            // the field.
            bundle.putString("password",et_password.getText().toString());
            f.setArguments(bundle);

            // launch mode 2: single task
            start(f,2);
        }

    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_wifi_set;
    }
}

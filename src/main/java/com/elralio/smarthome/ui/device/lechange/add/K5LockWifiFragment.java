/*
 * Lets the user pick a home network and enter its password, then opens the waiting page. A
 * scan-results broadcast receiver, registered in initData and unregistered in onDestroy, feeds
 * updateWifiList. That method rebuilds the popup's list and makes the first network the pick while
 * none is chosen. A choice from the popup, the password text and the no-password box each call
 * updateBtnNext, which keeps the button's look in step with what has been entered. On next, a copy
 * of this page's arguments plus the network and password goes to the waiting page.
 */
package com.elralio.smarthome.ui.device.lechange.add;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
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

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.PopupWindowCompat;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.WifiSearchPop;
import com.elralio.smarthome.ui.device.lechange.data.LechangeWifiBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi step of the K5 lock's AP mode. The phone is on the lock's hotspot, so the home network is
 * picked from the networks the phone's last scan found (2.4 GHz only), and its password typed.
 * The arguments (deviceId, securityCode) go on to K5LockAddWaitingFragment with ssid, bssid and
 * password added.
 */
public class K5LockWifiFragment extends BaseSupportFragment {
    private TitleView titleView;
    private View item_wifi_ssid;
    private TextView tv_wifi_ssid;
    private EditText et_password;
    private AppCompatCheckBox checkbox_eye;
    private AppCompatCheckBox checkbox_no_password;
    private TextView btn_next;
    private ButtonSkinWrapper buttonSkinWrapper;

    /**
     * Popup listing the scanned networks; picking one sets wifiBean.
     */
    private WifiSearchPop<LechangeWifiBean> wifiSearchPop;
    /**
     * The picked network; null until the first scan result or a pick from the popup.
     */
    private LechangeWifiBean wifiBean;

    /**
     * Tracks registration so that onDestroy only unregisters a receiver that was registered.
     */
    private boolean mReceiverRegistered = false;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each new set of scan results rebuilds the list.
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                updateWifiList();
            }
        }
    };

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_orvibo_cube_add_wifi_set;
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
        // Every edit re-evaluates the next button.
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
                // Checked shows the password as plain text; unchecked masks it.
                if (isChecked) {
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Puts the cursor back at the end after the transformation changes.
                et_password.setSelection(et_password.getText().length());
            }
        });
        checkbox_no_password = rootView.findViewById(R.id.checkbox_no_password);
        checkbox_no_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Clears and locks the field, so an empty password is passed on for an open
                    // network.
                    et_password.setText("");
                    et_password.setEnabled(false);
                } else {
                    et_password.setEnabled(true);
                }
                updateBtnNext();
            }
        });
        tv_wifi_ssid = rootView.findViewById(R.id.tv_wifi_ssid);
        item_wifi_ssid = rootView.findViewById(R.id.item_wifi_ssid);
        item_wifi_ssid.setOnClickListener(this);
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        buttonSkinWrapper = new ButtonSkinWrapper(btn_next);
        // Sets the button's first look while no network is picked yet.
        updateBtnNext();

        // A choice from the popup replaces any earlier pick, including the one made from the first
        // scan.
        wifiSearchPop = new WifiSearchPop<>(_mActivity, new WifiSearchPop.OnItemSelectedListener<LechangeWifiBean>() {
            @Override
            public void onItemSelected(LechangeWifiBean data) {
                wifiBean = data;
                tv_wifi_ssid.setText(wifiBean.getSSID());
                updateBtnNext();
            }
        });
    }

    private void updateBtnNext() {
        // A network must be picked, and a password typed or "no password" checked.
        buttonSkinWrapper.setActive(wifiBean != null
                && (et_password.getText().length() > 0 || checkbox_no_password.isChecked()));
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The networks of the last scan are shown at once; a new scan's results replace them.
        updateWifiList();
        // Registered after the first list is built, so later scans update it.
        _mActivity.registerReceiver(mReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mReceiverRegistered = true;
        WifiManager wifiManager = (WifiManager) _mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Asks for a new scan; its results arrive through the receiver.
        wifiManager.startScan();
    }

    /**
     * The 2.4 GHz networks with a name, each name once. The first is picked when none is yet.
     */
    private void updateWifiList() {
        WifiManager wifiManager = (WifiManager) _mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Returns the results of the system's last scan, so a list can be shown before the new
        // scan ends.
        List<ScanResult> scanResults = wifiManager.getScanResults();
        ArrayList<LechangeWifiBean> data = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                // Networks without a name and repeated names are skipped; the first result with a
                // given name keeps its BSSID.
                if (TextUtils.isEmpty(scanResult.SSID) || names.contains(scanResult.SSID)) {
                    continue;
                }
                // Frequencies are in MHz: 2.4 GHz channels lie near 2412 to 2484 and are kept,
                // while for example 5180, a 5 GHz channel, is skipped.
                if (scanResult.frequency > 4900) {
                    continue;
                }
                names.add(scanResult.SSID);
                LechangeWifiBean bean = new LechangeWifiBean();
                bean.ssid = scanResult.SSID;
                bean.bssid = scanResult.BSSID;
                data.add(bean);
            }
        }
        // The popup always gets the whole new list, even an empty one.
        wifiSearchPop.setData(data);
        // A pick already made is kept across rescans, even if that network no longer shows up.
        if (wifiBean == null && data.size() > 0) {
            wifiBean = data.get(0);
            tv_wifi_ssid.setText(wifiBean.getSSID());
            updateBtnNext();
        }
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        // Hides the popup when the page goes out of view, so it does not stay over the next page.
        if (wifiSearchPop != null && wifiSearchPop.isShowing()) {
            wifiSearchPop.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        if (mReceiverRegistered) {
            _mActivity.unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onClickView(View v) {
        if (v == item_wifi_ssid) {
            PopupWindowCompat.showAsDropDown(wifiSearchPop, item_wifi_ssid, 0, 0);
        } else if (v == btn_next) {
            hideSoftKeyboard(v);
            // Only the picked network is checked here, not the password.
            if (wifiBean == null) {
                return;
            }
            // Reuses a waiting page the activity already holds, so SINGLETASK does not stack a
            // second one.
            K5LockAddWaitingFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(K5LockAddWaitingFragment.class);
            if (fragment == null) {
                fragment = new K5LockAddWaitingFragment();
            }
            // Copies this page's arguments, so deviceId and securityCode go on alongside the new
            // keys.
            Bundle bundle = new Bundle(getArguments());
            bundle.putString("ssid", wifiBean.getSSID());
            bundle.putString("bssid", wifiBean.getBSSID());
            // This is an empty string when "no password" is checked.
            bundle.putString("password", et_password.getText().toString());
            fragment.setArguments(bundle);
            start(fragment, SINGLETASK);
        }
    }
}

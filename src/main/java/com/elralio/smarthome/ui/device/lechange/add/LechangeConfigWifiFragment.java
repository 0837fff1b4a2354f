/*
 * Lets the user pick a Wi-Fi network from those the camera device itself reports, enter its
 * password, and pass both on to LechangeConfigWaitingFragment. initData reads the deviceId
 * argument, shows a loading dialog and asks Business.getWifiStatus for the device's nearby
 * networks. The reply handler turns the result into LechangeWifiBean objects, preselects the first
 * and fills the drop-down WifiSearchPop. Picking an entry in the pop replaces wifiBean and the
 * shown name, and the next button forwards ssid, bssid and password from wifiBean.
 */
package com.elralio.smarthome.ui.device.lechange.add;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.lechange.opensdk.api.bean.WifiAround;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.PopupWindowCompat;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.WifiSearchPop;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.lechange.data.LechangeWifiBean;
import com.calvarex.lechange.business.Business;

import java.util.ArrayList;

public class LechangeConfigWifiFragment extends BaseSupportFragment {
    private TitleView titleView;
    private AppCompatCheckBox checkbox_no_password;
    private EditText et_password;
    private AppCompatCheckBox checkbox_eye;
    private TextView tv_wifi_ssid;
    private View item_wifi_ssid;
    private TextView btn_next;
    private ButtonSkinWrapper buttonSkinWrapper;

    /**
     * Drop-down list of the device's networks. It is filled once by the reply in initData and
     * shown under item_wifi_ssid.
     */
    private WifiSearchPop<LechangeWifiBean> wifiSearchPop;
    /**
     * The current choice. It stays null until the reply holds at least one network, and
     * onClickView forwards nothing while it is null.
     */
    private LechangeWifiBean wifiBean;
    private String deviceId;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Key that ties the loading dialog shown in initData to its dismissal in the reply handler.
     */
    private static final String GET_DATA = "get_data";

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_orvibo_cube_add_wifi_set;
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
                if (isChecked) {
                    // Ticking no-password empties and disables the field, so an empty password is
                    // forwarded.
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
        updateBtnNext();

        wifiSearchPop = new WifiSearchPop<>(_mActivity, new WifiSearchPop.OnItemSelectedListener<LechangeWifiBean>(){
            @Override
            public void onItemSelected(LechangeWifiBean data) {
                wifiBean = data;
                // Only the shown name changes here. The button state is recomputed by the password
                // and checkbox listeners.
                tv_wifi_ssid.setText(wifiBean.getSSID());
            }
        });
    }

    private void updateBtnNext() {
        // Requires a shown SSID and either a typed password or no-password ticked. For example, a
        // shown SSID with an empty field and the box unticked stays inactive.
        buttonSkinWrapper.setActive(tv_wifi_ssid.getText().length() > 0 && (et_password.getText().length() > 0 || checkbox_no_password.isChecked()));
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceId = bundle.getString("deviceId");
        }

        DialogUtil.showLoadingDialog(_mActivity, GET_DATA, 0L);
        // A message what of 0 counts as success, and obj is read as a Business.RetObject whose
        // resp is a WifiAround.Response. Any other value only shows a failure toast.
        Business.getInstance().getWifiStatus(deviceId, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Business.RetObject retObject = (Business.RetObject) msg.obj;
                    WifiAround.Response wifiAroundResp = (WifiAround.Response) retObject.resp;
                    ArrayList<LechangeWifiBean> data = new ArrayList<>();
                    WifiAround.ResponseData responseData = wifiAroundResp.data;
                    // Only the ssid and bssid of each reported network are kept.
                    for (WifiAround.ResponseData.WLanElement wLanElement : responseData.wLan) {
                        LechangeWifiBean bean = new LechangeWifiBean();
                        bean.ssid = wLanElement.ssid;
                        bean.bssid = wLanElement.bssid;
                        data.add(bean);
                    }

                    // An empty list leaves wifiBean null, the text empty and the pop unfilled, so
                    // the button stays inactive and a click forwards nothing.
                    if (data.size() > 0) {
                        wifiBean = data.get(0);
                        tv_wifi_ssid.setText(wifiBean.getSSID());
                        wifiSearchPop.setData(data);
                        updateBtnNext();
                    }

                } else {
                    ToastUtil.show("获取Wifi列表失败");
                }

                // Runs after either outcome, so the loading dialog closes whether the request
                // succeeded or failed.
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
            }
        });
    }

    @Override
    public void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        // Closes the drop-down when this screen is covered or left, so it does not stay on top of
        // the next one.
        if (wifiSearchPop != null && wifiSearchPop.isShowing()) {
            wifiSearchPop.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClickView(View v) {
        if (v == item_wifi_ssid) {
            // The pop is anchored directly below the SSID row, with no offset.
            PopupWindowCompat.showAsDropDown(wifiSearchPop, item_wifi_ssid, 0, 0);
        } else if (v == btn_next) {
            hideSoftKeyboard(v);
            if (wifiBean != null) {
                LechangeConfigWaitingFragment next= ((BaseSupportActivity) _mActivity).findFragment(LechangeConfigWaitingFragment.class);
                if (next == null) {
                    next = new LechangeConfigWaitingFragment();
                }
                // Copies the incoming arguments, deviceId included, and adds the chosen network
                // and password. A waiting fragment already in the activity is reused when present.
                Bundle newBundle = new Bundle(getArguments());
                newBundle.putString("ssid", wifiBean.getSSID());
                newBundle.putString("bssid", wifiBean.getBSSID());
                newBundle.putString("password", et_password.getText().toString());
                next.setArguments(newBundle);
                start(next, SINGLETASK);
            }
        }
    }

}

/*
 * Sends the Wi-Fi settings to a device and then replaces itself with a result screen. initData
 * reads the SSID, BSSID, password and device id from the arguments, initialises the Business
 * singleton and logs in with the current account ID. Each Business call reports back through a
 * Handler message. A login code of 0 stores the token and runs configWifi, code 1 runs an SMS
 * check and then logs in again, and any other code shows the message and opens the failure screen.
 * Both outcomes open ElralioWifiAddResultFragment with an isSuccess flag through startWithPop.
 */
package com.elralio.smarthome.ui.device.lechange.add;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddResultFragment;
import com.calvarex.lechange.business.Business;

public class LechangeConfigWaitingFragment extends BaseSupportFragment {
    private TitleView titleView;
    private boolean isWifiConfig;
    private String type;

    private String deviceId;
    private String ssidText;
    private String bssidText;
    private String passwordText;

    /**
     * A main-looper handler. onDestroy drops anything still posted to it.
     */
    private Handler handler=new Handler(Looper.getMainLooper());

    private static final int CONFIG_WIFI_TIMEOUT_TIME=1000*60*2;
    private static final int CONFIG_SEARCH_DEVICE_TIME = 1000 * 60 * 2;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_waiting;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.connect_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        type = _mActivity.getIntent().getStringExtra("type");

        Bundle bundle = this.getArguments();
        if(bundle!=null){
            deviceId=bundle.getString("deviceId");
            // These default to empty strings, so missing keys reach connectWifi as "" rather than
            // null. deviceId has no default and may be null.
            ssidText=bundle.getString("ssid","");
            bssidText=bundle.getString("bssid","");
            passwordText=bundle.getString("password","");
        }

        // Initialisation comes before userLogin, which calls Business right after.
        Business.getInstance().init(Business.APP_ID, Business.APP_SECRET, Business.HOST);
        userLogin();

    }

    private void userLogin() {
        String member_id = Preference.getPreferences().getCurrentAccountID();
        // Handler() binds to the looper of the thread that calls userLogin, so replies are handled
        // on that thread.
        Business.getInstance().userlogin(member_id, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    String token = (String) msg.obj;
                    Business.getInstance().setToken(token);
                    configWifi();
                } else if (1 == msg.what) {
                    // After a successful check, login is retried. Each further code 1 repeats the
                    // check-then-login round.
                    bindPhoneNumber();
                } else {
                    ToastUtil.show((String) msg.obj);
                    toFailedFragment();
                }
            }
        });
    }

    private void bindPhoneNumber(){
        String member_id = Preference.getPreferences().getCurrentAccountID();
        Business.getInstance().checkUserSms(member_id, member_id, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    userLogin();
                } else {
                    ToastUtil.show((String) msg.obj);
                    toFailedFragment();
                }
            }
        });
    }

    private void configWifi(){

        Business.getInstance().connectWifi(Business.getInstance().getToken(), bssidText,ssidText,passwordText,deviceId, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The reply object is read before the code is checked, because the failure branch
                // logs its message.
                Business.RetObject ret_msg = (Business.RetObject) msg.obj;
                if (msg.what == 0) {
                    toSuccessFragment();
                } else if(msg.what == 2 && TextUtils.equals(ret_msg.apiRetCode,"OP1001")){
                    toSuccessFragment();
                } else {
                    WLog.d(TAG, ret_msg.mMsg);
                    toFailedFragment();
                }
            }
        });

    }

    private void toSuccessFragment(){
        // A reply that comes after the user has left this screen opens no result from it.
        if(!isAdded()){
            return;
        }

        ElralioWifiAddResultFragment f=((BaseSupportActivity)_mActivity).findFragment(ElralioWifiAddResultFragment.class);
        if(f==null){
            f=new ElralioWifiAddResultFragment();
        }

        Bundle bundle=new Bundle();
        bundle.putBoolean("isSuccess",true);
        f.setArguments(bundle);

        // startWithPop removes this waiting screen, so going back from the result skips it.
        startWithPop(f);
    }

    private void toFailedFragment(){
        // The same late-reply guard as in toSuccessFragment.
        if(!isAdded()){
            return;
        }
        ElralioWifiAddResultFragment f=((BaseSupportActivity)_mActivity).findFragment(ElralioWifiAddResultFragment.class);
        if(f==null){
            f=new ElralioWifiAddResultFragment();
        }

        Bundle bundle=new Bundle();
        bundle.putBoolean("isSuccess",false);
        f.setArguments(bundle);

        startWithPop(f);
    }

    @Override
    public void onDestroy() {
        // Clears only work posted to this fragment's own handler field.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

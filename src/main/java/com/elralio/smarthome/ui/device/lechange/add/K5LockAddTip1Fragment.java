/*
 * Shows the steps for putting a lock into AP mode, reads the lock's serial and security code from
 * a QR scan, and chooses the next screen. A scan result is parsed into deviceId and securityCode,
 * which are then checked against the app platform's bind record. Pressing next logs in to the
 * Business service. In Wi-Fi mode that leads straight to the AP Wi-Fi fragment; otherwise it first
 * checks the Lechange bind status. Business must be initialised before any of its calls, which
 * initData does first. isBinding and hasToFailedFragment stop repeated binds and repeated failure
 * screens.
 */
package com.elralio.smarthome.ui.device.lechange.add;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lechange.opensdk.api.bean.CheckDeviceBindOrNot;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.api.bean.CheckBindBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.zxing.QRCodeActivity;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddResultFragment;
import com.calvarex.lechange.business.Business;

public class K5LockAddTip1Fragment extends BaseSupportFragment {
    /**
     * Tag for the loading dialog, so each callback can dismiss the same dialog it was shown under.
     */
    private static final String GET_DATA = "get_data";
    /**
     * Request code that onActivityResult matches to recognise the scanner's reply.
     */
    private static final int REQUEST_QR = 2;

    private TitleView titleView;
    private TextView tv_step;
    private ImageView iv_tip;
    private TextView btn_next;

    /**
     * Comes from the fragment arguments or, after a scan, from the SN field; securityCode is only
     * ever set by a scan.
     */
    private String deviceId;
    private String securityCode;
    private String type;
    /**
     * True means the device already exists and only its Wi-Fi is being set, so both the scan and
     * the bind check are skipped.
     */
    private boolean isWifiConfig;
    /**
     * True while a DeviceApiUnit bind is in flight; both callbacks reset it.
     */
    private boolean isBinding = false;
    /**
     * Set once and never cleared, so a fragment instance opens the failure screen at most once.
     */
    private boolean hasToFailedFragment = false;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlzigbee_add_tip1;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Runs before any other Business call; userLogin, checkUserSms and checkBindOrNot all
        // depend on it.
        Business.getInstance().init(Business.APP_ID, Business.APP_SECRET, Business.HOST);
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceId = bundle.getString("deviceId");
        }
        // Read from the activity intent rather than the arguments, so every fragment in the
        // activity sees the same mode.
        isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        if (isWifiConfig) {
            titleView.title(getString(R.string.wifi_setting));
        }
        type = _mActivity.getIntent().getStringExtra("type");
        tv_step.setText("1、打开电池盖\n" +
                "2、点击登记按键进入登记模式\n" +
                "3、根据语音提示输入管理员密码\n" +
                "4、点击数字4后进入AP配置模式"
        );
        iv_tip.setImageResource(R.mipmap.image_device_add_lc_dh_1);

        // In add mode the scanner opens at once; in Wi-Fi mode deviceId comes from the arguments.
        if (!isWifiConfig) {
            //扫描
            startScanDeviceId();
        }
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_device))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                    }
                });
        tv_step = rootView.findViewById(R.id.tv_step);
        iv_tip = rootView.findViewById(R.id.iv_tip);
        btn_next = rootView.findViewById(R.id.btn_next);
        // The fragment itself is the listener, so the click is routed to onClickView.
        btn_next.setOnClickListener(this);
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            // An empty deviceId, from no scan yet or an unparsable code, reopens the scanner
            // instead of logging in.
            if (TextUtils.isEmpty(deviceId)) {
                startScanDeviceId();
            } else {
                userLogin();
            }
        }
    }

    private void startScanDeviceId() {
        Intent intent = new Intent(_mActivity, QRCodeActivity.class);
        startActivityForResult(intent, REQUEST_QR);
    }

    /**
     * Asks the platform whether devId is bound. Only the bound case, uid set and flag 1, opens a
     * dialog: the user's own binding closes the activity, and someone else's binding shows a
     * masked phone number. Any other result only dismisses the loading dialog and leaves the user
     * here to press next.
     */
    private void checkDeviceBindStatus(final String devId) {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().checkDeviceBindInfo(devId, new CommonApiListener<CheckBindBean>() {
            @Override
            public void onSuccess(CheckBindBean checkBindBean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                if (!TextUtils.isEmpty(checkBindBean.uid) && checkBindBean.flag == 1) {//如果该设备已被绑定
                    if (Preference.getPreferences().getUserID().equals(checkBindBean.uid)) {
                        DialogUtil.showNoticeDialog(_mActivity, null, getString(R.string.you_have_bind_the_device), getString(R.string.i_know), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                _mActivity.finish();
                            }
                        });
                    } else {
                        CommonDialog _dialog = DialogUtil.getCommonDialog(_mActivity);
                            // The dialog only dismisses itself, so the user stays on this step.
                            _dialog.content(String.format(getString(R.string.device_have_bean_bound_tip2), checkBindBean.getAnonymousPhone())).activeButton(R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    _dialog.dismiss();
                                }
                            }).show();
                    }
                }
            }
            @Override
            public void onFail(int error, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * Reuses a K5LockAddAPFragment already in the stack and gives it new arguments carrying the
     * scanned deviceId and securityCode.
     */
    private void onCheckPass(String deviceId) {//马上去连接WiFi
        K5LockAddAPFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(K5LockAddAPFragment.class);
        if (fragment == null) {
            fragment = new K5LockAddAPFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("securityCode", securityCode);
        fragment.setArguments(bundle);
        start(fragment, BaseSupportFragment.SINGLETASK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel, another request code or null data backs out of this screen, so dismissing the
        // scanner leaves the step.
        if (resultCode == RESULT_OK && requestCode == REQUEST_QR && data != null) {
            String content = data.getStringExtra("content");
            parseCode(content);
        } else {
            ((BaseSupportActivity) _mActivity).onBackPressedSupport();
        }
    }

    /**
     * The QR payload is brace-wrapped key:value pairs without quotes, and quotes are added around
     * every key and value. For example, {SN:AB12,SC:X9} becomes {"SN":"AB12","SC":"X9"}. A value
     * that contains a colon or comma is split wrongly.
     */
    private void parseCode(String content) {
        if (content != null) {
            try {
                String jsonStr = content.replaceAll("[{]", "{\"").replaceAll("[}]", "\"}").replaceAll(":", "\":\"").replaceAll(",", "\",\"");
                JSONObject jsonObject = JSON.parseObject(jsonStr);
                deviceId = jsonObject.getString("SN");
                securityCode = jsonObject.getString("SC");
                // Only type CM_DH7 falls back to the default code; other types keep an empty or
                // null securityCode.
                if (TextUtils.isEmpty(securityCode) && "CM_DH7".equals(type)) {
                    securityCode = Business.DEFAULT_SC_CODE;
                }
                // A missing SN or a parse exception falls through to the unrecognised-code toast.
                if (deviceId != null) {
                    checkDeviceBindStatus(deviceId);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ToastUtil.show("二维码无法识别");
    }

    /**
     * Runs when login reports what == 1. It passes the current account id as both arguments. Reply
     * 0 retries userLogin; any other reply shows msg.obj as text.
     */
    private void bindPhoneNumber() {
        String ACCOUNT_MANAGEMENT = Preference.getPreferences().getCurrentAccountID();
        Business.getInstance().checkUserSms(ACCOUNT_MANAGEMENT, ACCOUNT_MANAGEMENT, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    userLogin();
                } else {
                    ToastUtil.show((String) msg.obj);
                }
            }
        });
    }

    /**
     * Logs in with the current account id. Reply 0 carries the token, which is stored in Business;
     * reply 1 goes to bindPhoneNumber, which calls back here on success; any other reply shows its
     * message.
     */
    private void userLogin() {
        String mobile = Preference.getPreferences().getCurrentAccountID();
        Business.getInstance().userlogin(mobile, new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    String token = (String) msg.obj;
                    Business.getInstance().setToken(token);
                    // Wi-Fi mode goes straight to AP setup with no bind check.
                    if (isWifiConfig) {
                        onCheckPass(deviceId);
                    } else {
                        checkOnBindAndRemind();
                    }
                } else if (1 == msg.what) {
                    bindPhoneNumber();
                } else {
                    ToastUtil.show((String) msg.obj);
                }
            }
        });
    }

    //检查设备是否被绑定
    public void checkOnBindAndRemind() {
        Business.getInstance().checkBindOrNot(deviceId, new Handler() {
            public void handleMessage(Message message) {
                super.handleMessage(message);
                Business.RetObject retObject = (Business.RetObject) message.obj;
                // retObject.resp is cast to the bind response only on reply 0; any other reply
                // shows retObject.mMsg.
                if (0 == message.what) {
                    CheckDeviceBindOrNot.Response resp = (CheckDeviceBindOrNot.Response) retObject.resp;
                    // Unbound leads to AP setup. If the device is bound to this account, add mode
                    // binds it on the platform without Wi-Fi setup. If it is bound to another
                    // account, only a toast is shown.
                    if (!resp.data.isBind) {
                        onCheckPass(deviceId);
                    } else {
                        if (resp.data.isMine) {
                            ToastUtil.show("设备已经被自己绑定");
                            if (isWifiConfig) {
                                onCheckPass(deviceId);
                            } else {
                                bindDevice(deviceId);
                            }

                        } else {
                            ToastUtil.show("设备已经被别的账号绑定");
                        }
                    }
                } else {
                    ToastUtil.show(retObject.mMsg);
                }
            }
        });
    }

    private void bindDevice(final String deviceId) {
        // Calls made while a bind is pending are dropped.
        if (isBinding) {
            return;
        }
        isBinding = true;
        DeviceApiUnit.getInstance().bindDevice(deviceId, type, new CommonApiListener() {
            @Override
            public void onSuccess(Object o) {
                // Navigation happens first; the device cache and alarm records are refreshed
                // afterwards.
                toSuccessFragment();
                isBinding = false;
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }

            @Override
            public void onFail(int error, String msg) {
                isBinding = false;
                ToastUtil.show(msg);
                toFailedFragment();
            }
        });
    }

    private void toSuccessFragment() {
        ElralioWifiAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ElralioWifiAddResultFragment.class);
        if (fragment == null) {
            fragment = new ElralioWifiAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", true);
        fragment.setArguments(bundle);
        // startWithPop replaces this fragment, so back does not return to this step.
        startWithPop(fragment);
    }

    private void toFailedFragment() {
        // A second failure after the first opens nothing.
        if (hasToFailedFragment) {
            return;
        }
        hasToFailedFragment = true;
        ElralioWifiAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ElralioWifiAddResultFragment.class);
        if (fragment == null) {
            fragment = new ElralioWifiAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", false);
        fragment.setArguments(bundle);
        startWithPop(fragment);
    }
}

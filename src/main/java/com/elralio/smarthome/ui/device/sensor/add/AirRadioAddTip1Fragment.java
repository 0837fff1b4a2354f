/*
 * Resolves a device id before moving on to the Wi-Fi page. The id comes from the "deviceId"
 * argument when present, otherwise from a QR scan whose result goes through a cloud bind check.
 * deviceId is the shared state, and a scan sets it only once the check lets the flow go on. An
 * unreadable or rejected scan therefore leaves it empty, and the next tap on the button scans
 * again. toWifiFragment is the single way forward and always hands deviceId to the Wi-Fi page as
 * its argument.
 */
package com.elralio.smarthome.ui.device.sensor.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.CheckBindBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.zxing.QRCodeActivity;

/**
 * 添加空气电台的第一步：提示设备进入配网模式。下一步扫描设备二维码得到设备id（参数已带"deviceId"时，
 * 如从设备更多页重新配网，则不再扫码），检查绑定状态后进入WiFi设置。
 */
public class AirRadioAddTip1Fragment extends BaseSupportFragment {
    private static final String GET_DATA = "get_data";
    /**
     * Request code that onActivityResult checks to recognise the scan's result.
     */
    private static final int REQUEST_QR = 2;

    private TitleView titleView;
    private TextView tv_step;
    private ImageView iv_tip;
    private TextView btn_next;

    private String deviceId;
    private boolean isWifiConfig;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlzigbee_add_tip1;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        // The back arrow goes through the activity's onBackPressedSupport, the same path as the
        // system back key.
        titleView.title(getString(R.string.add_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            }
        });
        tv_step = rootView.findViewById(R.id.tv_step);
        iv_tip = rootView.findViewById(R.id.iv_tip);
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceId = bundle.getString("deviceId");
            // Absent arguments leave isWifiConfig false, so the page keeps the add-device title.
            isWifiConfig = bundle.getBoolean("isWifiConfig", false);
        }
        if (isWifiConfig) {
            titleView.title(getString(R.string.wifi_setting));
        }
        tv_step.setText(R.string.add_device_tip_air_radio);
        iv_tip.setImageResource(R.mipmap.image_device_add_wifi);
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            // With an id already known, the scan and the bind check are skipped entirely.
            if (TextUtils.isEmpty(deviceId)) {
                startActivityForResult(new Intent(_mActivity, QRCodeActivity.class), REQUEST_QR);
            } else {
                toWifiFragment();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan leaves the user on this page to try again.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_QR && data != null) {
            // The scanned text itself becomes the device id sent to the bind check.
            String content = data.getStringExtra("content");
            if (TextUtils.isEmpty(content)) {
                ToastUtil.show("二维码无法识别");
                return;
            }
            checkDeviceBindStatus(content);
        }
    }

    private void checkDeviceBindStatus(final String scannedId) {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().checkDeviceBindInfo(scannedId, new CommonApiListener<CheckBindBean>() {
            @Override
            public void onSuccess(CheckBindBean bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // The device counts as bound only with a non-empty uid and flag 1; any other
                // answer goes straight on with the scanned id.
                if (!TextUtils.isEmpty(bean.uid) && bean.flag == 1) {
                    // Bound to the current user: the notice's button finishes the activity,
                    // closing the whole add flow instead of returning to this page.
                    if (Preference.getPreferences().getUserID().equals(bean.uid)) {
                        DialogUtil.showNoticeDialog(_mActivity, null, getString(R.string.you_have_bind_the_device),
                                getString(R.string.i_know), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        _mActivity.finish();
                                    }
                                });
                    } else {
                        final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                        // Bound to another account: the message shows the phone from
                        // getAnonymousPhone. Continuing adopts the scanned id, and cancel keeps
                        // deviceId as it was.
                        dialog.content(String.format(getString(R.string.device_have_bean_bound), bean.getAnonymousPhone()))
                                .negativeButton(R.string.continue_add, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        deviceId = scannedId;
                                        toWifiFragment();
                                    }
                                })
                                .activeButton(R.string.cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                } else {
                    deviceId = scannedId;
                    toWifiFragment();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // On failure deviceId is left unchanged, so the user can scan again.
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * The Wi-Fi page takes the phone's network and password; its waiting page sends them to the
     * device, and the result page binds it once the user saw the Wi-Fi sign on its screen.
     */
    private void toWifiFragment() {
        // A Wi-Fi page already in the activity is reused instead of making a second one, and
        // SINGLETASK keeps one instance on the stack.
        AirRadioAddWifiFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(AirRadioAddWifiFragment.class);
        if (fragment == null) {
            fragment = new AirRadioAddWifiFragment();
        }
        // A fresh bundle replaces any earlier arguments, so the Wi-Fi page receives only deviceId.
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        fragment.setArguments(bundle);
        start(fragment, SINGLETASK);
    }
}

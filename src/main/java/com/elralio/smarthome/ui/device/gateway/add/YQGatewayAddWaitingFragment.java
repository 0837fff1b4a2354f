/*
 * Binds a device to the user's account from a scanned QR code. initData opens the scanner, and
 * onActivityResult passes the text to parseCode, which makes sure the id starts with "BC34". The
 * bind status is then checked on the server, the user may be asked to confirm, and bindDevice
 * runs, retrying one failure code after a delay. The fragment ends by replacing itself with
 * NBIOTAddResultFragment showing success or failure; a cancelled scan or a failed query backs out
 * of the flow.
 */
package com.elralio.smarthome.ui.device.gateway.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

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
import com.elralio.smarthome.ui.device.adddevice.nb_iot.NBIOTAddResultFragment;

public class YQGatewayAddWaitingFragment extends BaseSupportFragment {

    private static final String GET_DATA = "get_data";
    private static final int REQUEST_QR = 2;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Retry budget for failure code 50115: after the first call up to 8 more run, 5 s apart, so at
     * most 9 calls in about 40 s.
     */
    private int bindRetryCount = 8;
    /**
     * Stops a second bind call from starting while one is in flight; both callbacks clear it, and
     * a retry clears it before posting.
     */
    private boolean isBinding = false;

    private TitleView titleView;

    private boolean isWifiConfig;
    /**
     * type comes from the activity intent and is sent with the bind request; deviceId holds the
     * normalised scan result.
     */
    private String type, deviceId;

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.connect_device))
                .enableBack(this);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_waiting;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return this.titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Read from the hosting activity's intent, not from fragment arguments.
        isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        type = _mActivity.getIntent().getStringExtra("type");
        // The scanner opens as soon as data is set up; everything else continues from
        // onActivityResult.
        startScanDeviceId();
    }

    @Override
    public void onClickView(View v) {

    }

    private void startScanDeviceId(){
        Intent tt = new Intent(_mActivity, QRCodeActivity.class);
        // Started through the fragment so the result comes back to this fragment's
        // onActivityResult with REQUEST_QR.
        startActivityForResult(tt, REQUEST_QR);
    }

    private void checkDeviceBindStatus(final String deviceId){
        // The loading dialog is tagged GET_DATA, and both callbacks dismiss it by the same tag.
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().checkDeviceBindInfo(deviceId, new CommonApiListener<CheckBindBean>() {
            @Override
            public void onSuccess(CheckBindBean bindBean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // The device counts as already bound only when a uid is present and flag is 1; any
                // other response binds straight away.
                if(!TextUtils.isEmpty(bindBean.uid) && bindBean.flag == 1){
                    // Bound to this same user: a notice is shown and the flow backs out. Bound to
                    // another user: the dialog shows that owner's anonymised phone and lets the
                    // user go on anyway.
                    if(Preference.getPreferences().getUserID().equals(bindBean.uid)){
                        DialogUtil.showNoticeDialog(_mActivity, null, getString(R.string.you_have_bind_the_device),
                                getString(R.string.i_know), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                            }
                        });
                    }else {
                        final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                        dialog.content(String.format(getString(R.string.device_have_bean_bound), bindBean.getAnonymousPhone()))
                                .negativeButton(R.string.continue_add, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                bindDevice(deviceId);
                            }
                        })
                                .activeButton(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                            }
                        }).show();
                    }
                }else {
                    bindDevice(deviceId);
                }
            }

            @Override
            public void onFail(int code, String errMsg) {
                // A failed status query ends the flow after showing the server message.
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errMsg);
                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            }
        });
    }

    private void bindDevice(final String deviceId){
        if(isBinding){
            return;
        }
        isBinding = true;
        DeviceApiUnit.getInstance().bindDevice(deviceId, type, new CommonApiListener() {
            @Override
            public void onSuccess(Object result) {
                // The screen changes first, then device and alarm caches are refreshed in the
                // background.
                toSuccessFragment();
                isBinding = false;
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }

            @Override
            public void onFail(int code, String errMsg) {
                isBinding = false;
                // Example: code 50115 with bindRetryCount 8 drops it to 7 and calls again in 5 s.
                // Any other code, or a spent budget, shows the error and opens the failure screen.
                if(code == 50115 && bindRetryCount > 0){
                    bindRetryCount--;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindDevice(deviceId);
                        }
                    }, 5000);
                }else {
                    ToastUtil.show(errMsg);
                    toFailedFragment();
                }

            }
        });
    }

    private void toSuccessFragment() {
        NBIOTAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(NBIOTAddResultFragment.class);
        if (fragment == null) {
            fragment = new NBIOTAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", true);
        fragment.setArguments(bundle);
        // startWithPop removes this fragment, so going back from the result does not reopen the
        // scanner.
        this.startWithPop(fragment);
    }

    private void toFailedFragment() {
        NBIOTAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(NBIOTAddResultFragment.class);
        if (fragment == null) {
            fragment = new NBIOTAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", false);
        fragment.setArguments(bundle);
        this.startWithPop(fragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan, an unexpected request code or empty data all leave the flow.
        if(resultCode != Activity.RESULT_OK || requestCode != REQUEST_QR || data == null){
            ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            return;
        }
        // The scanner returns the decoded text in the "content" extra.
        parseCode(data.getStringExtra("content"));
    }

    private void parseCode(String content){
        if(content != null){
            // Ids already carrying the prefix are kept as they are, and others get it added, e.g.
            // "XYZ123" becomes "BC34XYZ123".
            if(content.startsWith("BC34")){
                deviceId = content;
            }else {
                deviceId = "BC34" + content;
            }
            checkDeviceBindStatus(deviceId);
        }else {
            // With no text to work with, the user is told and the flow backs out.
            ToastUtil.show("二维码无法识别");
            ((BaseSupportActivity)_mActivity).onBackPressedSupport();
        }
    }

    @Override
    public void onDestroy() {
        // Removes any pending bind retry so it cannot run after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}

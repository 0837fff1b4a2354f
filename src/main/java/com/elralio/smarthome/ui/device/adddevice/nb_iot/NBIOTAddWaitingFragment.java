/*
 * Drives the bind step of adding a device. initData reads "type" from the host intent and opens
 * the QR scanner right away. onActivityResult takes the scanned "content" as deviceId and checks
 * its bind status. If the current user already owns the device, or the check fails, the user is
 * sent back. If another user owns it, a dialog offers to continue or cancel. Otherwise bindDevice
 * runs and retries one error code on a delayed main-thread handler. The flow ends on a success or
 * failure screen that replaces this fragment.
 */
package com.elralio.smarthome.ui.device.adddevice.nb_iot;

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
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.zxing.QRCodeActivity;
import com.elralio.smarthome.ui.device.adddevice.gatewaywl.GatewayWLAddSuccessFragment;

public class NBIOTAddWaitingFragment extends BaseSupportFragment {
    /**
     * Tag that pairs the loading dialog shown in checkDeviceBindStatus with its dismissal in both
     * callbacks.
     */
    private final static String GET_DATA = "get_data";
    private TitleView titleView;
    /**
     * Bound to the main looper, so retry callbacks run on the UI thread; onDestroy clears it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private final static int REQUEST_QR = 2;
    private String type;
    private boolean isWifiConfig;
    /**
     * Set from the scan result; toSuccessFragment later reads this field, not a parameter, for the
     * gateway success arguments.
     */
    private String deviceId;

    /**
     * Shared by all retries over the fragment's life and never reset, so there are at most 8
     * retries, that is 9 bind attempts spread over about 40 seconds.
     */
    private int bindRetryCount = 8;
    /**
     * True while a bind request is in flight; it stops a second concurrent request, for example
     * from a dialog tap landing during a pending retry.
     */
    private boolean isBinding = false;

    @Override
    public void initView() {
        titleView = (TitleView) rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.connect_device)).enableBack(_mActivity);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        type = _mActivity.getIntent().getStringExtra("type");
        // Scanning starts as soon as data is initialised, so this screen waits on the scanner's
        // result before any network call.
        startScanDeviceId();
    }

    private void startScanDeviceId(){
        Intent intent = new Intent(_mActivity, QRCodeActivity.class);
        startActivityForResult(intent, REQUEST_QR);
    }

    private void checkDeviceBindStatus(final String deviceId) {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().checkDeviceBindInfo(deviceId, new CommonApiListener<CheckBindBean>() {
            @Override
            public void onSuccess(final CheckBindBean bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // The device counts as bound only when uid is non-empty and flag is 1; any other
                // combination goes straight to binding.
                if(!TextUtils.isEmpty(bean.uid) && bean.flag == 1){//该设备已被绑定
                    // The owner is told apart by comparing the stored user id with the uid
                    // returned by the server.
                    if(Preference.getPreferences().getUserID().equals(bean.uid)){//是该用户
                        DialogUtil.showNoticeDialog(_mActivity,
                                null,
                                getString(R.string.you_have_bind_the_device),
                                getString(R.string.i_know), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                                    }
                                });
                    } else {//非该用户
                        final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                        // The warning shows the owner's anonymised phone. The negative button
                        // carries "continue add" and binds anyway; the active button cancels and
                        // leaves.
                        dialog.content(String.format(getString(R.string.device_have_bean_bound), bean.getAnonymousPhone()))
                                .negativeButton(R.string.continue_add, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        bindDevice(deviceId);//绑定设备
                                    }
                                }).activeButton(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                            }
                        }).show();
                    }
                } else { //该设备未被绑定
                    bindDevice(deviceId);//绑定设备
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // A failed check shows the server message and leaves the flow; there is no retry
                // here.
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            }
        });
    }

    private void bindDevice(final String deviceId){
        // Returns with no callback if a request is already pending.
        if(isBinding){
            return;
        }
        isBinding = true;
        DeviceApiUnit.getInstance().bindDevice(deviceId, type, new CommonApiListener() {
            @Override
            public void onSuccess(Object bean) {
                //绑定成功
                toSuccessFragment();

                isBinding = false;
                //刷新设备列表
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                //刷新推送
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }

            @Override
            public void onFail(int code, String msg) {
                isBinding = false;
                //绑定失败
                if(code == 50115 && bindRetryCount > 0){
                    //再次尝试绑定
                    bindRetryCount--;
                    // Each retry waits 5000 ms. onDestroy removes pending runnables, so no bind
                    // runs after the fragment is gone.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //再次尝试绑定
                            bindDevice(deviceId);
                        }
                    }, 5000);
                } else {
                    ToastUtil.show(msg);
                    toFailedFragment();
                }
            }
        });
    }

    private void toSuccessFragment(){
        // Category 0 leads to the gateway success screen, which takes the scanned deviceId; every
        // other category gets the shared result screen with isSuccess true.
        if(DeviceInfoMap.getCategoryByType(type) == 0){//网关
            GatewayWLAddSuccessFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(GatewayWLAddSuccessFragment.class);
            if(fragment == null){
                fragment = new GatewayWLAddSuccessFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            fragment.setArguments(bundle);
            // startWithPop replaces this waiting fragment, so Back from the result does not return
            // to the scanner step.
            startWithPop(fragment);
        } else {
            NBIOTAddResultFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(NBIOTAddResultFragment.class);
            if(fragment == null){
                fragment = new NBIOTAddResultFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSuccess", true);
            fragment.setArguments(bundle);
            startWithPop(fragment);
        }
    }

    private void toFailedFragment(){
        // Failure always uses the shared result screen, whatever the device category, with
        // isSuccess false.
        NBIOTAddResultFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(NBIOTAddResultFragment.class);
        if(fragment == null){
            fragment = new NBIOTAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", false);
        fragment.setArguments(bundle);
        startWithPop(fragment);
    }


    @Override
    public void onClickView(View v) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other outcome, such as a cancelled scan, a different request code or null data,
        // leaves the flow through the activity's back handling.
        if(resultCode == Activity.RESULT_OK &&
                requestCode == REQUEST_QR &&
                data != null){
            deviceId = data.getStringExtra("content");
            checkDeviceBindStatus(deviceId);
            return;
        }
        ((BaseSupportActivity)_mActivity).onBackPressedSupport();
    }

    @Override
    public void onDestroy() {
        // Drops any pending bind retry before the fragment is torn down.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_waiting;
    }
}

/*
 * Binds a device scanned from a QR code and ends on a result screen. initData reads the intent
 * extras and opens the scanner at once. onActivityResult hands the scanned text to parseCode,
 * which takes deviceSN from it as JSON and checks the device's bind status. Depending on who owns
 * the device, the code either tells the user, asks whether to continue, or binds directly.
 * bindDevice may retry through the main-thread handler. It then replaces this fragment with
 * NBIOTAddResultFragment, flagged as success or failure. Any scan cancel, parse error or check
 * failure leaves through the activity's back handling.
 */
package com.elralio.smarthome.ui.device.music.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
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

/**
 * 等待添加
 *
 */
public class XWMusicAddWaitingFragment extends BaseSupportFragment {
private static final String GET_DATA = "get_data";
/**
 * Request code matched in onActivityResult to recognise the scanner's result.
 */
private static final int REQUEST_QR = 2;
private TitleView titleView;                    // 头部
/**
 * Bound to the main looper so delayed retries run on the UI thread; onDestroy drops any pending
 * retry.
 */
private Handler handler = new Handler(Looper.getMainLooper());
/**
 * Remaining retries for the retried error code. It only counts down and is never reset, so one
 * fragment makes at most nine bind requests.
 */
private int bindRetryCount = 8;
/**
 * Set while a bind request is in flight so a second call, from the dialog or a retry, is ignored
 * until a callback clears it.
 */
private boolean isBinding = false;
private boolean isWifiConfig;
private String type;              // 添加类型
private String deviceId;          // 二维码中扫描到的SN

@Override
public int getLayoutResID() {
    return R.layout.fragment_wozailock_add_waiting;
}

@Override
public void initView() {
    // 初始化头部
    titleView = (TitleView) rootView.findViewById(R.id.title_view);
    titleView.title(getString(R.string.connect_device)).enableBack(this);
}

@Override
protected View getFullscreenPaddingLayout() {
    return titleView;
}

@Override
public void initData(Bundle savedInstanceState) {
    // Both extras come from the hosting activity's intent; isWifiConfig defaults to false when
    // absent, and type may be null.
    isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
    type = _mActivity.getIntent().getStringExtra("type");
    // 直接调用扫码界面
    startScanDeviceId();
}

/**
 * 启动扫描界面
 */
private void startScanDeviceId() {
    Intent intent = new Intent(_mActivity, QRCodeActivity.class);
    // The result comes back through onActivityResult with REQUEST_QR.
    startActivityForResult(intent, REQUEST_QR);
}

@Override
public void onClickView(View v) {

}

/**
 * 检查设备绑定信息
 *
 * @param deviceId 设备号
 */
private void checkDeviceBindStatus(final String deviceId) {
    // The dialog key GET_DATA is the same one both callbacks use to dismiss it.
    DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
    DeviceApiUnit.getInstance().checkDeviceBindInfo(deviceId, new CommonApiListener<CheckBindBean>() {
        @Override
        public void onSuccess(CheckBindBean bean) {
            DialogUtil.dismissDialog(_mActivity, GET_DATA);
            // The device counts as bound only when uid is non-empty and flag is 1; any other
            // answer goes straight to binding.
            if (!TextUtils.isEmpty(bean.uid) && bean.flag == 1) {
                // A match with the logged-in user's ID means the device is already this user's, so
                // the user is told and leaves without binding.
                if (Preference.getPreferences().getUserID().equals(bean.uid)) {    // 自己绑定了
                    DialogUtil.showNoticeDialog(_mActivity, null, getString(R.string.you_have_bind_the_device),
                            getString(R.string.i_know), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                                }
                            });
                } else {                                                    // 别人绑定了
                    final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                    // The message shows the value from getAnonymousPhone. Continue binds anyway,
                    // and cancel leaves the flow.
                    dialog.content(String.format(getString(R.string.device_have_bean_bound), bean.getAnonymousPhone()))
                            .negativeButton(R.string.continue_add, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    bindDevice(deviceId);
                                }
                            }).activeButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                        }
                    }).show();
                }
            } else {
                bindDevice(deviceId);
            }
        }

        @Override
        public void onFail(int code, String msg) {
            DialogUtil.dismissDialog(_mActivity, GET_DATA);
            ToastUtil.show(msg);
            ((BaseSupportActivity) _mActivity).onBackPressedSupport();
        }
    });
}

/**
 * 绑定设备
 *
 * @param deviceId 设备号
 */
private void bindDevice(final String deviceId) {
    // Guard against overlapping bind requests; the flag is cleared in both callbacks before any
    // retry is scheduled.
    if (isBinding) {
        return;
    }
    isBinding = true;
    DeviceApiUnit.getInstance().bindDevice(deviceId, type, new CommonApiListener() {
        @Override
        public void onSuccess(Object bean) {
            // The result screen opens first, then the device cache and alarm records are refreshed
            // so the new device shows up elsewhere.
            toSuccessFragment();
            isBinding = false;
            // 更新设备缓存
            DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
            // 添加设备后请求一次设备消息
            RecordApiUnit.getInstance().getAlarmRecordsForHome();
            RecordApiUnit.getInstance().getAlarmRecordsSimple(null);

        }

        @Override
        public void onFail(int code, String msg) {
            isBinding = false;
            // Only code 50115 is retried, every 5000 ms. With the counter at 8, eight retries
            // follow the first failure. A ninth 50115 then finds the counter at 0 and shows the
            // failure screen, after about 40 seconds of waiting.
            if (code == 50115 && bindRetryCount > 0) {            // 返回50115时每5秒重试一次，次数有限
                bindRetryCount--;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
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

/**
 * 转到添加成功的界面
 */
private void toSuccessFragment() {
    // Reuses a result fragment already in the activity, if there is one, and gives it fresh
    // arguments.
    NBIOTAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(NBIOTAddResultFragment.class);
    if (fragment == null) {
        fragment = new NBIOTAddResultFragment();
    }
    Bundle args = new Bundle();
    args.putBoolean("isSuccess", true);
    fragment.setArguments(args);
    // startWithPop removes this fragment, so back from the result screen skips the waiting screen.
    startWithPop(fragment);
}

/**
 * 转到添加失败的界面
 */
private void toFailedFragment() {
    NBIOTAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(NBIOTAddResultFragment.class);
    if (fragment == null) {
        fragment = new NBIOTAddResultFragment();
    }
    Bundle args = new Bundle();
    // Same target as toSuccessFragment; only the isSuccess flag differs.
    args.putBoolean("isSuccess", false);
    fragment.setArguments(args);
    startWithPop(fragment);
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only an OK result for REQUEST_QR that carries data continues; a cancel or any other result
    // pops back.
    if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_QR && data != null) {            // 扫描结果
        parseCode(data.getStringExtra("content"));
    } else {
        ((BaseSupportActivity)_mActivity).onBackPressedSupport();
    }
}

/**
 * 解析扫码内容
 *
 * @param content 扫码内容
 */
private void parseCode(String content) {
    // Any exception while parsing is caught. Both that case and a missing deviceSN fall through to
    // the toast below and the back navigation.
    try {
        JSONObject jsonObject = JSON.parseObject(content);
        deviceId = jsonObject.getString("deviceSN");
        if (deviceId != null) {
            checkDeviceBindStatus(deviceId);
            return;
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    ToastUtil.show("二维码无法识别");
    ((BaseSupportActivity)_mActivity).onBackPressedSupport();
}

@Override
public void onDestroy() {
    // Drops pending retry runnables so no bind request starts after the fragment is destroyed.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
}
}

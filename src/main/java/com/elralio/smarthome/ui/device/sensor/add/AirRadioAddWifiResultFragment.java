/*
 * Shows the final step of adding a device over WiFi: a tip telling the user which icon to look
 * for, a done button and a retry button. initData reads the mode flag and device type from the
 * host activity's intent and the device id from the fragment arguments. In WiFi-configuration
 * mode, done just closes the activity. Otherwise done binds the device on the server and retries
 * on one specific error code. It then swaps itself for ElralioWifiAddResultFragment, marked as
 * success or failure.
 */
package com.elralio.smarthome.ui.device.sensor.add;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddResultFragment;

public class AirRadioAddWifiResultFragment extends BaseSupportFragment {
    private TitleView titleView;
    private TextView tv_tip;
    private TextView btn_done;
    private TextView btn_retry;
    private boolean isWifiConfig;
    private String deviceId;
    private String type;
    /**
     * Posts delayed bind retries on the main thread; onDestroy clears it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Retries left for error 50115. It is never reset, so the whole fragment gets 8 retries, up to
     * 9 bind calls in all.
     */
    private int bindRetryCount = 8;
    /**
     * Set while a bind request is in flight, so repeated taps on done start no second request.
     */
    private boolean isBinding = false;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_air_radio_add_wifi_result;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.wifi_setting)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _mActivity.finish();
            }
        });
        tv_tip = rootView.findViewById(R.id.tv_tip);
        btn_done = rootView.findViewById(R.id.btn_done);
        btn_done.setOnClickListener(this);
        btn_retry = rootView.findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(this);
        // The image span covers characters 14 to 15 of the tip, the single space after the comma
        // clause, so the icon shows inline in place of that space.
        ImageSpan span = new ImageSpan(_mActivity, R.mipmap.icon_air_radio_add_wifi_tip);
        SpannableString spannableString = new SpannableString("请观察设备显示屏右上角，出现 标志，代表WiFi配置成功");
        spannableString.setSpan(span, 14, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_tip.setText(spannableString);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Both extras come from the activity's intent, not the fragment arguments, so every
        // fragment in this activity sees the same values; a missing flag means the bind path.
        isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        type = _mActivity.getIntent().getStringExtra("type");
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments deviceId stays null, and bindDevice passes it through unchanged.
            deviceId = args.getString("deviceId");
        }
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_done) {
            if (isWifiConfig) {
                _mActivity.finish();
            } else {
                bindDevice(deviceId);
            }
        } else if (view == btn_retry) {
            // Retry returns to the previous fragment on the stack instead of binding again here.
            pop();
        }
    }

    private void bindDevice(final String deviceId) {
        if (isBinding) {
            return;
        }
        isBinding = true;
        DeviceApiUnit.getInstance().bindDevice(deviceId, type, new CommonApiListener() {
            @Override
            public void onSuccess(Object bean) {
                toSuccessFragment();
                // Cleared after navigation is started; the three refresh calls that follow update
                // device and alarm data for the screens behind.
                isBinding = false;
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }

            @Override
            public void onFail(int errCode, String reason) {
                // Cleared before a retry is posted, otherwise the delayed bindDevice call would
                // return at once on the guard.
                isBinding = false;
                // With the count at 8, error 50115 on each try gives retries after 5 s each, 40 s
                // of waiting in total; the ninth such failure shows the reason and goes to the
                // failure screen.
                if (errCode == 50115 && bindRetryCount > 0) {
                    bindRetryCount--;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindDevice(deviceId);
                        }
                    }, 5 * 1000);
                } else {
                    ToastUtil.show(reason);
                    toFailedFragment();
                }
            }
        });
    }

    private void toSuccessFragment() {
        // Reuses a result fragment already on this activity's stack if one exists, so it gets new
        // arguments instead of a second instance being created.
        ElralioWifiAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ElralioWifiAddResultFragment.class);
        if (fragment == null) {
            fragment = new ElralioWifiAddResultFragment();
        }
        Bundle args = new Bundle();
        args.putBoolean("isSuccess", true);
        fragment.setArguments(args);
        // Replaces this fragment with the result screen, which reads isSuccess from its arguments.
        startWithPop(fragment);
    }

    private void toFailedFragment() {
        ElralioWifiAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ElralioWifiAddResultFragment.class);
        if (fragment == null) {
            fragment = new ElralioWifiAddResultFragment();
        }
        Bundle args = new Bundle();
        args.putBoolean("isSuccess", false);
        fragment.setArguments(args);
        startWithPop(fragment);
    }

    @Override
    public void onDestroy() {
        // Cancels any pending bind retry, so none runs after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

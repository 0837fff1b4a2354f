/*
 * Result page of the Wi-Fi flows, set up once in initData from two flags read from different
 * places. "isWifiConfig" comes from the hosting activity's intent and "isSuccess" from this
 * fragment's arguments. Together they pick the title, image, headline, tip and retry visibility.
 * Done and the back arrow finish the activity, and retry steps back through the fragment stack.
 */
package com.elralio.smarthome.ui.device.adddevice.wifiwozai;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;

/**
 * 配网添加设备的结果页，各个WiFi/AP配网流程共用："isSuccess"为true时显示成功，完成后关闭流程；
 * 失败时可返回上一步重试。从设备更多页重新配网（"isWifiConfig"）时显示配网的结果。
 */
public class ElralioWifiAddResultFragment extends BaseSupportFragment {
    private TitleView titleView;
    private ImageView iv_result;
    private TextView tv_result;
    private TextView tv_result_tip;
    private TextView btn_done;
    private TextView btn_retry;

    private boolean isSuccess;
    /**
     * Read from the activity intent, so it stays the same for every page in this activity.
     * ElralioWifiAddTip1Fragment reads a flag of the same name from its own arguments instead.
     */
    private boolean isWifiConfig;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_add_device_result;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _mActivity.finish();
            }
        });
        iv_result = rootView.findViewById(R.id.iv_result);
        tv_result = rootView.findViewById(R.id.tv_result);
        tv_result_tip = rootView.findViewById(R.id.tv_result_tip);
        btn_done = rootView.findViewById(R.id.btn_done);
        btn_done.setOnClickListener(this);
        btn_retry = rootView.findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // A missing extra means false, which gives the add-device wording.
        isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing Bundle or key keeps isSuccess false, which gives the failure layout.
            isSuccess = bundle.getBoolean("isSuccess", false);
        }
        if (isWifiConfig) {
            // Overrides the add-device title set in initView, so initView has to run before
            // initData.
            titleView.title(getString(R.string.wifi_setting));
        }
        if (isSuccess) {
            iv_result.setImageResource(R.mipmap.icon_add_device_success);
            // For example, isWifiConfig=true with isSuccess=true shows the wifi_config_success
            // headline and tip, with retry hidden.
            tv_result.setText(isWifiConfig ? R.string.wifi_config_success : R.string.add_device_success);
            tv_result_tip.setText(isWifiConfig ? R.string.wifi_config_success_tip : R.string.add_device_success_tip);
            btn_retry.setVisibility(View.GONE);
        } else {
            iv_result.setImageResource(R.mipmap.icon_add_device_fail);
            tv_result.setText(isWifiConfig ? R.string.wifi_config_fail : R.string.add_device_fail);
            // The tip uses the Wi-Fi-config string in both modes; only the headline above switches
            // on isWifiConfig.
            tv_result_tip.setText(R.string.wifi_config_fail_tip);
            btn_retry.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_done) {
            _mActivity.finish();
        } else if (v == btn_retry) {
            // The step that led here was replaced by this page, so back returns to the one before.
            ((BaseSupportActivity) _mActivity).onBackPressedSupport();
        }
    }
}

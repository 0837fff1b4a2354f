/*
 * Last page of a gateway add flow, filled once in initData. It always shows the success image and
 * title, and it inserts the gateway id from the arguments into the formatted tip. The title bar's
 * back arrow and the done button both finish the hosting activity, so the user leaves the flow
 * rather than returning to earlier steps.
 */
package com.elralio.smarthome.ui.device.adddevice.gatewaywl;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;

/**
 * 网关添加成功页：显示绑定好的网关id（参数"deviceId"），完成后关闭添加流程
 */
public class GatewayWLAddSuccessFragment extends BaseSupportFragment {
    private TitleView titleView;
    private ImageView iv_result;
    private TextView tv_result;
    private TextView tv_result_tip;
    private TextView btn_done;
    private TextView btn_retry;

    /**
     * Read from the arguments only to be formatted into the tip text.
     */
    private String deviceId;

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
                // Ends the activity itself, not just this fragment, so the earlier pairing steps
                // are closed too.
                _mActivity.finish();
            }
        });
        iv_result = rootView.findViewById(R.id.iv_result);
        tv_result = rootView.findViewById(R.id.tv_result);
        tv_result_tip = rootView.findViewById(R.id.tv_result_tip);
        btn_done = rootView.findViewById(R.id.btn_done);
        btn_done.setOnClickListener(this);
        btn_retry = rootView.findViewById(R.id.btn_retry);
        // The shared result layout includes a retry button, which is hidden here because this page
        // never reports failure.
        btn_retry.setVisibility(View.GONE);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Without arguments, deviceId stays null and is still passed to the format call below.
        if (bundle != null) {
            deviceId = bundle.getString("deviceId");
        }
        iv_result.setImageResource(R.mipmap.icon_add_device_success);
        tv_result.setText(R.string.add_gateway_success);
        tv_result_tip.setText(String.format(getString(R.string.add_gateway_success_tip), deviceId));
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_done) {
            _mActivity.finish();
        }
    }
}

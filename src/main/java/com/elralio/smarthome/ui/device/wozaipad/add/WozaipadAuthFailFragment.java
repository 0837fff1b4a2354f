/*
 * Failure page pushed when QR authorization fails. Retry finishes the host activity with RESULT_OK
 * and an extra type of 2. Cancel finishes it without setting a result, so the caller sees
 * Android's default RESULT_CANCELED.
 */
package com.elralio.smarthome.ui.device.wozaipad.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;

public class WozaipadAuthFailFragment extends BaseSupportFragment {
    private static final String GET_DATA = "GET_DATA";

    private TitleView titleView;

    private TextView btn_retry;
    private TextView btn_cancel;

    private String qrCode;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozaipad_auth_fail;
    }

    @Override
    public void initView() {
        // The back arrow goes to the host's back handling instead of finishing the activity
        // directly.
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.auth_login))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                    }
                });

        btn_retry = rootView.findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(this);
        btn_cancel = rootView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            qrCode = bundle.getString("qrCode");
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_retry) {
            Intent intent = new Intent();
            // Type 2 marks a retry request, distinct from type 1, which WozaipadAuthFragment sets
            // after a successful login.
            intent.putExtra("type", 2);
            _mActivity.setResult(Activity.RESULT_OK, intent);
            _mActivity.finish();
        } else if (v == btn_cancel) {
            _mActivity.finish();
        }
    }
}

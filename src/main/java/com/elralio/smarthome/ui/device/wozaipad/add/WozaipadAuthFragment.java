/*
 * Confirmation page for logging in with a scanned QR code. Next shows a loading dialog and sends
 * qrCode to authLoginByQRCode. On success it dismisses the dialog, shows a toast, starts a network
 * refresh of the device cache, and finishes the host with RESULT_OK and type 1. On failure it
 * dismisses the dialog and pushes WozaipadAuthFailFragment. Later finishes the host without
 * setting a result.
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
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.WozaipadApiUnit;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

public class WozaipadAuthFragment extends BaseSupportFragment {
    /**
     * Tag shared by show and dismiss, so both callbacks close the same loading dialog.
     */
    private static final String GET_DATA = "GET_DATA";

    private TitleView titleView;

    private TextView btn_next;
    private TextView btn_later;

    /**
     * Scanned code taken from the arguments; it stays null if the bundle or the key is absent.
     */
    private String qrCode;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozaipad_auth;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.auth_login))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                    }
                });

        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        btn_later = rootView.findViewById(R.id.btn_later);
        btn_later.setOnClickListener(this);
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
        if (v == btn_next) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
            WozaipadApiUnit.getInstance().authLoginByQRCode(qrCode, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object bean) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    ToastUtil.show("授权成功");
                    // Refreshes the device cache from the network so views built from the cache
                    // can pick up the change; no listener is passed, so completion is not awaited
                    // before finishing.
                    DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                    Intent intent = new Intent();
                    // Type 1 tells the caller that authorization succeeded; the failure page uses
                    // 2 for retry.
                    intent.putExtra("type", 1);
                    _mActivity.setResult(Activity.RESULT_OK, intent);
                    _mActivity.finish();
                }

                @Override
                public void onFail(int code, String msg) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    // Reuses a failure fragment already in the stack if there is one; the
                    // SINGLETASK launch mode brings it to the top instead of stacking a duplicate.
                    WozaipadAuthFailFragment wozaipadAuthFailFragment = ((BaseSupportActivity) _mActivity).findFragment(WozaipadAuthFailFragment.class);
                    if (wozaipadAuthFailFragment == null) wozaipadAuthFailFragment = new WozaipadAuthFailFragment();
                    start(wozaipadAuthFailFragment, SINGLETASK);
                }
            });
        } else if (v == btn_later) {
            _mActivity.finish();
        }
    }
}

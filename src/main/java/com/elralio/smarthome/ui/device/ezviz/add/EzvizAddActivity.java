/*
 * Hosts the camera add flow in a single fragment container. With the "isWifiConfig" extra set it
 * starts on EzvizAddTip2Fragment, passing the intent's deviceId with no security code or type and
 * isWire false; otherwise it starts on EzvizAddTip1Fragment with empty arguments. Either way it
 * then fetches an access token under a loading dialog and closes the screen when the call fails or
 * returns an empty token.
 */
package com.elralio.smarthome.ui.device.ezviz.add;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.EzvizApiUnit;
import com.elralio.smarthome.support.api.bean.ezviz.EzvizAccessTokenBean;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

public class EzvizAddActivity extends BaseSupportActivity {

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false, so a plain launch takes the Tip1 branch.
        boolean isWifiConfig = getIntent().getBooleanExtra("isWifiConfig", false);
        if (isWifiConfig) {
            // An instance already restored with the activity is reused and given fresh arguments;
            // loadRootFragment runs only when none exists, so recreation does not stack a second
            // root.
            EzvizAddTip2Fragment fragment = findFragment(EzvizAddTip2Fragment.class);
            if (fragment == null) {
                fragment = new EzvizAddTip2Fragment();
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", getIntent().getStringExtra("deviceId"));
            bundle.putString("securityCode", null);
            bundle.putString("ezviz_type", null);
            bundle.putBoolean("isWire", false);
            fragment.setArguments(bundle);
            if (findFragment(EzvizAddTip2Fragment.class) == null) {
                loadRootFragment(R.id.layout_container, fragment);
            }
        } else {
            EzvizAddTip1Fragment fragment = findFragment(EzvizAddTip1Fragment.class);
            if (fragment == null) {
                fragment = new EzvizAddTip1Fragment();
            }
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            if (findFragment(EzvizAddTip1Fragment.class) == null) {
                loadRootFragment(R.id.layout_container, fragment);
            }
        }
        initData();
    }

    private void initData() {
        // TAG keys the dialog so both callbacks close the same one.
        DialogUtil.showLoadingDialog(this, TAG);
        // 获取Token
        EzvizApiUnit.getInstance().getAccessToken(new CommonApiListener<EzvizAccessTokenBean>() {
            @Override
            public void onSuccess(EzvizAccessTokenBean bean) {
                DialogUtil.dismissDialog(EzvizAddActivity.this, TAG);
                // A non-empty token only closes the dialog; this activity does not keep the token
                // itself, and the flow goes on in the fragments.
                if (TextUtils.isEmpty(bean.accessToken)) {
                    ToastUtil.show("获取AccessToken为空");
                    finish();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(EzvizAddActivity.this, TAG);
                ToastUtil.show("获取AccessToken失败");
                finish();
            }
        });
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}

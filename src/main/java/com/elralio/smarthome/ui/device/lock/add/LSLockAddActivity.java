/*
 * The activity takes its layout from the full-screen container, and initView and onClickView are
 * left empty. All its work happens in onCreate, which installs the first tip page and passes the
 * launch extras to it as arguments.
 */
package com.elralio.smarthome.ui.device.lock.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.ui.device.adddevice.nb_iot.NBIOTAddTip1Fragment;

/**
 * 添加LS门锁：门锁自己联网，扫描门锁上的二维码后绑定到账号（扫码绑定流程，从第一个提示页开始），
 * 启动时的参数（"type"）交给提示页。
 */
public class LSLockAddActivity extends BaseSupportActivity {
    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onClickView(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NBIOTAddTip1Fragment fragment = findFragment(NBIOTAddTip1Fragment.class);
        // After a recreation the fragment is found again, so it is created and loaded only on a
        // first start.
        if (fragment == null) {
            fragment = new NBIOTAddTip1Fragment();
            Intent intent = getIntent();
            Bundle bundle = intent == null ? null : intent.getExtras();
            // With no intent or no extras the page still gets an empty Bundle, so its arguments
            // are never null.
            fragment.setArguments(bundle == null ? new Bundle() : bundle);
            loadRootFragment(R.id.layout_container, fragment);
        }
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }
}

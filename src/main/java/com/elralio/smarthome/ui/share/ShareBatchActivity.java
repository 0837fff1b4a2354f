/*
 * Hosts the batch device-share flow. The layout is a bare fragment container, and onCreate loads
 * ShareBatchDeviceListFragment into it as the root fragment, with the launching intent's extras as
 * its arguments. The fragment is created only when findFragment finds none, so a recreated
 * activity keeps the restored instance instead of adding a second one.
 */
package com.elralio.smarthome.ui.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

/**
 * ClassName: ShareBatchActivity
 * Description: 分享管理-批量分享设备界面
 */
public class ShareBatchActivity extends BaseSupportActivity {

    @Override protected int getContentResId() {
        // 加载 SupportActivity 可用的布局, 用于显示 Fragment
        return R.layout.activity_full_fragment_container;
    }

    @Override protected void initView() {

    }

    @Override public boolean isTopPaddingEnable() {
        return false;
    }

    @Override public boolean finishWhenLogout() {
        return true;
    }

    @Override public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 加载 ShareBatchDeviceListFragment 到 Activity 中, 参数通过 getIntent 传递
        ShareBatchDeviceListFragment shareBatchDeviceFragment = findFragment(ShareBatchDeviceListFragment.class);
        if (shareBatchDeviceFragment == null) {
            shareBatchDeviceFragment = new ShareBatchDeviceListFragment();
            Intent intent = getIntent();
            if (intent != null) {
                // 加载 Fragment 传递参数
                shareBatchDeviceFragment.setArguments(intent.getExtras());
            }

            loadRootFragment(R.id.layout_container, shareBatchDeviceFragment);
        }
    }

    @Override public void onClickView(View v) {

    }
}

/*
 * Hosts the add flow in a single container. On first creation it loads ElralioWifiAddTip1Fragment
 * as the root and gives it the launch Intent's extras as its arguments.
 */
package com.elralio.smarthome.ui.device.remotecontrol.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddTip1Fragment;

/**
 * 添加魔方遥控器：WiFi设备的配网添加流程（提示、扫码、WiFi设置、配网、绑定），启动时的参数（"type"，
 * 重新配网时的"deviceId"、"isWifiConfig"）交给第一个提示页。
 */
public class OrviboCubeAddActivity extends BaseSupportActivity {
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
        // After a recreation the restored fragment is found here, so it is not loaded a second
        // time on top of itself.
        ElralioWifiAddTip1Fragment fragment = findFragment(ElralioWifiAddTip1Fragment.class);
        if (fragment == null) {
            fragment = new ElralioWifiAddTip1Fragment();
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                fragment.setArguments(intent.getExtras());
            }
            loadRootFragment(R.id.layout_container, fragment);
        }
    }

    @Override
    public boolean isTopPaddingEnable() {
        // False turns off the base activity's top padding for this screen.
        return false;
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }
}

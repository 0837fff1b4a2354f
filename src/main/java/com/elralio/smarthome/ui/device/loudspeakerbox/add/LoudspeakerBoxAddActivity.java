/*
 * Picks the add-device layout from the "type" extra of the starting Intent and titles the screen
 * with the default name that DeviceInfoMap gives for that type.
 */
package com.elralio.smarthome.ui.device.loudspeakerbox.add;

import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.view.TitleView;

public class LoudspeakerBoxAddActivity extends BaseSupportActivity {
    private TitleView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContentResId() {

        String type = getIntent().getStringExtra("type");
        // A switch on a null String throws NullPointerException, so the Intent must carry the
        // "type" extra.
        switch (type){
            case "LB_XB":
                return R.layout.activity_add_device_lbxiaobai;
            case "LB_TM":
                return R.layout.activity_add_device_tmallgenie;
            // Any type other than the two listed, including unknown values, gets this layout.
            default:
                return R.layout.activity_add_device_xiaodu;
        }
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        // titleView is set only in initView, so this returns null if it is called before initView.
        return titleView;
    }

    @Override
    protected void initView() {
        String type = getIntent().getStringExtra("type");
        titleView = findViewById(R.id.title_view);
        // getDefaultNameByType must return a string resource id, because getString resolves it as
        // one.
        titleView.title(getString(DeviceInfoMap.getDefaultNameByType(type))).enableBack(this);
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }
}

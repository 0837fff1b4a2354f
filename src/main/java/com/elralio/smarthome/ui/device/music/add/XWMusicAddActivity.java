/*
 * Hosts the music device add flow in a full-screen container and, on first creation, loads the
 * first tip fragment as its root fragment.
 */
package com.elralio.smarthome.ui.device.music.add;

import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

/**
 * 音乐设备的添加
 *
 */
public class XWMusicAddActivity extends BaseSupportActivity {
    private static final String GET_DATA = "get_data";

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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated, the fragment manager restores the earlier instance, so
        // the null check keeps a second root fragment from being loaded.
        XWMusicAddTip1Fragment tip1Fragment = findFragment(XWMusicAddTip1Fragment.class);
        if (tip1Fragment == null) {
            tip1Fragment = new XWMusicAddTip1Fragment();
            // An empty Bundle means the fragment's getArguments() never returns null.
            tip1Fragment.setArguments(new Bundle());
            loadRootFragment(R.id.layout_container, tip1Fragment);
        }
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }
}

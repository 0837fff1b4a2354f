/*
 * Same curtain detail screen as its parent, except that the progress row and seek bar are hidden
 * after setup.
 */
package com.elralio.smarthome.ui.device.curtain;

import android.view.View;

import com.elralio.smarthome.R;

public class CurtainWL2DetailActivity extends CurtainDetailActivity {

    @Override
    protected void initView() {
        super.initView();

        // 不显示进度
        findViewById(R.id.layout_progress).setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);

    }

    // 其他和窗帘的详情界面一样
}

/*
 * Detail screen for a two-channel curtain switch. Two tabs set wayIndex, which picks the reported
 * fields to parse and the channel that open, close and pause commands address. Startup, the
 * property fetch and DeviceEvent messages all end in updateView. updateView restyles the tabs,
 * reads the chosen channel's mode and position, then overwrites the position with 100. So the
 * curtain view, seek bar and label show 100 for either channel, while the parsed mode still
 * decides whether the buttons send anything.
 */
package com.elralio.smarthome.ui.device.curtain;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.curtain.data.CurtainData;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TwoWayCurtainSwitchDetailActivity extends BaseSupportActivity {

    private TitleView titleView;
    private View layout_offline;
    private View layout_device;

    private CurtainAnimationView curtainAnimationView;
    private TextView tv_progress;
    private View btn_open;//打开按钮
    private View btn_close;
    private View btn_pause;
    private TextView tab_way1;
    private TextView tab_way2;
    protected AppCompatSeekBar seekBar;

    protected Device device;
    /**
     * Cleared on the first updateView even when no reported data exists, so only that call jumps
     * the view.
     */
    private boolean isFirstSetData = true; //用于处理第一次收到数据特殊处理
    /**
     * Holds the selected channel's last reported mode. If that channel reports none, the value
     * read for the other channel stays after a tab switch. Button commands are skipped while it is
     * -1.
     */
    private int operationMode; // 当前的状态
    private int progress; //0-100



    @Override
    protected void initView() {
        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device)).enableBack(this).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TwoWayCurtainSwitchDetailActivity.this, DeviceMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);

        tab_way1 = (TextView) findViewById(R.id.tab_way1);
        tab_way2 = (TextView) findViewById(R.id.tab_way2);
        // Tab clicks only set wayIndex and redraw; they send nothing to the device.
        tab_way1.setOnClickListener(this);
        tab_way2.setOnClickListener(this);

        curtainAnimationView = (CurtainAnimationView) findViewById(R.id.curtainAnimationView);
        tv_progress = (TextView) findViewById(R.id.tv_progress);

        btn_open = findViewById(R.id.btn_open);
        btn_close = findViewById(R.id.btn_close);
        btn_pause = findViewById(R.id.btn_pause);

        btn_open.setOnClickListener(this);
        btn_close.setOnClickListener(this);
        btn_pause.setOnClickListener(this);

        seekBar = (AppCompatSeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int percentage, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The position command is built from the device id and value only, without
                // wayIndex.
                PublishHelper.publishRequest(CurtainCmdHelper.createCurtainProgress(device.deviceId, seekBar.getProgress()));
            }
        });

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // Without a cached device nothing can be shown, so the screen closes before any fetch
        // starts.
        if (device == null) {
            finish();
            return;
        }
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_curtain_switch_two_way;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the view's animation toward its stored target; onPause stops it before the
        // activity pauses.
        curtainAnimationView.startAnimation();
    }

    @Override
    protected void onPause() {
        curtainAnimationView.stopAnimation();
        super.onPause();
    }


    /**
     * 0 selects the first channel and its OperationMode/Position fields; 1 selects the _2 fields.
     * The screen starts on the first channel.
     */
    private int wayIndex = 0;

    @Override
    public void onClickView(View v) {
        if (v == btn_open) {
            // Each command carries wayIndex so that only the selected channel is driven; modes are
            // 1 open, 0 close and 2 pause.
            if (operationMode != -1)
                PublishHelper.publishRequest(CurtainCmdHelper.createCurtainOperationMode(device.deviceId, wayIndex, 1));
        } else if (v == btn_close) {
            if (operationMode != -1)
                PublishHelper.publishRequest(CurtainCmdHelper.createCurtainOperationMode(device.deviceId, wayIndex, 0));
        } else if (v == btn_pause) {
            if (operationMode != -1)
                PublishHelper.publishRequest(CurtainCmdHelper.createCurtainOperationMode(device.deviceId, wayIndex, 2));
        } else if (v == tab_way1) {
            // Switching tabs reparses the same reported data for the other channel and restyles
            // the tabs.
            wayIndex = 0;
            updateView();
        } else if (v == tab_way2) {
            wayIndex = 1;
            updateView();
        }
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData data) {
                // Stops a late response from updating the screen when no device is held.
                if (device == null) {
                    return;
                }
                device.thingData = data;
                updateView();
            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    private void updateView() {
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        // The selected tab gets white text on a solid shape and the other gets primary-colour text
        // on a hollow outline. Left and right shapes match each tab's side.
        if (wayIndex == 0) {
            tab_way1.setTextColor(ContextCompat.getColor(this, R.color.white));
            tab_way1.setBackgroundResource(R.drawable.shape_roundrect_left_solid);
            tab_way2.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tab_way2.setBackgroundResource(R.drawable.shape_roundrect_right_hollow);
        } else {
            tab_way1.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tab_way1.setBackgroundResource(R.drawable.shape_roundrect_left_hollow);
            tab_way2.setTextColor(ContextCompat.getColor(this, R.color.white));
            tab_way2.setBackgroundResource(R.drawable.shape_roundrect_right_solid);
        }

        // When this is null the mode is left unchanged, but the display code below still runs and
        // shows 100.
        String requiredPropertyStr = device.getThingData().getProperties().getMetadata().getReported();
        if (requiredPropertyStr != null) {
            CurtainData data = JSON.parseObject(requiredPropertyStr, CurtainData.class);

            if (wayIndex == 0) {
                if (data.OperationMode != null) {
                    operationMode = data.OperationMode.value;
                }

                // For channel 0 a missing position falls back to the mode (1 gives 0, 0 gives 100,
                // others keep the last value); channel 1 below does the same with its _2 fields.
                if (data.Position != null) {
                    progress = data.Position.value;
                } else {
                    if (operationMode == 1) {
                        progress = 0;
                    } else if (operationMode == 0) {
                        progress = 100;
                    }
                }

            } else {

                if (data.OperationMode_2 != null) {
                    operationMode = data.OperationMode_2.value;
                }

                if (data.Position_2 != null) {
                    progress = data.Position_2.value;
                } else {
                    if (operationMode == 1) {
                        progress = 0;
                    } else if (operationMode == 0) {
                        progress = 100;
                    }
                }

            }
        }

        // 界面上固定显示为100
        progress = 100;
        // Every call targets 100: the first jumps via setProgress, and later ones use
        // moveToProgress, which ends on its first frame when the view already sits at 100.
        if (isFirstSetData) {
            isFirstSetData = false;
            curtainAnimationView.setProgress(100);
        } else {
            curtainAnimationView.moveToProgress(100);
        }
        seekBar.setProgress(progress);
        tv_progress.setText(String.format(Locale.getDefault(), "%d%%", progress));
    }

    @Override
    public void onBackPressedSupport() {
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Returns before using the device id when no device is held.
        if (device == null) {
            return;
        }
        // Re-reads the device from the cache on every event so updateView uses the latest data; a
        // missing entry closes the screen.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) { //可能是删除了
            finish();
            return;
        }
        // Action 0 refreshes for any device; action 1 refreshes only when the event names this
        // device.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}

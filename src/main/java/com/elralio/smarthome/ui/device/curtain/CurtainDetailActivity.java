/*
 * Detail screen for a single curtain device. It finds the device from the "deviceId" extra and
 * shows its reported state in CurtainAnimationView, a seek bar and a percentage label. It sends
 * open, close, pause and position commands through PublishHelper. State arrives from the cached
 * device at start, from the property fetch in getDeviceData and from DeviceEvent messages. Each
 * path ends in updateView, which parses the reported JSON into operationMode and progress. The
 * first parsed state is drawn without animation and later ones animate.
 */
package com.elralio.smarthome.ui.device.curtain;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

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

public class CurtainDetailActivity extends BaseSupportActivity {

    private TitleView titleView;
    private View layout_offline;
    private View layout_device;

    private CurtainAnimationView curtainAnimationView;
    private TextView tv_progress;
    private View btn_open;//打开按钮
    private View btn_close;
    private View btn_pause;
    protected AppCompatSeekBar seekBar;

    protected Device device;
    /**
     * Cleared after the first reported state is drawn, so that state jumps into place and later
     * ones animate.
     */
    private boolean isFirstSetData = true; //用于处理第一次收到数据特殊处理
    /**
     * Starts at 0; button commands are skipped while this holds -1.
     */
    private int operationMode; // 当前的状态
    /**
     * Keeps its previous value when the device reports neither a position nor an open or close
     * mode.
     */
    private int progress; //0-100


    @Override
    protected void initView() {
        titleView = (TitleView) findViewById(R.id.title_view);
        // The title starts as a placeholder and is replaced by the device alias in updateView.
        titleView.title(getString(R.string.unknown_device)).enableBack(this).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CurtainDetailActivity.this, DeviceMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);

        curtainAnimationView = (CurtainAnimationView) findViewById(R.id.curtainAnimationView);
        tv_progress = (TextView) findViewById(R.id.tv_progress);

        btn_open = findViewById(R.id.btn_open);
        btn_close = findViewById(R.id.btn_close);
        btn_pause = findViewById(R.id.btn_pause);

        // The activity itself is the listener; onClickView tells the three buttons apart by
        // identity.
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

            // Only the position on release is published, so one drag sends a single command rather
            // than one per step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PublishHelper.publishRequest(CurtainCmdHelper.createCurtainProgress(device.deviceId, seekBar.getProgress()));
            }
        });

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // Without a cached device nothing can be shown, so the screen closes before any fetch is
        // started.
        if (device == null) {
            finish();
            return;
        }
        // Cached data is drawn at once, then getDeviceData refreshes it through DeviceApiUnit.
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_curtain;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes movement toward the view's stored target when the screen returns; onPause stops
        // it so no frame callbacks run while the screen is paused.
        curtainAnimationView.startAnimation();
    }

    @Override
    protected void onPause() {
        curtainAnimationView.stopAnimation();
        super.onPause();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_open) {
            // Mode values sent are 1 for open, 0 for close and 2 for pause.
            if (operationMode != -1)
                PublishHelper.publishRequest(CurtainCmdHelper.createCurtainOperationMode(device.deviceId, 1));
        } else if (v == btn_close) {
            if (operationMode != -1)
                PublishHelper.publishRequest(CurtainCmdHelper.createCurtainOperationMode(device.deviceId, 0));
        } else if (v == btn_pause) {
            if (operationMode != -1)
                PublishHelper.publishRequest(CurtainCmdHelper.createCurtainOperationMode(device.deviceId, 2));
        }
    }


    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData data) {
                // Stores the fetched properties on the shared device object so later updateView
                // calls read them; on failure nothing changes and the cached data stays.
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

        // The reported properties come as a JSON string; when it is null nothing below runs and
        // the view, seek bar and label keep their current values.
        String requiredPropertyStr = device.getThingData().getProperties().getMetadata().getReported();
        if (requiredPropertyStr != null) {
            CurtainData data = JSON.parseObject(requiredPropertyStr, CurtainData.class);
            if (data.OperationMode != null) {
                operationMode = data.OperationMode.value;
            }
            if (data.Position != null) {
                progress = data.Position.value;
            } else {
                // Without a reported position, the value comes from the mode: mode 1 gives 0, mode
                // 0 gives 100, and any other mode keeps the last value.
                if (operationMode == 1) {
                    progress = 0;
                } else if (operationMode == 0) {
                    progress = 100;
                }
            }
            if (isFirstSetData) {
                isFirstSetData = false;
                curtainAnimationView.setProgress(progress);
            } else {
                curtainAnimationView.moveToProgress(progress);
            }
            // Setting the bar here publishes nothing, because only onStopTrackingTouch sends
            // commands.
            seekBar.setProgress(progress);
            tv_progress.setText(String.format(Locale.getDefault(), "%d%%", progress));
        }
    }


    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first; the activity handles back itself only when no
        // fragment is visible.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Re-reads the device from the cache on every event so that updateView sees the latest
        // data; a missing entry closes the screen.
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

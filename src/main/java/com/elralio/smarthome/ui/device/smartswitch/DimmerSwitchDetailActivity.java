/*
 * Shows one dimmable switch: it looks up the device by the "deviceId" extra in the application's
 * device cache, draws its on/off state and brightness from the reported JSON, and publishes
 * commands when the user taps the switch or releases the seek bar. initView has to run first,
 * because it binds the views and sets device before updateView and getDeviceData use them. Both
 * the getDeviceProperties response and DeviceEvent posts replace the device data and re-run
 * updateView. A tap changes no local state, so the switch image updates only once fresh data
 * arrives.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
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
import com.elralio.smarthome.support.device.bean.IntegerValueBean;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.smartswitch.data.SwitchData;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 灯光亮度调节开关
 */
public class DimmerSwitchDetailActivity extends BaseSupportActivity {
    /**
     * Sets the size of the view arrays, and onClick loops over this count.
     */
    static private final int SWITCH_COUNT = 1;

    private Device device;
    private TitleView titleView;
    private View   layout_offline;
    private View   layout_device;

    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[]  tv_status = new TextView[SWITCH_COUNT];

    private TextView         tv_progress;
    private AppCompatSeekBar seekBar;

    /**
     * Last known state of the key, taken from PowerSwitch_1; it starts at 0, so the switch draws
     * as off until data arrives.
     */
    private int[] switchOnOff = new int[]{0};
    /**
     * Brightness shown on the seek bar and its label; updateView sets it from the payload or from
     * the switch state.
     */
    private int   progress;

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressedSupport();
                    }
                })
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DimmerSwitchDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);

        btn_switch[0] = findViewById(R.id.btn_switch);
        btn_switch[0].setOnClickListener(this);
        tv_status[0] = (TextView) findViewById(R.id.tv_status);

        tv_progress = (TextView) findViewById(R.id.tv_progress);
        seekBar = (AppCompatSeekBar) findViewById(R.id.seekBar);
        // Only releasing the thumb sends a command, so a drag publishes one brightness request
        // with the final progress rather than one request per step.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PublishHelper.publishRequest(
                        SmartSwitchCmdHelper.createSwitchBrightnessCmd(device.deviceId, seekBar.getProgress()));
            }
        });

        // The id comes from the launching Intent. With no cached device there is nothing to show,
        // so the activity finishes before any code uses device.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Draws the cached state at once, then fetches fresh properties, which redraw the screen
        // when they arrive.
        updateView();
        getDeviceData();
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_dimmerswitch_detail;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        for (int i = 0; i < SWITCH_COUNT; i++) {
            // The command asks for the opposite of the stored state: 0 sends 1, any other value
            // sends 0, and a key at -1 sends nothing. Keys are numbered from 1, so index 0 is sent
            // as key 1.
            if (v == btn_switch[i] && switchOnOff[i] != -1) {
                //按开关
                PublishHelper.publishRequest(
                        SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type,
                                i + 1, switchOnOff[i] == 0 ? 1 : 0));
                break;
            }
        }
    }

    @Override
    public void onClickView(View v) {

    }

    /**
     * Failures are ignored, so the screen keeps showing its cached data.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                // onEvent can set device to null while this request is still pending.
                if (device == null) {
                    return;
                }
                device.thingData = bean;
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

        //跟新各个road的状态
        String payLoad = device.getThingData().getProperties().getMetadata().getReported();
        // A null payload keeps every current value. Inside the payload, a missing PowerSwitch_1
        // also leaves switchOnOff unchanged.
        if (payLoad != null) {
            SwitchData switchData = JSON.parseObject(payLoad, SwitchData.class);
            // Three fields are gathered, but the loop reads only index 0.
            IntegerValueBean[] powerSwitch = new IntegerValueBean[]{switchData.PowerSwitch_1, switchData.PowerSwitch_2, switchData.PowerSwitch_3};
            for (int i = 0; i < 1; i++) {
                if (powerSwitch[i] != null) {
                    switchOnOff[i] = powerSwitch[i].value;
                }
            }
            // Without a Brightness field, progress follows the switch: state 1 gives 100, state 0
            // gives 0, and any other state keeps the old progress.
            if (switchData.Brightness != null) {
                progress = switchData.Brightness.value;
            } else {
                if (switchOnOff[0] == 1) {
                    progress = 100;
                } else if (switchOnOff[0] == 0) {
                    progress = 0;
                }
            }
        }

        for (int i = 0; i < 1; i++) {
            // Only state 0 draws as off; 1, -1 or any other value draws as on.
            if (switchOnOff[i] == 0) {
                btn_switch[i].setImageResource(R.mipmap.image_switch_button_off);
                tv_status[i].setText(R.string.status_off);
            } else {
                btn_switch[i].setImageResource(R.mipmap.image_switch_button);
                tv_status[i].setText(R.string.status_open);
            }
        }

        seekBar.setProgress(progress);
        // %% prints a literal percent sign, so a progress of 40 shows as "40%".
        tv_progress.setText(String.format(Locale.getDefault(), "%d%%", progress));
    }

    @Override
    public void onBackPressedSupport() {
        // Back first pops a visible fragment on top, and leaves the activity only when no such
        // fragment is shown.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Runs on the main thread, so it can update views. The device is read from the cache again
     * each time, and if it has been removed the screen closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 redraws for any device; action 1 redraws only when the event names this device.
        // Other actions only refresh the device reference.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1
                && event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
            updateView();
        }
    }

    /**
     * Tells the base activity to close this screen on logout.
     */
    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}

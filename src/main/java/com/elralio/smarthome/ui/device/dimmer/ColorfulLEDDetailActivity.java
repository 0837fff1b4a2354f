/*
 * Shows and controls a colour LED dimmer: the activity finds the device in the application's cache
 * by the "deviceId" intent extra, fetches its properties and parses the reported JSON into
 * brightness, colour and mode. Each colour wheel callback publishes a colour command, and the seek
 * bar publishes brightness only when a drag ends. The switch button and the three mode items
 * publish commands without touching local state; only refreshUi changes brightness, colour and
 * mode, from reported data. DeviceEvent messages on the main thread re-read the cache and redraw,
 * and devices of type "ID_SZ02" have the mode section hidden.
 */
package com.elralio.smarthome.ui.device.dimmer;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.base.BackHandlerFragment;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.dimmer.data.DimmerData;
import com.elralio.smarthome.ui.device.dimmer.view.CircularColorPicker;
import com.elralio.smarthome.R;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ColorfulLEDDetailActivity extends BaseActivity {

    private TitleView titleView;

    private View offlineLayout;
    private View deviceLayout;

    private TextView brightnessText;
    private CircularColorPicker colorPicker;
    private AppCompatSeekBar brightnessSeekBar;
    private TextView colorText;
    private ImageView colorIcon;

    private TextView modeItem0, modeItem1, modeItem2;
    private TextView[] modeItems;
    private ImageView switchButton;

    protected Device device;

    // Device Properties
    private int brightness = 50;
    /**
     * May or may not carry alpha: the default has none, while Color.parseColor of six hex digits
     * returns a fully opaque value. toHexColor masks the alpha off and the icon tint ORs it on.
     */
    private int color = 0xFFFFFF;
    /**
     * Index into modeItems, from 0 to 2; it is also sent along with every colour and brightness
     * command.
     */
    private int mode = 2;

    /**
     * Resolved from the application context when the activity object is constructed, before
     * initView runs.
     */
    private final ColorStateList selectedTint = ColorStateList.valueOf(ContextCompat.getColor(MainApplication.getApplication(), R.color.colorPrimary));
    private final ColorStateList unselectedTint = ColorStateList.valueOf(ContextCompat.getColor(MainApplication.getApplication(), R.color.bg_common));
    private final int selectedTextColor = ContextCompat.getColor(MainApplication.getApplication(), R.color.white);
    private final int normalTextColor = ContextCompat.getColor(MainApplication.getApplication(), R.color.text_title);

    /**
     * Shared buffer that toHexColor clears at the start of every call.
     */
    private final StringBuilder hexBuilder = new StringBuilder();

    public boolean hasTitleBar() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_colorful_led;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device))
                .enableBack(this)
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ColorfulLEDDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        offlineLayout = findViewById(R.id.layout_offline);
        deviceLayout = findViewById(R.id.layout_device);

        brightnessText = findViewById(R.id.tv_brightness);
        colorText = findViewById(R.id.tv_color);
        colorIcon = findViewById(R.id.iv_color);

        modeItem0 = findViewById(R.id.item_mode0);
        modeItem0.setOnClickListener(this);
        modeItem1 = findViewById(R.id.item_mode1);
        modeItem1.setOnClickListener(this);
        modeItem2 = findViewById(R.id.item_mode2);
        modeItem2.setOnClickListener(this);
        modeItems = new TextView[]{modeItem0, modeItem1, modeItem2};

        switchButton = findViewById(R.id.btn_switch);
        switchButton.setOnClickListener(this);

        colorPicker = findViewById(R.id.colorPicker);
        colorPicker.setOnColorChangedListener(new CircularColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(float[] hsv) {
                // HSVToColor returns an ARGB value; toHexColor keeps only the RGB part for the
                // command, and the tint forces full alpha.
                int color = Color.HSVToColor(hsv);
                String hexColor = toHexColor(color);
                colorText.setText("#" + hexColor);
                colorIcon.setImageTintList(ColorStateList.valueOf(color | 0xFF000000));
                PublishHelper.publishRequest(DimmerCommandBuilder.buildColor(device.deviceId, hexColor, mode));
            }
        });

        brightnessSeekBar = findViewById(R.id.seekbar_brightness);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only the label follows the drag; the device command waits for
                // onStopTrackingTouch.
                brightnessText.setText(String.format(Locale.getDefault(), "%d%%", i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the final position together with the current mode.
                PublishHelper.publishRequest(DimmerCommandBuilder.buildBrightness(device.deviceId,
                        seekBar.getProgress(), mode));
            }
        });

        String did = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(did);
        if (device == null) {
            finish();
            return;
        }

        if ("ID_SZ02".equals(device.type)) {
            // 特殊适配，移除模式选择功能
            findViewById(R.id.tv_mode).setVisibility(View.INVISIBLE);
            findViewById(R.id.layout_mode).setVisibility(View.GONE);
        }
        refreshUi();
        loadThingData();
    }

    @Override
    public void onBackPressedSupport() {
        BackHandlerFragment fragment = (BackHandlerFragment) getTopFragment();
        if (fragment != null && fragment.isSupportVisible()) {
            fragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Override
    public void onClickView(View v) {
        String cmd;
        if (v == switchButton) {
            // Turns the light off by requesting brightness 0 with the current mode; local
            // brightness stays until reported data changes.
            cmd = DimmerCommandBuilder.buildBrightness(device.deviceId, 0, mode);
        } else if (v == modeItem0) {
            // Mode numbers 0 to 2 match the modeItems indexes that refreshUi highlights.
            cmd = DimmerCommandBuilder.buildMode(device.deviceId, 0);
        } else if (v == modeItem1) {
            cmd = DimmerCommandBuilder.buildMode(device.deviceId, 1);
        } else if (v == modeItem2) {
            cmd = DimmerCommandBuilder.buildMode(device.deviceId, 2);
        } else {
            return;
        }
        PublishHelper.publishRequest(cmd);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        // Replaces the field with the cache's current object; a missing entry closes the screen,
        // and action 1 redraws only for this device's id.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
        } else {
            switch (event.action) {
                case 0:
                    refreshUi();
                    break;
                case 1:
                    if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                        refreshUi();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Keeps the low 24 bits, uppercases them and left-pads with zeros to six digits: 0xFF00FF80
     * gives "ff80", then "FF80", then "00FF80".
     */
    private String toHexColor(int color) {
        String hexColor = Integer.toHexString(color & 0xFFFFFF).toUpperCase();
        hexBuilder.setLength(0);
        for (int i = 0; i < 6 - hexColor.length(); i++) {
            hexBuilder.append('0');
        }
        hexBuilder.append(hexColor);
        return hexBuilder.toString();
    }

    private void loadThingData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onFail(int i, String s) {
            }

            @Override
            public void onSuccess(ThingData data) {
                // onEvent may have cleared device before this callback arrives.
                if (device == null) {
                    return;
                }
                // Storing the response on the device lets later event-driven refreshes read the
                // same properties.
                device.thingData = data;
                refreshUi();
            }
        });
    }

    private void refreshUi() {
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            offlineLayout.setVisibility(View.GONE);
            deviceLayout.setVisibility(View.VISIBLE);
        } else {
            offlineLayout.setVisibility(View.VISIBLE);
            deviceLayout.setVisibility(View.GONE);
        }
        // Only the final reported string is checked for null; every object in the chain must
        // exist.
        String reportedData = device.getThingData().getProperties().getMetadata().getReported();
        if (reportedData != null) {
            DimmerData data = JSON.parseObject(reportedData, DimmerData.class);
            // Unlike brightness and colour fields kept from earlier calls elsewhere, a missing
            // ModeType or Brightness resets to the defaults 2 and 50.
            if (data.ModeType != null) {
                mode = data.ModeType.value;
            } else {
                mode = 2;
            }
            if (data.Brightness != null) {
                brightness = data.Brightness.value;
            } else {
                brightness = 50;
            }

            if (data.rgbColor != null) {
                String colorValue = data.rgbColor.value;
                // An empty value, or one Color.parseColor rejects with an exception, keeps the
                // previous colour; a missing rgbColor resets it to 0xFFFFFF.
                if (!TextUtils.isEmpty(colorValue)) {
                    try {
                        color = Color.parseColor("#" + colorValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                color = 0xFFFFFF;
            }
        }
        // The two-argument setProgress animates the bar and fires onProgressChanged, which updates
        // the label, but not onStopTrackingTouch, so no command is sent back.
        brightnessSeekBar.setProgress(brightness, true);
        colorPicker.setSelectedColor(color);

        brightnessText.setText(String.format(Locale.getDefault(), "%d%%", brightness));
        colorText.setText("#" + toHexColor(color));
        // ORing in 0xFF000000 makes the tint opaque, so the default 0xFFFFFF shows as white rather
        // than fully transparent.
        colorIcon.setImageTintList(ColorStateList.valueOf(color | 0xFF000000));

        // Highlights the item whose index equals mode; a mode outside 0..2 leaves all three
        // unselected.
        for (int i = 0; i < modeItems.length; i++) {
            if (mode == i) {
                modeItems[i].setBackgroundTintList(selectedTint);
                modeItems[i].setTextColor(selectedTextColor);
            } else {
                modeItems[i].setBackgroundTintList(unselectedTint);
                modeItems[i].setTextColor(normalTextColor);
            }
        }
    }
}

package com.elralio.smarthome.ui.device;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;

import org.greenrobot.eventbus.EventBus;

/**
 * One entry of the device more page (DeviceMoreActivity adds the ones DeviceMoreInfoMap gives a
 * type): a row with a name and an arrow that does its work or opens its screen on a tap, or a row
 * with a switch (useSwitch) that is disabled until its state is known.
 * <p>
 * The page tells each entry its device with setDeviceId before attaching it; onDeviceSet follows.
 * The context is the page itself. An entry with @Subscribe methods returns true from
 * isEventBusEnable and is registered while it is attached.
 */
public abstract class AbstractDeviceMoreView extends FrameLayout implements View.OnClickListener {
    /** The entry's name, for its loading dialog. */
    protected final String TAG = getClass().getSimpleName();

    protected String deviceId;

    protected TextView tv_name;
    protected ImageView iv_arrow;
    protected SwitchCompat switch_value;

    public AbstractDeviceMoreView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_device_more, this, true);
        tv_name = findViewById(R.id.tv_name);
        iv_arrow = findViewById(R.id.iv_arrow);
        switch_value = findViewById(R.id.switch_value);
        tv_name.setText(getNameResId());
        setOnClickListener(this);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        onDeviceSet();
    }

    /**
     * The entry's device from the device cache; null once it has left the cache.
     */
    protected Device getDevice() {
        return MainApplication.getApplication().getDeviceCache().get(deviceId);
    }

    /**
     * The page that shows the entry.
     */
    protected Activity getActivity() {
        return (Activity) getContext();
    }

    /**
     * Shows a switch in place of the arrow; the row itself takes no taps then, the switch does and
     * is disabled until setSwitchState tells its state.
     */
    protected void useSwitch() {
        iv_arrow.setVisibility(GONE);
        switch_value.setVisibility(VISIBLE);
        switch_value.setEnabled(false);
        switch_value.setOnClickListener(this);
        setOnClickListener(null);
        setClickable(false);
    }

    protected void setSwitchState(boolean checked) {
        switch_value.setEnabled(true);
        switch_value.setChecked(checked);
    }

    @Override
    public void onClick(View v) {
        if (v == switch_value) {
            // The click has already flipped the switch.
            onSwitchClick(switch_value.isChecked());
        } else {
            onItemClick();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isEventBusEnable() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * The name shown in the row.
     */
    protected abstract int getNameResId();

    /**
     * The device is known (deviceId); an entry that shows a state loads it here.
     */
    protected void onDeviceSet() {
    }

    /**
     * A tap on a row with an arrow.
     */
    protected void onItemClick() {
    }

    /**
     * A tap on the switch; checked is the state the tap asks for.
     */
    protected void onSwitchClick(boolean checked) {
    }

    /**
     * True for an entry with @Subscribe methods.
     */
    protected boolean isEventBusEnable() {
        return false;
    }
}

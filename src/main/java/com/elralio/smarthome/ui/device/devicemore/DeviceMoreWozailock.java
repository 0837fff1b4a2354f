package com.elralio.smarthome.ui.device.devicemore;

import android.content.Context;
import android.text.TextUtils;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.ui.device.AbstractDeviceMoreView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 门锁省电模式: a switch on the device's reported property SavingMode (1 on, 0 off; not reported yet: off). A tap
 * sends the set command and puts the switch back to the reported state; the state the device
 * reports then (DeviceEvent) moves the switch. An offline device takes no command.
 */
public class DeviceMoreWozailock extends AbstractDeviceMoreView {

    private static final String PROPERTY = "SavingMode";

    public DeviceMoreWozailock(Context context) {
        super(context);
        useSwitch();
    }

    @Override
    protected int getNameResId() {
        return R.string.device_more_wozailock_saving_mode;
    }

    @Override
    protected void onDeviceSet() {
        updateState();
        DeviceApiUnit.getInstance().getDeviceProperties(deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                Device device = getDevice();
                if (device != null) {
                    device.thingData = bean;
                    updateState();
                }
            }

            @Override
            public void onFail(int code, String msg) {
            }
        });
    }

    private void updateState() {
        Integer value = DeviceMoreCmdHelper.getReportedInt(getDevice(), PROPERTY);
        setSwitchState(value != null && value == 1);
    }

    @Override
    protected void onSwitchClick(boolean checked) {
        Device device = getDevice();
        // The shown state stays the reported one until the device reports the change.
        updateState();
        if (device == null) {
            return;
        }
        if (!device.isOnLine()) {
            ToastUtil.show(R.string.device_more_offline);
            return;
        }
        PublishHelper.publishRequest(DeviceMoreCmdHelper.createSetValue(deviceId, PROPERTY, checked ? 1 : 0));
    }

    @Override
    protected boolean isEventBusEnable() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (event.action == 0 || (event.device != null && TextUtils.equals(deviceId, event.device.deviceId))) {
            updateState();
        }
    }
}

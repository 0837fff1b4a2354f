/*
 * Opens the device record screen for a single event id, passing the inherited deviceId field and
 * the constant below as extras.
 */
package com.elralio.smarthome.ui.device.devicemore;

import android.content.Context;
import android.content.Intent;

import com.elralio.smarthome.R;
import com.elralio.smarthome.ui.device.AbstractDeviceMoreView;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;

/**
 * 门铃记录: the device's records of the event DoorbellNotification (DeviceRecordActivity).
 */
public class DeviceMoreDoorbellRecord extends AbstractDeviceMoreView {

    /**
     * The event id the record screen receives. The other record items differ from this one only in
     * this value and in their name string.
     */
    private static final String EVENT_ID = "DoorbellNotification";

    public DeviceMoreDoorbellRecord(Context context) {
        super(context);
    }

    @Override
    protected int getNameResId() {
        return R.string.device_more_doorbell_record;
    }

    @Override
    protected void onItemClick() {
        Intent intent = new Intent(getContext(), DeviceRecordActivity.class);
        // This reads the inherited deviceId field directly and does not check getDevice for null,
        // so the screen opens even when no device is set.
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("eventId", EVENT_ID);
        getContext().startActivity(intent);
    }
}

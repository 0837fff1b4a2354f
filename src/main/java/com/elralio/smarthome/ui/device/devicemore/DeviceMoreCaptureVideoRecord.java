/*
 * A device-more menu entry whose tap starts the capture and recording list for the inherited
 * deviceId from this view's context.
 */
package com.elralio.smarthome.ui.device.devicemore;

import android.content.Context;
import android.content.Intent;

import com.elralio.smarthome.R;
import com.elralio.smarthome.ui.device.AbstractDeviceMoreView;
import com.elralio.smarthome.ui.device.lechange.record.CaptureVideoRecordActivity;

/**
 * 抓拍/录像记录: the snapshots and recordings saved from the device's video
 * (CaptureVideoRecordActivity).
 */
public class DeviceMoreCaptureVideoRecord extends AbstractDeviceMoreView {

    public DeviceMoreCaptureVideoRecord(Context context) {
        super(context);
    }

    @Override
    protected int getNameResId() {
        return R.string.device_more_capture_video_record;
    }

    @Override
    protected void onItemClick() {
        Intent intent = new Intent(getContext(), CaptureVideoRecordActivity.class);
        intent.putExtra("deviceId", deviceId);
        getContext().startActivity(intent);
    }
}

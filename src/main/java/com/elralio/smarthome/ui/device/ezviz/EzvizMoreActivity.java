/*
 * Gives the device "more" screen a cloud unbind for cameras: deleting shows a loading dialog
 * tagged "get_data" and asks the API to unbind this device. On success it refreshes the alarm
 * records and the device cache from the network; on failure it shows the server's message. The
 * dialog is dismissed in both cases.
 */
package com.elralio.smarthome.ui.device.ezviz;

import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;

public class EzvizMoreActivity extends DeviceMoreActivity {
    @Override
    public void deleteDevice() {
        // The same "get_data" tag is what both callbacks pass to dismissDialog, so the two must
        // stay equal.
        DialogUtil.showLoadingDialog(this, "get_data");
        unbindCloud();
    }

    private void unbindCloud() {
        DeviceApiUnit.getInstance().unbindDevice(device.deviceId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                DialogUtil.dismissDialog(EzvizMoreActivity.this, "get_data");
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(EzvizMoreActivity.this, "get_data");
                ToastUtil.show(msg);
            }
        });
    }
}

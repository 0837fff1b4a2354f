/*
 * Removes a Lechange camera in two steps. It first unbinds the device through the Business SDK and
 * then, whatever that result, unbinds it from the app's own backend through DeviceApiUnit. The
 * "get_data" loading dialog opened in deleteDevice is closed only in unbindCloud's callbacks. On
 * backend success, alarm records and the device cache are re-fetched.
 */
package com.elralio.smarthome.ui.device.lechange;

import android.os.Handler;
import android.os.Message;

import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.calvarex.lechange.business.Business;

public class LechangeMoreActivity extends DeviceMoreActivity {

    @Override
    public void deleteDevice() {
        DialogUtil.showLoadingDialog(this, "get_data");
        Business.getInstance().unBindDevice(device.deviceId, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Business.RetObject retObject = (Business.RetObject)msg.obj;
                // Both branches call unbindCloud, so the backend unbind is attempted even when the
                // SDK unbind fails; failure also shows the SDK's message.
                if (msg.what == 0) {
                    unbindCloud();
                } else {
                    unbindCloud();
                    ToastUtil.show(retObject.mMsg);
                }
            }
        });
    }

    private void unbindCloud() {
        DeviceApiUnit.getInstance().unbindDevice(device.deviceId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                // After a successful unbind, the home alarm records, the simple alarm records and
                // the device cache are re-fetched.
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                DialogUtil.dismissDialog(LechangeMoreActivity.this, "get_data");
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                // The dialog opened in deleteDevice is closed on both backend outcomes, so it
                // never stays open after a reply.
                DialogUtil.dismissDialog(LechangeMoreActivity.this, "get_data");
                ToastUtil.show(errorMsg);
            }
        });
    }
}

/*
 * Lets the user set a new gateway password from the more page. A tap opens an edit dialog;
 * changePassword checks the input and the device, then shows a loading dialog with a timeout
 * runnable and publishes the command. isWaiting links that request to the
 * DeviceModifyPasswordEvent answer, which closes the dialog and shows the outcome. The flag is
 * cleared by exactly one of three paths: the answer, the timeout or a failed publish.
 */
package com.elralio.smarthome.ui.device.devicemore;

import android.content.Context;
import android.text.TextUtils;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceModifyPasswordEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.view.dialog.EditDialog;
import com.elralio.smarthome.ui.device.AbstractDeviceMoreView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 修改密码 of a gateway: the new password goes to the gateway over MQTT (modifyPassword); the
 * loading dialog stays until the gateway answers with ModifyPasswordNotification
 * (DeviceModifyPasswordEvent, action 0: changed) or 30 s pass without an answer.
 */
public class DeviceMoreChangePassword extends AbstractDeviceMoreView {

    /**
     * True from sending the new password until the answer or the timeout.
     */
    private boolean isWaiting = false;

    public DeviceMoreChangePassword(Context context) {
        super(context);
    }

    @Override
    protected int getNameResId() {
        return R.string.device_more_change_password;
    }

    @Override
    protected void onItemClick() {
        // Starts with empty text; whatever the user confirms is passed on unchanged, so a password
        // of only spaces is not empty and is sent.
        DialogUtil.getEditDialog(getActivity(), getContext().getString(R.string.device_more_change_password), "",
                getContext().getString(R.string.device_more_password_hint), new EditDialog.OkCallback() {
                    @Override
                    public void ok(String password) {
                        changePassword(password);
                    }
                }).show();
    }

    private void changePassword(String password) {
        if (TextUtils.isEmpty(password)) {
            ToastUtil.show(R.string.device_more_password_empty);
            return;
        }
        Device device = getDevice();
        if (device == null) {
            return;
        }
        // An offline gateway gets neither the command nor a loading dialog.
        if (!device.isOnLine()) {
            ToastUtil.show(R.string.device_more_offline);
            return;
        }
        // The flag and the dialog are set before publishing, so an answer that arrives very
        // quickly still finds the wait active.
        isWaiting = true;
        DialogUtil.showLoadingDialog(getActivity(), TAG, new Runnable() {
            @Override
            public void run() {
                isWaiting = false;
                DialogUtil.dismissDialog(getActivity(), TAG);
                ToastUtil.show(R.string.device_more_no_response);
            }
        });
        // A failed publish undoes the wait at once instead of leaving the dialog to time out.
        if (!PublishHelper.publishRequest(DeviceMoreCmdHelper.createModifyPassword(deviceId, password))) {
            isWaiting = false;
            DialogUtil.dismissDialog(getActivity(), TAG);
            ToastUtil.show(R.string.device_more_send_failed);
        }
    }

    @Override
    protected boolean isEventBusEnable() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceModifyPasswordEvent event) {
        // Answers for other devices, or that arrive after the timeout, are ignored.
        if (!isWaiting || !TextUtils.equals(deviceId, event.thingId)) {
            return;
        }
        isWaiting = false;
        DialogUtil.dismissDialog(getActivity(), TAG);
        // Any action other than 0 is treated as a failed change.
        if (event.action == 0) {
            ToastUtil.show(R.string.device_more_password_success);
        } else {
            ToastUtil.show(R.string.device_more_password_failed);
        }
    }
}

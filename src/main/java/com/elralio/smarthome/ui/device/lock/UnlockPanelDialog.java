/*
 * The keypad fills six slots and calls onPasswordComplete, which runs two cloud calls and then one
 * MQTT publish, each step started from the previous step's success callback. One loading dialog,
 * keyed by UNLOCK, spans the whole chain. Every failing step closes it and shows a toast, while a
 * successful publish leaves it open until onEvent. EventBus registration follows the panel's
 * visibility through show and dismiss, so only an open panel reacts to unlock events.
 */
package com.elralio.smarthome.ui.device.lock;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.LockApiUnit;
import com.elralio.smarthome.support.api.bean.lock.ICamGetSipInfoBean;
import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;
import com.elralio.smarthome.support.api.bean.lock.SeedBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.lock.LockOpenEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.LockPasswordView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.wozailock.UnlockResultDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 开锁面板 of the camera lock (LC_KS), at the bottom of the screen: the lock's six-digit password
 * on a number pad. With the sixth digit it asks the cloud for the lock's camera (SIP information)
 * and a one-time seed for it, then sends the unlock command with password and seed
 * (WLLockCmdHelper). The lock answers with a LockOpenEvent of keyType 5 (remote): the panel closes
 * and an UnlockResultDialog shows the outcome.
 */
public class UnlockPanelDialog extends Dialog implements LockKeypad.Listener {
    /**
     * The same tag is passed to every show and dismiss of the loading dialog, so any step of the
     * chain can close it.
     */
    private static final String UNLOCK = "unlock_panel";

    private final Activity activity;
    private final Device device;
    private final LockKeypad keypad;

    public UnlockPanelDialog(@NonNull Activity activity, Device device) {
        super(activity, R.style.customDialog);
        this.activity = activity;
        this.device = device;
        View view = View.inflate(activity, R.layout.dialog_unlock_panel, null);
        LockPasswordView view_password = view.findViewById(R.id.view_password);
        // Six digits, fixed length: the keypad shows six slots and hands the password over on the
        // sixth digit, which leaves onPasswordChanged with nothing to do.
        keypad = new LockKeypad(view, view_password, 6, true, this);
        view.findViewById(R.id.btn_panel_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Dims the screen behind at 0.6 and pins the panel, full width, to the bottom edge.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.6f;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        // A touch outside cancels the dialog, and Dialog's cancel ends in dismiss, so the EventBus
        // registration is dropped on that path too.
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        super.show();
        // The check keeps a second show from registering twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void dismiss() {
        // Unregistering before the window goes means that a LockOpenEvent arriving afterwards no
        // longer reaches this panel.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.dismiss();
    }

    @Override
    public void onPasswordChanged(int length) {
    }

    @Override
    public void onPasswordComplete(final String password) {
        // The slots empty at once; the digits travel on in the final password parameter through
        // both callbacks.
        keypad.clear();
        DialogUtil.showLoadingDialog(activity, UNLOCK);
        final String userId = Preference.getPreferences().getUserID();
        LockApiUnit.getInstance().getCameraLockSipInfo(userId, device.deviceId, new CommonApiListener<ICamGetSipInfoBean>() {
            @Override
            public void onSuccess(ICamGetSipInfoBean sipInfo) {
                // A missing result or an empty cameraId ends the chain with the
                // lock_camera_no_wifi message, and no seed is requested.
                if (sipInfo == null || TextUtils.isEmpty(sipInfo.cameraId)) {
                    DialogUtil.dismissDialog(activity, UNLOCK);
                    ToastUtil.show(R.string.lock_camera_no_wifi);
                    return;
                }
                getSeedAndUnlock(userId, sipInfo.cameraId, password);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                DialogUtil.dismissDialog(activity, UNLOCK);
                ToastUtil.show(msg);
            }
        });
    }

    private void getSeedAndUnlock(String userId, String cameraId, final String password) {
        // The request names the lock, its camera and the device type; the seed it returns goes
        // into the unlock command next to the password.
        LockApiUnit.getInstance().getCameraLockSeed(userId, device.deviceId, cameraId, device.type, new CommonApiListener<SeedBean>() {
            @Override
            public void onSuccess(SeedBean seedBean) {
                if (seedBean == null || TextUtils.isEmpty(seedBean.seed)) {
                    DialogUtil.dismissDialog(activity, UNLOCK);
                    ToastUtil.show(R.string.Service_Error);
                    return;
                }
                // publishRequest returning false means the command did not go out, so the loading
                // dialog closes; on true it stays open for onEvent.
                if (!PublishHelper.publishRequest(WLLockCmdHelper.createUnlockCmd(device.deviceId, password, seedBean.seed))) {
                    DialogUtil.dismissDialog(activity, UNLOCK);
                    ToastUtil.show(R.string.lock_send_failed);
                }
            }

            @Override
            public void onFail(int errorCode, String msg) {
                DialogUtil.dismissDialog(activity, UNLOCK);
                ToastUtil.show(msg);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LockOpenEvent event) {
        // Only a remote unlock report of this panel's own lock counts; reports from other locks or
        // with other key types are ignored.
        if (!TextUtils.equals(event.thingId, device.deviceId) || event.keyType != LockKeyBean.KEY_TYPE_REMOTE) {
            return;
        }
        DialogUtil.dismissDialog(activity, UNLOCK);
        // The panel closes before the result shows, which also unregisters it, so only the first
        // matching report is handled.
        dismiss();
        UnlockResultDialog dialog = new UnlockResultDialog(activity);
        // State 1 is success; any other value, 0 included, is shown as a wrong password.
        if (event.state == 1) {
            dialog.title(R.string.unlock_success)
                    .content("")
                    .contentImage(R.mipmap.icon_unlock_success)
                    .show();
        } else {
            dialog.title(R.string.unlock_failed)
                    .content(activity.getString(R.string.lock_password_wrong))
                    .contentImage(R.mipmap.icon_unlock_failed)
                    .show();
        }
    }
}

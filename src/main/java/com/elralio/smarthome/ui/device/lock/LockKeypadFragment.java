package com.elralio.smarthome.ui.device.lock;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;
import com.elralio.smarthome.support.event.lock.LockOpenEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.LockPasswordView;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.wozailock.UnlockResultDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 密码开锁: a number pad over a lock's detail screen (arguments "deviceId" and "type"). The
 * password typed goes out as the unlock command (LockCmdHelper); the lock answers with a
 * LockOpenEvent of keyType 5 (remote), whose state is shown in an UnlockResultDialog. An opened
 * lock closes the pad; a failure leaves it for another try.
 */
public abstract class LockKeypadFragment extends BaseSupportFragment implements LockKeypad.Listener {
    private static final String UNLOCK = "unlock";

    private TitleView titleView;
    private LockPasswordView view_password;
    private TextView btn_confirm;
    private LockKeypad keypad;

    protected String deviceId;
    protected String type;

    /** The most digits a password of this lock has. */
    protected abstract int getMaxLength();

    /**
     * True: every password has getMaxLength digits and goes out with the last one. False: it goes
     * out on the confirm button, once it has getMinLength digits.
     */
    protected abstract boolean isFixedLength();

    protected int getMinLength() {
        return getMaxLength();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_lock_keypad;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.lock_unlock_by_password))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                    }
                });
        view_password = rootView.findViewById(R.id.view_password);
        btn_confirm = rootView.findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
        btn_confirm.setVisibility(isFixedLength() ? View.GONE : View.VISIBLE);
        btn_confirm.setEnabled(false);
        keypad = new LockKeypad(rootView, view_password, getMaxLength(), isFixedLength(), this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceId = bundle.getString("deviceId");
            type = bundle.getString("type");
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_confirm) {
            unlock(keypad.getPassword());
        }
    }

    @Override
    public void onPasswordChanged(int length) {
        btn_confirm.setEnabled(length >= getMinLength());
    }

    @Override
    public void onPasswordComplete(String password) {
        unlock(password);
    }

    private void unlock(String password) {
        keypad.clear();
        DialogUtil.showLoadingDialog(_mActivity, UNLOCK);
        if (!PublishHelper.publishRequest(LockCmdHelper.createUnlockCmd(deviceId, password))) {
            DialogUtil.dismissDialog(_mActivity, UNLOCK);
            ToastUtil.show(R.string.lock_send_failed);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LockOpenEvent event) {
        if (!TextUtils.equals(event.thingId, deviceId) || event.keyType != LockKeyBean.KEY_TYPE_REMOTE) {
            return;
        }
        DialogUtil.dismissDialog(_mActivity, UNLOCK);
        UnlockResultDialog dialog = new UnlockResultDialog(_mActivity);
        if (event.state == 1) {
            dialog.title(R.string.unlock_success)
                    .content("")
                    .contentImage(R.mipmap.icon_unlock_success)
                    .show();
            pop();
        } else {
            dialog.title(R.string.unlock_failed)
                    .content(getString(R.string.lock_password_wrong))
                    .contentImage(R.mipmap.icon_unlock_failed)
                    .show();
        }
    }
}

package com.elralio.smarthome.ui.device.devicemore;

import android.content.Context;
import android.text.TextUtils;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.PushApiUnit;
import com.elralio.smarthome.support.api.bean.UserPushInfo;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.AbstractDeviceMoreView;

/**
 * 短信通知: the SMS switch (push type 2) of the device's product type, e.g. "security" for the
 * safety sensors; it is the same switch as that type's in SmsPushConfigActivity. A type the cloud
 * does not list counts as on. The switch stays disabled until the cloud has answered.
 */
public class DeviceMoreSmsPush extends AbstractDeviceMoreView {

    private static final int PUSH_TYPE_SMS = 2;

    private final String productType;

    /**
     * The last state the cloud confirmed.
     */
    private boolean isEnable = false;

    public DeviceMoreSmsPush(Context context, String productType) {
        super(context);
        this.productType = productType;
        useSwitch();
    }

    @Override
    protected int getNameResId() {
        return R.string.device_more_sms_push;
    }

    @Override
    protected void onDeviceSet() {
        PushApiUnit.getInstance().getTypePushInfo(PUSH_TYPE_SMS, new CommonApiListener<UserPushInfo>() {
            @Override
            public void onSuccess(UserPushInfo bean) {
                // 没有找到返回默认值
                isEnable = true;
                if (bean != null && bean.pushInfos != null) {
                    for (UserPushInfo.UserPushInfoBean info : bean.pushInfos) {
                        if (TextUtils.equals(productType, info.productType)) {
                            isEnable = info.pushFlag != 0;
                        }
                    }
                }
                setSwitchState(isEnable);
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.show(msg);
            }
        });
    }

    @Override
    protected void onSwitchClick(boolean checked) {
        DialogUtil.showLoadingDialog(getActivity(), TAG);
        // Sends the inverse of the last confirmed state.
        PushApiUnit.getInstance().setTypePushInfo(productType, !isEnable, PUSH_TYPE_SMS, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                isEnable = !isEnable;
                switch_value.setChecked(isEnable);
                DialogUtil.dismissDialog(getActivity(), TAG);
            }

            @Override
            public void onFail(int code, String msg) {
                switch_value.setChecked(isEnable);
                DialogUtil.dismissDialog(getActivity(), TAG);
                ToastUtil.show(msg);
            }
        });
    }
}

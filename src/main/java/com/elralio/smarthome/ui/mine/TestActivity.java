/*
 * Test screen with buttons that bind a device, post a sample notification and log a Base64 decode
 * result. Each button registers this activity as its listener, and onClickView picks the action by
 * comparing the clicked view with the stored fields.
 */
package com.elralio.smarthome.ui.mine;

import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.notification.NotificationUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;

public class TestActivity extends BaseSupportActivity {
    private static final String GET_DATA = "get_data";

    private TitleView titleView;

    private EditText et_device_id;
    private EditText et_device_type;
    private TextView btn_bind_device;
    private TextView btn_notification;
    private TextView btn_decode;
    private TextView btn_city;

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title("测试").enableBack(this);
        et_device_id = findViewById(R.id.et_device_id);
        et_device_type = findViewById(R.id.et_device_type);
        btn_bind_device = findViewById(R.id.btn_bind_device);
        btn_bind_device.setOnClickListener(this);
        btn_notification = findViewById(R.id.btn_notification);
        btn_notification.setOnClickListener(this);
        btn_decode = findViewById(R.id.btn_decode);
        btn_decode.setOnClickListener(this);
        btn_city = findViewById(R.id.btn_city);
        btn_city.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_bind_device) {
            // Sends the text of both fields as typed, including empty strings, with no checks.
            // After a successful bind, refreshDeviceCacheNet is called with null as its argument.
            DeviceApiUnit.getInstance().bindDevice(et_device_id.getText().toString(), et_device_type.getText().toString(), new CommonApiListener() {
                @Override
                public void onSuccess(Object bean) {
                    ToastUtil.show("绑定成功");
                    DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                }

                @Override
                public void onFail(int code, String msg) {
                    ToastUtil.show(msg);
                }
            });
        } else if (v == btn_notification) {
            // Posts a local notification through NotificationUtil with constant arguments, without
            // any server call.
            NotificationUtil.show(2, "检测到门锁已被打开", "wozaismarthome_channel_push");
        } else if (v == btn_decode) {
            // Only the length of the decoded byte array is logged through WLog, not its content.
            WLog.i(Integer.valueOf(Base64.decode("mitw1kc00435a88eff6a2e==", Base64.NO_WRAP).length));
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_test;
    }
}

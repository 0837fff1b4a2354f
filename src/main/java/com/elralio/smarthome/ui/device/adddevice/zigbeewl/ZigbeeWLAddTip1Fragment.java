/*
 * Walks the user through adding a Zigbee child device through its gateway. Tapping Next publishes
 * an access-network command to the gateway and starts a wait, bounded by a timeout task on a
 * main-thread handler. During the wait, register events are filtered by gateway, by the scanned id
 * if one was given, and by the local device cache. The first event that passes stops the timer and
 * binds that child to the account. Success, bind failure and timeout all end on the shared result
 * fragment with an isSuccess flag.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbeewl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.event.ThingRegisterEvent;
import com.elralio.smarthome.support.mqtt.MQTTCmdHelper;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.adddevice.nb_iot.NBIOTAddResultFragment;
import com.elralio.smarthome.ui.device.adddevice.zigbee30.SpecialDeviceHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 子设备入网：提示设备进入配网模式，下一步让网关（参数"gatewayId"）开放入网60秒，等网关报告新加入的子设备
 * （"register"消息），再把它绑定到账号，需要时让网关绑定开关按键，最后显示结果。界面intent带"deviceId"
 * （扫码得到）时只接受这个设备。
 */
public class ZigbeeWLAddTip1Fragment extends BaseSupportFragment {
    /**
     * Tag of the loading dialog; showing it and each dismiss call use the same tag so they reach
     * the same dialog.
     */
    private static final String GET_DATA = "get_data";
    /**
     * The gateway accepts new devices for 60 s (validTime of the accessNetwork command).
     */
    private static final int ACCESS_NETWORK_TIME = 60 * 1000;

    private TitleView titleView;
    private TextView tv_step;
    private ImageView iv_tip;
    private TextView btn_next;

    private String gatewayId;
    private String type;
    private String deviceId;
    /**
     * True only from a successful publish until the first accepted register event or the timeout;
     * it blocks repeat taps and stray events.
     */
    private boolean isWaiting = false;
    /**
     * Stops a second bind request from starting while one is in flight; both callbacks clear it.
     */
    private boolean isBinding = false;
    /**
     * Main looper, so the timeout runs on the UI thread like the MAIN-mode event handler and the
     * two never touch isWaiting at the same time.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted when the command goes out and removed when a matching register event arrives; if it
     * runs, the add is reported as failed.
     */
    private Runnable accessTimeoutTask = new Runnable() {
        @Override
        public void run() {
            isWaiting = false;
            DialogUtil.dismissDialog(_mActivity, GET_DATA);
            ToastUtil.show(R.string.add_device_no_device_found);
            toResultFragment(false);
        }
    };

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlzigbee_add_tip1;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            }
        });
        tv_step = rootView.findViewById(R.id.tv_step);
        iv_tip = rootView.findViewById(R.id.iv_tip);
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // gatewayId comes from the fragment arguments, while type and deviceId come from the
            // host activity's intent.
            gatewayId = bundle.getString("gatewayId");
        }
        type = _mActivity.getIntent().getStringExtra("type");
        // Null or empty means no scanned device, so any new child of the gateway is accepted.
        deviceId = _mActivity.getIntent().getStringExtra("deviceId");
        tv_step.setText(R.string.add_device_tip_zigbee);
        iv_tip.setImageResource(R.mipmap.image_device_add_zigbee);
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            startAccessNetwork();
        }
    }

    private void startAccessNetwork() {
        // Without this, a second tap would republish and post a second timeout while the first is
        // still pending.
        if (isWaiting) {
            return;
        }
        // False when the command could not go out (no connection to the cloud).
        if (!PublishHelper.publishRequest(MQTTCmdHelper.createAccessNetwork(gatewayId))) {
            ToastUtil.show(R.string.add_device_command_fail);
            return;
        }
        // The flag and the timeout are set only after a successful publish, so a failed send
        // leaves the page idle and ready for another tap.
        isWaiting = true;
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA, 0L);
        handler.postDelayed(accessTimeoutTask, ACCESS_NETWORK_TIME);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ThingRegisterEvent event) {
        // Ignored unless a wait is active, the event's parent is this gateway and it carries a
        // child id.
        if (!isWaiting || !TextUtils.equals(event.parentThing, gatewayId) || TextUtils.isEmpty(event.thingId)) {
            return;
        }
        // A scanned id picks that device only.
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.equals(deviceId, event.thingId)) {
            return;
        }
        // Children the account has already are reported again when the gateway lists them.
        if (MainApplication.getApplication().getDeviceCache().get(event.thingId) != null) {
            return;
        }
        // Clearing the flag and removing the timeout before binding means neither later register
        // events nor the timer can produce a second result.
        isWaiting = false;
        handler.removeCallbacks(accessTimeoutTask);
        // An event without a productCode falls back to the intent's type: an empty
        // event.productCode with type set means the bind uses type.
        String productCode = TextUtils.isEmpty(event.productCode) ? type : event.productCode;
        bindDevice(event.thingId, productCode);
    }

    /**
     * Binds childId under gatewayId; each callback clears isBinding and the loading dialog before
     * going to the result page.
     */
    private void bindDevice(final String childId, final String productCode) {
        if (isBinding) {
            return;
        }
        isBinding = true;
        DeviceApiUnit.getInstance().bindDevice(childId, productCode, null, gatewayId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                isBinding = false;
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // Multi-key switches of the Zigbee 3.0 gateway need their keys bound on the gateway.
                SpecialDeviceHelper.doSpecialDeviceOperation(productCode, childId, gatewayId);
                toResultFragment(true);
                // These refreshes run after navigation and pass no callbacks, so their outcome
                // does not change what this page shows.
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }

            @Override
            public void onFail(int code, String msg) {
                isBinding = false;
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
                toResultFragment(false);
            }
        });
    }

    private void toResultFragment(boolean isSuccess) {
        // Reuses a result fragment the activity already holds and replaces its arguments with the
        // new outcome.
        NBIOTAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(NBIOTAddResultFragment.class);
        if (fragment == null) {
            fragment = new NBIOTAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", isSuccess);
        fragment.setArguments(bundle);
        // Back from the result (retry) returns to this page.
        start(fragment, SINGLETASK);
    }

    @Override
    public void onDestroy() {
        // Drops the pending timeout so it cannot fire and navigate after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

/*
 * Shows a lock's detail screen from the device-cache entry named by the "deviceId" extra, closing
 * if none exists. It draws from cached data, then redraws once the API returns the device
 * properties. The unlock button shows a loading dialog tagged OPEN_LOCK and publishes an unlock
 * command. The outcome returns as a LockOpenEvent that dismisses that dialog and shows a success
 * or failure dialog. The other buttons open the record and key screens, while DeviceEvent and
 * BackLockEvent redraw from the cache.
 */
package com.elralio.smarthome.ui.device.lock;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.IntegerValueBean;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.event.lock.BackLockEvent;
import com.elralio.smarthome.support.event.lock.LockOpenEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.lock.data.WLLockData;
import com.elralio.smarthome.ui.device.lock.manage.MMLockKeysActivity;
import com.elralio.smarthome.ui.device.wozailock.UnlockResultDialog;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MMLockDetailActivity extends BaseSupportActivity {
    /**
     * The dialog tag shared by unlock, which shows the loading dialog, and the LockOpenEvent
     * handler, which dismisses it; both must use the same string.
     */
    private static final String OPEN_LOCK = "open_lock";

    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private View layout_bottom;
    private View btn_unlock;
    private View btn_unlock_record;
    private View btn_lock_temp;

    private Device device;

    /**
     * The context for every dialog here; it is set to this at the start of initView, before any
     * click or event can use it.
     */
    private Activity _mActivity;

    @Override
    protected int getContentResId() {
        return R.layout.activity_mmlock_detail;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        _mActivity = this;
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressedSupport();
                    }
                })
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MMLockDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        layout_bottom = findViewById(R.id.layout_bottom);
        btn_unlock = findViewById(R.id.btn_unlock);
        btn_unlock_record = findViewById(R.id.btn_unlock_record);
        btn_lock_temp = findViewById(R.id.btn_lock_temp);

        // All three buttons route to onClickView, which compares view identity.
        btn_unlock.setOnClickListener(this);
        btn_unlock_record.setOnClickListener(this);
        btn_lock_temp.setOnClickListener(this);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // Without a cached device the activity finishes before drawing or fetching, so later code
        // can count on device being set.
        if (device == null) {
            finish();
            return;
        }
        // Cached data is drawn at once; getDeviceData redraws when the properties arrive.
        updateView();
        getDeviceData();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_unlock) {
            unlock();
        } else if (v == btn_unlock_record) {
            Intent intent = new Intent(this, DeviceRecordActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            intent.putExtra("type", device.type);
            startActivity(intent);
        } else if (v == btn_lock_temp) {
            // The key screen gets only deviceId, while the record screen also gets type.
            Intent intent = new Intent(this, MMLockKeysActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            startActivity(intent);
        }
    }

    /**
     * On success the fetched properties replace device.thingData and the screen redraws. On
     * failure the cached view stays.
     */
    private void getDeviceData() {
        String thingId = device.deviceId;
        DeviceApiUnit.getInstance().getDeviceProperties(thingId, new CommonApiListener<ThingData>() {
            @Override
            public void onFail(int code, String msg) {
            }

            @Override
            public void onSuccess(ThingData thingData) {
                // onEvent nulls device and finishes if the cache entry vanished before this reply.
                if (device == null) {
                    return;
                }
                device.thingData = thingData;
                updateView();
            }
        });
    }


    /**
     * Unlike a fetched-status override, the online check uses device.status as cached; a shared
     * device hides the whole bottom bar, not just one button.
     */
    private void updateView() {
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        if (device.isShared()) {
            layout_bottom.setVisibility(View.GONE);
        } else {
            layout_bottom.setVisibility(View.VISIBLE);
        }
        // The reported properties are a JSON string parsed into WLLockData; null skips parsing.
        String deviceDataStr = device.getThingData().getProperties().getMetadata().getReported();
        if (deviceDataStr != null) {
            WLLockData deviceData = JSON.parseObject(deviceDataStr, WLLockData.class);
            IntegerValueBean LockState = deviceData.LockState;
        }
    }

    /**
     * The loading dialog opens before the command is published. It stays up until a LockOpenEvent
     * with keyType 5 for this device arrives, because no timeout or failure path here closes it.
     */
    private void unlock() {
        DialogUtil.showLoadingDialog(_mActivity, OPEN_LOCK, null);
        PublishHelper.publishRequest(LockCmdHelper.createUnlockCmd(device.deviceId, null));
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first; otherwise back leaves the activity.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent deviceEvent) {
        if (device == null) {
            return;
        }
        // The entry is reloaded because the cache may hold a new object; a removed device closes
        // the screen.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 redraws for any device; action 1 redraws only when the event names this device.
        if (deviceEvent.action == 0) {
            updateView();
        } else if (deviceEvent.action == 1
                && deviceEvent.device != null
                && TextUtils.equals(device.deviceId, deviceEvent.device.deviceId)) {
            updateView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BackLockEvent backLockEvent) {
        // Every BackLockEvent redraws without comparing any device id.
        if (device == null) {
            return;
        }
        updateView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LockOpenEvent lockOpenEvent) {
        // Events for other locks are dropped by matching thingId against this screen's device id.
        if (device != null && TextUtils.equals(lockOpenEvent.thingId, device.deviceId)) {
            // Only keyType 5 closes the loading dialog; other key types for this device leave it
            // open and show nothing.
            if (lockOpenEvent.keyType == 5) {
                DialogUtil.dismissDialog(_mActivity, OPEN_LOCK);
                // State 1 shows the success dialog and state 0 the failure dialog; any other state
                // just closes the loading dialog.
                if (lockOpenEvent.state == 1) {
                    UnlockResultDialog dialog = new UnlockResultDialog(_mActivity);
                    dialog.title(R.string.unlock_success)
                            .content("")
                            .contentImage(R.mipmap.icon_unlock_success)
                            .show();
                } else if (lockOpenEvent.state == 0) {
                    UnlockResultDialog dialog = new UnlockResultDialog(_mActivity);
                    dialog.title(R.string.unlock_failed)
                            .content("")
                            .contentImage(R.mipmap.icon_unlock_failed)
                            .show();
                }
            }
        }
    }


    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}

/*
 * Detail screen for one lock device held in the application's device cache. initView looks up the
 * device by the deviceId extra, closing at once if it is missing, draws it with updateView and
 * then requests fresh properties from the server, whose reply replaces the device's thing data and
 * redraws. updateView shows online or offline panels, hides the bottom bar for shared devices and
 * reads battery level and back-lock state from the reported JSON. Device and back-lock events
 * redraw the screen, and the unlock button opens a keypad fragment that the back button pops
 * first.
 */
package com.elralio.smarthome.ui.device.lock;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.lock.data.WLLockData;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;
import com.elralio.smarthome.ui.share.ShareUsersActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DTLockDetailActivity extends BaseSupportActivity {

    private TitleView titleView;

    private View layout_offline, layout_device, layout_bottom;
    private View btn_unlock, btn_unlock_record, btn_lock_share;
    private ImageView iv_battery, iv_back_lock;
    private TextView tv_battery, tv_back_lock;

    /**
     * Re-read from the cache in onEvent, so it can point to a new object after each device event;
     * becomes null when the device is removed from the cache.
     */
    private Device device;

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // The placeholder title stays until updateView puts in the alias.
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
                        // device is only set later in initView, but this listener runs on tap,
                        // after the lookup.
                        Intent intent = new Intent(DTLockDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        layout_bottom = findViewById(R.id.layout_bottom);
        btn_unlock = findViewById(R.id.btn_unlock);
        btn_unlock_record = findViewById(R.id.btn_unlock_record);
        btn_lock_share = findViewById(R.id.btn_lock_share);
        btn_unlock.setOnClickListener(this);
        btn_unlock_record.setOnClickListener(this);
        btn_lock_share.setOnClickListener(this);

        iv_battery = findViewById(R.id.iv_battery);
        iv_back_lock = findViewById(R.id.iv_back_lock);
        tv_battery = findViewById(R.id.tv_battery);
        tv_back_lock = findViewById(R.id.tv_back_lock);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // Finishing and returning here keeps updateView and getDeviceData from running with no
        // device.
        if (device == null) {
            this.finish();
            return;
        }

        updateView();

        // 请求设备最新数据
        getDeviceData();

    }

    @Override
    public void onClickView(View v) {
        if (v == btn_unlock) {
            // Reuses the keypad fragment if already added, otherwise makes a new one; its
            // arguments name the device and type before it is loaded into layout_container.
            DTLockKeypadFragment keypadFragment = findFragment(DTLockKeypadFragment.class);
            if (keypadFragment == null) {
                keypadFragment = new DTLockKeypadFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", device.deviceId);
            bundle.putString("type", device.type);
            keypadFragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container, keypadFragment, true, true);
        } else if (v == btn_unlock_record) {
            Intent intent = new Intent(this, DeviceRecordActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            intent.putExtra("type", device.type);
            startActivity(intent);
        } else if (v == btn_lock_share) {
            Intent intent = new Intent(this, ShareUsersActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            intent.putExtra("type", device.type);
            startActivity(intent);
        }
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData data) {
                // The reply can arrive after a device event has cleared device, so it is checked
                // before use.
                if (device == null) {
                    return;
                }
                device.thingData = data;
                updateView();
            }

            // On failure the screen keeps showing the cached data.
            @Override
            public void onFail(int errorCode, String errorMsg) {
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void updateView() {
        titleView.title(device.getAlias());

        // 设备是否在线
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }

        // 如果设备是被分享的则没有底部布局
        if (device.isShared()) {
            layout_bottom.setVisibility(View.GONE);
        } else {
            layout_bottom.setVisibility(View.VISIBLE);
        }

        // If nothing has been reported the battery and back-lock views keep whatever they showed
        // before.
        String jsonString = device.getThingData().getProperties().getMetadata().getReported();
        if (jsonString != null) {
            WLLockData data = JSON.parseObject(jsonString, WLLockData.class);

            IntegerValueBean lockStateBean = data.LockState;

            // Maps level 0 to the empty icon, 1 to low, 2 to high and any other value, such as 3,
            // to full; e.g. a reported value of 2 shows the high icon.
            if (data.ElectricitLevel != null) {
                int e = data.ElectricitLevel.value;
                if (e == 0) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_empty);
                    tv_battery.setText("低");
                } else if (e == 1) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_low);
                    tv_battery.setText("中");
                } else if (e == 2) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_high);
                    tv_battery.setText("中");
                } else {
                    iv_battery.setImageResource(R.mipmap.icon_battery_full);
                    tv_battery.setText("高");
                }
            }

            if (data.BackLockState != null) {
                // Only 0 counts as off; any other value shows the back lock as on.
                if (data.BackLockState.value == 0) {
                    iv_back_lock.setImageResource(R.mipmap.icon_lock_backlock_n);
                    tv_back_lock.setText(R.string.back_lock_off);
                } else {
                    iv_back_lock.setImageResource(R.mipmap.icon_lock_backlock_s);
                    tv_back_lock.setText(R.string.back_lock_on);
                }
            }

        }
    }

    @Override
    public void onBackPressedSupport() {
        // Pops the visible top fragment, such as the keypad, before letting back close the
        // activity.
        BaseSupportFragment topFragment = (BaseSupportFragment)getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        // The cached object is fetched again so the screen shows the latest copy after any change.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            this.finish();
            return;
        }
        // Action 0 redraws for any device, action 1 only when the event names this device; other
        // actions do nothing beyond the cache refresh.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BackLockEvent event) {
        if (device == null) {
            return;
        }
        updateView();
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_dtlock_detail;
    }
}

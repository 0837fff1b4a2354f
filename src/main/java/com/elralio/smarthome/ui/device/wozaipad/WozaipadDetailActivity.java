/*
 * Shows one lock's detail page. It looks up the device in the application's device cache by the
 * deviceId extra, draws the title, the bottom bar, and the signal and battery state from the
 * cached reported data, then fetches fresh properties from the server and redraws. The unlock
 * button opens the keypad fragment inside this activity, and the other buttons start the record,
 * share and key-management screens, each passing deviceId and type. A DeviceEvent re-reads the
 * device from the cache and redraws, or finishes the page if the device is gone. Back first pops a
 * visible top fragment before leaving the page.
 */
package com.elralio.smarthome.ui.device.wozaipad;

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
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.wozailock.WozailockKeypadFragment;
import com.elralio.smarthome.ui.device.wozailock.data.LockData;
import com.elralio.smarthome.ui.device.wozailock.manage.WozailockKeysActivity;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;
import com.elralio.smarthome.ui.share.ShareUsersActivity;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WozaipadDetailActivity extends BaseSupportActivity {
    private TitleView titleView;

    /**
     * Cached device shown by this page; it is replaced on each DeviceEvent, and a null lookup at
     * start or in the event handler closes the activity.
     */
    private Device device;

    private View layout_bottom;
    private View btn_unlock_manage;
    private View btn_lock_share;
    private View btn_unlock_record;
    private View btn_unlock;
    private View layout_saving_mode;
    private ImageView iv_battery;
    private ImageView iv_signal;
    private ImageView iv_mode;
    private TextView tv_battery;
    private TextView tv_signal;
    private TextView tv_mode;

    @Override
    protected int getContentResId() {
        return R.layout.activity_wozailock_detail;
    }

    @Override
    protected void initView() {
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
                        Intent intent = new Intent(WozaipadDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_bottom = findViewById(R.id.layout_bottom);
        btn_unlock = findViewById(R.id.btn_unlock);
        btn_unlock_record = findViewById(R.id.btn_unlock_record);
        btn_lock_share = findViewById(R.id.btn_lock_share);
        btn_unlock_manage = findViewById(R.id.btn_unlock_manage);
        btn_unlock.setOnClickListener(this);
        btn_unlock_record.setOnClickListener(this);
        btn_lock_share.setOnClickListener(this);
        btn_unlock_manage.setOnClickListener(this);
        layout_saving_mode = findViewById(R.id.layout_saving_mode);
        iv_battery = findViewById(R.id.iv_battery);
        iv_signal = findViewById(R.id.iv_signal);
        iv_mode = findViewById(R.id.iv_mode);
        tv_battery = findViewById(R.id.tv_battery);
        tv_signal = findViewById(R.id.tv_signal);
        tv_mode = findViewById(R.id.tv_mode);

        // An id missing from the cache leaves device null, so the page finishes before drawing or
        // sending any request.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device != null) {
            updateView();
            getDeviceData();
        } else {
            finish();
        }
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_unlock) {
            // Reuses a keypad fragment that is already present, or creates one, and sets arguments
            // carrying the current device's id and type before loading it into layout_container.
            WozailockKeypadFragment wozailockKeypadFragment = findFragment(WozailockKeypadFragment.class);
            if (wozailockKeypadFragment == null) wozailockKeypadFragment = new WozailockKeypadFragment();
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", device.deviceId);
            bundle.putString("type", device.type);
            wozailockKeypadFragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container, wozailockKeypadFragment, true, true);
        } else if (v == btn_unlock_record) {
            Intent intent = new Intent(this, DeviceRecordActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            intent.putExtra("type", device.type);
            // Passes the fixed event id LockOpenNotification along with the device, so the record
            // screen is opened for that event kind.
            intent.putExtra("eventId", "LockOpenNotification");
            startActivity(intent);
        } else if (v == btn_lock_share) {
            Intent intent = new Intent(this, ShareUsersActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            intent.putExtra("type", device.type);
            startActivity(intent);
        } else if (v == btn_unlock_manage) {
            Intent intent = new Intent(this, WozailockKeysActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            intent.putExtra("type", device.type);
            startActivity(intent);
        }
    }

    /**
     * Requests the device's current properties. On success it stores them on the cached Device
     * object and redraws. Failures are ignored, so the page keeps showing the cached state.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                // The callback can arrive after device was replaced by a null cache lookup in
                // onEvent, so it returns without touching the views.
                if (device == null) {
                    return;
                }
                device.thingData = bean;
                updateView();
            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    /**
     * Redraws from device alone, which lets initView, getDeviceData and onEvent all share it.
     * Shared devices get layout_bottom hidden; owned devices get it shown.
     */
    private void updateView() {
        titleView.title(device.getAlias());

        if (device.isShared()) {
            layout_bottom.setVisibility(View.GONE);
        } else {
            layout_bottom.setVisibility(View.VISIBLE);
        }

        // reported is the device's last reported state as JSON. When it is null, the signal and
        // battery views keep whatever they showed before.
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        if (null != reported) {
            LockData lockData = JSON.parseObject(reported, LockData.class);
            IntegerValueBean lockState = lockData.LockState;
            // Each field is optional in the parsed LockData, so a missing RSSI or battery value
            // leaves its icon and text unchanged.
            if (lockData.WiFI_RSSI != null) {
                int value = lockData.WiFI_RSSI.value;
                // RSSI bands: below -70 is low, -70 to -56 is middle, and -55 or above is high.
                // For example, -60 is not below -70 but is below -55, so it shows the normal icon
                // with the middle text.
                if (value < -70) {
                    iv_signal.setImageResource(R.mipmap.icon_wifi_signal_low);
                    tv_signal.setText(R.string.signal_strength_low);
                } else if (value < -55) {
                    iv_signal.setImageResource(R.mipmap.icon_wifi_signal_normal);
                    tv_signal.setText(R.string.signal_strength_middle);
                } else {
                    iv_signal.setImageResource(R.mipmap.icon_wifi_signal_high);
                    tv_signal.setText(R.string.signal_strength_high);
                }
            }

            if (lockData.Electricit != null) {
                int value = lockData.Electricit.value;
                // The doubled percent sign prints a literal "%", so a value of 45 becomes "45%".
                tv_battery.setText(String.format(Locale.CHINA, "%d%%", value));
                // Battery bands: 0–19 empty, 20–39 low, 40–59 normal, 60–94 high, and 95 or more
                // full. For example, 45 fails the first two tests, passes value < 60, and shows
                // the normal icon.
                if (value < 20) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_empty);
                } else if (value < 40) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_low);
                } else if (value < 60) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_normal);
                } else if (value < 95) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_high);
                } else {
                    iv_battery.setImageResource(R.mipmap.icon_battery_full);
                }
            }
        }
    }

    @Override
    public void onBackPressedSupport() {
        // When a fragment such as the keypad is showing over the page, back closes only that
        // fragment. Otherwise the base class handles back and the activity leaves.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (null != topFragment && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    /**
     * Runs on the main thread because it touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        // Re-reads from the cache because the cache may hold a new Device object or may have
        // dropped this one.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // action 0 refreshes all devices, action 1 refreshes a single device
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1 &&
                event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
            updateView();
        }
    }
}

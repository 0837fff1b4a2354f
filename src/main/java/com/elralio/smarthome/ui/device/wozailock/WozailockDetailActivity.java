/*
 * Detail screen for one lock device, looked up in the device cache by the "deviceId" extra. The
 * screen closes when that device is missing. It first draws from cached data, then requests the
 * device properties and redraws. updateView sets the alias, hides the bottom actions for shared
 * devices, and parses the reported JSON to show Wi-Fi signal and battery level. The bottom buttons
 * open a keypad fragment or other screens for the same device. Device events from the EventBus
 * reload the device from the cache and either redraw or close the screen.
 */
package com.elralio.smarthome.ui.device.wozailock;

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
import com.elralio.smarthome.ui.device.wozailock.data.LockData;
import com.elralio.smarthome.ui.device.wozailock.manage.WozailockKeysActivity;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;
import com.elralio.smarthome.ui.share.ShareUsersActivity;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WozailockDetailActivity extends BaseSupportActivity {
    private TitleView titleView;

    private View layout_bottom;
    private View btn_unlock;
    private View btn_unlock_record;
    private View btn_lock_share;
    private View btn_unlock_manage;

    private View layout_saving_mode;
    private ImageView iv_battery, iv_signal, iv_mode;
    private TextView tv_battery, tv_signal, tv_mode;

    private Device device;

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // The placeholder title is replaced with the device alias as soon as updateView runs.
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
                        Intent intent = new Intent(WozailockDetailActivity.this, DeviceMoreActivity.class);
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

        // The views are bound above before this lookup, because updateView writes to them straight
        // away.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }

        updateView(false);
        getDeviceData();
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_wozailock_detail;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_unlock) {
            // An already attached keypad fragment is reused, but its arguments are replaced on
            // every tap.
            WozailockKeypadFragment fragment = findFragment(WozailockKeypadFragment.class);
            if (fragment == null) {
                fragment = new WozailockKeypadFragment();
            }
            Bundle args = new Bundle();
            args.putString("deviceId", device.deviceId);
            args.putString("type", device.type);
            fragment.setArguments(args);
            loadRootFragment(R.id.layout_container, fragment, true, true);
        } else if (v == btn_unlock_record) {
            Intent intent = new Intent(this, DeviceRecordActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            intent.putExtra("type", device.type);
            // Opens the record screen limited to this event id.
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
     * A failure is ignored, so the screen keeps the cached data. onSuccess stores the fresh
     * ThingData on the cached Device object itself.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                if (device == null) {
                    return;
                }
                device.thingData = bean;
                updateView(true);
            }

            @Override
            public void onFail(int errorCode, String msg) {

            }
        });
    }

    /**
     * requestData is true only after a fresh fetch, so device.status is overwritten only by data
     * just returned from the API, not by an older cached report. When there is no reported JSON,
     * only the title and the bottom layout are updated.
     */
    private void updateView(boolean requestData) {
        titleView.title(device.getAlias());

        if (device.isShared()) {
            layout_bottom.setVisibility(View.GONE);
        } else {
            layout_bottom.setVisibility(View.VISIBLE);
        }

        String reportedStr = device.getThingData().getProperties().getMetadata().getReported();
        if (reportedStr != null) {
            LockData lockData = JSON.parseObject(reportedStr, LockData.class);
            if (requestData && lockData.Status != null) {
                device.status = lockData.Status.value;
            }

            IntegerValueBean lockStatus = lockData.LockState;

            if (lockData.WiFI_RSSI != null) {
                int signal = lockData.WiFI_RSSI.value;
                // Thresholds in RSSI: below -70 is low, -70 to -56 is middle, -55 and above is
                // high. For example, -60 shows the middle icon and text.
                if (signal < -70) {
                    iv_signal.setImageResource(R.mipmap.icon_wifi_signal_low);
                    tv_signal.setText(R.string.signal_strength_low);
                } else if (signal < -55) {
                    iv_signal.setImageResource(R.mipmap.icon_wifi_signal_normal);
                    tv_signal.setText(R.string.signal_strength_middle);
                } else {
                    iv_signal.setImageResource(R.mipmap.icon_wifi_signal_high);
                    tv_signal.setText(R.string.signal_strength_high);
                }
            }

            if (lockData.Electricit != null) {
                int quantity = lockData.Electricit.value;
                // A value of 35 is shown as "35%" together with the low icon, since 35 falls in
                // the 20–39 band.
                tv_battery.setText(String.format(Locale.CHINA, "%d%%", quantity));

                // Bands: under 20 empty, 20–39 low, 40–59 normal, 60–94 high, 95 and up full.
                if (quantity < 20) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_empty);
                } else if (quantity < 40) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_low);
                } else if (quantity < 60) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_normal);
                } else if (quantity < 95) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_high);
                } else {
                    iv_battery.setImageResource(R.mipmap.icon_battery_full);
                }
            }
        }
    }

    @Override
    public void onBackPressedSupport() {
        // Back first pops a visible top fragment, such as the keypad, and only leaves the activity
        // when none is showing.
        BaseSupportFragment fragment = (BaseSupportFragment) getTopFragment();
        if (fragment != null && fragment.isSupportVisible()) {
            fragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        // Every event reloads the device from the cache, so the field points at the current cache
        // entry. A device that is no longer in the cache closes the screen.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }

        // Action 0 redraws for any device. Action 1 redraws only when the event is for this
        // device. Other actions reload the device but do not redraw.
        if (event.action == 0) {
            updateView(false);
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView(false);
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}

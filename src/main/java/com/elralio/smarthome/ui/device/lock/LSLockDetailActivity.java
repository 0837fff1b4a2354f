/*
 * Shows one lock's detail screen. It looks up the device in the application's device cache by the
 * "deviceId" intent extra and closes at once if nothing is found. It first draws from the cached
 * data, then fetches the device properties over the API and redraws; a reported Status from that
 * fetch overrides the cached status before the online check. The buttons open the keypad fragment,
 * the record screen or the share screen, each getting deviceId and type. Each DeviceEvent re-reads
 * the cache entry and redraws, and back pops a visible top fragment before leaving the activity.
 */
package com.elralio.smarthome.ui.device.lock;

import android.content.Intent;
import android.os.Bundle;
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
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.lock.record.LSLockRecordActivity;
import com.elralio.smarthome.ui.device.wozailock.WozailockKeypadFragment;
import com.elralio.smarthome.ui.device.wozailock.data.LockData;
import com.elralio.smarthome.ui.share.ShareUsersActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LSLockDetailActivity extends BaseSupportActivity {

    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private View layout_bottom;
    private View btn_unlock;
    private View btn_unlock_record;
    private View btn_lock_share;

    /**
     * The cache entry on display. It is set in initView and replaced on every DeviceEvent, so
     * other code should read this field rather than keep an older reference.
     */
    private Device device;

    @Override
    protected int getContentResId() {
        return R.layout.activity_lslock_detail;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // The title shows the unknown-device text until updateView puts in the alias. The back
        // arrow goes through onBackPressedSupport, so an open keypad is popped first.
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
                        Intent intent = new Intent(LSLockDetailActivity.this, DeviceMoreActivity.class);
                        // Reads the field at click time, so it uses whichever cache entry the last
                        // event stored.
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

        // The activity is the listener for all three buttons, and onClickView tells them apart by
        // comparing the view identity.
        btn_unlock.setOnClickListener(this);
        btn_unlock_record.setOnClickListener(this);
        btn_lock_share.setOnClickListener(this);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // A missing extra or an unknown id ends the screen before any redraw or fetch, so every
        // later method can count on device being set.
        if (device == null) {
            finish();
            return;
        }
        // The first draw passes false, so the cached status stands until the HTTP reply arrives
        // and calls updateView(true).
        updateView(false);
        getDeviceData();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_unlock) {
            // The keypad of the WiFi locks, whose data this lock shares; reused, with new arguments.
            WozailockKeypadFragment fragment = findFragment(WozailockKeypadFragment.class);
            if (fragment == null) {
                fragment = new WozailockKeypadFragment();
            }
            // A fresh bundle is built on every open, so the keypad always reads the current
            // deviceId and type from its arguments.
            Bundle args = new Bundle();
            args.putString("deviceId", device.deviceId);
            args.putString("type", device.type);
            fragment.setArguments(args);
            // The keypad is shown inside layout_container; the back arrow or back key later pops
            // it through onBackPressedSupport.
            loadRootFragment(R.id.layout_container, fragment, true, true);
        } else if (v == btn_unlock_record) {
            Intent intent = new Intent(this, LSLockRecordActivity.class);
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


    /**
     * On success the fetched properties replace device.thingData, and the screen redraws with
     * hasHttpResult true. On failure nothing happens and the cached view stays.
     */
    private void getDeviceData() {
        String thingId = device.deviceId;
        DeviceApiUnit.getInstance().getDeviceProperties(thingId, new CommonApiListener<ThingData>() {
            @Override
            public void onFail(int code, String msg) {
            }

            @Override
            public void onSuccess(ThingData thingData) {
                // onEvent sets device to null and finishes when the cache entry disappears, which
                // can happen before this reply arrives.
                if (device == null) {
                    return;
                }
                device.thingData = thingData;
                updateView(true);
            }
        });
    }


    /**
     * Only getDeviceData passes true. With true and a reported Status, device.status becomes
     * Status.value before isOnLine decides which layout shows. With false, as from initView or
     * events, the status already on the device is used unchanged.
     */
    private void updateView(boolean hasHttpResult) {
        titleView.title(device.getAlias());
        // A device shared to this user hides the share button; only an unshared device offers
        // sharing.
        if (device.isShared()) {
            btn_lock_share.setVisibility(View.GONE);
        } else {
            btn_lock_share.setVisibility(View.VISIBLE);
        }
        // The reported properties are a JSON string, parsed into LockData; null means nothing was
        // reported, and parsing is skipped.
        String deviceDataStr = device.getThingData().getProperties().getMetadata().getReported();
        if (deviceDataStr != null) {
            LockData deviceData = JSON.parseObject(deviceDataStr, LockData.class);
            if (hasHttpResult && deviceData.Status != null) {
                //接口返回的时候要更新,接口的status比device的优先
                device.status = deviceData.Status.value;
            }
            IntegerValueBean LockState = deviceData.LockState;

        }
        // after the fetched Status above, which decides whether the lock is online
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment, namely the keypad, is popped first; otherwise back finishes the
        // activity as usual.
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
        // The entry is looked up again because the cache may hold a new object. If the device was
        // removed, the screen closes.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 redraws whichever device the event names. Action 1 redraws only when the
        // event's device has this screen's id, and other actions are ignored.
        if (deviceEvent.action == 0) {
            updateView(false);
        } else if (deviceEvent.action == 1
                && deviceEvent.device != null
                && TextUtils.equals(device.deviceId, deviceEvent.device.deviceId)) {
            updateView(false);
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}

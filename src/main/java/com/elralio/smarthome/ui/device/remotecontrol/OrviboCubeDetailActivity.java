/*
 * Shows a remote-control hub found by the intent's deviceId in the application's device cache. The
 * screen sets an image chosen by type, the alias as the title, an online or offline panel, and a
 * count of child devices worked out off the main thread. Two buttons load the device list fragment
 * or the add list fragment into the container, passing deviceId and type. DeviceEvent callbacks on
 * the main thread re-read the device from the cache and refresh the screen, and finish it when the
 * device is gone. Back first pops a visible child fragment.
 */
package com.elralio.smarthome.ui.device.remotecontrol;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;

import java.lang.ref.WeakReference;
import java.util.Collection;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 欧瑞博魔方设备详情
 */

public class OrviboCubeDetailActivity extends BaseSupportActivity {
    private TitleView titleView;
    /**
     * updateView always shows exactly one of these, layout_device when online and layout_offline
     * otherwise.
     */
    private View layout_offline, layout_device;
    private View btn_rc, btn_add;
    private TextView tv_rc_count;

    /**
     * Replaced from the cache on each DeviceEvent; a null result finishes the activity.
     */
    private Device device;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_orvibo_cube;
    }

    @Override
    protected void initView() {
        titleView = (TitleView) findViewById(R.id.title_view);

        // 头部导航栏初始化
        titleView.title(getString(R.string.unknown_device))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressedSupport();
                    }
                }).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrviboCubeDetailActivity.this, DeviceMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        btn_rc = findViewById(R.id.btn_rc);
        btn_add = findViewById(R.id.btn_add);

        btn_rc.setOnClickListener(this);
        btn_add.setOnClickListener(this);
        tv_rc_count = (TextView) findViewById(R.id.tv_rc_count);

        String deviceId = getIntent().getStringExtra("deviceId");

        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // Finishing and returning keeps the lines below from using a null device when the cache
        // has no entry for the id.
        if (device == null) {                            // 传过来的设备ID找不到设备
            finish();
            return;
        }

        ImageView iv_device_image = (ImageView) findViewById(R.id.iv_device_image);
        // Any type other than RC_OR or RC_OC keeps the image set in the layout.
        if ("RC_OR".equals(device.type)) {
            iv_device_image.setImageResource(R.mipmap.image_orvibo_cube_detail);
        } else if ("RC_OC".equals(device.type)) {
            iv_device_image.setImageResource(R.mipmap.image_orvibo_rc_oc_detail);
        }

        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_rc) {
            OrviboCubeDeviceListFragment fragment = findFragment(OrviboCubeDeviceListFragment.class);
            if (fragment == null) {
                fragment = new OrviboCubeDeviceListFragment();
            }
            // Both buttons pass the same deviceId and type, so the loaded fragment knows its
            // parent hub. An instance already in the activity is reused with the new arguments.
            Bundle args = new Bundle();
            args.putString("deviceId", device.deviceId);
            args.putString("type", device.type);
            fragment.setArguments(args);
            loadRootFragment(R.id.layout_container, fragment, true, true);
        } else if (v == btn_add) {
            OrviboCubeRCAddListFragment fragment = findFragment(OrviboCubeRCAddListFragment.class);
            if (fragment == null) {
                fragment = new OrviboCubeRCAddListFragment();
            }
            Bundle args = new Bundle();
            args.putString("deviceId", device.deviceId);
            args.putString("type", device.type);
            fragment.setArguments(args);
            loadRootFragment(R.id.layout_container, fragment, true, true);
        }
    }

    private void updateView() {
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }

        // 计算子设备数量
        Collection<Device> devices = MainApplication.getApplication().getDeviceCache().getDevices();
        // Each call starts a new task. The collection and the id go in as Object varargs in the
        // order doInBackground casts them.
        new CountAsyncTask(tv_rc_count).execute(devices, device.deviceId);
    }

    @Override
    public void onBackPressedSupport() {
        // 对于 点击返回按钮的回调 进行拦截
        BaseSupportFragment fragment = (BaseSupportFragment) getTopFragment();
        // A visible child fragment pops itself, so back closes the activity only when no child is
        // showing. The cast assumes the top fragment is a BaseSupportFragment.
        if (fragment != null && fragment.isSupportVisible()) {        // 由子fragment处理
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
        // 当前设备的子设备发生变化
        if (event.device != null && TextUtils.equals(device.deviceId, event.device.parentThing)) {
            updateView();
        }

        // Re-read by id so later checks see the latest cached state.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);    // 设备信息更新

        if (device == null) {                            // 如果删除了设备或者设备为空，当前界面没了
            finish();
            return;
        }

        // Action 0 always refreshes; action 1 refreshes only when the event is about this hub
        // itself.
        if (event.action == 0) {        // 更新设备状态
            updateView();
        } else if (event.action == 1) {    // 设备信息更新
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }

    private void getDeviceData() {
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    private static class CountAsyncTask extends AsyncTask<Object, String, Integer> {
        /**
         * The TextView is held weakly so a finished activity's view can be collected while the
         * count runs; onPostExecute skips the update once it is gone.
         */
        private WeakReference<TextView> textViewWeakReference;

        CountAsyncTask(TextView textView) {
            textViewWeakReference = new WeakReference<>(textView);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Integer doInBackground(Object... objs) {
            Collection<Device> devices = (Collection<Device>) objs[0];
            String deviceId = (String) objs[1];
            int count = 0;
            // A device counts when its parentThing equals the hub id. For example, three such
            // devices in the cache give 3 in tv_rc_count.
            for (Device device : devices) {
                if (TextUtils.equals(deviceId, device.parentThing)) {
                    count++;
                }
            }
            return count;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            TextView textView = textViewWeakReference.get();
            if(textView != null) {
                textView.setText(String.valueOf(integer));
            }
        }
    }
}

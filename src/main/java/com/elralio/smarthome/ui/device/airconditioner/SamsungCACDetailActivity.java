/*
 * Shows one parent device and the child devices in the device cache whose parentThing equals its
 * id, as a RecyclerView list, with buttons that publish an all-on or all-off command over MQTT.
 * initView reads deviceId from the intent and looks the device up in the application device cache,
 * closing the screen if it is absent, then calls updateView and getDeviceData. getDeviceData
 * filters the cache on a background AsyncTask into the adapter, and separately fetches child
 * properties from the API and attaches each ThingData to the matching cached child. DeviceEvents
 * from EventBus re-read the parent from the cache, refilter the list and refresh the title after a
 * rename.
 */
package com.elralio.smarthome.ui.device.airconditioner;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.ThingDataListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceRoute;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.util.VibratorUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.view.dialog.EditDialog;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.remotecontrol.RemoteControlCmdHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SamsungCACDetailActivity extends BaseSupportActivity {
    /**
     * Tag for the loading dialog shown during a rename, so the same dialog can be dismissed from
     * either API callback.
     */
    private static final String GET_DATA = "get_data";

    /**
     * Replaced with a fresh cache lookup on every DeviceEvent, while deviceId stays fixed so that
     * lookup keeps working.
     */
    private Device device;
    private String deviceId;

    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private View btn_open_all;
    private View btn_close_all;
    private RecyclerView rv_list;

    private SamsungCACDDeviceListAdapter adapter;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_ac_ss;
    }

    @Override
    protected void initView() {
        titleView = (TitleView) findViewById(R.id.title_view);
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
                        Intent intent = new Intent(SamsungCACDetailActivity.this, DeviceMoreActivity.class);
                        // The more-settings screen receives the parent's id, not a child's; device
                        // has been assigned by the end of initView, before any tap can reach this
                        // listener.
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        btn_open_all = findViewById(R.id.btn_open_all);
        btn_close_all = findViewById(R.id.btn_close_all);
        btn_open_all.setOnClickListener(this);
        btn_close_all.setOnClickListener(this);

        rv_list = (RecyclerView) findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        // A row tap opens that child's own detail screen through DeviceRoute; a rename opens an
        // edit dialog prefilled with the child's current alias and hands the entered text to
        // changeDeviceName.
        adapter = new SamsungCACDDeviceListAdapter(new SamsungCACDDeviceListAdapter.OnDeviceSelectedListener() {
            @Override
            public void onDeviceSelected(int position, final Device device) {
                DeviceRoute.startDetailActivity(SamsungCACDetailActivity.this, device);
            }

            @Override
            public void onDeviceRename(int position, Device device) {
                EditDialog editDialog = DialogUtil.getEditDialog(SamsungCACDetailActivity.this, getString(R.string.rename),
                        device.getAlias(), "", new EditDialog.OkCallback() {
                            @Override
                            public void ok(String editText) {
                                changeDeviceName(device, editText);
                            }
                        });
                editDialog.show();
            }
        });
        rv_list.setAdapter(adapter);
        // The lookup runs after the adapter is attached, so finishing on a missing device still
        // leaves every view initialized.
        deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            this.finish();
            return;
        }
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows on return so they show any changes made to the Device objects the
        // adapter holds while this screen was hidden.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_open_all) {
            // The second argument is 1 for all-on and 0 for all-off; the boolean from
            // publishRequest picks between a button vibration and a failure toast.
            if (PublishHelper.publishRequest(RemoteControlCmdHelper.createPowerSwitchAll(device.deviceId, 1))) {
                VibratorUtil.buttonVibration();
            } else {
                ToastUtil.show("发送失败");
            }
        } else if (v == btn_close_all) {
            if (PublishHelper.publishRequest(RemoteControlCmdHelper.createPowerSwitchAll(device.deviceId, 0))) {
                VibratorUtil.buttonVibration();
            } else {
                ToastUtil.show("发送失败");
            }
        }
    }

    private void getDeviceData() {
        // The cached child list is loaded first, on a background task; the network result then
        // sets thingData on devices fetched from the cache by thingId, and notifyDataSetChanged
        // redraws the rows without rebuilding the list.
        getChildDevicesCache();
        DeviceApiUnit.getInstance().getChildThingProperties(device.deviceId, new CommonApiListener<ThingDataListBean>() {
            @Override
            public void onSuccess(ThingDataListBean bean) {
                // A missing or empty childThings list leaves the rows as they are; a ThingData
                // whose thingId is not in the cache is skipped.
                if (bean.childThings != null && bean.childThings.size() > 0) {
                    for (ThingData thingData : bean.childThings) {
                        Device subDevice = MainApplication.getApplication().getDeviceCache().get(thingData.thingId);
                        if (subDevice != null) {
                            subDevice.thingData = thingData;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            // Failures are ignored, so the list keeps whatever cached data it already shows.
            @Override
            public void onFail(int errCode, String errorMessage) {

            }
        });
    }

    /**
     * An empty name is ignored. The loading dialog keyed by GET_DATA is dismissed on both success
     * and failure. On success the alias of the renamed indoor unit is updated, and a DeviceEvent
     * with action 1 is posted so listeners, including onEvent here, refresh the unit list.
     */
    private void changeDeviceName(final Device device, final String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            return;
        }
        DialogUtil.showLoadingDialog(this, GET_DATA);
        DeviceApiUnit.getInstance().modifyDeviceInfo(device.deviceId, deviceName, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                DialogUtil.dismissDialog(SamsungCACDetailActivity.this, GET_DATA);
                ToastUtil.show(R.string.change_success);
                device.setAlias(deviceName);
                EventBus.getDefault().post(new DeviceEvent(1, device));
            }

            @Override
            public void onFail(int errCode, String errorMessage) {
                DialogUtil.dismissDialog(SamsungCACDetailActivity.this, GET_DATA);
                ToastUtil.show(errorMessage);
            }
        });
    }

    /**
     * Sets only the title and which of the offline or device layouts is visible; the child rows
     * are drawn by the adapter.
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
    }

    private void getChildDevicesCache() {
        // The cached collection and the parent id are passed as the two varargs, in the order
        // doInBackground casts them.
        GetChildDevicesAsyncTask childDevicesAsyncTask = new GetChildDevicesAsyncTask(this);
        childDevicesAsyncTask.execute(MainApplication.getApplication().getDeviceCache().getDevices(), deviceId);
    }

    /**
     * Holds the activity weakly so a pending task does not keep a closed screen alive;
     * onPostExecute skips the update once the reference has been cleared.
     */
    private static class GetChildDevicesAsyncTask extends AsyncTask<Object, String, ArrayList<Device>> {
        private WeakReference<SamsungCACDetailActivity> contextWeakReference;

        GetChildDevicesAsyncTask(SamsungCACDetailActivity fragment) {
            contextWeakReference = new WeakReference<>(fragment);
        }

        @SafeVarargs
        @Override
        protected final ArrayList<Device> doInBackground(Object... args) {
            // Linear scan over every cached device. Example: devices with parentThing A, A and B
            // and deviceId A give a list of the first two.
            Collection<Device> devices = (Collection<Device>) args[0];
            String deviceId = (String) args[1];
            ArrayList<Device> deviceList = new ArrayList<>();
            for (Device device : devices) {
                if (TextUtils.equals(deviceId, device.parentThing)) {
                    deviceList.add(device);
                }
            }
            return deviceList;
        }

        @Override
        protected void onPostExecute(ArrayList<Device> deviceList) {
            // Runs on the main thread, so the adapter can be updated directly.
            SamsungCACDetailActivity fragment = contextWeakReference.get();
            if (fragment != null) {
                fragment.loadDevices(deviceList);
            }
        }
    }

    /**
     * Replaces the adapter data wholesale with the filtered list.
     */
    private void loadDevices(List<Device> deviceList) {
        adapter.setData(deviceList);
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // If the parent has left the cache, the screen closes instead of showing stale data.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0, or any event whose device is a child of this parent, rebuilds the list. A
        // rename from changeDeviceName posts action 1 with the child, whose parentThing matches,
        // so the row shows the new alias.
        if (event.action == 0 || (event.device != null && TextUtils.equals(deviceId, event.device.parentThing))) {
            getChildDevicesCache();
        }
        // Action 1 about the parent itself only refreshes the title, read again from the cache.
        if (event.action == 1) {
            if (event.device != null && TextUtils.equals(deviceId, event.device.deviceId)) {
                Device cacheDevice = MainApplication.getApplication().getDeviceCache().get(deviceId);
                if (cacheDevice != null) {
                    titleView.title(cacheDevice.getAlias());
                }
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    public void onBackPressedSupport() {
        // Back first pops a visible top fragment and only otherwise falls through to the default
        // back handling.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }
}

/*
 * Shows one device's detail screen: whether it is online, a battery level parsed from its reported
 * properties, and up to five recent alarm records in a list. initView finds the device in the
 * application's device cache by the "deviceId" intent extra and draws the cached state at once. It
 * then fetches fresh properties and records over the API. API results and DeviceEvent bus events
 * both lead to updateView or setData, which rewrite the same views, and dataList is shared between
 * setData and the inner adapter. Taps open the more-options screen or the full record list for the
 * same device.
 */
package com.elralio.smarthome.ui.device.safety;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.api.bean.DeviceRecordListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.safety.data.CombustibleGasDetectorData;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrviboHMDetailActivity extends BaseSupportActivity {

    /**
     * Tag that pairs the loading dialog shown in getRecordData with its dismissal in both
     * callbacks.
     */
    private static final String GET_DATA = "get_data";
    /**
     * Cap on shown records; it is sent with the record request and enforced again in setData.
     */
    private static final int MAX_RECORD_COUNT = 5;

    private Activity _mActivity;
    private Device device;

    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private View layout_battery;
    private View layout_record;
    private View layout_no_data;
    private ImageView iv_icon;
    private ImageView iv_battery;
    private TextView tv_battery;
    private RecyclerView rv_list;
    private DeviceRecordAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Backing list for DeviceRecordAdapter; only setData changes it, and each change is followed
     * by notifyDataSetChanged.
     */
    private List<DeviceRecordBean> dataList = new ArrayList<>();
    /**
     * Last known battery percentage; it stays at 80 until a reported BatteryPercentage arrives,
     * and keeps its last value when later reports omit the field.
     */
    private int battery = 80;


    @Override
    protected void initView() {
        _mActivity = this;

        titleView = findViewById(R.id.title_view);
        // The title starts as a placeholder; updateView replaces it with the device alias once the
        // device is found.
        titleView.title(getString(R.string.unknown_device)).enableBack(this).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrviboHMDetailActivity.this, DeviceMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        layout_battery = findViewById(R.id.layout_battery);
        layout_record = findViewById(R.id.layout_record);
        layout_record.setOnClickListener(this);
        layout_no_data = findViewById(R.id.layout_no_data);
        iv_icon = findViewById(R.id.iv_icon);
        iv_battery = findViewById(R.id.iv_battery);
        tv_battery = findViewById(R.id.tv_battery);
        rv_list = findViewById(R.id.rv_list);
        linearLayoutManager = new LinearLayoutManager(this);
        rv_list.setLayoutManager(linearLayoutManager);
        adapter = new DeviceRecordAdapter();
        rv_list.setAdapter(adapter);

        String deviceId = getIntent().getStringExtra("deviceId");
        // Every later step dereferences device, so the screen closes instead of continuing when
        // the cache has no entry for this id.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }

        // Draws the cached state first so the screen is filled before the network calls return.
        updateView();

        //从接口获取设备详情
        getDeviceData();
        //获取记录
        getRecordData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_hm_or;
    }

    @Override
    public void onClickView(View v) {
        // Clicks are matched by view identity; layout_record is the only view given this activity
        // as its listener in initView.
        if (v == layout_record) {
            startActivity(new Intent(this, DeviceRecordActivity.class).putExtra("deviceId", device.deviceId));
        }
    }

    private void getRecordData() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        // Requests alarm records for this device, passing MAX_RECORD_COUNT as a string and "1"
        // after the four null arguments.
        RecordApiUnit.getInstance().getAlarmRecords(device.deviceId,
                null, null, null, null,
                String.valueOf(MAX_RECORD_COUNT), "1", new CommonApiListener<DeviceRecordListBean>() {
                    @Override
                    public void onSuccess(DeviceRecordListBean bean) {
                        // A null records field leaves the list and the empty-state views as they
                        // were, but the dialog is still dismissed.
                        if (bean.records != null) {
                            setData(bean.records);
                        }
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // On failure the dialog is dismissed and the server message is shown; the
                        // previous list stays.
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ToastUtil.show(errMsg);
                    }
                });
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData data) {
                // onEvent can replace the device field while the request is in flight, so it is
                // checked again here.
                if (device == null) {
                    return;
                }
                // Stores the fresh properties on the Device object taken from the cache;
                // updateView then reads them through getThingData.
                device.thingData = data;
                updateView();
            }

            // Failures are ignored, so the screen keeps showing the cached state.
            @Override
            public void onFail(int errCode, String errMsg) {

            }
        });
    }

    private void setData(List<DeviceRecordBean> list) {
        dataList.clear();
        // Example: with 8 records, subList(0, 5) keeps the first five; with 3 records, all are
        // kept.
        if (list.size() > MAX_RECORD_COUNT) {
            dataList.addAll(list.subList(0, MAX_RECORD_COUNT));
        } else {
            dataList.addAll(list);
        }
        adapter.notifyDataSetChanged();

        // Switches between the list and the no-data placeholder so exactly one of them is visible.
        if (dataList.size() > 0) {
            layout_no_data.setVisibility(View.GONE);
            rv_list.setVisibility(View.VISIBLE);
        } else {
            layout_no_data.setVisibility(View.VISIBLE);
            rv_list.setVisibility(View.GONE);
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
        //更新属性
        String data = device.getThingData().getProperties().getMetadata().getReported();
        // The reported JSON is parsed into the CombustibleGasDetectorData shape; only
        // BatteryPercentage is used on this screen.
        if (data != null) {
            CombustibleGasDetectorData info = JSON.parseObject(data, CombustibleGasDetectorData.class);
            // If the field is missing, battery keeps its previous value.
            if (info.BatteryPercentage != null) {
                battery = info.BatteryPercentage.value;
            }
        }
        // Example: battery 80 shows "80%" and, since 60 ≤ 80 < 95, the high icon.
        tv_battery.setText(String.format(Locale.getDefault(), "%d%%", battery));
        // Bands: below 20 empty, 20–39 low, 40–59 normal, 60–94 high, 95 and above full.
        if (battery < 20) {
            iv_battery.setImageResource(R.mipmap.icon_battery_empty);
        } else if (battery < 40) {
            iv_battery.setImageResource(R.mipmap.icon_battery_low);
        } else if (battery < 60) {
            iv_battery.setImageResource(R.mipmap.icon_battery_normal);
        } else if (battery < 95) {
            iv_battery.setImageResource(R.mipmap.icon_battery_high);
        } else {
            iv_battery.setImageResource(R.mipmap.icon_battery_full);
        }
    }

    /**
     * Holds the date and time text views of one record row.
     */
    class RecordViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_date;
        public TextView tv_time;

        public RecordViewHolder(View itemView) {
            super(itemView);
            tv_date = itemView.findViewById(R.id.tv_date);
            tv_time = itemView.findViewById(R.id.tv_time);
        }
    }

    class DeviceRecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_detail_hm_or_record, parent, false);
            return new RecordViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position) {
            // The position indexes straight into dataList, the same list getItemCount sizes.
            DeviceRecordBean bean = dataList.get(position);
            holder.tv_date.setText(bean.getDate());
            holder.tv_time.setText(bean.getTime());
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    @Override
    public void onBackPressedSupport() {
        // Back first pops a visible top fragment; the default behaviour runs only when no fragment
        // is showing.
        BaseSupportFragment fragment = (BaseSupportFragment) getTopFragment();
        if (fragment != null && fragment.isSupportVisible()) {
            fragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Runs on the main thread so it can change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Skips events when initView already closed the screen because the device was missing.
        if (device == null) {
            return;
        }
        // Reads the device from the cache again on every event; if it has been removed, the screen
        // closes.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 refreshes the view for any device. Action 1 refreshes both the view and the
        // records, but only when the event names this device. Other actions are ignored.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
                getRecordData();
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}

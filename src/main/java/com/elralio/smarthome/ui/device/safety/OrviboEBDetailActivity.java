/*
 * Shows one device's online state, its battery level and up to five of its latest alarm records in
 * a list. initView resolves the device from the cache by the "deviceId" extra. It picks the icon,
 * and whether the battery row shows, by comparing the device type with "EB_OR". It then draws the
 * cached state and fetches fresh properties and records. Properties pass through updateView, which
 * parses the reported JSON and keeps the last battery value. Records pass through setData into
 * dataList, which the inner adapter reads. Device events refresh the device from the cache, and an
 * event for this device also reloads the records.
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

public class OrviboEBDetailActivity extends BaseSupportActivity {

	/**
	 * Tag shared by the show and dismiss calls, so the loading dialog opened in getRecordData is
	 * found again.
	 */
	private static final String GET_DATA = "get_data";
	/**
	 * Used both as the requested page size and as the cap in setData, so the list holds at most
	 * five rows.
	 */
	private static final int MAX_RECORD_COUNT = 5;

	/**
	 * This activity, passed to the dialog helpers that the record callbacks call.
	 */
	private Activity _mActivity;
	private TitleView titleView;
	private View layout_offline;
	private View layout_device;
	private View layout_battery;
	private ImageView iv_battery;
	private View layout_record;
	private View layout_no_data;
	private TextView tv_battery;
	private ImageView iv_icon;

	private RecyclerView rv_list;
	private LinearLayoutManager linearLayoutManager;
	/**
	 * Backing list for the adapter. Only setData changes it, and setData notifies the adapter
	 * afterwards.
	 */
	private List<DeviceRecordBean> dataList = new ArrayList<>();
	private DeviceRecordAdapter adapter;

	private Device device;
	/**
	 * Shown as 80% until a report carries BatteryPercentage.
	 */
	private int battery = 80;		// 电量百分比，范围0-100

	@Override
	protected int getContentResId() {
		return R.layout.activity_device_detail_hm_or;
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
				.enableBack(this)
				.right(R.mipmap.icon_more, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(OrviboEBDetailActivity.this, DeviceMoreActivity.class);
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
		device = MainApplication.getApplication().getDeviceCache().get(deviceId);
		if (device == null) {
			finish();
			return;
		}

		// Only the type "EB_OR" gets the first icon and a visible battery row. Every other type,
		// including a null type, gets the other icon and hides the battery row.
		if ("EB_OR".equals(device.type)) {
			iv_icon.setImageResource(R.mipmap.image_device_add_eb_or_1);
			layout_battery.setVisibility(View.VISIBLE);
		} else {
			iv_icon.setImageResource(R.mipmap.image_device_add_eb_hm_1);
			layout_battery.setVisibility(View.GONE);
		}
		// The cached state is drawn before the two requests start, so the screen is filled while
		// they are in flight.
		updateView();
		// 获取设备属性
		getDeviceData();
		getRecordData();
	}

	@Override
	public void onClickView(View v) {
		if (v == layout_record) {
			startActivity(new Intent(this, DeviceRecordActivity.class).putExtra("deviceId", device.deviceId));
		}
	}

	private void getRecordData() {
		// A dialog is shown under GET_DATA on each call. Both callbacks dismiss it, so it stays up
		// until the request returns.
		DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
		// Requests page "1", sized by MAX_RECORD_COUNT. The null arguments are left unset here.
		RecordApiUnit.getInstance().getAlarmRecords(device.deviceId, null, null, null, null, String.valueOf(MAX_RECORD_COUNT), "1", new CommonApiListener<DeviceRecordListBean>() {
			@Override
			public void onSuccess(DeviceRecordListBean bean) {
				// A null records field leaves the previous rows and empty-state view as they were;
				// only the dialog is dismissed.
				if (bean.records != null) {
					setData(bean.records);
				}
				DialogUtil.dismissDialog(_mActivity, GET_DATA);
			}
			@Override
			public void onFail(int errorCode, String errorMessage) {
				DialogUtil.dismissDialog(_mActivity, GET_DATA);
				// Failure shows the server message as a toast and keeps whatever list is already
				// shown.
				ToastUtil.show(errorMessage);
			}
		});
	}

	private void getDeviceData() {
		DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
			@Override
			public void onSuccess(ThingData bean) {
				// Checked again because onEvent may have set device to null while the request was
				// in flight.
				if (device == null) {
					return;
				}
				// Stored on the cached Device object, so later updateView calls read these
				// properties.
				device.thingData = bean;
				updateView();
			}

			@Override
			public void onFail(int errorCode, String errorMessage) {

			}
		});
	}

	private void setData(List<DeviceRecordBean> list) {
		// Clearing first makes a reload replace the rows instead of appending to them.
		dataList.clear();
		// A longer server list is cut to its first five. For example, 8 records keep indexes 0 to
		// 4.
		if (list.size() > MAX_RECORD_COUNT) {
			dataList.addAll(list.subList(0, MAX_RECORD_COUNT));
		} else {
			dataList.addAll(list);
		}
		adapter.notifyDataSetChanged();
		// An empty result swaps the list for the no-data layout, while one or more rows show the
		// list instead.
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
		// Assumes the thing data, its properties and its metadata are all non-null. Only the
		// reported string is checked.
		String value = device.getThingData().getProperties().getMetadata().getReported();
		if (value != null) {
			// Only BatteryPercentage is read from this report. A report without it keeps the
			// earlier battery value.
			CombustibleGasDetectorData data = JSON.parseObject(value, CombustibleGasDetectorData.class);
			if (data.BatteryPercentage != null) {
				battery = data.BatteryPercentage.value;
			}
		}

		// The text and icon are set even when initView has hidden the battery row for types other
		// than "EB_OR".
		tv_battery.setText(String.format(Locale.getDefault(), "%d%%", battery));
		// Below 20 is empty, 20–39 is low, 40–59 is normal, 60–94 is high, and 95 or more is full.
		// For example, 80 shows as high.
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

	@Override
	public boolean finishWhenLogout() {
		return true;
	}

	@Override
	public void onBackPressedSupport() {
		// The cast assumes that any top fragment is a BaseSupportFragment. Back pops a visible
		// fragment before it leaves the activity.
		BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
		if (topFragment != null && topFragment.isSupportVisible()) {
			topFragment.pop();
		} else {
			super.onBackPressedSupport();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(DeviceEvent event) {
		// A null device means initView has already finished the screen, so the event is ignored.
		if (device == null) {
			return;
		}
		// The cache is read again on every event, so this field may now hold a different object.
		// If the device has been removed, the screen closes.
		device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
		if (device == null) {
			finish();
			return;
		}
		// Action 0 only redraws the properties. Other actions, apart from 1, do nothing beyond the
		// cache refresh above.
		if (event.action == 0) {
			updateView();
		} else if (event.action == 1) {
			// An event naming this device also fetches the records again, which shows the loading
			// dialog each time.
			if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
				updateView();
				getRecordData();
			}
		}
	}

	/**
	 * Holds one record row. The event text is set once, when the holder is created, so every row
	 * shows the same emergency-alarm label and only the date and time change on bind.
	 */
	class RecordViewHolder extends RecyclerView.ViewHolder {
		public TextView tv_date;
		public TextView tv_time;
		public TextView tv_event;

		public RecordViewHolder(View itemView) {
			super(itemView);
			tv_date = itemView.findViewById(R.id.tv_date);
			tv_time = itemView.findViewById(R.id.tv_time);
			tv_event = itemView.findViewById(R.id.tv_event);
			tv_event.setText(R.string.emergency_alarm);
		}

	}

	class DeviceRecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {
		@Override
		public RecordViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_device_detail_hm_or_record, viewGroup, false);
			return new RecordViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecordViewHolder viewHolder, int position) {
			// position indexes dataList directly. getItemCount reports the same list's size, so
			// every position is in range after notifyDataSetChanged.
			DeviceRecordBean recordBean = dataList.get(position);
			viewHolder.tv_date.setText(recordBean.getDate());
			viewHolder.tv_time.setText(recordBean.getTime());
		}

		@Override
		public int getItemCount() {
			return dataList.size();
		}
	}
}

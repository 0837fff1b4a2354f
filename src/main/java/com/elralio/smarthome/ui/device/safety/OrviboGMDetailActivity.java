/*
 * Shows one sensor whose state reads as normal (0) or as an alarm (any other value), along with
 * its operation mode and whether it is online. It uses the same layout as the open/closed sensor
 * screen but hides the battery row. initView resolves the device from the cache by the "deviceId"
 * extra, draws the cached state and then fetches fresh properties. updateView parses the reported
 * JSON into CombustibleGasDetectorData, keeps the last mode, state and battery values in fields,
 * and sets the defend button, status image, ring colour and battery icon. Device events re-read
 * the device from the cache and draw again, or close the screen if the device has gone.
 */
package com.elralio.smarthome.ui.device.safety;

import android.content.Intent;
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
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.safety.data.CombustibleGasDetectorData;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrviboGMDetailActivity extends BaseSupportActivity {

	private TitleView titleView;
	private View layout_offline;
	private View layout_device;
	private SafetyMonitorView safetyMonitorView;
	private View layout_battery;
	private ImageView iv_battery;
	private View layout_record;

	private ImageView iv_status;
	private TextView tv_status;
	private TextView tv_status_tip;
	private TextView btn_defend;

	private Device device;

	/**
	 * Last reported operation mode. updateView sets the button to defend-on for 0 and to
	 * defend-off for anything else.
	 */
	private int operationMode;      // 0-开启  1-关闭
	/**
	 * Last reported sensor state. It stays 0, the normal state, until a report carries
	 * SensorState.
	 */
	private int sensorState;        // 0-未检测到可燃气  1-检测到可燃气
	/**
	 * Kept at 80 until a report carries BatteryPercentage. It only picks the icon, because no
	 * battery text is bound on this screen.
	 */
	private int battery = 80;		// 电量百分比，范围0-100

	@Override
	protected int getContentResId() {
		return R.layout.activity_device_detail_safety_yq;
	}

	@Override
	protected View getFullscreenPaddingLayout() {
		return titleView;
	}

	@Override
	protected void initView() {
		titleView = findViewById(R.id.title_view);
		titleView.title(getString(R.string.unknown_device))
				.enableBack(this)
				.right(R.mipmap.icon_more, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(OrviboGMDetailActivity.this, DeviceMoreActivity.class);
						intent.putExtra("deviceId", device.deviceId);
						startActivity(intent);
					}
				});
		layout_offline = findViewById(R.id.layout_offline);
		layout_device = findViewById(R.id.layout_device);

		safetyMonitorView = findViewById(R.id.safetyMonitorView);

		layout_battery = findViewById(R.id.layout_battery);
		// Hidden from the start, although updateView still sets the battery icon inside this row.
		layout_battery.setVisibility(View.GONE);
		layout_record = findViewById(R.id.layout_record);
		layout_record.setOnClickListener(this);
		iv_battery = findViewById(R.id.iv_battery);
		iv_status = findViewById(R.id.iv_status);
		tv_status = findViewById(R.id.tv_status);
		tv_status_tip = findViewById(R.id.tv_status_tip);
		btn_defend = findViewById(R.id.btn_defend);
		btn_defend.setOnClickListener(this);
		// updateView sets this button's text and background but does not change its visibility.
		btn_defend.setVisibility(View.GONE);

		String deviceId = getIntent().getStringExtra("deviceId");
		device = MainApplication.getApplication().getDeviceCache().get(deviceId);
		// A missing cache entry ends the screen before updateView runs, because updateView
		// dereferences device straight away.
		if (device == null) {
			finish();
			return;
		}
		updateView();
		// 获取设备属性
		getDeviceData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The monitor animation runs only while the screen is in the foreground. onPause stops it
		// before the base class pauses.
		safetyMonitorView.startAnimation();
	}

	@Override
	protected void onPause() {
		safetyMonitorView.stopAnimation();
		super.onPause();
	}

	@Override
	public void onClickView(View v) {
		if (v == layout_record) {
			startActivity(new Intent(this, DeviceRecordActivity.class).putExtra("deviceId", device.deviceId));
		} else if (v == btn_defend) {
			// Publishes mode 0 whatever operationMode currently holds. The button is redrawn only
			// when a later report makes updateView run.
			PublishHelper.publishRequest(SafetyCmdHelper.createSafetyOperationMode(device.deviceId, 0));
		}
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
			// Each property is copied only when present, so a partial report keeps the earlier
			// values of the others.
			CombustibleGasDetectorData data = JSON.parseObject(value, CombustibleGasDetectorData.class);
			if (data.OperationMode != null) {
				operationMode = data.OperationMode.value;
			}
			if (data.SensorState != null) {
				sensorState = data.SensorState.value;
			}
			if (data.BatteryPercentage != null) {
				battery = data.BatteryPercentage.value;
			}
		}

		// Only 0 gives the active background. Any other mode, including unexpected values, gets
		// the defend-off text and the other background.
		if (operationMode == 0) {
			btn_defend.setText(R.string.defend_on);
			btn_defend.setBackgroundResource(R.drawable.shape_btn_bg_active);
		} else {
			btn_defend.setText(R.string.defend_off);
			btn_defend.setBackgroundResource(R.drawable.shape_btn_bg_ripple_negactive);
		}

		// Any value other than 0 is drawn as the alarm state. Colours are opaque ARGB values.
		if (sensorState == 0) {
			// 0-正常
			iv_status.setImageResource(R.mipmap.image_safety_as_usual);
			tv_status.setText(R.string.safety_as_usual);
			safetyMonitorView.setColor(0xFF52D279);
		} else {
			iv_status.setImageResource(R.mipmap.image_safety_gas_leak);
			tv_status.setText(R.string.safety_gas_leak);
			safetyMonitorView.setColor(0xFFFF6400);
		}

		// Below 20 is empty, 20–39 is low, 40–59 is normal, 60–94 is high, and 95 or more is full.
		// For example, the default 80 shows as high.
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
		// The cache is read again on every event. If the device has been removed, the screen
		// closes before any redraw.
		device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
		if (device == null) {
			finish();
			return;
		}
		// Action 0 always redraws, and action 1 redraws only for this device. Other actions only
		// refresh the device field above.
		if (event.action == 0) {
			updateView();
		} else if (event.action == 1) {
			if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
				updateView();
			}
		}
	}
}

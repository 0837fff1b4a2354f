/*
 * Feeds a RecyclerView with one row per device, drawing the icon, the alias and a short state
 * text. setData copies the given devices into dataList. Click and long-click listeners are
 * attached once per holder and look up the holder's current position at click time. The state text
 * is built from the device's reported JSON, parsed into ACData.
 */
package com.elralio.smarthome.ui.device.airconditioner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.ui.device.remotecontrol.data.ACData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The indoor units of a central air conditioner: one row each with its name and its last reported
 * state. A tap opens the unit, a long press renames it.
 */
public class SamsungCACDDeviceListAdapter extends RecyclerView.Adapter<SamsungCACDDeviceListAdapter.DeviceViewHolder> {

    /**
     * Both callbacks receive the row position and the device at that position in the current list.
     */
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(int position, Device device);

        void onDeviceRename(int position, Device device);
    }

    /**
     * The adapter's own copy; changes to the list passed to setData have no effect until setData
     * is called again.
     */
    private final List<Device> dataList = new ArrayList<>();
    private final OnDeviceSelectedListener listener;

    public SamsungCACDDeviceListAdapter(OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the rows; the caller notifies the change.
     */
    public void setData(List<Device> devices) {
        dataList.clear();
        // Null clears all rows.
        if (devices != null) {
            dataList.addAll(devices);
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_detail_ac_ss, parent, false);
        final DeviceViewHolder holder = new DeviceViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Holders are reused, so the position is read at click time; NO_POSITION, for a
                // row being removed, is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onDeviceSelected(position, dataList.get(position));
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onDeviceRename(position, dataList.get(position));
                }
                // Returns true even without a listener, so the long press is consumed and no click
                // follows it.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        holder.setData(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_icon;
        TextView tv_name;
        TextView tv_state;

        DeviceViewHolder(View itemView) {
            super(itemView);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_state = itemView.findViewById(R.id.tv_state);
        }

        void setData(Device device) {
            iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(device));
            tv_name.setText(device.getAlias());
            tv_state.setText(getState(device));
        }

        // 离线 / 已关机 / 模式 温度
        private String getState(Device device) {
            // Offline is checked first, so an offline unit shows as offline even if it still has
            // reported data.
            if (!device.isOnLine()) {
                return itemView.getContext().getString(R.string.device_offline_state);
            }
            String reported = device.getThingData().getProperties().getMetadata().getReported();
            // No reported data at all gives an empty state text.
            if (reported == null) {
                return "";
            }
            ACData acData = JSON.parseObject(reported, ACData.class);
            // A missing PowerSwitch counts as off, the same as value 0.
            if (acData.PowerSwitch == null || acData.PowerSwitch.value == 0) {
                return itemView.getContext().getString(R.string.device_power_off_state);
            }
            StringBuilder state = new StringBuilder();
            if (acData.WorkMode != null) {
                int workMode = acData.WorkMode.value;
                // WorkMode 2 gives the heating text; any value outside 1..4, 0 included, gives the
                // auto text.
                int modeRes = workMode == 1 ? R.string.mode_cooling : workMode == 2 ? R.string.mode_heating
                        : workMode == 3 ? R.string.mode_ventilate : workMode == 4 ? R.string.mode_dehumidification
                        : R.string.mode_auto;
                state.append(itemView.getContext().getString(modeRes));
            }
            if (acData.TargetTemperature != null) {
                // A space is added only when mode text comes first; with no WorkMode the row shows
                // just the temperature.
                if (state.length() > 0) {
                    state.append(' ');
                }
                // The int cast drops any fraction: 25.6 is shown as 25℃.
                state.append(String.format(Locale.getDefault(), "%d℃", (int) acData.TargetTemperature.value));
            }
            return state.toString();
        }
    }
}

/*
 * Binds a list of device-type entries to a RecyclerView grid. Each cell takes its icon and name
 * from resource ids in the entry, and a tap hands that entry to the listener given at
 * construction. setData, onBindViewHolder and the click handler all read the same dataList: the
 * first two index it by bind position, and the click handler indexes it by the holder's current
 * adapter position.
 */
package com.elralio.smarthome.ui.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.device.DeviceInfoMap;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加设备页面的设备类型网格：每格是一种可添加的设备（添加图标和默认名称），点击开始添加
 */
public class AddDeviceListAdapter extends RecyclerView.Adapter<AddDeviceListAdapter.DeviceInfoViewHolder> {

    public interface OnDeviceInfoClickListener {
        void onClick(DeviceInfoMap.DeviceInfoDataBean data);
    }

    /**
     * May be null; taps are then ignored instead of throwing.
     */
    private final OnDeviceInfoClickListener listener;
    /**
     * Starts empty, so getItemCount returns 0 before setData runs. It is never null, because
     * setData turns a null argument into a new empty list.
     */
    private List<DeviceInfoMap.DeviceInfoDataBean> dataList = new ArrayList<>();

    public AddDeviceListAdapter(OnDeviceInfoClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the given list itself (no copy); notifyDataSetChanged redraws the grid.
     */
    public void setData(List<DeviceInfoMap.DeviceInfoDataBean> data) {
        dataList = data == null ? new ArrayList<DeviceInfoMap.DeviceInfoDataBean>() : data;
    }

    @Override
    public DeviceInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_device, parent, false);
        final DeviceInfoViewHolder holder = new DeviceInfoViewHolder(itemView);
        // One listener is set per holder when it is created, not on every bind. The position is
        // looked up at tap time, so it stays correct after the holder is recycled for another row.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION comes back when the item was removed, or the data changed and layout
                // has not run yet. Passing it to dataList.get would throw.
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onClick(dataList.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(DeviceInfoViewHolder holder, int position) {
        DeviceInfoMap.DeviceInfoDataBean data = dataList.get(position);
        // Both fields are resource ids. setImageResource and the int overload of setText resolve
        // them from the app's resources, so neither can be a literal string or bitmap.
        holder.iv_icon.setImageResource(data.addIconRes);
        holder.tv_name.setText(data.nameRes);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    static class DeviceInfoViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_icon;
        TextView tv_name;

        DeviceInfoViewHolder(View itemView) {
            super(itemView);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_name = itemView.findViewById(R.id.tv_name);
        }
    }
}

/*
 * selectedCategory is the state shared by the category bar and the device list.
 * loadDevicesFromCache runs at start and on every DeviceEvent: it checks that the chosen category
 * still exists, refreshes the bar and then calls showDevices. showDevices runs on its own when a
 * category is picked or an AreaEvent arrives; it rebuilds one flat list of String area headers and
 * Device rows. DeviceListAdapter takes that list and picks each row's view type from the row's
 * class.
 */
package com.elralio.smarthome.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.area.AreaBean;
import com.elralio.smarthome.support.area.AreaCache;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.device.DeviceRoute;
import com.elralio.smarthome.support.event.AreaEvent;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.ui.area.AreaManageActivity;
import com.elralio.smarthome.ui.device.AddDeviceActivity;
import com.elralio.smarthome.ui.device.view.CategoryAdapter;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备页：the home's devices from DeviceCache, filtered by the category chosen above the list
 * (CategoryAdapter, "all" first) and grouped by area in AreaCache's order, devices without a
 * known area last. A tap opens the device through DeviceRoute. Device and area changes
 * (DeviceEvent, AreaEvent) redraw the list. From here a device is added and areas are managed.
 */
public class DeviceFragment extends BaseSupportFragment {

    /**
     * Gets the fullscreen padding through getFullscreenPaddingLayout.
     */
    private View layout_title;
    private View btn_area;
    private View btn_add;
    /**
     * Both add buttons open AddDeviceActivity.
     */
    private View btn_add_device;
    /**
     * Shown in place of rv_device when the filtered list is empty.
     */
    private View layout_no_device;
    private RecyclerView rv_category;
    private RecyclerView rv_device;
    private CategoryAdapter categoryAdapter;
    private DeviceListAdapter deviceListAdapter;

    /**
     * -1 is "all".
     */
    private int selectedCategory = -1;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_device;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return layout_title;
    }

    @Override
    public void initView() {
        layout_title = rootView.findViewById(R.id.layout_title);
        btn_area = rootView.findViewById(R.id.btn_area);
        btn_area.setOnClickListener(this);
        btn_add = rootView.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);
        btn_add_device = rootView.findViewById(R.id.btn_add_device);
        btn_add_device.setOnClickListener(this);
        layout_no_device = rootView.findViewById(R.id.layout_no_device);

        rv_category = rootView.findViewById(R.id.rv_category);
        // The category bar scrolls sideways.
        rv_category.setLayoutManager(new LinearLayoutManager(_mActivity, LinearLayoutManager.HORIZONTAL, false));
        categoryAdapter = new CategoryAdapter();
        // Picking a category only filters the list again; the bar itself is rebuilt only in
        // loadDevicesFromCache.
        categoryAdapter.setCategoryListener(new CategoryAdapter.CategoryListener() {
            @Override
            public void onItemSelect(int index, int category) {
                selectedCategory = category;
                showDevices();
            }
        });
        rv_category.setAdapter(categoryAdapter);

        rv_device = rootView.findViewById(R.id.rv_device);
        rv_device.setLayoutManager(new LinearLayoutManager(_mActivity));
        deviceListAdapter = new DeviceListAdapter();
        rv_device.setAdapter(deviceListAdapter);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The first load; later loads come from DeviceEvent.
        loadDevicesFromCache();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_add || v == btn_add_device) {
            startActivity(new Intent(_mActivity, AddDeviceActivity.class));
        } else if (v == btn_area) {
            startActivity(new Intent(_mActivity, AreaManageActivity.class));
        }
    }

    /**
     * A device change can add or remove whole categories, so the bar is rebuilt as well as the
     * list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        loadDevicesFromCache();
    }

    /**
     * Areas do not affect the categories, so only the grouping is redone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AreaEvent event) {
        showDevices();
    }

    /**
     * The categories follow the devices; a chosen category that no device has any more falls
     * back to "all".
     */
    private void loadDevicesFromCache() {
        // True for "all", or when any cached device has the chosen category. For example, with
        // curtains (7) chosen and the last curtain removed, no device matches and the filter goes
        // back to -1.
        boolean categoryLeft = selectedCategory == -1;
        for (Device device : MainApplication.getApplication().getDeviceCache().getDevices()) {
            categoryLeft |= DeviceInfoMap.getCategoryByType(device.type) == selectedCategory;
        }
        if (!categoryLeft) {
            selectedCategory = -1;
        }
        // Refreshed before the selection is set, so the selection applies to the new category
        // list.
        categoryAdapter.refreshData();
        categoryAdapter.setSelectedCategory(selectedCategory);
        showDevices();
    }

    private void showDevices() {
        List<Device> devices = new ArrayList<>();
        for (Device device : MainApplication.getApplication().getDeviceCache().getDevices()) {
            if (selectedCategory == -1 || DeviceInfoMap.getCategoryByType(device.type) == selectedCategory) {
                devices.add(device);
            }
        }
        // Grouping keeps this order, so the devices inside each area appear sorted by getSortStr.
        Collections.sort(devices, new Comparator<Device>() {
            @Override
            public int compare(Device o1, Device o2) {
                return o1.getSortStr().compareTo(o2.getSortStr());
            }
        });

        // Areas in the cache's order (each followed by its sub-areas), then the areas that only
        // the devices name, then the devices without one.
        AreaCache areaCache = MainApplication.getApplication().getAreaCache();
        // LinkedHashMap keeps insertion order: areas seeded from the cache come first, and codes
        // not in the cache follow in the order their first device appears.
        Map<String, List<Device>> groups = new LinkedHashMap<>();
        // Seeding empty groups fixes the area order before any device is placed; groups that stay
        // empty are skipped below.
        addAreaGroups(groups, areaCache.getAreas());
        List<Device> noArea = new ArrayList<>();
        for (Device device : devices) {
            if (TextUtils.isEmpty(device.areaCode)) {
                noArea.add(device);
                continue;
            }
            // A code the cache does not know gets a new group at the end of the map.
            List<Device> group = groups.get(device.areaCode);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(device.areaCode, group);
            }
            group.add(device);
        }

        List<Object> rows = new ArrayList<>();
        for (Map.Entry<String, List<Device>> group : groups.entrySet()) {
            if (group.getValue().isEmpty()) {
                continue;
            }
            AreaBean area = areaCache.get(group.getKey());
            // The header is the cached area's name when it has one; otherwise the first device's
            // getAreaName is used, which covers codes missing from the cache.
            rows.add(area != null && !TextUtils.isEmpty(area.name) ? area.name : group.getValue().get(0).getAreaName());
            rows.addAll(group.getValue());
        }
        if (!noArea.isEmpty()) {
            // The "no area" header and its devices always come after every area.
            rows.add(getString(R.string.no_area));
            rows.addAll(noArea);
        }
        deviceListAdapter.setData(rows);

        // Depends on the filtered list, so a category with no devices also shows the empty layout.
        layout_no_device.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        rv_device.setVisibility(devices.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Depth-first: each area is added before its children. For areas A (children A1, A2) and B,
     * the order is A, A1, A2, B.
     */
    private void addAreaGroups(Map<String, List<Device>> groups, List<AreaBean> areas) {
        if (areas == null) {
            return;
        }
        for (AreaBean area : areas) {
            // An area without a code gets no group, but its children are still visited.
            if (!TextUtils.isEmpty(area.code)) {
                groups.put(area.code, new ArrayList<Device>());
            }
            addAreaGroups(groups, area.child);
        }
    }

    /**
     * Rows: an area's name (String) followed by its devices (Device).
     */
    class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_AREA = 0;
        private static final int TYPE_DEVICE = 1;
        /**
         * setData copies the rows in, so the caller's list is not shared with the adapter.
         */
        private final List<Object> rows = new ArrayList<>();

        void setData(List<Object> data) {
            rows.clear();
            rows.addAll(data);
            // The whole list is rebuilt each time, so there is no finer change to report.
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // A Device row is a device item; any other row is a String header.
            return rows.get(position) instanceof Device ? TYPE_DEVICE : TYPE_AREA;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_AREA) {
                return new AreaViewHolder(inflater.inflate(R.layout.item_device_list_area, parent, false));
            }
            // The listener is set once per holder and reads the position only at tap time, so it
            // follows rebinding.
            final DeviceViewHolder holder = new DeviceViewHolder(inflater.inflate(R.layout.item_device_list, parent, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    // The position is NO_POSITION while a data change waits for layout; such a tap
                    // is ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        // Only device holders get this listener, and a device holder is bound only
                        // to a Device row because the view type follows the row's class.
                        DeviceRoute.startDetailActivity(_mActivity, (Device) rows.get(position));
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object row = rows.get(position);
            // The holder type matches the row's class, so the header row is always a String.
            if (holder instanceof AreaViewHolder) {
                ((AreaViewHolder) holder).tv_area_name.setText((String) row);
                return;
            }
            Device device = (Device) row;
            DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
            deviceHolder.iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(device));
            deviceHolder.tv_name.setText(device.getAlias());
            // Holders are recycled, so the label is hidden explicitly for types without a status;
            // otherwise a row could keep the previous device's state.
            if (DeviceInfoMap.getShowStatusInDeviceList(device.type)) {
                deviceHolder.tv_state.setVisibility(View.VISIBLE);
                deviceHolder.tv_state.setText(device.isOnLine() ? R.string.online : R.string.offline);
                deviceHolder.tv_state.setTextColor(ContextCompat.getColor(_mActivity,
                        device.isOnLine() ? R.color.text_green : R.color.text_normal_light));
            } else {
                deviceHolder.tv_state.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Header rows and device rows are counted together.
            return rows.size();
        }
    }

    /**
     * Holds the header's text view, found once when the holder is created.
     */
    static class AreaViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv_area_name;

        AreaViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_area_name = itemView.findViewById(R.id.tv_area_name);
        }
    }

    /**
     * Holds the item's views, found once when the holder is created rather than on every bind.
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iv_icon;
        private final TextView tv_name;
        private final TextView tv_state;

        DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_state = itemView.findViewById(R.id.tv_state);
        }
    }
}

/*
 * Fills dataList from the application's device cache in updateList, and DeviceAdapter renders that
 * same list, so the two must change together. updateList clears and refills the list, then
 * notifies the adapter and switches between the empty view and the list. initData runs the first
 * fill, and onEvent repeats it on the main thread for each matching DeviceEvent. updateList uses
 * adapter and both views, so it needs initView to have run first.
 */
package com.elralio.smarthome.ui.device.remotecontrol;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.device.DeviceRoute;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.view.TitleView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * 欧瑞博魔方下的遥控器列表
 * <p>
 * Shown over OrviboCubeDetailActivity with the cube's "deviceId" and "type" as arguments. Lists
 * the cached devices whose parentThing is the cube (its infrared TV and air-conditioner remotes);
 * a tap opens the remote's detail screen. The list follows the device cache.
 */
public class OrviboCubeDeviceListFragment extends BaseSupportFragment {
    private TitleView titleView;
    private View layout_no_data;
    private RecyclerView rv_list;
    private DeviceAdapter adapter;

    /**
     * Id of the cube whose children are listed. It stays null when no arguments were given, and
     * TextUtils.equals(null, null) is true, so devices whose parentThing is null would then match.
     */
    private String deviceId;
    /**
     * Shared by updateList, the adapter and the click listener. It is changed in place, never
     * replaced, so the adapter always reads the same list object.
     */
    private final List<Device> dataList = new ArrayList<>();

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_orvibo_cube_device_list;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.rc_list)).enableBack(this);

        layout_no_data = rootView.findViewById(R.id.layout_no_data);
        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        adapter = new DeviceAdapter();
        rv_list.setAdapter(adapter);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            deviceId = args.getString("deviceId");
        }
        updateList();
    }

    @Override
    public void onClickView(View v) {

    }

    private void updateList() {
        // Cleared first, so a rebuild never keeps a device that has left the cache or no longer
        // has this cube as its parent.
        dataList.clear();
        for (Device device : MainApplication.getApplication().getDeviceCache().getDevices()) {
            if (TextUtils.equals(deviceId, device.parentThing)) {
                dataList.add(device);
            }
        }
        adapter.notifyDataSetChanged();
        // Exactly one of the empty view and the list is visible; with no remotes under the cube,
        // the empty view shows.
        layout_no_data.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
        rv_list.setVisibility(dataList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs on the main thread, so updateList can touch the adapter and views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // The whole cache, a remote of this cube, or a removed device: the list is rebuilt.
        if (event.action == 0 || event.action == 3
                || (event.device != null && TextUtils.equals(deviceId, event.device.parentThing))) {
            updateList();
        }
    }

    private class DeviceAdapter extends RecyclerView.Adapter<ItemHolder> {
        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_orvibo_cube_device, parent, false);
            final ItemHolder holder = new ItemHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind time,
                    // because updateList may have reordered or shrunk dataList since the row was
                    // bound. NO_POSITION means the row is being removed or a layout is pending,
                    // and the click is then dropped.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    DeviceRoute.startDetailActivity(_mActivity, dataList.get(position));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            // Online state is read only at bind time, so the row changes on screen once a
            // DeviceEvent triggers updateList and its full refresh.
            Device device = dataList.get(position);
            holder.iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(device));
            holder.tv_name.setText(device.getAlias());
            holder.tv_info.setText(device.isOnLine() ? R.string.rc_online : R.string.rc_offline);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    /**
     * Looks up the three views once per inflated row, so binding does not search the view tree
     * again.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        ImageView iv_icon;
        TextView tv_name;
        TextView tv_info;

        ItemHolder(View itemView) {
            super(itemView);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_info = itemView.findViewById(R.id.tv_info);
        }
    }
}

/*
 * Shows the account's devices in a pull-to-refresh list so the user can pick one whose sharing to
 * manage. getDataNet fetches the list from DeviceApiUnit on the first initData and on every pull,
 * replaces dataList, and switches between the list and the no-data view. DeviceAdapter reads
 * dataList by position for both binding and clicks. A tap opens ShareAdminInfoActivity for a
 * device shared into this account, or ShareUsersActivity for one of its own. The load callback
 * touches the adapter and views, so initView must have run before the first getDataNet. ItemHolder
 * is also used by ShareSceneListFragment.
 */
package com.elralio.smarthome.ui.share;

import android.content.Intent;
import android.os.Bundle;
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
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * ClassName: ShareDeviceListFragment
 * Description: 分享管理-设备列表
 * <p>
 * The devices of the account. A tap on an own device opens the users it is shared with; a tap on
 * a device shared with this account opens who shared it.
 */
public class ShareDeviceListFragment extends BaseSupportFragment {

    /**
     * Shown instead of rv_list when the last successful load returned no devices; the two are
     * always toggled together.
     */
    private View layout_no_data;
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    /**
     * Single list shared by the load callback and the adapter: cleared and refilled on each
     * successful load, read by position on bind and on click.
     */
    private final List<Device> dataList = new ArrayList<>();
    private DeviceAdapter adapter;

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_share_list;
    }

    @Override
    public void initView() {
        layout_no_data = rootView.findViewById(R.id.layout_no_data);
        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        adapter = new DeviceAdapter();
        rv_list.setAdapter(adapter);
        ptr_layout = rootView.findViewById(R.id.ptr_layout);
        // A pull reloads the whole list; the spinner is stopped in both callbacks of getDataNet.
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataNet();
            }
        });
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // First load. It needs adapter, ptr_layout and the views from initView, because the
        // callback uses them directly.
        getDataNet();
    }

    @Override
    public void onClickView(View v) {

    }

    /**
     * Requests the devices with argument 0. On success the rows are replaced and fully rebound. On
     * failure the message is toasted and the previous rows stay on screen.
     */
    private void getDataNet() {
        DeviceApiUnit.getInstance().getDevices(0, new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean bean) {
                dataList.clear();
                dataList.addAll(bean.getThings());
                adapter.notifyDataSetChanged();
                // Example: an answer with zero devices shows layout_no_data and hides rv_list;
                // three devices do the reverse.
                layout_no_data.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
                rv_list.setVisibility(dataList.isEmpty() ? View.GONE : View.VISIBLE);
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.show(msg);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    /**
     * Binds dataList into item_share_list rows; the click target is decided per row at tap time.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<ItemHolder> {
        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_list, parent, false);
            final ItemHolder holder = new ItemHolder(view);
            // The listener is attached once per holder, not on every bind, so the row must be
            // resolved from the holder's current adapter position at click time.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    // The position is NO_POSITION while a row is being removed or the data has
                    // changed but not yet been laid out; the tap is ignored rather than indexing
                    // with -1.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Device device = dataList.get(position);
                    // Devices shared into this account go to the page showing who shared them; the
                    // account's own devices go to the list of users they are shared with.
                    Class<?> target = device.isShared() ? ShareAdminInfoActivity.class : ShareUsersActivity.class;
                    Intent intent = new Intent(_mActivity, target);
                    intent.putExtra("deviceId", device.deviceId);
                    intent.putExtra("type", device.type);
                    startActivity(intent);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            Device device = dataList.get(position);
            holder.iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(device));
            holder.tv_name.setText(device.getAlias());
            // The second line shows the share_from_other text for devices shared into this
            // account, and the area name for the account's own devices.
            holder.tv_info.setText(device.isShared() ? getString(R.string.share_from_other) : device.getAreaName());
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    /**
     * Caches the three views of an item_share_list row. It is static and package-visible so that
     * ShareSceneListFragment's adapter can reuse it for the same layout.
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

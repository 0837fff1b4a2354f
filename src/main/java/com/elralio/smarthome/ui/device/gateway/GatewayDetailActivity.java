/*
 * Shows one gateway and its child devices, using the gateway found in the app's device cache under
 * the id passed in the launching intent. Setup draws the online or offline layout and then starts
 * two asynchronous requests: one for property data, which redraws the view, and one for the child
 * list, which replaces the shared list and refreshes the adapter. The adapter shows a header, one
 * swipeable row per child and a footer, shifting list indices by one. Device events from the bus
 * redraw the gateway or drop a removed child row.
 */
package com.elralio.smarthome.ui.device.gateway;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.device.DeviceRoute;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.mqtt.MQTTCmdHelper;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds the gateway in the gateway field, which is reloaded from the cache on each device event.
 * Its child devices are kept in dataList, which the adapter and all click handlers share.
 */
public class GatewayDetailActivity extends BaseSupportActivity {

    private TitleView titleView;
    private View layout_offline,layout_device;
    private TextView tv_gateway_id_offline;
    private Device gateway;
    private RecyclerView rv_list;
    private GatewayDetailAdapter adapter;
    /**
     * Child devices in list order. Index i is shown at adapter position i + 1, because position 0
     * is always the header.
     */
    private ArrayList<Device> dataList = new ArrayList<>();

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_gateway;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device)).enableBack(this)
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //跳转到网关设置界面
                        Intent intent = new Intent(GatewayDetailActivity.this, DeviceMoreActivity.class);
                        // The gateway is read when the click happens, not when the listener is
                        // built, so the id used is the one from the latest event refresh.
                        intent.putExtra("deviceId", gateway.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        tv_gateway_id_offline = findViewById(R.id.tv_gateway_id_offline);

        rv_list = findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GatewayDetailAdapter();
        rv_list.setAdapter(adapter);


        String deviceId = getIntent().getStringExtra("deviceId");
        // The lookup must come after the adapter is set up, because an early finish still leaves
        // the views built. If the id is missing from the cache, the screen closes before
        // updateView or getDeviceData could use a null gateway.
        gateway = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (gateway == null) {
            finish();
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
    public boolean finishWhenLogout() {
        return true;
    }

    /**
     * Sends two independent requests with no set order between their replies. A failure in either
     * leaves the current gateway data and list unchanged.
     */
    private void getDeviceData() {
        //网关状态
        DeviceApiUnit.getInstance().getDeviceProperties(gateway.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                gateway.thingData = bean;
                updateView();
            }

            @Override
            public void onFail(int code, String error) {

            }
        });
        //子设备
        DeviceApiUnit.getInstance().getChildDevices(gateway.deviceId, new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean bean) {
                // A reply without a things list keeps the old rows. A non-null but empty list
                // clears them, which leaves only the header with its no-data view.
                if (bean.things != null) {
                    dataList.clear();
                    dataList.addAll(bean.things);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFail(int code, String error) {

            }
        });
    }

    /**
     * The title always follows the alias. The offline text is built as label, colon, then id, for
     * example "<gateway id label>:ABC".
     */
    private void updateView() {
        titleView.title(gateway.getAlias());
        if (gateway.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);

        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
            tv_gateway_id_offline.setText(String.format("%s:%s",  getString(R.string.gateway_id_text),gateway.deviceId));
        }

        gateway.getThingData().getProperties().getMetadata().getReported();
    }


    class DeviceViewHolder extends RecyclerView.ViewHolder {
        public SwipeLayout swipeLayout;
        public View item_content;
        public TextView tv_name, tv_bind;
        public ImageView iv_icon;
        public TextView btn_delete;
        public View iv_arrow;
        public DeviceViewHolder(View itemView) {
            super(itemView);

            swipeLayout = itemView.findViewById(R.id.swipe);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_bind = itemView.findViewById(R.id.tv_bind);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            btn_delete = itemView.findViewById(R.id.btn_delete);
            iv_arrow = itemView.findViewById(R.id.iv_arrow);
        }

        /**
         * Bound children show a navigation arrow and cannot be swiped. Unbound children show the
         * bind button and can be swiped, so the delete button is only reachable for them.
         */
        public void setData(Device device) {
            tv_name.setText(device.getAlias());
            iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(device));
            if(device.isHad()) {
                iv_arrow.setVisibility(View.VISIBLE);
                tv_bind.setVisibility(View.GONE);
                swipeLayout.setSwipeEnabled(false);
            }else{
                iv_arrow.setVisibility(View.GONE);
                tv_bind.setVisibility(View.VISIBLE);
                swipeLayout.setSwipeEnabled(true);
            }
        }
    }
    class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);

        }
    }
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_gateway_id,tv_count;
        public View layout_nodata,layout_video_gw_pad;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            layout_nodata = itemView.findViewById(R.id.layout_nodata);
            layout_video_gw_pad = itemView.findViewById(R.id.layout_video_gw_pad);


            tv_gateway_id = itemView.findViewById(R.id.tv_gateway_id);
            tv_count = itemView.findViewById(R.id.tv_count);

            layout_video_gw_pad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }
    class GatewayDetailAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {
        /**
         * View type 0 inflates the header and type 2 the footer. Every other type becomes a device
         * row, whose click listeners are attached once here and read their row from the view tag
         * set in onBindViewHolder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_detail_gateway_header, parent, false);
                return new HeaderViewHolder(view);
            } else if (viewType == 2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_detail_gateway_footer, parent, false);
                return new FooterViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gateway_detail_device, parent, false);
                final DeviceViewHolder viewHolder = new DeviceViewHolder(view);

                viewHolder.item_content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the adapter position from the last bind. Subtracting one
                        // gives the list index, so position 3 maps to dataList index 2.
                        int position = (int) v.getTag();
                        Device device = dataList.get(transDevicePositionFromViewToList(position));
                        DeviceRoute.startDetailActivity(GatewayDetailActivity.this, device);
                    }
                });
                viewHolder.tv_bind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int position = (int) v.getTag();
                        final Device device = dataList.get(transDevicePositionFromViewToList(position));
                        // The device object is captured here, so the callback updates that same
                        // object even if the list changed while the request was running.
                        DeviceApiUnit.getInstance().bindDevice(device.deviceId, device.type, new CommonApiListener() {
                            @Override
                            public void onSuccess(Object bean) {
                                device.relationFlag = "1";
                                // The row is looked up again here, because rows may have shifted
                                // since the click.
                                int index = dataList.indexOf(device);
                                if (index >= 0) {
                                    adapter.notifyItemChanged(transDevicePositionFromListToView(index));
                                }
                                ToastUtil.show(R.string.bind_success);
                                // Starts a network refresh of the app-wide device cache so that
                                // other screens see the new binding.
                                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                            }

                            @Override
                            public void onFail(int code, String error) {
                                ToastUtil.show(error);
                            }
                        });
                    }
                });
                viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        Device device = dataList.get(transDevicePositionFromViewToList(position));
                        // The row is removed locally as soon as the MQTT request is published,
                        // without waiting for any reply. If publishing fails, nothing changes.
                        boolean result = PublishHelper.publishRequest(MQTTCmdHelper.createDeleteChildThing(gateway.deviceId, device.deviceId));
                        if (result) {
                            // Drops the swipe manager's record of this open layout before the row
                            // goes away, so a recycled view does not come back swiped open.
                            mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                            dataList.remove(transDevicePositionFromViewToList(position));
                            if (dataList.isEmpty()) {
                                // The footer disappears together with the last device row.
                                GatewayDetailAdapter.this.notifyItemRangeRemoved(position, 2);
                            } else {
                                GatewayDetailAdapter.this.notifyItemRemoved(position);
                            }
                            // Rebinds every row from the removed position onward, so their tags
                            // hold the shifted positions again. Without this, a later click on one
                            // of them would read the row below the one clicked.
                            GatewayDetailAdapter.this.notifyItemRangeChanged(position, GatewayDetailAdapter.this.getItemCount());
                            // Position 0 is the header, which is rebound so its count and no-data
                            // view match the new list size.
                            GatewayDetailAdapter.this.notifyItemChanged(0);
                            mItemManger.closeAllItems();
                        }
                    }
                });
                return viewHolder;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header binding shows the gateway id and shows the video-pad section only when the
            // gateway type equals "GW_PAD". It then writes the child count and shows the no-data
            // view when the list is empty.
            if (getItemViewType(position) == 0) {
                if(gateway != null) {
                    ((HeaderViewHolder)holder).tv_gateway_id.setText(String.format("%s:%s",getString(R.string.gateway_id_text),gateway.deviceId));
                    if(TextUtils.equals("GW_PAD", gateway.type)) {
                        ((HeaderViewHolder)holder).layout_video_gw_pad.setVisibility(View.VISIBLE);
                    }else{
                        ((HeaderViewHolder)holder).layout_video_gw_pad.setVisibility(View.GONE);
                    }
                }
                ((HeaderViewHolder)holder).tv_count.setText(String.format(Locale.getDefault(),getString(R.string.x_count), dataList.size()));
                if(dataList.size() == 0) {
                    ((HeaderViewHolder)holder).layout_nodata.setVisibility(View.VISIBLE);
                }else{
                    ((HeaderViewHolder)holder).layout_nodata.setVisibility(View.GONE);
                }
            }else if(getItemViewType(position) == 1){
                DeviceViewHolder deviceViewHolder = (DeviceViewHolder)holder;
                // Every clickable child of the row stores the same adapter position. The
                // create-time listeners depend on this tag to find their device.
                deviceViewHolder.item_content.setTag(position);
                deviceViewHolder.tv_bind.setTag(position);
                deviceViewHolder.btn_delete.setTag(position);
                deviceViewHolder.setData(dataList.get(transDevicePositionFromViewToList(position)));
                // Lets the swipe item manager track this row's open or closed state by adapter
                // position.
                mItemManger.bindView(holder.itemView, position);
            }
        }

        @Override
        public int getItemCount() {
            // Holds the header, the devices and the footer, or only the header when there are no
            // devices. For example, 3 devices give 5 items, and 0 devices give 1 item.
            return dataList.size() > 0 ? dataList.size()+2 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The header check comes first. When the list is empty the count is 1, so position 0
            // is both first and last and must still be typed as the header rather than the footer.
            if(position == 0) {
                return 0;
            }else if(position == getItemCount()-1){
                return 2;
            }else{
                return 1;
            }
        }
        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Every row uses the same swipe layout id, which the swipe adapter looks up inside
            // each item view.
            return R.id.swipe;
        }
    }

    /**
     * list的下标转换为ViewHolder的Position
     * @param position
     * @return
     */
    private int transDevicePositionFromListToView(int position) {
        // Adds one for the header, so list index 0 becomes adapter position 1.
        return position + 1;
    }

    /**
     * ViewHolder的Position转换为list的下标
     * @param position
     * @return
     */
    private int transDevicePositionFromViewToList(int position) {
        // Reverses the list-to-view mapping. It is only valid for device rows, because header
        // position 0 would give index -1.
        return position - 1;
    }
    @Override
    public void onClickView(View view) {

    }

    @Override
    public void onBackPressedSupport() {
        // If the top fragment is showing, the back press closes that fragment instead of the
        // activity.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment == null || !topFragment.isSupportVisible()) {
            super.onBackPressedSupport();
        } else {
            topFragment.pop();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Each event reloads the gateway from the cache by its current id, and the screen closes
        // if the gateway has been removed there. This also swaps in any newer Device object for
        // updateView to read.
        gateway = MainApplication.getApplication().getDeviceCache().get(gateway.deviceId);
        if (gateway == null) {
            finish();
            return;
        }
        // Action 0 redraws for any device. Action 1 redraws only when the event is about this
        // gateway. Action 3 either redraws the gateway or removes a matching child row, and other
        // actions are ignored.
        if(event.action == 0) {
            updateView();
        }else if(event.action == 1) {
            if(event.device != null && TextUtils.equals(gateway.deviceId, event.device.deviceId)) {
                updateView();
            }
        }else if(event.action == 3) {
            if(event.device != null) {
                if(TextUtils.equals(gateway.deviceId,event.device.deviceId)) {
                    updateView();
                }else{
                    // Only the first child with a matching id is removed. Here i + 1 is the
                    // list-to-view offset, and the notifications match the swipe-delete path,
                    // including dropping the footer along with the last device.
                    for(int i=0;i<dataList.size();i++) {
                        if(TextUtils.equals(dataList.get(i).deviceId, event.device.deviceId)) {
                            dataList.remove(i);
                            if (dataList.isEmpty()) {
                                adapter.notifyItemRangeRemoved(i+1, 2);
                            } else {
                                adapter.notifyItemRemoved(i+1);
                            }
                            adapter.notifyItemRangeChanged(i+1, adapter.getItemCount());
                            adapter.notifyItemChanged(0);
                            break;
                        }
                    }
                }
            }
        }

    }

}

/*
 * Shows one gateway and the child devices attached to it, and keeps that list in step with server
 * replies and pushed events. The gateway is read from the app's device cache using the "deviceId"
 * intent extra. Its properties and child list are then fetched over the device API, and an MQTT
 * search request is published so the gateway reports its children. ThingRegisterEvents append
 * children, DeviceEvents refresh the gateway or drop a child, and the bind and delete actions in
 * each row change the list directly. The list shows a header at position 0, then one row per entry
 * of dataList, then a footer after the last row only while the list is not empty.
 */
package com.elralio.smarthome.ui.device.gateway;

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
import com.elralio.smarthome.support.event.ThingRegisterEvent;
import com.elralio.smarthome.support.mqtt.MQTTCmdHelper;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ACZHDetailActivity extends BaseSupportActivity {
    /**
     * Key shared by the loading dialog shown in getChildThings and by both dismiss calls, so they
     * all act on the same dialog.
     */
    private static final String GET_DATA = "get_data";
    /* data */
    private Device gateway;
    /**
     * Child devices behind the rows; entry i is shown at adapter position i + 1, because the
     * header takes position 0.
     */
    private ArrayList<Device> dataList = new ArrayList<>();
    /* view */
    private Activity _mActivity;
    private GatewayDetailAdapter adapter;
    private TitleView titleView;
    /**
     * Exactly one of layout_offline and layout_device is visible, chosen in updateView from the
     * gateway's online state.
     */
    private View layout_offline;
    private TextView tv_gateway_id_offline;
    private View layout_device;
    private RecyclerView rv_list;


    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_gateway;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        _mActivity = this;
        titleView = (TitleView) findViewById(R.id.title_view);
        // The title is a placeholder until updateView sets the alias; the more button opens
        // DeviceMoreActivity for the gateway's id.
        titleView.title(getString(R.string.unknown_device)).enableBack(this).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ACZHDetailActivity.this, DeviceMoreActivity.class);
                intent.putExtra("deviceId", gateway.deviceId);
                startActivity(intent);
            }
        });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        tv_gateway_id_offline = (TextView) findViewById(R.id.tv_gateway_id_offline);
        rv_list = (RecyclerView) findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GatewayDetailAdapter();
        rv_list.setAdapter(adapter);
        String deviceId = getIntent().getStringExtra("deviceId");
        gateway = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // If the cache has no such device, the screen closes and returns before updateView and
        // getDeviceData, which both read gateway without a null check.
        if (gateway == null) {
            finish();
            return;
        }
        updateView();
        getDeviceData();
    }

    @Override
    public void onClickView(View v) {

    }
    /**
     * Starts two independent requests whose replies may arrive in either order. Each callback
     * re-checks gateway, because a DeviceEvent may have set it to null in the meantime.
     */
    private void getDeviceData() {
        // get gateway data
        DeviceApiUnit.getInstance().getDeviceProperties(this.gateway.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                if (gateway == null) {
                    return;
                }
                gateway.thingData = bean;
                updateView();
            }

            @Override
            public void onFail(int code, String msg) { }
        });
        // get child devices
        DeviceApiUnit.getInstance().getChildDevices(gateway.deviceId, new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean bean) {
                if (gateway == null) {
                    return;
                }
                // A successful reply with no things list leaves the rows untouched and skips the
                // MQTT search. Otherwise the list is replaced wholesale and notifyDataSetChanged
                // rebuilds the header, the rows and the footer.
                if (bean.things != null) {
                    dataList.clear();
                    dataList.addAll(bean.things);
                    adapter.notifyDataSetChanged();
                    getChildThings();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                if (gateway == null) {
                    return;
                }
                // Even when the child list cannot be fetched, the gateway is still asked over
                // MQTT, so children can still arrive through ThingRegisterEvent.
                getChildThings();
            }
        });
    }

    /**
     * Publishes a search-children request for this gateway. The loading dialog appears only if
     * publishing succeeded. It is dismissed by the Runnable handed to showLoadingDialog or when a
     * ThingRegisterEvent arrives from a child of this gateway.
     */
    private void getChildThings() {
        boolean success = PublishHelper.publishRequest(MQTTCmdHelper.createSearchChildThing(gateway.deviceId));
        if (success) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA, new Runnable() {
                @Override
                public void run() {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                }
            });
        }
    }

    /**
     * Titles the screen with the gateway alias. It shows the device layout when the gateway is
     * online, and otherwise the offline layout with the id formatted as label:id.
     */
    private void updateView() {
        titleView.title(gateway.getAlias());
        if (gateway.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
            tv_gateway_id_offline.setText(String.format("%s:%s", getString(R.string.gateway_id_text), gateway.deviceId));
        }
        gateway.getThingData().getProperties().getMetadata().getReported();
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    /**
     * A visible top fragment is popped first; only without one does back leave the activity.
     */
    @Override
    public void onBackPressedSupport() {
        BaseSupportFragment fragment = (BaseSupportFragment) getTopFragment();
        if (fragment != null && fragment.isSupportVisible()) fragment.pop();
        else super.onBackPressedSupport();
    }

    /**
     * Re-reads the gateway from the cache first, so later steps see its current state, and closes
     * the screen if it is gone. Action 0 refreshes unconditionally, action 1 only for this
     * gateway, and action 3 either refreshes this gateway or removes the matching child row. Other
     * actions do nothing beyond the re-read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (gateway == null) {
            return;
        }
        gateway = MainApplication.getApplication().getDeviceCache().get(gateway.deviceId);
        if (gateway == null) {
            finish();
        } else if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(gateway.deviceId, event.device.deviceId)) {
                updateView();
            }
        } else if (event.action == 3) {
            if (event.device != null) {
                if (TextUtils.equals(gateway.deviceId, event.device.deviceId)) {
                    updateView();
                } else {
                    // Only the first matching child is removed; the loop breaks right after, so
                    // index i is never used again on the shifted list.
                    for (int i = 0; i < dataList.size(); i++) {
                        if (TextUtils.equals(dataList.get(i).deviceId, event.device.deviceId)) {
                            dataList.remove(i);
                            if (dataList.isEmpty()) {
                                // The footer disappears together with the last device row.
                                adapter.notifyItemRangeRemoved(this.transDevicePositionFromListToView(i), 2);
                            } else {
                                adapter.notifyItemRemoved(this.transDevicePositionFromListToView(i));
                            }
                            // Rows keep their adapter position in view tags set at bind time, so
                            // every row from the removed one onward is rebound to refresh those
                            // tags. Position 0 is rebound so the header count and empty view
                            // update. For example, with three children, removing index 1 removes
                            // view position 2 and rebinds from 2 onward.
                            adapter.notifyItemRangeChanged(transDevicePositionFromListToView(i), adapter.getItemCount());
                            adapter.notifyItemChanged(0);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only events whose parent is this gateway are handled. Each one closes the loading dialog,
     * and a thing already in the list is ignored, so repeated reports add no duplicate rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ThingRegisterEvent event) {
        if (gateway == null) {
            return;
        }
        // 判断是否子设备
        if (!TextUtils.equals(event.parentThing, gateway.deviceId)) return;
        DialogUtil.dismissDialog(_mActivity, GET_DATA);
        // 判断是否列表更新过
        for (Device bean : dataList) if (TextUtils.equals(bean.deviceId, event.thingId)) return;
        // The row is built from just the thing id and the product code, which is stored as type;
        // no other field is filled here.
        final Device device = new Device();
        device.deviceId = event.thingId;
        device.type = event.productCode;
        dataList.add(device);
        // Going from zero children to one moves the item count from 1 to 3, so two items are
        // inserted at position 1.
        if (dataList.size() == 1) {
            // The footer appears together with the first device row.
            adapter.notifyItemRangeInserted(transDevicePositionFromListToView(0), 2);
        } else {
            // Otherwise the new row goes to view position size, just before the footer; for
            // example, a fourth child lands at position 4 and the footer moves to 5. The header is
            // then rebound for its count.
            adapter.notifyItemInserted(transDevicePositionFromListToView(dataList.size() - 1));
        }
        adapter.notifyItemChanged(0);
    }

    /**
     * Converts a dataList index to an adapter position by skipping the header, so index 0 becomes
     * 1. transDevicePositionFromViewToList is its inverse.
     */
    private int transDevicePositionFromListToView(int position) {
        return position + 1;
    }
    private int transDevicePositionFromViewToList(int position) {
        return position - 1;
    }

    /* holder */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public View layout_video_gw_pad;
        public View layout_nodata;
        public TextView tv_gateway_id;
        public TextView tv_count;
        /**
         * Holds the header views: gateway id, child count, the empty-list view, and a pad layout
         * that onBindViewHolder hides.
         */
        public HeaderViewHolder(View itemView) {
            super(itemView);
            layout_nodata = itemView.findViewById(R.id.layout_nodata);
            layout_video_gw_pad = itemView.findViewById(R.id.layout_video_gw_pad);
            tv_gateway_id = (TextView) itemView.findViewById(R.id.tv_gateway_id);
            tv_count = (TextView) itemView.findViewById(R.id.tv_count);
        }
    }
    /**
     * Row for one child. Its content, bind and delete views carry the row's adapter position as a
     * tag, which is set in onBindViewHolder and read by the click listeners.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        public SwipeLayout swipeLayout;

        public View item_content;
        public ImageView iv_icon;
        public TextView tv_name;
        public TextView tv_bind;
        public TextView btn_delete;
        public View iv_arrow;
        public DeviceViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_bind = (TextView) itemView.findViewById(R.id.tv_bind);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            btn_delete = (TextView) itemView.findViewById(R.id.btn_delete);
            iv_arrow = itemView.findViewById(R.id.iv_arrow);
        }
        public void setData(Device bean) {
            tv_name.setText(bean.getAlias());
            iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(bean));
            // When isHad() is true, the row shows an arrow and swiping is disabled, so the delete
            // button behind it cannot be revealed. Otherwise the bind button shows and swiping is
            // allowed.
            if (bean.isHad()) {
                iv_arrow.setVisibility(View.VISIBLE);
                tv_bind.setVisibility(View.GONE);
                swipeLayout.setSwipeEnabled(false);
            } else {
                iv_arrow.setVisibility(View.GONE);
                tv_bind.setVisibility(View.VISIBLE);
                swipeLayout.setSwipeEnabled(true);
            }
        }
    }
    /**
     * The footer binds no data; it exists only while there is at least one child.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);

        }
    }
    /* adapter */
    class GatewayDetailAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {
        /**
         * View type 0 is the header, 2 is the footer, and any other type is a child row. Row
         * listeners are attached once here and find their row through the tag, not a captured
         * position.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_detail_gateway_header, parent, false);
                return new HeaderViewHolder(itemView);
            } else if (viewType == 2) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_detail_gateway_footer, parent, false);
                return new FooterViewHolder(itemView);
            } else {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gateway_detail_device, parent, false);
                final DeviceViewHolder viewHolder = new DeviceViewHolder(itemView);
                viewHolder.item_content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the adapter position, so it is shifted back by one to
                        // index dataList.
                        int position = (int) v.getTag();
                        Device device = dataList.get(transDevicePositionFromViewToList(position));
                        DeviceRoute.startDetailActivity(ACZHDetailActivity.this, device);
                    }
                });
                viewHolder.tv_bind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int position = (int) v.getTag();
                        final Device device = dataList.get(transDevicePositionFromViewToList(position));
                        // Binds using the device's id and type.
                        DeviceApiUnit.getInstance().bindDevice(device.deviceId, device.type, new CommonApiListener<Object>() {
                            @Override
                            public void onSuccess(Object bean) {
                                // On success the device object is marked locally and its row
                                // rebound. The device cache is then refreshed from the network
                                // with no listener.
                                device.relationFlag = "1";
                                // The row is looked up again here, because rows may have shifted
                                // since the click.
                                int index = dataList.indexOf(device);
                                if (index >= 0) {
                                    adapter.notifyItemChanged(transDevicePositionFromListToView(index));
                                }
                                ToastUtil.show(R.string.bind_success);
                                // 主动更新下设备列表缓存
                                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                            }

                            @Override
                            public void onFail(int code, String msg) {
                                ToastUtil.show(msg);
                            }
                        });
                    }
                });
                viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        Device device = dataList.get(transDevicePositionFromViewToList(position));
                        // The row is removed locally only when the delete command was published; a
                        // failed publish leaves the list unchanged and shows no message.
                        boolean success = PublishHelper.publishRequest(
                                MQTTCmdHelper.createDeleteChildThing(gateway.deviceId, device.deviceId));
                        if (success) {
                            // The swipe state of this row is dropped before removal and all items
                            // are closed afterward, so no swiped-open state carries over to the
                            // rows that shift into these positions.
                            mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                            dataList.remove(transDevicePositionFromViewToList(position));
                            if (dataList.isEmpty()) {
                                // Removing the last child also removes the footer: with one child,
                                // positions 1 and 2 go together and the count drops from 3 to 1.
                                notifyItemRangeRemoved(position, 2);
                            } else {
                                notifyItemRemoved(position);
                            }
                            // Later rows are rebound so their position tags match again, and the
                            // header is rebound for the new count.
                            notifyItemRangeChanged(position, adapter.getItemCount());
                            notifyItemChanged(0);
                            mItemManger.closeAllItems();
                        }
                    }
                });
                return viewHolder;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                if (gateway != null) {
                    HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
                    // The id line uses the same label:id format as the offline view.
                    viewHolder.tv_gateway_id.setText(String.format("%s:%s", getString(R.string.gateway_id_text), gateway.deviceId));
                    viewHolder.layout_video_gw_pad.setVisibility(View.GONE);
                }
                HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
                // The count is formatted with the default locale, and the empty view is visible
                // only when the list has no children.
                viewHolder.tv_count.setText(String.format(Locale.getDefault(), getString(R.string.x_count), dataList.size()));
                if (dataList.size() == 0) {
                    viewHolder.layout_nodata.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.layout_nodata.setVisibility(View.GONE);
                }
            } else if (getItemViewType(position) == 1) {
                DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
                // The three tags are rewritten on every bind, which is why removals rebind the
                // rows that follow.
                viewHolder.item_content.setTag(position);
                viewHolder.tv_bind.setTag(position);
                viewHolder.btn_delete.setTag(position);
                viewHolder.setData(dataList.get(transDevicePositionFromViewToList(position)));
                // Lets the swipe adapter's item manager restore or reset the open state of this
                // position's row.
                mItemManger.bindView(holder.itemView, position);
            }
        }

        @Override
        public int getItemCount() {
            // Shows the header alone when the list is empty, and otherwise the header, the
            // children and the footer; three children give 5 items at positions 0, 1 to 3, and 4.
            return dataList.size() > 0 ? dataList.size() + 2 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is checked first, so with an empty list the single item is the header,
            // not a footer.
            if (position == 0) return 0;
            else if (position == getItemCount() - 1) return 2;
            else return 1;
        }

        /**
         * Every position reports the same id, which the swipe item manager uses to find the
         * SwipeLayout inside a row.
         */
        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe;
        }

    }
}

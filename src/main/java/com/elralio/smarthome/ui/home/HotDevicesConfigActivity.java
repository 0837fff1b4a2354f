/*
 * Lets the user pick up to three devices to pin as hot devices. On start, getDataNet fetches the
 * hot list and then the full device list, drops devices that are already hot, and passes both
 * groups to setData, which fills hotList and commonList. The inner adapter shows these as one
 * scrolling list: a header, the hot rows, a spacer, then the remaining rows. Tapping a row's
 * button moves its device between the two lists in memory only. Nothing is sent until the title
 * bar's confirm button calls saveDataNet, which uploads the hot IDs in order, posts a
 * HotDeviceEvent and closes the screen.
 */
package com.elralio.smarthome.ui.home;

import android.app.Activity;
import android.view.Gravity;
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
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.event.HotDeviceEvent;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.util.TimeLock;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HotDevicesConfigActivity extends BaseSupportActivity {

    /**
     * Upper bound on hotList, checked before a common device is moved up; an add beyond it is
     * refused with a toast.
     */
    private static final int MAX_COUNT = 3;

    private Activity _mActivity;
    private TitleView titleView;

    private RecyclerView rv_list;
    private HotDeviceListAdapter adapter;
    /**
     * Both lists belong to the activity and are read directly by the adapter, whose positions are
     * computed from their sizes, so any change to either must be followed by an adapter notify
     * call.
     */
    private List<Device> hotList = new ArrayList<>();
    private List<Device> commonList = new ArrayList<>();

    private PtrLayout ptr_layout;
    private View layout_nodata;

    /**
     * The returned layout supplies title_view, layout_nodata, rv_list and ptr_layout, which
     * initView looks up by id.
     */
    @Override
    protected int getContentResId() {
        return R.layout.activity_all_record;
    }

    @Override
    protected void initView() {
        _mActivity = this;
        titleView = findViewById(R.id.title_view);
        // The right-hand title button is the only caller of saveDataNet.
        titleView.title("设置常用设备").right(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDataNet();
            }
        }).enableBack(this);

        layout_nodata = findViewById(R.id.layout_nodata);
        rv_list = findViewById(R.id.rv_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv_list.setLayoutManager(layoutManager);
        adapter = new HotDeviceListAdapter();
        rv_list.setAdapter(adapter);

        ptr_layout = findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting the flag before the call stops getDataNet from also showing the blocking
                // loading dialog, since the pull gesture has its own indicator, which every
                // callback clears with setRefreshing(false).
                isPullToRefresh = true;
                getDataNet();
            }
        });
        // The first load runs with the flag false, so the loading dialog is shown.
        getDataNet();
    }

    /**
     * Replaces the contents rather than the list objects, so the adapter keeps reading the same
     * instances. The adapter always reports at least two rows (header and spacer), so an empty
     * result is shown by swapping rv_list for layout_nodata rather than by leaving the
     * RecyclerView empty.
     */
    private void setData(List<Device> hot_list, List<Device> common_list) {
        hotList.clear();
        commonList.clear();
        hotList.addAll(hot_list);
        commonList.addAll(common_list);
        adapter.notifyDataSetChanged();
        if (hotList.size() <= 0 && commonList.size() <= 0) {
            layout_nodata.setVisibility(View.VISIBLE);
            rv_list.setVisibility(View.GONE);
        } else {
            layout_nodata.setVisibility(View.GONE);
            rv_list.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClickView(View v) {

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
     * Tag shared by the load and save dialogs, so each dismiss call closes whichever dialog was
     * opened under it.
     */
    private static final String GET_DATA = "get_data";
    private boolean isPullToRefresh = false;
    /**
     * The requests are chained, not parallel: the full list is fetched only after the hot list
     * succeeds, because its filter needs the hot IDs. Every success and failure branch dismisses
     * the dialog and stops the refresh indicator; a failure at either step leaves the previous
     * data on screen and shows the server message.
     */
    private void getDataNet() {
        if (!isPullToRefresh) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        }
        // Reset at once so the next call that does not come from a pull shows the dialog again.
        isPullToRefresh = false;
        DeviceApiUnit.getInstance().getHotDevices(new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean bean) {
                final List<Device> hot_list = bean.getThings();
                // The set gives a constant-time membership test while filtering; duplicate IDs in
                // the hot list collapse to one entry.
                final HashSet<String> hotSet = new HashSet<>();
                for (Device device : hot_list) {
                    hotSet.add(device.deviceId);
                }
                DeviceApiUnit.getInstance().getDevices(0, new CommonApiListener<DeviceListBean>() {
                    @Override
                    public void onSuccess(DeviceListBean bean) {
                        List<Device> thins = bean.getThings();
                        List<Device> common_list = new ArrayList<>();
                        for (Device device : thins) {
                            // Devices already hot are left out, so no device appears in both
                            // sections. For example, hot IDs {a, b} and a full list a, c, b, d
                            // give common_list c, d.
                            if (!hotSet.contains(device.deviceId)) {
                                common_list.add(device);
                            }
                        }
                        setData(hot_list, common_list);
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ptr_layout.setRefreshing(false);
                    }
                    @Override
                    public void onFail(int code, String msg) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ToastUtil.show(msg);
                        ptr_layout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    /**
     * Sends only the IDs, in the current hotList order; if every hot device was removed, an empty
     * list is sent. On success a HotDeviceEvent is posted on the default EventBus before finish.
     * On failure the screen stays open with the user's edits intact.
     */
    private void saveDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);

        List<String> array = new ArrayList<>();
        for (Device device : hotList) {
            array.add(device.deviceId);
        }
        DeviceApiUnit.getInstance().setHotDevices(array, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                EventBus.getDefault().post(new HotDeviceEvent(0));
                finish();
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * Maps positions onto the two lists: 0 is the header, 1 to hotList.size() are hot rows,
     * hotList.size()+1 is the spacer, and the rest are common rows. With 2 hot and 3 common
     * devices, these are header 0, hot 1–2, spacer 3 and common 4–6, for 7 rows.
     */
    class HotDeviceListAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
        /**
         * Guards the row buttons: a tap that arrives while it is locked is ignored.
         */
        private TimeLock timeLock = new TimeLock();
        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int i) {
            if (i == 0) {
                View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_device_hot_config, viewGroup, false);
                DeviceViewHolder viewHolder = new DeviceViewHolder(rootView);
                // The listener is attached once per holder and reads the row's position from the
                // view tag set in onBindViewHolder. It therefore follows the holder across rebinds
                // instead of capturing a fixed position.
                viewHolder.btn_operate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (timeLock.isLock()) {
                            return;
                        }
                        timeLock.lock();
                        int pos = (int) v.getTag();
                        // A position above the spacer means a hot row, whose hotList index is pos
                        // - 1.
                        if (pos < hotList.size() + 1) {
                            Device device = hotList.get(pos - 1);
                            hotList.remove(pos - 1);
                            commonList.add(device);
                            // The device is appended to commonList, so its row moves to the last
                            // position; the item count does not change.
                            notifyItemMoved(pos, getItemCount() - 1);
                            // Rows from pos onward have shifted, so they are rebound to refresh
                            // their stored tags and to show the add buttons again now that the hot
                            // list has room.
                            notifyItemRangeChanged(pos, getItemCount());
                        } else {
                            if (hotList.size() < MAX_COUNT) {
                                // The common index skips the header, the hot rows and the spacer;
                                // with 2 hot devices, a tap at position 5 takes commonList index
                                // 1.
                                Device device = commonList.get(pos - hotList.size() - 2);
                                commonList.remove(pos - hotList.size() - 2);
                                hotList.add(device);
                                // After the add, hotList.size() is the last hot position, just
                                // above the spacer. Continuing the example, the row moves from 5
                                // to 3 and the spacer becomes position 4.
                                notifyItemMoved(pos, hotList.size());
                                // Rebinding from there refreshes the tags of the shifted rows and
                                // hides the add buttons once the cap is reached.
                                notifyItemRangeChanged(hotList.size(), getItemCount());
                                // After 500 ms the list scrolls back to position 0, where the hot
                                // section with the new row begins.
                                rv_list.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        rv_list.smoothScrollToPosition(0);
                                    }
                                }, 500);
                            } else {
                                ToastUtil.show("超过数量上限");
                            }
                        }
                    }
                });
                return viewHolder;
            } else if (i == 1) {
                // The header and the spacer are built in code, not inflated, so the holder's id
                // lookups find nothing in them and its fields stay null.
                TextView view = new TextView(viewGroup.getContext());
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, DisplayUtil.dip2Pix(viewGroup.getContext(),50));
                view.setLayoutParams(lp);
                view.setPadding(DisplayUtil.dip2Pix(viewGroup.getContext(),20),0,0,0);
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setTextSize(15);
                view.setTextColor(ContextCompat.getColor(view.getContext(),R.color.text_title));
                view.setBackgroundResource(R.color.white);
                view.setText("常用设备");
                return new DeviceViewHolder(view);
            } else {
                // Blank 16 dp row that separates the hot section from the common one.
                View view = new View(viewGroup.getContext());
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, DisplayUtil.dip2Pix(viewGroup.getContext(),16));
                view.setLayoutParams(lp);
                return new DeviceViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder deviceViewHolder, int i) {
            int type = getItemViewType(i);
            if (type == 0) {
                Device device;
                if (i < hotList.size() + 1) {
                    device = hotList.get(i - 1);
                    deviceViewHolder.btn_operate.setImageResource(R.mipmap.icon_config_delete);
                    deviceViewHolder.btn_operate.setVisibility(View.VISIBLE);
                } else {
                    device = commonList.get(i - hotList.size() - 2);
                    deviceViewHolder.btn_operate.setImageResource(R.mipmap.icon_config_add);
                    // The literal 3 equals MAX_COUNT. When the hot list is full the add buttons
                    // become INVISIBLE, which unlike GONE keeps their space in the row.
                    if (hotList.size() < 3) {
                        deviceViewHolder.btn_operate.setVisibility(View.VISIBLE);
                    } else {
                        deviceViewHolder.btn_operate.setVisibility(View.INVISIBLE);
                    }
                }
                deviceViewHolder.btn_operate.setTag(i);
                deviceViewHolder.tv_name.setText(device.getAlias());
                deviceViewHolder.iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(device));
            }
        }

        @Override
        public int getItemCount() {
            // Two extra rows for the header and the spacer, which exist even when both lists are
            // empty.
            return hotList.size() + commonList.size() + 2;
        }

        /**
         * The spacer position moves with hotList.size(), so every change to hotList shifts where
         * type 2 appears.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;  // 标题
            } else if (position == hotList.size() + 1) { // 分割线
                return 2;
            } else {
                return 0; // 普通Item
            }
        }
    }

    /**
     * Serves all three row types; onBindViewHolder touches its fields only for type 0, the only
     * type whose layout contains them.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_name;
        private ImageView iv_icon;
        private ImageView btn_operate;
        DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            btn_operate = itemView.findViewById(R.id.btn_operate);
        }
    }
}

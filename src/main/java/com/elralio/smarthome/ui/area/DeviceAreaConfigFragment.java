/*
 * Lists every cached area as a flat, indented list and lets the user move a device to one of them.
 * initData reads deviceId and areaCode, draws the list from the current cache at once, then starts
 * a cloud refresh behind a loading dialog. setData rebuilds dataList through the recursive
 * addAreas and is run again by onEvent. A row tap goes to setDeviceArea, which skips the request
 * when the area is already the device's; otherwise it updates the cached Device and then closes
 * the page.
 */
package com.elralio.smarthome.ui.area;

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
import com.elralio.smarthome.support.api.AreaApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.area.AreaBean;
import com.elralio.smarthome.support.api.bean.area.AreaListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.AreaEvent;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the area of the device in the "deviceId" argument ("areaCode" is its current one, checked
 * in the list). The home's areas show as one list, children indented under their parent, from
 * the area cache, which is refreshed from the cloud on opening. A tap on another area sets it on
 * the cloud; the cached device then takes the area and a DeviceEvent(1, device) tells the screens.
 */
public class DeviceAreaConfigFragment extends BaseSupportFragment {
    private static final String GET_DATA = "get_data";

    private TitleView titleView;
    private RecyclerView rv_list;
    private View layout_no_data;
    private AreaSelectAdapter adapter;

    /**
     * Id of the device whose area is being set, used both for the request and to find the device
     * in the device cache.
     */
    private String deviceId;
    /**
     * Code of the device's current area; it decides which row shows the check mark and which tap
     * needs no request.
     */
    private String areaCode;

    /**
     * The flattened tree in display order; adapter positions index straight into it.
     */
    private final List<AreaBean> dataList = new ArrayList<>();

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_device_area_config;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.area_select)).enableBack(this);
        layout_no_data = rootView.findViewById(R.id.layout_no_data);
        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        adapter = new AreaSelectAdapter();
        rv_list.setAdapter(adapter);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        deviceId = bundle.getString("deviceId");
        areaCode = bundle.getString("areaCode");
        // The cached areas are drawn before the network refresh starts, so the list appears
        // without waiting for the cloud.
        setData();
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        // The list follows the cache through AreaEvent.
        AreaApiUnit.getInstance().refreshAreaCacheNet(new CommonApiListener<AreaListBean>() {
            @Override
            public void onSuccess(AreaListBean bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    private void setData() {
        // Rebuilt from scratch each time, so rows of areas gone from the cache disappear.
        dataList.clear();
        addAreas(MainApplication.getApplication().getAreaCache().getAreas(), 0);
        adapter.notifyDataSetChanged();
        // Exactly one of the empty view and the list is visible.
        layout_no_data.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
        rv_list.setVisibility(dataList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // 区域树展开为列表，子区域紧跟在上级区域后
    private void addAreas(List<AreaBean> areas, int level) {
        // A leaf's child list may be null; recursion stops there.
        if (areas == null) {
            return;
        }
        for (AreaBean area : areas) {
            // showLevel is written onto the cached beans themselves and holds the depth; for
            // example, a child of a child of a top area gets 2.
            area.showLevel = level;
            dataList.add(area);
            // Depth first: a parent's whole subtree is added before its next sibling, for example
            // A, A1, A1a, A2, B.
            addAreas(area.child, level + 1);
        }
    }

    private void setDeviceArea(final AreaBean areaBean) {
        // Picking the current area closes the page with no request.
        if (TextUtils.equals(areaCode, areaBean.code)) {
            pop();
            return;
        }
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().setDeviceArea(deviceId, areaBean.code, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(R.string.area_set_success);
                areaCode = areaBean.code;
                // The device may not be in the cache; then only the cloud changes and no
                // DeviceEvent is posted.
                Device device = MainApplication.getApplication().getDeviceCache().get(deviceId);
                if (device != null) {
                    device.areaCode = areaBean.code;
                    device.areaName = areaBean.name;
                    // action 1: 单个设备信息修改
                    EventBus.getDefault().post(new DeviceEvent(1, device));
                }
                pop();
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    @Override
    public void onClickView(View v) {

    }

    /**
     * Runs on the main thread because setData changes views and notifies the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AreaEvent event) {
        setData();
    }

    class AreaSelectAdapter extends RecyclerView.Adapter<AreaSelectViewHolder> {

        @NonNull
        @Override
        public AreaSelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_area_select, parent, false);
            final AreaSelectViewHolder holder = new AreaSelectViewHolder(view);
            holder.item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time rather than captured at creation, because
                    // one holder is rebound to many rows; a tap that lands during a layout change
                    // gives NO_POSITION and is ignored.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        setDeviceArea(dataList.get(position));
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull AreaSelectViewHolder holder, int position) {
            AreaBean areaBean = dataList.get(position);
            holder.tv_name.setText(areaBean.name);
            // The indent grows 24dp per level from a 16dp base: level 0 gives 16dp, and level 2
            // gives 16 + 48 = 64dp.
            int padding = DisplayUtil.dip2Pix(_mActivity, 16 + 24 * areaBean.showLevel);
            // Vertical padding is set to 0 and the right padding is kept, so only the left inset
            // depends on the level.
            holder.item_content.setPadding(padding, 0, holder.item_content.getPaddingRight(), 0);
            // INVISIBLE rather than GONE keeps the icon's space, so the names line up whether or
            // not a row is checked.
            holder.iv_check.setVisibility(TextUtils.equals(areaCode, areaBean.code) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    class AreaSelectViewHolder extends RecyclerView.ViewHolder {
        View item_content;
        TextView tv_name;
        ImageView iv_check;

        AreaSelectViewHolder(View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_check = itemView.findViewById(R.id.iv_check);
        }
    }
}

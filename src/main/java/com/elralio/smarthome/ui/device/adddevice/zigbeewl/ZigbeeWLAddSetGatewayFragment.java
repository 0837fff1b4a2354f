/*
 * Lets the user pick which gateway a new sub-device should join. initData copies the ids from the
 * "gatewayIdList" argument into gatewayIdList, then switches between the empty-state view and the
 * list and refreshes the inner GatewayAdapter. The adapter reads that same list for its count, its
 * rows and its taps. Each row looks up its gateway in the device cache for an icon and name. A tap
 * passes the chosen id to toTipFragment, which opens ZigbeeWLAddTip1Fragment with it. The back
 * arrow finishes the activity.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbeewl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.view.TitleView;

import java.util.ArrayList;

/**
 * 选择子设备要加入的网关：列出参数"gatewayIdList"里的网关，点选一个后进入入网提示；没有网关时提示先添加网关
 */
public class ZigbeeWLAddSetGatewayFragment extends BaseSupportFragment {
    private TitleView titleView;
    private RecyclerView rv_gateway;
    private View layout_nodata;

    /**
     * Final and shared with the adapter, which reads it directly, so it is cleared and refilled in
     * place and never replaced.
     */
    private final ArrayList<String> gatewayIdList = new ArrayList<>();

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlzigbee_add_set_gateway;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.select_gateway)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _mActivity.finish();
            }
        });
        layout_nodata = rootView.findViewById(R.id.layout_nodata);
        rv_gateway = rootView.findViewById(R.id.rv_gateway);
        rv_gateway.setLayoutManager(new LinearLayoutManager(_mActivity));
        // The adapter is attached before any data exists. It reports zero items until initData
        // fills the list and notifies it.
        rv_gateway.setAdapter(new GatewayAdapter());
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Clearing first stops ids from an earlier initData call from piling up with the new ones.
        gatewayIdList.clear();
        Bundle bundle = getArguments();
        if (bundle != null) {
            ArrayList<String> list = bundle.getStringArrayList("gatewayIdList");
            // A missing Bundle or key leaves the list empty, and the empty-state view is shown.
            if (list != null) {
                gatewayIdList.addAll(list);
            }
        }
        // Exactly one of the two views is visible. For example, 0 ids shows layout_nodata, while 2
        // ids show the list with two rows.
        layout_nodata.setVisibility(gatewayIdList.isEmpty() ? View.VISIBLE : View.GONE);
        rv_gateway.setVisibility(gatewayIdList.isEmpty() ? View.GONE : View.VISIBLE);
        // getAdapter() is not null only because initView set it, so initView has to run before
        // initData.
        rv_gateway.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onClickView(View v) {

    }

    /**
     * Opens the join tip for the chosen gateway, reusing a tip page the activity already holds.
     * Its arguments are replaced with a Bundle holding just gatewayId.
     */
    private void toTipFragment(String gatewayId) {
        ZigbeeWLAddTip1Fragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ZigbeeWLAddTip1Fragment.class);
        if (fragment == null) {
            fragment = new ZigbeeWLAddTip1Fragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("gatewayId", gatewayId);
        fragment.setArguments(bundle);
        start(fragment, SINGLETASK);
    }

    private class GatewayAdapter extends RecyclerView.Adapter<GatewayViewHolder> {
        @Override
        public GatewayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wlzigbee_add_gateway, parent, false);
            final GatewayViewHolder holder = new GatewayViewHolder(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is taken at tap time because a holder can be rebound to other
                    // rows. Taps that return NO_POSITION are dropped.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        toTipFragment(gatewayIdList.get(position));
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(GatewayViewHolder holder, int position) {
            String gatewayId = gatewayIdList.get(position);
            // An id missing from the cache still gets a row, with the icon for a null type and the
            // unknown-device name.
            Device gateway = MainApplication.getApplication().getDeviceCache().get(gatewayId);
            if (gateway != null) {
                holder.iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(gateway));
                holder.tv_name.setText(gateway.getAlias());
            } else {
                holder.iv_icon.setImageResource(DeviceInfoMap.getIconByType(null));
                holder.tv_name.setText(R.string.unknown_device);
            }
            // The raw id is shown in both cases, so rows stay distinguishable even when the cache
            // has no entry.
            holder.tv_id.setText(gatewayId);
        }

        @Override
        public int getItemCount() {
            return gatewayIdList.size();
        }
    }

    private static class GatewayViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_icon;
        TextView tv_name;
        TextView tv_id;

        GatewayViewHolder(View itemView) {
            super(itemView);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_id = itemView.findViewById(R.id.tv_id);
        }
    }
}

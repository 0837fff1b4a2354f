/*
 * Lists the account's devices, lets the user toggle several, then looks up a user by phone and
 * passes both on. getDataNet fills dataList from DeviceApiUnit, dropping shared devices. A tap in
 * DeviceAdapter adds or removes the device's id in selectedIds and rebinds the row. The title's
 * right button runs onNext, which asks for a phone number; searchUser then forwards the lookup
 * result together with a copy of the chosen ids.
 */
package com.elralio.smarthome.ui.share;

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
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.ShareApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.api.bean.ShareUserBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.view.dialog.EditDialog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * ClassName: ShareBatchDeviceListFragment
 * Description: 批量分享-选择设备
 * <p>
 * The account's own devices (not those shared with it), each with a check mark. "下一步" asks for
 * the phone number of the user to share with and opens ShareAddUserSearchFragment with the chosen
 * ids as "deviceIdList"; that page shares them all at once and closes the activity.
 */
public class ShareBatchDeviceListFragment extends BaseSupportFragment {
    /**
     * A tag shared by both loading dialogs; each request dismisses by this same tag when it
     * answers.
     */
    private static final String GET_DATA = "get_data";

    private TitleView titleView;
    private View layout_no_data;
    private RecyclerView rv_list;
    private DeviceAdapter adapter;
    /**
     * Filled in place and read by DeviceAdapter by position; only unshared devices are kept.
     */
    private final List<Device> dataList = new ArrayList<>();
    /**
     * In the order the devices were checked.
     */
    private final LinkedHashSet<String> selectedIds = new LinkedHashSet<>();

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_share_batch;
    }

    @Override
    public void initView() {
        titleView = (TitleView) rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.batch_share))
                .right(getString(R.string.share_next), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNext();
                    }
                })
                .enableBack(_mActivity);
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
        getDataNet();
    }

    @Override
    public void onClickView(View v) {

    }

    private void getDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().getDevices(0, new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // Cleared before refilling, so a second load does not duplicate rows.
                dataList.clear();
                for (Device device : bean.getThings()) {
                    // Devices shared with this account are skipped; only devices with isShared
                    // false become rows.
                    if (!device.isShared()) {
                        dataList.add(device);
                    }
                }
                adapter.notifyDataSetChanged();
                // Exactly one of the empty view and the list is visible; an empty result shows the
                // no-data layout.
                layout_no_data.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
                rv_list.setVisibility(dataList.isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // On failure the list keeps its previous contents, and only the message is shown.
                ToastUtil.show(msg);
            }
        });
    }

    private void onNext() {
        // With nothing checked, no dialog opens at all.
        if (selectedIds.isEmpty()) {
            ToastUtil.show(R.string.share_select_device);
            return;
        }
        // The dialog starts empty and accepts at most 11 characters; the typed text is trimmed
        // before the lookup.
        DialogUtil.getEditDialog(_mActivity, getString(R.string.add_share), "",
                getString(R.string.share_input_phone), new EditDialog.OkCallback() {
                    @Override
                    public void ok(String content) {
                        searchUser(content.trim());
                    }
                }).lengthLimit(11).show();
    }

    private void searchUser(String phone) {
        // A blank or all-space entry is empty after the trim and stops here with the same prompt.
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show(R.string.share_input_phone);
            return;
        }
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        ShareApiUnit.getInstance().searchUser(phone, new CommonApiListener<ShareUserBean>() {
            @Override
            public void onSuccess(ShareUserBean user) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                Bundle argument = new Bundle();
                // A null user still opens the next page, with success false and shareUser null.
                argument.putBoolean("success", user != null);
                argument.putSerializable("shareUser", user);
                // A new ArrayList copies the ids in the order they were checked, so later toggles
                // here do not change the list already handed over.
                argument.putStringArrayList("deviceIdList", new ArrayList<>(selectedIds));
                ShareAddUserSearchFragment fragment = new ShareAddUserSearchFragment();
                fragment.setArguments(argument);
                start(fragment);
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // A failed lookup leaves the user on this page with the selection intact.
                ToastUtil.show(msg);
            }
        });
    }

    private class DeviceAdapter extends RecyclerView.Adapter<DeviceHolder> {
        @NonNull
        @Override
        public DeviceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_batch_device, parent, false);
            final DeviceHolder holder = new DeviceHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time, so the right device is toggled even after the list
                    // changed; NO_POSITION means the row is leaving, and the tap is ignored.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    String id = dataList.get(position).deviceId;
                    // remove returns false when the id was not selected, so this one step both
                    // checks and unchecks: the first tap adds the id and the second tap removes
                    // it.
                    if (!selectedIds.remove(id)) {
                        selectedIds.add(id);
                    }
                    // Rebinds only this row, so its check icon follows selectedIds.
                    notifyItemChanged(position);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceHolder holder, int position) {
            Device device = dataList.get(position);
            // Icon, alias and check state all come from the device at this position; the check
            // state is looked up by deviceId.
            holder.iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(device));
            holder.tv_name.setText(device.getAlias());
            holder.iv_checked.setImageResource(selectedIds.contains(device.deviceId)
                    ? R.drawable.icon_share_check_s : R.drawable.icon_share_check_n);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    static class DeviceHolder extends RecyclerView.ViewHolder {
        ImageView iv_icon;
        TextView tv_name;
        ImageView iv_checked;

        DeviceHolder(View itemView) {
            super(itemView);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_checked = itemView.findViewById(R.id.iv_checked);
        }
    }
}

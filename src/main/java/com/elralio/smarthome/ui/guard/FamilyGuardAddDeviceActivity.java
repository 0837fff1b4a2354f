/*
 * Lets the user pick which cached devices a family guard config should cover, and hands the picked
 * ids back to the caller. initView wires up the title bar, the list and the copy button, and reads
 * the config from the "bean" extra. loadDevices then fills devices from the application device
 * cache, keeping only devices for which GuardDeviceFilter gives a guard type other than -1, and
 * seeds selectedThingIds from the config. The holder's click listener and the adapter share both
 * collections: a tap flips the id in the set and rebinds that row, whose check icon reads the set.
 * Pressing OK in the title bar returns the whole set as RESULT_OK; when no device qualifies, a QR
 * code and a copy button for the customer-service contact are shown instead.
 */
package com.elralio.smarthome.ui.guard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.api.bean.guard.FamilyGuardConfigBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.zxing.encode.QrCodeEncoder;
import com.elralio.smarthome.R;

import java.util.ArrayList;
import java.util.HashSet;

public class FamilyGuardAddDeviceActivity extends BaseActivity {
    private Activity activity;
    private TitleView titleView;
    private View noDataView;
    private View copyButton;
    private ImageView qrCodeView;
    private RecyclerView recyclerView;
    private DeviceAdapter deviceAdapter;

    private FamilyGuardConfigBean guardConfig;

    /**
     * Rows shown in the list, in device-cache order. loadDevices refills it, and both the adapter
     * and the click listener read it by position.
     */
    private final ArrayList<Device> devices = new ArrayList<>();
    /**
     * Ids currently ticked. It starts as the config's thingIds, so ids of devices that are not in
     * the list stay selected and are returned unchanged on OK.
     */
    private final HashSet<String> selectedThingIds = new HashSet<>();

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        View itemContent;
        View divider;
        ImageView iconView;
        ImageView checkedView;
        TextView nameView;
        TextView statusView;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            itemContent = itemView.findViewById(R.id.item_content);
            divider = itemView.findViewById(R.id.divider);
            nameView = itemView.findViewById(R.id.tv_name);
            statusView = itemView.findViewById(R.id.tv_status);
            iconView = itemView.findViewById(R.id.iv_icon);
            checkedView = itemView.findViewById(R.id.iv_checked);

            // The row position comes from the tag set in onBindViewHolder, so the listener acts on
            // whichever device the recycled holder shows now. Tapping a selected device removes
            // its id and tapping an unselected one adds it; notifyItemChanged then rebinds only
            // that row, so bind redraws its check icon.
            itemContent.setOnClickListener(v -> {
                int position = (Integer) v.getTag();
                Device device = devices.get(position);
                if (selectedThingIds.contains(device.deviceId)) {
                    selectedThingIds.remove(device.deviceId);
                } else {
                    selectedThingIds.add(device.deviceId);
                }
                deviceAdapter.notifyItemChanged(position);
            });
        }

        /**
         * Online devices get the online text in green; every other device gets the offline text in
         * the light normal colour.
         */
        private void bindStatus(Device device, TextView statusView) {
            boolean isOnline = device.isOnLine();
            if (isOnline) {
                statusView.setText(R.string.online);
                statusView.setTextColor(ContextCompat.getColor(statusView.getContext(),
                        R.color.text_green));
            } else {
                statusView.setText(R.string.offline);
                statusView.setTextColor(ContextCompat.getColor(statusView.getContext(),
                        R.color.text_normal_light));
            }
        }

        /**
         * Fills in the name, the type icon and the status, and picks the selected or unselected
         * check drawable by looking up the deviceId in selectedThingIds.
         */
        public void bind(Device device) {
            nameView.setText(device.getAlias());
            iconView.setImageResource(DeviceInfoMap.getIconByDevice(device));
            bindStatus(device, statusView);

            checkedView.setImageResource(selectedThingIds.contains(device.deviceId) ?
                    R.drawable.ic_icon_guard_device_s : R.drawable.ic_icon_guard_device_n);
        }
    }

    class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_guard_device_add, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            Device device = devices.get(position);
            // Stores the current position for the click listener; it is rewritten on every bind
            // because holders are reused.
            holder.itemContent.setTag(position);
            holder.bind(device);

            // Picks the rounded background so the list reads as one card. A lone row gets the
            // single shape and no divider, the first row gets the top shape, the last row gets the
            // bottom shape with no divider, and the rows between get a plain white fill with
            // dividers. With 3 devices, rows 0, 1 and 2 get top, white and bottom.
            if (devices.size() == 1) {
                holder.divider.setVisibility(View.GONE);
                holder.itemContent.setBackgroundResource(R.drawable.bg_list_item_single);
            } else if (position == 0) {
                holder.divider.setVisibility(View.VISIBLE);
                holder.itemContent.setBackgroundResource(R.drawable.bg_list_item_top);
            } else if (position == devices.size() - 1) {
                holder.divider.setVisibility(View.GONE);
                holder.itemContent.setBackgroundResource(R.drawable.bg_list_item_bottom);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
                holder.itemContent.setBackgroundResource(R.color.white);
            }
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }
    }


    @Override
    public boolean isTopPaddingEnable() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_family_guard_add_device;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        activity = this;

        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.smart_device))
                .right(getString(R.string.ok), v -> {
                    Intent data = new Intent();
                    data.putExtra("thingIds", selectedThingIds.toArray(new String[0]));
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }).enableBack(this);

        noDataView = findViewById(R.id.layout_no_data);
        copyButton = findViewById(R.id.btn_copy);
        copyButton.setOnClickListener(this);
        qrCodeView = findViewById(R.id.iv_qrcode);
        recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Adds 12dp above the first row and 12dp below the last row, so the card does not touch
        // the screen edges.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            final int margin = DisplayUtil.dip2Pix(activity, 12.0F);

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                if (position == 0) {
                    outRect.set(0, margin, 0, 0);
                } else if (parent.getAdapter() != null && position == parent.getAdapter().getItemCount() - 1) {
                    outRect.set(0, 0, 0, margin);
                }
            }
        });
        deviceAdapter = new DeviceAdapter();
        recyclerView.setAdapter(deviceAdapter);

        // A missing extra falls back to a newly constructed config, so guardConfig is never null
        // when loadDevices reads it.
        guardConfig = (FamilyGuardConfigBean) getIntent().getSerializableExtra("bean");
        if (guardConfig == null) {
            guardConfig = new FamilyGuardConfigBean();
        }
        loadDevices();
    }

    private void loadDevices() {
        // Clearing both collections first lets this method run again without leaving stale ids or
        // duplicate rows.
        selectedThingIds.clear();
        selectedThingIds.addAll(guardConfig.getThingIds());

        devices.clear();
        for (Device device : MainApplication.getApplication().getDeviceCache().getDevices()) {
            if (GuardDeviceFilter.getGuardType(device) != -1) {
                devices.add(device);
            }
        }

        // With nothing to list, the no-data view with its QR code replaces the RecyclerView;
        // otherwise the list is shown and fully rebound.
        if (devices.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            // 这里显示二维码前需要等待 imageView layout 才能获取到 view 的大小
            qrCodeView.post(this::showQrCode);
            recyclerView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    private void showQrCode() {
        String wechatName = getString(R.string.customer_service_wechat_name);
        // Encodes the customer-service contact string at the ImageView's current pixel size, so
        // the code fills the view once layout has given the view a size.
        Bitmap qrCodeBitmap = QrCodeEncoder.createQrCode(wechatName, qrCodeView.getWidth(), qrCodeView.getHeight(), null);
        qrCodeView.setImageBitmap(qrCodeBitmap);
    }


    @Override
    public void onClickView(View view) {
        // The copy button puts the same contact string used for the QR code on the clipboard as
        // plain text, then confirms with a toast.
        if (view == copyButton) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("wechat", getString(R.string.customer_service_wechat_name));
            clipboard.setPrimaryClip(clip);
            ToastUtil.show(R.string.copy_success);
        }
    }

}

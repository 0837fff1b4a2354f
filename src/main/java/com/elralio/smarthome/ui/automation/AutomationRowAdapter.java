/*
 * Keeps a list of Row values (a name, a description and any payload object) and binds each one to
 * the item_automation_row layout. Taps go back to a single listener with the row's position and
 * its Row. setRows replaces the whole list and redraws every row. One click handler in the view
 * holder tells a tap on the delete button from a tap on the rest of the row. The static deviceName
 * helper lets other screens label rows by device with the same text the device list uses.
 */
package com.elralio.smarthome.ui.automation;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-line rows (a name and a description) for the automation screens: the actions and trigger
 * conditions of an automation, the devices and abilities to pick from, the items of a template.
 * Rows show a delete button only when the adapter is made with deletable true.
 */
public class AutomationRowAdapter extends RecyclerView.Adapter<AutomationRowAdapter.RowViewHolder> {

    /**
     * onRowDelete can only fire when the adapter was made with deletable true, because otherwise
     * the delete button is GONE and cannot be tapped.
     */
    public interface OnRowClickListener {
        void onRowClick(int index, Row row);

        void onRowDelete(int index, Row row);
    }

    public static class Row {
        public String name;
        public String desc;
        /**
         * The payload that the listener reads back from the tapped row, for example a Device or an
         * ActionBean in DeviceAbilityFragment.
         */
        public Object data;

        public Row(String name, String desc, Object data) {
            this.name = name;
            this.desc = desc;
            this.data = data;
        }
    }

    private final List<Row> rows = new ArrayList<>();
    private final boolean deletable;
    private final OnRowClickListener listener;

    public AutomationRowAdapter(boolean deletable, OnRowClickListener listener) {
        this.deletable = deletable;
        this.listener = listener;
    }

    /**
     * The entries are copied into the adapter's own list, so later changes to the caller's list do
     * not show until setRows is called again; notifyDataSetChanged rebinds every row.
     */
    public void setRows(List<Row> list) {
        rows.clear();
        rows.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * The device's name as the device list shows it, or fallback when the device is not in the
     * cache.
     */
    public static String deviceName(String thingId, String fallback) {
        // The cached device's alias wins over the fallback. An empty or null fallback falls back
        // once more to the id itself, so deviceName("abc", null) for an uncached device returns
        // "abc".
        Device device = MainApplication.getApplication().getDeviceCache().get(thingId);
        if (device != null) {
            return device.getAlias();
        }
        return TextUtils.isEmpty(fallback) ? thingId : fallback;
    }

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_automation_row, parent, false);
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
        Row row = rows.get(position);
        holder.tv_name.setText(row.name);
        holder.tv_desc.setText(row.desc);
        // An empty description hides the second line, so the name stands alone in the row.
        holder.tv_desc.setVisibility(TextUtils.isEmpty(row.desc) ? View.GONE : View.VISIBLE);
        holder.btn_delete.setVisibility(deletable ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView tv_name;
        private final TextView tv_desc;
        private final View btn_delete;

        RowViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_desc = itemView.findViewById(R.id.tv_desc);
            btn_delete = itemView.findViewById(R.id.btn_delete);
            itemView.setOnClickListener(this);
            btn_delete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // While a row is being removed or laid out again its position can be NO_POSITION, and
            // rows.get(-1) would throw. The listener may be null because TemplateFragment can pass
            // null for rows that are only shown.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || listener == null) {
                return;
            }
            // The same handler is set on the whole row and on the delete button, so the clicked
            // view decides which callback runs.
            if (v == btn_delete) {
                listener.onRowDelete(position, rows.get(position));
            } else {
                listener.onRowClick(position, rows.get(position));
            }
        }
    }
}

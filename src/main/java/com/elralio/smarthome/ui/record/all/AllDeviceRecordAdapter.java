/*
 * Holds the record list, builds swipeable rows, and exposes positions through getItem so
 * AllRecordItemDecoration can read each row's day marks. A delete goes out through
 * AllDeviceRecordAdapterListener with the current adapter position. The adapter itself never
 * removes a record.
 */
package com.elralio.smarthome.ui.record.all;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of alarm records: device (or scene) name, message and time. A row slides open to show its
 * delete button, which hands the record and its position to the listener; the listener removes it.
 * setData marks where each day starts and ends (isShowDate, isShowBottom) for
 * AllRecordItemDecoration.
 */
public class AllDeviceRecordAdapter extends RecyclerView.Adapter<AllDeviceRecordAdapter.RecordViewHolder> {

    /**
     * Final and may be null; with a null listener, the delete button only closes the row.
     */
    private final AllDeviceRecordAdapterListener listener;
    private List<DeviceRecordBean> dataList = new ArrayList<>();

    public AllDeviceRecordAdapter(AllDeviceRecordAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the list given, not a copy, so positions are those of the caller's list. A null list
     * shows no rows.
     */
    public void setData(List<DeviceRecordBean> list) {
        // No notify call is made here; rows refresh when the caller notifies the adapter.
        dataList = list == null ? new ArrayList<DeviceRecordBean>() : list;
        for (int i = 0; i < dataList.size(); i++) {
            DeviceRecordBean bean = dataList.get(i);
            // Worked example with dates A, A, B: row 0 gets isShowDate true and isShowBottom
            // false, row 1 gets false and true, and row 2 gets true and true. The flags are
            // written onto the beans themselves, so the same beans keep these marks if they are
            // placed in another list.
            bean.isShowDate = i == 0 || !TextUtils.equals(bean.getDate(), dataList.get(i - 1).getDate());
            bean.isShowBottom = i == dataList.size() - 1 || !TextUtils.equals(bean.getDate(), dataList.get(i + 1).getDate());
        }
    }

    /**
     * Null outside the rows.
     */
    public DeviceRecordBean getItem(int position) {
        // Guards the decoration, which can ask for RecyclerView.NO_POSITION (-1) for a child that
        // is being removed.
        if (position < 0 || position >= dataList.size()) {
            return null;
        }
        return dataList.get(position);
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_record, parent, false);
        final RecordViewHolder holder = new RecordViewHolder(view);
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not at bind time, so it stays correct after
                // earlier rows were removed.
                int position = holder.getAdapterPosition();
                // NO_POSITION appears while the row is laid out or removed; the size check covers
                // a list that shrank.
                if (position == RecyclerView.NO_POSITION || position >= dataList.size()) {
                    return;
                }
                // Closes the row without animation before the listener changes the list.
                holder.swipe_layout.close(false);
                if (listener != null) {
                    listener.onDeleteRecord(dataList.get(position), position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
        DeviceRecordBean bean = dataList.get(position);
        // A recycled holder may still be open from its previous row, so every bind closes it.
        holder.swipe_layout.close(false);
        // The name falls back in order: thingName, then sceneName, then alarmTitle, skipping each
        // one that is null or empty.
        String name = !TextUtils.isEmpty(bean.thingName) ? bean.thingName
                : (!TextUtils.isEmpty(bean.sceneName) ? bean.sceneName : bean.alarmTitle);
        holder.tv_name.setText(name);
        holder.tv_content.setText(bean.alarmMessage);
        holder.tv_time.setText(bean.getDateTime());
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    static class RecordViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout swipe_layout;
        TextView tv_name;
        TextView tv_content;
        TextView tv_time;
        View btn_delete;

        RecordViewHolder(View itemView) {
            super(itemView);
            // The item layout's root must be the SwipeLayout, or this cast fails.
            swipe_layout = (SwipeLayout) itemView;
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_content = itemView.findViewById(R.id.tv_content);
            tv_time = itemView.findViewById(R.id.tv_time);
            btn_delete = itemView.findViewById(R.id.btn_delete);
        }
    }

    public interface AllDeviceRecordAdapterListener {
        void onDeleteRecord(DeviceRecordBean record, int position);
    }
}

/*
 * Holds the category codes for the add-device page's side list and keeps at most one of them,
 * selectedCategory, marked. setData and selectCategory move the mark without calling anyone; only
 * a user tap on a different category calls the listener with its code. Every change redraws all
 * rows, and onBindViewHolder colors each row by comparing its code with selectedCategory.
 */
package com.elralio.smarthome.ui.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.device.DeviceInfoMap;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加设备页面左侧的设备分类列表：一次选中一个分类，点击另一个分类时通知页面换网格
 */
public class AddDeviceCategoryListAdapter extends RecyclerView.Adapter<AddDeviceCategoryListAdapter.CategoryViewHolder> {

    public interface OnDeviceCategoryClickListener {
        /**
         * typeCode is the code of the category just tapped.
         */
        void onClick(int typeCode);
    }

    /**
     * May be null; a tap then only moves the mark.
     */
    private final OnDeviceCategoryClickListener listener;
    private final List<Integer> dataList = new ArrayList<>();
    /**
     * The category shown in the grid; the first one until another is picked.
     */
    private int selectedCategory = -1;

    public AddDeviceCategoryListAdapter(OnDeviceCategoryClickListener listener) {
        this.listener = listener;
    }

    /**
     * The entries are copied into the adapter's own list, so later changes to the caller's list
     * don't reach it. A selection still in the new data is kept, otherwise the first entry is
     * taken, e.g. selected 3 with new data [1, 2] selects 1. An empty or null list keeps the old
     * value.
     */
    public void setData(List<Integer> data) {
        dataList.clear();
        if (data != null) {
            dataList.addAll(data);
        }
        if (!dataList.isEmpty() && !dataList.contains(selectedCategory)) {
            selectedCategory = dataList.get(0);
        }
        notifyDataSetChanged();
    }

    /**
     * Selects the category without a click. True when the selection changed, false when it was
     * selected already or is not in the list.
     */
    public boolean selectCategory(int category) {
        if (category == selectedCategory || !dataList.contains(category)) {
            return false;
        }
        selectedCategory = category;
        notifyDataSetChanged();
        return true;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_device_category, parent, false);
        final CategoryViewHolder holder = new CategoryViewHolder(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time because the holder may have been rebound to another row; it
                // is NO_POSITION while the adapter is changing.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                int category = dataList.get(position);
                // A click on the category already shown changes nothing.
                if (category == selectedCategory) {
                    return;
                }
                selectedCategory = category;
                // Redraws all rows so the old mark is cleared and the new one set.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onClick(category);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        int category = dataList.get(position);
        holder.tv_name.setText(DeviceInfoMap.getCategoryName(category));
        // The selected row gets a white background and primary-color text; the others get the
        // category background and normal text.
        boolean selected = category == selectedCategory;
        holder.itemView.setSelected(selected);
        holder.tv_name.setTextColor(ContextCompat.getColor(holder.tv_name.getContext(),
                selected ? R.color.colorPrimary : R.color.text_normal));
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.tv_name.getContext(),
                selected ? R.color.white : R.color.add_device_category_bg));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name;

        CategoryViewHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
        }
    }
}

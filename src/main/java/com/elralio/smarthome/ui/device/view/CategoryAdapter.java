/*
 * Shows device categories as a horizontal row of selectable chips. refreshData builds the list
 * from the categories of the cached devices, deduplicated and sorted, with -1 for "all" placed
 * first. onBindViewHolder draws each entry and highlights the one equal to selectedCategory. A tap
 * reports the choice to the CategoryListener and then moves the highlight.
 */
package com.elralio.smarthome.ui.device.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.util.DisplayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
    /**
     * 30 dp converted to pixels by DisplayUtil; the left inset of the first chip and the right
     * inset of the last one.
     */
    private int paddingStart = DisplayUtil.dip2Pix(MainApplication.getApplication(), 30);
    /**
     * Two thirds of paddingStart, truncated to int: 45 px gives 30. It is the gap in front of
     * every chip except the first.
     */
    private int paddingEnd = (int) (paddingStart / 3.0f * 2.0f);
    private final List<Integer> dataList = new ArrayList<>();
    private CategoryListener listener;
    /**
     * -1 matches the "all" entry, so "all" stays highlighted until another category is picked.
     */
    private int selectedCategory = -1;

    public void setSelectedCategory(int category) {
        selectedCategory = category;
        notifyDataSetChanged();
    }

    public void setCategoryListener(CategoryListener listener) {
        this.listener = listener;
    }

    /**
     * Example: devices whose types map to categories 3, 1, 3 and -1 give the set {-1, 1, 3}, then
     * [1, 3], and finally [-1, 1, 3].
     */
    public void refreshData() {
        dataList.clear();
        Collection<Device> devices = MainApplication.getApplication().getDeviceCache().getDevices();
        Set<Integer> categorySet = new HashSet<>();
        for (Device device : devices) {
            categorySet.add(DeviceInfoMap.getCategoryByType(device.type));
        }
        // A type without a category (-1) is shown under "all" only, not as a second "all".
        categorySet.remove(-1);
        dataList.addAll(categorySet);
        Collections.sort(dataList);
        dataList.add(0,-1);
        notifyDataSetChanged();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_horizontal, parent, false);
        CategoryViewHolder viewHolder = new CategoryViewHolder(itemView);
        viewHolder.item_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position comes from the tag set in onBindViewHolder, because each holder is
                // created once and then rebound to other positions.
                int position = (int) v.getTag();

                // The listener gets the new choice before selectedCategory changes. The full
                // notify that follows redraws every chip, which clears the old highlight.
                if (listener != null) {
                    listener.onItemSelect(position, dataList.get(position));
                }
                selectedCategory = dataList.get(position);
                notifyDataSetChanged();
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        holder.item_content.setTag(position);
        // When there is only one entry this first branch applies, so that chip gets no right
        // padding.
        if(position==0){
            holder.item_content.setPadding(paddingStart,0,0,0);
        } else if (position == getItemCount()-1) {
            holder.item_content.setPadding(paddingEnd,0,paddingStart,0);
        }else{
            holder.item_content.setPadding(paddingEnd,0,0,0);
        }

        int category = dataList.get(position);
        if (category == -1) {
            holder.tv_name.setText(R.string.all_category);
        } else {
            holder.tv_name.setText(DeviceInfoMap.getCategoryName(category));
        }

        // Selection is matched by category value, not by position, so it still holds after a
        // refresh changes the order.
        if (category == selectedCategory) {
            holder.tv_name.setTextColor(ContextCompat.getColor(holder.tv_name.getContext(),R.color.white));
            holder.tv_name.setBackgroundResource(R.drawable.shape_small_btn_bg_solid);
        } else {
            holder.tv_name.setTextColor(ContextCompat.getColor(holder.tv_name.getContext(),R.color.text_normal));
            holder.tv_name.setBackgroundResource(R.drawable.shape_small_btn_bg_negative);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public interface CategoryListener {
        void onItemSelect(int index, int category);
    }
}

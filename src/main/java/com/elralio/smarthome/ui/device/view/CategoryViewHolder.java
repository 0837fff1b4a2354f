package com.elralio.smarthome.ui.device.view;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;

/**
 * One entry of the horizontal category list (item_category_horizontal): item_content takes the
 * clicks and the padding, tv_name shows the category.
 */
public class CategoryViewHolder extends RecyclerView.ViewHolder {
    public View item_content;
    public TextView tv_name;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        item_content = itemView.findViewById(R.id.item_content);
        tv_name = itemView.findViewById(R.id.tv_name);
    }
}

/*
 * Holds the candidate image URLs and the selected one. A tap sets the selection and redraws every
 * row, so the check mark moves from the old image to the new one. The screen that owns the adapter
 * reads the choice through getSelectedImage.
 */
package com.elralio.smarthome.ui.automation.scene;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.image.GlideUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The scene images to choose from; a tap marks one image as the selected one.
 */
public class ImageSelectorListAdapter extends RecyclerView.Adapter<ImageSelectorListAdapter.ImageViewHolder> {
    private final List<String> dataList = new ArrayList<>();
    private String selectedImage;

    /**
     * Copies the list and marks selectUrl (may be null: nothing marked).
     */
    public void setData(List<String> list, String selectUrl) {
        dataList.clear();
        if (list != null) {
            dataList.addAll(list);
        }
        // No notify call is made here, so the caller must refresh the list itself after setData.
        selectedImage = selectUrl;
    }

    public String getSelectedImage() {
        return selectedImage;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        String url = dataList.get(position);
        // Holders are reused, so the placeholder is set before loading to keep the previous row's
        // image from showing while this URL loads.
        holder.iv_image.setImageResource(R.drawable.shape_scene_icon_default);
        GlideUtil.loadIcon(holder.iv_image.getContext(), url, holder.iv_image);
        // TextUtils.equals accepts null, so a null selection marks nothing. INVISIBLE keeps the
        // mark's space so rows keep the same layout.
        holder.iv_checked.setVisibility(TextUtils.equals(url, selectedImage) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iv_image;
        private final ImageView iv_checked;

        ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            iv_image = itemView.findViewById(R.id.iv_image);
            iv_checked = itemView.findViewById(R.id.iv_checked);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        selectedImage = dataList.get(position);
                        // The old selection's position is not kept, so every row is redrawn to
                        // clear its check mark.
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }
}

/*
 * Holds the scenes as AutomationBean values and binds each one to a swipeable row. A tap on the
 * content, the execute button or the delete button goes to the listener with the row's position
 * and scene. onDelete also passes the row's SwipeLayout, so the caller can hand it back to
 * removeItem. setData does not notify, so callers refresh the list themselves.
 */
package com.elralio.smarthome.ui.automation.scene;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.image.GlideUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the scene list: tap to edit, the execute button runs the scene, swiping a row left shows
 * its delete button.
 */
public class SceneListAdapter extends RecyclerView.Adapter<SceneListAdapter.SceneViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index, AutomationBean bean);

        void onExecute(int index, AutomationBean bean);

        void onDelete(int index, AutomationBean bean, SwipeLayout swipeLayout);
    }

    private final List<AutomationBean> dataList = new ArrayList<>();
    private final OnItemClickListener listener;

    public SceneListAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the list; null leaves the adapter empty.
     */
    public void setData(List<AutomationBean> list) {
        dataList.clear();
        if (list != null) {
            dataList.addAll(list);
        }
    }

    /**
     * Returns the adapter's own list, not a copy; changing it changes the rows without any notify
     * call.
     */
    public List<AutomationBean> getData() {
        return dataList;
    }

    /**
     * Closes the row's swipe and takes the scene out of the list.
     */
    public void removeItem(int index, AutomationBean bean, SwipeLayout swipeLayout) {
        // close(false) snaps the row shut without animation before the row is removed.
        swipeLayout.close(false);
        // The index from the tap is used only if it still holds the same object; otherwise the
        // scene is looked up again. For example, if a row above was removed since the tap, index 3
        // may now hold another scene, and indexOf finds where this one moved. If the scene is not
        // found, the method does nothing.
        int position = index >= 0 && index < dataList.size() && dataList.get(index) == bean ? index : dataList.indexOf(bean);
        if (position < 0) {
            return;
        }
        dataList.remove(position);
        // notifyItemRemoved animates only this row instead of redrawing the whole list.
        notifyItemRemoved(position);
    }

    @NonNull
    @Override
    public SceneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene, parent, false);
        return new SceneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SceneViewHolder holder, int position) {
        AutomationBean bean = dataList.get(position);
        // A reused holder may come from a row that was left swiped open, so it is closed before
        // new data is shown.
        holder.swipeLayout.close(false);
        holder.tv_name.setText(bean.name);
        if (TextUtils.isEmpty(bean.description)) {
            // Without a description the row shows how many actions the scene has, through the
            // scene_action_count string with actionTotal.
            holder.tv_desc.setText(holder.itemView.getContext().getString(R.string.scene_action_count, bean.actionTotal));
        } else {
            holder.tv_desc.setText(bean.description);
        }
        // The placeholder is set first so a reused holder never keeps another scene's icon when
        // this scene has none.
        holder.iv_icon.setImageResource(R.drawable.shape_scene_icon_default);
        if (!TextUtils.isEmpty(bean.icon)) {
            GlideUtil.loadIcon(holder.iv_icon.getContext(), bean.icon, holder.iv_icon);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class SceneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final SwipeLayout swipeLayout;
        private final ImageView iv_icon;
        private final TextView tv_name;
        private final TextView tv_desc;
        private final View item_content;
        private final View btn_execute;
        private final View btn_delete;

        SceneViewHolder(@NonNull View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_desc = itemView.findViewById(R.id.tv_desc);
            item_content = itemView.findViewById(R.id.item_content);
            btn_execute = itemView.findViewById(R.id.btn_execute);
            btn_delete = itemView.findViewById(R.id.btn_delete);
            item_content.setOnClickListener(this);
            btn_execute.setOnClickListener(this);
            btn_delete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Guards against taps on a row that is being removed or relaid, whose position is
            // NO_POSITION, and against a missing listener.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || listener == null) {
                return;
            }
            AutomationBean bean = dataList.get(position);
            if (v == btn_delete) {
                listener.onDelete(position, bean, swipeLayout);
            } else if (v == btn_execute) {
                listener.onExecute(position, bean);
            } else if (swipeLayout.getOpenStatus() != SwipeLayout.Status.Close) {
                // A tap on an opened row closes it instead of opening the scene.
                swipeLayout.close();
            } else {
                listener.onItemClick(position, bean);
            }
        }
    }
}

/*
 * Shows one lock's key list as a flat RecyclerView of LockKeyBean rows, where title rows and key
 * rows share the same bean class and differ only by itemType. setData replaces the adapter's list
 * and redraws every row. Binding only reads display fields the caller filled in beforehand:
 * keyName, showNoData, showUnderline, startTime/endTime and avatar. Taps, long presses and avatar
 * taps on key rows go to the listener given at construction, which may be null.
 */
package com.elralio.smarthome.ui.device.lock.manage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;
import com.elralio.smarthome.support.image.GlideUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The rows of a lock's key list (LockKeysFragment): a title row per key type (itemType
 * ITEM_TYPE_TITLE, keyName is the type's name, showNoData when the lock has no key of that type)
 * followed by that type's keys (ITEM_TYPE_KEY, keyName is what the row shows; the last key of a
 * type has no underline). A key with an end time shows its period of validity.
 */
public class LockKeysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These are the values getItemViewType returns straight from each bean's itemType.
     * onCreateViewHolder treats any value other than ITEM_TYPE_TITLE as a key row.
     */
    public static final int ITEM_TYPE_KEY = 0;
    public static final int ITEM_TYPE_TITLE = 1;

    public interface LockKeysAdapterListener {
        /** A tap on the key's name: rename it. */
        void onKeyClick(LockKeyBean key);

        /** A long press on the key: remove its user. */
        void onKeyLongClick(LockKeyBean key);

        /** A tap on the key's avatar: choose a new one. */
        void onAvatarClick(LockKeyBean key);
    }

    /**
     * The adapter keeps its own list, so later adds or removes on the caller's list do not change
     * the row count. The beans themselves are shared with the caller, not copied.
     */
    private final List<LockKeyBean> data = new ArrayList<>();
    private final LockKeysAdapterListener listener;

    public LockKeysAdapter(LockKeysAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * A null list leaves the adapter empty. notifyDataSetChanged rebinds every visible row instead
     * of animating single changes.
     */
    public void setData(List<LockKeyBean> list) {
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).itemType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == ITEM_TYPE_TITLE) {
            return new TitleHolder(inflater.inflate(R.layout.item_lock_key_title, parent, false));
        }
        return new KeyHolder(inflater.inflate(R.layout.item_lock_key, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final LockKeyBean bean = data.get(position);
        // The holder's class follows from the view type chosen in onCreateViewHolder, so the cast
        // to KeyHolder below holds for every non-title position.
        if (holder instanceof TitleHolder) {
            TitleHolder titleHolder = (TitleHolder) holder;
            titleHolder.tv_key_type.setText(bean.keyName);
            // Both visibility states are set because holders are recycled. Without the GONE
            // branch, a holder that showed the hint for an empty group would keep showing it when
            // reused for a group with keys.
            titleHolder.tv_no_data.setVisibility(bean.showNoData ? View.VISIBLE : View.GONE);
            return;
        }
        KeyHolder keyHolder = (KeyHolder) holder;
        keyHolder.tv_key_name.setText(bean.keyName);
        // Only endTime is tested. Both times are milliseconds since the epoch and fill the two
        // arguments of lock_key_valid_period as "yyyy-MM-dd HH:mm". A new formatter is built on
        // each bind of a timed key.
        if (bean.endTime > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            keyHolder.tv_key_desc.setVisibility(View.VISIBLE);
            keyHolder.tv_key_desc.setText(keyHolder.itemView.getContext().getString(R.string.lock_key_valid_period,
                    format.format(new Date(bean.startTime)), format.format(new Date(bean.endTime))));
        } else {
            // This also hides a period left over from the key a recycled holder showed before.
            keyHolder.tv_key_desc.setVisibility(View.GONE);
        }
        // INVISIBLE keeps the line's layout space, so the last row of a group stays as tall as the
        // underlined rows above it.
        keyHolder.line_key.setVisibility(bean.showUnderline ? View.VISIBLE : View.INVISIBLE);
        GlideUtil.loadAvatar(keyHolder.itemView.getContext(), bean.avatar, keyHolder.iv_key_avatar);
        // The listeners are set again on every bind and capture that bind's bean, so a recycled
        // holder reports the key it shows now, not an earlier one.
        keyHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onKeyClick(bean);
                }
            }
        });
        keyHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onKeyLongClick(bean);
                }
                // Returning true consumes the long press, so the row's click listener does not
                // also fire and open the rename dialog.
                return true;
            }
        });
        // The avatar has its own listener, so a tap on it triggers onAvatarClick instead of the
        // row's onKeyClick.
        keyHolder.iv_key_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAvatarClick(bean);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Views of a group title row: the type name and the no-data hint.
     */
    static class TitleHolder extends RecyclerView.ViewHolder {
        TextView tv_key_type;
        TextView tv_no_data;

        TitleHolder(View itemView) {
            super(itemView);
            tv_key_type = itemView.findViewById(R.id.tv_key_type);
            tv_no_data = itemView.findViewById(R.id.tv_no_data);
        }
    }

    /**
     * Views of one key row. line_key is the underline that the last key of a group hides.
     */
    static class KeyHolder extends RecyclerView.ViewHolder {
        ImageView iv_key_avatar;
        TextView tv_key_name;
        TextView tv_key_desc;
        View line_key;

        KeyHolder(View itemView) {
            super(itemView);
            iv_key_avatar = itemView.findViewById(R.id.iv_key_avatar);
            tv_key_name = itemView.findViewById(R.id.tv_key_name);
            tv_key_desc = itemView.findViewById(R.id.tv_key_desc);
            line_key = itemView.findViewById(R.id.line_key);
        }
    }
}

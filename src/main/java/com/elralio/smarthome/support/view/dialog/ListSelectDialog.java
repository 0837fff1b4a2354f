/*
 * Keeps its own copy of the items and of the current item, and builds its rows only in setData, so
 * no row appears until setData is called. Each row shows String.valueOf(item), so a null item
 * reads "null" and is never marked. The current item is found with equals, so every item equal to
 * it is marked. A row tap closes the dialog and passes on the index and item captured when that
 * row was built.
 */
package com.elralio.smarthome.support.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elralio.smarthome.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder-style dialog that lists items (each shown by its toString) with the current one marked.
 * Tapping an item closes the dialog and hands the item and its index to the OnSelectListener.
 */
public class ListSelectDialog<T> extends Dialog {

    public interface OnSelectListener<T> {
        void onItemSelect(int idx, T item);
    }

    private final TextView tv_dialog_title;
    private final LinearLayout layout_list;

    /**
     * A copy: later changes to the caller's list don't show until setData runs again.
     */
    private final List<T> data = new ArrayList<>();
    private T selected;
    private OnSelectListener<T> onSelectListener;

    public ListSelectDialog(@NonNull Context context) {
        super(context, R.style.customDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_list_select, null);
        tv_dialog_title = view.findViewById(R.id.tv_dialog_title);
        layout_list = view.findViewById(R.id.layout_list);
        setContentView(view);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.6f;
        layoutParams.gravity = Gravity.CENTER;
        // Back and outside taps close the dialog without a selection.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public ListSelectDialog<T> setTitle(String title) {
        // A null or empty title hides the title view instead of leaving a blank line.
        if (!TextUtils.isEmpty(title)) {
            tv_dialog_title.setVisibility(View.VISIBLE);
            tv_dialog_title.setText(title);
        } else {
            tv_dialog_title.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * The items in the order shown, and the one to mark as current (null marks none).
     */
    public ListSelectDialog<T> setData(List<T> items, T selected) {
        // Clearing first makes each call replace the list; a null items list leaves it empty with
        // no rows.
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
        this.selected = selected;
        fillList();
        return this;
    }

    public ListSelectDialog<T> setOnSelectListener(OnSelectListener<T> listener) {
        this.onSelectListener = listener;
        return this;
    }

    private void fillList() {
        // Rows from an earlier setData are removed, so repeated calls don't stack.
        layout_list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < data.size(); i++) {
            // Final per-row copies, so each click handler keeps the index and item of its own row.
            final int idx = i;
            final T item = data.get(i);
            // Inflated against layout_list without attaching, so the row's layout attributes
            // resolve; addView below attaches it.
            View row = inflater.inflate(R.layout.item_list_select, layout_list, false);
            TextView tv_name = row.findViewById(R.id.tv_name);
            View iv_check = row.findViewById(R.id.iv_check);
            tv_name.setText(String.valueOf(item));
            // equals is called only on a non-null item, so a null selected marks nothing.
            boolean isSelected = item != null && item.equals(selected);
            tv_name.setSelected(isSelected);
            // INVISIBLE rather than GONE keeps the check's space, so unmarked rows stay the same
            // size as the marked one.
            iv_check.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before the listener runs, and also when none is set.
                    dismiss();
                    if (onSelectListener != null) {
                        onSelectListener.onItemSelect(idx, item);
                    }
                }
            });
            layout_list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}

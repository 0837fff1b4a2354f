/*
 * Stand-in for com.zhy.view.flowlayout.TagFlowLayout (hongyangAndroid/FlowLayout), which is not
 * served: written from the app's calls. A FlowLayout of the adapter's tag views in which a tap
 * selects or clears a tag, up to maxSelectCount at once.
 */
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class TagFlowLayout extends FlowLayout {
    private TagAdapter tagAdapter;
    /**
     * -1 allows any number of selected tags.
     */
    private int maxSelectCount = -1;
    private final Set<Integer> selectedPositions = new TreeSet<>();

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxSelectCount(int count) {
        maxSelectCount = count;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(TagAdapter adapter) {
        tagAdapter = adapter;
        adapter.attach(this);
        removeAllViews();
        selectedPositions.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View tag = adapter.getView(this, i, adapter.getItem(i));
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(position);
                }
            });
            addView(tag);
            adapter.unSelected(i, tag);
        }
        applySelection(adapter.getPreCheckedList());
    }

    private void toggle(int position) {
        if (selectedPositions.contains(position)) {
            setChecked(position, false);
        } else if (maxSelectCount == 1 && selectedPositions.size() == 1) {
            // With a single choice the new tag replaces the old one.
            setChecked(selectedPositions.iterator().next(), false);
            setChecked(position, true);
        } else if (maxSelectCount < 0 || selectedPositions.size() < maxSelectCount) {
            setChecked(position, true);
        }
    }

    private void setChecked(int position, boolean checked) {
        View tag = getChildAt(position);
        if (checked) {
            selectedPositions.add(position);
            tagAdapter.onSelected(position, tag);
        } else {
            selectedPositions.remove(position);
            tagAdapter.unSelected(position, tag);
        }
    }

    void applySelection(Set<Integer> positions) {
        for (Integer old : new HashSet<>(selectedPositions)) {
            setChecked(old, false);
        }
        for (Integer position : positions) {
            if (position != null && position >= 0 && position < getChildCount()) {
                setChecked(position, true);
            }
        }
    }

    /**
     * A copy of the selected positions, in ascending order.
     */
    public Set<Integer> getSelectedList() {
        return new TreeSet<>(selectedPositions);
    }
}

/*
 * Stand-in for com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl (AndroidSwipeLayout), which
 * is not served: written from the app's calls. Tracks the SwipeLayouts of a RecyclerSwipeAdapter's
 * bound rows and the open position: opening one row closes the others (the library's single mode),
 * and a recycled row is shown open or closed as its new position was.
 */
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.HashSet;
import java.util.Set;

public class SwipeItemRecyclerMangerImpl {

    private static final int INVALID_POSITION = -1;

    private final RecyclerSwipeAdapter<?> adapter;
    private final Set<SwipeLayout> shownLayouts = new HashSet<>();
    /**
     * Only one open position is kept, so the stub has just the library's single mode; the public
     * class also offers a multiple mode, set with setMode, that keeps a set of open positions.
     */
    private int openPosition = INVALID_POSITION;

    public SwipeItemRecyclerMangerImpl(RecyclerSwipeAdapter<?> adapter) {
        this.adapter = adapter;
    }

    /**
     * Called from onBindViewHolder: ties the row's SwipeLayout to its position.
     */
    public void bindView(View view, int position) {
        int resId = adapter.getSwipeLayoutResourceId(position);
        SwipeLayout swipeLayout = view.findViewById(resId);
        if (swipeLayout == null) {
            throw new IllegalStateException("can not find SwipeLayout in target view");
        }
        RowMemory memory = (RowMemory) swipeLayout.getTag(resId);
        if (memory == null) {
            memory = new RowMemory(position);
            swipeLayout.addSwipeListener(memory);
            swipeLayout.setTag(resId, memory);
        } else {
            memory.position = position;
        }
        shownLayouts.add(swipeLayout);
        if (position == openPosition) {
            swipeLayout.open(false);
        } else {
            swipeLayout.close(false);
        }
    }

    public void removeShownLayouts(SwipeLayout layout) {
        shownLayouts.remove(layout);
    }

    public void closeAllItems() {
        openPosition = INVALID_POSITION;
        for (SwipeLayout layout : shownLayouts) {
            layout.close();
        }
    }

    private void closeAllExcept(SwipeLayout keep) {
        for (SwipeLayout layout : shownLayouts) {
            if (layout != keep) {
                layout.close();
            }
        }
    }

    private class RowMemory implements SwipeLayout.SwipeListener {
        int position;

        RowMemory(int position) {
            this.position = position;
        }

        @Override
        public void onStartOpen(SwipeLayout layout) {
            closeAllExcept(layout);
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            openPosition = position;
            closeAllExcept(layout);
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
        }

        @Override
        public void onClose(SwipeLayout layout) {
            if (openPosition == position) {
                openPosition = INVALID_POSITION;
            }
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
        }
    }
}

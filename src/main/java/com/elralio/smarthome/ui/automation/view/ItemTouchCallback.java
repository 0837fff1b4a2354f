package com.elralio.smarthome.ui.automation.view;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag to reorder a list after a long press, up or down; no swipe. Each step of the drag is reported
 * by onItemOnceMoved, and once the row is dropped onItemFinallyMoved gets the position where the
 * drag began and the one where it ended (only if they differ). Pull-to-refresh is switched off
 * while a row is dragged.
 */
public abstract class ItemTouchCallback extends ItemTouchHelper.Callback {
    private int fromPosition = RecyclerView.NO_POSITION;
    private int toPosition = RecyclerView.NO_POSITION;

    public abstract void setCanDoRefresh(boolean canDo);

    public abstract void onItemOnceMoved(int fromPosition, int toPosition);

    public abstract void onItemFinallyMoved(int fromPosition, int toPosition);

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            fromPosition = viewHolder.getAdapterPosition();
            toPosition = fromPosition;
            setCanDoRefresh(false);
        }
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
            return false;
        }
        toPosition = to;
        onItemOnceMoved(from, to);
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        setCanDoRefresh(true);
        int from = fromPosition, to = toPosition;
        fromPosition = toPosition = RecyclerView.NO_POSITION;
        if (from != RecyclerView.NO_POSITION && to != RecyclerView.NO_POSITION && from != to) {
            onItemFinallyMoved(from, to);
        }
    }
}

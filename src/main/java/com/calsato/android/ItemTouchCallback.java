/*
 * Adapts ItemTouchHelper to the app's drag listeners. Only vertical drags are acted on, and
 * long-press dragging and swiping are both turned off, so a drag begins only from an explicit
 * startDrag call on the helper. Each move is forwarded to the ItemTouchListener as a pair of
 * adapter positions. View holders implementing DragViewHolder are told when they are picked up and
 * released, and each release is followed by an onDropped call.
 */
package com.calsato.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchListener callback;

    public ItemTouchCallback(ItemTouchListener callback) {
        this.callback = callback;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Swipe directions are declared here, but isItemViewSwipeEnabled returns false, so no
        // swipe ever starts.
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        callback.moveItem(current.getAdapterPosition(), target.getAdapterPosition());
        // True is returned whatever moveItem reports, so the helper treats every move as done.
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        //Swiped
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof DragViewHolder) {
                DragViewHolder itemViewHolder = (DragViewHolder) viewHolder;
                itemViewHolder.onSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof DragViewHolder) {
            DragViewHolder itemViewHolder = (DragViewHolder) viewHolder;
            itemViewHolder.onRelease();
            // clearView runs once the drag ends, and onDropped fires only for holders that
            // implement DragViewHolder.
            callback.onDropped();
        }
    }
}

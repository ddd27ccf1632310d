package com.calsato.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards vertical drag moves and drop events to an ItemTouchListener. The swipe handler is
 * empty.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchListener callback;

    public ItemTouchCallback(ItemTouchListener callback) {
        this.callback = callback;
    }

    @Override
    public int k(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Dragging is limited to UP and DOWN. START and END go in as the second flag set.
        return ItemTouchHelper.Callback.t(dragFlags, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean y(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        callback.moveItem(current.D(), target.D());
        // Returns true after every move, whatever moveItem returned.
        return true;
    }

    @Override
    public boolean r() {
        return false;
    }

    @Override
    public boolean q() {
        return false;
    }

    @Override
    public void B(RecyclerView.ViewHolder viewHolder, int direction) {
        //Swiped
    }

    @Override
    public void A(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof DragViewHolder) {
                DragViewHolder itemViewHolder = (DragViewHolder) viewHolder;
                itemViewHolder.onSelected();
            }
        }

        // The holder is told before the superclass handles the new state.
        super.A(viewHolder, actionState);
    }

    @Override
    public void c(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.c(recyclerView, viewHolder);

        // onDropped fires only for DragViewHolder instances, after the superclass call and
        // onRelease.
        if (viewHolder instanceof DragViewHolder) {
            DragViewHolder itemViewHolder = (DragViewHolder) viewHolder;
            itemViewHolder.onRelease();
            callback.onDropped();
        }
    }
}

/*
 * Connects ItemTouchHelper gestures to an ItemTouchHelperAdapter: vertical drags become onItemMove
 * calls and swipes become onItemDismiss calls, each with the row's adapter position.
 */
package valnovex.mynotes.drag_and_drop;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Rows are dragged up and down, and swiped to either side when swipe is enabled. A drag starts
 * from the adapter's own long-click (OnStartDragListener), not from the helper's long-press.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;
    private final boolean mSwipeEnabled;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter, boolean swipeEnabled) {
        mAdapter = adapter;
        mSwipeEnabled = swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return mSwipeEnabled;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // With swipe off, the swipe flags are 0, so no swipe direction is allowed; with swipe on,
        // both horizontal directions dismiss the row.
        int swipeFlags = mSwipeEnabled ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // The adapter's answer goes back to ItemTouchHelper, which takes true to mean the move was
        // done.
        return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The swipe direction is ignored, so either side dismisses the row.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}

package valnovex.mynotes.drag_and_drop;

/**
 * A list adapter whose rows can be dragged to another place and swiped away.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Returns true when the row was moved.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}

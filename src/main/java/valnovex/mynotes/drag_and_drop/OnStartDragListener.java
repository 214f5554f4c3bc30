/*
 * Callback an adapter calls to ask that a drag of the given row's view holder begin.
 */
package valnovex.mynotes.drag_and_drop;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}

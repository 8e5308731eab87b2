/*
 * Registered with ItemTouchHelper with no drag directions and both horizontal swipe directions. A
 * finished swipe hands the card's adapter position to TabAdapter.closeTab.
 */
package in.torririx.yagi.utils;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import in.torririx.yagi.adapters.TabAdapter;

/**
 * Swipe-to-close for the tab manager's cards: a card swiped off to either side closes its tab.
 * Cards cannot be dragged to another place.
 */
public class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    private final TabAdapter adapter;

    public SwipeCallback(TabAdapter adapter) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The adapter position is read when the swipe ends, so it takes account of earlier closes.
        // It can be RecyclerView.NO_POSITION (-1) if the item changed in the meantime.
        adapter.closeTab(viewHolder.getAdapterPosition());
    }
}

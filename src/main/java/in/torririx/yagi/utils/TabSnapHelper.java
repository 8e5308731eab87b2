/*
 * SnapHelper first asks findSnapView for the card to settle on, which LadderLayoutManager finds by
 * rounding its scroll offset. It then asks calculateDistanceToFinalSnap how far to scroll,
 * computed from the same offset. Both methods cast the layout manager, so this helper works only
 * on a RecyclerView laid out by LadderLayoutManager.
 */
package in.torririx.yagi.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Lets the tab ladder of LadderLayoutManager come to rest on a whole card: when a drag or fling
 * stops, it scrolls on to the nearest card so that card leads the run below the pile.
 */
public class TabSnapHelper extends SnapHelper {

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        LadderLayoutManager ladder = (LadderLayoutManager) layoutManager;
        // The horizontal distance is always 0. A positive vertical distance scrolls on, and a
        // negative one scrolls back.
        return new int[]{0, ladder.distanceToCard(ladder.getPosition(targetView))};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        LadderLayoutManager ladder = (LadderLayoutManager) layoutManager;
        return ladder.findViewByPosition(ladder.nearestCard());
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // A fling runs its course and the ladder settles once it stops.
        return RecyclerView.NO_POSITION;
    }
}

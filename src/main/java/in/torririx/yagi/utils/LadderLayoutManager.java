/*
 * Every position is derived from scrollOffset and from the card height computed in fill.
 * onLayoutChildren and scrollVerticallyBy both rebuild all shown cards from scratch. TabSnapHelper
 * calls nearestCard and distanceToCard to settle the offset on a whole multiple of cardHeight. The
 * setters change a layout value and request a new layout, so they take effect on the next pass.
 */
package in.torririx.yagi.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Lays the tab manager's cards out as a ladder. The cards run down the list one card height
 * apart, and scrolling moves them up; a card that scrolls past the top joins the pile there, where
 * each card sits itemOffset pixels above the one in front of it, a little smaller and lower, so
 * only its top strip (the tab's title) shows, like the steps of a ladder. At most
 * visibleItemCount cards are laid out; the deepest one fades out. A card is as wide as the list
 * and heightWidthRatio times as tall (a page's shape), but no taller than the list.
 */
public class LadderLayoutManager extends RecyclerView.LayoutManager {

    // how much smaller each card of the pile is than the one in front of it
    private static final float SCALE_STEP = 0.05f;

    private final float heightWidthRatio;
    /**
     * The number of pile steps. It is also the depth at which a card's alpha and its elevation
     * level both reach 0.
     */
    private int visibleItemCount = 5;
    private int itemOffset = 0;
    private ItemElevationDecoration decoration;
    // pixels scrolled: one card height moves the run on by one card
    private int scrollOffset = 0;
    /**
     * Set by fill. It stays 0 until the first layout with a usable size, and while it is 0,
     * nearestCard and maxScrollOffset both return 0.
     */
    private int cardHeight = 0;

    public LadderLayoutManager(float heightWidthRatio) {
        this.heightWidthRatio = heightWidthRatio;
    }

    public void setVisibleItemCount(int count) {
        visibleItemCount = count;
        requestLayout();
    }

    public void setItemOffset(int offset) {
        itemOffset = offset;
        requestLayout();
    }

    public void addItemDecoration(ItemElevationDecoration decoration) {
        this.decoration = decoration;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        fill(recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dy == 0) {
            return 0;
        }
        // The offset is clamped to the range 0 to maxScrollOffset, and only the part that fits is
        // reported as consumed. For example, an offset of 900 with a maximum of 1000 and a dy of
        // 300 consumes only 100.
        int target = Math.max(0, Math.min(scrollOffset + dy, maxScrollOffset()));
        int consumed = target - scrollOffset;
        scrollOffset = target;
        fill(recycler);
        return consumed;
    }

    /**
     * The card that the ladder settles on: the one nearest the top of the run.
     */
    int nearestCard() {
        // Rounds to the nearest card index: with a cardHeight of 400 and an offset of 650, 1.625
        // rounds to 2.
        return cardHeight == 0 ? 0 : Math.round((float) scrollOffset / cardHeight);
    }

    /**
     * How far to scroll for the card at position to lead the run.
     */
    int distanceToCard(int position) {
        // The result is negative when the card is above the lead. For example, position 2 with a
        // cardHeight of 400 and an offset of 650 gives 150.
        return position * cardHeight - scrollOffset;
    }

    private int maxScrollOffset() {
        // At most the last card can lead the run, so 4 cards with a cardHeight of 400 allow a
        // maximum offset of 1200.
        return Math.max(0, (getItemCount() - 1) * cardHeight);
    }

    private void fill(RecyclerView.Recycler recycler) {
        // Every child is scrapped and added again on each pass, so no card keeps its old place;
        // scrap that goes unused is recycled at the end.
        detachAndScrapAttachedViews(recycler);
        int count = getItemCount();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        if (count > 0 && width > 0 && bottom > getPaddingTop()) {
            // For example, a width of 1000 and a ratio of 1.5 ask for 1500 px, but a list 1200 px
            // tall caps the card at 1200. The floor of 1 keeps the divisions below from dividing
            // by zero.
            cardHeight = Math.max(1, Math.min(Math.round(width * heightWidthRatio), bottom - getPaddingTop()));
            // Clamped again because the item count or the card height may have shrunk since the
            // last scroll.
            scrollOffset = Math.min(scrollOffset, maxScrollOffset());
            // position of the card leading the run, with the fraction scrolled past it
            float lead = (float) scrollOffset / cardHeight;
            // The run starts below the pile. The pile grows by one itemOffset for each card
            // scrolled past and stops growing at visibleItemCount - 1 steps.
            float runTop = getPaddingTop() + Math.min(lead, visibleItemCount - 1) * itemOffset;
            // Skips cards deeper than visibleItemCount. For example, a lead of 7.5 with 5 visible
            // cards starts at floor(2.5) + 1 = 3, whose depth of 4.5 is still shown.
            int first = Math.max(0, (int) Math.floor(lead - visibleItemCount) + 1);
            for (int position = first; position < count; position++) {
                float depth = Math.max(0, lead - position);
                // A card at or below the lead sits in the run, one cardHeight from its neighbour.
                // A card above the lead sits depth steps up in the pile; for example, a runTop of
                // 100, an itemOffset of 20 and a depth of 2 give 60.
                float top = position >= lead ? runTop + (position - lead) * cardHeight : runTop - depth * itemOffset;
                // Cards are placed in order of their top edge, so the first card starting at or
                // below the bottom ends the pass.
                if (top >= bottom) {
                    break;
                }
                View card = recycler.getViewForPosition(position);
                addView(card);
                card.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(cardHeight, View.MeasureSpec.EXACTLY));
                int cardTop = Math.round(top);
                layoutDecorated(card, getPaddingLeft(), cardTop, getPaddingLeft() + width, cardTop + cardHeight);
                // A depth of 2 gives a scale of 0.9. With the pivot at the top centre, the card's
                // top strip stays in place while the card shrinks.
                float scale = 1 - SCALE_STEP * depth;
                card.setPivotX(width / 2f);
                card.setPivotY(0);
                card.setScaleX(scale);
                card.setScaleY(scale);
                // Alpha stays 1 until the depth passes visibleItemCount - 1 and then fades; with 5
                // visible cards, a depth of 4.5 gives 0.5.
                card.setAlpha(Math.min(1f, visibleItemCount - depth));
                if (decoration != null) {
                    decoration.decorate(card, 1 - depth / visibleItemCount);
                }
            }
        }
        // A copy of the scrap list is iterated, because recycleView removes each view from the
        // scrap list.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }
}

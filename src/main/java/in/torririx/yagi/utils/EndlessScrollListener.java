/*
 * Subclasses supply onLoadMore, and all paging state lives here and changes only in onScrolled,
 * which RecyclerView calls for scrolls and for layouts. Each call runs four checks in order. It
 * first looks for a removed loading row, then for a shrunk list, then whether the awaited page has
 * arrived. Finally it asks for the next page when the end is near.
 */
package in.torririx.yagi.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks a list for its pages as it is scrolled. RecyclerView reports a scroll of 0 after the first
 * layout that shows rows, and that asks for page 1; after that the next page is asked for whenever
 * the last visible row comes within VISIBLE_THRESHOLD rows of the end. One page is asked for at a
 * time: the next is asked for only after the item count has changed since the last request. When
 * the item count drops, the list was cleared and it starts over: the screen asks for page 1 itself
 * (WindowActivity.reloadPage), so page 2 comes next, once page 1 is in when the list is empty.
 *
 * Some screens add a loading row in onLoadMore and ignore calls while their page is still on its
 * way. The listener notices such a screen by the row it adds, and a later call that adds no row
 * was ignored: the same page is asked for again next time instead of being skipped. When such a
 * screen takes its loading row away and no rows come, its page failed or held nothing: that is no
 * cleared list, and the same page is asked for again once the list is scrolled, not at the next
 * layout.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    // last page asked for and taken
    private int currentPage = 0;
    /**
     * The item count seen on the previous call; a count below it means the list was cleared.
     */
    private int previousTotalItemCount = 0;
    // a page was asked for and the item count has not changed since
    private boolean loading = false;
    /**
     * The item count read right after the last onLoadMore, including any loading row the screen
     * added.
     */
    private int countAtRequest = 0;
    /**
     * Set once an onLoadMore call grows the list at once. From then on, a call that does not grow
     * the list counts as ignored.
     */
    private boolean addsLoadingRow = false;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        // A count one below countAtRequest means the loading row went away and no rows came. For
        // example, 20 rows plus a loading row make 21, and the count falls back to 20. The page is
        // then taken back so that it is asked for again.
        if (loading && addsLoadingRow && totalItemCount > 0 && totalItemCount == countAtRequest - 1) {
            loading = false;
            currentPage--;
            previousTotalItemCount = totalItemCount;
            // A layout pass reports dy as 0; returning here waits for a real scroll before asking
            // for the same page again.
            if (dy == 0) {
                return;
            }
        }
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 1;
            // An emptied list keeps loading set, so nothing is asked for until the screen's own
            // page 1 arrives and moves the count away from countAtRequest, which is 0.
            loading = totalItemCount == 0;
            countAtRequest = 0;
        }
        previousTotalItemCount = totalItemCount;
        if (loading && totalItemCount != countAtRequest) {
            loading = false;
        }
        // With 30 items and the last visible position at 24, 24 + 5 < 30, so it waits; at position
        // 25 the next page is asked for.
        if (loading || layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD < totalItemCount) {
            return;
        }
        onLoadMore(currentPage + 1, totalItemCount, view);
        // Reading the count again right after onLoadMore shows whether the screen added a loading
        // row during that call.
        int countAfter = layoutManager.getItemCount();
        if (countAfter > totalItemCount) {
            addsLoadingRow = true;
        } else if (addsLoadingRow) {
            // ignored: the screen is still busy with a page
            return;
        }
        currentPage++;
        loading = true;
        countAtRequest = countAfter;
    }
}

package com.syrefen.towniemeeting.listadapters;

import android.view.View;
import android.widget.AbsListView;

/**
 * Requests the next page when the list nears its end, and reports each scroll as going up or down.
 */
public abstract class DT_ScrollListener implements AbsListView.OnScrollListener {

    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so the first data that arrives counts as a finished load and advances
     * currentPage past the start index.
     */
    private boolean loading = true;
    private int oldTop;
    private int oldFirstVisibleItem;
    public boolean loadMoreOnScroll = true;

    private int startingPageIndex = 0;

    public DT_ScrollListener() {
    }

    public DT_ScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    public DT_ScrollListener(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startPage;
        this.currentPage = startPage;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        if (loadMoreOnScroll) {
            loadMoreOnPageChange(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        onDetectedListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    private void loadMoreOnPageChange(AbsListView view, int firstVisibleItem,
                                      int visibleItemCount, int totalItemCount) {

        // If the total item count dropped below the previous one, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            // Only an emptied list turns loading back on, so the next non-empty count is taken as
            // a finished page.
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            // Example: with 20 items, 10 visible and a threshold of 5, this fires once the first
            // visible item reaches 5, since 20 - 10 <= 5 + 5.
            onLoadMore(currentPage + 1, totalItemCount);
            loading = true;
        }
    }

    private void onDetectedListScroll(AbsListView absListView, int firstVisibleItem,
                                      int visibleItemCount, int totalItemCount) {
        View view = absListView.getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();
        // The +1 also counts being one item short of the end as the end.
        if (firstVisibleItem + visibleItemCount + 1 >= totalItemCount) {
            // Reach the end, no where to scroll, so always do the scrolling up.
            onUpScrolling();
        } else {
            if (firstVisibleItem == oldFirstVisibleItem) {
                if (top > oldTop) {
                    onUpScrolling();
                } else if (top < oldTop) {
                    onDownScrolling();
                }
            } else if (firstVisibleItem < oldFirstVisibleItem) {
                onUpScrolling();
            } else {
                onDownScrolling();
            }
        }
        // Saved so the next callback can compare against this position.
        oldTop = top;
        oldFirstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, int totalItemsCount);

    public abstract void onUpScrolling();

    public abstract void onDownScrolling();

    /**
     * This also forgets a start page set in the constructor, so paging restarts from 0.
     */
    public void reset() {
        this.currentPage = 0;
        this.previousTotalItemCount = 0;
        this.loading = true;
        this.startingPageIndex = 0;
    }
}

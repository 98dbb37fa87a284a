package com.ralmeza.terminal;

import android.widget.AbsListView;

/**
 * Asks for the next page once the list is scrolled to within the threshold of its end. Page 1 is
 * loaded by the screen itself, so the first call asks for page 2. After a call nothing more is
 * asked until the list has grown.
 */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {

    private final int threshold;
    private int page = 1;
    private int requestedAtCount = 0;
    private boolean loading = false;

    public InfiniteScrollListener(int threshold) {
        this.threshold = threshold;
    }

    public abstract void loadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loading && totalItemCount > requestedAtCount) {
            loading = false;
        }
        if (!loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount + threshold >= totalItemCount) {
            loading = true;
            requestedAtCount = totalItemCount;
            page++;
            loadMore(page, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}

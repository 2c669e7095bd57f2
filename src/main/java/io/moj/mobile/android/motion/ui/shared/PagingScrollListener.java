/*
 * Asks a subclass to load the next page once a RecyclerView list has scrolled far enough, and
 * shows a footer row while the page loads. onScrolled claims an atomic lock before calling
 * onNextPage, so a burst of scroll events starts only one request. The subclass then reports back
 * through onPageComplete, onComplete or onPagingFailure, which decide whether the lock is released
 * and hide the footer. bind must run first, because the scroll math and footer toggling read the
 * views it stores.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import io.moj.java.sdk.logging.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PagingScrollListener extends RecyclerView.OnScrollListener {
    private static final String TAG = PagingScrollListener.class.getSimpleName();
    /**
     * Paging starts once the last visible position reaches 80% of the item count.
     */
    private static final float DEFAULT_PAGINATION_FACTOR = 0.8f;

    /**
     * Held while a page request is running and kept held once no more pages exist; false means
     * scrolling may start a new page.
     */
    private final AtomicBoolean paginationLock = new AtomicBoolean(false);
    private float paginationFactor = DEFAULT_PAGINATION_FACTOR;

    private RecyclerViewHeaderAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    /**
     * Stores the views for the later scroll math and footer toggling, then registers this object
     * as a scroll listener on the view.
     */
    public void bind(RecyclerView recyclerView, RecyclerViewHeaderAdapter adapter, SwipeRefreshLayout refreshLayout) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.refreshLayout = refreshLayout;

        recyclerView.addOnScrollListener(this);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        float scrollFactor = getScrollFactor();

        if (scrollFactor >= paginationFactor) {
            // Only the call that flips the lock from false to true starts a page; further scroll
            // events past the threshold do nothing until the lock is released.
            if (paginationLock.compareAndSet(false, true)) {
                page();
            }
        }
    }

    /**
     * The layout manager must be a LinearLayoutManager. Example: last visible position 40 with 50
     * items gives 0.8, which meets the default factor. An empty adapter returns 0, avoiding a
     * division by zero. The count is the view's own adapter, so header and footer rows are
     * included when a RecyclerViewHeaderAdapter is attached.
     */
    private float getScrollFactor() {
        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        int count = recyclerView.getAdapter().getItemCount();
        return count == 0 ? 0f : (float) layoutManager.findLastVisibleItemPosition() / (float) count;
    }

    public void setPaginationFactor(float paginationFactor) {
        // Both ends are allowed; at 0 any scroll event starts a page whenever the lock is free.
        if (paginationFactor < 0 || paginationFactor > 1) {
            throw new IllegalArgumentException("Pagination factor must be between 0 and 1");
        }

        this.paginationFactor = paginationFactor;
    }

    /**
     * When more pages exist and the list is away from the top with its last item fully on screen,
     * the new rows did not extend past the viewport. In that case another page is requested at
     * once, the lock stays held and the footer stays up.
     */
    public void onPageComplete(boolean hasMore) {
        boolean doSafePagination = true;

        if (hasMore && recyclerView != null) {
            LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();

            // if not at the top and the last completely visible item position is the last item and more can be fetched, fetch them as appropriate
            if (firstCompletelyVisibleItemPosition != 0 && lastCompletelyVisibleItemPosition == layoutManager.getItemCount() - 1) {
                doSafePagination = false;
                page();
            }
        }

        if (doSafePagination) {
            // Stay locked if nothing more can be fetched, otherwise unlock; hide the footer either way
            paginationLock.set(!hasMore);

            if (adapter != null) {
                adapter.showFooter(false);
            }
        }
    }

    /**
     * Marks paging as finished for good: the lock stays set, so scrolling never starts another
     * page.
     */
    public void onComplete() {
        paginationLock.set(true);

        if (adapter != null) {
            adapter.showFooter(false);
        }
    }

    /**
     * Releases the lock so the next scroll past the threshold retries the page.
     */
    public void onPagingFailure() {
        paginationLock.set(false);

        if (adapter != null) {
            adapter.showFooter(false);
        }
    }

    public boolean isPaging() {
        return paginationLock.get();
    }

    private void page() {
        if (adapter != null) {
            // The footer spinner is shown only when pull-to-refresh is not already showing its own
            // indicator.
            if (!refreshLayout.isRefreshing()) {
                adapter.showFooter(true);
            }
        }

        Log.v(TAG, "onNextPage()");
        onNextPage();
    }

    public abstract void onNextPage();
}

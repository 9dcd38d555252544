package com.prilaria.crm.list;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
 * This is a helper class available for paginated lists. It uses the current scroll position and
 * scroll state to determine whether the end of the list has been reached. It then tells the
 * corresponding PaginatedListAdapter to load a new page of data.
 */
public class PaginatedListScrollListener implements OnScrollListener {

    protected final PaginatedListAdapter mAdapter;
    protected int mCurrentFirstVisibleItem;
    protected int mCurrentVisibleItemCount;
    protected int mTotalItemCount;
    protected int mCurrentScrollState;

    public PaginatedListScrollListener(PaginatedListAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Only records the visible window; the load decision waits until scrolling stops.
     */
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mCurrentFirstVisibleItem = firstVisibleItem;
        mCurrentVisibleItemCount = visibleItemCount;
        mTotalItemCount = totalItemCount;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mCurrentScrollState = scrollState;
        if (scrollIsCompleted() && scrollIsAtEnd()) {
            mAdapter.onScrollToEndOfList();
        }
    }

    private boolean scrollIsCompleted() {
        // At least one row must be visible, so a callback with an empty window never triggers a
        // load.
        return ((mCurrentVisibleItemCount > 0) && (mCurrentScrollState == SCROLL_STATE_IDLE));
    }

    private boolean scrollIsAtEnd() {
        // Compared with data rows rather than getCount, so a visible loading row counts as the
        // end; e.g. first 15 plus 6 visible reaches 20 data rows.
        return (mCurrentFirstVisibleItem + mCurrentVisibleItemCount >= mAdapter.getDataCount());
    }
}

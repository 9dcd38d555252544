/*
 * Shows cursor-backed pages of rows as one list, followed by a single loading row that carries a
 * spinner. Each page's cursor sits in mCursors at page minus one, and a MergeCursor over all of
 * them backs the data rows, with the loading row just past the last one. onScrollToEndOfList asks
 * the screen for the next page and blocks further requests until swapCursor delivers it.
 * swapCursor rebuilds the merge cursor, decides whether the last page was reached and stops the
 * spinner. Subclasses supply newView and bindView for data rows.
 */
package com.prilaria.crm.list;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.screens.NutshellScreen;

/**
 * A base class for paginated lists of model objects.
 */
abstract public class PaginatedListAdapter extends BaseAdapter implements ListAdapter {
    private static final String TAG = PaginatedListAdapter.class.getSimpleName();
    protected final NutshellScreen mScreen;
    protected ImageView mLoadingImageView = null;
    protected AnimationDrawable mLoadingAnimation = null;
    /**
     * Remembers that a page load is pending, so getView can restart the spinner on whatever view
     * ends up as the loading row.
     */
    protected boolean mLoadingAnimationShouldBeRunning = false;

    private Cursor[] mCursors = new Cursor[0];
    private MergeCursor mMergeCursor;
    private boolean mHitLastPage = false;
    /**
     * Cleared while a page request is outstanding and set again by swapCursor, so repeated
     * scrolling to the end issues one request at a time.
     */
    private boolean mOkayToGetAnotherPage = true;

    protected final LayoutInflater mInflater;

    public PaginatedListAdapter(NutshellScreen screen) {

        mScreen = screen;
        mInflater = (LayoutInflater) screen.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        refreshMergeCursor();
    }

    /**
     * With no pages yet the merge cursor stays null and the adapter shows only the loading row.
     * Otherwise a new MergeCursor is built over every page and handed to the screen to manage.
     */
    private void refreshMergeCursor() {
        if (mCursors.length != 0) {
            mMergeCursor = new MergeCursor(mCursors);
            mScreen.startManagingCursor(mMergeCursor);
            notifyDataSetChanged();
        } else {
            mMergeCursor = null;
        }
    }

    /**
     * When we hit the bottom of the list, load another page if we haven't hit the last page yet.
     */
    public void onScrollToEndOfList() {
        // The next page number is one past the pages held: with 2 pages loaded this requests page
        // 3.
        int newNumPages = mCursors.length + 1;
        if ((!mHitLastPage) && mOkayToGetAnotherPage) {
            startLoadingListItemAnimation();
            mScreen.loadPage(newNumPages);
            mOkayToGetAnotherPage = false;
        }
    }

    /**
     * Called from the Activity when another page of data is ready to be added to the ListAdapter.
     *
     * @param page
     *            The number of the page of data, starting at 1.
     * @param cursor
     *            The new cursor containing that page of data. May be null or empty.
     */
    public void swapCursor(int page, Cursor cursor) {
        int pageIdx = page - 1;
        // Grows the array to hold the given page, copying the existing cursors. Slots between the
        // old length and the new page stay null, and getItemId returns 0 while any slot is null or
        // closed.
        if (mCursors.length < page) {
            Cursor[] newCursors = new Cursor[page];
            for (int i = 0; i < mCursors.length; i++) {
                newCursors[i] = mCursors[i];
            }
            mCursors = newCursors;
        }

        mCursors[pageIdx] = cursor;
        refreshMergeCursor();

        // A last page with fewer than 20 rows means we reached the end of the list.
        if ((mCursors[mCursors.length - 1] != null)
                && ((mCursors[mCursors.length - 1].getCount() != NutshellContentContract.FIND_QUERY_LIMIT) || (mCursors[mCursors.length - 1].getCount() == 0))) {
            // Only the highest page decides, by comparing its count with FIND_QUERY_LIMIT. Once
            // set, the flag is never cleared, so onScrollToEndOfList makes no further requests.
            mHitLastPage = true;
        }

        mOkayToGetAnotherPage = true;
        stopLoadingListItemAnimation();
        Log.d(TAG, "merge cursor has " + mMergeCursor.getCount() + " rows");
    }

    public void startLoadingListItemAnimation() {
        if (mLoadingImageView != null) {
            mLoadingImageView.setImageDrawable(null);
            mLoadingImageView.setBackgroundResource(R.drawable.loading_spinner);
            mLoadingAnimation = (AnimationDrawable) mLoadingImageView.getBackground();
            // The animation is started from a posted Runnable rather than directly, so start runs
            // on a later pass of the view's message queue.
            mLoadingImageView.post(new LoadingAnimationStarter());
            mLoadingAnimationShouldBeRunning = true;
        }
    }

    public void stopLoadingListItemAnimation() {
        if (mLoadingAnimation != null) {
            mLoadingAnimation.stop();
            mLoadingAnimationShouldBeRunning = false;
            mLoadingImageView.setBackgroundDrawable(null);
            mLoadingImageView.setImageResource(R.drawable.icon_nutshell_gray);
        }
    }

    public int getCount() {
        // One extra row is always counted for the loading item, so an adapter with no pages still
        // reports 1, and isEmpty returns false.
        return ((mMergeCursor != null) && !mMergeCursor.isClosed()) ? mMergeCursor.getCount() + 1 : 1;
    }

    public int getDataCount() {
        return ((mMergeCursor != null) && !mMergeCursor.isClosed()) ? mMergeCursor.getCount() : 0;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEmpty() {
        return false;
    }

    public boolean isEnabled(int position) {
        return (position != getLoadingListItemPosition());
    }

    /**
     * Returns the shared merge cursor moved to the row, not a separate copy, so callers must read
     * it before another position is requested. The loading row and any later position give null.
     */
    public Object getItem(int position) {
        Cursor result = null;
        if ((mMergeCursor != null) && !mMergeCursor.isClosed() && (position < mMergeCursor.getCount())) {
            mMergeCursor.moveToPosition(position);
            result = mMergeCursor;
        }
        return result;
    }

    public long getItemId(int position) {
        long result = 0L;
        for (Cursor cursor : mCursors) {
            if ((cursor == null) || cursor.isClosed()) {
                Log.d(TAG, "At least one cursor in this paginated list is closed or null.");
                return result;
            }
        }

        if (((mMergeCursor != null) && !mMergeCursor.isClosed()) && (mMergeCursor.moveToPosition(position))) {
            int columnIndex = mMergeCursor.getColumnIndex("_id");
            if (columnIndex == -1) {
                Log.w(TAG, "column '_id' not found in getItemId");
            } else {
                result = mMergeCursor.getLong(columnIndex);
            }
        }
        return result;
    }

    public int getLoadingListItemPosition() {
        return ((mMergeCursor != null) && !mMergeCursor.isClosed()) ? mMergeCursor.getCount() : 0;
    }

    public final View getView(int position, View convertView, ViewGroup parentView) {
        View v;
        // Loading views are inflated without a tag, and data views are reused only when tagged.
        // Subclasses' newView therefore needs to return a view with a non-null tag for recycling
        // to tell the two apart.
        if (position == getLoadingListItemPosition()) {
            if ((convertView == null) || (convertView.getTag() != null)) {
                v = newLoadingView(mScreen.getContext(), parentView);
            } else {
                v = convertView;
            }
            // The loading view may be new or recycled, so the reference is refreshed here and the
            // spinner is restarted if a load is pending.
            mLoadingImageView = (ImageView) v.findViewById(R.id.loading_image);
            if (mLoadingAnimationShouldBeRunning) {
                startLoadingListItemAnimation();
            }
        } else {
            if ((mMergeCursor != null) && !mMergeCursor.isClosed() && (mMergeCursor.moveToPosition(position))) {
                v = getAndBindView(convertView, parentView, mMergeCursor);
            } else {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
        }
        return v;
    }

    /**
     * Helper for binding this view at a certain position
     */
    protected View getAndBindView(View convertView, ViewGroup parentView, Cursor cursor) {
        View v;
        if ((mMergeCursor != null) && !mMergeCursor.isClosed()) {

            if ((convertView != null) && (convertView.getTag() != null)) {
                v = convertView;
            } else {
                v = newView(mScreen.getContext(), mMergeCursor, parentView, mInflater);
            }

            bindView(v, mScreen.getContext(), mMergeCursor);
        } else {
            v = null;
        }

        return v;
    }

    private View newLoadingView(Context context, ViewGroup parentView) {
        return (mInflater.inflate(R.layout.loading_list_item, parentView, false));
    }

    abstract public View newView(Context context, Cursor cursor, ViewGroup parentView, LayoutInflater inflater);

    /**
     * Binds together the parts of the view.
     */
    abstract public void bindView(View v, Context context, Cursor cursor);

    private class LoadingAnimationStarter implements Runnable {
        public void run() {
            mLoadingAnimation.start();
        }
    }

    public boolean hasStableIds() {
        return true;
    }

}

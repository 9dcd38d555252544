/*
 * Acts as the loader callbacks that fill one paginated list adapter page by page from a content
 * provider. Each loader ID is a page number. onCreateLoader queries the stored Uri for the page
 * equal to that ID, and the finished cursor goes to the adapter under the same ID, so the loader
 * must be started with the page wanted. The projection, selection, arguments and sort order are
 * fixed at construction and shared by every page. A reset loader leaves its page with a null
 * cursor.
 */
package com.prilaria.crm.screens.util;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.prilaria.crm.list.PaginatedListAdapter;
import com.prilaria.crm.screens.NutshellScreen;

public class PaginatedListHelper implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = PaginatedListHelper.class.getSimpleName();

    protected final NutshellScreen mScreen;

    protected final PaginatedListAdapter mListAdapter;

    protected final Uri mListContentUri;

    protected final String[] mListProjection;

    protected final String mListSelection;

    protected final String[] mListSelectionArgs;

    protected final String mListSortOrder;

    public PaginatedListHelper(NutshellScreen screen, PaginatedListAdapter listAdapter, Uri listUri,
            String[] listProjection, String listSelection, String[] listSelectionArgs, String listSortOrder) {
        mScreen = screen;
        mListAdapter = listAdapter;
        mListContentUri = listUri;
        mListProjection = listProjection;
        mListSelection = listSelection;
        mListSelectionArgs = listSelectionArgs;
        mListSortOrder = listSortOrder;
    }

    /**
     * For loader ID 2, the query Uri gets page=2 appended as a query parameter.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader ID is used as the page number to query.
        Uri uri = mListContentUri.buildUpon().appendQueryParameter("page", String.valueOf(id)).build();

        // Reload the list
        return new CursorLoader(mScreen.getContext(), uri, mListProjection, mListSelection, mListSelectionArgs,
                mListSortOrder);
    }

    /**
     * The screen's spinner is dismissed whenever any page finishes, not only the first.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Stop the loading spinner.
        mScreen.dismissSpinner();

        // Swap in the new cursor for the loaded page.
        Log.i(TAG, "Swapping in new cursor for list at page " + loader.getId());
        mListAdapter.swapCursor(loader.getId(), cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Swap in a null cursor.
        Log.i(TAG, "Swapping in null for list cursor at page " + loader.getId());
        mListAdapter.swapCursor(loader.getId(), null);
    }

}

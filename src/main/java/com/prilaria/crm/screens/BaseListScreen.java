/*
 * Runs a paged list screen. updateList builds a fresh adapter and a PaginatedListHelper from the
 * subclass query hooks, points the ListView's click, scroll and selection listeners at that
 * adapter and asks for page 1. loadPage starts one support loader per page with the helper as its
 * callbacks, and mHighestPageLoaded links the two by recording which loader ids updateList must
 * destroy before a reload.
 */
package com.prilaria.crm.screens;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.prilaria.crm.R;
import com.prilaria.crm.list.PaginatedListAdapter;
import com.prilaria.crm.list.PaginatedListScrollListener;
import com.prilaria.crm.list.PaginatedListSelectionListener;
import com.prilaria.crm.screens.util.PaginatedListHelper;
import com.prilaria.ui.LoadingSpinner;
import com.prilaria.ui.NutshellScreenLayout;

/**
 * Base of the paged list screens. Subclasses describe the query and the rows through the getList*
 * hooks; pages are loaded through the support LoaderManager, one loader per page number.
 */
public abstract class BaseListScreen extends FragmentActivity implements NutshellScreen {

    @SuppressWarnings("unused")
    private static final String TAG = BaseListScreen.class.getSimpleName();

    protected PaginatedListAdapter mListAdapter;

    private PaginatedListHelper mListHelper;
    /**
     * Highest page passed to loadPage since the last reset; loader ids 1 to this value are the
     * ones updateList destroys.
     */
    private int mHighestPageLoaded = 0;
    private LoadingSpinner mLoadingSpinner;

    protected abstract boolean doesSupportSearch();
    protected abstract PaginatedListAdapter getEmptyListAdapter();
    protected abstract Uri getListContentUri();
    protected abstract String[] getListProjection();
    protected abstract String getListSelection();
    protected abstract String[] getListSelectionArgs();
    protected abstract String getListSortOrder();
    protected abstract AdapterView.OnItemClickListener getListItemClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewLayoutResourceId());
        if (doesSupportSearch()) {
            // Added once per activity, unlike the adapter and listeners, which updateList
            // rebuilds.
            getScreenActionBar().addAction(new SearchAction());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The hooks may read fields that subclasses set after super.onCreate.
        updateList();
    }

    @Override
    protected void onDestroy() {
        // So a spinner still showing from a load is not left on a destroyed window.
        dismissSpinner();
        super.onDestroy();
    }

    protected int getContentViewLayoutResourceId() {
        return R.layout.basic_list_screen;
    }

    protected ActionBar getScreenActionBar() {
        return ((NutshellScreenLayout) findViewById(R.id.screen)).getActionBar();
    }

    /**
     * Starts the list again from page 1 with a new adapter and the hooks' current query. Loaders of
     * earlier pages are dropped, since initLoader would hand back their old data.
     */
    protected void updateList() {
        LoaderManager loaderManager = getSupportLoaderManager();
        // After pages 1 to 3 were loaded this destroys loaders 1, 2 and 3, then the mark goes back
        // to 0.
        for (int page = 1; page <= mHighestPageLoaded; page++) {
            loaderManager.destroyLoader(page);
        }
        mHighestPageLoaded = 0;

        // A new adapter each time, so rows from the old query never mix with the new ones.
        mListAdapter = getEmptyListAdapter();
        // The query hooks are read only here, so a changed query takes effect at the next
        // updateList.
        mListHelper = new PaginatedListHelper(this, mListAdapter, getListContentUri(),
                getListProjection(), getListSelection(), getListSelectionArgs(), getListSortOrder());
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(getListItemClickListener());
        // Both listeners are bound to the new adapter, replacing those that pointed at the old
        // one.
        listView.setOnScrollListener(new PaginatedListScrollListener(mListAdapter));
        listView.setOnItemSelectedListener(new PaginatedListSelectionListener(mListAdapter));

        // The spinner goes up before page 1 is requested; this class itself only dismisses it in
        // onDestroy.
        showSpinnerWithText(getString(R.string.loading));
        loadPage(1);
    }

    /**
     * The page number is also the loader id.
     */
    public void loadPage(int page) {
        // Math.max keeps the mark when an earlier page is asked for again.
        mHighestPageLoaded = Math.max(mHighestPageLoaded, page);
        // initLoader reuses an existing loader with the same id and its data, so asking twice for
        // a page does not query again.
        getSupportLoaderManager().initLoader(page, null, mListHelper);
    }

    public void showSpinnerWithText(String text) {
        if (mLoadingSpinner == null) {
            mLoadingSpinner = new LoadingSpinner(this);
        }
        mLoadingSpinner.showText(text);
        if (!mLoadingSpinner.isShowing()) {
            mLoadingSpinner.show();
        }
    }

    public void dismissSpinner() {
        if (mLoadingSpinner != null && mLoadingSpinner.isShowing()) {
            mLoadingSpinner.dismiss();
        }
    }

    public Context getContext() {
        return this;
    }

    /**
     * The action bar's search button, shown on lists that support search. It makes the same
     * request as the device's search key.
     */
    private final class SearchAction implements ActionBar.Action {

        public int getDrawable() {
            return R.drawable.icon_actionbar_search;
        }

        public void performAction(View view) {
            onSearchRequested();
        }
    }
}

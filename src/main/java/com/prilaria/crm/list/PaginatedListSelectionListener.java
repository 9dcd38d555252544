/*
 * Hooks a list's item selection to the adapter's paging request, keeping no state beyond the
 * adapter it was built with.
 */
package com.prilaria.crm.list;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

/**
 * The selection counterpart of PaginatedListScrollListener: moving the selection (trackball or
 * D-pad) onto the last data row asks the PaginatedListAdapter for another page. The loading row
 * itself is disabled, so it can never be selected.
 */
public class PaginatedListSelectionListener implements OnItemSelectedListener {

    protected final PaginatedListAdapter mAdapter;

    public PaginatedListSelectionListener(PaginatedListAdapter adapter) {
        mAdapter = adapter;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // With 10 data rows, selecting position 9 or beyond asks for more; with no data rows the
        // bound is -1, so any selection asks.
        if (position >= mAdapter.getDataCount() - 1) {
            mAdapter.onScrollToEndOfList();
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }
}

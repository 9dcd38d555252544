/*
 * Shows the timeline for one lead. The list rows come from the data Uri of the launching intent,
 * read with the timeline projection, no selection and the "time" column descending. A separate
 * lead Uri, passed as an extra, is queried once to build the Lead and set the action bar title.
 * Row clicks go to the timeline adapter's own listener.
 */
package com.prilaria.crm.screens;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.AdapterView;

import com.prilaria.crm.R;
import com.prilaria.crm.list.PaginatedListAdapter;
import com.prilaria.crm.list.TimelineListAdapter;
import com.prilaria.crm.models.Lead;

public class LeadTimelineListScreen extends BaseListScreen {
  
  /**
   * Intent extra key under which callers pass the related lead's Uri as a Parcelable.
   */
  public static final String RELATED_LEAD = "related_lead";
  
  private static final String TAG = LeadTimelineListScreen.class.getSimpleName();
  
  protected Lead mLead = null;
  protected Uri mUri = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // getListContentUri returns this field, so the list queries whatever data Uri the intent
    // carried, or null if none was set.
    mUri = getIntent().getData();
    
    Uri relatedLeadUri = getIntent().getParcelableExtra(RELATED_LEAD);
    if (relatedLeadUri != null) {
      Cursor leadCursor = getContentResolver().query(relatedLeadUri, null, null, null, null);
      // The lead cursor is given to the activity to manage, so this method never closes it itself.
      startManagingCursor(leadCursor);
      mLead = new Lead(leadCursor);
      getScreenActionBar().setTitle(getString(R.string.lead_timeline_for) + " " + mLead.getName());
    }
    else {
      // Without the extra, mLead stays null and the title is left as is, but the list is still
      // built from mUri.
      Log.e(TAG, "Related Lead URI not passed to Lead Timeline List Screen");
    }
    
  }

  @Override
  protected boolean doesSupportSearch() {
    return false;
  }

  @Override
  protected int getContentViewLayoutResourceId() {
    return R.layout.lead_timeline_list_screen;
  }

  @Override
  protected PaginatedListAdapter getEmptyListAdapter() {
    return new TimelineListAdapter(this);
  }

  @Override
  protected Uri getListContentUri() {
    return mUri;
  }

  @Override
  protected String[] getListProjection() {
    return TimelineListAdapter.TIMELINE_PROJECTION;
  }

  @Override
  protected String getListSelection() {
    return null;
  }

  @Override
  protected String[] getListSelectionArgs() {
    return null;
  }

  @Override
  protected String getListSortOrder() {
    return "time DESC";
  }

  @Override
  protected AdapterView.OnItemClickListener getListItemClickListener() {
    // The cast holds only while mListAdapter is the TimelineListAdapter supplied by
    // getEmptyListAdapter.
    return ((TimelineListAdapter) mListAdapter).getClickListener();
  }
  
}

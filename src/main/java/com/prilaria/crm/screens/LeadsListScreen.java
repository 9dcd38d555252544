/*
 * Lists open leads and lets the user narrow them with a three-way segmented filter: mine, my team
 * or all. Each choice stores a filter index and refreshes the list. That index goes out as the
 * second selection argument, after the open status. Tapping a row opens that lead by appending its
 * row id to the leads content Uri. The options menu starts an insert activity for a result, and a
 * successful result opens the new lead. Search starts a separate activity typed with the lead
 * directory MIME type. A private adapter inflates and binds the rows.
 */
package com.prilaria.crm.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.list.PaginatedListAdapter;
import com.prilaria.crm.list.ViewBinders;
import com.prilaria.crm.list.ViewTags;

public class LeadsListScreen extends BaseListScreen implements RadioGroup.OnCheckedChangeListener {
  
  private static final String TAG                            = LeadsListScreen.class.getSimpleName();
  private static final int    REQUEST_NEW_LEAD               = 1;
  
  /**
   * Columns fetched for each row; "_id" supplies the row id that the click listener turns into a
   * lead Uri.
   */
  private static final String[] LEADS_ITEM_PROJECTION = new String[] {
    "_id",
    "completion",
    "name",
    "primaryAccountName",
    "value",
    "status",
    "nextStepDueTime"
  };
  
  /**
   * Segmented control whose checked button decides mFilterIndex through onCheckedChanged.
   */
  protected SegmentedRadioGroup       mFilterControl;
  /**
   * Each instance keeps its own filter. onCreate sets it to 0, the "my leads" filter.
   */
  protected int                                mFilterIndex                            = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    getScreenActionBar().setTitle(getString(R.string.leads_list));

    mFilterControl = (SegmentedRadioGroup) findViewById(R.id.leads_list_filter_segmented_control);
    mFilterControl.setOnCheckedChangeListener(this);
    
    // Until the user picks a segment, the list is filtered to the user's own leads.
    mFilterIndex = NutshellContentContract.Leads.Filters.MINE;

  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
    // requestCode is not checked; REQUEST_NEW_LEAD is the only request this screen starts, so any
    // OK result is read as a created lead whose Uri is in data.
    if (resultCode == Activity.RESULT_OK) {
      onNewLeadCreated(data);
    }
  }
  
  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    switch (checkedId) {
      case R.id.leads_list_filter_my_leads:
        mFilterIndex = NutshellContentContract.Leads.Filters.MINE;
        break;
      case R.id.leads_list_filter_my_team:
        mFilterIndex = NutshellContentContract.Leads.Filters.MY_TEAM;
        break;
      case R.id.leads_list_filter_all_leads:
        mFilterIndex = NutshellContentContract.Leads.Filters.ALL;
        break;
      // An unknown id keeps the previous filter, and the list is still refreshed below.
      default:
        Log.w(TAG, "An unknown leads list filter " + checkedId + " was selected.");
        break;
    }
    // Refreshes the list so that it picks up the new mFilterIndex.
    updateList();
  }

  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.leads_list_menu, menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
    case R.id.new_lead_menu_item:
      // ACTION_INSERT on the leads Uri; the outcome comes back through onActivityResult.
      Intent intent = new Intent(Intent.ACTION_INSERT, NutshellContentContract.Leads.CONTENT_URI);
      startActivityForResult(intent, REQUEST_NEW_LEAD);
      break;
    default:
      // Items this screen doesn't own fall through to the base class.
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }
  
  @Override
  public boolean onSearchRequested() {
    Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
    // Lead directory MIME type, so the search intent resolves to an activity that searches leads.
    String mime = "vnd.android.cursor.dir/com.prilaria.crm.provider.lead";
    searchIntent.setType(mime);
    startActivity(searchIntent);
    // Returns false because this screen starts its own search activity instead of the system
    // search.
    return false;
  }

  @Override
  protected boolean doesSupportSearch() {
    return true;
  }

  @Override
  protected int getContentViewLayoutResourceId() {
    return R.layout.lead_list_screen;
  }

  @Override
  protected PaginatedListAdapter getEmptyListAdapter() {
    return new LeadsListAdapter(this);
  }

  @Override
  protected Uri getListContentUri() {
    return NutshellContentContract.Leads.CONTENT_URI;
  }

  @Override
  protected String[] getListProjection() {
    return LEADS_ITEM_PROJECTION;
  }

  @Override
  protected String getListSelection() {
    // Not SQL; it names the two selection arguments below in order, status then filter, for the
    // content provider to read.
    return "status;filter";
  }

  @Override
  protected String[] getListSelectionArgs() {
    // For example, with "my team" checked the arguments become the OPEN status and the MY_TEAM
    // index, both as decimal strings.
    return new String[] { String.valueOf(NutshellContentContract.Leads.Status.OPEN), String.valueOf(mFilterIndex) };
  }

  @Override
  protected String getListSortOrder() {
    // Higher ids first, so the newest leads appear at the top.
    return "_id DESC";
  }

  @Override
  protected AdapterView.OnItemClickListener getListItemClickListener() {
    return new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is read from the adapter by position, not taken from the id argument.
        long leadId = mListAdapter.getItemId(position);
        // For example, row id 42 gives the leads content Uri followed by "/42".
        Uri leadUri = Uri.withAppendedPath(NutshellContentContract.Leads.CONTENT_URI, leadId + "");
        navigateToLead(leadUri);
      }
    };
  }
  
  /*
   ************************************************************************************************************************
   * Utility methods and callbacks
   ************************************************************************************************************************
   */


  
  private final void onNewLeadCreated(Intent data) {
    Uri leadUri = data.getData();
    navigateToLead(leadUri);
  }

  private final void navigateToLead(Uri leadUri) {
    final Intent viewLeadIntent = new Intent(Intent.ACTION_VIEW, leadUri);
    startActivity(viewLeadIntent);
  }
  
  
  /**
   * Inflates lead_list_item rows and stores a LeadListItemViewHolder as each view's tag when the
   * view is created, then fills the row through ViewBinders on every bind.
   */
  private final class LeadsListAdapter extends PaginatedListAdapter {
    
    public LeadsListAdapter(NutshellScreen screen) {
      super(screen);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      ViewBinders.bindLeadListItemView(view, cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent, LayoutInflater layoutInflater) {
      View view = layoutInflater.inflate(R.layout.lead_list_item, parent, false);
      view.setTag(new ViewTags.LeadListItemViewHolder(view));
      return view;
    }
    
  }
  
}

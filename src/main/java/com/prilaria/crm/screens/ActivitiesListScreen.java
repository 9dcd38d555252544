package com.prilaria.crm.screens;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.prilaria.crm.NutshellApplication;
import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.list.PaginatedListAdapter;
import com.prilaria.crm.list.ViewBinders;
import com.prilaria.crm.list.ViewTags;
import com.prilaria.crm.models.Lead;

import java.util.Calendar;

public class ActivitiesListScreen extends BaseListScreen {
	
	/**
	 * Intent extra identifying the URI of the lead that these activities should be associated with.
	 */
	public static final String RELATED_LEAD = "related_lead";
	
	/** Columns loaded for each activity row. */
	private static final String[] ACTIVITIES_ITEM_PROJECTION = {
		"_id",
		"name",
		"activityType",
		"startTime"
	};

	private static final int	REQUEST_NEW_ACTIVITY = 1;
	
	private static final String	TAG = ActivitiesListScreen.class.getSimpleName();
	
	/** When non-null, the {@link Lead} that this Activity refers to. */
	private Lead	mRelatedLead			= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//try to load the related lead if possible
		final Uri relatedLeadUri = getIntent().getParcelableExtra(RELATED_LEAD);
		// Without a related-lead URI the screen lists the logged-in user's activities. With one,
		// it lists that lead's activities and puts the lead's name in the title.
		if (relatedLeadUri != null) {
			final Cursor relLeadCursor = getContentResolver().query(relatedLeadUri, null, null, null, null);
			// startManagingCursor ties the cursor's lifetime to this screen's lifecycle.
			startManagingCursor(relLeadCursor);
			mRelatedLead = new Lead(relLeadCursor);
			
			getScreenActionBar().setTitle(new StringBuilder(getString(R.string.activities_for)).append(" ").append(mRelatedLead.getName()).toString());
		} else {
			getScreenActionBar().setTitle(getString(R.string.scheduled_activities));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any RESULT_OK is treated as a newly created activity, whatever the request code, and the
		// returned data URI is opened for viewing.
		if (resultCode == RESULT_OK) {
			onNewActivityCreated(data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activities_list_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		
		switch(item.getItemId()) {
		case R.id.new_activity_menu_item: {
			//start the intent for a new activity, with a hint to connect it to the related lead
			final Intent newActivityIntent = new Intent(Intent.ACTION_INSERT, NutshellContentContract.Activities.CONTENT_URI);
			// Passing the lead URI on lets the insert screen link the new activity to the same
			// lead.
			if (mRelatedLead != null) {
				newActivityIntent.putExtra(RELATED_LEAD, mRelatedLead.getUri());
			}
			startActivityForResult(newActivityIntent, REQUEST_NEW_ACTIVITY);
		} break;
		
		default:
			// Items not handled here fall through to the base screen's menu handling.
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	protected boolean doesSupportSearch() {
		return false;
	}
	
	@Override
	protected PaginatedListAdapter getEmptyListAdapter() {
		return new ActivitiesListAdapter(this);
	}
	
	@Override
	protected Uri getListContentUri() {
		return NutshellContentContract.Activities.CONTENT_URI;
	}

	@Override
	protected String[] getListProjection() {
		return ACTIVITIES_ITEM_PROJECTION;
	}

	/**
	 * The two placeholders are filled in order by getListSelectionArgs, so both methods must keep
	 * the same order.
	 */
	@Override
	protected String getListSelection() {
		//pass in default user or related lead as required
		return mRelatedLead == null
			? "userId;status"
			: "leadId;status";
	}

	@Override
	protected String[] getListSelectionArgs() {
		//pass in user and default completion status parameters as required
		final String[] selArgs;
		if (mRelatedLead == null) {
			final NutshellApplication app = (NutshellApplication) getApplication();
			final Integer userId = app.getAuthenticator().getLoggedInUserId();
			
			if (userId == null) { //this can happen if the user's authentication has expired!
				final Intent authErrIntent = new Intent("com.prilaria.crm.action.AUTHENTICATION_ERROR");
				startActivity(authErrIntent);
			}
			
			// The owner comes first and status 0 second, matching getListSelection. For user 42
			// this gives {"[42]", "0"}.
			selArgs = new String[] {
				"[" + userId + "]"
				,String.valueOf(NutshellContentContract.Activities.Status.SCHEDULED)
			};
		} else {
			// A lead is matched by its remote ID, not its local URI. For remote ID 7 this gives
			// {"7", "0"}.
			selArgs = new String[] {
				String.valueOf(mRelatedLead.getRemoteId())
				,String.valueOf(NutshellContentContract.Activities.Status.SCHEDULED)
			};
		}
		
		return selArgs;
	}

	@Override
	protected String getListSortOrder() {
		return "startTime ASC";
	}
	
	@Override
	protected AdapterView.OnItemClickListener getListItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//view the activity with _id = the ID at the clicked row
				final long clickId = mListAdapter.getItemId(position);
				// The adapter's item ID is the row's _id, so clicking row _id 17 opens
				// Activities.CONTENT_URI/17.
				final Uri viewUri = Uri.withAppendedPath(NutshellContentContract.Activities.CONTENT_URI, clickId + "");

				final Intent viewActivityInt = new Intent(Intent.ACTION_VIEW, viewUri);
				startActivity(viewActivityInt);
			}
		};
	}
	
	private final void onNewActivityCreated(final Intent data) {
		final Uri activityUri = data.getData();
		final Intent viewActivityIntent = new Intent(Intent.ACTION_VIEW, activityUri);
		startActivity(viewActivityIntent);
	}

	/**
	 * Implementation of {@link android.widget.CursorAdapter} to hold Activity-related data
	 */
	private final class ActivitiesListAdapter extends PaginatedListAdapter {
		
		/** Will hold today's date. */
		protected Calendar mNowCal = Calendar.getInstance();
		/** Will hold yesterday's date. */
		protected Calendar mYesterdayCal = Calendar.getInstance();
		/** Will hold tomorrow's date. */
		protected Calendar mTomorrowCal;
		
		public ActivitiesListAdapter(NutshellScreen context) {
			super(context);
			
			//set these to yesterday and tomorrow
			mYesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
			mTomorrowCal = Calendar.getInstance();
			mTomorrowCal.add(Calendar.DAY_OF_YEAR, 1);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			ViewBinders.bindActivityListItemView(view, c, mNowCal, mYesterdayCal, mTomorrowCal);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent, LayoutInflater inflater) {
			final View view = inflater.inflate(R.layout.activity_list_item, parent, false);
			view.setTag(new ViewTags.ActivityListItemViewHolder(view));
			
			return view;
		}
	}
}

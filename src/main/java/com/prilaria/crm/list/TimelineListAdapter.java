/*
 * Turns cursor rows whose "blob" column holds a JSON object into a mixed timeline of email, note
 * and logged-activity rows. For each row, getAndBindView parses the blob, picks a layout and view
 * holder from the object's entityType, builds the matching model and hands it to the ViewBinders
 * method for that type. The click listener later reads the holder kept in the tapped row's tag and
 * opens an ACTION_VIEW intent for that row's id under the matching content URI.
 */
package com.prilaria.crm.list;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.models.Activity;
import com.prilaria.crm.models.Email;
import com.prilaria.crm.models.Note;
import com.prilaria.crm.screens.NutshellScreen;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelineListAdapter extends PaginatedListAdapter {

	private static final String TAG = TimelineListAdapter.class.getSimpleName();

	/**
	 * Columns for queries feeding this adapter; getAndBindView looks up only "blob" by name, so
	 * that column must be present.
	 */
	public static final String[] TIMELINE_PROJECTION = new String[] {
		BaseColumns._ID,
		"blob",
		"timeline_sort",
	};


	public TimelineListAdapter(NutshellScreen screen) {
		super(screen);
	}

	/**
	 * Only logs a warning with a stack trace so a stray call can be traced; rows are bound in
	 * getAndBindView instead.
	 */
	@Override
	public void bindView(View v, Context c, Cursor cur) {
		//NOTE: this should never be called
		Log.w(TAG, "bindView should not have been called on a timeline list");
		new Exception().printStackTrace();
	}




	/**
	 * Like bindView, it only logs; returning null means no row is created here.
	 */
	@Override
	public View newView(Context c, Cursor cur, ViewGroup vgroup, LayoutInflater li) {
		//NOTE: this should never be called
		Log.w(TAG, "newView should not have been called on a timeline list");
		new Exception().printStackTrace();
		return null;
	}

	/**
	 * Each path either returns a bound email, note or activity row, or logs and returns null for
	 * unparsable JSON, a missing entityType or an unknown type. The type match ignores case, so
	 * "Emails" and "emails" both pick the email layout.
	 */
	@Override
	protected View getAndBindView(View convertView, ViewGroup parent, Cursor cursor) {
		View view = convertView;
		LayoutInflater inflater = mInflater;
		
		int idx = cursor.getColumnIndex("blob");
		String jsonStr = cursor.getString(idx);
		JSONObject json = null;
		try {
			json = new JSONObject(jsonStr);
		} catch(JSONException e) {
			Log.e(TAG, "error parsing JSON: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
		String entityType = json.optString("entityType", null);
		if(entityType == null) {
			Log.e(TAG, "found a blob without an entityType.");
			new Exception().printStackTrace();
			view = null;
		} else if(entityType.equalsIgnoreCase("emails")) {
			// A recycled row is kept only if its tag already holds the holder for this type; in
			// this mixed list a reused note row can arrive for an email, and the binder's cast of
			// the tag would then fail. Otherwise a fresh row is inflated and given a new holder.
			if(convertView == null ||
					!(convertView.getTag() instanceof ViewTags.EmailListItemViewHolder)) {
				view = inflater.inflate(R.layout.email_list_item, parent, false);
				view.setTag(new ViewTags.EmailListItemViewHolder(view));
			}
			Email email = new Email(json);
			view = ViewBinders.bindEmailListItemView(view, email);
		} else if(entityType.equalsIgnoreCase("notes")) {
			if(convertView == null ||
					!(convertView.getTag() instanceof ViewTags.NoteListItemViewHolder)) {
				view = inflater.inflate(R.layout.note_list_item, parent, false);
				view.setTag(new ViewTags.NoteListItemViewHolder(view));
			}
			Note note = new Note(json);
			view = ViewBinders.bindNoteListItemView(view, note);
		} else if(entityType.equalsIgnoreCase("activities")) {
			if(convertView == null ||
					!(convertView.getTag() instanceof ViewTags.LoggedActivityListItemViewHolder)) {
				view = inflater.inflate(R.layout.logged_activity_list_item, parent, false);
				view.setTag(new ViewTags.LoggedActivityListItemViewHolder(view));
			}
			Activity activity = new Activity(json);
			view = ViewBinders.bindLoggedActivityListItemView(view, activity);
		} else {
			Log.e(TAG, "entityType " + entityType + " appeared in a Timeline list");
			new Exception().printStackTrace();
			view = null;
		}
		
		return view;
	}

	public AdapterView.OnItemClickListener getClickListener() {
		return new TimelineListClickListener();
	}

	/**
	 * Click listener that figures out (based on the types of rows)
	 * what to open based on the click
	 */
	private class TimelineListClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Works only if every holder set in getAndBindView is a ListItemViewTag; its
			// listItemType, not the cursor row, decides which content URI is opened.
			ViewTags.ListItemViewTag tag = (ViewTags.ListItemViewTag)view.getTag();
			ViewTags.ListItemType listItemType = tag.listItemType;
			switch(listItemType) {
			case EMAIL:
				// The row id becomes the last path segment: an email row with id 42 opens
				// Emails.CONTENT_URI followed by "/42".
				Uri emailUri = Uri.withAppendedPath(
						NutshellContentContract.Emails.CONTENT_URI,
						"" + getItemId(position));
				Intent emailIntent = new Intent(Intent.ACTION_VIEW, emailUri);
				mScreen.startActivity(emailIntent);
				break;
			case NOTE:
				Uri noteUri = Uri.withAppendedPath(
						NutshellContentContract.Notes.CONTENT_URI,
						"" + getItemId(position));
				Intent noteIntent = new Intent(Intent.ACTION_VIEW, noteUri);
				mScreen.startActivity(noteIntent);
				break;
			case LOGGED_ACTIVITY:
				Uri activityUri = Uri.withAppendedPath(
						NutshellContentContract.Activities.CONTENT_URI,
						"" + getItemId(position));
				Intent activityIntent = new Intent(Intent.ACTION_VIEW, activityUri);
				mScreen.startActivity(activityIntent);
				break;
			default:
				Log.e(TAG, "invalid list item type selected");
				break;
			}
		}
	}
}

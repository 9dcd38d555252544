/*
 * Writes values from models or cursor rows into list-row views through the view holder kept in
 * each row's tag. Every bind and clear method casts view.getTag() to one holder class, so the
 * caller must have inflated that row's layout and stored the matching holder first; each returns
 * the same view it was given. For contacts, leads, products and competitors, public methods pull
 * values from a Cursor or a model and pass them to one private fill method, so both sources set
 * the views the same way. The clear methods blank the same fields so a reused row shows nothing
 * stale.
 */
package com.prilaria.crm.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Html;
import android.view.View;

import com.prilaria.crm.R;
import com.prilaria.crm.models.Account;
import com.prilaria.crm.models.Activity;
import com.prilaria.crm.models.Contact;
import com.prilaria.crm.models.Email;
import com.prilaria.crm.models.Lead;
import com.prilaria.crm.models.Note;
import com.prilaria.crm.models.RelatedData;
import com.prilaria.crm.models.RelatedEntity;
import com.prilaria.ui.StatusPieChartUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Utility class for binding content in various models to the layout views.
 */
public class ViewBinders {

	/**
	 * Wrapped around the localized "to" label in bindEmailListItemView, whose text goes through
	 * Html.fromHtml so the label shows bold.
	 */
	private static final String BOLD_END = "</b>";
	/**
	 * Written into fields that have no value, so a recycled row does not keep text from the item
	 * it showed before.
	 */
	private static final String BLANK = "";
	private static final String SPACE = " ";

	private static final String BOLD_START = "<b>";

	private static final String TAG = ViewBinders.class.getSimpleName();

	
	/**
	 * A null relationship gives empty text rather than leaving the old one. Only CONTACT and
	 * ACCOUNT rows get their background and icon set here; any other listItemType keeps whatever
	 * background and image the row already had.
	 */
	public static final View bindRelatedEntityListItemView(
			View v,
			RelatedEntity e) {
		ViewTags.RelatedEntityListItemViewHolder holder = (ViewTags.RelatedEntityListItemViewHolder)v.getTag();
		holder.entityName.setText(e.getName());
		if(e.getRelationship() != null) {
			holder.relationship.setText(e.getRelationship());
		} else {
			holder.relationship.setText(BLANK);
		}
		switch(holder.listItemType) {
		case CONTACT:
			v.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.image.setImageResource(R.drawable.entity_contact);
			break;
		case ACCOUNT:
			v.setBackgroundResource(R.drawable.background_account_list_item);
			holder.image.setImageResource(R.drawable.entity_account);
			break;
		default:
			break;
		}
		
		return v;
	}


	/**
	 * Every field comes from the RelatedData item; getDescriptionString takes the Context, which
	 * is why the caller passes one in.
	 */
	public static final View bindRelatedDataListItemView(View convertView, RelatedData ri, Context c) {
		ViewTags.RelatedDataListItemViewHolder holder = (ViewTags.RelatedDataListItemViewHolder)convertView.getTag();
		holder.description.setText(ri.getDescriptionString(c));
		holder.relationship.setText(ri.getRelationship());
		holder.itemText.setText(ri.getString());
		holder.image.setImageResource(ri.getImageResource());
		return convertView;
	}


	/**
	 * Telescoping binders
	 * For a given entity, the public binders extract the values from their
	 * arguments and pass them on to one fill method that sets the views.
	 */


	/**
	 * Contact
	 */
	public static final View bindContactListItemView (
			View convertView,
			Contact contact) {

		return fillContactListItemView(convertView, contact.getName());
	}

	public static final View bindContactListItemView(
			View convertView,
			Cursor cursor) {

		// Reads the "name" column by name, so the query must include it.
		int colIdx = cursor.getColumnIndex("name");
		String name = cursor.getString(colIdx);

		return fillContactListItemView(convertView,
				name);
	}


	private static final View fillContactListItemView(
			View view,
			String name
			) {

		ViewTags.ContactListItemViewHolder holder = (ViewTags.ContactListItemViewHolder)view.getTag();


		holder.name.setText(name);

		return view;
	}




	/**
	 * Account
	 */
	public static final View bindAccountListItemView (
			View convertView,
			Account account) {

		ViewTags.AccountListItemViewHolder holder = (ViewTags.AccountListItemViewHolder)convertView.getTag();

		holder.name.setText(account.getName());

		String regionsString = "";
		List<String> regions = account.getRegions();
		// Regions are joined with "; " and no trailing separator: North and West give "North;
		// West", one region gives just that name, and an empty list gives empty text.
		for (int i = 0; i < regions.size(); i++) {
			regionsString += regions.get(i);
			if (i < regions.size() - 1) {
				regionsString += "; ";
			}
		}
		holder.location.setText(regionsString);

		return convertView;
	}



	/**
	 * Product
	 */
	public static final View bindProductListItemView(
			View convertView,
			Cursor cursor) {

		// Same single "name" column as the contact cursor binder.
		int colIdx = cursor.getColumnIndex("name");
		String name = cursor.getString(colIdx);

		return fillProductListItemView(convertView,
				name);
	}


	private static final View fillProductListItemView(
			View view,
			String name
			) {

		ViewTags.ProductListItemViewHolder holder = (ViewTags.ProductListItemViewHolder)view.getTag();


		holder.name.setText(name);

		return view;
	}



	/**
	 * Competitor
	 */
	public static final View bindCompetitorListItemView(
			View convertView,
			Cursor cursor) {

		int colIdx = cursor.getColumnIndex("name");
		String name = cursor.getString(colIdx);

		return fillCompetitorListItemView(convertView,
				name);
	}


	private static final View fillCompetitorListItemView(
			View view,
			String name
			) {

		ViewTags.CompetitorListItemViewHolder holder = (ViewTags.CompetitorListItemViewHolder)view.getTag();


		holder.name.setText(name);

		return view;
	}



	/**
	 * Activity
	 */
	public static final View bindActivityListItemView(
			View view,
			Cursor cursor,
			Calendar now,
			Calendar yesterday,
			Calendar tomorrow) {

		ViewTags.ActivityListItemViewHolder holder = (ViewTags.ActivityListItemViewHolder)view.getTag();

		int idx = cursor.getColumnIndex("name");
		String name = cursor.getString(idx);

		holder.activityName.setText(name);

		idx = cursor.getColumnIndex("activityType");
		String activityType = cursor.getString(idx);

		holder.activityType.setText(activityType);

		idx = cursor.getColumnIndex("startTime");

		// Expects ISO-style start times with a numeric zone offset, which the Z pattern letter
		// parses; text that does not match lands in the ParseException branch.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

		String dateString = null;
		boolean overdue = false;
		try {
			Date startTimeDate = df.parse(cursor.getString(idx));
			Calendar startTime = Calendar.getInstance();
			startTime.setTime(startTimeDate);

			// Year and day of year are both compared so the same calendar day in another year is
			// not labeled today; the caller's now, yesterday and tomorrow calendars set the
			// reference days. Any other date is formatted with the
			// display_activity_list_item_date_format pattern.
			if((startTime.get(Calendar.YEAR) == now.get(Calendar.YEAR)) &&
					(startTime.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))) {

				dateString = view.getContext().getString(R.string.today);

			} else if ((startTime.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) &&
					(startTime.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))) {

				dateString = view.getContext().getString(R.string.yesterday);

			} else if ((startTime.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)) &&
					(startTime.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR))) {

				dateString = view.getContext().getString(R.string.tomorrow);

			} else {
				DateFormat displayDF = new SimpleDateFormat(view.getContext().getString(R.string.display_activity_list_item_date_format));

				dateString = displayDF.format(startTimeDate);
			}

			// before compares full instants, so an activity that started earlier today is both
			// labeled today and overdue: with now at 15:00, a 09:00 start is overdue and a 17:00
			// start is not.
			if (startTime.before(now)) {
				overdue = true;
			}
			holder.activityDate.setText(dateString);

			DateFormat displayTF = new SimpleDateFormat(view.getContext().getString(R.string.display_time_format));

			holder.activityTime.setText(displayTF.format(startTimeDate));
		} catch (ParseException e) {
			e.printStackTrace();
			holder.activityDate.setText(BLANK);
			holder.activityTime.setText(BLANK);
		} 


		// Both branches set all four colors because rows are reused; without the else, a later
		// on-time row would keep the overdue color. The normal case uses one color for date and
		// time and another for name and type.
		if (overdue) {
			holder.activityDate.setTextColor(view.getResources().getColor(R.color.activity_list_item_overdue));
			holder.activityTime.setTextColor(view.getResources().getColor(R.color.activity_list_item_overdue));
			holder.activityName.setTextColor(view.getResources().getColor(R.color.activity_list_item_overdue));
			holder.activityType.setTextColor(view.getResources().getColor(R.color.activity_list_item_overdue));
		} else {
			holder.activityDate.setTextColor(view.getResources().getColor(R.color.activity_list_item_time_normal));
			holder.activityTime.setTextColor(view.getResources().getColor(R.color.activity_list_item_time_normal));
			holder.activityName.setTextColor(view.getResources().getColor(R.color.activity_list_item_normal));
			holder.activityType.setTextColor(view.getResources().getColor(R.color.activity_list_item_normal));
		}

		return view;
	}


	/**
	 * Lead
	 */
	public static final View bindLeadListItemView(View view, Cursor cursor) {

		// Columns are read by name; a null nextStepDueTime counts as not overdue, otherwise
		// Lead.DateIsOverdue decides.
		int idx = cursor.getColumnIndex("primaryAccountName");
		String primaryAccount = cursor.getString(idx);

		idx = cursor.getColumnIndex("name");
		String leadName = cursor.getString(idx);

		idx = cursor.getColumnIndex("status");
		int status = cursor.getInt(idx);

		idx = cursor.getColumnIndex("value");
		double leadValue = cursor.getDouble(idx);

		idx = cursor.getColumnIndex("completion");
		int completion = cursor.getInt(idx);

		idx = cursor.getColumnIndex("nextStepDueTime");
		String nextStepDueTime = cursor.getString(idx);
		boolean overdue = (nextStepDueTime != null) ? (Lead.DateIsOverdue(nextStepDueTime)) : (false);

		return fillLeadListItemView(view, status, completion, leadValue, leadName, primaryAccount, overdue);
	}


	public static final View bindLeadListItemView(View view, Lead lead) {
		// The value is rounded here and again in fillLeadListItemView; rounding a whole number a
		// second time changes nothing.
		return fillLeadListItemView(view, lead.getStatus(), lead.getCompletion(), Math.round(lead.getValue()), lead.getName(), lead.getPrimaryAccountName(), lead.isOverdue());
	}


	private static final View fillLeadListItemView(View view, int status, int completion, double value, String name, String primaryAccount, boolean overdue) {

		ViewTags.LeadListItemViewHolder viewHolder = (ViewTags.LeadListItemViewHolder)view.getTag();

		// The pie image is chosen from status, completion and overdue at the small size.
		viewHolder.pieIcon.setImageResource(StatusPieChartUtils.getPieChartResource(status, completion, overdue, StatusPieChartUtils.Size.SMALL));
		// Math.round drops cents with halves rounding up, so 1234.5 shows as "$1235"; the dollar
		// sign is fixed text, not localized.
		viewHolder.priceView.setText("$" + Math.round(value));
		viewHolder.nameView.setText(name);
		viewHolder.primaryAccountView.setText(primaryAccount);

		return view;
	}


	/**
	 * Email
	 */
	public static final View bindEmailListItemView(View view, Email email) {

		ViewTags.EmailListItemViewHolder viewHolder = (ViewTags.EmailListItemViewHolder)view.getTag();

		// Join the sender addresses
		String fromString = BLANK;
		ArrayList<String> fromAddresses = email.getFromEmailAddresses();
		for (int i = 0; i < fromAddresses.size(); i++) {
			fromString += fromAddresses.get(i);
			if (i < fromAddresses.size() - 1) {
				fromString += ";" + SPACE;
			}
		}
		viewHolder.emailFromAddress.setText(fromString);

		// Recipients are joined the same way, then prefixed with the bold localized "to" label:
		// addresses a and b give "<b>to</b> a; b" before Html.fromHtml renders it.
		String toString = BLANK;
		ArrayList<String>toAddresses = email.getToEmailAddresses();
		for (int i = 0; i < toAddresses.size(); i++) {
			toString += toAddresses.get(i);
			if (i < toAddresses.size() - 1) {
				toString += ";" + SPACE;
			}
		}
		String to = view.getContext().getString(R.string.to);
		viewHolder.emailToAddress.setText(Html.fromHtml(BOLD_START + to + BOLD_END + SPACE + toString));

		// Newlines in the excerpt become spaces so it shows as one run of text in its view.
		viewHolder.emailContent.setText(email.getBodyExcerpt().replace('\n', ' '));

		// With no sent time the date is blanked rather than left from a reused row; otherwise
		// timeline_list_item_date_format sets the pattern, the same one notes and logged
		// activities use.
		Date sentTime = email.getSentTime();
		if (sentTime != null) {
			SimpleDateFormat displayDF = new SimpleDateFormat(view.getContext().getString(R.string.timeline_list_item_date_format));
			viewHolder.emailDate.setText(displayDF.format(sentTime));
		} else {
			viewHolder.emailDate.setText(BLANK);
		}
		return view;
	}


	/**
	 * Note
	 */
	public static final View bindNoteListItemView(View view, Note note) {

		ViewTags.NoteListItemViewHolder viewHolder = (ViewTags.NoteListItemViewHolder)view.getTag();
		viewHolder.noteAuthor.setText(note.getAuthorName());

		viewHolder.noteContent.setText(note.getNoteExcerpt());

		// A null date blanks the field, as with emails.
		Date date = note.getDate();

		if (date != null) {
			SimpleDateFormat displayDF = new SimpleDateFormat(view.getContext().getString(R.string.timeline_list_item_date_format));
			viewHolder.noteDate.setText(displayDF.format(date));
		} else {
			viewHolder.noteDate.setText(BLANK);
		}

		return view;
	}

	/**
	 * Logged Activity
	 */
	public static final View bindLoggedActivityListItemView(View view, Activity activity) {

		ViewTags.LoggedActivityListItemViewHolder viewHolder = (ViewTags.LoggedActivityListItemViewHolder)view.getTag();

		viewHolder.activityName.setText(activity.getName());

		// A null log note becomes empty text so a reused row does not keep another activity's
		// note.
		String logNote = activity.getLogNote();
		if (logNote != null) {
			viewHolder.activityNote.setText(logNote);
		} else {
			viewHolder.activityNote.setText(BLANK);
		}

		// The date shown is the activity's end time, not its start, formatted with the shared
		// timeline pattern; no end time blanks it.
		Calendar endTime = activity.getEndTime();
		if (endTime != null) {
			SimpleDateFormat displayDF = new SimpleDateFormat(view.getContext().getString(R.string.timeline_list_item_date_format));
			viewHolder.activityDate.setText(displayDF.format(endTime.getTime()));
		} else {
			viewHolder.activityDate.setText(BLANK);
		}

		return view;
	}


	/**
	 * Resetting a view - because views are getting reused, can't get lazy
	 */
	public static final View clearAccountListItemView(View view) {
		ViewTags.AccountListItemViewHolder holder = (ViewTags.AccountListItemViewHolder)view.getTag();
		holder.name.setText(BLANK);
		holder.location.setText(BLANK);

		return view;
	}

	/**
	 * Contact
	 */
	public static final View clearContactListItemView(View view) {

		ViewTags.ContactListItemViewHolder holder = (ViewTags.ContactListItemViewHolder)view.getTag();

		holder.name.setText(BLANK);

		return view;
	}


	/**
	 * Product
	 */
	public static final View clearProductListItemView(View view) {

		ViewTags.ProductListItemViewHolder holder = (ViewTags.ProductListItemViewHolder)view.getTag();

		holder.name.setText(BLANK);

		return view;
	}


	/**
	 * Competitor
	 */
	public static final View clearCompetitorListItemView(View view) {

		ViewTags.CompetitorListItemViewHolder holder = (ViewTags.CompetitorListItemViewHolder)view.getTag();

		holder.name.setText(BLANK);

		return view;
	}


	/**
	 * Lead
	 */
	public static final View clearLeadListItemView(View view) {

		ViewTags.LeadListItemViewHolder holder = (ViewTags.LeadListItemViewHolder)view.getTag();

		holder.nameView.setText(BLANK);
		// Setting the drawable to null removes the pie image, which blanking the text fields would
		// not clear.
		holder.pieIcon.setImageDrawable(null);
		holder.priceView.setText(BLANK);
		holder.primaryAccountView.setText(BLANK);

		return view;
	}
}

/*
 * Robolectric tests for the activity screens: the scheduled list, the detail view, the editor,
 * logging with a text note, and the user screen opened from a participant. myActivities logs in
 * and waits for the home list, open taps a named row, and addThroughSearch runs search, pick and
 * add, then passes each result back up. These tests start screens from copies of the intents the
 * caller started and hand results back through receiveResult with that same request intent, so
 * every returnResult needs the intent taken when the screen was started.
 */
package com.prilaria.crm;

import static com.prilaria.crm.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.screens.ActivitiesListScreen;
import com.prilaria.crm.screens.ActivityEditScreen;
import com.prilaria.crm.screens.ActivityLogTextScreen;
import com.prilaria.crm.screens.ActivityScreen;
import com.prilaria.crm.screens.ContactScreen;
import com.prilaria.crm.screens.EntitySearchScreen;
import com.prilaria.crm.screens.LeadScreen;
import com.prilaria.crm.screens.UserScreen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	@Before
	public void service() throws Exception {
		// Every test logs in against the service brought up here.
		startService();
	}

	@Test
	public void listsMyScheduledActivitiesAndALeadsActivities() throws Exception {
		ActivitiesListScreen mine = myActivities();
		assertEquals(context().getString(R.string.scheduled_activities), text(mine, R.id.actionbar_title));
		// rowNames leaves out the list's last adapter item.
		List<String> names = rowNames(mine);
		assertTrue(names.contains("Call Wendy about the rollout"));
		assertFalse(names.contains("Renewal kickoff")); // logged
		assertFalse(names.contains("Intro call with Acme")); // another user's

		ActivityScreen activity = open(mine, "Call Wendy about the rollout");
		click(activity, R.id.activity_lead);
		LeadScreen lead = startNext();
		waitFor(() -> lead.findViewById(R.id.activities_button).hasOnClickListeners()); // the full lead is in
		click(lead, R.id.activities_button);
		ActivitiesListScreen leads = startNext();
		// The lead's list fills its title and rows later, so the wait covers both.
		waitFor(() -> leads.findViewById(R.id.actionbar_title) != null && !rowNames(leads).isEmpty());
		assertEquals(context().getString(R.string.activities_for) + " Acme rollout", text(leads, R.id.actionbar_title));
		names = rowNames(leads);
		assertTrue(names.contains("On-site demo"));
		assertFalse(names.contains("Pilot scope review")); // another lead's

		shadowOf(leads).clickMenuItem(R.id.new_activity_menu_item);
		ActivityEditScreen edit = startNext();
		assertEquals("Acme rollout", text(edit, R.id.lead_list_item_name)); // a new one is for the lead
	}

	@Test
	public void viewsAnActivityAndOpensWhatItShows() throws Exception {
		ActivityScreen activity = open(myActivities(), "On-site demo");
		assertEquals("On-site demo", text(activity, R.id.activity_name));
		assertEquals("Demo", text(activity, R.id.actionbar_title));
		assertEquals("Acme HQ", text(activity, R.id.activity_location_name));
		assertEquals("Acme rollout", text(activity, R.id.lead_list_item_name));
		ViewGroup participants = (ViewGroup) activity.findViewById(R.id.activity_participants_capsule_group);
		// Four capsules: the participants read below and the screen's other participants.
		assertEquals(4, participants.getChildCount());

		capsule(activity, "Wendy Carter").performClick();
		ContactScreen contact = startNext();
		assertEquals("Wendy Carter", text(contact, R.id.actionbar_title));

		capsule(activity, "Ben Brooks").performClick();
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("ben@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// A user whose e-mail is still loading gets one composer, once it has come.
		Uri ben = Uri.parse("content://com.prilaria.crm.provider/users/3");
		// Clearing the cached e-mail means the next tap finds no address to send to.
		setCached("users", 3, "email", null);
		capsule(activity, "Ben Brooks").performClick();
		setCached("users", 3, "email", "ben@example.com");
		// Two change notifications, each followed by idling the looper; the two assertions below
		// then show exactly one composer was started.
		for (int change = 0; change < 2; change++) {
			context().getContentResolver().notifyChange(ben, null);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("ben@example.com", shadowOf(activity).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertNull(shadowOf(activity).getNextStartedActivity());

		click(activity, R.id.activity_location);
		// The location opens a geo URI whose query begins with the street.
		assertTrue(shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart().startsWith("0,0?q=1 Main St"));

		click(activity, R.id.activity_lead);
		LeadScreen lead = startNext();
		assertEquals("Acme rollout", text(lead, R.id.actionbar_title));

		assertFalse(activity.findViewById(R.id.activity_log_button).isEnabled()); // not started yet
	}

	@Test
	public void createsAnActivityThenEditsIt() throws Exception {
		String name = "Plan " + System.nanoTime();
		ActivitiesListScreen list = myActivities();
		shadowOf(list).clickMenuItem(R.id.new_activity_menu_item);
		Intent newRequest = shadowOf(list).getNextStartedActivity();
		// Starts from a copy of the requested intent, keeping newRequest for returnResult.
		ActivityEditScreen edit = start(new Intent(newRequest));
		type(edit, R.id.activity_name_field, name);
		Spinner types = (Spinner) edit.findViewById(R.id.activity_type_spinner);
		types.setSelection(1); // Meeting
		Calendar day = Calendar.getInstance();
		// Ten days from today; this Calendar also builds the expected date strings below.
		day.add(Calendar.DAY_OF_YEAR, 10);
		// The time first, so that the end the day pushes along stays on that day at any hour.
		pickTime(edit, R.id.activity_from_pick_time, 9, 30);
		click(edit, R.id.activity_from_pick_date);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH is zero-based, as updateDate expects, so the month passes straight
		// through.
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pickTime(edit, R.id.activity_to_pick_time, 11, 0);
		type(edit, R.id.activity_location_name, "Room 4");
		// The city field is found by its hint text, since the address group has no per-field ids.
		addressField(edit, R.string.edit_field_hint_city).setText("Springfield");
		addThroughSearch(edit, R.id.activity_participants_add_button, "wendy", "Wendy Carter");
		addThroughSearch(edit, R.id.activity_participants_add_button, "ben", "Ben Brooks");
		// Adding a lead through search replaces the lead shown in the editor, which the next line
		// checks.
		addThroughSearch(edit, R.id.activity_lead_add_button, "globex", "Globex pilot");
		assertEquals("Globex pilot", text(edit, R.id.lead_list_item_name));
		click(edit, R.id.edit_button_bar_done_edit_button);
		waitFor(edit::isFinishing);
		// The list gets the editor's result with the original request intent, then starts the new
		// activity's screen.
		returnResult(list, newRequest, edit);

		ActivityScreen shown = startNext();
		assertEquals(name, text(shown, R.id.activity_name));
		assertEquals("Meeting", text(shown, R.id.actionbar_title));
		// Expected form, for example "9:30 am - 11:00 am, " followed by the full day name, month,
		// day and year.
		assertEquals("9:30 am - 11:00 am, " + new SimpleDateFormat("EEEE, MMMM d, yyyy").format(day.getTime()),
				text(shown, R.id.activity_date));
		assertEquals("Room 4", text(shown, R.id.activity_location_name));
		// With only a city given, the location line is the city followed by ", ".
		assertEquals("Springfield, ", text(shown, R.id.activity_location));
		assertEquals("Globex pilot", text(shown, R.id.lead_list_item_name));
		// capsule fails the test when the name is missing; the logged-in user shows up as a
		// participant too.
		capsule(shown, "Alice Adams");
		capsule(shown, "Wendy Carter");
		capsule(shown, "Ben Brooks");

		shadowOf(shown).clickMenuItem(R.id.edit_activity_menu_item);
		ActivityEditScreen change = startNext();
		assertEquals(name, text(change, R.id.activity_name_field));
		type(change, R.id.activity_name_field, name + " (all day)");
		click(change, R.id.activity_all_day_checkbox);
		capsule(change, "Ben Brooks").performLongClick();
		// Long-pressing a capsule opens a list dialog; item 0 removes that participant, which the
		// count of 2 below bears out.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(change, R.id.edit_button_bar_done_edit_button);
		waitFor(change::isFinishing);

		waitFor(() -> text(shown, R.id.activity_name).equals(name + " (all day)"));
		assertEquals(2, ((ViewGroup) shown.findViewById(R.id.activity_participants_capsule_group)).getChildCount());
		// Reopening from the activity's URI reads the saved state; all-day shows the date without
		// times.
		ActivityScreen reopened = start(new Intent(Intent.ACTION_VIEW, shown.getIntent().getData()));
		assertEquals(new SimpleDateFormat("EEEE, MMMM d, yyyy").format(day.getTime()), text(reopened, R.id.activity_date));
		assertEquals("Meeting", text(reopened, R.id.actionbar_title)); // the editor kept the type
		assertEquals(2, ((ViewGroup) reopened.findViewById(R.id.activity_participants_capsule_group)).getChildCount());
		capsule(reopened, "Wendy Carter");
	}

	@Test
	public void logsAnActivityWithATextNote() throws Exception {
		login();
		String name = "Call back " + System.nanoTime();
		// A model activity named for this run that started a day ago, inserted through the
		// provider from its changed values.
		com.prilaria.crm.models.Activity past = new com.prilaria.crm.models.Activity();
		past.setName(name);
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_YEAR, -1);
		past.setStartTime(start);
		assertNotNull(context().getContentResolver().insert(NutshellContentContract.Activities.CONTENT_URI,
				past.getChangesAsContentValues()));

		ActivityScreen activity = open(myActivities(), name);
		// The log button works here because the start time has passed.
		click(activity, R.id.activity_log_button);
		ActivityLogTextScreen log = startNext();
		assertEquals(name, text(log, R.id.actionbar_title));
		type(log, R.id.note_content, "Left a voicemail");
		click(log, R.id.activity_log_button);
		waitFor(log::isFinishing);

		// The log note view appears only after the screen reloads the logged activity.
		waitFor(() -> activity.findViewById(R.id.activity_log_note_content) != null);
		assertEquals("Left a voicemail", text(activity, R.id.activity_log_note_content));
		assertEquals(" by Alice Adams", text(activity, R.id.activity_loggedby));
		// Once logged, the activity screen no longer has a log button.
		assertNull(activity.findViewById(R.id.activity_log_button));
	}

	@Test
	public void viewsAUserFromAnActivitysParticipants() throws Exception {
		ActivityScreen activity = open(myActivities(), "Call Wendy about the rollout");
		shadowOf(activity).clickMenuItem(R.id.edit_activity_menu_item);
		ActivityEditScreen edit = startNext();
		// Tapping a user's capsule in the editor opens that user's screen.
		capsule(edit, "Alice Adams").performClick();
		UserScreen user = startNext();
		assertEquals("Alice Adams", text(user, R.id.actionbar_title));
		assertEquals("Alice Adams", text(user, R.id.user_name));
		assertEquals("alice@example.com", text(user, R.id.user_email));
		// A mail app that takes plain text, on a device that starts only what some app handles.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		shadowOf(context().getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter sends = new IntentFilter(Intent.ACTION_SEND);
		sends.addCategory(Intent.CATEGORY_DEFAULT);
		sends.addDataType("text/plain");
		shadowOf(context().getPackageManager()).addIntentFilterForActivity(mail, sends);
		// With checkActivities on, starting an intent that no activity resolves fails, so the
		// e-mail intent must match the SEND, DEFAULT and text/plain filter added above.
		shadowOf((Application) context()).checkActivities(true);
		click(user, R.id.user_email);
		Intent email = shadowOf(user).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("alice@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	static void pickTime(Activity screen, int button, int hour, int minute) {
		// The button opens a TimePickerDialog, and confirming it sets the chosen time.
		click(screen, button);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The address editor's field with this hint. */
	static EditText addressField(Activity screen, int hint) {
		// Searches the group's focusable views for the EditText whose hint is the string resource;
		// fail ends the test when there is none.
		ArrayList<View> fields = screen.findViewById(R.id.activity_address_editor_group).getFocusables(View.FOCUS_DOWN);
		for (View field : fields) {
			if (field instanceof EditText && screen.getString(hint).equals(String.valueOf(((EditText) field).getHint()))) {
				return (EditText) field;
			}
		}
		fail("no field " + screen.getString(hint));
		return null;
	}

	/** Searches from the caller's add button, taps the result and adds it from the screen it opens. */
	static void addThroughSearch(Activity caller, int addButton, String text, String name) throws Exception {
		click(caller, addButton);
		// Keeps the request intent so that returnResult can hand the search's result back for it.
		Intent searchRequest = shadowOf(caller).getNextStartedActivity();
		EntitySearchScreen search = start(new Intent(searchRequest));
		type(search, R.id.entity_search_field, text);
		ListView results = search.getListView();
		// Results arrive asynchronously, so the test waits until the name appears.
		waitFor(() -> resultRow(results, name) >= 0);
		int row = resultRow(results, name);
		results.performItemClick(null, row, results.getAdapter().getItemId(row));
		Intent pickRequest = shadowOf(search).getNextStartedActivity();
		Activity picked = start(new Intent(pickRequest));
		click(picked, R.id.add_relationship_button);
		// Results pass inner first: the picked screen to the search, then the search to the
		// caller.
		returnResult(search, pickRequest, picked);
		returnResult(caller, searchRequest, search);
	}

	static int resultRow(ListView results, String name) {
		for (int i = 0; i < results.getAdapter().getCount(); i++) {
			Cursor row = (Cursor) results.getAdapter().getItem(i);
			// getColumnIndexOrThrow fails at once if the results have no name column.
			if (name.equals(row.getString(row.getColumnIndexOrThrow("name")))) {
				return i;
			}
		}
		return -1;
	}

	/** Hands the finished screen's result to the screen that asked for it. */
	static void returnResult(Activity caller, Intent request, Activity finished) {
		// The screen must have finished already, so its result code and intent are final.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The home screen's activities list, loaded. */
	static ActivitiesListScreen myActivities() throws Exception {
		Activity main = login();
		click(main, R.id.homescreen_activities_button);
		ActivitiesListScreen list = startNext();
		waitFor(() -> !rowNames(list).isEmpty());
		return list;
	}

	static List<String> rowNames(ActivitiesListScreen list) {
		ListView view = (ListView) list.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		// Stops one short of getCount, leaving out the last adapter item, which is not read as an
		// activity row.
		for (int i = 0; i < view.getAdapter().getCount() - 1; i++) {
			View row = view.getAdapter().getView(i, null, view);
			names.add(((TextView) row.findViewById(R.id.activity_name)).getText().toString());
		}
		return names;
	}

	/** Taps the row with the name and starts the screen it asks for. */
	static <T extends Activity> T open(ActivitiesListScreen list, String name) throws Exception {
		ListView view = (ListView) list.findViewById(android.R.id.list);
		int row = rowNames(list).indexOf(name);
		// Fails with the name in the message when the row is missing, instead of tapping -1.
		assertTrue(name + " listed", row >= 0);
		view.performItemClick(null, row, view.getAdapter().getItemId(row));
		return startNext();
	}

	static Button capsule(Activity screen, String name) {
		ViewGroup group = (ViewGroup) screen.findViewById(R.id.activity_participants_capsule_group);
		for (int i = 0; i < group.getChildCount(); i++) {
			// Every child of the capsule group is cast to Button and matched on its full text.
			if (((Button) group.getChildAt(i)).getText().toString().equals(name)) {
				return (Button) group.getChildAt(i);
			}
		}
		fail("no capsule " + name);
		return null;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}

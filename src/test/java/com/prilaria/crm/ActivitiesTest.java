package com.prilaria.crm;

import static com.prilaria.crm.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaria.crm.screens.ActivitiesListScreen;
import com.prilaria.crm.screens.ActivityScreen;
import com.prilaria.crm.screens.ContactScreen;
import com.prilaria.crm.screens.LeadScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	@Before
	public void service() throws Exception {
		startService();
	}

	@Test
	public void listsMyScheduledActivitiesAndALeadsActivities() throws Exception {
		ActivitiesListScreen mine = myActivities();
		assertEquals(context().getString(R.string.scheduled_activities), text(mine, R.id.actionbar_title));
		List<String> names = rowNames(mine);
		assertTrue(names.contains("Call Wendy about the rollout"));
		assertFalse(names.contains("Renewal kickoff")); // logged
		assertFalse(names.contains("Intro call with Acme")); // another user's

		ActivityScreen activity = open(mine, "Call Wendy about the rollout");
		click(activity, R.id.activity_lead);
		LeadScreen lead = startNext();
		click(lead, R.id.activities_button);
		ActivitiesListScreen leads = startNext();
		waitFor(() -> leads.findViewById(R.id.actionbar_title) != null && !rowNames(leads).isEmpty());
		assertEquals(context().getString(R.string.activities_for) + " Acme rollout", text(leads, R.id.actionbar_title));
		names = rowNames(leads);
		assertTrue(names.contains("On-site demo"));
		assertFalse(names.contains("Pilot scope review")); // another lead's
	}

	@Test
	public void viewsAnActivityAndOpensWhatItShows() throws Exception {
		ActivityScreen activity = open(myActivities(), "On-site demo");
		assertEquals("On-site demo", text(activity, R.id.activity_name));
		assertEquals("Demo", text(activity, R.id.actionbar_title));
		assertEquals("Acme HQ", text(activity, R.id.activity_location_name));
		assertEquals("Acme rollout", text(activity, R.id.lead_list_item_name));
		ViewGroup participants = (ViewGroup) activity.findViewById(R.id.activity_participants_capsule_group);
		assertEquals(4, participants.getChildCount());

		capsule(activity, "Wendy Carter").performClick();
		ContactScreen contact = startNext();
		assertEquals("Wendy Carter", text(contact, R.id.actionbar_title));

		capsule(activity, "Ben Brooks").performClick();
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("ben@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		click(activity, R.id.activity_location);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("geo:0,0?q=1 Main St"));

		click(activity, R.id.activity_lead);
		LeadScreen lead = startNext();
		assertEquals("Acme rollout", text(lead, R.id.actionbar_title));

		assertFalse(activity.findViewById(R.id.activity_log_button).isEnabled()); // not started yet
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
		assertTrue(name + " listed", row >= 0);
		view.performItemClick(null, row, view.getAdapter().getItemId(row));
		return startNext();
	}

	static Button capsule(Activity screen, String name) {
		ViewGroup group = (ViewGroup) screen.findViewById(R.id.activity_participants_capsule_group);
		for (int i = 0; i < group.getChildCount(); i++) {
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

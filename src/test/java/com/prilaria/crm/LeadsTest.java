/*
 * End-to-end tests of the leads screens, each run against the service started before it. The tests
 * cover listing by filter, a lead's summary, creating a lead with relations, editing relations and
 * products, changing confidence, close date and status, and opening timeline items. Each step
 * clicks a view and then starts the intent the app sent, using AppDriver. Screens the app starts
 * for a result are built with startForResult, and their results are handed back with returnResult.
 * Leads created here get nanoTime-suffixed names, so runs against the same service do not find
 * each other's rows.
 */
package com.prilaria.crm;

import static com.prilaria.crm.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.list.PaginatedListAdapter;
import com.prilaria.crm.models.Lead;
import com.prilaria.crm.models.RelatedCompetitor;
import com.prilaria.crm.models.RelatedEntity;
import com.prilaria.crm.screens.EmailScreen;
import com.prilaria.crm.screens.EntitySearchScreen;
import com.prilaria.crm.screens.LeadChangeStatusScreen;
import com.prilaria.crm.screens.LeadCreateScreen;
import com.prilaria.crm.screens.LeadMoreInfoScreen;
import com.prilaria.crm.screens.LeadScreen;
import com.prilaria.crm.screens.LeadTimelineListScreen;
import com.prilaria.crm.screens.LeadsListScreen;
import com.prilaria.crm.screens.NoteScreen;
import com.prilaria.crm.screens.ProductDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class LeadsTest {

	@Before
	public void service() throws Exception {
		startService();
	}

	@Test
	public void listsLeadsByFilterOpensAndSearchesThem() throws Exception {
		Activity main = login();
		click(main, R.id.homescreen_leads_button);
		final LeadsListScreen list = startNext();
		// Rows come from the service in the background, so the test waits for one expected name
		// before asserting what is absent. The default filter lists only the user's own leads.
		waitFor(() -> rowNames(list).contains("Acme rollout"));
		assertFalse(rowNames(list).contains("Globex pilot"));
		// The team filter adds a teammate's lead but not yet the third one, which only the
		// all-leads filter brings in. No filter lists the closed lead.
		click(list, R.id.leads_list_filter_my_team);
		waitFor(() -> rowNames(list).contains("Globex pilot"));
		assertFalse(rowNames(list).contains("Acme add-on"));
		click(list, R.id.leads_list_filter_all_leads);
		waitFor(() -> rowNames(list).contains("Acme add-on"));
		assertFalse("closed leads are not listed", rowNames(list).contains("Initech renewal"));

		// Clicking the row makes the list start the lead's screen, which startNext then builds.
		clickRow(list, rowNames(list).indexOf("Globex pilot"));
		LeadScreen lead = startNext();
		assertEquals("Globex pilot", text(lead, R.id.actionbar_title));

		// The action bar item opens entity search. Search finds the closed lead even though no
		// list shows it.
		click(list, R.id.actionbar_item);
		pickFirst(startNext(), "initech");
		lead = startNext();
		assertEquals("Initech renewal", text(lead, R.id.actionbar_title));
	}

	@Test
	public void showsALeadsSummary() throws Exception {
		login();
		String name = "Summary " + System.nanoTime();
		// Worked value: 3 × 25 + 1 × 80 = 155, which the screen shows as $155 beside the "2
		// products," label.
		Uri uri = newLead("\"name\":\"" + name + "\",\"confidence\":70,\"dueTime\":\"2031-05-17T12:00:00+0000\","
				+ "\"primaryAccount\":{\"id\":1},\"accounts\":[{\"id\":2}],\"contacts\":[{\"id\":1}],"
				+ "\"products\":[{\"id\":1,\"quantity\":3,\"price\":{\"amount\":25}},{\"id\":2,\"quantity\":1,\"price\":{\"amount\":80}}],"
				+ "\"competitors\":[{\"id\":1}]");
		String lead = "\"lead\":{\"entityType\":\"Leads\",\"id\":" + uri.getLastPathSegment() + "}";
		// One activity lies in the past and one in the future, so the scheduled count and the
		// overdue count are each expected to be 1, and the overdue badge to be visible.
		insert(NutshellContentContract.Activities.CONTENT_URI, "\"name\":\"Missed call\",\"startTime\":\"2020-01-02T10:00:00+0000\","
				+ "\"endTime\":\"2020-01-02T10:30:00+0000\"," + lead);
		insert(NutshellContentContract.Activities.CONTENT_URI, "\"name\":\"Visit\",\"startTime\":\"2031-01-02T10:00:00+0000\","
				+ "\"endTime\":\"2031-01-02T10:30:00+0000\"," + lead);

		LeadScreen screen = openLead(name);
		assertEquals("Open", text(screen, R.id.lead_status));
		assertEquals("70% confidence", text(screen, R.id.lead_confidence));
		assertEquals("2 products,", text(screen, R.id.lead_value_label));
		assertEquals("$155", text(screen, R.id.lead_value));
		assertEquals("Expected close", text(screen, R.id.lead_close_date_label));
		assertEquals("May 17, 2031", text(screen, R.id.lead_close_date));
		// The pie image is compared by the drawable resource it was created from, not by its
		// pixels.
		assertEquals(R.drawable.pie_red00small, shadowOf(((ImageView) screen.findViewById(R.id.lead_pie_chart)).getDrawable()).getCreatedFromResId());
		assertEquals(List.of("Acme Supplies", "Globex Logistics"), capsules(screen, R.id.accounts_capsule_group));
		assertEquals(List.of("Wendy Carter"), capsules(screen, R.id.contacts_capsule_group));
		assertEquals(List.of("Widget", "Gadget"), capsules(screen, R.id.products_capsule_group));
		assertEquals(List.of("Rival Corp"), capsules(screen, R.id.competitors_capsule_group));
		assertEquals("1", text(screen, R.id.lead_scheduled_activities_count));
		assertEquals("1", text(screen, R.id.lead_overdue_activities_count));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.lead_overdue_activities_count).getVisibility());
	}

	@Test
	public void createsALeadWithItsRelations() throws Exception {
		Activity main = login();
		click(main, R.id.homescreen_leads_button);
		LeadsListScreen list = startNext();
		// clickMenuItem runs the list's options-menu handling, which starts the create screen for
		// a result.
		shadowOf(list).clickMenuItem(R.id.new_lead_menu_item);
		final LeadCreateScreen create = startForResult();
		// The form's defaults load in the background; a confidence of 10% showing means they have
		// arrived.
		waitFor(() -> text(create, R.id.lead_change_confidence_number).equals("10%"));

		click(create, R.id.lead_create_screen_pick_market_button);
		// Clicks item 1 of the market list; the button then shows that market's name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("EUR", text(create, R.id.lead_create_screen_pick_market_button));
		((SeekBar) create.findViewById(R.id.lead_change_confidence_bar)).setProgress(75);
		assertEquals("75%", text(create, R.id.lead_change_confidence_number));
		pickDate(create, 2031, Calendar.MAY, 17);

		pick(create, R.id.button_add_account, "globex");
		relationshipNote("Partner");
		pick(create, R.id.button_add_contact, "wendy");
		relationshipNote("Champion");
		pick(create, R.id.button_add_competitor, "rival");
		relationshipNote("Incumbent");
		// A product pick opens a quantity dialog. With quantity 2 and a price of 80, the saved
		// lead's value is expected to be $160.
		pick(create, R.id.button_add_product, "gadget");
		ProductDialog product = (ProductDialog) ShadowDialog.getLatestDialog();
		((EditText) product.findViewById(R.id.quantity_field)).setText("2");
		saveDialog(product);
		assertEquals(List.of("Globex Logistics"), capsules(create, R.id.accounts_capsule_group));
		assertEquals(List.of("Gadget"), capsules(create, R.id.products_capsule_group));

		// Done saves the lead and finishes the screen. Its result then goes to the list, and the
		// list starts the new lead's screen.
		click(create, R.id.edit_button_bar_done_edit_button);
		waitFor(create::isFinishing);
		returnResult(list, create);
		LeadScreen lead = startNext();
		assertEquals("75% confidence", text(lead, R.id.lead_confidence));
		assertEquals("May 17, 2031", text(lead, R.id.lead_close_date));
		assertEquals("$160", text(lead, R.id.lead_value));
		assertEquals(List.of("Globex Logistics"), capsules(lead, R.id.accounts_capsule_group));
		assertEquals(List.of("Wendy Carter"), capsules(lead, R.id.contacts_capsule_group));
		assertEquals(List.of("Gadget"), capsules(lead, R.id.products_capsule_group));
		assertEquals(List.of("Rival Corp"), capsules(lead, R.id.competitors_capsule_group));
		// Market and relationship notes are checked on the provider's copy of the lead instead of
		// on the screen.
		Lead saved = savedLead(lead.getIntent().getData());
		assertEquals("EUR", saved.getMarket().getName());
		assertEquals("Partner", saved.getAccounts().get(0).getRelationship());
		assertEquals("Incumbent", saved.getCompetitors().get(0).getRelationship());
	}

	@Test
	public void addsEditsAndRemovesALeadsRelations() throws Exception {
		login();
		String name = "Relations " + System.nanoTime();
		// The lead starts with account 1 as primary, one unit of product 1 at 25, and competitor 1
		// with the note "Old".
		final Uri uri = newLead("\"name\":\"" + name + "\",\"primaryAccount\":{\"id\":1},"
				+ "\"products\":[{\"id\":1,\"quantity\":1,\"price\":{\"amount\":25}}],\"competitors\":[{\"id\":1,\"relationship\":\"Old\"}]");
		final LeadScreen screen = openLead(name);

		pick(screen, R.id.button_add_account, "globex");
		relationshipNote("Logistics");
		waitFor(() -> capsules(screen, R.id.accounts_capsule_group).contains("Globex Logistics"));
		pick(screen, R.id.button_add_contact, "hannah");
		relationshipNote("Tech lead");
		waitFor(() -> capsules(screen, R.id.contacts_capsule_group).contains("Hannah Park"));
		pick(screen, R.id.button_add_competitor, "other");
		relationshipNote("Newcomer");
		waitFor(() -> capsules(screen, R.id.competitors_capsule_group).contains("Other Systems"));
		// An add-product search is left open while a product change notification is sent; the
		// notification alone must not finish it. It is finished by hand before the real pick.
		click(screen, R.id.button_add_product);
		EntitySearchScreen waiting = startForResult();
		context().getContentResolver().notifyChange(NutshellContentContract.Products.CONTENT_URI, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(waiting.isFinishing()); // no product picked yet
		waiting.finish();
		pick(screen, R.id.button_add_product, "support");
		ProductDialog added = (ProductDialog) ShadowDialog.getLatestDialog();
		((EditText) added.findViewById(R.id.quantity_field)).setText("2");
		saveDialog(added);
		// 25 for the first product plus 2 support plans gives $1025, so each support plan counts
		// 500.
		waitFor(() -> text(screen, R.id.lead_value).equals("$1025"));

		capsule(screen, R.id.products_capsule_group, "Widget").performClick();
		ProductDialog product = (ProductDialog) ShadowDialog.getLatestDialog();
		((EditText) product.findViewById(R.id.quantity_field)).setText(" 4 ");
		((EditText) product.findViewById(R.id.price_field)).setText("30");
		saveDialog(product);
		waitFor(() -> text(screen, R.id.lead_value).equals("$1120"));
		// Reopening the support plan shows the saved quantity, 2. Dismissing the dialog instead of
		// saving it changes nothing.
		capsule(screen, R.id.products_capsule_group, "Support plan").performClick();
		assertEquals("2", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.quantity_field)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		capsule(screen, R.id.competitors_capsule_group, "Rival Corp").performClick();
		Dialog competitor = ShadowDialog.getLatestDialog();
		((EditText) competitor.findViewById(R.id.note_field)).setText("Price war");
		saveDialog(competitor);
		// The competitor note is saved through the service, so the test waits for the saving
		// spinner to close before reading the provider.
		waitForSave();
		assertEquals("Price war", note(savedLead(uri).getCompetitors(), "Rival Corp"));
		capsule(screen, R.id.competitors_capsule_group, "Other Systems").performClick();
		assertEquals("Newcomer", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.note_field)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		// Removing the primary account leaves the account added earlier, which the provider then
		// reports as primary.
		remove(screen, capsule(screen, R.id.accounts_capsule_group, "Acme Supplies"));
		waitForSave();
		assertEquals("Globex Logistics", savedLead(uri).getPrimaryAccountName());
		remove(screen, capsule(screen, R.id.products_capsule_group, "Support plan"));
		// Removing the support plans leaves 4 × 30 = 120.
		waitFor(() -> text(screen, R.id.lead_value).equals("$120"));
		assertEquals(List.of("Globex Logistics"), capsules(screen, R.id.accounts_capsule_group));
		assertEquals(List.of("Widget"), capsules(screen, R.id.products_capsule_group));
		assertEquals("Tech lead", note(savedLead(uri).getContacts(), "Hannah Park"));
		assertEquals("Newcomer", note(savedLead(uri).getCompetitors(), "Other Systems"));
	}

	@Test
	public void changesConfidenceAndCloseDateAndReopensALead() throws Exception {
		login();
		String name = "Reopen " + System.nanoTime();
		// A lead closed with outcome 2 shows as Lost, with its close date labelled Closed and its
		// confidence hidden.
		newLead("\"name\":\"" + name + "\",\"confidence\":30,\"dueTime\":\"2031-05-17T12:00:00+0000\","
				+ "\"primaryAccount\":{\"id\":1},\"outcome\":{\"id\":2}");
		// Closed leads are left out of the lists, so this one is reached through search.
		final LeadScreen lead = findLead(name);
		assertEquals("Lost", text(lead, R.id.lead_status));
		assertEquals("Closed", text(lead, R.id.lead_close_date_label));
		assertEquals(View.INVISIBLE, lead.findViewById(R.id.lead_confidence).getVisibility());

		click(lead, R.id.lead_header);
		final LeadMoreInfoScreen more = startNext();
		assertEquals("30%", text(more, R.id.lead_change_confidence_number));
		assertTrue(text(more, R.id.lead_more_info_date).startsWith("Lost "));
		assertEquals("Opened by Alice Adams", text(more, R.id.lead_more_info_openedby));
		((SeekBar) more.findViewById(R.id.lead_change_confidence_bar)).setProgress(80);
		assertEquals("80%", text(more, R.id.lead_change_confidence_number));
		pickDate(more, 2032, Calendar.JANUARY, 9);
		assertEquals("Jan 9, 2032", text(more, R.id.lead_estimated_close_date_pick_date_button));
		// Reopening asks for confirmation; the positive button confirms, and the more-info screen
		// finishes.
		click(more, R.id.lead_more_info_status_control_open);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(more::isFinishing);

		// The lead screen underneath refreshes once the change is saved; the other fields are read
		// only after the status has changed.
		waitFor(() -> text(lead, R.id.lead_status).equals("Open"));
		assertEquals("80% confidence", text(lead, R.id.lead_confidence));
		assertEquals(View.VISIBLE, lead.findViewById(R.id.lead_confidence).getVisibility());
		assertEquals("Expected close", text(lead, R.id.lead_close_date_label));
		assertEquals("Jan 9, 2032", text(lead, R.id.lead_close_date));

		// A closed lead whose closed time is missing still shows its status.
		Uri bare = newLead("\"name\":\"Bare " + System.nanoTime() + "\",\"outcome\":{\"id\":2}");
		// closedTime is dropped straight from the cache. The more-info date then shows only "Lost
		// " with nothing after it, instead of failing.
		setCached("leads", Long.parseLong(bare.getLastPathSegment()), "closedTime", null);
		click(start(new Intent(Intent.ACTION_VIEW, bare)), R.id.lead_header);
		assertEquals("Lost ", text(startNext(), R.id.lead_more_info_date));
	}

	@Test
	public void closesLeadsAsWonLostAndCancelled() throws Exception {
		login();
		String won = "Won " + System.nanoTime(), lost = "Lost " + System.nanoTime(), cancelled = "Cancelled " + System.nanoTime();
		newLead("\"name\":\"" + won + "\",\"products\":[{\"id\":1,\"quantity\":2,\"price\":{\"amount\":25}},"
				+ "{\"id\":2,\"quantity\":1,\"price\":{\"amount\":80}}]");
		final Uri lostUri = newLead("\"name\":\"" + lost + "\",\"competitors\":[{\"id\":1},{\"id\":2}]");
		final Uri cancelledUri = newLead("\"name\":\"" + cancelled + "\"");

		final LeadScreen wonLead = openLead(won);
		final LeadChangeStatusScreen winning = changeStatus(wonLead, R.id.lead_more_info_status_control_won);
		// Worked total: 2 × 25 + 1 × 80 = 130.0.
		assertEquals("130.0", text(winning, R.id.lead_change_status_final_value));
		// The product name's grandparent is that product's row, which holds its quantity and price
		// fields.
		ViewGroup gadget = (ViewGroup) withText(winning.findViewById(R.id.lead_change_status_content), "Gadget").getParent().getParent();
		((EditText) gadget.findViewById(R.id.quantity_field)).setText("3");
		((EditText) gadget.findViewById(R.id.price_field)).setText(".");
		// A price of "." is not a number, so that row adds nothing and the total is only 2 × 25 =
		// 50.0.
		assertEquals("50.0", text(winning, R.id.lead_change_status_final_value)); // no number yet
		((EditText) gadget.findViewById(R.id.price_field)).setText("80");
		// 50 + 3 × 80 = 290.
		assertEquals("290.0", text(winning, R.id.lead_change_status_final_value));
		click(winning, R.id.lead_change_status_edit_button_close_lead);
		waitFor(winning::isFinishing);
		waitFor(() -> text(wonLead, R.id.lead_status).equals("Won"));
		assertEquals("$290", text(wonLead, R.id.lead_value));
		assertEquals(R.drawable.pie_wonsmall, shadowOf(((ImageView) wonLead.findViewById(R.id.lead_pie_chart)).getDrawable()).getCreatedFromResId());

		final LeadScreen lostLead = openLead(lost);
		LeadChangeStatusScreen losing = changeStatus(lostLead, R.id.lead_more_info_status_control_lost);
		View content = losing.findViewById(R.id.lead_change_status_content);
		// Picks the lost-to-competitor reason and then the competitor it was lost to. Only that
		// competitor is later saved with status 1; the rest get 0.
		withText(content, "Lost to competitor").performClick();
		withText(content, "Other Systems").performClick();
		click(losing, R.id.lead_change_status_edit_button_close_lead);
		waitFor(() -> text(lostLead, R.id.lead_status).equals("Lost"));
		assertEquals("Lost to competitor", savedLead(lostUri).toJSON().optJSONObject("outcome").optString("description"));
		for (RelatedCompetitor competitor : savedLead(lostUri).getCompetitors()) {
			assertEquals(competitor.getName(), competitor.getName().equals("Other Systems") ? 1 : 0, (int) competitor.getStatus());
		}

		// A close with no outcome to close with (a status that has none) leaves the lead as it is.
		LeadChangeStatusScreen none = start(new Intent("com.prilaria.crm.action.CHANGESTATUS", cancelledUri));
		click(none, R.id.lead_change_status_edit_button_close_lead);
		assertFalse(none.isFinishing());

		final LeadScreen cancelledLead = openLead(cancelled);
		// With no products the label has no trailing comma, unlike "2 products,".
		assertEquals("0 products", text(cancelledLead, R.id.lead_value_label));
		LeadChangeStatusScreen cancelling = changeStatus(cancelledLead, R.id.lead_more_info_status_control_cancelled);
		withText(cancelling.findViewById(R.id.lead_change_status_content), "No budget").performClick();
		click(cancelling, R.id.lead_change_status_edit_button_close_lead);
		waitFor(() -> text(cancelledLead, R.id.lead_status).equals("Cancelled"));
		assertEquals("No budget", savedLead(cancelledUri).toJSON().optJSONObject("outcome").optString("description"));
	}

	@Test
	public void opensANoteAndAnEmailFromALeadsTimeline() throws Exception {
		// openLead logs in by itself, so this test needs no separate login.
		LeadScreen lead = openLead("Acme rollout");
		click(lead, R.id.timeline_button);
		final LeadTimelineListScreen timeline = startNext();
		assertEquals(context().getString(R.string.lead_timeline_for) + " Acme rollout", text(timeline, R.id.actionbar_title));
		// Timeline rows load in pages in the background; both a note row and an email row must be
		// present before either is clicked.
		waitFor(() -> timelineRow(timeline, "Notes") >= 0 && timelineRow(timeline, "Emails") >= 0);
		clickRow(timeline, timelineRow(timeline, "Notes"));
		NoteScreen note = startNext();
		assertEquals("Wendy wants pricing for 10 widgets and a support plan by Friday.", text(note, R.id.note_content));
		clickRow(timeline, timelineRow(timeline, "Emails"));
		EmailScreen email = startNext();
		assertEquals("Pricing proposal", text(email, R.id.email_subject));
	}

	// ------------------------------------------------------------------ helpers

	/** Creates an entity through the provider (and so the service) from its JSON fields. */
	private static Uri insert(Uri collection, String fields) {
		// The fields are wrapped in braces to form the row's JSON blob. The last path segment of
		// the returned URI is the new row's id.
		ContentValues values = new ContentValues();
		values.put("blob", "{" + fields + "}");
		Uri uri = context().getContentResolver().insert(collection, values);
		assertNotNull(uri);
		return uri;
	}

	private static Uri newLead(String fields) {
		return insert(NutshellContentContract.Leads.CONTENT_URI, fields);
	}

	/** Opens one of my leads from the home button's list. */
	private static LeadScreen openLead(final String name) throws Exception {
		// Only leads the default list shows can be opened this way; for any other lead the waitFor
		// times out.
		Activity main = login();
		click(main, R.id.homescreen_leads_button);
		final LeadsListScreen list = startNext();
		waitFor(() -> rowNames(list).contains(name));
		clickRow(list, rowNames(list).indexOf(name));
		return startNext();
	}

	/** Finds a lead, open or closed, through the leads list's search. */
	private static LeadScreen findLead(String name) throws Exception {
		Activity main = login();
		click(main, R.id.homescreen_leads_button);
		LeadsListScreen list = startNext();
		click(list, R.id.actionbar_item);
		// The search screen finds leads the lists leave out, such as closed ones.
		pickFirst(startNext(), name);
		return startNext();
	}

	/** Types into the search screen and clicks the first result. */
	private static void pickFirst(final EntitySearchScreen search, String text) throws Exception {
		type(search, R.id.entity_search_field, text);
		waitFor(() -> search.getListAdapter().getCount() > 0);
		ListView results = search.getListView();
		// getView(0, null, ...) builds a fresh row view just for the click; the position and item
		// id are taken from the adapter, as a real click would pass them.
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, results.getAdapter().getItemId(0));
	}

	/** Picks a status on the lead's more-info screen; returns the screen that closes the lead. */
	private static LeadChangeStatusScreen changeStatus(LeadScreen lead, int statusButton) throws Exception {
		click(lead, R.id.lead_header);
		LeadMoreInfoScreen more = startNext();
		click(more, statusButton);
		final LeadChangeStatusScreen change = startNext();
		// The status screen fills its content in the background; its first child appearing means
		// the outcome choices are there to click.
		waitFor(() -> ((ViewGroup) change.findViewById(R.id.lead_change_status_content)).getChildCount() > 0);
		return change;
	}

	/** The first view under root showing the text. */
	private static View withText(View root, String text) {
		// Searches depth first in child order and returns the first exact match, or null when no
		// view shows the text.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The position of the first timeline row of the entity type, or -1. */
	private static int timelineRow(Activity activity, String entityType) throws Exception {
		PaginatedListAdapter adapter = (PaginatedListAdapter) ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
		// Reads the entityType from each loaded row's JSON blob; rows not yet paged in are not
		// searched.
		for (int i = 0; i < adapter.getDataCount(); i++) {
			Cursor row = (Cursor) adapter.getItem(i);
			if (new JSONObject(row.getString(row.getColumnIndex("blob"))).optString("entityType").equals(entityType)) {
				return i;
			}
		}
		return -1;
	}

	/** Adds through an add button: searches, picks the first result and brings the pick back. */
	private static void pick(Activity caller, int addButton, String text) throws Exception {
		click(caller, addButton);
		final EntitySearchScreen search = startForResult();
		pickFirst(search, text);
		// Accounts and contacts open their screen, whose Add hands the pick back; products and
		// competitors come back at once.
		if (shadowOf((Application) context()).peekNextStartedActivity() != null) {
			Activity picked = startForResult();
			click(picked, R.id.add_relationship_button);
			returnResult(search, picked);
		}
		// The search finishes only after the pick comes back, and its result is handed on only
		// once it has finished.
		waitFor(search::isFinishing);
		returnResult(caller, search);
	}

	/** Starts the next screen the app started for a result, keeping the app's intent as it sent it. */
	private static <T extends Activity> T startForResult() throws Exception {
		// Builds the screen from a copy, so the intent the app recorded is not touched when the
		// screen is built.
		return start(new Intent(shadowOf((Application) context()).getNextStartedActivity()));
	}

	/** Hands a finished screen's result to the screen that started it; the finished one is paused. */
	private static void returnResult(Activity caller, Activity callee) {
		// The finished screen is paused, as leaving it would do.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(callee);
		// Building a screen puts its component on the intent, so clearing it gives back the intent
		// as the caller sent it. receiveResult matches the caller's request by that intent.
		Intent request = new Intent(callee.getIntent()).setComponent(null);
		shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void relationshipNote(String note) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.relationship_dialog_note_field)).setText(note);
		// Done in the relationship dialog adds the pick with the typed note; the idle lets the
		// screen show it.
		dialog.findViewById(R.id.relationship_dialog_done_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an estimated close date through the screen's date button. */
	private static void pickDate(Activity screen, int year, int month, int day) {
		click(screen, R.id.lead_estimated_close_date_pick_date_button);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, as the Calendar constants the callers pass are.
		date.updateDate(year, month, day);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Back on an edited dialog asks to save; answers yes. */
	private static void saveDialog(Dialog dialog) {
		// Back on an edited dialog opens a confirmation alert, and its positive button saves the
		// edit.
		dialog.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the saving spinner is gone, and so the saved lead is shown again. */
	private static void waitForSave() throws Exception {
		// At this point the latest dialog is the saving spinner, so once it stops showing the save
		// has finished.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The lead as the provider has it now. */
	private static Lead savedLead(Uri uri) {
		try (Cursor row = context().getContentResolver().query(uri, null, null, null, null)) {
			// Reads the row afresh each time, so the lead reflects every save made so far.
			row.moveToFirst();
			return new Lead(row);
		}
	}

	/** The relationship note of the named entity in a lead's list. */
	private static String note(List<? extends RelatedEntity> related, String name) {
		for (RelatedEntity entity : related) {
			if (name.equals(entity.getName())) {
				return entity.getRelationship();
			}
		}
		// A missing name fails the test with that name instead of returning null.
		throw new AssertionError("no " + name);
	}

	private static View capsule(Activity activity, int group, String name) {
		ViewGroup capsules = (ViewGroup) activity.findViewById(group);
		for (int i = 0; i < capsules.getChildCount(); i++) {
			// Every child of a capsule group is read as a TextView, and the first child whose text
			// matches is returned.
			if (((TextView) capsules.getChildAt(i)).getText().toString().equals(name)) {
				return capsules.getChildAt(i);
			}
		}
		throw new AssertionError("no capsule " + name);
	}

	/** Long-presses a capsule and picks the one item of its context menu. */
	private static void remove(Activity screen, View capsule) {
		// performLongClick returns true only when the long press was handled. The context menu is
		// then built by hand through the screen's own callback, which must add exactly one item,
		// and that item is selected.
		assertTrue(capsule.performLongClick());
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, capsule, null);
		assertEquals(1, menu.size());
		screen.onContextItemSelected(menu.getItem(0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> capsules(Activity activity, int group) {
		ViewGroup capsules = (ViewGroup) activity.findViewById(group);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < capsules.getChildCount(); i++) {
			names.add(((TextView) capsules.getChildAt(i)).getText().toString());
		}
		return names;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The names in a paged list's loaded rows, in order. */
	private static List<String> rowNames(Activity activity) {
		PaginatedListAdapter adapter = (PaginatedListAdapter) ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getDataCount(); i++) {
			Cursor row = (Cursor) adapter.getItem(i);
			// Reads the name column of each loaded row, so rows still to be paged in are not
			// included.
			names.add(row.getString(row.getColumnIndex("name")));
		}
		return names;
	}

	private static void clickRow(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Builds a fresh row view for the position and fires the list's item click with that
		// position's id.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}
}

/*
 * Robolectric tests that drive the account and contact screens through their lists, detail tabs,
 * editors, search and relationship dialog, and check what the screens show and which intents they
 * start. Every test starts from the service brought up in the @Before method and from a login,
 * then moves from screen to screen through the static helpers at the bottom. pageTo loads list
 * pages until a named row appears, and clickRow and contextMenu act on row views built by the
 * adapter. startForResult and returnResult stand in for the platform passing results between
 * screens: the first only peeks at a request, the second consumes it. New records get
 * System.nanoTime() in their names, so repeated runs against the same data never clash on a name.
 */
package com.prilaria.crm;

import static com.prilaria.crm.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.prilaria.crm.api.APIClient;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.models.Account;
import com.prilaria.crm.models.BaseModel;
import com.prilaria.crm.models.Contact;
import com.prilaria.crm.screens.AccountEditScreen;
import com.prilaria.crm.screens.AccountScreen;
import com.prilaria.crm.screens.AccountsListScreen;
import com.prilaria.crm.screens.ContactEditScreen;
import com.prilaria.crm.screens.ContactScreen;
import com.prilaria.crm.screens.ContactsListScreen;
import com.prilaria.crm.screens.EmailScreen;
import com.prilaria.crm.screens.EntitySearchScreen;
import com.prilaria.crm.screens.NoteScreen;
import com.prilaria.crm.screens.RelationshipDialog;
import com.prilaria.ui.EditorGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AccountsContactsTest {

	/**
	 * Runs before every test, because each test logs in and reads its data through the service.
	 */
	@Before
	public void service() throws Exception {
		startService();
	}

	@Test
	public void listsAccountsByNameInPagesAndOpensOne() throws Exception {
		Activity main = login();
		// Enough accounts named to sort first for a second page.
		String prefix = "0 Paged " + System.nanoTime() + " ";
		// Creates 21 accounts numbered 10 to 30. Two-digit numbers keep text order equal to
		// numeric order, so the account ending in 30 sorts 21st and lands at index 20, the first
		// row of a second page after a 20-row first page.
		for (int i = 10; i < 31; i++) {
			insertAccount(prefix + i);
		}
		click(main, R.id.homescreen_accounts_button);
		AccountsListScreen list = startNext();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// Counts adapter items, not data rows, so this only waits for the first page to arrive.
		waitFor(() -> rows.getAdapter().getCount() > 1);
		assertEquals(20, texts(rows, R.id.account_list_item_name).size());
		// Selecting position 19, the last loaded row, is what asks the list for its next page;
		// pageTo uses the same trigger.
		rows.getOnItemSelectedListener().onItemSelected(rows, null, 19, rows.getAdapter().getItemId(19));
		waitFor(() -> texts(rows, R.id.account_list_item_name).size() > 20);
		List<String> names = texts(rows, R.id.account_list_item_name);
		// The "0 " prefix sorts these accounts ahead of the fixture accounts, so index 20 must
		// hold the 21st paged name.
		assertEquals(prefix + 30, names.get(20));
		List<String> sorted = new ArrayList<String>(names);
		Collections.sort(sorted);
		// Sorting a copy and comparing it checks that the order holds across the page boundary as
		// well as within a page.
		assertEquals(sorted, names);

		// Both text lists skip the same disabled rows, so the index found for the name also
		// indexes the location texts.
		int acme = pageTo(rows, R.id.account_list_item_name, "Acme Supplies");
		assertEquals("Springfield, IL", texts(rows, R.id.account_list_item_location).get(acme));
		clickRow(rows, acme);
		AccountScreen account = startNext();
		assertEquals("Acme Supplies", title(account));
	}

	@Test
	public void accountTabsShowInfoLeadsContactsAndTimeline() throws Exception {
		AccountScreen account = openAccount("Acme Supplies");
		ListView rows = (ListView) account.findViewById(R.id.account_info_list);
		List<String> info = texts(rows, R.id.item_text);
		// The info rows come in a fixed order: e-mail, phone, website, address. The taps and
		// context menus below rely on that order.
		assertEquals(List.of("office@acme.example", "+15550100", "http://acme.example", "1 Main St Springfield, IL US"), info);
		clickRow(rows, 0);
		Intent email = shadowOf(account).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("office@acme.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		clickRow(rows, 1);
		// The tapped phone row dials through a tel: URI built from the number as shown.
		assertEquals("tel:+15550100", shadowOf(account).getNextStartedActivity().getDataString());
		// The website row opens through the first item of its context menu, not through a tap.
		ContextMenuBuilder menu = contextMenu(account, rows, 2);
		account.onContextItemSelected(menu.getItem(0));
		assertEquals("http://acme.example", shadowOf(account).getNextStartedActivity().getDataString());
		clickRow(rows, 3);
		// Tapping the address opens a geo URI whose query is the address line, percent-encoded.
		assertEquals("geo:0,0?q=1%20Main%20St%20Springfield%2C%20IL%20US", shadowOf(account).getNextStartedActivity().getDataString());
		// The second context item on the address row copies the address to the clipboard, which is
		// read back through the text ClipboardManager.
		account.onContextItemSelected(contextMenu(account, rows, 3).getItem(1));
		assertEquals("1 Main St Springfield, IL US", ((android.text.ClipboardManager) account
				.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString());

		// The tabs refill the same ListView, so rows now shows the leads.
		click(account, R.id.account_leads_button);
		List<String> leads = texts(rows, R.id.lead_list_item_name);
		assertTrue(leads.containsAll(List.of("Acme rollout", "Acme add-on")));
		clickRow(rows, leads.indexOf("Acme rollout"));
		// A lead row opens the provider URI of that lead, here id 1.
		assertEquals("content://com.prilaria.crm.provider/leads/1", shadowOf(account).getNextStartedActivity().getDataString());

		click(account, R.id.account_contacts_button);
		assertTrue(texts(rows, R.id.item_entity_name).containsAll(List.of("Wendy Carter", "Sam Lee")));

		click(account, R.id.account_timeline_button);
		// The timeline fills in asynchronously, so the test waits for rows before reading them.
		waitFor(() -> rows.getAdapter().getCount() > 1);
		List<String> notes = texts(rows, R.id.note_content);
		// A note that is not found gives -1, which clickRow rejects with its assertion.
		int note = notes.indexOf("Wendy wants pricing for 10 widgets and a support plan by Friday.");
		clickRow(rows, note);
		NoteScreen noteScreen = startNext();
		assertEquals(notes.get(note), ((TextView) noteScreen.findViewById(R.id.note_content)).getText().toString());
		assertEquals("Alice Adams", ((TextView) noteScreen.findViewById(R.id.note_author)).getText().toString());
		// Chosen again, the tab reads the cache afresh.
		setCached("notes", 1, "note", "Wendy wants pricing by Monday.");
		// Switching to another tab and back is what makes the timeline get chosen again, so the
		// changed cache shows up in the wait below.
		click(account, R.id.account_info_button);
		click(account, R.id.account_timeline_button);
		waitFor(() -> texts(rows, R.id.note_content).contains("Wendy wants pricing by Monday."));
		// Mail rows are matched by the start of their text because the full content is longer.
		clickRow(rows, indexStarting(texts(rows, R.id.email_content), "Hi Wendy"));
		EmailScreen emailScreen = startNext();
		assertEquals("Pricing proposal", ((TextView) emailScreen.findViewById(R.id.email_subject)).getText().toString());
		ViewGroup from = (ViewGroup) emailScreen.findViewById(R.id.email_from_capsule_group);
		// The first capsule in the sender group starts an ACTION_SEND addressed to that sender.
		from.getChildAt(0).performClick();
		Intent reply = shadowOf(emailScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, reply.getAction());
		assertTrue(reply.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].contains("alice@example.com"));
	}

	@Test
	public void createsAnAccountAndEditsItsGroups() throws Exception {
		Activity main = login();
		click(main, R.id.homescreen_accounts_button);
		AccountsListScreen list = startNext();
		// The new-account item starts the editor for a result, which startForResult asserts before
		// starting it.
		shadowOf(list).clickMenuItem(R.id.new_account_menu_item);
		String name = "Vandelay " + System.nanoTime();
		AccountEditScreen create = startForResult(list);
		type(create, R.id.name_field, name);
		click(create, R.id.edit_button_bar_done_edit_button);
		// Saving completes asynchronously, so the test waits for the editor to finish before
		// taking its result.
		waitFor(create::isFinishing);
		// Given the editor's result, the list starts the new account's screen, which startNext
		// then returns.
		returnResult(list, create);
		AccountScreen account = startNext();
		assertEquals(name, title(account));

		shadowOf(account).clickMenuItem(R.id.edit_account_menu_item);
		AccountEditScreen edit = startNext();
		assertEquals(name, ((TextView) edit.findViewById(R.id.name_field)).getText().toString());
		type(edit, R.id.name_field, name + " Ltd");
		// The groups come in screen order: website, e-mail, phone, address. The info assertion
		// below bears out this mapping.
		List<EditorGroup> groups = groups(edit);
		addRow(groups.get(0)).get(0).setText("http://vandelay.example");
		addRow(groups.get(1)).get(0).setText("art@vandelay.example");
		// The number goes into the second field of the phone row; the info list later shows it
		// with a +1 prefix.
		addRow(groups.get(2)).get(1).setText("5550199");
		// In an address row, field 0 takes the street and field 3 the city.
		List<EditText> address = addRow(groups.get(3));
		address.get(0).setText("129 W 81st St #5");
		address.get(3).setText("New York");
		// Pressing back on an editor with changes saves them; the next wait relies on the renamed
		// title.
		edit.onBackPressed();
		waitFor(edit::isFinishing);
		waitFor(() -> title(account).equals(name + " Ltd"));
		ListView rows = (ListView) account.findViewById(R.id.account_info_list);
		// With state and country left empty, the address line ends in ", ".
		assertEquals(List.of("art@vandelay.example", "+15550199", "http://vandelay.example", "129 W 81st St #5 New York, "),
				texts(rows, R.id.item_text));
		clickRow(rows, 3);
		// getSchemeSpecificPart decodes the URI, so the address appears here with its spaces and
		// comma unencoded.
		assertEquals("0,0?q=129 W 81st St #5 New York, ",
				Uri.parse(shadowOf(account).getNextStartedActivity().getDataString()).getSchemeSpecificPart());
	}

	@Test
	public void addsAContactToAnAccountThroughSearchAndEditsAndRemovesTheNote() throws Exception {
		AccountScreen account = openAccount("Northwind Traders");
		ListView rows = (ListView) account.findViewById(R.id.account_info_list);
		// On the contacts tab, row 0 starts an entity search for a result instead of opening a
		// contact.
		click(account, R.id.account_contacts_button);
		clickRow(rows, 0);
		EntitySearchScreen search = startForResult(account);
		ContactScreen picked = pick(search, "Raj", "Raj Patel");
		assertEquals("Raj Patel", title(picked));
		// The add-relationship button on the picked screen finishes it with a result for the
		// search.
		click(picked, R.id.add_relationship_button);
		// Results pass back one level at a time: the picked screen to the search, then the search,
		// which finishes itself, to the account.
		returnResult(search, picked);
		assertTrue(search.isFinishing());
		returnResult(account, search);
		// The account opens the relationship dialog once it has the result, and saveNote fills in
		// the note and confirms it.
		saveNote(account, "Owner");
		waitFor(() -> texts(rows, R.id.item_relationship).contains("Owner"));
		// Looked up by name, because the position of the new row depends on the others.
		int raj = texts(rows, R.id.item_entity_name).indexOf("Raj Patel");

		// The row's context menu: 5 edit the note, 4 view, 3 remove.
		account.onContextItemSelected(contextMenu(account, rows, raj).findItem(5));
		saveNote(account, "Founder");
		waitFor(() -> texts(rows, R.id.item_relationship).contains("Founder"));
		account.onContextItemSelected(contextMenu(account, rows, raj).findItem(4));
		// The view item opens the contact's provider URI, here id 6.
		assertEquals("content://com.prilaria.crm.provider/contacts/6", shadowOf(account).getNextStartedActivity().getDataString());
		account.onContextItemSelected(contextMenu(account, rows, raj).findItem(3));
		waitFor(() -> !texts(rows, R.id.item_entity_name).contains("Raj Patel"));
	}

	@Test
	public void listsContactsAndShowsOnesInfoLeadsAndTimeline() throws Exception {
		// openContact also checks that the contact list is sorted by name.
		ContactScreen contact = openContact("Hannah Park");
		assertEquals("Hannah Park", title(contact));
		ListView rows = (ListView) contact.findViewById(R.id.contact_info_list);
		// The first info row is the linked account, with the relationship note in a separate view.
		assertEquals("Globex Logistics", texts(rows, R.id.item_entity_name).get(0));
		assertEquals("CTO", texts(rows, R.id.item_relationship).get(0));
		List<String> info = texts(rows, R.id.item_text);
		assertTrue(info.containsAll(List.of("hannah@globex.example", "hannah.park@mail.example", "Portland, OR US")));
		clickRow(rows, 0);
		// Tapping that row opens the account's provider URI, here id 2.
		assertEquals("content://com.prilaria.crm.provider/accounts/2", shadowOf(contact).getNextStartedActivity().getDataString());
		// Rows without an item_text view give null in info, so indexOf still yields the row's
		// position among data rows.
		clickRow(rows, info.indexOf("hannah.park@mail.example"));
		assertEquals("hannah.park@mail.example",
				shadowOf(contact).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		click(contact, R.id.contact_leads_button);
		List<String> leads = texts(rows, R.id.lead_list_item_name);
		// The relationship row is not a lead row, so this checks membership and does not rely on a
		// position.
		assertTrue(leads.contains("Globex pilot"));
		clickRow(rows, leads.indexOf("Globex pilot"));
		assertEquals("content://com.prilaria.crm.provider/leads/2", shadowOf(contact).getNextStartedActivity().getDataString());

		click(contact, R.id.contact_timeline_button);
		waitFor(() -> rows.getAdapter().getCount() > 1);
		// Notes are matched on their full text and mails on a prefix, the same way as on the
		// account timeline.
		clickRow(rows, texts(rows, R.id.note_content).indexOf("Hannah prefers e-mail over phone calls."));
		NoteScreen note = startNext();
		assertEquals("Ben Brooks", ((TextView) note.findViewById(R.id.note_author)).getText().toString());
		clickRow(rows, indexStarting(texts(rows, R.id.email_content), "Ben,"));
		EmailScreen email = startNext();
		assertEquals("Re: Pilot scope", ((TextView) email.findViewById(R.id.email_subject)).getText().toString());
	}

	@Test
	public void createsAContactAndEditsIt() throws Exception {
		Activity main = login();
		click(main, R.id.homescreen_contacts_button);
		ContactsListScreen list = startNext();
		shadowOf(list).clickMenuItem(R.id.new_contact_menu_item);
		String name = "Cosmo Kramer" + System.nanoTime();
		ContactEditScreen create = startForResult(list);
		type(create, R.id.name_field, name);
		// Group 1 is the e-mail group. The new contact gets only an address there, so its info
		// list shows a single row.
		addRow(groups(create).get(1)).get(0).setText("cosmo@kramerica.example");
		click(create, R.id.edit_button_bar_done_edit_button);
		waitFor(create::isFinishing);
		returnResult(list, create);
		ContactScreen contact = startNext();
		assertEquals(name, title(contact));
		ListView rows = (ListView) contact.findViewById(R.id.contact_info_list);
		assertEquals(List.of("cosmo@kramerica.example"), texts(rows, R.id.item_text));

		shadowOf(contact).clickMenuItem(R.id.edit_contact_menu_item);
		ContactEditScreen edit = startNext();
		assertEquals(name, ((TextView) edit.findViewById(R.id.name_field)).getText().toString());
		type(edit, R.id.name_field, "Cosmo K " + name);
		// The number goes into the second field of a new phone row in group 2; after saving it
		// shows with the +1 prefix.
		addRow(groups(edit).get(2)).get(1).setText("5550142");
		click(edit, R.id.edit_button_bar_done_edit_button);
		waitFor(edit::isFinishing);
		waitFor(() -> title(contact).equals("Cosmo K " + name));
		assertEquals(List.of("cosmo@kramerica.example", "+15550142"), texts(rows, R.id.item_text));
	}

	@Test
	public void addsAnAccountToAContactAndEditsViewsAndRemovesIt() throws Exception {
		ContactScreen contact = openContact("Peter Novak");
		ListView rows = (ListView) contact.findViewById(R.id.contact_info_list);
		// Adding an account starts from the options menu, while an account adds a contact through
		// the first row of its contacts tab.
		shadowOf(contact).clickMenuItem(R.id.add_account_menu_item);
		EntitySearchScreen search = startForResult(contact);
		AccountScreen picked = pick(search, "umbrella", "Umbrella Health");
		click(picked, R.id.add_relationship_button);
		returnResult(search, picked);
		// The search returns to the contact only after it has the picked screen's result.
		returnResult(contact, search);
		saveNote(contact, "Advisor");
		waitFor(() -> texts(rows, R.id.item_entity_name).contains("Umbrella Health"));
		int umbrella = texts(rows, R.id.item_entity_name).indexOf("Umbrella Health");
		assertEquals("Advisor", texts(rows, R.id.item_relationship).get(umbrella));

		// The row's context menu: 5 edit the note, 4 view, 3 remove; the first row is not the last.
		int initech = texts(rows, R.id.item_entity_name).indexOf("Initech Software");
		// The account that was already linked is the first row, so editing and removing it acts on
		// a row other than the last.
		assertEquals(0, initech);
		contact.onContextItemSelected(contextMenu(contact, rows, initech).findItem(5));
		saveNote(contact, "Board member");
		waitFor(() -> texts(rows, R.id.item_relationship).contains("Board member"));
		contact.onContextItemSelected(contextMenu(contact, rows, umbrella).findItem(4));
		assertEquals("content://com.prilaria.crm.provider/accounts/4", shadowOf(contact).getNextStartedActivity().getDataString());
		// Removing the first row must leave the newly added link in place, as the next assertion
		// checks.
		contact.onContextItemSelected(contextMenu(contact, rows, initech).findItem(3));
		waitFor(() -> !texts(rows, R.id.item_entity_name).contains("Initech Software"));
		assertTrue(texts(rows, R.id.item_entity_name).contains("Umbrella Health"));
	}

	@Test
	public void searchesFromTheListsOpensAResultAndCreatesFromTheSearchText() throws Exception {
		Activity main = login();
		click(main, R.id.homescreen_accounts_button);
		AccountsListScreen accounts = startNext();
		// The action-bar item of a list opens the entity search for the list's type.
		click(accounts, R.id.actionbar_item);
		EntitySearchScreen search = startNext();
		AccountScreen globex = pick(search, "glo", "Globex Logistics");
		assertEquals("Globex Logistics", title(globex));
		View create = search.findViewById(R.id.entity_search_create_entity);
		// With only two letters the create option stays hidden; typing the full new name shows it.
		type(search, R.id.entity_search_field, "ab");
		assertEquals(View.GONE, create.getVisibility());
		String name = "Pendant Publishing " + System.nanoTime();
		type(search, R.id.entity_search_field, name);
		assertEquals(View.VISIBLE, create.getVisibility());
		// Creating from the search starts an editor for a result, with the search text already in
		// the name field.
		click(search, R.id.create_from_search_button_layout_root);
		AccountEditScreen newAccount = startForResult(search);
		assertEquals(name, ((TextView) newAccount.findViewById(R.id.name_field)).getText().toString());
		click(newAccount, R.id.edit_button_bar_done_edit_button);
		waitFor(newAccount::isFinishing);
		// The editor's result intent carries the new account's URI, whose provider row is read
		// back.
		assertEquals(name, name(shadowOf(newAccount).getResultIntent(), Account::new));

		click(main, R.id.homescreen_contacts_button);
		ContactsListScreen contacts = startNext();
		click(contacts, R.id.actionbar_item);
		EntitySearchScreen contactSearch = startNext();
		ContactScreen wendy = pick(contactSearch, "wendy", "Wendy Carter");
		assertEquals("Wendy Carter", title(wendy));
		type(contactSearch, R.id.entity_search_field, "Jackie Chiles" + System.nanoTime());
		click(contactSearch, R.id.create_from_search_button_layout_root);
		ContactEditScreen newContact = startForResult(contactSearch);
		String contactName = ((TextView) newContact.findViewById(R.id.name_field)).getText().toString();
		assertTrue(contactName.startsWith("Jackie Chiles"));
		click(newContact, R.id.edit_button_bar_done_edit_button);
		waitFor(newContact::isFinishing);
		// Handing the editor's result to the search makes the search finish, and its own result
		// carries the new contact's URI.
		returnResult(contactSearch, newContact);
		assertTrue(contactSearch.isFinishing());
		assertEquals(contactName, name(shadowOf(contactSearch).getResultIntent(), Contact::new));
	}

	@Test
	public void editorSavesOnlyChangesAndStaysOpenWhenTheServiceRefuses() throws Exception {
		Activity main = login();
		click(main, R.id.homescreen_accounts_button);
		AccountsListScreen list = startNext();
		shadowOf(list).clickMenuItem(R.id.new_account_menu_item);
		AccountEditScreen create = startForResult(list);
		// Only an e-mail and no name: the save is refused with a toast and the editor stays open.
		addRow(groups(create).get(1)).get(0).setText("info@nameless.example");
		click(create, R.id.edit_button_bar_done_edit_button);
		waitFor(() -> context().getString(R.string.global_save_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(create.isFinishing());
		String name = "Kenny Rogers Roasters " + System.nanoTime();
		type(create, R.id.name_field, name);
		click(create, R.id.edit_button_bar_done_edit_button);
		waitFor(create::isFinishing);
		returnResult(list, create);
		AccountScreen account = startNext();

		shadowOf(account).clickMenuItem(R.id.edit_account_menu_item);
		AccountEditScreen unchanged = startNext();
		// Leaving an editor that has no changes finishes it with RESULT_CANCELED, so nothing is
		// saved.
		unchanged.onBackPressed();
		assertTrue(unchanged.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

		shadowOf(account).clickMenuItem(R.id.edit_account_menu_item);
		AccountEditScreen cancelled = startNext();
		type(cancelled, R.id.name_field, "Not saved");
		// Cancel drops the typed name; the provider row still holds the name saved earlier.
		click(cancelled, R.id.edit_button_bar_cancel_edit_button);
		assertTrue(cancelled.isFinishing());
		assertEquals(name, name(account.getIntent(), Account::new));
	}

	@Test
	public void staleEditIsRefusedAndTheAccountReloaded() throws Exception {
		login();
		String name = "0 Stale " + System.nanoTime();
		ContentValues values = new ContentValues();
		// The blob stores a state name longer than the editor accepts and a number without a
		// country code.
		values.put("blob", "{\"name\": \"" + name + "\", \"address\": {\"office\": {\"state\": \"Illinois\"}},"
				+ " \"phone\": {\"phone\": {\"number\": \"5550123\"}}}");
		// The last path segment of the inserted URI is the id used in the API call below.
		int id = Integer.parseInt(context().getContentResolver().insert(NutshellContentContract.Accounts.CONTENT_URI, values).getLastPathSegment());
		AccountScreen account = openAccount(name);
		// A stored number is shown as it is, without the +1 prefix that typed numbers get.
		assertEquals("5550123", texts((ListView) account.findViewById(R.id.account_info_list), R.id.item_text).get(0)); // no country code
		shadowOf(account).clickMenuItem(R.id.edit_account_menu_item);
		AccountEditScreen edit = startNext();
		List<EditText> address = new ArrayList<EditText>();
		// collect gathers the address fields in layout order; index 4 holds the state.
		collect(groups(edit).get(3), address);
		assertEquals("Illinois", address.get(4).getText().toString()); // a stored state longer than typing allows
		// Someone else renames it meanwhile.
		String renamed = name + " renamed";
		// Renaming through the API client leaves the open editor holding an old copy of the
		// account.
		new APIClient().request("editAccount", Map.of("accountId", id, "account", Map.of("name", renamed)));
		addRow(groups(edit).get(0)).get(0).setText("http://stale.example");
		click(edit, R.id.edit_button_bar_done_edit_button);
		// The save is refused with a toast and the editor stays open, while the account screen
		// reloads and the provider row takes the new name.
		waitFor(() -> context().getString(R.string.global_save_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
		waitFor(() -> renamed.equals(name(account.getIntent(), Account::new)));
	}

	/** Home, the contacts list, the named contact. */
	static ContactScreen openContact(String name) throws Exception {
		Activity main = login();
		click(main, R.id.homescreen_contacts_button);
		ContactsListScreen list = startNext();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// Waits for the first page before pageTo reads names.
		waitFor(() -> rows.getAdapter().getCount() > 1);
		int position = pageTo(rows, R.id.item_name, name);
		List<String> names = texts(rows, R.id.item_name);
		List<String> sorted = new ArrayList<String>(names);
		Collections.sort(sorted);
		// The check covers every page loaded so far, not only the first.
		assertEquals(sorted, names);
		clickRow(rows, position);
		return startNext();
	}

	/** Searches with the text and opens the named result. */
	static <T extends Activity> T pick(EntitySearchScreen search, String text, String name) throws Exception {
		type(search, R.id.entity_search_field, text);
		ListView results = search.getListView();
		waitFor(() -> results.getAdapter().getCount() > 0);
		int position = -1;
		// The loop does not stop at a match, so the last matching row wins; with no match the
		// position stays -1 and clickRow fails.
		for (int i = 0; i < results.getAdapter().getCount(); i++) {
			Cursor row = (Cursor) results.getAdapter().getItem(i);
			if (name.equals(row.getString(row.getColumnIndex("name")))) {
				position = i;
			}
		}
		clickRow(results, position);
		return startForResult(search);
	}

	/** Types the note into the relationship dialog and confirms it. */
	static void saveNote(Activity screen, String note) throws Exception {
		// The most recent dialog must be the showing relationship dialog, since the note field is
		// looked up inside it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof RelationshipDialog && dialog.isShowing());
		((EditText) dialog.findViewById(R.id.relationship_dialog_note_field)).setText(note);
		dialog.findViewById(R.id.relationship_dialog_done_button).performClick();
		// Idles the main looper so the work posted by the done button runs before the caller
		// checks the list.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The name in the provider's row for the intent's URI. */
	static String name(Intent intent, Function<Cursor, BaseModel> model) {
		// Queries the provider at the intent's data URI and builds the model from the first row;
		// try-with-resources closes the cursor even when the assertion fails.
		try (Cursor cursor = context().getContentResolver().query(intent.getData(), null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			return model.apply(cursor).getName();
		}
	}

	/** An account made through the provider, as another screen would. */
	static Uri insertAccount(String name) {
		ContentValues account = new ContentValues();
		// The stored blob holds only the name, which is written into the JSON text without
		// escaping.
		account.put("blob", "{\"name\": \"" + name + "\"}");
		Uri uri = context().getContentResolver().insert(NutshellContentContract.Accounts.CONTENT_URI, account);
		assertNotNull(uri);
		return uri;
	}

	/** Starts the screen that the activity asked a result of. */
	static <T extends Activity> T startForResult(Activity from) throws Exception {
		// Peeking leaves the request queued, so returnResult can still take it and read its
		// request code.
		assertNotNull(shadowOf(from).peekNextStartedActivityForResult());
		return startNext();
	}

	/** Hands the finished screen's result back to the screen that started it. */
	static void returnResult(Activity to, Activity finished) {
		// Takes the queued request, so each startForResult is matched by exactly one returnResult
		// for the same screen.
		int request = shadowOf(to).getNextStartedActivityForResult().requestCode;
		// Calls the protected onActivityResult by reflection, with the finished screen's result
		// code and intent, as the platform would.
		ReflectionHelpers.callInstanceMethod(Activity.class, to, "onActivityResult", ClassParameter.from(int.class, request),
				ClassParameter.from(int.class, shadowOf(finished).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()));
		// Idles the main looper so whatever the result starts or shows is in place on return.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The editor groups of an edit screen, in screen order. */
	static List<EditorGroup> groups(Activity edit) {
		// Takes only direct children that are EditorGroup, in child order, so the indexes used by
		// the tests follow the screen's order.
		ViewGroup content = (ViewGroup) edit.findViewById(R.id.editable_content);
		List<EditorGroup> groups = new ArrayList<EditorGroup>();
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof EditorGroup) {
				groups.add((EditorGroup) content.getChildAt(i));
			}
		}
		return groups;
	}

	/** Adds a row to an editor group; returns its fields. */
	static List<EditText> addRow(EditorGroup group) {
		// The add button appends a new editor as the last child, and its fields are collected from
		// there.
		group.findViewById(R.id.editor_group_add_button).performClick();
		ViewGroup editors = (ViewGroup) group.findViewById(R.id.editor_group_editors);
		List<EditText> fields = new ArrayList<EditText>();
		collect(editors.getChildAt(editors.getChildCount() - 1), fields);
		return fields;
	}

	/**
	 * Depth-first in child order, so field indexes follow the layout; views that are neither
	 * EditText nor ViewGroup are skipped.
	 */
	static void collect(View view, List<EditText> fields) {
		if (view instanceof EditText) {
			fields.add((EditText) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), fields);
			}
		}
	}

	/** Home, the accounts list, the named account. */
	static AccountScreen openAccount(String name) throws Exception {
		Activity main = login();
		click(main, R.id.homescreen_accounts_button);
		AccountsListScreen list = startNext();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// Waits for the first page so that pageTo starts from loaded rows.
		waitFor(() -> rows.getAdapter().getCount() > 1);
		clickRow(rows, pageTo(rows, R.id.account_list_item_name, name));
		return startNext();
	}

	/** Moves the selection to the last row until a page holds the named row; its position. */
	static int pageTo(ListView rows, int id, String name) throws Exception {
		List<String> names = texts(rows, id);
		// Every pass has to wait for the list to grow, so a name never loaded keeps paging until
		// waitFor stops it.
		while (!names.contains(name)) {
			int loaded = names.size();
			rows.getOnItemSelectedListener().onItemSelected(rows, null, loaded - 1, 0);
			waitFor(() -> texts(rows, id).size() > loaded);
			names = texts(rows, id);
		}
		// The index counts enabled rows only, just as texts does.
		return names.indexOf(name);
	}

	/** Clicks a data row as the list would, with the row view its adapter makes. */
	static void clickRow(ListView list, int position) {
		// Rejects the -1 that indexOf or indexStarting returns for a missing row.
		assertTrue("no such row", position >= 0);
		// Builds a fresh row view from the adapter, so rows that are not laid out on screen can
		// still be clicked.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The context menu the screen builds for a long press on a list row. */
	static ContextMenuBuilder contextMenu(Activity screen, ListView list, int position) {
		// Builds the menu a long press would build, with menu info that carries the row's position
		// and id, so onContextItemSelected can find the row.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		View row = list.getAdapter().getView(position, null, list);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position,
				list.getAdapter().getItemId(position));
		menu.setCurrentMenuInfo(info);
		screen.onCreateContextMenu(menu, list, info);
		return menu;
	}

	/** The text of one view in each data row of a list. */
	static List<String> texts(ListView list, int id) {
		ListAdapter adapter = list.getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Disabled rows are skipped, so an extra non-data item does not end up in the list.
			if (adapter.isEnabled(i)) {
				View row = adapter.getView(i, null, list);
				TextView text = (TextView) row.findViewById(id);
				// A row that lacks the view gives null, so positions stay aligned with the rows
				// read.
				texts.add(text == null ? null : text.getText().toString());
			}
		}
		return texts;
	}

	/**
	 * Returns the first entry that starts with the text, skipping nulls, or -1 when none does.
	 */
	static int indexStarting(List<String> texts, String start) {
		for (int i = 0; i < texts.size(); i++) {
			if (texts.get(i) != null && texts.get(i).startsWith(start)) {
				return i;
			}
		}
		return -1;
	}

	static String title(Activity screen) {
		return ((TextView) screen.findViewById(R.id.actionbar_title)).getText().toString();
	}
}

package com.prilaria.crm;

import static com.prilaria.crm.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaria.crm.list.PaginatedListAdapter;
import com.prilaria.crm.screens.EntitySearchScreen;
import com.prilaria.crm.screens.LeadScreen;
import com.prilaria.crm.screens.LeadsListScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		waitFor(() -> rowNames(list).contains("Acme rollout"));
		assertFalse(rowNames(list).contains("Globex pilot"));
		click(list, R.id.leads_list_filter_my_team);
		waitFor(() -> rowNames(list).contains("Globex pilot"));
		assertFalse(rowNames(list).contains("Acme add-on"));
		click(list, R.id.leads_list_filter_all_leads);
		waitFor(() -> rowNames(list).contains("Acme add-on"));
		assertFalse("closed leads are not listed", rowNames(list).contains("Initech renewal"));

		clickRow(list, rowNames(list).indexOf("Globex pilot"));
		LeadScreen lead = startNext();
		assertEquals("Globex pilot", text(lead, R.id.actionbar_title));

		click(list, R.id.actionbar_item);
		final EntitySearchScreen search = startNext();
		type(search, R.id.entity_search_field, "initech");
		waitFor(() -> search.getListAdapter().getCount() > 0);
		ListView results = search.getListView();
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, results.getAdapter().getItemId(0));
		lead = startNext();
		assertEquals("Initech renewal", text(lead, R.id.actionbar_title));
	}

	// ------------------------------------------------------------------ helpers

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The names in a paged list's loaded rows, in order. */
	private static List<String> rowNames(Activity activity) {
		PaginatedListAdapter adapter = (PaginatedListAdapter) ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getDataCount(); i++) {
			Cursor row = (Cursor) adapter.getItem(i);
			names.add(row.getString(row.getColumnIndex("name")));
		}
		return names;
	}

	private static void clickRow(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}
}

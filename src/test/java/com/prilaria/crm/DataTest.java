/*
 * Tests below the screens. The first runs a search and a save against a service address where
 * nothing listens; the second checks model accessors and the JSON-RPC response handler on a
 * hand-built HTTP response. The service is started before each test, and each test logs in first
 * so a session and cache exist.
 */
package com.prilaria.crm;

import static com.prilaria.crm.AppDriver.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.prilaria.crm.api.APIClient;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.models.Contact;
import com.prilaria.crm.models.Lead;
import com.prilaria.crm.screens.ActivityEditScreen;
import com.prilaria.http.jsonrpc.JSONRPCResponseHandler;

import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The cache, the models and the JSON-RPC layer the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

	@Before
	public void service() throws Exception {
		startService();
	}

	@Test
	public void withoutTheServiceASearchFindsNothingAndASaveFails() throws Exception {
		login();
		// The default service URI is static and shared by every later test, so it is saved here
		// and restored in finally even when an assertion fails.
		String service = APIClient.getDefaultServiceURI();
		APIClient.setDefaultServiceURI("https://localhost:1/api/v1/iphone"); // nothing listens there
		try {
			// nanoTime makes the search text new on every run, so no cached result can answer it.
			// With the service unreachable, the provider still returns a cursor, and it holds no
			// rows.
			Uri search = NutshellContentContract.Search.CONTENT_URI.buildUpon()
					.appendQueryParameter("forContentType", "vnd.android.cursor.dir/com.prilaria.crm.provider.account")
					.appendQueryParameter("string", "offline " + System.nanoTime()).build();
			try (Cursor results = context().getContentResolver().query(search, new String[] { "_id", "name" }, null, null, null)) {
				assertEquals(0, results.getCount());
			}

			// The activity types never came, so no type is selected when it is saved.
			ActivityEditScreen edit = start(new Intent(Intent.ACTION_INSERT, NutshellContentContract.Activities.CONTENT_URI));
			type(edit, R.id.activity_name_field, "Offline plan");
			click(edit, R.id.edit_button_bar_done_edit_button);
			// The failed save shows up only as a toast; waitFor idles the looper until the latest
			// toast's text equals the save-failed string.
			waitFor(() -> context().getString(R.string.global_save_failed).equals(ShadowToast.getTextOfLatestToast()));
			// A failed save leaves the edit screen open.
			assertFalse(edit.isFinishing());
		} finally {
			APIClient.setDefaultServiceURI(service);
		}
	}

	@Test
	public void modelsKeepWhatTheyAreGiven() throws Exception {
		login();
		// Relies on contact 1 already being in the provider after login; the setter is checked
		// only through the getter of the same object.
		try (Cursor row = context().getContentResolver().query(Uri.parse("content://com.prilaria.crm.provider/contacts/1"), null, null, null, null)) {
			row.moveToFirst();
			Contact contact = new Contact(row);
			contact.setName("Wendy Carter-Ruiz");
			assertEquals("Wendy Carter-Ruiz", contact.getName());
		}
		// A lead JSON with no status gives null from getStatusStringId rather than a resource id.
		assertNull(new Lead(new JSONObject("{\"name\":\"No status\"}")).getStatusStringId());

		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "OK");
		// The response is HTTP 200 but carries a non-null error field. The handler, built with
		// null first two arguments, reports failure and passes the error text through as the
		// message.
		response.setEntity(new StringEntity("{\"id\":\"1\",\"result\":null,\"error\":\"Service busy\"}"));
		JSONRPCResponseHandler.Result result = new JSONRPCResponseHandler(null, null, context()).handleResponse(response);
		assertFalse(result.isSuccessful());
		assertEquals("Service busy", result.getMessage());
	}
}

/*
 * Test helpers that drive the app through the same intents it sends, so each screen is reached the
 * way a user would reach it. A service process is started once for the JVM. Activities are
 * resolved through the manifest's intent filters, built with Robolectric, and run until the main
 * looper is idle, so that posted work finishes before the next step. login chains startService,
 * launch and the login form. startNext only works right after the app has started an activity.
 * setCached and cachedRows read and write the cache's SQLite tables directly, bypassing the app's
 * provider.
 */
package com.prilaria.crm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.prilaria.crm.content.NutshellDatabaseOpenHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as a person would: starts screens from the intents the app sends, resolved
 * through the manifest, against the stand-in service in its own process.
 */
public final class AppDriver {

	public static final String USERNAME = "alice@example.com";
	public static final String PASSWORD = "secret";

	/**
	 * Set only when this JVM started the process itself; it stays null when something already
	 * listened on port 443, so only a process started here gets the shutdown hook.
	 */
	private static Process sServer;

	private AppDriver() {
	}

	/** Starts the stand-in service once for the test JVM. */
	public static synchronized void startService() throws Exception {
		if (sServer != null) {
			return;
		}
		// A successful connect within 500 ms means a service is already listening, so nothing is
		// started. A refused or timed-out connect falls through to start one.
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
			return;
		} catch (IOException notRunning) {
			// started below
		}
		// Its output goes to a file, so that no pipe can fill and stall it.
		sServer = new ProcessBuilder(System.getProperty("standin.command").split(" "))
				.redirectErrorStream(true).redirectOutput(new File("target/standin.log")).start();
		// Nothing else stops the child process, so the hook destroys it when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroy));
		// Makes up to 101 connect attempts, sleeping 200 ms after each failure. It rethrows the
		// last connect error once attempt 100 fails or as soon as the child has exited, so a
		// process that dies at startup fails fast instead of after the full wait.
		for (int tries = 0;; tries++) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
				return;
			} catch (IOException notYet) {
				if (tries == 100 || !sServer.isAlive()) {
					throw notYet;
				}
				Thread.sleep(200);
			}
		}
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 20 s of wall-clock time. The condition is always checked once more after
		// each idle, so a condition that becomes true late still passes before fail is reached.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Robolectric's main looper only runs posted callbacks when idled, so this step
			// delivers results that background threads posted before the condition reads them.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Builds and shows the activity that the manifest resolves for the intent. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		// The copy gets the MIME type the content resolver reports for its data URI, so filters
		// that match on type can resolve it. The activity is still built with the caller's
		// original intent.
		Intent resolved = new Intent(intent);
		resolved.setDataAndType(intent.getData(), intent.resolveType(context().getContentResolver()));
		ResolveInfo info = context().getPackageManager().resolveActivity(resolved, 0);
		assertNotNull("no screen for " + intent, info);
		// The cast is unchecked, so asking for the wrong screen type only fails where the result
		// is assigned or used.
		Class<T> screen = (Class<T>) Class.forName(info.activityInfo.name);
		// setup() takes the activity through create, start, resume and visible; the idle that
		// follows runs whatever those callbacks posted.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** The next activity intent the app started, started in turn. */
	public static <T extends Activity> T startNext() throws Exception {
		// getNextStartedActivity removes the intent it returns, so each started intent is taken
		// once; calling again without a new start trips the assertion.
		Intent next = shadowOf((android.app.Application) context()).getNextStartedActivity();
		assertNotNull("nothing was started", next);
		return start(next);
	}

	public static <T extends Activity> T launch() throws Exception {
		// Starts the intent the package manager gives for the app's launcher entry.
		return start(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
	}

	/** Logs in through the launcher's login form; returns the screen showing home. */
	public static Activity login() throws Exception {
		startService();
		final Activity main = launch();
		// The login button is found only while the launcher shows the login form. When it is
		// absent, the form is skipped and the screen is returned as it is.
		if (main.findViewById(R.id.login_button) != null) {
			type(main, R.id.login_username, USERNAME);
			type(main, R.id.login_password, PASSWORD);
			main.findViewById(R.id.login_button).performClick();
			// Login is done when the home screen's leads button appears in the same activity,
			// after the background login call has finished.
			waitFor(() -> main.findViewById(R.id.homescreen_leads_button) != null);
		}
		return main;
	}

	/**
	 * Sets the text in one step without typing key events, and does not idle the looper; callers
	 * that depend on a reaction to the text wait with waitFor.
	 */
	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
		// Runs whatever the click posted to the main thread before the caller looks at the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets (or, with null, drops) one field of a cached row's JSON, as a sync bringing it would. */
	public static void setCached(String table, long id, String key, Object value) throws Exception {
		// Writes straight to the table with no change notification, so screens already showing the
		// row do not refresh. The row must exist, since moveToFirst's result is not checked before
		// reading column 0.
		SQLiteDatabase db = new NutshellDatabaseOpenHelper(context()).getWritableDatabase();
		try (Cursor c = db.rawQuery("SELECT blob FROM " + table + " WHERE _id = ?", new String[] { "" + id })) {
			c.moveToFirst();
			// JSONObject.put with a null value removes the key, which is how passing null drops
			// the field.
			JSONObject json = new JSONObject(c.getString(0)).put(key, value);
			db.execSQL("UPDATE " + table + " SET blob = ? WHERE _id = ?", new Object[] { json.toString(), id });
		}
	}

	/** Rows in one of the cache's tables. */
	public static int cachedRows(String table) {
		// Opens its own helper on the app's database and counts every row of the given table.
		SQLiteDatabase db = new NutshellDatabaseOpenHelper(context()).getReadableDatabase();
		try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}
}

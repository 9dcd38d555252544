/*
 * Robolectric tests that drive the app's screens on the JVM through the shared static helpers,
 * with startService run before each one. Each test launches or logs in, then acts on views, menus,
 * sensors and gestures. Together they check the login form and its stored session, the
 * shake-to-demo login, logout emptying the cached accounts, the return to the form when the
 * service refuses a request, the targets of the home buttons and the About screen's actions.
 * Results that arrive asynchronously are awaited with waitFor rather than read at once.
 */
package com.prilaria.crm;

import static com.prilaria.crm.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.prilaria.crm.authentication.AuthenticationManager;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.screens.AboutScreen;
import com.prilaria.crm.screens.LicensesScreen;
import com.prilaria.crm.screens.MainScreen;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * JUnit runs this before every test method, so no test opens a screen before startService has
	 * run.
	 */
	@Before
	public void service() throws Exception {
		startService();
	}

	@Test
	public void logsInThroughTheFormAndStaysLoggedIn() throws Exception {
		final Activity main = launch();
		View button = main.findViewById(R.id.login_button);
		// A username of only spaces counts as empty: the button stays disabled even with the right
		// password.
		type(main, R.id.login_username, "  ");
		type(main, R.id.login_password, PASSWORD);
		assertFalse(button.isEnabled());
		type(main, R.id.login_username, USERNAME);
		// With both fields filled, the button is enabled even though the password is wrong; the
		// refusal shows up only after the click.
		type(main, R.id.login_password, "wrong");
		assertTrue(button.isEnabled());
		button.performClick();
		final TextView message = (TextView) main.findViewById(R.id.login_message_text_view);
		// The reply arrives asynchronously, so the test polls until the message view has text.
		waitFor(() -> message.getText().length() > 0);
		assertEquals("Invalid username or password", message.getText().toString());

		type(main, R.id.login_password, PASSWORD);
		button.performClick();
		// A successful login shows in the same activity, when the home screen's leads button
		// appears.
		waitFor(() -> main.findViewById(R.id.homescreen_leads_button) != null);

		// A new start reads the stored session.
		AuthenticationManager restarted = new AuthenticationManager((NutshellApplication) context(),
				PreferenceManager.getDefaultSharedPreferences(context()));
		assertEquals(USERNAME, restarted.getLoggedInUsername());
		assertNotNull(restarted.getLoggedInUserId());
		// A fresh launch goes straight to the home screen, with no form.
		assertNotNull(launch().findViewById(R.id.homescreen_leads_button));
	}

	@Test
	public void shakeLogsInWithTheDemoAccount() throws Exception {
		// The shadow sensor manager offers only the sensors added to it, so the accelerometer is
		// added before any screen registers a listener.
		SensorManager sensors = (SensorManager) context().getSystemService(Application.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(accelerometer);
		ActivityController<MainScreen> closed = Robolectric.buildActivity(MainScreen.class).setup();
		assertEquals(1, shadowSensors.getListeners().size());
		closed.destroy();
		assertTrue(shadowSensors.getListeners().isEmpty()); // a destroyed form stops listening
		final Activity main = launch();
		// The reading's magnitude is √(30² + 9.8² + 5²) ≈ 31.95 m/s², about 3.26 g, far above the
		// roughly 1 g of a device at rest, so this one event is enough to count as a shake.
		shadowSensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 30f, 9.8f, 5f }).build());
		waitFor(() -> main.findViewById(R.id.homescreen_leads_button) != null);
		assertEquals(context().getString(R.string.demo_username),
				((NutshellApplication) context()).getAuthenticator().getLoggedInUsername());
	}

	@Test
	public void logoutClearsTheCacheAndShowsTheForm() throws Exception {
		final Activity main = login();
		// The query fills the local accounts cache; the cursor is closed at once because only the
		// cached row count matters.
		context().getContentResolver().query(NutshellContentContract.Accounts.CONTENT_URI, null, null, null, null).close();
		assertTrue(cachedRows("accounts") > 0);
		shadowOf(main).clickMenuItem(R.id.logout_menu_item);
		// Logout clears the cache asynchronously, so the test waits until no accounts rows remain.
		waitFor(() -> cachedRows("accounts") == 0);
		assertNotNull(main.findViewById(R.id.login_button));
		assertFalse(((NutshellApplication) context()).getAuthenticator().isAuthenticated());
	}

	@Test
	public void serviceRefusalAsksForLoginAgain() throws Exception {
		login();
		launch(); // a start with the stored session shows home at once
		// From here on, requests carry an expired token, so the next query is expected to be
		// refused.
		com.prilaria.crm.api.APIClient.setDefaultHeader("Authorization", "token expired");
		context().getContentResolver().query(NutshellContentContract.Accounts.CONTENT_URI, null, null, null, null);
		// The refusal starts MainScreen anew with the stored session cleared, which the next two
		// assertions check.
		final Activity relogin = startNext();
		assertTrue(relogin instanceof MainScreen);
		assertFalse(((NutshellApplication) context()).getAuthenticator().isAuthenticated());
		type(relogin, R.id.login_username, USERNAME);
		type(relogin, R.id.login_password, "wrong");
		click(relogin, R.id.login_button);
		final TextView message = (TextView) relogin.findViewById(R.id.login_message_text_view);
		waitFor(() -> message.getText().length() > 0);
		type(relogin, R.id.login_password, PASSWORD);
		click(relogin, R.id.login_button);
		// After a good login this screen finishes instead of showing home, so isFinishing becoming
		// true proves the login succeeded.
		waitFor(relogin::isFinishing);
	}

	@Test
	public void homeButtonsOpenTheFourLists() throws Exception {
		Activity main = login();
		// These are parallel arrays: button i should open the screen named at index i.
		String[] screens = { "LeadsListScreen", "ActivitiesListScreen", "AccountsListScreen", "ContactsListScreen" };
		int[] buttons = { R.id.homescreen_leads_button, R.id.homescreen_activities_button,
				R.id.homescreen_accounts_button, R.id.homescreen_contacts_button };
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			Intent sent = shadowOf(main).getNextStartedActivity();
			// The intent holds only a content URI. Setting the MIME type that the resolver gives
			// for it lets resolveActivity match filters declared by type. setDataAndType is needed
			// because setType alone would clear the data.
			sent.setDataAndType(sent.getData(), sent.resolveType(main.getContentResolver()));
			assertEquals("com.prilaria.crm.screens." + screens[i],
					main.getPackageManager().resolveActivity(sent, 0).activityInfo.name);
		}
	}

	@Test
	public void aboutScreenOffersItsActions() throws Exception {
		Activity main = login();
		shadowOf(main).clickMenuItem(R.id.about_menu_item);
		final AboutScreen about = startNext();
		assertEquals(context().getString(R.string.about_screen_version) + " 1.0",
				((TextView) about.findViewById(R.id.version_text)).getText().toString());

		click(about, R.id.email_button);
		Intent email = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(context().getString(R.string.support_email_address), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(about, R.id.call_button);
		assertEquals("tel:" + context().getString(R.string.support_phone_number),
				shadowOf(about).getNextStartedActivity().getDataString());
		click(about, R.id.review_button);
		assertEquals("market://details?id=com.prilaria.crm", shadowOf(about).getNextStartedActivity().getDataString());
		click(about, R.id.licenses_button);
		LicensesScreen licenses = startNext();
		// The licenses screen's content view holds a WebView as its first child, and Robolectric
		// records the last URL that view loaded.
		WebView page = (WebView) ((ViewGroup) licenses.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/licenses.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(new String(licenses.getAssets().open("licenses.html").readAllBytes()).contains("Apache"));

		// This refills the accounts cache, so that clearing it from the developer menu can be
		// seen.
		context().getContentResolver().query(NutshellContentContract.Accounts.CONTENT_URI, null, null, null, null).close();
		View logo = about.findViewById(R.id.about_logo);
		assertTrue(logo.isLongClickable());
		// Instead of a long click, the test builds the context menu itself and calls the screen's
		// menu handlers directly.
		ContextMenuBuilder menu = new ContextMenuBuilder(about);
		about.onCreateContextMenu(menu, logo, null);
		about.onContextItemSelected(menu.findItem(R.id.dev_menu_clear_cache));
		waitFor(() -> cachedRows("accounts") == 0);

		// The gesture overlay is the first child of the content view; swipe(50, 400) gives a
		// left-to-right stroke, which should start MainScreen.
		about.onGesturePerformed((GestureOverlayView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0),
				swipe(50, 400));
		assertEquals(MainScreen.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}

	/** A left-to-right stroke. */
	static Gesture swipe(float from, float to) {
		// The loop makes eleven points for i = 0..10. x moves from `from` to `to` in tenths, so
		// swipe(50, 400) gives 50, 85, 120, …, 400; y drifts from 300 to 310, and timestamps run
		// from 0 to 100 ms.
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		for (int i = 0; i <= 10; i++) {
			points.add(new GesturePoint(from + (to - from) * i / 10, 300 + i, i * 10));
		}
		Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(points));
		return gesture;
	}
}

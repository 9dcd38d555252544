/*
 * Starts the service if needed, launches the manifest's launcher screen, and prints its class name
 * and then every shown text view in its window, depth first in child order. A text view with no
 * text prints its hint in brackets instead.
 */
package com.prilaria.crm;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part: starts the manifest's LAUNCHER activity, with the manifest's application, and
 * prints the texts its screen shows. Run with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		AppDriver.startService();
		Activity screen = AppDriver.launch();
		System.out.println(screen.getClass().getName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// isShown is true only when the view and all its ancestors are visible, so hidden branches
		// print nothing, though their children are still walked.
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": "
					+ (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

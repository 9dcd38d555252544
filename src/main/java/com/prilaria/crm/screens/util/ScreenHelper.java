/*
 * Holds static helpers the screens call, with no state of their own.
 */
package com.prilaria.crm.screens.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers shared by the screens.
 */
public class ScreenHelper {

	/**
	 * Hides the soft keyboard from the view that has the focus, if any.
	 */
	public static void dismissSoftKeyboard(Activity activity) {
		View focused = activity.getCurrentFocus();
		// With nothing focused there is no window token to hide against, so the call does nothing.
		if (focused != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}
}

/*
 * A LinearLayout that inflates a shared screen frame into itself and sets the action bar's home
 * action to open the main screen. Both constructors run initialize, and getActionBar hands back
 * that bar so screens can add their own actions.
 */
package com.prilaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.markupartist.android.widget.ActionBar;
import com.prilaria.crm.R;
import com.prilaria.crm.screens.MainScreen;

public class NutshellScreenLayout extends LinearLayout {

	private ActionBar mActionBar;

	public NutshellScreenLayout(Context ctxt) {
		super(ctxt);
		initialize();
	}

	public NutshellScreenLayout(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		initialize();
	}

	private void initialize() {
		final Context ctxt = getContext();
		final LayoutInflater li = (LayoutInflater) ctxt.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// With a null parent, layout_ attributes on the inflated root are ignored, and addView
		// gives it default parameters.
		View root = li.inflate(R.layout.nutshell_screen_layout, null);
		addView(root);

		// The lookup must follow addView because the bar exists only in the inflated tree.
		final ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(new ActionBar.HomeIntentAction(ctxt, MainScreen.createIntent(ctxt),
				R.drawable.home_screen));
		mActionBar = actionBar;
	}

	public ActionBar getActionBar() {
		return mActionBar;
	}

}

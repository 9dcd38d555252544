/*
 * Shows the app's about page: a version label, support email and call buttons, a store review link
 * and a licenses screen. The layout is wrapped in a gesture overlay, so a recognized right swipe
 * returns to MainScreen. A long press on the logo opens a development context menu whose single
 * handled item empties the cached content.
 */
package com.prilaria.crm.screens;

import android.app.Activity;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaria.crm.NutshellApplication;
import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentContract;

import java.util.List;

/**
 * Basic "About" screen
 * 
 */
public class AboutScreen extends Activity implements
		GestureOverlayView.OnGesturePerformedListener {

	/**********************************************************************************************
	 *
	 * Class Members
	 *
	 *********************************************************************************************/
	
	private final View.OnClickListener emailButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// ACTION_SEND with a text/plain type lets the user pick any app that can send text;
			// EXTRA_EMAIL must be a String array even for one recipient.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ getString(R.string.support_email_address) });
			// The subject embeds the version name reported by the application object, so feedback
			// shows which build sent it, e.g. a version name of 1.2 appears as "(1.2)".
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Nutshell for Android (" + ((NutshellApplication)getApplication()).getVersionName() + ") Feedback");
			startActivity(emailIntent);
		}
	};
	
	private final View.OnClickListener callButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// ACTION_CALL places the call directly rather than opening the dialer, which on
			// Android needs the CALL_PHONE permission.
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getString(R.string.support_phone_number)));
			startActivity(callIntent);
		}
	};
	
	private final View.OnClickListener reviewButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The market scheme opens the store app's listing for this package id.
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.prilaria.crm"));
			startActivity(marketIntent);
		}
	};
	
	private final View.OnClickListener licensesButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent licensesIntent = new Intent(AboutScreen.this, LicensesScreen.class);
			startActivity(licensesIntent);
		}
	};
	
	/**********************************************************************************************
	 *
	 * Public Instance Methods
	 *
	 *********************************************************************************************/
	
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // we need to allow the user to swipe back to the main screen
        GestureOverlayView gestureOverlayView = new GestureOverlayView(this);
        // The layout is inflated without a parent so it can be added as the overlay's only child;
        // the overlay, not the layout, becomes the content view, so it sees touches over the whole
        // screen.
        View rootView = getLayoutInflater().inflate(R.layout.about_screen, null);
        gestureOverlayView.addView(rootView);
        gestureOverlayView.addOnGesturePerformedListener(this);
        // A zero fade offset and an invisible gesture stop swipe strokes from being drawn over the
        // page.
        gestureOverlayView.setFadeOffset(0);
        gestureOverlayView.setGestureVisible(false);
        setContentView(gestureOverlayView);
        
        ScrollView sv = (ScrollView)findViewById(R.id.about_background);
        sv.setVerticalScrollBarEnabled(false);
        sv.setHorizontalScrollBarEnabled(false);
        
        // Must run after setContentView, since findViewById searches only the view set as content.
        setupVersionNumberText((TextView)findViewById(R.id.version_text));
        
        findViewById(R.id.email_button).setOnClickListener(emailButtonListener);
        findViewById(R.id.call_button).setOnClickListener(callButtonListener);
        findViewById(R.id.review_button).setOnClickListener(reviewButtonListener);
        findViewById(R.id.licenses_button).setOnClickListener(licensesButtonListener);
        
        // Registering the logo is what lets onCreateContextMenu receive it on a long press.
        registerForContextMenu(findViewById(R.id.about_logo));
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Only the logo gets a menu; any other registered view would get an empty one.
		switch(v.getId()) {
			case R.id.about_logo:
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.dev_menu, menu);
				menu.setHeaderTitle("Development");
				break;
		}
	}
    
    /* (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	boolean success = false;
    	
		switch(item.getItemId()) {
			case R.id.dev_menu_clear_cache:
			{
				// Passing no selection and no arguments asks the provider to delete every row
				// under the content URI.
				getContentResolver().delete(NutshellContentContract.CONTENT_URI, null, null);
				Toast.makeText(getApplicationContext(), "Cache Cleared", Toast.LENGTH_SHORT).show();
				// Returning true marks the item as consumed; any other id falls through to the
				// default Activity handling.
				success = true;
			}
				break;
			default: 
				success = super.onContextItemSelected(item);
		}
		
		return success;
	}
    
    /**********************************************************************************************
	 *
	 * Private Instance Methods
	 *
	 *********************************************************************************************/
	
	/**
	 * Shows the application's version name
	 * @param textView The text view to set with the version number
	 */
	private final void setupVersionNumberText(TextView textView) {

		// Joins the localized label and the version name with a single space.
		String versionString = getString(R.string.about_screen_version) + " " + ((NutshellApplication)getApplication()).getVersionName();
		textView.setText(versionString);
	}
	
	/* (non-Javadoc)
	 * @see android.gesture.GestureOverlayView.OnGesturePerformedListener#onGesturePerformed(android.gesture.GestureOverlayView, android.gesture.Gesture)
	 */
	@Override
	public void onGesturePerformed(final GestureOverlayView overlay, final Gesture gesture) {
		
		NutshellApplication application = (NutshellApplication)getApplication();
		
		// The gesture library comes from the application object, so every screen that uses it
		// shares one loaded set.
		List<Prediction> predictions = application.getGestureLibrary().recognize(gesture);
		
		if (predictions.size() > 0) {
			
			// Only the top-ranked prediction is considered, and only when its score exceeds 1.0,
			// so weak matches are ignored.
			Prediction prediction = predictions.get(0); 
			if (prediction.score > 1.0) {
				if (prediction.name.equals("Swipe Right")) {
					
					// switch back to the MainScreen, clearing the back stack
					Intent intent = new Intent(this, MainScreen.class);
					// With CLEAR_TOP, an existing MainScreen in the task is brought forward and
					// every activity above it, including this one, is finished.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
					startActivity(intent);
					// Must follow startActivity directly to replace the default transition with a
					// slide to the right.
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
			}
		}
	}
}

package com.prilaria.ui;

import android.net.Uri;
import android.view.View;

/**
 * CapsuleClickListener is a custom implementation of OnClickListener that holds the
 * Uri designating the relevant Capsule. This object is designed to be easily subclassed
 * and declared as an anonymous class to handle click events for specific Capsule components.
 */
public abstract class CapsuleClickListener implements View.OnClickListener {

	/** The {@link Uri} of the Capsule to be displayed. */
	private final Uri mUri;

	/**
	 * Construct a new {@link CapsuleClickListener} using the given {@link Uri} to start
	 * a particular Capsule.
	 * @param capsuleUri the {@link Uri} destination for the CapsuleClickListener
	 */
	public CapsuleClickListener(Uri capsuleUri) {
		// The Uri is stored without a null check, so a null passed here comes back unchanged from
		// getUri. Subclasses can reach it only through getUri.
		mUri = capsuleUri;
	}

	/**
	 * Signify a click on the Capsule entity to which this listener is bound.
	 * @param v the {@link View} that holds this {@link CapsuleClickListener}
	 */
	abstract public void onClick(View v);
	
	/**
	 * Return the {@link Uri} that designates the Capsule entity to which this
	 * {@link CapsuleClickListener} corresponds.
	 * @return the associated {@link Uri}
	 */
	public Uri getUri() {
		return mUri;
	}
}

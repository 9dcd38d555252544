package com.prilaria.ui;

import android.net.Uri;
import android.view.View;

/**
 * CapsuleRelationshipClickListener is a version of CapsuleClickListener adapted to store
 * information about the relationship of a target to a source Capsule. Such information
 * becomes useful in derivative Capsule instances that hold information such as Activities
 * for specific Contact instances.
 * 
 * This subclass of CapsuleClickListener also implements OnLongClickListener, leaving the
 * handling of long clicks to its subclasses.
 * 
 * This Class does not implement onClick; subclasses provide this functionality.
 */
public abstract class CapsuleRelationshipClickListener extends CapsuleClickListener implements View.OnLongClickListener {

	/** The {@link Uri} of the Capsule from which the target Capsule was accessed. */
	private final Uri mSourceUri;

	/** The {@link String} relationship of the target Capsule to the source Capsule. */
	private final String mRelationship;

	/**
	 * Intent extra fields: (source_entity, relationship, quantity, price)
	 */
	public static class IntentRelationshipFields {
		/**
		 * These are Intent extra keys. Whoever puts an extra and whoever reads it must use the
		 * same string, so change a value only together with every place that reads it.
		 */
		public static final String SOURCE_ENTITY	= "source_entity";
		public static final String RELATIONSHIP		= "relationship";
		public static final String QUANTITY			= "quantity";
		public static final String PRICE			= "price";
	}

	/**
	 * Construct a new {@link CapsuleRelationshipClickListener} using the provided {@link Uri}
	 * designating the target Capsule, the {@link Uri} designating the source Capsule, and the
	 * relationship between the target and source Capsules.
	 * @param targetUri the {@link Uri} designating the target Capsule
	 * @param sourceUri the {@link Uri} designating the source Capsule
	 * @param relationship a String descriptor of the relationship between the target and source
	 *        Capsules (e.g. &quot;Activity for #{sourceName}&quot;).
	 */
	public CapsuleRelationshipClickListener(Uri targetUri, Uri sourceUri, String relationship) {
		// The target Uri is held by CapsuleClickListener and is read back through getUri. Java
		// requires this call to come before the field assignments below.
		super(targetUri);
		// Neither the source Uri nor the relationship is checked for null; getSourceUri and
		// getRelationship return them exactly as given.
		mSourceUri = sourceUri;
		mRelationship = relationship;
	}

	/**
	 * Signifies a long click on the contained Capsule. Specific implementation is
	 * up to the subclass, whether or not it is a context menu.
	 * @param v the {@link View} that contains the target {@link CapsuleClickListener}
	 */
	@Override
	abstract public boolean onLongClick(View v);
	
	/**
	 * Return the {@link Uri} designating the source entity from which
	 * this {@link CapsuleRelationshipClickListener} was generated.
	 * @return the relevant {@link Uri}
	 */
	public Uri getSourceUri() {
		return mSourceUri;
	}

	/**
	 * Return the {@link String} corresponding to the relationship of this target
	 * {@link CapsuleClickListener} to the source Capsule from whence it came.
	 * @return a String representation of the relationship between source and target
	 */
	public String getRelationship() {
		return mRelationship;
	}
}

/*
 * Lays out child buttons in wrapped rows. onMeasure and onLayout walk the children in the same
 * order and wrap by the same test, so measuring predicts the rows that layout places. Capsules are
 * created, updated and removed through the id-keyed mCapsules map, which stays in step with the
 * child views only as long as capsules are added and removed through these methods.
 */
package com.prilaria.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.prilaria.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A group of capsule buttons laid out in rows, left to right, wrapping to a new row when the next
 * capsule does not fit. Each capsule is known by an id (see {@link CapsuleIdBuilder}), and an id
 * is only ever shown once.
 */
public class CapsuleGroup extends ViewGroup {

	/**
	 * The look of a capsule. The order matches the values of the defaultCapsuleType attribute.
	 */
	public enum CapsuleType {
		ACCOUNT(R.style.AccountCapsule, R.drawable.capsule_account_imageset),
		CONTACT(R.style.ContactCapsule, R.drawable.capsule_contact_imageset),
		PRODUCT(R.style.ProductCapsule, R.drawable.capsule_product_imageset),
		COMPETITOR(R.style.CompetitorCapsule, R.drawable.capsule_competitor_imageset),
		SOURCE(R.style.SourceCapsule, R.drawable.capsule_source_imageset),
		USER(R.style.Capsule, R.drawable.capsule_user_imageset);

		/**
		 * Style resource applied when the Button is built, and the background drawable set on it.
		 */
		private final int mStyle;
		private final int mBackground;

		private CapsuleType(int style, int background) {
			mStyle = style;
			mBackground = background;
		}
	}

	private final int mHorizontalSpacing;
	private final int mVerticalSpacing;
	private final CapsuleType mDefaultCapsuleType;

	/**
	 * Maps each capsule id to its button; this is how addCapsule finds an existing capsule to
	 * update.
	 */
	private final Map<String, Button> mCapsules = new HashMap<String, Button>();

	public CapsuleGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CapsuleGroup);
		mHorizontalSpacing = a.getDimensionPixelSize(R.styleable.CapsuleGroup_android_horizontalSpacing, 0);
		mVerticalSpacing = a.getDimensionPixelSize(R.styleable.CapsuleGroup_android_verticalSpacing, 0);
		// The attribute's integer picks the enum by position, defaulting to CONTACT.
		mDefaultCapsuleType = CapsuleType.values()[a.getInt(R.styleable.CapsuleGroup_defaultCapsuleType,
				CapsuleType.CONTACT.ordinal())];
		a.recycle();
	}

	public Button addCapsule(String name, String id, CapsuleClickListener listener) {
		return addCapsule(name, id, listener, mDefaultCapsuleType);
	}

	/**
	 * Adds a capsule showing name, or, when one with this id is already shown, returns that one
	 * with the new name and listener.
	 */
	public Button addCapsule(String name, String id, CapsuleClickListener listener, CapsuleType type) {
		Button capsule = mCapsules.get(id);
		// An existing capsule keeps the type it was made with; the type argument only matters on
		// creation.
		boolean isNew = (capsule == null);
		if (isNew) {
			capsule = new Button(getContext(), null, 0, type.mStyle);
			capsule.setBackgroundResource(type.mBackground);
		}
		capsule.setText(name);
		capsule.setOnClickListener(listener);
		if (listener instanceof View.OnLongClickListener) {
			capsule.setOnLongClickListener((View.OnLongClickListener) listener);
		}
		if (isNew) {
			mCapsules.put(id, capsule);
			// Appended last, so a new capsule ends the final row.
			addView(capsule);
			capsule.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.capsule_add));
		}
		return capsule;
	}

	public void removeCapsule(String id) {
		Button capsule = mCapsules.remove(id);
		if (capsule != null) {
			// Started before removeView, so the group keeps drawing the capsule until it has gone.
			capsule.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.capsule_remove));
			removeView(capsule);
		}
	}

	/** Removes every capsule whose id is not among ids. */
	public void retainCapsules(Set<String> ids) {
		// Iterates over a copy because removeCapsule takes entries out of the map during the loop.
		for (String id : new ArrayList<String>(mCapsules.keySet())) {
			if (!ids.contains(id)) {
				removeCapsule(id);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With an unbounded width everything stays on one row.
		int maxRowWidth = Integer.MAX_VALUE;
		int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		if (widthMode != MeasureSpec.UNSPECIFIED) {
			maxRowWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
			// Children are measured at most the row width, so a capsule is not given more than one
			// row.
			childWidthSpec = MeasureSpec.makeMeasureSpec(maxRowWidth, MeasureSpec.AT_MOST);
		}
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int rowWidth = 0;
		int rowHeight = 0;
		int widest = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			child.measure(childWidthSpec, childHeightSpec);
			int childWidth = child.getMeasuredWidth();
			// Row width 200, spacing 10, children 90, 90, 50: the second fits at 190, the third
			// would reach 250 and starts a new row. A child that is first in its row never wraps,
			// even when wider than the row.
			if (rowWidth > 0 && rowWidth + mHorizontalSpacing + childWidth > maxRowWidth) {
				height += rowHeight + mVerticalSpacing;
				rowWidth = 0;
				rowHeight = 0;
			}
			rowWidth += (rowWidth > 0 ? mHorizontalSpacing : 0) + childWidth;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
			// widest tracks the longest row, which becomes the wrap-content width.
			widest = Math.max(widest, rowWidth);
		}
		// Adds the last row, which the loop never closes; with no visible children the height
		// stays 0.
		height += rowHeight;

		setMeasuredDimension(
				resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Child positions are relative to this view, so the right edge is the width minus right
		// padding.
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			// Same test as onMeasure: x already includes the spacing after the previous child, so
			// x + childWidth matches rowWidth + spacing + childWidth there.
			if (x > getPaddingLeft() && x + childWidth > maxRight) {
				x = getPaddingLeft();
				y += rowHeight + mVerticalSpacing;
				rowHeight = 0;
			}
			child.layout(x, y, x + childWidth, y + childHeight);
			x += childWidth + mHorizontalSpacing;
			rowHeight = Math.max(rowHeight, childHeight);
		}
	}
}

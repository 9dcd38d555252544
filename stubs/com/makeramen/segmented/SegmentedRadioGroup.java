// Stand-in for the segmented control library class, written from the app's calls: a plain
// RadioGroup.
package com.makeramen.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The library class gives its first, middle and last buttons joined segment backgrounds once it is
 * inflated; this stub leaves them as ordinary radio buttons.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

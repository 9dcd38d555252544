package com.prilaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.prilaria.crm.R;

/**
 * EditButtonBar is a custom UI layout element that wraps the Done and Cancel button
 * events that the user sees when a new Capsule is generated or an existing one is edited.
 *
 * It will set click events for each of the buttons and return an interface to set listeners for
 * each element.
 */
public class EditButtonBar extends LinearLayout implements View.OnClickListener {

	/** The {@link Button} that allows the user to generate a new Capsule or edit an existing one. */
	private Button mDoneButton;

	/** The {@link Button} that allows the user to cancel out of a new Capsule or edit action. */
	private Button mCancelButton;

	/**
	 * This is null until setButtonOnClickListener is called; clicks before then are ignored.
	 */
	private ButtonOnClickListener mButtonListener;

	/**
	 * Interface allowing the user to bind listeners on each of the buttons within
	 * the edit button bar.
	 */
	public interface ButtonOnClickListener {

		/** Notifies the user of a click on the "Done" button for this entry. */
		void onDoneButtonClick(EditButtonBar buttonBar);

		/** Notifies the user of a click on the "Cancel" button for this entry. */
		void onCancelButtonClick(EditButtonBar buttonBar);
	}

	public EditButtonBar(Context context) {
		super(context);
		// Both constructors inflate the buttons here, so the getters never return null after
		// construction.
		initEditButtonBar();
	}

	public EditButtonBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEditButtonBar();
	}

	private final void initEditButtonBar() {
		Context context = getContext();
	    LayoutInflater.from(context).inflate(R.layout.edit_button_bar, this, true);

	    mDoneButton = (Button) findViewById(R.id.edit_button_bar_done_edit_button);
		// This bar listens to both buttons and dispatches by view id in onClick.
		mDoneButton.setOnClickListener(this);

	    mCancelButton = (Button) findViewById(R.id.edit_button_bar_cancel_edit_button);
		mCancelButton.setOnClickListener(this);
	}

	/**
	 * A View keeps only one OnClickListener. Calling setOnClickListener on the returned button
	 * replaces this bar and bypasses ButtonOnClickListener.
	 */
	public Button getDoneButton() {
		return mDoneButton;
	}

	public Button getCancelButton() {
		return mCancelButton;
	}

	public void setButtonOnClickListener(ButtonOnClickListener l) {
		mButtonListener = l;
	}

	@Override
	public void onClick(View v) {
		// Ids other than the two buttons are ignored.
		switch (v.getId()) {
		case R.id.edit_button_bar_done_edit_button:
			if (mButtonListener != null) {
				mButtonListener.onDoneButtonClick(this);
			}
			break;
		case R.id.edit_button_bar_cancel_edit_button:
			if (mButtonListener != null) {
				mButtonListener.onCancelButtonClick(this);
			}
			break;
		}
	}
}

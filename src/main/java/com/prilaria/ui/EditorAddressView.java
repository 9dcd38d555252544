package com.prilaria.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.prilaria.crm.R;
import com.prilaria.crm.models.RelatedAddress;

import java.util.ArrayList;

/**
 * Edits one RelatedAddress through seven single-line fields. Each edit is written back into the
 * address, and the change listener is notified.
 */
public class EditorAddressView extends EditorView {

	/** The full-width layout parameters for each {@link EditText} within this address view. */
	private static final LinearLayout.LayoutParams FULL_WIDTH_LAYOUT_PARAMS =
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * The {@link RelatedAddress} instance represented by this
	 * {@link EditorAddressView}.
	 */
	private RelatedAddress mRelatedAddress;

	/** The {@link EditText} used to edit the first line of the address. */
	private EditText mAddress1Field;

	/** The {@link EditText} used to edit the second line of the address. */
	private EditText mAddress2Field;

	/** The {@link EditText} used to edit the third line of the address. */
	private EditText mAddress3Field;

	/** The {@link EditText} used to edit the city name of the address. */
	private EditText mCityField;

	/** The {@link EditText} used to edit the state name of the address. */
	private EditText mStateField;

	/** The {@link EditText} used to edit the postal code of the address. */
	private EditText mPostalCodeField;

	/** The {@link EditText} used to edit the country name of the address. */
	private EditText mCountryField;

	public EditorAddressView(Context context) {
		super(context);
		initEditorAddressView();
	}

	public EditorAddressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEditorAddressView();
	}

	/**
	 * The fields are built first; label and delete buttons are hidden only when addressFieldsOnly
	 * is true.
	 */
	public EditorAddressView(Context context, boolean addressFieldsOnly) {
		super(context);
		initEditorAddressView();
		if (addressFieldsOnly) {
			hideLabelAndDeleteButtons();
		}
	}

	private final void initEditorAddressView() {
		Context context = getContext();
		LinearLayout editorFields = getEditorFields();

		// Create the fields,
		mAddress1Field = generateFullWidthAddressField(context, R.string.edit_field_hint_address_1);
		// Every watcher writes only while an address is set. Typing before setRelatedAddress
		// changes the field text and nothing else.
		mAddress1Field.addTextChangedListener(
				new EditorViewTextWatcher() {
					@Override
					protected void onEditorViewComponentTextChanged(CharSequence s) {
						if (mRelatedAddress != null) {
							mRelatedAddress.setAddress1(s.toString());
							notifyRelatedDataChanged();
						}
					}
		});
		mAddress2Field = generateFullWidthAddressField(context, R.string.edit_field_hint_address_2);
		mAddress2Field.addTextChangedListener(
				new EditorViewTextWatcher() {
					@Override
					protected void onEditorViewComponentTextChanged(CharSequence s) {
						if (mRelatedAddress != null) {
							mRelatedAddress.setAddress2(s.toString());
							notifyRelatedDataChanged();
						}
					}
		});
		mAddress3Field = generateFullWidthAddressField(context, R.string.edit_field_hint_address_3);
		mAddress3Field.addTextChangedListener(
				new EditorViewTextWatcher() {
					@Override
					protected void onEditorViewComponentTextChanged(CharSequence s) {
						if (mRelatedAddress != null) {
							mRelatedAddress.setAddress3(s.toString());
							notifyRelatedDataChanged();
						}
					}
		});
		mCityField = generateFullWidthAddressField(context, R.string.edit_field_hint_city);
		mCityField.addTextChangedListener(
				new EditorViewTextWatcher() {
					@Override
					protected void onEditorViewComponentTextChanged(CharSequence s) {
						if (mRelatedAddress != null) {
							mRelatedAddress.setCity(s.toString());
							notifyRelatedDataChanged();
						}
					}
		});
		mStateField = generateFullWidthAddressField(context, R.string.edit_field_hint_state);
		// This limits a typed state to two characters, such as "CA". rebuildEditor lifts the
		// filter while it shows a stored state, so a longer one is shown and kept whole.
		InputFilter[] stateFieldInputFilters = new InputFilter[] {new InputFilter.LengthFilter(2)};
		mStateField.setFilters(stateFieldInputFilters);
		// This only asks the keyboard for capitals; nothing converts or rejects lowercase text.
		mStateField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		mStateField.addTextChangedListener(
				new EditorViewTextWatcher() {
					@Override
					protected void onEditorViewComponentTextChanged(CharSequence s) {
						if (mRelatedAddress != null) {
							mRelatedAddress.setState(s.toString());
							notifyRelatedDataChanged();
						}
					}
		});
		mPostalCodeField = generateFullWidthAddressField(context, R.string.edit_field_hint_postal_code);
		// The phone keypad is a keyboard choice only; no filter rejects letters in the postal
		// code.
		mPostalCodeField.setInputType(InputType.TYPE_CLASS_PHONE);
		mPostalCodeField.addTextChangedListener(
				new EditorViewTextWatcher() {
					@Override
					protected void onEditorViewComponentTextChanged(CharSequence s) {
						if (mRelatedAddress != null) {
							mRelatedAddress.setPostalCode(s.toString());
							notifyRelatedDataChanged();
						}
					}
		});
		mCountryField = generateFullWidthAddressField(context, R.string.edit_field_hint_country);
		mCountryField.addTextChangedListener(
				new EditorViewTextWatcher() {
					@Override
					protected void onEditorViewComponentTextChanged(CharSequence s) {
						if (mRelatedAddress != null) {
							mRelatedAddress.setCountry(s.toString());
							notifyRelatedDataChanged();
						}
					}
		});

		// The state and postal code fields now have this row as their parent. A View can have only
		// one parent, so they must not also be added to editorFields.
		LinearLayout stateAndPostalCodeLayout = generateStateAndPostalCodeLinearLayout(context, mStateField,
				mPostalCodeField);

		// Add the fields to the editor layout,
		editorFields.addView(mAddress1Field, FULL_WIDTH_LAYOUT_PARAMS);
		editorFields.addView(mAddress2Field, FULL_WIDTH_LAYOUT_PARAMS);
		editorFields.addView(mAddress3Field, FULL_WIDTH_LAYOUT_PARAMS);
		editorFields.addView(mCityField, FULL_WIDTH_LAYOUT_PARAMS);
		// The order of addView is the order on screen, so the state and postal code row sits
		// between city and country.
		editorFields.addView(stateAndPostalCodeLayout, FULL_WIDTH_LAYOUT_PARAMS);
		editorFields.addView(mCountryField, FULL_WIDTH_LAYOUT_PARAMS);
	}

	/**
	 * Generate an {@link EditText} that contains a single line of address data, spanning the entire
	 * width of the address fields.
	 * @param context the local {@link Context}
	 * @param stringResourceId the int reference used to declare the {@link EditText}
	 *        instance's hint value
	 * @return a one-line {@link EditText} for use in {@link EditorAddressView}
	 */
	private static final EditText generateFullWidthAddressField(Context context, int stringResourceId) {
		EditText et = new EditText(context);
		et.setSingleLine();
		et.setHint(stringResourceId);
		// With setSingleLine above, each field holds one line, and its text is aligned to the top.
		et.setGravity(Gravity.TOP);
		return et;
	}

	/**
	 * Generate a State and Postal Code {@link LinearLayout} instance. This layout contains
	 * a {@link EditText} for State and another for Postal Code.
	 * @param context the local {@link Context}
	 * @param stateField the State {@link EditText} for the {@link LinearLayout}
	 * @param postalCodeField the Postal Code {@link EditText} for the {@link LinearLayout}
	 * @return the final {@link LinearLayout} to be placed inside this {@link EditorAddressView}
	 */
	private static final LinearLayout generateStateAndPostalCodeLinearLayout(Context context,
			EditText stateField, EditText postalCodeField) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		// Both widths wrap their content, so only leftover space is split by weight 1:2. For
		// example, 300 px of spare width gives 100 px to state and 200 px to the postal code.
		ll.addView(stateField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
		ll.addView(postalCodeField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0F));
		return ll;
	}

	/**
	 * Rebuild the information displayed within this {@link EditorAddressView} using
	 * the data stored within the {@link RelatedAddress} instance declared for this
	 * view.
	 */
	private final void rebuildEditor() {
		// With a null address, the fields keep whatever text they already show.
		if (mRelatedAddress != null) {
			// setText runs each field's TextWatcher, so rebuilding may write the same values back
			// into the address and notify the listener once per field.
			mAddress1Field.setText(mRelatedAddress.getAddress1());
			mAddress2Field.setText(mRelatedAddress.getAddress2());
			mAddress3Field.setText(mRelatedAddress.getAddress3());
			mCityField.setText(mRelatedAddress.getCity());
			InputFilter[] stateFieldInputFilters = mStateField.getFilters();
			mStateField.setFilters(new InputFilter[0]);
			mStateField.setText(mRelatedAddress.getState());
			mStateField.setFilters(stateFieldInputFilters);
			mPostalCodeField.setText(mRelatedAddress.getPostalCode());
			mCountryField.setText(mRelatedAddress.getCountry());
		}
	}

	@Override
	protected ArrayList<String> getLabelTypes() {
		return RelatedAddress.getRelationshipChoices();
	}

	@Override
	protected CharSequence getDefaultLabelText() {
		// Throws if getRelationshipChoices returns an empty list. The first choice is the default.
		return getLabelTypes().get(0);
	}

	@Override
	protected void updateRelatedDataRelationship(String relationship) {
		// Requires an address to be set; mRelatedAddress is dereferenced without a check.
		mRelatedAddress.setRelationship(relationship);
		notifyRelatedDataChanged();
	}

	@Override
	protected void notifyRelatedDataChanged() {
		OnRelatedDataChangeListener l = getOnRelatedDataChangeListener();
		if (l != null) {
			l.onRelatedDataChanged(mRelatedAddress);
		}
	}

	/**
	 * Return the {@link RelatedAddress} instance held by this {@link EditorAddressView}
	 * instance.
	 * @return a {@link RelatedAddress} instance synced to the data shown in this view
	 */
	public RelatedAddress getRelatedAddress() {
		return mRelatedAddress;
	}

	/**
	 * Set the {@link RelatedAddress} instance represented by this {@link EditorAddressView}
	 * instance, including rebuilding the UI representation of the data within this
	 * address instance.
	 * @param ra the {@link RelatedAddress} to be shown within this {@link EditorAddressView}.
	 */
	public void setRelatedAddress(RelatedAddress ra) {
		// Passing null stops the watchers from writing back, but the fields keep their old text.
		mRelatedAddress = ra;
		rebuildEditor();
	}
}

/*
 * Edits one phone model through three single-line phone-input fields (country code, number and
 * extension) laid out side by side in the row supplied by EditorView. Each field's watcher writes
 * its text into the bound model and notifies the row's data-change listener. setRelatedPhone binds
 * a model and copies its values into the fields, filling a missing country code with the default.
 * Label choices come from RelatedPhone's relationship list, and picking one writes the
 * relationship into the model.
 */
package com.prilaria.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.prilaria.crm.R;
import com.prilaria.crm.models.RelatedPhone;

import java.util.ArrayList;

public class EditorPhoneView extends EditorView {
    /**
     * Written into a model whose country code is null at the moment that model is loaded into the
     * fields.
     */
    private static final String DEFAULT_COUNTRY_CODE = "1";
    private static final LinearLayout.LayoutParams EDIT_TEXT_LAYOUT_PARAMS = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    
    private RelatedPhone mRelatedPhone;
    
    private EditText mCountryCodeField;
    private EditText mPhoneNumberField;
    private EditText mExtensionField;
    
    public EditorPhoneView(Context context) {
        super(context);
        initEditorPhoneView();
    }
    
    public EditorPhoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEditorPhoneView();
    }

    /**
     * Runs after EditorView's constructor has inflated the base layout, so getEditorFields already
     * returns the row that receives the fields.
     */
    private final void initEditorPhoneView() {
        // Set up the Editor View
        Context context = getContext();
        LinearLayout editorFields = getEditorFields();
        editorFields.setOrientation(LinearLayout.HORIZONTAL);
        
        // Set up the text entry fields
        mCountryCodeField = new EditText(context);
        mCountryCodeField.setHint(R.string.edit_field_hint_phone_country_code);
        mCountryCodeField.setSingleLine();
        mCountryCodeField.setInputType(InputType.TYPE_CLASS_PHONE);
        // Each field gets its own watcher because EditorViewTextWatcher counts events per instance
        // and ignores only its first one; edits made before a model is bound are dropped by the
        // null check.
        mCountryCodeField.addTextChangedListener(new EditorViewTextWatcher() {
            @Override
            protected void onEditorViewComponentTextChanged(CharSequence s) {
                if (mRelatedPhone != null) {
                    mRelatedPhone.setCountryCode(s.toString());
                    notifyRelatedDataChanged();
                }
            }
        });
        mPhoneNumberField = new EditText(context);
        mPhoneNumberField.setHint(R.string.edit_field_hint_phone_number);
        mPhoneNumberField.setSingleLine();
        mPhoneNumberField.setInputType(InputType.TYPE_CLASS_PHONE);
        mPhoneNumberField.addTextChangedListener(new EditorViewTextWatcher() {
            @Override
            protected void onEditorViewComponentTextChanged(CharSequence s) {
                if (mRelatedPhone != null) {
                    mRelatedPhone.setNumber(s.toString());
                    notifyRelatedDataChanged();
                }
            }
        });
        mExtensionField = new EditText(context);
        mExtensionField.setHint(R.string.edit_field_hint_phone_extension);
        mExtensionField.setSingleLine();
        mExtensionField.setInputType(InputType.TYPE_CLASS_PHONE);
        mExtensionField.addTextChangedListener(new EditorViewTextWatcher() {
            @Override
            protected void onEditorViewComponentTextChanged(CharSequence s) {
                if (mRelatedPhone != null) {
                    mRelatedPhone.setExtension(s.toString());
                    notifyRelatedDataChanged();
                }
            }
        });
        
        // Add them to the editor
        editorFields.addView(mCountryCodeField, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // Widths are WRAP_CONTENT with weights 1, 3 and 2, so spare row width is split 1:3:2; for
        // example, 60 spare pixels give the country code 10, the number 30 and the extension 20.
        editorFields.addView(mPhoneNumberField, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3f));
        editorFields.addView(mExtensionField, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
    }
    
    /**
     * Does nothing when no model is bound, leaving the fields as they were. A null country code is
     * first set in the model itself, so loading a blank phone from the add button changes that
     * model to "1" before the field shows it.
     */
    private final void rebuildEditor() {
        if (mRelatedPhone != null) {
            String cc = mRelatedPhone.getCountryCode();
            if (cc == null) {
                mRelatedPhone.setCountryCode(DEFAULT_COUNTRY_CODE);
            }
            mCountryCodeField.setText(mRelatedPhone.getCountryCode());
            mPhoneNumberField.setText(mRelatedPhone.getNumber());
            mExtensionField.setText(mRelatedPhone.getExtension());
        }
    }
    
    @Override
    protected ArrayList<String> getLabelTypes() {
        return RelatedPhone.getRelationshipChoices();
    }
    
    /**
     * EditorView's constructor calls this before this class's fields are set, so it reads only the
     * static choice list; the first choice is used, so that list must not be empty.
     */
    @Override
    protected CharSequence getDefaultLabelText() {
        return getLabelTypes().get(0);
    }
    
    @Override
    protected void updateRelatedDataRelationship(String relationship) {
        // Called by EditorView whenever the label changes; expects setRelatedPhone to have bound a
        // model.
        mRelatedPhone.setRelationship(relationship);
        notifyRelatedDataChanged();
    }
    
    @Override
    protected void notifyRelatedDataChanged() {
        // Passes the bound phone to the listener if one is set; with none, edits are only stored
        // in the model.
        OnRelatedDataChangeListener l = getOnRelatedDataChangeListener();
        if (l != null) {
            l.onRelatedDataChanged(mRelatedPhone);
        }
    }

    public RelatedPhone getRelatedPhone() {
        return mRelatedPhone;
    }

    /**
     * The model is kept by reference, so field edits change the same object an EditorGroup list
     * holds.
     */
    public void setRelatedPhone(RelatedPhone rp) {
        mRelatedPhone = rp;
        rebuildEditor();
    }

}

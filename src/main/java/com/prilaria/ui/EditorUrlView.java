/*
 * Edits one URL model through a single-line text field with URI input, placed in the row supplied
 * by EditorView. Typing copies the text into the bound model and notifies the row's data-change
 * listener, while setRelatedUrl binds a model and loads its string into the field.
 */
package com.prilaria.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.prilaria.crm.R;
import com.prilaria.crm.models.RelatedUrl;

import java.util.ArrayList;

public class EditorUrlView extends EditorView {
    private static final LinearLayout.LayoutParams EDIT_TEXT_LAYOUT_PARAMS = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    
    private RelatedUrl mRelatedUrl;
    
    private EditText mUrlField;
    
    public EditorUrlView(Context context) {
        super(context);
        initEditorUrlView();
    }
    
    public EditorUrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEditorUrlView();
    }

    private final void initEditorUrlView() {
        // Set up the Editor View
        Context context = getContext();
        LinearLayout editorFields = getEditorFields();
        
        // Set up the text entry fields
        mUrlField = new EditText(context);
        mUrlField.setHint(R.string.edit_field_hint_url);
        // The text class with the URI variation asks the keyboard for URL-friendly input.
        mUrlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        mUrlField.setSingleLine();
        mUrlField.addTextChangedListener(new EditorViewTextWatcher() {
            @Override
            protected void onEditorViewComponentTextChanged(CharSequence s) {
                // Edits are dropped until a model is bound, and the watcher ignores the first
                // change it sees.
                if (mRelatedUrl != null) {
                    mRelatedUrl.setString(s.toString());
                    notifyRelatedDataChanged();
                }
            }
        });
        
        // Add them to the editor
        editorFields.addView(mUrlField, EDIT_TEXT_LAYOUT_PARAMS);
    }
    
    /**
     * With no model bound, the field keeps its current text.
     */
    private final void rebuildEditor() {
        if (mRelatedUrl != null) {
            mUrlField.setText(mRelatedUrl.getString());
        }
    }
    
    @Override
    protected ArrayList<String> getLabelTypes() {
        return RelatedUrl.getRelationshipChoices();
    }

    @Override
    protected CharSequence getDefaultLabelText() {
        // Called from EditorView's constructor before this class's fields exist, so only the
        // static choice list is read; its first entry is the default label.
        return getLabelTypes().get(0);
    }

    @Override
    protected void updateRelatedDataRelationship(String relationship) {
        // Expects setRelatedUrl to have run; the new label is stored in the model and then
        // reported.
        mRelatedUrl.setRelationship(relationship);
        notifyRelatedDataChanged();
    }

    @Override
    protected void notifyRelatedDataChanged() {
        OnRelatedDataChangeListener l = getOnRelatedDataChangeListener();
        if (l != null) {
            l.onRelatedDataChanged(mRelatedUrl);
        }
    }

    public RelatedUrl getRelatedUrl() {
        return mRelatedUrl;
    }

    /**
     * Kept by reference, so typed text changes the same object an EditorGroup list holds.
     */
    public void setRelatedUrl(RelatedUrl ru) {
        mRelatedUrl = ru;
        rebuildEditor();
    }
}

package com.prilaria.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.prilaria.crm.R;
import com.prilaria.crm.models.RelatedEmail;

import java.util.ArrayList;

/**
 * {@link EditorEmailView} is a custom UI element that holds a field specifically
 * constructed to contain an e-mail address from a {@link RelatedEmail} instance.
 *
 * As such, this entry contains a single line of text holding the e-mail itself and
 * a relationship label, which can be edited by the user.
 */
public class EditorEmailView extends EditorView {

    /**
     * Full width with weight 1 lets the e-mail field take all remaining space in the editor fields
     * row.
     */
    private static final LinearLayout.LayoutParams EDIT_TEXT_LAYOUT_PARAMS =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);

    /**
     * The {@link RelatedEmail} instance corresponding to this {@link EditorEmailView}
     * instance.
     */
    private RelatedEmail mRelatedEmail;

    /** The {@link EditText} field holding the e-mail address for this view. */
    private EditText mEmailField;

    public EditorEmailView(Context context) {
        super(context);
        initEditorEmailView();
    }

    public EditorEmailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEditorEmailView();
    }

    private final void initEditorEmailView() {
        Context context = getContext();
        LinearLayout editorFields = getEditorFields();

        mEmailField = new EditText(context);
        mEmailField.setHint(R.string.edit_field_hint_email);
        // The variation flag has no effect without a class, so TYPE_CLASS_TEXT is combined with it
        // to get the e-mail keyboard.
        mEmailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        mEmailField.setSingleLine();
        mEmailField.addTextChangedListener(
                new EditorViewTextWatcher() {
                    @Override
                    protected void onEditorViewComponentTextChanged(CharSequence s) {
                        // Typing before setRelatedEmail changes only the field; nothing is stored
                        // or reported.
                        if (mRelatedEmail != null) {
                            mRelatedEmail.setString(s.toString());
                            notifyRelatedDataChanged();
                        }
                    }
        });
        editorFields.addView(mEmailField, EDIT_TEXT_LAYOUT_PARAMS);
    }

    /**
     * Rebuild the information displayed within this {@link EditorEmailView} using
     * the data stored within the {@link RelatedEmail} instance declared for this
     * view.
     */
    private final void rebuildEditor() {
        if (mRelatedEmail != null) {
            // setText runs the watcher above, so rebuilding may store the same string again and
            // notify the listener.
            mEmailField.setText(mRelatedEmail.getString());
        }
    }

    @Override
    protected ArrayList<String> getLabelTypes() {
        return RelatedEmail.getRelationshipChoices();
    }

    @Override
    protected CharSequence getDefaultLabelText() {
        // Throws if getRelationshipChoices returns an empty list. The first choice is the default
        // label.
        return getLabelTypes().get(0);
    }

    @Override
    protected void updateRelatedDataRelationship(String relationship) {
       // Requires an e-mail to be set; mRelatedEmail is dereferenced without a check.
       mRelatedEmail.setRelationship(relationship);
       notifyRelatedDataChanged();
    }

    @Override
    protected void notifyRelatedDataChanged() {
        OnRelatedDataChangeListener l = getOnRelatedDataChangeListener();
        if (l != null) {
            l.onRelatedDataChanged(mRelatedEmail);
        }
    }

    /**
     * Get the {@link RelatedEmail} instance backing this {@link EditorEmailView} instance.
     * @return the {@link RelatedEmail} instance shown in this view
     */
    public RelatedEmail getRelatedEmail() {
        return mRelatedEmail;
    }

    /**
     * Set the {@link RelatedEmail} instance backing this {@link EditorEmailView} instance.
     * @param re the {@link RelatedEmail} instance to be shown in this view
     */
    public void setRelatedEmail(RelatedEmail re) {
        // Passing null stops the watcher from writing back, but the field keeps its old text.
        mRelatedEmail = re;
        rebuildEditor();
    }
}

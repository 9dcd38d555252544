package com.prilaria.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.prilaria.crm.R;
import com.prilaria.crm.models.RelatedData;

import java.util.ArrayList;

/**
 * Base row with a label button, a delete button and a fields container that subclasses fill.
 * Subclasses supply the label choices and write label and text changes into their own model.
 */
public abstract class EditorView extends LinearLayout implements View.OnClickListener {

    private static final int LABEL_BUTTON_ID = 1;
    private static final int DELETE_BUTTON_ID = 2;
    private static final int EDITOR_FIELDS_LAYOUT_ID = 3;

    private final Context mContext;

    // UI elements
    private LinearLayout mEditorFields;
    private Button mLabelButton;
    private ImageButton mDeleteButton;

    // Events
    private OnRelatedDataChangeListener mOnRelatedDataChangeListener;
    private OnDeleteListener mDeleteListener;

    // Interfaces

    /**
     * The OnDeleteListener interface. You should implement this interface if you want your class to
     * be able to respond to the delete button click event.
     */
    public static interface OnDeleteListener {

        /**
         * Called when the user clicks the delete button.
         * 
         * @param view The {@link EditorView} in which the delete button was clicked.
         */
        public void onDeleteClick(EditorView view);

    }

    /**
     * The OnRelatedDataChangeListener interface. You should implement this interface if you want
     * your class to be able to respond to events when the related data for a view has changed.
     */
    public static interface OnRelatedDataChangeListener {

        /**
         * Called when the user has changed a data field in the {@link EditorView}
         * 
         * @param data The {@link RelatedData} object that has changed.
         */
        public void onRelatedDataChanged(RelatedData data);

    }

    /**
     * A {@link TextWatcher} implementation that allows implementers only override the method that
     * gets called when the text in the underlying component of the EditorView has actually been
     * modified. This uses a simple counter, and then it starts responding to onTextChanged events.
     * So don't reuse objects of this type between multiple EditorViews.
     * 
     */
    public abstract static class EditorViewTextWatcher implements TextWatcher {
        /**
         * The count is per instance, and the first onTextChanged received is never forwarded. For
         * example, after a bind's setText and then one keystroke, only the keystroke reaches
         * onEditorViewComponentTextChanged.
         */
        private int mNumberOfTextChangedEvents;

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mNumberOfTextChangedEvents > 0) {
                onEditorViewComponentTextChanged(s);
            }
            mNumberOfTextChangedEvents++;
        }

        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing...we don't care
        }

        public void afterTextChanged(Editable s) {
            // Do nothing...we don't care
        }

        protected abstract void onEditorViewComponentTextChanged(CharSequence s);
    }

    public EditorView(Context context) {
        super(context);
        mContext = context;
        initEditorView();
    }

    public EditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initEditorView();
    }

    private final void initEditorView() {
        LayoutInflater.from(mContext).inflate(R.layout.editor_view, this, true);
        mLabelButton = (Button)findViewById(R.id.editor_view_label_button);
        mLabelButton.setOnClickListener(this);
        // getDefaultLabelText is abstract and runs inside this constructor, before any subclass
        // field is assigned.
        mLabelButton.setText(getDefaultLabelText());
        mDeleteButton = (ImageButton)findViewById(R.id.editor_view_delete_button);
        mDeleteButton.setOnClickListener(this);
        // Returns false so the touch is not consumed and the button's own click handling still
        // reaches onClick. ACTION_DOWN tints the row; ACTION_UP and ACTION_CANCEL clear it.
        mDeleteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        deleteButtonTouchActionDown();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        deleteButtonTouchActionCancel();
                        break;
                }
                return false;
            }
        });
        mEditorFields = (LinearLayout)findViewById(R.id.editor_view_editor_fields);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editor_view_label_button:
                createLabelDialog().show();
                break;
            case R.id.editor_view_delete_button:
                deleteButtonClicked();
                break;
        }
    }

    private final Dialog createLabelDialog() {
        // Copied so that appending the custom entry leaves the subclass's list untouched.
        ArrayList<String> types = new ArrayList<String>(getLabelTypes());
        // Must stay last, because the click handler treats the last index as the custom choice.
        types.add("Custom...");
        final CharSequence[] items = types.toArray(new CharSequence[types.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Make your selection");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // For example, 3 label types give 4 items. Index 3 opens the custom-label dialog,
                // and 0 to 2 set the label directly.
                if (item == items.length - 1) {
                    createCustomLabelDialog().show();
                } else {
                    updateLabelText(items[item]);
                }
            }
        });
        return builder.create();
    }

    private final Dialog createCustomLabelDialog() {
        final EditText textEntryView = new EditText(mContext);
        textEntryView.setMaxLines(1);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.edit_custom_label_dialog_title);
        builder.setView(textEntryView);
        builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // An empty entry is accepted and stored as the relationship.
                updateLabelText(textEntryView.getText());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Updates the button and the bound model together. The text must not be null, since it is
     * turned into a String.
     */
    private final void updateLabelText(CharSequence text) {
        mLabelButton.setText(text);
        updateRelatedDataRelationship(text.toString());
    }

    private final void deleteButtonClicked() {
        if (mDeleteListener != null) {
            mDeleteListener.onDeleteClick(this);
        }
    }

    private final void deleteButtonTouchActionDown() {
        this.setBackgroundColor(0x99b3312e); // Transparent Red
    }

    private final void deleteButtonTouchActionCancel() {
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    protected abstract CharSequence getDefaultLabelText();

    protected abstract ArrayList<String> getLabelTypes();

    protected abstract void updateRelatedDataRelationship(String relationship);

    protected abstract void notifyRelatedDataChanged();

    /**
     * Takes the same path as a dialog choice. It writes the relationship into the model, and in
     * the phone and URL rows it also notifies the change listener.
     */
    public void setLabelText(String text) {
        updateLabelText(text);
    }

    public void setOnDeleteListener(OnDeleteListener l) {
        mDeleteListener = l;
    }

    protected OnRelatedDataChangeListener getOnRelatedDataChangeListener() {
        return mOnRelatedDataChangeListener;
    }

    public void setOnRelatedDataChangeListener(OnRelatedDataChangeListener l) {
        mOnRelatedDataChangeListener = l;
    }

    protected LinearLayout getEditorFields() {
        return mEditorFields;
    }

    protected void hideLabelAndDeleteButtons() {
        mDeleteButton.setVisibility(View.GONE);
        mLabelButton.setVisibility(View.GONE);
    }

}

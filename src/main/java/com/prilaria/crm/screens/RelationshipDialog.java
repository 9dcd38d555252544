package com.prilaria.crm.screens;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.prilaria.crm.R;
import com.prilaria.crm.models.RelatedEntity;

/**
 * Dialog collecting a relationship note. Completion is reported as a create when no RelatedEntity
 * was given, and as an update otherwise.
 */
public class RelationshipDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = RelationshipDialog.class.getSimpleName();

    public interface OnRelationshipSaveListener {

        /**
         * A simple java bean containing the pieces of information needed to describe a Relationship model = just
         * data, without the logic attached.
         */
        final class RelationshipResult {

            // Related entity is null when the relationship is newly created.
            private final RelatedEntity mRelatedEntity;

            private final String mName;

            private final Uri mRelatedEntityUri;

            private final String mNote;

            public RelationshipResult(RelatedEntity re, String name, Uri uri, String note) {
                mRelatedEntity = re;
                mName = name;
                mRelatedEntityUri = uri;
                mNote = note;
            }

            public RelatedEntity getRelatedEntity() {
                return mRelatedEntity;
            }

            public String getRelatedEntityName() {
                return mName;
            }

            public Uri getRelatedEntityUri() {
                return mRelatedEntityUri;
            }

            public String getRelationshipNote() {
                return mNote;
            }

        }

        /**
         * Called when the dialog is done and no related entity was given, i.e. a new relationship is created.
         */
        void onRelationshipCreate(RelationshipResult result);

        /**
         * Called when the dialog is done for an existing related entity, i.e. its note is updated.
         */
        void onRelationshipUpdate(RelationshipResult result);

    }

    private final RelatedEntity mRelatedEntity;

    private final Uri mRelatedEntityUri;

    private final String mName;

    private final EditText mNoteField;

    private final Context mContext;

    private OnRelationshipSaveListener mRelationshipSaveListener;

    public RelationshipDialog(Context context, RelatedEntity relatedEntity) {
        // Name and Uri are taken from the existing entity, so relatedEntity must not be null.
        this(context, relatedEntity, relatedEntity.getName(), relatedEntity.getUri());
    }

    public RelationshipDialog(Context context, Uri relatedEntityUri) {
        // The result for this dialog carries a null name.
        this(context, null, null, relatedEntityUri);
    }

    public RelationshipDialog(Context context, String relatedEntityName, Uri relatedEntityUri) {
        this(context, null, relatedEntityName, relatedEntityUri);
    }

    private RelationshipDialog(Context c, RelatedEntity re, String n, Uri u) {
        super(c);

        // Save the context.
        mContext = c;

        // Save the related entity, or null for a new relationship.
        mRelatedEntity = re;

        // Save the name of the related entity.
        mName = n;

        // Save the related entity's Uri.
        mRelatedEntityUri = u;

        // Hide the dialog's title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set the dialog's content.
        setContentView(R.layout.relationship_dialog_layout);
        // Stretches the dialog to the full window width, with height fitted to its content. This
        // follows setContentView.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        // Find the note field.
        mNoteField = (EditText) findViewById(R.id.relationship_dialog_note_field);

        // Register on-click handlers for each button.
        findViewById(R.id.relationship_dialog_done_button).setOnClickListener(this);
        findViewById(R.id.relationship_dialog_cancel_button).setOnClickListener(this);
    }

    /**
     * Back and the cancel button behave the same: the dialog closes without calling the listener.
     */
    @Override
    public void onBackPressed() {
        cancel();
    }

    public void setOnRelationshipSetListener(OnRelationshipSaveListener l) {
        mRelationshipSaveListener = l;
    }

    /**
     * The note is read only when a listener is set. The dialog is dismissed either way, and an
     * empty field yields an empty note.
     */
    private final void onDoneButtonClick() {
        // Propagate the relationship to any listeners.
        if (mRelationshipSaveListener != null) {
            String note = getNote();

            if (mRelatedEntity == null) {
                // No related entity was given, so this is a new relationship.
                mRelationshipSaveListener.onRelationshipCreate(new OnRelationshipSaveListener.RelationshipResult(
                        null, mName, mRelatedEntityUri, note));
            } else {
                // This is an update to an existing related entity.
                mRelationshipSaveListener.onRelationshipUpdate(new OnRelationshipSaveListener.RelationshipResult(
                        mRelatedEntity, mName, mRelatedEntityUri, note));
            }
        }

        // Dismiss this dialog.
        dismiss();
    }

    private final void onCancelButtonClick() {
        // Cancel the dialog.
        cancel();
    }

    private final String getNote() {
        return mNoteField.getText().toString();
    }

    /*
     * View.OnClickListener
     */

    @Override
    public void onClick(View v) {
        // Both buttons share this handler and are told apart by view ID.
        switch (v.getId()) {
        case R.id.relationship_dialog_done_button:
            onDoneButtonClick();
            break;
        case R.id.relationship_dialog_cancel_button:
            onCancelButtonClick();
            break;
        default:
            // Do nothing.
            break;
        }
    }

}

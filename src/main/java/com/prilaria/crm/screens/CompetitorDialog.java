/*
 * Shows one competitor's name with an editable note and leaves all saving to onBackPressed. That
 * method compares the field to the stored relationship and, when they differ, opens a second,
 * non-cancelable alert to save or drop the change. Saving mutates the RelatedEntity handed in and
 * tells the listener, so the caller sees the change on its own object.
 */
package com.prilaria.crm.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.prilaria.crm.R;
import com.prilaria.crm.models.RelatedEntity;

/**
 * Dialog for editing one competitor's relationship note on a lead. The note is written to the
 * competitor only when the user chooses save after pressing back, as in ProductDialog.
 */
public class CompetitorDialog extends Dialog {

    /**
     * Called whenever a competitor dialog's competitor is saved.
     */
    public interface OnCompetitorChangeListener {

        void onCompetitorChange(RelatedEntity competitor);

    }

    protected RelatedEntity mCompetitor;

    protected Context mContext;

    private OnCompetitorChangeListener mChangeListener;

    public CompetitorDialog(Context context, RelatedEntity competitor) {
        super(context);
        mContext = context;
        // Must come before setContentView; the window feature cannot be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.competitor_dialog);
        setCompetitor(competitor);
    }

    /**
     * Nothing changed means the dialog just closes. Otherwise save writes the note back and
     * notifies, cancel closes and leaves the competitor untouched.
     */
    @Override
    public void onBackPressed() {
        final String note = ((EditText) findViewById(R.id.note_field)).getText().toString();
        String current = mCompetitor.getRelationship();
        // A null relationship counts as empty: with no stored note and an empty field the dialog
        // just closes.
        if (note.equals(current == null ? "" : current)) {
            dismiss();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // Not cancelable, so the prompt can only be left through save or cancel.
            builder.setMessage(R.string.ask_save_changes)
                    .setCancelable(false)
                    .setPositiveButton(R.string.global_save, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // Writes the text captured when back was pressed.
                            mCompetitor.setRelationship(note);
                            if (mChangeListener != null) {
                                mChangeListener.onCompetitorChange(mCompetitor);
                            }
                            dismiss();
                        }
                    })
                    .setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Unlike dismiss, cancel also fires any cancel listener set on this
                            // dialog.
                            cancel();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Replaces the edited competitor and fills the fields from it.
     */
    public void setCompetitor(RelatedEntity competitor) {
        // Can be called again to reuse the dialog for another competitor; the note field is
        // overwritten with its relationship.
        mCompetitor = competitor;
        ((TextView) findViewById(R.id.competitor_name)).setText(competitor.getName());
        ((EditText) findViewById(R.id.note_field)).setText(competitor.getRelationship());
    }

    /**
     * Sets a listener notified when the edited competitor is saved.
     */
    public void setOnCompetitorChangeListener(OnCompetitorChangeListener l) {
        mChangeListener = l;
    }

}

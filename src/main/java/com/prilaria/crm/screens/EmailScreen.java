/*
 * Shows one email, read only: sender and recipient addresses as tappable capsules, plus the
 * subject, the formatted sent date and the body. updateModelFromCursor builds or refreshes the
 * Email from a cursor, and updateViewsFromModel copies its fields onto the views. Tapping an
 * address starts a plain-text send intent addressed to it.
 */
package com.prilaria.crm.screens;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prilaria.crm.R;
import com.prilaria.crm.models.BaseModel;
import com.prilaria.crm.models.Email;
import com.prilaria.ui.CapsuleClickListener;
import com.prilaria.ui.CapsuleGroup;
import com.prilaria.ui.DateUtils;

import java.util.ArrayList;

public class EmailScreen extends BaseEntityScreen {

    @SuppressWarnings("unused")
    private static final String TAG = EmailScreen.class.getSimpleName();

    protected Email mEmail = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getScreenActionBar().setTitle(getString(R.string.email_uc));
    }

    @Override
    protected int getContentViewLayoutResource() {
        return R.layout.email_screen;
    }

    @Override
    protected int getMenuResource() {
        // Returns 0 because this screen has no menu resource and no edit item.
        return 0;
    }

    @Override
    protected int getEditMenuItemId() {
        return 0;
    }

    @Override
    protected BaseModel getNewModel() {
        // Not yet implemented/required.
        return null;
    }

    @Override
    protected BaseModel updateModelFromCursor(final BaseModel model, final Cursor cursor) {
        BaseModel rval;
        // The first load builds a new Email; later loads refresh the existing model in place and
        // return that same instance.
        if (model == null) {
            rval = new Email(cursor);
        } else {
            model.update(cursor);
            rval = model;
        }
        return rval;
    }

    @Override
    protected void updateModelFromViews() {
        // Not yet implemented/required.
    }

    @Override
    protected void updateViewsFromModel(final BaseModel model) {
        mEmail = (Email) model;

        // Each sender address becomes a capsule with its own click listener; the address is passed
        // as both of the first two arguments.
        ArrayList<String> fromEmails = mEmail.getFromEmailAddresses();
        for (int i = 0; i < fromEmails.size(); i++) {
            String emailAddr = fromEmails.get(i);
            ((CapsuleGroup)findViewById(R.id.email_from_capsule_group)).addCapsule(emailAddr,
                    emailAddr, new EmailCapsuleClickListener(emailAddr));
        }

        // Recipients are added the same way, but into their own capsule group.
        ArrayList<String> toEmails = mEmail.getToEmailAddresses();
        for (int i = 0; i < toEmails.size(); i++) {
            String emailAddr = toEmails.get(i);
            ((CapsuleGroup)findViewById(R.id.email_to_capsule_group)).addCapsule(emailAddr,
                    emailAddr, new EmailCapsuleClickListener(emailAddr));
        }

        ((TextView)findViewById(R.id.email_subject)).setText(mEmail.getSubject());
        ((TextView)findViewById(R.id.email_date)).setText(
                DateUtils.GetFormattedOrRelativeDate(mEmail.getSentTime(),
                        R.string.email_date_format, this));
        ((TextView)findViewById(R.id.email_body)).setText(mEmail.getBody());
    }

    /**
     * Holds one address and builds a new send intent for it on each click, passing null to the
     * base class.
     */
    private class EmailCapsuleClickListener extends CapsuleClickListener {

        private final String mEmailAddress;

        public EmailCapsuleClickListener(final String email) {
            super(null);
            mEmailAddress = email;
        }

        @Override
        public void onClick(final View v) {
            // EXTRA_EMAIL takes an array, so the single recipient goes in a one-element array. A
            // fixed BCC address is added to every message.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[] { mEmailAddress });
            emailIntent.putExtra(android.content.Intent.EXTRA_BCC,
                    new String[] { "bcc@crm-mail.example" });
            EmailScreen.this.startActivity(emailIntent);
        }
    }
}

/*
 * Lists every contact by name. It gives the base list screen the query URI, projection, sort order
 * and row adapter it needs. Tapping a row and finishing the new-contact screen both end in
 * navigateToContact, which opens the contact with a view intent. Search and contact creation are
 * handed to other activities through intents.
 */
package com.prilaria.crm.screens;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentContract.Contacts;
import com.prilaria.crm.list.PaginatedListAdapter;
import com.prilaria.crm.list.ViewBinders;
import com.prilaria.crm.list.ViewTags;

public class ContactsListScreen extends BaseListScreen {

    private static final String TAG = ContactsListScreen.class.getSimpleName();

    /**
     * Only the id and name are queried. The row binder reads from this cursor, so any column it
     * needs must be listed here.
     */
    private static final String[] CONTACTS_ITEM_PROJECTION = {"_id", "name"};
    private static final int REQUEST_NEW_CONTACT = 1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getScreenActionBar().setTitle(getString(R.string.contacts));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result is taken as a newly created contact, whose URI is in the returned intent's
        // data.
        if (resultCode == RESULT_OK) {
            onNewContactCreated(data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.contacts_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean rval = true;
        switch (item.getItemId()) {
            case R.id.new_contact_menu_item:
                // An insert intent on the contacts collection URI; the new contact's URI is read
                // from the result in onActivityResult.
                Intent intent =
                        new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
                startActivityForResult(intent, REQUEST_NEW_CONTACT);
                break;
            default:
                rval = super.onOptionsItemSelected(item);
                break;
        }
        return rval;
    }

    @Override
    public boolean onSearchRequested() {
        // Starts a separate search activity chosen by the contact list MIME type, in place of the
        // built-in search dialog.
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.setType("vnd.android.cursor.dir/com.prilaria.crm.provider.contact");
        startActivity(intent);
        return false;
    }

    @Override
    protected boolean doesSupportSearch() {
        return true;
    }

    @Override
    protected PaginatedListAdapter getEmptyListAdapter() {
        return new ContactsListAdapter(this);
    }

    @Override
    protected Uri getListContentUri() {
        return Contacts.CONTENT_URI;
    }

    @Override
    protected String[] getListProjection() {
        return CONTACTS_ITEM_PROJECTION;
    }

    /**
     * With no selection and no arguments, every contact is listed.
     */
    @Override
    protected String getListSelection() {
        return null;
    }

    @Override
    protected String[] getListSelectionArgs() {
        return null;
    }

    @Override
    protected String getListSortOrder() {
        return "name ASC";
    }

    @Override
    protected AdapterView.OnItemClickListener getListItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                // The adapter's id for the row is appended to the collection URI, so id 42 gives
                // .../contacts/42.
                long contactId = mListAdapter.getItemId(position);
                Uri contactUri = Uri.withAppendedPath(Contacts.CONTENT_URI, "" + contactId);
                navigateToContact(contactUri);
            }
        };
    }

    private final void onNewContactCreated(final Intent data) {
        Uri contactUri = data.getData();
        navigateToContact(contactUri);
    }

    private final void navigateToContact(final Uri contactUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
        startActivity(intent);
    }

    /**
     * Inflates a contact row and tags it with a view holder once per new view; bindView then fills
     * that row from each cursor row.
     */
    private final class ContactsListAdapter extends PaginatedListAdapter {
        public ContactsListAdapter(final NutshellScreen nutshellScreen) {
            super(nutshellScreen);
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            ViewBinders.bindContactListItemView(view, cursor);
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent,
                final LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.contact_list_item, parent, false);
            view.setTag(new ViewTags.ContactListItemViewHolder(view));
            return view;
        }
    }

}

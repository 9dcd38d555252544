/*
 * Shows one contact and lets the user switch the list under its title between three views: the
 * contact's details with related accounts, its leads, and a paged timeline. updateModelFromCursor
 * builds or refreshes the Contact, and updateViewsFromModel sets the title and rebuilds the list
 * through updateList. The segmented selector calls onCheckedChanged, which rebuilds the list the
 * same way. mInfoListSelection is the state that updateList, both context menu handlers and the
 * saved instance state all read, so after each rebuild mListAdapter holds the adapter for that
 * selection. Account relationships are added through a search activity and RelationshipDialog, or
 * edited from the context menu; the dialog callbacks change the model and call doSaveAction, and
 * the EditScreen methods show progress, toasts and reload content after the save.
 */
package com.prilaria.crm.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.prilaria.crm.R;
import com.prilaria.crm.list.ContactInfoListAdapter;
import com.prilaria.crm.list.EntityLeadsListAdapter;
import com.prilaria.crm.list.PaginatedListScrollListener;
import com.prilaria.crm.list.PaginatedListSelectionListener;
import com.prilaria.crm.list.TimelineListAdapter;
import com.prilaria.crm.models.BaseModel;
import com.prilaria.crm.models.Contact;
import com.prilaria.crm.models.Lead;
import com.prilaria.crm.models.RelatedData;
import com.prilaria.crm.models.RelatedEntity;
import com.prilaria.crm.screens.util.PaginatedListHelper;
import com.prilaria.crm.util.SaveTask;

import java.util.List;

public class ContactScreen extends BaseEntityScreen 
        implements EditScreen, RadioGroup.OnCheckedChangeListener,
        RelationshipDialog.OnRelationshipSaveListener {

    /**
     * Request code passed when addAccount starts the account search; the picked account comes back
     * in onActivityResult.
     */
    public static final int REQUEST_ADD_RELATIONSHIP = 1;

    private static final String TAG = ContactScreen.class.getSimpleName();

    /**
     * Set on each updateViewsFromModel call; the details and leads adapters are built from it, so
     * updateList must run after it is assigned.
     */
    private Contact mContact;

    /**
     * Which of the three lists is shown. It starts as INFO in onCreate, is saved and restored
     * across recreation, and is changed only by onCheckedChanged.
     */
    private InfoListSelection mInfoListSelection;
    private SegmentedRadioGroup mInfoListSelector;
    private ListView mListView;
    /**
     * Adapter for the list currently shown. Item clicks and context menu handlers cast its items
     * to the type that mInfoListSelection implies, so updateList replaces it together with the
     * listeners whenever the selection changes.
     */
    private ListAdapter mListAdapter = null;
    /**
     * Runs the timeline page queries and is passed to the loader manager as callbacks. It is
     * created only when the timeline is chosen, so loadPage depends on updateList having built it
     * first.
     */
    private PaginatedListHelper mTimelineListHelper;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getScreenActionBar().addImage(R.drawable.entity_contact);
        mListView = (ListView)findViewById(R.id.contact_info_list);
        mInfoListSelector = (SegmentedRadioGroup)findViewById(R.id.contact_info_selector);
        // The details segment is checked before any listener is attached (that happens in
        // onResume), so this initial check does not call onCheckedChanged or rebuild the list.
        mInfoListSelector.check(R.id.contact_info_button);
        mInfoListSelection = InfoListSelection.INFO;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The enum is Serializable, so the selection is stored as is under its key and read back
        // in onRestoreInstanceState.
        outState.putSerializable(InstanceState.INFO_LIST_SELECTION, mInfoListSelection);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate has set INFO, so a saved choice replaces that default; the list
        // shows it the next time updateList runs.
        mInfoListSelection =
                (InfoListSelection) savedInstanceState.getSerializable(
                        InstanceState.INFO_LIST_SELECTION);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From here on, every segment change rebuilds the list through onCheckedChanged.
        mInfoListSelector.setOnCheckedChangeListener(this);
    }

    @Override
    protected int getContentViewLayoutResource() {
        return R.layout.contact_screen;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.contact_menu;
    }

    @Override
    protected int getEditMenuItemId() {
        return R.id.edit_contact_menu_item;
    }

    protected void addAccount() {
        // Opens a search screen for the account type; the result's data URI is handed to
        // addRelationshipWithData.
        Intent searchIntent = new Intent("com.prilaria.action.SEARCH_TO_ADD_RELATIONSHIP");
        searchIntent.setType("vnd.android.cursor.dir/com.prilaria.crm.provider.account");
        startActivityForResult(searchIntent, REQUEST_ADD_RELATIONSHIP);
    }

    @Override
    protected BaseModel getNewModel() {
        // Not yet implemented/required.
        return null;
    }

    /**
     * The first load builds a new Contact from the cursor; later loads refresh the existing model
     * in place and return that same instance.
     */
    @Override
    protected BaseModel updateModelFromCursor(final BaseModel model, final Cursor cursor) {
        BaseModel rval;
        if (model == null) {
            rval = new Contact(cursor);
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
        // The cast holds because updateModelFromCursor only ever builds Contact objects.
        mContact = (Contact) model;
        getScreenActionBar().setTitle(mContact.getName());
        updateList();
    }

    /**
     * Before building the new list, it removes the context menu registration and the click, scroll
     * and selection listeners. Without this step, a handler from the previous view could cast
     * items from the new adapter to the wrong type.
     */
    private void updateList() {
        unregisterForContextMenu(mListView);
        mListView.setOnItemClickListener(null);
        mListView.setOnScrollListener(null);
        mListView.setOnItemSelectedListener(null);

        switch (mInfoListSelection) {
            case LEADS:
                mListAdapter = new EntityLeadsListAdapter(this, mContact);
                mListView.setAdapter(mListAdapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                   @Override
                   public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {
                       // Opens the clicked lead by its URI with a view intent.
                       Lead lead = (Lead) mListAdapter.getItem(position);
                       Intent intent = new Intent(Intent.ACTION_VIEW, lead.getUri());
                       startActivity(intent);
                   }
                });
                break;
            case TIMELINE:
                mListAdapter = new TimelineListAdapter(this);
                mListView.setAdapter(mListAdapter);
                // The timeline lives under the contact's own URI: for a contact at .../contacts/7,
                // the query goes to .../contacts/7/timeline.
                Uri timelineListUri = getUri().buildUpon().appendPath("timeline").build();
                // No selection or selection arguments are passed, so the whole timeline is
                // queried, sorted newest first by the time column.
                mTimelineListHelper = new PaginatedListHelper(this,
                        (TimelineListAdapter)mListAdapter,
                        timelineListUri,
                        TimelineListAdapter.TIMELINE_PROJECTION,
                        null,
                        null,
                        "time DESC"
                        );
                // The click, scroll and selection listeners are all bound to this same timeline
                // adapter instance.
                mListView.setOnItemClickListener(
                        ((TimelineListAdapter)mListAdapter).getClickListener());
                mListView.setOnScrollListener(
                        new PaginatedListScrollListener(((TimelineListAdapter)mListAdapter)));
                mListView.setOnItemSelectedListener(
                        new PaginatedListSelectionListener(((TimelineListAdapter)mListAdapter)));

                // The spinner is shown before the first page query. loadPage(1) restarts loader 1,
                // so coming back to the timeline queries page one afresh.
                showSpinnerWithText(getString(R.string.loading));
                loadPage(1);
                break;
            case INFO:
            default:
                // Any selection not handled above falls back to the details list, the same as
                // INFO.
                mListAdapter = new ContactInfoListAdapter(this, mContact);
                mListView.setAdapter(mListAdapter);
                // Only the details list is registered for a context menu, which matches the
                // INFO-only cases in onCreateContextMenu and onContextItemSelected.
                registerForContextMenu(mListView);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                   @Override
                   public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {
                       // Each detail row supplies its own action intent, and that intent is
                       // started directly.
                       RelatedData objectClicked = (RelatedData) mListAdapter.getItem(position);
                       startActivity(objectClicked.getActionIntent());
                   }
                });
                break;
        }
        mListView.invalidate();
    }

    @Override
    public void loadPage(int page) {
        // The page number is also the loader id, so each page has its own loader. Calling this
        // again for a page restarts that page's loader, so it is queried afresh.
        getSupportLoaderManager().restartLoader(page, null, mTimelineListHelper);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The list view supplies adapter menu info, so info.position indexes the rows of
        // mListAdapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        switch (mInfoListSelection) {
            case INFO:
                RelatedData data = (RelatedData) mListAdapter.getItem(info.position);
                menu.setHeaderTitle(data.getDescriptionString(this));
                // Related entities get action, edit and remove items; plain data rows get action
                // and copy. The third argument to add sets the display order.
                if (data instanceof RelatedEntity) {
                    menu.add(ContextMenu.NONE, ContextMenuItems.ACTION, 1, data.getActionString(this));
                    menu.add(ContextMenu.NONE, ContextMenuItems.EDIT_RELATIONSHIP, 2,
                            R.string.edit_title);
                    menu.add(ContextMenu.NONE, ContextMenuItems.REMOVE, 3, R.string.remove);
                } else {
                    menu.add(ContextMenu.NONE, ContextMenuItems.ACTION, 1, data.getActionString(this));
                    menu.add(ContextMenu.NONE, ContextMenuItems.COPY, 2, R.string.copy);
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item ids are the ContextMenuItems values added in onCreateContextMenu. For any other
        // list nothing happens, but the event is still reported as handled by returning true.
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        switch (mInfoListSelection) {
            case INFO:
                // Account rows are taken to be the first rows of the details list, since positions
                // are compared with the account count below.
                Contact c = (Contact) getModel();
                RelatedData data = (RelatedData) mListAdapter.getItem(info.position);
                switch (menuItemIndex) {
                    case ContextMenuItems.COPY:
                        ClipboardManager clipboard =
                                (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                        // Puts the row's string value on the clipboard through the text-only
                        // clipboard API.
                        clipboard.setText(data.getString());
                        break;
                    case ContextMenuItems.REMOVE:
                        // Remove is carried out only when the position is an account row, below the
                        // account count. Otherwise it is just logged.
                        if (info.position <= c.getAccounts().size() - 1) {
                            RelatedEntity account = (RelatedEntity) data;
                            c.removeAccount(account);
                            // The account is removed and saved at once, with no confirmation step.
                            doSaveAction();
                        } else {
                            Log.w(TAG, "remove was triggered for a non-Account position in info"
                                        + " list");
                        }
                        break;
                    case ContextMenuItems.ACTION:
                        startActivity(data.getActionIntent());
                        break;
                    case ContextMenuItems.EDIT_RELATIONSHIP:
                        // Uses the same test as remove: with two accounts, positions 0 and 1 open
                        // the note dialog, and position 2 only logs.
                        if (info.position <= c.getAccounts().size() - 1) {
                            changeRelationshipNote((RelatedEntity)data);
                        } else {
                            Log.w(TAG, "edit_relationship was triggered for a non-Account position"
                                        + " in info list");
                        }
                        break;
                    default:
                        Log.w(TAG, "Unrecognized context menu option chosen: " + menuItemIndex);
                        break;
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean rval;
        int selected = item.getItemId();
        // The add-account item is handled here; every other item, including edit, goes to the base
        // class.
        if (selected == R.id.add_account_menu_item) {
            addAccount();
            rval = true;
        } else {
            rval = super.onOptionsItemSelected(item);
        }
        return rval;
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        // Any checked id other than leads or timeline, including the details button, selects INFO.
        switch (checkedId) {
            case R.id.contact_leads_button:
                mInfoListSelection = InfoListSelection.LEADS;
                break;
            case R.id.contact_timeline_button:
                mInfoListSelection = InfoListSelection.TIMELINE;
                break;
            default:
                mInfoListSelection = InfoListSelection.INFO;
                break;
        }
        updateList();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result code is checked; a cancelled search adds nothing.
        if (resultCode == Activity.RESULT_OK) {
            addRelationshipWithData(data);
        }
    }

    private void addRelationshipWithData(final Intent data) {
        // Contact only supports relating to Accounts currently
        Uri relatedUri = data.getData();
        // The picked item's MIME type comes from the content resolver. Only the single account
        // item type goes on to the dialog; any other type is logged and the method returns.
        String contentType = getContentResolver().getType(relatedUri);
        if (!contentType.equals("vnd.android.cursor.item/com.prilaria.crm.provider.account")) {
            Log.e(TAG, "ContactScreen doesn't know how to add relationship to content type "
                    + contentType);
            return;
        }

        // The dialog reports its save back to this screen through the listener set on it.
        RelationshipDialog d = new RelationshipDialog(this, relatedUri);
        d.setOnRelationshipSetListener(this);
        d.show();
    }

    /**
     * Opens the same dialog built from an existing related entity, so the user can change its
     * note.
     */
    private void changeRelationshipNote(final RelatedEntity r) {
        RelationshipDialog d = new RelationshipDialog(this, r);
        d.setOnRelationshipSetListener(this);
        d.show();
    }

    @Override
    public void onRelationshipUpdate(
            final RelationshipDialog.OnRelationshipSaveListener.RelationshipResult result) {
        // Finds the account whose id matches the result and replaces only its note; the loop stops
        // at the first match. If nothing matches, the list is set back and saved unchanged.
        List<RelatedEntity> accounts = ((Contact)getModel()).getAccounts();
        for (RelatedEntity a: accounts) {
            if (a.getId() == result.getRelatedEntity().getId()) {
                a.setRelationship(result.getRelationshipNote());
                break;
            }
        }
        ((Contact)getModel()).setAccounts(accounts);
        doSaveAction();
    }

    @Override
    public void onRelationshipCreate(
            final RelationshipDialog.OnRelationshipSaveListener.RelationshipResult result) {
        ((Contact)getModel()).addRelatedContent(result.getRelatedEntityUri(),
                result.getRelationshipNote());
        // Saves at once after the new account link and its note are added to the model.
        doSaveAction();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void doSaveAction() {
        // Each save builds a new task, given the current model and the content resolver.
        SaveTask task = new SaveTask(this);
        task.execute(new SaveTask.Parameter(getModel(), getContentResolver()));
    }

    @Override
    public void doCancelAction() {
        // Not currently implemented
    }

    @Override
    public void showSavingDialog() {
        // Uses the same spinner that the timeline shows while loading.
        showSpinnerWithText(getText(R.string.global_saving).toString());
    }

    @Override
    public void dismissSavingDialog() {
        dismissSpinner();
    }

    @Override
    public void showSuccessfulSaveMessage() {
        Toast.makeText(this, getText(R.string.global_save_successful).toString(),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showUnsuccessfulSaveMessage() {
        Toast.makeText(this, getText(R.string.global_save_failed).toString(),
                Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onSaveCompleted(final android.net.Uri uri) {
        // After a save, reloads the content so the screen shows what was stored.
        updateContent();
    }

    /**
     * Ids for the context menu items. Each must differ from the others and match the value used
     * when the item is added in onCreateContextMenu.
     */
    protected static class ContextMenuItems {
        public static final int COPY = 1;
        public static final int REMOVE = 3;
        public static final int ACTION = 4;
        public static final int EDIT_RELATIONSHIP = 5;
    }

    /**
     * The three lists the selector can show. The value is stored in the saved state by
     * serialization, so renaming a constant changes what a restored state can read back.
     */
    protected enum InfoListSelection {
        INFO,
        LEADS,
        TIMELINE;
    }

    /**
     * Bundle key for the saved list selection.
     */
    private static final class InstanceState {
        public static final String INFO_LIST_SELECTION = "INFO_LIST_SELECTION";
    }
}

/*
 * Shows one account and lets the user switch between four lists (account details, leads, contacts
 * and timeline) with a segmented selector. A loaded model is stored in mAccount, and updateList
 * then rebuilds whichever list mInfoListSelection names. That selection survives recreation and
 * also decides the context menu and how its items are handled. Contact links are added through a
 * search result and a RelationshipDialog, and are edited or removed from the contacts context
 * menu. Each such change alters the Account model, starts a SaveTask, and calls updateContent once
 * the save completes.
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
import com.prilaria.crm.list.AccountInfoListAdapter;
import com.prilaria.crm.list.EntityContactsListAdapter;
import com.prilaria.crm.list.EntityLeadsListAdapter;
import com.prilaria.crm.list.PaginatedListScrollListener;
import com.prilaria.crm.list.PaginatedListSelectionListener;
import com.prilaria.crm.list.TimelineListAdapter;
import com.prilaria.crm.models.Account;
import com.prilaria.crm.models.BaseModel;
import com.prilaria.crm.models.Lead;
import com.prilaria.crm.models.RelatedData;
import com.prilaria.crm.models.RelatedEntity;
import com.prilaria.crm.screens.util.PaginatedListHelper;
import com.prilaria.crm.util.SaveTask;

import java.util.List;

/**
 * The edit-screen role is used only to save relationship changes, because updateModelFromViews
 * reads nothing from the views.
 */
public class AccountScreen extends BaseEntityScreen
                           implements EditScreen, RadioGroup.OnCheckedChangeListener,
                                      RelationshipDialog.OnRelationshipSaveListener
{
    private final static String TAG = AccountScreen.class.getSimpleName();

    /**
     * These ids are attached to context menu items and matched again in onContextItemSelected.
     * INFO uses ACTION and COPY, and CONTACTS uses ACTION, EDIT_RELATIONSHIP and REMOVE.
     */
    protected static class ContextMenuItems {
        public static final int COPY = 1;
        public static final int REMOVE = 3;
        public static final int ACTION = 4;
        public static final int EDIT_RELATIONSHIP = 5;
    }

    /**
     * This is the Bundle key under which the selected list is kept across activity recreation.
     */
    private static final class InstanceState {
        public static final String INFO_LIST_SELECTION = "INFO_LIST_SELECTION";
    }
    
    /**
     * Request code for the contact search that starts when the add row of the contacts list is
     * tapped.
     */
    public static final int REQUEST_ADD_RELATIONSHIP = 1;

    /**
     * Selects the list the segmented selector shows. updateList, both context menu methods and
     * onCheckedChanged all branch on this value.
     */
    protected enum InfoListSelection {
        INFO, LEADS, CONTACTS, TIMELINE;
    }

    /**
     * The adapter of the list now showing, replaced on every updateList call. Item positions are
     * only meaningful against the current selection.
     */
    private ListAdapter mListAdapter = null;

    private ListView mListView;
    private SegmentedRadioGroup mInfoListSelector;
    /**
     * Built only when the timeline list is shown; loadPage depends on it being set.
     */
    private PaginatedListHelper mTimelineListHelper;
    private InfoListSelection mInfoListSelection;
    /**
     * Holds the last model passed to updateViewsFromModel. The info, leads and contacts adapters
     * are built from it.
     */
    private Account mAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getScreenActionBar().addImage(R.drawable.entity_account);
        mListView = (ListView)findViewById(R.id.account_info_list);
        mInfoListSelector = (SegmentedRadioGroup)findViewById(R.id.account_info_selector);
        // The button is checked before onResume attaches the listener, so this default does not
        // call updateList.
        mInfoListSelector.check(R.id.account_info_button);
        mInfoListSelection = InfoListSelection.INFO;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The enum is Serializable, so it can be stored directly in the Bundle.
        outState.putSerializable(InstanceState.INFO_LIST_SELECTION, mInfoListSelection);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored before onResume registers the checked-change listener, so the next updateList
        // call shows this list.
        mInfoListSelection = (InfoListSelection)savedInstanceState.getSerializable(
                InstanceState.INFO_LIST_SELECTION);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached here rather than in onCreate, so checks made during creation
        // and restore do not call updateList.
        mInfoListSelector.setOnCheckedChangeListener(this);
    }
    
    @Override
    protected BaseModel updateModelFromCursor(BaseModel model, Cursor cursor) {
        // The first load creates the Account from the cursor. Later loads refresh the same
        // instance in place.
        if(model == null) {
            model = new Account(cursor);
        } else {
            model.update(cursor);
        }
        return model;
    }

    @Override
    protected void updateViewsFromModel(BaseModel model) {
        mAccount = (Account)model;
        getScreenActionBar().setTitle(mAccount.getName());
        // Every model refresh rebuilds the current list, so the list reflects the newly loaded
        // data.
        updateList();
    }
    
    @Override
    protected void updateModelFromViews() {
    }
    
    private void updateList() {
        // Clears the previous list's context menu and listeners first. Leads register no context
        // menu, and only the timeline sets scroll and selection listeners, so old handlers would
        // otherwise act on the new adapter.
        unregisterForContextMenu(mListView);
        mListView.setOnItemClickListener(null);
        mListView.setOnScrollListener(null);
        mListView.setOnItemSelectedListener(null);
        switch(mInfoListSelection) {
            case LEADS:
                // Tapping a lead opens it with a VIEW intent on its URI. This list has no context
                // menu.
                mListAdapter = new EntityLeadsListAdapter(this, mAccount);
                mListView.setAdapter(mListAdapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Lead l = (Lead)mListAdapter.getItem(position);
                        Intent intent = new Intent(Intent.ACTION_VIEW, l.getUri());
                        startActivity(intent);
                    }
                });
                mListView.invalidate();
                break;
            case CONTACTS:
                mListAdapter = new EntityContactsListAdapter(this, mAccount, true);
                mListView.setAdapter(mListAdapter);
                registerForContextMenu(mListView);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The add row starts a search for contacts. Its result returns through
                        // onActivityResult.
                        if(position == EntityContactsListAdapter.ADD_BUTTON_POSITION) {
                            Intent searchIntent = new Intent("com.prilaria.action.SEARCH_TO_ADD_RELATIONSHIP");
                            searchIntent.setType("vnd.android.cursor.dir/com.prilaria.crm.provider.contact");
                            startActivityForResult(searchIntent, REQUEST_ADD_RELATIONSHIP);
                        } else {
                            RelatedEntity c = (RelatedEntity)mListAdapter.getItem(position);
                            Intent intent = new Intent(Intent.ACTION_VIEW, c.getUri());
                            startActivity(intent);
                        }
                    }
                });
                mListView.invalidate();
                break;
            case TIMELINE:
                mListAdapter = new TimelineListAdapter(this);
                mListView.setAdapter(mListAdapter);
                // The timeline query URI is the account URI with one more path segment; for
                // example, an account URI U becomes U/timeline.
                final Uri timelineListUri = getUri().buildUpon().appendPath("timeline").build();
                // The helper binds this adapter to the timeline query with no selection filter,
                // sorted newest first by time.
                mTimelineListHelper = new PaginatedListHelper(this, (TimelineListAdapter)mListAdapter, timelineListUri, 
                        TimelineListAdapter.TIMELINE_PROJECTION, null, null,
                        "time DESC");
                mListView.setOnItemClickListener(((TimelineListAdapter)mListAdapter).getClickListener());
                mListView.setOnScrollListener(new PaginatedListScrollListener((TimelineListAdapter)mListAdapter));
                mListView.setOnItemSelectedListener(new PaginatedListSelectionListener((TimelineListAdapter)mListAdapter));
                // A loading spinner is shown before page 1 is requested. The helper must already
                // exist, because loadPage passes it to the loader manager.
                showSpinnerWithText(getString(R.string.loading));
                loadPage(1);
                mListView.invalidate();
                break;
            case INFO:
            default:
                // Info rows are RelatedData entries, and tapping one starts that entry's own
                // action intent.
                mListAdapter = new AccountInfoListAdapter(this, mAccount);
                mListView.setAdapter(mListAdapter);
                registerForContextMenu(mListView);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        RelatedData objectClicked = (RelatedData)mListAdapter.getItem(position);
                        startActivity(objectClicked.getActionIntent());
                    }
                });
                mListView.invalidate();
                break;
        }
    }
    
    /**
     * The page number is also the loader id. The loader is restarted, so a page asked for again
     * is queried afresh for the current adapter instead of handing back its old data.
     */
    public void loadPage(int page) {
        // Assumes mTimelineListHelper is set, which happens only when updateList builds the
        // timeline list.
        getSupportLoaderManager().restartLoader(page, null, mTimelineListHelper);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The menu contents follow the list currently shown and mirror the branches in
        // onContextItemSelected.
        switch(mInfoListSelection) {
            case INFO:
            default: {
                RelatedData data = (RelatedData)mListAdapter.getItem(info.position);
                menu.setHeaderTitle(data.getDescriptionString(this));
                // The ordering value starts at 1 and increases, so items appear in the order they
                // are added.
                int menuOrderingIndex = 1;
                menu.add(ContextMenu.NONE, ContextMenuItems.ACTION, menuOrderingIndex++, data.getActionString(this));
                menu.add(ContextMenu.NONE, ContextMenuItems.COPY, menuOrderingIndex++, R.string.copy);
            } break;
            case CONTACTS:
                // The add row gets no menu, so only real contacts can be viewed, edited or
                // removed.
                if(info.position != EntityContactsListAdapter.ADD_BUTTON_POSITION) {
                    RelatedEntity contact = (RelatedEntity)mListAdapter.getItem(info.position);
                    menu.setHeaderTitle(contact.getName());
                    
                    int menuOrderingIndex = 1;
                    menu.add(ContextMenu.NONE, ContextMenuItems.ACTION, menuOrderingIndex++, R.string.action_view);
                    menu.add(ContextMenu.NONE, ContextMenuItems.EDIT_RELATIONSHIP, menuOrderingIndex++, R.string.edit_title);
                    menu.add(ContextMenu.NONE, ContextMenuItems.REMOVE, menuOrderingIndex++, R.string.remove);
                }
                break;
            case LEADS:
            case TIMELINE:
                // No context menus for these lists
                break;
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position indexes the current adapter, the same one the menu was built from.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        switch(mInfoListSelection) {
            case INFO:
            default: {
                RelatedData data = (RelatedData)mListAdapter.getItem(info.position);
                switch(menuItemIndex) {
                    case ContextMenuItems.COPY:
                        ClipboardManager clipboard = (ClipboardManager) 
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(data.getString());
                        break;
                    case ContextMenuItems.ACTION:
                        startActivity(data.getActionIntent());
                        break;
                    default:
                        Log.w(TAG, "Unrecognized context menu option chosen: " + menuItemIndex);
                        break;
                }
            } break;
            case CONTACTS: {
                    final RelatedEntity contact = (RelatedEntity)mListAdapter.getItem(info.position);
                    switch(menuItemIndex) {
                        case ContextMenuItems.REMOVE:
                            ((Account)getModel()).removeContact(contact);
                            doSaveAction();
                            break;
                        case ContextMenuItems.ACTION: {
                                Intent intent = new Intent(Intent.ACTION_VIEW, contact.getUri());
                                startActivity(intent);
                            }
                            break;
                        case ContextMenuItems.EDIT_RELATIONSHIP:
                            changeRelationshipNote(contact);
                            break;
                        default:
                            Log.w(TAG, "Unrecognized context menu option chosen: "
                                    + menuItemIndex);
                            break;
                    }
                } break;
            case LEADS:
            case TIMELINE:
                // No context menus for these lists
                break;
        }
        
        // Always reports the item as handled, even for unrecognized ids or for lists without
        // menus.
        return true;
    }
    
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the tapped segment to a list. Any id not listed falls back to INFO, and the list is
        // then rebuilt.
        switch(checkedId) {
            case R.id.account_leads_button:
                mInfoListSelection = InfoListSelection.LEADS;
                break;
            case R.id.account_contacts_button:
                mInfoListSelection = InfoListSelection.CONTACTS;
                break;
            case R.id.account_timeline_button:
                mInfoListSelection = InfoListSelection.TIMELINE;
                break;
            case R.id.account_info_button:
            default:
                mInfoListSelection = InfoListSelection.INFO;
                break;
        }
        updateList();
    }
    
    @Override
    protected int getContentViewLayoutResource() {
        return R.layout.account_screen;
    }
    
    @Override
    protected int getMenuResource() {
        return R.menu.account_menu;
    }

    @Override
    protected int getEditMenuItemId() {
        return R.id.edit_account_menu_item;
    }
    
    /**
     * Fired when a result from a startActivityForResult comes back.
     * 
     * For now that can mean a search result from an "Add Contact" flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result goes on to add a relationship, so a cancelled search adds
        // nothing.
        if(Activity.RESULT_OK == resultCode) {
            addRelationshipWithData(data);
        }
    }
    
    private void addRelationshipWithData(Intent data) {
        final Uri relatedUri = data.getData();
        // The content resolver's MIME type for the returned URI decides whether it can be linked.
        // Only a single contact item type is accepted.
        String contentType = getContentResolver().getType(relatedUri);
        if(!contentType.equals("vnd.android.cursor.item/com.prilaria.crm.provider.contact")) {
            Log.e(TAG, "AccountScreen doesn't know how to add relationship to content type " 
                    + contentType);
            // shouldn't ever really get here
            return;
        }
        
        // The dialog is built from the chosen URI and reports back to this screen as its listener.
        final RelationshipDialog dialog = new RelationshipDialog(this, relatedUri);
        dialog.setOnRelationshipSetListener(this);
        dialog.show();
    }
    
    private void changeRelationshipNote(RelatedEntity relatedEntity) {
        // The dialog is built from the existing contact link so its note can be changed; this
        // screen receives the result.
        final RelationshipDialog dialog = new RelationshipDialog(this, relatedEntity);
        dialog.setOnRelationshipSetListener(this);
        dialog.show();
    }

    public void onRelationshipUpdate(RelationshipDialog.OnRelationshipSaveListener.RelationshipResult result) {
        // Finds the edited contact by id and updates only the first match. If nothing matches, the
        // list is saved unchanged.
        List<RelatedEntity> contacts = ((Account)getModel()).getContactStubs();
        for(RelatedEntity c : contacts) {
            if(c.getId() == result.getRelatedEntity().getId()) {
                c.setRelationship(result.getRelationshipNote());
                break;
            }
        }
        ((Account)getModel()).setContacts(contacts);
        doSaveAction();
    }
    
    public void onRelationshipCreate(RelationshipDialog.OnRelationshipSaveListener.RelationshipResult result) {
        ((Account)getModel()).addRelatedContent(result.getRelatedEntityUri(), 
                result.getRelationshipNote());
        doSaveAction();
    }
    
    public void doSaveAction() {
        // Each save runs as a new SaveTask that receives this screen, the whole model and the
        // content resolver.
        SaveTask task = new SaveTask(this);
        task.execute(new SaveTask.Parameter(getModel(), getContentResolver()));
    }

    /**
     * There is nothing to roll back on cancel, because each change is saved as soon as it is made.
     */
    public void doCancelAction() { /* No-op */ }

    public void showSavingDialog() {
        showSpinnerWithText(getText(R.string.global_saving).toString());
    }

    public void dismissSavingDialog() {
        dismissSpinner();
    }

    public void showSuccessfulSaveMessage() {
        Toast.makeText(this, getText(R.string.global_save_successful).toString(),
                Toast.LENGTH_SHORT).show();
    }

    public void showUnsuccessfulSaveMessage() {
        Toast.makeText(this, getText(R.string.global_save_failed).toString(),
                Toast.LENGTH_SHORT).show();
    }
    
    /**
     * The saved model's URI is unused; updateContent is called so the screen picks up the stored
     * change.
     */
    public void onSaveCompleted(Uri savedModelUri) {
        updateContent();
    }
    
    @Override
    protected BaseModel getNewModel() {
        // Modifying and saving weird on this screen, as the content just returns to the "view"
        // state after saving. We're kind of overloading the Edit mode as a way to modify the
        // relationships to leads and contacts.
        // And you can't actually create Accounts from this screen anyway.
        // Returning null here and preventing save actions from getting here.
        return null;
    }

}

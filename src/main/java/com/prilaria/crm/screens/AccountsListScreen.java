/*
 * Lists every account sorted by name in a paged list, and opens an account when its row is tapped.
 * A menu item starts account creation, and an OK result opens the new account. Search goes
 * straight to an account search activity. The query pieces (content URI, projection, sort order,
 * and no selection or arguments) are supplied through overrides of BaseListScreen, and
 * AccountsListAdapter turns each cursor row into an Account for binding.
 */
package com.prilaria.crm.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.list.PaginatedListAdapter;
import com.prilaria.crm.list.ViewBinders;
import com.prilaria.crm.list.ViewTags;
import com.prilaria.crm.models.Account;

public class AccountsListScreen extends BaseListScreen {

    private static final String TAG = AccountsListScreen.class.getSimpleName();

    /**
     * The columns each row needs: bindView builds an Account from the cursor, so these columns
     * must stay in step with what that constructor reads.
     */
    private static final String[] ACCOUNTS_ITEM_PROJECTION = new String[] {
        "_id", "name", "blob" };
    
    /**
     * Request code for the new-account screen. onActivityResult passes any OK result on to
     * onNewAccountCreated.
     */
    private static final int REQUEST_NEW_ACCOUNT = 1;
    
    /**
     * A paged adapter that builds one Account per cursor row and binds it into the account row
     * layout.
     */
    private final class AccountsListAdapter extends PaginatedListAdapter {
        public AccountsListAdapter(NutshellScreen dataScreen) {
            super(dataScreen);
        }
        
        @Override
        public void bindView(View convertView, Context context, Cursor cursor) {            
            // Populate Account details from the current cursor position.
            Account account = new Account(cursor);
            ViewBinders.bindAccountListItemView(convertView, account);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent, LayoutInflater inflater) {
            // Inflate a new view when there's nothing to reuse.
            final View view = inflater.inflate(R.layout.account_list_item, parent, false);
            // A holder is built once for each inflated view and kept as its tag for later binds.
            view.setTag(new ViewTags.AccountListItemViewHolder(view));
            return view;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getScreenActionBar().setTitle(getString(R.string.accounts));
    }
    
    /**
     * Fired when a result from a startActivityForResult comes back.
     * 
     * For now that can mean a new Account.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(Activity.RESULT_OK == resultCode) {
            onNewAccountCreated(data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.accounts_list_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.new_account_menu_item:
                // An INSERT intent on the accounts URI asks for a new-account screen, whose result
                // comes back through onActivityResult.
                Intent intent = new Intent(Intent.ACTION_INSERT, NutshellContentContract.Accounts.CONTENT_URI);
                startActivityForResult(intent, REQUEST_NEW_ACCOUNT);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onSearchRequested() {
        Intent search = new Intent(Intent.ACTION_SEARCH);
        search.setType("vnd.android.cursor.dir/com.prilaria.crm.provider.account");
        // Launches the account search activity directly, and false tells the platform that no
        // search UI of its own was started.
        startActivity(search);
        return false;
    }
    
    @Override
    protected boolean doesSupportSearch() {
        return true;
    }
    
    @Override
    protected PaginatedListAdapter getEmptyListAdapter() {
        return new AccountsListAdapter(this);
    }
    
    @Override
    protected Uri getListContentUri() {
        return NutshellContentContract.Accounts.CONTENT_URI;
    }

    @Override
    protected String[] getListProjection() {
        return ACCOUNTS_ITEM_PROJECTION;
    }

    @Override
    protected String getListSelection() {
        // A null selection and null arguments mean the query applies no filter.
        return null;
    }

    @Override
    protected String[] getListSelectionArgs() {
        return null;
    }

    @Override
    protected String getListSortOrder() {
        // Rows are sorted alphabetically by the name column.
        return "name ASC";
    }

    @Override
    protected AdapterView.OnItemClickListener getListItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final long accountId = mListAdapter.getItemId(position);
                // The row id is appended as a path segment; for example, id 42 gives the accounts
                // content URI followed by /42.
                final Uri accountUri = Uri.withAppendedPath(NutshellContentContract.Accounts.CONTENT_URI, accountId+"");
                navigateToAccount(accountUri);
            }
        };
    }
    
    private final void onNewAccountCreated(Intent data) {
        // The created account's URI comes back as the intent's data and is opened with a VIEW
        // intent.
        final Uri accountUri = data.getData();
        navigateToAccount(accountUri);
    }
    
    private final void navigateToAccount(Uri accountUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, accountUri);
        startActivity(intent);
    }    
}

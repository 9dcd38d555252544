/*
 * Lets the user search one kind of CRM record by text and hand a picked or newly created record
 * back to the caller as an activity result. Typing three or more characters sends an asynchronous
 * query to the search content URI through SearchQueryHandler, and the result cursor reaches the
 * list adapter through onSearchDidComplete. For account and contact searches it also shows a
 * create button. A tapped row becomes an intent holding the record's URI and name: competitors
 * return at once, products return once their stored blob no longer carries a stub key, and other
 * types open a further screen whose OK result is passed straight back. Observers re-run the search
 * when search content changes and re-check a chosen product when product content changes.
 */
package com.prilaria.crm.screens;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;

import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.content.NutshellContentProvider;
import com.prilaria.crm.list.ViewBinders;
import com.prilaria.crm.list.ViewTags;
import com.prilaria.crm.models.Account;
import com.prilaria.crm.models.Lead;
import com.prilaria.ui.CreateFromSearchButtonLayout;
import com.prilaria.ui.LoadingSpinner;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launching intent must carry both a MIME type and an action. The type is read with equals in
 * several places, and the action is compared in the two getIntentAction methods, so a missing
 * value throws NullPointerException.
 */
public class EntitySearchScreen extends ListActivity implements View.OnClickListener, CreateFromSearchButtonLayout.OnCreateEntityClickListener {
	
	/**
	 * A product whose JSON blob has this key is treated as still loading, so picking it waits
	 * instead of returning.
	 */
	private static final String STUB_JSON_KEY = "stub";
	/**
	 * Create, view and relationship screens are all started with this one code, and
	 * onActivityResult does not check it.
	 */
	private static final int REQUEST_SEARCH_RESULT = 1;
	
	/**
	 * The MIME type of the launching intent. It picks the adapter's row layout, whether creating
	 * is supported, and the forContentType parameter of each query.
	 */
	private String mContentType;
	private SearchResultsListAdapter mListAdapter;
	private SearchQueryHandler mSearchHandler;
	private CreateFromSearchButtonLayout mCreateEntityButton;
	private LoadingSpinner mLoadingSpinner;
	/**
	 * The intent built for the last tapped row. ProductContentObserver reads it to learn which
	 * product it is waiting on. It stays null until a row is tapped.
	 */
	private Intent mResultData;
	private ProductContentObserver mProductContentObserver;
	/**
	 * Set once in onCreate; true only for the account and contact list types.
	 */
	private boolean mIsCreateEntitySupported;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entity_search_screen);
		mContentType = getIntent().getType();
		findViewById(R.id.entity_search_cancel_button).setOnClickListener(this);
		((EditText)findViewById(R.id.entity_search_field)).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				// afterTextChanged fires on every edit, so each keystroke that leaves three or
				// more characters starts another query.
				onSearchTextChanged(s.toString());
			}
		});
		mCreateEntityButton = (CreateFromSearchButtonLayout)findViewById(R.id.entity_search_create_entity);
		mCreateEntityButton.setOnCreateEntityClickListener(this);
		
		String ct = getCreateEntityButtonContentTypeForType(mContentType);
		mCreateEntityButton.setContentType(ct);
		// A null button type means the create button never becomes visible, whatever is typed.
		setCreateEntitySupported(ct != null);
		
		mListAdapter = new SearchResultsListAdapter(this, mContentType);
		setListAdapter(mListAdapter);
		
		mSearchHandler = new SearchQueryHandler(this);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				long itemId = mListAdapter.getItemId(position);
				// getItem returns the adapter's shared cursor, moved to this position rather than
				// copied, so both columns are read before anything else moves it.
				Cursor item = (Cursor)mListAdapter.getItem(position);
				// getColumnIndexOrThrow throws IllegalArgumentException if the search provider
				// leaves out a column; the handler's projection asks for both entityType and name.
				int entityTypeColIdx = item.getColumnIndexOrThrow("entityType");
				int nameColIdx = item.getColumnIndexOrThrow("name");
				String entityType = item.getString(entityTypeColIdx);
				String name = item.getString(nameColIdx);
				EntitySearchScreen.this.onItemClick(itemId, name, entityType);
			}
		});
		
		mLoadingSpinner = new LoadingSpinner(this);
	}
	
	@Override
	protected void onResume() {
		// A fresh observer is made on each resume and unregistered in onPause, so registrations
		// never pile up across pauses.
		mProductContentObserver = new ProductContentObserver(this);
		getContentResolver().registerContentObserver(NutshellContentContract.Products.CONTENT_URI, true, mProductContentObserver);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the search-content observer that SearchQueryHandler registered in its constructor
		// during onCreate.
		mSearchHandler.unregisterContentObservation();
		getContentResolver().unregisterContentObserver(mProductContentObserver);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result from a follow-on screen becomes this screen's result, and the screen
		// closes. A cancelled result leaves the screen open for another search.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.entity_search_cancel_button:
				cancelButtonClicked();
			break;
		}
	}
	
	@Override
	public void onCreateEntityClick(CreateFromSearchButtonLayout button) {
		Intent intent = new Intent();
		// The URI comes from the searched content type, and the title is the text last typed, as
		// stored in the button by showCreateEntityButtonWithText.
		intent.setData(getCreateEntityContentUri());
		intent.putExtra(Intent.EXTRA_TITLE, getCreateEntityName());
		String action = getIntentActionForCreateEntityClick();
		intent.setAction(action);
		startActivityForResult(intent, REQUEST_SEARCH_RESULT);
	}
	
	public void onSearchWillBegin() {
		showSearchingDialog();
	}
	
	public void onSearchDidComplete(Cursor c) {
		dismissSearchingDialog();
		// CursorAdapter.changeCursor closes the previous cursor, so the activity stops managing it
		// first. The new one is handed to the activity so its lifecycle follows the screen's.
		if (mListAdapter.getCursor() != null) {
			stopManagingCursor(mListAdapter.getCursor());
		}
		mListAdapter.changeCursor(c);
		startManagingCursor(c);
	}
	
	/**
	 * Maps the two list types that can be created to the button's own type string. Every other
	 * type gives null; a lead search, for example, returns null, which turns creating off.
	 */
	private static final String getCreateEntityButtonContentTypeForType(String contentType) {
		String ct = null;
		if (contentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.account")) {
			ct = "account";
		} else if (contentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.contact")) {
			ct = "contact";
		}
		
		return ct;
	}
	
	private final String getCreateEntityName() {
		return mCreateEntityButton.getName();
	}
	
	private final String getCreateEntityContentType() {
		return mContentType;
	}
	
	private final Uri getCreateEntityContentUri() {
		return NutshellContentProvider.ContentUriUtilities.getContentUriForContentType(getCreateEntityContentType());
	}
	
	protected final void showSearchingDialog() {
	}
	
	protected final void dismissSearchingDialog() {
	}
	
	private final void cancelButtonClicked() {
		finish();
	}
	
	private final void onSearchTextChanged(String text) {
		// With "ab" the button hides and no query runs, but the previous results stay listed. With
		// "abc" the button is labelled "abc" and a query for "abc" starts.
		if (text.length() >= 3) {
			showCreateEntityButtonWithText(text);
			search(text);
		} else {
			hideCreateEntityButton();
		}
	}
	
	private final void search(String text) {
		onSearchWillBegin();
		mSearchHandler.startSearchQuery(mContentType, text);
	}
	
	private void setCreateEntitySupported(boolean isSupported) {
		mIsCreateEntitySupported = isSupported;
	}
	
	private boolean isCreateEntitySupported() {
		return mIsCreateEntitySupported;
	}
	
	private final void showCreateEntityButtonWithText(String text) {
		mCreateEntityButton.setName(text);
		showCreateEntityButton();
	}
	
	private final void showCreateEntityButton() {
		// Showing depends on support, while hiding is unconditional, so unsupported types never
		// show the button.
		if (isCreateEntitySupported()) {
			mCreateEntityButton.setVisibility(View.VISIBLE);
		}
	}
	
	private final void hideCreateEntityButton() {
		mCreateEntityButton.setVisibility(View.GONE);
	}
	
	private final void onItemClick(long itemId, String name, String entityType) {
		// For example, entityType "Products" with itemId 42 gives the URI returned for that entity
		// type with "/42" appended.
		Uri uri = Uri.withAppendedPath(
				NutshellContentProvider.ContentUriUtilities.getContentUriForEntityType(entityType),
				itemId + "");
		Intent intent = new Intent();
		intent.setData(uri);
		intent.putExtra(Intent.EXTRA_TITLE, name);
		// Stored before branching, so ProductContentObserver can find the product while a stub is
		// still loading.
		setResultData(intent);
		// Lower-casing makes the comparisons ignore case, so "Products" and "products" take the
		// same branch.
		entityType = entityType.toLowerCase();
		boolean isEntityProduct = entityType.equals("products");
		boolean isEntityCompetitor = entityType.equals("competitors");
		if (isEntityCompetitor) {
			setResult(RESULT_OK, intent);
			finish();
		} else if (isEntityProduct) {
			finishWithProduct(intent);
		} else {
			// Accounts, contacts, leads and any other types open the next screen. Its OK result
			// finishes this screen through onActivityResult.
			String action = getIntentActionForItemClick();
			intent.setAction(action);
			startActivityForResult(intent, REQUEST_SEARCH_RESULT);
		}
	}
	
	private final String getIntentActionForItemClick() {
		// A relationship search goes on to add the relationship; any other action just views the
		// record.
		return getIntent().getAction().equals("com.prilaria.action.SEARCH_TO_ADD_RELATIONSHIP") ? "com.prilaria.crm.action.ADD_RELATIONSHIP" : Intent.ACTION_VIEW;
	}
	
	private final String getIntentActionForCreateEntityClick() {
		return getIntent().getAction().equals("com.prilaria.action.SEARCH_TO_ADD_RELATIONSHIP") ? "com.prilaria.crm.action.INSERT_AND_ADD_RELATIONSHIP" : Intent.ACTION_INSERT;
	}
	
	protected void setResultData(Intent data) {
		mResultData = data;
	}
	
	protected Intent getResultData() {
		return mResultData;
	}
	
	// A stub product is still being loaded; wait for the product observer to call back.
	protected final void finishWithProduct(Intent data) {
		// Runs from onItemClick and again from ProductContentObserver on each product change. It
		// finishes as soon as a check finds no stub key, and shows the spinner each time one is
		// still found.
		Uri productUri = data.getData();
		if (isStubProductContent(getContentResolver(), productUri)) {
			mLoadingSpinner.setText(getString(R.string.loading)).show();
		} else {
			mLoadingSpinner.dismiss();
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	private final boolean isStubProductContent(ContentResolver cr, Uri productUri) {
		// Returns true only when the first row has a blob column whose text parses as a JSON
		// object containing the stub key. An empty cursor, a missing column or an unparsable blob
		// all count as not a stub, so the screen finishes.
		boolean isStub = false;
		Cursor c = cr.query(productUri, null, null, null, null);
		if (c.moveToFirst()) {
			int blobColIdx = c.getColumnIndex("blob");
			if (blobColIdx != -1) {
				try {
					String blobString = c.getString(blobColIdx);
					JSONObject productJSON = new JSONObject(blobString);
					isStub = productJSON.has(STUB_JSON_KEY);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// The JSONException is caught inside, so the cursor is closed on every path once the query
		// returns.
		c.close();
		
		return isStub;
	}
	
	private final static Uri getContentUriForType(String type) {
		// Maps four list types to contract URIs and returns null for any other type.
		Uri contentUri = null;
		if (type.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.account")) {
			contentUri = NutshellContentContract.Accounts.CONTENT_URI;
		} else if (type.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.contact")) {
			contentUri = NutshellContentContract.Contacts.CONTENT_URI;
		} else if (type.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.participant")) {
			contentUri = NutshellContentContract.Participants.CONTENT_URI;
		} else if (type.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.lead")) {
			contentUri = NutshellContentContract.Leads.CONTENT_URI;
		}
		
		return contentUri;
	}

	/**
	 * Runs search queries through AsyncQueryHandler and delivers the results on the thread that
	 * created it. The handler holds the screen only weakly, so a pending query does not keep a
	 * closed screen reachable.
	 */
	private static final class SearchQueryHandler extends AsyncQueryHandler {
		
		private static final String CONTENT_TYPE_PARAM = "forContentType";
		private static final String SEARCH_STRING_PARAM = "string";
		
		private static final Uri SEARCH_URI = NutshellContentContract.Search.CONTENT_URI;
		
		/**
		 * The screen reads _id, name and entityType from these columns; the adapter parses blob
		 * for accounts and leads.
		 */
		private static final String[] PROJECTION = new String[] {
			"_id",
			"name",
			"blob",
			"entityType",
			"stub"
		};
		
		private final ContentResolver mContentResolver;
		private final WeakReference<EntitySearchScreen> mSearchScreenRef;
		/**
		 * The last URI queried, which SearchContentObserver re-runs; it stays null until the first
		 * search.
		 */
		protected Uri mCurrentSearchUri;
		private final SearchContentObserver mContentObserver;
		
		public SearchQueryHandler(EntitySearchScreen context) {
			super(context.getContentResolver());
			mSearchScreenRef = new WeakReference<EntitySearchScreen>(context);
			mContentResolver = context.getContentResolver();
			mContentObserver = new SearchContentObserver();
			mContentResolver.registerContentObserver(SEARCH_URI, true, mContentObserver);
		}
		
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A cursor is owned here until it is handed to the screen. If the screen is gone or
			// finishing, nothing else will close it, so it is closed here.
			EntitySearchScreen searchScreen = mSearchScreenRef.get();
			if (searchScreen != null) {
				if (!searchScreen.isFinishing()) {
					searchScreen.onSearchDidComplete(cursor);
					
				} else {
					if (cursor != null) {
						cursor.close();
					}
				}
			} else if (cursor != null) {
				cursor.close();
			}
		}
		
		public void startSearchQuery(String contentType, String searchString) {
			// For content type T and text "acme" this builds the search URI with
			// forContentType=T&string=acme appended, with the values URI-encoded by the builder.
			Uri uri = SEARCH_URI.buildUpon()
							.appendQueryParameter(CONTENT_TYPE_PARAM, contentType)
							.appendQueryParameter(SEARCH_STRING_PARAM, searchString)
							.build();
			mCurrentSearchUri = uri;
			// Saved before the query starts, so a content change seen after this point re-runs the
			// newest search.
			doSearchQuery(mCurrentSearchUri);
		}
		
		private void doSearchQuery(Uri uri) {
			// Every query uses token 0 and no cookie, and earlier ones are not cancelled.
			// Overlapping queries each reach onQueryComplete, and whichever finishes last fills
			// the list.
			startQuery(0, null, uri, PROJECTION, null, null, null);
		}
		
		public void unregisterContentObservation() {
			// The observer is unregistered only while the screen can still be reached through the
			// weak reference.
			EntitySearchScreen searchScreen = mSearchScreenRef.get();
			if (searchScreen != null) {
				mContentResolver.unregisterContentObserver(mContentObserver);
			}
		}
		
		// Re-runs the current search whenever the search content changes.
		private final class SearchContentObserver extends ContentObserver {

			public SearchContentObserver() {
				// The Handler binds to the constructing thread, the main thread in onCreate, so
				// onChange runs there.
				super(new Handler());
			}
			
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				// Nothing is searched for before the first query starts.
				if (mCurrentSearchUri != null) {
					doSearchQuery(mCurrentSearchUri);
				}
			}
		}
	}
	
	private final class ProductContentObserver extends ContentObserver {
		
		/**
		 * Unlike SearchQueryHandler, this observer holds the screen strongly, but it is
		 * unregistered in each onPause.
		 */
		private final EntitySearchScreen mEntitySearchScreen;
		
		public ProductContentObserver(EntitySearchScreen screen) {
			super(new Handler());
			mEntitySearchScreen = screen;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Waits on the product intent that onItemClick stored through setResultData. Any change
			// under the Products URI re-runs the stub check, so the screen finishes once the
			// product's blob no longer has the stub key. With no product picked it does nothing.
			Intent picked = mEntitySearchScreen.getResultData();
			if (picked != null && "products".equals(NutshellContentProvider.ContentUriUtilities.getEntityTypeForUri(picked.getData()))) {
				mEntitySearchScreen.finishWithProduct(picked);
			}
		}
	}
	
	/**
	 * Chooses row layouts and binders by the searched type. It keeps mDataValid in step with the
	 * current cursor through its own DataSetObserver.
	 */
	private static final class SearchResultsListAdapter extends CursorAdapter {
		
		private static final String TAG = SearchResultsListAdapter.class.getSimpleName();
		
		/**
		 * Set only for six known list types. For any other type it stays null, and the switches in
		 * newView and bindView would throw NullPointerException.
		 */
		private ContentSearchType mContentSearchType;
		private final Context mContext;
		private DataSetObserver mDataSetObserver;
		/**
		 * Cleared when the cursor is invalidated. getItem and getItemId then return null and 0,
		 * and bindView blanks rows instead of reading the cursor.
		 */
		protected boolean mDataValid;
		
		public SearchResultsListAdapter(Context context, String contentType) {
			super(context, null);
			mContext = context;
			mDataSetObserver = new MyDataSetObserver();
			mDataValid = true;
			initContentSearchType(contentType);
		}
		
		@Override
		protected void init(Context context, Cursor c, boolean autoRequery) {
			// The super constructor calls init before mDataSetObserver is assigned. This is
			// harmless only because the constructor passes a null cursor, which skips the
			// registration.
			super.init(context, c, autoRequery);
			if (c != null) {
				c.registerDataSetObserver(mDataSetObserver);
			}
		}
		
		@Override
		public void changeCursor(Cursor cursor) {
			// Passing the current cursor again does nothing. Otherwise the observer moves from the
			// old cursor to the new one before super.changeCursor closes the old one.
			if (cursor != getCursor()) {
				if (getCursor() != null) {
					getCursor().unregisterDataSetObserver(mDataSetObserver);
				}
				if (cursor != null) {
					cursor.registerDataSetObserver(mDataSetObserver);
				}
				super.changeCursor(cursor);
			}
		}
		
		private void initContentSearchType(String contentType) {
			if (contentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.account")) {
				mContentSearchType = ContentSearchType.ACCOUNT;
				
			} else if (contentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.contact")) {
				mContentSearchType = ContentSearchType.CONTACT;
				
			} else if (contentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.product")) {
				mContentSearchType = ContentSearchType.PRODUCT;
			} else if (contentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.competitor")) {
				mContentSearchType = ContentSearchType.COMPETITOR;
			} else if (contentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.participant")) {
				mContentSearchType = ContentSearchType.PARTICIPANT;
			} else if (contentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.lead")) {
				mContentSearchType = ContentSearchType.LEAD;
			}
		}
		
		@Override
		public int getCount() {
			Cursor cursor = getCursor();
			// Before the first search finishes there is no cursor, so the list shows zero rows.
			return cursor != null ? cursor.getCount() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			Object obj = null;
			Cursor cursor = getCursor();
			if (cursor != null && mDataValid) {
				cursor.moveToPosition(position);
				obj = cursor;
			}
			return obj;
		}
		
		@Override
		public long getItemId(int position) {
			long id = 0;
			Cursor cursor = getCursor();
			if (cursor != null && mDataValid) {
				cursor.moveToPosition(position);
				int idColIdx = cursor.getColumnIndexOrThrow("_id");
				id = cursor.getLong(idColIdx);
			}
			return id;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Cursor cursor = (Cursor) getItem(position);
			View view = null;
			// Without a usable cursor, the row is inflated but left unbound.
			if (cursor == null) {
				view = newView(mContext, cursor, parent);
			} else {
				// A recycled view is reused only if it carries the holder tag that newView sets;
				// an untagged view is replaced.
				if (convertView == null || convertView.getTag() == null) {
					view = newView(mContext, cursor, parent);
				} else {
					view = convertView;
				}
				bindView(view, mContext, cursor);
			}
			return view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// When the data is invalid, rows are blanked with the clear binder for the current
			// type, and the cursor is not touched.
			if (!mDataValid) {
				switch (mContentSearchType) {
					case ACCOUNT:
						ViewBinders.clearAccountListItemView(view);
						break;
					case CONTACT:
						ViewBinders.clearContactListItemView(view);
						break;
					case PRODUCT:
						ViewBinders.clearProductListItemView(view);
					break;
					case COMPETITOR:
						ViewBinders.clearCompetitorListItemView(view);
					break;
					case PARTICIPANT:
						ViewBinders.clearContactListItemView(view);
						break;
					case LEAD:
						ViewBinders.clearLeadListItemView(view);
						break;
				}
				
			} else {
				switch (mContentSearchType) {
					case ACCOUNT:
						// Accounts and leads are built from the JSON blob. If parsing fails, the
						// row is cleared so a recycled view does not keep the last record's
						// values.
						String accountBlobString = cursor.getString(cursor.getColumnIndex("blob"));
						try {
							JSONObject accountBlobJSON = new JSONObject(accountBlobString);
							Account account = new Account(accountBlobJSON);
							ViewBinders.bindAccountListItemView(view, account);
						} catch (JSONException e) {
							Log.w(TAG, "could not parse JSON for Account received from search");
							e.printStackTrace();
							ViewBinders.clearAccountListItemView(view);
						}
					break;
					
					case CONTACT:
						// Contacts, products, competitors and participants are bound straight from
						// cursor columns.
						ViewBinders.bindContactListItemView(view, cursor);
					break;
					
					case PRODUCT:
						ViewBinders.bindProductListItemView(view, cursor);
					break;
					
					case COMPETITOR:
						ViewBinders.bindCompetitorListItemView(view, cursor);
					break;
					
					case PARTICIPANT:
						// Participants share the contact layout, holder and binder.
						ViewBinders.bindContactListItemView(view, cursor);
					break;
					
					case LEAD:
						String blobString = cursor.getString(cursor.getColumnIndex("blob"));
						try {
							JSONObject blobJSON = new JSONObject(blobString);
							Lead lead = new Lead(blobJSON);
							ViewBinders.bindLeadListItemView(view, lead);
						} catch (JSONException e) {
							Log.w(TAG, "could not parse JSON for Lead received from search");
							e.printStackTrace();
							ViewBinders.clearLeadListItemView(view);
						}
					break;
				}
			}
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Each type gets its own layout plus a view-holder tag, which getView's recycling
			// check relies on.
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = null;
			switch (mContentSearchType) {
				case ACCOUNT:
					v = inflater.inflate(R.layout.account_list_item, parent, false);
					v.setTag(new ViewTags.AccountListItemViewHolder(v));
					break;
				case CONTACT:
					v = inflater.inflate(R.layout.contact_list_item, parent, false);
					v.setTag(new ViewTags.ContactListItemViewHolder(v));
					break;
				case PRODUCT:
					v = inflater.inflate(R.layout.product_list_item, parent, false);
					v.setTag(new ViewTags.ProductListItemViewHolder(v));
				break;
				case COMPETITOR:
					v = inflater.inflate(R.layout.competitor_list_item, parent, false);
					v.setTag(new ViewTags.CompetitorListItemViewHolder(v));
				break;
				case PARTICIPANT:
					v = inflater.inflate(R.layout.contact_list_item, parent, false);
					v.setTag(new ViewTags.ContactListItemViewHolder(v));
				break;
				case LEAD:
					v = inflater.inflate(R.layout.lead_list_item, parent, false);
					v.setTag(new ViewTags.LeadListItemViewHolder(v));
				break;
			}
			return v;
		}
		
		private enum ContentSearchType {
			ACCOUNT,
			CONTACT,
			PRODUCT,
			COMPETITOR,
			PARTICIPANT,
			LEAD
		}
		
		private class MyDataSetObserver extends DataSetObserver {
			
			@Override
			public void onChanged() {
				// A requery or data change makes the rows valid again and redraws the list.
				mDataValid = true;
				notifyDataSetChanged();
			}
			
			@Override
			public void onInvalidated() {
				mDataValid = false;
				notifyDataSetInvalidated();
			}
		}
	}
}

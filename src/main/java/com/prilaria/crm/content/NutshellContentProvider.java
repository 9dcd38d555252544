/*
 * Serves CRM entities such as leads, accounts, contacts and activities as a content provider,
 * backed by a local SQLite cache that is filled from a JSON-RPC API. query() matches the URI with
 * sUriMatcher and reads the cache. When nothing is cached it fetches synchronously through
 * syncAPIQueryRequest and reads again; when the cached row is older than CACHE_EXPIRE_MILLIS it
 * returns the cached data and starts asyncAPIQueryRequest. API responses are applied by the
 * updateWithJSONResponse override: find and search result lists go to find_cache and search_cache,
 * and each entity goes to its own table through a per-type BaseContentHelper, which also caches
 * the related entities embedded in it. insert and update are sent straight to the API, delete only
 * clears the whole cache, and onErrorResult reacts to 401 and 409 statuses.
 */
package com.prilaria.crm.content;

import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.prilaria.http.jsonrpc.JSONRPCResponseHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NutshellContentProvider extends JSONRPCContentProvider {
	private static final String TAG = NutshellContentProvider.class.getSimpleName();

	/**
	 * Every matcher pattern is registered under this authority, so a URI with any other authority
	 * matches nothing and reaches the default branch of each switch.
	 */
	private static final String AUTHORITY = "com.prilaria.crm.provider";

	private static final Uri CONTENT_URI = NutshellContentContract.CONTENT_URI;

	/**
	 * executeFindQuery appends the serialized API params under this key, and cacheFindResponse
	 * reads the same value back as the find_cache "query" column. Both sides must therefore agree
	 * on the exact string.
	 */
	private static final String API_QUERY_PARAM = "apiQuery";

	/**
	 * UriMatcher returns NO_MATCH (-1) for any unregistered URI, and every switch over its result
	 * sends that to a default branch that throws IllegalArgumentException.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Optional page number read from a find URI's query string; when it is absent, page 1 is
	 * requested.
	 */
	private static final String PAGE_PARAM = "page";

	/**
	 * The SQL fragments are padded with spaces so that plain concatenation in the timeline UNION
	 * query never joins two tokens together.
	 */
	private static final String SELECT = " SELECT ";
	private static final String COMMA = " , ";
	private static final String FROM = " FROM ";
	private static final String WHERE = " WHERE ";
	private static final String IN = " IN ";
	private static final String UNION_ALL = " UNION ALL ";
	private static final String ORDER_BY = " ORDER BY ";
	private static final String DESC = " DESC ";

	static {
		// In UriMatcher, "#" matches only a numeric segment, so "leads/42" is LEADS_ID while
		// "leads/abc" matches nothing. Numeric segments are later parsed by getIdForUri with
		// Integer.parseInt.
		sUriMatcher.addURI(AUTHORITY, "leads", UriMatches.LEADS);
		sUriMatcher.addURI(AUTHORITY, "leads"
				+ "/#", UriMatches.LEADS_ID);
		sUriMatcher.addURI(AUTHORITY, "leads"
				+ "/#/timeline", UriMatches.LEADS_TIMELINE);
		sUriMatcher.addURI(AUTHORITY, "accounts",
				UriMatches.ACCOUNTS);
		sUriMatcher.addURI(AUTHORITY, "accounts"
				+ "/#", UriMatches.ACCOUNTS_ID);
		sUriMatcher.addURI(AUTHORITY, "accounts"
				+ "/#/timeline", UriMatches.ACCOUNTS_TIMELINE);
		sUriMatcher.addURI(AUTHORITY, "contacts",
				UriMatches.CONTACTS);
		sUriMatcher.addURI(AUTHORITY, "contacts"
				+ "/#", UriMatches.CONTACTS_ID);
		sUriMatcher.addURI(AUTHORITY, "contacts"
				+ "/#/timeline", UriMatches.CONTACTS_TIMELINE);

		sUriMatcher.addURI(AUTHORITY, "products",
				UriMatches.PRODUCTS);
		sUriMatcher.addURI(AUTHORITY, "products"
				+ "/#", UriMatches.PRODUCTS_ID);
		sUriMatcher.addURI(AUTHORITY, "competitors",
				UriMatches.COMPETITORS);
		sUriMatcher.addURI(AUTHORITY, "competitors"
				+ "/#", UriMatches.COMPETITORS_ID);
		sUriMatcher.addURI(AUTHORITY, "activities",
				UriMatches.ACTIVITIES);
		sUriMatcher.addURI(AUTHORITY, "activities"
				+ "/#", UriMatches.ACTIVITIES_ID);
		sUriMatcher.addURI(AUTHORITY, "users", UriMatches.USERS);
		sUriMatcher.addURI(AUTHORITY, "users"
				+ "/#", UriMatches.USERS_ID);
		sUriMatcher.addURI(AUTHORITY, "emails",
				UriMatches.EMAILS);
		sUriMatcher.addURI(AUTHORITY, "emails"
				+ "/#", UriMatches.EMAILS_ID);
		sUriMatcher.addURI(AUTHORITY, "notes", UriMatches.NOTES);
		sUriMatcher.addURI(AUTHORITY, "notes"
				+ "/#", UriMatches.NOTES_ID);
		sUriMatcher.addURI(AUTHORITY, "search", UriMatches.SEARCH);
		sUriMatcher.addURI(AUTHORITY, "lead_outcomes",
				UriMatches.LEAD_OUTCOMES);
		sUriMatcher.addURI(AUTHORITY, "lead_outcomes"
				+ "/#", UriMatches.LEAD_OUTCOMES_ID);
		sUriMatcher.addURI(AUTHORITY, "activity_types",
				UriMatches.ACTIVITY_TYPES);
		sUriMatcher.addURI(AUTHORITY, "activity_types"
				+ "/#", UriMatches.ACTIVITY_TYPES_ID);
		sUriMatcher.addURI(AUTHORITY, "markets",
				UriMatches.MARKETS);
		sUriMatcher.addURI(AUTHORITY, "markets"
				+ "/#", UriMatches.MARKETS_ID);

	//	The bare authority URI; used to clear the whole cache.
		sUriMatcher.addURI(AUTHORITY, null, UriMatches.ALL_CONTENT);
	}

	/**
	 * Match codes only need to be distinct from each other and from NO_MATCH. Their numeric values
	 * carry no other meaning.
	 */
	private static class UriMatches {
		public static final int LEADS = 1;
		public static final int LEADS_ID = 2;
		public static final int LEADS_TIMELINE = 3;
		public static final int ACCOUNTS = 4;
		public static final int ACCOUNTS_ID = 5;
		public static final int ACCOUNTS_TIMELINE = 6;
		public static final int CONTACTS = 7;
		public static final int CONTACTS_ID = 8;
		public static final int CONTACTS_TIMELINE = 9;
		public static final int PRODUCTS = 10;
		public static final int PRODUCTS_ID = 11;
		public static final int COMPETITORS = 12;
		public static final int COMPETITORS_ID = 13;
		public static final int ACTIVITIES = 14;
		public static final int ACTIVITIES_ID = 15;
		public static final int ALL_CONTENT = 16;
		public static final int USERS = 17;
		public static final int USERS_ID = 18;
		public static final int NOTES = 19;
		public static final int NOTES_ID = 20;
		public static final int EMAILS = 21;
		public static final int EMAILS_ID = 22;
		public static final int SEARCH = 23;
		public static final int LEAD_OUTCOMES = 24;
		public static final int LEAD_OUTCOMES_ID = 25;
		public static final int ACTIVITY_TYPES = 26;
		public static final int ACTIVITY_TYPES_ID = 27;
		public static final int MARKETS = 28;
		public static final int MARKETS_ID = 29;
	}

	/**
	 * Key names used inside JSON-RPC params objects. SEARCH_STRING is also the URI query parameter
	 * that holds the text of a search.
	 */
	public static class APIParameterKeys {
		public static final String FILTER = "filter";
		public static final String QUERY = "query";
		public static final String STATUS = "status";
		public static final String ENTITY_TYPE = "entityType";
		public static final String ID = "id";
		public static final String LEAD_ID = "leadId";
		public static final String ACCOUNT_ID = "accountId";
		public static final String CONTACT_ID = "contactId";
		public static final String PRODUCT_ID = "productId";
		public static final String ACTIVITY_ID = "activityId";
		public static final String USER_ID = "userId";
		public static final String NOTE_ID = "noteId";
		public static final String EMAIL_ID = "emailId";
		public static final String SEARCH_STRING = "string";
		public static final String PAGE = "page";
		public static final String LIMIT = "limit";
		public static final String ORDER_BY="orderBy";
		public static final String ORDER_DIRECTION="orderDirection";
	}

	/**
	 * RESULT holds a JSON array for find and search calls and a single object for entity calls.
	 * NOT_MODIFIED is the flag that isJSONResponseResultForModifiedEntity checks.
	 */
	private static class APIResponseKeys {
		public static final String RESULT = "result";
		public static final String NOT_MODIFIED = "_notModified";
	}

	/**
	 * Static lookups that translate between provider URIs, MIME content types, entity type names,
	 * API method names and cache table names.
	 */
	public static class ContentUriUtilities {
		private static final String LEADS_FIND = "findLeads";
		private static final String LEAD_NEW = "newLead";
		private static final String LEAD_GET = "getLead";
		private static final String LEAD_EDIT = "editLead";
		private static final String ACCOUNTS_FIND = "findAccounts";
		private static final String ACCOUNT_NEW = "newAccount";
		private static final String ACCOUNT_GET = "getAccount";
		private static final String ACCOUNT_EDIT = "editAccount";
		private static final String CONTACTS_FIND = "findContacts";
		private static final String CONTACT_NEW = "newContact";
		private static final String CONTACT_GET = "getContact";
		private static final String CONTACT_EDIT = "editContact";
		private static final String ACTIVITIES_FIND = "findActivities";
		private static final String ACTIVITY_NEW = "newActivity";
		private static final String ACTIVITY_GET = "getActivity";
		private static final String ACTIVITY_EDIT = "editActivity";
		private static final String USER_GET = "getUser";
		private static final String NOTE_GET = "getNote";
		private static final String EMAIL_GET = "getEmail";
		private static final String PRODUCT_GET = "getProduct";
		private static final String SEARCH_CONTACTS = "searchContacts";
		private static final String SEARCH_LEADS = "searchLeads";
		private static final String SEARCH_PRODUCTS = "searchProducts";
		private static final String SEARCH_COMPETITORS = "searchCompetitors";
		private static final String SEARCH_ACCOUNTS = "searchAccounts";
		private static final String SEARCH_CONTACTS_AND_USERS = "searchContactsAndUsers";
		private static final String LEAD_OUTCOMES_FIND = "findLead_Outcomes";
		private static final String ACTIVITY_TYPES_FIND = "findActivityTypes";
		private static final String MARKETS_FIND = "findMarkets";
		private static final String TIMELINE_FIND = "findTimeline";

		/**
		 * Example: "leads/42" with UPDATE matches LEADS_ID and yields "editLead"; the same URI
		 * with INSERT yields null.
		 */
		public static String getAPIMethodForContent(Uri uri, ContentMethod method) {
			int uriMatch = sUriMatcher.match(uri);
			return getAPIMethodForUriMatch(uriMatch, method);
		}

		/**
		 * Returns null for any pair not listed here. For example, PRODUCTS with QUERY, every
		 * DELETE, and every COMPETITORS, USERS, NOTES or EMAILS list URI all give null.
		 */
		public static String getAPIMethodForUriMatch(int uriMatch, ContentMethod method) {
			String apiMethodForContent = null;

			switch (uriMatch) {
				case UriMatches.LEADS:
					switch (method) {
						case QUERY:
							apiMethodForContent = LEADS_FIND;
							break;
						case INSERT:
							apiMethodForContent = LEAD_NEW;
							break;
					}
					break;
				case UriMatches.LEADS_ID:
					switch (method) {
						case QUERY:
							apiMethodForContent = LEAD_GET;
							break;
						case UPDATE:
							apiMethodForContent = LEAD_EDIT;
							break;
					}
					break;
				// All three timeline URIs share findTimeline. executeFindQuery tells the entity
				// apart through the entityType and id it puts in the params.
				case UriMatches.LEADS_TIMELINE:
					switch (method) {
						case QUERY:
							apiMethodForContent = TIMELINE_FIND;
							break;
					}
					break;
				case UriMatches.ACCOUNTS:
					switch (method) {
						case QUERY:
							apiMethodForContent = ACCOUNTS_FIND;
							break;
						case INSERT:
							apiMethodForContent = ACCOUNT_NEW;
							break;
					}
					break;
				case UriMatches.ACCOUNTS_ID:
					switch (method) {
						case QUERY:
							apiMethodForContent = ACCOUNT_GET;
							break;
						case UPDATE:
							apiMethodForContent = ACCOUNT_EDIT;
							break;
					}
					break;
				case UriMatches.ACCOUNTS_TIMELINE:
					switch (method) {
						case QUERY:
							apiMethodForContent = TIMELINE_FIND;
							break;
					}
					break;
				case UriMatches.CONTACTS:
					switch (method) {
						case QUERY:
							apiMethodForContent = CONTACTS_FIND;
							break;
						case INSERT:
							apiMethodForContent = CONTACT_NEW;
							break;
					}
					break;
				case UriMatches.CONTACTS_ID:
					switch (method) {
						case QUERY:
							apiMethodForContent = CONTACT_GET;
							break;
						case UPDATE:
							apiMethodForContent = CONTACT_EDIT;
							break;
					}
					break;
				case UriMatches.CONTACTS_TIMELINE:
					switch (method) {
						case QUERY:
							apiMethodForContent = TIMELINE_FIND;
							break;
					}
					break;
				case UriMatches.ACTIVITIES:
					switch (method) {
						case QUERY:
							apiMethodForContent = ACTIVITIES_FIND;
							break;
						case INSERT:
							apiMethodForContent = ACTIVITY_NEW;
							break;
					}
					break;
				case UriMatches.ACTIVITIES_ID:
					switch (method) {
						case QUERY:
							apiMethodForContent = ACTIVITY_GET;
							break;
						case UPDATE:
							apiMethodForContent = ACTIVITY_EDIT;
							break;
					}
					break;
				case UriMatches.USERS_ID:
					switch (method) {
						case QUERY:
							apiMethodForContent = USER_GET;
							break;
					}
					break;
				case UriMatches.NOTES_ID:
					switch (method) {
						case QUERY:
							apiMethodForContent = NOTE_GET;
							break;
					}
					break;
				case UriMatches.EMAILS_ID:
					switch (method) {
						case QUERY:
							apiMethodForContent = EMAIL_GET;
							break;
					}
					break;
				case UriMatches.PRODUCTS_ID:
					switch (method) {
						case QUERY:
							apiMethodForContent = PRODUCT_GET;
							break;
					}
					break;
				case UriMatches.LEAD_OUTCOMES:
					switch (method) {
						case QUERY:
							apiMethodForContent = LEAD_OUTCOMES_FIND;
							break;
					}
					break;
				case UriMatches.ACTIVITY_TYPES:
					switch (method) {
						case QUERY:
							apiMethodForContent = ACTIVITY_TYPES_FIND;
							break;
					}
					break;
				case UriMatches.MARKETS:
					switch (method) {
						case QUERY:
							apiMethodForContent = MARKETS_FIND;
							break;
					}
					break;
			}
			return apiMethodForContent;
		}

		/**
		 * Only the account and contact directory types map to a table; any other type yields null.
		 * A null contentType throws NullPointerException at equals.
		 */
		public static String getTableNameForContentType(String contentType) {
			String contentTableName = null;
			if (contentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.account")) {
				contentTableName = "accounts";
			}
			else if (contentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.contact")) {
				contentTableName = "contacts";
			}
			return contentTableName;
		}

		/**
		 * Used both to send a search and, in cacheSearchResponse, to key its cached result, so
		 * both sides derive the same method for a given type. The participant type searches
		 * contacts and users together. Unknown types yield null, which executeSearchQuery rejects.
		 */
		public static String getSearchAPIMethodForContentType(String contentType) {
			String apiMethod = null;
			if (contentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.account")) {
				apiMethod = SEARCH_ACCOUNTS;
			}
			else if (contentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.contact")) {
				apiMethod = SEARCH_CONTACTS;
			}
			else if (contentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.product")) {
				apiMethod = SEARCH_PRODUCTS;
			}
			else if (contentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.competitor")) {
				apiMethod = SEARCH_COMPETITORS;
			}
			else if (contentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.participant")) {
				apiMethod = SEARCH_CONTACTS_AND_USERS;
			}
			else if (contentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.lead")) {
				apiMethod = SEARCH_LEADS;
			}
			return apiMethod;
		}

		/**
		 * Gets the type of entity that the provided URI is referencing. This should only
		 * be used with singular entity URIs (e.g. "contacts/42").
		 * @param uri - Singular entity URI.
		 * @return Entity type String (e.g. "contacts").
		 */
		public static String getEntityTypeForUri(Uri uri) {
			// The first segment also serves as the table name in localInsert, localUpdate and
			// expireCachedEntity. For example, "contacts/42/timeline" gives "contacts".
			return uri.getPathSegments().get(0);
		}

		/**
		 * Examples: "leads" gives null, "leads/42" gives 42, and "leads/42/timeline" also gives
		 * 42. A non-numeric second segment makes parseInt throw NumberFormatException.
		 */
		public static Integer getIdForUri(Uri uri) {
			List<String> pathSegments = uri.getPathSegments();
			Integer result = null;
			if(pathSegments.size() > 1) {
				result = Integer.parseInt(pathSegments.get(1));
			}
			return result;
		}

		/**
		 * Using the "entityType" and the "id" attributes from a JSON Object, this returns a URI for
		 * that specific entity.
		 * @param obj - JSONObject representing a single entity result from the Nutshell API.
		 * @return Entity URI
		 */
		public static Uri getUriForJSONEntity(JSONObject obj) {
			// The API's entityType is lowercased to match path segments, so
			// {"entityType":"Leads","id":7} becomes CONTENT_URI plus "leads/7". optString and
			// optInt fall back to "" and 0 when a key is missing.
			String entityType = obj.optString("entityType").toLowerCase();
			int id = obj.optInt("id");
			String pathSegment = entityType + "/" + id;
			return Uri.withAppendedPath(CONTENT_URI, pathSegment);
		}

		/**
		 * Maps a directory MIME type to its contract URI. Timeline, lead outcome, activity type
		 * and market types all yield null.
		 */
		public static final Uri getContentUriForContentType(String msgContentType) {
			Uri contentUri = null;
			if (msgContentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.competitor")) {
				contentUri = NutshellContentContract.Competitors.CONTENT_URI;
			}
			else if (msgContentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.lead")) {
				contentUri = NutshellContentContract.Leads.CONTENT_URI;
			}
			else if (msgContentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.account")) {
				contentUri = NutshellContentContract.Accounts.CONTENT_URI;
			}
			else if (msgContentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.product")) {
				contentUri = NutshellContentContract.Products.CONTENT_URI;
			}
			else if (msgContentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.contact")) {
				contentUri = NutshellContentContract.Contacts.CONTENT_URI;
			}
			else if (msgContentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.activity")) {
				contentUri = NutshellContentContract.Activities.CONTENT_URI;
			}
			else if (msgContentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.user")) {
				contentUri = NutshellContentContract.Users.CONTENT_URI;
			}
			else if (msgContentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.note")) {
				contentUri = NutshellContentContract.Notes.CONTENT_URI;
			}
			else if (msgContentType.equals("vnd.android.cursor.dir/com.prilaria.crm.provider.email")) {
				contentUri = NutshellContentContract.Emails.CONTENT_URI;
			}
			return contentUri;
		}

		/**
		 * Lowercases first, so "Leads" and "leads" both map to the leads URI. Lead outcomes,
		 * activity types and markets return null.
		 */
		public static Uri getContentUriForEntityType(String entityType) {
			entityType = entityType.toLowerCase();
			Uri uri = null;
			if (entityType.equals("leads")) {
				uri = NutshellContentContract.Leads.CONTENT_URI;
			}
			else if (entityType.equals("activities")) {
				uri = NutshellContentContract.Activities.CONTENT_URI;
			}
			else if (entityType.equals("accounts")) {
				uri = NutshellContentContract.Accounts.CONTENT_URI;
			}
			else if (entityType.equals("contacts")) {
				uri = NutshellContentContract.Contacts.CONTENT_URI;
			}
			else if (entityType.equals("users")) {
				uri = NutshellContentContract.Users.CONTENT_URI;
			}
			else if (entityType.equals("emails")) {
				uri = NutshellContentContract.Emails.CONTENT_URI;
			}
			else if (entityType.equals("notes")) {
				uri = NutshellContentContract.Notes.CONTENT_URI;
			}
			else if (entityType.equals("competitors")) {
				uri = NutshellContentContract.Competitors.CONTENT_URI;
			}
			else if (entityType.equals("products")) {
				uri = NutshellContentContract.Products.CONTENT_URI;
			}
			return uri;
		}

		/**
		 * Kind of provider operation, used to choose the API method. DELETE has no mapping in
		 * getAPIMethodForUriMatch.
		 */
		public enum ContentMethod {
			QUERY,
			INSERT,
			UPDATE,
			DELETE
		}
	}

	/**
	 * Opened lazily by getDatabase(). localInsert, localUpdate, expireCachedEntity and the cache
	 * writers use mDb directly, so a getDatabase() call must come earlier on the same path.
	 */
	private SQLiteDatabase mDb;

	@Override
	public SQLiteDatabase getDatabase() {
		// Reopens through a new helper whenever the previous handle was never created or has since
		// been closed.
		if (mDb == null || !mDb.isOpen()) {
			NutshellDatabaseOpenHelper dbHelper = new NutshellDatabaseOpenHelper(getContext());
			mDb = dbHelper.getWritableDatabase();
		}
		return mDb;
	}

	@Override
	public Uri localInsert(Uri uri, ContentValues values) {
		// The table is the URI's first path segment. A stub row gets cache_time 0, so
		// isAPIRefreshRequired treats it as expired and the next get reloads the full entity.
		String table = ContentUriUtilities.getEntityTypeForUri(uri);
		Boolean isStub = values.getAsBoolean("stub");
		if (isStub != null && isStub) {
			values.put("cache_time", 0);
		}
		else {
			values.put("cache_time", System.currentTimeMillis());
		}
		// The row id returned by insert is not checked; the given URI is returned whatever the
		// outcome.
		mDb.insert(table, null, values);
		return uri;
	}

	@Override
	public int localUpdate(Uri uri, ContentValues values) {
		// A stub update removes "blob" so that a previously cached full JSON body is kept, and it
		// sets cache_time 0 to force a reload. The row is chosen by the URI's id segment.
		String table = ContentUriUtilities.getEntityTypeForUri(uri);
		Boolean isStub = values.getAsBoolean("stub");
		if (isStub != null && isStub) {
			values.remove("blob");
			values.put("cache_time", 0);
		}
		else {
			values.put("cache_time", System.currentTimeMillis());
		}
		return mDb.update(table, values, "_id = ?", new String[]{ContentUriUtilities.getIdForUri(uri).toString()});
	}

	/**
	 * Marks the row as an expired stub instead of deleting it. The next get finds it stale and
	 * refetches, and updateParamsWithContentRev then leaves out rev because the row is a stub.
	 * Returns the number of rows updated, which is 0 when the entity was never cached.
	 */
	private int expireCachedEntity(String entityType, int entityId) {
		String table = entityType;
		Log.d(TAG, "will expire ID " + entityId + " from table " + table);
		
		ContentValues cv = new ContentValues(2);
		cv.put("cache_time", 0);
		cv.put("stub", true);
		return mDb.update(table, cv, "_id = ?", new String[]{"" + entityId});
	}

	@Override
	public List<Uri> updateWithJSONResponse(JSONObject jsonResponse, Uri uri) {
		List<Uri> affectedEntityUris;
		// A null response yields an empty list and touches neither the cache nor any observer.
		if (jsonResponse == null) {
			affectedEntityUris = new ArrayList<Uri>();
		}
		else {
			boolean notifyForEveryObject = true;
			// A single-object result replaces the request URI with that entity's own URI. For
			// example, an insert posted to "leads" that returns {"entityType":"Leads","id":9}
			// continues as "leads/9", matches LEADS_ID and is cached as one object.
			JSONObject jsonResultTemp = jsonResponse.optJSONObject(APIResponseKeys.RESULT);
			if (jsonResultTemp != null) {
				uri = ContentUriUtilities.getUriForJSONEntity(jsonResultTemp);
			}

			// List URIs first store the raw result array in find_cache, keyed by method and query,
			// and then receive one change notification for the whole list.
			switch (sUriMatcher.match(uri)) {
				case UriMatches.LEADS:
				case UriMatches.LEADS_TIMELINE:
				case UriMatches.ACCOUNTS:
				case UriMatches.ACCOUNTS_TIMELINE:
				case UriMatches.CONTACTS:
				case UriMatches.CONTACTS_TIMELINE:
				case UriMatches.PRODUCTS:
				case UriMatches.COMPETITORS:
				case UriMatches.ACTIVITIES:
				case UriMatches.USERS:
				case UriMatches.ACTIVITY_TYPES:
					cacheFindResponse(jsonResponse.optJSONArray(APIResponseKeys.RESULT), uri, getDatabase());
					notifyForEveryObject = false;
					break;

				// Search results are cached under the search method and the lowercased search text
				// that executeSearchQuery looks up.
				case UriMatches.SEARCH:
					cacheSearchResponse(jsonResponse.optJSONArray(APIResponseKeys.RESULT), uri, getDatabase());
					notifyForEveryObject = false;
					break;

				// Markets and lead outcomes write no find_cache row, because their queries read
				// the tables directly. Only the single list notification applies.
				case UriMatches.MARKETS:
				case UriMatches.LEAD_OUTCOMES:
					notifyForEveryObject = false;
					break;
			}
			// ID URIs keep notifyForEveryObject true, so each cached entity notifies on its own
			// URI.
			affectedEntityUris = updateWithJSONResponse(jsonResponse, uri, notifyForEveryObject);
		}
		return affectedEntityUris;
	}

	// Caches every entity in the response; when notifyForEveryItem is false a single change
	// notification is sent for the whole list instead of one per entity.
	private List<Uri> updateWithJSONResponse(JSONObject jsonResponse, Uri uri, boolean notifyForEveryItem) {
		// Recursive. An array result is split into one call per entity, and each call receives the
		// bare entity object as jsonResponse. That object has no "result" key, so it falls through
		// to the single-object branch.
		Log.v(TAG, "updateWithJSONResponse at uri: " + uri + " with JSON: " + jsonResponse.toString());
		ArrayList<Uri> affectedEntityUris = new ArrayList<Uri>();

		JSONArray resultArray = jsonResponse.optJSONArray(APIResponseKeys.RESULT);
		if (resultArray != null) {
			// Each entity's URI comes from its own entityType and id, so a single list may update
			// rows in several tables.
			for (int i = 0; i < resultArray.length(); i++) {
				JSONObject result = resultArray.optJSONObject(i);
				Uri uriToUpdate = ContentUriUtilities.getUriForJSONEntity(result);
				List<Uri> updatedUris =
						updateWithJSONResponse(result, uriToUpdate, notifyForEveryItem);
				affectedEntityUris.addAll(updatedUris);
			}
			// Fires once on the list URI. That is the notification URI the find cursor registered,
			// so observers of the list reload together.
			if (!notifyForEveryItem) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			return affectedEntityUris;
		}

		// A direct entity response wraps the entity under "result", while the recursive calls pass
		// the bare entity; both cases resolve to obj.
		JSONObject obj = jsonResponse.optJSONObject(APIResponseKeys.RESULT);
		if (obj == null) {
			obj = jsonResponse;
		}

		// When the API marks the entity "_notModified", typically after a rev was sent, the cached
		// row stays as it is and an empty list is returned.
		if (isJSONResponseResultForModifiedEntity(obj)) {
			int rowsAffected = cacheObject(obj, uri, getDatabase());
			// A zero count returns null rather than a list, which tells callers that nothing was
			// cached.
			if (rowsAffected == 0) {
				Log.e(TAG, "cacheObject says zero rows were affected.");
				affectedEntityUris = null;
			}
			else {
				affectedEntityUris.add(uri);
				if (notifyForEveryItem) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
			}
		}
		return affectedEntityUris;
	}

	/**
	 * Keeps one row per (method, query) pair by checking for an existing row and then inserting or
	 * updating. The stored result is the array's JSON text, whose stubs executeFindQuery later
	 * reads for "id" and "entityType".
	 */
	private void cacheFindResponse(JSONArray resultArray, Uri uri, SQLiteDatabase db) {
		String method = ContentUriUtilities.getAPIMethodForContent(uri, ContentUriUtilities.ContentMethod.QUERY);
		String query = uri.getQueryParameter(API_QUERY_PARAM);
		String results = resultArray.toString();

		ContentValues cv = new ContentValues(4);
		cv.put("method", method);
		cv.put("query", query);
		cv.put("result", results);
		cv.put("cache_time", System.currentTimeMillis());

		String whereClause = "method = ? AND query = ?";
		String[] whereArgs = new String[]{method, query};
		String[] columns = new String[]{"cache_time"};

		// Only the row count matters here; the selected column is never read.
		Cursor dbResult = db.query("find_cache", columns, whereClause, whereArgs, null, null, null);
		if (dbResult.getCount() == 0) {
			mDb.insert("find_cache", null, cv);
		}
		else {
			mDb.update("find_cache", cv, whereClause, whereArgs);
		}

		dbResult.close();
	}

	/**
	 * The key is built the same way executeSearchQuery builds it: the method from the
	 * forContentType parameter and the lowercased search string. As a result, "Foo" and "foo"
	 * share one cached row.
	 */
	private void cacheSearchResponse(JSONArray resultArray, Uri uri, SQLiteDatabase db) {
		String contentType = uri.getQueryParameter("forContentType");
		String method = ContentUriUtilities.getSearchAPIMethodForContentType(contentType);
		String query = uri.getQueryParameter(APIParameterKeys.SEARCH_STRING).toLowerCase();
		String results = resultArray.toString();

		ContentValues cv = new ContentValues(4);
		cv.put("method", method);
		cv.put("query", query);
		cv.put("result", results);
		cv.put("cache_time", System.currentTimeMillis());

		String whereClause = "method = ? AND query = ?";
		String[] whereArgs = new String[]{method, query};
		String[] columns = new String[]{"cache_time"};

		Cursor dbResult = db.query("search_cache", columns, whereClause, whereArgs, null, null, null);
		if (dbResult.getCount() == 0) {
			mDb.insert("search_cache", null, cv);
		}
		else {
			mDb.update("search_cache", cv, whereClause, whereArgs);
		}

		dbResult.close();
	}

	/**
	 * Writes one entity into its table and then caches the related entities embedded in it.
	 * Example: a new lead that embeds two new contacts returns 1 for the lead plus 1 for each
	 * contact, giving 3 in total.
	 */
	private int cacheObject(JSONObject obj, Uri uri, SQLiteDatabase db) {
		Log.v(TAG, "cache uri: " + uri + " with JSON: " + obj);

		int rowsAffected = 0;
		String externalId;
		ContentValues contentValues;

		// The URI must carry an id segment; that id is the primary key used for the existence
		// check.
		externalId = ContentUriUtilities.getIdForUri(uri).toString();
		int uriMatch = sUriMatcher.match(uri);

		BaseContentHelper contentHelper;
		// Only singular entity URIs have a helper. List URIs and unknown URIs throw
		// IllegalArgumentException.
		switch (uriMatch) {
			case UriMatches.ACCOUNTS_ID:
				contentHelper = new AccountsContentHelper();
				break;
			case UriMatches.ACTIVITIES_ID:
				contentHelper = new ActivitiesContentHelper();
				break;
			case UriMatches.COMPETITORS_ID:
				contentHelper = new CompetitorsContentHelper();
				break;
			case UriMatches.CONTACTS_ID:
				contentHelper = new ContactsContentHelper();
				break;
			case UriMatches.EMAILS_ID:
				contentHelper = new EmailsContentHelper();
				break;
			case UriMatches.LEADS_ID:
				contentHelper = new LeadsContentHelper();
				break;
			case UriMatches.LEAD_OUTCOMES_ID:
				contentHelper = new LeadOutcomesContentHelper();
				break;
			case UriMatches.MARKETS_ID:
				contentHelper = new MarketsContentHelper();
				break;
			case UriMatches.NOTES_ID:
				contentHelper = new NotesContentHelper();
				break;
			case UriMatches.ACTIVITY_TYPES_ID:
				contentHelper = new ActivityTypesContentHelper();
				break;
			case UriMatches.PRODUCTS_ID:
				contentHelper = new ProductsContentHelper();
				break;
			case UriMatches.USERS_ID:
				contentHelper = new UsersContentHelper();
				break;
			default:
				throw new IllegalArgumentException("Unknown Uri for cache object: " + uri);
		}

		// The helper's table must be the same as the URI's first segment, because localInsert and
		// localUpdate pick the table from the URI.
		Cursor dbResult = db.query(contentHelper.getTableName(), new String[]{"_id"}, "_id = ?",
				new String[]{externalId}, null, null, null);
		//if item with provided id has not been cached before then this row won't exist
		contentValues = contentHelper.getContentValuesForJSON(obj, db);
		if (dbResult.getCount() == 0) {
			// An insert is counted as exactly one row, whatever insert() reports.
			localInsert(uri, contentValues);
			++rowsAffected;
		}
		else {
			//if it does exist update instead
			rowsAffected += localUpdate(uri, contentValues);
		}
		dbResult.close();
		// Also cache the related entities embedded in the JSON.
		rowsAffected += contentHelper.updateRelatedContent(obj, this);
		return rowsAffected;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor resultCursor;
		int uriMatch = sUriMatcher.match(uri);

		switch (uriMatch) {
			//uris handled by executeFindQuery()
			case UriMatches.ACCOUNTS:
			case UriMatches.CONTACTS:
			case UriMatches.ACTIVITIES:
			case UriMatches.ACTIVITY_TYPES:
			case UriMatches.LEADS:
			case UriMatches.LEADS_TIMELINE:
			case UriMatches.ACCOUNTS_TIMELINE:
			case UriMatches.CONTACTS_TIMELINE:
				resultCursor = executeFindQuery(uri, uriMatch, projection, selection, selectionArgs, sortOrder);
				break;

			//uris handled by executeGetQuery()
			case UriMatches.LEADS_ID:
			case UriMatches.ACCOUNTS_ID:
			case UriMatches.CONTACTS_ID:
			case UriMatches.PRODUCTS_ID:
			case UriMatches.ACTIVITIES_ID:
			case UriMatches.USERS_ID:
			case UriMatches.NOTES_ID:
			case UriMatches.EMAILS_ID:
				resultCursor = executeGetQuery(uri, uriMatch, projection, selection, selectionArgs, sortOrder);
				break;

			case UriMatches.SEARCH:
				resultCursor = executeSearchQuery(uri, uriMatch, projection, selection, selectionArgs, sortOrder);
				break;

			case UriMatches.MARKETS:
				resultCursor = executeMarketsQuery(uri, uriMatch, projection, selection, selectionArgs, sortOrder);
				break;

			case UriMatches.LEAD_OUTCOMES:
				resultCursor = executeLeadOutcomesQuery(uri, uriMatch, projection, selection, selectionArgs, sortOrder);
				break;

			default:
				throw new IllegalArgumentException("Unknown Uri " + uri);
		}

		return resultCursor;
	}

	/**
	 * Builds the API params, uses their JSON text as the find_cache key, fetches from the API
	 * either synchronously or asynchronously, and finally loads the full entity rows for the ids
	 * stored in the cached result.
	 */
	private Cursor executeFindQuery(Uri uri, int uriMatch, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = null;
		String apiMethod = ContentUriUtilities.getAPIMethodForUriMatch(uriMatch, ContentUriUtilities.ContentMethod.QUERY);
		JSONObject apiParams = new JSONObject();
		// Timeline queries send the entity type and id instead of a query built from selection and
		// selectionArgs.
		boolean timelineQuery = apiMethod.equals(ContentUriUtilities.TIMELINE_FIND);
		JSONObject query;
		String[] sortOrderParams;
		boolean validTimelineQuerySortParamsSet=false;
		if (timelineQuery) {
			query = new JSONObject();
			try {
				String entityType = ContentUriUtilities.getEntityTypeForUri(uri);
				// Capitalizes the path segment for the API, so "leads/42/timeline" sends
				// entityType "Leads" with id 42.
				entityType = Character.toUpperCase(entityType.charAt(0)) + entityType.substring(1);
				query.put(APIParameterKeys.ENTITY_TYPE, entityType);
				query.put(APIParameterKeys.ID, ContentUriUtilities.getIdForUri(uri));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			query = buildFindQuery(selection, selectionArgs);
		}

		String pageQuery = uri.getQueryParameter(PAGE_PARAM);

		// Defaults to page 1. A non-numeric page throws IllegalArgumentException; zero or negative
		// values are passed through unchanged.
		int pageNum = 1;

		if (pageQuery != null) {
			try {
				pageNum = Integer.parseInt(pageQuery);
			}
			catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Invalid page parameter provided: " + pageQuery);
			}
		}

		try {
			apiParams.put(APIParameterKeys.QUERY, query);

			// Every find request asks for FIND_QUERY_LIMIT rows per page.
			apiParams.put(APIParameterKeys.LIMIT, NutshellContentContract.FIND_QUERY_LIMIT);
			apiParams.put(APIParameterKeys.PAGE, pageNum); // defaults to 1

			JSONObject apiSortOrderParams;
			// Also picks the local table for the final id lookup. For timeline URIs the table
			// stays null, because timeline rows come from the UNION query instead.
			switch (uriMatch) {
				case UriMatches.ACCOUNTS:
					table = "accounts";
					AccountsContentHelper accountsHelper = new AccountsContentHelper();
					apiSortOrderParams = accountsHelper.getAPIQuerySortOrderValues(sortOrder);
					break;
				case UriMatches.CONTACTS:
					table = "contacts";
					ContactsContentHelper contactsHelper = new ContactsContentHelper();
					apiSortOrderParams = contactsHelper.getAPIQuerySortOrderValues(sortOrder);
					break;
				case UriMatches.LEADS:
					table = "leads";
					LeadsContentHelper leadsHelper = new LeadsContentHelper();
					apiSortOrderParams = leadsHelper.getAPIQuerySortOrderValues(sortOrder);
					break;
				case UriMatches.ACTIVITIES:
					table = "activities";
					ActivitiesContentHelper activitiesHelper = new ActivitiesContentHelper();
					apiSortOrderParams = activitiesHelper.getAPIQuerySortOrderValues(sortOrder);
					break;
				case UriMatches.ACTIVITY_TYPES:
					table = "activity_types";
					ActivityTypesContentHelper activityTypesHelper = new ActivityTypesContentHelper();
					apiSortOrderParams = activityTypesHelper.getAPIQuerySortOrderValues(sortOrder);
					break;
				case UriMatches.ACCOUNTS_TIMELINE:
				case UriMatches.CONTACTS_TIMELINE:
				case UriMatches.LEADS_TIMELINE:
					// Expects sortOrder in the form "column direction". For example, "_id DESC"
					// becomes orderBy "id" with direction "DESC". A null sortOrder, or any
					// direction other than ASC or DESC, falls back to startTime ASC.
					sortOrderParams=null;
					//parse out sort parameters from provided sortOrder parameter
					if(sortOrder!=null){
						sortOrderParams = sortOrder.split(" ");
						if (sortOrderParams[0].equals("_id")) {
							sortOrderParams[0] = "id";
						}
						if(sortOrderParams[1].equalsIgnoreCase("ASC") || sortOrderParams[1].equalsIgnoreCase("DESC")) {
							validTimelineQuerySortParamsSet=true;
						}
					}
					apiSortOrderParams = new JSONObject().put(APIParameterKeys.ORDER_BY, validTimelineQuerySortParamsSet ? sortOrderParams[0] : "startTime").put(APIParameterKeys.ORDER_DIRECTION, validTimelineQuerySortParamsSet ? sortOrderParams[1] : "ASC");
					break;

				default:
					throw new IllegalArgumentException("Bad URI for Find: " + uri);
			}
			// Copies orderBy and orderDirection to the top level of apiParams. Helpers that return
			// null add no sort keys at all.
			if (apiSortOrderParams != null) {
				Iterator<String> keys = apiSortOrderParams.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					apiParams.put(k, apiSortOrderParams.get(k));
					keys.remove();
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		// The URI handed to the API request and registered for notifications carries the
		// serialized params. That way cacheFindResponse can key the response by them, and the
		// later notifyChange reaches this cursor.
		uri = uri.buildUpon().appendQueryParameter(API_QUERY_PARAM, apiParams.toString()).build();

		String whereClause = "method = ? AND query = ?";
		// The cache key is the params' JSON text, so the same params built in the same order hit
		// the same find_cache row on later queries.
		String[] whereArgs = new String[]{apiMethod, apiParams.toString()};
		String[] findCacheColumns = new String[]{"cache_time", "result"};
		String orderBy = "cache_time ASC";

		Cursor findCacheCursor = getDatabase().query("find_cache", findCacheColumns, whereClause, whereArgs, null, null, orderBy);

		// On a cache miss the API is called synchronously and the cache is read again. If the
		// fetch stored nothing, the cursor is still empty and the results stay an empty array.
		if (findCacheCursor.getCount() == 0) {
			findCacheCursor.close();

			syncAPIQueryRequest(apiMethod, apiParams, uri);

			findCacheCursor = getDatabase().query("find_cache", findCacheColumns, whereClause, whereArgs, null, null, orderBy);
		}
		else if (isAPIRefreshRequired(findCacheCursor, uri)) {
			asyncAPIQueryRequest(apiMethod, apiParams, uri);
		}

		String resultsString;
		JSONArray results = new JSONArray();
		if (findCacheCursor.getCount() > 0) {
			findCacheCursor.moveToFirst();
			int colIdx = findCacheCursor.getColumnIndex("result");
			resultsString = findCacheCursor.getString(colIdx);
			try {
				results = new JSONArray(resultsString);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		findCacheCursor.close();

		Cursor resultsCursor;
		if (timelineQuery) {
			// Timeline stubs are split by entityType into three id lists. An unrecognized type
			// throws, and stubs without an id are skipped.
			ArrayList<Integer> activityIds = new ArrayList<Integer>();
			ArrayList<Integer> noteIds = new ArrayList<Integer>();
			ArrayList<Integer> emailIds = new ArrayList<Integer>();

			for (int i = 0; i < results.length(); i++) {
				JSONObject stub = results.optJSONObject(i);
				if (stub != null) {
					int id = stub.optInt("id", -1);
					if (id != -1) {
						String entityType = stub.optString("entityType", null);
						if (entityType.equalsIgnoreCase("activities")) {
							activityIds.add(id);
						}
						else if (entityType.equalsIgnoreCase("notes")) {
							noteIds.add(id);
						}
						else if (entityType.equalsIgnoreCase("emails")) {
							emailIds.add(id);
						}
						else {
							throw new IllegalArgumentException("timeline entity type '" + entityType
									+ "' not recognized");
						}
					}
				}
			}

			// One UNION ALL across activities, notes and emails, newest first by timeline_sort.
			// The activity, note and email helpers fill that column from endTime, date and
			// createdTime respectively. The caller's projection and sortOrder are ignored here:
			// the columns are always blob, timeline_sort and _id, and an empty id list contributes
			// "()", which matches no row in SQLite.
			String selectQuery = SELECT + "blob" + COMMA + "timeline_sort" + COMMA + "_id" +
					FROM + "activities" + WHERE + "_id" + IN + buildIdList(activityIds) + UNION_ALL +
					SELECT + "blob" + COMMA + "timeline_sort" + COMMA + "_id" +
					FROM + "notes" + WHERE + "_id" + IN + buildIdList(noteIds) + UNION_ALL +
					SELECT + "blob" + COMMA + "timeline_sort" + COMMA + "_id" +
					FROM + "emails" + WHERE + "_id" + IN + buildIdList(emailIds) + ORDER_BY + "timeline_sort" + DESC;
			// The query is assembled only from integer ids and fixed fragments, so it needs no
			// bind arguments.
			resultsCursor = mDb.rawQuery(selectQuery, null);
			resultsCursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		else {
			// Rows come back in the caller's sortOrder, not in API order. Ids whose entity row is
			// not cached yet are simply missing from the cursor.
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (int i = 0; i < results.length(); i++) {
				JSONObject stub = results.optJSONObject(i);
				if (stub != null) {
					int id = stub.optInt("id", -1);
					if (id != -1) {
						ids.add(id);
					}
				}
			}
			String idWhereClause = "_id" + IN + buildIdList(ids);
			resultsCursor = mDb.query(table, projection, idWhereClause, null, null, null, sortOrder);
			resultsCursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return resultsCursor;
	}

	/**
	 * Examples: [3, 7, 9] becomes "(3, 7, 9)" and an empty list becomes "()".
	 */
	private String buildIdList(ArrayList<Integer> ids) {
		String result="(";
		for (int i = 0; i < ids.size(); i++) {
			result += ids.get(i);
			if (i < ids.size() - 1) {
				result += ", ";
			}
		}
		result += ")";
		return result;
	}

	/**
	 * Reads one cached entity by id. The API param key depends on the entity type; for example,
	 * "accounts/5" sends {"accountId":"5"}.
	 */
	private Cursor executeGetQuery(Uri uri, int uriMatch, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = null;
		Integer idPath = ContentUriUtilities.getIdForUri(uri);
		String apiMethod = ContentUriUtilities.getAPIMethodForUriMatch(uriMatch, ContentUriUtilities.ContentMethod.QUERY);
		JSONObject apiParams = new JSONObject();
		try {
			switch (uriMatch) {
				case UriMatches.ACCOUNTS_ID:
					table = "accounts";
					apiParams.put(APIParameterKeys.ACCOUNT_ID, idPath.toString());
					break;
				case UriMatches.LEADS_ID:
					table = "leads";
					apiParams.put(APIParameterKeys.LEAD_ID, idPath.toString());
					break;
				case UriMatches.CONTACTS_ID:
					table = "contacts";
					apiParams.put(APIParameterKeys.CONTACT_ID, idPath.toString());
					break;
				case UriMatches.PRODUCTS_ID:
					table = "products";
					apiParams.put(APIParameterKeys.PRODUCT_ID, idPath.toString());
					break;
				case UriMatches.ACTIVITIES_ID:
					table = "activities";
					apiParams.put(APIParameterKeys.ACTIVITY_ID, idPath.toString());
					break;
				case UriMatches.USERS_ID:
					table = "users";
					apiParams.put(APIParameterKeys.USER_ID, idPath.toString());
					break;
				case UriMatches.NOTES_ID:
					table = "notes";
					apiParams.put(APIParameterKeys.NOTE_ID, idPath.toString());
					break;
				case UriMatches.EMAILS_ID:
					table = "emails";
					apiParams.put(APIParameterKeys.EMAIL_ID, idPath.toString());
					break;
				default:
					throw new IllegalArgumentException("Bad URI for Get: " + uri);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		String idWhereClause = "_id" + "=" + idPath;
		Cursor queryCursor = getDatabase().query(table, projection, idWhereClause, null, null, null, sortOrder);

		// On a cache miss the entity is fetched synchronously and read again. The new cursor is
		// positioned on its first row.
		if (queryCursor.getCount() == 0) {
			queryCursor.close();
			syncAPIQueryRequest(apiMethod, apiParams, uri);
			queryCursor = getDatabase().query(table, projection, idWhereClause, null, null, null, sortOrder);
			queryCursor.moveToFirst();
		}
		else if (isAPIRefreshRequired(queryCursor, uri)) {
			updateParamsWithContentRev(queryCursor, apiParams);
			asyncAPIQueryRequest(apiMethod, apiParams, uri);
		}

		queryCursor.setNotificationUri(getContext().getContentResolver(), uri);
		return queryCursor;
	}

	/**
	 * The URI must carry both the forContentType and the "string" query parameters; a missing
	 * "string" throws at toLowerCase. The API params form a positional array holding the
	 * lowercased text.
	 */
	private final Cursor executeSearchQuery(Uri uri, int uriMatch, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String contentType = uri.getQueryParameter("forContentType");
		String searchText = uri.getQueryParameter(APIParameterKeys.SEARCH_STRING).toLowerCase();
		String apiMethod = ContentUriUtilities.getSearchAPIMethodForContentType(contentType);

		String whereClause = "method = ? AND query = ?";
		if (apiMethod == null) {
			throw new IllegalArgumentException("Bad content-type for search URI: " + uri);
		}

		JSONArray apiParams = new JSONArray();
		apiParams.put(searchText);

		// The lookup key matches the one cacheSearchResponse writes: the method plus the
		// lowercased text.
		String[] whereArgs = new String[]{apiMethod, searchText};
		String[] cols = new String[]{"cache_time", "result"};
		String orderBy = "cache_time ASC";
		Cursor searchCacheCursor = getDatabase().query("search_cache", cols, whereClause, whereArgs, null, null, orderBy);

		if (searchCacheCursor.getCount() == 0) {
			searchCacheCursor.close();
			//if search results are not present in cache then fetch normally
			syncAPIQueryRequest(apiMethod, apiParams, uri);
			//once it has been fetched against the api this query should return data from result cache
			searchCacheCursor = getDatabase().query("search_cache", cols, whereClause, whereArgs, null, null, orderBy);
		}
		else if (isAPIRefreshRequired(searchCacheCursor, uri)) {
			asyncAPIQueryRequest(apiMethod, apiParams, uri);
		}

		// A failed synchronous fetch stores no cache row; that reads as no results.
		int resultColIdx = searchCacheCursor.getColumnIndexOrThrow("result");
		String searchResultsJson = searchCacheCursor.moveToFirst() ? searchCacheCursor.getString(resultColIdx) : "[]";
		searchCacheCursor.close();

		// Results are built in memory from the cached JSON rather than from entity tables. The
		// loop below walks the projection, so callers must pass a non-null one.
		MatrixCursor resultCursor = new MatrixCursor(projection);
		resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
		//parsing into matrixcursor
		try {
			JSONArray searchResults = new JSONArray(searchResultsJson);
			for (int i = 0; i < searchResults.length(); i++) {
				JSONObject result = searchResults.getJSONObject(i);
				MatrixCursor.RowBuilder builder = resultCursor.newRow();
			//	Whatever the requested projection is, we'll only select out the fields we have
				for (String key : projection) {
					if (key.equals("_id")) {
						// The API's "id" fills the provider's "_id" column; a missing id reads as
						// 0.
						builder.add(result.optInt("id"));
					}
					else if (key.equals("name")) {
						builder.add(result.optString("name", null));
					}
					else if (key.equals("blob")) {
						builder.add(result.toString());
					}
					else if (key.equals("entityType")) {
						builder.add(result.optString("entityType", null));
					}
					else if (key.equals("stub")) {
						//these results are always stubs
						builder.add(true);
					}
					else {
						//columns the search results don't carry stay empty
						builder.add(null);
					}
				}
			}
		}
		catch (JSONException e) {
			Log.w(TAG, "Failed to parse search results JSON into MatrixCursor");
			e.printStackTrace();
		}
		return resultCursor;
	}

	/**
	 * Reads the markets table directly with the caller's selection and never fetches
	 * synchronously. An empty table counts as needing a refresh, so the first query returns an
	 * empty cursor and relies on the asynchronous fetch's notification.
	 */
	private final Cursor executeMarketsQuery(Uri uri, int uriMatch, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = "markets";
		final String apiMethod = ContentUriUtilities.getAPIMethodForUriMatch(uriMatch, ContentUriUtilities.ContentMethod.QUERY);
		JSONArray apiParams = new JSONArray();

		Cursor queryCursor = getDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
		// isAPIRefreshRequired reads cache_time from the first row, so a non-empty result needs
		// that column in the projection.
		final boolean refreshFromApi = isAPIRefreshRequired(queryCursor, uri);
		if (refreshFromApi) {
			asyncAPIQueryRequest(apiMethod, apiParams, uri);
		}

		queryCursor.setNotificationUri(getContext().getContentResolver(), uri);
		return queryCursor;
	}

	/**
	 * Works the same way as the markets query, but against the lead_outcomes table.
	 */
	private final Cursor executeLeadOutcomesQuery(Uri uri, int uriMatch, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final String table = "lead_outcomes";
		final String apiMethod = ContentUriUtilities.getAPIMethodForUriMatch(uriMatch, ContentUriUtilities.ContentMethod.QUERY);
		JSONArray apiParams = new JSONArray();

		Cursor queryCursor = getDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
		final boolean refreshFromApi = isAPIRefreshRequired(queryCursor, uri);
		if (refreshFromApi) {
			asyncAPIQueryRequest(apiMethod, apiParams, uri);
		}

		queryCursor.setNotificationUri(getContext().getContentResolver(), uri);
		return queryCursor;
	}

	/**
	 * Loads the content rows for the stub IDs stored in a cached find result.
	 */
	private static final Cursor getCachedJSONResultsSet(SQLiteDatabase db, Cursor cachedResults, String resultColumnName, String contentTable, String[] projection, String sortOrder) {
		// If no results were returned for the find, just do an empty cache request
		JSONArray results = new JSONArray();
		// An empty cached-results cursor leaves the array empty, so the IN list becomes "()" and
		// the query matches nothing. The input cursor is closed here in every case.
		if (cachedResults.getCount() != 0) {
			cachedResults.moveToFirst();
			int colIdx = cachedResults.getColumnIndex(resultColumnName);
			String resultsString = cachedResults.getString(colIdx);
			try {
				results = new JSONArray(resultsString);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cachedResults.close();


		// Example: stubs with ids 4 and 8, plus one stub without an id, produce "_id IN (4, 8) ".
		String ridiculousWhereClause = "_id" + " IN (";
		boolean prefixWithComma = false;
		for (int i = 0; i < results.length(); i++) {
			JSONObject stub = results.optJSONObject(i);
			if (stub != null) {
				int id = stub.optInt("id", -1);
				if (id != -1) {
					if (prefixWithComma) {
						ridiculousWhereClause += ", ";
					}
					ridiculousWhereClause+=id;
					prefixWithComma=true;
				}
			}

		}
		ridiculousWhereClause += ") ";

		Cursor resultsCursor = db.query(contentTable, projection, ridiculousWhereClause, null, null, null, sortOrder);
		return resultsCursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowsAffected = 0;
		int uriMatch = sUriMatcher.match(uri);
		switch (uriMatch) {
			case UriMatches.ALL_CONTENT:
				Log.i(TAG, "Clearing Nutshell cache");
				clearCache();
				break;
			default:
				throw new IllegalArgumentException("Unknown Uri " + uri);
		}

		return rowsAffected;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (sUriMatcher.match(uri)) {
			case UriMatches.LEADS:
				type = "vnd.android.cursor.dir/com.prilaria.crm.provider.lead";
				break;
			case UriMatches.LEADS_TIMELINE:
				type = "vnd.android.cursor.dir/com.prilaria.crm.provider.lead.timeline";
				break;
			case UriMatches.ACCOUNTS:
				type = "vnd.android.cursor.dir/com.prilaria.crm.provider.account";
				break;
			case UriMatches.CONTACTS:
				type = "vnd.android.cursor.dir/com.prilaria.crm.provider.contact";
				break;
			case UriMatches.PRODUCTS:
				type = "vnd.android.cursor.dir/com.prilaria.crm.provider.product";
				break;
			case UriMatches.COMPETITORS:
				type = "vnd.android.cursor.dir/com.prilaria.crm.provider.competitor";
				break;
			case UriMatches.ACTIVITIES:
				type = "vnd.android.cursor.dir/com.prilaria.crm.provider.activity";
				break;
			case UriMatches.USERS:
				type = "vnd.android.cursor.dir/com.prilaria.crm.provider.user";
				break;
			case UriMatches.EMAILS:
				type = "vnd.android.cursor.dir/com.prilaria.crm.provider.email";
				break;
			case UriMatches.NOTES:
				type = "vnd.android.cursor.dir/com.prilaria.crm.provider.note";
				break;
			case UriMatches.LEADS_ID:
				type = "vnd.android.cursor.item/com.prilaria.crm.provider.lead";
				break;
			case UriMatches.ACCOUNTS_ID:
				type = "vnd.android.cursor.item/com.prilaria.crm.provider.account";
				break;
			case UriMatches.CONTACTS_ID:
				type = "vnd.android.cursor.item/com.prilaria.crm.provider.contact";
				break;
			case UriMatches.PRODUCTS_ID:
				type = "vnd.android.cursor.item/com.prilaria.crm.provider.product";
				break;
			case UriMatches.COMPETITORS_ID:
				type = "vnd.android.cursor.item/com.prilaria.crm.provider.competitor";
				break;
			case UriMatches.ACTIVITIES_ID:
				type = "vnd.android.cursor.item/com.prilaria.crm.provider.activity";
				break;
			case UriMatches.USERS_ID:
				type = "vnd.android.cursor.item/com.prilaria.crm.provider.user";
				break;
			case UriMatches.NOTES_ID:
				type = "vnd.android.cursor.item/com.prilaria.crm.provider.note";
				break;
			case UriMatches.EMAILS_ID:
				type = "vnd.android.cursor.item/com.prilaria.crm.provider.email";
				break;
			case UriMatches.LEAD_OUTCOMES:
				type = "vnd.android.cursor.dir/com.prilaria.crm.provider.lead_outcome";
				break;
			case UriMatches.LEAD_OUTCOMES_ID:
				type = "vnd.android.cursor.item/com.prilaria.crm.provider.lead_outcome";
				break;
			case UriMatches.ACTIVITY_TYPES:
				type = "vnd.android.cursor.dir/com.prilaria.crm.provider.activity_type";
				break;
			case UriMatches.ACTIVITY_TYPES_ID:
				type = "vnd.android.cursor.item/com.prilaria.crm.provider.activity_type";
				break;
			case UriMatches.MARKETS:
				type = "vnd.android.cursor.dir/com.prilaria.crm.provider.market";
				break;
			case UriMatches.MARKETS_ID:
				type = "vnd.android.cursor.item/com.prilaria.crm.provider.market";
				break;
			default:
				throw new IllegalArgumentException("No content type known for uri: " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri insertedUri = null;
		int uriMatch = sUriMatcher.match(uri);
		String apiMethod = ContentUriUtilities.getAPIMethodForUriMatch(uriMatch, ContentUriUtilities.ContentMethod.INSERT);
		String entityJSONString = values.getAsString("blob");
		JSONObject entityJSON;
		JSONObject apiParams;
		String entityKey;

		switch (uriMatch) {
			case UriMatches.LEADS:
				entityKey = "lead";
				break;
			case UriMatches.ACCOUNTS:
				entityKey = "account";
				break;
			case UriMatches.CONTACTS:
				entityKey = "contact";
				break;
			case UriMatches.ACTIVITIES:
				entityKey = "activity";
				break;
			default:
				throw new IllegalArgumentException("Unknown Uri for insert: " + uri);
		}

		try {
			entityJSON = new JSONObject(entityJSONString);
			apiParams = new JSONObject().put(entityKey, entityJSON);
		}
		catch (JSONException e) {
			e.printStackTrace();
			return insertedUri;
		}

		JSONRPCResponseHandler.Result result = syncAPIQueryRequest(apiMethod, apiParams, uri);

		// If the insert succeeded, there should be a single URI in affectedUris.
		if (result.isSuccessful()) {
			// Any count other than exactly one affected URI is logged and yields null.
			List<Uri> affectedEntityUris = result.getAffectedEntityUris();
			if (affectedEntityUris.size() != 1) {
				Log.e(TAG, "insert resulted in not exactly 1 affected URI");
			}
			else {
				insertedUri = affectedEntityUris.get(0);
			}
		}
		return insertedUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int uriMatch = sUriMatcher.match(uri);
		Integer id = values.getAsInteger("_id");
		String rev = values.getAsString("rev");
		String entityJSONString = values.getAsString("blob");

		String apiMethod = ContentUriUtilities.getAPIMethodForUriMatch(uriMatch, ContentUriUtilities.ContentMethod.UPDATE);

		String entityKey;
		String revKey="rev";
		JSONObject entityJSON;
		JSONObject apiParams;
		String idKey;

		switch (uriMatch) {
			case UriMatches.LEADS_ID:
				idKey = APIParameterKeys.LEAD_ID;
				entityKey = "lead";
				break;
			case UriMatches.ACCOUNTS_ID:
				idKey = APIParameterKeys.ACCOUNT_ID;
				entityKey = "account";
				break;
			case UriMatches.CONTACTS_ID:
				idKey = APIParameterKeys.CONTACT_ID;
				entityKey = "contact";
				break;
			case UriMatches.ACTIVITIES_ID:
				idKey = APIParameterKeys.ACTIVITY_ID;
				entityKey = "activity";
				break;
			default:
				throw new IllegalArgumentException("Unknown Uri " + uri);
		}

		try {
			entityJSON = new JSONObject(entityJSONString);
			apiParams = new JSONObject()
					.put(idKey, id)
					.put(revKey, rev)
					.put(entityKey, entityJSON);
		}
		catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}

		JSONRPCResponseHandler.Result result = syncAPIQueryRequest(apiMethod, apiParams, uri);
		int rowsAffected = 0;
		if (result.isSuccessful()) {
			rowsAffected = result.getNumberOfRowsAffected();
		}
		return rowsAffected;
	}

	/**
	 * Delegates to the database helper, which clears the cache tables in the currently open
	 * database.
	 */
	protected void clearCache() {
		NutshellDatabaseOpenHelper dbHelper = new NutshellDatabaseOpenHelper(getContext());
		dbHelper.clearCache(getDatabase());
	}

	@Override
	public void onErrorResult(JSONRPCResponseHandler.Result result) {
		if (result.getStatusCode() == 401) {
			Log.i(TAG, "ContentProvider received auth error; starting Login activity");
			Intent authErrorIntent = new Intent("com.prilaria.crm.action.AUTHENTICATION_ERROR");
			authErrorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(authErrorIntent);
		} else if (result.getStatusCode() == 409) {
			List<Uri> uris = result.getAffectedEntityUris();
			for (Uri u : uris) {
				Log.i(TAG, "ContentProvider received 409; expiring " + u + " from cache");
				Integer entityId = ContentUriUtilities.getIdForUri(u);
				String entityType = ContentUriUtilities.getEntityTypeForUri(u);
				if (entityId != null) {
					expireCachedEntity(entityType, entityId);
				}
			}
		}
	}

	/**
	 * Turns a ";"-separated list of keys and its matching arguments into a JSON query object. Each
	 * argument is tried first as a JSON array, then as an int, and finally kept as a string.
	 * Example: selection "status;accountId;name" with args ["[1,2]","42","open"] gives
	 * {"status":[1,2],"accountId":42,"name":"open"}. A null selection or null args give {}.
	 */
	private JSONObject buildFindQuery(String selection, String[] selectionArgs) {
		JSONObject query = new JSONObject();

		if (selection != null && selectionArgs != null) {
			final String[] queryKeys = selection.split(";");

			// The key and argument counts must match; otherwise IllegalArgumentException is
			// thrown.
			if (queryKeys.length != selectionArgs.length) {
				throw new IllegalArgumentException("Number of selection parameters != number of"
						+ " selection arguments");
			}

			for (int i = 0; i < queryKeys.length; i++) {

				// Try creating a JSONArray using the selection argument
				try {
					JSONArray value = new JSONArray(selectionArgs[i]);
					query.put(queryKeys[i], value);
					continue;
				} catch (JSONException e) {
					// Selection argument wasn't a JSONArray; try an int, then use String
				}

				try {
					try {
						int value = Integer.parseInt(selectionArgs[i]);
						query.put(queryKeys[i], value);
					} catch (NumberFormatException e) {
						query.put(queryKeys[i], selectionArgs[i]);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "Error adding key/value to JSON query object. You should look into"
							+ " this.");
				}
			}
		}

		return query;
	}

	// Refresh when nothing is cached or the cached row is older than 30 seconds.
	private boolean isAPIRefreshRequired(Cursor cursor, Uri uri) {
		boolean shouldRefresh = false;
		if (cursor.getCount() == 0) {
			shouldRefresh = true;
		}
		else {
			cursor.moveToFirst();
			int cacheTimeColumnIndex = cursor.getColumnIndex("cache_time");
			long cachedTime = cursor.getLong(cacheTimeColumnIndex);
			// With expiry E and current time T, a refresh happens when cache_time < T - E. Rows
			// written with cache_time 0, such as stubs, therefore always refresh.
			if (System.currentTimeMillis() - NutshellContentContract.CACHE_EXPIRE_MILLIS > cachedTime) {
				shouldRefresh = true;
			}
		}
		return shouldRefresh;
	}

	// Adds the cached revision to the request, unless the cached row is only a stub.
	private void updateParamsWithContentRev(Cursor cursor, JSONObject params) {
		// Without a "stub" column, stubValue stays at 1, so no rev is added. Rev is also left out
		// when it is null or empty.
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			int revColumnIndex = cursor.getColumnIndex("rev");
			int stubColumnIndex = cursor.getColumnIndex("stub");
			String rev = null;
			int stubValue = 1;
			if (revColumnIndex != -1) {
				rev = cursor.getString(revColumnIndex);
			}
			if (stubColumnIndex != -1) {
				stubValue = cursor.getInt(stubColumnIndex);
			}

			if (rev != null && rev.length() > 0 && stubValue != 1) {
				try {
					params.put("rev", rev);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private boolean isJSONResponseResultForModifiedEntity(JSONObject result) {
		Log.v(TAG, "json response result is not modified: " + result);
		// A missing flag reads as false, so any ordinary entity is treated as modified and gets
		// cached.
		return !result.optBoolean(APIResponseKeys.NOT_MODIFIED);
	}

	/**
	 * Maps a missing id, or an id of 0, to null, because optInt returns 0 for both.
	 */
	private Integer getIdForJSONEntity(JSONObject entity) {
		Integer id;
		int idInt = entity.optInt("id");
		if (idInt == 0) {
			id = null;
		}
		else {
			id = Integer.valueOf((idInt));
		}
		return id;
	}

	private String getRevForJSONEntity(JSONObject entity) {
		// Returns "" when the entity has no rev.
		return entity.optString("rev");
	}

	/**
	 * Sorts accounts by name ascending by default, and caches the contacts and leads embedded in
	 * each account.
	 */
	private class AccountsContentHelper extends BaseContentHelper {
		private static final String DEFAULT_SORT_ORDER = "name"
				+ " ASC";

		@Override
		public String getTableName() {
			return "accounts";
		}

		@Override
		public int updateRelatedContent(JSONObject obj, NutshellContentProvider contentProvider) {
			int rowsAffected = 0;
			//contacts, leads
			JSONArray contacts = obj.optJSONArray("contacts");
			rowsAffected += cacheJSONArray(contacts, contentProvider);

			JSONArray leads = obj.optJSONArray("leads");
			rowsAffected += cacheJSONArray(leads, contentProvider);

			return rowsAffected;
		}

		@Override
		public JSONObject getAPIQuerySortOrderValues(String sortOrder) {
			if (sortOrder == null) {
				sortOrder = DEFAULT_SORT_ORDER;
			}

			return parameterizeSortOrderForAPIRequest(sortOrder);
		}
	}

	/**
	 * Stores the activity type's name instead of its object, and fills timeline_sort from endTime.
	 * Its embedded participants and lead are cached as well.
	 */
	private class ActivitiesContentHelper extends BaseContentHelper {
		private static final String DEFAULT_SORT_ORDER =
				"startTime" + " ASC";

		@Override
		public String getTableName() {
			return "activities";
		}

		@Override
		protected void putContentForColumn(ContentValues cv, String column, JSONObject obj) {
			if (column.equals("activityType")) {
				JSONObject activityType = obj.optJSONObject(column);
				if (activityType != null) {
					cv.put(column, activityType.optString("name"));
				}
			} else if (column.equals("timeline_sort")) {
				String endTime = obj.optString("endTime", null);
				if (endTime != null) {
					cv.put(column, endTime);
				}
			} else {
				super.putContentForColumn(cv, column, obj);
			}
		}

		@Override
		public int updateRelatedContent(JSONObject obj, NutshellContentProvider contentProvider) {
			int rowsAffected = 0;
			// participants and the lead
			JSONArray participants = obj.optJSONArray("participants");
			rowsAffected += cacheJSONArray(participants, contentProvider);
			JSONObject lead = obj.optJSONObject("lead");
			if (lead != null) {
				// Calls the provider's cacheObject directly, because this helper is an inner class
				// of the provider.
				rowsAffected += cacheObject(lead, ContentUriUtilities.getUriForJSONEntity(lead),
						contentProvider.getDatabase());
			}
			return rowsAffected;
		}

		@Override
		public JSONObject getAPIQuerySortOrderValues(String sortOrder) {
			if (sortOrder == null) {
				sortOrder = DEFAULT_SORT_ORDER;
			}

			return parameterizeSortOrderForAPIRequest(sortOrder);
		}
	}

	/**
	 * Sorts by id ascending by default and caches no related content.
	 */
	private class ActivityTypesContentHelper extends BaseContentHelper {
		private static final String DEFAULT_SORT_ORDER = "id" + " ASC";

		@Override
		public String getTableName() {
			return "activity_types";
		}

		@Override
		public JSONObject getAPIQuerySortOrderValues(String sortOrder) {
			if (sortOrder == null) {
				sortOrder = DEFAULT_SORT_ORDER;
			}
			return parameterizeSortOrderForAPIRequest(sortOrder);
		}
	}

	/**
	 * Non-static so it can reach mDb and cacheObject. Subclasses supply the table name and the
	 * mapping from sort order to API params, and override putContentForColumn for columns whose
	 * JSON needs reshaping.
	 */
	private abstract class BaseContentHelper {
		public abstract String getTableName();

		/**
		 * Gets a list of query parameters for the order by clause of an API Find request, based
		 * on the provided {@code sortOrder}.
		 *
		 * @param sortOrder - As it would be passed to ContentProvider.query()
		 * @return List of parameters
		 */
		public abstract JSONObject getAPIQuerySortOrderValues(String sortOrder);


		/**
		 * Gets a ContentValues that represents the {@code jsonObject} provided.
		 *
		 * @param jsonObject - JSONObject representing a Nutshell content entity.
		 * @param db         - SQLiteDatabase object
		 * @return ContentValues representing the {@code jsonObject}
		 */
		public ContentValues getContentValuesForJSON(JSONObject jsonObject, SQLiteDatabase db) {
			// Fills every column of the table. "blob" holds the whole JSON, "_id" comes from "id",
			// "stub" defaults to false, and all other columns go through putContentForColumn.
			// Columns that get no value are left out, so an update keeps their stored values.
			ContentValues cv = new ContentValues();
			String[] cols = getColumns(mDb);
			for (String col : cols) {
				if (col.equals("blob")) {
					cv.put(col, jsonObject.toString());
				}
				else if (col.equals("_id")) {
					cv.put(col, jsonObject.optInt("id"));
				}
				else if (col.equals("stub")) {
					cv.put(col, jsonObject.optBoolean(col, false));
				}
				else {
					putContentForColumn(cv, col, jsonObject);
				}
			}
			return cv;
		}

		/**
		 * Fetches the column names from the content table associated with this
		 * ContentHelper.
		 */
		protected String[] getColumns(SQLiteDatabase db) {
			// LIMIT 0 returns no rows but still reports the table's column names.
			Cursor columnCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
			String[] cols = columnCursor.getColumnNames();
			columnCursor.close();
			return cols;
		}

		protected void putContentForColumn(ContentValues cv, String column, JSONObject obj) {
			// A JSON key matching the column name is stored as text. Nested objects and arrays are
			// stored as their JSON text, and a missing key is left out.
			String value = obj.optString(column, null);
			if (value != null) {
				cv.put(column, value);
			}
		}

		/**
		 * Caches the related entities embedded in the JSON of the entity associated with this
		 * ContentHelper.
		 *
		 * @param obj - JSONObject representing the entity
		 * @param contentProvider - provider used to cache the related entities
		 * @return number of rows affected
		 */
		public int updateRelatedContent(JSONObject obj, NutshellContentProvider contentProvider) {
			return 0;
		}

		/**
		 * A null array adds 0. Each element is cached under the URI built from its own entityType
		 * and id, and the row counts are summed.
		 */
		protected int cacheJSONArray(JSONArray jsonArray, NutshellContentProvider contentProvider) {
			int rowsAffected = 0;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.optJSONObject(i);
					Uri objUri = ContentUriUtilities.getUriForJSONEntity(obj);
					rowsAffected += contentProvider.cacheObject(obj, objUri, contentProvider.getDatabase());
				}
			}
			return rowsAffected;
		}

		/**
		 * Expects "column direction". For example, "name ASC" gives
		 * {"orderBy":"name","orderDirection":"ASC"}, and "_id DESC" sends "id". A null sortOrder
		 * gives null.
		 */
		protected JSONObject parameterizeSortOrderForAPIRequest(String sortOrder) {
			JSONObject params =null;
			if (sortOrder != null) {
				String[] sortOrderParams = sortOrder.split(" ");

				// The API names the local "_id" column "id"
				if (sortOrderParams[0].equals("_id")) {
					sortOrderParams[0] = "id";
				}

				try {
					params = new JSONObject().put(APIParameterKeys.ORDER_BY, sortOrderParams[0]).put(APIParameterKeys.ORDER_DIRECTION, sortOrderParams[1]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return params;
		}
	}

	/**
	 * Competitors add no sort params to a find and cache no related content.
	 */
	private class CompetitorsContentHelper extends BaseContentHelper {
		@Override
		public String getTableName() {
			return "competitors";
		}

		@Override
		public JSONObject getAPIQuerySortOrderValues(String sortOrder) {
			return null;
		}
	}

	/**
	 * Sorts by givenName ascending by default. The "name" column is filled from either a plain
	 * string or a structured name object.
	 */
	private class ContactsContentHelper extends BaseContentHelper {
		private static final String DEFAULT_SORT_ORDER = "givenName" + " ASC";

		@Override
		protected void putContentForColumn(ContentValues cv, String column, JSONObject obj) {
			// we have to do this because sometimes the name column is a JSON object and sometimes
			// it's a simple string
			if (column.equals("name")) {
				String name;
				// Stub entries carry the name as a plain string, while full entries carry an
				// object whose displayName is used. A full entry with no name object gets an empty
				// string.
				boolean isStub = obj.optBoolean("stub", false);
				if (isStub) {
					// This handles cases where a string representing the name is fetched,
					// instead of the full JSON object
					name = obj.optString("name");
				}
				else {
					// Assume this is a JSON object, parse out the display name key. If there is
					// no name object, just use an empty string to indicate it really doesn't have
					// a name.
					JSONObject jsonName = obj.optJSONObject("name");
					if (jsonName == null) {
						name = "";
					}
					else {
						name = jsonName.optString("displayName");
					}
				}
				cv.put(column, name);
			}
			else {
				super.putContentForColumn(cv, column, obj);
			}
		}

		@Override
		public String getTableName() {
			return "contacts";
		}

		@Override
		public int updateRelatedContent(JSONObject obj, NutshellContentProvider contentProvider) {
			int rowsAffected = 0;
			//accounts, leads
			JSONArray accounts = obj.optJSONArray("accounts");
			rowsAffected += cacheJSONArray(accounts, contentProvider);

			JSONArray leads = obj.optJSONArray("leads");
			rowsAffected += cacheJSONArray(leads, contentProvider);

			return rowsAffected;
		}

		@Override
		public JSONObject getAPIQuerySortOrderValues(String sortOrder) {
			JSONObject params=null;
			if (sortOrder == null) {
				params=parameterizeSortOrderForAPIRequest(DEFAULT_SORT_ORDER);
			}
			else {
				String[] sortOrderParams = sortOrder.split(" ");

				// The API names the local "_id" column "id"
				if (sortOrderParams[0].equals("_id")) {
					sortOrderParams[0] = "id";
				}

				// Because we're given these fields as column names, not API names
				if(sortOrderParams[0].equals("name")) {
					sortOrderParams[0] = "givenName";
				}
				try {
					params = new JSONObject().put(APIParameterKeys.ORDER_BY, sortOrderParams[0]).put(APIParameterKeys.ORDER_DIRECTION, sortOrderParams[1]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return params;
		}
	}

	/**
	 * Fills timeline_sort from createdTime, so emails take their place among timeline rows.
	 */
	private class EmailsContentHelper extends BaseContentHelper {
		@Override
		public String getTableName() {
			return "emails";
		}

		@Override
		protected void putContentForColumn(ContentValues cv, String column, JSONObject obj) {
			if (column.equals("timeline_sort")) {
				String createdTime = obj.optString("createdTime", null);
				if (createdTime != null) {
					cv.put(column, createdTime);
				}
			} else {
				super.putContentForColumn(cv, column, obj);
			}
		}

		@Override
		public JSONObject getAPIQuerySortOrderValues(String sortOrder) {
			// Emails don't have API FIND queries
			return null;
		}
	}

	/**
	 * Lead outcomes have no sort params and no related content.
	 */
	private class LeadOutcomesContentHelper extends BaseContentHelper {
		@Override
		public String getTableName() {
			return "lead_outcomes";
		}

		@Override
		public JSONObject getAPIQuerySortOrderValues(String sortOrder) {
			return null;
		}
	}

	/**
	 * Stores the amount of the lead's value and the primary account's name, and caches the
	 * accounts, contacts, products and competitors embedded in the lead.
	 */
	private class LeadsContentHelper extends BaseContentHelper {
		private static final String DEFAULT_SORT_ORDER = "id" + " ASC";

		@Override
		public String getTableName() {
			return "leads";
		}

		@Override
		protected void putContentForColumn(ContentValues cv, String column, JSONObject obj) {
			if (column.equals("value")) {
				JSONObject value = obj.optJSONObject(column);
				if (value != null) {
					// Only the numeric amount inside the value object is stored in the "value"
					// column.
					cv.put(column, value.optDouble("amount"));
				}
			} else if (column.equals("primaryAccountName")) {
				String primaryAccountName = obj.optString(column);
				// When the flat name is empty, the name is taken from the nested primaryAccount
				// object. A JSON null read through optString comes back as the text "null", which
				// the check below keeps out of the column.
				if (primaryAccountName.equals("")) {
					JSONObject value = obj.optJSONObject("primaryAccount");
					if (value != null) {
						primaryAccountName = value.optString("name");
					}
				}
				if (!JSONObject.NULL.toString().equals(primaryAccountName)) {
					cv.put(column, primaryAccountName);
				}
			} else {
				super.putContentForColumn(cv, column, obj);
			}
		}

		@Override
		public int updateRelatedContent(JSONObject obj, NutshellContentProvider contentProvider) {
			int rowsAffected = 0;
			//accounts, contacts, products, competitors
			JSONObject primaryAccount = obj.optJSONObject("primaryAccount");
			JSONArray accounts = obj.optJSONArray("accounts");

			if(primaryAccount!=null) {
				if (accounts == null) {
					accounts = new JSONArray();
				}
				// The primary account is cached together with the other accounts. Its blob was
				// already serialized in cacheObject before this runs.
				accounts.put(primaryAccount);
			}

			rowsAffected += cacheJSONArray(accounts, contentProvider);

			JSONArray contacts = obj.optJSONArray("contacts");
			rowsAffected += cacheJSONArray(contacts, contentProvider);

			JSONArray products = obj.optJSONArray("products");
			rowsAffected += cacheJSONArray(products, contentProvider);

			JSONArray competitors = obj.optJSONArray("competitors");
			rowsAffected += cacheJSONArray(competitors, contentProvider);

			return rowsAffected;
		}

		@Override
		public JSONObject getAPIQuerySortOrderValues(String sortOrder) {
			if (sortOrder == null) {
				sortOrder = DEFAULT_SORT_ORDER;
			}

			return parameterizeSortOrderForAPIRequest(sortOrder);
		}
	}

	/**
	 * Markets have no sort params and no related content.
	 */
	private class MarketsContentHelper extends BaseContentHelper {
		@Override
		public String getTableName() {
			return "markets";
		}

		@Override
		public JSONObject getAPIQuerySortOrderValues(String sortOrder) {
			return null;
		}
	}

	/**
	 * Fills timeline_sort from the note's date and caches the user embedded in the note.
	 */
	private class NotesContentHelper extends BaseContentHelper {
		@Override
		public String getTableName() {
			return "notes";
		}

		@Override
		protected void putContentForColumn(ContentValues cv, String column, JSONObject obj) {
			if (column.equals("timeline_sort")) {
				String date = obj.optString("date", null);
				if (date != null) {
					cv.put(column, date);
				}
			} else {
				super.putContentForColumn(cv, column, obj);
			}
		}

		@Override
		public int updateRelatedContent(JSONObject obj, NutshellContentProvider contentProvider) {
			int rowsAffected = 0;
			//the note's user
			JSONObject user = obj.optJSONObject("user");
			if (user != null) {
				rowsAffected += cacheObject(user, ContentUriUtilities.getUriForJSONEntity(user), contentProvider.getDatabase());
			}

			return rowsAffected;
		}

		@Override
		public JSONObject getAPIQuerySortOrderValues(String sortOrder) {
			// Notes have no FIND API
			return null;
		}
	}

	/**
	 * Products have no sort params and no related content.
	 */
	private class ProductsContentHelper extends BaseContentHelper {
		@Override
		public String getTableName() {
			return "products";
		}

		@Override
		public JSONObject getAPIQuerySortOrderValues(String sortOrder) {
			// Products have no FIND API
			return null;
		}
	}

	/**
	 * Caches the user's subordinates array and supervisor object as users as well; each one in
	 * turn caches its own embedded users.
	 */
	private class UsersContentHelper extends BaseContentHelper {
		@Override
		public String getTableName() {
			return "users";
		}

		@Override
		public int updateRelatedContent(JSONObject obj, NutshellContentProvider contentProvider) {
			int rowsAffected = 0;
			//subordinates, supervisor
			JSONArray subordinates = obj.optJSONArray("subordinates");
			rowsAffected += cacheJSONArray(subordinates, contentProvider);

			JSONObject user = obj.optJSONObject("supervisor");
			if (user != null) {
				rowsAffected += cacheObject(user, ContentUriUtilities.getUriForJSONEntity(user), contentProvider.getDatabase());
			}

			return rowsAffected;
		}

		@Override
		public JSONObject getAPIQuerySortOrderValues(String sortOrder) {
			// Users have no FIND API
			return null;
		}
	}
}

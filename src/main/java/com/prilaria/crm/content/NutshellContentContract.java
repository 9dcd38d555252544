package com.prilaria.crm.content;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Constants shared by the provider and its callers: the authority and root content URI, one
 * content URI and pair of MIME types per entity, column names, intent action and extra strings,
 * and integer codes for statuses and filters. Each entity class implements BaseNutshellProperties,
 * so it exposes the shared columns and BaseColumns' _ID alongside its own URI. Every entity URI is
 * the root URI with one path segment added, for example the root followed by /accounts for
 * Accounts.
 */
public final class NutshellContentContract {
	// use when parsing /date strings/
	public static final String API_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	
	// if cache_time + CACHE_EXPIRE_MILLIS < system current time, need to be refreshed
	public static final int CACHE_EXPIRE_MILLIS = 1000*30;	
		
	/**
	 * The content scheme plus this authority forms the root URI that every entity URI below
	 * extends.
	 */
	public static final String AUTHORITY = "com.prilaria.crm.provider";
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
	public static final int FIND_QUERY_LIMIT = 20;
	
	/**
	 * Each of the ten values equals the path segment of the matching entity CONTENT_URI, such as
	 * LEADS and Leads' "leads". Activity types, participants, lead outcomes and search have a URI
	 * but no entry here.
	 */
	public static class EntityTypes {
		public static final String ACCOUNTS = "accounts";
		public static final String ACTIVITIES = "activities";
		public static final String COMPETITORS = "competitors";
		public static final String CONTACTS = "contacts";
		public static final String EMAILS = "emails";
		public static final String LEADS = "leads";
		public static final String MARKETS = "markets";
		public static final String NOTES = "notes";
		public static final String PRODUCTS = "products";
		public static final String USERS = "users";
	}
	
	/**
	 * Extending BaseColumns adds _ID and _COUNT to every entity class that implements this
	 * interface.
	 */
	public static interface BaseNutshellProperties extends BaseColumns {
		public static final String NAME = "name";
		public static final String ENTITY_TYPE = "entityType";
		/**
		 * Staleness is decided against CACHE_EXPIRE_MILLIS of 30000 ms: a row cached at 1,000,000
		 * ms becomes stale once the current time passes 1,030,000 ms.
		 */
		public static final String CACHE_TIME = "cache_time";
		public static final String REV = "rev";
		public static final String STUB = "stub";
		public static final String BLOB = "blob";
	}

	/**
	 * Follows Android's cursor MIME convention: CONTENT_TYPE, the dir type, describes a URI
	 * addressing many rows, and CONTENT_ITEM_TYPE, the item type, describes a URI addressing one
	 * row.
	 */
	public static class Accounts implements BaseNutshellProperties {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NutshellContentContract.CONTENT_URI, "accounts");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.prilaria.crm.provider.account";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.prilaria.crm.provider.account";
	}

	public static class ActivityTypes implements BaseNutshellProperties {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NutshellContentContract.CONTENT_URI, "activity_types");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.prilaria.crm.provider.activity_type";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.prilaria.crm.provider.activity_type";
	}

	public static class Contacts implements BaseNutshellProperties {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NutshellContentContract.CONTENT_URI, "contacts");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.prilaria.crm.provider.contact";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.prilaria.crm.provider.contact";
	}
	
	public static class Users implements BaseNutshellProperties {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NutshellContentContract.CONTENT_URI, "users");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.prilaria.crm.provider.user";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.prilaria.crm.provider.user";
	}

	public static class Participants implements BaseNutshellProperties {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NutshellContentContract.CONTENT_URI, "participants");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.prilaria.crm.provider.participant";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.prilaria.crm.provider.participant";
	}
	
	public static class Markets implements BaseNutshellProperties {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NutshellContentContract.CONTENT_URI, "markets");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.prilaria.crm.provider.market";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.prilaria.crm.provider.market";
	}
	
	public static class Products implements BaseNutshellProperties {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NutshellContentContract.CONTENT_URI, "products");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.prilaria.crm.provider.product";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.prilaria.crm.provider.product";
	}
	
	public static class Competitors implements BaseNutshellProperties {
		
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NutshellContentContract.CONTENT_URI, "competitors");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.prilaria.crm.provider.competitor";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.prilaria.crm.provider.competitor";
		
		/**
		 * Codes 0 to 2 for a competitor on a lead. They are separate from Leads.Status, and their
		 * numbers overlap its OPEN and PENDING codes, so the two sets must not be mixed.
		 */
		public static final class LeadStatus {
			public static final int POTENTIAL = 0;
			public static final int STOLE  = 1;
			public static final int BEAT = 2;
		}
	}
	
	public static class LeadOutcomes implements BaseNutshellProperties {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NutshellContentContract.CONTENT_URI, "lead_outcomes");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.prilaria.crm.provider.lead_outcome";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.prilaria.crm.provider.lead_outcome";
		/**
		 * Column holding one of the Types codes below.
		 */
		public static final String TYPE = "type";
		
		/**
		 * The values 10, 11 and 12 equal Leads.Status WON, LOST and CANCELLED, so an outcome type
		 * compares directly with a closed lead's status.
		 */
		public static final class Types {
			public static final int WON = 10;
			public static final int LOST = 11;
			public static final int CANCELLED = 12;
		}
	}
	
	public static class Notes implements BaseNutshellProperties {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NutshellContentContract.CONTENT_URI, "notes");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.prilaria.crm.provider.note";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.prilaria.crm.provider.note";
		/**
		 * Notes, Emails and Activities all use the same "timeline_sort" column name, so rows of
		 * the three types can share one ordering column.
		 */
		public static final String TIMELINE_SORT = "timeline_sort";
	}
	
	public static class Emails implements BaseNutshellProperties {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NutshellContentContract.CONTENT_URI, "emails");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.prilaria.crm.provider.email";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.prilaria.crm.provider.email";
		public static final String TIMELINE_SORT = "timeline_sort";
	}
	
	public static class Leads implements BaseNutshellProperties {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NutshellContentContract.CONTENT_URI, "leads");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.prilaria.crm.provider.lead";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.prilaria.crm.provider.lead";
		/**
		 * A third MIME type, separate from the dir and item types, so a lead timeline URI can
		 * report its own type.
		 */
		public static final String TIMELINE_CONTENT_TYPE = "vnd.android.cursor.dir/com.prilaria.crm.provider.lead.timeline";
		
		public static final String ACTION_VIEWMOREINFO = "com.prilaria.crm.action.VIEWMOREINFO";
		
		public static final String VALUE = "value";
		public static final String COMPLETION = "completion";
		public static final String DUE_TIME = "dueTime";
		public static final String CLOSED_TIME = "closedTime";
		public static final String NEXT_STEP_DUE_TIME = "nextStepDueTime";
		public static final String PRIMARY_ACCOUNT_NAME = "primaryAccountName";
		public static final String STATUS = "status";
		
		/**
		 * Intent action paired with the EXTRA_NEWSTATUS key for carrying the new status.
		 */
		public static final String ACTION_CHANGESTATUS = "com.prilaria.crm.action.CHANGESTATUS";
		public static final String EXTRA_NEWSTATUS = "com.prilaria.crm.extra.NEWSTATUS";
		
		/**
		 * Open states use 0 and 1, while closed states start at 10. STATUSES is not in numeric
		 * order: a loop over it visits WON, LOST, CANCELLED, OPEN and then PENDING.
		 */
		public static class Status {
			public static final int OPEN = 0;
			
			public static final int PENDING = 1;
			
			public static final int WON = 10;
			
			public static final int LOST = 11;
			
			public static final int CANCELLED = 12;

			// allows looping over lead status types
			public static final int[] STATUSES = new int[] {
				WON,
				LOST,
				CANCELLED,
				OPEN, 
				PENDING,
			};
		}
		
		/**
		 * Integer choices 0 to 2 that select whose leads to show.
		 */
		public static class Filters {
			public static final int MINE = 0;
			
			public static final int MY_TEAM = 1;
			
			public static final int ALL = 2;
		}
	}
	
	public static class Activities implements BaseNutshellProperties {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NutshellContentContract.CONTENT_URI, "activities");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.prilaria.crm.provider.activity";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.prilaria.crm.provider.activity";
		
		public static final String ACTION_LOG_ACTIVITY = "com.prilaria.crm.action.LOGACTIVITY";
		public static final String ACTION_LOG_ACTIVITY_AUDIO = "com.prilaria.crm.action.LOGACTIVITY_AUDIO";
		public static final String ACTION_LOG_ACTIVITY_VIDEO = "com.prilaria.crm.action.LOGACTIVITY_VIDEO";
		
		/**
		 * Column names for an activity's type, its start and end times, and its shared timeline
		 * ordering.
		 */
		public static final String ACTIVITY_TYPE = "activityType";
		public static final String START_TIME = "startTime";
		public static final String END_TIME = "endTime";
		public static final String TIMELINE_SORT = "timeline_sort";
		
		public static final String STATUS = "status";
		/**
		 * OVERDUE is negative, outside the 0 to 2 range of the other codes. CANCELLED here is 2,
		 * not the 12 used by Leads.Status, so activity and lead codes are not interchangeable.
		 */
		public static class Status {
			
			public static final int OVERDUE = -1;
			
			public static final int SCHEDULED = 0;
			public static final int LOGGED = 1;
			public static final int CANCELLED = 2;
		}
	}
	
	/**
	 * Intent action strings for adding relationships between records and for reporting an
	 * authentication error.
	 */
	public static final class ActionExtensions {
		public static final String ACTION_ADD_RELATIONSHIP = "com.prilaria.crm.action.ADD_RELATIONSHIP";

		public static final String ACTION_SEARCH_TO_ADD_RELATIONSHIP = "com.prilaria.action.SEARCH_TO_ADD_RELATIONSHIP";

		public static final String ACTION_INSERT_AND_ADD_RELATIONSHIP = "com.prilaria.crm.action.INSERT_AND_ADD_RELATIONSHIP";
		
		public static final String ACTION_AUTHENTICATION_ERROR = "com.prilaria.crm.action.AUTHENTICATION_ERROR";
	}
	
	/**
	 * The search URI is the root with /search added. The two String constants are the key names
	 * "string" and "forContentType" for the search text and the content type being searched, not
	 * column names.
	 */
	public static class Search {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NutshellContentContract.CONTENT_URI, "search");
		public static final String SEARCH_STRING_PARAM = "string";
		public static final String CONTENT_TYPE_PARAM = "forContentType";
		
	}
}

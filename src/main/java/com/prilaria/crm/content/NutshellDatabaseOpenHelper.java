/*
 * Defines and manages the on-device SQLite schema for cached CRM records: fourteen tables that are
 * created together, dropped and recreated together on a version change, and emptied together on
 * request. The Android open helper calls onCreate for a new database file and onUpgrade when the
 * stored version is lower than DATABASE_VERSION; onUpgrade ends by calling onCreate, so both paths
 * run the same CreateStatements strings. clearCache deletes rows on a background thread and leaves
 * the tables in place. The public interfaces and statement classes give other code the table
 * names, column names, selection clauses and sort orders for building queries against that schema.
 */
package com.prilaria.crm.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper calls onCreate or onUpgrade lazily, when a readable or writable database is
 * first requested, not when this object is constructed.
 */
public class NutshellDatabaseOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "nutshell.db";
    /**
     * Raising this number makes every existing install run onUpgrade on its next open, which
     * discards all cached rows. A change to a CreateStatements string needs such a raise, because
     * onCreate never runs again for a database file that already exists.
     */
    private static final int DATABASE_VERSION = 17;
    
    public NutshellDatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) { 
        // No table references another, so the order of these statements does not matter. Each
        // CREATE lacks IF NOT EXISTS, so it fails if its table is already present.
        db.execSQL(CreateStatements.LEADS_TABLE);
        db.execSQL(CreateStatements.ACCOUNTS_TABLE);
        db.execSQL(CreateStatements.CONTACTS_TABLE);
        db.execSQL(CreateStatements.PRODUCTS_TABLE);
        db.execSQL(CreateStatements.COMPETITORS_TABLE);
        db.execSQL(CreateStatements.ACTIVITIES_TABLE);
        db.execSQL(CreateStatements.FIND_CACHE_TABLE);
        db.execSQL(CreateStatements.USERS_TABLE);
        db.execSQL(CreateStatements.EMAILS_TABLE);
        db.execSQL(CreateStatements.NOTES_TABLE);
        db.execSQL(CreateStatements.LEAD_OUTCOMES_TABLE);
        db.execSQL(CreateStatements.ACTIVITY_TYPES_TABLE);
        db.execSQL(CreateStatements.SEARCH_CACHE_TABLE);
        db.execSQL(CreateStatements.MARKETS_TABLE);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // Every table is dropped before onCreate runs, because the CREATE statements would fail on
        // a table that still exists. oldVersion and newVersion are not read, so an upgrade from 16
        // to 17 and one from 1 to 17 both end with the same empty tables.
        db.execSQL(DropStatements.LEADS_TABLE);
        db.execSQL(DropStatements.ACCOUNTS_TABLE);
        db.execSQL(DropStatements.CONTACTS_TABLE);
        db.execSQL(DropStatements.PRODUCTS_TABLE);
        db.execSQL(DropStatements.COMPETITORS_TABLE);
        db.execSQL(DropStatements.ACTIVITIES_TABLE);
        db.execSQL(DropStatements.FIND_CACHE_TABLE);
        db.execSQL(DropStatements.USERS_TABLE);
        db.execSQL(DropStatements.EMAILS_TABLE);
        db.execSQL(DropStatements.NOTES_TABLE);
        db.execSQL(DropStatements.LEAD_OUTCOMES_TABLE);
        db.execSQL(DropStatements.ACTIVITY_TYPES_TABLE);
        db.execSQL(DropStatements.SEARCH_CACHE_TABLE);
        db.execSQL(DropStatements.MARKETS_TABLE);
        // A table added to onCreate also needs a drop here and a delete in ClearCacheThread.
        // Without the drop, the next upgrade fails on its CREATE; without the delete, clearCache
        // leaves its rows.
        this.onCreate(db);
    }
    
    /**
     * Returns as soon as the thread starts, before any row is deleted, so callers cannot rely on
     * the tables being empty afterwards. db must stay open until the thread finishes, because the
     * thread keeps using it after this method returns.
     */
    public void clearCache(SQLiteDatabase db) {
        new ClearCacheThread(db).start();
    }
    
    /**
     * Each DELETE runs as its own statement with no surrounding transaction. While the thread
     * runs, other users of the same database can see some tables emptied and others not yet.
     */
    private static class ClearCacheThread extends Thread {
        /**
         * Set once in the constructor and only read by run.
         */
        protected SQLiteDatabase mDb;
        
        public ClearCacheThread(SQLiteDatabase db) {
            mDb = db;
        }
        
        public void run() {
            // DELETE without a WHERE clause removes every row but keeps the table and its columns,
            // unlike the drops in onUpgrade.
            mDb.execSQL(TruncateStatements.LEADS_TABLE);
            mDb.execSQL(TruncateStatements.ACCOUNTS_TABLE);
            mDb.execSQL(TruncateStatements.CONTACTS_TABLE);
            mDb.execSQL(TruncateStatements.PRODUCTS_TABLE);
            mDb.execSQL(TruncateStatements.COMPETITORS_TABLE);
            mDb.execSQL(TruncateStatements.ACTIVITIES_TABLE);
            mDb.execSQL(TruncateStatements.FIND_CACHE_TABLE);
            mDb.execSQL(TruncateStatements.USERS_TABLE);
            mDb.execSQL(TruncateStatements.NOTES_TABLE);
            mDb.execSQL(TruncateStatements.EMAILS_TABLE);
            mDb.execSQL(TruncateStatements.LEAD_OUTCOMES_TABLE);
            mDb.execSQL(TruncateStatements.ACTIVITY_TYPES_TABLE);
            mDb.execSQL(TruncateStatements.SEARCH_CACHE_TABLE);
            mDb.execSQL(TruncateStatements.MARKETS_TABLE);
        }
    }
    
    /**
     * Column names come from the interfaces below, so queries and schema share strings. Table
     * names, however, are written literally here, in DropStatements and in TruncateStatements, so
     * a rename must change all three together with Tables.
     */
    private static class CreateStatements {
        /**
         * Declaring _id as INTEGER PRIMARY KEY makes it SQLite's rowid alias, and _id is the name
         * Android cursor adapters look for. Only leads adds typed columns for status, completion,
         * value and the three times beside the shared blob; the times are TEXT, so they compare as
         * strings.
         */
        private static final String LEADS_TABLE = "CREATE TABLE leads ("
                                                    + BaseColumns.ID + " INTEGER PRIMARY KEY, "
                                                    + BaseColumns.NAME + " TEXT, "
                                                    + BaseColumns.REV + " TEXT, "
                                                    + BaseColumns.ENTITY_TYPE + " TEXT, "
                                                    + LeadsColumns.STATUS + " INTEGER, "
                                                    + LeadsColumns.COMPLETION + " INTEGER, "
                                                    + LeadsColumns.VALUE + " REAL, "
                                                    + LeadsColumns.PRIMARY_ACCOUNT_NAME + " TEXT, "
                                                    + LeadsColumns.DUE_TIME + " TEXT, "
                                                    + LeadsColumns.NEXT_STEP_DUE_TIME + " TEXT, "
                                                    + LeadsColumns.CLOSED_TIME + " TEXT, "
                                                    + BaseColumns.BLOB + " TEXT, "
                                                    + BaseColumns.STUB + " INTEGER, "
                                                    + BaseColumns.CACHE_TIME + " INT "
                                                    + ");";
        
        /**
         * Accounts, contacts, products, competitors and users share exactly these seven base
         * columns. CACHE_TIME is declared INT, which SQLite gives the same integer affinity as
         * INTEGER.
         */
        private static final String ACCOUNTS_TABLE = "CREATE TABLE accounts ("
                                                    + BaseColumns.ID + " INTEGER PRIMARY KEY, "
                                                    + BaseColumns.NAME + " TEXT, "
                                                    + BaseColumns.REV + " TEXT, "
                                                    + BaseColumns.ENTITY_TYPE + " TEXT, "
                                                    + BaseColumns.BLOB + " TEXT, "
                                                    + BaseColumns.STUB + " INTEGER, "
                                                    + BaseColumns.CACHE_TIME + " INT "
                                                    + ");";
        
        private static final String CONTACTS_TABLE = "CREATE TABLE contacts ("
                                                    + BaseColumns.ID + " INTEGER PRIMARY KEY, "
                                                    + BaseColumns.NAME + " TEXT, "
                                                    + BaseColumns.REV + " TEXT, "
                                                    + BaseColumns.ENTITY_TYPE + " TEXT, "
                                                    + BaseColumns.BLOB + " TEXT, "
                                                    + BaseColumns.STUB + " INTEGER, "
                                                    + BaseColumns.CACHE_TIME + " INT "
                                                    + ");";
        
        private static final String PRODUCTS_TABLE = "CREATE TABLE products ("
                                                    + BaseColumns.ID + " INTEGER PRIMARY KEY, "
                                                    + BaseColumns.NAME + " TEXT, "
                                                    + BaseColumns.REV + " TEXT, "
                                                    + BaseColumns.ENTITY_TYPE + " TEXT, "
                                                    + BaseColumns.BLOB + " TEXT, "
                                                    + BaseColumns.STUB + " INTEGER, "
                                                    + BaseColumns.CACHE_TIME + " INT "
                                                    + ");";
        
        private static final String COMPETITORS_TABLE = "CREATE TABLE competitors ("
                                                    + BaseColumns.ID + " INTEGER PRIMARY KEY, "
                                                    + BaseColumns.NAME + " TEXT, "
                                                    + BaseColumns.REV + " TEXT, "
                                                    + BaseColumns.ENTITY_TYPE + " TEXT, "
                                                    + BaseColumns.BLOB + " TEXT, "
                                                    + BaseColumns.STUB + " INTEGER, "
                                                    + BaseColumns.CACHE_TIME + " INT "
            + ");";
        
        /**
         * Here status is TEXT, while the leads status column is INTEGER, so the same column name
         * holds different types in the two tables.
         */
        private static final String ACTIVITIES_TABLE = "CREATE TABLE activities ("
                                                    + BaseColumns.ID + " INTEGER PRIMARY KEY, "
                                                    + BaseColumns.NAME + " TEXT, "
                                                    + BaseColumns.REV + " TEXT, "
                                                    + BaseColumns.ENTITY_TYPE + " TEXT, "
                                                    + BaseColumns.BLOB + " TEXT, "
                                                    + BaseColumns.STUB + " INTEGER, "
                                                    + BaseColumns.CACHE_TIME + " INT, "
                                                    + ActivitiesColumns.START_TIME + " TEXT, "
                                                    + ActivitiesColumns.END_TIME + " TEXT, "
                                                    + ActivitiesColumns.ACTIVITY_TYPE + " TEXT, "
                                                    + ActivitiesColumns.STATUS + " TEXT, "
                                                    + ActivitiesColumns.TIMELINE_SORT + " INT "
                                                    + ");";
        
        /**
         * There is no primary key or unique constraint, so several rows can share one method and
         * query pair.
         */
        private static final String FIND_CACHE_TABLE = "CREATE TABLE find_cache ("
                + FindCacheColumns.CACHE_TIME + " INT, "
                + FindCacheColumns.METHOD + " TEXT, "
                + FindCacheColumns.QUERY + " TEXT, "
                + FindCacheColumns.RESULT + " TEXT "
                + ");";
        
        private static final String USERS_TABLE = "CREATE TABLE users ("
                + BaseColumns.ID + " INTEGER PRIMARY KEY, "
                + BaseColumns.NAME + " TEXT, "
                + BaseColumns.REV + " TEXT, "
                + BaseColumns.ENTITY_TYPE + " TEXT, "
                + BaseColumns.BLOB + " TEXT, "
                + BaseColumns.STUB + " INTEGER, "
                + BaseColumns.CACHE_TIME + " INT "
                + ");";
 
        private static final String EMAILS_TABLE = "CREATE TABLE emails ("
                + BaseColumns.ID + " INTEGER PRIMARY KEY, "
                + BaseColumns.NAME + " TEXT, "
                + BaseColumns.REV + " TEXT, "
                + BaseColumns.ENTITY_TYPE + " TEXT, "
                + BaseColumns.BLOB + " TEXT, "
                + BaseColumns.STUB + " INTEGER, "
                + EmailsColumns.TIMELINE_SORT + " INT, "
                + BaseColumns.CACHE_TIME + " INT "
                + ");";
       
        private static final String NOTES_TABLE = "CREATE TABLE notes ("
                + BaseColumns.ID + " INTEGER PRIMARY KEY, "
                + BaseColumns.NAME + " TEXT, "
                + BaseColumns.REV + " TEXT, "
                + BaseColumns.ENTITY_TYPE + " TEXT, "
                + BaseColumns.BLOB + " TEXT, "
                + BaseColumns.STUB + " INTEGER, "
                + NotesColumns.TIMELINE_SORT + " INT, "
                + BaseColumns.CACHE_TIME + " INT "
                + ");";
        
        /**
         * lead_outcomes, activity_types and markets have no name or stub column, even though their
         * column interfaces extend BaseColumns. NAME_LIKE_ARGUMENT or a stub value used against
         * these tables makes SQLite report that no such column exists.
         */
        private static final String LEAD_OUTCOMES_TABLE = "CREATE TABLE lead_outcomes ("
                + BaseColumns.ID + " INTEGER PRIMARY KEY, "
                + BaseColumns.REV + " TEXT, "
                + BaseColumns.ENTITY_TYPE + " TEXT, "
                + BaseColumns.BLOB + " TEXT, "
                + LeadOutcomesColumns.TYPE + " INT, "
                + BaseColumns.CACHE_TIME + " INT "
                + ");";
        
        private static final String ACTIVITY_TYPES_TABLE = "CREATE TABLE activity_types ("
                + BaseColumns.ID + " INTEGER PRIMARY KEY, "
                + BaseColumns.REV + " TEXT, "
                + BaseColumns.ENTITY_TYPE + " TEXT, "
                + BaseColumns.BLOB + " TEXT, "
                + BaseColumns.CACHE_TIME + " INT "
                + ");";
        
        /**
         * Has the same four columns as find_cache; the SearchCacheColumns names are identical
         * strings to the FindCacheColumns ones.
         */
        private static final String SEARCH_CACHE_TABLE = "CREATE TABLE search_cache ("
                + SearchCacheColumns.CACHE_TIME + " INT, "
                + SearchCacheColumns.METHOD + " TEXT, "
                + SearchCacheColumns.QUERY + " TEXT, "
                + SearchCacheColumns.RESULT + " TEXT "
                + ");";
        
        private static final String MARKETS_TABLE = "CREATE TABLE markets ("
                + BaseColumns.ID + " INTEGER PRIMARY KEY, "
                + BaseColumns.REV + " TEXT, "
                + BaseColumns.ENTITY_TYPE + " TEXT, "
                + BaseColumns.BLOB + " TEXT, "
                + BaseColumns.CACHE_TIME + " INT "
                + ");";
    }
    
    private static class DropStatements {
        /**
         * IF EXISTS keeps onUpgrade from stopping on a database that lacks one of these tables.
         */
        private static final String LEADS_TABLE = "DROP TABLE IF EXISTS leads;";
        
        private static final String ACCOUNTS_TABLE = "DROP TABLE IF EXISTS accounts;";
        
        private static final String CONTACTS_TABLE = "DROP TABLE IF EXISTS contacts;";
        
        private static final String PRODUCTS_TABLE = "DROP TABLE IF EXISTS products;";
        
        private static final String COMPETITORS_TABLE = "DROP TABLE IF EXISTS competitors;";
        
        private static final String ACTIVITIES_TABLE = "DROP TABLE IF EXISTS activities;";
        
        private static final String FIND_CACHE_TABLE = "DROP TABLE IF EXISTS find_cache;";
        
        private static final String USERS_TABLE = "DROP TABLE IF EXISTS users;";
        
        private static final String EMAILS_TABLE = "DROP TABLE IF EXISTS emails;";
        
        private static final String NOTES_TABLE = "DROP TABLE IF EXISTS notes;";
        
        private static final String LEAD_OUTCOMES_TABLE = "DROP TABLE IF EXISTS lead_outcomes;";
        
        private static final String ACTIVITY_TYPES_TABLE = "DROP TABLE IF EXISTS activity_types;";
        
        private static final String SEARCH_CACHE_TABLE = "DROP TABLE IF EXISTS search_cache;";
        
        private static final String MARKETS_TABLE = "DROP TABLE IF EXISTS markets;";
    }
    
    private static class TruncateStatements {
        private static final String LEADS_TABLE = "DELETE FROM leads;";
        
        private static final String ACCOUNTS_TABLE = "DELETE FROM accounts;";
        
        private static final String CONTACTS_TABLE = "DELETE FROM contacts;";
        
        private static final String PRODUCTS_TABLE = "DELETE FROM products;";
        
        private static final String COMPETITORS_TABLE = "DELETE FROM competitors;";
        
        private static final String ACTIVITIES_TABLE = "DELETE FROM activities;";
        
        private static final String FIND_CACHE_TABLE = "DELETE FROM find_cache;";
        
        private static final String USERS_TABLE = "DELETE FROM users;";
        
        private static final String EMAILS_TABLE = "DELETE FROM emails;";
        
        private static final String NOTES_TABLE = "DELETE FROM notes;";
        
        private static final String LEAD_OUTCOMES_TABLE = "DELETE FROM lead_outcomes;";
        
        private static final String ACTIVITY_TYPES_TABLE = "DELETE FROM activity_types;";
        
        private static final String SEARCH_CACHE_TABLE = "DELETE FROM search_cache;";
        
        private static final String MARKETS_TABLE = "DELETE FROM markets;";
    }
    
    /**
     * These are the only table-name constants exposed to other code, and they must stay equal to
     * the literals in the three statement classes.
     */
    public interface Tables {
        String LEADS = "leads";
        String ACCOUNTS = "accounts";
        String CONTACTS = "contacts";
        String PRODUCTS = "products";
        String COMPETITORS = "competitors";
        String ACTIVITIES = "activities";
        String FIND_CACHE = "find_cache";
        String USERS = "users";
        String EMAILS = "emails";
        String NOTES = "notes";
        String LEAD_OUTCOMES = "lead_outcomes";
        String ACTIVITY_TYPES = "activity_types";
        String SEARCH_CACHE = "search_cache";
        String MARKETS = "markets";
    }
    
    /**
     * Used by every table except the two cache tables, but not every table has every one of these
     * columns.
     */
    public interface BaseColumns {
        String ID = "_id";
        String NAME = "name";
        String REV = "rev";
        String ENTITY_TYPE = "entityType";
        String BLOB = "blob";
        String STUB = "stub";
        String CACHE_TIME = "cache_time";
    }
    
    /**
     * Interface constants are inherited, so LeadsColumns.ID and the other base names also resolve
     * through this interface.
     */
    public interface LeadsColumns extends BaseColumns {
        String STATUS = "status";
        String COMPLETION = "completion";
        String VALUE = "value";
        String PRIMARY_ACCOUNT_NAME = "primaryAccountName";
        String DUE_TIME = "dueTime";
        String NEXT_STEP_DUE_TIME = "nextStepDueTime";
        String CLOSED_TIME = "closedTime";
    }
    
    public interface AccountsColumns extends BaseColumns {
        
    }
    
    public interface ContactsColumns extends BaseColumns {
        
    }
    
    public interface ProductsColumns extends BaseColumns {
        
    }
    
    public interface CompetitorsColumns extends BaseColumns {
        
    }
    
    /**
     * TIMELINE_SORT has the same value as in EmailsColumns and NotesColumns, so one order clause
     * on timeline_sort fits all three tables.
     */
    public interface ActivitiesColumns extends BaseColumns {
        String START_TIME = "startTime";
        String END_TIME = "endTime";
        String ACTIVITY_TYPE = "activityType";
        String STATUS = "status";
        String TIMELINE_SORT = "timeline_sort";
    }
    
    /**
     * Kept separate from BaseColumns because find_cache has none of the base columns.
     */
    public interface FindCacheColumns {
        String CACHE_TIME = "cache_time";
        String METHOD = "method";
        String QUERY = "query";
        String RESULT = "result";
    }
    
    public interface UsersColumns extends BaseColumns {
        
    }
    
    public interface EmailsColumns extends BaseColumns {
        String TIMELINE_SORT = "timeline_sort";
    }
    
    public interface NotesColumns extends BaseColumns {
        String TIMELINE_SORT = "timeline_sort";
    }
    
    public interface LeadOutcomesColumns extends BaseColumns {
        String TYPE = "type";
    }
    
    public interface ActivityTypesColumns extends BaseColumns {
        
    }
    
    public interface SearchCacheColumns {
        String CACHE_TIME = "cache_time";
        String METHOD = "method";
        String QUERY = "query";
        String RESULT = "result";
    }
    
    public interface MarketsColumns extends BaseColumns {
        
    }
    
    /**
     * Each ? in these clauses is filled from the selection arguments, which SQLite binds in order,
     * so argument values never become part of the SQL text.
     */
    public static class SelectionStatements {
        public static final String ID_EQUALS_ARGUMENT = BaseColumns.ID + " = ?";
        /**
         * LIKE matches the whole value unless the argument carries % or _ wildcards, and by
         * default SQLite's LIKE ignores case only for ASCII letters. For example, the argument
         * "Ac%" matches the name "acme".
         */
        public static final String NAME_LIKE_ARGUMENT = BaseColumns.NAME + " LIKE ?";
        /**
         * Takes two arguments, method first and then query. Because its column names equal the
         * FindCacheColumns names, it works against find_cache as well as search_cache, and it can
         * match several rows since neither table has a unique key.
         */
        public static final String CACHE_METHOD_AND_QUERY_ARGUMENT = SearchCacheColumns.METHOD + " = ? AND " + SearchCacheColumns.QUERY + " = ?";
        
        public static final class LeadOutcomes {
            /**
             * Only lead_outcomes has a type column.
             */
            public static final String TYPE_EQUALS_ARGUMENT = LeadOutcomesColumns.TYPE + " = ?";
        }
    }
    
    public static class SortOrderStatements {
        public static class Leads {
            /**
             * Orders by _id from highest to lowest; for example, ids 2, 7 and 5 come back as 7, 5,
             * 2.
             */
            public static final String NEWEST_DESC = BaseColumns.ID + " DESC";
        }
        
        public static class Activities {
            /**
             * Sorts by startTime from earliest to latest string value. The column is TEXT, so this
             * order follows time only if the stored text sorts that way.
             */
            public static final String SOONEST_DESC = ActivitiesColumns.START_TIME + " ASC";
        }
        
        public static class Timeline {
            /**
             * No table created here has a column named time, so this clause works only in a query
             * whose result includes a column or alias with that name.
             */
            public static final String NEWEST_DESC = "time DESC";
        }
        
        public static class Accounts {
            public static final String NAME_ASC = BaseColumns.NAME + " ASC";
        }
        
        public static class Contacts {
            /**
             * Both constants hold the same clause, so either one gives the same order.
             */
            public static final String ALPHABETICAL = BaseColumns.NAME + " ASC";
            public static final String NAME_ASC = BaseColumns.NAME + " ASC";
        }
        
        public static class Searches {
            /**
             * Puts the lowest cache_time first, so walking a result in this order reaches the
             * earliest cached entries first.
             */
            public static final String CACHE_TIME_ASC = SearchCacheColumns.CACHE_TIME + " ASC";
        }
    }
}

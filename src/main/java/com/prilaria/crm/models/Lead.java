package com.prilaria.crm.models;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.content.NutshellContentProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Lead class
 * -----------------------------------------------------------------------------
 *
 *
 * This class represents a Lead in the CRM and provides several default
 * methods representative of Lead functionality.
 *
 * Leads are a type of BaseModel.
 * -----------------------------------------------------------------------------
  */
public class Lead extends BaseModel {
	
	private static final String TAG = Lead.class.getSimpleName();
	private static final String SINGULAR_NAME = "Lead";

    /**
     * Thrown by setStatus for any value other than 0; other status changes are made through
     * setOutcome.
     */
    private static final String STATUS_ILLEGAL_ARG_MESSAGE = "The Lead status can only be set to 0 (for reopening). " +
            "To set a different status, see Lead#setOutcome(LeadOutcome)";

	/**
	 * Constructs a Lead from the given JSONObject
	 * @param json JSONObject representing a Lead.
	 */
	public Lead(JSONObject json) {
		super(json);
	}

	/**
	 * Constructs a Lead from the Cursor.
	 *
	 * @param c
	 */
	public Lead(Cursor c) {
		super(c);
	}
	
	/**
	 * Creates a new Lead from the data supplied in the Parcel
	 * @param parcel
	 */
	public Lead(Parcel parcel) {
		super(parcel);
	}

    /**
     * Creates a new Lead from scratch.
     */
    public Lead() { }

	/**
	 * Parcelable Creator (required to implement Parcelable)
	 */
	public static final Parcelable.Creator<BaseModel> CREATOR = 
		new Parcelable.Creator<BaseModel>() {
		// Returns the concrete Lead, while newArray creates a BaseModel array to match the
		// Creator's declared type.
		public Lead createFromParcel(Parcel parcel) {
			return new Lead(parcel);
		}

		public BaseModel[] newArray(int size) {
			return new BaseModel[size];
		}
    };

	@Override
	public String getSingularName() {
		return SINGULAR_NAME;
	}

	@Override
	public Uri getContentUri() {
		return NutshellContentContract.Leads.CONTENT_URI;
	}

    /**
     * Does nothing; leads don't have names, they have primary accounts
     */
    public void setName() { }

    /**
     * A missing or non-numeric status, or a stored -1, comes back as null rather than a number.
     */
    public Integer getStatus() {
        int statusNum = getJSON().optInt(JsonKeys.STATUS, -1);
        return (statusNum == -1) ? null : statusNum;
    }

    /**
     * For getting the string resource describing the status of this Lead
     * @return A resource Id (may be null) representing the status of the Lead
     */
    public Integer getStatusStringId() {
        Integer status = getStatus();
        return (status == null) ? null : getStatusStringId(status);
    }

    /**
     * Sets the outcome of the lead.
     * @param outcome the new outcome
     */
    public void setOutcome(LeadOutcome outcome) {
        // Every setter writes the new value into both the full JSON and the change set, then marks
        // the model dirty; writing only one of them would leave the two out of step.
        try {
            JSONObject outcomeJSON = outcome.toJSON();
            getJSON().put(JsonKeys.OUTCOME, outcomeJSON);
            getJSONChanges().put(JsonKeys.OUTCOME, outcomeJSON);
            makeDirty();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This returns the Lead to "OPEN" status; reopens the lead.
     * There are no Lead "active", "inactive", or "completed", states in Nutshell.
     * In Nutshell there are "open", "pending", "won", "lost", and "cancelled" states.
     * You can't reopen a Lead by setting it to "pending" either; to reopen a Lead, you simply
     * set its status to 0, which represents the "OPEN" state.
     * @param newStatus int status of the lead.
     *                  MUST BE 0 (for reopening)
     *                  this is illegal:
     *                  {@code lead.setStatus(1) // for "pending" }
     *
     */
    public void setStatus(int newStatus) {
        // Only 0 (open) is accepted here; any other status has to come from an outcome.
        if (newStatus != NutshellContentContract.Leads.Status.OPEN) {
            throw new IllegalArgumentException(STATUS_ILLEGAL_ARG_MESSAGE);
        }
        else {
            try {
                getJSON().put(JsonKeys.STATUS, newStatus);
                getJSONChanges().put(JsonKeys.STATUS, newStatus);
                makeDirty();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    public Market getMarket() {
        // A missing market, or a value that is not a JSON object, gives null.
        JSONObject m = getJSON().optJSONObject(JsonKeys.MARKET);
        if (m == null) {return null;}
        else {return new Market(m);}
    }

    public void setMarket(Market m) {
        try {
            JSONObject marketJSON = m.toJSON();
            getJSON().put(JsonKeys.MARKET, marketJSON);
            getJSONChanges().put(JsonKeys.MARKET, marketJSON);
            makeDirty();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * -1 doubles as the absent marker, so a stored confidence of -1 also reads as null.
     */
    public Integer getConfidence() {
        int conf = getJSON().optInt(JsonKeys.CONFIDENCE, -1);
        return (conf == -1) ? null : conf;
    }

    public void setConfidence(Integer newConfidence) {
        Integer currentConfidence = getConfidence();
        // The write is skipped only when a current value exists and equals the new one. Passing
        // null removes the confidence key from the JSON, since JSONObject.put drops a key given a
        // null value, and sends an explicit null in the change set.
        if (currentConfidence != null && currentConfidence.equals(newConfidence)) {return;}
        else {
            try {
                getJSON().put(JsonKeys.CONFIDENCE, newConfidence);
                getJSONChanges().put(JsonKeys.CONFIDENCE, (newConfidence == null) ? JSONObject.NULL : newConfidence);
                makeDirty();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts every entry in the products array, including ones that are not objects; a missing
     * array gives 0.
     */
    public int getProductCount() {
        JSONArray products = getJSON().optJSONArray(JsonKeys.PRODUCTS);
        return (products == null) ? 0 : products.length();
    }

    /**
     * Precedence is normalizedValue, then value, then the sum of product prices. For products
     * priced 25.0 with quantity 3 and 10.0 with no quantity, the sum is 25.0 × 3 + 10.0 × 1 =
     * 85.0. Products without a price object add nothing.
     */
    public double getValue() {
        double value = 0;

        if (!getJSON().has(JsonKeys.NORMALIZED_VALUE) && !getJSON().has(JsonKeys.VALUE)) {
            // No value field; sum up the attached products instead, if any.

            if (getJSON().has(JsonKeys.PRODUCTS)) {
                JSONArray products = getJSON().optJSONArray(JsonKeys.PRODUCTS);
                if (products == null) {
                    value = 0;
                } else {
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject product = products.optJSONObject(i);
                        if (product != null) {
                            JSONObject price = product.optJSONObject(JsonKeys.PRICE);
                            if (price != null) {
                                value += price.optDouble(JsonKeys.AMOUNT, 0) *
                                        product.optInt(JsonKeys.QUANTITY, 1);
                            }
                        }
                    }
                }
            }
        } else {
            // normalizedValue wins whenever both keys exist. If it is not an object, the result is
            // 0 and value is not consulted.
            JSONObject valueObject = getJSON().optJSONObject(getJSON().has(JsonKeys.NORMALIZED_VALUE) ?
                    JsonKeys.NORMALIZED_VALUE :
                    JsonKeys.VALUE);

            if (valueObject == null) {
                value = 0;
            }
            else {
                // With no default, optDouble yields NaN when amount is missing or not numeric,
                // unlike the product sum, which treats a missing amount as 0.
                value =  valueObject.optDouble(JsonKeys.AMOUNT);
            }
        }

        return value;
    }

    /**
     * Null when createdTime is missing; an unparseable value is logged and also gives null.
     */
    public Date getCreatedTime() {
        String dateValue = getJSON().optString(JsonKeys.CREATED_TIME, null);
        Date d = null;

        if (dateValue == null) {
            d = null;
        }
        else {
            try {
                d = mApiDateFormat.parse(dateValue);
            } catch (ParseException pe) {
                Log.w(TAG, "Error parsing date " + dateValue);
                pe.printStackTrace();
            }
        }
        return d;
    }

    /**
     * Same handling as getCreatedTime: a missing or unparseable closedTime gives null.
     */
    public Date getClosedTime() {
        String dateValue = getJSON().optString(JsonKeys.CLOSED_TIME, null);
        Date d = null;

        if (dateValue == null) {
            d =  null;
        }
        else {
            try {
                d = mApiDateFormat.parse(dateValue);
            } catch (ParseException pe) {
                Log.w(TAG, "Error parsing date " + dateValue);
                pe.printStackTrace();
            }
        }
        return d;
    }

    /**
     * The estimated close date is stored under dueTime; missing or unparseable values give null.
     */
    public Date getEstimatedCloseDate() {
        String dateValue = getJSON().optString(JsonKeys.DUE_TIME, null);
        Date d = null;

        if (dateValue == null) {
            d =  null;
        }
        else {
            try {
                d = mApiDateFormat.parse(dateValue);
            } catch (ParseException pe) {
                Log.w(TAG, "Error parsing date " + dateValue);
                pe.printStackTrace();
            }
        }
        return d;
    }

    /**
     * Falls back to the current time when the due date is missing or unparseable, so the result is
     * never null and callers cannot tell the fallback from a real date.
     */
    public Calendar getEstimatedCloseDateAsCalendar() {

        Date estimatedCloseDate = getEstimatedCloseDate();
        Calendar date = new GregorianCalendar();

        if (estimatedCloseDate == null) {
            date.setTime(new Date());
        } else {
            date.setTime(estimatedCloseDate);
        }
        return date;
    }

    public void setEstimatedCloseDate(Date newDate) {
        Date currentDate = getEstimatedCloseDate();
        // An equal date is not rewritten, so the lead is not marked dirty; a lead with no current
        // date is always written.
        if (currentDate != null && currentDate.equals(newDate)) {return;}
        try {
            // Stored as a string in the same format that getEstimatedCloseDate parses.
            String newDateStr = mApiDateFormat.format(newDate);
            getJSON().put(JsonKeys.DUE_TIME, newDateStr);
            getJSONChanges().put(JsonKeys.DUE_TIME, newDateStr);
            makeDirty();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Integer getCompletion() {
        // -1 is the absent marker, as with status and confidence.
        int completion = getJSON().optInt(JsonKeys.COMPLETION, -1);
        return (completion == -1) ? null : completion;
    }

    public String getAssigneeName() {
        JSONObject assignee = getJSON().optJSONObject(JsonKeys.ASSIGNEE);
        return (assignee == null) ? null : assignee.optString(JsonKeys.NAME, null);
    }

    public String getCreatorName() {
        JSONObject creator = getJSON().optJSONObject(JsonKeys.CREATOR);
        return (creator == null) ? null : creator.optString(JsonKeys.NAME, null);
    }

    public String getCurrentMilestoneName() {
        JSONObject milestone = getJSON().optJSONObject(JsonKeys.MILESTONE);
        return (milestone == null) ? null : milestone.optString(JsonKeys.NAME, null);
    }

    public RelatedEntity getPrimaryAccount() {
        JSONObject account = getJSON().optJSONObject(JsonKeys.PRIMARY_ACCOUNT);
        // The account is paired with this lead's Uri, as in every related list below.
        return (account == null) ? null : new RelatedEntity(account, getUri());
    }

    /**
     * Gets a list of all related accounts to this lead.
     * NOTE: The primary account will be the first in the list (at index 0),
     *       on the assumption that's the most important one.
     * @return a List<RelatedEntity> of the related accounts.
     */
    public List<RelatedEntity> getAccounts() {
        // Always returns a new mutable list, so callers may edit it and pass it to setAccounts.
        List<RelatedEntity> accounts = new ArrayList<RelatedEntity>();

        Uri myUri = getUri();

        RelatedEntity primaryAccount = getPrimaryAccount();
        if (primaryAccount != null) {
            accounts.add(primaryAccount);
        }

        // setAccounts writes the accounts array without the primary, so combining both here gives
        // the full list.
        JSONArray jsonAccounts = getJSON().optJSONArray(JsonKeys.ACCOUNTS);

        if (jsonAccounts != null) {
            List<RelatedEntity> additionalAccounts = RelatedEntity.buildList(jsonAccounts, myUri);
            accounts.addAll(additionalAccounts);
        }

        return accounts;
    }

    /**
     * Set this lead's accounts.
     * If the list of accounts is greater than size 0, then the Nutshell API
     * requires you to promote one of the accounts to "Primary" status.
     * This method will do that for you.
     * The contract is, if you pass an empty list for the newAccounts parameter,
     * this will set the primary account to an empty object.
     * @param newAccounts the new List of accounts.
     *                    The current primary account is kept if it is in the list;
     *                    otherwise the first account in the list becomes the primary account.
     */
    public void setAccounts(List<RelatedEntity> newAccounts) {
        List<RelatedEntity> previousAccounts = getAccounts();
        // List.equals is order-sensitive, so the same accounts in a different order still trigger
        // a write.
        if (previousAccounts.equals(newAccounts)) {return;}
        else {
            try {
                // newAccounts is modified in place: the primary is removed from the caller's own
                // list.
                if (newAccounts.size() > 0) {
                    // An existing primary stays primary while it is in newAccounts; otherwise the
                    // first entry is promoted.
                    RelatedEntity primary = getPrimaryAccount();
                    if (primary == null || !newAccounts.contains(primary)) {
                        primary = newAccounts.get(0);
                    }
                    // remove the primary account from the list of other accounts
                    newAccounts.remove(primary);

                    getJSON().put(JsonKeys.PRIMARY_ACCOUNT, primary.toJSON());
                    getJSONChanges().put(JsonKeys.PRIMARY_ACCOUNT, primary.toJSON());
                }
                else {
                    // clear the primary account
                    JSONObject emptyJson = new JSONObject();
                    getJSON().put(JsonKeys.PRIMARY_ACCOUNT, emptyJson);
                    getJSONChanges().put(JsonKeys.PRIMARY_ACCOUNT, emptyJson);
                }

                // Built after the primary is taken out, so the primary is not also listed among
                // the other accounts.
                JSONArray accountsJSON = RelatedEntity.buildJSONArray(newAccounts);
                getJSON().put(JsonKeys.ACCOUNTS, accountsJSON);
                getJSONChanges().put(JsonKeys.ACCOUNTS, accountsJSON);

                makeDirty();
            } catch (JSONException jex) {
                jex.printStackTrace();
            }
        }
    }

    public List<RelatedEntity> getContacts() {
        JSONArray jsonContacts = getJSON().optJSONArray(JsonKeys.CONTACTS);
        // A missing array gives a new empty list rather than null.
        return (jsonContacts == null) ? new ArrayList<RelatedEntity>() : RelatedEntity.buildList(jsonContacts, getUri());
    }

    /**
     * Set this lead's contacts.
     * This will overwrite the previous list of contacts
     * @param newContacts the new list of contacts
     */
    public void setContacts(List<RelatedEntity> newContacts) {
        List<RelatedEntity> prevContacts = getContacts();
        // Unchanged lists, compared in order, cause no write and do not mark the lead dirty.
        if (prevContacts.equals(newContacts)) {return;}
        else {
            try {
                JSONArray contacts = RelatedEntity.buildJSONArray(newContacts);
                getJSON().put(JsonKeys.CONTACTS, contacts);
                getJSONChanges().put(JsonKeys.CONTACTS, contacts);
                makeDirty();
            } catch (JSONException jex) {
                jex.printStackTrace();
            }
        }
    }

    public List<RelatedProduct> getProducts() {
        JSONArray jsonProducts = getJSON().optJSONArray(JsonKeys.PRODUCTS);
        return (jsonProducts == null) ? new ArrayList<RelatedProduct>() : RelatedProduct.buildProductList(jsonProducts, getUri());
    }

    /**
     * Set this lead's products
     * This will overwrite the previous list of products
     * @param newProducts the new list of products
     */
    public void setProducts(List<RelatedProduct> newProducts) {
        List<RelatedProduct> previousProducts = getProducts();
        if (previousProducts.equals(newProducts)) {return;}
        else {
            try {
                getJSON().put(JsonKeys.PRODUCTS, RelatedProduct.buildJSONArray(newProducts));
                getJSONChanges().put(JsonKeys.PRODUCTS, RelatedProduct.buildJSONArray(newProducts));
                makeDirty();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the product with the same id, or appends it when none matches; either way the
     * updated product ends up last in the list.
     */
    public void updateRelatedProduct(RelatedProduct r) {
        List<RelatedProduct> products = getProducts();
        RelatedProduct originalProduct = null;
        for (RelatedProduct oldRelatedProduct : products) {
            if (oldRelatedProduct.getId() == r.getId()) {
                originalProduct = oldRelatedProduct;
                break;
            }
        }

        if (originalProduct != null) {
            products.remove(originalProduct);
        }
        products.add(r);
        setProducts(products);
    }

    public List<RelatedCompetitor> getCompetitors() {
        JSONArray jsonCompetitors = getJSON().optJSONArray(JsonKeys.COMPETITORS);
        return (jsonCompetitors == null) ? new ArrayList<RelatedCompetitor>() : RelatedCompetitor.buildCompetitorList(jsonCompetitors, getUri());
    }

    /**
     * Set this lead's competitors
     * This will overwrite the previous list of competitors
     * @param newCompetitors the new list of competitors
     */
    public void setCompetitors(List<RelatedCompetitor> newCompetitors) {
        List<RelatedCompetitor> previousCompetitors = getCompetitors();
        if (previousCompetitors.equals(newCompetitors)) {return;}
        else {
            try {
                JSONArray competitors = RelatedCompetitor.buildJSONArray(newCompetitors);
                getJSON().put(JsonKeys.COMPETITORS, competitors);
                getJSONChanges().put(JsonKeys.COMPETITORS, competitors);
                makeDirty();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike updateRelatedProduct, a competitor with no matching id is ignored rather than added.
     */
    public void updateRelatedCompetitor(RelatedCompetitor r) {
        List<RelatedCompetitor> competitors = getCompetitors();
        RelatedCompetitor originalCompetitor = null;
        for (RelatedCompetitor oldRelatedCompetitor : competitors) {
            if (oldRelatedCompetitor.getId() == r.getId()) {
                originalCompetitor = oldRelatedCompetitor;
                break;
            }
        }
        if (originalCompetitor != null) {
            competitors.remove(originalCompetitor);
            competitors.add(r);
            setCompetitors(competitors);
        }
    }

    /**
     * Moves the competitor to the end of the list with status 1, adding it if it was not there.
     * The passed object itself is changed, and other competitors keep their status.
     */
    public void setLostToCompetitor(RelatedCompetitor competitor) {
        List<RelatedCompetitor> previousCompetitors = getCompetitors();
        Boolean previousSelectionFound = previousCompetitors.contains(competitor);

        if (previousSelectionFound) {
            previousCompetitors.remove(competitor);
        }

        competitor.setStatus(NutshellContentContract.Competitors.LeadStatus.STOLE);
        previousCompetitors.add(competitor);
        setCompetitors(previousCompetitors);
    }

    public Integer getScheduledActivitiesCount() {
        Integer val = null;
        JSONObject activities = getJSON().optJSONObject(JsonKeys.ACTIVITIES_COUNT);
        if (activities != null) {
            // activitiesCount keys its counts by string: "0" holds the scheduled count and "-1"
            // the overdue count. A missing key or object gives null.
            int count = activities.optInt("0", -1);
            if (count != -1) {
                val = count;
            }
        }
        return val;
    }

    public Integer getOverdueActivitiesCount() {
        Integer val = null;
        JSONObject activities = getJSON().optJSONObject(JsonKeys.ACTIVITIES_COUNT);
        if (activities != null) {
            int count = activities.optInt("-1", -1);
            if (count != -1) {
                val = count;
            }
        }
        return val;
    }

    public String getPrimaryAccountName() {
        String accountName = null;
        // A primaryAccount key takes priority even if it is not an object or has no name;
        // primaryAccountName is read only when primaryAccount is absent.
        if (getJSON().has(JsonKeys.PRIMARY_ACCOUNT)) {
            JSONObject account = getJSON().optJSONObject(JsonKeys.PRIMARY_ACCOUNT);
            if (account != null) {
                accountName =  account.optString(JsonKeys.NAME, null);
            }
        }
        else if (getJSON().has(JsonKeys.PRIMARY_ACCOUNT_NAME)) {
            accountName = getJSON().optString(JsonKeys.PRIMARY_ACCOUNT_NAME, null);
        }
        return accountName;
    }

    /**
     * overload: add a blank RelatedEntity to this lead
     * @param relatedEntityUri the uri of the RelatedEntity to add. Can be for a competitor, contact, or account.
     * @param relationship the type of relationship the two entities have
     */
    public void addRelatedContent(Uri relatedEntityUri, String relationship) {
        addRelatedContent(relatedEntityUri, null, relationship);
    }

    /**
     * Add a blank RelatedEntity with the given name to this lead
     * @param relatedEntityUri the uri of the RelatedEntity to add. Can be for a competitor, contact, or account.
     * @param relatedEntityName a name for the RelatedEntity
     * @param relationship the type of relationship the two entities have
     */
    public void addRelatedContent(Uri relatedEntityUri, String relatedEntityName, String relationship) {
        // Dispatch is on the type string from the Uri. Each branch reads the current list, changes
        // it and writes it back through the matching setter, so the usual change tracking applies.
        String entityType = NutshellContentProvider.ContentUriUtilities.getEntityTypeForUri(relatedEntityUri);
        RelatedEntity re = buildDummyRelatedEntity(relatedEntityUri, relatedEntityName, relationship);
        List<RelatedEntity> relatedEntities;
        if (entityType.equals("contacts")) {
            relatedEntities = this.getContacts();
            relatedEntities.add(re);
            this.setContacts(relatedEntities);
        }
        else if (entityType.equals("accounts")) {
            relatedEntities = this.getAccounts();
            relatedEntities.add(re);
            // Goes through setAccounts, so an existing primary stays primary and a lead without
            // one gets the first account in the list.
            this.setAccounts(relatedEntities);
        }
        else if (entityType.equals("competitors")) {
            List<RelatedCompetitor> relatedCompetitors  = this.getCompetitors();
            // The competitor reuses the built entity's JSON, wrapped as a RelatedCompetitor with
            // this lead's Uri.
            RelatedCompetitor rc = new RelatedCompetitor(re.toJSON(), this.getUri());
            relatedCompetitors.add(rc);
            this.setCompetitors(relatedCompetitors);
        }
        else {
            // no other type of entity is supported
            Log.w(TAG, "Unsupported entity type passed to Lead#addRelatedContent");
        }
    }

    /**
     * Remove a related entity from this lead.
     * @param relatedEntityToRemove the Uri of the related entity to remove; it can be a contact, account, competitor or product
     */
    public void removeRelatedContent(Uri relatedEntityToRemove) {
        // TODO: consolidate all the setter/getter calls in these add/remove related content methods?
        String entityType = NutshellContentProvider.ContentUriUtilities.getEntityTypeForUri(relatedEntityToRemove);
        // Removal matches by the numeric id from the Uri; only the first entry with that id is
        // removed.
        Integer entityId  = NutshellContentProvider.ContentUriUtilities.getIdForUri(relatedEntityToRemove);

        List<RelatedEntity> relatedEntities;

        if (entityType.equals("contacts")) {
            relatedEntities = this.getContacts();
            removeEntityFromList(entityId, relatedEntities);
            this.setContacts(relatedEntities);
        }
        else if (entityType.equals("accounts")) {
            relatedEntities = this.getAccounts();
            removeEntityFromList(entityId, relatedEntities);
            this.setAccounts(relatedEntities);
        }
        else if (entityType.equals("competitors")) {
            List<RelatedCompetitor> relatedCompetitors  = this.getCompetitors();
            removeEntityFromList(entityId, relatedCompetitors);
            this.setCompetitors(relatedCompetitors);
        }
        else if (entityType.equals("products")) {
            List<RelatedProduct> relatedProducts  = this.getProducts();
            removeEntityFromList(entityId, relatedProducts);
            this.setProducts(relatedProducts);
        }
        else {
            // no other type of entity is supported
            Log.w(TAG, "Unsupported entity type passed to Lead#removeRelatedContent");
        }
    }

    /**
     * Known status codes are 0 open, 1 pending, 10 won, 11 lost and 12 cancelled; any other code
     * gives null.
     */
    public static Integer getStatusStringId(int status) {
        switch(status) {
            case NutshellContentContract.Leads.Status.OPEN: return R.string.status_open;
            case NutshellContentContract.Leads.Status.WON: return R.string.status_won;
            case NutshellContentContract.Leads.Status.LOST: return R.string.status_lost;
            case NutshellContentContract.Leads.Status.CANCELLED: return R.string.status_cancelled;
            case NutshellContentContract.Leads.Status.PENDING: return R.string.status_pending;
            default: return null;
        }
    }

    /**
     * @return whether nextStepDueTime has passed; the nextStepDueTime is the closest
     * upcoming activity date related to this Lead; so a given lead could possibly have
     * three upcoming activities, for example, but the next one is what we're looking at here
     */
    public boolean isOverdue() {
        // A lead with no nextStepDueTime is never overdue.
        String nextStepDueTime = getJSON().optString(JsonKeys.NEXT_STEP_DUE_TIME, null);
        return (nextStepDueTime == null) ? false : DateIsOverdue(nextStepDueTime);
    }

    /**
     * Is a given date overdue?
     * @param nextStepDueTimeString must be in format "yyyy-MM-dd'T'HH:mm:ssZ"
     * @return true if the date is in the past, false otherwise or if it can't be parsed
     */
    public static boolean DateIsOverdue(String nextStepDueTimeString) {
        boolean overdue = false;
        Calendar today = Calendar.getInstance();
        Calendar futureTime = Calendar.getInstance();

        // SimpleDateFormat is not thread-safe, so each call builds its own. The Z pattern expects
        // a numeric offset such as -0500.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            futureTime.setTime(dateFormat.parse(nextStepDueTimeString));
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing date " + nextStepDueTimeString);
            return overdue;
        }

        // A time equal to now counts as not overdue.
        if (futureTime.before(today)) { // if futureTime < today
            overdue = true;
        } else {
            overdue = false;
        }
        return overdue;
    }

    /**
     * Removes at most one entry; other entries with the same id stay.
     */
    private static void removeEntityFromList(int id, List<? extends RelatedEntity> l) {
        for (RelatedEntity r : l) {
            if (r.getId() == id) {
                l.remove(r);
                // continuing the foreach after a removal
                // would cause a ConcurrentModificationException,
                // so we break after we remove the entity
                // which luckily for us is also how we want this method to behave
                break;
            }
        }
    }

    /**
     * Field names in the lead's JSON, used both for reading values and for recording changes.
     */
    public static class JsonKeys {
        public static final String ASSIGNEE = "assignee";
        public static final String PRIMARY_ACCOUNT_NAME = "primaryAccountName";
        public static final String MARKET = "market";
        public static final String CONFIDENCE = "confidence";
        public static final String ID = "id";
        public static final String CREATED_TIME = "createdTime";
        public static final String CLOSED_TIME = "closedTime";
        public static final String DUE_TIME = "dueTime";
        public static final String COMPLETION = "completion";
        public static final String CREATOR = "creator";
        public static final String MILESTONE = "milestone";
        public static final String STATUS = "status";
        public static final String OUTCOME = "outcome";
        public static final String PRIMARY_ACCOUNT = "primaryAccount";
        public static final String ACCOUNTS = "accounts";
        public static final String CONTACTS = "contacts";
        public static final String PRODUCTS = "products";
        public static final String COMPETITORS = "competitors";
        public static final String ACTIVITIES_COUNT = "activitiesCount";
        public static final String VALUE = "value";
        public static final String NAME = "name";
        public static final String RELATIONSHIP = "relationship";
        public static final String PRICE = "price";
        public static final String QUANTITY = "quantity";
        public static final String AMOUNT = "amount";
        public static final String NORMALIZED_VALUE = "normalizedValue";
        public static final String NEXT_STEP_DUE_TIME = "nextStepDueTime";
    }
}

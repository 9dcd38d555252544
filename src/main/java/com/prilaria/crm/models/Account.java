/*
 * Wraps an account record held as a JSON object inherited from BaseModel and exposes typed reads
 * and writes over its keys. Getters read with the opt methods, so a missing or wrongly typed key
 * yields null, zero or an empty list instead of an exception. Each setter first rebuilds the
 * current value and compares it with the new one; only on a difference does it write the new JSON
 * into both the full record and the pending-changes object, then mark the model dirty. Contact
 * helpers build on this: remove and add fetch the list, change it, and pass it back through
 * setContacts.
 */
package com.prilaria.crm.models;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.content.NutshellContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Account.
 *
 */
public class Account extends BaseModel implements
												  ModelWithLeads,
												  ModelWithContacts {
	/**
	 * Log tag used for parse and unsupported-type warnings.
	 */
	private static final String TAG = Account.class.getSimpleName();

	private static final String SINGULAR_NAME = "Account";
	/**
	 * Separator placed between the two region parts that getRegions joins.
	 */
	private static final String COMMA = ", ";

	public Account() { super(); }

	public Account(Cursor cursor) {
		super(cursor);
	}

	public Account(JSONObject json) {
		super(json);
	}

	public Account(Parcel in) {
		super(in);
	}
	
	protected static class JsonKeys {
		public static final String NAME = "name"; // account name
		public static final String INDUSTRY = "industry"; // top-level industry
		public static final String ACCOUNT_TYPE = "accountType";
		public static final String LEADS = "leads";
		public static final String CONTACTS = "contacts";
		public static final String URL = "url";
		public static final String EMAIL = "email";
		public static final String PHONE = "phone";
		public static final String ADDRESS = "address";
		public static final String REGIONS = "regions";

		//==================================== Related Item Key-Value Pair Keys ====================================//
		public static class Phone {
			public static final String NUMBER = "number";
			public static final String EXTENSION = "extension";
			public static final String COUNTRY_CODE = "countryCode";
		}

		public static class Address {
			public static final String NAME = "name";
			public static final String ADDRESS_1 = "address_1";
			public static final String ADDRESS_2 = "address_2";
			public static final String ADDRESS_3 = "address_3";
			public static final String CITY = "city";
			public static final String STATE = "state";
			public static final String POSTAL_CODE = "postalCode";
			public static final String COUNTRY = "country";
			public static final String LATITUDE = "latitude";
			public static final String LONGITUDE = "longitude";
			public static final String LOCATION_ACCURACY = "locationAccuracy";
			public static final String TIMEZONE = "timezone";
			public static final String LOCATION = "location";
		}
	}

	/**
	 * Rebuilds an Account from a Parcel through the Parcel constructor; arrays are typed as
	 * BaseModel so the creator matches Parcelable.Creator<BaseModel>.
	 */
	public static final Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
		public BaseModel createFromParcel(Parcel in) {
			return new Account(in);
		}

		public BaseModel[] newArray(int size) {
			return new BaseModel[size];
		}
	};

	// Overrides/implements
	@Override
	public String getSingularName() { return SINGULAR_NAME; }

	@Override
	public Uri getContentUri() { return NutshellContentContract.Accounts.CONTENT_URI; }

	/**
	 * Returns the account's top-level industry
	 * @return Industry name, a String (e.g., "Retail")
	 */
	public String getIndustry() {
		// Industry is stored as a nested object, and its "name" is returned; null when the object
		// is absent, not an object, or has no name.
		JSONObject industry = getJSON().optJSONObject(JsonKeys.INDUSTRY);
		return industry != null ? industry.optString(JsonKeys.NAME, null) : null;
	}

	/**
	 * Returns the name of the account type
	 * @return Account type, a String (e.g., "Prospect")
	 */
	public String getAccountType() {
		JSONObject accountType = getJSON().optJSONObject(JsonKeys.ACCOUNT_TYPE);
		return accountType != null ? accountType.optString(JsonKeys.NAME, null) : null;
	}

	/**
	 * Get the number of leads in the account
	 * @return Number of leads (lead stubs)
	 */
	public int getLeadCount() {
		// Counts array entries without parsing them; a missing or non-array value counts as zero.
		JSONArray leads = getJSON().optJSONArray(JsonKeys.LEADS);
		return leads == null ? 0 : leads.length();
	}

	/**
	 * Get number of contacts related to this account
	 * @return Number of contacts (contact stubs)
	 */
	public int getContactCount() {
		JSONArray contacts = getJSON().optJSONArray(JsonKeys.CONTACTS);
		return contacts == null ? 0 : contacts.length();
	}

	public List<RelatedUrl> getUrls() {
		JSONObject jsonUrls = getJSON().optJSONObject(JsonKeys.URL);
		// An absent or non-object value gives a new empty list, so callers never receive null.
		return jsonUrls == null ? new ArrayList<RelatedUrl>() : RelatedUrl.buildList(jsonUrls);
	}

	public void setUrls(List<RelatedUrl> newUrls) {
		List<RelatedUrl> oldUrls = getUrls();
		// Skipping equal lists avoids putting an unchanged key into the change set and avoids
		// marking the model dirty. The comparison relies on List.equals, so it is
		// element-by-element and order-sensitive: the same URLs in a different order count as a
		// change.
		if (oldUrls.equals(newUrls)) return;

		try {
			JSONObject jsonNewUrls = RelatedUrl.buildJSONObject(newUrls);
			// The same JSONObject instance is stored in the full record and in the change set, so
			// the change set always carries the latest value for this key.
			getJSON().put(JsonKeys.URL, jsonNewUrls);
			getJSONChanges().put(JsonKeys.URL, jsonNewUrls);
			makeDirty();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<RelatedEmail> getEmailAddresses() {
		JSONObject jsonEmails = getJSON().optJSONObject(JsonKeys.EMAIL);
		return jsonEmails == null ? new ArrayList<RelatedEmail>() : RelatedEmail.buildList(jsonEmails);
	}

	public void setEmailAddresses(List<RelatedEmail> newEmails) {
		List<RelatedEmail> oldEmails = getEmailAddresses();
		if (oldEmails.equals(newEmails)) return;

		try {
			JSONObject jsonNewEmails = RelatedEmail.buildJSONObject(newEmails);
			getJSON().put(JsonKeys.EMAIL, jsonNewEmails);
			getJSONChanges().put(JsonKeys.EMAIL, jsonNewEmails);
			makeDirty();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<RelatedPhone> getPhoneNumbers() {
		JSONObject jsonPhones = getJSON().optJSONObject(JsonKeys.PHONE);
		return jsonPhones == null ? new ArrayList<RelatedPhone>() : RelatedPhone.buildList(jsonPhones);
	}

	public void setPhoneNumbers(List<RelatedPhone> newPhoneNumbers) {
		List<RelatedPhone> oldPhones = getPhoneNumbers();
		if (oldPhones.equals(newPhoneNumbers)) return;

		try {
			JSONObject jsonNewPhoneNumbers = RelatedPhone.buildJSONObject(newPhoneNumbers);
			getJSON().put(JsonKeys.PHONE, jsonNewPhoneNumbers);
			getJSONChanges().put(JsonKeys.PHONE, jsonNewPhoneNumbers);
			makeDirty();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<RelatedAddress> getAddresses() {
		JSONObject jsonAddresses = getJSON().optJSONObject(JsonKeys.ADDRESS);
		return jsonAddresses == null ? new ArrayList<RelatedAddress>() : RelatedAddress.buildList(jsonAddresses);
	}

	public void setAddresses(List<RelatedAddress> newAddresses) {
		List<RelatedAddress> oldAddresses = getAddresses();

		if (oldAddresses.equals(newAddresses)) return;

		try {
			JSONObject jsonNewAddresses = RelatedAddress.buildJSONObject(newAddresses);
			getJSON().put(JsonKeys.ADDRESS, jsonNewAddresses);
			getJSONChanges().put(JsonKeys.ADDRESS, jsonNewAddresses);
			makeDirty();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the account's regions; if none are given, derives one from the primary address
	 * @return List of regions, each formatted as "City, Region"
	 */
	public List<String> getRegions() {
		List<String> regions = new ArrayList<String>();
		// An explicit regions key takes precedence. When it is present, the address fallback is
		// not tried even if the value is not an array or the array is empty, so the result can be
		// an empty list.
		if (getJSON().has(JsonKeys.REGIONS)) {
			JSONArray regionsJson = getJSON().optJSONArray(JsonKeys.REGIONS);
			// Each element is read with optString, so non-string entries are converted to their
			// string form.
			if (regionsJson != null) {
				for (int i = 0; i < regionsJson.length(); i++) {
					regions.add(regionsJson.optString(i));
				}
			}
		} else if (getJSON().has(JsonKeys.ADDRESS)) {
			JSONObject addresses = getJSON().optJSONObject(JsonKeys.ADDRESS);
			if (addresses != null) {
				// TODO Consider getting states/cities/countries for all addresses; not just primary
				JSONObject address = addresses.optJSONObject("--primary");
				if (address != null) {
					String city = address.optString(JsonKeys.Address.CITY, null);
					String state = address.optString(JsonKeys.Address.STATE, null);
					String country = address.optString(JsonKeys.Address.COUNTRY, null);

					// At most one region is produced, from the first two present parts in city,
					// state, country order. Examples: city "Springfield", state "IL", country "US"
					// gives "Springfield, IL" (country dropped); no city, state "IL", country "US"
					// gives "IL, US"; city only gives "Springfield"; country alone gives nothing.
					if (city == null) {
						if (state != null) {
							if (country == null) {
								regions.add(state);
							} else {
								regions.add(state + COMMA + country);
							}
						}
					} else {
						if (state == null) {
							if (country == null) {
								regions.add(city);
							} else {
								regions.add(city + COMMA + country);
							}
						} else {
							regions.add(city + COMMA + state);
						}
					}
				}
			}
		}

		return regions;
	}

	// Overrides/implements
	@Override
	public List<Lead> getLeadStubs() {
		// Each array element is wrapped in a Lead built from that element's JSON.
		List<Lead> leads = new ArrayList<Lead>();
		JSONArray jsonLeads = getJSON().optJSONArray(JsonKeys.LEADS);

		if (jsonLeads != null) {
			// A non-object element throws inside the loop, is logged and skipped, and parsing
			// continues with the next index, so the result can be shorter than getLeadCount.
			for (int i = 0; i < jsonLeads.length() ; i++) {
				try {
					Lead lead = new Lead(jsonLeads.getJSONObject(i));
					leads.add(lead);
				} catch (JSONException e) {
					Log.w(TAG, "Error parsing JSON into a Lead");
					e.printStackTrace();
				}
			}
		}
		
		return leads;
	}

	/**
	 * Fetch list of all related contacts
	 * @return List of contact stubs
	 */
	@Override
	public List<RelatedEntity> getContactStubs() {
		JSONArray jsonContacts = getJSON().optJSONArray(JsonKeys.CONTACTS);
		// Stubs are built from the contacts array together with this model's getUri(); a missing
		// or non-array value yields a new empty list.
		return jsonContacts == null ? new ArrayList<RelatedEntity>() : RelatedEntity.buildList(jsonContacts, getUri());
	}

	/**
	 * @deprecated Renamed to #getContactStubs (we're retrieving stubs, not full records)
	 */
	@Deprecated
	public List<RelatedEntity> getContacts() { return getContactStubs(); }

	public void setContacts(List<RelatedEntity> newContacts) {
		// Reads through the deprecated alias, which returns the same stub list as getContactStubs.
		List<RelatedEntity> oldContacts = getContacts();
		if (oldContacts.equals(newContacts)) return; // oldContacts == newContacts? Nothing to do

		try {
			// Unlike the URL, email, phone and address setters, contacts are written back as a
			// JSON array rather than an object.
			JSONArray contactsJSON = RelatedEntity.buildJSONArray(newContacts);
			getJSON().put(JsonKeys.CONTACTS, contactsJSON);
			getJSONChanges().put(JsonKeys.CONTACTS, contactsJSON);
			makeDirty();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void removeContact(RelatedEntity oldContact) {
		List<RelatedEntity> contacts = getContacts();

		// Only the first element equal to oldContact is removed. Breaking right after the removal
		// ends the for-each before its iterator advances again, which would otherwise throw
		// ConcurrentModificationException; setContacts then sees a list that differs from the
		// stored one and writes it.
		for (RelatedEntity re : contacts) {
			if (re.equals(oldContact)) {
				contacts.remove(re);
				setContacts(contacts);
				break;
			}
		}
	}

	public void addRelatedContent(Uri content, String relationship) {
		// Passes a null name to the three-argument form.
		addRelatedContent(content, null, relationship);
	}

	public void addRelatedContent(Uri content, String contentName, String relationship) {

		// The content Uri is resolved to an entity type string before the stub is built; the stub
		// is built even when the type turns out to be unsupported.
		String entityType = NutshellContentProvider.ContentUriUtilities.getEntityTypeForUri(content);
		RelatedEntity re = buildDummyRelatedEntity(content, contentName, relationship);

		// Only contacts are accepted: the new stub is appended to the current list and saved
		// through setContacts, which marks the model dirty. Any other entity type is logged and
		// the account is left unchanged.
		if (entityType.equals("contacts")) {
			List<RelatedEntity> relatedEntities = getContacts();
			relatedEntities.add(re);
			setContacts(relatedEntities);
		} else {
			Log.w(TAG, "Account#addRelatedContent only knows how to deal with contacts; received " + entityType);
		}
	}
}

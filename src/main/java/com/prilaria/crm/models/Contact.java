/*
 * Contact model kept as a JSON object held by BaseModel, built from a database Cursor, a
 * JSONObject or a Parcel. Getters read keys from that JSON and return empty lists or zero when a
 * key is missing. Each setter rebuilds the list, compares it with the current one and, only when
 * they differ, writes the new JSON into both getJSON() and getJSONChanges() and then calls
 * makeDirty(). Removing an account and linking related content both go through getAccounts() and
 * setAccounts(), so they follow the same change tracking; leads are only read.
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
 * Class that represents an individual contact at a lead or account.
 */
public class Contact extends BaseModel implements ModelWithLeads {

	private static final String TAG = Contact.class.getSimpleName();
	private static final String SINGULAR_NAME = "Contact";

	public Contact() {
		super();
	}

	public Contact(Cursor cursor) {
		super(cursor);
	}

	public Contact(JSONObject json) {
		super(json);
	}

	public Contact(Parcel parcel) {
		super(parcel);
	}

	/**
	 * A parcel always becomes a Contact, but newArray allocates a BaseModel[] to match the
	 * Creator's declared BaseModel type.
	 */
	public static final Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
		public BaseModel createFromParcel(final Parcel in) {
			return new Contact(in);
		}

		public BaseModel[] newArray(final int size) {
			return new BaseModel[size];
		}
	};

	public String getSingularName() {
		return SINGULAR_NAME;
	}

	public Uri getContentUri() {
		return NutshellContentContract.Contacts.CONTENT_URI;
	}

    /**
     * Two JSON shapes are read: a stub holds the name as a plain string under "name", while a full
     * record nests an object there and the name comes from its "displayName". For example,
     * {"name":{"displayName":"A B"}} on a non-stub gives "A B".
     */
    public String getName() {
        String name;

        if (isStub()) {
            name = getJSON().optString(JsonKeys.NAME);
        } else {
            JSONObject jsonName = getJSON().optJSONObject(JsonKeys.NAME);
            // A missing nested name object gives null, while an object without displayName gives
            // the empty string from optString.
            name = jsonName == null ? null : jsonName.optString(JsonKeys.DISPLAY_NAME);
        }

        return name;
    }

	/**
	 * This contact's getUri() is passed to RelatedEntity.buildList along with the "accounts"
	 * array; a missing array gives a new empty list.
	 */
	public List<RelatedEntity> getAccounts() {
		JSONArray jsonAccounts = getJSON().optJSONArray(JsonKeys.ACCOUNTS);
		return jsonAccounts == null ? new ArrayList<RelatedEntity>() : RelatedEntity.buildList(jsonAccounts, getUri());
	}

	public List<RelatedUrl> getUrls() {
		JSONObject jsonUrls = getJSON().optJSONObject(JsonKeys.URL);
		return jsonUrls == null ? new ArrayList<RelatedUrl>() : RelatedUrl.buildList(jsonUrls);
	}

	/**
	 * Same pattern as the other setters: compare with the current list, then replace the whole
	 * "url" object in both JSON stores.
	 */
	public void setUrls(final List<RelatedUrl> newUrls) {
		List<RelatedUrl> oldUrls = this.getUrls();
		// Equal lists leave the JSON, the change set and the dirty flag as they were, so saving
		// unchanged URLs does not mark the contact dirty.
		if (!oldUrls.equals(newUrls)) {
			try {
				JSONObject jsonNewUrls = RelatedUrl.buildJSONObject(newUrls);
				this.getJSON().put(JsonKeys.URL, jsonNewUrls);
				// The same object goes into the full JSON and into getJSONChanges(), so the two
				// copies agree on this key.
				this.getJSONChanges().put(JsonKeys.URL, jsonNewUrls);
				this.makeDirty();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public List<RelatedEmail> getEmailAddresses() {
		JSONObject jsonEmails = getJSON().optJSONObject(JsonKeys.EMAIL);
		return jsonEmails == null ? new ArrayList<RelatedEmail>() : RelatedEmail.buildList(jsonEmails);
	}

	public void setEmailAddresses(final List<RelatedEmail> newEmails) {
		List<RelatedEmail> oldEmails = this.getEmailAddresses();
		if (!oldEmails.equals(newEmails)) {
			try {
				JSONObject jsonNewEmails = RelatedEmail.buildJSONObject(newEmails);
				this.getJSON().put(JsonKeys.EMAIL, jsonNewEmails);
				this.getJSONChanges().put(JsonKeys.EMAIL, jsonNewEmails);
				this.makeDirty();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public List<RelatedPhone> getPhoneNumbers() {
		JSONObject jsonPhones = getJSON().optJSONObject(JsonKeys.PHONE);
		return jsonPhones == null ? new ArrayList<RelatedPhone>() : RelatedPhone.buildList(jsonPhones);
	}

	public void setPhoneNumbers(final List<RelatedPhone> newPhoneNumbers) {
		List<RelatedPhone> oldPhones = this.getPhoneNumbers();
		if (!oldPhones.equals(newPhoneNumbers)) {
			try {
				JSONObject jsonNewPhoneNumbers = RelatedPhone.buildJSONObject(newPhoneNumbers);
				this.getJSON().put(JsonKeys.PHONE, jsonNewPhoneNumbers);
				this.getJSONChanges().put(JsonKeys.PHONE, jsonNewPhoneNumbers);
				this.makeDirty();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public List<RelatedAddress> getAddresses() {
		JSONObject jsonAddresses = getJSON().optJSONObject(JsonKeys.ADDRESS);
		return jsonAddresses == null ? new ArrayList<RelatedAddress>() : RelatedAddress.buildList(jsonAddresses);
	}

	public void setAddresses(final List<RelatedAddress> newAddresses) {
		List<RelatedAddress> oldAddresses = this.getAddresses();
		if (!oldAddresses.equals(newAddresses)) {
			try {
				JSONObject jsonNewAddresses = RelatedAddress.buildJSONObject(newAddresses);
				this.getJSON().put(JsonKeys.ADDRESS, jsonNewAddresses);
				this.getJSONChanges().put(JsonKeys.ADDRESS, jsonNewAddresses);
				this.makeDirty();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Accounts are stored as a JSONArray under "accounts", unlike URLs, emails, phones and
	 * addresses, which are JSONObjects.
	 */
	public void setAccounts(List<RelatedEntity> newAccounts)
	{
		List<RelatedEntity> oldAccounts = getAccounts();
		if (!oldAccounts.equals(newAccounts)) {
			try {
				JSONArray accountsJSON = RelatedEntity.buildJSONArray(newAccounts);
				this.getJSON().put(JsonKeys.ACCOUNTS, accountsJSON);
				this.getJSONChanges().put(JsonKeys.ACCOUNTS, accountsJSON);
				this.makeDirty();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Counts entries in the "leads" array without parsing them; a missing array counts as 0.
     */
    public Integer getLeadCount() {
        JSONArray leads = getJSON().optJSONArray(JsonKeys.LEADS);
        return leads == null ? Integer.valueOf(0) : Integer.valueOf(leads.length());
    }

    @Override
    public List<Lead> getLeadStubs() {
        // Each element of "leads" becomes a Lead stub in array order; a missing array gives an
        // empty list.
        List<Lead> leads = new ArrayList<Lead>();

        JSONArray jsonLeads = getJSON().optJSONArray(JsonKeys.LEADS);
        if (jsonLeads != null) {
            for (int i = 0; i < jsonLeads.length(); i++) {
                try {
                    Lead l = new Lead(jsonLeads.getJSONObject(i));
                    leads.add(l);
                } catch (JSONException e) {
                    Log.w(TAG, "Error parsing JSON into a Lead");
                    e.printStackTrace();
                }
            }
        }

        return leads;

    }

	/**
	 * Only the first entry equal to oldAccount is removed, and then the shortened list is written
	 * back through setAccounts, which marks the contact dirty; no match means no change.
	 */
	public void removeAccount(RelatedEntity oldAccount)
	{
		List<RelatedEntity> accounts = this.getAccounts();
		for (RelatedEntity r : accounts) {
			if (r.equals(oldAccount)) {
				accounts.remove(r);
				this.setAccounts(accounts);
				// The loop stops right after the removal, so the iterator never moves on over the
				// changed list.
				break;
			}
		}
	}

	public void addRelatedContent(Uri content, String relationship) {
		this.addRelatedContent(content, null, relationship);
	}

	/**
	 * contentName may be null; the two-argument overload passes null.
	 */
	public void addRelatedContent(Uri content, String contentName, String relationship) {
		String entityType = NutshellContentProvider.ContentUriUtilities.getEntityTypeForUri(content);

		// The dummy entity is built before the type is checked, so it is discarded when the type
		// is not accounts.
		RelatedEntity re = this.buildDummyRelatedEntity(content, contentName, relationship);

		// Only the "accounts" entity type is linked, by appending to the current accounts and
		// saving the list; every other type is only logged.
		if (entityType.equals("accounts")) {
            List<RelatedEntity> relatedEntities = getAccounts();
            relatedEntities.add(re);
            setAccounts(relatedEntities);
		} else {
			Log.w(TAG, "Contact#addRelatedContent only knows how to deal with accounts; received " + entityType);
		}
	}

	/**
	 * JSON key names for contact records; Phone and Address group the keys used inside those
	 * nested objects.
	 */
	protected static class JsonKeys {
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String DISPLAY_NAME = "displayName";
		public static final String URL = "url";
		public static final String EMAIL = "email";
		public static final String PHONE = "phone";
		public static final String ADDRESS = "address";
		public static final String ACCOUNTS = "accounts";
		public static final String LEADS = "leads";
		public static final String RELATIONSHIP = "relationship";

		public static class Phone {
			public static final String COUNTRY_CODE = "countryCode";
			public static final String NUMBER = "number";
			public static final String EXTENSION = "extension";
		}

		public static class Address {
			public static final String NAME = "name";
			public static final String CITY = "city";
			public static final String STATE = "state";
			public static final String POSTAL_CODE = "postalCode";
			public static final String COUNTRY = "country";
			public static final String LOCATION = "location";
			public static final String ADDRESS_1 = "address_1";
			public static final String ADDRESS_2 = "address_2";
			public static final String ADDRESS_3 = "address_3";
			public static final String LATITUDE = "latitude";
			public static final String LONGITUDE = "longitude";
			public static final String LOCATION_ACCURACY = "locationAccuracy";
			public static final String TIMEZONE = "timezone";
		}
	}

}

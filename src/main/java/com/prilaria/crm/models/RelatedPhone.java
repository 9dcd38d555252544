/*
 * Converts phone numbers between a JSON object keyed by relationship label and a list of
 * RelatedPhone items, and supplies what the UI needs to show and dial one. buildList reads each
 * labelled entry into a phone. buildJSONObject writes a list back, asking RelatedData for a key
 * based on each relationship and the entries already written. Number, extension and country code
 * live in the RelatedData store under the integer Keys, and getString joins them into the form the
 * dial intent uses.
 */
package com.prilaria.crm.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.prilaria.crm.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RelatedPhone extends RelatedData {
	@SuppressWarnings("unused")
	private static final String TAG = RelatedPhone.class.getSimpleName();
	private static final long serialVersionUID = 1842186652045275042L;

	/**
	 * Integer slots in the RelatedData store for the phone parts; the matching JSON field names
	 * are in JsonKeys.
	 */
	private static class Keys extends RelatedData.Keys {
		public static final Integer PHONE_NUMBER = 0;
		public static final Integer EXTENSION = 1;
		public static final Integer COUNTRY_CODE = 2;
	}
	
	private static class JsonKeys {
		public static final String NUMBER = "number";
		public static final String EXTENSION = "extension";
		public static final String COUNTRY_CODE = "countryCode";
	}
	
	/**
	 * Allowed relationship labels; the first, "phone", is the default.
	 */
	private static final ArrayList<String> sRelationshipChoices;
	static {
		sRelationshipChoices = new ArrayList<String>();
		sRelationshipChoices.add("phone");
		sRelationshipChoices.add("mobile");
		sRelationshipChoices.add("work");
		sRelationshipChoices.add("home");
		sRelationshipChoices.add("fax");
	}
	
	/**
	 * Each key of the input names the relationship and each value holds the parts; values that are
	 * not JSON objects are skipped, so an empty or all-scalar input gives an empty list.
	 */
	public static List<RelatedPhone> buildList(JSONObject jsonPhones) {
		ArrayList<RelatedPhone> phones = new ArrayList<RelatedPhone>();

		for (Iterator<?> i = jsonPhones.keys(); i.hasNext();) {
			String key = (String) i.next();
			// Ignore the --primary key
			if (key.equals("--primary")) continue;
			JSONObject phone = jsonPhones.optJSONObject(key);
			if (phone != null) {
				phones.add((RelatedPhone)new RelatedPhone()
					.setCountryCode(phone.optString(JsonKeys.COUNTRY_CODE))
					.setExtension(phone.optString(JsonKeys.EXTENSION))
					.setNumber(phone.optString(JsonKeys.NUMBER))
					.setRelationship(key));
			}
		}
		
		return phones;
	}

	public static JSONObject buildJSONObject(List<RelatedPhone> phoneNumbers) {
		JSONObject jsonObj = new JSONObject();
		for (RelatedPhone rp : phoneNumbers) {
			try {
				JSONObject jsonValue = new JSONObject()
				.put(RelatedPhone.JsonKeys.COUNTRY_CODE, rp.getCountryCode())
				.put(RelatedPhone.JsonKeys.EXTENSION, rp.getExtension())
				.put(RelatedPhone.JsonKeys.NUMBER, rp.getNumber());
			// The key is chosen by RelatedData.buildUniqueRelationshipLabel from the relationship
			// and the entries already in jsonObj.
			jsonObj.put(RelatedData.buildUniqueRelationshipLabel(rp.getRelationship(), jsonObj), jsonValue);
			} catch (JSONException e) {
				// A phone that fails to serialize is logged and left out, and the rest are still
				// written.
				e.printStackTrace();
			}
		}
		return jsonObj;
	}

	public RelatedPhone setCountryCode(String cc) {
		put(Keys.COUNTRY_CODE, cc);
		return this;
	}

	public RelatedPhone setNumber(String number) {
		put(Keys.PHONE_NUMBER, number);
		return this;
	}

	public RelatedPhone setExtension(String ext) {
		put(Keys.EXTENSION, ext);
		return this;
	}

	public String getNumber() {
		return getStringOrNull(Keys.PHONE_NUMBER);
	}

	public String getExtension() {
		return getStringOrNull(Keys.EXTENSION);
	}

	public String getCountryCode() {
		return getStringOrNull(Keys.COUNTRY_CODE);
	}

	@Override
	public String getString() {
		// For example, country code "1" and number "5550100" give "+15550100", and no country
		// code gives "5550100". The extension is not included.
		return (getCountryCode() == null ? "" : "+" + getCountryCode()) + getNumber();
	}

	@Override
	public String getDescriptionString(Context c) {
		return c.getString(R.string.description_phone);
	}

	@Override
	public int getImageResource() {
		return R.drawable.icon_phone;
	}

	@Override
	public String getActionString(Context c) {
		return c.getString(R.string.action_phone);
	}
	
	@Override
	public Intent getActionIntent() {
		// With country code "1" and number "5550100" the URI is "tel:+15550100"; ACTION_DIAL opens
		// the dialer with the number filled in rather than placing the call.
		return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+getString()));
	}

	@Override
	protected String getDefaultRelationship() {
		return getRelationshipChoices().get(0);
	}
	
	public static ArrayList<String> getRelationshipChoices() {
		return sRelationshipChoices;
	}
}

/*
 * Postal address linked to a record, kept as an integer-keyed map through RelatedData, with the
 * key it had in the server JSON (such as office or home) as its relationship label. buildList
 * turns a label-keyed JSON object into address objects and skips the "--primary" entry.
 * buildJSONObject writes a list back out, using buildUniqueRelationshipLabel so that repeated
 * labels don't overwrite each other; getAddressJson writes one address with no label. getString
 * joins the parts into one line, which getActionIntent hands to a map app as a search query.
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

public class RelatedAddress extends RelatedData {
    private static final long serialVersionUID = -8369317952168565773L;
    private static final String TAG = RelatedAddress.class.getSimpleName();

    /**
     * The order matters: index 0, "address", is what getDefaultRelationship returns.
     * getRelationshipChoices hands out this one shared list, so a caller that changes it changes
     * it for every address.
     */
    private static final ArrayList<String> sRelationshipChoices;
    static {
        sRelationshipChoices = new ArrayList<String>();
        sRelationshipChoices.add("address");
        sRelationshipChoices.add("office");
        sRelationshipChoices.add("home");
    }

    private static class JsonKeys {
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String LOCATION = "location";
        public static final String LOCATION_ACCURACY = "locationAccuracy";
        public static final String NAME = "name";
        public static final String ADDRESS_1 = "address_1";
        public static final String ADDRESS_2 = "address_2";
        public static final String ADDRESS_3 = "address_3";
        public static final String CITY = "city";
        public static final String STATE = "state";
        public static final String POSTAL_CODE = "postalCode";
        public static final String COUNTRY = "country";
        public static final String TIMEZONE = "timezone";
    }

    /**
     * Map keys for the address fields. They start at 1 so they don't clash with the relationship
     * key -1 inherited from RelatedData.Keys.
     */
    private static class Keys extends RelatedData.Keys {
        public static final Integer NAME = 1;
        public static final Integer LATITUDE = 2;
        public static final Integer LONGITUDE = 3;
        public static final Integer LOCATION_ACCURACY = 4;
        public static final Integer ADDRESS_1 = 5;
        public static final Integer ADDRESS_2 = 6;
        public static final Integer ADDRESS_3 = 7;
        public static final Integer CITY = 8;
        public static final Integer STATE = 9;
        public static final Integer POSTAL_CODE = 10;
        public static final Integer COUNTRY = 11;
        public static final Integer TIMEZONE = 12;
    }

    public static ArrayList<RelatedAddress> buildList(JSONObject jsonAddresses) {
        ArrayList<RelatedAddress> addresses = new ArrayList<RelatedAddress>();

        // Each top-level key is a relationship label, and its value is that address's object.
        Iterator<?> i = jsonAddresses.keys();
        while (i.hasNext()) {
            String key = (String) i.next();
            // The "--primary" entry is never turned into an address. The null check below also
            // drops any value that isn't a JSON object.
            if (!key.equals(PRIMARY)) {
                JSONObject jsonAddress = jsonAddresses.optJSONObject(key);
                if (jsonAddress != null) {
                    // The cast is needed because setRelationship returns RelatedData. optString
                    // gives "" for a missing field and "null" for a JSON null, and getStringOrNull
                    // later reads both as null.
                    RelatedAddress address = (RelatedAddress) new RelatedAddress()
                        .setAddress1(jsonAddress.optString(JsonKeys.ADDRESS_1))
                        .setAddress2(jsonAddress.optString(JsonKeys.ADDRESS_2))
                        .setAddress3(jsonAddress.optString(JsonKeys.ADDRESS_3))
                        .setCity(jsonAddress.optString(JsonKeys.CITY))
                        .setCountry(jsonAddress.optString(JsonKeys.COUNTRY))
                        .setLocationAccuracy(jsonAddress.optString(JsonKeys.LOCATION_ACCURACY))
                        .setName(jsonAddress.optString(JsonKeys.NAME))
                        .setPostalCode(jsonAddress.optString(JsonKeys.POSTAL_CODE))
                        .setState(jsonAddress.optString(JsonKeys.STATE))
                        .setTimezone(jsonAddress.optString(JsonKeys.TIMEZONE))
                        .setRelationship(key);
                    
                    // Latitude and longitude are set only when a nested "location" object exists;
                    // otherwise they are never stored and their getters return null.
                    JSONObject location = jsonAddress.optJSONObject(JsonKeys.LOCATION);
                    if (location != null) {
                        address.setLatitude(location.optDouble(JsonKeys.LATITUDE));
                        address.setLongitude(location.optDouble(JsonKeys.LONGITUDE));
                    }
                    addresses.add(address);
                }
            }
        }
        return addresses;
    }

    public static JSONObject buildJSONObject(List<RelatedAddress> addresses) {
        JSONObject jsonObj = new JSONObject();

        // Only the text fields are written back; latitude and longitude are not included.
        for (RelatedAddress ra : addresses) {
            try {
                JSONObject jsonValue = new JSONObject()
                    .put(JsonKeys.NAME, ra.getName())
                    .put(JsonKeys.LOCATION_ACCURACY, ra.getLocationAccuracy())
                    .put(JsonKeys.ADDRESS_1, ra.getAddress1())
                    .put(JsonKeys.ADDRESS_2, ra.getAddress2())
                    .put(JsonKeys.ADDRESS_3, ra.getAddress3())
                    .put(JsonKeys.CITY, ra.getCity())
                    .put(JsonKeys.STATE, ra.getState())
                    .put(JsonKeys.POSTAL_CODE, ra.getPostalCode())
                    .put(JsonKeys.COUNTRY, ra.getCountry())
                    .put(JsonKeys.TIMEZONE, ra.getTimezone());

                String relationship = ra.getRelationship();
                // Keeps two addresses with the same label from overwriting each other. For
                // example, three "home" addresses are stored under "home", "home--0" and
                // "home--1".
                relationship = buildUniqueRelationshipLabel(relationship, jsonObj);
                jsonObj.put(relationship, jsonValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObj;
    }

    /**
     * Builds the same fields as buildJSONObject for this address alone, without a relationship
     * label. It returns null if a put throws.
     */
    public JSONObject getAddressJson() {
        JSONObject object = null;

        try {
            object = new JSONObject()
                .put(JsonKeys.NAME, getName())
                .put(JsonKeys.LOCATION_ACCURACY, getLocationAccuracy())
                .put(JsonKeys.ADDRESS_1, getAddress1())
                .put(JsonKeys.ADDRESS_2, getAddress2())
                .put(JsonKeys.ADDRESS_3, getAddress3())
                .put(JsonKeys.CITY, getCity())
                .put(JsonKeys.STATE, getState())
                .put(JsonKeys.POSTAL_CODE, getPostalCode())
                .put(JsonKeys.COUNTRY, getCountry())
                .put(JsonKeys.TIMEZONE, getTimezone());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Each setter stores one field and returns this, so buildList can chain them. Getters later
     * read blank text back as null.
     */
    public RelatedAddress setName(String name) {
        put(Keys.NAME, name);
        return this;
    }
    public RelatedAddress setLatitude(double latitude) {
        put(Keys.LATITUDE, latitude);
        return this;
    }
    public RelatedAddress setLongitude(double longitude) {
        put(Keys.LONGITUDE, longitude);
        return this;
    }
    public RelatedAddress setLocationAccuracy(String accuracy) {
        put(Keys.LOCATION_ACCURACY, accuracy);
        return this;
    }
    public RelatedAddress setAddress1(String addr) {
        put(Keys.ADDRESS_1, addr);
        return this;
    }
    public RelatedAddress setAddress2(String addr) {
        put(Keys.ADDRESS_2, addr);
        return this;
    }
    public RelatedAddress setAddress3(String addr) {
        put(Keys.ADDRESS_3, addr);
        return this;
    }
    public RelatedAddress setCity(String city) {
        put(Keys.CITY, city);
        return this;
    }
    public RelatedAddress setState(String state) {
        put(Keys.STATE, state);
        return this;
    }
    public RelatedAddress setPostalCode(String code) {
        put(Keys.POSTAL_CODE, code);
        return this;
    }
    public RelatedAddress setCountry(String country) {
        put(Keys.COUNTRY, country);
        return this;
    }
    public RelatedAddress setTimezone(String tz) {
        put(Keys.TIMEZONE, tz);
        return this;
    }

    public String getName() {
        return getStringOrNull(Keys.NAME);
    }
    public Double getLatitude() {
        // Returns null when no location was read, because the key was never put.
        return (Double) get(Keys.LATITUDE);
    }
    public Double getLongitude() {
        return (Double) get(Keys.LONGITUDE);
    }
    public String getLocationAccuracy() {
        return getStringOrNull(Keys.LOCATION_ACCURACY);
    }
    public String getAddress1() {
        return getStringOrNull(Keys.ADDRESS_1);
    }
    public String getAddress2() {
        return getStringOrNull(Keys.ADDRESS_2);
    }
    public String getAddress3() {
        return getStringOrNull(Keys.ADDRESS_3);
    }
    public String getCity() {
        return getStringOrNull(Keys.CITY);
    }
    public String getState() {
        return getStringOrNull(Keys.STATE);
    }
    public String getPostalCode() {
        return getStringOrNull(Keys.POSTAL_CODE);
    }
    public String getCountry() {
        return getStringOrNull(Keys.COUNTRY);
    }
    public String getTimezone() {
        return getStringOrNull(Keys.TIMEZONE);
    }

    @Override
    public String getString() {
        // The default separator is a single space.
        return getString(" ");
    }

    public String getString(String separator) {
        // Missing parts are left out. The city is always followed by ", " whatever the separator,
        // and the postal code is never included. For example, "1 Main St", city "Springfield",
        // state "IL" and country "US" give "1 Main St Springfield, IL US". With no country, a
        // trailing separator is left after the state.
        return ((getAddress1() != null) ? getAddress1() + separator : "") +
            ((getAddress2() != null) ? getAddress2() + separator : "") +
            ((getAddress3() != null) ? getAddress3() + separator : "") +
            ((getCity() != null) ? getCity() + ", " : "") +
            ((getState() != null) ? getState() + separator : "") +
            ((getCountry() != null) ? getCountry() : "");
    }

    @Override
    public String getDescriptionString(Context c) {
        return c.getString(R.string.description_address);
    }

    @Override
    public String getActionString(Context c) {
        return c.getString(R.string.action_address);
    }

    @Override
    public Intent getActionIntent() {
        // A geo URI with 0,0 coordinates and the encoded address text as the query, so the map
        // app searches by address.
        return new Intent(android.content.Intent.ACTION_VIEW, 
            Uri.parse("geo:0,0?q=" + Uri.encode(getString())));
    }

    @Override
    public int getImageResource() {
        return R.drawable.icon_map;
    }

    @Override
    protected String getDefaultRelationship() {
        // Gives "address", the first entry in the choices list.
        return getRelationshipChoices().get(0);
    }

    public static ArrayList<String> getRelationshipChoices() {
        return sRelationshipChoices;
    }
}

/*
 * Base for contact details and linked records: a HashMap from integer keys to values, where each
 * subclass defines its own field keys and key -1 holds the relationship label. The constructor
 * stores the subclass's default label at once, so that label comes from getDefaultRelationship
 * before the subclass's own constructor body runs. Subclasses share getStringOrNull for reading
 * text and buildUniqueRelationshipLabel for writing labels back to JSON.
 */
package com.prilaria.crm.models;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class RelatedData extends HashMap<Integer, Object> {
    private static final long serialVersionUID = 4491027058308619918L;
    protected static final String PRIMARY = "--primary";
    private static final String TAG = RelatedData.class.getSimpleName();
    private static final String UNIQUE_SUFFIX_SEPARATOR = "--";

    public RelatedData() {
        setRelationship(getDefaultRelationship());
    }

    protected abstract String getDefaultRelationship();

    public abstract String getString();

    public abstract String getDescriptionString(Context c);

    public abstract String getActionString(Context c);

    public abstract Intent getActionIntent();

    public abstract int getImageResource();

    protected static class Keys {
        public static final Integer RELATIONSHIP = -1;
    }

    public RelatedData setRelationship(String relationship) {
        put(Keys.RELATIONSHIP, relationship);

        return this;
    }

    public String getRelationship() {
        String relationship = getStringOrNull(Keys.RELATIONSHIP);

        // A stored label of "0" is replaced by the subclass default.
        if (relationship != null && relationship.equals("0")) {
            relationship = getDefaultRelationship();
        }

        return relationship;
    }

    protected String getStringOrNull(Integer key) {
        String v = (String) get(key);
        // Treats a missing value, the text "null" (what org.json's optString gives for a JSON
        // null) and blank text alike, returning null for all three.
        if (v == null || v.equals("null") || v.trim().equals("")) v = null;
        return v;
    }

    protected static final String buildUniqueRelationshipLabel(String relationship, JSONObject json) {
        String uniqueRelationship = new String(relationship);
        // Tries the plain label first, then label--0, label--1 and so on until it finds one json
        // doesn't use. For example, if "home" and "home--0" are taken, the result is "home--1".
        for (int i = 0; json.opt(uniqueRelationship) != null; i++) {
            uniqueRelationship = new StringBuilder(relationship).append(
                UNIQUE_SUFFIX_SEPARATOR).append(i).toString();
        }
        return uniqueRelationship;
    }
}

/*
 * A link to another record: an integer-keyed map holding the other record's id, revision, name,
 * entity type and content URI, plus the URI of the record it was read from. The JSON constructor
 * fills these fields, and buildList makes one per object element of a JSON array. toJSON and
 * buildJSONArray write links back as stubs. Opening a link views its stored URI, and subclasses
 * such as RelatedCompetitor add their own keys.
 */
package com.prilaria.crm.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedEntity extends RelatedData {
    private static final long serialVersionUID = -2633631283420956824L;

    protected static class JsonKeys {
        public static final String ID = "id";
        public static final String REV = "rev";
        public static final String NAME = "name";
        public static final String ENTITY_TYPE = "entityType";
        public static final String RELATIONSHIP = "relationship";
        public static final String STUB = "stub";
    }

    /**
     * Keys 0 to 5 sit alongside the relationship key -1 inherited from RelatedData.
     */
    protected static class Keys {
        public static final Integer ID = 0;
        public static final Integer NAME = 1;
        public static final Integer URI = 2;
        public static final Integer ENTITY_TYPE = 3;
        public static final Integer REV = 4;
        public static final Integer SOURCE_ENTITY = 5;
    }

    public RelatedEntity() {
        super();
    }

    public RelatedEntity(JSONObject jsonEntity, Uri sourceUri) {
        // this() stores the default empty label first, and that label is then replaced by the JSON
        // "relationship" value. A missing id becomes 0 through optInt, and missing text fields
        // become "".
        this();
        setId(jsonEntity.optInt(JsonKeys.ID));
        setRev(jsonEntity.optString(JsonKeys.REV));
        setName(jsonEntity.optString(JsonKeys.NAME));
        // The URI is worked out from the whole JSON object by the provider's utility, not from a
        // single field.
        setUri(NutshellContentProvider.ContentUriUtilities.getUriForJSONEntity(jsonEntity));
        setRelationship(jsonEntity.optString(JsonKeys.RELATIONSHIP));
        setEntityType(jsonEntity.optString(JsonKeys.ENTITY_TYPE));
        // Records the URI of the record this link was read from.
        setSourceEntity(sourceUri);
    }

    public static List<RelatedEntity> buildList(JSONArray jsonArray, Uri sourceUri) {
        List<RelatedEntity> list = new ArrayList<RelatedEntity>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonEntity = jsonArray.optJSONObject(i);
            // Array elements that are not JSON objects are skipped.
            if (jsonEntity != null) {
                list.add(new RelatedEntity(jsonEntity, sourceUri));
            }
        }

        return list;
    }

    /**
     * Each element writes itself through its own toJSON, so competitors in the list also include
     * their status.
     */
    public static JSONArray buildJSONArray(List<? extends RelatedEntity> relatedEntities) {
        JSONArray jsonArray = new JSONArray();

        for (RelatedEntity re : relatedEntities) {
            jsonArray.put(re.toJSON());
        }

        return jsonArray;
    }

    //
    // Setters
    //
    public RelatedEntity setId(int id) {
        put(Keys.ID, id);
        return this;
    }

    public RelatedEntity setRev(String rev) {
        put(Keys.REV, rev);
        return this;
    }

    public RelatedEntity setName(String name) {
        put(Keys.NAME, name);
        return this;
    }

    public RelatedEntity setUri(Uri uri) {
        put(Keys.URI, uri);
        return this;
    }

    public RelatedEntity setEntityType(String entityType) {
        put(Keys.ENTITY_TYPE, entityType);
        return this;
    }

    public RelatedEntity setSourceEntity(Uri uri) {
        put(Keys.SOURCE_ENTITY, uri);
        return this;
    }
    //
    // Getters
    //
    public int getId() {
        // Unboxes the stored Integer, so this throws NullPointerException if no id was ever set.
        return (Integer) get(Keys.ID);
    }

    public String getRev() {
        // A plain cast, so an empty rev stays "" rather than becoming null as getName would.
        return (String) get(Keys.REV);
    }

    public String getName() {
        return getStringOrNull(Keys.NAME);
    }

    public Uri getUri() {
        return (Uri) get(Keys.URI);
    }

    public String getEntityType() {
        return getStringOrNull(Keys.ENTITY_TYPE);
    }

    public Uri getSourceEntity() {
        return (Uri) get(Keys.SOURCE_ENTITY);
    }

    @Override
    public String getString() {
        return getName();
    }

    @Override
    public String getDescriptionString(Context c) {
        return getName();
    }

    @Override
    public int getImageResource() {
        return R.drawable.icon_nutshell;
    }

    @Override
    public String getActionString(Context c) {
        return c.getString(R.string.action_view);
    }

    @Override
    public Intent getActionIntent() {
        // Views the stored URI, which the JSON constructor sets from the provider utility.
        return new Intent(Intent.ACTION_VIEW, this.getUri());
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // Stub, id, entity type and relationship are always written. Rev is written only when
            // it is non-empty, and name only when getStringOrNull gives a value, so blank or
            // "null" names are left out.
            json.put(JsonKeys.STUB, true).put(JsonKeys.ID, this.getId()).put(JsonKeys.ENTITY_TYPE,
                this.getEntityType()).put(JsonKeys.RELATIONSHIP, getRelationship());

            String rev = this.getRev();
            String name = this.getName();

            if (rev != null && rev.length() != 0) json.put(JsonKeys.REV, rev);

            if (name != null) {
                json.put(JsonKeys.NAME, name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    protected String getDefaultRelationship() {
        // Entities default to an empty relationship label.
        return "";
    }


}

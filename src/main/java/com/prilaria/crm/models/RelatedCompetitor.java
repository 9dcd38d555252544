/*
 * A related entity that also carries a competitor status number, read from and written to the JSON
 * key "status". buildCompetitorList makes one per object element of a JSON array, and toJSON
 * writes a stub that includes name, rev and any status.
 */
package com.prilaria.crm.models;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedCompetitor extends RelatedEntity {
    private static final long serialVersionUID = -8658072657399968207L;

    private static class JsonKeys extends RelatedEntity.JsonKeys {
        public static final String STATUS = "status";
    }

    private static class Keys extends RelatedEntity.Keys {
        /**
         * Kept at 100, well away from the inherited entity keys 0 to 5 and the relationship key
         * -1.
         */
        public static final Integer STATUS = 100;
    }

    public RelatedCompetitor() {
        super();
    }

    public RelatedCompetitor(JSONObject jsonCompetitor, Uri sourceUri) {
        super(jsonCompetitor, sourceUri);
        // optInt returns -1 when "status" is missing or not a number, and that is turned into a
        // null status.
        Integer status = jsonCompetitor.optInt(JsonKeys.STATUS, -1);
        // -1 means no status was given
        if (status == -1) status = null;
        setStatus(status);
    }

    /**
     * Two competitors count as equal when their entity types and ids match. Because this takes a
     * RelatedCompetitor, it overloads Object.equals rather than overriding it, so a call through
     * an Object reference uses HashMap's own map comparison.
     */
    public boolean equals(RelatedCompetitor b) {
        return b == null ? false : getEntityType().equals(b.getEntityType()) && getId()
            == b.getId();
    }

    public static List<RelatedCompetitor> buildCompetitorList(JSONArray jsonArray, Uri sourceUri) {
        List<RelatedCompetitor> list = new ArrayList<RelatedCompetitor>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonCompetitor = jsonArray.optJSONObject(i);

            // Array elements that are not JSON objects are skipped.
            if (jsonCompetitor != null) {
                list.add(new RelatedCompetitor(jsonCompetitor, sourceUri));
            }
        }

        return list;
    }

    public final Integer getStatus() {
        return (Integer) get(Keys.STATUS);
    }

    public final RelatedCompetitor setStatus(Integer status) {
        put(Keys.STATUS, status);
        return this;
    }


    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // Unlike RelatedEntity.toJSON, rev and name are written even when they are empty or
            // null. Status is written only when one is set.
            json.put(JsonKeys.STUB, true).put(JsonKeys.ID, this.getId()).put(JsonKeys.ENTITY_TYPE,
                this.getEntityType()).put(JsonKeys.REV, this.getRev()).put(JsonKeys.NAME,
                    this.getName()).put(JsonKeys.RELATIONSHIP, getRelationship());

            Integer status = this.getStatus();
            if (status != null) json.put(JsonKeys.STATUS, status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}

package com.prilaria.crm.models;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.prilaria.crm.content.NutshellContentContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model class for the local representation for a LeadOutcome
 */
public class LeadOutcome extends BaseModel {

    private static final String SINGULAR_NAME = "LeadOutcome";

    public LeadOutcome(JSONObject json) {
        super(json);
    }

    public LeadOutcome(Cursor cursor) {
        super(cursor);
    }

    public LeadOutcome(Parcel parcel) {
        super(parcel);
    }

    /**
     * A version of the equals method which compares the entity type and remote id of this model
     */
    public boolean equals(LeadOutcome b) {
        // This overloads rather than overrides equals(Object), so it runs only when the argument's
        // static type is LeadOutcome; collections and List.equals use the inherited equals
        // instead.
        return b != null && this.getEntityType().equals(b.getEntityType()) &&
                this.getRemoteId().equals(b.getRemoteId());
    }

    /**
     * A Parcelable Creator to support easy transit of strongly typed objects between Activities
     */
    public static final Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
        public LeadOutcome createFromParcel(Parcel parcel) {
            return new LeadOutcome(parcel);
        }

        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }
    };

    /**
     * Reads the JSON in each row's blob column; rows that fail to parse are skipped. An empty
     * cursor gives an empty list, and the cursor is left after the last row, not closed.
     */
    public static final List<LeadOutcome> buildListOfLeadOutcomes(Cursor cursor) {
        List<LeadOutcome> l = new ArrayList<LeadOutcome>();
        LeadOutcome lo;
        int blobIdx = cursor.getColumnIndex("blob");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                String jsonString = cursor.getString(blobIdx);
                JSONObject json = new JSONObject(jsonString);
                lo = new LeadOutcome(json);
                l.add(lo);
            } catch (JSONException jex) {
                jex.printStackTrace();
            }
            cursor.moveToNext();
        }
        return l;
    }

    @Override
    public Uri getContentUri() {
        return NutshellContentContract.LeadOutcomes.CONTENT_URI;
    }

    @Override
    public String getSingularName() {
        return SINGULAR_NAME;
    }

    public String getDescription() {
        // Gives an empty string when description is missing.
        return getJSON().optString(JsonKeys.DESCRIPTION);
    }

    public Integer getType() {
        int val = getJSON().optInt(JsonKeys.TYPE, -1);
        return (val == -1) ? null : val;
    }

    /**
     * Construct a locally built LeadOutcome with a description of "Won" and a type of 10.
     * This should be used in addition to the other LeadOutcomes, which should be fetched
     * from the remote CRM rather than built locally.
     * @return the "Won" LeadOutcome
     */
    public static final LeadOutcome buildWonOutcome() {
        JSONObject leadOutcomeJSON = new JSONObject();
        try {
            // Fixed id 1 and rev "0". These puts take only constant names and values, so the catch
            // is not expected to run.
            leadOutcomeJSON.put("id", 1)
                    .put("entityType", "Lead_Outcomes")
                    .put("rev", "0")
                    .put(JsonKeys.TYPE, NutshellContentContract.LeadOutcomes.Types.WON)
                    .put(JsonKeys.DESCRIPTION, "Won");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new LeadOutcome(leadOutcomeJSON);
    }

    private static class JsonKeys {
        public static final String DESCRIPTION = "description";
        public static final String TYPE = "type";
    }
}

/*
 * Wraps an activity type held as JSON, built from a JSON object, a cursor row or a Parcel. A
 * static helper turns each cursor row into an ActivityType.
 */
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

public class ActivityType extends BaseModel {
    private static final String SINGULAR_NAME = "ActivityType";

    public ActivityType(Cursor cursor){
        super(cursor);
    }

    public ActivityType(JSONObject json) {
        super(json);
    }

    /**
     * Two types match when their entity types and remote ids are equal. This overloads rather than
     * overrides Object.equals, so collections and equals(Object) calls do not use it. A missing
     * entity type or id on this side throws NullPointerException.
     */
    public boolean equals(ActivityType b) {
        return b != null && this.getEntityType().equals(b.getEntityType()) &&
               this.getRemoteId().equals(b.getRemoteId());
    }

    public Uri getContentUri() { return NutshellContentContract.ActivityTypes.CONTENT_URI; }

    /**
     * Starts from the first row and reads each row's blob column, which the cursor must have. Rows
     * whose JSON fails to parse are skipped, an empty cursor yields an empty list, and the cursor
     * is left past its last row.
     */
    public static final List<ActivityType> buildListOfActivityTypes(Cursor cursor){

        List<ActivityType> activityTypes = new ArrayList<ActivityType>();

        int blobIdx = cursor.getColumnIndex("blob");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()){
            try {
                String jsonString = cursor.getString(blobIdx);
                JSONObject json = new JSONObject(jsonString);
                ActivityType activityType = new ActivityType(json);
                activityTypes.add(activityType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        return activityTypes;
    }
    public String getSingularName(){
        return SINGULAR_NAME;
    }

    public static final Parcelable.Creator<BaseModel> CREATOR
            = new Parcelable.Creator<BaseModel>() {
        public ActivityType createFromParcel(Parcel in) {
            return new ActivityType(in);
        }

        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }
    };

    public ActivityType(Parcel in) {
        super(in);
    }
}

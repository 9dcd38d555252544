package com.prilaria.crm.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.prilaria.crm.content.NutshellContentProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model state lives in mJson. mJsonChanges holds only the fields edited locally, which
 * getChangesAsContentValues sends on.
 */
public abstract class BaseModel implements Parcelable{
    private static final String TAG = BaseModel.class.getSimpleName();

    protected static DateFormat mApiDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    private JSONObject mJson = new JSONObject();

    // Local changes to mJson, kept separately so they can be supplied to the server.
    private JSONObject mJsonChanges = new JSONObject();

    protected boolean mValidData = false;

    // True for models created locally that haven't been persisted yet.
    private boolean mIsNewModel = false;

    ///////////////// Start Parcel Functionality /////////////////
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match BaseModel(Parcel): full JSON, changes JSON, then the valid, new and
     * dirty flags in that order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJson.toString());
        dest.writeString(mJsonChanges.toString());
        dest.writeBooleanArray(new boolean[]{mValidData, mIsNewModel, mIsDirty});
    }

    protected BaseModel(Parcel in) {
        try {
            mJson = new JSONObject(in.readString());
            mJsonChanges = new JSONObject(in.readString());
        } catch (JSONException je) {
            //Shouldn't happen
        }
        boolean[] bools = in.createBooleanArray();
        // A wrong count is only logged; the three reads below still run.
        if(bools.length != 3) {
            Log.e(TAG, "error restoring model from Parcel: wrong number of booleans read");
        }
        mValidData = bools[0];
        mIsNewModel = bools[1];
        mIsDirty = bools[2];
    }
    ///////////////// End Parcel Functionality ///////////////////

    //Used explicitly by newly created models
    public BaseModel(){
        // Only locally created models start out valid and new. getUri returns null for them.
        mValidData = true;
        mIsNewModel = true;
    }

    public BaseModel(Cursor cursor){
        // The model stays invalid when the cursor is closed or its blob is not JSON.
        update(cursor);
    }

    public BaseModel(JSONObject json){
        // The caller's JSONObject is held, not copied, so later setter edits also change that
        // object.
        mJson = json;
        update(json);
    }

    public abstract Uri getContentUri();

    public abstract String getSingularName();

    /**
     * Returns whether or not this BaseModel is a new model that hasn't yet been persisted.
     * @return True if this BaseModel is a new model that has not been persisted, false otherwise.
     */
    public boolean isNew(){
        return mIsNewModel;
    }

    /**
     * Returns whether or not this model contains only partial data.
     * A model without an id is always considered a stub.
     *
     * @return true if the model contains only partial data
     */
    public Boolean isStub(){
        // Without an id the model is always a stub. With an id, it is a stub only when "stub" is
        // true.
        if(mJson.has(BaseJSONKeys.ID)) {
            if(mJson.optBoolean("stub", false)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Update the model with the data from the specified cursor.
     * @param cursor The cursor to update from.  The cursor must have a blob column.
     */
    public void update(Cursor cursor){
        // A closed cursor leaves the model untouched. Only the current row is read.
        if (cursor.isClosed()){
            return;
        }
        int cursorBlobColumnIdx = cursor.getColumnIndex("blob");

        if (cursorBlobColumnIdx == -1){
            throw new IllegalArgumentException("Cursor doesn't contain a blob column");
        }

        String blobString = cursor.getString(cursorBlobColumnIdx);
        try {
            JSONObject blobJSON = new JSONObject(blobString);
            update(blobJSON);
        } catch (JSONException e) {
            Log.w(TAG, "Failed to construct model from JSON string. " +
                    "Look for NullPointerExceptions and the like in the future.");
            mValidData = false;
            e.printStackTrace();
        }
    }

    /**
     * Sets this model's JSON object to be the specified JSONObject.  This method
     * does not attempt any kind of deep equality test between models.
     *
     * @param json The JSONObject to update the model with.
     */
    public void update(JSONObject json) {
        // Replaces the full JSON but leaves the pending changes and the dirty flag as they were.
        mJson = json;
        mValidData = true;
    }

    public Boolean isValid(){
        return mValidData;
    }

    private boolean mIsDirty = false;
    public boolean isDirty() {
        return mIsDirty;
    }

    protected void makeDirty() {
        mIsDirty = true;
    }

    public JSONObject toJSON() {
        JSONObject o;
        try {
            // Serialising and reparsing gives a deep copy, so callers cannot alter the model.
            // Returns null if reparsing fails.
            o = new JSONObject(this.getJSON().toString());
        } catch (JSONException e) {
            o = null;
            e.printStackTrace();
        }
        return o;
    }

    protected JSONObject getJSON(){
        return mJson;
    }

    protected JSONObject getJSONChanges(){
        return mJsonChanges;
    }

    public Integer getRemoteId(){
        // -1 marks a missing or non-numeric id, so a stored id of -1 also reads as null.
        int id = mJson.optInt(BaseJSONKeys.ID, -1);
        if (id != -1){
            return id;
        } else {
            return null;
        }
    }

    protected final void setRemoteId(){

    }

    public String getRev(){
        return mJson.optString(BaseJSONKeys.REV, null);
    }

    protected final void setRev(){

    }

    public String getName(){
        return mJson.optString(BaseJSONKeys.NAME, null);
    }

    public void setName(String name) {
        String oldName = getName();

        // Writes only on a real change, and never stores "" when no name exists yet. Examples:
        // null to "" is skipped, null to "A" is written, and "A" to "A" is skipped. A name stored
        // as an object (a full contact's) keeps its form, with the new text as its displayName.
        if ((oldName != null || !name.equals("")) && (oldName == null || !oldName.equals(name))) {
            try {
                JSONObject jsonName = mJson.optJSONObject(BaseJSONKeys.NAME);
                if (jsonName != null) {
                    jsonName.put("displayName", name);
                } else {
                    mJson.put(BaseJSONKeys.NAME, name);
                }
                mJsonChanges.put(BaseJSONKeys.NAME, name);
                makeDirty();
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }

    protected final void setEntityType(){

    }


    public String getEntityType(){
        return mJson.optString(BaseJSONKeys.ENTITY_TYPE, null);
    }

    // New models have no persisted URI yet
    public Uri getUri(){
        return mIsNewModel ? null : NutshellContentProvider.ContentUriUtilities.getUriForJSONEntity(mJson);
    }

    protected final void setBlob(){

    }

    protected final String getBlob(){
        return null;
    }

    //copies mJson over to the ContentValues object
    public ContentValues getBlobContentValues(){
        ContentValues cv = new ContentValues(1);
        cv.put("blob", mJson.toString());
        return cv;
    }

    public ContentValues getChangesAsContentValues(){
        ContentValues cv = new ContentValues(3);
        // _id is null for models without a remote id. The blob holds only the pending changes, not
        // the full JSON.
        cv.put("_id", getRemoteId());
        cv.put("rev", getRev());
        cv.put("blob", mJsonChanges.toString());
        return cv;
    }

    protected RelatedEntity buildDummyRelatedEntity(Uri content, String contentName,
                                                  String relationship) {

        JSONObject relatedJSON = new JSONObject();

        String entityType = NutshellContentProvider.ContentUriUtilities.getEntityTypeForUri(content);
        Integer entityId = NutshellContentProvider.ContentUriUtilities.getIdForUri(content);

        // The URI must resolve to both an entity type and an id. Relationship and name are
        // optional and are added only when non-null.
        if(entityType == null || entityId == null) {
            throw new IllegalArgumentException("invalid URI for buildDummyRelatedEntity");
        }

        try {
            relatedJSON.put(BaseJSONKeys.ID, entityId)
                    .put(BaseJSONKeys.ENTITY_TYPE, entityType);
            if (relationship != null) {
                relatedJSON.put("relationship", relationship);
            }
            if (contentName != null) {
                relatedJSON.put(BaseJSONKeys.NAME, contentName);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return new RelatedEntity(relatedJSON, getUri());
    }

    //////////////////////Start Base JSON Keys Section/////////////////////////
    public static class BaseJSONKeys{

        public static final String ID = "id";
        public static final String REV = "rev";
        public static final String NAME = "name";
        public static final String ENTITY_TYPE = "entityType";
    }
    //////////////////////End Base JSON Keys Section/////////////////////////
}

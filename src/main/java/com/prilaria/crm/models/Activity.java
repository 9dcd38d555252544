/*
 * Wraps an activity record held as JSON. Getters read the model's JSON and build Calendar,
 * address, lead, type and participant objects from it on each call. Setters write each change both
 * to that JSON and to the separate change set, then mark the model dirty. Every constructor ends
 * in initActivity, which fills a missing start or end time with a rounded default, so a record
 * lacking them is dirty as soon as it is built. The start and end setters keep the start no later
 * than the end. Participant edits go through a fetched copy of the list, which must be written
 * back with setParticipants.
 */
package com.prilaria.crm.models;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.content.NutshellContentProvider;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity extends BaseModel {

    private static final String TAG = Activity.class.getSimpleName();
    private static final String SINGULAR_NAME = "Activity";
    /**
     * One pattern serves both parsing and formatting. Z reads and writes an offset such as +0000,
     * and formatting uses the device's default time zone, so stored times carry the local offset.
     */
    private static final String DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * The cursor must have a blob column, since BaseModel.update throws IllegalArgumentException
     * without one.
     */
    public Activity(Cursor cursor){
        super(cursor);
        initActivity();
    }

    public Activity(JSONObject json) {
        super(json);
        initActivity();
    }

    /**
     * BaseModel() marks the model new and valid, and initActivity then gives it default start and
     * end times 15 minutes apart.
     */
    public Activity(){
        super();
        initActivity();
    }

    public Uri getContentUri() { return NutshellContentContract.Activities.CONTENT_URI; }

    /**
     * Builds a new ActivityType from the nested activityType object on each call, or returns null
     * when that object is absent.
     */
    public ActivityType getActivityType() {
        JSONObject jsonActivityType = getJSON().optJSONObject(JsonKeys.ACTIVITY_TYPE);
        return (jsonActivityType == null) ? null : new ActivityType(jsonActivityType);
    }

    /**
     * Returns null both when startTime is missing and when its text does not match the pattern; a
     * parse failure is only logged.
     */
    public Calendar getStartTime() {
        String startTimeString = getJSON().optString(JsonKeys.START_TIME, null); //"2013-09-10T18:17:44+0000"
        Calendar calStartTime = null;
        if(startTimeString != null) {
            try {
                DateFormat apiDateFormat = new SimpleDateFormat(DATE_FORMAT_STRING);
                Date startTime = apiDateFormat.parse(startTimeString);
                calStartTime = Calendar.getInstance();
                calStartTime.setTime(startTime);
            } catch (ParseException pe) {
                Log.w(TAG, "Error parsing date " + startTimeString);
                pe.printStackTrace();
            }
        }
        return calStartTime;
    }

    /**
     * Follows the same rules as getStartTime, for the endTime key.
     */
    public Calendar getEndTime() {
        String endTimeString = getJSON().optString(JsonKeys.END_TIME, null);
        Calendar calEndTime = null;
        if(endTimeString != null) {
            try {
                DateFormat apiDateFormat = new SimpleDateFormat(DATE_FORMAT_STRING);
                Date endTime = apiDateFormat.parse(endTimeString);
                calEndTime = Calendar.getInstance();
                calEndTime.setTime(endTime);
            } catch (ParseException pe) {
                Log.w(TAG, "Error parsing date " + endTimeString);
                pe.printStackTrace();
            }
        }

        return calEndTime;
    }

    /**
     * Defaults to false when isAllDay is absent.
     */
    public boolean isAllDay() {
        return getJSON().optBoolean(JsonKeys.IS_ALL_DAY, false);
    }

    /**
     * Builds a new RelatedAddress from the location object on each call, or returns null when
     * there is none. Missing text keys come back from optString as empty strings.
     */
    public RelatedAddress getLocation() {
        RelatedAddress location = null;
        JSONObject jsonLocation = getJSON().optJSONObject(JsonKeys.LOCATION);

        if (jsonLocation != null) {
            location = (RelatedAddress) new RelatedAddress()
                    .setAddress1(jsonLocation.optString(JsonKeys.Address.ADDRESS_1))
                    .setAddress2(jsonLocation.optString(JsonKeys.Address.ADDRESS_2))
                    .setAddress3(jsonLocation.optString(JsonKeys.Address.ADDRESS_3))
                    .setCity(jsonLocation.optString(JsonKeys.Address.CITY))
                    .setCountry(jsonLocation.optString(JsonKeys.Address.COUNTRY))
                    .setLocationAccuracy(jsonLocation.optString(JsonKeys.Address.LOCATION_ACCURACY))
                    .setName(jsonLocation.optString(JsonKeys.Address.NAME))
                    .setPostalCode(jsonLocation.optString(JsonKeys.Address.POSTAL_CODE))
                    .setState(jsonLocation.optString(JsonKeys.Address.STATE))
                    .setTimezone(jsonLocation.optString(JsonKeys.Address.TIMEZONE))
                    .setRelationship(jsonLocation.optString(JsonKeys.Address.NAME));

            // Coordinates sit in a nested object that reuses the location key inside the address.
            // Without that object, latitude and longitude stay unset, and a missing number inside
            // it reads as NaN.
            JSONObject coordinatesJson = jsonLocation.optJSONObject(JsonKeys.Address.LOCATION);
            if (coordinatesJson != null) {
                location.setLatitude(coordinatesJson.optDouble(JsonKeys.Address.LATITUDE));
                location.setLongitude(coordinatesJson.optDouble(JsonKeys.Address.LONGITUDE));
            }
        }
        return location;
    }

    /**
     * Returns a fresh list parsed from the participants array, or an empty mutable list when the
     * array is absent. Editing the list changes nothing until it is passed to setParticipants.
     */
    public List<RelatedEntity> getParticipants() {
        JSONArray participantsJson = getJSON().optJSONArray(JsonKeys.PARTICIPANTS);

        return (participantsJson == null) ? new ArrayList<RelatedEntity>() : RelatedEntity.buildList(participantsJson, getUri());
    }

    public Lead getLead() {
        // Each call builds a new Lead from the nested object, or returns null when there is none.
        JSONObject leadJson = getJSON().optJSONObject(JsonKeys.LEAD);
        return (leadJson == null) ? null : new Lead(leadJson);
    }

    public String getLogNote() {
        // Returns null when either the logNote object or its note text is missing.
        JSONObject logNote = getJSON().optJSONObject(JsonKeys.LOG_NOTE);
        if (logNote != null) {
            return logNote.optString(JsonKeys.NOTE, null);
        }
        return null;
    }

    public String getLoggedByUserName() {
        // A note written by logWithTextNote holds no user object, so this returns null for it.
        JSONObject logNote = getJSON().optJSONObject(JsonKeys.LOG_NOTE);
        if (logNote != null) {
            JSONObject user = logNote.optJSONObject(JsonKeys.USER);
            if (user != null) {
                return user.optString(JsonKeys.NAME, null);
            }
        }

        return null;
    }

    public boolean isLogged() {
        // Tests only for a logNote key and does not look at the status value.
        return getJSON().has(JsonKeys.LOG_NOTE);
    }

    /**
     * Sets the status to LOGGED and replaces any log note with one that holds only the text. The
     * same logNote instance goes into both the JSON and the change set, so later edits to it show
     * in both.
     */
    public void logWithTextNote(String note) {
        try {
            getJSON().put(JsonKeys.STATUS, NutshellContentContract.Activities.Status.LOGGED);
            getJSONChanges().put(JsonKeys.STATUS, NutshellContentContract.Activities.Status.LOGGED);

            JSONObject logNote = new JSONObject();
            logNote.put(JsonKeys.NOTE, note);
            getJSON().put(JsonKeys.LOG_NOTE, logNote);
            getJSONChanges().put(JsonKeys.LOG_NOTE, logNote);
            makeDirty();
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }
    /**
     * The change set gets only the type's id, under activityTypeId, while the local JSON keeps the
     * whole type object under activityType so getActivityType can rebuild it. A null type throws
     * NullPointerException at getRemoteId.
     */
    public void setActivityType(ActivityType activityType) {
        try {
            getJSONChanges().put(JsonKeys.ACTIVITY_TYPE_ID, activityType.getRemoteId());
            getJSON().put(JsonKeys.ACTIVITY_TYPE, activityType.getJSON());
            makeDirty();
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * startTime must not be null. The value is stored as text at second precision, so its
     * milliseconds are dropped.
     */
    public void setStartTime(Calendar startTime) {
        Date startDate = startTime.getTime();
        SimpleDateFormat apiDateFormat = new SimpleDateFormat(DATE_FORMAT_STRING);
        String startTimeString = apiDateFormat.format(startDate);
        try {
            getJSON().put(JsonKeys.START_TIME, startTimeString);
            getJSONChanges().put(JsonKeys.START_TIME, startTimeString);
            makeDirty();
        } catch (JSONException e) { e.printStackTrace(); }

        // if start time is later than end time, increase end time to be start time plus half an hour
        Calendar endTime = getEndTime();
        // Only an existing end time is adjusted. setEndTime then re-reads this start and finds it
        // 30 minutes earlier, so the two setters stop after one round. Example: with an end of
        // 10:00, a new start of 10:15 moves the end to 10:45. A start that is not after the end,
        // including an equal one, is left alone.
        if (endTime != null) {
            if (startTime.after(endTime)) {
                endTime = (Calendar) startTime.clone();
                endTime.add(Calendar.MINUTE, 30);
                setEndTime(endTime);
            }
        }
    }

    /**
     * endTime must not be null, and it is stored at second precision like the start.
     */
    public void setEndTime(Calendar endTime) {
        Date endDate = endTime.getTime();
        SimpleDateFormat apiDateFormat = new SimpleDateFormat(DATE_FORMAT_STRING);
        String endTimeString = apiDateFormat.format(endDate);
        try {
            getJSON().put(JsonKeys.END_TIME, endTimeString);
            getJSONChanges().put(JsonKeys.END_TIME, endTimeString);
            makeDirty();
        } catch (JSONException e) { e.printStackTrace(); }

        // if end time is earlier than start time, decrease start time to be end time minus half an hour
        Calendar startTime = getStartTime();
        // Example: with a start of 9:30, a new end of 9:00 moves the start to 8:30. The nested
        // setStartTime then sees that its end is already later, and it stops.
        if (startTime != null) {
            if (startTime.after(endTime)) {
                startTime = (Calendar) endTime.clone();
                startTime.add(Calendar.MINUTE, -30);
                setStartTime(startTime);
            }
        }
    }

    public void setIsAllDay(boolean isAllDay) {
        try {
            getJSON().put(JsonKeys.IS_ALL_DAY, isAllDay);
            getJSONChanges().put(JsonKeys.IS_ALL_DAY, isAllDay);
            makeDirty();
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * The address JSON is fetched separately for the full JSON and for the change set.
     */
    public void setLocation(RelatedAddress location) {
        try {
            // Fail if null location is passed in.  To remove the location, they must pass in an empty location.
            getJSON().put(JsonKeys.LOCATION, location.getAddressJson());
            getJSONChanges().put(JsonKeys.LOCATION, location.getAddressJson());
            makeDirty();
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * The old lead is removed and the model marked dirty before the new lead is read. A null lead
     * therefore leaves the lead cleared and the model dirty when the NullPointerException escapes.
     * The local JSON gets the full lead, while the change set gets only its entityType and id.
     */
    public void setLead(Lead lead) {
        try {
            getJSON().remove(JsonKeys.LEAD);
            getJSONChanges().remove(JsonKeys.LEAD);
            makeDirty();
            getJSON().put(JsonKeys.LEAD, lead.getJSON());
            JSONObject leadChanges = new JSONObject();
            leadChanges.put(JsonKeys.ENTITY_TYPE, lead.getEntityType());
            leadChanges.put(JsonKeys.ID, lead.getRemoteId());
            getJSONChanges().put(JsonKeys.LEAD, leadChanges);
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Wraps the participant's JSON in a RelatedEntity tied to this activity's URI, which is null
     * for an unsaved activity. It appends that entity to a fresh copy of the list and writes the
     * copy back. Nothing checks whether the participant is already present.
     */
    public void addParticipant(BaseModel participant) {
        RelatedEntity relatedParticipant = new RelatedEntity(participant.getJSON(), getUri()).setName(participant.getName());

        List<RelatedEntity> participants = getParticipants();
        participants.add(relatedParticipant);
        setParticipants(participants);
    }

    /**
     * Writes only when the new list differs from the stored one by List.equals, so an unchanged
     * list leaves the model clean. One JSONArray instance is shared by the JSON and the change
     * set.
     */
    public void setParticipants(List<RelatedEntity> participants) {
        List<RelatedEntity> originalParticipants = getParticipants();
        if(!originalParticipants.equals(participants)) {
            try {
                JSONArray participantsJson = RelatedEntity.buildJSONArray(participants);
                getJSON().put(JsonKeys.PARTICIPANTS, participantsJson);
                getJSONChanges().put(JsonKeys.PARTICIPANTS, participantsJson);
                makeDirty();
            } catch (JSONException je) { je.printStackTrace(); }
        }
    }

    /**
     * Removes the first participant whose entity type matches the URI's, ignoring case, and whose
     * id matches. The list is then written back through setParticipants.
     */
    public void removeParticipant(Uri contentUri) {
        String entityType = NutshellContentProvider.ContentUriUtilities.getEntityTypeForUri(contentUri);
        Integer entityId = NutshellContentProvider.ContentUriUtilities.getIdForUri(contentUri);
        List<RelatedEntity> participants = getParticipants();
        for(RelatedEntity participant : participants) {
            if(participant.getEntityType().equalsIgnoreCase(entityType) &&
                    participant.getId() == entityId) {
                participants.remove(participant);
                // Breaking right after the removal stops the for-each loop before it advances over
                // the changed list, which for a list such as ArrayList would throw
                // ConcurrentModificationException.
                break;
            }
        }
        setParticipants(participants);
    }

    public String getSingularName(){
        return SINGULAR_NAME;
    }

    /**
     * Keys used inside the activity JSON. Address holds the keys of the location object and of its
     * nested coordinates.
     */
    protected static class JsonKeys {

        public static final String LOG_NOTE = "logNote";
        public static final String NOTE = "note";
        public static final String USER = "user";
        public static final String NAME = "name";
        public static final String END_TIME = "endTime";
        public static final String START_TIME = "startTime";
        public static final String ACTIVITY_TYPE = "activityType";
        public static final String ACTIVITY_TYPE_ID = "activityTypeId";
        public static final String LOCATION = "location";
        public static final String PARTICIPANTS = "participants";
        public static final String IS_ALL_DAY = "isAllDay";
        public static final String LEAD = "lead";
        public static final String STATUS = "status";

        public static final String ID = "id";
        public static final String ENTITY_TYPE = "entityType";

        public static class Address {
            public static final String TIMEZONE = "timezone";
            public static final String NAME = "name";
            public static final String LOCATION_ACCURACY = "locationAccuracy";
            public static final String LOCATION = "location";
            public static final String COUNTRY = "country";
            public static final String STATE = "state";
            public static final String POSTAL_CODE = "postalCode";
            public static final String CITY = "city";
            public static final String ADDRESS_3 = "address_3";
            public static final String ADDRESS_2 = "address_2";
            public static final String ADDRESS_1 = "address_1";
            public static final String LONGITUDE = "longitude";
            public static final String LATITUDE = "latitude";
        }
    }

    /**
     * Computed once per instance and reused, so repeated calls return the same Calendar objects.
     */
    private Calendar mDefaultStartTime;
    private Calendar mDefaultEndTime;

    /**
     * Runs last in every constructor, after BaseModel has loaded the JSON, and fills only missing
     * times, so stored times survive. When both times are missing, the end default lies 15 minutes
     * after the start default, so neither setter moves the other. A stored start later than the
     * default end is pulled back by setEndTime.
     */
    private final void initActivity() {
        if(getStartTime() == null) {
            setStartTime(getDefaultStartTime());
        }

        if(getEndTime() == null) {
            setEndTime(getDefaultEndTime());
        }
    }

    private final Calendar getDefaultStartTime() {
        if(mDefaultStartTime == null) {
            Calendar defaultStartTime = Calendar.getInstance();
            // Round up or down to the nearest 15 minutes
            int minute = defaultStartTime.get(Calendar.MINUTE);
            int roundingDistance = minute % 15;
            // Example: minute 37 gives a distance of 7 and rounds down to 30, while minute 38
            // gives 8 and rounds up by 7 to 45. Minute 53 rounds up into the next hour through
            // Calendar.add. Seconds and milliseconds are kept.
            int roundingMinutes = (roundingDistance < 8) ? -roundingDistance : 15 - roundingDistance;

            defaultStartTime.add(Calendar.MINUTE, roundingMinutes);
            mDefaultStartTime = defaultStartTime;
        }
        return mDefaultStartTime;
    }

    /**
     * Adds 15 minutes to the default start, so a 10:30 start gives a 10:45 end.
     */
    private final Calendar getDefaultEndTime() {
        if(mDefaultEndTime == null) {
            Calendar defaultEndTime = getDefaultStartTime();
            defaultEndTime.setLenient(true);
            defaultEndTime.add(Calendar.MINUTE, 15);
            mDefaultEndTime = defaultEndTime;
        }
        return mDefaultEndTime;
    }

    /**
     * Lets Android rebuild an Activity from a Parcel. newArray returns a BaseModel array to match
     * the Creator's declared type.
     */
    public static final Parcelable.Creator<BaseModel> CREATOR
            = new Parcelable.Creator<BaseModel>() {
        public Activity createFromParcel(Parcel in) {
            return new Activity(in);
        }

        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }
    };

    /**
     * Restores the JSON, the change set and the flags through BaseModel, then lets initActivity
     * fill any missing times.
     */
    public Activity(Parcel in) {
        super(in);
        initActivity();
    }
}

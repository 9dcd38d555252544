/*
 * Wraps a note record whose data BaseModel keeps as JSON, and reads the author's name, the full
 * text, a shortened excerpt and a parsed date from it. A note can be built from a database cursor,
 * a JSON object or a Parcel, and it reports the notes content URI to the shared base. Every read
 * goes through getJSON() with the opt* accessors, so a missing key gives an empty string or null
 * rather than an exception.
 */
package com.prilaria.crm.models;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.prilaria.crm.content.NutshellContentContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Note extends BaseModel {
    private static final String SINGULAR_NAME = "Note";
    private static final int EXCERPT_LENGTH = 170;
    private static final String ELLIPSIS = "...";
    private static final String TAG = Note.class.getSimpleName();

    public Note(Cursor cursor) {
        super(cursor);
    }

    public Note(JSONObject json) {
        super(json);
    }

    @Override
    public String getSingularName() {
        return SINGULAR_NAME;
    }
    
    @Override 
    public Uri getContentUri() {
        return NutshellContentContract.Notes.CONTENT_URI;
    }

    private static class JsonKeys {
        public static final String USER = "user";
        public static final String NAME = "name";
        public static final String NOTE = "note";
        public static final String DATE = "date";
    }

    public String getAuthorName() {
        JSONObject user = getJSON().optJSONObject(JsonKeys.USER);
        // A missing "user" key, or one that holds something other than an object, gives an empty
        // name instead of null.
        return user == null ? "" : user.optString(JsonKeys.NAME);
    }

    public String getNote() {
        return getJSON().optString(JsonKeys.NOTE);
    }

    public String getNoteExcerpt() {
        String note = getJSON().optString(JsonKeys.NOTE);

        // Because the test is >=, a note of exactly 170 characters also gets the ellipsis. A
        // 200-character note becomes its first 170 characters plus "...", 173 in all, and a
        // shorter note comes back whole.
        if (note.length() >= EXCERPT_LENGTH) {
            note = note.substring(0, EXCERPT_LENGTH) + ELLIPSIS;
        }

        return note;
    }

    public Date getDate() {
        // The null fallback lets an absent date skip parsing and return null.
        String dateString = getJSON().optString(JsonKeys.DATE, null);
        Date date = null;

        if (dateString != null) {
            // The pattern expects a numeric zone offset such as -0500 right after the seconds.
            SimpleDateFormat parseDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

            try {
                date = parseDF.parse(dateString);
            } catch (ParseException e) {
                Log.w(TAG, "could not parse date " + dateString);
                e.printStackTrace();
            }
        }

        return date;
    }
    
    /**
     * Rebuilds notes from parcels through the Parcel constructor. Arrays are typed as BaseModel so
     * this creator fits the base's Parcelable type.
     */
    public static final Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {  
        @Override
        public BaseModel createFromParcel(Parcel source) {
            return new Note(source);
        }  
        
        @Override 
        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }
    };
    
    public Note(Parcel source) {
        super(source);
    }
}

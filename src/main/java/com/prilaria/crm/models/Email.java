/*
 * Email model kept as a JSON object held by BaseModel and built from a Cursor, a JSONObject or a
 * Parcel; it is read-only here. Sender and recipient lists come from the "from" and "to" arrays,
 * taking either each entry's display text or its raw address as EmailAddressType selects, with
 * display as the default. Subject and body are read directly, the excerpt prefers a stored value
 * and otherwise cuts the body, and the sent time is parsed from a string into a Date or null.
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
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Email extends BaseModel {

    private static final String TAG = Email.class.getSimpleName();
    private static final String SINGULAR_NAME = "Email";

    /**
     * Appended after a body cut to EXCERPT_LENGTH characters.
     */
    private static final String ELLIPSIS = "...";
    /**
     * Body length at which getBodyExcerpt starts cutting.
     */
    private static final int EXCERPT_LENGTH = 170;

    public Email(Cursor cursor) {
        super(cursor);
    }

    public Email(JSONObject json) {
        super(json);
    }

    public Email(Parcel parcel) {
        super(parcel);
    }

    /**
     * A parcel always becomes an Email; newArray allocates a BaseModel[] to match the declared
     * type.
     */
    public static final Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
        public BaseModel createFromParcel(final Parcel in) {
            return new Email(in);
        }

        public BaseModel[] newArray(final int size) {
            return new BaseModel[size];
        }
    };

    public String getSingularName() {
        return SINGULAR_NAME;
    }

    public Uri getContentUri() {
        return NutshellContentContract.Emails.CONTENT_URI;
    }


    public ArrayList<String> getFromEmailAddresses() {
        return getFromEmailAddresses(EmailAddressType.DISPLAY);
    }

    /**
     * Each object in "from" gives one string, in array order; non-object elements and objects
     * lacking the selected key are skipped. For example,
     * [{"display":"A","address":"a@x"},{"address":"b@x"}] gives ["A"] for DISPLAY and
     * ["a@x","b@x"] for ADDRESS; a missing array gives an empty list.
     */
    public ArrayList<String> getFromEmailAddresses(final EmailAddressType addrType) {
        ArrayList<String> fromAddresses = new ArrayList<String>();
        JSONArray fromAddressesJson = getJSON().optJSONArray(JsonKeys.FROM);

        if (fromAddressesJson != null) {
            for (int i = 0; i < fromAddressesJson.length(); i++) {
                JSONObject address = fromAddressesJson.optJSONObject(i);
                if (address != null) {

                    String addressSelectKey;
                    // Any value other than ADDRESS falls through to the "display" key.
                    switch (addrType) {
                        case ADDRESS: addressSelectKey = JsonKeys.ADDRESS; break;
                        case DISPLAY: default: addressSelectKey = JsonKeys.DISPLAY; break;
                    }

                    // The null fallback lets a missing key be skipped instead of adding an empty
                    // string.
                    String addressValue = address.optString(addressSelectKey, null);

                    if (addressValue != null) {
                        fromAddresses.add(addressValue);
                    }
                }
            }
        }

        return fromAddresses;
    }

    public ArrayList<String> getToEmailAddresses() {
        return getToEmailAddresses(EmailAddressType.DISPLAY);
    }

    /**
     * Same selection as for senders, applied to the "to" array.
     */
    public ArrayList<String> getToEmailAddresses(final EmailAddressType addrType) {
        ArrayList<String> toAddresses = new ArrayList<String>();
        JSONArray toAddressesJson = getJSON().optJSONArray(JsonKeys.TO);

        if (toAddressesJson != null) {
            for (int i = 0; i < toAddressesJson.length(); i++) {
                JSONObject address = toAddressesJson.optJSONObject(i);
                if (address != null) {

                    String addressSelectKey;
                    switch (addrType) {
                        case ADDRESS: addressSelectKey = JsonKeys.ADDRESS; break;
                        case DISPLAY: default: addressSelectKey = JsonKeys.DISPLAY; break;
                    }

                    String addressValue = address.optString(addressSelectKey, null);

                    if (addressValue != null) {
                        toAddresses.add(addressValue);
                    }
                }
            }
        }

        return toAddresses;
    }

    public String getSubject() {
        return getJSON().optString(JsonKeys.SUBJECT);
    }

    public String getBody() {
        return getJSON().optString(JsonKeys.BODY);
    }

    /**
     * Gets an excerpt of the body of this email for display purposes.  Will use the excerpt from the JSON if present in
     * the JSON, otherwise will fall back to its own best effort.
     * @return The excerpt from the JSON, or the body cut to its first 170 characters followed by an ellipsis
     */
    public String getBodyExcerpt() {
        String ret;

        // A bodyExcerpt key that is present wins even when empty; the body is used only when the
        // key is absent.
        if (getJSON().has(JsonKeys.BODY_EXCERPT)) {
            ret = getJSON().optString(JsonKeys.BODY_EXCERPT);
        } else {
            ret = getBody();

            // The check is >=, so a body of exactly 170 characters still becomes 173 characters
            // with the ellipsis, a 169-character body is returned whole, and a missing body gives
            // "".
            if (ret.length() >= EXCERPT_LENGTH) {
                ret = ret.substring(0, EXCERPT_LENGTH) + ELLIPSIS;
            }
        }

        return ret;
    }

    /**
     * Gets the time that this email was sent.
     * @return Date of when this email was sent.  Null if it was not properly parsed.
     */
    public Date getSentTime() {
        Date date = null;
        // The "sentTime" key is written inline rather than through JsonKeys.
        String sentTimeString = getJSON().optString("sentTime", null);

        if (sentTimeString != null) {
            // Z expects a numeric offset such as -0500. A new formatter is made on each call
            // because SimpleDateFormat is not thread-safe.
            SimpleDateFormat parseDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

            try {
                date = parseDF.parse(sentTimeString);
            } catch (ParseException e) {
                Log.w(TAG, "could not parse date " + sentTimeString);
                e.printStackTrace();
            }
        }

        return date;
    }




    private static class JsonKeys {
        public static final String FROM = "from";
        public static final String TO = "to";
        public static final String DISPLAY = "display";
        public static final String ADDRESS = "address";
        public static final String SUBJECT = "subject";
        public static final String BODY = "body";
        public static final String BODY_EXCERPT = "bodyExcerpt";
    }

    /**
     * Selects the display text or the raw address from each sender or recipient entry.
     */
    enum EmailAddressType {
        DISPLAY, ADDRESS
    }
}

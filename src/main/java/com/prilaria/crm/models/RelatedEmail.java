/*
 * Email address linked to a record, with its relationship label (email, office or home) as the key
 * it had in the server JSON. buildList turns a label-keyed JSON object of address strings into
 * RelatedEmail objects and skips "--primary". buildJSONObject writes a list back out, making
 * repeated labels unique. getActionIntent opens a send intent addressed to this email.
 */
package com.prilaria.crm.models;

import android.content.Context;
import android.content.Intent;

import com.prilaria.crm.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RelatedEmail extends RelatedString {
    private static final long serialVersionUID = -6232084972898007451L;

    /**
     * The order matters: index 0, "email", is the default relationship. getRelationshipChoices
     * returns this one shared list.
     */
    private static final ArrayList<String> sRelationshipChoices;
    static {
        sRelationshipChoices = new ArrayList<String>();
        sRelationshipChoices.add("email");
        sRelationshipChoices.add("office");
        sRelationshipChoices.add("home");
    }

    public static ArrayList<RelatedEmail> buildList(JSONObject jsonEmails) {
        ArrayList<RelatedEmail> emails = new ArrayList<RelatedEmail>();

        Iterator<?> i = jsonEmails.keys();
        while (i.hasNext()) {
            String key = (String) i.next();
            if (!key.equals(PRIMARY)) {
                // The null fallback skips keys that are missing. A non-string value is turned into
                // its text form.
                String email = jsonEmails.optString(key, null);
                if (email != null) emails.add(
                    (RelatedEmail) new RelatedEmail().setString(email).setRelationship(key));
            }
        }
        return emails;
    }

    public static JSONObject buildJSONObject(List<RelatedEmail> emails) {
        JSONObject jsonObj = new JSONObject();

        for (RelatedEmail re : emails) {
            try {
                String relationship = re.getRelationship();
                // Duplicate labels get a "--n" suffix so each address keeps its own entry.
                relationship = buildUniqueRelationshipLabel(relationship, jsonObj);
                jsonObj.put(relationship, re.getString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObj;
    }

    @Override
    public String getDescriptionString(Context c) {
        return c.getString(R.string.description_email);
    }

    @Override
    public String getActionString(Context c) {
        return c.getString(R.string.action_email);
    }

    @Override
    public Intent getActionIntent() {
        /* Set up the email intent */
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL,
            new String[] {
                getString()
            });

        return email;
    }

    @Override
    public int getImageResource() {
        return R.drawable.icon_email;
    }

    @Override
    public String getDefaultRelationship() {
        // Gives "email", the first entry in the choices list.
        return getRelationshipChoices().get(0);
    }

    public static ArrayList<String> getRelationshipChoices() {
        return sRelationshipChoices;
    }
}

package com.prilaria.crm.models;

import android.database.Cursor;
import android.net.Uri;

import com.prilaria.crm.content.NutshellContentContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Market extends BaseModel {

    private static final String SINGULAR_NAME = "Market";

    public Market(Cursor c) {
        super(c);
    }

    public Market(JSONObject json) {
        super(json);
    }

    /**
     * Convenience method for building an in-memory list of Markets from a cursor
     * @param c
     * @return the list of Markets
     */
    public static final List<Market> buildListOfMarkets(Cursor c) {
        List<Market> l = new ArrayList<Market>();
        Market m;
        // Same pattern as LeadOutcome.buildListOfLeadOutcomes: rows whose blob is not valid JSON
        // are skipped, and the cursor is left after the last row, not closed.
        int blobIdx = c.getColumnIndex("blob");
        c.moveToFirst();

        while (!c.isAfterLast()) {
            try {
                String jsonString = c.getString(blobIdx);
                JSONObject json = new JSONObject(jsonString);
                m = new Market(json);
                l.add(m);
            } catch (JSONException jex) {
                jex.printStackTrace();
            }
            c.moveToNext();
        }
        return l;
    }

    /**
     * Convenience method for getting a list of Market names
     * @param markets the list of Markets whose names to get
     * @return a List(String) representing the names of the Markets in the original list.
     */
    public static final List<String> getMarketNames(List<Market> markets) {
        // One name per market, in list order, so indexes line up with the markets passed in.
        List<String> names = new ArrayList<String>();

        for (Market m : markets) {
            names.add(m.getName());
        }

        return names;
    }

    @Override
    public Uri getContentUri() {
        return NutshellContentContract.Markets.CONTENT_URI;
    }

    @Override
    public String getSingularName() {
        return SINGULAR_NAME;
    }
}

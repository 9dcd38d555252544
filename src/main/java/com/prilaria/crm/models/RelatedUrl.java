/*
 * Holds a URL with a relationship label, read from and written to a JSON object that maps each
 * label to a URL string, and opened through a view intent.
 */
package com.prilaria.crm.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.prilaria.crm.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RelatedUrl extends RelatedString {
	private static final long serialVersionUID = -3794192624800054678L;
	
	/**
	 * Allowed labels; the first, "personal", is the default.
	 */
	private static final ArrayList<String> sRelationshipChoices;
	static {
		sRelationshipChoices = new ArrayList<String>();
		sRelationshipChoices.add("personal");
		sRelationshipChoices.add("work");
		sRelationshipChoices.add("twitter");
		sRelationshipChoices.add("blog");
	}

	/**
	 * Each key becomes the relationship and its value the URL string; a key whose value comes back
	 * null is skipped.
	 */
	public static ArrayList<RelatedUrl> buildList(JSONObject jsonUrls) {
		ArrayList<RelatedUrl> urls = new ArrayList<RelatedUrl>();
		for (Iterator<?> i = jsonUrls.keys(); i.hasNext();) {
			String key = (String) i.next();
			// Ignore the --primary key
			if (key.equals("--primary")) continue;
			String url = jsonUrls.optString(key, null);
			if (url != null) {
				urls.add((RelatedUrl)new RelatedUrl().setString(url).setRelationship(key));
			}
		}
		return urls;

	}

	public static JSONObject buildJSONObject(List<RelatedUrl> urls) {
		JSONObject jsonObj = new JSONObject();
		for (RelatedUrl ru : urls) {
			try {
				// putOpt writes nothing when the URL is null, so such entries are omitted; the key
				// comes from buildUniqueRelationshipLabel, as for phones.
				jsonObj.putOpt(RelatedData.buildUniqueRelationshipLabel(ru.getRelationship(), jsonObj), ru.getString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObj;
	}

	@Override
	public String getDescriptionString(Context c) {
		return c.getString(R.string.description_url);
	}

	@Override
	public int getImageResource() {
		return R.drawable.icon_link;
	}

	@Override
	public String getActionString(Context c) {
		return c.getString(R.string.action_url);
	}
	
	@Override
	public Intent getActionIntent() {
		// The stored string is parsed as it is, with no scheme added.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(getString()));
	}

	@Override
	protected String getDefaultRelationship() {
		return getRelationshipChoices().get(0);
	}
	
	public static ArrayList<String> getRelationshipChoices() {
		return sRelationshipChoices;
	}

}

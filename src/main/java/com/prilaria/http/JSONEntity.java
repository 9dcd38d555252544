/*
 * Serves a JSON object as an HTTP request body by keeping the live JSONObject next to a
 * StringEntity that holds its UTF-8 serialized text. Every mutator (put, putOpt, accumulate,
 * remove) changes the object and then rebuilds the StringEntity, so the bytes written, the content
 * length and toString agree after each call. Reads pass straight to the JSONObject, while content,
 * length, encoding, repeatability, streaming and writeTo pass to the StringEntity. All
 * constructors funnel into the JSONObject one, which serializes once up front.
 */
package com.prilaria.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONEntity extends AbstractHttpEntity
{
	private static final String CONTENT_TYPE = "application/json";

	/**
	 * Serialized snapshot of mJsonObject that changes only when a mutator here rebuilds it, so
	 * edits made elsewhere to the stored object, or to nested objects returned by getJSONObject or
	 * getJSONArray, reach the body only after the next put, putOpt, accumulate or successful
	 * remove.
	 */
	private StringEntity mStringEntity;
	private JSONObject mJsonObject;

	public JSONEntity() throws UnsupportedEncodingException
	{
		this(new JSONObject());
	}

	public JSONEntity(Map<?, ?> copyFrom) throws UnsupportedEncodingException
	{
		this(new JSONObject(copyFrom));

	}

	public JSONEntity(JSONTokener readFrom) throws UnsupportedEncodingException, JSONException
	{
		this(new JSONObject(readFrom));
	}

	/**
	 * Text that is not a valid JSON object throws JSONException before any entity is created.
	 */
	public JSONEntity(String json) throws UnsupportedEncodingException, JSONException
	{
		this(new JSONObject(json));
	}

	/**
	 * Copies only the listed names from copyFrom; names missing there are left out.
	 */
	public JSONEntity(JSONObject copyFrom, String[] names) throws UnsupportedEncodingException, JSONException
	{
		this(new JSONObject(copyFrom, names));
	}

	/**
	 * Keeps the caller's object itself rather than a copy, so later changes the caller makes to it
	 * alter toString and the getters but not the already serialized body.
	 */
	public JSONEntity(JSONObject copyFrom) throws UnsupportedEncodingException
	{
		mJsonObject = copyFrom;
		mStringEntity = new StringEntity(copyFrom.toString(), HTTP.UTF_8);
	}

	@Override
	public Header getContentType()
	{
		// Built fresh on each call with no charset parameter, although the body bytes are UTF-8.
		return new BasicHeader(HTTP.CONTENT_TYPE, "application/json");
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException
	{
		return mStringEntity.getContent();
	}

	@Override
	public long getContentLength()
	{
		// Counts UTF-8 bytes, not characters: {"a":"é"} is 9 characters but 10 bytes, since é
		// takes two.
		return mStringEntity.getContentLength();
	}

	@Override
	public Header getContentEncoding()
	{
		return mStringEntity.getContentEncoding();
	}

	@Override
	public boolean isRepeatable()
	{
		return mStringEntity.isRepeatable();
	}

	@Override
	public boolean isStreaming()
	{
		return mStringEntity.isStreaming();
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException
	{
		mStringEntity.writeTo(outstream);
	}

	/**
	 * Adding under an existing key turns the value into an array, so accumulate("a", 1) then
	 * accumulate("a", 2) gives {"a":[1,2]}; the body is rebuilt afterwards.
	 */
	public JSONEntity accumulate(String name, Object value) throws JSONException, UnsupportedEncodingException
	{
		mJsonObject = mJsonObject.accumulate(name, value);
		mStringEntity = new StringEntity(mJsonObject.toString(), HTTP.UTF_8);
		return this;
	}

	public Object get(String name) throws JSONException
	{
		return mJsonObject.get(name);
	}

	public boolean getBoolean(String name) throws JSONException
	{
		return mJsonObject.getBoolean(name);
	}

	public double getDouble(String name) throws JSONException
	{
		return mJsonObject.getDouble(name);
	}

	public int getInt(String name) throws JSONException
	{
		return mJsonObject.getInt(name);
	}

	public JSONArray getJSONArray(String name) throws JSONException
	{
		return mJsonObject.getJSONArray(name);
	}

	public JSONObject getJSONObject(String name) throws JSONException
	{
		return mJsonObject.getJSONObject(name);
	}

	public long getLong(String name) throws JSONException
	{
		return mJsonObject.getLong(name);
	}

	public String getString(String name) throws JSONException
	{
		return mJsonObject.getString(name);
	}

	public boolean has(String name)
	{
		return mJsonObject.has(name);
	}

	public boolean isNull(String name)
	{
		return mJsonObject.isNull(name);
	}

	public Iterator<?> keys()
	{
		return mJsonObject.keys();
	}

	public int length()
	{
		return mJsonObject.length();
	}

	public JSONArray names()
	{
		return mJsonObject.names();
	}

	public static String numberToString(Number number) throws JSONException
	{
		return JSONObject.numberToString(number);
	}

	public Object opt(String name)
	{
		return mJsonObject.opt(name);
	}

	public boolean optBoolean(String name)
	{
		return mJsonObject.optBoolean(name);
	}

	public boolean optBoolean(String name, boolean fallback)
	{
		return mJsonObject.optBoolean(name, fallback);
	}

	public double optDouble(String name)
	{
		return mJsonObject.optDouble(name);
	}

	public double optDouble(String name, double fallback)
	{
		return mJsonObject.optDouble(name, fallback);
	}

	public int optInt(String name)
	{
		return mJsonObject.optInt(name);
	}

	public int optInt(String name, int fallback)
	{
		return mJsonObject.optInt(name, fallback);
	}

	public JSONArray optJSONArray(String name)
	{
		return mJsonObject.optJSONArray(name);
	}

	public JSONObject optJSONObject(String name)
	{
		return mJsonObject.optJSONObject(name);
	}

	public long optLong(String name)
	{
		return mJsonObject.optLong(name);
	}

	public long optLong(String name, long fallback)
	{
		return mJsonObject.optLong(name, fallback);
	}

	public String optString(String name)
	{
		return mJsonObject.optString(name);
	}

	public String optString(String name, String fallback)
	{
		return mJsonObject.optString(name, fallback);
	}

	public JSONEntity put(String name, int value) throws JSONException, UnsupportedEncodingException
	{
		mJsonObject = mJsonObject.put(name, value);
		mStringEntity = new StringEntity(mJsonObject.toString(), HTTP.UTF_8);
		return this;
	}

	public JSONEntity put(String name, long value) throws JSONException, UnsupportedEncodingException
	{
		mJsonObject = mJsonObject.put(name, value);
		mStringEntity = new StringEntity(mJsonObject.toString(), HTTP.UTF_8);
		return this;
	}

	public JSONEntity put(String name, Object value) throws JSONException, UnsupportedEncodingException
	{
		mJsonObject = mJsonObject.put(name, value);
		mStringEntity = new StringEntity(mJsonObject.toString(), HTTP.UTF_8);
		return this;
	}

	public JSONEntity put(String name, boolean value) throws JSONException, UnsupportedEncodingException
	{
		mJsonObject = mJsonObject.put(name, value);
		mStringEntity = new StringEntity(mJsonObject.toString(), HTTP.UTF_8);
		return this;
	}

	public JSONEntity put(String name, double value) throws JSONException, UnsupportedEncodingException
	{
		mJsonObject = mJsonObject.put(name, value);
		mStringEntity = new StringEntity(mJsonObject.toString(), HTTP.UTF_8);
		return this;
	}

	/**
	 * org.json skips the put when the name or value is null, yet the body is still reserialized,
	 * which leaves it unchanged.
	 */
	public JSONEntity putOpt(String name, Object value) throws JSONException, UnsupportedEncodingException
	{
		mJsonObject = mJsonObject.putOpt(name, value);
		mStringEntity = new StringEntity(mJsonObject.toString(), HTTP.UTF_8);
		return this;
	}

	public static String quote(String data)
	{
		return JSONObject.quote(data);
	}

	public Object remove(String name) throws UnsupportedEncodingException {
		Object removedObject = mJsonObject.remove(name);
		// A null return means the key was absent, so nothing changed and the existing body is
		// kept.
		if (removedObject != null) {
			mStringEntity = new StringEntity(mJsonObject.toString(), HTTP.UTF_8);
		}
		return removedObject;
	}

	public JSONArray toJSONArray(JSONArray names) throws JSONException
	{
		return mJsonObject.toJSONArray(names);
	}

	@Override
	public String toString()
	{
		// Serializes the current object rather than returning the stored body, so it matches
		// writeTo only while the object has not been changed outside the mutators.
		return mJsonObject.toString();
	}

	public String toString(int indentSpaces) throws JSONException
	{
		return mJsonObject.toString(indentSpaces);
	}
}

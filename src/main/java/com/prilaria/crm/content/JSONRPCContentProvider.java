/*
 * Abstract base for a content provider whose data comes from JSON-RPC calls to the service URI
 * that APIClient supplies. A request runs either in the background, as a JSONRPCRequestTask on its
 * own thread, or on the caller's thread, where the HTTP response goes to a JSONRPCResponseHandler
 * bound to this provider, a response Uri and the context. Subclasses supply the local database,
 * the local insert and update methods, the standard provider operations, updateWithJSONResponse,
 * and onErrorResult, which the blocking path calls for an unsuccessful handled response.
 */
package com.prilaria.crm.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.prilaria.crm.api.APIClient;
import com.prilaria.http.jsonrpc.JSONRPCException;
import com.prilaria.http.jsonrpc.JSONRPCRequest;
import com.prilaria.http.jsonrpc.JSONRPCRequestTask;
import com.prilaria.http.jsonrpc.JSONRPCResponseHandler;

import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public abstract class JSONRPCContentProvider extends ContentProvider {
	private static final String TAG = JSONRPCContentProvider.class.getSimpleName();
	
	/**
	 * Does no setup and returns true, so the provider always reports a successful load.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}	
	
	/**
	 * Each request gets a fresh handler tied to the Uri whose results it produces, so concurrent
	 * requests for different Uris do not share handler state.
	 */
	private JSONRPCResponseHandler newResponseHandler(Uri uri) {
		return new JSONRPCResponseHandler(this, uri, this.getContext());
	}

	private JSONRPCRequestTask getJSONRPCRequestTask(String method, Object params) {
		return null;
	}
	
	/**
	 * Builds the background task with the default service URI, a handler for responseUri, and this
	 * provider itself as the last argument.
	 */
	private JSONRPCRequestTask createJSONRPCRequestTask(String method, Object params, Uri responseUri) {
		return new JSONRPCRequestTask(
				getDefaultServiceURI(), 
				method, 
				params, 
				newResponseHandler(responseUri), 
				this);
	}

	private static String getDefaultServiceURI() {
		return APIClient.getDefaultServiceURI();
	}

	// runs the request on a background thread; the response handler writes results for responseUri
	protected void asyncAPIQueryRequest(String method, Object params, Uri responseUri) {
		// Each call starts a new, unpooled thread and returns at once, without telling the caller
		// when the request finishes.
		JSONRPCRequestTask task = createJSONRPCRequestTask(method, params, responseUri);
		Thread t = new Thread(task);
		Log.d(TAG, "starting request thread for " + responseUri.toString());		
		t.start();
	}
	
	/**
	 * Blocks the calling thread for the whole HTTP round trip. A JSONRPCException is not rethrown:
	 * it becomes an error result built from the exception text, and onErrorResult is not called in
	 * that case.
	 */
	protected JSONRPCResponseHandler.Result syncAPIQueryRequest(String method, Object params, Uri responseUri) {
		JSONRPCRequest request = new JSONRPCRequest(getDefaultServiceURI(), method, params);
		JSONRPCResponseHandler.Result result = null;
		
		try {
			HttpResponse response = request.execute();
			result = new JSONRPCResponseHandler(this, responseUri, getContext())
					.handleResponse(response);
			
			// onErrorResult runs only when a response arrived and was handled but did not succeed.
			if (!result.isSuccessful()) {
				onErrorResult(result);
			}
		} catch (JSONRPCException e) {
			e.printStackTrace();
			result = JSONRPCResponseHandler.generateErrorResult(e.toString());
		}
		
		return result;
	}	
	
	public abstract void onErrorResult(JSONRPCResponseHandler.Result result);	
	public abstract SQLiteDatabase getDatabase();
	@Override
	public abstract Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder);
	public abstract int localUpdate(Uri uri, ContentValues values);	
	
	/*
	 * localInsert() - inserts a single item into the local database.
	 * the returned uri is for the newly inserted item (so it may include an id)
	 */
	public abstract Uri localInsert(Uri uri, ContentValues values);
	
	@Override
	public abstract int delete(Uri uri, String selection, String[] selectionArgs);
	@Override
	public abstract String getType(Uri uri);
	public abstract List<Uri> updateWithJSONResponse(JSONObject content, Uri inputUri);
	@Override
	public abstract int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs);
	@Override
	public abstract Uri insert(Uri uri, ContentValues values);
}

package com.prilaria.http.jsonrpc;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.prilaria.crm.content.JSONRPCContentProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response handler that processes basic JSON-RPC response formats and
 * delegates to the {@link JSONRPCContentProvider JSONRPCContentProvider} that performed the original request
 *
 */
public class JSONRPCResponseHandler implements ResponseHandler<JSONRPCResponseHandler.Result>
{
	private static final String TAG = JSONRPCResponseHandler.class.getSimpleName();

	private static final String RESPONSE_KEY_ERROR = "error";

	public static final String HANDLED_RESPONSE_KEY_ERROR = "error";

	protected Context mContext;
	protected Uri mContentUri;
	protected JSONRPCContentProvider mContentProvider;
	protected String mRequestTag;

	/**
	 * Generic constructor to handle the request. Requires the context, a Uri that identifies the data that the request updates,
	 * and the {@link com.prilaria.crm.content.JSONRPCContentProvider} that performed the HTTP request.
	 *
	 * @param contentProvider	Instance of JSONRPCContentProvider that performed the HTTP request
	 * @param contentUri		Uri pointing to the data that the request updates
	 * @param context			Context to which the response is returned
	 */
	public JSONRPCResponseHandler(JSONRPCContentProvider contentProvider, Uri contentUri, Context context)
	{
		mContext = context;
		mContentUri = contentUri;
		mContentProvider = contentProvider;
	}

	/**
	 * Handles the HTTP response, incl. the JSON-RPC body.
	 * The method will check the error object, and otherwise let the content provider apply the response.
	 */
	@Override
	public Result handleResponse(HttpResponse response)
	{
		Result result = null;

		// Only parse, I/O and JSON failures become error results. A response without an entity
		// makes EntityUtils throw IllegalArgumentException, which propagates to the caller.
		try {
			// get response and convert to JSON
			String responseBodyAsString = EntityUtils.toString(response.getEntity());
			// The body must be a JSON object. An array or non-JSON text ends up as an error
			// result.
			JSONObject responseBodyAsJson = new JSONObject(responseBodyAsString);

			Log.d(TAG, responseBodyAsJson.toString());

			if (isErrorResponse(responseBodyAsJson)) {

				JSONObject error = responseBodyAsJson.optJSONObject(RESPONSE_KEY_ERROR);
				// An error that is not an object, such as a bare string, becomes the message.
				if (error == null) {
					error = new JSONObject().put("message", responseBodyAsJson.get(RESPONSE_KEY_ERROR).toString());
				}
				Log.w(TAG, "JSON-RPC error: "+error.toString());

				// the request's content URI is reported as the affected entity
				List<Uri> contentUriList = new ArrayList<Uri>();
				// On an error, the request's URI is the only affected entity, so
				// getNumberOfRowsAffected reports 1.
				contentUriList.add(mContentUri);

				// This is the JSON-RPC error code, -1 if absent, not the HTTP status.
				result = new Result(false, error.optString("message"),
						error.optInt("code", -1), contentUriList);

			} else {
				List<Uri> affectedEntityUris = mContentProvider.updateWithJSONResponse(responseBodyAsJson, mContentUri);
				// On success the provider decides which URIs were affected, and the HTTP status
				// code is kept.
				result = new Result(true, null, response.getStatusLine().getStatusCode(), affectedEntityUris);
			}


		} catch (ParseException e) {
			e.printStackTrace();
			// The exception text becomes the message, with status -1 and no URIs, so the rows
			// affected count is 0.
			result = generateErrorResult(e.toString());

		} catch (IOException e) {
			e.printStackTrace();
			result = generateErrorResult(e.toString());

		} catch (JSONException e) {
			e.printStackTrace();
			result = generateErrorResult(e.toString());
		}

		return result;
	}

	/**
	 * Verify whether the response is an error response.
	 *
	 * @return	True when the response contains an 'error' element, and if that element is not the value null.
	 */
	private static boolean isErrorResponse(JSONObject responseBody)
	{
		// "error": null counts as success, so a body carrying both result and a null error goes to
		// the provider.
		return (responseBody.has(RESPONSE_KEY_ERROR) && !responseBody.isNull(RESPONSE_KEY_ERROR));
	}

	/**
	 * Generate a default error result containing only the message
	 *
	 * @param message	Error message
	 *
	 * @return	Generated JSONRPCResponseHandler.Result error response
	 */
	public static Result generateErrorResult(String message)
	{
		// -1 marks that no status code is available.
		return new Result(false, message, -1, null);
	}

	/**
	 * This is what is returned by the response handler
	 */
	public static class Result
	{
		private final boolean mSuccessful;
		private final String mMessage;
		private final List<Uri> mAffectedEntityUris;
		private final int mStatusCode;

		/**
		 * Default constructor
		 *
		 * @param successful			Whether the response is successful or not
		 * @param message				Detailed message
		 * @param statusCode			Server's status code
		 * @param affectedEntityUris	URI's affected by the request
		 */
		protected Result(boolean successful, String message, int statusCode, List<Uri> affectedEntityUris)
		{
			mSuccessful = successful;
			mMessage = message;
			// A null list is allowed. getNumberOfRowsAffected then reports 0.
			mAffectedEntityUris = affectedEntityUris;
			mStatusCode = statusCode;
		}

		/**
		 * Whether the request is a success
		 *
		 * @return True if handled successfully
		 */
		public boolean isSuccessful() { return mSuccessful; }

		/**
		 * Get the detailed message
		 *
		 * @return Error message
		 */
		public String getMessage() { return mMessage; }

		/**
		 * Get the affected entity URIs
		 *
		 * @return	List of Uris
		 */
		public List<Uri> getAffectedEntityUris() { return mAffectedEntityUris; }

		/**
		 * Get the number of rows affected by the request
		 *
		 * @return Number of affected rows
		 */
		public int getNumberOfRowsAffected() { return mAffectedEntityUris == null ? 0 : mAffectedEntityUris.size(); }

		/**
		 * Get the HTTP status code
		 *
		 * @return HTTP status code
		 */
		public int getStatusCode() { return mStatusCode; }
	}
}

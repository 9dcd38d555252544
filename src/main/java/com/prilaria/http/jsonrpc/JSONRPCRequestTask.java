package com.prilaria.http.jsonrpc;

import android.util.Log;

import com.prilaria.crm.content.JSONRPCContentProvider;

import org.apache.http.HttpResponse;

/**
 * Task to asynchronously execute a {@link JSONRPCRequest} and process its response.
 *
 * Unsuccessful results are passed on to the content provider.
 *
 */
public class JSONRPCRequestTask implements Runnable
{
	private static final String TAG = JSONRPCRequestTask.class.getSimpleName();

	private final JSONRPCRequest mJSONRPCRequest;
	private final JSONRPCResponseHandler mResponseHandler;
	private final JSONRPCContentProvider mContentProvider;

	/**
	 * Initializes the request and assigns the request's parameters and response handler
	 *
	 * @param serviceURI		Service's URI
	 * @param method			Method's name
	 * @param params			Method's parameters
	 * @param handler			Response handler
	 * @param contentProvider	Content provider notified of unsuccessful results
	 */
	public JSONRPCRequestTask(
		String serviceURI,
		String method,
		Object params,
		JSONRPCResponseHandler handler,
		JSONRPCContentProvider contentProvider)
	{
		mJSONRPCRequest = new JSONRPCRequest(serviceURI, method, params);
		mResponseHandler = handler;
		mContentProvider = contentProvider;
	}

	/**
	 * Executes the request and hands an unsuccessful result to the content provider
	 */
	@Override
	public void run()
	{
		// A successful result needs no further step here, since the handler has already let the
		// content provider apply it.
		try {
			HttpResponse response = mJSONRPCRequest.execute();
			JSONRPCResponseHandler.Result result = mResponseHandler.handleResponse(response);

			// JSON-RPC and parse failures reach onErrorResult here, transport failures below.
			if (!result.isSuccessful()) {
				mContentProvider.onErrorResult(result);
				return;
			}

		} catch (JSONRPCException e) {
			// Runtime exceptions are not caught and end the run.
			Log.w(TAG, "Asynchronous JSON-RPC request failed");
			e.printStackTrace();
			mContentProvider.onErrorResult(JSONRPCResponseHandler.generateErrorResult(e.toString()));
		}
	}
}

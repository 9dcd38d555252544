package com.prilaria.http.jsonrpc;

import com.prilaria.crm.api.APIClient;
import com.prilaria.http.JSONEntity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executes a JSON-RPC request.
 *
 * Application code should use a {@link JSONRPCRequestTask}, which sends a request in a background thread,
 * and processes the response accordingly.
 *
 */
public class JSONRPCRequest
{
	private static final String TAG = JSONRPCRequest.class.getSimpleName();

	private static final String CONTENT_TYPE = "Content-Type";

	private static final String REQUEST_KEY_ID = "id";
	private static final String REQUEST_KEY_METHOD = "method";
	private static final String REQUEST_KEY_PARAMS = "params";

	private final String mId;
	private final String mServiceURI;
	private final String mMethod;
	private final Object mParams;

	/**
	 * Initializes the request and generates a random UUID for it.
	 */
	public JSONRPCRequest(String serviceUri, String method, Object params)
	{
		// A random id is generated per instance, so executing the same instance again reuses its
		// id.
		mId = generateUUID();
		mServiceURI = serviceUri;
		mMethod = method;
		mParams = params;
	}

	/**
	 * Execute the request and get the HTTP response
	 *
	 * @return Result of the request
	 */
	public HttpResponse execute() throws JSONRPCException
	{
		try {
			JSONEntity requestEntity = generateJSONRPCBody(getId(), getMethod(), getParams());
			HttpEntityEnclosingRequest request = new HttpPost(getServiceURI());
			request.setEntity(requestEntity);
			// Default headers are set afterwards and replace headers of the same name, including
			// Content-Type.
			request.setHeader(CONTENT_TYPE, requestEntity.getContentType().getValue());

			HashMap<String, String> defaultHeaders = getDefaultHeaders();
			for(String header : defaultHeaders.keySet()) {
				request.setHeader(header, defaultHeaders.get(header));
			}

			AbstractHttpClient httpclient = getHttpClient();
			// The response is returned with its entity unread. The caller must consume it.
			return httpclient.execute((HttpUriRequest) request);

		} catch (ClientProtocolException e) {
			// This must stay before the IOException catch because ClientProtocolException is a
			// subclass of it.
			throw new JSONRPCException("Client protocol error", e);
		} catch (IOException e) {
			throw new JSONRPCException("IO error", e);
		}
	}

	/**
	 * Get the request's service URI
	 *
	 * @return Service URI
	 */
	public String getServiceURI()
	{
		return mServiceURI;
	}

	/**
	 * Get request's id
	 *
	 * @return Request's unique ID
	 */
	public String getId()
	{
		return mId;
	}

	/**
	 * Get request's method
	 *
	 * @return Request's method
	 */
	public String getMethod()
	{
		return mMethod;
	}

	/**
	 * Get request's parameters
	 *
	 * @return Request's parameters
	 */
	public Object getParams()
	{
		return mParams;
	}

	/**
	 * Generate a random UUID
	 *
	 * @return UUID as a string
	 */
	private String generateUUID()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Helper method to generate the entity to be sent for a new request
	 *
	 * @param id	ID of the request
	 * @param method	Method of the request
	 * @param params	Parameters for the request
	 *
	 * @return Built request
	 */
	private static JSONEntity generateJSONRPCBody(String id, String method, Object params) throws JSONRPCException
	{
		// maps become objects, collections become arrays, anything else that isn't JSON yet is wrapped in an array
		Object o = params instanceof Map ? new JSONObject((Map) params) :
				   params instanceof Collection ? new JSONArray((Collection) params) :
				   params instanceof JSONObject ? params :
				   params instanceof JSONArray ? params :
				   new JSONArray().put(params);

		// For method "m" and params 5, the body is {"id":"<uuid>","method":"m","params":[5]}.
		// JSONObject does not fix the key order.
		JSONObject jsonRPCRequest = new JSONObject();
		try {
			jsonRPCRequest
				.put(REQUEST_KEY_ID, id)
				.put(REQUEST_KEY_METHOD, method)
				.put(REQUEST_KEY_PARAMS, o);

			return new JSONEntity(jsonRPCRequest);

		} catch (JSONException e) {
			throw new JSONRPCException("Invalid JSON request", e);
		} catch (UnsupportedEncodingException e) {
			// This is raised only by encoding the body as UTF-8.
			throw new JSONRPCException("Unsupported JSON encoding", e);
		}
	}

	/**
	 * Get the default headers that are to be set on every outgoing request
	 *
	 * @return	Map by headers' name
	 */
	private static HashMap<String, String> getDefaultHeaders()
	{
		return APIClient.getDefaultHeaders();
	}

	/**
	 * Helper method to get the HttpClient to execute this request
	 *
	 * @return Configured HttpClient
	 */
	private static AbstractHttpClient getHttpClient()
	{
		return APIClient.getHttpClient();
	}
}

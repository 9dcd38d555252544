package com.prilaria.crm.api;

import android.content.SharedPreferences;

import com.prilaria.crm.authentication.Authenticator;
import com.prilaria.http.JSONEntity;
import com.prilaria.http.jsonrpc.JSONRPCException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static state is shared by the whole process: one HTTP client, the default headers and the
 * default service URI. Instances hold only their own service URI. setupAPIClient must run first,
 * since sHttpClient and sSharedPreferences start out null.
 */
public class APIClient {

	public static final String HTTP_SCHEME = "http";
	public static final String HTTPS_SCHEME = "https";

	private static final int DEFAULT_SOCKET_TIMEOUT = 30000;
	private static final int DEFAULT_MAX_CONNECTIONS = 4;
	private static final String DEFAULT_HTTP_USER_AGENT = "Nutshell/Android";
	private static final String SERVICE_URI_PREFS_KEY = "com.prilaria.crm.api.SERVICE_URI";

	private static AbstractHttpClient sHttpClient;
	/**
	 * These are applied to every request after Content-Type, so an entry named Content-Type
	 * replaces the payload's own. The map is a plain HashMap with no synchronization.
	 */
	private static HashMap<String, String> sDefaultHeaders = new HashMap<String, String>();
	private static SharedPreferences sSharedPreferences;
	private static String sServiceURI;

	/**
	 * Set up a shared HttpClient for use by all APIClient objects.
	 * 
	 * @param preferences
	 * 		SharedPreferences used to persist the value of the default service
	 * 		URI.
	 * @param appVersionName
	 * 		The value of the versionName attribute of the manifest element in
	 * 		AndroidManifest.xml, used in the User-Agent header.
	 * @param osVersion
	 * 		The OS version string, used in the User-Agent header.
	 * @param device
	 * 		The device name string, used in the User-Agent header.
	 * @param sdkVersion
	 * 		The same value as android.os.Build.VERSION.SDK_INT, used in the
	 * 		User-Agent header.
	 */
	public static void setupAPIClient (SharedPreferences preferences,
			String appVersionName, String osVersion, String device,
			int sdkVersion) {
		// Save a reference to the shared preferences object for later.
		sSharedPreferences = preferences;
		// Set up the HTTP client.
		setupHttpClient(appVersionName, osVersion, device, sdkVersion);
	}

	private static void setupHttpClient(String appVersionName, String osVersion, String mobileDevice, int sdkVersion) {
		// The same 30000 ms limit covers waiting for a pooled connection and each socket read.
		int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
		// One value caps connections both per route and in total, so at most 4 requests run at
		// once. A fifth waits up to the timeout for a free connection.
		int maxConnections = DEFAULT_MAX_CONNECTIONS;
		// Create an HTTP params object, so we can set timeouts.
		BasicHttpParams params = new BasicHttpParams();
		// Set timeout to get a connection to socketTimeout milliseconds.
		ConnManagerParams.setTimeout(params, socketTimeout);
		// Set the maximum simultaneous connections for each HTTP route.
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(maxConnections));
		// Set the maximum total simultaneous connections.
		ConnManagerParams.setMaxTotalConnections(params, maxConnections);
		// Set the socket read timeout.
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		// Set connection params for TCP.
		HttpConnectionParams.setTcpNoDelay(params, true);
		// Set the HTTP protocol version to HTTP 1.1.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// Set up the user agent.
		UserAgent ua = new UserAgent(appVersionName, osVersion, mobileDevice, sdkVersion);
		// Example: versionName "2.1", OS "4.0.4", device "Maker dev", SDK 15 give "Nutshell/2.1
		// (Android; Android OS 4.0.4; Maker dev) AndroidSDK/15".
		HttpProtocolParams.setUserAgent(params, ua.toString());
		// Register schemes, HTTP and HTTPS.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme(HTTP_SCHEME, PlainSocketFactory.getSocketFactory(), 80));
		// Ports 80 and 443 apply when a URI names no port.
		schemeRegistry.register(new Scheme(HTTPS_SCHEME, SSLSocketFactory.getSocketFactory(), 443));
		// Set up the client connection manager.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		// Set up the HTTP client with the properties set above.
		sHttpClient = new DefaultHttpClient(cm, params);
	}
	
	
	/**
	 * Replaces any earlier value for the same name, and takes effect for every request built
	 * afterwards.
	 */
	public static void setDefaultHeader (String name, String value) {
		sDefaultHeaders.put(name, value);
	}
	
	/**
	 * Returns the live map, not a copy, so changes to it reach later requests.
	 */
	public static HashMap<String,String> getDefaultHeaders () {
		return sDefaultHeaders;
	}
	
	
	public static AbstractHttpClient getHttpClient () {
		return sHttpClient;
	}
	
	// ========================================================================
	
	public static void setupAuthenticationHeaders(Authenticator auth) {
		// Same header pair that NutshellApplication sets at start-up from the stored token.
		APIClient.setDefaultHeader("Authorization", "token " + auth.getAuthToken());
		APIClient.setDefaultHeader("X-username", auth.getLoggedInUsername());
	}

	// ========================================================================
	
	private String mServiceURI;
	
	// ========================================================================
	
	/**
	 * Execute a JSON-RPC request. If only one param is specified, and that param
	 * is a Map, it is turned into an object, otherwise it is turned into an array.
	 * @return A parsed {@link JSONObject}, converted from a {@link JSONEntity}.
	 */
	public JSONObject request(String method, Object... params) throws JSONRPCException {
		// If the param is a single Map, create an Object.
		Object jsonParams;
		// request("m", map) sends params as an object. request("m", "a", "b") sends ["a","b"], and
		// request("m") sends []. A single argument that is not a Map becomes a one-element array.
		if (params.length == 1 && params[0] instanceof Map<?,?>) {
			jsonParams = new JSONObject((Map) params[0]);
		} else {
			jsonParams = new JSONArray();
			for (int i = 0; i < params.length; i++) {
				((JSONArray)jsonParams).put(params[i]);
			}
		}
		
		// Put together the JSONObject to be turned into JSONEntity.
		JSONObject jsonObjectPayload = new JSONObject();
		try {
			// Each call gets a fresh random UUID as its JSON-RPC id. The id in the response is not
			// checked.
			jsonObjectPayload.put("id", UUID.randomUUID().toString())
							 .put("method", method)
							 .put("params", jsonParams);
		} catch (JSONException e) {
			throw new JSONRPCException("Invalid JSON request", e);
		}
		
		String serviceURI = getServiceURI();
		
		return requestJSON(serviceURI, jsonObjectPayload);
	}
	
	private JSONObject requestJSON(String serviceURI, JSONObject jsonObjectPayload) throws JSONRPCException {
		JSONObject json = null;
		try {
			JSONEntity payload = new JSONEntity(jsonObjectPayload);
			HttpEntityEnclosingRequest request = new HttpPost(mServiceURI);
			request.setEntity(payload);
			request.setHeader("Content-Type", payload.getContentType().getValue());
			
			Set<String> keys = sDefaultHeaders.keySet();
			for (String key : keys) {
				request.setHeader(key, sDefaultHeaders.get(key));
			}
			
			// Shares the pooled client; the thread-safe connection manager allows calls from
			// several background threads.
			HttpResponse response = sHttpClient.execute((HttpUriRequest) request);
			
			// The whole body is read as text. A body that is not a JSON object surfaces as
			// "Invalid JSON response".
			JSONObject jsonResponse = new JSONObject(EntityUtils.toString(response.getEntity()));
			
			// Check if this is an API error JSON object and if so, throw it.
			if (jsonResponse.has("error") && !jsonResponse.isNull("error")) {
				Object jsonError = jsonResponse.get("error");
				throw new JSONRPCException(jsonError);
			}
			
			// If it makes it here, it's all good!
			json = jsonResponse;
		} catch (UnsupportedEncodingException uee) {
			// Every failure reaches the caller as JSONRPCException, with the original exception as
			// its cause.
			throw new JSONRPCException("Unsupported JSON encoding", uee);
		} catch (ClientProtocolException cpe) {
			throw new JSONRPCException("Client protocol error", cpe);
		} catch (IOException ioe) {
			throw new JSONRPCException("IO error", ioe);
		} catch (JSONException jsone) {
			throw new JSONRPCException("Invalid JSON response", jsone);
		}
		return json;
	}
	
	// ========================================================================
	
	public static void setDefaultServiceURI(String serviceURI) {
		sServiceURI = serviceURI;
		// Updates the cached value and the stored one. commit() writes synchronously, so this
		// blocks the calling thread.
		sSharedPreferences.edit().putString(SERVICE_URI_PREFS_KEY, serviceURI).commit();
	}
	
	public static String getDefaultServiceURI() {
		// Reads preferences only while nothing is cached, and returns null if no URI was ever
		// stored.
		if (sServiceURI == null) {
			sServiceURI = sSharedPreferences.getString(SERVICE_URI_PREFS_KEY, null);
		}
		return sServiceURI;
	}
	
	public void setServiceURI(String serviceURI) {
		mServiceURI = serviceURI;
	}
	
	public String getServiceURI() {
		// The default is copied into the instance on first use, so a later setDefaultServiceURI
		// does not change this instance.
		if (mServiceURI == null) {
			// If not instance-specific, fall back to the default.
			mServiceURI = getDefaultServiceURI();
		}
		return mServiceURI;
	}
	
	
	private static final class UserAgent {
		
		private static final String APP_NAME = "Nutshell";
		private static final String ANDROID = "Android";
		private static final String OS = "OS";
		private static final String ANDROID_SDK = "AndroidSDK";
		
		private final String mAppVersionName;
		private final String mOSVersion;
		private final String mDevice;
		private final int mSDKVersion;
		
		public UserAgent(String appVersionName, String deviceOSVersion,
				String deviceName, int SDKVersion) {
			mAppVersionName = appVersionName;
			mOSVersion = deviceOSVersion;
			mDevice = deviceName;
			mSDKVersion = SDKVersion;
		}

		
		public String toString() {
			StringBuilder stringBuilder = new StringBuilder()
				.append(APP_NAME).append("/").append(mAppVersionName)
				.append(" (").append(ANDROID).append("; ")
				.append(ANDROID).append(" ").append(OS).append(" ").append(mOSVersion)
				.append("; ").append(mDevice).append(") ")
				.append(ANDROID_SDK).append("/").append(mSDKVersion)
				;
			return stringBuilder.toString();
		}
	}
}

/*
 * Keeps the login state (token, username and user id) cached in fields and persisted in shared
 * preferences, and runs the login flow on an AsyncTask. Each getter loads its value from
 * preferences the first time the field is null. Each setter updates both the field and the stored
 * value with a synchronous commit. Login asks a fixed endpoint for the user's instance domain,
 * stores the resulting API URI as the default, logs in there, then fetches the user id. Progress
 * and results go out as broadcasts named in Authenticator.
 */
package com.prilaria.crm.authentication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.prilaria.crm.NutshellApplication;
import com.prilaria.crm.api.APIClient;
import com.prilaria.http.jsonrpc.JSONRPCException;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationManager implements Authenticator {
	
	private static final String AUTHENTICATION_SERVICE_URI = "https://api.crm-service.example/v1/json";
	
	private static final String AUTH_TOKEN_PREFS_KEY = "com.prilaria.crm.authentication.AUTH_TOKEN";
	private static final String USERNAME_PREFS_KEY = "com.prilaria.crm.authentication.USERNAME";
	private static final String ID_PREFS_KEY = "com.prilaria.crm.authentication.ID";
	
	private static final String TAG = AuthenticationManager.class.getSimpleName();
	
	private final NutshellApplication mApplication;
	private final SharedPreferences mSharedPreferences;
	private String mAuthToken;
	private String mLoggedInUsername;
	private Integer mLoggedInUserId;
	
	public AuthenticationManager(NutshellApplication application, SharedPreferences sharedPreferences) {
		mApplication = application;
		mSharedPreferences = sharedPreferences;
	}
	
	public void login(String username, String password) {
		// Returns at once; the outcome arrives later as an ACTION_DID_LOGIN or
		// ACTION_UNSUCCESSFUL_LOGIN broadcast. AsyncTask requires execute to be called from the
		// main thread.
		new AuthenticationTask(this, username, password).execute();
	}
	
	public void logout() {
		mApplication.sendBroadcast(new Intent(ACTION_WILL_LOGOUT));
		// Clearing the token makes isAuthenticated return false.
		setAuthToken(null);
		setLoggedInUsername(null);
		setLoggedInUserId(null);
		mApplication.sendBroadcast(new Intent(ACTION_DID_LOGOUT));
	}
	
	public boolean isAuthenticated() {
		return getAuthToken() != null;
	}
	
	public String getAuthToken() {
		// A null field means either not yet loaded or logged out. putString with null removes the
		// key, so after logout this lookup runs again on each call and returns null.
		if (mAuthToken==null) {
			mAuthToken = mSharedPreferences.getString(AUTH_TOKEN_PREFS_KEY, null);
		}
		return mAuthToken;
	}
	
	private void setAuthToken(String authToken) {
		mAuthToken = authToken;
		mSharedPreferences.edit().putString(AUTH_TOKEN_PREFS_KEY, authToken).commit();
	}
	
	public String getLoggedInUsername() {
		if (mLoggedInUsername==null) {
			mLoggedInUsername = mSharedPreferences.getString(USERNAME_PREFS_KEY, null);
		}
		return mLoggedInUsername;
	}
	
	private void setLoggedInUsername(String username) {
		mLoggedInUsername = username;
		mSharedPreferences.edit().putString(USERNAME_PREFS_KEY, username).commit();
	}
	
	public Integer getLoggedInUserId() {
		if (mLoggedInUserId==null) {
			// -1 is only the default for a missing key and is mapped back to null, so a stored id
			// of -1 would also read as no user.
			mLoggedInUserId = mSharedPreferences.getInt(ID_PREFS_KEY, -1);
			if (mLoggedInUserId == -1) {
				mLoggedInUserId = null;
			}
		}
		return mLoggedInUserId;
	}
	
	private void setLoggedInUserId(Integer userId) {
		mLoggedInUserId = userId;
		// putInt cannot take null, so a null id removes the key instead.
		if (userId == null) {
			mSharedPreferences.edit().remove(ID_PREFS_KEY).commit();
		} else {
			mSharedPreferences.edit().putInt(ID_PREFS_KEY, userId).commit();
		}
	}
	
	
	/**
	 * A fixed lookup endpoint, not the per-instance API that login later stores as the default.
	 */
	public String getServiceURI () {
		return AUTHENTICATION_SERVICE_URI;
	}
	
	// ========================================================================
	// ========================================================================
	
	class AuthenticationTask extends AsyncTask<Void,Void,Intent> {
		
		/**
		 * The outer manager is passed in explicitly and used for every state change and broadcast.
		 */
		private AuthenticationManager mAuthenticationManager;
		private String mUsername;
		private String mPassword;
		
		public AuthenticationTask(AuthenticationManager authMan, String username, String password) {
			mAuthenticationManager = authMan;
			mUsername = username;
			mPassword = password;
		}
		
		@Override
		protected Intent doInBackground(Void... params) {
			Intent intent;
			
			try {
				// Create client.
				APIClient apiClient = new APIClient();
				apiClient.setServiceURI(mAuthenticationManager.getServiceURI());
				
				// Get service URI for the username.
				JSONObject jsonResponse = apiClient.request("getApiForUsername", mUsername);
				String domain = jsonResponse.getJSONObject("result").getString("iphone");
				
				// Use https for the instance API.
				String nutshellInstanceDefaultAPI = APIClient.HTTPS_SCHEME + "://" + domain + "/api/v1/iphone";
				// Stored as the default, so later APIClient instances with no URI of their own use
				// this instance; it is persisted before the login call runs.
				APIClient.setDefaultServiceURI(nutshellInstanceDefaultAPI);
				apiClient.setServiceURI(nutshellInstanceDefaultAPI);
				
				// Run login
				jsonResponse = apiClient.request("mobileLogin", mUsername, mPassword);
				
				// Parse authentication token.
				String authToken = jsonResponse.getString("result");
				
				// Set the values to save them.
				mAuthenticationManager.setAuthToken(authToken);
				// The token and username are saved first because setupAuthenticationHeaders reads
				// them back from this manager.
				mAuthenticationManager.setLoggedInUsername(mUsername);
				
				// Update authentication headers on the default client.
				APIClient.setupAuthenticationHeaders(mAuthenticationManager);
				
				// Update ID of logged in user ...
				jsonResponse = apiClient.request("getUser");
				// getUser runs with the new auth headers. If it fails, handleError clears the token
				// again, so the user is not left logged in by an unsuccessful login.
				int userId = jsonResponse.getJSONObject("result").getInt("id");
				// The int is boxed to Integer; only after this step does the task report success.
				mAuthenticationManager.setLoggedInUserId(userId);
				
				intent = new Intent(ACTION_DID_LOGIN);
			} catch (JSONRPCException jsonrpce) {
				// Both failure types lead to the same unsuccessful-login intent, with the
				// exception message as the error extra.
				intent = handleError(jsonrpce);
			} catch (JSONException jsone) {
				intent = handleError(jsone);
			}
			
			return intent;
		}
		
		private Intent handleError(Exception e) {
			String error = e.getMessage();
			// Only the token is cleared; the username and the default service URI stay as set
			// earlier in the task.
			mAuthenticationManager.setAuthToken(null);
			return new Intent(ACTION_UNSUCCESSFUL_LOGIN).putExtra(EXTRA_ERROR, error);
		}
		
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground starts, so ACTION_WILL_LOGIN is sent
			// before any network call.
			super.onPreExecute();
			// Broadcast intent so listeners know login is starting.
			mAuthenticationManager.mApplication.sendBroadcast(new Intent(ACTION_WILL_LOGIN));
		}
		
		
		/**
		 * Runs on the main thread with the intent returned by doInBackground, so exactly one
		 * result broadcast follows each login.
		 */
		protected void onPostExecute(Intent result) {
			super.onPostExecute(result);
			// Broadcast the result.
			mAuthenticationManager.mApplication.sendBroadcast(result);
		}
	}
}

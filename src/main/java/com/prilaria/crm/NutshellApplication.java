/*
 * Sets up app-wide services when the process starts. It configures the shared static APIClient
 * with the default preferences, a User-Agent built from package and device data, and default
 * JSON-RPC headers. It then restores any saved login into the Authorization and X-username
 * headers, and loads the gesture library from a raw resource. Other components reach the
 * authenticator, installation id and gesture library through the getters here.
 */
package com.prilaria.crm;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prilaria.crm.api.APIClient;
import com.prilaria.crm.authentication.AuthenticationManager;
import com.prilaria.crm.authentication.Authenticator;

public class NutshellApplication extends Application {
	
	public static final String GESTURE_SWIPE_RIGHT = "Swipe Right";
	
	private static final String TAG = NutshellApplication.class.getSimpleName();
	
	private Authenticator mAuthenticator;
	private GestureLibrary mGestureLibrary;
	private SharedPreferences mPreferences;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Initialize the API client.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Must run before any APIClient request: it stores the preferences the default service URI
		// is read from, and it creates the shared HTTP client.
		APIClient.setupAPIClient(mPreferences, getVersionName(), getAndroidOSVersion(), getAndroidDevice(), getSDKVersion());
		APIClient.setDefaultHeader("Accept", "application/json-rpc");
		// Every later request carries this installation id as a header.
		APIClient.setDefaultHeader("X-IUDID", getInstallationId());
		
		// Initialize Authentication.
		mAuthenticator = new AuthenticationManager(this, mPreferences);
		// isAuthenticated reads the token saved in preferences, so after a restart requests carry
		// the token again without a new login.
		if (mAuthenticator.isAuthenticated()) {
			APIClient.setDefaultHeader("Authorization", "token " + mAuthenticator.getAuthToken());
			APIClient.setDefaultHeader("X-username", mAuthenticator.getLoggedInUsername());
		}
		
		// Initialize the gesture library.
		mGestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// A failed load is only logged; startup continues and getGestureLibrary still returns the
		// same object.
		if (!mGestureLibrary.load()) {
			Log.w(TAG, "Failed to load gesture library");
		}
	}
	
	public Authenticator getAuthenticator() {
		return mAuthenticator;
	}
	
	public String getInstallationId() {
		return Installation.id(getApplicationContext());
	}
	
	public GestureLibrary getGestureLibrary() {
		return mGestureLibrary;
	}
	
	// Utility
	public final String getVersionName() {
		String versionName = "";
		// If the package lookup fails, the empty string stays, so the User-Agent starts with
		// "Nutshell/" followed directly by " (".
		try {	versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	public final String getAndroidOSVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public final String getAndroidDevice() {
		// Manufacturer and device code are joined by a single space.
		return Build.MANUFACTURER+" "+Build.DEVICE;
	}
	
	public final int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}
}

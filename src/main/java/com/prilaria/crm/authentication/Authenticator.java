/*
 * Contract for login state, together with the broadcast action names and error extra used to
 * report login and logout progress. Callers learn whether a login succeeded or failed by receiving
 * these actions; on failure, the error message is carried under EXTRA_ERROR.
 */
package com.prilaria.crm.authentication;

public interface Authenticator {

	public static final String ACTION_WILL_LOGIN = "com.prilaria.crm.authentication.ACTION_WILL_LOGIN";
	public static final String ACTION_DID_LOGIN = "com.prilaria.crm.authentication.ACTION_DID_LOGIN";
	public static final String ACTION_UNSUCCESSFUL_LOGIN = "com.prilaria.com.authentication.ACTION_LOGIN_UNSUCCESSFUL";
	public static final String ACTION_WILL_LOGOUT = "com.prilaria.crm.authentication.ACTION_WILL_LOGOUT";
	public static final String ACTION_DID_LOGOUT = "com.prilaria.crm.authentication.ACTION_DID_LOGOUT";
	
	public static final String EXTRA_ERROR = "com.prilaria.crm.authentication.error";
	
	public void login(String username, String password);
	public void logout();
	public boolean isAuthenticated();
	public String getAuthToken();
	public String getLoggedInUsername();
	public Integer getLoggedInUserId();
	
	public String getServiceURI();
	
}

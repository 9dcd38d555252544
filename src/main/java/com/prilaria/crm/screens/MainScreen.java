/*
 * Acts as the entry screen, switching between a login form and a home screen of four navigation
 * buttons depending on whether the authenticator reports a session. Login is asynchronous: the
 * button or a shake hands credentials to the authenticator. Three broadcast receivers, registered
 * in onCreate, react to the will-login, did-login and unsuccessful-login actions by showing or
 * cancelling the spinner, updating mLoggingIn and mLoggedIn, and switching views. When launched
 * with the authentication-error action, the screen logs out first, and after a later successful
 * login it finishes instead of showing home. Logout deletes the content database and returns to
 * the form.
 */
package com.prilaria.crm.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.commonsware.android.shaker.Shaker;
import com.prilaria.crm.NutshellApplication;
import com.prilaria.crm.R;
import com.prilaria.crm.api.APIClient;
import com.prilaria.crm.authentication.Authenticator;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.screens.util.ScreenHelper;
import com.prilaria.ui.LoadingSpinner;

public class MainScreen extends Activity implements Shaker.Callback {
  
  public static final String TAG = MainScreen.class.getSimpleName();
  
  /**
   * Passed straight to the Shaker that each login form creates.
   */
  private static final double SHAKE_THRESHOLD = 2.7;
  private static final int SHAKE_GAP = 60;

  private Authenticator mAuthenticator;
  private Shaker mShaker;
  private LoadingSpinner mLoadingSpinner;

  /**
   * True while the login layout is the content view; it decides whether the logout item is visible
   * and whether a failure message is written.
   */
  private boolean mShowingLoginScreen;
  
  /**
   * Set while a login broadcast is pending, which makes shakingStarted ignore shakes.
   */
  private boolean mLoggingIn = false;
  /**
   * Once true, shakes do nothing until a logout clears it.
   */
  private boolean mLoggedIn = false;

  /**
   * Assigned only in switchToLoginView, so it is null until the form has been shown.
   */
  private TextView                    mLoginMessageTextView            = null;

  /**
   * Each filter and receiver is created lazily by its getter, so registering and unregistering use
   * the same instance.
   */
  private IntentFilter                mWillLoginIntentFilter           = null;
  private BroadcastReceiver           mWillLoginBroadcastReceiver      = null;
  
  private IntentFilter                mDidLoginIntentFilter            = null;
  private BroadcastReceiver           mDidLoginBroadcastReceiver       = null;
  
  private IntentFilter                mUnsuccessfulLoginIntentFilter   = null;
  private BroadcastReceiver           mUnsuccessfulLoginBroadcastReceiver = null;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // The receivers stay registered for the activity's whole life and are removed in onDestroy.
    registerReceiver(willLoginBroadcastReceiver(), willLoginIntentFilter());
    registerReceiver(didLoginBroadcastReceiver(), didLoginIntentFilter());
    registerReceiver(unsuccessfulLoginBroadcastReceiver(), unsuccessfulLoginIntentFilter());
    
    NutshellApplication app = (NutshellApplication) getApplication();
    mAuthenticator = app.getAuthenticator();
    
    mLoadingSpinner = new LoadingSpinner(this);
    // There is no shaker until the login form is shown.
    mShaker = null;

    // After an authentication error the old session is dropped, so isAuthenticated is false below
    // and the form is shown.
    if (startedByAuthError()) {
      mAuthenticator.logout();
    }

    if (!mAuthenticator.isAuthenticated()) {
      switchToLoginView();
    }
    else {
      switchToHomeView();
    }
    
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.home_menu, menu);
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    
    MenuItem logoutItem = menu.findItem(R.id.logout_menu_item);
    // Logout is offered only on the home view.
    if (mShowingLoginScreen) {
      logoutItem.setVisible(false);
    }
    else {
      logoutItem.setVisible(true);
    }
    
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.about_menu_item:
        Intent aboutIntent = new Intent(this, AboutScreen.class);
        startActivity(aboutIntent);
        break;
        
      case R.id.logout_menu_item:
        
        // clear out the content DB
        getContentResolver().delete(NutshellContentContract.CONTENT_URI, null, null);
        
        // logout the user (will remove authentication tokens)
        mAuthenticator.logout();
        
        // switch to the Login view
        mLoggedIn = false;
        // Clearing mLoggedIn above lets a shake fill in the demo login again on the new form.
        switchToLoginView();
        
        break;
        
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }
  
  private void switchToLoginView() {
    // Replacing the content view discards the old views, so every listener below is attached again
    // on each switch.
    setContentView(R.layout.login_screen);
    mShowingLoginScreen = true;
    
    ScrollView sv = (ScrollView) findViewById(R.id.login_background);
    sv.setVerticalScrollBarEnabled(false);
    sv.setHorizontalScrollBarEnabled(false);

    mLoginMessageTextView = (TextView) findViewById(R.id.login_message_text_view);
    // On an authentication-error launch the message view is blanked; later failures fill it from
    // the broadcast extra.
    if (startedByAuthError()) {
      mLoginMessageTextView.setText("");
    }
    
    // One watcher serves both fields. The button is enabled only when both trimmed values are
    // non-empty, so a username of "  " keeps it disabled whatever the password is.
    TextWatcher loginButtonEnableListener = new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        String enteredUsername = ((EditText) MainScreen.this.findViewById(R.id.login_username)).getText().toString().trim();
        String enteredPassword = ((EditText) MainScreen.this.findViewById(R.id.login_password)).getText().toString().trim();
        
        // Check to see if some character was entered in both the username and password fields
        if (!enteredUsername.equals("") && !enteredPassword.equals("")) {
          ((Button) MainScreen.this.findViewById(R.id.login_button)).setEnabled(true);
        }
        else {
          ((Button) MainScreen.this.findViewById(R.id.login_button)).setEnabled(false);
        }
        
      }
    };
    
    ((EditText) findViewById(R.id.login_username)).addTextChangedListener(loginButtonEnableListener);
    ((EditText) findViewById(R.id.login_password)).addTextChangedListener(loginButtonEnableListener);
    
    ((Button) findViewById(R.id.login_button)).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        attemptLogin();
      }
    });
    
    // Closes any earlier shaker so that only the new one calls back.
    if (mShaker != null) {
      mShaker.close();
    }
    
    // This activity is the callback, so shakes reach shakingStarted.
    mShaker = new Shaker(this, SHAKE_THRESHOLD, SHAKE_GAP, this);
  }
  
  private void switchToHomeView() {
    // The authentication headers are set from the authenticator before any list screen can be
    // opened from home.
    APIClient.setupAuthenticationHeaders(mAuthenticator);
    
    setContentView(R.layout.home_screen);
    mShowingLoginScreen = false;
    
    findViewById(R.id.homescreen_leads_button).setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View view) {
        switchToLeadsListActivity();
      }
      
    });
    
    findViewById(R.id.homescreen_activities_button).setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View view) {
        switchToActivitiesListActivity();
      }
      
    });
    
    findViewById(R.id.homescreen_accounts_button).setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View view) {
        switchToAccountsListActivity();
      }
      
    });
    
    findViewById(R.id.homescreen_contacts_button).setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View view) {
        switchToContactsListActivity();
      }
      
    });
    
    // The shaker is closed but the field is kept; it is closed again in onDestroy.
    if (mShaker != null) { 
      mShaker.close();
    }
    
  }
  
  
  /***************************************
   * 
   * Button or Menu item click listeners
   * 
   ***************************************/
  private void attemptLogin() {
    
    EditText usernameTextField = (EditText) findViewById(R.id.login_username);
    EditText passwordTextField = (EditText) findViewById(R.id.login_password);
    
    // Trim spaces from the front and back of the entered credentials
    String username = usernameTextField.getText().toString().trim();
    // Trimmed values are sent, matching the check that enables the button.
    String password = passwordTextField.getText().toString().trim();
    
    // Returns before the outcome is known; the result arrives through the login broadcasts.
    login(username, password);
    
    ScreenHelper.dismissSoftKeyboard(this);
  }
  
  
  
  
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    // Unregister the login broadcast receivers
    unregisterReceiver(willLoginBroadcastReceiver());
    // unregisterReceiver needs the instances registered in onCreate, which the caching getters
    // return.
    unregisterReceiver(didLoginBroadcastReceiver());
    unregisterReceiver(unsuccessfulLoginBroadcastReceiver());
    // A login form's shaker stops listening to the accelerometer with the screen.
    if (mShaker != null) {
      mShaker.close();
    }
  }
  
  
  
  
  
  /***************************************
   * 
   * Switch to list views
   * 
   ***************************************/
  protected void switchToLeadsListActivity() {
    // Each list screen is reached by ACTION_VIEW on its content Uri, leaving the system to pick
    // the activity.
    Intent leadsListIntent = new Intent(Intent.ACTION_VIEW, NutshellContentContract.Leads.CONTENT_URI);
    startActivity(leadsListIntent);
  }
  
  protected void switchToActivitiesListActivity() {
    Intent activitiesListIntent = new Intent(Intent.ACTION_VIEW, NutshellContentContract.Activities.CONTENT_URI);
    startActivity(activitiesListIntent);
  }
  
  protected void switchToAccountsListActivity() {
    Intent accountsListIntent = new Intent(Intent.ACTION_VIEW, NutshellContentContract.Accounts.CONTENT_URI);
    startActivity(accountsListIntent);
  }
  
  protected void switchToContactsListActivity() {
    Intent contactsListIntent = new Intent(Intent.ACTION_VIEW, NutshellContentContract.Contacts.CONTENT_URI);
    startActivity(contactsListIntent);
  }
  
  
  
  
  
  /***************************************
   * 
   * BroadcastReceiver to display loading spinner when the user is logging in and to dismiss it when logged in
   * 
   ***************************************/
  
  private BroadcastReceiver didLoginBroadcastReceiver() {
    // Created on the first call; later calls return the same receiver.
    if (mDidLoginBroadcastReceiver == null) {
      mDidLoginBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
          mLoggingIn = false;
          mLoggedIn = true;
          
          // A screen opened for an authentication error finishes instead of showing home.
          if (startedByAuthError()) {
            mLoadingSpinner.cancel();
            finish();  // just make sure we close down the activity
          }
          else {
            // The home view is shown before the spinner is cancelled.
            switchToHomeView();
            mLoadingSpinner.cancel();
          }

        }
        
      };
    }

    return mDidLoginBroadcastReceiver;
  }
  
  private IntentFilter didLoginIntentFilter() {
    if (mDidLoginIntentFilter == null) {
      mDidLoginIntentFilter = new IntentFilter();
      mDidLoginIntentFilter.addAction("com.prilaria.crm.authentication.ACTION_DID_LOGIN");
    }
    
    return mDidLoginIntentFilter;
  }
  
  private BroadcastReceiver willLoginBroadcastReceiver() {
    if (mWillLoginBroadcastReceiver == null) {
      mWillLoginBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
          
          // Shows the spinner with text and marks a login as pending, which blocks shake logins.
          mLoadingSpinner.showText(getString(R.string.logging_in)).show();
          mLoggingIn = true;
          
        }
        
      };
    }
    
    return mWillLoginBroadcastReceiver;
  }
  
  private IntentFilter willLoginIntentFilter() {
    if (mWillLoginIntentFilter == null) {
      mWillLoginIntentFilter = new IntentFilter();
      mWillLoginIntentFilter.addAction("com.prilaria.crm.authentication.ACTION_WILL_LOGIN");
    }
    
    return mWillLoginIntentFilter;
  }

  
  
  /***************************************
   * 
   * BroadcastReceiver to handle failed login attempts
   * 
   ***************************************/
  
  private BroadcastReceiver unsuccessfulLoginBroadcastReceiver() {
    if (mUnsuccessfulLoginBroadcastReceiver == null) {
      mUnsuccessfulLoginBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
          
          // The spinner is cancelled even when the login form is not showing.
          mLoadingSpinner.cancel();
          // A missing error extra gives null, which leaves the message view empty. Only the
          // instance showing the login form has a message view.
          if (mShowingLoginScreen) {
            mLoginMessageTextView.setText(intent.getStringExtra("com.prilaria.crm.authentication.error"));
          }
          
          // Clearing the flag lets a shake try again.
          mLoggingIn = false;
        }
        
      };
    }
    
    return mUnsuccessfulLoginBroadcastReceiver;
  }
  
  private IntentFilter unsuccessfulLoginIntentFilter() {
    if (mUnsuccessfulLoginIntentFilter == null) {
      mUnsuccessfulLoginIntentFilter = new IntentFilter();
      mUnsuccessfulLoginIntentFilter.addAction("com.prilaria.com.authentication.ACTION_LOGIN_UNSUCCESSFUL");
    }
    
    return mUnsuccessfulLoginIntentFilter;
  }
  
  
  /*****************************
   * 
   * Other Helper Methods
   * 
   *****************************/
  private void login(String username, String password) {
    // Only forwards the credentials; success or failure comes back through the broadcasts.
    mAuthenticator.login(username, password);
  }
  
  
  /****************************
   * 
   * Methods for implementing the Shake API callback interface for demo mode
   * 
   ****************************/

  @Override
  public void shakingStarted() {
    // Shakes are ignored once logged in and while a login is pending.
    if (!mLoggedIn) {
      EditText usernameTextField = (EditText) findViewById(R.id.login_username);
      EditText passwordTextField = (EditText) findViewById(R.id.login_password);
      
      if (!mLoggingIn) {
        // The fields are filled for display, while login gets the demo strings directly, without
        // trimming.
        usernameTextField.setText(R.string.demo_username);
        passwordTextField.setText(R.string.demo_password);
        login(getString(R.string.demo_username), getString(R.string.demo_password));

        // Hide the keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the password field's window token.
        imm.hideSoftInputFromWindow(passwordTextField.getWindowToken(), 0);
      }
    }
  }

  @Override
  public void shakingStopped() {
    // do nothing
  }
  
  /****************************
   * 
   * Helper methods for determining how the MainScreen was started
   * 
   ****************************/
  
  public static Intent createIntent(Context context) {
    // The intent carries no action, so startedByAuthError is false for a screen opened with it.
    Intent intent = new Intent(context, MainScreen.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear any activities above this one
    return intent;
  }
  
  private boolean startedByAuthError() {
    // Checks for a null action first; a launch with any other action, or none, gives false.
    return (getIntent().getAction() == null) ? false : getIntent().getAction().equals("com.prilaria.crm.action.AUTHENTICATION_ERROR");  
  }
  
}

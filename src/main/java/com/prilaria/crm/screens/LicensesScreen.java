/*
 * Shows the bundled license text by loading an HTML asset into a full-screen WebView built in
 * code.
 */
package com.prilaria.crm.screens;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.prilaria.crm.R;

public class LicensesScreen extends Activity {
  
  private static final String TAG = LicensesScreen.class.getSimpleName();

  private static final String   LICENSES_URI           = "file:///android_asset/licenses.html";
  private WebView mWebView;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.nutshell_licenses);
    mWebView = new WebView(this);
    setContentView(mWebView);
    
    mWebView.loadUrl(LICENSES_URI);
  }
  
  
  
}

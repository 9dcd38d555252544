/*
 * Lets code that holds a screen, such as the list adapter built with one, call back into it: load
 * a page, show or dismiss a spinner, manage a cursor, start an activity, reach system services or
 * get its Context.
 */
package com.prilaria.crm.screens;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public interface NutshellScreen {
  
  public abstract void loadPage(int page);
  public abstract void dismissSpinner();
  public abstract void showSpinnerWithText(String text);
  public abstract void startManagingCursor(Cursor c);
  public abstract void startActivity(Intent intent);
  public abstract Object getSystemService(String name);
  public abstract Context getContext();
  
}

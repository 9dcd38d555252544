/*
 * Drives the lifecycle shared by entity view and edit screens. onCreate sets the subclass layout,
 * the first onPostResume registers a ModelObserver on the intent's URI and calls updateContent,
 * and every later change notice calls updateContent again. updateContent passes the current model
 * to updateModelFromCursor so subclasses can update it in place, then shows it through
 * updateViewsFromModel. The menu hooks switch a feature off by returning 0.
 */
package com.prilaria.crm.screens;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.markupartist.android.widget.ActionBar;
import com.prilaria.crm.R;
import com.prilaria.crm.models.BaseModel;
import com.prilaria.ui.LoadingSpinner;
import com.prilaria.ui.NutshellScreenLayout;

/**
 * Base of the screens that show or edit one entity. The model is read through the provider from
 * the intent's data URI, or made by getNewModel on a create screen, and is shown again whenever
 * that row changes. Opened with ADD_RELATIONSHIP, the screen also offers a button that hands the
 * entity back to the caller.
 */
public abstract class BaseEntityScreen extends FragmentActivity implements NutshellScreen {

    private static final String TAG = BaseEntityScreen.class.getSimpleName();

    private static final String ACTION_ADD_RELATIONSHIP = "com.prilaria.crm.action.ADD_RELATIONSHIP";
    private static final String ACTION_INSERT_AND_ADD_RELATIONSHIP = "com.prilaria.crm.action.INSERT_AND_ADD_RELATIONSHIP";

    private BaseModel mModel;
    private LoadingSpinner mLoadingSpinner;
    private ContentObserver mModelObserver;
    /**
     * Set by the first onPostResume, so later resumes neither register a second observer nor
     * reload; after that, fresh data comes only from the observer.
     */
    private boolean mLoaded;

    protected abstract int getContentViewLayoutResource();
    protected abstract int getMenuResource();
    protected abstract int getEditMenuItemId();
    protected abstract BaseModel getNewModel();
    protected abstract BaseModel updateModelFromCursor(BaseModel model, Cursor cursor);
    protected abstract void updateViewsFromModel(BaseModel model);
    protected abstract void updateModelFromViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewLayoutResource());
        if (ACTION_ADD_RELATIONSHIP.equals(getIntent().getAction())) {
            // Only ADD_RELATIONSHIP gets the button; INSERT_AND_ADD_RELATIONSHIP makes a create
            // screen without it.
            addAddRelationshipButton();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Subclasses set their listeners and observers in onResume, so the first load waits until
        // the first resume has run.
        if (mLoaded) {
            return;
        }
        mLoaded = true;
        if (!isCreateScreen()) {
            mModelObserver = new ModelObserver();
            // With notifyForDescendants false, changes reported only for URIs below this one are
            // not delivered. Create screens register nothing, so mModelObserver stays null.
            getContentResolver().registerContentObserver(getUri(), false, mModelObserver);
        }
        updateContent();
    }

    @Override
    protected void onDestroy() {
        if (mModelObserver != null) {
            getContentResolver().unregisterContentObserver(mModelObserver);
        }
        // Dismissed before super.onDestroy so the dialog does not outlive the activity's window.
        dismissSpinner();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuResource = getMenuResource();
        if (menuResource != 0) {
            getMenuInflater().inflate(menuResource, menu);
        }
        // Returning false when there is no menu resource keeps the options menu from showing.
        return menuResource != 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int editMenuItemId = getEditMenuItemId();
        // A subclass returning 0 has no edit item, so no menu item can trigger the edit intent.
        if (editMenuItemId != 0 && item.getItemId() == editMenuItemId) {
            // Opens the edit screen for the same row; this screen stays open beneath it.
            startActivity(new Intent(Intent.ACTION_EDIT, getUri()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected BaseModel getModel() {
        return mModel;
    }

    protected Uri getUri() {
        return getIntent().getData();
    }

    protected ActionBar getScreenActionBar() {
        return ((NutshellScreenLayout) findViewById(R.id.screen)).getActionBar();
    }

    protected boolean isCreateScreen() {
        String action = getIntent().getAction();
        return Intent.ACTION_INSERT.equals(action) || ACTION_INSERT_AND_ADD_RELATIONSHIP.equals(action);
    }

    /**
     * Reads the row again, updating the current model in place, and shows it. A create screen
     * keeps the model it has and only makes one on the first call.
     */
    protected void updateContent() {
        if (isCreateScreen()) {
            if (mModel == null) {
                mModel = getNewModel();
            }
        } else {
            Cursor cursor = getContentResolver().query(getUri(), null, null, null, null);
            if (cursor != null) {
                // Only the first row is used; an empty cursor leaves the model as it was, possibly
                // still null.
                if (cursor.moveToFirst()) {
                    mModel = updateModelFromCursor(mModel, cursor);
                } else {
                    Log.w(TAG, "no row found at " + getUri());
                }
                cursor.close();
            }
        }
        // Guards the first load of a missing row, where no model exists yet.
        if (mModel != null) {
            updateViewsFromModel(mModel);
        }
    }

    /**
     * Drops the current model, with any unsaved changes, and builds it anew from the stored row.
     */
    protected void forceReloadModel() {
        // Null makes updateModelFromCursor build a fresh model instead of updating the old one in
        // place.
        mModel = null;
        updateContent();
    }

    public void showSpinnerWithText(String text) {
        // One spinner is made lazily and reused; showText changes its text even while it is
        // already showing.
        if (mLoadingSpinner == null) {
            mLoadingSpinner = new LoadingSpinner(this);
        }
        mLoadingSpinner.showText(text);
        if (!mLoadingSpinner.isShowing()) {
            mLoadingSpinner.show();
        }
    }

    public void dismissSpinner() {
        if (mLoadingSpinner != null && mLoadingSpinner.isShowing()) {
            mLoadingSpinner.dismiss();
        }
    }

    /**
     * Entity screens have no paged list of their own; those that show one override this.
     */
    public void loadPage(int page) {
    }

    public Context getContext() {
        return this;
    }

    private void addAddRelationshipButton() {
        ViewGroup screen = (ViewGroup) findViewById(R.id.screen);
        // Inflated without attaching, then added as the last child of the screen layout.
        View buttonLayout = getLayoutInflater().inflate(R.layout.add_relationship_button_layout, screen, false);
        screen.addView(buttonLayout);
        buttonLayout.findViewById(R.id.add_relationship_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAddRelationshipButtonClick();
            }
        });
    }

    /**
     * Returns the shown entity to the screen that searched for it: its URI as data and its name as
     * EXTRA_TITLE, the name given by the caller if any.
     */
    private void onAddRelationshipButtonClick() {
        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        // The caller's EXTRA_TITLE wins; the model's name is the fallback, and the title stays
        // null if neither exists.
        if (title == null && mModel != null) {
            title = mModel.getName();
        }
        Intent result = new Intent();
        result.setData(getUri());
        result.putExtra(Intent.EXTRA_TITLE, title);
        setResult(RESULT_OK, result);
        finish();
    }

    private final class ModelObserver extends ContentObserver {

        public ModelObserver() {
            // new Handler() binds to the creating thread's looper; the observer is made in
            // onPostResume on the main thread, so onChange may update views.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Rereading also overwrites whatever the views currently show, including unsaved
            // edits.
            updateContent();
        }
    }
}

package com.prilaria.crm.screens;

import android.net.Uri;

/**
 * Callbacks for screens that save a model. doSaveAction starts the save, the show/dismiss methods
 * report progress and outcome, and onSaveCompleted receives the saved item's URI.
 */
public interface EditScreen {
    // Throws a dialog on the screen indicating the saving progress
    public void showSavingDialog();
    // Dismisses the save progress dialog
    public void dismissSavingDialog();
    // Shows a confirmation message that the save was successful (e.g. a toast)
    public void showSuccessfulSaveMessage();
    // Shows a confirmation message that the save was unsuccessful (e.g. a toast)
    public void showUnsuccessfulSaveMessage();
    // This is called when the save task completes.
    public void onSaveCompleted(Uri uri);
    // This must be implemented by subclasses to save (write to content
    // resolver)
    public void doSaveAction();
    // This must be implemented by subclasses to cancel (revert data or navigate
    // away)
    public void doCancelAction();
}

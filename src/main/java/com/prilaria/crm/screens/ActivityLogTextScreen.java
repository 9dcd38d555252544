package com.prilaria.crm.screens;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.prilaria.crm.R;
import com.prilaria.crm.models.Activity;
import com.prilaria.crm.models.BaseModel;
import com.prilaria.crm.util.SaveTask;

/**
 * Screen to hold a text version of an activity log.
 */
public class ActivityLogTextScreen extends BaseEntityScreen implements EditScreen {
	
	private static final String	TAG = ActivityLogTextScreen.class.getSimpleName();

	private Button		mSaveButton;
	private EditText	mNoteEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSaveButton   = (Button)   findViewById(R.id.activity_log_button);
		mNoteEditText = (EditText) findViewById(R.id.note_content);
		
		//set up the save button
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The note must reach the model before doSaveAction, so that isSaveNecessary sees
				// the dirty flag it sets.
				updateModelFromViews();
				//deactivate the save button to try to prevent double taps
				mSaveButton.setEnabled(false);
				doSaveAction();
			}
		});
	}
	
	@Override
	protected BaseModel updateModelFromCursor(BaseModel model, Cursor cursor) {
		//if the internal model doesn't exist yet, create it from the cursor
		if (model == null) {
			model = new Activity(cursor);
		//if it does exist, update it with the values in the cursor
		} else {
			model.update(cursor);
		}
		
		return model;
	}

	@Override
	protected void updateViewsFromModel(BaseModel modelToRepresent) {
		final Activity act = (Activity) modelToRepresent;

		getScreenActionBar().setTitle(act.getName());
	}
	
	@Override
	public void doSaveAction() {
		// The save runs in the background on a SaveTask. If the model is not dirty, the screen
		// closes without saving.
		if (isSaveNecessary()) {
			//save the model in the background
			final SaveTask task = new SaveTask(this);
			task.execute(new SaveTask.Parameter(getModel(), getContentResolver()));
		} else {
			finish(); //just close this screen if no save is necessary
		}
	}
	
	/**
	 * Returns true if a save is necessary, based on the dirty flag in the {@link BaseModel}.
	 */
	private final boolean isSaveNecessary() {
		return getModel().isDirty();
	}

	@Override
	protected void updateModelFromViews() {
		//update the activity model from the current form contents
		final Activity activity = (Activity) getModel();
		final String logNote = mNoteEditText.getText().toString();
		
		//save the changes to the model
		activity.logWithTextNote(logNote);
	}

	@Override
	public void doCancelAction() {
		finish();
	}
	
	@Override
	public void showSavingDialog() {
		showSpinnerWithText(getText(R.string.global_saving).toString());
	}
	
	@Override
	public void dismissSavingDialog() {
		dismissSpinner();
	}
	
	@Override
	public void showSuccessfulSaveMessage() {
		Toast.makeText(this, getText(R.string.global_save_successful).toString(), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void showUnsuccessfulSaveMessage() {
		Toast.makeText(this, getText(R.string.global_save_failed).toString(), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onSaveCompleted(final Uri uri) {
		// The button is re-enabled on every completion so a failed save can be retried. A non-null
		// URI means the save succeeded, and the screen closes.
		mSaveButton.setEnabled(true);
		if (uri != null) {
			finish();
		}
	}
	
	@Override
	protected int getContentViewLayoutResource() {
		return R.layout.activity_log_text_screen;
	}

	@Override
	protected int getMenuResource() {
		return 0;
	}

	@Override
	protected int getEditMenuItemId() {
		return 0;
	}

	@Override
	protected BaseModel getNewModel() {
		return null;
	}
}

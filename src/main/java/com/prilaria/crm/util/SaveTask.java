package com.prilaria.crm.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.prilaria.crm.models.BaseModel;
import com.prilaria.crm.screens.EditScreen;

import java.lang.ref.WeakReference;

/**
 * Task that handles saving an entity through the ContentResolver
 *
 */
public class SaveTask extends AsyncTask<SaveTask.Parameter, Void, Uri>
{
	private static final String TAG = SaveTask.class.getSimpleName();

	/**
	 * Held weakly so a running save does not keep a closed screen in memory. Both callbacks are
	 * skipped once the screen has been collected.
	 */
	private WeakReference<EditScreen> mCaller;

	public SaveTask(EditScreen caller)
	{
		mCaller = new WeakReference<EditScreen>(caller);
	}

	@Override
	protected void onPreExecute()
	{
		EditScreen caller = mCaller.get();
		if (caller != null) {
			onPreExecute(caller);
		}
	}

	protected void onPreExecute(EditScreen caller)
	{
		caller.showSavingDialog();
	}

	@Override
	protected Uri doInBackground(Parameter... params)
	{
		// Only the first Parameter is used. Executing with no parameters throws here on the
		// background thread.
		Parameter param = params[0];
		ContentResolver cr = param.getContentResolver();
		BaseModel model = param.getModel();
		ContentValues cv = model.getChangesAsContentValues();

		// handle creating vs. updating
		Uri uri;
		// New models are inserted at their collection URI. Existing ones are updated in place at
		// their own URI.
		if (model.isNew()) {
			Uri contentUri = model.getContentUri();
			uri = cr.insert(contentUri, cv);
			Log.d(TAG, "created entity at URI "+uri);
		} else {
			uri = model.getUri();
			int rowsAffected = cr.update(uri, cv, null, null);
			// An update that matches no row counts as failure, just like an insert that returns
			// null.
			if (rowsAffected == 0) {
				uri = null;
			}
		}

		return uri;
	}

	@Override
	protected void onPostExecute(Uri result)
	{
		EditScreen caller = mCaller.get();
		if (caller != null) {
			onPostExecute(caller, result);
		}
	}

	/**
	 * Display success/failure message and call {@link EditScreen#onSaveCompleted(Uri) EditScreen.onSaveCompleted()}
	 *
	 * @param caller An instance of EditScreen that called the AsyncTask
	 * @param result The result of the doInBackground method of this task, a Uri pointing to the saved record or null on failure
	 */
	protected void onPostExecute(EditScreen caller, Uri result)
	{
		// The dialog is dismissed before any message is shown. onSaveCompleted receives null on
		// failure.
		caller.dismissSavingDialog();
		if (result != null) {
			caller.showSuccessfulSaveMessage();
		} else {
			caller.showUnsuccessfulSaveMessage();
		}
		caller.onSaveCompleted(result);
	}

	/**
	 * A simple utility class to provide the parameters that are needed and used by the {@link SaveTask} class
	 */
	public static class Parameter
	{
		private BaseModel mModel;
		private ContentResolver mContentResolver;

		public Parameter(BaseModel model, ContentResolver contentResolver)
		{
			mModel = model;
			mContentResolver = contentResolver;
		}

		protected BaseModel getModel()
		{
			return mModel;
		}

		protected ContentResolver getContentResolver()
		{
			return mContentResolver;
		}
	}

}

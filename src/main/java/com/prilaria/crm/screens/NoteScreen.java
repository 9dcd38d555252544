/*
 * Shows a note read-only. The base entity screen supplies the cursor, updateModelFromCursor builds
 * or refreshes a Note from it, and updateViewsFromModel writes the text, author and formatted date
 * into the layout. The menu and edit-item hooks return 0, the new-model hook returns null, and
 * updateModelFromViews does nothing.
 */
package com.prilaria.crm.screens;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.prilaria.crm.R;
import com.prilaria.crm.models.BaseModel;
import com.prilaria.crm.models.Note;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NoteScreen extends BaseEntityScreen {

  @SuppressWarnings("unused")
  private static final String TAG = NoteScreen.class.getSimpleName();

  protected Note mNote;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getScreenActionBar().setTitle(getString(R.string.note_uc));
  }

  @Override
  protected int getContentViewLayoutResource() {
    return R.layout.note_screen;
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

  @Override
  protected void updateModelFromViews() {
    // We currently don't edit and save a note in this screen
  }

  @Override
  protected BaseModel updateModelFromCursor(BaseModel model, Cursor cursor) {
    // The first load creates the Note; later loads update that same instance in place.
    if (model == null) {
      model = new Note(cursor);
    } else {
      model.update(cursor);
    }

    return model;
  }

  @Override
  protected void updateViewsFromModel(BaseModel model) {
    mNote = (Note) model;

    ((TextView) findViewById(R.id.note_content)).setText(mNote.getNote());
    ((TextView) findViewById(R.id.note_author)).setText(mNote.getAuthorName());
    // The date stays empty when the note has none, which clears the date view.
    String noteDateString = "";
    Date noteDate = mNote.getDate();
    if (noteDate != null) {
      // The formatter is built on each call from the pattern stored in resources, using the
      // default locale.
      SimpleDateFormat displayDF = new SimpleDateFormat(getString(R.string.note_screen_date_format));
      noteDateString = displayDF.format(noteDate);
    }
    ((TextView) findViewById(R.id.note_date)).setText(noteDateString);
  }

  /**
   * Left empty, so requests to show a spinner display nothing on this screen.
   */
  @Override
  public void showSpinnerWithText(String text) {
  }

}

/*
 * Edits a single activity: its name, all-day flag, type, start and end times, location,
 * participants and linked lead. The base screen supplies the model, either by building a fresh one
 * through getNewModel or by loading one through updateModelFromCursor, and then paints the views
 * with updateViewsFromModel. Picker callbacks, relationship results and context-menu removals
 * write into that model as they happen. The typed name, all-day flag, type and location are copied
 * into it by updateModelFromViews just before a save. A paged adapter fills the activity-type
 * spinner, and it reloads whenever the activity-type content changes while the screen is resumed.
 * A second observer waits for the logged-in user's row when it is not yet in the provider.
 */
package com.prilaria.crm.screens;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.prilaria.crm.NutshellApplication;
import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.content.NutshellContentProvider;
import com.prilaria.crm.models.Activity;
import com.prilaria.crm.models.ActivityType;
import com.prilaria.crm.models.BaseModel;
import com.prilaria.crm.models.Contact;
import com.prilaria.crm.models.Lead;
import com.prilaria.crm.models.RelatedAddress;
import com.prilaria.crm.models.RelatedEntity;
import com.prilaria.crm.models.User;
import com.prilaria.crm.screens.util.ActivityScreenHelper;
import com.prilaria.crm.screens.util.ScreenHelper;
import com.prilaria.crm.util.SaveTask;
import com.prilaria.ui.CapsuleClickListener;
import com.prilaria.ui.CapsuleGroup;
import com.prilaria.ui.CapsuleIdBuilder;
import com.prilaria.ui.DateUtils;
import com.prilaria.ui.EditButtonBar;
import com.prilaria.ui.EditorAddressView;
import com.prilaria.ui.StatusPieChartUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActivityEditScreen extends BaseEntityScreen implements EditScreen, EditButtonBar.ButtonOnClickListener {

    private static final String TAG = ActivityEditScreen.class.getSimpleName();

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog to pick which
     * date or time picker to build and which listener it writes to.
     */
    private static final int DIALOG_PICK_START_DATE = 1;
    private static final int DIALOG_PICK_START_TIME = 2;
    private static final int DIALOG_PICK_END_DATE = 3;
    private static final int DIALOG_PICK_END_TIME = 4;

    /**
     * Both the participant and lead add buttons use this one request code, so onActivityResult
     * tells them apart by the returned URI's entity type, not by the code.
     */
    private static final int REQUEST_ADD_RELATIONSHIP = 1;

    private static final Uri ACTIVITY_TYPES_URI = NutshellContentContract.ActivityTypes.CONTENT_URI;

    private Spinner mActivityTypeSpinner;
    private ActivityTypesSpinnerAdapter mActivityTypeSpinnerAdapter;
    private ActivityTypesContentObserver mActivityTypesContentObserver;
    private CapsuleGroup mParticipantsCapsuleGroup;
    private Button mPickStartDateButton;
    private Button mPickStartTimeButton;
    private Button mPickEndDateButton;
    private Button mPickEndTimeButton;
    private EditorAddressView mAddressEditor;
    
    /**
     * URI of the participant capsule last long-pressed; set in onLongClick and read when the
     * remove option of the context menu is chosen.
     */
    private Uri mLongClickedParticipant = null;
    /**
     * Created at most once and reused on later registrations; non-null only after the logged-in
     * user was missing from the provider.
     */
    private ContentObserver mUserObserver = null;

    /**
     * Menu item id for removing a participant, added in onCreateContextMenu and matched in
     * onContextItemSelected.
     */
    private static class ContextMenuItems {
        public static final int REMOVE_PARTICIPANT = 3;
    }

    /**
     * The callback received when the user "sets" the date in the dialog.
     */
    private final DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            // Only year, month and day are overwritten, so the hour and minute already in the
            // start time survive; the calendar is handed back through setStartTime before the
            // buttons are relabelled.
            Activity activity = (Activity)getModel();
            final Calendar startCal = activity.getStartTime();
            startCal.set(Calendar.YEAR, year);
            startCal.set(Calendar.MONTH, monthOfYear);
            startCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            activity.setStartTime(startCal);
            updateDateButtons(activity.getStartTime(), activity.getEndTime());
        }
    };

    /**
     * The callback received when the user "sets" the time in the dialog.
     */
    private final TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Only hour and minute are overwritten, keeping the start date; seconds and
            // milliseconds are left as they were.
            Activity activity = (Activity)getModel();
            final Calendar startCal = activity.getStartTime();
            startCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            startCal.set(Calendar.MINUTE, minute);
            activity.setStartTime(startCal);
            updateDateButtons(activity.getStartTime(), activity.getEndTime());
        }
    };
    
    /**
     * The callback received when the user "sets" the date in the dialog.
     */
    private final DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            // Same pattern as the start date listener, applied to the end time, so the start time
            // is never touched from here.
            Activity activity = (Activity)getModel();
            final Calendar endCal = activity.getEndTime();
            endCal.set(Calendar.YEAR, year);
            endCal.set(Calendar.MONTH, monthOfYear);
            endCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            activity.setEndTime(endCal);
            updateDateButtons(activity.getStartTime(), activity.getEndTime());
        }
    };

    /**
     * The callback received when the user "sets" the time in the dialog.
     */
    private final TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Overwrites hour and minute of the end time and relabels all four buttons from the
            // model's current start and end.
            Activity activity = (Activity)getModel();
            final Calendar endCal = activity.getEndTime();
            endCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            endCal.set(Calendar.MINUTE, minute);
            activity.setEndTime(endCal);
            updateDateButtons(activity.getStartTime(), activity.getEndTime());
        }
    };

        @Override
        protected void onCreate(
                final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Button Bar
            EditButtonBar ebb = (EditButtonBar)findViewById(R.id.button_bar);
            ebb.setButtonOnClickListener(this);

            // The adapter's constructor already loads the first set of types, and onResume loads
            // them again, so the spinner has data before the first resume.
            mActivityTypeSpinner = (Spinner) findViewById(R.id.activity_type_spinner);
            mActivityTypeSpinnerAdapter = new ActivityTypesSpinnerAdapter(this);
            mActivityTypeSpinner.setAdapter(mActivityTypeSpinnerAdapter);

            mParticipantsCapsuleGroup = (CapsuleGroup)findViewById(R.id.activity_participants_capsule_group);
            
            // Hides the price line inside the lead summary views that this screen reuses.
            TextView paddingWorkaroundTextView = (TextView) findViewById(R.id.lead_list_item_price);
            paddingWorkaroundTextView.setVisibility(View.GONE);

            mPickStartDateButton = (Button) findViewById(R.id.activity_from_pick_date);
            mPickStartTimeButton = (Button) findViewById(R.id.activity_from_pick_time);
            mPickEndDateButton = (Button) findViewById(R.id.activity_to_pick_date);
            mPickEndTimeButton = (Button) findViewById(R.id.activity_to_pick_time);

            // Each button opens its picker through the managed dialog ids; the dialog is built
            // once by onCreateDialog and refreshed by onPrepareDialog before each showing.
            mPickStartDateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(
                        View v) {
                    showDialog(DIALOG_PICK_START_DATE);
                }
            });

            mPickStartTimeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(
                        View v) {
                    showDialog(DIALOG_PICK_START_TIME);
                }
            });
            
            mPickEndDateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(
                        View v) {
                    showDialog(DIALOG_PICK_END_DATE);
                }
            });

            mPickEndTimeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(
                        View v) {
                    showDialog(DIALOG_PICK_END_TIME);
                }
            });

            // Toggling the box only changes which buttons are visible; the all-day flag reaches
            // the model later, in updateModelFromViews.
            CheckBox checkbox = (CheckBox) findViewById(R.id.activity_all_day_checkbox);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    // When unchecked, the time buttons come back and are relabelled from the
                    // model, so they show the times picked before they were hidden.
                    if (isChecked) {
                        mPickStartTimeButton.setVisibility(View.GONE);
                        mPickEndTimeButton.setVisibility(View.GONE);
                    } else {
                        mPickStartTimeButton.setVisibility(View.VISIBLE);
                        mPickEndTimeButton.setVisibility(View.VISIBLE);
                        Activity activity = (Activity)getModel();
                        updateDateButtons(activity.getStartTime(), activity.getEndTime());
                    }
                }
            });

            // The address editor is built in code, starts with an empty RelatedAddress, and fills
            // the width of its container.
            mAddressEditor = new EditorAddressView(this, true);
            mAddressEditor.setRelatedAddress(new RelatedAddress());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout addressEditorParentView = (LinearLayout) findViewById(R.id.activity_address_editor_group);
            addressEditorParentView.addView(mAddressEditor, lp);
            
            // Starts a search that returns a contact or user URI; the result arrives in
            // onActivityResult.
            final ImageButton activityParticipantsAddButton = (ImageButton) findViewById(R.id.activity_participants_add_button);
            activityParticipantsAddButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Intent i = new Intent("com.prilaria.action.SEARCH_TO_ADD_RELATIONSHIP");
                    i.setType("vnd.android.cursor.dir/com.prilaria.crm.provider.participant");
                    startActivityForResult(i, REQUEST_ADD_RELATIONSHIP);
                }
            });

            // Same search action, filtered to leads by the MIME type; a returned lead replaces the
            // activity's current lead.
            final ImageButton activityLeadAddButton = (ImageButton) findViewById(R.id.activity_lead_add_button);
            activityLeadAddButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Intent i = new Intent("com.prilaria.action.SEARCH_TO_ADD_RELATIONSHIP");
                    i.setType("vnd.android.cursor.dir/com.prilaria.crm.provider.lead");
                    startActivityForResult(i, REQUEST_ADD_RELATIONSHIP);
                }
            });
        }

        @Override
        protected void onResume() {
            super.onResume();

            // A new observer is made on each resume and bound to a Handler on the UI thread, so
            // reloads triggered by change notifications run there; the types are also reloaded now
            // to catch changes made while paused.
            mActivityTypesContentObserver = new ActivityTypesContentObserver(new Handler());
            getContentResolver().registerContentObserver(ACTIVITY_TYPES_URI, true, mActivityTypesContentObserver);

            mActivityTypeSpinnerAdapter.updateActivityTypes();
        }

        @Override
        protected void onPause() {
            super.onPause();
            // Paired with the registration in onResume, so type changes are not followed while the
            // screen is paused.
            getContentResolver().unregisterContentObserver(mActivityTypesContentObserver);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // A user observer still waiting for the logged-in user's row stops with the screen.
            if (mUserObserver != null) {
                getContentResolver().unregisterContentObserver(mUserObserver);
            }
        }

        @Override
        protected void onActivityResult(
                int requestCode,
                int resultCode,
                Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Cancelled or failed searches are ignored; only an OK result carries a URI to add.
            if (resultCode == RESULT_OK) {
                 addRelatedEntity(data);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            // The long-pressed view is a participant capsule button, so its text, the
            // participant's name, heads the menu.
            menu.setHeaderTitle(((Button)v).getText());

            menu.add(ContextMenu.NONE, ContextMenuItems.REMOVE_PARTICIPANT, 1, getString(R.string.remove_from_activity));
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            boolean performed = false;
            final int menuItemIndex = item.getItemId();
            switch (menuItemIndex) {
                case ContextMenuItems.REMOVE_PARTICIPANT:
                    CapsuleGroup capsuleGroup = (CapsuleGroup) findViewById(R.id.activity_participants_capsule_group);
                    // The capsule id is rebuilt from the stored URI, so it must match the id made
                    // from entity type and id in updateParticipantsUI for the same participant, or
                    // no capsule is removed.
                    capsuleGroup.removeCapsule(CapsuleIdBuilder.buildId(mLongClickedParticipant));
                    // remove participant from the model
                    ((Activity)getModel()).removeParticipant(mLongClickedParticipant);
                    performed = true;
                    break;
                default:
                    Log.w(TAG, "Unrecognized context menu option chosen: " + menuItemIndex);
            }
            return performed;
        }
        
        /**
         * Routes the picked URI by entity type: leads become the activity's lead, contacts and
         * users are added as participants, anything else is only logged.
         */
        private void addRelatedEntity(Intent data) {
            final Uri relatedUri = data.getData();
            final String entityType = NutshellContentProvider.ContentUriUtilities.getEntityTypeForUri(relatedUri);
            if (entityType.equals("leads")) {
                setLead(relatedUri);
            } else if (entityType.equals("contacts") || entityType.equals("users")) {
                addParticipant(relatedUri);
            } else {
                Log.e(TAG, "Attemped to add unsupported URI to activity: " + relatedUri);
            }
        }

        /**
         * The one-argument form works on the screen's model and refreshes the lead block; the
         * two-argument form only changes the given activity and is also used by getNewModel.
         */
        private void setLead(Uri relatedUri) {
            final Activity activity = (Activity)getModel();
            setLead(relatedUri, activity);
            updateLeadUI(activity.getLead());
        }
        /**
         * Reads the picked lead's row from the provider and builds a Lead from it; the cursor is
         * closed before the lead is attached.
         */
        private void setLead(Uri relatedUri, Activity activity) {
            final Cursor c = getContentResolver().query(relatedUri, null, null, null, null);
            Lead lead = new Lead(c);
            c.close();
            activity.setLead(lead);
        }

        /**
         * Adds to the screen's model, then redraws participant capsules from the model's full
         * participant list.
         */
        private void addParticipant(Uri relatedUri) {
            final Activity activity = (Activity)getModel();
            addParticipant(relatedUri, activity);
            updateParticipantsUI(activity.getParticipants());
        }
        /**
         * Builds a User or Contact from the row depending on the URI's entity type; for any other
         * type the participant stays null and is still passed on.
         */
        private void addParticipant(Uri relatedUri, Activity activity) {
            final Cursor c = getContentResolver().query(relatedUri, null, null, null, null);
            BaseModel participant = null;
            String entityType = NutshellContentProvider.ContentUriUtilities.getEntityTypeForUri(relatedUri);
            if (entityType.equals("users")) {
                participant = new User(c);
            } else if (entityType.equals("contacts")) {
                participant = new Contact(c);
            }
            c.close();
            activity.addParticipant(participant);
        }

        /**
         * Builds the user URI from the logged-in user id, for example id 42 gives the Users
         * content URI with /42 appended, and checks whether that row exists yet.
         */
        private void addCurrentUserAsParticipant(Activity activity) {
            final NutshellApplication app = (NutshellApplication)getApplication();
            final int userId = app.getAuthenticator().getLoggedInUserId();
            final Uri currentUserUri = Uri.withAppendedPath(NutshellContentContract.Users.CONTENT_URI, "" + userId);
            final Cursor c = getContentResolver().query(currentUserUri, null, null, null, null);
            // An empty result means the user's row is not in the provider yet, so adding waits for
            // a change notification on that URI.
            if (c.getCount() == 0) {
                // User not found in provider, add a listener so that we can add him later when it's available
                if (mUserObserver == null) {
                    mUserObserver = new UserObserver(new Handler(), activity);
                }
                // Registered with descendants included, so a change anywhere under the user's URI
                // triggers the observer.
                getContentResolver().registerContentObserver(currentUserUri, true, mUserObserver);
            } else {
                addParticipant(currentUserUri, activity);
            }
            c.close();
        }

        /**
         * {@inheritDoc}
         *
         * Copies the activity's fields to the model
         */
        @Override
        protected void updateModelFromViews() {
            // Copies the editable fields into the model before saving; participants and lead are
            // not read here because they are written to the model as they are picked.
            Activity activity = (Activity) getModel();

            String name = ((TextView) findViewById(R.id.activity_name_field))
                    .getText().toString();
            activity.setName(name);

            boolean isAllDay = ((CheckBox) findViewById(R.id.activity_all_day_checkbox)).isChecked();
            activity.setIsAllDay(isAllDay);

            int activityTypePosition = ((Spinner) findViewById(R.id.activity_type_spinner)).getSelectedItemPosition();
            // The spinner position maps straight to the adapter's list, so the selection must be
            // read against the same list the spinner is showing. With no selection the activity
            // keeps its type.
            if (activityTypePosition != Spinner.INVALID_POSITION) {
                ActivityType activityType = (ActivityType) mActivityTypeSpinnerAdapter.getItem(activityTypePosition);
                activity.setActivityType(activityType);
            }

            // With no address from the editor a fresh one is made, so the location name is always
            // stored even when no address was entered.
            RelatedAddress location = mAddressEditor.getRelatedAddress();
            String locationName = ((TextView) findViewById(R.id.activity_location_name)).getText().toString();
            if (location == null) {
                location = new RelatedAddress();
            }
            location.setName(locationName);
            activity.setLocation(location);
        }

        /**
         * Relabels all four picker buttons from the given calendars; dates may be shown in
         * relative form by DateUtils, times use the pattern from the time-format string resource.
         */
        private void updateDateButtons(final Calendar startCal,
                final Calendar endCal) {
            SimpleDateFormat tf = new SimpleDateFormat(getString(R.string.activity_screen_time_format));
            Date startDate = startCal.getTime();
            mPickStartDateButton.setText(DateUtils.GetFormattedOrRelativeDate(startDate, R.string.display_date_format, this));
            mPickStartTimeButton.setText(tf.format(startDate));
            Date endDate = endCal.getTime();
            mPickEndDateButton.setText(DateUtils.GetFormattedOrRelativeDate(endDate, R.string.display_date_format, this));
            mPickEndTimeButton.setText(tf.format(endDate));
        }

        @Override
        protected Dialog onCreateDialog(
                final int id) {
            // Initial picker values come from ActivityScreenHelper's presented start and end times
            // rather than straight from the model.
            Dialog dialog;
            final Activity activity = (Activity)getModel();
            final Calendar startDate = ActivityScreenHelper.presentActivityStartTime(activity);
            final Calendar endDate = ActivityScreenHelper.presentActivityEndTime(activity);

            switch (id) {
                case DIALOG_PICK_START_DATE:
                    dialog = new DatePickerDialog(this, mStartDateSetListener,
                            startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH),
                            startDate.get(Calendar.DAY_OF_MONTH));
                    break;
                case DIALOG_PICK_START_TIME:
                    // The false argument turns off the 24-hour view, so the time picker uses
                    // AM/PM.
                    dialog = new TimePickerDialog(this, mStartTimeSetListener, startDate
                            .get(Calendar.HOUR_OF_DAY), startDate
                            .get(Calendar.MINUTE), false);
                    break;
                case DIALOG_PICK_END_DATE:
                    dialog = new DatePickerDialog(this, mEndDateSetListener,
                            endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH),
                            endDate.get(Calendar.DAY_OF_MONTH));
                    break;
                case DIALOG_PICK_END_TIME:
                    dialog = new TimePickerDialog(this, mEndTimeSetListener, endDate
                            .get(Calendar.HOUR_OF_DAY), endDate
                            .get(Calendar.MINUTE), false);
                    break;
                default:
                    dialog = null;
                    Log.e(TAG, "onCreateDialog called with unknown dialog ID " + id);
            }
            return dialog;
        }

        /**
         * Managed dialogs are built once per id, so this runs before each showing to push the
         * model's current times into the picker; without it a reopened picker would show the
         * values from its first showing.
         */
        @Override
        protected void onPrepareDialog(final int id, final Dialog dialog) {
            final Activity activity = (Activity)getModel();
            final Calendar startDate = ActivityScreenHelper.presentActivityStartTime(activity);
            final Calendar endDate = ActivityScreenHelper.presentActivityEndTime(activity);

            switch (id) {
                case DIALOG_PICK_START_DATE:
                    ((DatePickerDialog)dialog).updateDate(startDate.get(Calendar.YEAR),
                            startDate.get(Calendar.MONTH),
                            startDate.get(Calendar.DAY_OF_MONTH));
                    break;
                case DIALOG_PICK_START_TIME:
                    ((TimePickerDialog)dialog).updateTime(startDate.get(Calendar.HOUR_OF_DAY),
                            startDate.get(Calendar.MINUTE));
                    break;
                case DIALOG_PICK_END_DATE:
                    ((DatePickerDialog)dialog).updateDate(endDate.get(Calendar.YEAR),
                            endDate.get(Calendar.MONTH),
                            endDate.get(Calendar.DAY_OF_MONTH));
                    break;
                case DIALOG_PICK_END_TIME:
                    ((TimePickerDialog)dialog).updateTime(endDate.get(Calendar.HOUR_OF_DAY),
                            endDate.get(Calendar.MINUTE));
                    break;
                default:
                    Log.e(TAG, "onPrepareDialog called with unknown dialog ID " + id);
            }
        }

        /**
         * Creates a new activity with the current user as participant
         *
         * @return A new activity
         */
        @Override
        protected BaseModel getNewModel() {
            // A new activity starts with the logged-in user as participant when that user's row
            // exists, and with the lead passed in the related_lead extra when present.
            final Activity activity = new Activity();
            addCurrentUserAsParticipant(activity);
            // The extra is a lead URI; when it is absent no lead is attached.
            Uri relatedLeadUri = getIntent().getParcelableExtra("related_lead");
            if (relatedLeadUri != null) {
                setLead(relatedLeadUri, activity);
            }
            return activity;
        }

        /* (non-Javadoc)
         * @see com.prilaria.crm.screens.EditScreen#doSaveAction()
         */
        @Override
        public void doSaveAction() {
            // Views are copied into the model first, so edits typed since the last pick count
            // toward the dirty check.
            updateModelFromViews();
            ScreenHelper.dismissSoftKeyboard(this);
            // A model with no changes skips the save task and closes the screen directly.
            if (getModel().isDirty()) {
                final SaveTask task = new SaveTask(this);
                task.execute(new SaveTask.Parameter(getModel(), getContentResolver()));
            } else {
                finish();
            }
        }


        /* (non-Javadoc)
         * @see com.prilaria.crm.screens.EditScreen#doCancelAction()
         */
        @Override
        public void doCancelAction() {
            ScreenHelper.dismissSoftKeyboard(this);
            finish();
        }

        /* (non-Javadoc)
         * @see com.prilaria.ui.EditButtonBar.ButtonOnClickListener#onDoneButtonClick(com.prilaria.ui.EditButtonBar)
         */
        @Override
        public void onDoneButtonClick(EditButtonBar ebb) {
            doSaveAction();
        }

        /* (non-Javadoc)
         * @see com.prilaria.ui.EditButtonBar.ButtonOnClickListener#onCancelButtonClick(com.prilaria.ui.EditButtonBar)
         */
        @Override
        public void onCancelButtonClick(EditButtonBar ebb) {
            doCancelAction();
        }

        @Override
        public void showSavingDialog() {
            showSpinnerWithText(getString(R.string.global_saving));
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

        /* (non-Javadoc)
         * @see com.prilaria.crm.screens.EditScreen#onSaveCompleted()
         */
        @Override
        public void onSaveCompleted(Uri savedUri) {
            // Only a non-null saved URI returns it to the caller with RESULT_OK and closes the
            // screen; a null URI leaves the screen open.
            if (savedUri != null) {
                Intent intent = new Intent();
                intent.setData(savedUri);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

        /**
         * A tap opens the participant's URI for viewing; a long press opens the context menu and
         * records which participant it was for.
         */
        private final class ParticipantCapsuleClickListener extends CapsuleClickListener implements View.OnLongClickListener {
            public ParticipantCapsuleClickListener(Uri u) {
                super(u);
            }
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(Intent.ACTION_VIEW, getUri());  
                startActivity(i);
            }
            @Override
            public boolean onLongClick(View v) {
                // The menu item is chosen by the user after this returns, so the URI is already
                // stored by the time onContextItemSelected reads it.
                openContextMenu(v);
                mLongClickedParticipant = getUri();
                return true;
            }
        }

        /**
         * Spinner adapter over an in-memory list of activity types, reloaded page by page from the
         * provider; observers registered by the spinner are told of each reload.
         */
        private final class ActivityTypesSpinnerAdapter implements SpinnerAdapter {
            private final List<DataSetObserver> mObservers = new ArrayList<DataSetObserver>();

            private List<ActivityType> mActivityTypes;
            private final NutshellScreen mScreen;
            private final Context mContext;
            private final LayoutInflater mLayoutInflater;

            public ActivityTypesSpinnerAdapter(NutshellScreen s) {
                mScreen = s;
                mContext = mScreen.getContext();
                mLayoutInflater = LayoutInflater.from(mContext);
                updateActivityTypes();
            }

            /**
             * Rebuilds the list from scratch on every call. For example, with a page limit of 20
             * and 45 types, pages 1 and 2 return 20 each, page 3 returns 5 and the loop stops with
             * 45; with exactly 40 types, a third request returning 0 ends the loop.
             */
            public void updateActivityTypes() {
                final String selection = null;
                final String[] selectionArgs = null;
                mActivityTypes = new ArrayList<ActivityType>();
                List<ActivityType> typesFound;
                int nTypesFound;
                int pageNum = 1;
                // Keep loading pages while a full page of 20 types comes back
                do {
                    // The page number is passed as a query parameter, starting at 1 and rising by
                    // one per request.
                    final Uri activityTypesUri = ACTIVITY_TYPES_URI.buildUpon().appendQueryParameter("page", ""+(pageNum)).build();
                    pageNum++;
                    Cursor c = getContentResolver()
                            .query(activityTypesUri,
                                    null,
                                    selection,
                                    selectionArgs,
                                    null);
                    typesFound = ActivityType.buildListOfActivityTypes(c);
                    c.close();
                    nTypesFound = typesFound.size();
                    mActivityTypes.addAll(typesFound);
                } while (nTypesFound == NutshellContentContract.FIND_QUERY_LIMIT);
                // An empty result shows the screen's loading spinner until a later reload finds
                // types; a non-empty one dismisses it.
                if (mActivityTypes.size() == 0) {
                    ActivityEditScreen.this.showSpinnerWithText(ActivityEditScreen.this.getString(R.string.loading));
                } else {
                    ActivityEditScreen.this.dismissSpinner();
                }
                // Observers are notified after every reload, including an empty one, so the
                // spinner redraws to match the new list.
                onActivityTypesUpdated();
            }

            /**
             * Linear search by equals over the loaded list; returns the first match or -1 when the
             * type is absent, for example before types have loaded.
             */
            public int getPosition(ActivityType activityType) {
                int position = -1;
                for (int i = 0; i < mActivityTypes.size(); i++) {
                    if (mActivityTypes.get(i).equals(activityType)) {
                        position = i;
                        break;
                    }
                }
                return position;
            }

            private void onActivityTypesUpdated() {
                for (DataSetObserver o : mObservers) {
                    o.onChanged();
                }
            }

            @Override
            public int getCount() {
                return mActivityTypes.size();
            }

            @Override
            public Object getItem(int position) {
                return mActivityTypes.get(position);
            }

            /**
             * The remote id narrowed to int serves as the row id; hasStableIds relies on it being
             * the same for the same type across reloads.
             */
            @Override
            public long getItemId(int position) {
                return mActivityTypes.get(position).getRemoteId().intValue();
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused and only its text is replaced; the layout's root is
                // itself the TextView.
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.activity_type_text_view, parent, false);
                }
                String name = mActivityTypes.get(position).getName();
                ((TextView) convertView).setText(name);
                return convertView;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public boolean isEmpty() {
                return mActivityTypes.isEmpty();
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                mObservers.add(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                // Removes every registration of the observer, even if it was added more than once.
                while (mObservers.remove(observer)) {
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The drop-down layout wraps its text, so the name goes into the child with the
                // activity_type id rather than into the root view.
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.activity_type_drop_down_view, parent, false);
                }
                String name = mActivityTypes.get(position).getName();
                ((TextView) convertView.findViewById(R.id.activity_type)).setText(name);
                return convertView;
            }
        }

        /**
         * Change notifications on activity types are turned into a reload posted to the handler
         * given in onResume.
         */
        private final class ActivityTypesContentObserver extends ContentObserver {
            private Handler mUiThreadHandler;

            public ActivityTypesContentObserver(Handler handler) {
                super(handler);
                mUiThreadHandler = handler;
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // The reload runs as a posted task, so several quick notifications each cause a
                // full reload.
                mUiThreadHandler.post(new ActivityTypesLoader());
            }
        }
        
        /**
         * Holds the activity that was being built when the user's row was missing, so the user is
         * added to that instance once the row shows up.
         */
        private final class UserObserver extends ContentObserver {
            private final Handler mHandler;
            private final Activity mActivity;
            public UserObserver(Handler handler, Activity activity) {
                super(handler);
                mHandler = handler;
                mActivity = activity;
            }
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // Each notification posts one UserAdder to the handler's thread.
                mHandler.post(new UserAdder(mActivity));
            }
            /**
             * Reruns the lookup, which adds the user when the row now exists, then unregisters the
             * shared observer and redraws the capsules for that activity.
             */
            private class UserAdder implements Runnable {
                private final Activity mActivity;
                public UserAdder(Activity activity) {
                    mActivity = activity;
                }
                @Override
                public void run() {
                    addCurrentUserAsParticipant(mActivity);
                    getContentResolver().unregisterContentObserver(mUserObserver);
                    updateParticipantsUI(mActivity.getParticipants());
                }
            }
        }

        private final class ActivityTypesLoader implements Runnable {

            @Override
            public void run() {
                mActivityTypeSpinnerAdapter.updateActivityTypes();
            }
        }

        @Override
        protected int getContentViewLayoutResource() {
            return R.layout.activity_create_screen;
        }

        @Override
        protected int getMenuResource() {
            return 0;
        }

        @Override
        protected int getEditMenuItemId() {
            return 0;
        }

        /**
         * The first load builds a new Activity from the cursor; later loads update the same
         * instance so references to it stay valid.
         */
        @Override
        protected BaseModel updateModelFromCursor(BaseModel model, Cursor cursor) {
            if (model == null) {
                model = new Activity(cursor);
            } else {
                model.update(cursor);
            }
            return model;
        }
        @Override
        protected void updateViewsFromModel(BaseModel model) {
            // The title depends on whether the screen creates or edits an activity; the remaining
            // views are filled from the model in turn.
            Activity activity = (Activity) model;
            getScreenActionBar().setTitle(isCreateScreen() ? R.string.new_activity : R.string.edit_activity);
            ((TextView)findViewById(R.id.activity_name_field)).setText(activity.getName());
            ((CheckBox)findViewById(R.id.activity_all_day_checkbox)).setChecked(activity.isAllDay());
            updateDateButtons(activity.getStartTime(), activity.getEndTime());
            updateLeadUI(activity.getLead());
            updateActivityTypeUI(activity.getActivityType());
            updateParticipantsUI(activity.getParticipants());
            updateLocationUI(activity.getLocation());
        }

        /**
         * A null location leaves both the address editor and the location name field as they are.
         */
        private void updateLocationUI(RelatedAddress location) {
            if (location != null) {
                mAddressEditor.setRelatedAddress(location);
                String name = location.getName();
                // The location name is copied into the name field only when present. A null value
                // leaves whatever the field already shows.
                if (name != null) {
                    ((TextView)findViewById(R.id.activity_location_name)).setText(name);
                }

            }
        }

        /**
         * A type not in the loaded list gives -1, which is logged and still passed to
         * setSelection.
         */
        private void updateActivityTypeUI(ActivityType at) {
            int position = mActivityTypeSpinnerAdapter.getPosition(at);
            if (position == -1) {
                Log.w(TAG, "activity type not found in spinner");
            }
            mActivityTypeSpinner.setSelection(position);
        }

        private void updateParticipantsUI(
                final List<RelatedEntity> participants) {
            // Each participant becomes a capsule; the CONTACT style is used for entity type
            // contacts in any letter case, the USER style for everything else.
            for (final RelatedEntity participant : participants) {
                final String entityType = participant.getEntityType();
                CapsuleGroup.CapsuleType capsuleType;
                if (entityType.equalsIgnoreCase("contacts")) {
                    capsuleType = CapsuleGroup.CapsuleType.CONTACT;
                } else {
                    capsuleType = CapsuleGroup.CapsuleType.USER;
                }
                
                /* Getting entity from entityUri to get the name from that table */
                final Uri u = participant.getUri();
                // The name is not in the participant entry itself, so each one costs a provider
                // query on its own URI.
                final Cursor c = 
                    getContentResolver().query(u, null, null, null, null);

                // Throws IllegalArgumentException when the row has no name column; a row must
                // exist for moveToFirst to land on data.
                final int nameColIdx = c.getColumnIndexOrThrow("name");
                c.moveToFirst();
                String name = c.getString(nameColIdx);
                c.close();
                
                // The capsule id is built from entity type and id, and the click listener keeps
                // the participant's URI for viewing and removal.
                Button b = mParticipantsCapsuleGroup.addCapsule(name, 
                        CapsuleIdBuilder.buildId(participant.getEntityType(), participant.getId()),
                        new ParticipantCapsuleClickListener(participant.getUri()),
                        capsuleType
                        );
                // Registering the button lets a long press open this screen's context menu, whose
                // header uses the button text.
                registerForContextMenu(b);
            }
        }

        /*
         * This sets up the lead capsule on the activity screen.
         */
        private void updateLeadUI(final Lead lead) {
            
            // A present lead shows the lead block with its status chart, name and primary account,
            // and tapping it opens the lead.
            if (lead != null) {
                findViewById(R.id.activity_lead).setVisibility(View.VISIBLE);
                
                final int status = lead.getStatus();
                final int completion = lead.getCompletion();
                final String name = lead.getName();
                final String primaryAccount = lead.getPrimaryAccountName();
                final boolean overdue = lead.isOverdue();
                
                final ImageView pieChart = (ImageView) findViewById(R.id.lead_list_item_icon); 
                // The chart image is picked from status, completion and the overdue flag, in the
                // small size.
                pieChart.setImageResource(StatusPieChartUtils.getPieChartResource(status, completion, overdue, StatusPieChartUtils.Size.SMALL));
                
                ((TextView) findViewById(R.id.lead_list_item_name)).setText(name);

                ((TextView) findViewById(R.id.lead_list_item_account)).setText(primaryAccount);
                
                // The listener captures this lead, so a tap opens the lead shown at the time of
                // this call.
                findViewById(R.id.activity_lead).setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, lead.getUri());
                        startActivity(intent);
                    }
                });
            } else {
                // With no lead the whole lead block is hidden.
                findViewById(R.id.activity_lead).setVisibility(View.GONE);
            }
        }
}

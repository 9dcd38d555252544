/*
 * Shows a lead's status, who opened it, its confidence and its estimated close date, and lets the
 * user change these on the loaded Lead model. The base screen supplies the model, and
 * updateViewsFromModel copies it into the views; listeners set up in onResume write user changes
 * straight back into the model. Choosing open on a closed lead asks for confirmation through a
 * managed dialog, while the other statuses go to a separate change-status activity. Leaving with
 * back saves through SaveTask only when the lead is dirty, and onSaveCompleted either finishes or
 * reloads.
 */
package com.prilaria.crm.screens;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.models.BaseModel;
import com.prilaria.crm.models.Lead;
import com.prilaria.crm.screens.util.LeadScreenHelper;
import com.prilaria.crm.util.SaveTask;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LeadMoreInfoScreen extends BaseEntityScreen implements EditScreen {

    private static final String TAG = LeadMoreInfoScreen.class.getSimpleName();

    private static final String PERCENTAGE_SIGN = "%"; //$NON-NLS-1$

    public static int[] statusCodes = new int[4];

    private SeekBar mConfidenceBar;

    private TextView mConfidenceField;

    private TextView mOpenedByView;

    private Button mPickDateButton;

    private RadioGroup mStatusControl;

    private TextView mStatusAndDateView;

    /**
     * Set only while updateStatusUI checks a segment, so the check-change listener that this
     * triggers does not act as if the user had chosen a status.
     */
    private boolean mProgrammaticStatusControlUpdate = false;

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
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatusControl = (SegmentedRadioGroup)findViewById(R.id.lead_more_info_status_control);
        mStatusAndDateView = (TextView)findViewById(R.id.lead_more_info_date);
        mOpenedByView = (TextView)findViewById(R.id.lead_more_info_openedby);
        mConfidenceBar = (SeekBar)findViewById(R.id.lead_change_confidence_bar);
        mConfidenceField = (TextView)findViewById(R.id.lead_change_confidence_number);
        mPickDateButton = (Button)findViewById(R.id.lead_estimated_close_date_pick_date_button);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are registered in onResume rather than onCreate, so they are set again each
        // time the screen comes back to the foreground.
        mStatusControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                int checkedStatus = getStatusForCheckedId(checkedId);
                int leadStatus = ((Lead)getModel()).getStatus();
                // Acts only when the chosen segment differs from the model's status, so
                // re-checking the segment the lead already has does nothing.
                if (leadStatus != checkedStatus) {
                    onChangeStatus(checkedStatus);
                }

            }
        });

        mConfidenceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            // This also fires when updateViewsFromModel calls setProgress, so the model and the
            // percentage label are written from every change of the bar, whether the user or the
            // code made it.
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int confidence,
                    final boolean fromUser) {
                ((Lead)getModel()).setConfidence(confidence);
                updateConfidenceUI(confidence);
            }
        });

        mPickDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showDialog(DIALOG_CHANGE_EST_CLOSE_DATE);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back never discards edits here: it saves a dirty lead and only finishes at once when
        // nothing changed.
        doSaveAction();
    }

    @Override
    protected BaseModel updateModelFromCursor(final BaseModel model, final Cursor cursor) {
        // Reuses the existing model and refreshes it from the cursor, building a new Lead only on
        // the first load.
        BaseModel realModel = model;
        if (realModel == null) {
            realModel = new Lead(cursor);
        }
        else {
            realModel.update(cursor);
        }
        return realModel;
    }

    @Override
    protected void updateViewsFromModel(final BaseModel model) {
        Lead lead = (Lead)model;

        getScreenActionBar().setTitle(lead.getName());

        Date estimatedCloseDate = lead.getEstimatedCloseDate();
        // With no estimated close date the button keeps the text it already has.
        if (estimatedCloseDate != null) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            String estimatedCloseDateString = dateFormat.format(estimatedCloseDate);
            mPickDateButton.setText(estimatedCloseDateString);
        }

        String openedByString = new StringBuilder(getString(R.string.lead_more_info_opened_by))
                .append(" ").append(lead.getCreatorName()).toString();
        mOpenedByView.setText(openedByString);

        // Sets the status segment and date line before the confidence bar is moved.
        updateStatusUI(lead);
        mConfidenceBar.setProgress(lead.getConfidence());
    }

    @Override
    protected void updateModelFromViews() {

    }

    @Override
    protected int getContentViewLayoutResource() {
        return R.layout.lead_more_info_screen;
    }

    @Override
    public void doSaveAction() {
        // A new SaveTask gets the current model and this screen's content resolver; the task
        // reports back through the EditScreen callbacks below.
        if (isSaveNecessary()) {
            final SaveTask task = new SaveTask(this);
            task.execute(new SaveTask.Parameter(getModel(), getContentResolver()));
        }
        else {
            finish();
        }
    }

    private final boolean isSaveNecessary() {
        Lead lead = (Lead)getModel();
        return lead.isDirty();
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
        Toast.makeText(this, getText(R.string.global_save_successful).toString(),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showUnsuccessfulSaveMessage() {
        Toast.makeText(this, getText(R.string.global_save_failed).toString(), Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onSaveCompleted(final Uri savedUri) {
        // A non-null uri counts as a successful save and closes the screen; a null uri keeps the
        // screen open and reloads the model, throwing away the unsaved edits.
        if (savedUri != null) {
            finish();
        }
        else {
            forceReloadModel();
        }
    }

    /**
     * For a confidence of 75 the label reads "75%".
     */
    private final void updateConfidenceUI(final Integer confidence) {
        mConfidenceField.setText(new StringBuilder(confidence.toString()).append(PERCENTAGE_SIGN)
                .toString());
    }

    // Lead status codes: 0 = open, 10 = won, 11 = lost, 12 = cancelled
    private static final int getStatusForCheckedId(final int checkedId) {
        // Starts as OPEN, so any id that matches none of the four segments maps to the open
        // status.
        int status = NutshellContentContract.Leads.Status.OPEN;
        switch (checkedId) {
            case R.id.lead_more_info_status_control_open:
                status = NutshellContentContract.Leads.Status.OPEN;
                break;
            case R.id.lead_more_info_status_control_won:
                status = NutshellContentContract.Leads.Status.WON;
                break;
            case R.id.lead_more_info_status_control_lost:
                status = NutshellContentContract.Leads.Status.LOST;
                break;
            case R.id.lead_more_info_status_control_cancelled:
                status = NutshellContentContract.Leads.Status.CANCELLED;
                break;
        }
        return status;
    }

    private final void updateStatusUI(final Lead lead) {
        int currentStatus = lead.getStatus();

        // mStatusControl.check runs the check-change listener before returning, so the flag must
        // be raised before the switch and cleared after it.
        mProgrammaticStatusControlUpdate = true;

        Date dateForStatus = null;
        String statusString = null;
        switch (currentStatus) {
            case NutshellContentContract.Leads.Status.OPEN:
                mStatusControl.check(R.id.lead_more_info_status_control_open);
                statusString = getString(R.string.lead_more_info_status_opened);
                // An open lead shows its creation time, while the three closed statuses show the
                // closed time.
                dateForStatus = lead.getCreatedTime();
                break;
            case NutshellContentContract.Leads.Status.WON:
                mStatusControl.check(R.id.lead_more_info_status_control_won);
                statusString = getString(R.string.lead_more_info_status_won);
                dateForStatus = lead.getClosedTime();
                break;
            case NutshellContentContract.Leads.Status.LOST:
                mStatusControl.check(R.id.lead_more_info_status_control_lost);
                statusString = getString(R.string.lead_more_info_status_lost);
                dateForStatus = lead.getClosedTime();
                break;
            case NutshellContentContract.Leads.Status.CANCELLED:
                mStatusControl.check(R.id.lead_more_info_status_control_cancelled);
                statusString = getString(R.string.lead_more_info_status_cancelled);
                dateForStatus = lead.getClosedTime();
                break;
            default:
                break;
        }

        mProgrammaticStatusControlUpdate = false;

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // When the date is null only the label and a trailing space are shown.
        mStatusAndDateView.setText(new StringBuilder(String.valueOf(statusString)).append(" ")
                .append(dateForStatus == null ? "" : dateFormat.format(dateForStatus)).toString());
    }

    private final void onChangeStatus(final int status) {
        // Ignored while updateStatusUI is setting the control, so loading a lead never opens the
        // reopen dialog or the change-status activity.
        if (!mProgrammaticStatusControlUpdate) {
            if (status == NutshellContentContract.Leads.Status.OPEN) {
                onChangeToOpenStatus();
            }
            else {
                // Any status other than open goes to another activity, which gets the lead's uri
                // as its data and the new status code as an int extra.
                Intent intent = new Intent("com.prilaria.crm.action.CHANGESTATUS", getUri());
                intent.putExtra("com.prilaria.crm.extra.NEWSTATUS", status);
                startActivity(intent);
            }
        }
    }

    /**
     * Ids for the screen's managed dialogs, used with showDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_CHANGE_EST_CLOSE_DATE = 3;

    private static final int DIALOG_REOPEN_LEAD = 4;

    private final DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(final DatePicker view, final int year, final int monthOfYear,
                final int dayOfMonth) {
            Lead lead = (Lead)getModel();
            // DatePicker months start at zero, as Calendar's do, so year Y, month 0, day 15 gives
            // the fifteenth of January at local midnight.
            Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
            lead.setEstimatedCloseDate(date);
            // Redraws the whole screen, so the button shows the new date; the date is only saved
            // later, through doSaveAction.
            updateViewsFromModel(lead);
        }
    };

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_CHANGE_EST_CLOSE_DATE: {
                // onCreateDialog runs once per id, so the starting date here only counts the first
                // time the dialog is built.
                Calendar c = LeadScreenHelper.getEstimatedCloseDateAsCalendar((Lead)getModel());
                dialog =
                        new DatePickerDialog(this, this.mDateSetListener, c.get(Calendar.YEAR),
                                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            }
                break;

            case DIALOG_REOPEN_LEAD: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog cannot be cancelled with back or an outside tap, so the user has to
                // choose one of the two buttons.
                builder.setMessage(R.string.lead_more_info_reopen_alert_title).setCancelable(false)
                        .setPositiveButton(R.string.lead_more_info_reopen_alert_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                            final int which) {
                                        onReopenLead();
                                    }
                                })
                        .setNegativeButton(R.string.lead_more_info_reopen_alert_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                            final int which) {
                                        dialog.cancel();
                                        onReopenLeadCancelled();
                                    }
                                });
                // The same dialog object is kept and shown again the next time this id is
                // requested.
                dialog = builder.create();
            }
                break;

            default:
                dialog = null;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        switch (id) {
            case DIALOG_CHANGE_EST_CLOSE_DATE:
                // Runs before each showing, moving the picker to the model's current estimated
                // close date, which may have changed since the dialog was first built.
                Calendar c = LeadScreenHelper.getEstimatedCloseDateAsCalendar((Lead)getModel());
                ((DatePickerDialog)dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));
                break;
        }
    }

    private final void onChangeToOpenStatus() {
        // Reopening always asks first; only the positive button changes the model.
        showDialog(DIALOG_REOPEN_LEAD);
    }

    private final void onReopenLead() {
        ((Lead)getModel()).setStatus(NutshellContentContract.Leads.Status.OPEN);
        doSaveAction();
    }

    private final void onReopenLeadCancelled() {
        // Leaves the model untouched and hands back to updateContent from the base screen.
        updateContent();
    }

}

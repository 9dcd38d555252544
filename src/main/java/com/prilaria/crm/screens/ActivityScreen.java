/*
 * Shows one calendar activity record and lets the user act on it. updateModelFromCursor builds or
 * refreshes an Activity from a cursor, and updateViewsFromModel renders its title, date range,
 * location, participant capsules, linked lead and log section. Tapping a participant opens a
 * contact or emails a user. If a user row has no email yet, a content observer waits for the row
 * to change and then retries once. Long-pressing a participant offers removal, which edits the
 * model and saves it through SaveTask, whose progress and result callbacks land in the EditScreen
 * methods at the end.
 */
package com.prilaria.crm.screens;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentProvider;
import com.prilaria.crm.models.Activity;
import com.prilaria.crm.models.ActivityType;
import com.prilaria.crm.models.BaseModel;
import com.prilaria.crm.models.Lead;
import com.prilaria.crm.models.RelatedAddress;
import com.prilaria.crm.models.RelatedEntity;
import com.prilaria.crm.models.User;
import com.prilaria.crm.util.SaveTask;
import com.prilaria.ui.CapsuleClickListener;
import com.prilaria.ui.CapsuleGroup;
import com.prilaria.ui.CapsuleIdBuilder;
import com.prilaria.ui.DateUtils;
import com.prilaria.ui.StatusPieChartUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityScreen extends BaseEntityScreen implements EditScreen {
    
    private static final String TAG = ActivityScreen.class.getSimpleName();
    
    /**
     * These ids double as the MenuItem ids added in onCreateContextMenu, and onContextItemSelected
     * switches on them, so each must stay distinct.
     */
    private static class ContextMenuItems {
        public static final int LOG_TEXT = 0;
        public static final int LOG_AUDIO = 1;
        public static final int LOG_VIDEO = 2;
        public static final int REMOVE_PARTICIPANT = 3;
    }
    
    /**
     * Assigned on every render by updateViewsFromModel and read later by the log and removal
     * actions, so those actions assume at least one render has happened.
     */
    protected Activity mActivity;
    /**
     * The three reference days are captured once in onCreate and never refreshed, so a screen left
     * open past midnight still formats relative dates against the day it was created.
     */
    private Calendar mNowCal;
    private Calendar mYesterdayCal;
    private Calendar mTomorrowCal;
    
    /**
     * Holds the buttons of the current render's participants; onCreateContextMenu checks
     * membership here to choose between the removal menu and the log menu.
     */
    private final List<Button> mParticipantButtons = new ArrayList<Button>();
    /**
     * These flags decide whether the audio and video entries appear in the log context menu.
     */
    protected boolean mDeviceSupportsAudioRecording = false;
    protected boolean mDeviceSupportsVideoRecording = false;
    
    /**
     * Set by a participant long click and read when the removal item is picked, so removal acts on
     * the last participant long-pressed.
     */
    private Uri mLongClickedParticipant = null;
    
    /**
     * Second email attempt, run on the handler after the user row changes: it re-queries the row
     * and opens an email only if the address is now present.
     */
    private class EmailLauncher implements Runnable {
        private Uri mUri;
        
        public EmailLauncher(Uri uri) {
            mUri = uri;
        }
        
        public void run() {
            // The spinner is dismissed first, so it closes even when the row still has no email;
            // in that case nothing else happens and no new observer is registered.
            dismissSpinner();
            
            Cursor cursor = getContentResolver().query(mUri,
                    null, null, null, null);
            // Managing the cursor ties its lifetime to this screen instead of closing it here.
            startManagingCursor(cursor);
            
            if (cursor.getCount() != 0) {
                User user = new User(cursor);
                if (user.getEmail() != null) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ user.getEmail() });
                    startActivity(emailIntent);
                }
            }
        }
    }
    
    /**
     * One-shot observer created by attemptToEmailUser for a user row whose email has not been
     * loaded yet.
     */
    private class UserEmailObserver extends ContentObserver {
        protected Handler mHandler;
        protected Uri mUri;
        private boolean mLaunchPosted = false;
        
        public UserEmailObserver(Uri uri, Handler handler) {
            super(handler);
            mHandler = handler;
            mUri = uri;
        }
        
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            
            // The first change notification for the uri, or for any uri below it, since the
            // observer is registered with descendants included, posts the one launch attempt.
            // Notifications already queued with it are ignored.
            if (!mLaunchPosted) {
                mLaunchPosted = true;
                // Unregistering inside the first callback means this observer never fires again
                // for later changes to the row.
                getContentResolver().unregisterContentObserver(this);
                mHandler.post(new EmailLauncher(mUri));
            }
        }
    }
    
    /**
     * One listener per participant capsule, carrying that participant's content uri for both tap
     * and long-press handling.
     */
    private class ParticipantCapsuleClickListener extends CapsuleClickListener implements View.OnLongClickListener {
        public ParticipantCapsuleClickListener(Uri destination) {
            super(destination);
        }
        
        public void onClick(View v) {
            // The entity type comes from the uri, not the capsule style: "contacts" opens the
            // contact, "users" starts an email, and anything else is only logged.
            String entityType = NutshellContentProvider.ContentUriUtilities.getEntityTypeForUri(getUri());
            if (entityType.equals("contacts")) {
                Intent showCapsuleEntityIntent = new Intent(Intent.ACTION_VIEW, getUri());
                startActivity(showCapsuleEntityIntent);
            } else if (entityType.equals("users")) {
                attemptToEmailUser(getUri());
            } else {
                Log.w(TAG, "Capsule type clicked that is *not* a User or Contact.");
            }
        }
        
        /**
         * Returning true consumes the long press, so the ordinary click handler does not also run.
         */
        public boolean onLongClick(View v) {
            openContextMenu(v);
            mLongClickedParticipant = getUri();
            
            return true;
        }
    }
    
    /**
     * Emails a user immediately when the row already holds an address. If the row exists but the
     * email is null, a spinner is shown and UserEmailObserver retries once the row changes. An
     * empty cursor does nothing, with no spinner and no observer.
     */
    public void attemptToEmailUser(Uri uri) {
        Cursor cursor = getContentResolver().query(uri,
                null, null, null, null);
        startManagingCursor(cursor);
        if (cursor.getCount() != 0) {
            User user = new User(cursor);
            if (user.getEmail() != null) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ user.getEmail() });
                startActivity(emailIntent);
            } else {
                // stub, need to load
                getContentResolver().registerContentObserver(uri, true, new UserEmailObserver(uri, new Handler()));
                showSpinnerWithText(getString(R.string.loading));
            }
        }
    }
    
    /**
     * Builds the relative-date reference calendars and the recording capability flags used by the
     * context menu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mNowCal = Calendar.getInstance();
        
        mYesterdayCal = Calendar.getInstance();
        mYesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
        
        mTomorrowCal = Calendar.getInstance();
        mTomorrowCal.add(Calendar.DAY_OF_YEAR, 1);
        
        PackageManager pm = getPackageManager();
        // Audio is marked supported without a feature check, while video depends on the device
        // reporting a camera.
        mDeviceSupportsAudioRecording = true;
        
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            mDeviceSupportsVideoRecording = true;
        }
    }
    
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
        mActivity = (Activity)model;
        
        final ActivityType at = mActivity.getActivityType();
        if (at != null) {
            getScreenActionBar().setTitle(at.getName());
        }
        
        ((TextView)findViewById(R.id.activity_name)).setText(mActivity.getName());
        
        final Calendar startCal = mActivity.getStartTime();
        // The start time is dereferenced unconditionally, so the model must always have one; only
        // the end time may be null here.
        final Date startDate = startCal.getTime();
        
        final Calendar endCal = mActivity.getEndTime();
        final Date endDate = (endCal == null) ? null : endCal.getTime();
        
        final SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.activity_screen_date_format));
        final SimpleDateFormat timeFormat = new SimpleDateFormat(getString(R.string.activity_screen_time_format));
        String dateString = "";
        // All-day activities show just a date, or "start - end" when the day of year differs, for
        // example 3 March to 4 March gives two formatted dates joined by " - ".
        if (mActivity.isAllDay()) {
            dateString = DateUtils.GetFormattedOrRelativeDate(startDate, dateFormat, this, mNowCal, mTomorrowCal, mYesterdayCal);
            
            if (endCal != null && (startCal.get(Calendar.DAY_OF_YEAR) != endCal.get(Calendar.DAY_OF_YEAR))) {
                dateString += " - ";
                dateString += DateUtils.GetFormattedOrRelativeDate(endDate, dateFormat, this, mNowCal, mTomorrowCal, mYesterdayCal);
            }
        } else {
            // Same day? Format like: 8 am - 12 pm, Tomorrow
            if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) &&
                    startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)) {
                dateString += timeFormat.format(startDate).toLowerCase();
                dateString += " - ";
                dateString += timeFormat.format(endDate).toLowerCase();
                dateString += ", ";
                dateString += DateUtils.GetFormattedOrRelativeDate(startDate, dateFormat, this, mNowCal, mTomorrowCal, mYesterdayCal);
            } else {
                dateString += timeFormat.format(startDate).toLowerCase();
                dateString += ", ";
                dateString += DateUtils.GetFormattedOrRelativeDate(startDate, dateFormat, this, mNowCal, mTomorrowCal, mYesterdayCal);
                dateString += " - ";
                dateString += timeFormat.format(endDate).toLowerCase();
                dateString += ", ";
                dateString += DateUtils.GetFormattedOrRelativeDate(endDate, dateFormat, this, mNowCal, mTomorrowCal, mYesterdayCal);
            }
        }
        
        ((TextView)findViewById(R.id.activity_date)).setText(dateString);
        
        final RelatedAddress location = mActivity.getLocation();
        if (location != null) {
            String locationName = location.getName();
            if (locationName != null) {
                ((TextView)findViewById(R.id.activity_location_name)).setText(locationName);
                ((TextView)findViewById(R.id.activity_location_name)).setVisibility(View.VISIBLE);
            } else {
                ((TextView)findViewById(R.id.activity_location_name)).setVisibility(View.GONE);
            }
            
            // The address is joined with newlines. If it reduces to just the country, the address
            // line is hidden as adding nothing.
            String address = location.getString("\n");
            if (address.equals(location.getCountry())) {
                findViewById(R.id.activity_location).setVisibility(View.GONE);
            } else {
                ((TextView)findViewById(R.id.activity_location)).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.activity_location)).setText(address);
            }
            
            // The divider under the date is hidden only when neither a location name nor a usable
            // address line is shown.
            if ((address.equals(location.getCountry()) || (address.equals(""))) && locationName == null) {
                findViewById(R.id.date_bottom_border).setVisibility(View.GONE);
            } else {
                findViewById(R.id.date_bottom_border).setVisibility(View.VISIBLE);
            }            
            
            // Both location views share one listener that starts the intent built by the address
            // itself.
            View.OnClickListener locationClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = location.getActionIntent();
                    startActivity(intent);
                }
            };
            
            findViewById(R.id.activity_location).setOnClickListener(locationClickListener);
            findViewById(R.id.activity_location_name).setOnClickListener(locationClickListener);
        } else {
            ((TextView)findViewById(R.id.activity_location)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.activity_location_name)).setVisibility(View.GONE);
            findViewById(R.id.date_bottom_border).setVisibility(View.GONE);
        }
        
        // Capsules of participants who are gone are dropped after the loop.
        final CapsuleGroup participantCapsules = (CapsuleGroup)findViewById(R.id.activity_participants_capsule_group);
        final Set<String> participantIds = new HashSet<String>();
        mParticipantButtons.clear();
        for (final RelatedEntity m : mActivity.getParticipants()) {
            // Only "contacts" (case-insensitive) gets the contact style; every other entity type
            // is drawn as a user.
            final CapsuleGroup.CapsuleType type = (m.getEntityType().toLowerCase().equals("contacts")) ? CapsuleGroup.CapsuleType.CONTACT : CapsuleGroup.CapsuleType.USER;
            final String id = CapsuleIdBuilder.buildId(m.getEntityType(), m.getId());
            // Every id added this pass is kept so retainCapsules can drop capsules left over from
            // a previous render.
            participantIds.add(id);
            Button b = participantCapsules.addCapsule(m.getName(), id, new ParticipantCapsuleClickListener(m.getUri()), type);
            mParticipantButtons.add(b);
            // Registering each button lets onCreateContextMenu recognise it as a participant and
            // offer removal.
            registerForContextMenu(b);
        }
        participantCapsules.retainCapsules(participantIds);
        
        final Lead lead = mActivity.getLead();
        if (lead != null) {
            findViewById(R.id.activity_lead).setVisibility(View.VISIBLE);
            
            final int status = lead.getStatus();
            final int completion = lead.getCompletion();
            final double value = lead.getValue();
            final String name = lead.getName();
            final String primaryAccount = lead.getPrimaryAccountName();
            final boolean overdue = lead.isOverdue();
            
            ((ImageView)findViewById(R.id.lead_list_item_icon)).setImageResource(StatusPieChartUtils.getPieChartResource(status, completion, overdue, StatusPieChartUtils.Size.SMALL));
            ((TextView)findViewById(R.id.lead_list_item_price)).setText(getString(R.string.currency_symbol)+Math.round(value));
            ((TextView)findViewById(R.id.lead_list_item_name)).setText(name);
            ((TextView)findViewById(R.id.lead_list_item_account)).setText(primaryAccount);
            findViewById(R.id.activity_lead).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, lead.getUri());
                    startActivity(intent);
                }
            });
        } else {
            findViewById(R.id.activity_lead).setVisibility(View.GONE);
        }
        
        final ViewGroup logViewGroup = (ViewGroup)findViewById(R.id.activity_log_layout);
        // Clearing first keeps repeated renders from stacking log views; stub activities leave the
        // area empty.
        logViewGroup.removeAllViews();
        
        if (!mActivity.isStub()) {
            // A logged activity shows its note and author, with empty text for missing fields. An
            // unlogged one shows a log button instead.
            if (mActivity.isLogged()) {
                getLayoutInflater().inflate(R.layout.activity_text_log_note, logViewGroup);
                String loggedByUserName = mActivity.getLoggedByUserName();
                TextView loggedByView = ((TextView)findViewById(R.id.activity_loggedby));
                if (loggedByUserName != null) {
                    loggedByView.setText(" " + getString(R.string.by) + " " + loggedByUserName);
                } else {
                    loggedByView.setText("");
                }
                String logNote = mActivity.getLogNote();
                if (logNote != null) {
                    ((TextView)findViewById(R.id.activity_log_note_content)).setText(logNote);
                } else {
                    ((TextView)findViewById(R.id.activity_log_note_content)).setText("");
                }
            } else {
                getLayoutInflater().inflate(R.layout.activity_log_button, logViewGroup);
                
                // An activity whose start is still in the future gets a disabled log button with
                // no click handler; past or current ones can be logged.
                if (startCal.after(Calendar.getInstance())) {
                    ((Button)findViewById(R.id.activity_log_button)).setEnabled(false);
                } else {
                    Button logButton = ((Button)findViewById(R.id.activity_log_button));
                    logButton.setEnabled(true);
                    logButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            logActivityText();
                        }
                    });
                }
            }
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (mParticipantButtons.contains(v)) {
            menu.setHeaderTitle(((Button)v).getText());
            menu.add(ContextMenu.NONE, ContextMenuItems.REMOVE_PARTICIPANT, 1, getString(R.string.remove_from_activity));
        } else {
            menu.setHeaderTitle(getString(R.string.log_activity));
            int menuPos = 1;
            menu.add(ContextMenu.NONE, ContextMenuItems.LOG_TEXT, menuPos++, getString(R.string.text_note));
            if (mDeviceSupportsAudioRecording) menu.add(ContextMenu.NONE, ContextMenuItems.LOG_AUDIO, menuPos++, getString(R.string.audio_note));
            if (mDeviceSupportsVideoRecording) menu.add(ContextMenu.NONE, ContextMenuItems.LOG_VIDEO, menuPos++, getString(R.string.video_note));
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        
        boolean result = false;
        
        switch(menuItemIndex) {
        case ContextMenuItems.LOG_TEXT:
            logActivityText();
            result = true;
            break;
        case ContextMenuItems.LOG_AUDIO:
            logActivityAudio();
            result = true;
            break;
        case ContextMenuItems.LOG_VIDEO:
            logActivityVideo();
            result = true;
            break;
        case ContextMenuItems.REMOVE_PARTICIPANT:
            ((CapsuleGroup)findViewById(R.id.activity_participants_capsule_group)).removeCapsule(CapsuleIdBuilder.buildId(mLongClickedParticipant));
            mActivity.removeParticipant(mLongClickedParticipant);
            doSaveAction();
            result = true;
            break;
        default:
            Log.w(TAG, "Unrecognized context menu option chosen: " + menuItemIndex);
            break;
        }
        
        return result;
    }
    
    private void logActivityText() {
        // Each log action starts an intent on the activity's uri, and the action string decides
        // which screen handles it.
        Intent intent = new Intent("com.prilaria.crm.action.LOGACTIVITY", mActivity.getUri());
        startActivity(intent);
    }
    
    private void logActivityAudio() {
        Intent intent = new Intent("com.prilaria.crm.action.LOGACTIVITY_AUDIO", mActivity.getUri());
        startActivity(intent);
    }
    
    private void logActivityVideo() {
        Intent intent = new Intent("com.prilaria.crm.action.LOGACTIVITY_VIDEO", mActivity.getUri());
        startActivity(intent);
    }
    
    @Override
    protected int getContentViewLayoutResource() {
        return R.layout.activity_screen;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.activity_menu;
    }

    @Override
    protected int getEditMenuItemId() {
        return R.id.edit_activity_menu_item;
    }
    
    @Override
    protected BaseModel getNewModel() {
        return null;
    }
    
    @Override
    protected void updateModelFromViews() {
    }

    public void doSaveAction() {
        // Saves whatever getModel returns in the background. This screen is passed to the task so
        // it can report through the EditScreen methods below.
        SaveTask task = new SaveTask(this);
        task.execute(new SaveTask.Parameter(getModel(), getContentResolver()));
    }

    public void doCancelAction() {
    }

    public void showSavingDialog() {
        showSpinnerWithText(getText(R.string.global_saving).toString());
    }

    public void dismissSavingDialog() {
        dismissSpinner();
    }

    public void showSuccessfulSaveMessage() {
        Toast.makeText(this, getText(R.string.global_save_successful).toString(), Toast.LENGTH_SHORT).show();
    }

    public void showUnsuccessfulSaveMessage() {
        Toast.makeText(this, getText(R.string.global_save_failed).toString(), Toast.LENGTH_SHORT).show();
    }

    /**
     * The returned uri is ignored; updateContent is called to refresh the screen after a
     * successful save.
     */
    public void onSaveCompleted(Uri uri) {
        updateContent();
    }
}

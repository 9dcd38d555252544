/*
 * Runs an Android activity that builds a new lead, lets the user attach accounts, contacts,
 * products, competitors, a market, a confidence value and an estimated close date, then saves it.
 * Views are filled from the model in updateViewsFromModel, which waits until markets can be read
 * from the content provider; a content observer registered in onResume and removed in onPause
 * re-runs that refresh when market data changes. Relationships come from a search activity started
 * for a result, then go through either a product dialog or a relationship dialog whose callbacks
 * write into the lead and redraw the capsules. Saving hands the model to a SaveTask, and a saved
 * URI is returned to the caller before the screen closes.
 */
package com.prilaria.crm.screens;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.models.BaseModel;
import com.prilaria.crm.models.Lead;
import com.prilaria.crm.models.Market;
import com.prilaria.crm.models.RelatedCompetitor;
import com.prilaria.crm.models.RelatedEntity;
import com.prilaria.crm.models.RelatedProduct;
import com.prilaria.crm.screens.util.LeadScreenHelper;
import com.prilaria.crm.util.SaveTask;
import com.prilaria.ui.CapsuleGroup;
import com.prilaria.ui.CapsuleIdBuilder;
import com.prilaria.ui.EditButtonBar;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the edit bar, the view buttons, the seek bar and both dialogs, so
 * every user action lands in one of the methods below and edits the same Lead returned by
 * getModel.
 */
public class LeadCreateScreen extends BaseEntityScreen implements EditScreen, EditButtonBar.ButtonOnClickListener,
       View.OnClickListener, RelationshipDialog.OnRelationshipSaveListener, ProductDialog.OnProductChangeListener,
       SeekBar.OnSeekBarChangeListener {

    private static final String TAG = LeadCreateScreen.class.getSimpleName();

    /**
     * Request code passed by startSearchForContentType; onActivityResult reacts to any RESULT_OK
     * without checking it.
     */
    private static final int REQUEST_ADD_RELATIONSHIP = 1;    
    /**
     * Confidence shown when the lead has none yet, for example a null confidence puts the bar at
     * 10 and the label at "10%".
     */
    private static final int DEFAULT_CONFIDENCE = 10;
    /**
     * Id for the managed date dialog, shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_CHANGE_ESTIMATED_CLOSE_DATE = 11;
    private static final String PERCENTAGE_SIGN = "%";
    
    private static final Uri MARKETS_URI = NutshellContentContract.Markets.CONTENT_URI;

    private Button mPickMarketButton;
    private Button mPickDateButton;
    private SeekBar mConfidenceBar;
    private TextView mConfidenceField;

    /**
     * Created once by getEstimatedCloseDateListener and reused, so the managed dialog keeps one
     * listener.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener;

    /**
     * Reloaded on every updateViewsFromModel call; the market picker builds its choices from this
     * list.
     */
    private List<Market> mMarkets;

    /**
     * A new instance is made on each resume and unregistered on the matching pause.
     */
    private MarketsContentObserver mMarketsContentObserver;

    //
    // Activity callbacks
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults for all models
        final EditButtonBar editBar = (EditButtonBar) findViewById(R.id.button_bar);
        // Done and cancel taps arrive in onDoneButtonClick and onCancelButtonClick, which save or
        // finish.
        editBar.setButtonOnClickListener(this);

        // Set button label
        editBar.getDoneButton().setText(R.string.lead_create_screen_create_lead);

        // Lead-specific
        findViewById(R.id.button_add_account).setOnClickListener(this);
        findViewById(R.id.button_add_contact).setOnClickListener(this);
        findViewById(R.id.button_add_product).setOnClickListener(this);
        findViewById(R.id.button_add_competitor).setOnClickListener(this);

        // Bind gui components
        mConfidenceBar = (SeekBar) findViewById(R.id.lead_change_confidence_bar);
        // Every progress change, whether from the user or from setProgress, goes through
        // onProgressChanged and is written to the lead.
        mConfidenceBar.setOnSeekBarChangeListener(this);
        
        mConfidenceField = (TextView) findViewById(R.id.lead_change_confidence_number);

        mPickMarketButton = (Button) findViewById(R.id.lead_create_screen_pick_market_button);
        // This placeholder stays until updateMarketViews finds a market with a non-null name.
        mPickMarketButton.setText(R.string.lead_pick_a_market);
        mPickMarketButton.setOnClickListener(this);

        mPickDateButton = (Button) findViewById(R.id.lead_estimated_close_date_pick_date_button);
        mPickDateButton.setText(R.string.lead_estimated_close_date_picker);
        mPickDateButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // Register observers
        mMarketsContentObserver = new MarketsContentObserver();
        // With notifyForDescendants set to true, changes to any URI below the markets URI also
        // trigger onChange.
        getContentResolver().registerContentObserver(MARKETS_URI, true, mMarketsContentObserver);
        
        super.onResume();
    }
    
    /**
     * Removes the observer made in onResume, so no market change refreshes the views while the
     * screen is paused.
     */
    @Override
    protected void onPause() {
        // Unregister all observers
    	getContentResolver().unregisterContentObserver(mMarketsContentObserver);
    	super.onPause();
    }

    //
    // Activity overrides
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result is treated as a picked relationship; data is read without a null
        // check in addRelationshipWithData.
        if (resultCode == RESULT_OK) {
            addRelationshipWithData(data);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Stays null for any id other than the close date dialog.
    	Dialog d = null;
    	switch (id) {
   		case DIALOG_CHANGE_ESTIMATED_CLOSE_DATE:
    		// Seeds the picker from the lead's estimated close date as turned into a Calendar by
    		// the helper.
    		Calendar c = LeadScreenHelper.getEstimatedCloseDateAsCalendar((Lead) getModel());
    		d = new DatePickerDialog(this, getEstimatedCloseDateListener(), c.get(Calendar.YEAR),
    				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    		break;
    	}
    	return d;
    }
    
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
    	switch (id) {
   		case DIALOG_CHANGE_ESTIMATED_CLOSE_DATE:
    		// The activity keeps the dialog after its first creation, so each later showing
    		// resyncs the picker to the lead's current date here.
    		final Calendar c = LeadScreenHelper.getEstimatedCloseDateAsCalendar((Lead) getModel());
    		((DatePickerDialog) dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    		break;
    	}
    }

    //
    // BaseEntityScreen abstract method implementations
    //

    @Override
    protected void updateViewsFromModel(BaseModel model) {
        // Early exit: Resources not yet loaded
        mMarkets = fetchMarkets(getContentResolver());
        // No markets yet means data is still loading; the spinner stays up until the observer's
        // onChange calls this method again.
        if (mMarkets == null || mMarkets.size() == 0) {
            // Still loading, wait for observer
            showSpinnerWithText(this.getString(R.string.loading));
            return;
        }
        dismissSpinner();

        final Lead lead = (Lead) model;
        updateCapsuleViews(lead); // Query-free
        
        // Update confidence
        final Integer c = lead.getConfidence();
        // Unboxing only when non-null avoids a NullPointerException for a lead with no confidence.
        final int confidence = c == null ? DEFAULT_CONFIDENCE : c;
        // setProgress notifies onProgressChanged when the value changes, which stores the value on
        // the lead, so a default shown here can end up written to the model.
        updateConfidenceUI(confidence);

        updateMarketViews(lead);
        updateEstimatedCloseDateViews(lead);
    }

    @Override
    protected BaseModel getNewModel() {
        // Gives the base screen a fresh, empty lead to edit, since this screen only creates.
        return new Lead();
    }

    @Override
    protected int getContentViewLayoutResource() {
        return R.layout.lead_create_screen;
    }

    @Override
    protected void updateModelFromViews() {
    	 // No-op
    }

    @Override
    protected int getMenuResource() {
        // No menu;
        return 0;
    }
    
    @Override
    protected int getEditMenuItemId() {
        // Not offering edit screen
        return 0;
    }

    //
    // EditScreen methods
    //

    @Override
    public void onDoneButtonClick(EditButtonBar ebb) {
        doSaveAction();
    }
    
    @Override
    public void onCancelButtonClick(EditButtonBar ebb) {
        doCancelAction();
    }

    @Override
    public void doSaveAction() {
        // A new task is made on each save, carrying the current model and the resolver it writes
        // through.
        final SaveTask task = new SaveTask(this);
        task.execute(new SaveTask.Parameter(getModel(), getContentResolver()));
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
    public void onSaveCompleted(Uri savedUri) {
        // A null URI leaves the screen open; otherwise the saved URI is returned as the result
        // data and the activity closes.
        if (savedUri != null) {
            final Intent intent = new Intent();
            intent.setData(savedUri);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    //
    // View.OnClickListener methods
    //

    @Override
    public void onClick(View v) {
        // Dispatches by view id to the six buttons registered in onCreate; other ids are ignored.
        switch(v.getId()) {
        case R.id.button_add_account:
            onAddAccountButtonClick();
            break;
        case R.id.button_add_contact:
            onAddContactButtonClick();
            break;
        case R.id.button_add_product:
            onAddProductButtonClick();
            break;
        case R.id.button_add_competitor:
            onAddCompetitorButtonClick();
            break;
        case R.id.lead_create_screen_pick_market_button:
            onPickMarketButtonClick();
            break;
        case R.id.lead_estimated_close_date_pick_date_button:
            onEstimatedCloseDateButtonClick();
            break;
        default:
            break;
        }
        
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only the confidence bar is handled, even though the listener could serve other seek
		// bars.
		if (seekBar == mConfidenceBar) {
			// Confidence value
            final int confidence = progress;
            
            // Set on model
            final Lead lead = (Lead) this.getModel();
            // The model can be null here, so the write is skipped while the label is still
            // updated.
            if (lead != null) {
            	lead.setConfidence(confidence);
            }
            
            // Run updates
            updateConfidenceUI(confidence);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Not interested
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Not interested
	}

    //
    // Statics
    //

    private static final List<Market> fetchMarkets(ContentResolver cr) {
        // Reads every row under the markets URI and closes the cursor once the list is built.
        final Cursor c = cr.query(MARKETS_URI, null, null, null, null);
        final List<Market> markets = Market.buildListOfMarkets(c);
        c.close();
        return markets;
    }

    private static final RelatedProduct fetchRelatedProduct(ContentResolver cr, Uri productUri) {
        RelatedProduct relatedProduct = null;
        final Cursor c = cr.query(productUri, null, null, null, null);
        // An empty result returns null; only the first row's JSON text in the "blob" column is
        // turned into a product.
        if (c.getCount() != 0) {
            final int blobColIdx = c.getColumnIndex("blob");
            if (blobColIdx != -1) {
                try {
                    c.moveToFirst();
                    final String blobString = c.getString(blobColIdx);
                    final JSONObject json = new JSONObject(blobString);
                    relatedProduct = new RelatedProduct(json, null);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        c.close();
        return relatedProduct;
    }

    //
    // Utils
    //
    
    private final void updateConfidenceUI(Integer confidence) {
    	// Set the confidence bar progress
		mConfidenceBar.setProgress(confidence);

		// Set the confidence number label
		mConfidenceField.setText(confidence.toString() + PERCENTAGE_SIGN);
    }

    private final void onAddAccountButtonClick() {
        // Each add button opens the same search action, telling it which kind of record to list
        // through the directory MIME type.
        startSearchForContentType("vnd.android.cursor.dir/com.prilaria.crm.provider.account");
    }

    private final void onAddContactButtonClick() {
        startSearchForContentType("vnd.android.cursor.dir/com.prilaria.crm.provider.contact");
    }

    private final void onAddProductButtonClick() {
        startSearchForContentType("vnd.android.cursor.dir/com.prilaria.crm.provider.product");
    }

    private final void onAddCompetitorButtonClick() {
        startSearchForContentType("vnd.android.cursor.dir/com.prilaria.crm.provider.competitor");
    }

    private final void startSearchForContentType(final String contentType) {
        // The search activity's result comes back through onActivityResult, carrying the picked
        // row's URI and its title extra.
        Intent i = new Intent("com.prilaria.action.SEARCH_TO_ADD_RELATIONSHIP");
        i.setType(contentType);
        startActivityForResult(i, REQUEST_ADD_RELATIONSHIP);
    }

    private final void onPickMarketButtonClick() {
        // Copied to a local so the click handler indexes the same list the names came from, even
        // if the observer replaces mMarkets while the dialog is open.
        final List<Market> markets = mMarkets;
        final List<String> marketNameList = Market.getMarketNames(markets);
        final CharSequence[] marketNames = marketNameList.toArray(new CharSequence[marketNameList.size()]);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lead_pick_a_market);
        builder.setItems(marketNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The tapped position maps straight to markets, which relies on getMarketNames
                // keeping list order: tapping the third name picks markets.get(2).
                final Market selectedMarket = markets.get(item);
                onMarketPicked(selectedMarket);
            }
        });
        builder.create().show();
    }

    private final void onMarketPicked(final Market market) {
        // Sets the market on the model first, then refreshes the button label from it.
        final Lead lead = (Lead) getModel();
        lead.setMarket(market);
        updateMarketViews(lead);
    }

    private final void onEstimatedCloseDateButtonClick() {
        // The first call builds the dialog in onCreateDialog; every call runs onPrepareDialog
        // before it shows.
        showDialog(DIALOG_CHANGE_ESTIMATED_CLOSE_DATE);
    }

    private void addRelationshipWithData(final Intent data) {
        final Uri relatedUri = data.getData();
        final String relatedName = data.getStringExtra(Intent.EXTRA_TITLE);
        
        // A single product item goes to the product dialog so quantity and price details can be
        // set; any other type goes to the general relationship dialog with the returned title.
        final boolean isProductRelationship = getContentResolver().getType(relatedUri)
                .equals("vnd.android.cursor.item/com.prilaria.crm.provider.product");
        if(isProductRelationship) {
            addProductRelationship(relatedUri);
        }
        else {
            RelationshipDialog d = new RelationshipDialog(this, relatedName, relatedUri);
            d.setOnRelationshipSetListener(this);
            d.show();
       }
    }

    private final void addProductRelationship(final Uri productUri) {
        // The product may be null when the row is missing or its JSON is unreadable, and it is
        // passed on as is.
        final RelatedProduct product = fetchRelatedProduct(getContentResolver(), productUri);
        final ProductDialog d = new ProductDialog(LeadCreateScreen.this, product);
        d.setOnProductChangeListener(LeadCreateScreen.this);
        d.show();
    }

    private final DatePickerDialog.OnDateSetListener getEstimatedCloseDateListener() {
        // Built lazily on the first dialog creation and cached in the field.
        if (mDateSetListener == null) {
            mDateSetListener = new DatePickerDialog.OnDateSetListener(){
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    final Lead lead = (Lead) getModel();
                    // monthOfYear is zero-based as in Calendar, so the first month arrives as 0;
                    // the resulting Date is midnight local time of the chosen day.
                    final Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
                    lead.setEstimatedCloseDate(date);
                    updateEstimatedCloseDateViews(lead);
                }
            };
        }
        return mDateSetListener;
    }

    /**
     * For every related entity of each kind, a capsule is added to that kind's group with an id
     * built from the kind tag and the entity id.
     */
    private final void updateCapsuleViews(Lead lead) {
        // Accounts
        final List<RelatedEntity> accounts = lead.getAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            final RelatedEntity m = accounts.get(i);
            final CapsuleGroup accountsCapsuleGroup = (CapsuleGroup) findViewById(R.id.accounts_capsule_group);
            accountsCapsuleGroup.addCapsule(m.getName(), CapsuleIdBuilder.buildId("accounts", m.getId()), null);
        }
        // Contacts
        final List<RelatedEntity> contacts = lead.getContacts();
        for (int i = 0; i < contacts.size(); i++) {
            final RelatedEntity m = contacts.get(i);
            final CapsuleGroup contactsCapsuleGroup = (CapsuleGroup) findViewById(R.id.contacts_capsule_group);
            contactsCapsuleGroup.addCapsule(m.getName(), CapsuleIdBuilder.buildId("contacts", m.getId()), null);
        }
        // Products
        final List<RelatedProduct> products = lead.getProducts();
        for (int i = 0; i < products.size(); i++) {
            final RelatedProduct m = products.get(i);
            final CapsuleGroup productsCapsuleGroup = (CapsuleGroup) findViewById(R.id.products_capsule_group);
            productsCapsuleGroup.addCapsule(m.getName(), CapsuleIdBuilder.buildId("products", m.getId()), null);
        }
        // Competitors
        final List<RelatedCompetitor> competitors = lead.getCompetitors();
        for (int i = 0; i < competitors.size(); i++) {
            final RelatedEntity m = competitors.get(i);
            final CapsuleGroup competitorsCapsuleGroup = (CapsuleGroup) findViewById(R.id.competitors_capsule_group);
            competitorsCapsuleGroup.addCapsule(m.getName(), CapsuleIdBuilder.buildId("competitors", m.getId()), null);
        }
    }

    
    /**
     * With no market, or a market without a name, the button keeps its current label.
     */
    private final void updateMarketViews(Lead lead) {
    	// Gather the data source
        final Market market = lead.getMarket();
        if (market != null) {
        	// Get the value
            final String marketName = market.getName();
            if (marketName != null) {
            	// Set the UI value
                mPickMarketButton.setText(marketName);
            }
        }
    }
    
    private final void updateEstimatedCloseDateViews(Lead lead) {
    	// Gather the data source
        final Date estimatedCloseDate = lead.getEstimatedCloseDate();
        // A lead without a close date keeps the placeholder label; otherwise the date is shown in
        // the locale's medium date format.
        if (estimatedCloseDate != null) {
        	// Get the value
            final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            final String estimatedCloseDateString = dateFormat.format(estimatedCloseDate);
            
            // Set the UI value;
            if (mPickDateButton != null) {
                mPickDateButton.setText(estimatedCloseDateString);
            }
        }
    }

    @Override
    public void onRelationshipUpdate(RelationshipDialog.OnRelationshipSaveListener.RelationshipResult result) {
        // TODO: Support update case
    }

    /**
     * Adds the chosen entity and note to the lead, then redraws the capsule groups from the
     * updated lists.
     */
    @Override
    public void onRelationshipCreate(RelationshipDialog.OnRelationshipSaveListener.RelationshipResult result) {
        ((Lead)getModel()).
            addRelatedContent(result.getRelatedEntityUri(), result.getRelatedEntityName(), result.getRelationshipNote());
        updateCapsuleViews((Lead)getModel());
    }

    /**
     * Replaces or adds the product on the lead through updateRelatedProduct, then redraws the
     * capsules.
     */
    @Override
    public void onProductChange(RelatedProduct product) {
        Lead lead = (Lead) getModel();
        lead.updateRelatedProduct(product);
        updateCapsuleViews(lead);
    }
        
    @Override
    protected BaseModel updateModelFromCursor(BaseModel model, Cursor cursor) {
    	// No-op
    	return null;
    }
    
    /**
     * Watches the markets URI so a screen waiting on market data can finish its refresh once rows
     * arrive.
     */
    private final class MarketsContentObserver extends ContentObserver {
        public MarketsContentObserver() {
            // The Handler binds to the thread that builds the observer, which is the main thread
            // in onResume, so onChange runs where views can be touched.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Reruns the full refresh, which rereads markets and dismisses the loading spinner
            // once any exist.
            updateViewsFromModel(getModel());
        }

    }

}

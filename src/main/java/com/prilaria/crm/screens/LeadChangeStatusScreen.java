/*
 * Lets the user close a lead as won, lost or cancelled, with the target status passed in the
 * launching intent. The header is styled for that status once on create. Each time the base screen
 * hands over the lead model, outcomes of the matching type are queried: a loading spinner shows
 * while none exist, otherwise the status form is rebuilt. Radio choices and edited product prices
 * and quantities live in fields that survive rotation through the instance state. Saving copies
 * those fields onto the lead and runs a SaveTask, and the screen finishes once a URI comes back.
 * While resumed, an observer on outcome changes calls updateContent.
 */
package com.prilaria.crm.screens;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.models.BaseModel;
import com.prilaria.crm.models.Lead;
import com.prilaria.crm.models.LeadOutcome;
import com.prilaria.crm.models.RelatedCompetitor;
import com.prilaria.crm.models.RelatedProduct;
import com.prilaria.crm.util.SaveTask;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the edit screen handed to the SaveTask and as the click listener for the close and
 * cancel buttons.
 */
public class LeadChangeStatusScreen extends BaseEntityScreen implements EditScreen, View.OnClickListener {

	private final static String TAG = LeadChangeStatusScreen.class.getSimpleName();
	
	private final static Uri LEAD_OUTCOMES_URI = NutshellContentContract.LeadOutcomes.CONTENT_URI;

	/**
	 * Target status from the intent. It is 0 when the extra is missing, which matches none of the
	 * status cases, so no header style, form or outcome is applied.
	 */
	private int mNewStatus;
	/**
	 * Competitor picked on the lost form. It stays null until a button is checked, and while null
	 * it is left off the lead.
	 */
	private RelatedCompetitor mCompetitor;
	/**
	 * Outcome picked by radio button; while null, the first fetched outcome is used on save.
	 */
	private LeadOutcome mChosenOutcome;
	/**
	 * Outcomes of the type matching mNewStatus, fetched again on every view refresh.
	 */
	private List<LeadOutcome> mOutcomes;
	/**
	 * Editable copy of the lead's products, made once by getProductsFromLead and shared with every
	 * price and quantity watcher, so edits survive redraws and rotation.
	 */
	private ArrayList<RelatedProduct> mProducts;
	private LeadOutcomesContentObserver mLeadOutcomesContentObserver;

	private ViewGroup mChangeStatusContent;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNewStatus = getIntent().getIntExtra("com.prilaria.crm.extra.NEWSTATUS", 0);
		// Header styling depends only on the status, so it is set once here and not on each model
		// refresh.
		setupHeaderForStatus(mNewStatus);
		mChangeStatusContent = (ViewGroup) findViewById(R.id.lead_change_status_content);
		findViewById(R.id.lead_change_status_edit_button_close_lead).setOnClickListener(this);
		findViewById(R.id.lead_change_status_edit_button_cancel).setOnClickListener(this);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The status itself is not saved, since onCreate reads it again from the intent; only the
		// user's choices and edited products are kept.
		outState.putSerializable(InstanceState.SELECTED_COMPETITOR, mCompetitor);
		outState.putParcelable(InstanceState.SELECTED_OUTCOME, mChosenOutcome);
		outState.putSerializable(InstanceState.PRODUCTS, mProducts);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only the competitor cast is guarded; on a ClassCastException mCompetitor stays null, so
		// the lost form shows no competitor checked.
		try {
			mCompetitor = (RelatedCompetitor) savedInstanceState.getSerializable(InstanceState.SELECTED_COMPETITOR);
		} catch (ClassCastException exception) {
			Log.w(TAG, "could not cast Competitor object from instance state");
		}
		mChosenOutcome = savedInstanceState.getParcelable(InstanceState.SELECTED_OUTCOME);
		// A restored non-null list makes getProductsFromLead return it instead of copying the
		// lead's products again.
		mProducts = (ArrayList<RelatedProduct>) savedInstanceState.getSerializable(InstanceState.PRODUCTS);

	}

	@Override
	protected void onResume() {
		// A fresh observer is made on each resume and registered for descendant URIs too, so a
		// change to a single outcome row also fires it. onPause must unregister this same
		// instance.
		mLeadOutcomesContentObserver = new LeadOutcomesContentObserver();
		getContentResolver().registerContentObserver(LEAD_OUTCOMES_URI, true, mLeadOutcomesContentObserver);
		super.onResume();
	}

	@Override
	protected void onPause() {
		getContentResolver().unregisterContentObserver(mLeadOutcomesContentObserver);
		super.onPause();
	}

	@Override
	protected BaseModel updateModelFromCursor(BaseModel model, Cursor cursor) {
		if (model == null) {
			model = new Lead(cursor);
		} else {
			model.update(cursor);
		}
		return model;
	}

	@Override
	protected void updateViewsFromModel(BaseModel model) {
		// Queries outcomes on the calling thread at every refresh. An empty or null result keeps
		// the spinner up and leaves the form unbuilt.
		mOutcomes = fetchLeadOutcomesForStatus(mNewStatus, getContentResolver());
		if (mOutcomes == null || mOutcomes.size() == 0) {
			showSpinnerWithText(getString(R.string.loading));
		} else {
			dismissSpinner();
			Lead lead = (Lead) model;
			updateContentForStatus(mNewStatus, lead, mChangeStatusContent);
		}

	}

	@Override
	protected int getContentViewLayoutResource() {
		return R.layout.lead_change_status_screen;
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
		Lead lead = (Lead) getModel();
		// With no radio choice, the first outcome of the fetched type is used. Status 10 never
		// shows outcome buttons, so it always gets the first type-10 outcome. This needs mOutcomes
		// to be loaded and non-empty, which only happens after updateViewsFromModel found
		// outcomes; doSaveAction waits for that.
		LeadOutcome outcome = (mChosenOutcome == null) ? mOutcomes.get(0) : mChosenOutcome;
		// Won stores the edited product list, lost adds the competitor only when one was picked,
		// and cancelled needs nothing beyond the outcome.
		switch (mNewStatus) {
		case NutshellContentContract.Leads.Status.WON:
			lead.setProducts(getProductsFromLead(lead));
			break;
		case NutshellContentContract.Leads.Status.LOST:
			if (mCompetitor != null) {
				lead.setLostToCompetitor(mCompetitor);
			}
			break;
		case NutshellContentContract.Leads.Status.CANCELLED:
			break;
		default:
			return; // so that the outcome never gets set
		}
		lead.setOutcome(outcome);

	}

	@Override
	public void doSaveAction() {
		// Until an outcome is chosen or fetched there is nothing to close the lead with.
		if (mChosenOutcome == null && (mOutcomes == null || mOutcomes.isEmpty())) {
			return;
		}
		// The lead must be filled from the fields before the task reads it.
		updateModelFromViews();
		Lead lead = (Lead) getModel();
		SaveTask task = new SaveTask(this);
		// The task receives this screen as its EditScreen, and the lead and resolver go in one
		// parameter object.
		task.execute(new SaveTask.Parameter(lead, getContentResolver()));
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
		// A null URI leaves the screen open, so the user can try closing the lead again.
		if (savedUri != null) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lead_change_status_edit_button_close_lead:
			doSaveAction();
			break;
		case R.id.lead_change_status_edit_button_cancel:
			onCancelButtonClick();
			break;
		default:
			break;
		}
	}

	/**
	 * Maps the lead status to an outcome type and queries with that type as a bound string
	 * argument. An unmatched status leaves the type at 0, so the query asks for type 0. For
	 * example, status WON gives selection "type = ?" with the WON type's number as text.
	 */
	private final static List<LeadOutcome> fetchLeadOutcomesForStatus(int status, ContentResolver resolver) {
		int leadOutcomeType = 0;
		switch (status) {
		case NutshellContentContract.Leads.Status.WON:
			leadOutcomeType = NutshellContentContract.LeadOutcomes.Types.WON;
			break;
		case NutshellContentContract.Leads.Status.LOST:
			leadOutcomeType = NutshellContentContract.LeadOutcomes.Types.LOST;
			break;
		case NutshellContentContract.Leads.Status.CANCELLED:
			leadOutcomeType = NutshellContentContract.LeadOutcomes.Types.CANCELLED;
			break;
		}
		String selection = "type = ?";
		String[] selectionArgs = { "" + leadOutcomeType };
		Cursor cursor = resolver.query(LEAD_OUTCOMES_URI, null, selection, selectionArgs, null);
		List<LeadOutcome> outcomes = LeadOutcome.buildListOfLeadOutcomes(cursor);
		// The list is fully built from the cursor before it is closed here.
		cursor.close();
		return outcomes;

	}

	/**
	 * Only won shows the header message; lost and cancelled change the colours alone, and any
	 * other status keeps the layout's defaults.
	 */
	private final void setupHeaderForStatus(int status) {
		View header = findViewById(R.id.lead_change_status_header);
		View headerBorder = findViewById(R.id.lead_change_status_header_bottom_border);
		switch (status) {
		case NutshellContentContract.Leads.Status.WON:
			findViewById(R.id.lead_change_status_header_message).setVisibility(View.VISIBLE);
			header.setBackgroundResource(R.drawable.lead_change_status_header_won);
			headerBorder.setBackgroundResource(R.drawable.lead_change_status_header_border_won);
			break;
		case NutshellContentContract.Leads.Status.LOST:
			header.setBackgroundResource(R.drawable.lead_change_status_header_lost);
			headerBorder.setBackgroundResource(R.drawable.lead_change_status_header_border_lost);
			break;
		case NutshellContentContract.Leads.Status.CANCELLED:
			header.setBackgroundResource(R.drawable.lead_change_status_header_cancelled);
			headerBorder.setBackgroundResource(R.drawable.lead_change_status_header_border_cancelled);
			break;
		}
	}

	private final void updateContentForStatus(int status, final Lead lead, ViewGroup contentParent) {
		// Clearing first lets this run on every refresh without stacking duplicate rows.
		contentParent.removeAllViews();
		switch (status) {
		case NutshellContentContract.Leads.Status.WON:
			updateContentForWonLead(lead, contentParent);
			break;
		case NutshellContentContract.Leads.Status.LOST:
			updateContentForLostLead(lead, contentParent);
			break;
		case NutshellContentContract.Leads.Status.CANCELLED:
			updateContentForCancelledLead(lead, contentParent);
			break;
		}

	}

	/**
	 * Builds one row per product with quantity and price fields, then adds the final value widget
	 * as the last child.
	 */
	private final void updateContentForWonLead(final Lead lead, ViewGroup contentParent) {
		((Button) findViewById(R.id.lead_change_status_edit_button_close_lead))
				.setText(R.string.lead_change_status_win_lead);
		LayoutInflater inflater = getLayoutInflater();
		// Called before the value is computed, so mProducts is non-null here; products and
		// mProducts are the same list.
		ArrayList<RelatedProduct> products = getProductsFromLead(lead);
		ViewGroup finalValueWidget = getFinalValueWidget(inflater, contentParent);
		double value = RelatedProduct.calculateValueForProducts(mProducts);
		((TextView) finalValueWidget.findViewById(R.id.lead_change_status_final_value)).setText("" + value);
		for (RelatedProduct product : products) {
			LinearLayout productLayout = getProductLayout(inflater, contentParent);
			((TextView) productLayout.findViewById(R.id.product_name)).setText(product.getName());
			EditText quantityField = (EditText) productLayout.findViewById(R.id.quantity_field);
			// The text is set before the watcher is added, so filling the field does not fire it.
			quantityField.setText("" + product.getQuantity());
			// Each watcher gets its own listener, but all of them point at the same list and value
			// widget, so any edit recomputes the full total.
			ProductQuantityWatcher pqw = new ProductQuantityWatcher(product, new FinalValueOnChangeListener(products,
					finalValueWidget));
			quantityField.addTextChangedListener(pqw);
			double price = product.getPrice();
			// "0.##" drops trailing zeros and keeps at most two decimals: 3.0 shows as "3" and
			// 12.5 as "12.5". The price watcher parses with the same pattern.
			DecimalFormat priceFormat = new DecimalFormat("0.##");
			EditText priceField = (EditText) productLayout.findViewById(R.id.price_field);
			priceField.setText("" + priceFormat.format(price));
			ProductPriceWatcher ppw = new ProductPriceWatcher(product, new FinalValueOnChangeListener(products,
					finalValueWidget));
			priceField.addTextChangedListener(ppw);
			contentParent.addView(productLayout);
		}
		contentParent.addView(finalValueWidget);

	}

	/**
	 * Lists every fetched outcome as a radio button. A second group for competitors is added only
	 * if the lead has any. Checked buttons write straight into mChosenOutcome and mCompetitor.
	 */
	private final void updateContentForLostLead(final Lead lead, ViewGroup contentParent) {
		TextView outcomesTitle = new TextView(this);
		outcomesTitle.setText(R.string.lead_change_status_lost_outcomes_title);
		RadioGroup lostOutcomesGroup = new RadioGroup(this);
		lostOutcomesGroup.setBackgroundResource(R.drawable.background_white_round);
		for (final LeadOutcome lo : mOutcomes) {
			RadioButton rb = new RadioButton(this);
			lostOutcomesGroup.addView(rb);
			rb.setText(lo.getDescription());
			// Re-checks the saved choice by equals, so a rebuild or rotation keeps it.
			if (lo.equals(mChosenOutcome)) {
				rb.setChecked(true);
			}
			// The listener is set after the restored check, so restoring does not run it. Only the
			// checked side is acted on, because the group unchecks the previous button at the same
			// moment.
			rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						mChosenOutcome = lo;
					}

				}
			});

		}
		contentParent.addView(outcomesTitle);
		contentParent.addView(lostOutcomesGroup);
		// With a null or empty competitor list the section is skipped, and mCompetitor is left as
		// it was.
		List<RelatedCompetitor> competitors = lead.getCompetitors();
		if (competitors != null && competitors.size() > 0) {
			TextView competitorsTitle = new TextView(this);
			competitorsTitle.setText(R.string.lead_change_status_lost_competitors_title);
			RadioGroup competitorsGroup = new RadioGroup(this);
			competitorsGroup.setBackgroundResource(R.drawable.background_white_round);
			for (final RelatedCompetitor competitor : competitors) {
				RadioButton rb = new RadioButton(this);
				competitorsGroup.addView(rb);
				rb.setText(competitor.getName());
				if (competitor.equals(mCompetitor)) {
					rb.setChecked(true);
				}
				rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							mCompetitor = competitor;
						}
					}
				});
			}
			contentParent.addView(competitorsTitle);
			contentParent.addView(competitorsGroup);
		}
	}

	/**
	 * Same outcome group as the lost form under a cancelled title, without a competitor section.
	 */
	private final void updateContentForCancelledLead(final Lead lead, ViewGroup contentParent) {
		TextView outcomesTitle = new TextView(this);
		outcomesTitle.setText(R.string.lead_change_status_cancelled_outcomes_title);
		RadioGroup cancelledOutcomesGroup = new RadioGroup(this);
		cancelledOutcomesGroup.setBackgroundResource(R.drawable.background_white_round);
		for (final LeadOutcome lo : mOutcomes) {
			RadioButton rb = new RadioButton(this);
			cancelledOutcomesGroup.addView(rb);
			rb.setText(lo.getDescription());
			if (lo.equals(mChosenOutcome)) {
				rb.setChecked(true);
			}
			rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						mChosenOutcome = lo;
					}
				}
			});

		}
		contentParent.addView(outcomesTitle);
		contentParent.addView(cancelledOutcomesGroup);
	}

	private final void onCancelButtonClick() {
		doCancelAction();
	}

	/**
	 * Parses each edit of a price field into its product and asks the listener to refresh the
	 * total.
	 */
	private final static class ProductPriceWatcher implements TextWatcher {

		private final static String EMPTY_STRING = "";

		private final RelatedProduct mProduct;
		private final FinalValueOnChangeListener mChangeListener;

		public ProductPriceWatcher(RelatedProduct product, FinalValueOnChangeListener changeListener) {
			mProduct = product;
			mChangeListener = changeListener;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String priceText = s.toString();
			// Empty text counts as 0, so clearing the field zeroes this product's price. The text is
			// read with the pattern that filled the field; text without a number, such as ".",
			// also counts as 0.
			double price;
			try {
				price = priceText.equals(EMPTY_STRING) ? 0.0d : new DecimalFormat("0.##").parse(priceText).doubleValue();
			} catch (ParseException e) {
				price = 0.0d;
			}
			// The product is changed before the total is refreshed, so the new price is counted.
			mProduct.setPrice(price);
			if (mChangeListener != null) {
				mChangeListener.onQuantityOrPriceChange();
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	/**
	 * Same flow as the price watcher, but with whole-number quantities.
	 */
	private final static class ProductQuantityWatcher implements TextWatcher {

		private final static String EMPTY_STRING = "";

		private final RelatedProduct mProduct;
		private final FinalValueOnChangeListener mChangeListener;

		public ProductQuantityWatcher(RelatedProduct product, FinalValueOnChangeListener changeListener) {
			mProduct = product;
			mChangeListener = changeListener;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String quantityText = s.toString();
			// Empty text counts as 0, so clearing the field zeroes this product's quantity, and so
			// does text that holds no int.
			int quantity;
			try {
				// "12" gives 12, while "1.5" or a number beyond int range throws and gives 0.
				quantity = quantityText.equals(EMPTY_STRING) ? 0 : Integer.parseInt(quantityText);
			} catch (NumberFormatException e) {
				quantity = 0;
			}
			mProduct.setQuantity(quantity);
			if (mChangeListener != null) {
				mChangeListener.onQuantityOrPriceChange();
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// necessary, do nothing
		}

		@Override
		public void afterTextChanged(Editable s) {
			// necessary, do nothing
		}

	}

	/**
	 * Recomputes and shows the total for the shared product list; several instances may write to
	 * the same widget.
	 */
	private static final class FinalValueOnChangeListener {

		final ArrayList<RelatedProduct> mProducts;
		final TextView mFinalValue;

		public FinalValueOnChangeListener(ArrayList<RelatedProduct> products, ViewGroup finalValueWidget) {
			mProducts = products;
			mFinalValue = (TextView) finalValueWidget.findViewById(R.id.lead_change_status_final_value);
		}

		public void onQuantityOrPriceChange() {
			// Skips the update when the widget layout has no final value view.
			if (mFinalValue != null) {
				double value = RelatedProduct.calculateValueForProducts(mProducts);
				mFinalValue.setText("" + value);
			}
		}

	}

	private final static LinearLayout getProductLayout(LayoutInflater inflater, ViewGroup parent) {
		// Inflating against the parent without attaching gives the row layout params made by that
		// parent, which the cast below needs to be LinearLayout params; the caller adds the row
		// later.
		LinearLayout productLayout = (LinearLayout) inflater.inflate(R.layout.product_layout, parent, false);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) productLayout.getLayoutParams();
		// A 7-pixel bottom margin separates the stacked rows.
		layoutParams.setMargins(0, 0, 0, 7);
		productLayout.setLayoutParams(layoutParams);
		productLayout.setBackgroundResource(R.drawable.background_white_round);
		// Icon and note are hidden, so each row shows only name, quantity and price.
		productLayout.findViewById(R.id.product_icon).setVisibility(View.GONE);
		productLayout.findViewById(R.id.product_note_field).setVisibility(View.GONE);
		return productLayout;
	}

	private final static ViewGroup getFinalValueWidget(LayoutInflater inflater, ViewGroup parent) {
		// Inflated against the parent for its layout params but left unattached, so the caller can
		// add it after the product rows.
		return (ViewGroup) inflater.inflate(R.layout.lead_change_status_final_value_widget,
				parent, false);
	}

	private final ArrayList<RelatedProduct> getProductsFromLead(Lead lead) {
		// Copies the lead's products only once. Later calls, and a list restored from instance
		// state, return the same edited list.
		if (mProducts == null) {
			mProducts = new ArrayList<RelatedProduct>(lead.getProducts());
		}
		return mProducts;
	}

	private final class LeadOutcomesContentObserver extends ContentObserver {

		public LeadOutcomesContentObserver() {
			// A Handler made without a Looper binds to the current thread's Looper. Since it is
			// made in onResume, onChange runs on the UI thread and may touch views.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Calls the base screen's updateContent for every change under the outcomes URI,
			// whatever the outcome type.
			updateContent();
		}

	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both must use the same
	 * constants.
	 */
	private final class InstanceState {

		public static final String SELECTED_COMPETITOR = "SELECTED_COMPETITOR";
		public static final String SELECTED_OUTCOME = "SELECTED_REASON";
		public static final String PRODUCTS = "PRODUCTS";
	}
}

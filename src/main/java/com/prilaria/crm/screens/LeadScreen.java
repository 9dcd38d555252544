/*
 * Shows one lead and lets the user change its related accounts, contacts, products and
 * competitors, saving the whole Lead through SaveTask after every change. updateModelFromCursor
 * builds or refreshes the Lead, and updateViewsFromModel fills the header, value, close date and
 * activity counts and adds one capsule button per related entity. The add buttons start a search
 * for a result; a returned product Uri opens a ProductDialog, and any other Uri opens a
 * RelationshipDialog. Each dialog reports back through a listener method here, which updates the
 * Lead and saves. Product and competitor capsules store their item in a shared field before
 * showing a managed dialog that reads it. Long-pressing any capsule records its Uri so the remove
 * menu item knows what to drop.
 */
package com.prilaria.crm.screens;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaria.crm.R;
import com.prilaria.crm.content.NutshellContentContract;
import com.prilaria.crm.content.NutshellContentProvider;
import com.prilaria.crm.models.BaseModel;
import com.prilaria.crm.models.Lead;
import com.prilaria.crm.models.RelatedCompetitor;
import com.prilaria.crm.models.RelatedEntity;
import com.prilaria.crm.models.RelatedProduct;
import com.prilaria.crm.util.SaveTask;
import com.prilaria.ui.CapsuleGroup;
import com.prilaria.ui.CapsuleIdBuilder;
import com.prilaria.ui.CapsuleRelationshipClickListener;
import com.prilaria.ui.StatusPieChartUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen is its own listener: onClick serves the four add buttons, and the three dialog
 * listener interfaces return the user's edits so they can be applied to the Lead and saved.
 */
public class LeadScreen extends BaseEntityScreen 
						implements 
							OnClickListener,
							EditScreen,
							RelationshipDialog.OnRelationshipSaveListener,
							ProductDialog.OnProductChangeListener,
							CompetitorDialog.OnCompetitorChangeListener{
	private static final String TAG = LeadScreen.class.getSimpleName();
	
	//------------------------------------------------------------------------------
	//      Context menu items accessible from LeadScreen
	//------------------------------------------------------------------------------
	private static class ContextMenuItems {
		/**
		 * Id of the one context menu item, offered only on capsule buttons; onContextItemSelected
		 * passes any other id to the superclass.
		 */
		public static final int REMOVE_ENTITY = Menu.FIRST;
	}
	
	//------------------------------------------------------------------------------
	//      Request codes for requests which launch sub-Activities
	//------------------------------------------------------------------------------
	public static final int REQUEST_ADD_RELATIONSHIP = Menu.FIRST;
	
	//------------------------------------------------------------------------------
	//      String keys for things to persist across activity destruction
	//------------------------------------------------------------------------------
	private static class InstanceState {
		/**
		 * Bundle keys for the product and competitor held for the open dialog, written in
		 * onSaveInstanceState and read back in onRestoreInstanceState.
		 */
		public static final String CURRENT_DIALOG_PRODUCT = "current_dialog_product";
		public static final String CURRENT_DIALOG_COMPETITOR = "current_dialog_competitor";
	}

	
	/**
	 * Managed dialog ids used with showDialog and removeDialog and switched on in onCreateDialog
	 * and onPrepareDialog; any other id gives a null dialog from onCreateDialog.
	 */
	private static final int DIALOG_PRODUCT_ID = 1;
	
	private static final int DIALOG_COMPETITOR_ID = 2;
	/**
	 * Built in onCreate from a format string resource and used only to show the estimated close
	 * date.
	 */
	private DateFormat mDisplayDateFormat;
	
	/**
	 * Product the product dialog edits; the product capsule listener sets it just before
	 * showDialog, and both dialog callbacks throw IllegalArgumentException while it is still null.
	 */
	private RelatedProduct mProductForCurrentDialog = null;
	
	/**
	 * Competitor the competitor dialog edits, set by the competitor capsule listener before
	 * showDialog; its capsules are built from lead.getCompetitors(), which holds RelatedCompetitor
	 * items.
	 */
	private RelatedEntity mCompetitorForCurrentDialog = null;
	
	/**
	 * Collects every capsule button added in updateViewsFromModel; onCreateContextMenu offers the
	 * remove item only for views found in this list.
	 */
	private final List<Button> mCapsuleButtons = new ArrayList<Button>();
	
	/**
	 * Uri of the capsule last long-pressed, set in LeadScreenCapsuleClickListener.onLongClick and
	 * read when the remove item is chosen.
	 */
	private Uri mLongClickedCapsule = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDisplayDateFormat = new SimpleDateFormat(getString(R.string.display_date_format));
		
		LinearLayout headerView = (LinearLayout) findViewById(R.id.lead_header);
		// Tapping the lead header opens the more-info screen for this lead by sending a custom
		// action with the lead's Uri.
		headerView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.prilaria.crm.action.VIEWMOREINFO", getUri());
				startActivity(intent);
			}
			
		});
		
		// All four add buttons share this activity's onClick, which dispatches on the view id.
		findViewById(R.id.button_add_account).setOnClickListener(this);
		findViewById(R.id.button_add_contact).setOnClickListener(this);
		findViewById(R.id.button_add_product).setOnClickListener(this);
		findViewById(R.id.button_add_competitor).setOnClickListener(this);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The add buttons start their search with REQUEST_ADD_RELATIONSHIP; an OK reply carries
		// the chosen entity's Uri in data, which addRelationshipWithData reads. Cancelled searches
		// change nothing.
		if (resultCode == RESULT_OK) {
			addRelationshipWithData(data);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Runs the first time an id is shown or after removeDialog has discarded it; the dialog is
		// built for the stored item, and this screen is registered so edits arrive in
		// onProductChange or onCompetitorChange.
		switch (id) {
			case DIALOG_PRODUCT_ID:
				if (mProductForCurrentDialog == null) {
					throw new IllegalArgumentException("LeadScreen.this.mProductForCurrentDialog must be initialized before opening a ProductDialog");
				}
				dialog = new ProductDialog(this, mProductForCurrentDialog);
				((ProductDialog)dialog).setOnProductChangeListener(this);
				break;
			case DIALOG_COMPETITOR_ID:
				if (mCompetitorForCurrentDialog == null) {
					throw new IllegalArgumentException("LeadScreen.this.mCompetitorForCurrentDialog must be initialized before opening a CompetitorDialog");
				}
				dialog = new CompetitorDialog(this, mCompetitorForCurrentDialog);
				((CompetitorDialog)dialog).setOnCompetitorChangeListener(this);
				break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show of a managed dialog, so a dialog instance kept from an earlier
		// show is pointed at the item selected now.
		switch (id) {
			case DIALOG_PRODUCT_ID:
				if (mProductForCurrentDialog == null) {
					throw new IllegalArgumentException("LeadScreen.this.productForCurrentDialog must be initialized before opening a ProductDialog");
				}
				((ProductDialog)dialog).setProduct(mProductForCurrentDialog);
				break;
			case DIALOG_COMPETITOR_ID:
				if (mCompetitorForCurrentDialog == null) {
					throw new IllegalArgumentException("LeadScreen.this.mCompetitorForCurrentDialog must be initialized before opening a CompetitorDialog");
				}
				((CompetitorDialog)dialog).setCompetitor(mCompetitorForCurrentDialog);
				break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Both fields are stored as Serializable, so the dialog's subject is kept when the
		// activity is destroyed and recreated; either may be null here.
		outState.putSerializable(InstanceState.CURRENT_DIALOG_PRODUCT, mProductForCurrentDialog);
		outState.putSerializable(InstanceState.CURRENT_DIALOG_COMPETITOR, mCompetitorForCurrentDialog);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mProductForCurrentDialog  = (RelatedProduct)savedInstanceState.getSerializable(InstanceState.CURRENT_DIALOG_PRODUCT);
		mCompetitorForCurrentDialog = (RelatedEntity)savedInstanceState.getSerializable(InstanceState.CURRENT_DIALOG_COMPETITOR);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Only capsule buttons get the menu, titled with the button text; other views keep
		// whatever the superclass adds.
		if (mCapsuleButtons.contains(v)) {
			menu.setHeaderTitle(((Button)v).getText());
			menu.add(ContextMenu.NONE, ContextMenuItems.REMOVE_ENTITY, 1, getString(R.string.remove_from_lead));
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean handled = false;
		
		switch (item.getItemId()) {
			case ContextMenuItems.REMOVE_ENTITY:
				// Removes the capsule from the group that matches the Uri's entity type, using the
				// same id scheme it was added with, then drops the relation from the Lead and
				// saves it.
				getCapsuleGroupForUri(mLongClickedCapsule).removeCapsule(CapsuleIdBuilder.buildId(mLongClickedCapsule));
				((Lead)getModel()).removeRelatedContent(mLongClickedCapsule);
				doSaveAction();
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	@Override
	protected int getContentViewLayoutResource() {
		return R.layout.lead_screen;
	}

	@Override
	protected int getEditMenuItemId() {
		return R.id.edit_lead_menu_item;
	}

	@Override
	protected int getMenuResource() {
		return 0;
	}
	
	@Override
	protected BaseModel getNewModel() {
		return null;
	}
	
	@Override
	protected void updateModelFromViews() {
		
	}
	
	@Override
	protected BaseModel updateModelFromCursor(BaseModel model, Cursor cursor) {
		// The first load creates the Lead from the cursor; later loads update that same instance
		// in place, so every other method keeps editing one model object.
		if (model == null) {
			model = new Lead(cursor);
		} else {
			model.update(cursor);
		}
		return model;
		
	}
	@Override
	protected void updateViewsFromModel(BaseModel baseModel) {
		Lead lead = (Lead)baseModel;
		
		getScreenActionBar().setTitle(lead.getName());
		
		// Invalid or stub leads get only the title; the confidence label is hidden and the method
		// returns before touching any other view.
		if (!lead.isValid() || lead.isStub()) {
			((TextView)findViewById(R.id.lead_confidence)).setVisibility(View.INVISIBLE);
			return;
		}
		
		((TextView)findViewById(R.id.lead_confidence)).setVisibility(View.VISIBLE);
		
		
		// A lost lead hides the confidence label; for other statuses it shows the confidence
		// number followed by a string resource suffix.
		if (lead.getStatus().intValue() == NutshellContentContract.Leads.Status.LOST) {
			
			((TextView)findViewById(R.id.lead_confidence)).setVisibility(View.INVISIBLE);
			
		} else {
			
			((TextView)findViewById(R.id.lead_confidence)).setVisibility(View.VISIBLE);
		}
			
		((TextView)findViewById(R.id.lead_status)).setText(getString(lead.getStatusStringId().intValue()));
		
		((TextView)findViewById(R.id.lead_confidence)).setText(String.valueOf(lead.getConfidence()) + getString(R.string.percent_confidence));
		
		
		// The label and value depend on the product count. With 0 the label is "0" plus the plural
		// word and the value is blank. With 1 it is "1", the singular word and a comma. With 3 it
		// is "3", the plural word and a comma. When there is at least one product, the value is
		// "$" plus the rounded value; for example, 1499.6 shows as "$1500".
		int productCount = lead.getProductCount();
		if (productCount == 0) {
			
			((TextView)findViewById(R.id.lead_value_label)).setText("0 " + getString(R.string.products));
			((TextView)findViewById(R.id.lead_value)).setText("");
			
		} else if (productCount == 1) {
			
			((TextView)findViewById(R.id.lead_value_label)).setText("1 " + getString(R.string.product) + ",");
			((TextView)findViewById(R.id.lead_value)).setText("$" + Math.round(lead.getValue()));
			
		} else {
			
			((TextView)findViewById(R.id.lead_value_label)).setText(String.valueOf(productCount) + " " + getString(R.string.products) + ",");
			((TextView)findViewById(R.id.lead_value)).setText("$" + Math.round(lead.getValue()));
			
		}
		
		
		// With no estimated close date, the field shows the unknown string resource instead of a
		// formatted date.
		Date estimatedCloseDate = lead.getEstimatedCloseDate();
		if (estimatedCloseDate != null) {
			((TextView)findViewById(R.id.lead_close_date)).setText(mDisplayDateFormat.format(estimatedCloseDate));
		} else {
			((TextView)findViewById(R.id.lead_close_date)).setText(R.string.unknown);
		}
		
		// Status picks the close date label: OPEN shows the expected-close text and every other
		// status shows the closed text. Status, completion and the overdue flag together choose
		// the large pie chart image.
		int status = lead.getStatus();
		int completion = lead.getCompletion();
		boolean overdue = lead.isOverdue();
		
		
		if (status == NutshellContentContract.Leads.Status.OPEN) {
			((TextView)findViewById(R.id.lead_close_date_label)).setText(R.string.expected_close);
		} else {
			((TextView)findViewById(R.id.lead_close_date_label)).setText(R.string.closed);
		}
 		
		
		((ImageView)findViewById(R.id.lead_pie_chart)).setImageResource(StatusPieChartUtils.getPieChartResource(status, completion, overdue, StatusPieChartUtils.Size.LARGE));
		
		// The status background has three variants: WON gets the won drawable, LOST and CANCELLED
		// share the lost drawable, and any other status uses the open drawable.
		switch (status) {
			case NutshellContentContract.Leads.Status.WON:
				findViewById(R.id.lead_status).setBackgroundResource(R.drawable.lead_status_background_won);
				break;
			case NutshellContentContract.Leads.Status.LOST:
			case NutshellContentContract.Leads.Status.CANCELLED:
				findViewById(R.id.lead_status).setBackgroundResource(R.drawable.lead_status_background_lost);
				break;
			default:
				findViewById(R.id.lead_status).setBackgroundResource(R.drawable.lead_status_background_open);
				break;
		}
		
		((TextView)findViewById(R.id.lead_assignment)).setText(lead.getAssigneeName());
		((TextView)findViewById(R.id.lead_milestone)).setText(lead.getCurrentMilestoneName());
		
		int index;
		
		// Each related entity gets a capsule in its own group, with an id built from a type name
		// and the entity id. These type names match the ones getCapsuleGroupForUri maps back when
		// a capsule is removed. Each button is registered for the context menu and tracked in
		// mCapsuleButtons.
		List<RelatedEntity> accounts = lead.getAccounts();
		for (index = 0; index < accounts.size(); index++) {
			RelatedEntity account = accounts.get(index);
			Button capsuleButton = ((CapsuleGroup)findViewById(R.id.accounts_capsule_group)).addCapsule(account.getName(), CapsuleIdBuilder.buildId("accounts", account.getId()), new LeadScreenCapsuleClickListener(account.getUri(), account.getSourceEntity(), account.getRelationship()));
			registerForContextMenu(capsuleButton);
			mCapsuleButtons.add(capsuleButton);
		}
		
		List<RelatedEntity> contacts = lead.getContacts();
		for (index = 0; index < contacts.size(); index++) {
			RelatedEntity contact = contacts.get(index);
			Button capsuleButton = ((CapsuleGroup)findViewById(R.id.contacts_capsule_group)).addCapsule(contact.getName(), CapsuleIdBuilder.buildId("contacts", contact.getId()), new LeadScreenCapsuleClickListener(contact.getUri(), contact.getSourceEntity(), contact.getRelationship()));
			registerForContextMenu(capsuleButton);
			mCapsuleButtons.add(capsuleButton);
		}
		
		// Product and competitor capsules get listeners that open the edit dialog for that item;
		// account and contact capsules instead open the related entity's own screen.
		List<RelatedProduct> products = lead.getProducts();
		for (index = 0; index < products.size(); index++) {
			RelatedProduct product = products.get(index);
			Button capsuleButton = ((CapsuleGroup)findViewById(R.id.products_capsule_group)).addCapsule(product.getName(), CapsuleIdBuilder.buildId("products", product.getId()), new ProductCapsuleClickListener(this, product));
			registerForContextMenu(capsuleButton);
			mCapsuleButtons.add(capsuleButton);
		}
		
		List<RelatedCompetitor> competitors = lead.getCompetitors();
		for (index = 0; index < competitors.size(); index++) {
			RelatedEntity competitor = competitors.get(index);
			Button capsuleButton = ((CapsuleGroup)findViewById(R.id.competitors_capsule_group)).addCapsule(competitor.getName(), CapsuleIdBuilder.buildId("competitors", competitor.getId()), new CompetitorCapsuleClickListener(this, competitor));
			registerForContextMenu(capsuleButton);
			mCapsuleButtons.add(capsuleButton);
		}
		
		// There are three cases. With scheduled 0 and overdue 2, only the overdue count "2" shows.
		// With both nonzero, both counts show. Otherwise overdue is 0 and only the scheduled count
		// shows, so 0 and 0 displays "0".
		int scheduledActivities = lead.getScheduledActivitiesCount();
		int overdueActivities = lead.getOverdueActivitiesCount();
		if (scheduledActivities == 0 && overdueActivities != 0) {
			
			((TextView)findViewById(R.id.lead_scheduled_activities_count)).setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.lead_overdue_activities_count)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.lead_overdue_activities_count)).setText(new StringBuilder().append(overdueActivities).toString());
			
		} else if (scheduledActivities != 0 && overdueActivities != 0) {
			
			((TextView)findViewById(R.id.lead_scheduled_activities_count)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.lead_overdue_activities_count)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.lead_overdue_activities_count)).setText(new StringBuilder().append(overdueActivities).toString());
			((TextView)findViewById(R.id.lead_scheduled_activities_count)).setText(new StringBuilder().append(scheduledActivities).toString());
			
		} else {
			
			((TextView)findViewById(R.id.lead_scheduled_activities_count)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.lead_overdue_activities_count)).setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.lead_scheduled_activities_count)).setText(new StringBuilder().append(scheduledActivities).toString());
			
		}
		
		// Opens the activities list, passing this lead's Uri as the related_lead extra so the list
		// can relate to it.
		findViewById(R.id.activities_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent activitiesListIntent = new Intent(Intent.ACTION_VIEW, NutshellContentContract.Activities.CONTENT_URI);
				activitiesListIntent.putExtra("related_lead", getUri());
				startActivity(activitiesListIntent);
			}
			
		});
		
		findViewById(R.id.timeline_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The timeline is addressed by appending a "timeline" path segment to this lead's
				// Uri; the lead Uri also goes along as the related_lead extra.
				Uri timelineUri = getUri().buildUpon().appendPath("timeline").build();
				Intent timelineIntent = new Intent(Intent.ACTION_VIEW, timelineUri);
				timelineIntent.putExtra("related_lead", getUri());
				startActivity(timelineIntent);
			}
			
		});
		
	}

	@Override
	public void onClick(View v) {
		// Views whose ids are not one of the four add buttons are ignored.
		switch (v.getId()) {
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
		}
	}
	
	@Override
	public void doSaveAction() {
		// Saves the whole current model asynchronously with this screen's ContentResolver; every
		// add, remove and dialog change in this class ends here.
		SaveTask task = new SaveTask(this);
		task.execute(new SaveTask.Parameter(getModel(), getContentResolver()));
	}

	@Override
	public void doCancelAction() {
		// Do nothing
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
	public void onSaveCompleted(Uri insertedUri) {
		// Don't do anything
	}

	private final void onAddAccountButtonClick() {
		// All four add handlers send the same search action and differ only in the directory MIME
		// type, which selects the kind of entity to search for. The chosen item comes back through
		// onActivityResult.
		Intent intent = new Intent("com.prilaria.action.SEARCH_TO_ADD_RELATIONSHIP");
		intent.setType("vnd.android.cursor.dir/com.prilaria.crm.provider.account");
		startActivityForResult(intent, REQUEST_ADD_RELATIONSHIP);
	}
	
	private final void onAddContactButtonClick() {
		Intent intent = new Intent("com.prilaria.action.SEARCH_TO_ADD_RELATIONSHIP");
		intent.setType("vnd.android.cursor.dir/com.prilaria.crm.provider.contact");
		startActivityForResult(intent, REQUEST_ADD_RELATIONSHIP);
	}
	
	private final void onAddProductButtonClick() {
		Intent intent = new Intent("com.prilaria.action.SEARCH_TO_ADD_RELATIONSHIP");
		intent.setType("vnd.android.cursor.dir/com.prilaria.crm.provider.product");
		startActivityForResult(intent, REQUEST_ADD_RELATIONSHIP);
	}
	
	private final void onAddCompetitorButtonClick() {
		Intent intent = new Intent("com.prilaria.action.SEARCH_TO_ADD_RELATIONSHIP");
		intent.setType("vnd.android.cursor.dir/com.prilaria.crm.provider.competitor");
		startActivityForResult(intent, REQUEST_ADD_RELATIONSHIP);
	}
	
	private final void addRelationshipWithData(Intent data) {
		
		boolean isProduct = false;
		// The item MIME type reported by the content resolver for the returned Uri decides the
		// path: products go straight to a ProductDialog, and every other type asks for a
		// relationship note in a RelationshipDialog.
		Uri relatedUri = data.getData();
		
		isProduct = getContentResolver().getType(relatedUri).equals("vnd.android.cursor.item/com.prilaria.crm.provider.product");
		
		if (isProduct) {
			addProductRelationship(relatedUri);
		} else {
			RelationshipDialog relationshipDialog = new RelationshipDialog(this, relatedUri);
			relationshipDialog.setOnRelationshipSetListener(this);
			relationshipDialog.show();
		}
		
	}
	
	private final void addProductRelationship(Uri productUri) {
		
		// The picked product is loaded from its Uri before the dialog opens, and the dialog
		// reports the edited product to onProductChange.
		RelatedProduct product = fetchRelatedProduct(getContentResolver(), productUri);
		ProductDialog productDialog = new ProductDialog(this, product);
		productDialog.setOnProductChangeListener(this);
		productDialog.show();
		
	}
	
	
	/**
	 * Reads the first row of the product Uri and builds a RelatedProduct from its JSON "blob"
	 * column. It returns null when there are no rows, when the blob column is absent, or when the
	 * JSON does not parse; parse errors are only printed. The cursor is closed before returning.
	 */
	private static final RelatedProduct fetchRelatedProduct(ContentResolver cr, Uri productUri) {
		
		RelatedProduct product = null;

		Cursor productCursor = cr.query(productUri, null, null, null, null);

		if (productCursor.getCount() != 0) {
			
			int blobColIdx = productCursor.getColumnIndex("blob");
			
			if (blobColIdx != -1) {
				
				try {
					productCursor.moveToFirst();
					String blobString = productCursor.getString(blobColIdx);
					JSONObject productBlob = new JSONObject(blobString);
					product = new RelatedProduct(productBlob, null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		productCursor.close();
		return product;
	}
	
	private CapsuleGroup getCapsuleGroupForUri(Uri uri) {
		CapsuleGroup capsuleGroup = null;
		
		// Maps a Uri's entity type, compared without case, to the capsule group for that type; any
		// type other than the four used in updateViewsFromModel gives null.
		String entityType = NutshellContentProvider.ContentUriUtilities.getEntityTypeForUri(uri);
		
		if (entityType.equalsIgnoreCase("accounts")) {
			capsuleGroup = (CapsuleGroup)findViewById(R.id.accounts_capsule_group);
		} else if (entityType.equalsIgnoreCase("contacts")) {
			capsuleGroup = (CapsuleGroup)findViewById(R.id.contacts_capsule_group);
		} else if (entityType.equalsIgnoreCase("products")) {
			capsuleGroup = (CapsuleGroup)findViewById(R.id.products_capsule_group);
		} else if (entityType.equalsIgnoreCase("competitors")) {
			capsuleGroup = (CapsuleGroup)findViewById(R.id.competitors_capsule_group);
		}
		
		return capsuleGroup;
	}

	/**
	 * A new non-product relationship is added to the Lead together with the note entered in the
	 * dialog, and the Lead is then saved.
	 */
	@Override
	public void onRelationshipCreate(RelationshipResult result) {
		((Lead)getModel()).addRelatedContent(result.getRelatedEntityUri(), result.getRelationshipNote());
		doSaveAction();
	}
	
	
	@Override
	public void onRelationshipUpdate(RelationshipResult result) {
		
	}

	/**
	 * Hands the edited product to the Lead's updateRelatedProduct and saves the Lead.
	 */
	@Override
	public void onProductChange(RelatedProduct product) {

		Lead lead = ((Lead)getModel());
		lead.updateRelatedProduct(product);
		doSaveAction();
	}
	
	/**
	 * The dialog returns a RelatedEntity, which is cast to RelatedCompetitor before it is passed
	 * to the Lead's updateRelatedCompetitor; the Lead is then saved.
	 */
	@Override
	public void onCompetitorChange(RelatedEntity competitor) {
		
		Lead lead = ((Lead)getModel());
		lead.updateRelatedCompetitor((RelatedCompetitor) competitor);
		doSaveAction();
	}
	
	//------------------------------------------------------------------------------
	//      Click Listeners
	//------------------------------------------------------------------------------
	private class ProductCapsuleClickListener extends LeadScreenCapsuleClickListener {
		
		protected final LeadScreen mLeadScreen;
		
		protected final RelatedProduct mProduct;
		
		public ProductCapsuleClickListener(
				final LeadScreen leadScreen, 
				final RelatedProduct product) {
			// No destination is passed; the getUri override below returns the product's own Uri
			// instead, so the inherited onLongClick records that Uri for removal.
			super(null, product.getSourceEntity(), product.getRelationship());
			mLeadScreen = leadScreen;
			mProduct = product;
		}
		
		@Override
		public Uri getUri() {
			return mProduct.getUri();
		}

		@Override
		public void onClick(View v) {
			// Stores the product for the dialog callbacks. removeDialog discards any cached
			// instance, so showDialog makes onCreateDialog build a new ProductDialog for this
			// product.
			mProductForCurrentDialog = mProduct;
			
			mLeadScreen.removeDialog(DIALOG_PRODUCT_ID);
			mLeadScreen.showDialog(DIALOG_PRODUCT_ID);
		}
	}
	
	private class CompetitorCapsuleClickListener extends LeadScreenCapsuleClickListener {
		
		protected final LeadScreen mLeadScreen;
		
		protected final RelatedEntity mCompetitor;
		
		public CompetitorCapsuleClickListener(final LeadScreen leadScreen, final RelatedEntity competitor) {
			// As with products, getUri supplies the competitor's Uri in place of a destination.
			super(null, competitor.getSourceEntity(), competitor.getRelationship());
			mLeadScreen = leadScreen;
			mCompetitor = competitor;
		}
		
		@Override
		public Uri getUri() {
			return mCompetitor.getUri();
		}

		@Override
		public void onClick(View v) {
			// Same sequence as the product listener: store the competitor, drop any cached dialog,
			// then show a freshly built one.
			mCompetitorForCurrentDialog = mCompetitor;
			mLeadScreen.removeDialog(DIALOG_COMPETITOR_ID);
			mLeadScreen.showDialog(DIALOG_COMPETITOR_ID);
		}
	}
	
	/**
	 * Base listener for every capsule: a tap views the related entity, and a long press opens the
	 * context menu.
	 */
	private class LeadScreenCapsuleClickListener extends CapsuleRelationshipClickListener {
		
		public LeadScreenCapsuleClickListener(Uri destination, Uri source, String relationship) {
			super(destination, source, relationship);
		}
		
		@Override
		public void onClick(View v) {
			// Opens the entity with the relationship name and the source entity Uri as extras, so
			// the opened screen receives both.
			Intent showCapsuleEntityIntent = new Intent(Intent.ACTION_VIEW, getUri());
			showCapsuleEntityIntent.putExtra("relationship", getRelationship());
			showCapsuleEntityIntent.putExtra("source_entity", getSourceUri());
			LeadScreen.this.startActivity(showCapsuleEntityIntent);
		}
		
		@Override
		public boolean onLongClick(View v) {
			// The menu opens now, but an item is chosen only after the user taps it, so
			// mLongClickedCapsule is already set when onContextItemSelected reads it.
			LeadScreen.this.openContextMenu(v);
			mLongClickedCapsule = getUri();
			return true;
		}
	}
	
}

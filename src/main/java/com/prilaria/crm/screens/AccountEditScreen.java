/*
 * Edits an Account, or creates one, through name, URL, email, phone and address editors. The
 * screen fills its views from the model and reads them back into it before saving. Done and Back
 * both go through doSaveAction: if the model is still clean the screen just closes; otherwise a
 * SaveTask is started with the model and content resolver. The save dialog, result toasts and
 * onSaveCompleted are the EditScreen callbacks, and a created Account's Uri is returned to the
 * caller as the activity result.
 */
package com.prilaria.crm.screens;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prilaria.crm.R;
import com.prilaria.crm.models.Account;
import com.prilaria.crm.models.BaseModel;
import com.prilaria.crm.models.RelatedAddress;
import com.prilaria.crm.models.RelatedEmail;
import com.prilaria.crm.models.RelatedPhone;
import com.prilaria.crm.models.RelatedUrl;
import com.prilaria.crm.screens.util.ScreenHelper;
import com.prilaria.crm.util.SaveTask;
import com.prilaria.ui.EditButtonBar;
import com.prilaria.ui.EditorGroup;

import java.util.List;

public class AccountEditScreen extends BaseEntityScreen implements EditScreen, EditButtonBar.ButtonOnClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = AccountEditScreen.class.getSimpleName();
    
    /**
     * One shared parameter set makes each editor group fill the width and size its height to its
     * content.
     */
    private static final LinearLayout.LayoutParams EDITOR_GROUP_LAYOUT_PARAMS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    
    private LinearLayout mEditableContent;
    private EditText mNameField;
	private EditorGroup mEmailGroup;
	private EditorGroup mAddressGroup;
	private EditorGroup mPhoneGroup;
	private EditorGroup mUrlGroup;
	
	/** The initial name passed by the caller when <BR> creating a new
	 *	account. */
	private String mInitialName;
	
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // get the The initial name (if any) passed by the caller
        mInitialName = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        
        // get a reference to things we care about in the view for later use
        mEditableContent = (LinearLayout)findViewById(R.id.editable_content);
        
        ((ImageView)findViewById(R.id.entity_icon)).setImageResource(R.drawable.entity_account);

        ((EditButtonBar)findViewById(R.id.button_bar)).setButtonOnClickListener(this);
    }

	/* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back does not call super, so it never closes the screen on its own; doSaveAction decides
		// whether to finish.
		doSaveAction();
	}

	/* (non-Javadoc)
     * @see com.prilaria.crm.screens.BaseEntityScreen#updateModelFromCursor(com.prilaria.crm.models.BaseModel, android.database.Cursor)
     */
	@Override
	protected BaseModel updateModelFromCursor(BaseModel model,
			Cursor cursor) {

		// The first load builds a new Account from the cursor; later loads update the same
		// instance in place, so references to the model stay valid.
		if (model == null) {
			model = new Account(cursor);
		} else {
			model.update(cursor);
		}
		
		return model;
	}

	/* (non-Javadoc)
     * @see com.prilaria.crm.screens.BaseEntityScreen#getContentViewLayoutResource()
     */
	@Override
	protected int getContentViewLayoutResource() {
		return R.layout.base_edit_screen;
	}

	/* (non-Javadoc)
     * @see com.prilaria.crm.screens.BaseEntityScreen#updateViewsFromModel(com.prilaria.crm.models.BaseModel)
     */
	@Override
	protected void updateViewsFromModel(BaseModel abstractModel) {
		Account model = (Account)abstractModel;
		
        // The title depends only on whether this is a create screen, not on the model's content.
        getScreenActionBar().setTitle(isCreateScreen() ? R.string.account_new_screen_title : R.string.account_edit_screen_title);
        
        updateNameFieldWithName(model.getName());
        
        // The call order fixes the order of the groups on screen, because each group is appended
        // to mEditableContent the first time it is created: URLs, then emails, phones and
        // addresses.
        updateUrlViewsWithUrls(model.getUrls());
        updateEmailViewsWithEmails(model.getEmailAddresses());
        updatePhoneViewsWithPhoneNumbers(model.getPhoneNumbers());
        updateAddressViewsWithAddresses(model.getAddresses());
	}

	/* (non-Javadoc)
	 * @see com.prilaria.crm.screens.BaseEntityScreen#getMenuResource()
	 */
	@Override
	protected int getMenuResource() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.prilaria.crm.screens.BaseEntityScreen#getEditMenuItemId()
	 */
	@Override
	protected int getEditMenuItemId() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.prilaria.crm.screens.BaseEntityScreen#getNewModel()
	 */
	@Override
	protected BaseModel getNewModel() {
		// With no initial name the new Account keeps whatever name its no-argument constructor
		// gives it.
		Account account = new Account();
		if (mInitialName != null) {
			account.setName(mInitialName);
		}
		return account;
	}

	/* (non-Javadoc)
     * @see com.prilaria.crm.screens.BaseEntityScreen#updateModelFromViews()
	 */
	@Override
	protected void updateModelFromViews() {
	    // Reads mNameField and all four groups, which are only set once updateViewsFromModel has
	    // run, so it must not be called before the views are filled.
	    Account account = (Account)getModel();
	    
	    String name = mNameField.getText().toString();
	    account.setName(name);
	    
	    account.setAddresses(mAddressGroup.getRelatedAddresses());
		account.setEmailAddresses(mEmailGroup.getRelatedEmails());
		account.setPhoneNumbers(mPhoneGroup.getRelatedPhones());
		account.setUrls(mUrlGroup.getRelatedUrls());
	}

	/* (non-Javadoc)
     * @see com.prilaria.crm.screens.EditScreen#doSaveAction()
	 */
	public void doSaveAction() {
		// The keyboard is hidden first so it does not stay over the saving spinner or the previous
		// screen.
		ScreenHelper.dismissSoftKeyboard(this);
		
		if (isSaveNecessary()) {
			SaveTask task = new SaveTask(this);
			// The model passed here already holds the edited values, because isSaveNecessary
			// copied them from the views.
			task.execute(new SaveTask.Parameter(getModel(), getContentResolver()));
		} else {
		    // Nothing changed, so the screen closes without saving and without setting a result.
		    finish();
		}
	}

	/* (non-Javadoc)
     * @see com.prilaria.crm.screens.EditScreen#doCancelAction()
	 */
	public void doCancelAction() {
	    ScreenHelper.dismissSoftKeyboard(this);
		finish();
	}
	
	/* (non-Javadoc)
     * @see com.prilaria.crm.screens.EditScreen#showSavingDialog()
	 */
	public void showSavingDialog() {
		showSpinnerWithText(getText(R.string.global_saving).toString());
	}
	
	/* (non-Javadoc)
     * @see com.prilaria.crm.screens.EditScreen#dismissSavingDialog()
	 */
	public void dismissSavingDialog() {
		dismissSpinner();
	}
	
	/* (non-Javadoc)
     * @see com.prilaria.crm.screens.EditScreen#showSuccessfulSaveMessage()
	 */
	public void showSuccessfulSaveMessage() {
		Toast.makeText(this, getText(R.string.global_save_successful).toString(), Toast.LENGTH_SHORT).show();
	}
	
	/* (non-Javadoc)
     * @see com.prilaria.crm.screens.EditScreen#showUnsuccessfulSaveMessage()
	 */
	public void showUnsuccessfulSaveMessage() {
		Toast.makeText(this, getText(R.string.global_save_failed).toString(), Toast.LENGTH_SHORT).show();
	}
	
	/* (non-Javadoc)
     * @see com.prilaria.crm.screens.EditScreen#onSaveCompleted(Uri)
	 */
	public void onSaveCompleted(Uri createdAccount) {
		// A null Uri leaves the screen open with no result set; only a non-null Uri is returned
		// and closes it.
		if (createdAccount != null) {
		    Intent resultIntent = new Intent();
		    resultIntent.setData(createdAccount);
		    setResult(RESULT_OK, resultIntent);
			
			finish();
		}
	}
	
	private boolean isSaveNecessary() {
		// Copying the views into the model has to come before the dirty check, or edits not yet in
		// the model would look like no change and be dropped.
		updateModelFromViews();
		return getModel().isDirty();
	}
	
	private final void updateNameFieldWithName(String name) {
	    // The name field is looked up once and then reused on later refreshes.
	    if (mNameField == null) {
            mNameField = (EditText)findViewById(R.id.name_field);
	    }
        
        mNameField.setText(name);
	}
	
	private final void updateUrlViewsWithUrls(List<RelatedUrl> urls) {
		
		// Each group is created and added only once; later calls just reload its rows, so repeated
		// model updates do not stack duplicate groups.
		if (mUrlGroup == null) {
			mUrlGroup = new EditorGroup(this);
			mUrlGroup.setTitle(getString(R.string.account_edit_screen_url_group_title));
			mEditableContent.addView(mUrlGroup, EDITOR_GROUP_LAYOUT_PARAMS);
		}
		
		mUrlGroup.setGroupToUseRelatedUrls(urls);
	}
	
	private final void updateEmailViewsWithEmails(List<RelatedEmail> emailAddresses) {
		if (mEmailGroup == null) {
			mEmailGroup = new EditorGroup(this);
			mEmailGroup.setTitle(getString(R.string.account_edit_screen_email_group_title));
			mEditableContent.addView(mEmailGroup, EDITOR_GROUP_LAYOUT_PARAMS);
		}
		
		// place the edit controls for each email
		mEmailGroup.setGroupToUseRelatedEmails(emailAddresses);
	}
	
	private final void updatePhoneViewsWithPhoneNumbers(List<RelatedPhone> phoneNumbers) {
		// Same lazy pattern as the other groups; a null group means this is the first fill of the
		// views.
		if (mPhoneGroup == null) {
			mPhoneGroup = new EditorGroup(this);
			mPhoneGroup.setTitle(getString(R.string.account_edit_screen_phone_group_title));
			mEditableContent.addView(mPhoneGroup, EDITOR_GROUP_LAYOUT_PARAMS);
		}

		mPhoneGroup.setGroupToUseRelatedPhones(phoneNumbers);
	}
	
	private final void updateAddressViewsWithAddresses(List<RelatedAddress> addresses) {
		if (mAddressGroup == null) {
			mAddressGroup = new EditorGroup(this);
			mAddressGroup.setTitle(getString(R.string.account_edit_screen_address_group_title));
			mEditableContent.addView(mAddressGroup, EDITOR_GROUP_LAYOUT_PARAMS);
		}
		
		// Replaces the address rows with the given list, which getRelatedAddresses later reads
		// back when the model is updated.
		mAddressGroup.setGroupToUseRelatedAddresses(addresses);
	}
	
	/* (non-Javadoc)
     * @see com.prilaria.ui.EditButtonBar.ButtonOnClickListener#onDoneButtonClick(EditButtonBar)
	 */
	@Override
	public void onDoneButtonClick(EditButtonBar ebb) {
		// Done saves exactly as Back does, so both paths share one dirty check and one exit rule.
		doSaveAction();
	}

	/* (non-Javadoc)
     * @see com.prilaria.ui.EditButtonBar.ButtonOnClickListener#onCancelButtonClick(EditButtonBar)
	 */
	@Override
	public void onCancelButtonClick(EditButtonBar ebb) {
		// Cancel closes without copying the views into the model, so any edits are discarded.
		doCancelAction();
	}
}

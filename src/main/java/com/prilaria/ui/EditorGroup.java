/*
 * Shows a titled, vertical stack of editor rows for one kind of contact data (addresses, emails,
 * phones or URLs) and keeps a list of model objects in step with those rows. A caller picks the
 * kind by passing a list to one of the setGroupToUse methods, which records the kind in
 * mEditorType and rebuilds every row from that list. The add button creates a row of the current
 * kind bound to a new blank model appended to the list. Each row's delete button calls back into
 * onDeleteClick, which removes both the row and its model. Callers read the edited list back
 * through the matching getter.
 */
package com.prilaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaria.crm.R;
import com.prilaria.crm.models.RelatedAddress;
import com.prilaria.crm.models.RelatedEmail;
import com.prilaria.crm.models.RelatedPhone;
import com.prilaria.crm.models.RelatedUrl;

import java.util.ArrayList;
import java.util.List;

public class EditorGroup extends LinearLayout implements View.OnClickListener, EditorView.OnDeleteListener {
    
    /**
     * Selects which of the four model lists and editor subclasses is active; set only by the
     * setGroupToUse methods and read by every switch that creates, binds or removes rows.
     */
    private static enum EditorType {ADDRESS, EMAIL, PHONE, URL};

    private final Context mContext;
    
    // UI Elements
    private TextView mTitleView;
    private ImageButton mAddButton;
    /**
     * Holds one EditorView per model in the active list, in list order.
     */
    private LinearLayout mEditors;
    
    // Data
    private EditorType mEditorType;
    /**
     * The lists are held by reference, so adding and deleting rows changes the caller's list
     * directly; only the list matching mEditorType is kept in step with the rows.
     */
    private List<RelatedAddress> mRelatedAddresses;
    private List<RelatedEmail> mRelatedEmails;
    private List<RelatedPhone> mRelatedPhones;
    private List<RelatedUrl> mRelatedUrls;
    
    public EditorGroup(Context context) {
        super(context);
        mContext = context;
        initEditorGroup();
    }

    public EditorGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initEditorGroup();
    }
    
    /**
     * Runs from both constructors, so the title, add button and row container are set before any
     * setter or click can reach them.
     */
    private final void initEditorGroup() {
        LayoutInflater.from(mContext).inflate(R.layout.editor_group, this, true);
        mTitleView = (TextView)findViewById(R.id.editor_group_title);
        mAddButton = (ImageButton)findViewById(R.id.editor_group_add_button);
        mAddButton.setOnClickListener(this);
        mEditors = (LinearLayout)findViewById(R.id.editor_group_editors);
    }
    
    /**This is the default {@link LayoutParams} to be used for the {@link EditorView}s hosted by
     * an EditorGroup.
     * 
     * @return A {@link LinearLayout.LayoutParams} that can be used to display an {@link EditorView} in
     *          an {@link EditorGroup}
     */
    private static final LinearLayout.LayoutParams generateDefaultEditorViewLayoutParams() {
        // Rows fill the group's width and take only the height their content needs.
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }
    
    /**{@link OnClickListener} interface implementation 
     * 
     */
    public void onClick(View v) {
        // Only the add button is handled; any other view id falls through.
        switch (v.getId()) {
        case R.id.editor_group_add_button:
            addButtonTouched();
            break;
        default:
            break;
        }
        
    }
    
    /**{@link OnDeleteListener} interface implementation
     * 
     */
    @Override
    public void onDeleteClick(EditorView ev) {
        // The cast below holds because every row in mEditors was built under the current
        // mEditorType, since each setGroupToUse call clears and rebuilds all rows.
        // List.remove(Object) then drops the first element equal to the row's model.
        mEditors.removeView(ev);
        switch (mEditorType) {
        case ADDRESS:
            EditorAddressView eav = (EditorAddressView)ev;
            mRelatedAddresses.remove(eav.getRelatedAddress());
            break;
        case EMAIL:
            EditorEmailView eev = (EditorEmailView)ev;
            mRelatedEmails.remove(eev.getRelatedEmail());
            break;
        case PHONE:
            EditorPhoneView epv = (EditorPhoneView)ev;
            mRelatedPhones.remove(epv.getRelatedPhone());
            break;
        case URL:
            EditorUrlView euv = (EditorUrlView)ev;
            mRelatedUrls.remove(euv.getRelatedUrl());
            break;
        }
    }
    
    /**Creates an EditorView that matches the setting of mEditorType, sets itself as the 
     * OnDeleteClickListener, and adds it to the EditorGroup with the default layout parameters.
     * 
     * @return The newly added EditorView
     */
    private final EditorView addEditorView() {
        Context context = getContext();
        EditorView ev = null;
        switch (mEditorType) {
        case ADDRESS:
            ev = new EditorAddressView(context);
            break;
        case EMAIL:
            ev = new EditorEmailView(context);
            break;
        case PHONE:
            ev = new EditorPhoneView(context);
            break;
        case URL:
            ev = new EditorUrlView(context);
            break;
        }
        // Every row created here reports deletes to this group, so onDeleteClick can remove the
        // row and its model together.
        ev.setOnDeleteListener(this);
        addEditorView(ev);
        return ev;
    }
    
    private final void addEditorView(EditorView ev) {
        mEditors.addView(ev, generateDefaultEditorViewLayoutParams());
    }
    
    private void addButtonTouched() {
        // The row is appended at the bottom and the new model at the end of the list, keeping rows
        // and list in the same order; focus then moves to the new row.
        EditorView ev = addEditorView();
        bindBlankRelatedDataToEditorView(ev);
        ev.requestFocus();
    }
    
    /**
     * Creates an empty model of the active kind, appends it to the active list and hands the same
     * instance to the row, so the row and the list share one object.
     */
    private final void bindBlankRelatedDataToEditorView(EditorView ev) {
        switch (mEditorType) {
        case ADDRESS:
            RelatedAddress ra = new RelatedAddress();
            mRelatedAddresses.add(ra);
            ((EditorAddressView)ev).setRelatedAddress(ra);
            break;
        case EMAIL:
            RelatedEmail re = new RelatedEmail();
            mRelatedEmails.add(re);
            ((EditorEmailView)ev).setRelatedEmail(re);
            break;
        case PHONE:
            RelatedPhone rp = new RelatedPhone();
            mRelatedPhones.add(rp);
            ((EditorPhoneView)ev).setRelatedPhone(rp);
            break;
        case URL:
            RelatedUrl ru = new RelatedUrl();
            mRelatedUrls.add(ru);
            ((EditorUrlView)ev).setRelatedUrl(ru);
            break;
        }
    }
    
    /**
     * Clears all rows and makes one per address in list order; a null list is swapped for a new
     * empty ArrayList, which the getter then returns and which leaves the group with no rows.
     */
    private final void rebuildAddressEditors() {
        // If it's null, it doesn't matter, we just need to clear the view
        // and leave the EditorGroup empty.
        if (mRelatedAddresses == null) {
            mRelatedAddresses = new ArrayList<RelatedAddress>();
        }
        Context context = mContext;
        mEditors.removeAllViews();
        
        for (RelatedAddress relAddr : mRelatedAddresses) {
            EditorAddressView eav = new EditorAddressView(context);
            eav.setOnDeleteListener(this);
            eav.setRelatedAddress(relAddr);
            // setLabelText also passes the text to the subclass's updateRelatedDataRelationship,
            // so the row's model must be bound first.
            eav.setLabelText(relAddr.getRelationship());
            addEditorView(eav);
        }
    }
    
    /**
     * Same rebuild as for addresses, applied to the email list.
     */
    private final void rebuildEmailEditors() {
        // If it's null, it doesn't matter, we just need to clear the view
        // and leave the EditorGroup empty.
        if (mRelatedEmails == null) {
            mRelatedEmails = new ArrayList<RelatedEmail>();
        }
        Context context = mContext;
        mEditors.removeAllViews();
        
        for (RelatedEmail relEmail : mRelatedEmails) {
            EditorEmailView eev = new EditorEmailView(context);
            eev.setOnDeleteListener(this);
            eev.setRelatedEmail(relEmail);
            eev.setLabelText(relEmail.getRelationship());
            addEditorView(eev);
        }
    }
    
    /**
     * Same rebuild for phones; setRelatedPhone fills each row's fields, defaulting a null country
     * code in the model, before the label is applied.
     */
    private final void rebuildPhoneEditors() {
        // If it's null, it doesn't matter, we just need to clear the view
        // and leave the EditorGroup empty.
        if (mRelatedPhones == null) {
            mRelatedPhones = new ArrayList<RelatedPhone>();
        }
        Context context = mContext;
        mEditors.removeAllViews();
        
        for (RelatedPhone relPhone : mRelatedPhones) {
            EditorPhoneView epv = new EditorPhoneView(context);
            epv.setOnDeleteListener(this);
            epv.setRelatedPhone(relPhone);
            // EditorPhoneView writes the relationship into its bound phone and notifies its
            // listener, which needs setRelatedPhone above to have run.
            epv.setLabelText(relPhone.getRelationship());
            addEditorView(epv);
        }
    }
    
    /**
     * Same rebuild, applied to the URL list.
     */
    private final void rebuildUrlEditors() {
        // If it's null, it doesn't matter, we just need to clear the view
        // and leave the EditorGroup empty.
        if (mRelatedUrls == null) {
            mRelatedUrls = new ArrayList<RelatedUrl>();
        }
        Context context = mContext;
        mEditors.removeAllViews();
        
        for (RelatedUrl relUrl : mRelatedUrls) {
            EditorUrlView euv = new EditorUrlView(context);
            euv.setOnDeleteListener(this);
            euv.setRelatedUrl(relUrl);
            euv.setLabelText(relUrl.getRelationship());
            addEditorView(euv);
        }
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }
    
    /**
     * Returns the list edited in place, or the empty list made when null was passed; it is null
     * before any setGroupToUse call.
     */
    public List<RelatedAddress> getRelatedAddresses() {
        return mRelatedAddresses;
    }

    /**
     * Records the kind, keeps the list by reference and rebuilds every row from it.
     */
    public void setGroupToUseRelatedAddresses(List<RelatedAddress> listOfAddresses) {
        mEditorType = EditorType.ADDRESS;
        mRelatedAddresses = listOfAddresses;
        rebuildAddressEditors();
    }

    public List<RelatedEmail> getRelatedEmails() {
        return mRelatedEmails;
    }

    public void setGroupToUseRelatedEmails(List<RelatedEmail> listOfEmails) {
        mEditorType = EditorType.EMAIL;
        mRelatedEmails = listOfEmails;
        rebuildEmailEditors();
    }
    
    public List<RelatedPhone> getRelatedPhones() {
        return mRelatedPhones;
    }

    public void setGroupToUseRelatedPhones(List<RelatedPhone> listOfPhones) {
        mEditorType = EditorType.PHONE;
        mRelatedPhones = listOfPhones;
        rebuildPhoneEditors();
    }
    
    public List<RelatedUrl> getRelatedUrls() {
        return mRelatedUrls;
    }

    public void setGroupToUseRelatedUrls(List<RelatedUrl> listOfUrls) {
        mEditorType = EditorType.URL;
        mRelatedUrls = listOfUrls;
        rebuildUrlEditors();
    }
    
}

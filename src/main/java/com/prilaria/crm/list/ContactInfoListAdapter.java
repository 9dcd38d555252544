/*
 * Builds one list of a contact's details: linked accounts first, then email addresses, phone
 * numbers, URLs and postal addresses. updateFromModel flattens these into a single RelatedData
 * list plus a parallel list of item types. It marks the leading account rows RELATED_ACCOUNT and
 * the rest RELATED_DATA. getView uses that type to choose between two row layouts, recreating a
 * recycled view through newView when its tag reports a different type, and then binds it with
 * ViewBinders.
 */
package com.prilaria.crm.list;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prilaria.crm.R;
import com.prilaria.crm.list.ViewTags.ListItemType;
import com.prilaria.crm.list.ViewTags.ListItemViewTag;
import com.prilaria.crm.list.ViewTags.RelatedDataListItemViewHolder;
import com.prilaria.crm.list.ViewTags.RelatedEntityListItemViewHolder;
import com.prilaria.crm.models.Contact;
import com.prilaria.crm.models.RelatedAddress;
import com.prilaria.crm.models.RelatedData;
import com.prilaria.crm.models.RelatedEmail;
import com.prilaria.crm.models.RelatedEntity;
import com.prilaria.crm.models.RelatedPhone;
import com.prilaria.crm.models.RelatedUrl;

import java.util.ArrayList;
import java.util.List;

public class ContactInfoListAdapter extends BaseAdapter {
    private static final String TAG = ContactInfoListAdapter.class.getSimpleName();

    protected LayoutInflater mInflater;
    protected Context mContext;
    protected ArrayList<RelatedData> mContactInfo;
    protected ArrayList<ListItemType> mItemTypes;
    public ContactInfoListAdapter( Context context, Contact contact ) {
        mContext = context;
        mInflater = LayoutInflater.from( context );

        updateFromModel( contact );
    }

    /**
     * Because accounts are added first, the first accounts.size() positions are exactly the
     * account rows. With 2 accounts and 3 emails, positions 0-1 become RELATED_ACCOUNT and 2-4
     * stay RELATED_DATA. Any change to the addAll order must keep the second type loop in step.
     */
    public void updateFromModel( Contact contact ) {
        List<RelatedEntity> accounts = contact.getAccounts();
        List<RelatedEmail> emails = contact.getEmailAddresses();
        List<RelatedUrl> urls = contact.getUrls();
        List<RelatedPhone> phones = contact.getPhoneNumbers();
        List<RelatedAddress> addresses = contact.getAddresses();

        int infoSize = accounts.size() +
            emails.size() +
            urls.size() +
            phones.size() + addresses.size();
        mContactInfo = new ArrayList<RelatedData>( infoSize );

        mContactInfo.addAll( accounts );
        mContactInfo.addAll( emails );
        mContactInfo.addAll( phones );
        mContactInfo.addAll( urls );
        mContactInfo.addAll( addresses );

        mItemTypes = new ArrayList<ListItemType>( mContactInfo.size() );
        for( int i = 0; i < mContactInfo.size(); i++ ) {
            mItemTypes.add( ListItemType.RELATED_DATA );
        }
        for( int i = 0; i < accounts.size(); i++ ) {
            mItemTypes.set( i, ListItemType.RELATED_ACCOUNT );
        }

        notifyDataSetChanged();
    }

    public ListItemType getItemType( int position ) {
        return mItemTypes.get( position );
    }

    protected void setItemType( int position, ListItemType type ) {
        mItemTypes.set( position, type );
    }

    public int getCount() {
        return mContactInfo.size();
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEmpty() {
        return mContactInfo.isEmpty();
    }

    public boolean isEnabled( int position ) {
        return true;
    }

    public Object getItem( int position ) {
        return mContactInfo.get( position );
    }

    public long getItemId( int position ) {
        return position;
    }

    public boolean hasStableIds() {
        return false;
    }

    public View getView( int position, View convertView, ViewGroup parent ) {
        RelatedData dataItem = mContactInfo.get( position );

        // A recycled view is reused only when its tag's listItemType matches this row's type,
        // since the two layouts carry different holders. The cast expects every tag to be a
        // ListItemViewTag.
        if( convertView == null || getItemType( position ) != ((ListItemViewTag) convertView.getTag()).listItemType ) {
            convertView = newView( position, convertView );
        }

        switch( getItemType( position ) ) {
        case RELATED_ACCOUNT:
            // The cast holds because RELATED_ACCOUNT is only set on positions filled from the
            // RelatedEntity accounts list.
            convertView = ViewBinders.bindRelatedEntityListItemView( convertView, (RelatedEntity) dataItem );
            break;
        default:
            // After logging, control falls through into the RELATED_DATA case, so an unknown type
            // is still bound as a plain data row.
            Log.e( TAG, "We're not prepared for this list item type (" + getItemType( position ) + ")!" );
        case RELATED_DATA:
            convertView = ViewBinders.bindRelatedDataListItemView( convertView, dataItem, mContext );
            break;
        }
        return convertView;
    }

    /**
     * Any type other than RELATED_DATA gets the entity layout, with a holder recording that type
     * for getView to compare on later recycling. The passed convertView is not reused here; a
     * fresh view is always inflated.
     */
    private View newView( int position, View convertView ) {
        View itemView;
        if( getItemType( position ) != ListItemType.RELATED_DATA ) {
            itemView = mInflater.inflate( R.layout.related_entity_list_item, null );
            RelatedEntityListItemViewHolder accountHolder = new RelatedEntityListItemViewHolder(
                itemView, getItemType( position ) );
            itemView.setTag( accountHolder );
        } else {
            itemView = mInflater.inflate( R.layout.related_data_list_item, null );
            RelatedDataListItemViewHolder dataHolder = new RelatedDataListItemViewHolder( itemView );
            itemView.setTag( dataHolder );
        }
        return itemView;
    }
}

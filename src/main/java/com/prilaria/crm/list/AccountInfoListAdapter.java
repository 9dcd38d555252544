/*
 * Flattens an account's email addresses, phone numbers, URLs and postal addresses into one list of
 * RelatedData rows, in that order, for a list view. The constructor fills the list through
 * updateFromModel, which can be called again to rebuild it and notify the view. getView then
 * inflates or reuses a row and hands binding to ViewBinders. A parallel list of item types, all
 * RELATED_DATA here, is kept the same length as the data so the position-based accessors line up.
 */
package com.prilaria.crm.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prilaria.crm.R;
import com.prilaria.crm.list.ViewTags.ListItemType;
import com.prilaria.crm.list.ViewTags.RelatedDataListItemViewHolder;
import com.prilaria.crm.models.Account;
import com.prilaria.crm.models.RelatedAddress;
import com.prilaria.crm.models.RelatedData;
import com.prilaria.crm.models.RelatedEmail;
import com.prilaria.crm.models.RelatedPhone;
import com.prilaria.crm.models.RelatedUrl;

import java.util.ArrayList;
import java.util.List;

public class AccountInfoListAdapter extends BaseAdapter {
    private static final String TAG = AccountInfoListAdapter.class.getSimpleName();

    protected Context mContext;
    protected LayoutInflater mInflater;
    protected ArrayList<RelatedData> mAccountInfo;
    protected ArrayList<ListItemType> mItemTypes;

    public AccountInfoListAdapter( Context context, Account account ) {
        mContext = context;
        mInflater = LayoutInflater.from( context );

        updateFromModel( account );
    }

    /**
     * Rebuilds both lists from scratch rather than editing them, so positions always match the
     * account's current data. Row order follows the addAll calls below, not the order of the
     * getters. With 2 emails, 1 phone, 0 URLs and 1 address, positions 0-1 are emails, 2 is the
     * phone and 3 is the address.
     */
    public void updateFromModel( Account account ) {
        List<RelatedEmail> emails = account.getEmailAddresses();
        List<RelatedUrl> urls = account.getUrls();
        List<RelatedPhone> phones = account.getPhoneNumbers();
        List<RelatedAddress> addresses = account.getAddresses();

        int infoSize = emails.size() +
            urls.size() +
            phones.size() + addresses.size();
        mAccountInfo = new ArrayList<RelatedData>( infoSize );

        mAccountInfo.addAll( emails );
        mAccountInfo.addAll( phones );
        mAccountInfo.addAll( urls );

        mAccountInfo.addAll( addresses );

        // There is one type entry per row, so getItemType and setItemType accept exactly the
        // positions getCount reports.
        mItemTypes = new ArrayList<ListItemType>( mAccountInfo.size() );
        for( int i = 0; i < mAccountInfo.size(); i++ ) {
            mItemTypes.add( ListItemType.RELATED_DATA );
        }
        notifyDataSetChanged();
    }

    public View getView( int position, View convertView, ViewGroup parent ) {
        RelatedData dataItem = mAccountInfo.get( position );

        // Every row uses the same layout, so a recycled view already carries a
        // RelatedDataListItemViewHolder tag and only a fresh inflate needs one attached.
        if( convertView == null ) {
            convertView = mInflater.inflate( R.layout.related_data_list_item, null );
            convertView.setTag( new RelatedDataListItemViewHolder( convertView ) );
        }

        return ViewBinders.bindRelatedDataListItemView( convertView, dataItem, mContext );
    }

    public int getCount() {
        return mAccountInfo.size();
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEmpty() {
        return mAccountInfo.isEmpty();
    }

    public boolean isEnabled( int position ) {
        return true;
    }

    public Object getItem( int position ) {
        return mAccountInfo.get( position );
    }

    public long getItemId( int position ) {
        return position;
    }

    public ListItemType getItemType( int position ) {
        return mItemTypes.get( position );
    }

    protected void setItemType( int position, ListItemType type ) {
        mItemTypes.set( position, type );
    }

    public boolean hasStableIds() {
        return false;
    }

}

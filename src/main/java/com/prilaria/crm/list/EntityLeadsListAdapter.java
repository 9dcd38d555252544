/*
 * Shows an entity's lead stubs as list rows, in the reverse of the order the model returns.
 * updateFromModel loads and reverses the stubs, then notifies the view. getView reuses or inflates
 * a lead row with a LeadListItemViewHolder tag and binds it through ViewBinders.
 */
package com.prilaria.crm.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prilaria.crm.R;
import com.prilaria.crm.list.ViewTags.LeadListItemViewHolder;
import com.prilaria.crm.models.Lead;
import com.prilaria.crm.models.ModelWithLeads;

import java.util.Collections;
import java.util.List;

public class EntityLeadsListAdapter extends BaseAdapter {
    protected LayoutInflater mInflater;
    protected Context mContext;
    protected List<Lead> mLeads;
    protected ModelWithLeads mModel;

    public EntityLeadsListAdapter(Context context, ModelWithLeads model) {
        mContext = context;
        mInflater = LayoutInflater.from(context);

        updateFromModel(model);
    }

    public void updateFromModel(ModelWithLeads model) {
        mLeads = model.getLeadStubs();
        // Collections.reverse works in place on the list the model returned, so position 0 shows
        // the model's last stub.
        Collections.reverse(mLeads);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mLeads.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return mLeads.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public Object getItem(int position) {
        return mLeads.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Each row's id is its lead's remote id narrowed to an int, which is what backs the
        // stable-id claim.
        return mLeads.get(position).getRemoteId().intValue();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        // Every row shares one layout, so a recycled view already has the holder tag the binder
        // uses.
        if (itemView == null) {
            itemView = mInflater.inflate(R.layout.lead_list_item, null);
            itemView.setTag(new LeadListItemViewHolder(itemView));
        }
        Lead lead = mLeads.get(position);
        itemView = ViewBinders.bindLeadListItemView(itemView, lead);
        return itemView;
    }

}

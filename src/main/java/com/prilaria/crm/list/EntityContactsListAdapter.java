/*
 * Lists an entity's contact stubs, optionally with an add-contact button row fixed at position 0
 * that shifts every contact down by one. The includeAddButton flag, set once in the constructor,
 * drives the position arithmetic in getView, getCount, getItem and getItemId. updateFromModel
 * swaps in the entity's current stubs and notifies the view.
 */
package com.prilaria.crm.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prilaria.crm.R;
import com.prilaria.crm.list.ViewTags.ListItemType;
import com.prilaria.crm.list.ViewTags.RelatedEntityListItemViewHolder;
import com.prilaria.crm.models.ModelWithContacts;
import com.prilaria.crm.models.RelatedEntity;

import java.util.List;

public class EntityContactsListAdapter extends BaseAdapter {
    protected final LayoutInflater mInflater;
    protected final Context mContext;
    protected List<RelatedEntity> mContacts;
    private final boolean mIncludeAddButton;
    public static final int ADD_BUTTON_POSITION = 0;

    public EntityContactsListAdapter(Context context, ModelWithContacts entity, boolean includeAddButton) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mIncludeAddButton = includeAddButton;

        updateFromModel(entity);
    }

    public void updateFromModel(ModelWithContacts entity) {
        mContacts = entity.getContactStubs();

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelatedEntity contact = null;

        View itemView = convertView;

        // Button rows are inflated without a tag and contact rows always get a holder tag. A
        // recycled view is therefore replaced when it is missing, tagged but needed for the
        // button, or untagged but needed for a contact.
        if ((itemView == null)
                || ((itemView.getTag() != null) && (mIncludeAddButton && position == ADD_BUTTON_POSITION))
                || ((itemView.getTag() == null) && (position != ADD_BUTTON_POSITION))) {

            if (mIncludeAddButton && position == ADD_BUTTON_POSITION) {

                itemView = mInflater.inflate(R.layout.add_entity_list_item, null);
                TextView buttonTextView = (TextView) itemView.findViewById(R.id.add_button_text);
                buttonTextView.setText(R.string.Add_Contact_ellipsis);
            } else {
                itemView = mInflater.inflate(R.layout.related_entity_list_item, null);
                itemView.setTag(new RelatedEntityListItemViewHolder(itemView, ListItemType.CONTACT));
            }
        }

        // Maps the list position to a contact index. With the button shown and 3 contacts,
        // getCount is 4 and position 2 binds mContacts.get(1). The decrement only changes the
        // local copy of position.
        if (!mIncludeAddButton || position != ADD_BUTTON_POSITION) {
            if (mIncludeAddButton)
                position--;
            contact = mContacts.get(position);
            itemView = ViewBinders.bindRelatedEntityListItemView(itemView, contact);
        }
        return itemView;
    }

    @Override
    public int getCount() {
        return !mIncludeAddButton ? mContacts.size() : mContacts.size() + 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // With the button shown the list always has at least one row, so it never reports empty.
        return mIncludeAddButton ? false : mContacts.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public Object getItem(int position) {
        return !mIncludeAddButton ? mContacts.get(position)
                : position == ADD_BUTTON_POSITION ? null : mContacts.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the contact stubs, which is why hasStableIds can return true; the button
        // row reports 0.
        return !mIncludeAddButton ? mContacts.get(position).getId()
                : position == ADD_BUTTON_POSITION ? 0L : mContacts.get(position - 1).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}

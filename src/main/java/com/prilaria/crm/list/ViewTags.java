/*
 * Holds view-holder types that look up a list row's child widgets once, when the holder is built
 * from an inflated row View, and keep them in public fields for later binding. Each holder
 * subclasses ListItemViewTag and stamps its ListItemType in its constructor, so code in this
 * package can tell holder kinds apart by that field rather than by class. Most holders use a fixed
 * type; RelatedEntityListItemViewHolder takes its type from the caller.
 */
package com.prilaria.crm.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilaria.crm.R;

public class ViewTags {
	/**
	 * Row kinds a holder can carry. Ten fixed constructors each assign one value; RELATED_ACCOUNT
	 * is never assigned by a fixed constructor and can only appear when a caller passes it to
	 * RelatedEntityListItemViewHolder.
	 */
	public static enum ListItemType {
		RELATED_ACCOUNT,
		RELATED_DATA,
		LEAD,
		CONTACT,
		ACTIVITY,
		ACCOUNT,
		EMAIL,
		NOTE,
		LOGGED_ACTIVITY,
		PRODUCT,
		COMPETITOR;
	}

	/**
	 * Common base so a holder of any kind can be handled as one type and inspected through
	 * listItemType before being cast to its concrete class.
	 */
	public static class ListItemViewTag {
		/**
		 * Package-private, so only code in com.prilaria.crm.list can read or set it.
		 */
		ListItemType listItemType;
	}

	public static final class AccountListItemViewHolder extends ListItemViewTag {
		public TextView name;
		public TextView location;

		/**
		 * Constructors set the type first, then resolve each widget by id. If an id is absent from
		 * the inflated layout, findViewById returns null and the field stays null; if the id names
		 * a different widget class, the cast throws ClassCastException at construction.
		 */
		public AccountListItemViewHolder(View view) {
			this.listItemType = ListItemType.ACCOUNT;

			name = (TextView) view.findViewById(R.id.account_list_item_name);
			location = (TextView) view.findViewById(R.id.account_list_item_location);
		}
	}
	
	/**
	 * Unlike the other holders this class is not final, so it can be subclassed.
	 */
	public static class ActivityListItemViewHolder extends ListItemViewTag {
		public TextView activityName;
		public TextView activityType;
		public TextView activityDate;
		public TextView activityTime;

		public ActivityListItemViewHolder(View view) {
			this.listItemType = ListItemType.ACTIVITY;

			// These ids are the same activity_name and activity_date ids that
			// LoggedActivityListItemViewHolder reads, so both holders can bind rows that reuse
			// those ids; this holder also reads type and time.
			activityName = (TextView) view.findViewById(R.id.activity_name);
			activityType = (TextView) view.findViewById(R.id.activity_type);
			activityDate = (TextView) view.findViewById(R.id.activity_date);
			activityTime = (TextView) view.findViewById(R.id.activity_time);
		}
	}

	public static final class CompetitorListItemViewHolder extends ListItemViewTag {
		public TextView name;
		public ImageView image;

		public CompetitorListItemViewHolder(View view) {
			this.listItemType = ListItemType.COMPETITOR;

			// Competitor, contact and product holders look up the same item_image and item_name
			// ids, so one row layout can back all three; only the stamped ListItemType differs.
			image = (ImageView) view.findViewById(R.id.item_image);
			name = (TextView) view.findViewById(R.id.item_name);
		}
	}
	
	public static final class ContactListItemViewHolder extends ListItemViewTag {
		public TextView name;
		public ImageView image;

		public ContactListItemViewHolder(View view) {
			this.listItemType = ListItemType.CONTACT;

			image = (ImageView) view.findViewById(R.id.item_image);
			name = (TextView) view.findViewById(R.id.item_name);		
		}
	}
	
	public static final class EmailListItemViewHolder extends ListItemViewTag {
		public TextView emailFromAddress;
		public TextView emailToAddress;
		public TextView emailDate;
		public TextView emailContent;

		public EmailListItemViewHolder(View view) {
			this.listItemType = ListItemType.EMAIL;

			emailFromAddress = (TextView) view.findViewById(R.id.email_from_address);
			emailToAddress = (TextView) view.findViewById(R.id.email_to_address);
			emailDate = (TextView) view.findViewById(R.id.email_date);
			emailContent = (TextView) view.findViewById(R.id.email_content);
		}
	}

	public static final class LeadListItemViewHolder extends ListItemViewTag {
		public ImageView pieIcon;
		public TextView nameView;
		public TextView priceView;
		public TextView primaryAccountView;

		public LeadListItemViewHolder(View view) {
			this.listItemType = ListItemType.LEAD;

			pieIcon = (ImageView) view.findViewById(R.id.lead_list_item_icon);
			nameView = (TextView) view.findViewById(R.id.lead_list_item_name);
			priceView = (TextView) view.findViewById(R.id.lead_list_item_price);
			primaryAccountView = (TextView) view.findViewById(R.id.lead_list_item_account);
		}
	}

	public static final class LoggedActivityListItemViewHolder extends ListItemViewTag {
		public TextView activityName;
		public TextView activityDate;
		public TextView activityNote;

		public LoggedActivityListItemViewHolder(View view) {
			this.listItemType = ListItemType.LOGGED_ACTIVITY;

			activityName = (TextView) view.findViewById(R.id.activity_name);
			activityDate = (TextView) view.findViewById(R.id.activity_date);
			activityNote = (TextView) view.findViewById(R.id.activity_note);
		}
	}
	
	public static final class NoteListItemViewHolder extends ListItemViewTag {
		public TextView noteAuthor;
		public TextView noteDate;
		public TextView noteContent;

		public NoteListItemViewHolder(View view) {
			this.listItemType = ListItemType.NOTE;

			noteAuthor = (TextView) view.findViewById(R.id.note_author);
			noteDate = (TextView) view.findViewById(R.id.note_date);
			noteContent = (TextView) view.findViewById(R.id.note_content);
		}
	}
	
	public static final class ProductListItemViewHolder extends ListItemViewTag {
		public TextView name;
		public ImageView image;

		public ProductListItemViewHolder(View view) {
			this.listItemType = ListItemType.PRODUCT;

			image = (ImageView) view.findViewById(R.id.item_image);
			name = (TextView) view.findViewById(R.id.item_name);
		}
	}
	
	public static final class RelatedDataListItemViewHolder extends ListItemViewTag {
		public TextView itemText;
		public TextView description;
		public TextView relationship;
		public ImageView image;

		public RelatedDataListItemViewHolder(View view) {
			this.listItemType = ListItemType.RELATED_DATA;

			// Shares item_relationship and item_image ids with RelatedEntityListItemViewHolder but
			// adds text and description views.
			itemText = (TextView) view.findViewById(R.id.item_text);
			description = (TextView) view.findViewById(R.id.item_description);
			relationship = (TextView) view.findViewById(R.id.item_relationship);
			image = (ImageView) view.findViewById(R.id.item_image);
		}
	}

	public static final class RelatedEntityListItemViewHolder extends ListItemViewTag {
		public TextView entityName;
		public TextView relationship;
		public ImageView image;

		public RelatedEntityListItemViewHolder(View view, ListItemType type) {
			// The caller chooses the kind, letting one layout serve several kinds of related row;
			// a null argument leaves listItemType null.
			this.listItemType = type;

			entityName = (TextView) view.findViewById(R.id.item_entity_name);
			relationship = (TextView) view.findViewById(R.id.item_relationship);
			image = (ImageView) view.findViewById(R.id.item_image);
		}
	}
}

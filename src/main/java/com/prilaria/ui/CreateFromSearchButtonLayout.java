package com.prilaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaria.crm.R;

/**
 * CreateFromSearchButtonLayout is a custom UI view that contains
 * a mechanism to launch a create-new dialog/activity based on
 * user-provided search terms. It will contain distinct elements to contain the
 * search terms and the type of entity that the user can create.
 */
public class CreateFromSearchButtonLayout extends LinearLayout implements View.OnClickListener {

	/** The {@link String} containing a quote for formatting. */
	private static final String QUOTE = "\"";

	/** The {@link String} containing a space for formatting. */
	private static final String SPACE = " ";

	/** The value of the search term to be displayed. */
	private String mName;

	/** The type of entity to be created. */
	private String mContentType;

	/** The {@link TextView} where the user-provided name is displayed. */
	private TextView mNameField;

	/** The {@link TextView} where the user-provided type is displayed. */
	private TextView mContentTypeField;

	/**
	 * The {@link OnCreateEntityClickListener} to handle click events
	 * that launch a create action.
	 */
	private OnCreateEntityClickListener mCreateClickListener;

	/**
	 * Classes that implement the {@link OnCreateEntityClickListener} will respond
	 * when the user selects an option in the {@link CreateFromSearchButtonLayout}.
	 */
	public interface OnCreateEntityClickListener {

		/** Signify that the create button was clicked. */
		void onCreateEntityClick(CreateFromSearchButtonLayout view);
	}

	/**
	 * Create a new {@link CreateFromSearchButtonLayout} instance with the given parameters.
	 * @param context
	 */
	public CreateFromSearchButtonLayout(Context context) {
		super(context);
		// Both constructors inflate the children here, so the name and type fields exist before
		// setName or setContentType can be called.
		init();
	}

	/**
	 * Create a new {@link CreateFromSearchButtonLayout} instance with the given parameters.
	 * @param context
	 * @param attrs
	 */
	public CreateFromSearchButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Initialize the {@link CreateFromSearchButtonLayout}, including the setting
	 * of click listeners.
	 */
	private final void init() {
		Context context = getContext();
		// With attachToRoot true, the inflated views become children of this layout, so the
		// findViewById calls below search inside it.
		LayoutInflater.from(context).inflate(R.layout.create_from_search_button_layout, this, true);

		View root = findViewById(R.id.create_from_search_button_layout_root);
		// The listener sits on the inner root view, not on this layout. onClick therefore matches
		// that view's id.
		root.setOnClickListener(this);

		// These casts require the inflated layout to contain TextViews with these ids. The setters
		// dereference the fields without a check.
		mNameField = (TextView) findViewById(R.id.create_from_search_button_layout_name);
		mContentTypeField = (TextView) findViewById(R.id.create_from_search_button_layout_type);
	}

	/**
	 * Return the {@link String} search term contained by this {@link CreateFromSearchButtonLayout}.
	 * @return a {@link String} containing the user-provided search terms
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Set the {@link String} name to be displayed within the {@link TextView}
	 * represented by mNameField.
	 * @param name the {@link String} value to be display
	 */
	public void setName(String name) {
		mName = name;
		// mName keeps the raw value, while the field shows it quoted with a trailing space. For
		// example, "Acme" is displayed as "Acme" in quotes followed by a space, and null is
		// displayed as the quoted text null.
		mNameField.setText(QUOTE + name + QUOTE + SPACE);
	}

	/**
	 * Return the {@link String} content type of the action to be executed when the
	 * user clicks on the {@link CreateFromSearchButtonLayout}.
	 * @return a {@link String} representing the type of data to be created
	 */
	public String getContentType() {
		return mContentType;
	}

	/**
	 * Set the content type comprising the tail end of this {@link CreateFromSearchButtonLayout}
	 * instance, including the placement of the content type within the {@link TextView}
	 * held by mContentTypeField.
	 * @param contentType the {@link String} creation type
	 */
	public void setContentType(String contentType) {
		mContentType = contentType;
		// A null type is displayed as "null" followed by a space. For example, "Contact" shows as
		// "Contact ". mContentType keeps the raw value.
		mContentTypeField.setText(String.valueOf(contentType) + SPACE);
	}

	@Override
	public void onClick(View v) {
		// Only clicks on the root view are forwarded; any other id falls through without action.
		switch (v.getId()) {
		case R.id.create_from_search_button_layout_root:
			// Until a listener is set, or after it is set to null, clicks do nothing.
			if (mCreateClickListener != null) {
				mCreateClickListener.onCreateEntityClick(this);
			}
			break;
		}
	}

	/**
	 * Set the {@link OnCreateEntityClickListener} to respond to click
	 * events designated to create an object of the type specified in
	 * the {@link CreateFromSearchButtonLayout}.
	 * @param l
	 */
	public void setOnCreateEntityClickListener(OnCreateEntityClickListener l) {
		// Passing null removes the current listener.
		mCreateClickListener = l;
	}
}

// Stand-in for the action bar library widget, written from the app's calls: a bar with a home
// button, a title and images, laid out by the layout "actionbar".
package com.markupartist.android.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilaria.crm.R;

public class ActionBar extends RelativeLayout {

	private final TextView mTitleView;
	private final ImageButton mHomeButton;
	private final LinearLayout mActions;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.actionbar, this);
		mTitleView = (TextView) findViewById(R.id.actionbar_title);
		mHomeButton = (ImageButton) findViewById(R.id.actionbar_home_btn);
		mActions = (LinearLayout) findViewById(R.id.actionbar_actions);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionBar);
		CharSequence title = a.getString(R.styleable.ActionBar_title);
		a.recycle();
		if (title != null) {
			setTitle(title);
		}
	}

	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
	}

	public void setTitle(int resid) {
		mTitleView.setText(resid);
	}

	public void setHomeAction(final HomeIntentAction action) {
		mHomeButton.setImageResource(action.mDrawable);
		mHomeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				action.mContext.startActivity(action.mIntent);
			}
		});
	}

	public void addImage(int resid) {
		ImageView image = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.actionbar_image, mActions, false);
		image.setImageResource(resid);
		mActions.addView(image);
	}

	public void addAction(final Action action) {
		View item = LayoutInflater.from(getContext()).inflate(R.layout.actionbar_item, mActions, false);
		ImageButton button = (ImageButton) item.findViewById(R.id.actionbar_item);
		button.setImageResource(action.getDrawable());
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				action.performAction(view);
			}
		});
		mActions.addView(item);
	}

	/**
	 * A button on the right of the bar.
	 */
	public interface Action {
		int getDrawable();
		void performAction(View view);
	}

	/**
	 * Starts the given intent when the home button is pressed.
	 */
	public static class HomeIntentAction {
		private final Context mContext;
		private final Intent mIntent;
		private final int mDrawable;

		public HomeIntentAction(Context context, Intent intent, int drawable) {
			mContext = context;
			mIntent = intent;
			mDrawable = drawable;
		}
	}
}

/*
 * A title-less dialog that shows an animated loading image and an optional message, which starts
 * hidden. The constructor inflates the layout, hides the message and takes the frame animation
 * from the image's background. onStart queues the animation start on the image's message queue and
 * onStop halts it. The back key cancels the dialog and also finishes the owning activity when the
 * context is one.
 */
package com.prilaria.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilaria.crm.R;

public final class LoadingSpinner extends Dialog {

    protected AnimationDrawable mLoadingAnimation;

    protected ImageView         mLoadingIndicator;

    protected Context			mContext;

    public LoadingSpinner(Context context) {
        super(context);
        mContext = context;
        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getLayoutInflater();
        View content = inflater.inflate(R.layout.loading_spinner, (ViewGroup) findViewById(R.id.loading_spinner_text));
        setContentView(content);
        // This has to follow setContentView because the message view is looked up in the dialog's
        // content.
        hideText();

        // Initialize the loading animation.
        mLoadingIndicator = (ImageView) findViewById(R.id.loading_spinner_image);
        mLoadingIndicator.setBackgroundResource(R.drawable.loading_spinner);
        // The cast holds only while the loading_spinner drawable is an animation list; any other
        // drawable type throws ClassCastException here.
        mLoadingAnimation = (AnimationDrawable) mLoadingIndicator.getBackground();
    }

    // The animation is started from the UI thread queue once the dialog is ready.
    protected void onStart() {
        // Posting runs start() on a later pass of the UI thread's queue rather than inside onStart
        // itself.
        mLoadingIndicator.post(new LoadingAnimationStarter());
    }

    protected void onStop() {
        mLoadingAnimation.stop();
    }

    /**
     * The dialog is cancelled first, then a hosting activity is finished so no screen stays behind
     * the spinner; with a non-activity context only the dialog closes.
     */
    public void onBackPressed() {
        cancel();
        if (mContext instanceof Activity)
            ((Activity) mContext).finish();
    }

    protected class LoadingAnimationStarter implements Runnable {
        @Override
        public void run() {
            mLoadingAnimation.start();
        }
    }

    /**
     * Displays the provided message on the loading spinner screen.
     */
    public LoadingSpinner showText(String text) {
        setText(text);
        showText();
        return this;
    }

    /**
     * This only changes the text, so a hidden message stays hidden until showText() is called; it
     * returns this so calls can be chained.
     */
    public LoadingSpinner setText(String text) {
        TextView messageField = (TextView) findViewById(R.id.loading_spinner_text);
        messageField.setText(text);
        return this;
    }

    public LoadingSpinner showText() {
        TextView messageField = (TextView) findViewById(R.id.loading_spinner_text);
        messageField.setVisibility(View.VISIBLE);
        return this;
    }

    public LoadingSpinner hideText() {
        TextView messageField = (TextView) findViewById(R.id.loading_spinner_text);
        messageField.setVisibility(View.GONE);
        return this;
    }

}

package com.prilaria.crm.screens;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.prilaria.crm.R;
import com.prilaria.crm.models.BaseModel;
import com.prilaria.crm.models.User;

/**
 * Read-only screen showing a user's name and email address.
 */
public class UserScreen extends BaseEntityScreen {

    private static final String TAG = UserScreen.class.getSimpleName();

    protected User mUser;

    @Override
    protected int getContentViewLayoutResource() {
        return R.layout.user_screen;
    }

    /**
     * Nothing is written back, because this screen does not edit the user.
     */
    @Override
    protected void updateModelFromViews() {

    }

    @Override
    protected BaseModel getNewModel() {
        // Users are never created from this screen.
        return null;
    }

    @Override
    protected BaseModel updateModelFromCursor(BaseModel model, Cursor cursor) {
        // The first load builds a User from the cursor. Later loads refresh that same instance in
        // place.
        if (model == null) {
            // No model yet, so create one from the cursor.
            model = new User(cursor);
        } else {
            // Refresh the existing model from the cursor.
            model.update(cursor);
        }

        return model;
    }

    @Override
    protected void updateViewsFromModel(BaseModel model) {
        // Downcast our model to its expected class.
        mUser = (User) model;

        // Set the user's name.
        TextView name = (TextView) findViewById(R.id.user_name);
        name.setText(mUser.getName());

        // Set the screen title.
        getScreenActionBar().setTitle(mUser.getName());

        // Set the user's email.
        TextView email = (TextView) findViewById(R.id.user_email);
        email.setText(mUser.getEmail());

        // Configure the user's email address to support e-mailing the user.
        email.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // EXTRA_EMAIL takes an array of addresses, here just the user's one.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mUser.getEmail() });
                startActivity(emailIntent);
            }
        });
    }

    @Override
    protected int getMenuResource() {
        return 0;
    }

    @Override
    protected int getEditMenuItemId() {
        return 0;
    }
}

/*
 * Represents a user record built from a database cursor or a Parcel and tied to the Users content
 * URI. The email is read on demand from the JSON that BaseModel exposes, and is null when that
 * field is absent.
 */
package com.prilaria.crm.models;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.prilaria.crm.content.NutshellContentContract;

public class User extends BaseModel {
	private static final String SINGULAR_NAME = "User";
    @SuppressWarnings("unused")
	private static final String TAG = User.class.getSimpleName();
	
	protected static class JsonKeys {
		public static final String EMAIL = "email";
	}
	
	/**
	 * Rebuilds a User from a Parcel; arrays are typed as BaseModel so they match the creator's
	 * declared type.
	 */
	public static final Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
        @Override
        public BaseModel createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }
    };
    
	public User(Cursor cursor) {
		super(cursor);
	}
	
	public User(Parcel in) {
		super(in);
	}

	@Override
	public String getSingularName() {
		return SINGULAR_NAME;
	}

	@Override
	public Uri getContentUri() {
		return NutshellContentContract.Users.CONTENT_URI;
	}

	public String getEmail() {
		return getJSON().optString(JsonKeys.EMAIL, null);
	}
}

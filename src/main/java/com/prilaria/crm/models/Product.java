/*
 * Product record model on top of BaseModel that reports the products content URI and the singular
 * name "Product". Instances come from a database cursor or a Parcel, and CREATOR rebuilds them
 * from parcels.
 */
package com.prilaria.crm.models;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.prilaria.crm.content.NutshellContentContract;

public class Product extends BaseModel {
    private static final String SINGULAR_NAME = "Product";
    private static final String TAG = Product.class.getSimpleName();

    public Product(Cursor cursor) {
        super(cursor);
    }

    @Override
    public String getSingularName() {
        return SINGULAR_NAME;
    }

    @Override
    public Uri getContentUri() {
        return NutshellContentContract.Products.CONTENT_URI;
    }

    public Product(Parcel source) {
        super(source);
    }

    /**
     * Parcel creator that turns a parcel back into a Product. Arrays are typed as BaseModel to
     * match the Creator type the base uses.
     */
    public static final Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
        @Override
        public BaseModel createFromParcel(Parcel source) {
            return new Product(source);
        }

        @Override
        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }
    };

}

package com.prilaria.crm.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.prilaria.crm.R;
import com.prilaria.crm.models.RelatedProduct;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * Dialog for editing one product's price, quantity and relationship note. Edits are held in fields
 * and are written to the product only when the user chooses save after pressing back.
 */
public class ProductDialog extends Dialog {

    private static final String TAG = ProductDialog.class.getSimpleName();

    private static final String BLANK_STRING = "";
    private static final String ZERO_STRING = "0";

    /**
     * Called whenever a product dialog's product is saved. Used to propagate the changes back to the screen
     * containing the dialog.
     */
    public interface OnProductChangeListener {

        void onProductChange(RelatedProduct product);

    }

    /**
     * Bundle keys under which the raw field text is saved and restored.
     */
    private final class InstanceState {

        public static final String RELATIONSHIP = "relationship";

        public static final String PRICE = "price";

        public static final String QUANTITY = "quantity";

    }

    protected RelatedProduct mProduct;

    protected Context mContext;

    /**
     * Shows at most two fraction digits and no trailing zeros, so 12.50 displays as "12.5" and 3.0
     * as "3".
     */
    private final DecimalFormat priceFormat = new DecimalFormat("0.##");

    private OnProductChangeListener mChangeListener;

    private String mRelationship;

    private Double mPrice;

    private Integer mQuantity;

    public ProductDialog(Context context, RelatedProduct product) {
        super(context);

        // Save the context.
        mContext = context;

        // Hide the dialog's title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set the dialog's content.
        setContentView(R.layout.product_layout);

        // Set the dialog's background.
        findViewById(R.id.product_layout_root).setBackgroundColor(Color.parseColor("#D6E1E7"));

        // This runs before the watchers are attached, so filling the fields here does not pass
        // through them. The one exception: a null quantity shows as "1" while mQuantity stays
        // null.
        setProduct(product);

        // Listen for changes to the relationship field.
        EditText relationshipField = (EditText) findViewById(R.id.product_note_field);
        relationshipField.addTextChangedListener(new ProductDialogFieldTextWatcher() {

            @Override
            public void afterFieldChanged(Editable s) {
                // Save the new relationship.
                mRelationship = s.toString();
            }

        });

        // Listen for changes to the quantity field.
        EditText quantityField = (EditText) findViewById(R.id.quantity_field);
        quantityField.addTextChangedListener(new ProductDialogFieldTextWatcher() {

            @Override
            public void afterFieldChanged(Editable s) {
                String quantityString = s.toString();

                // A blank or whitespace-only quantity counts as zero, because Integer.valueOf
                // cannot parse an empty string; so does text that holds no int.
                if (quantityString.trim().equals(BLANK_STRING)) {
                    quantityString = ZERO_STRING;
                }

                // save the new quantity.
                try {
                    mQuantity = Integer.valueOf(quantityString.trim());
                } catch (NumberFormatException e) {
                    mQuantity = 0;
                }
            }

        });

        // Listen for changes to the price field.
        EditText priceField = (EditText) findViewById(R.id.price_field);
        priceField.addTextChangedListener(new ProductDialogFieldTextWatcher() {

            @Override
            public void afterFieldChanged(Editable s) {
                // parse reads the leading number, so "12.5" gives 12.5. An entry it cannot parse,
                // such as an empty field, counts as zero, as a blank quantity does.
                try {
                    // Parse the new price.
                    Number parsedPrice = priceFormat.parse(s.toString());

                    // Save the new price.
                    mPrice = parsedPrice.doubleValue();
                } catch (ParseException e) {
                    mPrice = 0.0d;
                }
            }

        });

    }

    /**
     * Raw field text is saved rather than the parsed values. On restore, setText fires the
     * watchers, which derive mRelationship, mPrice and mQuantity again.
     */
    @Override
    public Bundle onSaveInstanceState() {
        // Get the original bundle.
        Bundle outState = super.onSaveInstanceState();

        // Store the relationship note.
        String relString = ((EditText) findViewById(R.id.product_note_field)).getText().toString();
        outState.putString(InstanceState.RELATIONSHIP, relString);

        // Store the price.
        String priceString = ((EditText) findViewById(R.id.price_field)).getText().toString();
        outState.putString(InstanceState.PRICE, priceString);

        // Store the quantity.
        String quantityString = ((EditText) findViewById(R.id.quantity_field)).getText().toString();
        outState.putString(InstanceState.QUANTITY, quantityString);

        return outState;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore the original bundle.
        super.onRestoreInstanceState(savedInstanceState);

        // Restore the relationship note.
        ((EditText) findViewById(R.id.product_note_field)).setText(savedInstanceState.getString(
                InstanceState.RELATIONSHIP));

        // Restore the price.
        ((EditText) findViewById(R.id.price_field)).setText(savedInstanceState.getString(
                InstanceState.PRICE));

        // Restore the quantity.
        ((EditText) findViewById(R.id.quantity_field)).setText(savedInstanceState.getString(
                InstanceState.QUANTITY));
    }

    /**
     * Nothing changed means the dialog just closes. Otherwise the prompt cannot be dismissed
     * without a choice: save writes back and notifies, cancel closes and leaves the product
     * untouched.
     */
    @Override
    public void onBackPressed() {
        // Check to see if the product has changed.
        if (!hasProductChanged()) {
            dismiss();
        } else {
            // Prompt the user to save changes or discard them.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.ask_save_changes)
                    .setCancelable(false)
                    .setPositiveButton(R.string.global_save, new DialogInterface.OnClickListener() {

                        // The edits are written into the same RelatedProduct instance passed in,
                        // so the caller's object already holds them when the listener runs.
                        public void onClick(DialogInterface dialog, int id) {
                            // Save the updated product.
                            mProduct.setPrice(mPrice);
                            mProduct.setQuantity(mQuantity);
                            mProduct.setRelationship(mRelationship);

                            // Propagate the change to the parent screen.
                            if (mChangeListener != null) {
                                mChangeListener.onProductChange(mProduct);
                            }

                            dismiss();
                        }
                    })
                    .setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            cancel();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Replaces the edited product and resets the tracked values and fields from it. Called after
     * construction, the setText calls below also pass through the watchers.
     */
    public void setProduct(RelatedProduct product) {
        // Keep a reference to the product we're editing.
        mProduct = product;

        // Track the relationship, price, and quantity.
        mRelationship = product.getRelationship();
        mPrice = product.getPrice();
        mQuantity = product.getQuantity();

        // Set the product name.
        TextView productName = (TextView) findViewById(R.id.product_name);
        productName.setText(mProduct.getName());

        // Update the relationship.
        EditText relationshipField = (EditText) findViewById(R.id.product_note_field);
        relationshipField.setText(mProduct.getRelationship());

        // Update the quantity.
        EditText quantityField = (EditText) findViewById(R.id.quantity_field);
        Integer q = mProduct.getQuantity();
        // A missing quantity is shown as 1.
        quantityField.setText((q == null) ? "" + 1 : "" + q);

        // Configure the price.
        EditText priceField = (EditText) findViewById(R.id.price_field);
        Double price = mProduct.getPrice();
        // With no price, the price field keeps whatever text it already had.
        if (price != null) {
            priceField.setText(BLANK_STRING + priceFormat.format(price));
        }

    }

    /**
     * A null relationship and an empty one count as equal. A product with no price or no quantity
     * always counts as changed, so back then always prompts.
     */
    private boolean hasProductChanged() {
        RelatedProduct p = mProduct;

        String productRelationship = p.getRelationship();
        productRelationship = (productRelationship != null) ? productRelationship : BLANK_STRING;

        String dialogRelationship = mRelationship;
        dialogRelationship = (dialogRelationship != null) ? dialogRelationship : BLANK_STRING;

        return (p.getPrice() == null || p.getQuantity() == null || !(p.getPrice().equals(mPrice))
                || !p.getQuantity().equals(mQuantity)
                || !(productRelationship.equals(dialogRelationship)));
    }

    /**
     * Sets a listener notified when the edited product is saved.
     */
    public void setOnProductChangeListener(OnProductChangeListener l) {
        mChangeListener = l;
    }

    /**
     * Adapter that forwards only afterTextChanged, so each field listener overrides a single
     * method.
     */
    private static abstract class ProductDialogFieldTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            afterFieldChanged(s);
        }

        public abstract void afterFieldChanged(Editable s);

    }

}

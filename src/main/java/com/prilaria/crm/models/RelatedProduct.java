/*
 * Models a product linked to another record, adding price, currency and quantity to what
 * RelatedEntity holds. The JSON constructor lets RelatedEntity read the common fields, then
 * initProductPrice picks a price object and quantity is read, with unknown values kept as null.
 * buildProductList turns an array into products, calculateValueForProducts sums price times
 * quantity, and toJSON writes a stub with the price nested as amount and currency.
 */
package com.prilaria.crm.models;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedProduct extends RelatedEntity {
	@SuppressWarnings("unused")
	private static final String TAG = RelatedProduct.class.getSimpleName();
	private static final long serialVersionUID = -7515780170884679585L;
	
	private static class Keys extends RelatedEntity.Keys {
		public static final Integer PRICE = 100;
		public static final Integer QUANTITY = 101;
		public static final Integer CURRENCY = 102;
	}
	
	protected static class JsonKeys extends RelatedEntity.JsonKeys {
		public static final String PRICE = "price";
		public static final String QUANTITY = "quantity";
		public static final String CURRENCY = "currency";
		public static final String PRICES = "prices";
		public static final String MARKET_ID = "marketId";
		public static final String AMOUNT = "amount";
	}

	public RelatedProduct() {
		super();
	}
	
	public RelatedProduct(JSONObject jsonProduct, Uri sourceUri) {
		super(jsonProduct, sourceUri);
		initProductPrice(jsonProduct, null);

		// -1 marks a missing quantity, so a quantity of -1 given in the JSON also becomes null.
		Integer quantity = jsonProduct.optInt(JsonKeys.QUANTITY, -1);
		// Store quantity as null if it's unknown
		if (quantity == -1) quantity = null;
		setQuantity(quantity);
	}
	
	/**
	 * Uses the top-level price object if present, otherwise an entry of the prices array: the one
	 * whose marketId equals marketId, or the first when marketId is null, as the constructor
	 * passes it. An empty prices array throws from get(0), which is caught and leaves price and
	 * currency unset.
	 */
	private final void initProductPrice(JSONObject jsonProduct, Integer marketId) {
		JSONObject jsonPrice = jsonProduct.optJSONObject(JsonKeys.PRICE);
		if (jsonPrice == null) {
			try {
				JSONArray prices = jsonProduct.optJSONArray(JsonKeys.PRICES);
				if (prices == null) {
					// No price information at all
				} else if (marketId != null) {
					for (int i = 0; i < prices.length(); i++) {
						JSONObject p = (JSONObject)prices.get(i);
						String marketIdString = p.optString(JsonKeys.MARKET_ID);
						if (marketIdString != null && Integer.parseInt(marketIdString) == marketId) {
							jsonPrice = p.optJSONObject(JsonKeys.PRICE);
							break;
						}
					}
				} else {
					//If we don't have a marketId, then use the first one
					jsonPrice = ((JSONObject)prices.get(0)).optJSONObject(JsonKeys.PRICE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (jsonPrice != null) {
			// As with quantity, a missing amount or an amount of -1 is stored as null.
			Double price = jsonPrice.optDouble(JsonKeys.AMOUNT, -1);
			// Store price as null if it's unknown
			if (price == -1) price = null;
			setPrice(price);
			setCurrency(jsonPrice.optString(JsonKeys.CURRENCY));	
		}
	}
	
	public static ArrayList<RelatedProduct> buildProductList(JSONArray jsonArray, Uri sourceUri) {
		ArrayList<RelatedProduct> list = new ArrayList<RelatedProduct>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonProduct = jsonArray.optJSONObject(i);
			if (jsonProduct != null) {
				list.add(new RelatedProduct(jsonProduct, sourceUri));
			}
		}
		return list;
	}
	
	/**
	 * Each product needs a non-null price and quantity, as both are unboxed; for example 2.5 at
	 * quantity 4 plus 10.0 at quantity 1 gives 20.0. An empty collection gives 0.
	 */
	public static double calculateValueForProducts(Collection<RelatedProduct> products) {
		double value = 0;
		for (RelatedProduct product : products) {
			value += product.getPrice() * product.getQuantity();
		}
		return value;
	}
	
	public RelatedProduct setPrice(Double price) {
		put(Keys.PRICE, price);
		return this;
	}
	
	public RelatedProduct setCurrency(String currency) {
		put(Keys.CURRENCY, currency);
		return this;
	}
	
	public RelatedProduct setQuantity(Integer quantity) {
		put(Keys.QUANTITY, quantity);
		return this;
	}
	
	public Double getPrice() {
		return (Double)get(Keys.PRICE);
	}
	
	public String getCurrency() {
		return (String)get(Keys.CURRENCY);
	}
	
	public Integer getQuantity() {
		return (Integer)get(Keys.QUANTITY);
	}
	
	/**
	 * org.json drops a key whose value is null, so an unknown price or currency is left out rather
	 * than written as null.
	 */
	private final JSONObject getPriceJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put(JsonKeys.AMOUNT, getPrice()).put(JsonKeys.CURRENCY, getCurrency());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("stub", true)
					.put("id", getId())
					.put("entityType", getEntityType())
					.put("rev", getRev())
					.put("name", getName())
					.put("relationship", getRelationship())
					.put(JsonKeys.QUANTITY, getQuantity())
					.put(JsonKeys.PRICE, getPriceJSONObject());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}

/*
 * Base for related items whose value is a single string, kept in the RelatedData store under
 * Keys.STRING and returned by getString; subclasses supply labels and actions.
 */
package com.prilaria.crm.models;

public abstract class RelatedString extends RelatedData {
	@SuppressWarnings("unused")
	private static final String TAG = RelatedString.class.getSimpleName();
	private static final long serialVersionUID = -1577275368512890164L;
	
	private static class Keys extends RelatedData.Keys {
		public static final Integer STRING = 0;
	}
	
	public RelatedString setString(String s) {
		put(Keys.STRING, s);
		return this;
	}

	@Override
	public String getString() {
		return getStringOrNull(Keys.STRING);
	}
}

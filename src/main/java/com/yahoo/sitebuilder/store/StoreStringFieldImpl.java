/*
 * String field that reports its value as plain text unless a subclass overrides getFormat, as
 * StorePriceField does for HTML.
 */
package com.yahoo.sitebuilder.store;

public class StoreStringFieldImpl extends StoreField implements StoreStringField {
	public StoreStringFieldImpl(String nameIn, Object valueIn) {
		super(nameIn, valueIn);
	}

	public FormatType getFormat() {
		return FormatType.text;
	}
}

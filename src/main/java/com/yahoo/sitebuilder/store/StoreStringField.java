/*
 * Lets a field report whether its value is plain text or HTML.
 */
package com.yahoo.sitebuilder.store;

public interface StoreStringField {
	public enum FormatType {
		text, html
	}

	public FormatType getFormat();
}

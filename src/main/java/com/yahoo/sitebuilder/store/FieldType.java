/*
 * Lists the kinds of table field and maps a catalog Type attribute onto one.
 */
package com.yahoo.sitebuilder.store;

public enum FieldType {
	image, yes_no, numbers, number, text, positive_integer;

	/**
	 * Hyphens become underscores, and "orderable" also maps to yes_no; for example,
	 * "positive-integer" gives positive_integer, and any unknown name gives text.
	 */
	public static FieldType getFieldType(String s) {
		if (s.equals("image")) {
			return image;
		} else if (s.equals("yes-no") || s.equals("orderable")) {
			return yes_no;
		} else if (s.equals("numbers")){
			return numbers;
		}else if (s.equals("number")){
			return number;
		}else if (s.equals("positive-integer")){
			return positive_integer;
		} else {
			return text;
		}
	}
}

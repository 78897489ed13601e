/*
 * Holds one catalog product: its ID, its category and a sorted map of typed fields. setField asks
 * the owning category for each field's type and wraps the value in the matching field class, so
 * the category must be set before fields are added. Display text built from the name field drives
 * toString, equals and hashCode. The class also collects image links and parses inscription
 * options from DOM elements.
 */
package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.Util;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeMap;

import javax.swing.JOptionPane;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StoreProduct {
	public static final String ORDER_TAG = Util.msg("store.order.tag");

	public static final String NAME_FIELD = "name";
	public static final String PRODUCT_URL_FIELD = "product-url";
	public static final String PRICE_FIELD = "price";
	public static final String SALE_PRICE_FIELD = "sale-price";
	public static final String ORDERABLE_FIELD = "orderable";
	public static final String OPTIONS_FIELD = "options";
	public static final String DOWNLOAD_FIELD = "download";

	public static final String MONOGRAM_KEY = "Monogram";
	public static final String INSCRIPTION_KEY = "Inscription";

	/**
	 * Exactly two fraction digits, so 3.456 formats as 3.46.
	 */
	private static final NumberFormat form;
	static {
		form = NumberFormat.getNumberInstance();
		form.setMinimumFractionDigits(2);
		form.setMaximumFractionDigits(2);
	}

	private String id;
	/**
	 * TreeMap keeps field names sorted, so fieldNames lists them alphabetically.
	 */
	private TreeMap<String, StoreProductField> fields = new TreeMap<String, StoreProductField>();
	private String displayText;
	private StoreCategory parent;

	public StoreProduct(String idIn) {
		id = idIn;
	}

	public String getID() {
		return id;
	}

	synchronized void setCategory(StoreCategory cat) {
		parent = cat;
	}

	public synchronized StoreCategory getCategory() {
		return parent;
	}

	synchronized void setField(String name, Object value) {
		if (name.equals(NAME_FIELD)) {
			// Tags are stripped from the name and the ID is appended, so "<b>Mug</b>" with ID "m1"
			// gives "Mug (m1)". This text then serves as toString and as the basis for equality.
			displayText = value.toString().replaceAll("</*[^>]*>", "") + " (" + getID() + ")";
		}
		// Download values are never stored as fields.
		if (name.equals(DOWNLOAD_FIELD)) return;
		// The type comes from the category; with no category it is null and the switch throws
		// NullPointerException.
		FieldType type = getFieldType(name);
		switch (type) {
		case image:
			fields.put(name, new StoreImageField(name, value));
			break;
		case yes_no:
			fields.put(name, new StoreYesNoField(name, value));
			break;
		case numbers:
		case number:
			// Only price and sale-price numbers get the currency formatting of StorePriceField;
			// other numeric fields stay plain text.
			if (name.equals(PRICE_FIELD) || name.equals(SALE_PRICE_FIELD)) {
				fields.put(name, new StorePriceField(name, value));
			} else {
				fields.put(name, new StoreStringFieldImpl(name, value));
			}
			break;
		case text:
			// An options value that is already an option field is stored as is instead of being
			// wrapped.
			if (name.equals(OPTIONS_FIELD) && value instanceof StoreOptionField) {
				fields.put(name, (StoreOptionField) value);
			} else {
				fields.put(name, new StoreStringFieldImpl(name, value));
			}
			break;
		default:
			fields.put(name, new StoreField(name, value));
			break;
		}
	}

	public synchronized StoreProductField getField(String name) {
		if (name == null) return null;
		return fields.get(name);
	}

	public synchronized Collection<String> fieldNames() {
		// Read-only view of the live key set, not a snapshot.
		return Collections.unmodifiableCollection(fields.keySet());
	}

	public String toString() {
		if (displayText != null) return displayText;
		return getID();
	}

	public FieldType getFieldType(String key) {
		if (parent != null) return parent.getField(key);
		return null;
	}

	public boolean equals(Object o) {
		// Any object whose toString matches counts as equal, so two products with the same display
		// text are equal.
		if (o != null) return toString().equals(o.toString());
		return false;
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public String[] getImageLinks() {
		// Needs a category. Image fields that are absent, are not image fields, or have no link
		// are skipped.
		String[] imageFields = parent.getImageFields();
		ArrayList<String> result = new ArrayList<String>();

		if (imageFields == null) {
			//no image links
			return null;
		}

		//for each image field
		for (int j = 0; j < imageFields.length; j++) {
			//get the value associated to it
			StoreProductField field = getField(imageFields[j]);
			if (field instanceof StoreImageField) {
				String urlLink = ((StoreImageField) field).getURLLink();
				//sometimes there isn't a link
				if (urlLink != null) {
					result.add(urlLink);
				}
			}
		}

		return result.toArray(new String[result.size()]);
	}

	protected Option parseInscription(Element optionElement) {
		String key = optionElement.getAttribute("Key");
		Inscription result = new Inscription(key);

		NodeList optionValues = optionElement.getElementsByTagName("OptionValue");

		// Exactly two OptionValue elements are expected, the second holding the length. Any other
		// count, or a length that is not a number, shows an error dialog naming product and
		// category, then throws.
		if (optionValues.getLength() == 2) {
			String value = ((Element) optionValues.item(1)).getAttribute("Value");

			try {
				int length = Integer.parseInt(value);
				result.setLength(length);
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("store.catalog.parse.inscription.error", new String[] {
						id, parent.toString() }), Util.msg("error"), JOptionPane.ERROR_MESSAGE);

				//rethrow it
				throw ex;

			}
		} else {
			JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("store.catalog.parse.inscription.error", new String[] { id,
					parent.toString() }), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
			throw new IllegalArgumentException("Inscription needs to be followed by a number");
		}

		return result;
	}

	public boolean isFieldLinkable(String productField) {
		FieldType type = getFieldType(productField);
		// Only image-typed fields are linkable; unknown fields and all others, product-url
		// included, return false.
		if (type == null) {
			return false;
		} else if (type == FieldType.image) {
			return true;
		} else if (productField.equals(PRODUCT_URL_FIELD)) {
			return false;
		} else {
			return false;
		}
	}
}

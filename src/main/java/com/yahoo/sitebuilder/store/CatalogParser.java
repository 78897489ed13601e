/*
 * Builds a Store from a catalog XML file by handling SAX callbacks. parseCatalog drops the file's
 * second line, feeds the rest to a SAX reader and returns the Store the handler built.
 * startElement creates Store, StoreCategory, StoreProduct and Option objects and pushes them on a
 * shared stack, while field elements are attached to whatever sits on top. endElement pops
 * finished tables, items and options and links them into the store, their category or the item's
 * "options" field. Because of this, fields must be nested inside their Table or Item, and an Item
 * must follow the Table it names.
 */
package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parser for Store Catalog file.
 *
 */
public class CatalogParser extends DefaultHandler {
	/**
	 * Element names are compared exactly against qName, so any other element is ignored by both
	 * callbacks.
	 */
	private static final String ELEMENT_CATALOG = "Catalog";
	private static final String ELEMENT_TABLE = "Table";
	private static final String ELEMENT_ITEM = "Item";
	private static final String ELEMENT_ITEM_FIELD = "ItemField";
	private static final String ELEMENT_TABLE_FIELD = "TableField";
	private static final String ELEMENT_TABLE_FIELD_ARRAY = "TableFieldArray";
	private static final String ELEMENT_ITEM_FIELD_OPTIONS = "ItemFieldOptions";
	private static final String ELEMENT_OPTION = "Option";
	private static final String ELEMENT_OPTION_VALUE = "OptionValue";

	/**
	 * Attribute names read by the process methods; a missing attribute makes Attributes.getValue
	 * return null.
	 */
	private static final String ATTRIB_STORE_ID = "StoreID";
	private static final String ATTRIB_STORE_NAME = "StoreName";
	private static final String ATTRIB_PUBLISH_TIMESTAMP = "PublishTimestamp";
	private static final String ATTRIB_ID = "ID"; // Table ID or Item ID.
	private static final String ATTRIB_TABLE_ID = "TableID";
	private static final String ATTRIB_TYPE = "Type"; // Table field type.
	private static final String ATTRIB_TABLE_FIELD_ID = "TableFieldID";
	private static final String ATTRIB_VALUE = "Value";
	private static final String ATTRIB_KEY = "Key";

	/**
	 * Open objects in nesting order: the Store at the bottom, then a Table or an Item, then an
	 * Option. The Store is pushed but never popped.
	 */
	private Stack stack = new Stack();
	/**
	 * The caller's list; problems that do not stop parsing, such as an unreadable inscription
	 * length, are appended here.
	 */
	private ArrayList errors;
	private Store store;
	/**
	 * The last Item started; used only to name the item and its category in error messages.
	 */
	private StoreProduct product;

	/**
	 * Constructor
	 * 
	 * @param errors
	 *           List of errors that may occur.
	 */
	private CatalogParser(ArrayList errors) {
		this.errors = errors;
	}

	/**
	 * Parse the catalog file.
	 */
	public static Store parseCatalog(File file, ArrayList errors) throws IOException, SAXException {
		// External general and parameter entities are switched off, so entity references to
		// outside resources are not loaded.
		XMLReader xr = XMLReaderFactory.createXMLReader();
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		CatalogParser handler = new CatalogParser(errors);
		// DefaultHandler ignores recoverable parse errors and rethrows fatal ones, so only fatal
		// errors end the parse with a SAXException.
		xr.setContentHandler(handler);
		xr.setErrorHandler(handler);

		// Keep the first line and skip the second before parsing.
		FileInputStream fis = new FileInputStream(file);
		try {
			DataInputStream dis = new DataInputStream(fis);
			// Two lines are read; the second is discarded. readLine strips the line terminator.
			String line1 = dis.readLine(), line2 = dis.readLine();
			byte[] bytes = line1.getBytes();
			PushbackInputStream pis = new PushbackInputStream(dis, 1000);
			pis.unread(bytes, 0, bytes.length);

			xr.parse(new InputSource(pis));
		} finally {
			// Closing the file stream also ends the wrapping streams, whether parsing succeeded or
			// threw.
			fis.close();
		}

		// Stays null if the file has no Catalog element.
		return handler.store;
	}

	/**
	 * @override
	 */
	public void startElement(String uri, String name, String qName, Attributes attrs) {
		if (ELEMENT_CATALOG.equals(qName)) {
			processCatalog(qName, attrs);
		} else if (ELEMENT_TABLE.equals(qName)) {
			processTable(qName, attrs);
		} else if (ELEMENT_ITEM.equals(qName)) {
			processItem(qName, attrs);
		} else if (ELEMENT_ITEM_FIELD.equals(qName)) {
			processItemField(qName, attrs);
		} else if (ELEMENT_ITEM_FIELD_OPTIONS.equals(qName)) {
			processItemFieldOptions(qName, attrs);
		} else if (ELEMENT_OPTION.equals(qName)) {
			processOption(qName, attrs);
		} else if (ELEMENT_OPTION_VALUE.equals(qName)) {
			processOptionValue(qName, attrs);
		} else if (ELEMENT_TABLE_FIELD.equals(qName) || ELEMENT_TABLE_FIELD_ARRAY.equals(qName)) {
			processTableField(qName, attrs);
		}
	}

	/**
	 * @override
	 */
	public void endElement(String uri, String name, String qName) {
		// Catalog and ItemFieldOptions need no work at their end: the Store stays on the stack,
		// and the options field was already attached when it started.
		if (ELEMENT_CATALOG.equals(qName)) {

		} else if (ELEMENT_TABLE.equals(qName)) {
			// A table joins the store only once it closes, after all its TableFields have been
			// set.
			StoreCategory table = (StoreCategory) stack.pop();
			store.addCategory(table);
		} else if (ELEMENT_ITEM.equals(qName)) {
			StoreProduct item = (StoreProduct) stack.pop();
			// The category comes from the item's TableID lookup made when the item started.
			StoreCategory table = item.getCategory();
			table.addProduct(item);
			store.addProduct(item);
		} else if (ELEMENT_ITEM_FIELD_OPTIONS.equals(qName)) {

		} else if (ELEMENT_OPTION.equals(qName)) {
			// With the Option popped, the Item is on top again; the option is added to the field
			// stored under the fixed name "options", so it only attaches when the ItemFieldOptions
			// had that TableFieldID.
			Option option = (Option) stack.pop();
			StoreProduct item = (StoreProduct) stack.peek();
			StoreProductField optionField = item.getField("options");
			// The assert only runs with assertions enabled; the instanceof test keeps the cast
			// from failing either way.
			assert (optionField instanceof StoreOptionField) : "Store field should be StoreOptionField";
			if (optionField instanceof StoreOptionField) {
				((StoreOptionField) optionField).addOption(option);
			}
		}
	}

	/* Private methods */
	private void processCatalog(String qName, Attributes attrs) {
		// Named from StoreName; StoreID is never read.
		store = new Store(attrs.getValue(ATTRIB_STORE_NAME));
		store.setTimeStamp(attrs.getValue(ATTRIB_PUBLISH_TIMESTAMP));
		stack.push(store);
	}

	private void processItem(String qName, Attributes attrs) {
		// The category is looked up by TableID among tables already closed, since tables are added
		// to the store only at their end tag.
		product = new StoreProduct(attrs.getValue(ATTRIB_ID));
		StoreCategory table = store.getCategoryByName(attrs.getValue(ATTRIB_TABLE_ID));
		product.setCategory(table);
		stack.push(product);
	}

	private void processTable(String qName, Attributes attrs) {
		StoreCategory table = new StoreCategory(attrs.getValue(ATTRIB_ID));
		stack.push(table);
	}

	private void processTableField(String qName, Attributes attrs) {
		// Requires a StoreCategory on top, so TableField must sit inside a Table.
		StoreCategory table = (StoreCategory) stack.peek();
		table.setField(attrs.getValue(ATTRIB_ID), FieldType.getFieldType(attrs.getValue(ATTRIB_TYPE)));
	}

	private void processItemField(String qName, Attributes attrs) {
		StoreProduct item = (StoreProduct) stack.peek();
		item.setField(attrs.getValue(ATTRIB_TABLE_FIELD_ID), attrs.getValue(ATTRIB_VALUE));
	}

	private void processItemFieldOptions(String qName, Attributes attrs) {
		// The new options field is stored under its TableFieldID; endElement for Option later
		// looks it up as "options".
		StoreProduct item = (StoreProduct) stack.peek();
		StoreOptionField field = new StoreOptionField(attrs.getValue(ATTRIB_TABLE_FIELD_ID));
		item.setField(attrs.getValue(ATTRIB_TABLE_FIELD_ID), field);
	}

	private void processOptionValue(String qName, Attributes attrs) {
		// A Value of "Inscription" swaps the Option on top for an Inscription of the same name;
		// later values for it are read as its length, and for any other option they are added as
		// choices. For example, values "Inscription" then "20" give length 20, while "abc" gives
		// length 3 and adds an error message.
		Option option = (Option) stack.peek();
		String value = attrs.getValue(ATTRIB_VALUE);
		if (value.equals("Inscription")) {
			Inscription inscript = new Inscription(option.getName());
			stack.pop();
			stack.push(inscript);
		} else if (option instanceof Inscription) {
			try {
				int length = Integer.parseInt(value);
				((Inscription) option).setLength(length);
			} catch (NumberFormatException ex) {
				((Inscription) option).setLength(3);
				errors.add(Util.msg("store.catalog.parse.inscription.error", product.getID(), product.getCategory()
						.getName()));
			}
		} else
			option.addOption(value);
	}

	private void processOption(String qName, Attributes attrs) {
		String key = attrs.getValue(ATTRIB_KEY);
		// A Key of "Monogram" makes a Monogram; every other key makes a plain Option.
		if (key.equals("Monogram")) {
			Monogram option = new Monogram(key);
			stack.push(option);
		} else {
			Option option = new Option(key);
			stack.push(option);
		}
	}

}

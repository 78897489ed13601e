package com.yahoo.sitebuilder.store;

import java.util.ArrayList;

/**
 * Modeling a store element option.
 */
public class
Option extends StoreProductField {
	/**
	 * All the selection values of this option.
	 */
	private ArrayList<String> values = new ArrayList<String>();
	
	public 
	Option ( String option ) {
		super ( option );
	}

	/**
	 * Adds a selection value.
	 * 
	 * @param option
	 */
	synchronized void
	addOption ( String option ) {
		// Synchronized with getOptions, so a snapshot never sees a half-added value.
		this.values.add ( option );
	}
	
	/**
	 * This is not supported.  Use 'getOptions' instead.
	 */
	public Object
	getValue () {
		// Always throws; an option's values come only from getOptions.
		throw new UnsupportedOperationException ( "getValue is not supported."  +
				"  Call getOptions instead" );
	}
	
	/**
	 * Returns all selection values.
	 * @return {@code String[]}
	 */
	public synchronized String[]
	getOptions () {
		// Returns a new array, so later additions do not change it.
		return this.values.toArray(new String[this.values.size()]);
	}
}

package com.yahoo.sitebuilder.store;

/**
 * An option representing a monogram.
 */
public class
Monogram extends Option {
	
	/**
	 * Only passes the name to Option; a monogram adds no state of its own.
	 */
	public 
	Monogram ( String name ) {
		super ( name );
	}

}

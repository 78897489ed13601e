/*
 * Option subclass that also carries the inscription length set by the catalog parser.
 */
package com.yahoo.sitebuilder.store;

public class Inscription extends Option {
	private int length;

    /**
     * Constructor.
     */
    public Inscription(String key) {
        super(key);
    }

    /**
     * The length is 0 until the parser sets it.
     */
    synchronized void setLength(int l){
    	length = l;
    }

    public synchronized int getLength(){
    	return length;
    }
}

/*
 * Represents a dotted version number as an int array and orders versions part by part, treating
 * missing trailing parts as zero. It can be built from ints, boxed Integers or a string such as
 * "1.2.3", and toString joins the parts back with dots.
 */
package com.yahoo.sitebuilder;

public class Version implements Comparable<Version> {
    private int[] versions;
    
    /**
     * An empty array is rejected; the given array is stored as is, not copied.
     */
    public Version(int[] versions) {
        if (versions.length == 0) {
            throw new IllegalArgumentException();
        }
        else {
            this.versions = versions;
        }
    }
    
    /**
     * Each Integer is unboxed, so a null element throws NullPointerException.
     */
    public Version(Integer... versions) {
        if (versions.length == 0) {
            throw new IllegalArgumentException();
        }
        else {
            this.versions = new int[versions.length];
            for (int i = 0; i < versions.length; i++) {
                this.versions[i] = versions[i];
            }
        }
    }
    
    public Version(String version) {
    	
    	// Handle text such as "1.0.0 Devel Build 1.0" by removing the letters.
    	if (version.indexOf("Devel Build") != -1){
    		version = version.substring(0, version.indexOf("Devel"));
    		version = version.trim(); // due to the space between "0" and "Devel".
    	}
    		
        // A string of only dots splits into zero parts and is rejected; a part that is not an
        // integer, including the empty part in "1..2", makes parseInt throw NumberFormatException.
        String[] strings = version.trim().split("\\.");
        if (strings.length == 0) {
            throw new IllegalArgumentException("invalid version string: '" + version + "'");
        }
        else {
            versions = new int[strings.length];
            for (int i = 0; i < versions.length; i++) {
                versions[i] = Integer.parseInt(strings[i]);
            }
        }
    }
    
    /** compares one version to the other (1, -1 or 0) */
    public int compareTo(Version b) {
        // Example: 1.2 against 1.2.0 compares 1 with 1, 2 with 2, then 0 with 0 and returns 0;
        // 1.10 against 1.9 returns 1 because 10 is compared numerically with 9.
        for (int i = 0; i < Math.max(versions.length, b.versions.length); i++) {
            // if one version is longer than the other, use zeroes
            int versionA = i < versions.length ? versions[i] : 0;
            int versionB = i < b.versions.length ? b.versions[i] : 0;
            
            if (versionA > versionB) {
                return 1;
            }
            else if (versionA < versionB) {
                return -1;
            }
        }
        return 0;
    }
    
    @Override
    public String toString() {
        // Every constructor rejects an empty list of parts, so index 0 always exists.
        StringBuilder result = new StringBuilder(String.valueOf(versions[0]));
        for (int i = 1; i < versions.length; i++) {
            result.append('.');
            result.append(versions[i]);
        }
        return result.toString();
    }
}

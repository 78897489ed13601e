/*
 * Serves files by treating each file's local path, minus its first character, as a URL: getURL
 * only builds that URL, read opens a stream on it, and readImage loads it through the AWT toolkit.
 * Paths starting with "jar:file:/" are passed through Util.normalizeJarURL before the URL is
 * built.
 */
package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.Util;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Filestore that reads its files through URLs.
 */
class URLFilestore extends AbstractFilestore {
	public URLFilestore(String root) {
		super(root);
	}

    public Map<String, String> init(ServerFile sf) throws FilestoreException {
		// A new empty map is returned on every call.
		return new HashMap<String, String>();
	}

	public java.net.URL getURL(ServerFile sf) {
		try {	
			// Dropping the first character turns "/jar:file:/site.jar!/a.gif" into
			// "jar:file:/site.jar!/a.gif", which then takes the jar branch.
			String path = sf.getLocalPath().substring(1);
            if (path.startsWith("jar:file:/")) {
                path = Util.normalizeJarURL(path);
			}
			java.net.URL url = new java.net.URL(path);
			return url;
		} catch (MalformedURLException mue) {
			// A malformed path is printed and reported to the caller as a null URL.
			mue.printStackTrace();
		}
		return null;
	}

	public Image readImage(ServerFile sf) throws FilestoreException {
		// Any exception in this block, including the one thrown below for a null image, reaches
		// the caller as a FilestoreException with code 50.
		try {
			String path = sf.getLocalPath().substring(1);
            if (path.startsWith("jar:file:/")) {
                path = Util.normalizeJarURL(path);
			}
			java.net.URL url = new java.net.URL(path);
			Image img = Toolkit.getDefaultToolkit().getImage(url);

            if (img == null) {
                throw new FilestoreException(34, "image == null: " + sf);
            }
			com.yahoo.sitebuilder.Util.waitFor(img);
			return img;
		} catch (Exception ex) {
			throw new FilestoreException(50, ex.toString());
		}
	}

    public InputStream read(ServerFile sf) throws FilestoreException {
		try {
			String path = sf.getLocalPath().substring(1);
            if (path.startsWith("jar:file:/")) {
                path = Util.normalizeJarURL(path);
			}
			java.net.URL url = new java.net.URL(path);
			InputStream in = url.openConnection().getInputStream();
			return in;
		} catch (IOException e) {
			// Failures to open the connection or its stream are reported with code 52.
			throw new FilestoreException(52, e.toString());
		}
	}

	public Map<String, String> get_attrib(ServerFile sf, Set<String> aliases) throws FilestoreException {
		// Every file gets the same two entries: altname is the path without its first character,
		// and {TYPE} is "f".
		Map<String, String> attribs = new HashMap<String, String>();
		attribs.put("altname", sf.getLocalPath().substring(1));
		attribs.put("{TYPE}", "f");
		return attribs;
	}
}

/*
 * Keeps a process-wide table of named filestore instances and the web site currently being worked
 * on. The static block creates the table and a placeholder site, then init fills the table with
 * local, remote and URL filestores; the remote ones get their server address from Util.msg.
 * setCurrentWebSite rebuilds every filestore and then sets the description of the chosen site as
 * the URL prefix of the two geocities stores. setAvailableWebSites picks a new current site when
 * the old one is not in the new set.
 */
package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class FilestoreFactory {

    private static final Hashtable filestores;
    private static WebSite currentWebSite;
    private static Set<WebSite> availableWebSites;
    
    static {
        filestores = new Hashtable();
        // The placeholder description "error" makes setCurrentWebSite skip the URL-prefix and
        // preference updates.
        currentWebSite = new WebSite("us", "error");
        availableWebSites = new TreeSet<WebSite>(Arrays.asList(new WebSite[] { currentWebSite }));
        // Must run after filestores is assigned, because init writes into that table.
        init();
    }
    
    private FilestoreFactory() {}
    
    private static void init() {
        // Each put replaces the entry under the same key, so a later init swaps in fresh instances
        // and adds no duplicates; code that holds an old instance keeps using it.
        filestores.put("local", new LocalFilestore("local"));
        filestores.put("geocities", new RemoteFilestore("geocities", Util.msg("server.filestore.url")));
        filestores.put("geocities/sitebuilder", new RemoteFilestore("geocities/sitebuilder", Util.msg("server.filestore.url")));
        // The content store alone gets its URL prefix here, from a separate message key, so that
        // prefix is restored on every rebuild.
        RemoteFilestore content = new RemoteFilestore("sitebuilder/content", Util.msg("server.filestore.url"));
        content.setURLPrefix(Util.msg("server.content.url"));
        filestores.put("sitebuilder/content", content);
        filestores.put("sitebuilder/errorlog", new RemoteFilestore("sitebuilder/errorlog", Util.msg("server.filestore.url")));
        filestores.put("store", new RemoteFilestore("store", Util.msg("server.filestore.url")));
        filestores.put("stats", new RemoteFilestore("stats", Util.msg("server.filestore.url")));
        filestores.put("url", new URLFilestore("url"));
    }
    
    public static void flushCaches() {
        init();
    }
    
    public static class WebSite implements Comparable<WebSite> {
        
        private String siteCode;
        private String description;
        private String storeID;
        private String serviceLevel;
        private boolean publishable;

        WebSite(String siteCode, String description) {
            this.siteCode = siteCode;
            this.description = description;
        }
        
        /**
         * params[1] is a comma list of flags, params[2] the service level and the optional
         * params[3] the store ID; params[0] is not read, so params needs at least three entries.
         */
        WebSite(String siteCode, String description, String [] params) {
            this(siteCode, description);
            serviceLevel = params[2];
            // Spaces around commas are ignored: "GEO , SB" splits into ["GEO", "SB"], which
            // contains "SB", so the site is publishable; a lone "SBX" would not match.
            publishable = Arrays.asList(params[1].split("\\s*,\\s*")).indexOf("SB") != -1;
            storeID = (params.length > 3)?params[3]:"";
        }

        public String getSiteCode() {
            return siteCode;
        }
        
        public String getStoreID() {
            return storeID;
        }
        
        public String getServiceLevel() {
            return serviceLevel;
        }

        public String getDescription() {
            return description;
        }
        
        public boolean isPublishable() {
            return publishable;
        }

        /**
         * The TreeSet orders and matches sites by code alone, so two sites with the same code
         * count as one.
         */
        public int compareTo(WebSite webSite) {
            return getSiteCode().compareTo(webSite.getSiteCode());
        }

        public String toString() {
            String desc = getDescription();
            if ((desc != null) && (desc.startsWith("http://"))) {
                desc = desc.substring("http://".length());
            }
            return desc;
        }
    }

    public static Set<WebSite> getAvailableWebSites() {
        return availableWebSites;
    }

    /**
     * Only if the current site's code is missing from the new set, a new current site is chosen by
     * three fallbacks in turn: the code saved in preferences, then a publishable site, then the
     * first site. An empty set leaves the current site unchanged.
     */
    static void setAvailableWebSites(Set<WebSite> availableWebSites) {
        FilestoreFactory.availableWebSites = availableWebSites;
        if (! availableWebSites.contains(getCurrentWebSite())) {
            String lastSite = Preferences.get(Preferences.KEY_WEB_SITE);
            if (lastSite != null) {
                for (WebSite site : availableWebSites) {
                    if (site.getSiteCode().equals(lastSite)) {
                        setCurrentWebSite(site);
                    }
                }
            }
            if (! availableWebSites.contains(getCurrentWebSite())) {
                // The loop does not stop at a match, so each publishable site becomes current in
                // turn and the last one in code order stays selected. Each step rebuilds the
                // filestores and rewrites the saved preference.
                for (WebSite site : availableWebSites) {
                    if (site.isPublishable()) {
                        setCurrentWebSite(site);
                    }
                }
            }
            if (! availableWebSites.contains(getCurrentWebSite())) {
                // The TreeSet iterates in code order, so this picks the site with the smallest
                // code.
                Iterator<WebSite> i = availableWebSites.iterator();
                if (i.hasNext()) {
                    WebSite site =  i.next();
                    setCurrentWebSite(site);
                }
            }
        }
    }

    public static void setCurrentWebSite(WebSite currentWebSite) {
        // The flush must come first, because init replaces the geocities stores with fresh
        // instances that have no prefix.
        flushCaches();
        FilestoreFactory.currentWebSite = currentWebSite;
        if (! currentWebSite.getDescription().equals("error")) {
	        try {
	            ((RemoteFilestore)getFilestore(null, "geocities")).setURLPrefix(currentWebSite.getDescription());
	            ((RemoteFilestore)getFilestore(null, "geocities/sitebuilder")).setURLPrefix(currentWebSite.getDescription());
	            // The code is saved only after both prefixes are set; a FilestoreException from
	            // either lookup skips the save and is reported instead of thrown.
	            Preferences.set(Preferences.KEY_WEB_SITE, currentWebSite.getSiteCode());
	        } catch (FilestoreException e) {
	            Util.reportException(e);
	        }
        }
    }
    
    public static void setCurrentWebSite(String domain, String description) {
        WebSite site = new WebSite(domain, description);
        setCurrentWebSite(site);
    }

    public static WebSite getCurrentWebSite() {
        return currentWebSite;
    }
    
    /**
     * userId plays no part in the lookup, so every caller gets the same shared instance for a
     * given name.
     */
    public static Filestore getFilestore(String userId, String filestoreName) throws FilestoreException {
        if (filestoreName == null) throw new NullPointerException("filestoreName == null");
        Filestore filestore = (Filestore)filestores.get(filestoreName);
        if (filestore == null) {
            throw new FilestoreException(42, "Unsupported filestore: " + filestoreName);
        }
        return filestore;
    }

}

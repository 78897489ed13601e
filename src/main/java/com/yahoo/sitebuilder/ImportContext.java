/*
 * Holds the settings and shared state for one import run, created through factories as either a
 * local or a remote import. The chosen type then decides how getRemoteRootPath resolves the source
 * root. Callers set and read the current page asset as the import proceeds.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

/**
 * The context of an import operation. There are common paths and shared state
 * among the different import modes. A common context helps to
 * centralize logic for the import operations.
 */
public class ImportContext {
	static final int LOCAL_IMPORT = 0;
	static final int GEOCITIES_IMPORT = 1;
	
	private int type;
    private String localRootPath = "/";
    private String remoteRootPath = "/"; 
    private PageAsset currentPageAsset;
    
    private ImportContext(int type) {
    	this.type = type;
    }
    
    public static ImportContext createLocalContext() {
    	return new ImportContext(LOCAL_IMPORT);
    }
    
    public static ImportContext createGeoCitiesContext() {
    	return createGeoCitiesContext("/", "/");
    }
    
    /**
     * The root paths are stored as given; only the remote type uses remoteRootPath.
     */
    public static ImportContext createGeoCitiesContext(String localRootPath, String remoteRootPath) {
    	ImportContext result = new ImportContext(GEOCITIES_IMPORT);
        result.localRootPath = localRootPath;
        result.remoteRootPath = remoteRootPath;
        return result;
    }
    
    /**
     * Read from the active site on each call, not captured at creation.
     */
    public Site getSite() {
        return Site.getActiveSite();
    }
    
    public PageAsset getCurrentPageAsset() {
		return currentPageAsset;
	}
    
	public void setCurrentPageAsset(PageAsset currentPageAsset) {
		this.currentPageAsset = currentPageAsset;
	}
    
	public boolean isLocal() {
        return type == LOCAL_IMPORT;
    }
	
    public String getLocalRootPath() {
    	return localRootPath;
    }

	public ServerFile getRemoteRootPath() {
		switch (type) {
			case LOCAL_IMPORT:
				// A local import reads from the site's own local folder; both stored root paths
				// are ignored here.
				return ServerFile.wrap(getSite().getLocalPath());
			case GEOCITIES_IMPORT:
				try {
					// Creating the server file can fail; the error is then reported and null
					// returned, so callers must handle null.
					return new ServerFile("@geocities/sitebuilder:" + remoteRootPath);
				} catch (Exception e) {
                    Util.reportException(e);
					return null;
				}
		}
		return null;
	}
	
	public String toString() {
		switch (type) {
			case LOCAL_IMPORT:
				return "ImportContext[LOCAL_IMPORT," + localRootPath +
					"," + remoteRootPath + "]";
			case GEOCITIES_IMPORT:
				return "ImportContext[GEOCITIES_IMPORT," + localRootPath +
					"," + remoteRootPath + "]";
		}
		return "ImportContext[error: invalid type]";
	}

}

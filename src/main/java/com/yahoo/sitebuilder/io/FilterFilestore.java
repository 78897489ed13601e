/*
 * Base for filestores that hold no data of their own and forward each operation to another
 * filestore, which they address by its registry name. An incoming path is mapped into the parent
 * by putting basePath in front of it. Listings map back by stripping that prefix and labelling
 * each entry with this filestore's name. A subclass only picks the parent name and the base path.
 */
package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.ProgressTracker;

import java.awt.Image;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

abstract class FilterFilestore extends AbstractFilestore {
    
    /**
     * Registry name of the filestore that receives the calls; if it is not registered, flushCache
     * prints the error instead of throwing it.
     */
    String parentFilestore;
    String basePath;
    
    public FilterFilestore(String name, String parentFilestore) {
        this(name, parentFilestore, "");
    }
    
    public FilterFilestore(String name, String parentFilestore, String basePath) {
        super(name);
        this.parentFilestore = parentFilestore;
        this.basePath = basePath;
    }
    
    protected ServerFile getParentFile(ServerFile path) throws FilestoreException {
        // The two parts are joined by plain concatenation with no separator added: with basePath
        // "/sites/a", the path "/index.html" becomes "/sites/a/index.html" in the parent.
        return new ServerFile(basePath + path.getLocalPath(), parentFilestore);
    }

    public Map<String, String> init(ServerFile path) throws FilestoreException {
        return getParentFile(path).init();
    }

    public InputStream read(ServerFile path) throws FilestoreException {
        return getParentFile(path).getInputStream();
    }

    public Image readImage(ServerFile path) throws FilestoreException {
        return getParentFile(path).getImage();
    }

    public Map<String, String> write(ServerFile path, InputStream data, long length, boolean nc,
            ProgressTracker progress) throws FilestoreException {
        ServerFile parentFile = getParentFile(path);
        parentFile.write(data, length, nc, progress);
        // The parent write fills in attributes on its own ServerFile. Copying that reference gives
        // the caller's path the same attributes, while the method itself returns null.
        path.attributes = parentFile.attributes;
        return null;
    }

    public ServerFile[] list(ServerFile path, boolean recur, Set<String> requestedAttributes) throws FilestoreException {
    	ServerFile[] files = getParentFile(path).list(recur, requestedAttributes);
        for (int i = 0; i < files.length; i++) {
            // Relabels each entry under this filestore's name. The basePath prefix is removed from
            // local paths so they are relative to this filestore.
            String localPath = files[i].getLocalPath();
            // An entry whose path does not start with basePath keeps its full parent path.
            if (localPath.startsWith(basePath)) {
                localPath = localPath.substring(basePath.length());
            }
            // Only the type and attributes are carried over from the parent's entry.
            files[i] = new ServerFile(localPath, getName(), null, null,
					files[i].getType(), files[i].getAttributes());
        }
        return files;
    }

    public void set_attrib(ServerFile path, Map<String, String> attributes) throws FilestoreException {
        getParentFile(path).setAttributes(attributes);
    }

    public Map<String, String> get_attrib(ServerFile path, Set<String> requestedAttributes) throws FilestoreException {
        ServerFile file = getParentFile(path);
        Map<String, String> result = file.getAttributes(requestedAttributes);
        // Puts the parent file's type code into the map that getAttributes returned, so that map
        // must accept changes.
        result.put("{TYPE}", file.getTypeCode());
        return result;
    }

    public void delete(ServerFile path, boolean recur) throws FilestoreException {
        getParentFile(path).delete(recur);
    }

    public void mkdir(ServerFile path) throws FilestoreException {
        getParentFile(path).mkdir();
    }

    public void mklink(ServerFile path, ServerFile destpath) throws FilestoreException {
        getParentFile(path).mklink(destpath);
    }

    public void copy(ServerFile path, ServerFile destpath, boolean recur, boolean nc) throws FilestoreException {
        getParentFile(path).copy(destpath, recur, nc);
    }

    public void move(ServerFile path, ServerFile destpath, boolean recur, boolean nc) throws FilestoreException {
        getParentFile(path).move(destpath, recur, nc);
    }

    public void flushCache() {
        try {
            // Flushes the parent's cache, since this filestore keeps no cache of its own.
            FilestoreFactory.getFilestore(null, parentFilestore).flushCache();
        } catch (FilestoreException e) {
            e.printStackTrace();
        }
    }
}

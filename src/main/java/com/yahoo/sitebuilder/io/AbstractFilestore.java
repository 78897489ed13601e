/*
 * Supplies default behaviour for filestores: each command throws a FilestoreException with result
 * code 51 naming the store and the command, so a subclass overrides only the commands it supports.
 * Property lookups and URL building are layered on init: getProperty asks init for the path's
 * property map, and getURL joins the URLPREFIX property with the encoded local path. The store
 * name is fixed at construction, and getName cannot be overridden.
 */
package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.ProgressTracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of the Filestore interface. Every command throws a
 * FilestoreException unless overridden.
 */
abstract class AbstractFilestore implements Filestore {
    private String name;

    public AbstractFilestore(String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public Map<String, String> init(ServerFile path) throws FilestoreException {
        throw new FilestoreException(51, "The filestore '" + getName()
                + "' does not implement the init command");
    }

    @Override
    public final String getProperty(ServerFile path, String key) throws FilestoreException {
        // getProperty is final and always goes through init, so a subclass that does not override
        // init makes every property lookup, and so the default getURL, fail with code 51. A key
        // absent from the map yields null.
        String result = init(path).get(key);
        return result;
    }

    @Override
    public final String getProperty(String key) throws FilestoreException {
        // Builds the ServerFile for this store's root, "@" + name + ":/", so store-wide properties
        // are read from the root path's init map.
        return getProperty(new ServerFile("@" + getName() + ":/"), key);
    }

    @Override
    public InputStream read(ServerFile file) throws FilestoreException {
        throw new FilestoreException(51, "The filestore '" + getName()
                + "' does not implement the read command");
    }

    @Override
    public Map<String, String> write(ServerFile file, InputStream in, long size, boolean clobber,
            ProgressTracker progress) throws FilestoreException {
        throw new FilestoreException(51, "The filestore '" + getName()
                + "' does not implement the write command");
    }

    @Override
    public ServerFile[] list(ServerFile file, boolean deep, Set<String> attributes)
            throws FilestoreException {
        throw new FilestoreException(51, "The filestore '" + getName()
                + "' does not implement the list command");
    }

    @Override
    public void delete(ServerFile file, boolean deep) throws FilestoreException {
        throw new FilestoreException(51, "The filestore '" + getName()
                + "' does not implement the delete command");
    }

    @Override
    public void set_attrib(ServerFile path, Map<String, String> attributes)
            throws FilestoreException {
        throw new FilestoreException(51, "The filestore '" + getName()
                + "' does not implement the set_attrib command");
    }

    @Override
    public Map<String, String> get_attrib(ServerFile path, Set<String> attributes)
            throws FilestoreException {
        throw new FilestoreException(51, "The filestore '" + getName()
                + "' does not implement the get_attrib command");
    }

    @Override
    public void mkdir(ServerFile path) throws FilestoreException {
        throw new FilestoreException(51, "The filestore '" + getName()
                + "' does not implement the mkdir command");
    }

    @Override
    public void mklink(ServerFile path, ServerFile destpath) throws FilestoreException {
        throw new FilestoreException(51, "The filestore '" + getName()
                + "' does not implement the mklink command");
    }

    @Override
    public void copy(ServerFile path, ServerFile destpath, boolean deep, boolean clobber)
            throws FilestoreException {
        throw new FilestoreException(51, "The filestore '" + getName()
                + "' does not implement the copy command");
    }

    @Override
    public void move(ServerFile path, ServerFile destpath, boolean deep, boolean clobber)
            throws FilestoreException {
        throw new FilestoreException(51, "The filestore '" + getName()
                + "' does not implement the move command");
    }

    public String getURLPrefix() throws FilestoreException {
        return getProperty("URLPREFIX");
    }

    @Override
    public URL getURL(ServerFile path) throws FilestoreException {
        try {
            String urlprefix = getURLPrefix();
            // With no URLPREFIX property there is no web address for the file, so null is returned
            // instead of an exception.
            if (null == urlprefix) {
                return null;
            }
            if (!urlprefix.endsWith("/")) {
                urlprefix += "/";
            }
            // substring(1) drops the leading slash of the local path, and URLEncoder encodes the
            // rest as form data, turning slashes into %2F; replaceAll restores them. For example,
            // prefix base and path /img/a b.gif give base/img/a+b.gif, with the space encoded as a
            // plus sign.
            return new URL(urlprefix
                    + URLEncoder.encode(path.getLocalPath().substring(1), "utf8")
                            .replaceAll("%2[Ff]", "/"));
        } catch (FilestoreException e) {
            // FilestoreException is itself an IOException, so it is rethrown here first; otherwise
            // the next clause would rewrap it under code 39 and lose its own result code.
            throw e;
        } catch (IOException e) {
            // A malformed URL and an unsupported charset name both arrive as IOExceptions and are
            // reported with code 39.
            throw new FilestoreException(39, e.toString());
        }
    }

    /** Override this for stateful Filestores. */
    @Override
    public void flushCache() {
    }
}

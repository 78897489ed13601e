/*
 * Declares the operations every filestore offers on ServerFiles (property lookup, read, write,
 * list, attributes, delete, mkdir, links, copy, move and URLs), with each failure reported as a
 * FilestoreException. The CMD_ strings spell the command names, matching the method names, and the
 * ARG_ strings are argument keys that each begin with a dot.
 */
package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.ProgressTracker;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Set;

interface Filestore {
    String CMD_READ = "read";

    String CMD_WRITE = "write";

    String CMD_LIST = "list";

    String CMD_DELETE = "delete";

    String CMD_UPLOAD = "upload";

    String CMD_COPY = "copy";

    String CMD_MOVE = "move";

    String CMD_MKDIR = "mkdir";

    String CMD_SET_ATTRIB = "set_attrib";

    String CMD_GET_ATTRIB = "get_attrib";

    String CMD_INIT = "init";

    String CMD_MKLINK = "mklink";

    String ARG_PATH = ".path";

    String ARG_DESTPATH = ".destpath";

    String ARG_URL = ".url";

    String ARG_VER = ".ver";

    String ARG_RECUR = ".recur";

    String ARG_NOCLOBBER = ".nc";

    String ARG_SIZE = ".size";

    String ARG_DATE = ".date";

    String ARG_PB_ALLFILES = ".pb_allfiles";

    /**
     * Answers the name of this filestore - the name that identifies it to
     * viewers (users) and that is used when creating ServerFiles.
     */
    public String getName();

    /**
     * AbstractFilestore answers both getProperty forms by looking the key up in the map this
     * returns.
     */
    public Map<String, String> init(ServerFile path) throws FilestoreException;

    public String getProperty(ServerFile path, String key) throws FilestoreException;

    public String getProperty(String key) throws FilestoreException;

    public InputStream read(ServerFile file) throws FilestoreException;

    public Map<String, String> write(ServerFile file, InputStream in, long size, boolean clobber,
            ProgressTracker progress) throws FilestoreException;

    public ServerFile[] list(ServerFile file, boolean recursive, Set<String> prefixes)
            throws FilestoreException;

    public void set_attrib(ServerFile path, Map<String, String> attributes)
            throws FilestoreException;

    public Map<String, String> get_attrib(ServerFile path, Set<String> attributes)
            throws FilestoreException;

    public void delete(ServerFile file, boolean recursive) throws FilestoreException;

    public void mkdir(ServerFile path) throws FilestoreException;

    public void mklink(ServerFile path, ServerFile destpath) throws FilestoreException;

    public void copy(ServerFile path, ServerFile destpath, boolean recursive, boolean clobber)
            throws FilestoreException;

    public void move(ServerFile path, ServerFile destpath, boolean recursive, boolean clobber)
            throws FilestoreException;

    /**
     * May answer null; AbstractFilestore does so when the store has no URLPREFIX property.
     */
    public URL getURL(ServerFile path) throws FilestoreException;

    /** An interface for stateful filestores. */
    public void flushCache();
}

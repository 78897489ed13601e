/*
 * Maps filestore paths onto the local disk through java.io.File, so reads, listings, attribute
 * queries, directory creation and deletion act on real files. Each method turns the ServerFile's
 * slash-separated local path into a File with getFile. Failures become a FilestoreException with a
 * numeric code. init returns an empty map and set_attrib accepts only an empty one, so local files
 * carry no extra attributes here.
 */
package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class LocalFilestore extends AbstractFilestore {
    
    private String name;
    
    LocalFilestore(String name) {
        super(name);
    }
    
    private File getFile(ServerFile path) {
        // Where the separator is not '/', the first character, the leading slash, is dropped
        // before the path goes to Util.changestr with "/" and File.separator; where it is '/', the
        // path is passed whole.
        File result = new File(Util.changestr("/", path.getLocalPath().substring(File.separatorChar == '/' ? 0 : 1), File.separator));
        return result;
    }
    
    public Map<String, String> init(ServerFile path) throws FilestoreException {
        return new HashMap<String, String>();
    }

    public InputStream read(ServerFile path) throws FilestoreException {
        try {
            return new FileInputStream(getFile(path));
        } catch (FileNotFoundException e) {
            if (getFile(path).isDirectory()) {
                throw new FilestoreException(37, "Can't read a directory - " + path);
            } else {
                throw new FilestoreException(34, path.toString());
            }
        } catch (IOException e) {
            if (getFile(path).isDirectory()) {
                throw new FilestoreException(37, "Can't read a directory" + path);
            } else {
				throw new FilestoreException(50, e.toString());
			}
        }
    }

    public void mkdir(ServerFile path) throws FilestoreException {
        File f = getFile(path);
        // Checks run in order: an existing target gives 38, a missing parent gives 34, and only
        // then is File.mkdir tried, with 50 if it returns false. No intermediate directories are
        // created.
        if (f.exists()) {
            throw new FilestoreException(38, "The destination path exists: " + path);
        }
        if (! f.getParentFile().exists()) {
            throw new FilestoreException(34, "Path not found: " + f + " - " + f.getParentFile());
        }
        if (! f.mkdir()) {
            throw new FilestoreException(50, "An unspecified error occurred attempting to create the destination directory: " + path);
        }
    }

    public Map<String, String> get_attrib(ServerFile path, Set<String> requestedAttributes) throws FilestoreException {
        Map<String, String> result = new HashMap<String, String>();
        File f = getFile(path);
        if (! f.exists()) {
            throw new FilestoreException(34, "File not found: " + path);
        }
        boolean isFile = f.isFile();
        if (isFile) {
            result.put("{TYPE}", "f");
        } else if (f.isDirectory()) {
            result.put("{TYPE}", "d");
        } else {
            // Anything that exists but is neither a regular file nor a directory is typed "l".
            result.put("{TYPE}", "l");
        }
        if (requestedAttributes != null) {
            // date and size are filled only for regular files, and a null request returns the type
            // alone. The date is in whole seconds: a lastModified of 12345 ms gives "12".
            if (isFile && requestedAttributes.contains("date")) result.put("date", String.valueOf(f.lastModified() / 1000));
            if (isFile && requestedAttributes.contains("size")) result.put("size", String.valueOf(f.length()));
        }
        return result;
    }

    public ServerFile[] list(ServerFile path, boolean recur, Set<String> requestedAttributes) throws FilestoreException {
        // A recursive listing first lists this directory flat, then descends into each entry whose
        // type is 2 and adds that entry's contents right after it, so a directory comes before its
        // contents.
        if (recur) {
            List<ServerFile> result = new ArrayList<ServerFile>();
            ServerFile[] files = list(path, false, requestedAttributes);
            for (int i = 0; i < files.length; i++) {
                result.add(files[i]);
                if (files[i].getType() == 2) {
                    ServerFile[] subdirFiles = list(files[i], true, requestedAttributes);
                    for (int j = 0; j < subdirFiles.length; j++) {
                        result.add(subdirFiles[j]);
                        // The cap is checked only as entries from subdirectories are added, so it
                        // fires once the combined list passes 1000.
                        if (result.size() > 1000) throw new FilestoreException(50, "Exceeded 1000 files in a single listing");
                    }
                }
            }
            return result.toArray(new ServerFile[result.size()]);
        } else {
            File f = getFile(path);
            if (! f.exists()) throw new FilestoreException(34, "File not found: " + path + " (" + f + ")");
            if (f.isFile()) throw new FilestoreException(37, "Only directories may be listed");
            File[] files = f.listFiles();
            // File.listFiles returns null on an I/O error, and that gives an empty listing instead
            // of an exception.
            if (files == null) return new ServerFile[0];
            ServerFile[] result = new ServerFile[files.length];
            for (int i = 0; i < files.length; i++) {
                // Children keep the parent's filestore name and user id, with the listed
                // directory's local path passed as their parent.
                result[i] = new ServerFile(files[i].getName(), path.getFilestoreName(), path.getUserId(), path.getLocalPath());
                // This is just so the data is available.
                result[i].getAttributes(requestedAttributes);
            }
            return result;
        }
    }

    public void delete(ServerFile path, boolean recur) throws FilestoreException {
        // The check compares the exact string, so only "/" itself is refused.
        if (path.getLocalPath().equals("/")) throw new FilestoreException(
        		30, "Cannot delete the root directory '/'");
        File f = getFile(path);
        if (! f.exists()) throw new FilestoreException(34, "File not found");
        if (f.isDirectory()) {
            if (recur) {
                // Children are deleted first because File.delete fails on a non-empty directory;
                // if a failure stops this part way, the children already deleted stay gone.
                ServerFile[] files = list(path, false, null);
                for (int i = 0; i < files.length; i++) {
                	delete(files[i], true);
                }
                if (! f.delete()) throw new FilestoreException(50, "An unspecified error occurred attempting to delete: " + path);
            } else {
                ServerFile[] files = list(path, false, null);
                // Without recur, a directory with any entry is refused with 36 before File.delete
                // is tried.
                if (files.length != 0) throw new FilestoreException(36, "Directory not empty");
                if (! f.delete()) throw new FilestoreException(50, "An unspecified error occurred attempting to delete: " + path);
            }
        } else {
            if (! f.delete()) throw new FilestoreException(50, "An unspecified error occurred attempting to delete: " + path);
        }
    }

    public void set_attrib(ServerFile path, Map<String, String> attributes) throws FilestoreException {
        // An empty map is accepted and does nothing; any attribute at all is rejected with 11.
        if (attributes.size() > 0) throw new FilestoreException(11, "Unrecognized attributes: " + attributes);
    }
    
    public URL getURL(ServerFile path) throws FilestoreException {
        return Util.fileToURL(getFile(path));
    }

}

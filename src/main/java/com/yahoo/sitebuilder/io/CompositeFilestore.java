package com.yahoo.sitebuilder.io;

import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Filestore that produces ServerFiles from other filestores. Local paths are
 * mounted onto ServerFiles, similar to symbolic links in a Unix filesystem;
 * each request is resolved through the longest matching mount.
 */
final class CompositeFilestore extends AbstractFilestore {
    /**
     * Each entry is Object[]{local path String, target ServerFile}.
     */
    private List mounts = new java.util.ArrayList();

    // [local path] is a path defined for the user.
    // [serverfile] is a server file, possibly a serverfile on another filestore.
    public CompositeFilestore(String filestoreName) {
        super(filestoreName);
    }

    /** Defines a mount point. */
    public void mount(String localFilestore/* e.g. /dir/img1 */, ServerFile serverfile) {
        // Duplicate mount paths are allowed; the first one added keeps winning because ties are
        // not replaced.
        mounts.add(new Object[] { localFilestore, serverfile });
    }

    protected ServerFile resolve(ServerFile file) throws FilestoreException {
        // Find longest matching mount. For e.g. if two mounts C:/a/b/c
        // and C:/a/b/c/d/e are defined, the latter wins for paths beneath it.
        Object[] match = null;
        for (int i = 0; i < mounts.size(); i++) {
            Object[] o = (Object[]) mounts.get(i);
            // A mount matches on an exact path, or a path under the mount at a "/" boundary. A "/"
            // mount matches every path, so with one defined resolve never fails.
            if (file.getLocalPath().equals(o[0])
                    || file.getLocalPath().startsWith(o[0] + "/") || ((String) o[0]).equals("/")) {
                // The comparison is strict, so among equal-length matches the earliest mount is
                // kept.
                if (match == null || o[0].toString().length() > match[0].toString().length()) {
                    match = o;
                }
            }
        }
        if (match == null) {
            throw new FilestoreException(34, "file " + file
                    + " not located in mounts");
        }

        // Where the match is found, replace
        ServerFile prefix = (ServerFile) match[1];
        // Example: mount "/dir" onto "@fs:/base/" with file "/dir/img/a.gif" leaves "img/a.gif",
        // which resolves to "@fs:/base/img/a.gif".
        String middlePt = file.getLocalPath().substring(match[0].toString().length());
        if (middlePt.startsWith("/")) {
            middlePt = middlePt.substring(1);
        }
        String localpath = prefix.getLocalPath();
        if (localpath.endsWith("/")) {
            localpath = localpath.substring(0, localpath.length() - 1);
        }
        // The slash is added only when there is a remainder, or when the target path is empty so
        // the result is at least "/". File "/dir" itself resolves to "@fs:/base".
        localpath += (localpath.length() == 0 || middlePt.length() > 0) ? "/" : "";
        localpath += middlePt;

        // And create the new
        ServerFile result = new ServerFile("@" + prefix.getFilestoreName() + ":" + localpath, null,
                null, null, file.type, file.attributes);
        return result;
    }

    // Filestore functionality
    @Override
    public Map<String, String> init(ServerFile path) throws FilestoreException {
        ServerFile real = resolve(path);
        return real.init();
    }

    @Override
    public InputStream read(ServerFile file) throws FilestoreException {
        return resolve(file).getInputStream();
    }

    public Image readImage(ServerFile file) throws FilestoreException {
        return resolve(file).getImage();
    }

    public void write(ServerFile file, byte[] data, boolean clobber) throws FilestoreException {
        resolve(file).write(data, clobber);
    }

    @Override
    public ServerFile[] list(ServerFile file, boolean recur, Set<String> requestedAttributes)
            throws FilestoreException {
        // If the mount point does not exist, provide a pseudo directory,
        // which is the top level of each mount.
        ServerFile root;
        try {
            // Failure means no mount covers the path. The listing is then synthesised from the
            // mount paths instead of throwing.
            root = resolve(file);
        } catch (FilestoreException e) {
            // We just looked for a directory that didn't exist. Instead of an error, provide
            // a list of available sub-directories.
            String localpath = file.getLocalPath();
            if (!localpath.equals("/")) {
                localpath += "/";
            }
            List result = new ArrayList();
            for (int i = 0; i < mounts.size(); i++) {
                Object[] o = (Object[]) mounts.get(i);
                String localpath2 = (String) o[0];
                if (localpath2.startsWith(localpath)) {
                    // Each mount under the requested path contributes its next segment as a type 2
                    // entry, the code ExtensionFilter treats as a directory. Example: at "/",
                    // mount "/dir/img1" yields "/dir". Mounts sharing a segment yield one entry
                    // each.
                    int pos = localpath2.indexOf("/", localpath.length() + 1);
                    result.add(new ServerFile("@"
                            + getName()
                            + ":"
                            + localpath
                            + localpath2.substring(localpath.length(), (pos != -1) ? pos : localpath2
                                    .length()), null, null, null, 2,
                            new HashMap()));
                }
            }
            ServerFile[] sf = new ServerFile[result.size()];
            for (int i = 0; i < sf.length; i++) {
                sf[i] = (ServerFile) result.get(i);
            }
            return sf;
        }
        ServerFile[] files = root.list(recur, requestedAttributes);
        // Rename the files into this filestore's namespace
        for (int i = 0; i < files.length; i++) {
            Map<String, String> properties = files[i].getAttributes();
            // Results are renamed under the requested path in this filestore, keeping their
            // attributes, so callers never see the target filestore's names.
            files[i] = new ServerFile((file.getLocalPath().endsWith("/") ? file.getLocalPath()
                    : file.getLocalPath() + "/") + files[i].getName(), getName(),
                    null, null, files[i].getType(), properties);
        }
        return files;
    }

    @Override
    public void delete(ServerFile file, boolean recurisve) throws FilestoreException {
        resolve(file).delete(recurisve);
    }

    @Override
    public void set_attrib(ServerFile path, Map<String, String> attributes)
            throws FilestoreException {
        resolve(path).setAttributes(attributes);
    }

    @Override
    public Map<String, String> get_attrib(ServerFile path, Set<String> requestedAttributes)
            throws FilestoreException {
        try {
            ServerFile theFile = resolve(path);
            Map<String, String> result = theFile.getAttributes(requestedAttributes);
            // "{TYPE}" is added into the map returned by the target file.
            result.put("{TYPE}", theFile.getTypeCode());
            return result;
        } catch (FilestoreException e) {
            // An unresolvable path is reported as a directory, "d", matching the
            // pseudo-directories that list returns.
            Map<String, String> result = new HashMap();
            result.put("{TYPE}", "d");
            return result;
        }
    }

    @Override
    public void mkdir(ServerFile path) throws FilestoreException {
        resolve(path).mkdir();
    }

    @Override
    public void mklink(ServerFile path, ServerFile destpath) throws FilestoreException {
        resolve(path).mklink(destpath);
    }

    @Override
    public void copy(ServerFile path, ServerFile destpath, boolean recursive, boolean clobber)
            throws FilestoreException {
        resolve(path).copy(destpath, recursive, clobber);
    }

    @Override
    public void move(ServerFile path, ServerFile destpath, boolean recursive, boolean clobber)
            throws FilestoreException {
        resolve(path).move(destpath, recursive, clobber);
    }

    @Override
    public URL getURL(ServerFile path) throws FilestoreException {
        return resolve(path).getURL();
    }
}

/*
 * Handles an asset whose file lies at its relative path under the site's local root. It maps that
 * path to a File, wraps it as a ServerFile for reading, and on publish uploads it to the context's
 * remote root before running the base action that stamps the publish date. Package-private copy
 * and delete helpers act on the local file and keep the site's asset list in step.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.AbstractAsynchronousAction;
import com.yahoo.sitebuilder.AsynchronousAction;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.ServerFile;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Represents an asset that resides somewhere under the site root on both the local machine and on the presentation
 * server
 */
public class LocalAsset extends RelativePathAsset {

    /**
     * Only stored and read in this class.
     */
    private boolean overShadowVirtual = false;

    public LocalAsset(Site site, String relativePath) {
        super(site, relativePath);
        setPopupMenuKey("menu.context.localAsset.actions");
    }

    @Override
    public File getLocalPath() {
        // The root path "/" maps to the site directory itself; other paths have "/" replaced by
        // the platform separator and are resolved against the site root.
        String subPath = getRelativePath().equals("/") ? "" : Util.changestr("/", getRelativePath(), File.separator);
        return new File(getSite().getLocalPath(), subPath);
    }

    @Override
    public LocalDirectoryAsset getParent() {
        try {
            // Looks the parent directory up through the site; IllegalArgumentException from that
            // lookup yields null.
            return (LocalDirectoryAsset)getSite().getLocalAsset(getLocalPath().getParentFile());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public ServerFile getBestPath() {
        return ServerFile.wrap(getLocalPath());
    }

    protected final AbstractAsynchronousAction getBasePublishAction(final PublishContext context, Component errorParent,
                                                                    final ProgressTracker progress) {
        // Final so subclasses can always reach AbstractAsset's date-stamping action even after
        // overriding getPublishAction.
        return (AbstractAsynchronousAction)super.getPublishAction(context, errorParent, progress);
    }

    @Override
    public AsynchronousAction getPublishAction(final PublishContext context, Component errorParent,
                                               final ProgressTracker progress) {
        final AbstractAsynchronousAction parent = getBasePublishAction(context, errorParent, progress);
        return new AbstractAsynchronousAction() {

            @Override
            public void run() {
                try {
                    // Missing or zero-length files are not uploaded, but the base action below
                    // still runs, so the publish date is stamped anyway.
                    if (getLocalPath().exists() && getLocalPath().length() > 0) {
                        // Destination is "@<filestoreName>:<relative path>" as given by the
                        // publish context.
                        ServerFile dest = new ServerFile("@" + context.getRemoteRootPath().getFilestoreName() + ":"
                                                         + context.getRelativePath(LocalAsset.this));
                        ServerFile parentFile = dest.getParent();
                        // Remote parent directories are created before the write.
                        if (parentFile != null)
                            context.ensurePathExists(parentFile);
                        dest.write(getBestPath().getInputStream(), getLocalPath().length(), false, progress);
                        long date = dest.getDateFromCache();
                        // A cached date of 0 means no date, so only the date is cleared; the
                        // stored key and context fields stay as they were.
                        if (date == 0)
                            serverLastModifiedDate = null;
                        else
                            updateServerLastModifiedDate(context, date);
                    } else {
                        System.out.println("path '" + getLocalPath() + "' does not exist!");
                    }
                    if (parent != null)
                        parent.run();
                } catch (Exception e) {
                    // Any failure becomes the action's result rather than propagating, and the
                    // base action is then skipped.
                    setResult(e);
                }
            }

            @Override
            public void cancel() {
                super.cancel();
                stop();
            }
        };
    }

    void delete() throws IOException {
        // A file that does not exist counts as deleted; only a failed delete of an existing file
        // throws.
        if (getLocalPath().exists() && !getLocalPath().delete()) {
            throw new IOException("unspecified error deleting " + getLocalPath());
        }
    }

    LocalAsset copy(File dest) throws IOException {
        dest.getParentFile().mkdirs();
        if (dest.exists()) {
            Asset asset = getSite().getLocalAsset(dest);
            // Overwriting a page that is open is refused with a warning dialog and a null result.
            if (asset != null && asset instanceof PageAsset && ((PageAsset)asset).isOpen()) {
                JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                              Util.msg("save.as.file.already.open", Util.getDisplayPath(dest)),
                                              Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
                return null;
            }
        }
        // Captured before the copy creates the file, so only destinations that are new get
        // registered with the site.
        boolean destExists = dest.exists();
        try (FileInputStream in = new FileInputStream(getLocalPath());
                FileOutputStream out = new FileOutputStream(dest)) {
            Util.send(in, out);
        }
        if (!destExists) {
            getSite().addAsset(dest);
        }
        return getSite().getLocalAsset(dest);
    }

    @Override
    public String getPopupMenuKey(SiteBuilderWindow window) {
        // Returns the key set in the constructor whatever the window; subclasses override to pick
        // per window.
        return popupMenuKey;
    }

    public boolean isOverShadowVirtual() {
        return overShadowVirtual;
    }

    public void setOverShadowVirtual(boolean isVirtual) {
        this.overShadowVirtual = isVirtual;
    }
}

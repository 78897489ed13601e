/*
 * Supplies default behaviour for assets: the owning site, names and descriptors derived from the
 * display path, a publish action that only stamps the publish time, and permission flags that all
 * start true. Last-publish and server-modified dates are cached with the member/site key and
 * context string they were recorded for, and each getter returns null unless its key and context
 * match. Subclasses supply the local path and HREF, and may override the publish action to do the
 * real upload before running this one.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.AbstractAsynchronousAction;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.AsynchronousAction;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreFactory;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.UIManager;

public abstract class AbstractAsset implements Asset {

    /**
     * May be null; getSite then falls back to the active site on each call.
     */
    private Site                site;

    /**
     * Permission flags all default to true and change only through their setters.
     */
    private boolean             copyable          = true;
    private boolean             movable           = true;
    private boolean             renamable         = true;
    private boolean             deletable         = true;

    /**
     * Valid only for the "member/siteCode" key and context string stored beside it, all written
     * together by updateLastPublishDate.
     */
    Date                        lastPublishDate;
    String                      lastPublishMembername, lastPublishContext;

    /**
     * Same scheme as the publish fields, written by updateServerLastModifiedDate.
     */
    Date                        serverLastModifiedDate;
    String                      serverLastModifiedMembername, serverLastModifiedContext;

    public AbstractAsset(Site site) {
        this.site = site;
    }

    @Override
    public Site getSite() {
        return site != null ? site : Site.getActiveSite();
    }

    @Override
    public abstract File getLocalPath();

    @Override
    public String getDisplayPath() {
        // Assets with a local file show its display path; assets without one (getLocalPath null)
        // show their HREF's link string with no publish context.
        File localPath = getLocalPath();
        if (localPath != null)
            return Util.getDisplayPath(getLocalPath());
        else
            return getHREF().getLinkString(null);
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    /**
     * Follows isHidden, so a subclass that overrides isHidden changes both.
     */
    @Override
    public boolean isAutoDelete() {
        return isHidden();
    }

    @Override
    public boolean isSystem() {
        return !isPublishable();
    }

    @Override
    public boolean isPublishable() {
        return true;
    }

    /**
     * Null means the asset has no dependencies.
     */
    @Override
    public Asset[] getDependencies(PublishContext context, Component errorParent) throws IOException {
        return null;
    }

    @Override
    public Set<String> prepareUpdatedAssetReferences(Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest,
                                                     Asset[] updated) throws IOException {
        return null;
    }

    @Override
    public void cancelUpdatingAssetReferences() {
    }

    @Override
    public void commitUpdatedAssetReferences() throws IOException {
    }

    @Override
    public String getName() {
        // Takes the text after the last slash, e.g. "images/logo.gif" gives "logo.gif"; with no
        // slash, lastIndexOf returns -1 and the whole path is returned.
        String displayPath = getDisplayPath();
        return displayPath.substring(displayPath.lastIndexOf("/") + 1);
    }

    @Override
    public String getDescriptor() {
        return getDisplayPath();
    }

    @Override
    public AsynchronousAction getPublishAction(final PublishContext context, Component errorParent,
                                               ProgressTracker progress) {

        // Uploads nothing: for a non-local context it records the publish stamp, then reports "OK"
        // in every case.
        return new AbstractAsynchronousAction() {
            @Override
            public void run() {
                if (!context.isLocal())
                    updateLastPublishDate(context);
                setResult("OK");
            }
        };
    }

    @Override
    public Date getLastPublishDate(String memberName, PublishContext context) {
        // Callers pass a bare member name; the current site code is appended here so it matches
        // the key format written by updateLastPublishDate, e.g. "member" becomes
        // "member/<siteCode>".
        memberName += ("/" + FilestoreFactory.getCurrentWebSite().getSiteCode());
        // Also yields null before any publish, since the stored key and context are still null.
        if (!memberName.equals(lastPublishMembername) || !context.toString().equals(lastPublishContext))
            return null;
        return lastPublishDate;
    }

    @Override
    public void updateLastPublishDate(PublishContext context) {
        lastPublishDate = new Date();
        lastPublishContext = context.toString();
        lastPublishMembername = ApplicationFrame.getInstance().getMemberName() + "/"
                                + FilestoreFactory.getCurrentWebSite().getSiteCode();
    }

    @Override
    public Date getServerLastModifiedDate(PublishContext context) {
        // Unlike getLastPublishDate, the member name comes from the application frame, not from
        // the caller.
        String memberName = ApplicationFrame.getInstance().getMemberName() + "/"
                            + FilestoreFactory.getCurrentWebSite().getSiteCode();
        if (!memberName.equals(serverLastModifiedMembername) || !context.toString().equals(serverLastModifiedContext))
            return null;
        return serverLastModifiedDate;
    }

    @Override
    public void updateServerLastModifiedDate(PublishContext context, long date) {
        // The long is taken as milliseconds since the epoch.
        serverLastModifiedDate = new Date(date);
        serverLastModifiedContext = context.toString();
        serverLastModifiedMembername = ApplicationFrame.getInstance().getMemberName() + "/"
                                       + FilestoreFactory.getCurrentWebSite().getSiteCode();
    }

    @Override
    public void showPopupMenu(Component parent, int x, int y) {
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + getDescriptor() + "]";
    }

    @Override
    public Icon getIcon(int size, int quality) {
        // Quality is validated first even though this default ignores it; the icons come from the
        // current look and feel.
        if (quality != Asset.QUALITY_FAST && quality != Asset.QUALITY_BEST)
            throw new IllegalArgumentException("quality must be QUALITY_FAST or QUALITY_BEST");
        if (size == Asset.SMALL_ICON)
            return UIManager.getIcon("Tree.leafIcon");
        else if (size == Asset.LARGE_ICON)
            return UIManager.getIcon("Document.icon");
        else
            throw new IllegalArgumentException("size must be SMALL_ICON or LARGE_ICON");
    }

    @Override
    public boolean isCopyable() {
        return copyable;
    }

    @Override
    public void setCopyable(boolean copyable) {
        this.copyable = copyable;
    }

    @Override
    public boolean isDeletable() {
        return deletable;
    }

    @Override
    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    @Override
    public boolean isRenamable() {
        return renamable;
    }

    @Override
    public void setRenamable(boolean renamable) {
        this.renamable = renamable;
    }

    @Override
    public boolean isMovable() {
        return movable;
    }

    @Override
    public void setMovable(boolean movable) {
        this.movable = movable;
    }
}

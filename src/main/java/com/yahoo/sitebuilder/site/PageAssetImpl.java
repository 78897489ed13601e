package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.AbstractAsynchronousAction;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.AsynchronousAction;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.CounterElement;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.html.PageType;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.messaging.MessageAsset;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * This class represents page assets, whose files are located on local disk.
 */
public class PageAssetImpl extends LocalAsset implements PageAsset {

    /**
     * Dependencies of published page, used when no page is displayed.
     */
    private Asset[] cachedDependencies;

    /**
     * State used while updating asset references
     */
    private boolean pageIsOpen;

    /**
     * State used while updating asset references
     */
    private SoftReference<Page> preparedPage;

    /**
     * State used while updating asset references
     */
    private PageAsset renamedFrom;

    /**
     * State used while updating asset references
     */
    private Asset[] deletedAssets, renamedSrcAssets, renamedDestAssets, updatedAssets;

    /**
     * State used while updating asset references
     */
    private boolean commitRequired;

    /**
     * Construct an instance given an existing <code>Site</code> object and the asset's path.
     * 
     * @param site
     *            The site
     * @param relativePath
     *            The relative path of this asset
     */
    public PageAssetImpl(Site site, String relativePath) {
        super(site, relativePath);
        // The ".tms" suffix belongs to MessageAsset; any other page asset must be built on a path
        // without it. This is checked only when assertions are enabled.
        assert (this instanceof MessageAsset) || !relativePath.endsWith(".tms");
    }

    /**
     * Override that tests for pages in the preview directory.
     */
    @Override
    public boolean isSystem() {
        // Any path beginning with PREVIEW_PATH counts as a system page, including the preview
        // directory itself.
        return getRelativePath().startsWith(Site.PREVIEW_PATH);
    }

    /**
     * @return the type of this page
     */
    public PageType getType() throws IOException {
        return Importer.checkPageType(getLocalPath());
    }

    /**
     * Sets the cached dependencies used while the page is not open.
     * 
     * @param assets
     */
    public void setCachedDependencies(Asset[] assets) {
        // Passing null clears the cache, so the next getDependencies call parses the page again.
        cachedDependencies = assets;
        assert assets == null || dependenciesKnown();
    }

    /**
     * Tests to see if the page is open
     * 
     * @return true if the page is open
     */
    @Override
    public boolean isOpen() {
        // The open-page list is read on the event dispatch thread. The one-element array lets the
        // Runnable hand its result back. Matching is by identity, not equals.
        final boolean[] resultHolder = new boolean[1];
        Util.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                Page[] openPages = ApplicationFrame.getInstance().getOpenPages();
                for (int i = 0; i < openPages.length; i++) {
                    if (openPages[i].getPageAsset() == PageAssetImpl.this) {
                        resultHolder[0] = true;
                    }
                }
            }
        });
        return resultHolder[0];
    }

    /**
     * Obtain a page object for this asset's page
     * 
     * @param useProgressBar
     * @param showErrors
     * @param dialogParent
     * @return Page
     * @throws IOException
     */
    public Page getPage(boolean useProgressBar, boolean showErrors, Component dialogParent) throws IOException {
        // With useProgressBar false, a null tracker is passed. The status bar is asked to hide its
        // progress bar whether or not one was shown.
        Page page = getPage(useProgressBar ? ApplicationFrame.getInstance().getStatusBar()
                .showProgressBar(Util.msg("opening.page", getDisplayPath())) : null, showErrors, dialogParent);

        ApplicationFrame.getInstance().getStatusBar().hideProgressBar();
        return page;
    }

    /**
     * Obtain a page object for this asset's page
     * 
     * @param progress
     * @param showErrors
     * @param dialogParent
     * @return Page
     * @throws IOException
     */
    public Page getPage(ProgressTracker progress, boolean showErrors, Component dialogParent) throws IOException {
        // If this asset is open, the returned Page is the same instance the editor holds, so
        // callers see unsaved edits. Otherwise each call parses the local file into a new Page.
        final Page[] resultHolder = new Page[1];
        Util.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                Page[] openPages = ApplicationFrame.getInstance().getOpenPages();
                for (int i = 0; i < openPages.length; i++) {
                    if (openPages[i].getPageAsset() == PageAssetImpl.this) {
                        resultHolder[0] = openPages[i];
                        break;
                    }
                }
            }
        });

        if (resultHolder[0] != null) {
            return resultHolder[0];
        }

        Page result = Importer.process(ImportContext.createLocalContext(), getLocalPath(), progress, showErrors,
                dialogParent);

        // The import can return null; only a parsed page gets linked back to this asset.
        if (result != null) {
            result.setPageAsset(this);
        }

        return result;
    }

    @Override
    public AsynchronousAction getPublishAction(final PublishContext context, final Component errorParent,
            final ProgressTracker progress) {
        try {
            // Pages not last written by SiteBuilder are uploaded as plain files by the inherited
            // action. If the type check throws IOException, the page is rendered and published as
            // a SiteBuilder page.
            if (!getType().wasLastModifiedBySiteBuilder()) {
                return super.getPublishAction(context, errorParent, progress);
            }
        } catch (IOException e) {
            // getType() does an IO access; if an exception is thrown, fall through.
        }

        final AbstractAsynchronousAction parent = getBasePublishAction(context, errorParent, progress);

        return new AbstractAsynchronousAction() {
            @Override
            public void run() {
                try {
                    if (parent != null) {
                        parent.run();
                    }

                    String relativePath = getRelativePath();
                    relativePath = relativePath.substring(0, relativePath.lastIndexOf("/"));
                    if (relativePath.length() == 0) {
                        relativePath = "/";
                    }

                    StringWriter pageBuffer = new StringWriter();
                    // Uses the open editor's page when there is one, so the in-memory state is
                    // what gets published.
                    Page pubPage = getPage(null, false, errorParent);

                    PublishingEngine.publishPage(context, pubPage, pageBuffer);

                    // Cancellation is checked after rendering and again before the upload. Once
                    // the write has begun, it is not checked.
                    if (cancelled()) {
                        return;
                    }

                    byte[] data = pageBuffer.toString().getBytes();
                    ServerFile dest = new ServerFile("@" + context.getRemoteRootPath().getFilestoreName() + ":"
                            + context.getRelativePath((PageAsset) PageAssetImpl.this));

                    context.ensurePathExists(dest.getParent());

                    if (cancelled()) {
                        return;
                    }

                    dest.write(data, false, progress);

                    long date = dest.getDateFromCache();
                    // A cached date of 0 means no server timestamp is known, so the stored date is
                    // cleared rather than set to 0.
                    if (date == 0) {
                        serverLastModifiedDate = null;
                    } else {
                        updateServerLastModifiedDate(context, date);
                    }

                    // The counter is registered only after the upload succeeded. Any exception in
                    // this action is stored through setResult, not thrown.
                    Element counter = pubPage.getElementOfCategory("Counter");
                    if (counter != null) {
                        regCounter(context, dest, (CounterElement) counter);
                    }
                } catch (Exception e) {
                    setResult(e);
                }
            }
        };
    }

    private void regCounter(PublishContext context, ServerFile dest, CounterElement counter) throws Exception {
        // Attempt to write stats
        FilestoreFactory.WebSite currentSite = FilestoreFactory.getCurrentWebSite();
        String domain = currentSite.getDescription();
        if (domain.startsWith("http://")) {
            domain = domain.substring("http://".length());
        }
        if (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }

        String remoteRootPath = "";
        if (!context.getRemoteRootPath().getLocalPath().equals("/")) {
            remoteRootPath = context.getRemoteRootPath().getLocalPath();
        }

        ServerFile serverFile = new ServerFile("@stats:/" + domain + remoteRootPath + getRelativePath());

        serverFile.setAttributes(counter.getAttributes());
    }

    private String getThumbnailPath() {
        // Every dot is replaced, including dots in directory names. Example: "/a/index.html"
        // becomes THUMBNAIL_PATH + "/a/index_html.png".
        String relativePath = getRelativePath().replace('.', '_');
        relativePath += ".png";
        return Site.THUMBNAIL_PATH + relativePath;
    }

    /**
     * @return the thumbnail image for this page
     */
    public Image getThumbnail() throws IOException {
        return getThumbnail(150, 175);
    }

    /**
     * @return the thumbnail image for this page
     */
    public Image getThumbnail(int width, int height) throws IOException {
        // An open page is rendered live, so the thumbnail shows unsaved edits. A closed page
        // scales the saved PNG. Returns null if there is no asset at the thumbnail path or it is
        // not an image.
        if (isOpen()) {
            return getPage(null, false, null).createThumbnail(width, height);
        }

        Asset thumbnail = getSite().getAsset(getThumbnailPath());
        return (thumbnail == null || !(thumbnail instanceof ImageAsset)) ? null : Util.createThumbnail(((ImageAsset) thumbnail).getImage(),
                width, height);
    }

    /**
     * Saves a thumbnail for this page
     * 
     * @param thumbnail a standard-sized thumbnail image
     */
    public void saveThumbnail(BufferedImage thumbnail) throws IOException {
        PictureElement.ImageFormat png = PictureElement.getImageFormatByExtension(".png");
        // Without a PNG format the thumbnail is skipped with only a log line; no exception reaches
        // the caller.
        if (png == null) {
            System.err.println("*** ERROR: png format unsupported");
        } else {
            getSite().createImageAsset(thumbnail, png, getThumbnailPath());
        }
    }

    /**
     * Tests to see if dependencies are known.
     * 
     * @return true if the assets this asset depends on are known
     */
    private boolean dependenciesKnown() {
        // An open page can be inspected directly; a closed one depends on the cache.
        return isOpen() || cachedDependencies != null;
    }

    /**
     * Determine the asset dependencies for the current page asset. Returns null for pages not last modified by
     * SiteBuilder.
     * 
     * @param context
     *            The publishing context
     * @param errorParent
     *            Component used as parent for error dialogs
     */
    private Asset[] determineDependencies(PublishContext context, Component errorParent) throws IOException {
        // Null here means the page's references are not tracked at all.
        if (!getType().wasLastModifiedBySiteBuilder()) {
            return null;
        }

        Page page = getPage(null, false, errorParent);
        if (page == null) {
            return null;
        }
        try {
            // Computing dependencies needs component peers, so a page that is not shown gets dummy
            // ones. They are removed in finally even if getDependencies throws.
            if (!page.isDisplayable()) {
                Util.createDummyPeers(page);
            }

            return page.getDependencies(context);
        } finally {
            Util.removeDummyPeers(page);
        }
    }

    @Override
    public Asset[] getDependencies(PublishContext context, Component errorParent) throws IOException {
        Asset[] result;

        // Open pages are always recomputed because editing can change their references. Only
        // closed pages are cached. A null result leaves the cache empty, so it is recomputed next
        // time.
        if (isOpen() || cachedDependencies == null) {
            result = determineDependencies(context, errorParent);

            if (!isOpen()) {
                setCachedDependencies(result);
            }
        } else {
            result = cachedDependencies;
        }

        // The thumbnail is appended last if it exists and is not already listed. A null list
        // becomes a one-element array. Example: [img] becomes [img, thumb].
        Asset thumbnail = getSite().getAsset(getThumbnailPath());
        if (thumbnail != null) {
            if ((result == null) || !Arrays.asList(result).contains(thumbnail)) {
                if (result == null) {
                    result = new Asset[0];
                }

                Asset[] t = result;
                result = new Asset[t.length + 1];
                System.arraycopy(t, 0, result, 0, t.length);
                result[result.length - 1] = thumbnail;
            }
        }

        return result;
    }

    /**
     * Obtain the page object used to update asset references, creating a copy of an open page as necessary. If a page
     * object was prepared previously via prepareUpdatedAssetReferences() and is still reachable, the same instance
     * will be returned. Callers should remember to call <code>Util.removeDummyPeers(Page)</code> after use.
     * 
     * @return Returns the page object set up for asset reference updating.
     */
    private Page getModifiablePage() throws IOException {
        // The prepared page is held softly so memory pressure can reclaim it. In that case it is
        // rebuilt here from the files.
        if (preparedPage != null) {
            final Page prepared = preparedPage.get();
            if (prepared != null) {
                return prepared;
            }
            preparedPage = null;
        }

        Page result = null;
        // Needs renamedSrcAssets and renamedDestAssets set by prepareUpdatedAssetReferences. When
        // this asset is the target of a page rename, content and open state come from the source
        // page. The loop does not break, so the last match wins.
        for (int i = 0; i < renamedDestAssets.length; i++) {
            if (renamedDestAssets[i] == this && renamedSrcAssets[i] instanceof PageAsset) {
                renamedFrom = (PageAsset) renamedSrcAssets[i];
                result = renamedFrom.getPage(null, false, null);
                pageIsOpen = renamedFrom.isOpen();
            }
        }

        if (result == null) {
            result = getPage(null, false, null);
            pageIsOpen = result.isOpen();
        }

        // If the page is open, copy so
        // we don't alter the version that's
        // already open in the GUI.
        if (pageIsOpen) {
            result = (Page) result.clone();
        }

        return result;
    }

    /**
     * This implementation first determines if the page's dependency list contains any of the assets involved in an
     * asset update, and only parses the page if one of them is referenced.
     * 
     * @param deleted
     *            The list of assets that were deleted.
     * @param renamedSrc
     *            Parallel array of source assets being moved (array length guaranteed to match <code>
     *         renamedDest.length</code>).
     * @param renamedDest
     *            Parallel array of destination assets being moved (array length guaranteed to match <code>
     *         renamedSrc.length</code>).
     * @param updated
     *            The list of assets whose post-update locations are given by the <code>getUpdatedAsset()</code> method.
     * @return set of relative paths whose contents were changed
     * @throws IOException
     */
    @Override
    public Set<String> prepareUpdatedAssetReferences(Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest,
            Asset[] updated) throws IOException {
        // We only process SiteBuilder pages here
        if (!getType().wasLastModifiedBySiteBuilder()) {
            return null;
        }

        // These fields carry the update from prepare to commit and are overwritten on every call.
        renamedFrom = null;
        deletedAssets = deleted;
        renamedSrcAssets = renamedSrc;
        renamedDestAssets = renamedDest;
        updatedAssets = updated;

        // When dependencies are known, the page is parsed only if it references a deleted, renamed
        // or updated asset; otherwise it returns null without parsing. When they are not known,
        // the page is always parsed, and the cache is filled below as a side effect.
        if (dependenciesKnown()) {
            List dependencies = Arrays.asList(getDependencies(PublishContext.createLocalContext(), null));
            boolean found = false;
            for (int i = 0; i < deleted.length; i++) {
                if (dependencies.contains(deleted[i])) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (int i = 0; i < renamedSrc.length; i++) {
                    if (dependencies.contains(renamedSrc[i])) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    for (int i = 0; i < updated.length; i++) {
                        if (dependencies.contains(updated[i])) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    return null;
                }
            }
        }

        Page modifiablePage = getModifiablePage();
        // A Frame is created here for its side effects on the AWT toolkit.
        new Frame();
        try {
            Util.createDummyPeers(modifiablePage);

            if (!dependenciesKnown()) {
                setCachedDependencies(modifiablePage.getDependencies(PublishContext.createLocalContext()));
            }

            // Undo listening is paused so reference rewriting is not recorded as a user edit.
            modifiablePage.stopUndoListening();
            // The same update runs again in commit, on this instance if it is still reachable.
            Set changes = modifiablePage.updateAssetReferences(deleted, renamedSrc, renamedDest, updated);
            modifiablePage.startUndoListening();

            // With no changes, all update state is dropped and commit does nothing. Otherwise the
            // page is kept for commit. Nulling modifiablePage stops finally from removing its
            // peers a second time.
            commitRequired = changes != null && !changes.isEmpty();
            if (!commitRequired) {
                preparedPage = null;
                Util.removeDummyPeers(modifiablePage);
                modifiablePage = null;
                deletedAssets = renamedSrcAssets = renamedDestAssets = updatedAssets = null;
            } else {
                preparedPage = new SoftReference<Page>(modifiablePage);
            }

            return changes;
        } finally {
            if (modifiablePage != null) {
                Util.removeDummyPeers(modifiablePage);
            }
        }
    }

    /**
     * Implementation that reuses the page instance prepared by prepareUpdatedAssetReferences() when available.
     */
    @Override
    public void commitUpdatedAssetReferences() throws IOException {

        try {
            // Nothing is written unless prepare found changes. preparedPage is still cleared in
            // the outer finally.
            if (!commitRequired) {
                return;
            }

            Page page = getModifiablePage();
            try {
                Util.createDummyPeers(page);
                page.stopUndoListening();
                page.updateAssetReferences(deletedAssets, renamedSrcAssets, renamedDestAssets, updatedAssets);
                page.startUndoListening();
            } finally {
                Util.removeDummyPeers(page);
                // The arrays are cleared even if the update throws, so a later commit cannot
                // reapply them.
                deletedAssets = renamedSrcAssets = renamedDestAssets = updatedAssets = null;
            }

            // A closed page is rendered and written back to its local file. An open page is
            // instead swapped into the editor, and no file is written here.
            if (!pageIsOpen) {
                page.setPageAsset(this);
                StringWriter buffer = new StringWriter();
                boolean displayable = page.isDisplayable();
                try {
                    if (!displayable) {
                        // Needed to calculate page output
                        Util.createDummyPeers(page);
                    }

                    PublishingEngine.publishPage(PublishContext.createLocalContext(), page, buffer);
                } catch (OverlapException e) {
                    if (getSite().isDisplayCommitAssetErrorDialog()) {
                        JLabel error = new JLabel(Util.msg("update.error.overlap", new String[] { getDescriptor() }));
                        error.setVerticalAlignment(JLabel.TOP);
                        error.setFont(UIManager.getFont("TextArea.font"));
                        error.setBackground(UIManager.getColor("TextArea.background"));
                        error.setOpaque(true);
                        JOptionPane.showMessageDialog(Util.getActiveWindow(), error, Util.msg("warning"),
                                JOptionPane.WARNING_MESSAGE);
                        getSite().setDisplayCommitAssetErrorDialog(false);
                    }

                    Util.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationFrame.getInstance().addPage(page, true);
                        }
                    });

                    e.printStackTrace();

                    return;
                } catch (PublishException e) {
                    Util.reportException(e);
                    return;
                } finally {
                    if (!displayable) {
                        Util.removeDummyPeers(page);
                    }
                }

                FileWriter out = new FileWriter(getLocalPath());
                try {
                    out.write(buffer.toString());
                } finally {
                    out.close();
                }

                // The thumbnail is made on a background thread after a 3-second wait. An interrupt
                // only shortens the wait; the thumbnail is still saved.
                Thread thread = new Thread(ApplicationFrame.THREAD_GROUP, "DelayedIconCreator") {
                    @Override
                    public void run() {
                        Util.createDummyPeers(page);

                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {}

                        try {
                            saveThumbnail(page.createThumbnail());
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        } finally {
                            Util.removeDummyPeers(page);
                        }
                    }
                };
                thread.start();
            } else {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
                            // For a renamed page, the editor holds the source asset's page. That
                            // page is replaced by the updated copy, which is now linked to this
                            // asset; otherwise the copy is opened as a new page.
                            PageAsset asset = renamedFrom != null ? renamedFrom : PageAssetImpl.this;

                            page.setPageAsset(PageAssetImpl.this);

                            if (asset.isOpen()) {
                                applicationFrame.replacePage(asset.getPage(null, false, null), page);
                            } else {
                                applicationFrame.addPage(page, true);
                            }
                        } catch (IOException e) {
                            Util.reportException(e);
                        }
                    }
                };

                // Runs on the event dispatch thread because it changes the open-page list.
                Util.invokeAndWait(r);
            }
        } finally {
            preparedPage = null;
        }
    }

    /**
     * Deletes this asset and its thumbnail
     */
    @Override
    void delete() throws IOException {
        super.delete();
        // The thumbnail is removed after the page, and only if it is a LocalAsset.
        Asset thumbnail = getSite().getAsset(getThumbnailPath());
        if (thumbnail != null && thumbnail instanceof LocalAsset) {
            ((LocalAsset) thumbnail).delete();
        }
    }

    /**
     * This implementation cancels the cached values from prepareUpdatedAssetReferences().
     */
    @Override
    public void cancelUpdatingAssetReferences() {
        // Drops the prepared page so it can be reclaimed.
        preparedPage = null;
    }

    @Override
    public String getPopupMenuKey(SiteBuilderWindow window) {
        // The navbar window has its own menu for page assets.
        if (window instanceof NavbarFrame) {
            return "menu.context.navbarFrame.pageAsset.actions";
        }

        return "menu.context.pageAsset.actions";
    }
}

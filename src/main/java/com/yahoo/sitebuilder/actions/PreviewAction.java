/*
 * Renders HTML previews of pages and opens the shown page's preview in a web browser. A message
 * page is instead shown through the message manager. Otherwise a background thread first
 * re-renders each open page whose preview is stale, with the shown page always treated as stale.
 * It then builds a preview file for every visible, non-system page asset of the active site that
 * lacks one, and finally opens the browser. The window's wait cursor is raised before the thread
 * starts and lowered in its finally block.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.html.PageType;
import com.yahoo.sitebuilder.messaging.MessageManager;
import com.yahoo.sitebuilder.messaging.MessagePage;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

public class PreviewAction extends AbstractPageAction
{
    public PreviewAction(SiteBuilderWindow window, String actionName)
    {
        super(window, actionName);
    }

    /**
     * Publishes one page's preview and returns true on success, false otherwise. Overlap errors
     * are shown only when showErrors is set. An IOException is passed to
     * SavePageAction.reportSaveException with the preview file's path; when that returns true the
     * publish is attempted again. The loop therefore ends only on success or on a failure that is
     * not retried.
     */
    private static boolean generatePreview(Page page, boolean showErrors)
    {
        do
        {
            try
            {
                PublishingEngine.publishPreview(page);
                return true;
            }
            catch (OverlapException ex)
            {
                if (showErrors)
                {
                    page.reportOverlapException(ex, Util.msg("preview.error.overlap", page.getDisplayPath()));
                }
                return false;
            }
            catch (PublishException ex)
            {
                Util.reportException(ex);
            }
            catch (IOException ex)
            {
                if (SavePageAction.reportSaveException(Util.getActiveWindow(), PublishingEngine.getPreviewAsset(page.getPageAsset()).getLocalPath().getPath(), ex))
                {
                    continue;
                }
            }
            catch (RuntimeException e)
            {
                Util.reportException(e);
            }
            // Reached after a reported PublishException or RuntimeException, or after an
            // IOException that is not retried; the do-while exists so that continue can restart
            // the publish.
            return false;            
        }
        while (true);
    }

    /**
     * True when a preview file for the asset already exists on disk, which lets the site pass skip
     * assets rendered earlier.
     */
    private static boolean hasPreview(PageAsset pageAsset)
    {
        return PublishingEngine.getPreviewAsset(pageAsset).getLocalPath().exists();
    }

    public static void preview(final SiteBuilderPageWindow window, final Page page)
    {
        // Message pages are shown by clearing all messages, queuing this page's message and
        // displaying it, with no browser and no background thread.
        if (page instanceof MessagePage)
        {
            MessageManager.removeAllMessages();
            MessageManager.addMessage(((MessagePage)page).createMessage());
            MessageManager.nextMessage();
            return;
        }

        if (window != null)
        {
            window.waitCursorUp();
        }

        final Site site = Site.getActiveSite();
        // Read on the calling thread; with no window the open-pages pass is empty and only the
        // site pass and the shown page remain.
        final Page [] pages = window != null? window.getOpenPages(): new Page [0];

        new Thread(ApplicationFrame.THREAD_GROUP, "Previewer")
        {
            public void run()
            {
                try
                {
                    //
                    //  Always render a fresh preview of the page being shown.
                    //
                    page.setModifiedSinceLastPreview(true);

                    //
                    //  Render the preview for all open pages whose preview is out of date. 
                    //

                    for (int i = 0; i < pages.length; i++)
                    {
                        if (pages[i].isModifiedSinceLastPreview())
                        {
                            // A page without an asset is skipped here and handled after the site
                            // pass. Only the shown page has its overlap errors displayed, and only
                            // its failure ends the run; other stale pages that fail are passed
                            // over.
                            if (pages[i].getPageAsset() != null && !generatePreview(pages[i], pages[i] == page) && pages[i] == page)
                            {
                                return;
                            }
                        }
                    }

                    //
                    //  Render the preview for all pages where there is no preview file.
                    //

                    Asset [] assets = site.getAssets();
                    for (int i = 0; i < assets.length; i++)
                    {
                        // Hidden and system assets are not given previews by this pass.
                        if (assets[i] instanceof PageAsset && !assets[i].isHidden() && !assets[i].isSystem())
                        {
                            if (!hasPreview((PageAsset)assets[i]))
                            {
                                try
                                {
                                    PageAsset pageAsset = (PageAsset)assets[i];
                                    PageType type = pageAsset.getType();
                                    // Pages last modified outside this application are copied
                                    // rather than rendered.
                                    if (!type.wasLastModifiedBySiteBuilder())
                                    {
                                        //.
                                        //  For third-party preview files, just set the base so you can click
                                        //  through them.
                                        //.

                                        PageAsset previewAsset = PublishingEngine.getPreviewAsset(pageAsset);
                                        try (FileInputStream in = new FileInputStream(pageAsset.getLocalPath());
                                                FileOutputStream out = new FileOutputStream(previewAsset.getLocalPath()))
                                        {
                                            // The base tag written before the page's bytes makes
                                            // relative links in the copy resolve against the
                                            // original file's location, because the copy sits at
                                            // the preview path.
                                            out.write(("<base href=\"" + Util.fileToURLString(pageAsset.getLocalPath()) + "\">").getBytes());
                                            Util.send(in, out);
                                        }
                                    }
                                    else
                                    {
                                        //  For Site Builder pages, load the page and render its preview.

                                        generatePreview(pageAsset.getPage(false, false, Util.getActiveWindow()), false);
                                    }
                                }
                                catch (IOException e)
                                {
                                    // An I/O error on one asset is reported, and the loop
                                    // continues with the next asset.
                                    Util.reportException(e);
                                }
                            }
                        }
                    }

                    // A page with no asset was skipped in the first pass, so it is rendered here
                    // with errors shown; if that fails the browser is not opened.
                    if (page.getPageAsset() == null)
                    {
                        if (!generatePreview(page, true))
                        {
                            return;
                        }
                    }

                    if (!(page instanceof MessagePage))
                    {
                        //.
                        //  Launch the web browser on the preview of the active page.
                        //.

                        try
                        {
                            // Converts the preview file's path to a URL and hands it to
                            // Util.showDocument.
                            Util.showDocument(PublishingEngine.getPreviewAsset(page.getPageAsset()).getLocalPath().toURL());
                        }
                        catch (MalformedURLException ex)
                        {
                            Util.reportException(ex);
                        }
                    }
                }
                finally
                {
                    // Lowers the wait cursor raised before the thread started, on every exit path
                    // including the early returns.
                    if (window != null)
                    {
                        window.waitCursorDown();
                    }
                }
            }
        }.start();
    }

    public void actionPerformed(ActionEvent e)
    {
        // Previews the window's active page; PreviewPageAssetAction calls preview directly for a
        // page picked from the asset list.
        preview(getWindow(), getWindow().getActivePage());
    }
}

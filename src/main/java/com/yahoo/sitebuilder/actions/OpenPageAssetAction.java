package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.SiteThread;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;
import java.io.File;

/**
 * This AbstractAction object will open up HTML files in the current site.
 *
 * @see			SiteBuilderWindow
 */
public class OpenPageAssetAction extends AbstractAction {
	SiteBuilderAssetWindow srcWindow;
	
	/**
	 * Constructor OpenPageAssetAction accepts the asset window whose
	 * selected page assets will be opened.
	 *
	 * @param		window			A SiteBuilder asset window providing the selection.
	 */
	public OpenPageAssetAction(	SiteBuilderWindow window, String msgName ) {
		// The action is bound to the page window when the source is one, otherwise to the
		// application frame. The source must be a SiteBuilderAssetWindow or the cast throws.
		super( window instanceof SiteBuilderPageWindow ? window: ApplicationFrame.getInstance(), msgName );
		srcWindow = (SiteBuilderAssetWindow) window;
	}
	
	/**
	 * Method actionPerformed opens each selected page asset in its own thread.
	 */
	public void actionPerformed( ActionEvent e ) {
			// The wait cursor covers only starting the threads; it goes down before the pages
			// finish opening.
			ApplicationFrame.getInstance().waitCursorUp();
		try {
			Asset[] assets = srcWindow.getSelectedAssets();
			if ( assets != null ) {
				// The active site is read once and shared by every opener thread.
				final Site site = Site.getActiveSite();
				for ( int i = 0; i < assets.length; i++ ) {
					// Non-page assets in the selection are skipped.
					if ( assets[i] instanceof PageAsset ) {
						PageAsset pageAsset = (PageAsset) assets[i];
						final File localPath = pageAsset.getLocalPath();
						new SiteThread(site, ApplicationFrame.THREAD_GROUP, "Opener") { 
							public void run() {
								try {
									// Runs in its own thread, but the synchronized openPage makes
									// the opens happen one at a time.
									OpenPageAction.openPage(site, localPath);
								} catch (Exception ex) {
									Util.reportException(ex);
								}
							}
						}.start();
					}
				}
			}
		} finally {
			ApplicationFrame.getInstance().waitCursorDown();
		}
	}
}

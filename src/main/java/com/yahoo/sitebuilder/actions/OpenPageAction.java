package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.AbstractSiteRunnable;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PagePreview;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.SiteThread;
import com.yahoo.sitebuilder.StatusBar;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.io.ExtensionFilter;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This AbstractAction object will request the file name for an HTML file
 * to open, and upon receiving one, will convert the file from HTML to page
 * format and place in the main desktop pane.
 *
 * @see			SiteBuilderWindow
 */
public class OpenPageAction extends AbstractAction {

	// Constructors

	/**
	 * Constructor OpenPageAction accepts the parent frame to which the 
	 * file chooser window will be associated when launched.
	 *
	 * @param		window			A SiteBuilder parent window to associate with the dialog.
	 */
	public OpenPageAction( SiteBuilderWindow window, String msgName ) {
		super( window, msgName );
	}
	
	/**
	 * Method actionPerformed asks for a page file and opens it in the
	 * active site.
	 */
	public void actionPerformed( ActionEvent e ) {
		final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
		// The runnable only runs once a site is open. The chooser is shown on the event thread and
		// waited for, with the result passed back through a one-element array.
		applicationFrame.ensureSiteOpened(new AbstractSiteRunnable() {
			public void run() {
				new SiteThread(getSite(), ApplicationFrame.THREAD_GROUP, "PageOpener") {
					public void run() {
						final File[] pathHolder = new File[1];
						Util.invokeAndWait(new Runnable() { 
							public void run() { pathHolder[0] = showOpenDialog(Util.getActiveWindow()); } });

						try {
							File path = pathHolder[0];
							// Null means the user cancelled, the active window was neither a Frame
							// nor a Dialog, or the dialog failed.
							if (path != null)
								openPage(getSite(), path);
						} catch (Exception ex) {
							Util.reportException(ex);
						}
					}
				}.start();
			}
		}, applicationFrame, Util.msg("open.site.message"), "context.open.site.warning" );
	}
	
	/**
	 * the same as other openPage() method, using the active site
	 *
	 * @param path the absolute path of html file
	 */
	public synchronized static void openPage(File path) throws IOException {
		// A null site makes the three-argument overload use the active site.
		openPage(null, path);
	}

	/**
	 * Open specified Page
	 *
	 * @param site the owning Site, or null for the active Site
	 * @param path the absolute path of html file
	 */
	public synchronized static void openPage(Site site, File path) throws IOException {
		StatusBar statusBar = ApplicationFrame.getInstance().getStatusBar();
		ProgressTracker progressTracker = statusBar.showProgressBar( Util.msg("opening.page", Util.getDisplayPath(path)) );
		// Exceptions pass through unchanged; the catches exist only so the progress bar is always
		// hidden.
		try {
			openPage(site, path, progressTracker);
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} finally {
			statusBar.hideProgressBar();
		}
	}
	
	/**
	 * Open specified Page
	 *
	 * @param site the owning Site, or null for the active Site
	 * @param path the absolute path of html file
	 * @param progressTracker tracker reporting the import progress
	 */
	public synchronized static void openPage(Site site, final File path, ProgressTracker progressTracker) throws IOException {
		// Synchronized static, so all page opens are serialized across the class, including those
		// from OpenPageAssetAction threads.
		final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
		if ( site == null ) {
			site = Site.getActiveSite();
		}
		
		// Without any site, the request is silently dropped.
		if ( site == null )
			return;

		// Check if already open
		final boolean[] alreadyOpen = new boolean[1];
		// Open pages are read on the event thread. A page already open for this path is activated
		// instead of being imported a second time.
		try {
			SwingUtilities.invokeAndWait(new Runnable() { 
				public void run() {
					Page[] openPages = applicationFrame.getOpenPages();
					for ( int i = 0; i < openPages.length; i++ ) {
						PageAsset asset = openPages[i].getPageAsset(); 
						if ( asset != null ) {
							if (path.equals(asset.getLocalPath())) {
								ApplicationFrame.getInstance().setActivePage(openPages[i]);
								alreadyOpen[0] = true;
							}
						}
					}
				}
			});
		} catch (Exception ex) { // catch exceptions from invokeAndWait()
			// If the check itself fails, the page is not opened.
			ex.printStackTrace(); return;
		}

		if ( alreadyOpen[0] ) {
			return;
		}
		if ( applicationFrame.checkPageLoad( path ) ) {

			// Importing into a closing site is refused.
			if (site.isClosing()) {
				System.err.println("Do not open page: site is closing");
				return;
			}
			 
			Page page = Importer.process( ImportContext.createLocalContext(), path, progressTracker, true, Util.getActiveWindow() );
			if ( page == null )
				return;

			//  work around
			//  Sometimes pages are opened from templates, that are outside the site
			//  in those cases the template is not a page asset
			String siteString = site.getLocalPath().toString();
			// Appending the separator keeps the prefix test inside the directory: site "/a/site"
			// would otherwise match "/a/site2/p.html".
			if (!siteString.endsWith(File.separator))
				siteString = siteString + File.separator;
			if ( path.getPath().startsWith(siteString) ) {
				// Example: site "/a/site/", path "/a/site/dir/p.html" → relPath "/dir/p.html",
				// with separators turned into "/".
				String relPath = path.getPath().substring(siteString.length());
				relPath = "/" + Util.changestr(File.separator, relPath, "/");
				Asset pageAsset = site.getAsset(relPath);
				// An asset is created when the site does not yet know the file. Only PageAssets
				// are attached to the page.
				if ( pageAsset == null )
					pageAsset = site.createPageAsset(relPath);

				// TODO: differentiate between page assets and template assets
				if (pageAsset instanceof PageAsset)
					page.setPageAsset( (PageAsset) pageAsset );

			}
				
			final Site fsite = site; // this type of inner class needs final type
			// The page is added on the event thread, and this thread waits for it.
			Util.invokeAndWait(new Runnable() {
				public void run() { applicationFrame.addPage(fsite, page, true); } });
		}
	}

	/**
	 * Method showOpenDialog is responsible for displaying a file 
	 * chooser dialog for the user to select HTML files.
	 * @return			A File object associated with the user selection.
	 */
	private static File showOpenDialog( Window parent ) {
		// Returns null on cancel, on an unsupported parent type, or after reporting any exception.
		try {
			// Present file chooser dialog
			File file = null;
			JFileChooser fileChooser = new SiteBuilderFileChooser( getDefaultPath() );

			// add default filter for file chooser
			fileChooser.addChoosableFileFilter( ExtensionFilter.getFilter("html") );
			PagePreview preview = new PagePreview(fileChooser, Util.msg("preview"), Util.msg("loading"));
			fileChooser.setAccessory( preview );
			int retVal = 0;
			if ( parent instanceof Frame )
				retVal = fileChooser.showOpenDialog((Frame) parent);
			else if ( parent instanceof Dialog )
				retVal = fileChooser.showOpenDialog((Dialog) parent);
			else
				return null;

			if (retVal == JFileChooser.APPROVE_OPTION) {
				file = fileChooser.getSelectedFile();
				// reset the default path
				if ( file != null ) {
					// The chosen file's directory becomes the starting directory next time.
					setDefaultPath( file.getParentFile() );
				}
			}
			return file;
		} catch (Exception ex) {
			Util.reportException(ex);
			return null;
		}
	}
	
	/**
	 * Method getDefaultPath 
	 * @return			File the default path
	 */
	private static File getDefaultPath() {
		File defpath = Preferences.getFile( Preferences.KEY_PAGE_PATH );
		
		// A stored path that is missing, deleted or outside the active site falls back to the site
		// root. An active site is required on every path through this method.
		String siteString = Site.getActiveSite().getLocalPath().toString();
		if (!siteString.endsWith(File.separator))
			siteString = siteString + File.separator;
		if (defpath == null || !defpath.exists() || 
			!(defpath.toString() + File.separator).startsWith( siteString ) )
		{	
			defpath = Site.getActiveSite().getLocalPath();
		}
		return defpath;
	}
	
	/**
	 * Method setDefaultPath sets the default path 
	 * @param			file File name
	 */
	private static void setDefaultPath( File file ) {
		Preferences.setFile( Preferences.KEY_PAGE_PATH, file );
	}
	
	/**
	 * Shows the open dialog for the given parent dialog.
	 *
	 * @see #showOpenDialog(Window)
	 */
	public static File showOpenDialog( Dialog parent ) {
		return showOpenDialog( (Window) parent );
	}
	
	/**
	 * Shows the open dialog for the given parent frame.
	 * 
	 * @see #showOpenDialog(Window)
	 */
	public static File showOpenDialog( Frame parent ) {
		return showOpenDialog( (Window) parent );
	}
	
	/**
	 * Method to get Retry JOptionPane given file
	 */
	 public static boolean reportOpenException(String disp, java.io.IOException ex)
	 {
		String msgStr = Util.msg("open.error.generic.retry", disp);
		int ans = JOptionPane.showOptionDialog(
			Util.getActiveWindow(),
			msgStr,
			Util.msg("warning"),
			JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.WARNING_MESSAGE,
			null,
			new String[]{Util.msg("retry"), Util.msg("cancel")},
			Util.msg("retry") );
		// Retry is option 0, which equals YES_OPTION. Cancel or closing the dialog returns false.
		return (ans == JOptionPane.YES_OPTION);
	}
}

package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OptionPaneButton;
import com.yahoo.sitebuilder.OptionPaneHelpButton;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.DifferentWebsiteDialog;
import com.yahoo.sitebuilder.dialogs.ImportDirectoryChooserDialog;
import com.yahoo.sitebuilder.dialogs.MultiProgressDialog;
import com.yahoo.sitebuilder.elements.StoreElement;
import com.yahoo.sitebuilder.elements.StoreViewCartElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.html.PageType;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.store.StoreManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Action for importing a site from the web server to the local file system.
 *
 */
public class ImportSiteAction extends AbstractAction {

//===============================================================================
// ImportSiteAction

	/** Number of download threads. */
	private static final int THREAD_COUNT = 4;

	/**
	 * Constructs a site import action.
	 * @param mainWindow set for site builder
	 * @param name action name
	 */
	public ImportSiteAction(SiteBuilderWindow mainWindow, String name) {
		super(mainWindow, name);
	}

//-------------------------------------------------------------------------------
// Directory Creation
	
	/**
	 * Helper function that creates a directory if it doesn't already exist.
	 * The Site.addAsset() function is used to add it to the site object if
	 * the directory wasn't already known.
	 *
	 * @param site the site to which directories should be added
	 * @param dir directory name
	 */
	public static void createDir(Site site, File dir) {
		// Recursion creates the missing ancestors first, outermost first, so each one is created
		// and added to the site before its child. It stops at the first directory that already
		// exists.
		if (dir.exists()) {
			return;
		}
		ImportSiteAction.createDir(site, dir.getParentFile());
		dir.mkdir();
		site.addAsset(dir);
	}

//-------------------------------------------------------------------------------
// ImportProgressDialog

	/** The main import progress dialog. */
	public static class ImportProgressDialog extends MultiProgressDialog {

		/** Queue of files that have successfully been downloaded and need to be processed further. */
		List<ServerFile> filesForPostProcessing = Collections.synchronizedList(new ArrayList<ServerFile>());

		/** Files still to be downloaded. */
		Stack<ServerFile> importQueue = new Stack<ServerFile>();

		/** Should the website search for Store components on import? */
		boolean findStoreTags;

		/** Has a Store component been found on the site? */
		boolean storeTagFound;

		/** Number of files imported so far. */
		int importedFileCount;

		/** Number of files downloaded so far. */
		int downloadedFileCount;

		/** Set by any thread if a 'yes to all' was received from the user in response to a file overwrite. */
		volatile boolean yesToAll = false;

		/** Set by any thread if the user cancels the import. Once this goes to true, it should not be set to false. */
		volatile boolean cancelled = false;

		/** Simple Constructor
		 *
		 * @param parent Frame of the parent dialog
		 * @param title title to appear in the title bar
		 * @param message message to appear above the progress bars
		 * @param progressBarCount number of progress bars to display
		 */
		public ImportProgressDialog(Frame parent, String title, String message, int progressBarCount) {
			super(parent, title, message, progressBarCount);
			setupCancelOnClosing();
		}

		/** Simple Constructor
		 *
		 * @param parent Dialog of the parent dialog
		 * @param title title to appear in the title bar
		 * @param message message to appear above the progress bars
		 * @param progressBarCount number of progress bars to display
		 */
		public ImportProgressDialog(Dialog parent, String title, String message, int progressBarCount) {
			super(parent, title, message, progressBarCount);
			setupCancelOnClosing();
		}

		private void setupCancelOnClosing() {

			// Closing the window goes through cancel() and does not dispose the dialog. The import
			// code disposes it after the running threads have seen the flag.
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					cancel();
				}
			});
		}

		/** Perform a cancellation operation when the cancel button is pushed. */
		public void cancel() {
			// This flag is never reset. Download threads and the post-processing loop check it
			// between steps, so a cancel takes effect after the current file.
			cancelled = true;
			this.setTitle(Util.msg("import.cancel.inprogress.title"));
			this.getMessage().setText(Util.msg("import.cancel.inprogress.message"));
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}


	}

	/** Thread for downloading files. */
	private class ImportThread extends Thread {
		
		/** Progress dialog maintained by this thread. */
		private ImportProgressDialog dialog;
		
		/** Index of this progress dialog. */
		private int index;
		
		/** Local sub-path within the user's site. */
		private String localPath;

		/** Server root location from which the user is importing. */
		private ServerFile remotePath;
		
		/** Currently active site. */
		private Site site;

		public ImportThread(
			ImportProgressDialog dialog, 
			int index, 
			String localPath,
			ServerFile remotePath)
		{
			this.dialog = dialog;
			this.index = index;
			// localPath must start with "/". A value ending in "/" has that slash dropped before
			// the remote path is appended. For example, "/" + "/a/b.html" gives "/a/b.html", and
			// "/docs/" + "/x.gif" gives "/docs/x.gif".
			if (!localPath.startsWith("/")) {
				throw new IllegalArgumentException("localPath does not begin with a slash: '" + localPath + "'");
			}
			this.localPath = localPath;
			this.remotePath = remotePath;
			this.site = Site.getActiveSite();
		}

		public void run() {
			// Each thread takes files until the shared queue is empty or the import is cancelled.
			// The pop is done under the queue's lock because all download threads share the queue.
			while (!dialog.cancelled) {
	
				ServerFile serverFile;
				synchronized (dialog.importQueue) {
					if (dialog.importQueue.isEmpty()) {
						return;
					}
					serverFile = (ServerFile)dialog.importQueue.pop();
				}

				String remoteRelativePath = serverFile.getRelativePathToAncestor(remotePath);
				String localRelativePath =
					(localPath.endsWith("/") ? localPath.substring(0, localPath.length() - 1) : localPath) +
					remoteRelativePath;

				dialog.getIndividualLabel(this.index).setText(localRelativePath);
				File localFile = new File(site.getLocalPath(),
					Util.changestr("/", localRelativePath, File.separator));

				try {
					boolean success = this.downloadFile(serverFile, localFile);
					if (success) {
						dialog.filesForPostProcessing.add(serverFile);
						// The counters are changed only on the event thread, together with the
						// progress bar that shows them.
						Util.runInEventThread(new Runnable() {
							public void run() {
								dialog.downloadedFileCount++;
								dialog.importedFileCount++;
								dialog.getCumulativeProgressBar().setValue(dialog.importedFileCount);
							}
						});
					}
				} catch (IOException e) {
					Util.reportException(e);
				}
			}
		}
		
		private boolean downloadFile(ServerFile file, File localFile) throws FileNotFoundException, IOException {

				// file already exists, confirm that the user wants to overwrite it
			if (localFile.exists()) {
				synchronized (dialog) {
					if (dialog.cancelled) {
						return false;
					}
					if (!dialog.yesToAll) {
						switch (showFileOverwriteDialog(localFile)) {
							case 0: // yes
								break;
							case 1: // yes to all
								dialog.yesToAll = true;
								break;
							// Only one overwrite prompt is shown at a time across the download
							// threads. Cancelled and yesToAll are read again inside the lock,
							// because another thread may have set them while this one waited. The
							// case numbers are indexes into the button array built in
							// showFileOverwriteDialog: 0 yes, 1 yes to all, 2 no, 3 cancel, and -1
							// when the window is closed.
							case 2: // no
								return false;
							default: // cancel, or X'd out
								dialog.cancel();
								return false;
						}
					}
				}
			}

			if (dialog.cancelled) {
				return false;
			}

			createDir(site, localFile.getParentFile());

			boolean retry;
			do {
				if (dialog.cancelled) {
					return false;
				}
				retry = false;

				// download the file from remote location to local file
				try {
					
					// Each attempt reopens the output stream, which truncates any partial file,
					// and resets the progress bar. Attempts 0, 1 and 2 fail quietly, so there are
					// three tries before the user sees the error dialog below.
					int retries = 0;
					download: while (true) { // loop until retries no longer needed in case
						                     // of IOException

						// set up progress bar for downloading of file
						JProgressBar progress = dialog.getIndividualProgressBar(this.index);
						progress.setValue(0);
						progress.setMaximum(file.getSize());

						OutputStream out = new FileOutputStream(localFile);
						try {
							InputStream in = file.getInputStream();
							int c;
							byte[] buffer = new byte[4096];
							while ((c = in.read(buffer)) > 0) {
								out.write(buffer, 0, c);
								progress.setValue(progress.getValue() + c);
							}
							progress.setValue(progress.getMaximum());

							in.close();
							out.close();
							break download;
						} catch (IOException e) {
							if (retries == 2) {
								throw e;
							} else {
								e.printStackTrace();
							}
							retries++;
						}
					}

				} catch (IOException e) {
					System.err.println("Import Error:");
					e.printStackTrace();

					try {
						int option;
						synchronized (dialog) {
							option = showImportErrorDialog(file);
						}

						switch (option) {
						case JOptionPane.YES_OPTION: // retry
							retry = true;
							// With retry set, continue jumps to the loop condition and the whole
							// download runs again. A skip or a cancel returns false, so the file
							// is not added to the site.
							continue;
						case JOptionPane.NO_OPTION: // skip
							return false;
						case JOptionPane.CANCEL_OPTION: // cancel, also if X'd out
							dialog.cancel();
							return false;
						default:
							continue;
						}

					} catch (FilestoreException f) {
						Util.reportException(f);
						if (showUnexpectedImportErrorDialog() == 1) {
							dialog.cancel();
						}
						return false;
					}

				} catch (Exception e) { // catch any other exception
					Util.reportException(e);
					if (showUnexpectedImportErrorDialog() == 1) {
						dialog.cancel();
					}
					return false;
				}
			} while (retry);

			// confirm the change to the sitebuilder
			site.addAsset(localFile);
			
			return true;
		}
		
		private int showFileOverwriteDialog(File localFile) {

			JButton noButton =
				new OptionPaneButton(Util.msg("no.mnemonic"));

			return JOptionPane.showOptionDialog(
				dialog,
				Util.msg("save.as.file.exists",
					Util.getDisplayPath(localFile)),
				Util.msg("warning"),
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				new Object[] {
					new OptionPaneButton(Util.msg("yes.mnemonic")),
					new OptionPaneButton(Util.msg("yes.to.all.mnemonic")), 
					noButton,
					new OptionPaneButton(Util.msg("cancel")),
				},
				noButton
			);

		}

		private int showImportErrorDialog(ServerFile file) throws FilestoreException {
			JButton retryButton = new OptionPaneButton(Util.msg("retry"));

			Object[] options = {
				retryButton,
				new OptionPaneButton(Util.msg("skip")),
				new OptionPaneButton(Util.msg("cancel")),
				new OptionPaneHelpButton("context.error.contacting.server"),
			};

			int option = JOptionPane.showOptionDialog(dialog,
				Util.msg("import.error.generic", file.getURL()),
				Util.msg("error"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.ERROR_MESSAGE, null, options, retryButton);
			// Closing the window is mapped to CANCEL_OPTION. That value, 2, is also the index of
			// the cancel button, so index 0 (retry) and index 1 (skip) line up with YES_OPTION and
			// NO_OPTION for the caller.
			if (option == -1) { // if user hits X button
				option = JOptionPane.CANCEL_OPTION;
			}

			return option;
		}

		private int showUnexpectedImportErrorDialog() {
			JButton cancelButton = new OptionPaneButton(Util.msg("cancel.mnemonic"));

			Object[] options = {
				new OptionPaneButton(Util.msg("continue.mnemonic")),
				cancelButton
			};

			int option = JOptionPane.showOptionDialog(dialog,
				Util.msg("import.error.unexpected"),
				Util.msg("error"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, cancelButton);
			// Index 0 is continue and index 1 is cancel, so closing the window counts as a cancel.
			if (option == -1) { // if user hits X button, treat as cancel
				option = 1;
			}
			
			return option;
		}

	}

//-------------------------------------------------------------------------------
// Import

	public void actionPerformed(ActionEvent e) {

		ApplicationFrame.getInstance().waitCursorUp();
		// The import runs off the event thread because it blocks on network and dialogs. The wait
		// cursor raised here is lowered when it returns.
		new Thread(ApplicationFrame.THREAD_GROUP, "ImportSite") {
			public void run() {
				importSite(null);
				ApplicationFrame.getInstance().waitCursorDown();
			}
		}.start();
	}

	private List<ServerFile> downloadAllFiles(
		ImportProgressDialog progressDialog,
		Collection<ServerFile> files,
		String localPath,
		ServerFile remotePath)
		throws FilestoreException
	{

		Site site = Site.getActiveSite();
		PublishContext remoteContext = PublishContext.createGeoCitiesContext(
			(localPath.length() > 0 ? localPath : "/"),
			remotePath.getLocalPath());
		Set<String> autoAssets = new HashSet<String>();

		// remove file entries from the list that we don't actually need to download
		Iterator<ServerFile> iter = files.iterator();
		// Entries are removed from the caller's collection itself, so it must support
		// Iterator.remove. The TreeSet from getFileListFromServer does.
		while (iter.hasNext()) {
			ServerFile file = iter.next();

			String remoteRelativePath = file.getRelativePathToAncestor(remotePath);
			String localRelativePath =
				(localPath.endsWith("/") ? localPath.substring(0, localPath.length() - 1) : localPath) +
				remoteRelativePath;

			Asset asset = site.getAsset(localRelativePath);
			// A file is skipped when the server date equals the server date stored for its local
			// asset. postDownloadFileProcessing stores that date after each import, so a repeated
			// import fetches only changed files.
			if (asset != null
				&& asset.getServerLastModifiedDate(remoteContext) != null
				&& file.getDate() == asset.getServerLastModifiedDate(remoteContext).getTime()
			) {
				iter.remove();
				continue;
			}
			if (asset != null && asset.isSystem()) {
				asset.updateLastPublishDate(remoteContext);
				iter.remove();
				continue;
			}
			// Auto-path files are not downloaded. Their paths are kept so that the matching local
			// assets get a new publish date once the threads finish.
			if (remoteRelativePath.startsWith(Site.AUTO_PATH)) {
				autoAssets.add(remoteRelativePath);
				iter.remove();
				continue;
			}
			if (remoteRelativePath.equals("/temporarypreviewfile.html")) {
				iter.remove();
				continue;
			}
			if (remoteRelativePath.startsWith("/logs/")) {
				iter.remove();
				continue;
			}
		}

		// Each file counts twice, once when it is downloaded and once when it is post-processed.
		// For example, 10 files give a maximum of 20.
		progressDialog.getCumulativeProgressBar().setMaximum(files.size() * 2); // *2 = 1 for download, 1 for save
		progressDialog.importQueue.addAll(files);

		// spawn download threads and wait for them to finish
		int threadCount = Math.min(THREAD_COUNT, files.size());
		ImportThread[] threads = new ImportThread[threadCount];
		for (int i = 0; i < threadCount; i++) {
			threads[i] = new ImportThread(progressDialog, i, localPath, remotePath);
			threads[i].start();
		}
		for (int i = 0; i < threadCount; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
			}
		}

		// update any auto assets
		Asset[] allAssets = site.getAssets();
		if (allAssets != null) {
			for (int x = 0; x < allAssets.length; x++) {
				Asset asset = allAssets[x];
				if (asset instanceof RelativePathAsset && !asset.isSystem()) {
					String relPath = ((RelativePathAsset)asset).getRelativePath();
					if (autoAssets.contains(relPath)) {
						asset.updateLastPublishDate(remoteContext);
					}
				}
			}
		}

		// if the download was cancelled, don't process any of the files
		if (progressDialog.cancelled) {
			progressDialog.filesForPostProcessing.clear();
		}
	
		return progressDialog.filesForPostProcessing;
	}

	private SortedSet<ServerFile> getFileListFromServer(
		ImportProgressDialog dialog,
		ServerFile remotePath
	) {
		ServerFile[] rawFiles;
		try {
			Set reqAttrib = new HashSet();
			reqAttrib.add("date");
			reqAttrib.add("size");
			rawFiles = remotePath.list(true, reqAttrib);
		} catch (FilestoreException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(
				Util.getActiveWindow(),
				Util.msg("server.error.message"),
				Util.msg("server.error.title"),
				JOptionPane.ERROR_MESSAGE);
			dialog.dispose();
			ApplicationFrame.getInstance().waitCursorDown();
			// Null tells importSite to stop. The dialog and the wait cursor are already taken down
			// here.
			return null;
		}

		// other files come first, then navigation bars, then HTML pages;
		// alphabetical order within each group
		SortedSet<ServerFile> files = new TreeSet<ServerFile>(new Comparator<ServerFile>() {
			// The TreeSet also uses this comparator for equality. Two paths that differ only in
			// letter case compare as 0, so only the first of them is kept.
			public int compare(ServerFile af, ServerFile bf) {
				String a = af.getPath().toLowerCase();
				String b = bf.getPath().toLowerCase();
				boolean aNavbar = a.endsWith(".nav");
				boolean bNavbar = b.endsWith(".nav");
				boolean aHtml = a.endsWith(".html") || a.endsWith(".htm");
				boolean bHtml = b.endsWith(".html") || b.endsWith(".htm");
				
				// The order is: other files, then .nav files, then .html/.htm files. The
				// comparison is on lower-cased paths. For example, "b.gif" < "a.nav" < "a.html".
				if (aNavbar && bHtml)
					return -1; // all NavBar files < than all HTML
				if (aHtml && bNavbar)
					return 1;

				if (aNavbar && bNavbar)
					return a.compareTo(b);
				if (aNavbar != bNavbar)	// one is navbar, other not
					return (aNavbar) ? 1 : -1;

				if (aHtml != bHtml)
					return (aHtml) ? 1 : -1;
				
				return a.compareTo(b);
			}

		});

		// loop over the raw file list extracting the actual files (excluding directories)
		for (int i = 0; i < rawFiles.length; i++) {
			try {
				if (rawFiles[i].getType() == 1) {
					files.add(rawFiles[i]);
				}
			} catch (IOException e) {
				Util.reportException(e);
			}
		}

		return files;
	}

	private void processHTMLFile(
		ServerFile file,
		File localFile,
		String localPath,
		ServerFile remotePath,
		ImportProgressDialog dialog)
		throws IOException, PublishException
	{
		Site site = Site.getActiveSite();
		final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
		PublishContext localContext = PublishContext.createLocalContext();

		// set up the asset for processing
		final LocalAsset asset = site.getLocalAsset(localFile);
		if (asset instanceof PageAsset) {
			PageAsset pageAsset = (PageAsset)asset;
			PageType type = pageAsset.getType();
			boolean open = pageAsset.isOpen();

			//
			// if page was open prior to importing, close it now, so that it
			// can be then opened with the processed version of the page
			//

			if (open) {
				// An open page is closed before processing so it can be added again with the
				// processed content. invokeAndWait makes sure it is gone before processing goes
				// on.
				final Page page = pageAsset.getPage(false, false, dialog);
				assert page.isDisplayable() : "pageAsset is open, but pageAsset.getPage() did not return displayable page";
				assert page.isOpen() : "pageAsset is open, but pageAsset.getPage() did not return open page";
				Util.invokeAndWait(new Runnable() {
					public void run() {
						applicationFrame.removePage(page);
					}
				});
			}

			//
			// if sitebuilder last edited the page, process it with the Importer,
			// save the resulting page, and open it again if it was open at the
			// beginning of this process
			//
			// note: the returned page may be null if an error occurs, so this must be checked
			//

			if (type.wasLastModifiedBySiteBuilder()) {
				FileReader reader = new FileReader(pageAsset.getLocalPath());
				try {
					final Page page = Importer.process(
						ImportContext.createGeoCitiesContext(
							(localPath.length() > 0 ? localPath : "/"),
							remotePath.getLocalPath()),
						pageAsset.getLocalPath().getName(),
						reader,
						file.getURL(),
						null,
						0,
						true,
						false,
						dialog);
					if (page == null) {
						dialog.dispose();
						ApplicationFrame.getInstance().waitCursorDown();
						return;
					}
					
					page.setPageAsset(pageAsset);
					
					// The search stops after the first page that has a store element.
					if (dialog.findStoreTags && !dialog.storeTagFound) {
						dialog.storeTagFound = findStoreTag(page);
					}
					
					if (open) {
						Util.invokeAndWait(new Runnable() {
							public void run() {
								applicationFrame.addPage(page, true);
							}
						});
					}

					boolean saveRetry;
					do {
						saveRetry = false;
						Writer htmlOut = null;
						try {
							if (!page.isDisplayable()) {
								Util.createDummyPeers(page); // if page wasn't fully loaded, force the page into the editor
							}
							try {
								// The page is rendered into memory before the file is opened. If
								// publishing throws, the downloaded file on disk is left
								// unchanged.
								StringWriter buffer = new StringWriter();
								PublishingEngine.publishPage(localContext, page, buffer);
								htmlOut = new FileWriter(localFile);
								htmlOut.write(buffer.toString());
							} catch (OverlapException e) {
								e.printStackTrace();
								// allow file save to proceed even though it may look bad
							}
							SavePageAction.createThumbnail(page);
							Util.removeDummyPeers(page); // restore original state once the page has been saved
						} catch (IOException e) {
							// reportSaveException decides whether the save is tried again.
							saveRetry = SavePageAction.reportSaveException(dialog, localFile.toString(), e);
						} finally {
							try {
								if (htmlOut != null) {
									htmlOut.close();
								}
							} catch (IOException e) {
							}
						}
					} while (saveRetry);
	
				} finally {
					reader.close();
				}
			}
		}
	}

	/**
	 * Downloads the files of a server directory into the local site and
	 * processes the imported pages.
	 *
	 * @param localPath directory where files should be downloaded to
	 * @param remotePath directory (at the server) from which the user is interested in obtaining data
	 * @param afterAction run after a successful import, may be null
	 */
	public void importSite(String localPath, ServerFile remotePath, Runnable afterAction) {
		try {

			//
			// create and show the progress indicator dialog
			//

			Window activeWindow = Util.getActiveWindow();
			// The dialog's parent is whichever window is active, either a Frame or a Dialog.
			final ImportProgressDialog progressDialog = (activeWindow instanceof Frame)
				? new ImportProgressDialog((Frame)activeWindow,
					Util.msg("import.progress.title"),
					Util.msg("import.progress.message", remotePath.getURL()),
					THREAD_COUNT)
				: new ImportProgressDialog((Dialog)activeWindow,
					Util.msg("import.progress.title"),
					Util.msg("import.progress.message", remotePath.getURL()),
					THREAD_COUNT);

			// Shown from a separate thread, so the import below goes on without waiting on
			// setVisible.
			new Thread() {
				public void run() {
					progressDialog.setVisible(true);
				}
			}.start();
			
			try {

				ApplicationFrame.getInstance().waitCursorUp();
				SortedSet<ServerFile> files = this.getFileListFromServer(progressDialog, remotePath);
				if (files == null) {
					return;
				}

				if (!progressDialog.cancelled) {

					// ensure that localPath does not have a trailing slash
					if (localPath.endsWith("/") && localPath.length() > 1) {
						localPath = localPath.substring(0, localPath.length() - 1);
					}

					// if store catalogs don't exist, it won't be necessary to search for store tags
					progressDialog.findStoreTags = !StoreManager.getInstance().isRawStoreCatalogExists();
					progressDialog.storeTagFound = false;
					List<ServerFile> filesForPostProcessing = downloadAllFiles(progressDialog, files, localPath, remotePath);
					postDownloadFileProcessing(progressDialog, filesForPostProcessing, localPath, remotePath);

					if (progressDialog.cancelled) {

						JOptionPane.showMessageDialog(
							Util.getActiveWindow(),
							Util.msg("import.cancel.message"),
							Util.msg("import.cancel.title"),
							JOptionPane.INFORMATION_MESSAGE);
						if (progressDialog.isVisible()) {
							progressDialog.dispose();
						}

					} else {

						if ((progressDialog.findStoreTags) && (progressDialog.storeTagFound)) {
							ImportStoreAction.importStoreCatalog(progressDialog);
						}

						String message = Util.msg(
							"import.confirmation.message",
							new Integer(progressDialog.downloadedFileCount));
						JOptionPane.showMessageDialog(
							progressDialog,
							message,
							Util.msg("import.confirmation.title"),
							JOptionPane.INFORMATION_MESSAGE);
						progressDialog.dispose();

						Preferences.set(Preferences.KEY_LAST_PUBLISH_LOCAL_PATH, localPath);
						// The remote path is stored without its first character.
						Preferences.set(Preferences.KEY_LAST_PUBLISH_REMOTE_PATH, remotePath.getLocalPath().substring(1));
						if (afterAction != null) {
							afterAction.run();
						}

					}

				} else {

					JOptionPane.showMessageDialog(
						Util.getActiveWindow(),
						Util.msg("import.cancel.message"),
						Util.msg("import.cancel.title"),
						JOptionPane.INFORMATION_MESSAGE);
					if (progressDialog.isVisible()) {
						progressDialog.dispose();
					}

				}

				ApplicationFrame.getInstance().waitCursorDown();

			} catch (Exception ex) {

				progressDialog.dispose();
				Util.reportException(ex);
				ApplicationFrame.getInstance().waitCursorDown();

			} catch (Error ex) {

				progressDialog.dispose();
				ApplicationFrame.getInstance().waitCursorDown();
				throw ex;
			}

		} catch (IOException ex) {
			Util.reportException(ex);
			ApplicationFrame.getInstance().waitCursorDown();
		}
	}

	private boolean showImportToolsWarningDialog() {
		JButton okButton = new OptionPaneButton(Util.msg("ok"));
		Object[] options = new Object[] {
			okButton,
			new OptionPaneButton(Util.msg("cancel")),
			new OptionPaneHelpButton("context.import.before")
		};
		int result = JOptionPane.showOptionDialog(
			Util.getActiveWindow(),
			Util.msg("import.site.before.warning.message"),
			Util.msg("import.site.before.warning.title"),
			JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.WARNING_MESSAGE,
			null,
			options,
			okButton);
		// Only the first button, OK at index 0, lets the import continue.
		return (result == JOptionPane.OK_OPTION);
	}

	private static enum Destination { current, create, open, cancel };

	private Destination showDestinationDialog() {

		JComponent message = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 12, 0);
		boolean siteOpen = (Site.getActiveSite() != null);
		message.add(new JLabel(Util.msg(siteOpen ? "import.site.destination.message.site.open" : "import.site.destination.message.site.closed")), c);
			
		c.insets = new Insets(0, 0, 0, 0);
		c.anchor = GridBagConstraints.WEST;

		ButtonGroup group = new ButtonGroup();


		JRadioButton createNew = new JRadioButton();
		LabelInfo.configureButton(createNew, Util.msg("site.create.new.long"));
		createNew.setSelected(true);
		group.add(createNew);
		message.add(createNew, c);
		
		JRadioButton openExisting = new JRadioButton();
		LabelInfo.configureButton(openExisting, Util.msg("site.open.existing.long"));
		group.add(openExisting);
		message.add(openExisting, c);

		JRadioButton useCurrent = new JRadioButton();
		// The current-site choice is added only when a site is open, so otherwise it can never be
		// selected. Create new is selected by default.
		if (siteOpen) {
			LabelInfo.configureButton(useCurrent, Util.msg("site.use.current.long"));
			group.add(useCurrent);
			message.add(useCurrent, c);
		}
		
		JButton okButton = new OptionPaneButton(Util.msg("ok"));
		Object[] options = new Object[] {
			okButton,
			new OptionPaneButton(Util.msg("cancel")),
			new OptionPaneHelpButton("context.import.warning")
		};
		int result = JOptionPane.showOptionDialog(
			Util.getActiveWindow(),
			message,
			Util.msg("import.choose.site.title"),
			JOptionPane.YES_NO_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE,
			null,
			options,
			okButton);
		// OK is button index 0, the same as OK_OPTION. Cancel, help and closing the window all
		// give Destination.cancel.
		if (result != JOptionPane.OK_OPTION) {
			return Destination.cancel;
		}

		if (useCurrent.isSelected()) {
			return Destination.current;
		}
		if (createNew.isSelected()) {
			return Destination.create;
		}
		if (openExisting.isSelected()) {
			return Destination.open;
		}
		assert(false);
		return Destination.cancel;
	}

	private void postDownloadFileProcessing(
		final ImportProgressDialog dialog,
		Collection<ServerFile> files,
		String localPath,
		ServerFile remotePath)
	{
		// The per-thread labels and bars are hidden once downloading has finished. From here on,
		// only the message and the cumulative bar change.
		for (int i = dialog.getIndividualProgressBarCount() - 1; i >= 0; i--) {
			dialog.getIndividualLabel(i).setVisible(false);
			dialog.getIndividualProgressBar(i).setVisible(false);
		}

		JProgressBar cumulativeProgressBar = dialog.getCumulativeProgressBar();

		final Site site = Site.getActiveSite();

		PublishContext remoteContext = PublishContext.createGeoCitiesContext(
			(localPath.length() > 0 ? localPath : "/"),
			remotePath.getLocalPath());

		Iterator<ServerFile> i = files.iterator();
		dialog: while (i.hasNext()) {

			if (dialog.cancelled) { // user cancelled the import
				break dialog;
			}

			final ServerFile file = (ServerFile)i.next();

			String remoteRelativePath = file.getRelativePathToAncestor(remotePath);
			String localRelativePath =
				(localPath.endsWith("/") ? localPath.substring(0, localPath.length() - 1) : localPath) +
				remoteRelativePath;

			final File localFile = new File(site.getLocalPath(),
				Util.changestr("/", localRelativePath, File.separator));

			dialog.getMessage().setText(Util.msg("import.processing.message", localFile.getName()));

			try {
				this.processHTMLFile(file, localFile, localPath, remotePath, dialog);

				Util.runInEventThread(new Runnable() {
					public void run() {
						dialog.importedFileCount++;
						dialog.getCumulativeProgressBar().setValue(dialog.importedFileCount);
					}
				});

				// These dates are what downloadAllFiles compares on the next import to skip
				// unchanged files.
				LocalAsset asset = site.getLocalAsset(localFile);
				assert(asset != null);
				if (asset != null) {
					asset.updateLastPublishDate(remoteContext);
					asset.updateServerLastModifiedDate(remoteContext, file.getDate());
				}

			} catch (PublishException e) {
				Util.reportException(e);
			} catch (FilestoreException e) {
				Util.reportException(e);
			} catch (IOException e) {
				Util.reportException(e);
			}

			cumulativeProgressBar.setValue(cumulativeProgressBar.getValue() + 1);

		}
	}

	public void importSite(final Runnable afterAction) {
		final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();

		PublishContext remoteContext = PublishContext.createGeoCitiesContext();
		// The import stops here if the application is offline or the sign-in check fails.
		if (!applicationFrame.checkOnline(applicationFrame) || !remoteContext.checkSignIn()) {
			return;
		}
		
		if (StoreManager.getInstance().isRawStoreCatalogExists()) {
			// The user is asked to confirm only when a raw store catalog exists and a non-empty
			// store user name differs from the current user name.
			if (!Preferences.get(Preferences.KEY_USERNAME).equals(Preferences.get(Preferences.KEY_STORE_USERNAME)) &&
			    !Preferences.get(Preferences.KEY_STORE_USERNAME).equals("")) {
				JEditorPane message = Util.createEditorPane(
					Util.msg(
						"store.change.user.import.site",
						Preferences.get(Preferences.KEY_STORE_USERNAME)),
					UIManager.getFont("Label.font"));
				if (!DifferentWebsiteDialog.show(ApplicationFrame.getInstance(),
				                                 message,
				                                 Preferences.get(Preferences.KEY_STORE_USERNAME))) {
					return;
				}
			}
		}
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				boolean continueWithImport = ImportSiteAction.this.showImportToolsWarningDialog();
				if (!continueWithImport) {
					return;
				}
				Runnable action = new Runnable() {
					public void run() {

						Util.invokeAndWait(new Runnable() {
							public void run() {
								applicationFrame.checkAllPagesSaved(applicationFrame, new Runnable() {
									public void run() {
										try {
											ServerFile root = new ServerFile("@geocities/sitebuilder:/");

											String relativeLocalPath = Preferences.get(Preferences.KEY_LAST_IMPORT_LOCAL_PATH);
											Asset local = Site.getActiveSite().getAsset(relativeLocalPath);
											// The last local import path is used only if it still
											// names a directory asset in the site. Otherwise the
											// site root is used.
											if (local == null || !(local instanceof LocalDirectoryAsset)) {
												relativeLocalPath = "/";
											}
									
											String relativeRemotePath = Preferences.get(Preferences.KEY_LAST_IMPORT_REMOTE_PATH);
											ServerFile dest = root;
											// If the last remote path cannot be built or no longer
											// exists, the chooser starts at the server root with
											// an empty relative path.
											try {
												dest = new ServerFile(root, relativeRemotePath);
											} catch (Exception ex) {
												relativeRemotePath = "";
											}
											if (!dest.exists()) {
												dest = root;
												relativeRemotePath = "";
											}
									
											ImportDirectoryChooserDialog chooser = new ImportDirectoryChooserDialog(
												applicationFrame, "Import Site", relativeLocalPath, root, relativeRemotePath);
											chooser.setVisible(true);
									
											if (chooser.getResult()) {
												// The chosen import runs on its own thread so the
												// event thread stays free. The last-import
												// preferences are saved after importSite returns,
												// whether or not it was cancelled.
												new Thread("ImportMain") {
													public void run() {
														importSite(chooser.getSelectedLocalPath(), chooser.getSelectedRemotePath(), afterAction);
														Preferences.set(Preferences.KEY_LAST_IMPORT_LOCAL_PATH,
																chooser.getSelectedLocalPath());
														Preferences.set(Preferences.KEY_LAST_IMPORT_REMOTE_PATH, 
																chooser.getSelectedRemotePath().getLocalPath().substring(1));
													}
												}.start();									
											}

										} catch (FilestoreException ex) {
											Util.reportException(ex);
										}
									}
								});
							}
						});
					}
				};
				// For create and open, the action is passed on to the new-site or open-site
				// action. For current, it runs here, and only if a site is actually open.
				Destination result = showDestinationDialog();
				if (result == Destination.create) {
					((NewSiteAction)Util.getAction(ApplicationFrame.getInstance(), "newSite")).newSiteSimple(action);
				}
				else if (result == Destination.open) {
					((OpenSiteAction)Util.getAction(ApplicationFrame.getInstance(), "openSite")).openSite(action);
				}
				else if (result == Destination.current) {
					Site site = Site.getActiveSite();
					assert(site != null) : "expected site to be open for Destination.current";
					if (site != null) {
						action.run();
					}
				}
				else {
					assert(result == Destination.cancel);
				}
			}
		});
	}
	
	/**
	 * Search for Store component on the imported site. The component can be
	 * nested inside child containers, so the search is recursive.
	 *
	 * @param container to search herein.
	 * @return true if found
	 */
	private boolean findStoreTag(Container container) {

		// The search is depth-first and returns at the first store or view-cart element, whatever
		// state that element is in.
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof StoreElement ||
			    components[i] instanceof StoreViewCartElement) {
				return true; // don't care what state it's in. If it's here, we need to import the catalog
			}
			if (components[i] instanceof Container) {
				if (findStoreTag((Container)components[i])) {
					return true;
				}
			}
		}
		return false;
	}
}

package com.yahoo.sitebuilder.actions;

import obnotor.ui.JSpellComponent;
import obnotor.ui.SpellDataNotReadyException;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Checks the pages already open first. Then it opens, checks and closes each remaining visible
 * page asset of the site, one at a time.
 */
public class SpellCheckSiteAction extends AbstractSiteAction 
{
	public SpellCheckSiteAction(SiteBuilderWindow window, String name) 
	{
		super(window, name);
	}

	public void actionPerformed(ActionEvent e) 
	{
		// Suppressed until hasNext finds no more pages, so the dialog does not report completion
		// after each page.
		JSpellComponent.displayDoneMessage = false;
		// check the open pages first, then open, check and close each 
		// remaining page of the site one at a time
		SpellCheckPageAction.checkSpelling(new Iterator<Page>(){
			// the page to returned by next
			Page page = null;
			// the page to closed by remove
			Page pageToClose = null;
			// which pages are open
			Page[] openPages = ApplicationFrame.getInstance().getOpenPages();
			// the site assets
			Asset[] assets = Site.getActiveSite().getAssets();
			// the current location in the list of open pages, and site page assets
			int i = 0, j = 0;
			// whether we are in the process of opening a page
			boolean openingPage = false;
			
			/**
			 * True if there is a next page left to check.
			 */
			public boolean hasNext() 
			{
				// if there are still open pages to check
				if (i < openPages.length)
					return true;
				// else if a page is still pending to be returned or closed
				else if (pageToClose != null || page != null)
					return true;
				// look for another page asset that is not open yet
				final int numAssets = assets.length;
				// j is not advanced past an unopened page here. The loader thread advances it once
				// that page has been added.
				while (j < numAssets)
				{
					// if this is not a page, or it's hidden, or it is currently open	
					if (!(assets[j] instanceof PageAsset) || assets[j].isHidden() || ((PageAsset)assets[j]).isOpen())
						// skip it
						j++;
					else
						// there is another page to check
						return true;
				}
				// else, there are no more
				
				// indicate to JSpellDialog that it can display the "Spelling check done"
				// message once it gets a chance, after the last page has been closed 
				JSpellComponent.displayDoneMessage = true;
				// False only when the open pages are used up, no page is pending and no unopened
				// visible page asset remains.
				return false;
			}
			
			/**
			 * Gets the next page to be checked.
			 */
			public synchronized Page next() 
			{
				// Open pages are returned first. For each other asset, the first call starts a
				// loader and throws. The call after the loader pops the dialog up again returns
				// the loaded page.
				if (!hasNext())
					throw new NoSuchElementException();
				else
				{
					// if we still have open pages to process
					if (i < openPages.length)
						// return the next one and advance
						return openPages[i++];
					// else if we are not in the middle of opening a page
					else if (!openingPage)
					{					
						// if there is an existing page 
						if (page != null)
						{
							// mark it to be closed later and return the new page
							pageToClose = page;
							page = null;
							// Only pages opened here are marked pageToClose, so remove() closes
							// them and never closes pages the user had open.
							return pageToClose;
						}
						// Set before the loader starts, so a call to next() during loading falls
						// through to the wait below.
						openingPage = true;
						// open the page
						spellDialogWaitCursorUp();
						Thread thread = new Thread(ApplicationFrame.THREAD_GROUP, "SpellCheckPageLoader") {
							public void run() 
							{
								try 
								{
									// load the next page
									page = ((PageAsset)assets[j]).getPage(true, true, ApplicationFrame.getInstance());
									// this has to happen on the EDT, open the new page
									SwingUtilities.invokeLater(new Runnable()
									{ 
										public void run()
										{
											// display the site page, if one was loaded
											if (page != null)
												ApplicationFrame.getInstance().addPage(page, true);
											// advance to the next page in the list
											openingPage = false;
											j++;
											// continue checking the page
											SpellCheckPageAction.spellDialog.popup(true);
											spellDialogWaitCursorDown();
										}
									});
								} 
								catch (IOException e) 
								{ e.printStackTrace(); Util.reportException(e); page = null; 
								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{
										j++; // advance to the next page in the list
										openingPage = false;
										spellDialogWaitCursorDown();
										SpellCheckPageAction.spellDialog.popup(true);
									}
								});
								} 
								finally { System.err.println("thread finished"); }
							}
						};
						thread.start();
						// tell the spell checker that the next page is not ready yet
						throw new SpellDataNotReadyException();
					}
					// else, another page is still being opened, so wait till it's there below
				}
				// give the page being opened a moment before returning it
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				return page;
			}

			/**
			 * Called to remove the last page to be returned by next()
			 */
			public void remove() 
			{
				// if we don't have any pages to remove
				if (pageToClose == null)
					// return and let next() do it's thing
					return;
				// Cleared immediately so a second remove() cannot close the same page twice.
				final Page finalPageToClose = pageToClose;
				// clear it so that it is not closed again
				pageToClose = null;
				
				// if the page has been modified since the last save
				if (finalPageToClose.isModifiedSinceLastSave())
				{
					// A modified page is saved on a background thread. It is removed on the EDT
					// only from the save's completion callback.
					Thread closePageThread = new Thread(ApplicationFrame.THREAD_GROUP, "SpellCheckPageClose") {
						public void run() 
						{
							// save the page and close it when done
							SavePageAction.savePage((SiteBuilderPageWindow)window, finalPageToClose, new Runnable()
									{
										public void run()
										{
											// close the page on the EDT
											Util.invokeAndWait(new Runnable() {
												public void run() 
												{
													ApplicationFrame.getInstance().removePage(finalPageToClose);
												}
											});
										}			
									}, null);
						}
					};
					closePageThread.start();
				}
				else
					// remove the page, this has to happen on the EDT
					SwingUtilities.invokeLater(new Runnable() 
							{
								public void run() {
									ApplicationFrame.getInstance().removePage(finalPageToClose);
								}
							});
			}
		});
	}

	/**
	 * An old glass pane use by spellDialogWaitCursorUp() and down()
	 */
	private Component oldGlassPane;
	
	private void spellDialogWaitCursorUp()
	{
		// set the wait cursor
		oldGlassPane = SpellCheckPageAction.spellDialog.getGlassPane();
		// A transparent glass pane with an empty mouse listener takes mouse events on the dialog
		// while a page loads, and shows the wait cursor.
		JPanel glassPane = new JPanel();
		glassPane.setOpaque(false);
		// swallow mouse events while waiting
		glassPane.addMouseListener(new MouseAdapter() {});
		SpellCheckPageAction.spellDialog.setGlassPane(glassPane);
		glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		glassPane.setVisible(true);
	}
	
	private void spellDialogWaitCursorDown()
	{		
		// Does nothing unless the Up method saved a pane, so an unmatched call is harmless.
		if (oldGlassPane != null)
		{
			SpellCheckPageAction.spellDialog.setGlassPane(oldGlassPane);
			oldGlassPane.setVisible(false);
			oldGlassPane = null;
		}
	}
}

/*
 * Switches the application to editing messages: it closes the open site, signs in as
 * MessageManager.MESSAGE_USERNAME, wipes and recreates a local messages directory under the home
 * directory, makes it the active site, and then imports the server root into it. Work alternates
 * between threads in the application's thread group and the Swing event thread. The close calls
 * and setActiveSite run on the event thread, while sign-in, file work and import run on the inner
 * worker thread.
 */
package com.yahoo.sitebuilder.messaging;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractAction;
import com.yahoo.sitebuilder.actions.CloseSiteAction;
import com.yahoo.sitebuilder.actions.ImportSiteAction;
import com.yahoo.sitebuilder.actions.SignInAction;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.SwingUtilities;

public class OpenMessageSiteAction extends AbstractAction
{
	public OpenMessageSiteAction( SiteBuilderWindow window, String key )
	{
		super( window, key );
	}

	/**
	 * Depth-first, so children are deleted before their directory, since File.delete fails on a
	 * non-empty directory. A null listFiles result is treated as having no children.
	 */
	private void recursiveDelete(File file)
	{
		if(file.isDirectory())
		{
			File[] files = file.listFiles();
			for(int i = 0; files != null && i < files.length; i++)
			{
				recursiveDelete(files[i]);
			}
		}
		// The result is ignored, so a file that cannot be deleted is left in place without notice.
		file.delete();
	}
	
	public void actionPerformed( ActionEvent e )
	{
		((CloseSiteAction)Util.getAction( window, "closeSite" )).closeSite(true, new Runnable()
			{
				public void run()
				{
					new Thread(ApplicationFrame.THREAD_GROUP, "OpenMessageSiteActionOuter")
						{
							public void run()
							{
								final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
								// Hops back to the event thread for the second closeSite call.
								SwingUtilities.invokeLater(new Runnable()
									{
										public void run()
										{
											((CloseSiteAction)applicationFrame.getAction("closeSite")).closeSite(true, new Runnable()
												{
													public void run()
													{
														new Thread(ApplicationFrame.THREAD_GROUP, "OpenMessageSiteActionInner")
															{
																public void run()
																{
																	((SignInAction)applicationFrame.getAction("signIn")).doSignIn(false, MessageManager.MESSAGE_USERNAME);
																	try
																	{
																		final File root = new File(Util.getHomeDirectory(), "messages");
																		// Clearing the old copy means the import below
																		// starts from an empty directory.
																		recursiveDelete(root);
																		root.mkdirs();
																		final Site site = Site.openSite(root, applicationFrame);
																		// Waits, so the import below starts only after the
																		// new site is active.
																		SwingUtilities.invokeAndWait(new Runnable()
																			{
																				public void run()
																				{
																					Site.setActiveSite(site);
																				}
																			});
																	}
																	catch(Exception ex)
																	{
																		ex.printStackTrace();
																		Util.reportException(ex);
																		// On failure nothing is imported.
																		return;
																	}
																	try
																	{
																		((ImportSiteAction)applicationFrame.getAction("importSite")).importSite("/", new ServerFile("@geocities:/"), null);
																	}
																	catch(FilestoreException ex)
																	{
																		// A failed import is reported, and the opened, empty
																		// site is left active.
																		Util.reportException(ex);
																	}
																}
															}.start();
													}
												});
										}
									});
							}
						}.start();
				}
			});
	}
}

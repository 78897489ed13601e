/*
 * PUBLISHES THE ACTIVE SITE TO THE HOSTING SERVER. PUBLISHSITE CHECKS THAT PAGES ARE SAVED AND THE
 * USER IS SIGNED IN, ASKS FOR THE LOCAL AND REMOTE DIRECTORIES, AND BUILDS THE FILE LIST WITH
 * GETPUBLISHASSETS, WHICH ADDS EVERY DEPENDENCY AND DROPS FILES NOT CHANGED SINCE THEIR LAST
 * PUBLISH. CHECKFORBROKENLINKS MAY STRIP BAD LINKS AND SAVE THE FIXED PAGES FIRST. UP TO FOUR
 * PUBLISHTHREADS THEN POP FILES FROM A STACK OWNED BY THE PUBLISHDIALOG, EACH DRAWING ITS OWN
 * PROGRESS ROW, WHILE A CLOSER THREAD JOINS THEM AND HIDES THE MODAL DIALOG. WHEN EVERY WORKER
 * REPORTS SUCCESS, COMPLETEPUBLISH MARKS THE SITE UNMODIFIED, SHOWS THE RESULT AND STORES THE
 * SETTINGS USED AS DEFAULTS FOR THE NEXT PUBLISH.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.AsynchronousAction;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.LinkLabel;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.OptionPaneButton;
import com.yahoo.sitebuilder.OptionPaneHelpButton;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.navbar.SaveNavbarAction;
import com.yahoo.sitebuilder.dialogs.DifferentWebsiteDialog;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.dialogs.PublishDirectoryChooserDialog;
import com.yahoo.sitebuilder.elements.Linkable;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.html.PageType;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.messaging.Message;
import com.yahoo.sitebuilder.messaging.MessageAsset;
import com.yahoo.sitebuilder.messaging.MessageManager;
import com.yahoo.sitebuilder.messaging.MessagePage;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.store.StoreManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

/**
 * SITE ACTION WHOSE ACTIONPERFORMED RUNS A FULL PUBLISH WITH NO FOLLOW-UP TASK.
 */
public class PublishAction extends AbstractSiteAction
{
	/**
	 * ALSO SETS THE NUMBER OF PROGRESS ROWS. BOTH ARE MIN(THREAD_COUNT, FILE COUNT), SO WITH 2
	 * FILES ONLY 2 THREADS AND 2 ROWS EXIST, AND THREAD I ALWAYS DRAWS IN ROW I.
	 */
	private static final int THREAD_COUNT = 4; // THE NUMBER OF FILES TO PUBLISH AT ONE TIME

	/**
	 * AN ATTEMPT THAT RETURNS ANY OTHER THROWABLE IS REPEATED UNTIL THIS COUNT IS USED UP. THE
	 * LAST RESULT IS THEN TURNED INTO AN EXCEPTION FOR THE USER DIALOGS.
	 */
	private static final int MAX_AUTO_RETRY = 5; // MAXIMUM RETRY OPPORTUNITIES PER FILE

	public PublishAction(SiteBuilderWindow parent, String key)
	{
		super(parent,key);
	}

	/**
	 * WORKER THAT DRAINS THE DIALOG'S SHARED QUEUE ONE FILE AT A TIME. INDEX PICKS ITS ROW IN THE
	 * DIALOG'S LABEL AND BAR ARRAYS. SUCCESS IS SET ONLY WHEN THE QUEUE IS FOUND EMPTY. DIE IS SET
	 * BY PUBLISHSITE ONCE THE DIALOG HAS CLOSED.
	 */
	private class PublishThread extends Thread
	{
		private int index;
		private Site site;
		private PublishContext context;
		private boolean publishAllFiles;
		private PublishDialog dialog;
		/**
		 * BOTH FLAGS ARE WRITTEN ON ONE THREAD AND READ ON ANOTHER, SO VOLATILE MAKES EACH WRITE
		 * VISIBLE AT THE NEXT CHECK.
		 */
		private volatile boolean success;
		private volatile boolean die;
		/**
		 * REPLACED ON EVERY ATTEMPT, INCLUDING AUTOMATIC RETRIES OF THE SAME FILE.
		 */
		private AsynchronousAction currentFile;

		public PublishThread(int index, Site site,PublishContext context,boolean publishAllFiles,PublishDialog dialog)
			{
				super("Publish");
				this.index = index;
				this.site = site;
				this.context = context;
				this.publishAllFiles = publishAllFiles;
				this.dialog = dialog;
			}

		/**
		 * THE EMPTY CHECK AND THE POP RUN UNDER THE QUEUE'S OWN MONITOR SO THEY ACT AS ONE STEP
		 * FOR ALL WORKERS. OTHERWISE TWO WORKERS COULD BOTH SEE ONE REMAINING FILE, AND THE SECOND
		 * POP WOULD THROW EMPTYSTACKEXCEPTION.
		 */
		private Asset getPublishAsset()
			{
				synchronized(dialog.publishQueue)
					{
						if (dialog.publishQueue.isEmpty())
							return null;

						return dialog.publishQueue.pop();
					}
			}

		public void run()
			{
				try
					{
						// KEEP LOOPING UNTIL NO MORE ASSETS TO PUBLISH OR AN EXCEPTION OCCURS
						while (true)
							{
								// FETCH THE NEXT ASSET TO PUBLISH
								final Asset asset = getPublishAsset();
								// THIS CHECK COMES AFTER THE POP, SO A FILE TAKEN WHILE DIE IS SET
								// IS NOT PUBLISHED, AND THE THREAD ENDS WITHOUT SETTING SUCCESS.
								if (die)
									return;

								// NULL MEANS THE QUEUE IS EMPTY. THIS IS THE ONLY PATH THAT SETS
								// SUCCESS, SO A WORKER THAT ENDS THROUGH CANCEL, DIE OR AN ERROR
								// LEAVES IT FALSE.
								if (asset == null)
									{
										success = true;
										return;
									}

								assert asset.isPublishable();

								// A SEPARATE PROGRESS TRACKER FOR EACH FILE PUBLISH
								final ProgressTracker progress = new ProgressTracker();

								if (die)
									return;

								// THE LABEL IS UPDATED ON THE EVENT THREAD AND SHOWS ONLY THE LAST
								// PATH SEGMENT. "/PHOTOS/CAT.JPG" SHOWS AS "CAT.JPG". A DESCRIPTOR
								// WITH NO SLASH GIVES LASTINDEXOF -1, SO THE WHOLE STRING IS
								// SHOWN.
								SwingUtilities.invokeLater(new Runnable()
									{
										public void run()
											{
												String text = context.getDescriptor(asset);
												text = text.substring(text.lastIndexOf("/")+1);

												dialog.messages[index].setText(text);
											}
									});

								// TRY TO PUBLISH UNTIL WE'RE SUCCESSFUL OR THE USER GIVES UP
								boolean retry;
								// REPEATS THE SAME FILE ONLY WHEN THE USER PICKS RETRY IN THE
								// FILESTORE ERROR DIALOG. SKIP, OK, OR A CLOSED DIALOG LEAVES
								// RETRY FALSE AND THE WORKER MOVES ON TO THE NEXT FILE.
								do
									{
										retry = false;

										try
											{
												// COPIES THE TRACKER'S VALUE AND MAXIMUM INTO THIS
												// WORKER'S OWN ROW BAR ON EACH CHANGE.
												progress.addChangeListener(new ChangeListener()
													{
														public void stateChanged(ChangeEvent e)
															{
																int value = progress.getCurrentValue();
																int maximum = progress.getMaximum();

																dialog.fileProgressBars[index].setValue(value);
																dialog.fileProgressBars[index].setMaximum(maximum);
															}
													});

												dialog.fileProgressBars[index].setValue(0);

												// STARTS AS A THROWABLE SO THAT IF NO ATTEMPT STORES
												// A RESULT, THE CHECKS BELOW STILL TREAT THE FILE AS
												// FAILED.
												Object result = new RuntimeException("no publish result");

												// A NON-THROWABLE RESULT ENDS THE LOOP AS A SUCCESS.
												// RESULT CODE 99 ENDS THE WHOLE WORKER. CODES 39 AND
												// 35 LEAVE AT ONCE FOR THE USER DIALOG. ANY OTHER
												// THROWABLE IS PRINTED AND TRIED AGAIN.
												for (int autoRetries=0; autoRetries<MAX_AUTO_RETRY; autoRetries++)
													{
														// PUBLISH ACTIONS ARE CREATED UNDER A LOCK SHARED BY ALL PUBLISH THREADS
														synchronized(PublishAction.class)
															{
																currentFile = asset.getPublishAction(context,dialog,progress);
															}
														
														// STARTS THE PER-FILE ACTION, AND WAITFOR BLOCKS
														// THIS WORKER UNTIL IT ENDS. GETRESULT THEN HOLDS
														// EITHER A NORMAL VALUE OR THE THROWABLE THAT
														// STOPPED IT.
														currentFile.start();

														try
															{
																currentFile.waitFor();

																result = currentFile.getResult();
																if (!(result instanceof Throwable))
																	break;

																// REPORTS THE ERROR AND DISPOSES THE DIALOG, WHICH
																// LETS PUBLISHSITE'S BLOCKING SETVISIBLE RETURN. THE
																// WORKER RETURNS WITHOUT SUCCESS, SO COMPLETEPUBLISH
																// IS SKIPPED.
																if ((result instanceof FilestoreException) &&
																	((FilestoreException)result).getResultCode()==99)
																	{
																		Util.reportException((FilestoreException)result);
																		dialog.dispose();
																		return;
																	}

																// THESE TWO CODES ARE NOT RETRIED AUTOMATICALLY. THE
																// FILESTOREEXCEPTION CATCH BELOW SHOWS EACH ONE WITH
																// ITS OWN MESSAGE.
																if ((result instanceof FilestoreException) &&
																	(((FilestoreException)result).getResultCode()==39 ||
																	 ((FilestoreException)result).getResultCode()==35))
																	break;

																((Throwable)result).printStackTrace();
															}
														catch (InterruptedException e) {}
													}

												// TURNS THE FINAL RESULT INTO AN EXCEPTION.
												// PUBLISHEXCEPTION AND FILESTOREEXCEPTION REACH
												// THEIR MATCHING CATCH, AND IOEXCEPTION IS WRAPPED
												// AS A PUBLISHEXCEPTION. ANY OTHER THROWABLE IS
												// WRAPPED IN A RUNTIMEEXCEPTION THAT ESCAPES BOTH
												// CATCHES TO THE OUTER HANDLER, WHICH ENDS THE
												// WORKER.
												if (result instanceof PublishException)
													throw (PublishException)result;

												if (result instanceof FilestoreException)
													throw (FilestoreException)result;

												if (result instanceof IOException)
													throw new PublishException((IOException)result);

												if (result instanceof Throwable)
													throw new RuntimeException((Throwable)result);
											}
										catch (FilestoreException e)
											{
												// BY DEFAULT THE ERROR IS SHOWN AS A TEMPORARY
												// PROBLEM WITH A HELP BUTTON. CODES 39 AND 35 SWITCH
												// TO ERROR MESSAGES WITHOUT HELP.
												e.printStackTrace();

												String message = "publish.error.temporary.message";
												String title = "alert";
												int messageType = JOptionPane.PLAIN_MESSAGE;
												HyperlinkListener listener = null;
												boolean showHelp = true;

												// FOR CODE 35 THE MESSAGE ALSO GETS A HYPERLINK
												// LISTENER.
												if (e.getResultCode() == 39)
													{
														message = "publish.error.filename.message";
														title = "error";
														messageType = JOptionPane.ERROR_MESSAGE;
														showHelp = false;
													}
												else if (e.getResultCode() == 35)
													{
														message = "publish.error.disk.full.message";
														title = "error";
														messageType = JOptionPane.ERROR_MESSAGE;
														showHelp = false;
														listener = new HyperlinkListener()
															{
																public void hyperlinkUpdate(HyperlinkEvent e)
																	{
																		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
																			{
																				// RUNS THE APPLICATION ACTION REGISTERED UNDER
																				// "WHCONTROLPANEL", PASSING A NULL EVENT.
																				ApplicationFrame.getInstance().getAction("whControlPanel").actionPerformed(null);
																			}
																	}
															};
													}

												// BUTTON ORDER SETS THE RETURNED INDEX: 0 IS RETRY,
												// 1 IS SKIP, 2 IS CANCEL, AND HELP, WHEN SHOWN, IS
												// LAST. RETRY IS THE DEFAULT.
												OptionPaneButton retryButton = new OptionPaneButton(Util.msg("retry.mnemonic"));
												List<Object> buttons = new ArrayList<Object>();

												buttons.add(retryButton);
												buttons.add(new OptionPaneButton(Util.msg("skip.mnemonic")));
												buttons.add(new OptionPaneButton(Util.msg("cancel.mnemonic")));
												if (showHelp) {
													buttons.add(new OptionPaneHelpButton("trouble.publish"));
												}

												int result = JOptionPane.showOptionDialog(
													dialog,
													Util.createEditorPane(Util.msg(message,asset.getDisplayPath()),null,listener),
													Util.msg(title),
													JOptionPane.OK_CANCEL_OPTION,
													messageType,
													null,
													buttons.toArray(),
													retryButton);

												// 0 PUBLISHES THE SAME FILE AGAIN WITH A FRESH SET
												// OF AUTOMATIC RETRIES. 2 ENDS THE PUBLISH. ANY
												// OTHER VALUE, SUCH AS SKIP OR -1 FROM CLOSING THE
												// DIALOG, FALLS THROUGH, SO THE FILE COUNTS AS
												// HANDLED AND THE NEXT ONE IS POPPED.
												if (result==0)
													retry = true;
												else if (result==2)
													{
														// DISPOSING UNBLOCKS PUBLISHSITE. THE OTHER WORKERS
														// THEN STOP WHEN THEY NEXT SEE THEIR DIE FLAG.
														dialog.dispose();
														JOptionPane.showMessageDialog(
															ApplicationFrame.getInstance(),
															Util.msg("publish.cancelled.message"),
															Util.msg("publish.cancelled.title"),
															JOptionPane.WARNING_MESSAGE);
														return;
													}
											}
										catch (PublishException e)
											{
												// HERE ONLY OK (INDEX 0) GOES ON, WHICH SKIPS THE
												// FILE. CANCEL, HELP'S INDEX OR A CLOSED DIALOG ALL
												// END THE PUBLISH.
												e.printStackTrace();

												String message = "publish.error.generic.message";
												List<Object> buttons = new ArrayList<Object>();
												OptionPaneButton okButton = new OptionPaneButton(Util.msg("ok.mnemonic"));

												buttons.add(okButton);
												buttons.add(new OptionPaneButton(Util.msg("cancel.mnemonic")));
												buttons.add(new OptionPaneHelpButton("trouble.publish"));

												if (JOptionPane.showOptionDialog(
													dialog,
													Util.msg(message,asset.getDisplayPath()),
													Util.msg("error"),
													JOptionPane.OK_CANCEL_OPTION,
													JOptionPane.ERROR_MESSAGE,
													null,
													buttons.toArray(),
													okButton) != 0)
													{
														dialog.dispose();
														JOptionPane.showMessageDialog(
															ApplicationFrame.getInstance(),
															Util.msg("publish.cancelled.message"),
															Util.msg("publish.cancelled.title"),
															JOptionPane.WARNING_MESSAGE);
														return;
													}
											}
									}
								while (retry);

								// POSTED TO THE EVENT THREAD. THIS IS ALSO REACHED AFTER A SKIP,
								// SO THE BAR COUNTS HANDLED FILES AGAINST A MAXIMUM OF THE FILE
								// COUNT, NOT ONLY SUCCESSFUL ONES.
								SwingUtilities.invokeLater(new Runnable()
									{
										public void run()
											{
												int value = dialog.cumulativeProgressBar.getValue();
												dialog.cumulativeProgressBar.setValue(value+1);
											}
									});
							}
					}
				catch (Throwable e)
					{
						// ANY OTHER FAILURE CLOSES THE DIALOG AND REPORTS IT. SUCCESS STAYS FALSE
						// FOR THIS WORKER.
						dialog.dispose();
						Util.reportException(e);
						return;
					}
			}
	}

	/**
	 * RUNS ONCE ALL FILES ARE HANDLED, OR DIRECTLY WITH A NULL DIALOG WHEN NOTHING NEEDED
	 * PUBLISHING. THE LAST-PUBLISH SETTINGS IT STORES AT THE END BECOME THE CHOOSER DEFAULTS IN
	 * PUBLISHSITE.
	 */
	private void completePublish(Site site,PublishDialog dialog,PublishContext context,boolean publishAllFiles) throws IOException
		{
			context.getRemoteRootPath();

			// GET CURRENT MESSAGE LIST
			List<Message> messages = new ArrayList<Message>();

			Asset[] assets = site.getAssets();
			for (int i=0; i<assets.length; i++)
				{
					if (!assets[i].isHidden() && (assets[i] instanceof MessageAsset))
						{
							// FOR EACH VISIBLE MESSAGE PAGE, DUMMY PEERS ARE CREATED BEFORE
							// WAITFOR AND REMOVED ONLY AFTER CREATEMESSAGE HAS READ THE PAGE.
							// EXPIRED MESSAGES ARE LEFT OUT.
							MessagePage messagePage =
								(MessagePage)((PageAsset)assets[i]).getPage(false,false,null);

							Util.createDummyPeers(messagePage);
							messagePage.waitFor();
							Message message = messagePage.createMessage();
							Util.removeDummyPeers(messagePage);

							if (!message.isExpired())
								messages.add(message);
						}
				}

			// WRITE THE MESSAGE LIST TO THE SERVER
			if (Preferences.get(Preferences.KEY_USERNAME).equals("sitebuilder_messages"))
				{
					// RUNS ONLY WHEN THE STORED USERNAME EQUALS THE FIXED ACCOUNT NAME ABOVE. THE
					// LIST IS WRITTEN WITH JAVA SERIALIZATION, AND CLOSING THE STREAM FLUSHES IT
					// BEFORE TOBYTEARRAY READS THE BUFFER.
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					ObjectOutputStream out = new ObjectOutputStream(buffer);
					out.writeObject(messages);
					out.close();

					// THE DIALOG IS NULL ON THE NOTHING-TO-PUBLISH PATH. OTHERWISE THE FIRST ROW'S
					// LABEL IS REUSED AS A STATUS LINE.
					if (dialog != null)
						dialog.messages[0].setText("Updating messages...");

					new ServerFile("@geocities:/sitebuilder/server_messages.bin").write(buffer.toByteArray());
					
					try
						{
							// A FIXED 10 SECOND PAUSE BETWEEN WRITING THE FILE AND RELOADING
							// MESSAGES. IT RUNS ON THE PUBLISH BACKGROUND THREAD, NOT THE EVENT
							// THREAD.
							Thread.sleep(10000);
						}
					catch (InterruptedException e) {}

					MessageManager.loadMessagesFromServer();
				}

			// THE SITE IS NOW IN SYNC WITH THE SERVER
			site.setModified(false);

			JPanel message = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			c.gridwidth = GridBagConstraints.REMAINDER;
			c.anchor = GridBagConstraints.WEST;
			
			message.add(new JLabel(Util.msg("publish.success.message")),c);

			c.insets = new Insets(0,0,6,0);

			// THE LINK SHOWS THE REMOTE ROOT URL. A CLICK SHOWS A RELOAD REMINDER ONLY WHILE THAT
			// PREFERENCE IS ON.
			LinkLabel link = new LinkLabel(context.getRemoteRootPath().getURL());
			link.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
						{
							if (Preferences.getBoolean(Preferences.KEY_SHOW_RELOAD_WARNING))
								{
									JCheckBox checkbox = new JCheckBox();
									LabelInfo.configureButton(checkbox,Util.msg("do.not.show.dialog.again"));
									checkbox.setBorder(BorderFactory.createEmptyBorder(12,0,0,0));

									Object[] message =
										new Object[]{
											Util.msg("publish.refresh.message"),
											checkbox
									};

									JOptionPane.showMessageDialog(
										Util.getActiveWindow(),
										message,
										Util.msg("publish.refresh.title"),
										JOptionPane.INFORMATION_MESSAGE);

									// STORED AS THE OPPOSITE OF THE CHECKBOX, SO TICKING "DO NOT
									// SHOW AGAIN" TURNS THE REMINDER OFF.
									Preferences.setBoolean(Preferences.KEY_SHOW_RELOAD_WARNING,!checkbox.isSelected());
								}
						}
				});
			message.add(link,c);

			// THE PARENT IS NULL WHEN NO FILES NEEDED PUBLISHING, SO JOPTIONPANE FALLS BACK TO ITS
			// DEFAULT FRAME.
			JOptionPane.showMessageDialog(
				dialog,
				message,
				Util.msg("publish.success.title"),
				JOptionPane.INFORMATION_MESSAGE);

			if (dialog!=null)
				dialog.dispose();

			// REMEMBER THE SETTINGS OF THIS PUBLISH
			Preferences.setLong(Preferences.KEY_LAST_PUBLISH_TIME,System.currentTimeMillis());
			// PUBLISHSITE REUSES THIS PATH ONLY WHILE IT STILL NAMES A DIRECTORY ASSET IN THE
			// ACTIVE SITE.
			Preferences.set(Preferences.KEY_LAST_PUBLISH_LOCAL_PATH,context.getLocalRootPath());
			// DROPS THE FIRST CHARACTER, SO "/PHOTOS" IS STORED AS "PHOTOS" AND LATER RESOLVED
			// AGAINST THE CHOOSER ROOT.
			Preferences.set(Preferences.KEY_LAST_PUBLISH_REMOTE_PATH,context.getRemoteRootPath().getLocalPath().substring(1));
			Preferences.setBoolean(Preferences.KEY_LAST_PUBLISH_ALL_FILES,publishAllFiles);
		}

	/**
	 * RETURNS THE FILES TO UPLOAD, SORTED BY DESCRIPTOR, OR NULL IF THE USER CANCELS A
	 * MISSING-FILE PROMPT. IT SEEDS A SET FROM THE ASSETS UNDER THE LOCAL ROOT, ADDS DEPENDENCIES
	 * UNTIL NO NEW ONES APPEAR, THEN FILTERS OUT FILES THAT DO NOT NEED PUBLISHING.
	 */
	private Asset[] getPublishAssets(Site site,PublishContext context,boolean publishAllFiles,Component errorParent) throws IOException
		{
			Asset[] allAssets = site.getAssets();
			
			Set<Asset> allAssetsSet = new HashSet<Asset>();
			allAssetsSet.addAll(Arrays.asList(allAssets));
			
			Set<Asset> resultSet = new HashSet<Asset>();

			// GET THE ROOT PATH OF THE LOCAL DIRECTORY TREE WE'RE PUBLISHING
			String localRoot = context.getLocalRootPath();
			// THE TRAILING SLASH MAKES THE PREFIX TEST MATCH WHOLE DIRECTORY NAMES. ROOT "/DOCS"
			// BECOMES "/DOCS/", SO "/DOCS2/A.HTML" IS NOT TAKEN AS INSIDE IT.
			if (!localRoot.endsWith("/"))
				localRoot += "/";

			// COLLECT THE PUBLISHABLE ASSETS UNDER THE LOCAL ROOT
			Set<Asset> missingLocalAssets = new HashSet<Asset>();
			for (int i=0; i<allAssets.length; i++)
				{
					Asset asset = allAssets[i];
					if (!asset.isPublishable())
						continue;

					// ASSETS WITHOUT A RELATIVE PATH ALWAYS PASS THIS SEED FILTER.
					if (asset instanceof RelativePathAsset)
						{
							// SKIP ASSETS OUTSIDE THE LOCAL ROOT
							String relativePath = ((RelativePathAsset)asset).getRelativePath();
							if (!relativePath.startsWith(localRoot))
								continue;
						}

					// A VISIBLE LOCAL ASSET WHOSE FILE IS GONE TRIGGERS A PROMPT. OK RECORDS IT AS
					// MISSING, SO IT IS LEFT OUT OF THE SEED AND LATER REMOVED FROM EVERY
					// DEPENDENCY LIST. ANY OTHER CHOICE ABORTS THE PUBLISH.
					if (asset instanceof LocalAsset && !asset.isHidden() && !((LocalAsset)asset).getLocalPath().exists())
						{
							// THE ASSET'S FILE DOESN'T EXIST: ASK WHETHER TO GO ON WITHOUT IT
							File file = ((LocalAsset)asset).getLocalPath();

							Object[] buttons = null;

							JButton okButton = new OptionPaneButton(Util.msg("ok"));

							String message = "";
							// ONLY THE SITE'S TOP-LEVEL INDEX FILE GETS THE EXTRA HELP BUTTON.
							if (site.isTopLevelIndexFile(file))
								{
									buttons =
										new Object[]{
											okButton,
											new OptionPaneButton(Util.msg("cancel")),
											new OptionPaneHelpButton("publish.index")
										};

									message = Util.msg("publish.indexfile.not.found",file.getPath());
								}
							else
								{
									buttons =
										new Object[]{
											okButton,
											new OptionPaneButton(Util.msg("cancel"))
										};

									message = Util.msg("publish.file.not.found",file.getPath());
								}

							int result = JOptionPane.showOptionDialog(
								Util.getActiveWindow(),
								message,
								Util.msg("error"),
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.ERROR_MESSAGE,
								null,
								buttons,
								okButton);

							if (result != 0)
								return null;

							missingLocalAssets.add(asset);
						}
					else
						{
							// SYSTEM ASSETS ARE NOT SEEDED, BUT THEY CAN STILL ENTER LATER AS
							// ANOTHER ASSET'S DEPENDENCY.
							if (asset.isSystem())
								continue;

							resultSet.add(asset);
						}
				}

			Set<Asset> added = new HashSet<Asset>();
			
			// EACH PASS GATHERS THE DEPENDENCIES OF EVERY ASSET IN THE SET, THEN ADDS ONLY THE
			// NEW, NON-NULL ONES. IF PAGE A NEEDS IMAGE B AND NAVBAR C, AND C NEEDS D, PASS 1 ADDS
			// B AND C, PASS 2 ADDS D, AND PASS 3 ADDS NOTHING AND ENDS THE LOOP.
			do
				{
					added.clear();

					for (Asset asset : resultSet)
						{
							// A PAGE CONTRIBUTES DEPENDENCIES ONLY WHEN ITS TYPE SAYS SITEBUILDER
							// MODIFIED IT. OTHER PAGES ARE PUBLISHED ON THEIR OWN.
							if (asset instanceof PageAsset)
								{
									resultSet.add(asset);

									// ON PAGES, ONLY ADD DEPENDENCIES IF SITEBUILDER MODIFIED THE PAGE
									if (((PageAsset)asset).getType().wasModifiedBySiteBuilder())
										{
											Asset[] dependencies = asset.getDependencies(context,errorParent);
											if (dependencies != null)
												{
													HashSet<Asset> depSet = new HashSet<Asset>();
													depSet.addAll(Arrays.asList(dependencies));
													// REMOVING CONFIRMED-MISSING FILES KEEPS THEM FROM
													// BEING PULLED BACK IN AS DEPENDENCIES.
													depSet.removeAll(missingLocalAssets);
													
													Asset[] validDependencies = depSet.toArray(new Asset[depSet.size()]);

													assert Util.allExist(validDependencies);
													assert Util.allInSite(validDependencies);

													if (validDependencies != null)
														added.addAll(Arrays.asList(validDependencies));
												}
										}
								}
							else
								{
									Asset[] dependencies = asset.getDependencies(context,errorParent);
									if (dependencies != null)
										{
											HashSet<Asset> depSet = new HashSet<Asset>();
											depSet.addAll(Arrays.asList(dependencies));
											depSet.removeAll(missingLocalAssets);
											
											// DON'T PUBLISH NAVBAR DEPENDENCIES FROM THE PREVIEW DIRECTORY
											if (asset instanceof NavbarAsset)
												{
													Iterator<Asset> i = depSet.iterator();
													while (i.hasNext())
														{
															Asset dep = i.next();
															if (dep instanceof RelativePathAsset)
																{
																	if (((RelativePathAsset)dep).getRelativePath().startsWith(Site.PREVIEW_PATH))
																		i.remove();
																}
														}
												}
											
											Asset[] validDependencies = depSet.toArray(new Asset[depSet.size()]);
											
											assert Util.allExist(validDependencies);
											assert Util.allInSite(validDependencies);

											if (validDependencies != null)
												added.addAll(Arrays.asList(validDependencies));
										}
								}
						}

					// WAS NEW ASSETS ADDED DURING THIS LOOP?
					added.removeAll(resultSet);
					// A NULL ENTRY IN A DEPENDENCY LIST WOULD OTHERWISE BE ADDED AND KEEP THE LOOP
					// RUNNING ONE MORE PASS.
					added.remove(null);
					resultSet.addAll(added);
				}
			while (!added.isEmpty());

			resultSet.remove(null);

			// REMOVE ASSETS THAT DON'T NEED TO BE PUBLISHED
			Iterator<Asset> i = resultSet.iterator();
			while (i.hasNext())
				{
					Asset asset = i.next();
					
					if (!asset.isPublishable())
						{
							i.remove();
							continue;
						}

					// UNLIKE THE SEED FILTER, HIDDEN ASSETS OUTSIDE THE LOCAL ROOT ARE KEPT HERE,
					// SO HIDDEN DEPENDENCIES ARE PUBLISHED EVEN WHEN THEY LIE OUTSIDE THE CHOSEN
					// DIRECTORY.
					if (asset instanceof RelativePathAsset)
						{
							// SKIP VISIBLE ASSETS OUTSIDE THE LOCAL ROOT
							String relativePath = ((RelativePathAsset)asset).getRelativePath();
							if (!relativePath.startsWith(localRoot) && !asset.isHidden())
								{
									i.remove();
									continue;
								}
						}

					// SKIP ASSETS NOT MODIFIED SINCE THEIR LAST PUBLISH
					if (!publishAllFiles)
						{
							// AN ASSET WITH NO RECORDED PUBLISH DATE IS ALWAYS KEPT. A LOCAL ASSET
							// IS DROPPED WHEN THAT DATE IS AT OR AFTER ITS FILE'S MODIFY TIME:
							// PUBLISHED AT 1000 AND MODIFIED AT 900 IS DROPPED, MODIFIED AT 1500
							// IS KEPT. A NON-LOCAL ASSET WITH ANY DATE IS DROPPED.
							Date publishDate = asset.getLastPublishDate(ApplicationFrame.getInstance().getMemberName(),context);
							// DIAGNOSTIC OUTPUT ONLY, WRITTEN TO STANDARD ERROR.
							System.err.println("PUBLISH DATE FOR " + asset + " == " + (publishDate != null ? publishDate.getTime() : null));
							if (publishDate != null)
								{
									if (asset instanceof LocalAsset)
										{
											long modTime = asset.getLocalPath().lastModified();
											System.err.println("LAST MODIFIED FOR " + asset + " == " + modTime);
											if (publishDate.getTime() >= modTime)
												i.remove();
											else
												System.err.println(asset + " -- modified: " + modTime + " -- " + publishDate.getTime());
										}
									else
										i.remove();
								}
							else
								System.err.println("null publishDate: " + asset);
						}
				}

			Asset[] result = resultSet.toArray(new Asset[resultSet.size()]);

			// SORTING GIVES A FIXED ORDER. THE DIALOG PUSHES THIS ARRAY ONTO A STACK AND WORKERS
			// POP FROM ITS TOP, SO THE LAST DESCRIPTOR IS PUBLISHED FIRST.
			Arrays.sort(result,new Comparator<Asset>()
				{
					public int compare(Asset a,Asset b)
						{
							return a.getDescriptor().compareTo(b.getDescriptor());
						}
				});

			return result;
		}

	/**
	 * WALKS THE TREE DEPTH-FIRST, CHILDREN BEFORE THE ELEMENT ITSELF. RETURNS TRUE IF ANY LINK IN
	 * THE SUBTREE WAS REMOVED. A NULL ELEMENT GIVES FALSE.
	 */
	private boolean fixBrokenLinks(Element element)
		{
			boolean result = false;
			if (element != null)
				{
					for (int i=0; i<element.getElementCount(); i++)
						{
							result |= fixBrokenLinks(element.getElement(i));
						}

					if ("content".equals(element.getName()))
						{
							AttributeSet attributes = element.getAttributes();
							Link link = (Link)attributes.getAttribute("TextElement.linkURL");
							if (link != null)
								{
									HREF href = link.getHREF();

									// REMOVE LINKS TO STATIC URLS WITHOUT A PROTOCOL
									if (href instanceof StaticHREF)
										{
											if (href.getLinkString(null).indexOf(":")==-1)
												{
													result = true;
													// COPIES THE RUN'S ATTRIBUTES WITHOUT THE LINK.
													// REPLACE=TRUE THEN SETS EXACTLY THAT COPY OVER THE
													// ELEMENT'S WHOLE RANGE, SO THE OTHER STYLES STAY.
													SimpleAttributeSet newAttributes = new SimpleAttributeSet(attributes);
													newAttributes.removeAttribute("TextElement.linkURL");
													
													((StyledDocument)element.getDocument()).setCharacterAttributes(
														element.getStartOffset(),
														element.getEndOffset()-element.getStartOffset(),
														newAttributes,
														true);
												}
										}
								}
						}
				}

			return result;
		}

	/**
	 * STARTS THE WALK AT THE DEFAULT ROOT ELEMENT OF THE TEXT ELEMENT'S DOCUMENT. THE DOCUMENT IS
	 * CHANGED IN PLACE.
	 */
	public boolean fixBrokenLinks(TextElement text)
		{
			Element root = text.getDocument().getDefaultRootElement();
			return fixBrokenLinks(root);
		}

	/**
	 * RETURNS FALSE ONLY WHEN THE USER CANCELS THE PROMPT OR THE SAVE, WHICH STOPS THE PUBLISH.
	 * LINKS ARE STRIPPED ON THE OBJECT RETURNED BY CLONE, AND THAT OBJECT IS WHAT GETS SAVED.
	 */
	public boolean checkForBrokenLinks(PageAsset asset) throws IOException
		{
			PageType type = asset.getType();

			// ONLY PAGES LAST MODIFIED BY SITEBUILDER ARE CHECKED
			if (type.wasLastModifiedBySiteBuilder()==false)
				return true;

			boolean broken = false;

			Page page = (Page)asset.getPage(false,false,null).clone();
			com.yahoo.sitebuilder.elements.Element[] elements = page.getElements();

			for (int i=0; i<elements.length; i++)
				{
					if (elements[i] instanceof TextElement)
						{
							// TEXT ELEMENTS ARE FIXED THROUGH THEIR DOCUMENT. OTHER LINKABLE
							// ELEMENTS HAVE A SCHEME-LESS STATIC LINK CLEARED TO NULL.
							broken |= fixBrokenLinks((TextElement)elements[i]);
						}
					else if (elements[i].isLinkable())
						{
							Link link = ((Linkable)elements[i]).getLink();
							if (link != null)
								{
									HREF href = link.getHREF();
									if (href instanceof StaticHREF)
										{
											if (href.getLinkString(null).indexOf(":")==-1)
												{
													broken = true;
													((Linkable)elements[i]).setLink(null);
												}
										}
								}
						}
				}

			if (broken)
				{
					// YES SAVES THE FIXED PAGE. NO RETURNS TRUE WITHOUT SAVING, SO THE PAGE IS
					// PUBLISHED AS IT WAS. CANCEL RETURNS FALSE.
					int result = JOptionPane.showConfirmDialog(
						Util.getActiveWindow(),
						Util.msg("page.broken.link",new String[] {asset.getRelativePath().substring(1)}),
						Util.msg("broken.link.title"),
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE);

					if (result == JOptionPane.CANCEL_OPTION)
						return false;

					if (result == JOptionPane.NO_OPTION)
						return true;

					assert(result == JOptionPane.YES_OPTION);

					// SAVE THE FIXED PAGE AND WAIT UNTIL THE SAVE FINISHES OR IS CANCELLED
					Object lock = new String("lock");
					// A ONE-ELEMENT ARRAY LETS THE ANONYMOUS CANCEL CALLBACK WRITE A FLAG THAT
					// THIS METHOD READS AFTERWARDS.
					boolean[] cancelled = new boolean[1];
					
					// THE LOCK IS HELD FROM THE SAVEPAGE CALL UNTIL WAIT RELEASES IT. A CALLBACK
					// RUNNING ON ANOTHER THREAD CAN THEREFORE NOTIFY ONLY ONCE THIS THREAD IS
					// WAITING.
					synchronized(lock)
						{
							SavePageAction.savePage(ApplicationFrame.getInstance(),page,
								new Runnable() {
									public void run() {
										synchronized(lock) {
											lock.notify();
										}
									}
								},
								new Runnable() {
									public void run() {
										synchronized(lock) {
											cancelled[0] = true;
											lock.notify();
										}
									}
							});
							
							// AN INTERRUPT IS SWALLOWED. CANCELLED THEN STAYS FALSE AND THE METHOD
							// RETURNS TRUE.
							try {lock.wait();}
							catch (InterruptedException e) {}
						}

					if (cancelled[0])
						return false;
				}

			return true;
		}

	/**
	 * ONLY NAVBARS WITH EDITOR TYPE 0 ARE CHECKED, AND ANY OTHER TYPE RETURNS TRUE. BUTTONS WITH
	 * NO LINK ARE REMOVED FROM THE CLONE, AND THE SAME YES/NO/CANCEL AND WAIT-FOR-SAVE STEPS
	 * FOLLOW AS FOR PAGES.
	 */
	public boolean checkForBrokenLinks(NavbarAsset asset) throws IOException
		{
			if (asset.getEditorType() == 0)
				{
					boolean broken = false;
					
					// PREFERS THE NAVBAR PAGE ALREADY OPEN IN AN EDITOR AND LOADS ONE ONLY WHEN
					// NONE IS OPEN.
					NavbarPage page = asset.getOpenedNavbarPage();
					if (page == null)
						page = asset.loadNavbarPage(false);
					page = (NavbarPage)page.clone();
					
					com.yahoo.sitebuilder.elements.Element[] elements = page.getElements();

					for (int i=0; i<elements.length; i++)
						{
							// REMOVE NAVBAR BUTTONS WITHOUT A LINK
							if (elements[i] instanceof NavbarButton)
								{
									Link link = ((NavbarButton)elements[i]).getLink();
									if (link == null)
										{
											broken = true;
											page.remove(elements[i]);
										}
								}
						}

					if (broken)
						{
							int result = JOptionPane.showConfirmDialog(
								Util.getActiveWindow(),
								Util.msg("navbar.broken.link",new String[] {asset.getRelativePath().substring(1)}),
								Util.msg("broken.link.title"),
								JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE);

							if (result == JOptionPane.CANCEL_OPTION)
								return false;

							if (result == JOptionPane.NO_OPTION)
								return true;

							assert(result == JOptionPane.YES_OPTION);

							// SAVE THE FIXED NAVBAR AND WAIT UNTIL THE SAVE FINISHES OR IS CANCELLED
							Object lock = new String("lock");
							boolean[] cancelled = new boolean[1];

							// SAME HANDSHAKE AS FOR PAGES: THE LOCK IS HELD ACROSS THE SAVE CALL
							// SO A NOTIFY FROM ANOTHER THREAD CAN ONLY ARRIVE WHILE THIS THREAD
							// WAITS.
							synchronized(lock)
								{
									SaveNavbarAction.saveNavbarPage(ApplicationFrame.getInstance(),page,true,
										new Runnable() {
											public void run() {
												synchronized(lock) {
													lock.notify();
												}
											}
										},
										new Runnable() {
											public void run() {
												synchronized(lock) {
													cancelled[0] = true;
													lock.notify();
												}
											}
									});

									try {lock.wait();}
									catch (InterruptedException e) {}
								}

							if (cancelled[0])
								return false;
						}
				}

			return true;
		}

	/**
	 * PICKS THE CHECK BY ASSET TYPE. HIDDEN, UNPUBLISHABLE AND ALL OTHER ASSET TYPES PASS WITHOUT
	 * A CHECK.
	 */
	public boolean checkForBrokenLinks(Asset asset) throws IOException
		{
			if (asset.isHidden())
				return true;

			if (asset.isPublishable() == false)
				return true;

			if (asset instanceof PageAsset)
				{
					return checkForBrokenLinks((PageAsset)asset);
				}
			else if (asset instanceof NavbarAsset)
				{
					return checkForBrokenLinks((NavbarAsset)asset);
				}
			else
				{
					return true;
				}
		}

	/**
	 * STOPS AT THE FIRST ASSET WHOSE CHECK RETURNS FALSE. AN IOEXCEPTION IS REPORTED, THE
	 * REMAINING ASSETS ARE NOT CHECKED, AND TRUE IS RETURNED SO THE PUBLISH GOES ON.
	 */
	public boolean checkForBrokenLinks(Asset[] assets)
		{
			try
				{
					for (int i=0; i<assets.length; i++)
						{
							if (!checkForBrokenLinks(assets[i]))
								return false;
						}
				}
			catch (IOException e)
				{
					Util.reportException(e);
				}

			return true;
		}

	/**
	 * MODAL PROGRESS WINDOW THAT ALSO OWNS THE SHARED FILE QUEUE. IT HAS ONE OVERALL BAR AND ONE
	 * LABEL AND BAR ROW PER WORKER.
	 */
	private class PublishDialog extends ModalDialog
		{
			/**
			 * FILLED ONCE IN THE CONSTRUCTOR. WORKERS ONLY POP FROM IT, AND ONLY WHILE HOLDING ITS
			 * MONITOR.
			 */
			Stack<Asset> publishQueue = new Stack<Asset>();

			JProgressBar cumulativeProgressBar;
			JProgressBar[] fileProgressBars;
			JLabel[] messages;

			private PublishContext context;

			public PublishDialog(PublishContext context,Asset[] publishAssets)
				{
					super(ApplicationFrame.getInstance(),Util.msg("publish.progress.title"));

					this.context = context;

					publishQueue.addAll(Arrays.asList(publishAssets));

					JPanel p = new JPanel(new GridBagLayout());
					GridBagConstraints c = new GridBagConstraints();

					// FALLBACK TEXT USED WHEN THE REMOTE ROOT URL THROWS A FILESTOREEXCEPTION.
					Object url = Util.msg("web.hosting.service");
					try
						{
							url = context.getRemoteRootPath().getURL();
						}
					catch (FilestoreException e) {}

					JLabel label = new JLabel(Util.msg("publish.progress.message",url));

					c.gridwidth = GridBagConstraints.REMAINDER;
					c.anchor = GridBagConstraints.WEST;
					c.insets = new Insets(6,6,6,6);
					p.add(label,c);

					JLabel cumulativeLabel = new JLabel(Util.msg("publish.progress.cumulative"));

					c.gridwidth = 1;
					c.weightx = 0;
					p.add(cumulativeLabel,c);

					cumulativeProgressBar = new JProgressBar(0,100);
					c.insets = new Insets(3,6,3,6);
					c.fill = GridBagConstraints.BOTH;
					c.gridwidth = GridBagConstraints.REMAINDER;
					c.weightx = 1;
					p.add(cumulativeProgressBar,c);


					// MUST MATCH THE THREAD COUNT IN PUBLISHSITE, BECAUSE EACH WORKER'S INDEX IS
					// USED DIRECTLY INTO THESE ARRAYS.
					int threadCount = Math.min(THREAD_COUNT,publishAssets.length);

					fileProgressBars = new JProgressBar[threadCount];
					messages = new JLabel[threadCount];

					for (int i=0; i<threadCount; i++)
						{
							messages[i] = new JLabel(" ");
							c.insets = new Insets(3,6,3,6);
							c.gridwidth = 1;
							c.weightx = 0;
							c.ipadx = 0;
							// A FIXED 150 PIXEL WIDTH KEEPS THE ROWS FROM RESIZING AS FILE NAMES
							// CHANGE.
							messages[i].setMinimumSize(new Dimension(150,(int)messages[i].getPreferredSize().height));
							messages[i].setPreferredSize(messages[i].getMinimumSize());
							messages[i].setMaximumSize(messages[i].getMinimumSize());
							p.add(messages[i],c);

							fileProgressBars[i] = new JProgressBar(0,100);
							c.insets = new Insets(3,6,0,6);
							c.gridwidth = GridBagConstraints.REMAINDER;
							c.weightx = 1;
							c.ipadx = 100;
							p.add(fileProgressBars[i],c);
						}

					JButton cancel = new JButton(Util.msg("cancel"));
					cancel.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
								{
									cancel();
								}
						});

					c.insets = new Insets(12,6,6,6);
					c.anchor = GridBagConstraints.CENTER;
					c.fill = GridBagConstraints.NONE;
					c.ipadx = 0;
					p.add(cancel,c);

					getContentPane().add(p);

					// CLOSING THE WINDOW IS ROUTED TO CANCEL, THE SAME AS THE BUTTON.
					setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
					addWindowListener(new WindowAdapter()
						{
							public void windowClosing(WindowEvent e)
								{
									cancel();
								}
						});

					pack();
				}

			/**
			 * FOCUS IS REQUESTED BEFORE SHOWING BECAUSE, FOR THIS MODAL DIALOG,
			 * SUPER.SETVISIBLE(TRUE) BLOCKS UNTIL IT CLOSES.
			 */
			public void setVisible(boolean visible)
				{
					if (visible)
						{
							cumulativeProgressBar.requestFocus();
						}

					super.setVisible(visible);
				}

			/**
			 * ONLY CLOSES THE DIALOG. PUBLISHSITE THEN SETS EACH WORKER'S DIE FLAG, AND A WORKER
			 * THAT SEES IT AT ITS NEXT CHECK RETURNS WITHOUT SETTING SUCCESS.
			 */
			private void cancel()
				{
					dispose();
					JOptionPane.showMessageDialog(
						ApplicationFrame.getInstance(),
						Util.msg("publish.cancelled.message"),
						Util.msg("publish.cancelled.title"),
						JOptionPane.WARNING_MESSAGE);
				}
		}

	/**
	 * PUBLISHES THE ACTIVE SITE IN A BACKGROUND THREAD, SHOWING A PROGRESS
	 * DIALOG, AND RUNS AFTERACTION IF THE PUBLISH SUCCEEDS.
	 */
	public void publishSite(final Runnable afterAction)
		{
			final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();

			// CHECKALLPAGESSAVED RUNS ON THE EVENT THREAD. THE PUBLISH WORK IS STARTED FROM THE
			// CALLBACK PASSED TO IT, ON A SEPARATE THREAD.
			Util.invokeAndWait(new Runnable()
				{
					public void run()
						{
							applicationFrame.checkAllPagesSaved(
								applicationFrame,
								new Runnable()
									{
										public void run()
											{
												// RAISED HERE AND LOWERED IN THE FINALLY BLOCK,
												// WHICH ALSO RUNS ON EVERY EARLY RETURN INSIDE THE
												// TRY.
												ApplicationFrame.getInstance().waitCursorUp();

												new Thread(ApplicationFrame.THREAD_GROUP,"Publish")
													{
														public void run()
															{
																// AFTERACTION RUNS ONLY WHEN WORKER THREADS RAN AND
																// EVERY ONE OF THEM REPORTED SUCCESS.
																boolean success = false;

																try
																	{
																		// THIS DEFAULT CONTEXT IS USED ONLY FOR THE SIGN-IN
																		// CHECK. IT IS REPLACED ONCE THE DIRECTORIES HAVE
																		// BEEN CHOSEN.
																		PublishContext context = PublishContext.createGeoCitiesContext();
																		// IF EITHER CHECK FAILS, THE THREAD ENDS WITH NO
																		// FURTHER MESSAGE FROM THIS METHOD.
																		if (applicationFrame.checkOnline(applicationFrame) && context.checkSignIn())
																			{
																				// WARN IF THE STORE BELONGS TO A DIFFERENT USER
																				if (StoreManager.getInstance().isRawStoreCatalogExists() &&
																					Preferences.get(Preferences.KEY_USERNAME).equals(Preferences.get(Preferences.KEY_STORE_USERNAME)) == false &&
																					Preferences.get(Preferences.KEY_STORE_USERNAME).equals("") == false)
																					{
																						JEditorPane message = Util.createEditorPane(Util.msg("store.change.user.publish.site",
																							Preferences.get(Preferences.KEY_STORE_USERNAME)),UIManager.getFont("Label.font"));
																						if (DifferentWebsiteDialog.show(ApplicationFrame.getInstance(),message,
																							Preferences.get(Preferences.KEY_STORE_USERNAME)) == false)
																							{
																								return; // FAILCODE
																							}
																					}

																				// DETERMINE THE LOCAL PUBLISH DIRECTORY
																				String localRoot = null;
																				ServerFile remoteRoot = null;
																				boolean publishAllFiles = false;

																				try
																					{
																						// THE CHOOSER'S REMOTE ROOT. THE ASSERT BELOW
																						// REQUIRES EVERY SELECTED REMOTE PATH TO LIE UNDER
																						// IT.
																						ServerFile root = new ServerFile("@geocities/sitebuilder:/");

																						// ONLY REUSE THE LAST LOCAL PATH IF IT'S A DIRECTORY IN THE SITE
																						String relativeLocalPath = Preferences.get(Preferences.KEY_LAST_PUBLISH_LOCAL_PATH);
																						Asset local = Site.getActiveSite().getAsset(relativeLocalPath);
																						// FALLS BACK TO THE SITE ROOT "/" WHEN THE STORED
																						// PATH NO LONGER NAMES A DIRECTORY ASSET.
																						if (local==null || local instanceof LocalDirectoryAsset == false)
																							relativeLocalPath = "/";

																						// ONLY USE THE REMOTE PATH IF IT ACTUALLY EXISTS
																						String relativeRemotePath = Preferences.get(Preferences.KEY_LAST_PUBLISH_REMOTE_PATH);
																						ServerFile dest = root;
																						// ANY EXCEPTION WHILE RESOLVING THE STORED PATH, OR
																						// A DESTINATION THAT DOES NOT EXIST, RESETS THE
																						// CHOOSER TO THE ROOT.
																						try {dest = new ServerFile(root,relativeRemotePath);} catch (Exception e) {relativeRemotePath="";}
																						if (!dest.exists())
																							{relativeRemotePath="";dest=root;}

																						PublishDirectoryChooserDialog dialog = new PublishDirectoryChooserDialog(
																							ApplicationFrame.getInstance(),
																							Util.msg("publish.directory.chooser.title"),
																							relativeLocalPath,
																							root,
																							relativeRemotePath);
																						dialog.setVisible(true);
																						// A FALSE RESULT LEAVES LOCALROOT NULL, WHICH ENDS
																						// THE PUBLISH JUST BELOW. SO DOES A
																						// FILESTOREEXCEPTION.
																						if (dialog.getResult())
																							{
																								localRoot = dialog.getSelectedLocalPath();
																								remoteRoot = dialog.getSelectedRemotePath();
																								assert remoteRoot.getPath().startsWith(root.getPath()) : "root is not a prefix of selectedPath";

																								publishAllFiles = dialog.getPublishAllFiles();
																							}
																					}
																				catch (FilestoreException e)
																					{
																						Util.reportException(e);
																					}

																				if (localRoot == null)
																					return; // FAILCODE

																				// IF THE USER IS NOT PERMITTED TO USE A PUBLISHABLE WEB SITE,
																				// DISPLAY AN APPROPRIATE MESSAGE AND EXIT
																				if (!FilestoreFactory.getCurrentWebSite().isPublishable())
																					{
																						Util.showUpsellMessage(Util.msg("error"),Util.msg("upsell.message"),0);
																						return; // FAILCODE
																					}

																				// WARN IF THE SITE HAS NO INDEX PAGE
																				Site site = Site.getActiveSite();
																				// WARNS WHEN NEITHER "/INDEX.HTML" NOR "/INDEX.HTM"
																				// EXISTS. ANY CHOICE BUT OK ENDS THE PUBLISH.
																				if (site!=null && site.getAsset("/index.html")==null && site.getAsset("/index.htm")==null)
																					{
																						JButton okButton = new OptionPaneButton(Util.msg("ok"));
																						Object[] buttons =
																							new Object[]{
																								okButton,
																								new OptionPaneButton(Util.msg("cancel")),
																								new OptionPaneHelpButton("publish.index")
																						};


																						int result = JOptionPane.showOptionDialog(
																							Util.getActiveWindow(),
																							Util.msg("publish.without.index.warning"),
																							Util.msg("warning"),
																							JOptionPane.OK_CANCEL_OPTION,
																							JOptionPane.WARNING_MESSAGE,
																							null,
																							buttons,
																							okButton);

																						if (result != 0)
																							return; // FAILCODE
																					}

																				// BUILD THE PUBLISH CONTEXT FOR THE CHOSEN DIRECTORIES
																				context = PublishContext.createGeoCitiesContext(localRoot,remoteRoot.getLocalPath());

																				// REMOVE ITEMS MARKED FOR AUTOMATIC DELETION
																				site.cleanAutoDeletes();

																				// DETERMINE WHICH ASSETS NEED TO BE PUBLISHED
																				Asset[] assets = getPublishAssets(site,context,publishAllFiles,Util.getActiveWindow());
																				// NULL MEANS THE USER CANCELLED A MISSING-FILE
																				// PROMPT.
																				if (assets == null)
																					return; // FAILCODE

																				// NOTHING TO UPLOAD, SO COMPLETEPUBLISH RUNS
																				// DIRECTLY WITHOUT A PROGRESS DIALOG.
																				if (assets.length == 0)
																					{
																						completePublish(site,null,context,publishAllFiles);
																						return; // SUCCESSCODE
																					}

																				assert Util.allExist(assets);

																				// BUILT BEFORE THE LINK CHECK AND DISPOSED IF THAT
																				// CHECK RETURNS FALSE.
																				final PublishDialog dialog = new PublishDialog(context,assets);
																				if (checkForBrokenLinks(assets))
																					{
																						// EACH HANDLED FILE ADDS ONE, SO THE BAR IS FULL
																						// WHEN ALL FILES ARE DONE.
																						dialog.cumulativeProgressBar.setMaximum(assets.length);

																						// SAME FORMULA AS IN THE DIALOG, SO THREAD I HAS ROW
																						// I.
																						int threadCount = Math.min(THREAD_COUNT,assets.length);
																						final PublishThread[] publishThreads = new PublishThread[threadCount];
																						for (int i=0; i<threadCount; i++)
																							{
																								publishThreads[i] = new PublishThread(i,Site.getActiveSite(),context,publishAllFiles,dialog);
																								publishThreads[i].start();
																							}

																						// JOINS EVERY WORKER AND THEN HIDES THE DIALOG. THAT
																						// ENDS THE MODAL SETVISIBLE CALL BELOW WHEN THE
																						// WORKERS FINISH ON THEIR OWN.
																						new Thread(ApplicationFrame.THREAD_GROUP,"PublishDialogCloser")
																							{
																								public void run()
																									{
																										try
																											{
																												for (int i=0; i<threadCount; i++)
																													publishThreads[i].join();
																											}
																										catch (InterruptedException e) {}

																										dialog.setVisible(false);
																									}
																							}.start();

																						// NOTE THAT SETVISIBLE WILL BLOCK UNTIL THE DIALOG CLOSES
																						Util.invokeAndWait(new Runnable()
																							{
																								public void run()
																									{
																										dialog.setVisible(true);
																									}
																							});

																						// REACHED AFTER THE DIALOG CLOSES, EITHER THROUGH
																						// THE CLOSER, A CANCEL OR A WORKER'S DISPOSE.
																						// WORKERS STILL RUNNING STOP AT THEIR NEXT CHECK.
																						for (int i=0; i<threadCount; i++)
																							publishThreads[i].die = true;

																						// AND OF EVERY WORKER'S FLAG, SO ONE FAILED,
																						// CANCELLED OR STOPPED WORKER SKIPS COMPLETEPUBLISH
																						// AND AFTERACTION.
																						success = true;
																						for (int i=0; i<publishThreads.length; i++)
																							{
																								success &= publishThreads[i].success;
																							}

																						if (success)
																							{
																								completePublish(site,dialog,context,publishAllFiles);
																							}
																					}
																				else
																					{
																						// THE USER CANCELLED DURING THE LINK CHECK, SO NO
																						// WORKERS ARE STARTED.
																						dialog.dispose();
																					}
																			}
																	}
																catch (IOException e)
																	{
																		Util.reportException(e);
																	}
																finally
																	{
																		ApplicationFrame.getInstance().waitCursorDown();
																	}

																// RUNS ON THIS BACKGROUND THREAD, AFTER THE WAIT
																// CURSOR HAS BEEN LOWERED.
																if (success && afterAction != null)
																	afterAction.run();
															}
													}.start();
											}
									});
						}
				});
        }

	/**
	 * PUBLISHES WITH NO FOLLOW-UP TASK.
	 */
	public void actionPerformed(ActionEvent e)
		{
			publishSite(null);
		}
}

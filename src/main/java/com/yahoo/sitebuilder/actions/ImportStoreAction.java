/*
 * Downloads a store's catalog file and its product images from the server into the active site's
 * local folders, then refreshes the store elements on every open page. The interactive path runs
 * actionPerformed, then importStore on a background thread. importStore checks online and sign-in
 * state, asks on the event thread which store to use, and starts ImportThread behind a progress
 * dialog. importStoreCatalog is a variant with no cancel flag, driven by another import's progress
 * dialog. Both paths download the catalog first, reload it through StoreManager, then swap in the
 * catalog's image list and restart the loop. Saved preferences record the store ID, user name,
 * website and catalog timestamp, so a later import can decide whether the images must be fetched
 * again.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OptionPaneButton;
import com.yahoo.sitebuilder.OptionPaneHelpButton;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.DifferentWebsiteDialog;
import com.yahoo.sitebuilder.dialogs.ProgressDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.StoreCustomElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.store.ImportStoreChooserDialog;
import com.yahoo.sitebuilder.store.StoreManager;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Menu action whose label depends on whether a store catalog already exists locally; running it
 * starts the interactive import.
 */
public class ImportStoreAction extends AbstractSiteAction
{
	/**
	 * Action key used to build the message keys for the menu label, for example
	 * "action.<key>.name".
	 */
	private String key;
	
	public ImportStoreAction( SiteBuilderWindow window , String key)
	{
		super( window , key );
		this.key = key;
	} 
	
	/**
	 * Picks the secondary label when a raw store catalog already exists locally, otherwise the
	 * primary one. Any failure while reading or parsing the message is swallowed and leaves the
	 * current name in place. ImportThread calls this again after a successful import so the label
	 * reflects the new catalog.
	 */
	public void setActionName()
	{
		try
		{
			LabelInfo labelInfo;
			
			if (StoreManager.getInstance().isRawStoreCatalogExists())
				labelInfo = LabelInfo.parse( Util.msg( "action." + key  + ".secondary.name"));
			else
				labelInfo = LabelInfo.parse( Util.msg( "action." + key  + ".name"));

			putValue( Action.NAME , labelInfo.getText());
			
		}
		catch( Exception ex )
		{
		}
	}
	
	/**
	 * Creates a directory and any missing ancestors, parents first through recursion, and
	 * registers each newly created directory as a site asset. The recursion stops at the first
	 * ancestor that already exists. For example, with "a" present and "a/b/c" requested, "a/b" is
	 * created and added, then "a/b/c".
	 */
	public static void createDir( Site site , File dir )
	{
		if( dir.exists() )
		{
			return;
		}

		createDir( site , dir.getParentFile() );
		dir.mkdir();
		site.addAsset( dir );
	}

	/**
	 * Background worker that walks an array of server files and copies each into the site. The
	 * first entry is the catalog, and after it is handled the catalog's images may replace the
	 * array. Every exit path disposes the progress dialog, and a failure or cancel runs
	 * failAction.
	 */
	private class ImportThread extends Thread
	{
		private ProgressDialog dialog;
		/**
		 * Set by the event thread once the progress dialog's setVisible returns and read by this
		 * thread at the top of each file, so it is volatile. When true, the import stops before
		 * its next download and counts as failed.
		 */
		private volatile boolean die;
		/**
		 * Site-relative folder the current file array is written under. It starts as the caller's
		 * path and switches to the store image folder once the images replace the catalog.
		 */
		private String localPath;
		private ServerFile remotePath;
		
		/** Callbacks */
		private Runnable afterAction;
		private Runnable failAction;
		/**
		 * Selected store. Its ID is compared with the saved one to decide on an image resync and
		 * is written to preferences at the end.
		 */
		private FilestoreFactory.WebSite store;
		
		public ImportThread(
			ProgressDialog dialog,
			String localPath,
			ServerFile remotePath,
			Runnable afterAction,
			Runnable failAction,
			FilestoreFactory.WebSite store )
		{
			this.dialog = dialog;
			this.localPath = localPath;
			this.remotePath = remotePath;
			this.afterAction = afterAction;
			this.failAction = failAction;
			this.store = store;
		}

		public void run()
		{
			try
			{
				dialog.getMessage().setText( Util.msg( "import.progress.wait" ));
	
				ApplicationFrame.getInstance();
				PublishContext.createLocalContext();
				boolean yesToAll = false;
	        
				Site site = Site.getActiveSite();
				ServerFile root = remotePath;
				int count = 0;
				dialog.getProgressBar().setMaximum( 100 );
			
				// A trailing slash is dropped because each file name is joined with a leading "/"
				// below. For example, "dir/" plus "catalog.xml" becomes "dir/catalog.xml" rather
				// than "dir//catalog.xml".
				if( localPath.endsWith( "/" ))
				{
					localPath = localPath.substring( 0 , localPath.length() - 1 );
				}
			
				// Starts with only the catalog; the loop may swap in the image list after
				// processing it.
				ServerFile []rawFiles = { root };
					
				for( int i=0 ; i<rawFiles.length ; i++ )
				{
					ServerFile file = rawFiles[ i ];
					try
					{
						// Checked once per file, so a cancel takes effect between downloads, not
						// during one.
						if( die )
						{
							dialog.dispose();
											
							if( failAction != null )
							{
								failAction.run();
							}
						
							return;
						}

						String relativePath = file.getName();
						
						if (!relativePath.startsWith("/")) {
						    relativePath = "/" + relativePath;
						}
						
						relativePath = localPath + relativePath;
						site.getAsset( relativePath );
					
		
						dialog.getMessage().setText( file.getName() );
				
						// Converts the slash-separated site path to the platform separator and
						// anchors it at the site's local folder. Parent directories are created
						// first so the output stream can open.
						File localFile = new File( site.getLocalPath() , Util.changestr( "/" , relativePath , File.separator ));
						createDir( site , localFile.getParentFile() );
					
						// Each file gets up to three attempts. Failures move retries from 0 to 1
						// and from 1 to 2, and the third failure, seen with retries at 2, asks the
						// user.
						int retries = 0;
					
		                while(true) {
		                    try
		                    {				
		                        try (InputStream in = file.getInputStream(); OutputStream out = new FileOutputStream( localFile ))
		                        {
		                            Util.send( in , out );
		                        }
		                        break;
		                    }
		                    catch( FilestoreException ex ) 
		                    {
		                        ex.printStackTrace();
		                        // Result code 33 ends the whole import at once with a warning that
		                        // carries the export-store link, without retrying.
		                        if(ex.getResultCode() == 33) 
		                        {
									String exportLink = getExportStoreLink();

									JEditorPane message = Util.createEditorPane( Util.msg( "store.export.text", exportLink),
																UIManager.getFont( "Label.font" ));
		                            
									JOptionPane.showMessageDialog( Util.getActiveWindow(), 
										message, Util.msg("warning"), JOptionPane.WARNING_MESSAGE );

									dialog.dispose();
									if( failAction != null )
									{
										failAction.run();
									}
									return;
									
		                        }
								else
								{
									if (retries == 2)
									{
										try 
										{
											int option = 0;
											
											// A catalog failure cannot be skipped, so option is
											// forced to 2, which the cancel test below treats like
											// pressing Cancel. For an image, the user picks
											// Continue (index 0) or Cancel (index 1).
											if (file == root)
											{
												JOptionPane.showMessageDialog(dialog, 
													Util.msg( "import.store.catalog.error" ), Util.msg( "error" ), JOptionPane.ERROR_MESSAGE );

												option = 2;
											}
											else
											{
												LabelInfo labelInfo = LabelInfo.parse( Util.msg( "continue" ));
												Object options[] = new Object[] {
													labelInfo.getText(),
													Util.msg( "cancel" )
												};
												option = JOptionPane.showOptionDialog(
													Util.getActiveWindow(),
													Util.msg( "import.store.error.generic", file.getName() ),
													Util.msg( "warning" ),
													JOptionPane.DEFAULT_OPTION,
													JOptionPane.WARNING_MESSAGE,
													null,
													options,
													options[ 0 ]
													);
											}
											
											// When the user continues, control leaves the catch
											// and reaches the break after it, so the loop goes on
											// to addAsset and the progress count for this file.
											if ( option == 1 || option == 2)
											{
												//user cancels
												dialog.dispose();
												
												if( failAction != null )
													failAction.run();
													
												return;
											}
										}
										catch (Exception f) {
											Util.reportException(f);
											dialog.dispose();
											if( failAction != null )
											{
												failAction.run();
											}
											return;
										}
									}
									else {
										ex.printStackTrace();
										retries++;
										continue;
									}
								}
		                    }
		                    // Reached only after the retries are used up and the user chose to
		                    // continue; it ends the retry loop.
		                    break;
		                }
						
						site.addAsset( localFile );
						
		                // Identity check: only the catalog entry, not a downloaded image, triggers
		                // the catalog reload and the image planning.
		                if( file == root )
		                {
		                	boolean showPublishError = false;
							
		           			// If the catalog cannot be reloaded, the import ends here with only
		           			// the dialog closed and failAction run.
		           			if( ! StoreManager.getInstance().reloadCatalog(true))
							{
		           				dialog.dispose();
		           				
								if( failAction != null )
									failAction.run();
							
			                    return;
							}
							
							// The saved and the freshly loaded catalog timestamps are read before
							// anything new is saved, so they can be compared below.
							String oldTimeStamp = Preferences.get(Preferences.KEY_STORE_PUBLISH_TIMESTAMP);
							String newTimeStamp = StoreManager.getStore() == null ? null : StoreManager.getStore().getTimeStamp();
							
							StoreManager.getInstance();
							
							// A missing store after the reload gets the same export-store warning
							// as result code 33 and ends the import.
							if(StoreManager.getStore() == null ) 
							{
								String exportLink = getExportStoreLink();

								JEditorPane message = Util.createEditorPane( Util.msg( "store.export.text", exportLink),
															UIManager.getFont( "Label.font" ));
	                            
								JOptionPane.showMessageDialog( Util.getActiveWindow(), 
									message, Util.msg("warning"), JOptionPane.WARNING_MESSAGE );
								
								dialog.dispose();
								if( failAction != null )
								{
									failAction.run();
								}
								
								return;
							}
							else if (StoreManager.getStore().isStoreEmpty()) {
								StoreManager.showNoCategoryWarning();
								
								dialog.dispose();
								if( failAction != null )
									failAction.run();
								
								return;
							}
							
		                	ArrayList<ServerFile> imageFiles = new ArrayList<ServerFile>();
							// Collects one server file per catalog image. A true result means at
							// least one entry matched the store error marker, and the user is then
							// asked whether to continue.
							showPublishError = getAllCatalogImages(imageFiles);
							
							// Images are fetched again when any test holds: either timestamp is
							// missing or empty, the saved store ID differs from the chosen store,
							// the local image count differs from the catalog's, or the old
							// timestamp sorts before the new one as a string. Because
							// getImageCount returns -1 for a missing folder, that case always
							// resyncs. When no test holds, the array keeps only the catalog and
							// the loop ends after one file.
							if( oldTimeStamp == null || oldTimeStamp.equals("") || 
								newTimeStamp == null || newTimeStamp.equals("") ||
								!Preferences.get(Preferences.KEY_SITE_STORE).equals(store.getStoreID()) ||
								getImageCount() != imageFiles.size() ||
								oldTimeStamp.compareTo(newTimeStamp) < 0)
							{
	                       		// catalog changed or local images out of sync: download the images again
			                    cleanUpOldImages();
								
								if(showPublishError) 
								{
									LabelInfo labelInfo = LabelInfo.parse( Util.msg( "continue" ));
									Object options[] = new Object[] {
										labelInfo.getText(),
										Util.msg( "cancel" )
									};
	
									int option = JOptionPane.showOptionDialog(
										Util.getActiveWindow(),
										Util.msg( "import.store.image.error" ),
										Util.msg( "warning" ),
										JOptionPane.DEFAULT_OPTION,
										JOptionPane.WARNING_MESSAGE,
										null,
										options,
										options[ 0 ]
									);
									
									if ( option == 1) {
										//user cancels
										dialog.dispose();
										
										if( failAction != null )
											failAction.run();
											
										return;
									}
								}
								
		        				// The catalog's images replace the file array, and the files that
		        				// follow are written under the store image folder. Setting i to -1
		        				// lets the loop's increment restart at index 0.
		        				rawFiles = imageFiles.toArray(new ServerFile[imageFiles.size()]);
		        				
								localPath = Site.STORE_IMAGE_PATH;
								i = -1; //Start from beginning
					
					
								// One more than the image count, because the catalog has already
								// been counted; for 10 images the bar runs to 11.
								dialog.getProgressBar().setMaximum( imageFiles.size() + 1);
							}
		                }
		            } 
					catch( IOException e )
					{
						e.printStackTrace();
					
						try
						{
							// An I/O error on any file asks whether to go on. Yes moves to the
							// next file and still counts this one; No ends the import. getURL may
							// itself throw FilestoreException, which is reported and fails the
							// import.
							if( JOptionPane.showConfirmDialog( 
								dialog,
								Util.msg( "import.error.generic" , file.getURL()),
								Util.msg( "error" ),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.ERROR_MESSAGE ) != JOptionPane.YES_OPTION )
							{
								dialog.dispose();
												
								if( failAction != null )
								{
									failAction.run();
								}
							
								return;
							}
						}
						catch( FilestoreException f ) 
						{
							Util.reportException(f);
							dialog.dispose();
							if( failAction != null )
							{
								failAction.run();
							}
							return;
						}
					}
					catch( Exception e )
					{ 
						dialog.dispose();
						
						if( failAction != null )
							failAction.run();
						
						Util.reportException(e);
						return;
					}
					// count includes the catalog, so a resync of 10 images ends at 11 and no
					// resync ends at 1. This is the number shown in the confirmation.
					dialog.getProgressBar().setValue( ++count );
				}
			
				// Saved only after the whole loop finishes, so a cancelled or failed import leaves
				// the previous store settings for the next comparison.
				Preferences.set( Preferences.KEY_SITE_STORE , store.getStoreID() );
				Preferences.set( Preferences.KEY_STORE_USERNAME , 
					Preferences.get( Preferences.KEY_USERNAME ));
				Preferences.set( Preferences.KEY_SITE_STORE_WEBSITE , store.toString());

				// The stored timestamp is what the next import compares against to decide whether
				// the images changed.
				if( StoreManager.getStore().getTimeStamp() != null )
				{
					Preferences.set(Preferences.KEY_STORE_PUBLISH_TIMESTAMP, 
						StoreManager.getStore().getTimeStamp());
				}
			
				// Page elements are updated on the event thread while the worker waits. The
				// confirmation below therefore appears only after every open page has been
				// refreshed and marked modified.
				Util.invokeAndWait(new Runnable() {
					public void run() 
					{
						Page []pages = ApplicationFrame.getInstance().getOpenPages();
						
						for( int i=0 ; i<pages.length ; i++ )
						{
							updateStoreElements( pages[ i ] );
							pages[ i ].validateElementLocations();
							pages[ i ].setModified( true );
						}
					}
				});
		
				dialog.dispose();
		
				JOptionPane.showMessageDialog( 
					Util.getActiveWindow() , 
					Util.msg( "import.confirmation.message" , 
					Integer.valueOf( count )), 
					Util.msg( "import.confirmation.title" ), 
					JOptionPane.INFORMATION_MESSAGE );
		
				setActionName();
		
				if( afterAction != null )
				{
					afterAction.run();
				}
			}
			catch( Exception e )
			{
				dialog.dispose();
				
				Util.reportException(e);
				
				if( failAction != null )
				{
					failAction.run();
				}

				return;
			}
			catch( Error e ) {
				dialog.dispose();
				
				if( failAction != null )
				{
					failAction.run();
				}
				
				throw e;
			}
		}
	}
	
	/**
	 * Walks an element tree depth-first and refreshes the data of each StoreCustomElement it
	 * finds. Table cells are visited column by column, then row by row, and each visited cell
	 * revalidates its element positions afterwards. The instanceof checks are exclusive, so an
	 * element matching an earlier test is not checked against later ones. A null container returns
	 * at once.
	 */
	private static void updateStoreElements( ElementContainer container )
	{
		if( container == null )
		{
			return;
		}

		Element []elements = container.getElements();
		
		for( int i=0 ; i<elements.length ; i++ )
		{
			if( elements[ i ] instanceof TableElement )
			{
				TableElement table = ( TableElement )elements[ i ];
				
				for( int x=0 ; x<table.getColumnCount() ; x++ ) 
				{
					for( int y=0 ; y<table.getRowCount() ; y++ ) 
					{
						if (table.getTableCell(x, y) != null) 
						{
							updateStoreElements(table.getTableCell(x, y));
							table.getTableCell(x, y).validateElementLocations();
						}
					}
				}
			}
			else if( elements[ i ] instanceof ElementContainer )
			{
				updateStoreElements((ElementContainer) elements[i]);
			}
			else if( elements[ i ] instanceof StoreCustomElement )
			{
				((StoreCustomElement) elements[i]).updateData();
			}
		}
    }
	
	/**
	 * Runs the import on a named thread in the application's thread group so the event thread is
	 * not blocked. No failAction is passed, so a failed or cancelled import does nothing further.
	 */
	public void actionPerformed( ActionEvent e )
	{
		new Thread( ApplicationFrame.THREAD_GROUP , "ImportStore" )
		{
			public void run()
			{
				importStore(new Runnable() {
					// After a successful import, shows an information dialog with a help button
					// unless the user has turned it off. The checkbox value is saved inverted, so
					// ticking "do not show again" stores false.
					public void run() {
						if( Preferences.getBoolean( Preferences.KEY_SHOW_STORE_INSERT_INFO ))
						{
							OptionPaneButton okButton = new OptionPaneButton( Util.msg( "ok" ));
			
							Object []buttons = new Object[] {
								okButton,
								new OptionPaneHelpButton( "merchant" )
							};
							
							JComponent message = new JPanel( new GridBagLayout());
			
							JCheckBox doNotShowAgain = new JCheckBox();
							LabelInfo.configureButton( doNotShowAgain , Util.msg( "do.not.show.dialog.again" ), null);
							doNotShowAgain.setBorder( BorderFactory.createEmptyBorder( 10  , 0 , 2 , 0 ));

							GridBagConstraints c = new GridBagConstraints();
							c.gridwidth = GridBagConstraints.REMAINDER;
							c.anchor = GridBagConstraints.NORTHWEST;

							message.add(
								Util.createEditorPane( 
									Util.msg( "store.after.import.message" ) ,
									UIManager.getFont( "Label.font" )),
									c );
			
							message.add( doNotShowAgain , c );
							ApplicationFrame.getInstance().requestFocus();
		
							JOptionPane.showOptionDialog(
								Util.getActiveWindow(),
								message,
								Util.msg( "store.after.import.dialog.title" ),
								JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.INFORMATION_MESSAGE,
								null,
								buttons,
								okButton
								);
								
							Preferences.setBoolean( Preferences.KEY_SHOW_STORE_INSERT_INFO , !doNotShowAgain.isSelected());
				        }
					}
				}, null);
			}
		}.start();
	}
		
	/**
	 * 
	 * @param afterAction invoked after successful import
	 * @param failAction invoked after failed import. May be null.
	 */
	public void importStore(final Runnable afterAction, final Runnable failAction)
    {
		final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();

		// The work runs on a new thread when called from the event thread, so the online and
		// sign-in checks do not block it; from any other thread it runs inline.
		Runnable process = new Runnable() {
			public void run() {
				PublishContext remoteContext = PublishContext.createGeoCitiesContext();
				if (applicationFrame.checkOnline(applicationFrame) && 
						remoteContext.checkSignIn())
		        {
					// When a catalog already exists and was imported under a different, non-empty
					// user name, the user must confirm before continuing. Declining runs
					// failAction and stops.
					if(StoreManager.getInstance().isRawStoreCatalogExists()) 
					{
			            if( !Preferences.get(Preferences.KEY_USERNAME).equals(Preferences.get(Preferences.KEY_STORE_USERNAME)) && 
							!Preferences.get(Preferences.KEY_STORE_USERNAME).equals("") &&
							!displayDifferentUserDialog())
			            {
					
							if( failAction != null )
							{
								failAction.run();
							}
			            
			            	return;
			            }
					}
		
					Util.invokeAndWait(new Runnable() {
						public void run() 
						{
							try {
								// Constructed and discarded. A FilestoreException from it skips
								// the chooser and is reported by the catch below.
								new ServerFile("@geocities/sitebuilder:/");
								ImportStoreChooserDialog chooser = null; 
								if(Util.getActiveWindow() instanceof Frame) 
									chooser = new ImportStoreChooserDialog(
											(Frame)Util.getActiveWindow(), 
									        Util.msg( "import.store.chooser.dialog.title" ));
								else
									chooser = new ImportStoreChooserDialog(
											(Dialog)Util.getActiveWindow(), 
									        Util.msg( "import.store.chooser.dialog.title" ));
				            
								// A closed chooser or no selected store counts as a failure.
								if(!chooser.getResult() || (chooser.getSelectedStore() == null) ) { 
									if( failAction != null )
									{
										failAction.run();
									}
	
									return;
									} 
						        
						        
								FilestoreFactory.WebSite store = chooser.getSelectedStore();
								Window activeWindow = Util.getActiveWindow();
								ProgressDialog dialog = activeWindow instanceof Frame ?
									new ProgressDialog((Frame)activeWindow, Util.msg( "import.store.progress.message" )) :
									new ProgressDialog((Dialog)activeWindow, Util.msg( "import.store.progress.message" ));

									// The catalog path is built from the store ID, and
									// ImportThread starts with the site's auto path as its local
									// folder.
									ServerFile path = new ServerFile( "@store:/" + store.getStoreID() + "/catalog.xml" );
					
									ImportThread importThread = new ImportThread(dialog, Site.AUTO_PATH, path, afterAction, failAction, store);
				        			importThread.start();
				        				
									// The worker is started before the dialog is shown so progress
									// begins at once. When setVisible returns, die is set so a
									// worker still running stops before its next file.
									dialog.setVisible( true );
									importThread.die = true; 
								}
								catch (FilestoreException ex) { Util.reportException(ex); };
							}
						});
				}
				else
				{
					if( failAction != null )
					{
						failAction.run();
					}
				}
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
			new Thread(process).start();
		} else {
			process.run();
		}
	}
	
	/**
	 * Link text comes from the localized message "server.store.url", shown in the export-store
	 * warnings.
	 */
	private static String getExportStoreLink()
	{	
		return Util.msg("server.store.url");
	}
    
	/**
	 * Shows the different-user prompt naming the stored store user, parented to the active window
	 * as a Frame or a Dialog. The caller goes on only when it returns true.
	 */
	private boolean displayDifferentUserDialog()
	{
		JEditorPane message = Util.createEditorPane( Util.msg( "store.change.user.import.catalog", 
																Preferences.get( Preferences.KEY_STORE_USERNAME )),
																UIManager.getFont( "Label.font" ));
		if(Util.getActiveWindow() instanceof Frame)
			return DifferentWebsiteDialog.show( ( Frame )Util.getActiveWindow(), message, Preferences.get( Preferences.KEY_STORE_USERNAME ));
		else
			return DifferentWebsiteDialog.show( ( Dialog)Util.getActiveWindow(), message, Preferences.get( Preferences.KEY_STORE_USERNAME ));
	}
		
	/**
	 * Variant used during a site import. It returns 0 when the current website has no store ID;
	 * otherwise it downloads the catalog and all its images under the site and returns how far it
	 * got. Unlike ImportThread, it saves the store preferences first and removes old images after
	 * every catalog reload.
	 */
	public static int importStoreCatalog(ImportSiteAction.ImportProgressDialog dialog) throws FilestoreException
	{
		FilestoreFactory.WebSite website = FilestoreFactory.getCurrentWebSite();
		
	    if( website.getStoreID() == null || website.getStoreID().equals( "" ))
	    {
	    	return 0;
	    }
	    
		Site site = Site.getActiveSite();
		
		Preferences.set( Preferences.KEY_SITE_STORE , website.getStoreID() );
		Preferences.set( Preferences.KEY_STORE_USERNAME , 
			Preferences.get( Preferences.KEY_USERNAME ));
		Preferences.set( Preferences.KEY_SITE_STORE_WEBSITE , website.toString());
		
		ServerFile path = new ServerFile( "@store:/" + website.getStoreID() + "/catalog.xml" );
		// The individual bar's old maximum is the base offset for the cumulative bar's value
		// below.
		int progressBarOldMax = dialog.getIndividualProgressBar(0).getMaximum();
		ServerFile []rawFiles = new ServerFile[] { path };
		String localPath = Site.AUTO_PATH;
		
		for( int i=0 ; i<rawFiles.length ; i++ )
		{
			ServerFile file = rawFiles[ i ];
			try
			{
				String relativePath = file.getName();
				
				if (!relativePath.startsWith("/")) {
				    relativePath = "/" + relativePath;
				}
				
				relativePath = localPath + relativePath;
				site.getAsset( relativePath );
			

				dialog.getMessage().setText( file.getName() );
		
				File localFile = new File( site.getLocalPath() , Util.changestr( "/" , relativePath , File.separator ));
				createDir( site , localFile.getParentFile() );
			
				int retries = 0;
			
                while(true) {
                    try
                    {				
                        try (InputStream in = file.getInputStream(); OutputStream out = new FileOutputStream( localFile ))
                        {
                            Util.send( in , out );
                        }
                        break;
                    }
                    catch( FilestoreException ex ) 
                    {
                        // Same result code 33 handling as ImportThread, but it returns the index
                        // reached instead of running a callback.
                        if(ex.getResultCode() == 33) 
                        {
							String exportLink = getExportStoreLink();

							JEditorPane message = Util.createEditorPane( Util.msg( "store.export.text", exportLink),
														UIManager.getFont( "Label.font" ));
                            
							JOptionPane.showMessageDialog( Util.getActiveWindow(), 
								message, Util.msg("warning"), JOptionPane.WARNING_MESSAGE );

							dialog.dispose();

							return i;
                        }
						else
						{
							// Three attempts per file, as in ImportThread. For the catalog, option
							// is forced to 2 so the import stops; for an image, the user may
							// continue past it.
							if (retries == 2)
							{
								int option = 0;
								if (file == path)
								{
									JOptionPane.showMessageDialog(dialog, 
										Util.msg( "import.store.catalog.error" ), Util.msg( "error" ), JOptionPane.ERROR_MESSAGE );

									option = 2;
								}
								else
								{
									LabelInfo labelInfo = LabelInfo.parse( Util.msg( "continue" ));
									Object options[] = new Object[] {
										labelInfo.getText(),
										Util.msg( "cancel" )
									};

									option = JOptionPane.showOptionDialog(
										Util.getActiveWindow(),
										Util.msg( "import.store.error.generic", file.getName() ),
										Util.msg( "warning" ),
										JOptionPane.DEFAULT_OPTION,
										JOptionPane.WARNING_MESSAGE,
										null,
										options,
										options[ 0 ]
										);
								}

								if ( option == 1 || option == 2)
								{
									//user cancels
									dialog.dispose();

									return i;
								}
							}
							else {
								retries++;
								continue;
							}
                        }
                    }
                    break;
                }
				
				site.addAsset( localFile );
				
                if( file == path )
                { 					
					// Old images are removed right after the reload, whatever the image counts, so
					// every catalog image is downloaded again.
					StoreManager.getInstance().reloadCatalog(false);
           			cleanUpOldImages();
					
					// If no catalog was loaded, the import stops and returns 0, the index of the
					// catalog entry.
					if( ! StoreManager.getInstance().isCatalogLoaded())
					{
                   		dialog.dispose();
                   		
						return i;
                    }
					
                	ArrayList<ServerFile> imageFiles = new ArrayList<ServerFile>();
					boolean showPublishError = getAllCatalogImages(imageFiles);
					
					if(showPublishError) {
						LabelInfo labelInfo = LabelInfo.parse( Util.msg( "continue" ));
						
						Object options[] = new Object[] 
						{
							labelInfo.getText(),
							Util.msg( "cancel" )
						};

						int option = JOptionPane.showOptionDialog(
							Util.getActiveWindow(),
							Util.msg( "import.store.image.error" ),
							Util.msg( "warning" ),
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null,
							options,
							options[ 0 ]
						);
						
						if ( option == 1) 
						{
							//user cancels
							dialog.dispose();

							return i;
						}
					}

    				// Same restart as ImportThread: the image list replaces the array, files go to
    				// the store image folder, and i = -1 makes the next iteration index 0.
    				rawFiles = imageFiles.toArray(new ServerFile[imageFiles.size()]);

					localPath = Site.STORE_IMAGE_PATH;
					dialog.getCumulativeProgressBar().setMaximum(imageFiles.size() + 1);
					i = -1; //Start from beginning	

                }
            } 
			catch( IOException e )
			{
           		// An I/O error stops the import with no prompt and returns the index of the
           		// failing file.
           		return i;
			}
			
			// For example, with an old maximum of 5, finishing image index 3 sets the cumulative
			// bar to 8.
			dialog.getCumulativeProgressBar().setValue( progressBarOldMax + i);
		}
	
		// Saved so the interactive import can later compare it with a freshly loaded catalog.
		if( StoreManager.getStore().getTimeStamp() != null )
			Preferences.set(Preferences.KEY_STORE_PUBLISH_TIMESTAMP, 
				StoreManager.getStore().getTimeStamp());
	
		Util.invokeAndWait(new Runnable() {
			public void run() 
			{
				Page []pages = ApplicationFrame.getInstance().getOpenPages();
			
				for( int i=0 ; i<pages.length ; i++ )
				{
					updateStoreElements( pages[ i ] );
					pages[ i ].validateElementLocations();
					pages[ i ].setModified( true );
				}
			}
		});

		// Reached only after every file; returns the image count plus one for the catalog, so 10
		// images give 11.
		return rawFiles.length + 1;
	}
		
	/**
	 * Deletes each local file in the store image folder from disk and removes it from the site.
	 * Entries that are not LocalAsset are left alone, and nothing happens when the folder asset is
	 * not a LocalDirectoryAsset.
	 */
	private static void cleanUpOldImages()
	{
       	Site site = Site.getActiveSite();
		Asset storeImage = site.getAsset( Site.STORE_IMAGE_PATH );
		
		if( storeImage instanceof LocalDirectoryAsset )
		{
			// Image folder exists,
			// delete all the old images
			LocalDirectoryAsset dir = ( LocalDirectoryAsset )storeImage;
			RelativePathAsset[] files = dir.list();
	
			for( int i=0; i < files.length ; i++ )
			{
				if( files[ i ] instanceof LocalAsset )
				{
		            ( ( LocalAsset )files[ i ] ).getLocalPath().delete();
		            site.removeAsset( files[ i ] );
		        }
		    }
		}
    }
            
	/**
	 * Converts each catalog image URL into a server file appended to result. Entries equal to the
	 * localized error marker are added only once, prefixed with the "store.image.url" message, and
	 * make the method return true. A URL whose ServerFile cannot be built is printed and skipped.
	 */
	private static boolean getAllCatalogImages(ArrayList <ServerFile> result)
	{
        String []imageURLs = StoreManager.getStore().getAllImages();
        boolean showPublishError = false;
        
        for(int j = 0; j < imageURLs.length; j++) 
        {
        	try
            {
				if (imageURLs[j].equals(Util.msg("store.error.image")))
				{
					if (!showPublishError)
					{
						showPublishError = true;
						
                        result.add(new ServerFile( "@url:/" + Util.msg("store.image.url") + imageURLs[j]));
					}
				}
				else 
					result.add(new ServerFile( "@url:/" + imageURLs[j]));
            }
        	catch( FilestoreException ex )
			{
				ex.printStackTrace();
            }
        }
        
        return showPublishError;
    }
	
	/**
	 * Counts the entries in the local store image folder, subfolders included, or returns -1 when
	 * the folder is missing, so that case never equals a list size.
	 */
	private int getImageCount()
	{
		File file = new File(Site.getActiveSite().getLocalPath(), Site.STORE_IMAGE_PATH);
		
		if (file.exists() && file.isDirectory())
		{
			return file.listFiles().length;
		}
		return -1;
	}
}

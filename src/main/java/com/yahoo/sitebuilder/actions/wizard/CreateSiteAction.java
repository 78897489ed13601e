/*
 * Creates a new site from the wizard's answers. First it checks the site name and parent folder,
 * then creates the site folder, then fills it with pages built from templates. actionPerformed
 * calls isDirectoryValid without the "folder does not exist" prompt and then createSiteDirectory.
 * On success it moves the wizard on and calls populateSite, which hands NewSiteAction.newSite a
 * callback. That callback builds either one blank page or the picked template pages through
 * create. create gives each page a file and an asset, optionally adds a shared navigation bar from
 * createNavbar, publishes the page locally and opens it in the editor. Wizard answers come from
 * the XML context's value map under keys such as siteName, defaultSiteDirectory, pageType and
 * pickedPages.N.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.NewSiteAction;
import com.yahoo.sitebuilder.actions.SavePageAction;
import com.yahoo.sitebuilder.actions.navbar.SaveNavbarAction;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.elements.NavbarPlaceholderElement;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.templates.StaticTemplate;
import com.yahoo.sitebuilder.templates.TemplateFactory;
import com.yahoo.sitebuilder.wizards.NewSiteXMLHandler;
import com.yahoo.sitebuilder.wizards.WizardPanel;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

public class CreateSiteAction extends WizardStepAction {
	public CreateSiteAction(XMLLayout xmlContext, Element stepElement) {
		super(xmlContext, stepElement);
	}
	
	public void actionPerformed(ActionEvent e) {
		final Map<String, Object> values = getXMLContext().getValues();
		Map<String, String> messages = getMessageMap();
		
		// Passing false means a missing parent folder is accepted without asking. isDirectoryValid
		// deletes every folder it made while checking, so createSiteDirectory below has to create
		// them again.
		if (!isDirectoryValid(values, messages, false)) {
			return;
		}

		File file = createSiteDirectory(values, messages);
		if (file != null) {
			// The wizard is advanced before the site is filled, and only when a site folder was
			// obtained.
			showNextStep();
			populateSite(file, values);
		}
		
		// Thumbnails are made on a separate thread for the pages open at this point. An
		// IOException for one page is printed and the loop goes on with the next page.
		Page[] pages= ApplicationFrame.getInstance().getOpenPages();
		new Thread() {
			public void run() {
            	for (Page page : pages) {
					try {
						SavePageAction.createThumbnail(page);
					} catch (IOException e) {
						e.printStackTrace();
					}
            	}
			}
		}.start();
	}
	
	/**
	 * Resolves defaultSiteDirectory to a canonical path and creates it with any missing ancestors.
	 * It then creates siteName inside it and returns that folder. Every failure shows an error
	 * dialog and returns null, except one: an existing plain file at the site path throws
	 * IllegalArgumentException. An existing site folder is returned as it is.
	 */
	protected File createSiteDirectory(Map<String, Object> values, Map<String, String> messages) {
        File parent = new File((String)values.get("defaultSiteDirectory"));
        if (parent == null) {
         	JOptionPane.showMessageDialog(Util.getActiveWindow(), MessageFormat.format(messages.get("mkdir.error.generic"), new String[] { parent.getAbsolutePath() }), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
         	return null;
        }
        
        try {
        	if(parent != null)
        		parent = parent.getCanonicalFile();
        } catch (IOException ex) {
        	ex.printStackTrace();
			JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("newSite.dir.not.valid"), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
			return null;
        }
         
        // mkdirs creates every missing ancestor, so a deep new path such as a/b/c needs only this
        // one call.
        if (!parent.exists() && !parent.mkdirs()) {
        	JOptionPane.showMessageDialog(Util.getActiveWindow(),  MessageFormat.format(messages.get("mkdir.error.generic"), new String[] { parent.getAbsolutePath() }), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
            return null;
        }
      
        File file = null;
        try {
			file = new File(parent, (String)values.get("siteName"));
	        if(file != null)
	        	file = file.getCanonicalFile();
		} catch (IOException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("newSite.dir.not.valid"), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
        // This case throws instead of showing a dialog, so the caller gets no null result here.
        if (file.exists() && !file.isDirectory()) {
        	throw new IllegalArgumentException("the path " + file + " is a file, not a directory");
        }
        
        // mkdir without the "s" is enough because the parent is known to exist by this point.
        if (!file.exists() && !file.mkdir()) {
        	JOptionPane.showMessageDialog(Util.getActiveWindow(), MessageFormat.format(messages.get("mkdir.error.generic"), new String[] { file.getAbsolutePath() }), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
            return null;
        }
        
        return file;
	}
	
	/**
	 * Image loading for picture elements is turned off while pages are built. The callback turns
	 * it back on even when building fails, because the catch reports the exception and then falls
	 * through to that line. Toolbar and menu items are enabled before the new site is created.
	 */
	private void populateSite(File file, final Map<String, Object> values) {
        PictureElement.setImageLoadingEnabled(false);
        Util.enableAllToolBarItems(ApplicationFrame.getInstance().getToolBar());
        Util.enableAllMenuItems(ApplicationFrame.getInstance().getJMenuBar());
        final NewSiteXMLHandler.Style style = (NewSiteXMLHandler.Style)values.get("templateKey");
        final String category = (String)values.get("templateCategory");
        NewSiteAction.newSite(file, new Runnable() {
            public void run() {
                try {
                    WizardPanel panel = (WizardPanel)getXMLContext().getRootComponent();
                    // The panel's after-action is read before any page is built and is run only at
                    // the end.
                    Runnable afterAction = panel.getAfterAction();
                    // pageType "blank" gives a single page. Any other value builds the picked
                    // templates and stores the template category and style in Preferences, with an
                    // empty string when no style was chosen.
                    if (values.get("pageType").equals("blank"))
                        createBlankPage();
                    else {
                        createMultiplePages(values);
                        Preferences.set(Preferences.KEY_TEMPLATE_CATEGORY, category);
                        Preferences.set(Preferences.KEY_TEMPLATE, style == null ? "" : style.toString());
                    }
                    
                    NewSiteXMLHandler.cleanup();
                    // The after-action runs only after cleanup, and it is skipped if page building
                    // throws.
                    if (afterAction != null)
                        afterAction.run();
                }
                catch (Exception ex) {
                    Util.reportException(ex);
                }

                PictureElement.setImageLoadingEnabled(true);

                ApplicationFrame.getInstance().repaint();
            }
        });
	}
	
    /**
     * Passes a null navbar name, so create removes the navbar placeholder from the blank page.
     */
    private void createBlankPage() {
        StaticTemplate template = (StaticTemplate)TemplateFactory.getTemplate("blank");
        ArrayList<StaticTemplate> templates = new ArrayList<StaticTemplate>();
        templates.add(template);
        
        create(null, templates);
    }
    
    /**
     * Template names are read from pickedPages.0 up to pickedPages.(count-1); for example, a count
     * of 3 reads pickedPages.0, .1 and .2. A navbar is used only when includeNavbar is
     * Boolean.TRUE. Only the last segment of the default navbar path is kept as its name, and no
     * file is created here.
     */
    private void createMultiplePages(Map<String, Object> values) {
        int pageCount = (Integer)values.get("pickedPages.count");
        System.err.println("#### VALUES: " + values);
        String navbarName = null;
        if (Boolean.TRUE.equals(values.get("includeNavbar"))) {
            File navbar = new File(Site.getActiveSite().getLocalPath(), (Site.NAVBAR_PATH + "/" + Util.msg("navbar.default.name")).replace('/', File.separatorChar));
            navbarName = navbar.getName();
        }
        
        ArrayList<StaticTemplate> templates = new ArrayList<StaticTemplate>();
        for (int i = 0; i < pageCount; ++i) {
            StaticTemplate template = (StaticTemplate)TemplateFactory.getTemplateByName((String)values.get("pickedPages." + i));
            templates.add(template);
        }

        create(navbarName, templates);
    }

    /**
     * Each template is fetched again by its unique name and its page is taken from that fresh
     * copy. If any template gives no page, the method returns at once: earlier pages stay
     * unpublished and no navbar is made. After every page has an asset, the navbar is built and
     * each page is published to its file and opened.
     */
    private void create(String navbarName, ArrayList<StaticTemplate> pageTemplates) {
		ArrayList<Page> pages= new ArrayList<Page>();
        Site site = Site.getActiveSite();
        for (int i = 0; i < pageTemplates.size(); ++i) {
        	
            StaticTemplate template = (StaticTemplate)pageTemplates.get(i);
            template  = (StaticTemplate)TemplateFactory.getTemplateByName(template.getUniqueTemplateName());
            final Page page = template.getPage();
            
            if (page == null) {
                return;
            }
			// The page title determines the nav bar button title.
			if (page.getTitle() == null || page.getTitle().equals("")) {
				// For example, "ContactPage" becomes "Contact", and "Photo Page" becomes "Photo "
				// with its trailing space kept.
				String title = template.getSimpleName();
				if (title.indexOf("Page") != -1) {
					page.setTitle(title.substring(0, title.indexOf("Page")));
				} else {
					page.setTitle(title);
				}
			}

			
			// If the default file already exists, derive the file name from the template name.
			String fileName = pageTemplates.get(i).getDefaultFileName();
			File file = new File(site.getLocalPath(), fileName);
			// For example, if the default file exists and the simple name is "About Us", the name
			// becomes "about_us.html". This fallback name is used whether or not it exists too.
			if (file.exists()){
				fileName=pageTemplates.get(i).getSimpleName().toLowerCase();
				fileName=fileName.replaceAll(" ", "_");
				fileName+=".html";
			}
            // Asset paths are relative to the site and start with a slash, as in "/about_us.html".
            final String relativePath = "/"+fileName;
            
            Asset pageAsset = site.getAsset(relativePath);
            if (pageAsset == null) {
                // Create an empty file before creating the page asset.
                file = new File(site.getLocalPath(), fileName);
                // The empty file is written before createPageAsset is called. An IOException here
                // is ignored, and the asset is still created.
                try {
                	FileOutputStream out = new FileOutputStream(file);
                	out.close();
                } catch (IOException ex) {}
                pageAsset = site.createPageAsset(relativePath);
            }
            // The page is attached only when the asset is a PageAsset.
            if (pageAsset instanceof PageAsset) {
                page.setPageAsset((PageAsset)pageAsset);
            }
            
			pages.add(page);
		}
        
        // Create navbar and assign it to pages
        NavbarPage navbarPage = null;
        // The navbar is built only after the loop because createNavbar links each button to its
        // page's asset.
        if (navbarName != null) {
            navbarPage = createNavbar(navbarName, pages);
        }
        
        final NavbarPage navBar= navbarPage;
        for (int i = 0; i < pages.size(); ++i) {
			final Page page = pages.get(i);
            if (navBar != null) {
                // Each page gets its own clone of the navbar. The clone is inserted on the event
                // thread, and this code waits for it so that the published output includes it.
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        page.insertNavbar(new NavbarElement((NavbarPage)navBar.clone()));
                    }
                });
            }
            // If we don't set navbar, remove navbar place holder.
            else {
                removeNavbar(page);
            }
			try {
				File path = page.getPageAsset().getLocalPath();
				// The page is published into a string first and then written to its file in one
				// call. The writer is closed even if the write fails.
				StringWriter pageBuffer = new StringWriter();
				PublishContext context = PublishContext.createLocalContext();
				PublishingEngine.publishPage(context, page, pageBuffer);
				Writer out = new FileWriter(path);
				try {
					out.write(pageBuffer.toString());
				} finally {
					out.close();
				}

				
				// On the event thread, any open page with the same asset (compared by identity) is
				// removed before the new page is added. The site is marked modified, while the
				// page is marked unmodified because its file now matches it.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ApplicationFrame applicationFrame= ApplicationFrame.getInstance();
						Page[] pages= applicationFrame.getOpenPages();
						for (int i = 0 ; i < pages.length; i++) {
							if (pages[i].getPageAsset() == page.getPageAsset()) {
								applicationFrame.removePage(pages[i]);
							}
						}
						applicationFrame.addPage(page, true);
						Site.getActiveSite().setModified(true);
						page.setModified(false);
					}
				});
				
				SavePageAction.createThumbnail(page);
			} catch (Exception e) {
				// A failure for one page is reported, and the loop goes on with the next page.
				Util.reportException(e);
			}
		}

        // invokeLater runs tasks in order, so this runs after every queued addPage. The first open
        // page named index.html becomes active; if there is none, the active page stays as it was.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Page[] pages= ApplicationFrame.getInstance().getOpenPages();
                for (Page page : pages) {
                    if (page.getPageFileName().equals("index.html")) {
                        ApplicationFrame.getInstance().setActivePage(page);
                        break;
                    }
                }
            }
        });
    }
    
    /**
     * Removes navbar placeholder components so that pages without a navbar do not keep an empty
     * slot.
     */
    private void removeNavbar(Page page) {
        for (int i = 0; i < page.getComponentCount(); ++i) {
            if (page.getComponent(i) instanceof NavbarPlaceholderElement) {
                page.remove(page.getComponent(i));
            }
        }
    }

    /**
     * Uses the navbar inside the first page's placeholder as the model. It clears its buttons and
     * adds one button per page, in list order. Each button takes the navbar's default font, style
     * and colour and links to its page's asset. A name without ".nav" gets it added, so "Main" is
     * stored under navigation_bars/Main.nav. The list needs at least one page. If the first page
     * has no placeholder, the method throws IllegalArgumentException.
     */
    private NavbarPage createNavbar(String name, List<Page> pages) {
        if (!name.endsWith(".nav")) {
            name = name + ".nav";
        }
        String relativePath = "navigation_bars/" + name;
        
        Page page = (Page)pages.iterator().next();
        for (int i = 0; i < page.getComponentCount(); ++i) {
            if (page.getComponent(i) instanceof NavbarPlaceholderElement) {
                NavbarPage navbarPage = ((NavbarPlaceholderElement)page.getComponent(i)).getNavbarPage();
                // Removing index 0 until the count reaches zero clears every existing button.
                while (navbarPage.getComponentCount() > 0) {
                    navbarPage.remove(0);
                }

                for (Iterator<Page> j = pages.iterator(); j.hasNext(); ) {
                    Page buttonPage = (Page)j.next();
                    NavbarButton button = navbarPage.createNavbarButton();
                    button.setText(buttonPage.getTitle());
					button.setFont(new Font(navbarPage.getDefaultFontFamily(), Font.PLAIN, navbarPage.getDefaultFontSize()));
					button.setBold(navbarPage.isBold());
					button.setItalic(navbarPage.isItalic());
					button.setUnderline(navbarPage.isUnderline());
					button.setForeground(navbarPage.getTextColor());
                    button.setLinkAsset(buttonPage.getPageAsset());
                    navbarPage.add(button);
                }
                
                Site site = Site.getActiveSite();
                NavbarAsset asset = (NavbarAsset)site.getAsset(relativePath);
                // An existing asset at this path is reused; otherwise a new one is created under
                // the name.
                if (asset == null) {
                    asset = site.createNavbarAsset(name);
                }
                navbarPage.setNavbarAsset(asset);
                
                asset.setEditorType(0);
				navbarPage.invalidate();

				// The lock is held across the save call and the wait. The completion callback can
				// enter its synchronized block only once wait releases the lock, so a notify from
				// another thread is not lost.
				final Object lock= new Integer(0);
				synchronized (lock) {
					{
						// Lay out the navbar inside a dummy page with dummy peers.
						Page dummy = new Page();
						// Dummy peers let the navbar be laid out without a visible page. The
						// layout runs on the event thread, and this thread waits for it before the
						// navbar is detached.
						Util.createDummyPeers(dummy);
						Util.invokeAndWait(new Runnable() {
							public void run() {
								// This will set up button size
								dummy.add(navbarPage);
								navbarPage.setSize(navbarPage.getPreferredSize());
								// This will set buttion position
								navbarPage.validate();
							}
						});
						// Detach the navbar from the dummy page.
						dummy.remove(navbarPage);
						Util.removeDummyPeers(dummy);
					}
					SaveNavbarAction.saveNavbarPage(ApplicationFrame.getInstance(), navbarPage, false, new Runnable() {
						public void run() {
							synchronized (lock) {
								lock.notify();
							}
						}
					}, null);
					try {
						// An interrupt ends the wait silently, and the navbar is returned all the
						// same.
						lock.wait();
					}
					catch (InterruptedException ex) {}
				}
                return navbarPage;
            }
        }
        throw new IllegalArgumentException("no navbar placeholder in " + pages.iterator().next());
    }

	/**
	 * Maps the short keys used by isDirectoryValid and createSiteDirectory to localized message
	 * texts.
	 */
	protected Map<String, String> getMessageMap() {
		Map<String, String> result = new HashMap<String, String>();
		result.put("empty.site.name", Util.msg("newSite.empty.site.name"));
		result.put("empty.site.directory", Util.msg("newSite.empty.site.directory"));
		result.put("directory.not.exists", Util.msg("newSite.site.directory.not.exists"));
		result.put("directory.not.dir", Util.msg("newSite.site.directory.not.dir"));
		result.put("directory.not.empty", Util.msg("newSite.directory.not.empty.step1"));
		result.put("sitebuilder.subdirectory", Util.msg("newSite.directory.sitebuilder.directory"));
		result.put("mkdir.error.generic", Util.msg("mkdir.error.generic"));
		return result;
	}
	
    /**
     * This overload shows the confirmation prompt before a missing parent folder is created.
     */
    public static boolean isDirectoryValid(Map<String, Object> values, Map<String, String> messages) {
    	return isDirectoryValid(values, messages, true);
    }
    
	/**
	 * Checks by trying: it creates missing folders, tests them, then deletes every folder it
	 * created, whether the check passes or fails. The first problem found shows a dialog and
	 * returns false. The checks run in this order: name and folder not empty, allowed characters,
	 * parent creatable, site folder absent or empty, and no site.xml in the site folder or any
	 * ancestor.
	 */
	public static boolean isDirectoryValid(Map<String, Object> values, Map<String, String> messages, boolean warnDirNotExists) {
		String siteName = (String)values.get("siteName");
		if (siteName == null || siteName.equals("")) {
			JOptionPane.showMessageDialog(Util.getActiveWindow(), messages.get("empty.site.name"), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		String siteDir = (String)values.get("defaultSiteDirectory");
		if (siteDir == null || siteDir.equals("")) {
			JOptionPane.showMessageDialog(Util.getActiveWindow(), messages.get("empty.site.directory"), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// The site name may not contain " / : * ? < > | or a backslash, may not contain "..", and
		// may not start with ".". For example, "my site" passes, while ".hidden" and "a/b" fail.
		Pattern pattern = Pattern.compile("([^\"/:*?<>|\\\\]+)");
		Matcher m = pattern.matcher(siteName);
		  if(siteName.indexOf("..") > -1||siteName.startsWith(".")||!m.matches()) {
		    JOptionPane.showMessageDialog(Util.getActiveWindow(),
		        Util.msg("invalid.directory.name", new String[] { siteName }), 
		        Util.msg("error"), 
		        JOptionPane.ERROR_MESSAGE);
		    return false;
		  }
		// The folder path may contain slashes, backslashes and colons, but not the other reserved
		// characters or "..". For example, "C:\Sites" passes.
		pattern = Pattern.compile("([^\"*?<>|]+)");
		m= pattern.matcher(siteDir);
		
		if(siteDir.indexOf("..") > -1||!m.matches()) {
			JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("invalid.directory.name",new String[]{siteDir}), Util.msg("error"), 
		        JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		ArrayList<File> parentDirs = new ArrayList<File>();
		File file = new File(siteDir);
		if (file == null) {
			JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("newSite.dir.not.valid"), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		try {
			file = file.getCanonicalFile();
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("newSite.dir.not.valid"), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		if (!file.exists()) {
			// When warnDirNotExists is true, only the OK button goes on; Cancel or closing the
			// dialog returns false.
			if (warnDirNotExists && JOptionPane.showConfirmDialog(Util.getActiveWindow(), MessageFormat.format(messages.get("directory.not.exists"), new String[] { file.getAbsolutePath() }), Util.msg("warning") , JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
				return false;
			}
			
			// Collects missing ancestors, listed farthest-first, until an existing directory is
			// reached. An existing non-directory ancestor fails at once.
			while (file != null) {
				// For example, if siteDir is /a/b/c and only /a exists, parentDirs becomes [/a/b,
				// /a/b/c].
				if (!file.exists()) {
					parentDirs.add(0, file);
					System.err.println("parentDirs: " + file);
				} else if (!file.isDirectory()) {
					JOptionPane.showMessageDialog(Util.getActiveWindow(), MessageFormat.format(messages.get("directory.not.dir"), new String[] { file.getAbsolutePath() }), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
					return false;
					// if an ancestor or itself isn't a directory, there is no point in checking the nearer ancestors 
				} else {
					break;
				}							
				
				file = file.getParentFile();
			}
			
			file = new File(siteDir);
			// mkdirs is given the path as typed, not its canonical form.
			if (!file.mkdirs()) {
				JOptionPane.showMessageDialog(Util.getActiveWindow(), MessageFormat.format(messages.get("mkdir.error.generic"), new String[] { file.getAbsolutePath() }), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
				deleteDirs(parentDirs);
				return false;
			}
		}
		

		file = new File(file, siteName);
		if (file == null) {
			JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("newSite.dir.not.valid"), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		try {
			file = file.getCanonicalFile();
		} catch (IOException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("newSite.dir.not.valid"), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// An existing site folder is accepted only if it is empty. A null listing also passes this
		// check.
		if (file.exists() && file.isDirectory() && file.list() != null && file.list().length > 0) {
			JOptionPane.showMessageDialog(Util.getActiveWindow(), MessageFormat.format(messages.get("directory.not.empty"), new String[] { file.getAbsolutePath() }), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
			deleteDirs(parentDirs);
			return false;
		}
		
		if (file.exists() && !file.isDirectory()) {
			JOptionPane.showMessageDialog(Util.getActiveWindow(), messages.get("directory.not.dir"), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
			deleteDirs(parentDirs);
			return false;
		}
		
		if (!file.exists()) {
			if (!file.mkdirs()) {
				JOptionPane.showMessageDialog(Util.getActiveWindow(), MessageFormat.format(messages.get("mkdir.error.generic"), new String[] { file.getAbsolutePath() }), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
				deleteDirs(parentDirs);
				return false;
			}
			
			// The site folder is added last so that deleteDirs, which works from the end, removes
			// it before its parents.
			parentDirs.add(file);
		}
		
		// Walks from the site folder up to the filesystem root. A site.xml in the folder itself or
		// in any ancestor fails the check.
		for (File parent = file; parent != null; parent = parent.getParentFile()) {
			File xml = new File(parent, "site.xml");
			if (xml.exists()) {
				JOptionPane.showMessageDialog(Util.getActiveWindow(), messages.get("sitebuilder.subdirectory"), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
				deleteDirs(parentDirs);
				return false;
			}
		}
		
		// On success, the folders made only for this check are removed as well;
		// createSiteDirectory creates them again.
		deleteDirs(parentDirs);
		return true;
	}
	
	/**
	 * Deletes from last to first so that children go before parents, because File.delete fails on
	 * a folder that is not empty. For example, [/a/b, /a/b/c, /a/b/c/site] is deleted as site,
	 * then c, then b. Results of delete are ignored.
	 */
	private static void deleteDirs(ArrayList<File> parentDirs) {
		for (int i = parentDirs.size() - 1; i >= 0; i--) {
			parentDirs.get(i).delete();
		}
	}
}

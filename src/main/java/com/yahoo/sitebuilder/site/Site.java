package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.AbstractAsynchronousAction;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.AsynchronousAction;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteThread;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.Version;
import com.yahoo.sitebuilder.actions.CancelAction;
import com.yahoo.sitebuilder.actions.OpenPageAction;
import com.yahoo.sitebuilder.actions.SavePageAction;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.dialogs.PleaseWaitDialog;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.event.SiteChangeEvent;
import com.yahoo.sitebuilder.event.SiteChangeListener;
import com.yahoo.sitebuilder.graphics.ImageDitherer;
import com.yahoo.sitebuilder.graphics.MedianCut;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.messaging.MessageAsset;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.templates.TemplateFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Represents a local site containing assets.
 */
public class Site {

    /**
     * Property name fired when the active site changes.
     */
    public static final String ACTIVE_SITE_PROPERTY = "activeSite";
    /**
     * Relative path to the image directory.
     */
    public static final String IMAGE_PATH = Util.msg("image.path");
    /**
     * Relative path to the file directory.
     */
    public static final String FILE_PATH = Util.msg("file.path");
    /**
     * Relative path to the media directory.
     */
    public static final String MEDIA_PATH = Util.msg("media.path");
    /**
     * Relative path to the auto-generated content directory.
     */
    public static final String AUTO_PATH = Util.msg("auto.path");
    /**
     * Relative path to the auto-generated image directory (by SiteBuilder).
     */
    public static final String AUTO_IMAGE_PATH = Util.msg("auto.image.path");
    /**
     * Relative path to a page's autosave directory.
     */
    public static final String AUTOSAVE_PATH = Util.msg("autosave.path");
    /**
     * Relative path to a page's preview directory.
     */
    public static final String PREVIEW_PATH = Util.msg("preview.path");
    /**
     * Relative path to a page's thumbnail image directory.
     */
    public static final String THUMBNAIL_PATH = Util.msg("thumbnail.path");
    /**
     * Relative path to a page's temporary preview directory.
     */
    public static final String UNTITLED_PREVIEW_PATH = Util.msg("untitled.preview.path");
    /**
     * Relative path to the clipart directory.
     */
    public static final String CLIPART_PATH = Util.msg("clipart.path");
    /**
     * The simulated virtual clipart directory.
     */
    public static final String VIRTUAL_CLIPART_PATH = "/sitebuilder/clipart";
    /**
     * Relative path to the clear pixel image's directory.
     */
    public static final String CLEAR_PIXEL_PATH = Util.msg("clear.pixel.path");
    /**
     * Relative path to the sound directory.
     */
    public static final String SOUND_PATH = Util.msg("sound.path");
    /**
     * Relative path to the navbar directory.
     */
    public static final String NAVBAR_PATH = Util.msg("navbar.path");

    /**
     * Everything loaded from under this relative path becomes an image asset regardless of its
     * extension; see loadAsset.
     */
    public static final String STORE_IMAGE_PATH = Util.msg("store.image.path");

    /**
     * The value of the variants preference, if it isn't set in the template properties.
     */
    public static final String DEFAULT_VARIANTS = "home, services, aboutUs, contactUs, blank, "
            + "productWizard";

    /**
     * The value of the wizard.dialog preference, if it isn't set in the template properties.
     */
    public static final String DEFAULT_WIZARD_DIALOG = "com.yahoo.sitebuilder.wizards." +
            "StoreWizardDialog";

    /**
     * The currently active site, meaning the one that is currently open.
     */
    private static Site activeSite;

    /**
     * A set to fire changes to active site listeners.
     */
    private static PropertyChangeSupport propertyChangeSupport =
            new PropertyChangeSupport(Site.class);

    /**
     * A list of listeners to fire when the site templates change.
     */
    private static List<ChangeListener> templateChangeListeners = new ArrayList<ChangeListener>();

    /**
     * The directory containing the site.
     */
    private File path;

    /**
     * The assets keyed by their path relative to the path field.
     */
    private Map<String, RelativePathAsset> relativePathAssets =
            new HashMap<String, RelativePathAsset>();

    /**
     * All assets added to this site.
     */
    private List<Asset> assets = new ArrayList<Asset>();

    /**
     * A set of assets with virtual paths that are part of the site.
     */
    private static Map<String, RelativePathAsset> sharedAssets;

    /**
     * Listeners notified of site changes.
     */
    private List<SiteChangeListener> siteChangeListeners = new ArrayList<SiteChangeListener>();

    /**
     * Preference that may or may not have been set.
     */
    private Map<String, String> preferences = new HashMap<String, String>();

    /**
     * If true, then the site has unsaved changes
     */
    private boolean modified;

    /**
     * Queued changes, applied together by performQueuedUpdates.
     */
    private Set<LocalAsset> deletedAssets = new HashSet<LocalAsset>();
    /**
     * Maps each asset to be moved to its destination file. A directory contributes one entry for
     * itself and one per asset inside it.
     */
    private Map<LocalAsset, File> renamedAssets = new HashMap<LocalAsset, File>();
    /**
     * Navbar assets queued by queueUpdate; their references across the site are rewritten on the
     * next commit.
     */
    private Set<LocalAsset> updatedAssets = new HashSet<LocalAsset>();

    /**
     * The site template properties.
     */
    private static Map<String, String> templates;

    /**
     * Volatile because it is read from other threads. Once startClosing sets it, nothing here
     * clears it.
     */
    private volatile boolean isClosing;


    /**
     * Every construction and finalization adjusts the static count under the Site.class lock and
     * prints how many Site instances are still in memory.
     */
    protected Site(File path) {
        synchronized (Site.class) {
            System.out.println((++count) + " sites in memory");
        }
        this.path = path;
    }

    public void finalize() {
        synchronized (Site.class) {
            System.out.println((--count) + " sites in memory");
        }
    }

    /**
     * Return the active site, or null.  The active site is the one that was opened last.
     * @return the active site
     */
    public static Site getActiveSite() {
        return activeSite;
    }

    /**
     * Set the active site, meaning the one that is currently open.
     */
    public static void setActiveSite(Site site) {
        // Listeners receive the old and new site; PropertyChangeSupport sends nothing when both
        // are the same non-null site.
        Site oldSite = activeSite;
        activeSite = site;
        propertyChangeSupport.firePropertyChange(ACTIVE_SITE_PROPERTY, oldSite, site);
    }


    /**
     * Add a property change listener for the active site property.
     */
    public static void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Add a property change listener for a specific property.
     */
    public static void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(name, listener);
    }

    /**
     * Remove a property change listener added with addPropertyChangeListener().
     */
    public static void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Remove a property change listener added with addPropertyChangeListener().
     */
    public static void removePropertyChangeListener(String name, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(name, listener);
    }

    /**
     * Open the site at the given path.
     * @throws IOException if there was a problem reading site.xml
     * @throws NullPointerException if path is a null File
     */
    public static Site openSite(File path, Component errorParent) throws IOException {
        // A null path is rejected here. A path that is not an existing directory is rejected by
        // open() with IllegalArgumentException.
        if (path == null) throw new NullPointerException();
        Site result = new Site(path);
        result.open(errorParent);
        return result;
    }

    /**
     * Open an empty site with a null path.
     */
    public static Site openDummySite() throws IOException {
        // A null path skips all disk access in open(); getRelativePathFor throws
        // IllegalArgumentException on such a site.
        Site result = new Site(null);
        result.open(null);
        return result;
    }

    /**
     * Return a 16x16 or a 48x48 icon depending on the parameters.
     * @param size Either SMALL_ICON (16) or LARGE_ICON (48)
     * @param quality Either QUALITY_FAST (2) or QUALITY_BEST (3)
     * @return a 16x16 or a 48x48 icon depending on size
     * @throws IllegalArgumentException if the size or quality parameters are bad
     */
    public static Icon getIcon(int size, int quality) {
        // Only the size selects the icon; quality is validated but otherwise ignored.
        if (quality != 2 && quality != 3) {
            throw new IllegalArgumentException("quality must be QUALITY_FAST or QUALITY_BEST");
        }
        if (size == 16) return Util.getIcon("SiteFolder.gif");
        if (size == 48) return UIManager.getIcon("Document.icon");
        throw new IllegalArgumentException("size must be SMALL_ICON or LARGE_ICON");
    }

    /**
     * Returns true if path is the root of a site.  Just looks for a site.xml file.
     */
    public static boolean isSite(File path) {
        // A site needs a directory holding a regular file named site.xml; a directory named
        // site.xml does not count.
        if (path == null) return false;
        if (path.exists() && path.isDirectory()) {
            File siteFile = new File(path, "site.xml");
            if (siteFile.exists() && !siteFile.isDirectory()) return true;
        }
        return false;
    }

    private static int count;

    /**
     * Returns true if the path or one of its children is the root of a site.
     */
    private static boolean recursiveContainsSite(File path) {
        // Any regular file named site.xml at any depth counts. Directories named sitebuilder are
        // never descended into.
        File list[] = path.listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isDirectory() && !file.getName().equals("sitebuilder")) {
                    boolean result = recursiveContainsSite(file);
                    if (result) return true;
                } else {
                    if (file.getName().equals("site.xml")) return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if one of the directories under the directory path
     * contains a site.xml file.
     */
    public static boolean containsNestedSite(File path) {
        // Only subdirectories are searched, so a site.xml directly inside path does not count as a
        // nested site.
        File list[] = path.listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isDirectory() && !file.getName().equals("sitebuilder")) {
                    boolean result = recursiveContainsSite(file);
                    if (result) return true;
                }
            }
        }
        return false;
    }

    protected void open(Component errorParent) throws IOException {
        // open performs file I/O and waits on the event thread through refresh(), so it must not
        // run on the event dispatch thread.
        assert(!SwingUtilities.isEventDispatchThread()) : "unsafe to do I/O from event thread";

        // A path that does not exist is rejected here too, since isDirectory is false for it.
        if (path != null && !path.isDirectory()) {
            throw new IllegalArgumentException("the path " + path + " is a file, not a directory");
        }

        // The wait dialog needs a Frame or Dialog owner. That is the error parent itself if it is
        // a window, else its nearest window ancestor, else the application frame when not
        // headless. With no such owner no dialog is shown.
        Window parent = null;
        if (errorParent instanceof Window) {
            parent = (Window) errorParent;
        } else {
            parent = (Window) SwingUtilities.getAncestorOfClass(Window.class, errorParent);
        }
        if (parent == null && !Util.isHeadless()) parent = ApplicationFrame.getInstance();
        // show a "please wait" window while the site is opened
        final PleaseWaitDialog dialog;
        if (parent instanceof Frame) {
            dialog = new PleaseWaitDialog((Frame) parent,
                    Util.msg("please.wait.opening.site.title"),
                    Util.msg("please.wait.opening.site.message", Util.getDisplayPath(path)));
        } else if (parent instanceof Dialog) {
            dialog = new PleaseWaitDialog((Dialog) parent,
                    Util.msg("please.wait.opening.site.title"),
                    Util.msg("please.wait.opening.site.message", Util.getDisplayPath(path)));
        } else {
            dialog = null;
        }
        // Showing and disposing are both queued on the event thread. This thread is not the event
        // thread, so the dispose in the finally block is queued after the show and always runs
        // later.
        if (dialog != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dialog.setVisible(true);
                }
            });
        }

        if (path != null) {
            try {
                // clear out the publish info of the shared assets
                if (sharedAssets != null) {
                    // Shared assets are static and reused by every Site, so publish data read from
                    // a previously opened site.xml must not carry over into this one.
                    for (Iterator i = sharedAssets.values().iterator(); i.hasNext();) {
                        RelativePathAsset asset = (RelativePathAsset) i.next();
                        ((AbstractAsset) asset).lastPublishDate = null;
                        ((AbstractAsset) asset).lastPublishMembername = null;
                        ((AbstractAsset) asset).lastPublishContext = null;
                    }
                }
                // First pass: preferences only, so they are in place before refresh() scans the
                // disk.
                File siteXML = new File(path, "site.xml");
                if (siteXML.exists()) {
                    FileInputStream siteXMLIn = new FileInputStream(siteXML);
                    try {
                        readSiteXML(siteXMLIn, true);
                    } finally {
                        siteXMLIn.close();
                    }
                }

                refresh();

                // Second pass: assets and their publish data. It has to follow refresh(), because
                // parseAssetID resolves relative-path IDs through getAsset, which returns null for
                // assets not loaded yet. The publish info and cached dependencies of those assets
                // would then be skipped.
                if (siteXML.exists()) {
                    FileInputStream siteXMLIn = new FileInputStream(siteXML);
                    try {
                        readSiteXML(siteXMLIn, false);
                    } finally {
                        siteXMLIn.close();
                    }
                }

                // refresh() fires a site change for every asset it adds, and each one marks the
                // site modified; a freshly opened site starts unmodified.
                setModified(false);
            } finally {
                if (dialog != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            dialog.dispose();
                        }
                    });
                }
            }
        } else {
            // A site with a path becomes active inside refresh(); the dummy site never refreshes,
            // so it is made active here.
            setActiveSite(this);
        }
    }

    public boolean isDummySite() {
        return path == null;
    }

    private String getAutoSaveRelativePath(File file) {
        // Strips the canonical autosave directory from the front of file's path, so file must be a
        // canonical path under it. For autosave directory D, the file D/sub/page.html yields
        // /sub/page.html, which is then resolved against the site root.
        File autoSavePath = new File(getLocalPath(), Util.changestr("/", AUTOSAVE_PATH, File.separator));
        try {
            autoSavePath = autoSavePath.getCanonicalFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Util.changestr(File.separator,
                file.getPath().substring(autoSavePath.getPath().length()), "/");
    }

    /**
     * Return an array containing any files for assets that have backups that are newer in the autosave directory.
     * @return the autosave backups .
     */
    public File[] getAutoSaveRecoverFiles() {
        try {
            // The site path is canonical, so the autosave files listed below share the prefix that
            // getAutoSaveRelativePath cuts off.
            final File sitePath = getLocalPath().getCanonicalFile();

            File autoSavePath = new File(sitePath, Util.changestr("/", AUTOSAVE_PATH, File.separator));
            File[] files = Util.recursiveFileList(autoSavePath);
            if (files == null) return new File[0];

            Set<File> result = new HashSet<File>();
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    File originalFile = new File(getLocalPath(), getAutoSaveRelativePath(files[i]));
                    // File.lastModified is 0 for a missing file, so a backup whose original no
                    // longer exists is always offered for recovery.
                    if (files[i].lastModified() > originalFile.lastModified()) {
                        result.add(files[i]);
                    }
                }
            }
            return result.toArray(new File[result.size()]);
        }

        catch (IOException ex) {
            Util.reportException(ex);
            return new File[0];
        }
    }

    /**
     * Download the content package at the indicated URL.  The package is saved using the
     * indicated local name.
     * @param jar The URL of a zip file containing a content package
     * @param localName the name to give to the local zip file
     * @return the location on the local drive of the downloaded zip file
     */
    public static File installContentPackage(URL jar, String localName, ProgressTracker progress)
            throws IOException {
        return installContentPackage(jar, localName, progress, true);
    }

    /**
     * Download the content package at the indicated URL.  The package is saved using the
     * indicated local name.
     * @param jar The URL of a zip file containing a content package
     * @param localName the name to give to the local zip file
     * @return the location on the local drive of the downloaded zip file
     */
    public static File installContentPackage(URL jar, String localName, ProgressTracker progress,
            boolean update) throws IOException {
        // The whole response is copied to content/localName, replacing any earlier file of that
        // name.
        InputStream in = jar.openConnection().getInputStream();

        File parent = getUserContentDirectory();
        parent.mkdirs();
        // mkdirs returns false when the directory already exists, so the existence check decides.
        // On failure the error is reported and null returned instead of throwing.
        if (!parent.exists() || !parent.isDirectory()) {
            in.close();
            SavePageAction.reportSaveException(Util.getActiveWindow(), Util.getDisplayPath(parent),
                    new IOException("mkdir failed:" + Util.getDisplayPath(parent)), false);
            return null;
        }

        File dest = new File(parent, localName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            byte buffer[] = new byte[1024 * 4];
            int c;
            // Progress advances by the bytes written. read returns -1 at end of stream and, with a
            // non-empty buffer, never 0, so the loop ends only there.
            while ((c = in.read(buffer)) > 0) {
                out.write(buffer, 0, c);
                progress.setCurrentValue(progress.getCurrentValue() + c);
            }
        } finally {
            in.close();
            if (out != null) out.close();
        }

        // loadContentPackage writes into the static sharedAssets and templates maps. This makes
        // sure the built-in content is loaded first, so the new package's entries go on top of it.
        if (templates == null) getTemplateProperties();
        loadContentPackage(dest, update);
        Importer.DummyImageAsset.flush();

        return dest;
    }

    /**
     * Return true if a content package with the indicated name is installed.
     */
    public static boolean isContentPackageInstalled(String localName, Version version) {
        // The installed package's package.properties is read through a jar: URL. A package without
        // package.version counts as version 1, and any read error counts as not installed. The
        // package counts as installed when its version is at least the requested one.
        File dest = new File(getUserContentDirectory(), localName);
        if (!dest.exists()) return false;

        try {
            Map<String, String> properties = Util.loadProperties(new URL(Util.normalizeJarURL("jar:" +
                    Util.fileToURL(dest) + "!/resources/package.properties")).openConnection()
                    .getInputStream());
            Version localVersion;
            if (properties.get("package.version") == null) {
                localVersion = new Version(1);
            } else {
                localVersion = new Version(properties.get("package.version"));
            }
            return localVersion.compareTo(version) >= 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * If true, navbar files found while loading are queued and added afterwards.
     */
    private boolean queueNavbars;
    /**
     * Navbar files queued while the site is being refreshed.
     */
    private ArrayList<File> queuedFiles = new ArrayList<File>();

    /**
     * Refresh all assets in the site.
     */
    public void refresh() {
        // While set, loadAsset defers .nav files to queuedFiles, so navbar assets are added only
        // after every other asset of the site is in place. The finally block resets the flag even
        // if the scan fails.
        queueNavbars = true;
        try {
            Asset assets[] = getAssets();
            // Longest local paths first, so files and subdirectories that vanished from disk are
            // removed before the directories that hold them. Non-local assets compare as equal and
            // get no particular place.
            Arrays.sort(assets, new Comparator<Asset>() {
                public int compare(Asset a, Asset b) {
                    if (a instanceof LocalAsset && b instanceof LocalAsset) {
                        return ((LocalAsset) b).getLocalPath().getPath().length() - ((LocalAsset)
                                a).getLocalPath().getPath().length();
                    } else {
                        return 0;
                    }
                }
            });
            for (int i = 0; i < assets.length; i++) {
                if (assets[i] instanceof LocalAsset
                        && !((LocalAsset) assets[i]).getLocalPath().exists()) {
                    removeAsset(assets[i]);
                }
            }
            // Rescan from the root; assets already present with the same class are left untouched
            // by addAsset.
            loadAsset(path, "");
            // Made active on the event thread, so active-site listeners run there; the check
            // avoids a redundant change event.
            Util.invokeAndWait(new Runnable() {
                public void run() {
                    if (Site.getActiveSite() != Site.this) setActiveSite(Site.this);
                }
            });
            for (int i = 0; i < queuedFiles.size(); i++) {
                File file = queuedFiles.get(i);
                String ext = Util.getExtension(file).toLowerCase();
                if (ext.equals(".nav")) {
                    NavbarAsset navBar = new NavbarAsset(this, getRelativePathFor(file));
                    addAsset(navBar);
                }
            }
            queuedFiles.clear();
        } finally {
            queueNavbars = false;
        }
    }

    /**
     * Read site.xml.
     */
    protected void readSiteXML(InputStream in, boolean preferencesOnly) throws IOException {
        try {
            // Reads the format written by writeSiteXML: preference elements, plus page or asset
            // elements with refers-to, published and serverLastModified children. Preferences are
            // applied in both passes. A malformed or empty file fails to parse before any element
            // is processed, so nothing is read from it.
            Document document = Util.newDocumentBuilder().parse(in);
            Element site = document.getDocumentElement();
            NodeList siteChildren = site.getChildNodes();
            for (int i = 0; i < siteChildren.getLength(); i++) {
                Node siteChild = siteChildren.item(i);
                if (siteChild.getNodeType() == Node.ELEMENT_NODE) {
                    String tagName = ((Element) siteChild).getTagName();
                    if (tagName.equals("preference")) {
                        setPreference(((Element) siteChild).getAttribute("key"),
                                ((Element) siteChild).getAttribute("value"));
                    } else if (!preferencesOnly) {
                        if (tagName.equals("page") || tagName.equals("asset")) {
                            Element assetElement = (Element) siteChild;
                            // Null when the ID names an asset this site has not loaded. Its
                            // children are still scanned, but their data is discarded.
                            Asset asset = parseAssetID(assetElement.getAttribute("id"));
                            NodeList assetChildren = assetElement.getChildNodes();
                            List<Asset> dependencies = new ArrayList<Asset>();
                            for (int j = 0; j < assetChildren.getLength(); j++) {
                                Node assetChild = assetChildren.item(j);
                                if (assetChild.getNodeType() == Node.ELEMENT_NODE) {
                                    String childTagName = ((Element) assetChild).getTagName();
                                    if (childTagName.equals("refers-to")) {
                                        Element refersTo = (Element) assetChild;
                                        Asset dependency = parseAssetID(refersTo.getAttribute("id"));
                                        if (dependency != null) {
                                            dependencies.add(dependency);
                                        } else {
                                            System.err.println("dependency not found: " + refersTo);
                                        }
                                    } else if (childTagName.equals("published")) {
                                        if (asset != null && asset instanceof AbstractAsset) {
                                            Element published = (Element) assetChild;
                                            AbstractAsset abstractAsset = (AbstractAsset) asset;
                                            // The date attribute must be a millisecond count. A
                                            // missing or non-numeric one throws
                                            // NumberFormatException, which is not caught here.
                                            abstractAsset.lastPublishDate =
                                                    new Date(Long.parseLong
                                                            (published.getAttribute("date")));
                                            abstractAsset.lastPublishMembername =
                                                    published.getAttribute("yahooId");
                                            abstractAsset.lastPublishContext =
                                                    published.getAttribute("context");
                                        }
                                    } else if (childTagName.equals("serverLastModified")) {
                                        if (asset != null && asset instanceof AbstractAsset) {
                                            Element serverLastMod = (Element) assetChild;
                                            AbstractAsset abstractAsset = (AbstractAsset) asset;
                                            abstractAsset.serverLastModifiedDate =
                                                    new Date(Long.parseLong
                                                            (serverLastMod.getAttribute("date")));
                                            abstractAsset.serverLastModifiedMembername =
                                                    serverLastMod.getAttribute("yahooId");
                                            abstractAsset.serverLastModifiedContext =
                                                    serverLastMod.getAttribute("context");
                                        }
                                    }
                                }
                            }

                            // Only pages and navbars keep a dependency cache; dependencies listed
                            // for other assets are dropped.
                            if (asset != null) {
                                if (asset instanceof PageAsset) {
                                    ((PageAsset) asset).setCachedDependencies(dependencies
                                            .toArray(new Asset[dependencies.size()]));
                                } else if (asset instanceof NavbarAsset) {
                                    ((NavbarAsset) asset).setCachedDependencies(dependencies
                                            .toArray(new Asset[dependencies.size()]));
                                }
                            }
                        } else {
                            System.err.println("expected element 'asset', found '" +
                                    ((Element) siteChild).getTagName() + "'");
                        }
                    }
                }
            }

        } catch (ParserConfigurationException e) {
            Util.reportException(e);
        } catch (SAXException e) {
            // will happen if, for example, opening an empty site.xml file
            e.printStackTrace();
        }
    }

    /**
     * Write site.xml.
     */
    protected void writeSiteXML(OutputStream rawOut) throws IOException {
        // Dependencies are computed in a local publish context. Preference keys and values and
        // asset IDs go through htmlEncode.
        PublishContext context = PublishContext.createLocalContext();
        PrintStream out = new PrintStream(rawOut);
        out.println("<site>");

        for (Iterator<Map.Entry<String, String>> i = preferences.entrySet().iterator();
             i.hasNext(); ) {
            Map.Entry<String, String> entry = i.next();
            // preferences with a null value are skipped
            if (entry.getValue() != null) {
                out.println("  <preference key=\"" + Util.htmlEncode(entry.getKey()) + "\" value=\"" +
                        Util.htmlEncode(entry.getValue()) + "\"/>");
            }
        }

        // getAssets includes shared assets, so published shared assets are recorded too;
        // unpublished system assets are skipped below.
        Asset[] allAssets = getAssets();
        for (int i = 0; i < allAssets.length; i++) {
            Asset asset = allAssets[i];
            // remapped images are never written out; system assets only if they have been
            // published
            if (!(asset instanceof RemappedImageAsset) && (!asset.isSystem()
                    || ((AbstractAsset) asset).lastPublishDate != null)) {
                // The element is always named asset, though readSiteXML also accepts page.
                out.println("  <asset id=\"" + Util.htmlEncode(asset.getAssetID()) + "\">");
                if (asset instanceof AbstractAsset) {
                    AbstractAsset abstractAsset = (AbstractAsset) asset;
                    if (abstractAsset.lastPublishDate != null) {
                        out.println("    <published date=\"" +
                                abstractAsset.lastPublishDate.getTime() +
                                "\" yahooId=\"" + abstractAsset.lastPublishMembername +
                                "\" context=\"" + abstractAsset.lastPublishContext + "\"/>");
                    }
                    if (abstractAsset.serverLastModifiedDate != null) {
                        out.println("    <serverLastModified date=\"" +
                                abstractAsset.serverLastModifiedDate.getTime() +
                                "\" yahooId=\"" + abstractAsset.serverLastModifiedMembername +
                                "\" context=\"" + abstractAsset.serverLastModifiedContext + "\"/>");
                    }
                }
                try {
                    // Only write the dependencies of a page if the page was modified by
                    // SiteBuilder
                    if (asset.isPublishable() &&
                            (!(asset instanceof PageAsset) ||
                                    ((PageAsset) asset).getType().wasModifiedBySiteBuilder())) {
                        // A failure in getDependencies leaves this asset with no refers-to
                        // entries, and the asset element is still closed below.
                        Asset[] dependencies = asset.getDependencies(context, null);
                        if (dependencies != null) {
                            for (int j = 0; j < dependencies.length; j++) {
                                if (dependencies[j] != null) {
                                    out.println("    <refers-to id=\"" +
                                            Util.htmlEncode(dependencies[j].getAssetID()) + "\"/>");
                                }
                            }
                        }
                    }
                }
                // in case the NavbarAsset or PageAsset is not on disk yet
                catch (IOException ex) {
                }
                out.println("  </asset>");
            }
        }

        out.println("</site>");
        // Flushes but does not close; the caller owns rawOut.
        out.flush();
    }

    public String getPreference(String key) {
        return preferences.get(key);
    }

    public void setPreference(String key, String value) {
        // A null value may be stored; such preferences are left out of site.xml on the next write.
        preferences.put(key, value);
    }

    /**
     * Delete any assets with auto-delete asset properties that are not currently referred to by
     * a normal asset.
     */
    public void cleanAutoDeletes() {
        // This works in two passes. First, every asset that is neither auto-delete, hidden nor
        // system counts as in use, together with its direct dependencies. Pages not modified by
        // SiteBuilder add no dependencies. Auto-delete assets never add theirs, so one referenced
        // only by another auto-delete asset is removed as well.
        PublishContext context = PublishContext.createLocalContext();
        Set<Asset> inUse = new HashSet<Asset>();
        Asset assets[] = getAssets();
        for (int i = 0; i < assets.length; i++) {
            if (!assets[i].isAutoDelete() && !assets[i].isHidden() && !assets[i].isSystem()) {
                inUse.add(assets[i]);
                try {
                    if (!(assets[i] instanceof PageAsset) ||
                            ((PageAsset) assets[i]).getType().wasModifiedBySiteBuilder()) {
                        Asset[] dependencies = assets[i].getDependencies(context,
                                Util.getActiveWindow());
                        if (dependencies != null) inUse.addAll(Arrays.asList(dependencies));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        for (int i = 0; i < assets.length; i++) {
            try {
                // Second pass: only non-directory local auto-delete assets outside the in-use set
                // are removed. A file already gone is just dropped from the site. A failed delete
                // keeps the asset in the site.
                if (assets[i] instanceof LocalAsset && !(assets[i] instanceof LocalDirectoryAsset)
                        && assets[i].isAutoDelete() && !inUse.contains(assets[i])) {
                    if (assets[i].getLocalPath().exists()) {
                        ((LocalAsset) assets[i]).delete();
                    }
                    removeAsset(assets[i]);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Save the site.xml file and clean up autodelete assets.  Brings up a progress bar
     * and does the work in a separate thread.
     */
    public void saveSiteXML() {
        // nothing to save if the site is not on disk
        if (!getLocalPath().exists()) return;
        // The owner must be a Frame or Dialog. The wait dialog is modal, so setVisible below
        // blocks this thread while the worker cleans up and writes site.xml, and the worker's
        // dispose releases it.
        Window parent = Util.getActiveWindow();
        final PleaseWaitDialog waitDialog =
                parent instanceof Frame ? new PleaseWaitDialog((Frame) parent, Util.msg("please.wait"),
                        Util.msg("inspect.site.dialog.message")) :
                        new PleaseWaitDialog((Dialog) parent, Util.msg("please.wait"),
                                Util.msg("inspect.site.dialog.message"));

        Thread siteXMLSaver = new Thread(ApplicationFrame.THREAD_GROUP, "SaveSiteXML") {
            public void run() {
                File siteXML = new File(getLocalPath(), "site.xml");
                try {
                    // Auto-deletes are cleaned before writing so removed assets are not listed in
                    // site.xml.
                    cleanAutoDeletes();
                    OutputStream out = new FileOutputStream(siteXML);
                    writeSiteXML(out);
                    out.close();
                } catch (IOException e) {
                    SavePageAction.reportSaveException(waitDialog, siteXML.getPath(), e, false);
                } finally {
                    waitDialog.dispose();
                }
            }
        };
        siteXMLSaver.start();
        waitDialog.setVisible(true);
    }

    /**
     * Search the disk for an asset.
     */
    private void loadAsset(File path, String relativePath) {
        loadAsset(path, relativePath, true);
    }

    /**
     * Search the disk for an asset.
     */
    private synchronized void loadAsset(File path, String relativePath, boolean recurse) {
        // A path of exactly ShellFolder is ignored.
        if (path.getPath().equals("ShellFolder")) {
            return;
        }
        // This is a plain string prefix test against the site root as given, without
        // canonicalising either path.
        if (!path.getPath().startsWith(getLocalPath().getPath())) {
            throw new RuntimeException("attempting to add external file to site");
        }

        // Registers the parent directory without recursing before the child, so a path deep in a
        // tree can be loaded on its own. The root, with relative path empty or "/", has no parent
        // to add.
        if (relativePath.length() > 1 && getLocalAsset(path.getParentFile()) == null) {
            addAsset(path.getParentFile(), false);
        }

        if (path.isDirectory()) {
            // The site root is loaded with relative path "" and stored as "/".
            Asset old = getAsset(relativePath.length() == 0 ? "/" : relativePath);
            // An existing directory asset is kept as is; otherwise addAsset decides whether to
            // replace or reject what is there.
            if (old == null || !(old instanceof LocalDirectoryAsset)) {
                LocalDirectoryAsset asset = new LocalDirectoryAsset(this,
                        relativePath.length() == 0 ? "/" : relativePath);
                addAsset(asset);
            }
            if (recurse) {
                File[] files = path.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        // Child relative paths are built with "/" whatever the platform separator,
                        // so root "" plus child img gives /img.
                        loadAsset(files[i], relativePath + "/" + files[i].getName());
                    }
                }
            }
        } else {
            // The order of the tests sets the asset type. The store image directory wins over any
            // extension, and sound extensions are tested before media ones, so an extension in
            // both lists becomes a SoundAsset.
            String ext = Util.getExtension(path).toLowerCase();
            // everything under the store image path is an image asset
            if (relativePath.startsWith(STORE_IMAGE_PATH)) {
                ImageAsset image = new ImageAssetImpl(this, relativePath);
                addAsset(image);
            } else if (ext.equals(".html") || ext.equals(".htm")) {
                PageAsset page = new PageAssetImpl(this, relativePath);
                addAsset(page);
            } else if (ext.equals(".tms")) {
                MessageAsset message = new MessageAsset(this, relativePath);
                addAsset(message);
            } else if (ext.equals(".nav")) {
                // during a refresh, navbars are added after the rest of the site
                if (queueNavbars) {
                    queuedFiles.add(path);
                } else {
                    // Outside a refresh, navbars are added at once.
                    NavbarAsset navBar = new NavbarAsset(this, getRelativePathFor(path));
                    addAsset(navBar);
                }
            } else if (PictureElement.isSupportedExtension(ext)) {
                ImageAsset image = new ImageAssetImpl(this, relativePath);
                addAsset(image);
            } else if (Arrays.asList(SoundAsset.SUPPORTED_EXTENSIONS).contains(ext)) {
                SoundAsset sound = new SoundAssetImpl(this, relativePath);
                addAsset(sound);
            } else if (MediaElement.isSupportedExtension(ext)) {
                MediaAsset media = new MediaAssetImpl(this, relativePath);
                addAsset(media);
            } else {
                Asset asset = path.isDirectory() ? new LocalDirectoryAsset(this, relativePath) :
                        new LocalAsset(this, relativePath);
                addAsset(asset);
            }
        }
    }

    /**
     * Create a new shared asset and add it to the shared asset list.
     */
    private static void loadSiteAsset(JarEntry entry, File jar) throws IOException {
        // Jar entries under resources/site map to virtual paths: resources/site/img/a.gif becomes
        // /img/a.gif, read from /resources/site/img/a.gif inside the jar. .mid and .wav files
        // become sound assets and every other file an image asset.
        URL jarURL = Util.fileToURL(jar);
        String path = entry.getName();
        if (path.startsWith("resources/site")) {
            path = path.substring("resources/site".length());
            if (!path.endsWith("/")) {
                if (path.endsWith(".mid") || path.endsWith(".wav")) {
                    VirtualLocalSoundAsset asset = new VirtualLocalSoundAsset(path, jarURL,
                            "/resources/site" + path);
                    addSharedAsset(asset);
                } else {
                    VirtualLocalImageAsset asset = new VirtualLocalImageAsset(path, jarURL,
                            "/resources/site" + path);
                    addSharedAsset(asset);
                }
            } else {
                // A directory entry ends with "/", which is dropped, so resources/site/img/ gives
                // /img. The site root entry itself is not added.
                if (!path.equals("/")) {
                    VirtualLocalDirectoryAsset asset =
                            new VirtualLocalDirectoryAsset(path.substring(0, path.length() - 1));
                    addSharedAsset(asset);
                }
            }
        }
    }

    private static void addSharedAsset(RelativePathAsset asset) {
        // Parent directory assets are created first, recursively: adding /a/b/c.gif adds /a/b and
        // then /a. A path whose only slash is at position 0 has no parent to add. sharedAssets
        // must already exist. A later asset with the same path replaces the earlier one, so
        // packages loaded later override earlier ones.
        String parentPath = asset.getRelativePath();
        if (parentPath.lastIndexOf("/") > 0) {
            parentPath = parentPath.substring(0, parentPath.lastIndexOf("/"));
            if (sharedAssets.get(parentPath) == null) {
                addSharedAsset(new VirtualLocalDirectoryAsset(parentPath));
            }
        }
        sharedAssets.put(asset.getRelativePath(), asset);
    }

    public static RelativePathAsset getSharedAsset(String relativePath) {
        // Triggers the one-time load of all template content.
        loadTemplateContent();
        if (sharedAssets != null) return sharedAssets.get(relativePath);
        return null;
    }

    /**
     * Open the jar or zip file at the given path and add its thumbnail and site content to the
     * pool, then notify the template change listeners.
     *
     * @param jar the path to the content package
     * @throws IOException if anything is wrong with the content package file
     */
    public static void loadContentPackage(File jar) throws IOException {
        loadContentPackage(jar, true);
    }

    /**
     * Open the jar or zip file at the given path and add its thumbnail and site content to the
     * pool.  If fireEvent is true, then the template change listeners are notified.
     *
     * @param jar the path to the content package
     * @throws IOException if anything is wrong with the content package file
     */
    public static void loadContentPackage(File jar, boolean fireEvent) throws IOException {
        // A package that is not a .jar but holds resources/templates.properties is treated as old,
        // and its package.properties is then ignored.
        boolean oldPackage = false;
        // copy all the jar entries to a list before processing
        List<JarEntry> entries = new ArrayList<JarEntry>();
        JarFile jarFile = new JarFile(jar);
        // Entries are copied out first; an InternalError from one entry is logged and that entry
        // skipped.
        Enumeration     enumeration = jarFile.entries();
        // reading the entries can throw internal errors
        while (enumeration.hasMoreElements()) {
            try {
                JarEntry entry = (JarEntry) enumeration.nextElement();
                if (!jar.getName().endsWith(".jar") && entry.getName().equals("resources/templates.properties")) {
                    oldPackage = true;
                }
                entries.add(entry);
            } catch (InternalError e) {
                e.printStackTrace();
            }
        }

        Map<String, String> clipartMap = new HashMap<String, String>();
        Map<String, Boolean> finalized = new HashMap<String, Boolean>();
        for (Iterator<JarEntry> i = entries.iterator(); i.hasNext(); ) {
            JarEntry entry = i.next();
            String name = entry.getName();
            // All entries are processed before the clipart remapping below, so a remapping can
            // point at an image from this same package.
            if (name.startsWith("resources/site/")) {
                loadSiteAsset(entry, jar);
            } else if (name.equals("resources/package.properties") && !oldPackage) {
                InputStream in = jarFile.getInputStream(entry);
                Map<String, String> properties = Util.loadProperties(in);
                String version = properties.get("package.version");
                Iterator<Map.Entry<String, String>> iterator = properties.entrySet().iterator();
                // New entries are collected in a separate map and added afterwards to avoid a
                // ConcurrentModificationException while iterating over properties.
                Map<String, String> additions = new HashMap<String, String>();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> e = iterator.next();
                    String key = e.getKey();
                    if (key.endsWith(".path") && !key.endsWith(".icon.path")) {
                        e.setValue("jar:" + Util.fileToURL(jar) + "!/resources/" + e.getValue());
                    } else if (key.endsWith(".name")) {
                        // Each key ending in .name defines a template, so t.name gives root t.
                        // Unless the package file is named resume.zip, a template without
                        // t.variants gets the default variants and wizard dialog. Every template
                        // records the package version, which is null if package.version is absent,
                        // and downloaded=true.
                        String rootKey = key.substring(0, key.length() - ".name".length());
                        // set default template preferences
                        String variantKey = rootKey + ".variants";
                        if (properties.get(variantKey) == null && !jar.getName().equals
                                ("resume.zip")) {
                            additions.put(variantKey, DEFAULT_VARIANTS);
                            String wizardKey = rootKey + ".wizard.dialog";
                            additions.put(wizardKey, DEFAULT_WIZARD_DIALOG);
                        }
                        additions.put(rootKey + ".version", version);
                        additions.put(rootKey + ".downloaded", "true");
                    }
                }
                properties.putAll(additions);
                if (templates == null) templates = new HashMap<String, String>();
                // Template keys from later packages replace earlier ones in the shared map.
                templates.putAll(properties);

                in.close();
            } else if (name.equals("resources/clipart.xml")) {
                try {
                    DocumentBuilder builder = Util.newDocumentBuilder();
                    InputStream in = jarFile.getInputStream(entry);
                    Document doc;
                    try {
                        doc = builder.parse(in);
                    } finally {
                        in.close();
                    }
                    Element element = doc.getDocumentElement();
                    NodeList children = element.getChildNodes();
                    for (int j = 0; j < children.getLength(); j++) {
                        Node child = children.item(j);
                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            String tagName = ((Element) child).getTagName();
                            if (tagName.equals("image")) {
                                Element image = (Element) child;
                                NodeList imageChildren = image.getChildNodes();
                                for (int k = 0; k < imageChildren.getLength(); k++) {
                                    Node imageChild = imageChildren.item(k);
                                    if (imageChild.getNodeType() == Node.ELEMENT_NODE) {
                                        tagName = ((Element) imageChild).getTagName();
                                        if (tagName.equals("mapTo")) {
                                            // Each mapTo child of an image element maps the mapTo
                                            // path to the image's path; final="true" marks the
                                            // remapped location as finalized.
                                            Element mapTo = (Element) imageChild;
                                            // remember which image each mapped path refers to
                                            clipartMap.put(mapTo.getAttribute("path"),
                                                    image.getAttribute("path"));
                                            finalized
                                                    .put(mapTo.getAttribute("path"), "true".equals
                                                            (mapTo.getAttribute("final")));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (ParserConfigurationException e) {
                    // A bad clipart.xml is reported, but the rest of the package stays loaded.
                    Util.reportException(e);
                } catch (SAXException e) {
                    Util.reportException(e);
                }
            }
        }

        jarFile.close();

        for (Iterator<Map.Entry<String, String>> i = clipartMap.entrySet().iterator();
             i.hasNext(); ) {
            Map.Entry<String, String> e = i.next();
            String originalPath = e.getValue();
            // Only targets already in the shared pool are remapped; a mapping to an unknown path
            // is skipped without notice.
            ImageAsset originalAsset = (ImageAsset) sharedAssets.get(originalPath);
            if (originalAsset != null) {
                String path = e.getKey();
                RemappedImageAsset asset = new RemappedImageAsset(originalAsset, path);
                asset.setLocationFinalized(finalized.get(path));
                addSharedAsset(asset);
            }
        }

        // Callers loading several packages pass false and fire once at the end.
        if (fireEvent) fireTemplateChanged(new ChangeEvent(templates));
    }

    /**
     * Return the directory containing all of the currently downloadable packages.
     * @return the directory containing all of the currently downloadable packages.
     */
    public static File getUserContentDirectory() {
        return new File(Util.getHomeDirectory(), "content");
    }

    /**
     * Return the directory containing the old content packages.
     * @return the directory containing all the old content packages.
     */
    public static File getOldUserContentDirectory() {
        return new File(Util.getHomeDirectory(), "oldcontent");
    }

    private static void loadTemplateContent() {
        // Runs once per process. sharedAssets is created before anything is loaded, so calls made
        // during loading, and every later call, return at once.
        if (sharedAssets != null) return;

        sharedAssets = new HashMap<String, RelativePathAsset>();

        try {
            // Load order decides precedence, since later entries replace earlier ones: built-in
            // categories, the application jar, then .zip packages in oldcontent, then in content.
            // An IOException from any package stops the loading of the rest.
            loadTemplateCategories(false);
            loadContentPackage(Util.getSiteBuilderJARPath(), false);

            File[] old = getOldUserContentDirectory().listFiles();
            if (old != null) {
                for (int i = 0; i < old.length; i++) {
                    if (old[i].getName().endsWith(".zip")) {
                        loadContentPackage(old[i], false);
                    }
                }
            }
            File[] user = getUserContentDirectory().listFiles();
            if (user != null) {
                for (int i = 0; i < user.length; i++) {
                    if (user[i].getName().endsWith(".zip")) {
                        loadContentPackage(user[i], false);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // One change event covers the whole load, and it fires only when some template properties
        // were found.
        TemplateFactory.flush();
        if (templates != null) {
            fireTemplateChanged(new ChangeEvent(templates));
        }
        Importer.DummyImageAsset.flush();
    }

    private static void loadTemplateCategories(boolean fireEvent) {
        try {
            Collection<String> versionKeys = new ArrayList<String>();
            String version = null;
            // Properties from every entry of the bundled zip are merged, and a key in a later
            // entry replaces an earlier one. Templates listed here are marked downloaded=false.
            // loadContentPackage marks its own templates true, and a package loaded later
            // overrides this.
            InputStream allProperties =
                    Util.class.getResourceAsStream("/resources/all-properties.zip");
            if (allProperties != null) {
                ZipInputStream in = new ZipInputStream(allProperties);
                Map<String, String> properties = new HashMap<String, String>();
                try {
                    ZipEntry entry = in.getNextEntry();
                    while (entry != null) {
                        properties.putAll(Util.loadProperties(in));
                        entry = in.getNextEntry();
                    }
                } finally {
                    in.close();
                }

                Version sbVersion = null;
                try {
                    sbVersion = new Version(Util.msg("application.version"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Iterator<Map.Entry<String, String>> iterator = properties.entrySet().iterator();
                // New entries are collected in a separate map and added afterwards to avoid a
                // ConcurrentModificationException while iterating over properties.
                Map<String, String> additions = new HashMap<String, String>();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> e = iterator.next();
                    String key = e.getKey();
                    if (key.endsWith(".name")) {
                        String rootKey = key.substring(0, key.length() - ".name".length());
                        // set default template preferences
                        String variantKey = rootKey + ".variants";
                        if (properties.get(variantKey) == null) {
                            additions.put(variantKey, DEFAULT_VARIANTS);
                            String wizardKey = rootKey + ".wizard.dialog";
                            additions.put(wizardKey, DEFAULT_WIZARD_DIALOG);
                        }
                        versionKeys.add(rootKey + ".version");
                        additions.put(rootKey + ".downloaded", "false");
                    }
                }
                properties.putAll(additions);
                if (templates == null) templates = new HashMap<String, String>();
                templates.putAll(properties);
                if (version != null) {
                    for (Iterator<String> i = versionKeys.iterator(); i.hasNext(); ) {
                        String key = i.next();
                        templates.put(key, version);
                    }
                }
            }
        } catch (IOException e) {
            Util.reportException(e);
        }

        if (fireEvent) fireTemplateChanged(new ChangeEvent(templates));
    }

    /**
     * Return the path of this site on the local disk.
     * @return the path of this site on the local disk.
     */
    public File getLocalPath() {
        return path;
    }

    /**
     * Return the path of the image directory.
     * @return the path of the image directory.
     */
    public File getLocalImagePath() {
        // Site path constants use "/" and are converted to the platform separator.
        return new File(path, Util.changestr("/", IMAGE_PATH, File.separator));
    }

    /**
     * Return the path of the clipart directory.
     * @return the path of the clipart directory.
     */
    public File getLocalClipartPath() {
        return new File(path, Util.changestr("/", CLIPART_PATH, File.separator));
    }

    /**
     * Return the path of the sound directory.
     * @return the path of the sound directory.
     */
    public File getLocalSoundPath() {
        return new File(path, Util.changestr("/", SOUND_PATH, File.separator));
    }

    /**
     * Return a list of all assets in the site, including directories and shared assets.
     * Assets with the same relative path are listed once.
     * @return all assets in the site including directories.
     */
    public Asset[] getAssets() {
        // Shared assets come first. A site asset with the same relative path replaces the shared
        // one in the result but keeps its position. Assets without a relative path are keyed by a
        // running counter 0, 1, 2, and these keys cannot clash with paths that start with "/".
        loadTemplateContent();
        int index = 0;
        Map<String, Asset> result = new LinkedHashMap<String, Asset>(sharedAssets);
        for (Iterator<Asset> i = assets.iterator(); i.hasNext(); ) {
            Asset asset = i.next();
            String path;
            if (asset instanceof RelativePathAsset) {
                path = ((RelativePathAsset) asset).getRelativePath();
            } else {
                path = String.valueOf(index++);
            }
            result.put(path, asset);
        }
        return result.values().toArray(new Asset[result.size()]);
    }

    /**
     * Return a list of non-hidden assets in the site.
     * @return a list of non-hidden assets in the site.
     */
    public Asset[] getVisibleAssets() {
        // Only the site's own assets; shared assets from template content are not included.
        ArrayList<Asset> result = new ArrayList<Asset>();
        for (int i = 0; i < assets.size(); i++) {
            if (!assets.get(i).isHidden()) result.add(assets.get(i));
        }
        return result.toArray(new Asset[result.size()]);
    }

    /**
     * Return the template properties.
     */
    public static Map<String, String> getTemplateProperties() {
        // If the content was already loaded without yielding any template properties, the map
        // returned here stays empty.
        if (templates == null) {
            templates = new HashMap<String, String>();
            loadTemplateContent();
        }
        return templates;
    }

    /**
     * Return the asset with the given path if it exists in this site.
     * @param relativePath the relative path (from the site root) of an asset.
     */
    public RelativePathAsset getAsset(String relativePath) {
        loadTemplateContent();
        // Site assets shadow shared assets with the same relative path.
        RelativePathAsset result = relativePathAssets.get(relativePath);
        if (result == null && sharedAssets != null) {
            result = sharedAssets.get(relativePath);
        }
        return result;
    }

    public boolean isFileUnderSite(File path) {
        // Canonical paths are compared with a trailing separator, so /site2/x is not under /site,
        // and neither is the root itself. Any canonicalisation failure answers false.
        String basePath = getLocalPath().getPath();
        String newPath = path.getPath();
        try {
            newPath = path.getCanonicalPath();
            basePath = getLocalPath().getCanonicalPath();
        } catch (IOException ex1) {
            return false;
        }
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!newPath.startsWith(basePath)) {
            return false;
        }
        return true;
    }

    /**
     * Return the relative path of the asset with the given path.  The separator character used
     * between elements of this path is "/" as with HTML urls.  A file at the root of the site
     * will have the path "/name.ext" while a file in its subdirectory "subdir" will have the
     * format "/subdir/name.ext".
     *
     * @param path the local path of an asset
     * @return the relative path of the asset with the given path
     * @throws IllegalArgumentException if the given path is not in this site
     */
    public String getRelativePathFor(File path) {
        // Falls back to the raw paths if canonicalisation fails. Separators become "/": with root
        // C:\s the file C:\s\img\a.gif gives /img/a.gif, and the root itself gives /.
        if (getLocalPath() == null) throw new IllegalArgumentException("dummy site");
        String basePath = getLocalPath().getPath();
        String newPath = path.getPath();
        try {
            newPath = path.getCanonicalPath();
            basePath = getLocalPath().getCanonicalPath();
        } catch (IOException ex1) {
        }
        if (!newPath.startsWith(basePath)) {
            throw new IllegalArgumentException("path must be under site root (" + path + ")");
        }
        String result = newPath.substring(basePath.length()).replace(File.separatorChar, '/');
        if (result.length() == 0) result = "/";
        return result;
    }

    public boolean isTopLevelIndexFile(File path) {
        // True only for index.html or index.htm directly in the root, compared as exact canonical
        // paths.
        String basePath = getLocalPath().getPath();
        String newPath = path.getPath();
        try {
            newPath = path.getCanonicalPath();
            basePath = getLocalPath().getCanonicalPath();
        } catch (IOException ex1) {
            return false;
        }
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return (basePath + "index.html").equals(newPath) || (basePath + "index.htm").equals(newPath);
    }

    /**
     * Return the asset with the given path if it exists in this site.
     * @param path the filesystem path of an asset
     * @throws IllegalArgumentException if the given path is not in this site
     */
    public RelativePathAsset getRelativePathAsset(File path) {
        return getAsset(getRelativePathFor(path));
    }

    /**
     * Return the asset with the given path if it exists in this site.
     * @param path the local path of an asset.
     * @throws IllegalArgumentException if the given path is not in this site
     */
    public LocalAsset getLocalAsset(File path) {
        Asset result = getAsset(getRelativePathFor(path));
        // An asset at that path that is not a LocalAsset yields null.
        return result instanceof LocalAsset ? (LocalAsset) result : null;
    }

    /**
     * Add the asset with the given path to the set of assets.  If the asset with the same path
     * is present and of the same class, it is left as it is.
     *
     * @param file the filesystem path of the asset to import
     * @throws RuntimeException if the asset is not in the site path, or if the asset is already
     * present as a different type
     */
    public void addAsset(File file) {
        addAsset(file, true);
    }

    /**
     * Add the asset with the given path to the set of assets.  If the asset with the same path
     * is present and of the same class, it is left as it is.
     *
     * @param file the filesystem path of the asset to import
     * @throws RuntimeException if the asset is not in the site path, or if the asset is already
     * present as a different type
     */
    public void addAsset(File file, boolean recurse) {
        loadAsset(file, getRelativePathFor(file), recurse);
    }

    /**
     * Add an asset to the site, creating its parent directory asset if needed.
     */
    protected synchronized void addAsset(Asset asset) {
        // Rules for a LocalAsset whose path is already taken. A virtual asset there is dropped
        // from the site's list and shadowed. One of exactly the same class makes this call a no-op
        // with no event. Any other class throws IllegalArgumentException.
        if (asset instanceof LocalAsset) {
            Asset old = getAsset(((LocalAsset) asset).getRelativePath());
            if (old != null) {
                if (old instanceof VirtualLocalAsset) {
                    assets.remove(old);
                } else if (old.getClass() == asset.getClass()) {
                    return;
                } else {
                    throw new IllegalArgumentException("asset " + asset.getAssetID() +
                            " is already present as a different type (" + old.getAssetID() + ")");
                }
            }

            // Canonical forms are compared so the climb toward the root stops at the root whatever
            // form the paths were given in; a failed canonicalisation keeps the raw path.
            File file = ((LocalAsset) asset).getLocalPath();
            try {
                file = file.getCanonicalFile();
            } catch (IOException ignored) {
            }
            File root = getLocalPath();
            try {
                root = root.getCanonicalFile();
            } catch (IOException ignored) {
            }

            if (!file.equals(root)) {
                File parent = file.getParentFile();
                // Missing ancestors are added recursively, so every local asset has a directory
                // asset for each directory above it.
                if (getLocalAsset(parent) == null) {
                    addAsset(new LocalDirectoryAsset(this, getRelativePathFor(parent)));
                }
            }
            // The navbar directory itself cannot be copied, renamed or moved, and it gets its own
            // context menu.
            if (asset instanceof LocalDirectoryAsset && ((LocalAsset) asset).getRelativePath()
                    .equals(NAVBAR_PATH)) {
                asset.setCopyable(false);
                asset.setRenamable(false);
                asset.setMovable(false);
                ((LocalDirectoryAsset) asset).setPopupMenuKey("menu.context.navbarDir.actions");
            }
        }
        assets.add(asset);
        if (asset instanceof RelativePathAsset) {
            relativePathAssets.put(((RelativePathAsset) asset).getRelativePath(),
                    (RelativePathAsset) asset);
        }
        // Every addition fires a change event, which also marks the site modified.
        fireSiteChanged(new SiteChangeEvent(this, new Asset[]{ asset }, null));
    }

    /**
     * Remove an asset and any assets under it (if any).
     */
    public synchronized void removeAsset(Asset asset) {
        // Descendants are assets whose relative path starts with this asset's path plus "/".
        // Removing /img therefore also removes /img/a.gif but not /images. All removed assets are
        // reported in one event.
        Set<Asset> deleted = new HashSet<Asset>();
        if (asset instanceof RelativePathAsset) {
            String path = ((RelativePathAsset) asset).getRelativePath() + "/";
            for (Iterator<Asset> i = assets.iterator(); i.hasNext(); ) {
                Asset a = i.next();
                if (a instanceof RelativePathAsset && ((RelativePathAsset) a).getRelativePath()
                        .startsWith(path)) {
                    deleted.add(a);
                    i.remove();
                }
            }
        }
        assets.remove(asset);
        if (asset instanceof RelativePathAsset) {
            relativePathAssets.remove(((RelativePathAsset) asset).getRelativePath());
        }
        deleted.add(asset);
        fireSiteChanged(new SiteChangeEvent(this, new Asset[0], deleted.toArray(
                new Asset[deleted.size()])));
    }

    public void renameAsset(LocalAsset asset, File dest) {
        // Read before the queued update runs. If the source had the flag set, the asset found at
        // the destination afterwards has it cleared.
        boolean overShadow = asset.isOverShadowVirtual();
        // The rename is queued and committed at once, which shows the usual inspect and confirm
        // dialogs.
        queueRename(asset, dest);
        performQueuedUpdates(Util.getActiveWindow());
        if (overShadow) {
            Asset newAsset = getAsset(getRelativePathFor(dest));
            if (newAsset != null && newAsset instanceof LocalAsset) {
                ((LocalAsset) newAsset).setOverShadowVirtual(false);
            }
        }
    }

    public void queueUpdate(NavbarAsset asset) {
        updatedAssets.add(asset);
    }

    /**
     * Add an asset for deletion.
     */
    public void queueDelete(LocalAsset asset) {
        // A relative path of length 1, the site root "/", is never queued for deletion.
        if (asset.getRelativePath().length() > 1) {
            deletedAssets.add(asset);
        }
    }

    /**
     * Add an asset to the set of assets to be renamed/moved, together with any assets under it.
     */
    public void queueRename(LocalAsset asset, File dest) {
        if (asset instanceof LocalDirectoryAsset) {
            // Children are queued first, each to the same name under dest. If the directory cannot
            // be listed, neither it nor its contents are queued.
            File files[] = asset.getLocalPath().listFiles();
            if (files == null) return;
            for (int i = 0; i < files.length; i++) {
                queueRename(getLocalAsset(files[i]), new File(dest, files[i].getName()));
            }
        }
        // The recent file history is updated when the rename is queued, before the user confirms
        // it.
        ApplicationFrame.getInstance().renameFileInRecentFileHistory(asset.getLocalPath(), dest);
        renamedAssets.put(asset, dest);
    }

    private byte[] read(InputStream in, int max) throws IOException {
        // Reads at most max bytes, trimming the last chunk. With max 10000 and 2048-byte reads,
        // the fifth read brings count to 10240, so only 1808 of its bytes are kept, giving exactly
        // 10000.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = 0;
        byte buffer[] = new byte[2048];
        int c;
        while (count < max && (c = in.read(buffer)) > 0) {
            count += c;
            if (count > max) {
                c -= count - max;
            }
            out.write(buffer, 0, c);
        }
        byte[] result = out.toByteArray();
        assert(result.length <= max);
        return result;
    }

    private File findUniqueDest(ServerFile src, String relativePathPrefix) throws IOException {
        // Returns the first free name, or an existing file whose first 10000 bytes equal the
        // source's. An identical file already in the site is therefore reused rather than copied
        // again. Files that differ only after the first 10000 bytes also count as equal.
        byte srcData[] = null;
        int count = 1;
        String name = src.getName();
        // drop a query string from the name
        if (name.indexOf("?") > 5) {
            name = name.substring(0, name.indexOf("?"));
        }
        // A '?' at index 5 or earlier is kept. Like any character outside letters, digits, '.',
        // '_' and '-', it ends up in a run that is replaced by one '_'.
        name = name.replaceAll("[^A-Za-z0-9._\\-]+", "_");
        // The extension starts at the first dot. photo.final.jpg splits into photo and .final.jpg,
        // and the candidates are photo.final.jpg, photo2.final.jpg, photo3.final.jpg and so on.
        String ext = name.indexOf(".") != -1 ? name.substring(name.indexOf(".")) : "";
        name = name.substring(0, name.length() - ext.length());
        while (true) {
            File dest = new File(getLocalPath(), Util.changestr("/", relativePathPrefix, File.separator)
                    + name + (count > 1 ? String.valueOf(count) : "") + ext).getCanonicalFile();
            if (!dest.exists()) return dest;

            // The source is read at most once, on the first name clash.
            if (srcData == null) {
                InputStream srcIn = src.getInputStream();
                srcData = read(srcIn, 10000);
                srcIn.close();
            }
            FileInputStream destIn = new FileInputStream(dest);
            byte destData[] = read(destIn, 10000);
            destIn.close();
            if (Arrays.equals(srcData, destData)) return dest;

            ++count;
        }
    }

    /**
     * Import a file to the site, name it anew if there is a conflict and return its site-relative
     * path.  If parentWindow is not null, errors are reported in dialogs.
     */
    private String importUniqueFile(ServerFile file, String displayName, String relativePathPrefix,
            Component parentWindow) {
        // Returns null for a null file or a dummy site.
        if (file == null || getLocalPath() == null) return null;
        String localPath = ServerFile.wrap(getLocalPath()).getPath();
        if (!localPath.endsWith("/")) localPath += "/";
        InputStream in;

        try {
            // if the file is already in the site, just return its relative path
            if (file.exists() && file.getPath().startsWith(localPath)) {
                // A file already inside the site is not copied. With site path /s/ and file
                // /s/img/a.gif this keeps the slash and returns /img/a.gif.
                return file.getPath().substring(localPath.length() - 1);
            }
            in = file.getInputStream();
        } catch (IOException e) {
            // A dialog is shown only when parentWindow is not null; the failure is logged either
            // way.
            if (parentWindow != null) {
                JOptionPane.showMessageDialog(Util.getActiveWindow(),
                        Util.msg("import.error.dialog", displayName), Util.msg("error"),
                        JOptionPane.WARNING_MESSAGE);
            }
            e.printStackTrace();
            return null;
        }

        while (true) {
            boolean retry = false;
            File dest = null;
            try {
                try {
                    dest = findUniqueDest(file, relativePathPrefix);
                } catch (IOException e) {
                    // A failure while picking a name returns null without a dialog.
                    Util.closeQuietly(in);
                    return null;
                }
                File parent = dest.getParentFile();
                parent.mkdirs();
                if (!parent.exists() || !parent.isDirectory()) {
                    throw new IOException("mkdir failed:" + Util.getDisplayPath(parent));
                }
                if (in == null) in = file.getInputStream();
                FileOutputStream out = new FileOutputStream(dest);
                Util.send(in, out);
                in.close();
                out.close();
                // relativePathPrefix is used as given, so it must end with "/" for the name to
                // form a separate path element.
                return relativePathPrefix + dest.getName();
            } catch (IOException e) {
                e.printStackTrace();
                // reportSaveException returns whether the user asked to try again.
                retry = SavePageAction.reportSaveException(parentWindow,
                        dest != null ? dest.toString() : Util.msg("[error]"), e);
                // The stream may be partly read or closed, so another attempt opens it again.
                Util.closeQuietly(in);
                in = null;
                if (!retry) {
                    return null;
                }
            }
        }
    }

    /**
     * Splits a path into stem, optional trailing number and last extension: page2.html gives page,
     * 2 and .html.
     */
    private static Matcher newFileMatcher = Pattern.compile("(.*?)(\\d+)?(\\.[^.]*)").matcher("");

    /**
     * Given an existing file, find a name that is not in use yet.
     */
    public File findNewFile(File path) {
        // The number is bumped until the name is free, so page.html becomes page2.html, then
        // page3.html. A path without a dot does not match and is returned even if it exists.
        while (path.exists()) {
            newFileMatcher.reset(path.getPath());
            if (!newFileMatcher.matches()) return path;
            int number = 2;
            if (newFileMatcher.group(2) != null) {
                number = Integer.parseInt(newFileMatcher.group(2)) + 1;
            }
            path = new File(newFileMatcher.group(1) + number + newFileMatcher.group(3));
        }
        return path;
    }

    /**
     * Imports the given file into the root directory of the given site.
     * If the file already exists anywhere in this site, it will not be copied in again and a
     * reference to the existing instance of that file will be returned.
     * If an error occurs importing the asset, a dialog will be displayed unless
     * parentWindow is null and the import aborted.
     *
     * @param path         a local file to be imported
     * @param errorParent  the parentWindow of any dialogs shown for warning messages.
     *                     If null, cancel the import if there are any errors.
     * @return the local file for the imported asset or null
     */
    public Asset importAsset(File path, Component errorParent) {
        return importAsset(path, "/", errorParent);
    }

    /**
     * Imports the given file into the given subdirectory of the site.
     * If the file already exists anywhere in this site, it will not be copied in again and a
     * reference to the existing instance of that file will be returned.
     * If an error occurs importing the asset, a dialog will be displayed unless
     * parentWindow is null and the import aborted.
     *
     * @param path         a local file to be imported
     * @param errorParent  the parentWindow of any dialogs shown for warning messages.
     *                     If null, cancel the import if there are any errors.
     * @return the local file for the imported asset or null
     */
    public Asset importAsset(File path, String relativePathPrefix, Component errorParent) {
        return importAsset(Util.fileToURL(path), relativePathPrefix, errorParent);
    }

    /**
     * Imports the given URL into the root directory of the given site.
     * If the file already exists anywhere in this site, it will not be copied in again and a
     * reference to the existing instance of that file will be returned.
     * If an error occurs importing the asset, a dialog will be displayed unless
     * parentWindow is null and the import aborted.
     *
     * @param path         a local file to be imported
     * @param errorParent  the parentWindow of any dialogs shown for warning messages.
     *                     If null, cancel the import if there are any errors.
     * @return the URL for the imported asset or null
     */
    public Asset importAsset(URL path, Component errorParent) {
        return importAsset(path, "/", errorParent);
    }

    /**
     * Imports the given URL into the given subdirectory of the site.
     * If the file already exists anywhere in this site, it will not be copied in again and a
     * reference to the existing instance of that file will be returned.
     * If an error occurs importing the asset, a dialog will be displayed unless
     * parentWindow is null and the import aborted.
     *
     * @param path         a local file to be imported
     * @param errorParent  the parentWindow of any dialogs shown for warning messages.
     *                     If null, cancel the import if there are any errors.
     * @return the URL for the imported asset or null
     */
    public Asset importAsset(URL path, String relativePathPrefix, Component errorParent) {
        try {
            // decode file URLs so that paths with spaces work
            String pathString = path.toString();
            ServerFile file;
            // file: URLs are percent-decoded so paths with spaces resolve. Other URLs are fetched
            // through a ServerFile with the @url:/ prefix.
            if (pathString.startsWith("file://")) {
                file = ServerFile.wrap(new File(java.net.URLDecoder
                        .decode(pathString.substring("file:".length()), "utf-8")));
            } else if (pathString.startsWith("file:/")) {
                file = ServerFile.wrap(new File(java.net.URLDecoder
                        .decode(pathString.substring((File.separatorChar == '/' ? "file:" : "file:/").length()), "utf-8")));
            } else {
                file = new ServerFile("@url:/" + path);
            }
            String relativePath = importUniqueFile(file, path.toString(), relativePathPrefix,
                    errorParent);
            if (relativePath == null) return null;
            getAsset(relativePath);
            // Registers the copied file, picking the asset type from its extension as a disk scan
            // would; the asset is then looked up again.
            addAsset(new File(getLocalPath(), relativePath.replace('/', File.separatorChar)));
            return getAsset(relativePath);
        } catch (FilestoreException e) {
            Util.reportException(e);
            return null;
        } catch (UnsupportedEncodingException e) {
            Util.reportException(e);
            return null;
        }
    }

    /**
     * Imports the given image into the {@link #IMAGE_PATH} directory of the given site.
     * If the file already exists anywhere in this site, it will not be copied in again and a
     * reference to the existing instance of that file will be returned.
     * If an error occurs importing the asset, a dialog will be displayed unless
     * parentWindow is null and the import aborted.
     *
     * @param path         A local file containing an image to import
     * @param errorParent  the parentWindow of any dialogs shown for warning messages.
     *                     If null, cancel the import if there are any errors.
     * @return the ImageAsset for the imported asset or null.
     */
    public ImageAsset importImageAsset(URL path, Component errorParent) {
        return importImageAsset(path, IMAGE_PATH + "/", errorParent);
    }

    /**
     * Imports the given image into the given subdirectory of the site.
     * If the file already exists anywhere in this site, it will not be copied in again and a
     * reference to the existing instance of that file will be returned.
     * If an error occurs importing the asset, a dialog will be displayed unless
     * parentWindow is null and the import aborted.
     *
     * @param path         A local file containing an image to import
     * @param errorParent  the parentWindow of any dialogs shown for warning messages.
     *                     If null, cancel the import if there are any errors.
     * @return the ImageAsset for the imported asset or null.
     */
    public ImageAsset importImageAsset(URL path, String relativePathPrefix, Component errorParent) {
        String pathString = path.toString();
        // Local files go through the File overload, which reuses an image already in this site
        // before copying.
        if (pathString.startsWith("file:/")) {
            try {
                return importImageAsset(new File(java.net.URLDecoder
                        .decode(pathString.substring((File.separatorChar == '/' ? "file:" : "file:/").length()), "utf-8")),
                        relativePathPrefix, errorParent);
            } catch (UnsupportedEncodingException e) {
                Util.reportException(e);
                return null;
            }
        } else {
            try {
                return importImageAsset(new ServerFile("@url:/" + path), path.toString(),
                        relativePathPrefix, errorParent);
            } catch (FilestoreException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Imports the given image into the {@link #IMAGE_PATH} directory of the given site.
     * If the file already exists anywhere in this site, it will not be copied in again and a
     * reference to the existing instance of that file will be returned.
     * If an error occurs importing the asset, a dialog will be displayed unless
     * parentWindow is null and the import aborted.
     *
     * @param path         A local file containing an image to import
     * @param errorParent  the parentWindow of any dialogs shown for warning messages.
     *                     If null, cancel the import if there are any errors.
     * @return the ImageAsset for the imported asset or null.
     */
    public ImageAsset importImageAsset(File path, Component errorParent) {
        return importImageAsset(path, IMAGE_PATH + "/", errorParent);
    }

    /**
     * Imports the given image into the given subdirectory of the site.
     * If the file already exists anywhere in this site, it will not be copied in again and a
     * reference to the existing instance of that file will be returned.
     * If an error occurs importing the asset, a dialog will be displayed unless
     * parentWindow is null and the import aborted.
     *
     * @param path         A local file containing an image to import
     * @param errorParent  the parentWindow of any dialogs shown for warning messages.
     *                     If null, cancel the import if there are any errors.
     * @return the ImageAsset for the imported asset or null.
     */
    public ImageAsset importImageAsset(File path, String relativePathPrefix, Component
            errorParent) {
        try {
            // A file outside the site makes getRelativePathFor throw, which only means the file
            // has to be copied.
            String relativePath = getRelativePathFor(path);
            Asset result = getAsset(relativePath);
            // An image already in the site at this path is returned as is.
            if (result != null && result instanceof ImageAsset) return (ImageAsset) result;
        } catch (IllegalArgumentException e) {
        }
        return importImageAsset(ServerFile.wrap(path), Util.getDisplayPath(path), relativePathPrefix,
                errorParent);
    }

    /**
     * Imports the given image into the {@link #IMAGE_PATH} directory of the given site.
     * If the file already exists anywhere in this site, it will not be copied in again and a
     * reference to the existing instance of that file will be returned.
     * If an error occurs importing the asset, a dialog will be displayed unless
     * parentWindow is null and the import aborted.
     *
     * @param path         A local file containing an image to import
     * @param errorParent  the parentWindow of any dialogs shown for warning messages.
     *                     If null, cancel the import if there are any errors.
     * @return the ImageAsset for the imported asset or null.
     */
    public ImageAsset importImageAsset(ServerFile path, String displayPath, Component errorParent) {
        return importImageAsset(path, displayPath, IMAGE_PATH + "/", errorParent);
    }

    /**
     * Imports the given image into the given directory of the site.
     * If the file already exists anywhere in this site, it will not be copied in again and a
     * reference to the existing instance of that file will be returned.
     * If an error occurs importing the asset, a dialog will be displayed unless
     * parentWindow is null and the import aborted.
     *
     * @param path                 A local file containing an image to import
     * @param displayName          the name shown in error messages
     * @param relativePathPrefix   The path prefix to use with the image asset
     * @param errorParent          the parentWindow of any dialogs shown for warning messages.
     *                             If null, cancel the import if there are any errors.
     * @return the ImageAsset for the imported asset or null.
     */
    public ImageAsset importImageAsset(ServerFile path, String displayName, String
            relativePathPrefix, Component errorParent) {
        String relativePath = importUniqueFile(path, displayName, relativePathPrefix, errorParent);
        if (relativePath == null) return null;
        Asset originalAsset = getAsset(relativePath);
        // A non-image asset already at the resulting path gives null.
        if (originalAsset != null) {
            if (originalAsset instanceof ImageAsset) {
                return (ImageAsset) originalAsset;
            }
            return null;
        }
        ImageAsset asset = new ImageAssetImpl(this, relativePath);
        addAsset(asset);
        return asset;
    }

    /**
     * Imports the given media into the {@link #MEDIA_PATH} directory of the given site.
     * If the file already exists anywhere in this site, it will not be copied in again and a
     * reference to the existing instance of that file will be returned.
     * If an error occurs importing the asset, a dialog will be displayed unless
     * parentWindow is null and the import aborted.
     *
     * @param path         A local file containing a media asset to import
     * @param errorParent  the parentWindow of any dialogs shown for warning messages.
     *                     If null, cancel the import if there are any errors.
     * @return the MediaAsset for the imported asset or null.
     */
    public MediaAsset importMediaAsset(URL path, Component errorParent) {
        return importMediaAsset(path, MEDIA_PATH + "/", errorParent);
    }

    /**
     * Imports the given media into the given subdirectory of the site.
     * If the file already exists anywhere in this site, it will not be copied in again and a
     * reference to the existing instance of that file will be returned.
     * If an error occurs importing the asset, a dialog will be displayed unless
     * parentWindow is null and the import aborted.
     *
     * @param path         A local file containing a media asset to import
     * @param errorParent  the parentWindow of any dialogs shown for warning messages.
     *                     If null, cancel the import if there are any errors.
     * @return the MediaAsset for the imported asset or null.
     */
    public MediaAsset importMediaAsset(URL path, String relativePathPrefix, Component errorParent) {
        String pathString = path.toString();
        if (pathString.startsWith("file:/")) {
            try {
                return importMediaAsset(new File(java.net.URLDecoder
                        .decode(pathString.substring((File.separatorChar == '/' ? "file:" : "file:/").length()), "utf-8")),
                        relativePathPrefix, errorParent);
            } catch (UnsupportedEncodingException e) {
                Util.reportException(e);
                return null;
            }
        } else {
            try {
                return importMediaAsset(new ServerFile("@url:/" + path), path.toString(),
                        relativePathPrefix, errorParent);
            } catch (FilestoreException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Imports the given media into the {@link #MEDIA_PATH} directory of the given site.
     * If the file already exists anywhere in this site, it will not be copied in again and a
     * reference to the existing instance of that file will be returned.
     * If an error occurs importing the asset, a dialog will be displayed unless
     * parentWindow is null and the import aborted.
     *
     * @param path         A local file containing a media asset to import
     * @param errorParent  the parentWindow of any dialogs shown for warning messages.
     *                     If null, cancel the import if there are any errors.
     * @return the MediaAsset for the imported asset or null.
     */
    public MediaAsset importMediaAsset(File path, Component errorParent) {
        return importMediaAsset(path, MEDIA_PATH + "/", errorParent);
    }

    /**
     * Imports the given media into the given subdirectory of the site.
     * If the file already exists anywhere in this site, it will not be copied in again and a
     * reference to the existing instance of that file will be returned.
     * If an error occurs importing the asset, a dialog will be displayed unless
     * parentWindow is null and the import aborted.
     *
     * @param path         A local file containing a media asset to import
     * @param errorParent  the parentWindow of any dialogs shown for warning messages.
     *                     If null, cancel the import if there are any errors.
     * @return the MediaAsset for the imported asset or null.
     */
    public MediaAsset importMediaAsset(File path, String relativePathPrefix, Component errorParent) {
        try {
            String relativePath = getRelativePathFor(path);
            Asset result = getAsset(relativePath);
            if (result != null && result instanceof MediaAsset) return (MediaAsset) result;
        } catch (IllegalArgumentException e) {
        }
        return importMediaAsset(ServerFile.wrap(path), Util.getDisplayPath(path), relativePathPrefix, errorParent);
    }

    /**
     * Imports the given media into the {@link #MEDIA_PATH} directory of the given site.
     * If the file already exists anywhere in this site, it will not be copied in again and a
     * reference to the existing instance of that file will be returned.
     * If an error occurs importing the asset, a dialog will be displayed unless
     * parentWindow is null and the import aborted.
     *
     * @param path         A local file containing a media asset to import
     * @param errorParent  the parentWindow of any dialogs shown for warning messages.
     *                     If null, cancel the import if there are any errors.
     * @return the MediaAsset for the imported asset or null.
     */
    public MediaAsset importMediaAsset(ServerFile path, String displayPath, Component errorParent) {
        return importMediaAsset(path, displayPath, MEDIA_PATH + "/", errorParent);
    }

    /**
     * Imports the given media into the given directory of the site.
     * If the file already exists anywhere in this site, it will not be copied in again and a
     * reference to the existing instance of that file will be returned.
     * If an error occurs importing the asset, a dialog will be displayed unless
     * parentWindow is null and the import aborted.
     *
     * @param path                 A local file containing a media asset to import
     * @param displayName          the name shown in error messages
     * @param relativePathPrefix   The path prefix to use with the media asset
     * @param errorParent          the parentWindow of any dialogs shown for warning messages.
     *                             If null, cancel the import if there are any errors.
     * @return the MediaAsset for the imported asset or null.
     */
    public MediaAsset importMediaAsset(ServerFile path, String displayName, String relativePathPrefix,
                                       Component errorParent) {
        String relativePath = importUniqueFile(path, displayName, relativePathPrefix, errorParent);
        if (relativePath == null) return null;
        Asset originalAsset = getAsset(relativePath);
        // A non-media asset already at the resulting path gives null.
        if (originalAsset != null) {
            if (originalAsset instanceof MediaAsset) {
                return (MediaAsset) originalAsset;
            }
            return null;
        }
        MediaAsset asset = null;
        String ext = Util.getExtension(path).toLowerCase();
        // Sound extensions get a SoundAssetImpl, which is also a MediaAsset; everything else gets
        // a MediaAssetImpl.
        if (Arrays.asList(SoundAsset.SUPPORTED_EXTENSIONS).contains(ext)) {
            asset = new SoundAssetImpl(this, relativePath);
        } else {
            asset = new MediaAssetImpl(this, relativePath);
        }
        addAsset(asset);
        return asset;
    }

    /**
     * An asset ID is a class name, a colon and a path. The class part holds no whitespace and ends
     * at the first colon, so in x:/a:b the path is /a:b.
     */
    private static final Pattern assetIDPattern = Pattern.compile("(\\S+?):(.+)");

    /**
     * Extract the path part of an asset ID.
     * @param assetID the asset ID
     * @return the path, or null if the asset ID is malformed
     */
    public String getPathFromAssetID(String assetID) {
        Matcher matcher = assetIDPattern.matcher(assetID);
        if (matcher.matches()) return matcher.group(2);
        return null;
    }

    /**
     * Create or look up the asset described by an asset ID.
     *
     * @return The asset with the given path or URL if it exists, null otherwise.
     */
    public Asset parseAssetID(String assetID) {
        // Any ID starting with http is an external image and is taken as is.
        if (assetID.startsWith("http")) {
            return new ExternalImageAsset(this, assetID);
        }
        Matcher matcher = assetIDPattern.matcher(assetID);
        if (matcher.matches()) {
            // A % in the class part stands for this package: %ImageAssetImpl:/img/a.gif names
            // com.yahoo.sitebuilder.site.ImageAssetImpl with path /img/a.gif.
            String className = Util.changestr("%", matcher.group(1), "com.yahoo.sitebuilder.site.");
            String path = matcher.group(2);
            try {
                Class clazz = Class.forName(className);
                // only asset classes may be instantiated from an asset ID
                if (!Asset.class.isAssignableFrom(clazz)) return null;
                Asset result;
                try {
                    // A (Site, String) constructor is preferred; classes without one must have a
                    // (String) constructor.
                    Constructor c = clazz.getConstructor(new Class[]{ Site.class, String.class });
                    result = (Asset) c.newInstance(new Object[]{ this, path });
                } catch (NoSuchMethodException e) {
                    Constructor c = clazz.getConstructor(new Class[]{ String.class });
                    result = (Asset) c.newInstance(new Object[]{ path });
                }
                if (result instanceof RelativePathAsset) {
                    // Relative-path assets resolve to the instance already in this site or the
                    // shared pool, or to null if none is loaded; the new instance is discarded.
                    return getAsset(((RelativePathAsset) result).getRelativePath());
                }
                // Other assets match an existing one by equals. An unmatched non-local asset is
                // returned as created, and an unmatched local one gives null. Any exception while
                // building the asset gives null.
                for (Iterator i = assets.iterator(); i.hasNext(); ) {
                    Asset asset = (Asset) i.next();
                    if (asset.equals(result)) return asset;
                }
                if (!(result instanceof LocalAsset)) return result;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Create a new image asset with the given path.
     */
    public ImageAsset createImageAsset(BufferedImage image, PictureElement.ImageFormat format, String relativePath) {
        while (true) {
            boolean retry = false;
            // relativePath uses "/" and is converted to the platform separator.
            File dest = new File(getLocalPath(), Util.changestr("/", relativePath, File.separator));
            try {
                File parent = dest.getParentFile();
                // The new directory is registered only when this call created it.
                if (!parent.exists() && parent.mkdirs()) {
                    addAsset(parent);
                }
                if (!parent.exists() || !parent.isDirectory()) {
                    throw new IOException("mkdir failed:" + Util.getDisplayPath(parent));
                }
                Util.writeImage(image, format.getName(), dest);
                // The second addAsset returns early when the import has already registered an
                // asset of the same class at this path.
                ImageAsset asset = importImageAsset(dest, null);
                addAsset(asset);
                return asset;
            } catch (IOException e) {
                e.printStackTrace();
                // reportSaveException returns whether the user asked to try again.
                retry = SavePageAction.reportSaveException(Util.getActiveWindow(), dest.toString()
                        , e);
                if (!retry) {
                    return null;
                }
            }
        }
    }

    /**
     * Create an empty page asset with the given path.
     */
    public PageAsset createPageAsset(String relativePath) {
        // A .tms path gives a MessageAsset and anything else a PageAssetImpl. Only the parent
        // directory is created here, not the page file.
        PageAsset result = relativePath.endsWith(".tms") ? new MessageAsset(this, relativePath) :
                new PageAssetImpl(this, relativePath);
        File path = result.getLocalPath().getParentFile();
        if (!path.exists() && path.mkdirs()) {
            addAsset(path);
        }
        if (!path.exists() || !path.isDirectory()) {
            // A directory that could not be created is reported, but the asset is still added.
            SavePageAction.reportSaveException(Util.getActiveWindow(), Util.getDisplayPath(path),
                    new IOException("mkdir failed:" + Util.getDisplayPath(path)), false);
        }
        addAsset(result);
        return result;
    }

    public PageAsset getDummyPageAsset() {
        // This asset is not added to the site.
        return new PageAssetImpl(this, "/" + Util.msg("untitled.file.name"));
    }

    /**
     * Add a navbar asset to the site.
     */
    public void addNavbarAsset(NavbarAsset navBar) {
        File parentDir = navBar.getLocalPath().getParentFile();
        // The parent is registered only when it had to be created.
        if (!parentDir.exists()) {
            parentDir.mkdirs();
            addAsset(parentDir);
        }
        addAsset(navBar);
    }

    public NavbarAsset createNavbarAsset(String name) {
        // Names are placed in the navbar directory unless they already start with its path, so
        // main.nav becomes NAVBAR_PATH/main.nav.
        if (!name.startsWith(NAVBAR_PATH)) {
            name = NAVBAR_PATH + "/" + name;
        }
        NavbarAsset navBar = new NavbarAsset(this, name);
        addNavbarAsset(navBar);
        return navBar;
    }

    /**
     * Create an asset of an unknown type from the given byte stream.
     */
    public Asset createGenericAsset(String relativePath, byte data[]) throws IOException {
        Asset result = new LocalAsset(this, relativePath);
        File path = result.getLocalPath();
        File parentDir = path.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
            addAsset(parentDir);
        }
        // The stream is closed even if the write fails; the asset is then not added.
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        addAsset(result);
        return result;
    }

    /***********************************************************
     * autogenerated image caching support.
     ***********************************************************/

    /**
     * Return the filename for a scaled image with the given copy width and height.  If the
     * image format is unknown, the original file name is returned.
     * @param originalAsset the source asset for the scaled image
     * @param width the copy width, in pixels
     * @param height the copy height, in pixels
     * @return the filename, or null if the original asset has no local file
     */
    public String getScaledImageFileName(ImageAsset originalAsset, int width, int height) {
        // The name depends only on the original's file name, the size and the output format. A 120
        // by 40 copy, for example, ends in -120x40 plus the output format's default extension.
        // Unknown formats keep the original name.
        File originalFile = originalAsset.getLocalPath();
        if (originalFile == null) return null;
        String extension = Util.getExtension(originalFile).toLowerCase();
        PictureElement.ImageFormat inputFormat = PictureElement.getImageFormatByExtension(extension);
        if (inputFormat != null) {
            PictureElement.ImageFormat outputFormat = inputFormat.getOutputFormat();
            return Util.getSimpleName(originalFile) + "-" + width + "x" + height +
                    outputFormat.getDefaultExtension();
        } else {
            return originalFile.getName();
        }
    }

    /**
     * Return the path to the scaled copy of an image asset with the given width and height,
     * or null if the original asset has no local file.
     */
    public File getScaledImageFile(ImageAsset originalAsset, int width, int height) {
        String filename = getScaledImageFileName(originalAsset, width, height);
        if (filename == null) return null;
        // All scaled copies go to one directory, AUTO_IMAGE_PATH.
        return new File(getLocalPath(), Util.changestr("/", AUTO_IMAGE_PATH, File.separator) +
                File.separator + filename);
    }

    /**
     * Create and return a new image asset from the given one.
     */
    public ImageAsset createScaledImage(ImageAsset originalAsset, int width, int height) {
        boolean retry;
        do {
            retry = false;
            File originalFile = originalAsset.getLocalPath();
            // The original is returned when it has no local file, or its format is unknown or may
            // not be resized.
            if (originalFile == null) return originalAsset;
            String extension = Util.getExtension(originalFile).toLowerCase();
            PictureElement.ImageFormat inputFormat = PictureElement.getImageFormatByExtension(extension);
            PictureElement.ImageFormat outputFormat = null;
            if (inputFormat != null && inputFormat.allowResize()) {
                outputFormat = inputFormat.getOutputFormat();
            }
            if (outputFormat == null) return originalAsset;
            File scaledFile = getScaledImageFile(originalAsset, width, height);
            // An existing scaled file is reused, not regenerated.
            if (scaledFile.exists()) {
                return (ImageAsset) getLocalAsset(scaledFile);
            }
            Image originalImage;
            try {
                originalImage = originalAsset.getImage(width, height);
            } catch (IOException e) {
                // The user may retry reading the original. continue jumps to the loop test, which
                // repeats only if retry was chosen.
                retry = OpenPageAction.reportOpenException(originalAsset.getDisplayPath(), e);
                continue;
            }
            BufferedImage scaledImage = Util.createBufferedImage(Util.scale(originalImage, width, height,
                    true));
            try {
                File parent = scaledFile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                    if (!parent.exists() || !parent.isDirectory()) {
                        throw new IOException("mkdir failed:" + Util.getDisplayPath(parent));
                    }
                    addAsset(scaledFile.getParentFile());
                }
                // Translucent PNG output is reduced to a 256-colour palette by dithering.
                if (outputFormat == PictureElement.PNG &&
                        scaledImage.getColorModel().getTransparency() == Transparency.TRANSLUCENT) {
                    scaledImage = ImageDitherer.dither(scaledImage, MedianCut.createColorPalette(scaledImage
                            , 256), 2);
                }
                if (!parent.exists() || !parent.isDirectory()) {
                    throw new IOException("mkdir failed:" + Util.getDisplayPath(parent));
                }
                Util.writeImage(scaledImage, outputFormat.getName(), scaledFile);
                addAsset(scaledFile);
                return new ImageAssetImpl(this, AUTO_IMAGE_PATH + "/" + getScaledImageFileName
                        (originalAsset, width, height));
            } catch (IOException e) {
                e.printStackTrace();
                retry = SavePageAction.reportSaveException(Util.getActiveWindow(),
                        scaledFile.toString(), e);
            }
        } while (retry);
        return null;
    }

    /**
     * Return whether a site is modified.
     */
    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isClosing() {
        return isClosing;
    }

    public void startClosing() {
        isClosing = true;
    }

    /**
     * Add a listener for site modifications.
     */
    public void addSiteChangeListener(SiteChangeListener listener) {
        siteChangeListeners.add(listener);
    }

    public void removeSiteChangeListener(SiteChangeListener listener) {
        siteChangeListeners.remove(listener);
    }

    public void fireSiteChanged(SiteChangeEvent e) {
        // any site change marks the site as modified
        setModified(true);
        // Listeners run on the calling thread, in the order they were added.
        for (int i = 0; i < siteChangeListeners.size(); i++) {
            siteChangeListeners.get(i).siteChanged(e);
        }
    }

    // assetsToBePrepared  - all non-hidden assets in the site minus deleted or renamed assets
    // assetsToBeCommitted - the subset of the above which have prepared new data (list grows)
    private List<Asset> assetsToBePrepared;
    private List<Asset> assetsToBeCommitted;
    private LocalAsset deletedAssetsArray[], renamedAssetSources[], renamedAssetDests[],
            updatedAssetsArray[];

    /**
     * Prepare the queued deletes, renames and updates on all assets of the site.
     */
    private AsynchronousAction getInspectSiteForUpdatesAction(final Dialog parent) {
        // Runs on the calling thread and selects every non-hidden asset except those queued for
        // deletion or as rename sources. The work itself runs in the returned action, under the
        // Site.class lock.
        assetsToBePrepared = new ArrayList<Asset>();
        Asset[] allAssets = getAssets();
        for (int i = 0; i < allAssets.length; i++) {
            if (!allAssets[i].isHidden()) assetsToBePrepared.add(allAssets[i]);
        }
        assetsToBePrepared.removeAll(deletedAssets);
        assetsToBePrepared.removeAll(renamedAssets.keySet());
        return new AbstractAsynchronousAction() {
            public void run() {
                synchronized (Site.class) {
                    Set<String> result = new TreeSet<String>();

                    assetsToBeCommitted = new ArrayList<Asset>();
                    deletedAssetsArray = deletedAssets
                            .toArray(new LocalAsset[deletedAssets.size()]);
                    renamedAssetSources = renamedAssets.keySet()
                            .toArray(new LocalAsset[renamedAssets.size()]);
                    renamedAssetDests = new LocalAsset[renamedAssetSources.length];
                    // Rename sources are handled in their natural order. Each copy is made at once
                    // and is then prepared like any other asset.
                    Arrays.sort(renamedAssetSources);
                    // prepare renamed assets
                    for (int i = 0; i < renamedAssetSources.length; i++) {
                        boolean retry;
                        do {
                            retry = false;
                            try {
                                renamedAssetDests[i] =
                                        renamedAssetSources[i].copy(renamedAssets.get(
                                                renamedAssetSources[i]));
                                // A null copy cancels the whole update and clears every queue.
                                if (renamedAssetDests[i] == null) {
                                    cancel();
                                    return;
                                }
                                assetsToBePrepared.add(renamedAssetDests[i]);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                int option =
                                        JOptionPane.showConfirmDialog(parent, Util.msg("move.error.generic", renamedAssetSources[i].getDisplayPath()), Util.msg("error"), JOptionPane.YES_NO_OPTION);
                                if (option == JOptionPane.YES_OPTION) {
                                    retry = true;
                                } else {
                                    cancel();
                                    return;
                                }
                            }
                        } while (retry);
                    }
                    updatedAssetsArray = updatedAssets.toArray(new LocalAsset[updatedAssets.size()]);
                    // Preparing an asset may queue more deletions or updates. While either set
                    // grows, every asset is prepared again with the longer lists.
                    do {
                        updatedAssetsArray = updatedAssets.toArray(new LocalAsset[updatedAssets.size()]);
                        deletedAssetsArray = deletedAssets.toArray(new LocalAsset[deletedAssets.size()]);
                        Set<String> changes = prepareUpdatedAssetReferences(deletedAssetsArray,
                                renamedAssetSources, renamedAssetDests, updatedAssetsArray,
                                assetsToBeCommitted, assetsToBePrepared);
                        if (changes == null) {
                            // Null means cancelled or failed; no result is set.
                            return;
                        } else {
                            result.addAll(changes);
                        }
                    } while (deletedAssetsArray.length != deletedAssets.size() ||
                            updatedAssetsArray.length != updatedAssets.size());
                    // A TreeSet keeps the change list sorted; no changes gives a null result.
                    setResult(result.isEmpty() ? null : result);
                }
            }

            public void cancel() {
                // Cancelling clears all queues and rolls back prepared assets before the action
                // itself is cancelled.
                cancelUpdates();
                super.cancel();
            }

            private Set<String> prepareUpdatedAssetReferences(LocalAsset[] deleted,
                                                              LocalAsset[] renamedSrc,
                                                              LocalAsset[] renamedDest,
                                                              LocalAsset[] updated,
                                                              List<Asset> assetsToBeCommited,
                                                              List<Asset> assetsToBePrepared) {
                // The arrays are built from sets, so a duplicate would mean an asset was queued
                // twice.
                assert new HashSet<LocalAsset>(Arrays.asList(deleted)).size() == deleted.length :
                        "duplicate entry in deleted: " + Arrays.asList(deleted);
                assert new HashSet<LocalAsset>(Arrays.asList(renamedSrc)).size() ==
                        renamedSrc.length : "duplicate entry in renamedSrc: " + Arrays
                        .asList(renamedSrc);
                assert new HashSet<LocalAsset>(Arrays.asList(updated)).size() == updated.length :
                        "duplicate entry in updated: " + Arrays.asList(updated);

                Set<String> result = new HashSet<String>();
                for (Iterator<Asset> i = assetsToBePrepared.iterator(); i.hasNext(); ) {
                    // Cancellation is checked before each asset.
                    if (cancelled()) return null;
                    boolean retry;
                    Asset asset = i.next();
                    do {
                        retry = false;
                        try {
                            Set<String> changes = asset
                                    .prepareUpdatedAssetReferences(deleted, renamedSrc,
                                            renamedDest, updated);

                            // NavbarAssets are put at the front of the commit queue.
                            if (changes != null && !assetsToBeCommitted.contains(asset)) {
                                if (asset instanceof NavbarAsset) {
                                    assetsToBeCommitted.add(0, asset);
                                } else {
                                    assetsToBeCommitted.add(asset);
                                }
                            }
                            if (changes != null) result.addAll(changes);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            int option = JOptionPane.showConfirmDialog(parent,
                                    Util.msg("update.error.generic",
                                    asset.getDisplayPath()), Util.msg("error"),
                                    JOptionPane.YES_NO_OPTION);
                            if (option == JOptionPane.YES_OPTION) {
                                retry = true;
                            } else {
                                return null;
                            }
                        } catch (Exception ex) {
                            Util.reportException(ex);
                            return null;
                        }
                    } while (retry);
                }
                return result;
            }
        };
    }

    /**
     * Cancels all future updates.
     */
    public void cancelUpdates() {
        // Must run after an inspection has created assetsToBePrepared and assetsToBeCommitted.
        // Each prepared asset still waiting for commit is removed and told to drop its prepared
        // data.
        deletedAssets.clear();
        renamedAssets.clear();
        updatedAssets.clear();
        assetsToBePrepared.clear();
        for (Iterator<Asset> i = assetsToBeCommitted.iterator(); i.hasNext(); ) {
            Asset asset = i.next();
            i.remove();
            asset.cancelUpdatingAssetReferences();
        }
    }

    /**
     * Return the page asset with the same path as <code>baseAsset</code> under the
     * PREVIEW_PATH, if there is one.
     *
     * @param baseAsset the base PageAssets of the Preview asset
     * @return the Preview PageAsset, or null if there is no Preview for the asset, or baseAsset is
     * null
     */
    private PageAsset getPreviewAsset(PageAsset baseAsset) {
        if (baseAsset == null) return null;

        String path = PREVIEW_PATH + baseAsset.getRelativePath();
        Asset previewAsset = getAsset(path);
        if (previewAsset instanceof PageAsset) {
            return (PageAsset) previewAsset;
        }
        return null;
    }

    /**
     * Commit the prepared updates, update open pages and delete the deleted assets.
     */
    private AsynchronousAction getUpdateAssetReferencesAction(final Dialog parent) {
        // Open pages are read on the event thread before the action is built.
        final Page[][] temp = { null };
        Util.invokeAndWait(new Runnable() {
            public void run() {
                temp[0] = ApplicationFrame.getInstance().getOpenPages();
            }
        });
        final Page[] openPages = temp[0];
        return new AbstractAsynchronousAction() {
            public void run() {
                synchronized (Site.class) {
                    // Stays FALSE until every step has finished; any early return leaves it at
                    // FALSE.
                    setResult(Boolean.FALSE);

                    // Reset to true at the start of every commit run.
                    displayCommitAssetErrorDialog = true;
                    // Each asset leaves the list before it is committed, so a later cancelUpdates
                    // only rolls back the ones not yet reached.
                    for (Iterator<Asset> i = assetsToBeCommitted.iterator(); i.hasNext(); ) {
                        if (cancelled()) {
                            cancelUpdates();
                            return;
                        }
                        boolean retry;
                        Asset asset = i.next();
                        i.remove();
                        do {
                            retry = false;
                            try {
                                asset.commitUpdatedAssetReferences();

                                if (asset instanceof PageAsset) {
                                    // After a page is rewritten, its preview copy's cached
                                    // dependencies are discarded.
                                    PageAsset previewPeer = getPreviewAsset((PageAsset) asset);
                                    if (previewPeer != null) {
                                        previewPeer.setCachedDependencies(null);
                                    }
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                int option = JOptionPane.showConfirmDialog(parent,
                                        Util.msg("update.error.generic",
                                        asset.getDisplayPath()), Util.msg("error"),
                                        JOptionPane.YES_NO_OPTION);
                                if (option == JOptionPane.YES_OPTION) {
                                    retry = true;
                                } else {
                                    return;
                                }
                            } catch (Exception ex) {
                                Util.reportException(ex);
                                return;
                            }
                        } while (retry);
                    }
                    for (int i = 0; i < openPages.length; i++) {
                        // open pages without a page asset are updated directly
                        if (openPages[i].getPageAsset() == null) {
                            try {
                                openPages[i].updateAssetReferences(deletedAssetsArray,
                                        renamedAssetSources, renamedAssetDests,
                                        updatedAssetsArray);
                            } catch (IOException e) {
                                Util.reportException(e);
                            }
                        }
                    }
                    // if a rename destination exists, the renamed sources are deleted
                    for (Iterator<LocalAsset> i = renamedAssets.keySet().iterator(); i.hasNext();) {
                        LocalAsset asset = i.next();
                        if (renamedAssets.get(asset).exists()) {
                            deletedAssets.add(asset);
                        }
                    }
                    // re-instantiate deletedAssetsArray since we just added items to the deletedAssets list
                    deletedAssetsArray = deletedAssets.toArray(new LocalAsset[deletedAssets.size()]);
                    // remove the deleted assets from the site
                    for (Iterator<LocalAsset> i = deletedAssets.iterator(); i.hasNext(); ) {
                        final LocalAsset deleted = i.next();
                        // Deleted assets leave the site model before their files are deleted.
                        removeAsset(deleted);
                    }
                    // Queues are cleared before any file is deleted, so a deletion abandoned below
                    // is not kept for a later run.
                    deletedAssets.clear();
                    renamedAssets.clear();
                    updatedAssets.clear();
                    // Files are deleted in the reverse of the assets' natural order.
                    Arrays.sort(deletedAssetsArray, Collections.reverseOrder());
                    for (int i = 0; i < deletedAssetsArray.length; i++) {
                        boolean retry;
                        do {
                            retry = false;
                            try {
                                // close open pages of deleted assets before deleting them
                                if (deletedAssetsArray[i] instanceof PageAsset) {
                                    PageAsset pageAsset = (PageAsset) deletedAssetsArray[i];
                                    if (pageAsset.isOpen()) {
                                        // Pages for deleted assets are closed on the event thread.
                                        final Page page = pageAsset.getPage(false, false, null);
                                        SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                ApplicationFrame.getInstance().removePage(page);
                                            }
                                        });
                                    }
                                } else if (deletedAssetsArray[i] instanceof NavbarAsset) {
                                    NavbarAsset navbarAsset = (NavbarAsset) deletedAssetsArray[i];
                                    if (navbarAsset.isOpen()) {
                                        final Page page = navbarAsset.getOpenedNavbarPage();
                                        SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                NavbarFrame.getInstance().removePage(page);
                                            }
                                        });
                                    }
                                }
                                deletedAssetsArray[i].delete();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                int option = JOptionPane.showConfirmDialog(parent,
                                        Util.msg("delete.error.generic",
                                        deletedAssetsArray[i].getDisplayPath()),
                                        Util.msg("error"), JOptionPane.YES_NO_OPTION);
                                if (option == JOptionPane.YES_OPTION) {
                                    retry = true;
                                } else {
                                    return;
                                }
                            } catch (Exception ex) {
                                Util.reportException(ex);
                                return;
                            }
                        } while (retry);
                    }

                    // One event reports every deleted asset, with no additions.
                    fireSiteChanged(new SiteChangeEvent(Site.this, null, deletedAssetsArray));
                    setResult(Boolean.TRUE);
                }
            }
        };
    }

    /**
     * Modal dialog that goes away as soon as an action completes, or the action is cancelled.
     */
    private static class InspectDialog extends ModalDialog {
        AsynchronousAction action;
        boolean showCancel;
        boolean cancelled;

        public InspectDialog(Frame parent, boolean showCancel) {
            super(parent, Util.msg("inspect.site.dialog.title"));
            this.showCancel = showCancel;
            if (parent == null) throw new NullPointerException("null parent");
            init();
        }

        public InspectDialog(Dialog parent, boolean showCancel) {
            super(parent, Util.msg("inspect.site.dialog.title"));
            this.showCancel = showCancel;
            if (parent == null) throw new NullPointerException("null parent");
            init();
        }

        private void init() {
            // The action comes from the active site, so the queues inspected are the active
            // site's.
            action = getActiveSite().getInspectSiteForUpdatesAction(this);
            Container pane = getContentPane();
            pane.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            JLabel label = new JLabel(Util.msg("inspect.site.dialog.message"));
            c.gridwidth = GridBagConstraints.REMAINDER;
            if (showCancel) {
                c.insets = new Insets(12, 12, 6, 12);
                pane.add(label, c);

                c.insets = new Insets(6, 12, 6, 12);
                CancelAction cancelAction = new CancelAction(this) {
                    public void actionPerformed(ActionEvent e) {
                        InspectDialog.this.cancelled = true;
                        InspectDialog.this.action.cancel();
                        super.actionPerformed(e);
                    }
                };
                JButton cancelButton = new JButton(cancelAction);
                pane.add(cancelButton, c);

                // Escape triggers the same cancel action as the button.
                rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                        .put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
                rootPane.getActionMap().put("cancel", cancelAction);
            } else {
                c.insets = new Insets(12, 12, 12, 12);
                pane.add(label, c);
            }
        }

        public void processWindowEvent(WindowEvent e) {
            // Without a cancel button all window events are dropped, so the dialog cannot be
            // closed from its frame.
            if (showCancel) {
                super.processWindowEvent(e);
            }
        }

        public void setVisible(boolean visible) {
            // The action and the waiter thread are started before the modal super.setVisible call,
            // which blocks until the waiter disposes the dialog.
            if (visible && !isVisible()) {
                action.start();
                // Start a thread that disposes the dialog once the action has completed
                Thread thread = new Thread(ApplicationFrame.THREAD_GROUP, "InspectWaiter") {
                    public void run() {
                        try {
                            // The dialog is disposed whether the action finished or the wait was
                            // interrupted.
                            action.waitFor();
                        } catch (InterruptedException e) {
                            return;
                        } finally {
                            dispose();
                        }
                    }
                };
                thread.start();
            }
            super.setVisible(visible);
        }

        public static String show(Window parent, boolean showCancel) {
            InspectDialog dialog;
            if (parent instanceof Frame) {
                dialog = new InspectDialog((Frame) parent, showCancel);
            } else if (parent instanceof Dialog) {
                dialog = new InspectDialog((Dialog) parent, showCancel);
            } else {
                throw new IllegalArgumentException("parent must be a Frame or Dialog");
            }
            dialog.setVisible(true);
            if (!dialog.cancelled) {
                // Returns null on cancel and an empty string when there are no changes. Otherwise
                // the changes are joined by newlines, with no newline after an <empty> token.
                Set changes = (Set) dialog.action.getResult();
                if (changes != null) {
                    StringBuffer result = new StringBuffer();
                    for (Iterator i = changes.iterator(); i.hasNext(); ) {
                        String token = (String) i.next();
                        result.append(token);
                        if (!token.trim().equals("<empty>") && i.hasNext()) {
                            result.append("\n");
                        }
                    }
                    return result.toString();
                } else {
                    return "";
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Return a list of changes that will be made in the structure of the site.
     */
    private String inspectForUpdates(Window parent) {
        boolean showCancel = true;
        // Cancel is not offered when navbar updates are queued or a navbar is being renamed or
        // deleted.
        if (updatedAssets.size() > 0) {
            showCancel = false;
        } else if ((renamedAssets.size() + deletedAssets.size()) > 0) {
            Asset asset;
            for (Iterator<LocalAsset> i = renamedAssets.keySet().iterator(); i.hasNext();) {
                asset = i.next();
                if (asset instanceof NavbarAsset) {
                    showCancel = false;
                }
            }

            for (Iterator<LocalAsset> i = deletedAssets.iterator(); i.hasNext();) {
                asset = i.next();
                if (asset instanceof NavbarAsset) {
                    showCancel = false;
                }
            }
        }

        return InspectDialog.show(parent, showCancel);
    }

    /**
     * Modal dialog that goes away as soon as an action completes.
     * The action is cancelled when the dialog is disposed.
     */
    private static class UpdateDialog extends ModalDialog {
        AsynchronousAction action;

        public UpdateDialog(Frame parent) {
            super(parent, Util.msg("update.site.dialog.title"));
            init();
        }

        public UpdateDialog(Dialog parent) {
            super(parent, Util.msg("update.site.dialog.title"));
            init();
        }

        private void init() {
            action = getActiveSite().getUpdateAssetReferencesAction(this);
            Container pane = getContentPane();
            pane.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            JLabel label = new JLabel(Util.msg("update.site.dialog.message"));
            c.insets = new Insets(12, 12, 12, 12);
            c.gridwidth = GridBagConstraints.REMAINDER;
            pane.add(label, c);
        }

        /**
         * Ignores all window events, so the user cannot close the dialog.
         */
        public void processWindowEvent(WindowEvent e) {
        }

        public void setVisible(boolean visible) {
            if (visible) {
                action.start();
                // Start a thread that disposes the dialog once the action has completed
                Thread thread = new Thread(ApplicationFrame.THREAD_GROUP, "InspectWaiter") {
                    public void run() {
                        try {
                            action.waitFor();
                        } catch (InterruptedException e) {
                            return;
                        } finally {
                            // Disposed on the event thread once the action ends.
                            Util.invokeAndWait(new Runnable() {
                                public void run() {
                                    dispose();
                                }
                            });
                        }
                    }
                };
                thread.start();
            }
            super.setVisible(visible);
        }

        public void dispose() {
            // Every dispose cancels the action, including the one after it has finished.
            super.dispose();
            action.cancel();
        }

        public static void show(Window parent) {
            UpdateDialog dialog;
            if (parent instanceof Frame) {
                dialog = new UpdateDialog((Frame) parent);
            } else if (parent instanceof Dialog) {
                dialog = new UpdateDialog((Dialog) parent);
            } else {
                throw new IllegalArgumentException("parent must be a Frame or Dialog");
            }
            dialog.setVisible(true);
        }
    }

    /**
     * Perform all updates of assets in the site after asking the user for confirmation.
     */
    public void performQueuedUpdates(Window parent) {
        boolean refresh = false;
        // Nothing happens when no changes are queued.
        if (renamedAssets.size() + deletedAssets.size() + updatedAssets.size() > 0) {
            Asset asset;
            for (Iterator<LocalAsset> i = renamedAssets.keySet().iterator(); i.hasNext();) {
                asset = i.next();
                if (asset instanceof LocalAsset) {
                    // If a renamed or deleted asset overshadows a shared asset, the site is
                    // rescanned after the commit.
                    refresh = refresh || ((LocalAsset) asset).isOverShadowVirtual();
                }
            }

            for (Iterator<LocalAsset> i = deletedAssets.iterator(); i.hasNext();) {
                asset = i.next();
                if (asset instanceof LocalAsset) {
                    refresh = refresh || ((LocalAsset) asset).isOverShadowVirtual();
                }
            }

            // Null means the inspection was cancelled, and nothing is committed then.
            String updateList = inspectForUpdates(parent);
            if (updateList != null) { // not cancelled
                // <empty> markers are removed. If nothing else is left, the changes are committed
                // without asking.
                updateList = Util.changestr("<empty>", updateList, "");
                if (updateList.length() > 0) {
                    JComponent message = new JPanel(new GridBagLayout());
                    GridBagConstraints c = new GridBagConstraints();
                    c.gridwidth = GridBagConstraints.REMAINDER;
                    c.anchor = GridBagConstraints.WEST;
                    message.add(new JLabel(Util.msg("update.warning.message.top")), c);
                    JLabel changes = new JLabel("<html>" + updateList.trim()
                            .replaceAll("\n", "<br>") + "</html>");
                    changes.setVerticalAlignment(JLabel.TOP);
                    changes.setFont(UIManager.getFont("TextArea.font"));
                    changes.setBackground(UIManager.getColor("TextArea.background"));
                    changes.setOpaque(true);
                    JScrollPane sp = new JScrollPane(changes);
                    sp.setPreferredSize(new Dimension(500, 100));
                    c.insets = new Insets(6, 0, 0, 0);
                    message.add(sp, c);
                    c.insets = new Insets(12, 0, 0, 0);
                    // Pure updates are only announced. Renames or deletions need OK, and any other
                    // answer clears the queues.
                    if (updatedAssets.size() > 0 && renamedAssets.size() == 0 &&
                            deletedAssets.size() == 0) {
                        JOptionPane.showMessageDialog(parent, message, Util.msg("update.warning.title"),
                                JOptionPane.PLAIN_MESSAGE);
                    } else {
                        message.add(new JLabel(Util.msg("update.warning.message.bottom")), c);
                        int result = JOptionPane.showConfirmDialog(parent, message,
                                Util.msg("update.warning.title.question"), JOptionPane.OK_CANCEL_OPTION);
                        if (result != JOptionPane.OK_OPTION) {
                            cancelUpdates();
                            return;
                        }
                    }
                }
                // The modal commit dialog is shown on the event thread, and this call waits until
                // it closes.
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        UpdateDialog.show(parent);
                    }
                });
                if (refresh) {
                    refresh();
                }
            }
        }
    }

    /**
     * Notify the user that there were errors on commit.
     */
    private void showCancelledWarning(Dialog parent) {
        JOptionPane
                .showMessageDialog(parent, Util.msg("delete.cancelled.warning"), Util.msg("warning"),
                        JOptionPane.WARNING_MESSAGE);
    }

    // controls the display of the error dialog for deletes, etc.
    private boolean displayCommitAssetErrorDialog;

    boolean isDisplayCommitAssetErrorDialog() {
        return displayCommitAssetErrorDialog;
    }

    void setDisplayCommitAssetErrorDialog(boolean display) {
        displayCommitAssetErrorDialog = display;
    }

    /**
     * Add a listener to be notified when the template content changes.
     */
    public static void addTemplateChangeListener(ChangeListener listener) {
        templateChangeListeners.add(listener);
    }

    public static void removeTemplateChangeListener(ChangeListener listener) {
        templateChangeListeners.remove(listener);
    }

    public static void fireTemplateChanged(ChangeEvent e) {
        // Listeners run on the calling thread, in registration order.
        for (int i = 0; i < templateChangeListeners.size(); i++) {
            templateChangeListeners.get(i).stateChanged(e);
        }
    }

    /**
     * Keep a list of currently active threads, so the application can wait on them
     * before exiting.
     */
    private static List<SiteThread> siteThreads = new ArrayList<SiteThread>();

    public static void registerSiteThread(SiteThread thread) {
        if (thread == null) return;
        synchronized (siteThreads) {
            // Null and duplicate registrations are ignored.
            if (!siteThreads.contains(thread)) siteThreads.add(thread);
        }
    }

    public static void unregisterSiteThread(SiteThread thread) {
        if (thread == null) return;
        synchronized (siteThreads) {
            siteThreads.remove(thread);
        }
    }

    /**
     * Terminated threads are pruned during the scan. The result is true when at least one
     * registered thread has not terminated.
     */
    public static boolean isBusy() {
        synchronized (siteThreads) {
            boolean busyThreadFound = false;
            for (Iterator<SiteThread> i = siteThreads.iterator(); i.hasNext(); ) {
                SiteThread thread = i.next();
                if (thread == null) continue;
                if (!thread.terminated()) {
                    busyThreadFound = true;
                } else {
                    i.remove();
                }
            }
            return busyThreadFound;
        }
    }
}

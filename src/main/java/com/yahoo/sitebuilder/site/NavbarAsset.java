/*
 * Stores a navigation bar as an XML file on disk and rebuilds it as an editable NavbarPage, with
 * PNG images rendered for each button's inactive, active and mouse-over states. Loading goes
 * through constructNavbarPage: it parses the root navbar element and its page children and
 * resolves the image and page assets they reference. It then renders button images for
 * rendered-image references that did not resolve to an ImageAsset. publish does the reverse,
 * writing the XML and regenerating button images from a light clone of the page. A SoftReference
 * keeps a clone of the last loaded or published page, so later loads return a copy of it instead
 * of reparsing. Reference updates after moves or deletions run as prepareUpdatedAssetReferences
 * followed by either commitUpdatedAssetReferences or cancelUpdatingAssetReferences, which share
 * the preparePage and changeList fields between those calls.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.SavePageAction;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.filemanager.FileManager;
import com.yahoo.sitebuilder.graphics.CompoundLayer;
import com.yahoo.sitebuilder.graphics.ImageLayer;
import com.yahoo.sitebuilder.graphics.Layers;
import com.yahoo.sitebuilder.graphics.TextLayer;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Navbar asset backed by a local file; the per-instance fields below cache what the file holds and
 * carry state between the prepare and commit steps of a reference update.
 */
public class NavbarAsset extends LocalAsset
{
    /**
     * Suffix of navbar file names; createImageButton cuts the asset name at its first occurrence
     * to build generated image names, so the name must contain it.
     */
    public static final String NAVBAR_EXTENSION = ".nav";

    /**
     * Type tags put into generated image names after the button index, giving tags such as
     * "2-active" for the third element.
     */
    private static final String MOUSE_OVER_TYPE = "mouseOver";
    private static final String ACTIVE_TYPE = "active";
    private static final String INACTIVE_TYPE = "inactive";

    /**
     * Stays null when running headless, because the static block loads no icons then; getIcon then
     * returns null.
     */
    private static Icon SMALL_IMAGE_ICON = null;

    private static Icon LARGE_IMAGE_ICON = null;

    /**
     * Icons are loaded once per class, and only when a display is available.
     */
    static
    {
        if (!Util.isHeadless())
        {
            LARGE_IMAGE_ICON = Util.getIcon("Navbar.gif", "addons");
            SMALL_IMAGE_ICON = Util.getIcon("Navbar.gif");
        }
    }

    private Insets defaultInsets = new Insets(3, 3, 3, 3);

    /**
     * Set true once the file has been parsed or the page published; ensureAssetLoaded parses only
     * while it is still false.
     */
    private final boolean[] assetLoaded = { false };

    /**
     * Only read and written through setUpdateLocation and isUpdateLocation here.
     */
    private boolean updateLocation;

    /**
     * Read from the "defaultLocation" attribute when loading and written back by publish only when
     * it is not null.
     */
    private Point defaultLocation;

    /**
     * Loaded from the root "dimension" attribute and replaced by the page's preferred size each
     * time publish runs.
     */
    protected Dimension savedSize;

    /**
     * Maps an old navbar asset to this one when this asset is the destination of a move; filled by
     * prepareUpdatedAssetReferences, read and cleared by commitUpdatedAssetReferences, and cleared
     * by cancelUpdatingAssetReferences.
     */
    private HashMap<Asset, Asset> changeList;

    /**
     * Set to true if the asset needs to be saved
     */
    private boolean needsToSave;

    /**
     * Editor type written to the file; 1 until the file supplies a number, and updated by publish
     * from the page or its owning asset.
     */
    private int editorType;

    /**
     * Holds a clone of the last loaded or published page; the garbage collector may clear it, in
     * which case the next load reparses the file.
     */
    private java.lang.ref.SoftReference<NavbarPage> cachedPage;

    /**
     * Returned by getDependencies whenever the navbar is not open in the navbar frame.
     */
    private Asset[] cachedDependencies;

    /**
     * Page being updated during a reference-update pass; set by prepareUpdatedAssetReferences and
     * set back to null by both commit and cancel.
     */
    private NavbarPage preparePage;

    /**
     * Starts unloaded with an empty change list; parsing waits until a getter or loadNavbarPage
     * needs it.
     */
    public NavbarAsset(Site site, String name)
    {
        super(site, name);
        assetLoaded[0] = false;
        updateLocation = false;
        changeList = new HashMap<Asset, Asset>();

        needsToSave = false;
        editorType = 1;

        cachedPage = null;
        preparePage = null;

        // Navbar assets are marked as neither copyable nor movable through the generic asset
        // flags.
        setCopyable(false);
        setMovable(false);
    }

    /**
     * Parses the file lazily, so getDefaultLocation and getEditorType see the stored values.
     * Errors are reported, not thrown, and the flag stays false, so the next call tries again.
     * Because parsing asserts it is off the event thread, the first load must not start from the
     * event thread when assertions are enabled.
     */
    protected void ensureAssetLoaded()
    {
        if (!assetLoaded[0])
        {
            try
            {
                constructNavbarPage(false);
            }
            catch (Exception e)
            {
                Util.reportException(e);
            }
        }
    }

    /**
     * Reads the whole navbar file into a string, failing with FileNotFoundException when the local
     * file is missing.
     */
    protected String getXML() throws java.io.FileNotFoundException, IOException
    {
        File file = getLocalPath();
        if (!file.exists())
        {
            throw new java.io.FileNotFoundException(file.toString());
        }

        // FileReader decodes the file with the platform default charset.
        FileReader input = new FileReader(file);
        try
        {
            return Util.readFully(input);
        }
        finally
        {
            input.close();
        }
    }

    /**
     * Builds a fresh NavbarPage from the file, or returns a clone of the cached page without
     * touching the file. Button images whose stored reference does not resolve are rendered again
     * before the page is returned. On success the page is linked to this asset, sized to its
     * preferred size, marked loaded and cached. The showError argument is not read in this method.
     */
    private NavbarPage constructNavbarPage(boolean showError) throws java.io.FileNotFoundException, IOException
    {
        // Parsing and rendering must run off the event thread; Swing work inside is passed to
        // Util.invokeAndWait.
        assert (!SwingUtilities.isEventDispatchThread()) : "importing in event thread";
        // A cache hit returns a clone, so the caller never gets the cached instance itself.
        if ((cachedPage != null) && (cachedPage.get() != null))
        {
            return (NavbarPage) cachedPage.get().clone();
        }

        final NavbarPage navbarPage = new NavbarPage();

        // Read outside the try below, so a missing or unreadable file propagates as
        // FileNotFoundException or IOException without being wrapped.
        String xml = getXML();

        try
        {
            // Feeds the XML string to the parser through an in-memory stream.
            StringBufferInputStream datafile = new StringBufferInputStream(xml);
            DocumentBuilder builder = Util.newDocumentBuilder();
            Document doc = builder.parse(datafile);
            builder = null; // free up document builder
            Element element = doc.getDocumentElement();

            Set<String> warnings = new HashSet<String>();
            String assetID;

            // The theme attribute holds a theme directory name; when no theme directory has that
            // name, setTheme receives null.
            assetID = Util.htmlDecode(element.getAttribute("theme"));
            if (assetID != null && !assetID.equals(""))
            {
                navbarPage.setTheme(getThemeFromString(assetID));
            }
            String attr;
            // A missing attribute reads as an empty string, which parseInt rejects; the page then
            // keeps its own gap, after a stack trace is printed.
            try
            {
                attr = element.getAttribute("gap");
                navbarPage.setGap(Integer.parseInt(attr));
            }
            catch (NumberFormatException ex)
            {
                ex.printStackTrace();
            }
            try
            {
                // A missing or non-numeric columnLayout is skipped silently and the page keeps its
                // default.
                attr = element.getAttribute("columnLayout");
                navbarPage.setColumnLayout(Integer.parseInt(attr));
            }
            catch (NumberFormatException ex)
            {}
            try
            {
                // The editor type is stored on this asset, not on the page, so it survives even if
                // the parse later fails.
                attr = element.getAttribute("editorType");
                setEditorType(Integer.parseInt(attr));
            }
            catch (NumberFormatException ex)
            {}

            // Each default image resolves to an ImageAsset or to null; for a missing image or one
            // that is not an image, loadImageAsset adds a message to warnings.
            assetID = Util.htmlDecode(element.getAttribute("defaultActiveImage"));
            navbarPage.setDefaultActiveImage(loadImageAsset(warnings, assetID, "navbar.default.active.image.changed",
                    "update.navbarElement.default.active.picture.delete"));
            assetID = Util.htmlDecode(element.getAttribute("defaultInactiveImage"));
            navbarPage.setDefaultInactiveImage(loadImageAsset(warnings, assetID, "navbar.default.inactive.image.changed",
                    "update.navbarElement.default.inactive.picture.delete"));
            assetID = Util.htmlDecode(element.getAttribute("defaultMouseOverImage"));
            navbarPage.setDefaultMouseOverImage(loadImageAsset(warnings, assetID, "navbar.default.mouseOver.image.changed",
                    "update.navbarElement.default.mouseOver.picture.delete"));
            // Format is "x,y"; "12,40" gives Point(12, 40). Without a comma the field keeps its
            // previous value, and "12, 40" fails because " 40" is not a valid int, which also
            // leaves it unchanged.
            String loc = element.getAttribute("defaultLocation");
            try
            {
                int index = loc.indexOf(",");
                if (index != -1)
                {
                    defaultLocation = new Point(Integer.parseInt(loc.substring(0, index)), Integer.parseInt(loc
                            .substring(index + 1)));
                }
            }
            catch (NumberFormatException ex)
            {}

            // Font family, size, colour and style are applied only when their attributes are
            // present and non-empty; a bad size number is ignored.
            attr = element.getAttribute("defaultFontFamily");
            if (attr != null && !attr.equals(""))
            {
                navbarPage.setDefaultFontFamily(attr);
            }
            attr = element.getAttribute("defaultFontSize");
            if (attr != null && !attr.equals(""))
            {
                try
                {
                    navbarPage.setDefaultFontSize(Integer.parseInt(attr));
                }
                catch (NumberFormatException ex)
                {}
            }
            attr = element.getAttribute("textColor");
            if (attr != null && !attr.equals(""))
            {
                navbarPage.setTextColor(Util.parseColor(attr, Color.black));
            }
            // new Boolean(String) is true only for "true" in any case, so any other value turns
            // the style off.
            attr = element.getAttribute("defaultBold");
            if (attr != null && !attr.equals(""))
            {
                navbarPage.setBold(new Boolean(attr));
            }
            attr = element.getAttribute("defaultItalic");
            if (attr != null && !attr.equals(""))
            {
                navbarPage.setItalic(new Boolean(attr));
            }
            attr = element.getAttribute("defaultUnderline");
            if (attr != null && !attr.equals(""))
            {
                navbarPage.setUnderline(new Boolean(attr));
            }

            try
            {
                // Same "width,height" format as defaultLocation; the result goes to this asset's
                // savedSize, not to the page.
                String dim = element.getAttribute("dimension");
                int index = dim.indexOf(",");
                if (index != -1)
                {
                    savedSize = new Dimension(Integer.parseInt(dim.substring(0, index)), Integer.parseInt(dim
                            .substring(index + 1)));
                }
            }
            catch (NumberFormatException ex)
            {}
            // Only left and top are used, as the x and y text margins; publish writes the margins
            // as y,x,y,x.
            Insets in = Util.parseInsets(element.getAttribute("insets"));
            navbarPage.setXTextMargin(in.left);
            navbarPage.setYTextMargin(in.top);
            // One light clone is made lazily and shared by every button image rendered below; the
            // outer finally removes its peers.
            NavbarPage pageClone = null;
            // getElementsByTagName returns the matching descendants in document order, so buttons
            // are added in the order they appear in the file.
            NodeList buttons = element.getElementsByTagName("page");
            try
            {
                for (int i = 0; i < buttons.getLength(); i++)
                {
                    Element buttonElement = (Element) buttons.item(i);
                    final NavbarButton button = new NavbarButton();
                    navbarPage.add(button);
                    // Boolean.valueOf returns false for the empty string that an absent attribute
                    // yields.
                    button.setDefaultBold(Boolean.valueOf(buttonElement.getAttribute("bold")));
                    button.setDefaultItalic(Boolean.valueOf(buttonElement.getAttribute("italic")));
                    button.setDefaultUnderline(Boolean.valueOf(buttonElement.getAttribute("underline")));
                    button.setText(Util.htmlDecode(buttonElement.getAttribute("name")));
                    // An empty file attribute means the button links nowhere; an ID that no longer
                    // resolves adds a warning naming the path recorded for that ID.
                    final String buttonPageID = Util.htmlDecode(buttonElement.getAttribute("file"));
                    if (buttonPageID != null)
                    {
                        if (!buttonPageID.equals(""))
                        {
                            Asset asset = parsePageID(buttonPageID);
                            if (asset != null)
                            {
                                button.setLinkAsset(asset);
                            }
                            else
                            {
                                warnings.add(Util.msg("update.navbarElement.page.delete", new String[] { getDescriptor(),
                                        getSite().getPathFromAssetID(buttonPageID) }));
                            }
                        }
                    }

                    // The button's component name is set on the event thread from the same "name"
                    // attribute as its text.
                    Util.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
                            button.setName(Util.htmlDecode(buttonElement.getAttribute("name")));
                        }
                    });

                    // Missing or non-numeric alignment attributes leave the button's default
                    // alignment in place.
                    try
                    {
                        int align = Integer.parseInt(buttonElement.getAttribute("align"));
                        button.setPublishHorizontalAlignment(align);
                    }
                    catch (NumberFormatException e)
                    {}
                    try
                    {
                        int align = Integer.parseInt(buttonElement.getAttribute("valign"));
                        button.setPublishVerticalAlignment(align);
                    }
                    catch (NumberFormatException e)
                    {}

                    in = Util.parseInsets(buttonElement.getAttribute("insets"));
                    // As at the page level, only the left and top inset values become the button's
                    // text margins.
                    button.setXTextMargin(in.left);
                    button.setYTextMargin(in.top);

                    // A valid "width,height" becomes the button's saved size, which publish
                    // prefers over the live size.
                    try
                    {
                        String dim = buttonElement.getAttribute("dimension");
                        int index = dim.indexOf(",");
                        if (index != -1)
                        {
                            button.setSavedSize(new Dimension(Integer.parseInt(dim.substring(0, index)), Integer
                                    .parseInt(dim.substring(index + 1))));
                        }
                    }
                    catch (NumberFormatException ex)
                    {}

                    // Source images for the three states, resolved the same way as the page
                    // defaults.
                    assetID = Util.htmlDecode(buttonElement.getAttribute("activeImage"));
                    button.setActiveImageAsset(loadImageAsset(warnings, assetID, "navbar.active.picture.changed",
                            "update.navbarElement.active.picture.delete"));

                    assetID = Util.htmlDecode(buttonElement.getAttribute("inactiveImage"));
                    button.setInactiveImageAsset(loadImageAsset(warnings, assetID, "navbar.inactive.picture.changed",
                            "update.navbarElement.inactive.picture.delete"));

                    assetID = Util.htmlDecode(buttonElement.getAttribute("mouseOverImage"));
                    button.setMouseOverImageAsset(loadImageAsset(warnings, assetID, "navbar.mouseOver.picture.changed",
                            "update.navbarElement.mouseOver.picture.delete"));

                    button.setAltText(Util.htmlDecode(buttonElement.getAttribute("altText")));

                    // The rendered button image is used as is when it resolves to an ImageAsset;
                    // otherwise the raw ID is kept as a client property so the image is rendered
                    // after the loop, once every button is on the page.
                    assetID = Util.htmlDecode(buttonElement.getAttribute("activeButton"));
                    Asset asset = parseImageID(assetID);
                    final NavbarButton item = button;
                    final int index = i;
                    if ((asset != null) && (asset instanceof ImageAsset))
                    {
                        button.setActiveButtonAsset((ImageAsset) asset);
                    }
                    else
                    {
                        // Holds the raw asset ID string that the rendering loop below reads back.
                        button.putClientProperty("activeButtonAsset", assetID);
                    }

                    assetID = Util.htmlDecode(buttonElement.getAttribute("inactiveButton"));
                    asset = parseImageID(assetID);
                    if ((asset != null) && (asset instanceof ImageAsset))
                    {
                        button.setInactiveButtonAsset((ImageAsset) asset);
                    }
                    else
                    {
                        button.putClientProperty("inactiveButtonAsset", assetID);
                    }

                    assetID = Util.htmlDecode(buttonElement.getAttribute("mouseOverButton"));
                    asset = parseImageID(assetID);
                    if ((asset != null) && (asset instanceof ImageAsset))
                    {
                        button.setMouseOverButtonAsset((ImageAsset) asset);
                    }
                    else
                    {
                        button.putClientProperty("mouseOverButtonAsset", assetID);
                    }
                }

                // create images for navbar buttons
                com.yahoo.sitebuilder.elements.Element[] allElements = navbarPage.getElements();

                // Rendering needs peers on the page, created here and removed in the finally even
                // if a render throws.
                try
                {
                    // The createXImageButton methods require the page to have peers before they
                    // are called.
                    Util.createDummyPeers(navbarPage);
                    for (int i = 0; i < allElements.length; i++)
                    {
                        if (allElements[i] instanceof NavbarButton)
                        {
                            final NavbarButton button = (NavbarButton) allElements[i];
                            if (button.getClientProperty("activeButtonAsset") != null)
                            {
                                assetID = (String) button.getClientProperty("activeButtonAsset");
                                // The last path segment is reused as the file name, so
                                // "/images/auto/home-0-active.png" gives "home-0-active.png". An
                                // unknown ID gives "", and createImageButton then generates a new
                                // name.
                                String pathStr = getSite().getPathFromAssetID(assetID);
                                if (pathStr == null)
                                {
                                    pathStr = "";
                                }
                                else
                                {
                                    if (pathStr.indexOf("/") != -1)
                                    {
                                        pathStr = pathStr.substring(pathStr.lastIndexOf("/") + 1);
                                    }

                                }
                                // The parent is validated on the event thread when the button is
                                // not valid, so the size and bounds used for drawing are current.
                                if (!button.isValid())
                                {
                                    Util.invokeAndWait(new Runnable()
                                    {
                                        public void run()
                                        {
                                            button.getParent().validate();
                                        }
                                    });
                                }

                                // Created on first use only; the clone is the page that
                                // createImageButton clears and draws on, so the real page keeps
                                // its buttons.
                                if (pageClone == null)
                                {
                                    pageClone = (NavbarPage) navbarPage.cloneLite();
                                }
                                // Peers are created again before every render, because each render
                                // replaces the clone's children with a new TextElement.
                                Util.createDummyPeers(pageClone);
                                // i is the index among all elements, not only buttons, and it
                                // becomes part of the generated image name.
                                button.setActiveButtonAsset(createActiveImageButton(button, pageClone, i, pathStr));
                            }
                            if (button.getClientProperty("inactiveButtonAsset") != null)
                            {
                                assetID = (String) button.getClientProperty("inactiveButtonAsset");
                                String pathStr = getSite().getPathFromAssetID(assetID);
                                if (pathStr == null)
                                {
                                    pathStr = "";
                                }
                                else
                                {
                                    if (pathStr.indexOf("/") != -1)
                                    {
                                        pathStr = pathStr.substring(pathStr.lastIndexOf("/") + 1);
                                    }

                                }
                                if (!button.isValid())
                                {
                                    Util.invokeAndWait(new Runnable()
                                    {
                                        public void run()
                                        {
                                            button.getParent().validate();
                                        }
                                    });
                                }

                                if (pageClone == null)
                                {
                                    pageClone = (NavbarPage) navbarPage.cloneLite();
                                }
                                Util.createDummyPeers(pageClone);
                                button.setInactiveButtonAsset(createInactiveImageButton(button, pageClone, i, pathStr));
                            }
                            if (button.getClientProperty("mouseOverButtonAsset") != null)
                            {
                                assetID = (String) button.getClientProperty("mouseOverButtonAsset");
                                String pathStr = getSite().getPathFromAssetID(assetID);
                                if (pathStr == null)
                                {
                                    pathStr = "";
                                }
                                else
                                {
                                    if (pathStr.indexOf("/") != -1)
                                    {
                                        pathStr = pathStr.substring(pathStr.lastIndexOf("/") + 1);
                                    }
                                }
                                if (!button.isValid())
                                {
                                    Util.invokeAndWait(new Runnable()
                                    {
                                        public void run()
                                        {
                                            button.getParent().validate();
                                        }
                                    });
                                }
                                if (pageClone == null)
                                {
                                    pageClone = (NavbarPage) navbarPage.cloneLite();
                                }
                                Util.createDummyPeers(pageClone);
                                button.setMouseOverButtonAsset(createMouseOverImageButton(button, pageClone, i, pathStr));
                            }
                        }
                    }
                }
                finally
                {
                    // Peers of the real page are removed whether or not every button rendered.
                    Util.removeDummyPeers(navbarPage);
                }
            }
            finally
            {
                if (pageClone != null)
                {
                    // The shared clone exists only if at least one button needed rendering.
                    Util.removeDummyPeers(pageClone);
                }
            }
        }
        catch (ParserConfigurationException ex)
        {
            // Parser configuration failures surface to callers as IOException, like read failures.
            throw new IOException(ex);
        }
        catch (SAXException ex)
        {
            // An empty file is what a save leaves while publish reads the editor type back, so
            // only a parse error in real content fails the load.
            if (xml.length() != 0)
            {
                throw new IOException(ex);
            }
        }
        // An empty file reaches this point through the SAXException branch above and yields a page
        // with no buttons.
        navbarPage.setNavbarAsset(this);
        Util.createDummyPeers(navbarPage);
        navbarPage.setSize(navbarPage.getPreferredSize());
        Util.removeDummyPeers(navbarPage);
        // Marked loaded before caching, so ensureAssetLoaded will not parse again while the flag
        // stays true.
        assetLoaded[0] = true;
        // The cache keeps its own clone, so the caller may change the returned page without
        // affecting later loads.
        cachedPage = new java.lang.ref.SoftReference<NavbarPage>((NavbarPage)navbarPage.clone());
        return navbarPage;
    }
    
    /**
     * Dependencies supplied from outside, used by getDependencies while the navbar is closed.
     */
    public void setCachedDependencies(Asset[] cachedDependencies)
    {
        this.cachedDependencies = cachedDependencies;
    }

    /**
     * Publishes and queues this asset for a site update afterwards.
     */
    public void publish(PublishContext context, Component errorParent, NavbarPage page, Writer out)
            throws IOException, PublishException
    {
        publish(context, errorParent, page, out, true);
    }

    /**
     * Don't call unless you are also creating dummy peers for the navbar (ie: Util.createDummyPeers(navbar))
     * 
     * @param item
     *            the button to create the image for
     * @param page
     *            a page used to draw the image - Must have a peer (ie: Util.createDummyPeers(navbar) must be called before calling this function)
     * @param i
     *            the index of the button in the Navbar
     * @param filename
     *            a custom name for the image, null to use default
     */
    protected ImageAsset createActiveImageButton(final NavbarButton item, final NavbarPage page, int i,
            final String filename)
    {
        // With a page name the active image is always rendered with its text. Without one: no
        // active and no mouse-over image gives the site's clear pixel; an active image is returned
        // unchanged by createImageButton, since it returns the image when the name is empty; a
        // mouse-over image alone gives the clear pixel.
        String name = item.getPageName();

        if ((name == null) || name.equals(""))
        {
            if ((item.getActiveImageAsset() == null) && (item.getMouseOverImageAsset() == null))
            {
                Asset asset = getSite().getAsset(Site.CLEAR_PIXEL_PATH);
                return (ImageAsset) asset;
            }
            else if (item.getActiveImageAsset() != null)
            {
                return createImageButton(item.getActiveImageAsset(), item, page, i + "-" + ACTIVE_TYPE, filename);
            }
            else if (item.getMouseOverImageAsset() != null)
            {
                Asset asset = getSite().getAsset(Site.CLEAR_PIXEL_PATH);
                return (ImageAsset) asset;
            }
        }
        else
        {
            return createImageButton(item.getActiveImageAsset(), item, page, i + "-" + ACTIVE_TYPE, filename);
        }

        return null;
    }

    /**
     * Don't call unless you are also creating dummy peers for the navbar and page (ie: Util.createDummyPeers(navbar))
     * 
     * @param item
     *            the button to create the image for
     * @param page
     *            a page used to draw the image - Must have a peer (ie: Util.createDummyPeers(navbar) must be called before calling this function)
     * @param i
     *            the index of the button in the Navbar
     * @param name
     *            a custom name for the image, null to use default
     */
    private ImageAsset createInactiveImageButton(final NavbarButton item, final NavbarPage page, int i,
            final String name)
    {
        // Same choices as the active case, using the inactive image. For example, an unnamed
        // button with an inactive image gets that image back unchanged.
        String pageName = item.getPageName();

        if ((pageName == null) || pageName.equals(""))
        {
            if ((item.getInactiveImageAsset() == null) && (item.getMouseOverImageAsset() == null))
            {
                Asset asset = getSite().getAsset(Site.CLEAR_PIXEL_PATH);
                return (ImageAsset) asset;
            }
            else if (item.getInactiveImageAsset() != null)
            {
                return createImageButton(item.getInactiveImageAsset(), item, page, i + "-" + INACTIVE_TYPE, name);
            }
            else if (item.getMouseOverImageAsset() != null)
            {
                Asset asset = getSite().getAsset(Site.CLEAR_PIXEL_PATH);
                return (ImageAsset) asset;
            }
        }
        else
        {
            return createImageButton(item.getInactiveImageAsset(), item, page, i + "-" + INACTIVE_TYPE, name);
        }

        return null;
    }

    /**
     * Rendered only when the button has a mouse-over image; otherwise null, and publish then
     * writes no mouseOverButton attribute.
     */
    private ImageAsset createMouseOverImageButton(final NavbarButton item, final NavbarPage page, int i,
            final String name)
    {
        if (item.getMouseOverImageAsset() != null)
        {
            return createImageButton(item.getMouseOverImageAsset(), item, page, i + "-" + MOUSE_OVER_TYPE, name);
        }

        return null;
    }

    /**
     * Builds the whole XML in a StringWriter before anything reaches out, then writes a header
     * computed from those bytes followed by the body. Each button's three images are regenerated
     * during the build. Afterwards this asset is marked loaded, the page is cached and, if asked,
     * a site update is queued.
     */
    public void publish(PublishContext context, Component errorParent, NavbarPage page, Writer out,
            boolean queueAssetUpdates) throws IOException, PublishException
    {
        StringWriter writer = new StringWriter();
        PrintWriter buffer = new PrintWriter(writer);
        // Button images are drawn on this light clone, because createImageButton removes all
        // children from the page it is given.
        NavbarPage navbarPageClone = (NavbarPage) page.cloneLite();
        try
        {
            Util.createDummyPeers(page);
            Util.createDummyPeers(navbarPageClone);

            String name = getName();
            // Attributes are written in a fixed order matching what constructNavbarPage reads
            // back; the name and asset IDs are HTML-encoded.
            buffer.print("<navbar name=\"" + Util.htmlEncode(name) + "\"" + " gap=\"" + page.getGap() + "\"");
            buffer.print(" columnLayout=\"" + page.getColumnLayout() + "\"");
            if (defaultLocation != null)
            {
                buffer.print(" defaultLocation=\"" + defaultLocation.x + "," + defaultLocation.y + "\"");
            }
            if (page.getTheme() != null)
            {
                buffer.print(" theme=\"" + Util.htmlEncode(page.getTheme().getName()) + "\"");
            }
            if (page.getTextColor() != null)
            {
                buffer.print(" textColor=\"" + Util.hexSix(page.getTextColor()) + "\"");
            }
            if (page.getDefaultFontFamily() != null)
            {
                buffer.print(" defaultFontFamily=\"" + page.getDefaultFontFamily() + "\"");
            }
            buffer.print(" defaultFontSize=\"" + page.getDefaultFontSize() + "\"");
            buffer.print(" defaultBold=\"" + page.isBold() + "\"");
            buffer.print(" defaultItalic=\"" + page.isItalic() + "\"");
            buffer.print(" defaultUnderline=\"" + page.isUnderline() + "\"");
            if (page.getDefaultActiveImage() != null)
            {
                buffer.print(" defaultActiveImage=\"" + Util.htmlEncode(page.getDefaultActiveImage().getAssetID())
                        + "\"");
            }
            if (page.getDefaultInactiveImage() != null)
            {
                buffer.print(" defaultInactiveImage=\"" + Util.htmlEncode(page.getDefaultInactiveImage().getAssetID())
                        + "\"");
            }
            if (page.getDefaultMouseOverImage() != null)
            {
                buffer.print(" defaultMouseOverImage=\"" + Util.htmlEncode(page.getDefaultMouseOverImage().getAssetID())
                        + "\"");
            }
            // maxSize is written only when at least one of the two limits is set, with -1 meaning
            // unset.
            if ((page.getMaxWidth() != -1) || (page.getMaxHeight() != -1))
            {
                buffer.print(" maxSize=\"" + page.getMaxWidth() + "," + page.getMaxHeight() + "\"");
            }
            // For a page owned by this asset the stored value is used, loading the file first if
            // needed; a page owned by another navbar keeps that navbar's value, which applies when
            // an update passes the old navbar's open page after a move; otherwise the page's own
            // type is used.
            if (page.getNavbarAsset() != null)
            {
                if (page.getNavbarAsset() == this)
                { // this navbar, take its current setting
                    editorType = getEditorType();
                }
                else
                { // another navbar, keep its setting
                    editorType = page.getNavbarAsset().editorType;
                }
            }
            else
            {
                editorType = page.getEditorType();
            }
            buffer.print(" editorType=\"" + editorType + "\"");

            // save the size

            final Dimension dim = new Dimension(0, 0);
            // The preferred size is read on the event thread and also becomes this asset's
            // savedSize.
            Util.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    Dimension d = page.getPreferredSize();
                    dim.width = (int) d.width;
                    dim.height = (int) d.height;
                }
            });
            // savedSize now holds the size just written, so getSavedSize matches the file without
            // reloading it.
            savedSize = dim;

            buffer.print(" dimension=\"" + dim.width + "," + dim.height + "\" ");
            // Written as y,x,y,x; load uses only the second and first values, as left and top.
            buffer.print(" insets=\"" + page.getYTextMargin() + "," + page.getXTextMargin() + ","
                    + page.getYTextMargin() + "," + page.getXTextMargin() + "\"");

            buffer.print(">");
            com.yahoo.sitebuilder.elements.Element[] allElements = page.getElements();

            // Non-button elements are skipped, but i still counts them, so image indexes match
            // those used when loading.
            for (int i = 0; i < allElements.length; i++)
            {
                if (allElements[i] instanceof NavbarButton)
                {
                    final NavbarButton item = (NavbarButton) allElements[i];
                    String pageName = item.getPageName();

                    buffer.print("<page name=\"" + Util.htmlEncode(pageName) + "\"" + " valign=\""
                            + item.getPublishVerticalAlignment() + "\"" + " align=\""
                            + item.getPublishHorizontalAlignment() + "\"" + " bold=\"" + item.isDefaultBold() + "\""
                            + " italic=\"" + item.isDefaultItalic() + "\"" + " underline=\""
                            + item.isDefaultUnderline() + "\" ");

                    if (item.getLinkAsset() != null)
                    {
                        buffer.print("file=\"" + Util.htmlEncode(item.getLinkAsset().getAssetID()) + "\" ");
                    }

                    final Dimension buttonDim = new Dimension(0, 0);

                    // A saved size takes priority; otherwise the size less the insets is used, so
                    // 120x30 with 3-pixel insets on each side gives 114x24.
                    Util.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
                            // if there is a saved dimension, use that,
                            // otherwise use the size minus the insets
                            if (item.getSavedSize() != null)
                            {
                                buttonDim.width = item.getSavedSize().width;
                                buttonDim.height = item.getSavedSize().height;
                            }
                            else
                            {
                                Dimension d = item.getSize();

                                buttonDim.width = (int) d.width;
                                buttonDim.height = (int) d.height;

                                Insets border = item.getInsets();
                                buttonDim.width -= border.left + border.right;
                                buttonDim.height -= border.top + border.bottom;
                            }
                        }
                    });

                    buffer.print("dimension=\"" + buttonDim.width + "," + buttonDim.height + "\" ");

                    if (item.getInactiveImageAsset() != null)
                    {
                        buffer.print("inactiveImage=\"" + Util.htmlEncode(item.getInactiveImageAsset().getAssetID())
                                + "\" ");
                    }
                    ImageAsset button;
                    String buttonName = null;
                    // An existing rendered image's name is passed on, so the new render is written
                    // under the same file name instead of a new generated one.
                    if (item.getInactiveButtonAsset() != null)
                    {
                        buttonName = ((RelativePathAsset) item.getInactiveButtonAsset()).getName();
                    }
                    // A null result leaves the button's previous asset in place and writes no
                    // inactiveButton attribute.
                    button = createInactiveImageButton(item, (NavbarPage) navbarPageClone, i, buttonName);
                    if (button != null)
                    {
                        item.setInactiveButtonAsset(button);
                        buffer.print("inactiveButton=\"" + Util.htmlEncode(item.getInactiveButtonAsset().getAssetID())
                                + "\" ");
                    }

                    if (item.getActiveImageAsset() != null)
                    {
                        buffer.print("activeImage=\"" + Util.htmlEncode(item.getActiveImageAsset().getAssetID())
                                + "\" ");
                    }
                    buttonName = null;
                    if (item.getActiveButtonAsset() != null)
                    {
                        buttonName = ((RelativePathAsset) item.getActiveButtonAsset()).getName();
                    }
                    // Same reuse of the existing file name, for the active state.
                    button = createActiveImageButton(item, (NavbarPage) navbarPageClone, i, buttonName);
                    if (button != null)
                    {
                        item.setActiveButtonAsset(button);
                        buffer.print("activeButton=\"" + Util.htmlEncode(item.getActiveButtonAsset().getAssetID())
                                + "\" ");
                    }

                    if (item.getMouseOverImageAsset() != null)
                    {
                        buffer.print("mouseOverImage=\""
                                + Util.htmlEncode(item.getMouseOverImageAsset().getAssetID()) + "\" ");
                    }
                    buttonName = null;
                    if (item.getMouseOverButtonAsset() != null)
                    {
                        buttonName = ((RelativePathAsset) item.getMouseOverButtonAsset()).getName();
                    }
                    // Same reuse of the existing file name, for the mouse-over state.
                    button = createMouseOverImageButton(item, (NavbarPage) navbarPageClone, i, buttonName);

                    if (button != null)
                    {
                        item.setMouseOverButtonAsset(button);
                        buffer.print("mouseOverButton=\""
                                + Util.htmlEncode(item.getMouseOverButtonAsset().getAssetID()) + "\" ");
                    }

                    if (item.getAltText() != null)
                    {
                        buffer.print("altText=\"" + Util.htmlEncode(item.getAltText()) + "\" ");
                    }

                    buffer.print(" insets=\"" + item.getYTextMargin() + "," + item.getXTextMargin() + ","
                            + item.getYTextMargin() + "," + item.getXTextMargin() + "\"");
                    buffer.print(">");
                    // Each button is an empty page element, with all data carried in attributes.
                    buffer.println("</page>");
                }
            }

            buffer.println("</navbar>");
            // The thumbnail is made while the peers still exist, before the finally removes them.
            saveThumbnail(page.createThumbnail());
        }
        finally
        {
            Util.removeDummyPeers(page);
            Util.removeDummyPeers(navbarPageClone);
        }

        PrintWriter finalOut = new PrintWriter(out);
        // The header is computed from the body's bytes in the default encoding; closing finalOut
        // also closes out.
        PublishingEngine.writeFileHeader(writer.toString().getBytes(), finalOut);
        finalOut.print(writer.toString());
        finalOut.close();

        // After a successful write the page is linked to this asset, and a clone of it becomes the
        // cache.
        assetLoaded[0] = true;
        page.setNavbarAsset(this);

        cachedPage = new java.lang.ref.SoftReference<NavbarPage>((NavbarPage)page.clone());

        // commitUpdatedAssetReferences passes false here, so a save made during a reference update
        // does not queue this asset again.
        FilestoreFactory.flushCaches();
        if (queueAssetUpdates)
        {
            Site.getActiveSite().queueUpdate(this);
            Site.getActiveSite().performQueuedUpdates(Util.getActiveWindow());
        }
    }

    /**
     * A navbar has no link of its own.
     */
    @Override
    public HREF getHREF()
    {
        return null;
    }

    private boolean dependenciesKnown()
    {
        return (isOpen() || (cachedDependencies != null));
    }

    /**
     * Loads the page, from the cache clone or by parsing, and asks it for dependencies while it
     * has peers; the result is null if loading failed.
     */
    private Asset[] determineDependencies(PublishContext context, Component errorParent) throws IOException
    {
        Asset[] assets = null;
        NavbarPage page = loadNavbarPage(true);

        if (page != null)
        {
            try
            {
                Util.createDummyPeers(page);
                assets = page.getDependencies(context);
            }
            finally
            {
                Util.removeDummyPeers(page);
            }
        }

        return assets;
    }

    /**
     * When open, dependencies are worked out from the file; when closed, cachedDependencies is
     * used. Either list is followed by this asset and then, if it exists, the thumbnail image. For
     * example, three dependencies and a thumbnail give five entries, with this asset at index 3;
     * no list and no thumbnail give just this asset.
     */
    @Override
    public Asset[] getDependencies(PublishContext context, Component errorParent) throws IOException
    {
        Asset[] assets = null;
        if (isOpen())
        {
            assets = determineDependencies(context, errorParent);
        }
        else
        {
            assets = cachedDependencies;
        }
        // The array grows by copying, one slot at a time, for this asset and for the thumbnail.
        Asset[] result = null;

        if (assets != null)
        {
            result = new Asset[assets.length + 1];
            System.arraycopy(assets, 0, result, 0, assets.length);
        }
        else
        {
            result = new Asset[1];
        }
        result[result.length - 1] = this;

        Asset thumbnailAsset = getSite().getAsset(getThumbnailPath());

        if (thumbnailAsset != null)
        {
            Asset[] old = result;
            result = new Asset[old.length + 1];
            System.arraycopy(old, 0, result, 0, old.length);
            result[result.length - 1] = thumbnailAsset;
        }

        return result;
    }

    /**
     * Overridden so that the navbar asset is queued for saving when its references change.
     */
    @Override
    public Set<String> prepareUpdatedAssetReferences(Asset[] oldAssets, Asset[] updateOld, Asset[] updateNew,
            Asset[] updated) throws IOException
    {
        // Chooses the page to update: the open page, noting whether it already has unsaved
        // changes, or else a freshly loaded one. If preparePage is already set from an earlier
        // call it is reused.
        assert (!SwingUtilities.isEventDispatchThread()) : "importing in event thread";
        final boolean[] modified = new boolean[1];
        modified[0] = false;
        // An earlier call in the same pass keeps the same page, so all changes gather on one
        // instance before commit.
        if (preparePage == null)
        {
            if (isOpen())
            {
                Util.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        preparePage = (NavbarPage) getOpenedNavbarPage();
                        modified[0] = preparePage.isModifiedSinceLastSave();
                    }
                });
            }
            else
            {
                preparePage = loadNavbarPage(false);
            }
        }

        // updateOld and updateNew are parallel arrays, and updateNew must be at least as long as
        // updateOld. Where this asset is the destination, the move is recorded, a save is forced,
        // and an open copy of the old navbar becomes the page to update.
        if (updateOld != null)
        { // keep track of moves
            for (int i = 0; i < updateOld.length; i++)
            {
                if (updateNew[i] == this)
                {
                    if (changeList == null)
                    {
                        changeList = new HashMap<Asset, Asset>();
                    }
                    changeList.put(updateOld[i], updateNew[i]);
                    needsToSave = true;
                    // The old asset must be a NavbarAsset, or the cast throws ClassCastException.
                    final NavbarAsset oldNavbarAsset = (NavbarAsset) updateOld[i];
                    Util.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
                            if (oldNavbarAsset.isOpen())
                            {
                                preparePage = (NavbarPage) oldNavbarAsset.getOpenedNavbarPage();
                            }
                        }
                    });
                }
            }
        }

        // delegate to the NavbarPage instance;
        // any asset reference changes force a save.
        Set<String> navbarPageChanges = preparePage != null ? preparePage.prepareUpdatedAssetReferences(oldAssets,
                updateOld, updateNew, updated) : new HashSet<String>();
        // A save is queued only when the page reports changes and an open page did not already
        // hold unsaved edits.
        if ((navbarPageChanges.size() != 0) && !modified[0])
        {
            needsToSave = true;
            Site.getActiveSite().queueUpdate(this);
        }
        return navbarPageChanges;
    }

    /**
     * Overridden so that open copies of a moved navbar show the updated page. If the page is not opened, its thumbnail is saved.
     */
    @Override
    public void commitUpdatedAssetReferences() throws IOException
    {
        // Nothing was prepared, so nothing is committed; changeList is left as it is on this path.
        if (preparePage == null)
        {
            return;
        }
        preparePage.commitUpdatedAssetReferences();
        // For each old navbar moved to this one, an open copy of the old navbar is replaced in the
        // navbar frame by the updated page; otherwise only the thumbnail is refreshed.
        if ((changeList != null) && (changeList.size() != 0) && changeList.containsValue(this))
        {
            Set set = changeList.entrySet();
            Iterator i = set.iterator();
            while (i.hasNext())
            {
                final Map.Entry entry = (Map.Entry) i.next();
                if (entry.getValue() == this)
                { // same asset
                    // The updated page is reassigned to this asset before it is shown or saved.
                    preparePage.setNavbarAsset(this);
                    // replace open copies of the old navbar with the updated page
                    Util.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
                            boolean openedNavbar = ((NavbarAsset) entry.getKey()).isOpen();
                            if (openedNavbar)
                            {
                                NavbarPage openPage = ((NavbarAsset) entry.getKey()).getOpenedNavbarPage();
                                NavbarFrame.getInstance().removePage(openPage);
                                NavbarFrame.getInstance().addNavbar(preparePage);
                            }
                            else
                            {
                                try
                                {
                                    saveThumbnail(preparePage.createThumbnail());
                                }
                                catch (IOException ex)
                                {
                                    Util.reportException(ex);
                                }
                            }
                        }
                    });
                }
            }
        }
        // Publishes the updated page into a buffer on the event thread without queueing further
        // updates; the file is overwritten only if publish finished.
        if (needsToSave)
        {
            StringWriter buffer = new StringWriter();
            final boolean[] published = { false };
            try
            {
                Util.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            publish(PublishContext.createLocalContext(), Util.getActiveWindow(), preparePage, buffer,
                                    false);
                            published[0] = true;
                        }
                        catch (PublishException e)
                        {
                            Util.reportException(e);
                        }
                        catch (IOException e)
                        {
                            Util.reportException(e);
                        }
                    }
                });
            }
            finally
            {
                // Cleared in the finally, so a failed publish does not carry state into the next
                // update pass.
                needsToSave = false;
                preparePage = null;
            }
            if (published[0])
            {
                // FileWriter replaces the local file with the header and XML that publish
                // produced.
                FileWriter out = new FileWriter(getLocalPath());
                try
                {
                    out.write(buffer.toString());
                }
                finally
                {
                    out.close();
                }
            }
            needsToSave = false;
        }

        changeList = null;
        preparePage = null;
    }

    /**
     * Drops the recorded moves and the prepared page, undoing the page's own prepared changes
     * first.
     */
    @Override
    public void cancelUpdatingAssetReferences()
    {
        changeList = null;
        if (preparePage != null)
        {
            preparePage.cancelUpdatingAssetReferences();
            preparePage = null;
        }
    }

    /**
     * Size 48 gives the large icon and any other size the small one; both are null when headless.
     */
    @Override
    public Icon getIcon(int size, int options)
    {
        return (size == 48) ? LARGE_IMAGE_ICON : SMALL_IMAGE_ICON;
    }

    /**
     * Returns the image itself when the button has no page name. Otherwise it builds a
     * CompoundLayer of the background image scaled to the button's inner size plus the label text,
     * laid out through a TextElement on page, and renders it to a PNG under the site's auto-image
     * directory. page loses its children, and the result is null when rendering or registration
     * fails.
     */
    public ImageAsset createImageButton(final ImageAsset image, final NavbarButton item, final NavbarPage page,
            String type, String name)
    {
        String pageName = item.getPageName();

        if ((pageName == null) || pageName.equals(""))
        {
            return image;
        }

        // Filled on the event thread by the runnable below and rendered after it returns.
        CompoundLayer layer = new CompoundLayer();

        final TextElement newText = new TextElement();
        Util.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // The page is cleared and holds only the label element, which is why callers pass
                // a clone.
                page.removeAll();
                page.add(newText);
                // The button's parent is validated so its size and insets are current before they
                // are measured.
                item.getParent().validate();

                if (image != null)
                {
                    try
                    {
                        if (image.getImage() != null)
                        {
                            ImageLayer imageLayer = new ImageLayer(image.getImage());
                            Insets compInsets = item.getInsets();
                            // The image fills the button less its insets, so 100x24 with 2-pixel
                            // insets gives a 96x20 layer.
                            imageLayer.setSize(item.getSize().width - compInsets.left - compInsets.right, item
                                    .getSize().height
                                    - compInsets.top - compInsets.bottom);
                            layer.add(imageLayer);
                        }
                    }
                    catch (IOException e)
                    {
                        Util.reportException(e);
                    }
                }

                // The label is laid out in a TextElement with the button's data and bounds, so it
                // measures as the button would show it.
                if ((item.getPageName() != null) && !item.getPageName().equals(""))
                { // so the text comes out
                    newText.setDataFrom(item);
                    newText.setBounds(item.getBounds());
                    newText.validate();
                    // When headless, the page's default font settings are applied to the label
                    // explicitly.
                    if (Util.isHeadless())
                    {
                        newText.setFontSize(page.getDefaultFontSize());
                        newText.setFontFamily(page.getDefaultFontFamily());
                        newText.setBold(page.isBold());
                        newText.setItalic(page.isItalic());
                        newText.setUnderline(page.isUnderline());
                        newText.setFontColor(page.getTextColor());
                    }

                    // The text is drawn as a layer in its font and colour, where its text pane shows it.
                    try
                    {
                        // x is the text pane's offset inside the inner bounds plus the first
                        // character's offset, and y also adds the ascent to reach the baseline. A
                        // pane at x=5, inner.x=2 and a first character at x=1 give x=4. The whole
                        // label uses the first character's font.
                        newText.doLayout();
                        Rectangle2D start = newText.getTextPane().modelToView2D(0);
                        Font font = newText.getDocument().getFont(newText.getDocument().getCharacterElement(0).getAttributes());
                        Rectangle inner = newText.getInnerBounds();
                        layer.add(new TextLayer(newText.getTextPane().getText(), font, newText.getFontColor(),
                                (float) (newText.getTextPane().getX() - inner.x + start.getX()),
                                (float) (newText.getTextPane().getY() - inner.y + start.getY())
                                        + newText.getFontMetrics(font).getAscent()));
                    }
                    catch (BadLocationException e)
                    {
                        Util.reportException(e);
                    }
                    // The label's location is reset after its position has been captured in the
                    // layer.
                    newText.setLocation(0, 0);
                }

                newText.getParent().validate();
            }
        });

        // name the auto image if no name was given
        if (name == null || name.length() == 0)
        {
            // Generated names take the asset name before ".nav", the type tag and the last five
            // digits of the current time, so "main.nav", "2-active" and a time ending 48213 give
            // "main-2-active-48213.png".
            String millis = String.valueOf(System.currentTimeMillis());
            millis = millis.substring(millis.length() - 5);
            name = getName().substring(0, getName().indexOf(NAVBAR_EXTENSION))
                    + "-"
                    + type
                    + "-"
                    + millis
                    + ".png";
        }

        // With no site local path the prefix stays empty, and createImageAsset returns null in
        // that case anyway.
        String parentPath = "";
        if (getSite().getLocalPath() != null)
        {
            parentPath = getSite().getLocalPath().toString();
        }

        // AUTO_IMAGE_PATH uses '/', converted here to the platform separator to build a file path.
        name = parentPath + Site.AUTO_IMAGE_PATH.replace('/', File.separatorChar) + File.separator + name;

        // The result may be null; callers then keep their previous asset.
        ImageAsset button = createImageAsset(layer, name);

        return button;
    }

    /**
     * Renders the layer to an 8-bit PNG at filename, registers the file with the site and returns
     * the ImageAsset found at its relative path. It returns null when the site has no local path,
     * when the folder cannot be made (reported as a save error), or when rendering fails
     * (reported).
     */
    protected ImageAsset createImageAsset(CompoundLayer layer, String filename)
    {
        if (getSite().getLocalPath() != null)
        {
            File scaledFile = new File(filename);

            File parent = scaledFile.getParentFile();
            // The result of mkdirs is not checked; the exists and isDirectory test below decides.
            parent.mkdirs();

            if (parent.exists() && parent.isDirectory())
            {
                try
                {
                    Layers.render8BitPNG(layer, scaledFile);
                }
                catch (IOException e)
                {
                    Util.reportException(e);
                    return null;
                }
                // The file is registered first so the lookup by relative path can find it as an
                // ImageAsset.
                getSite().addAsset(scaledFile);

                // get the new image asset
                ImageAsset newAsset = (ImageAsset) getSite().getAsset(getSite().getRelativePathFor(scaledFile));

                return newAsset;

            }
            else
            {
                SavePageAction.reportSaveException(Util.getActiveWindow(), Util.getDisplayPath(parent), new IOException(
                        "mkdir failed:" + Util.getDisplayPath(parent)), false);
                return null;

            }
        }
        else
        // local path is null
        {
            return null;
        }

    }

    /**
     * The context menu depends on the window kind, falling back to the generic local-asset menu.
     */
    @Override
    public String getPopupMenuKey(SiteBuilderWindow window)
    {
        if (window instanceof ApplicationFrame)
        {
            return "menu.context.navbarAsset.actions";
        }
        else if (window instanceof NavbarFrame)
        {
            return "menu.context.navbarFrame.navbarAsset.actions";
        }
        else if (window instanceof FileManager)
        {
            return "menu.context.fileManager.navbarAsset.actions";
        }

        return "menu.context.localAsset.actions";
    }

    /**
     * Copy this nav Asset.
     * 
     * @param f
     *            the file where the new asset will be placed
     * @return The resulting Nav Asset
     * @throws IOException
     *             If the source Asset could not be copied.
     */
    @Override
    LocalAsset copy(File f) throws IOException
    {
        // Copies the file byte for byte, closing both streams through try-with-resources.
        boolean destExists = f.exists();
        try (FileInputStream in = new FileInputStream(this.getLocalPath()); FileOutputStream out = new FileOutputStream(f))
        {
            Util.send(in, out);
        }

        // A new NavbarAsset is created and registered only when the destination did not exist
        // before the copy.
        if (!destExists)
        {
            NavbarAsset navbar = new NavbarAsset(this.getSite(), getSite().getRelativePathFor(f));
            this.getSite().addNavbarAsset(navbar);
        }

        // Returns whatever the site holds for the destination file, including an asset registered
        // there earlier.
        return this.getSite().getLocalAsset(f);
    }

    @Override
    public String getDescriptor()
    {
        return getName();
    }

    /**
     * Returns the page that is associated with the open navbar.
     */
    public NavbarPage getOpenedNavbarPage()
    {
        // Looks on the event thread through the navbar frame's open pages for one owned by this
        // exact asset. Returns null when there is no frame or no match; every open page is cast to
        // NavbarPage.
        final NavbarPage[] result = new NavbarPage[1];
        result[0] = null;
        
        Util.invokeAndWait(new Runnable()
        {
            public void run()
            {
                NavbarFrame instance = NavbarFrame.getInstance();
                if (instance == null)
                {
                    return;
                }
                final Page[] openPages = instance.getOpenPages();
                for (int i = 0; i < openPages.length; i++)
                {
                    if (((NavbarPage) openPages[i]).getNavbarAsset() == NavbarAsset.this)
                    {
                        result[0] = (NavbarPage) openPages[i];
                        break;
                    }
                }
            }
        });
        
        return result[0];
    }

    /**
     * Loads the navbar page and returns it.
     */
    public NavbarPage loadNavbarPage(boolean showError)
    {
        // Wraps constructNavbarPage, reporting any load error and returning null in its place.
        try
        {
            return constructNavbarPage(showError);
        }
        catch (java.io.FileNotFoundException ex)
        {
            Util.reportException(ex);
        }
        catch (IOException ex)
        {
            Util.reportException(ex);
        }
        return null;
    }

    protected ImageAsset loadImageAsset(Set<String> warnings, String assetID, String imageKey, String deletedKey)
    {
        // An empty ID gives null with no warning. An ImageAsset is returned. Any other asset type
        // adds the imageKey warning. An unresolved ID with a known path adds the deletedKey
        // warning, "/images/a.gif" being shown as "images/a.gif". Otherwise null is returned
        // silently.
        if ((assetID != null) && !assetID.equals(""))
        {
            Asset asset = getSite().parseAssetID(assetID);
            if (asset != null)
            {
                if (asset instanceof ImageAsset)
                {
                    return (ImageAsset) asset;
                }
                else
                {
                    warnings.add(Util.msg(imageKey, new String[] { getDescriptor(), asset.getDescriptor() }));
                }
            }
            else
            {
                String pathStr = getSite().getPathFromAssetID(assetID);
                if (pathStr != null)
                // the image was deleted
                {
                    warnings.add(Util.msg(deletedKey, new String[] { getDescriptor(),
                            pathStr.startsWith("/") ? pathStr.substring(1) : pathStr }));
                }
            }
        }
        return null;
    }

    /**
     * Stored flag only, with no effect on loading or publishing here.
     */
    public void setUpdateLocation(boolean update)
    {
        updateLocation = update;
    }

    public boolean isUpdateLocation()
    {
        return updateLocation;
    }

    public void setDefaultLocation(Point ptm)
    {
        defaultLocation = ptm;
    }

    /**
     * Loads the file first, so the location read from disk is returned.
     */
    public Point getDefaultLocation()
    {
        ensureAssetLoaded();
        return defaultLocation;
    }

    /**
     * The extension is swapped for ".png" under a thumbnails folder, so "/nav/main.nav" gives
     * AUTO_IMAGE_PATH + "/thumbnails/nav/main.png".
     */
    public String getThumbnailPath()
    {
        String relativePath = getRelativePath();
        int pos = relativePath.lastIndexOf(".");
        if (pos != -1)
        {
            relativePath = relativePath.substring(0, pos);
        }
        relativePath = relativePath + ".png";
        return Site.AUTO_IMAGE_PATH + "/thumbnails" + relativePath;
    }

    /**
     * Returns true if this navbar is currently open.
     */
    public boolean isOpen()
    {
        // Checks on the event thread for an open page owned by this exact asset; any match gives
        // true.
        final Vector result = new Vector();
        Util.invokeAndWait(new Runnable()
        {
            public void run()
            {
                NavbarFrame frame = NavbarFrame.getInstance();
                if (frame != null)
                {
                    final Page[] openPages = frame.getOpenPages();
                    for (int i = 0; i < openPages.length; i++)
                    {
                        if (((NavbarPage) openPages[i]).getNavbarAsset() == NavbarAsset.this)
                        {
                            result.add(Boolean.TRUE);
                        }
                    }
                }
            }
        });

        if (result.size() == 0)
        {
            return false;
        }

        return true;
    }

    public Image getThumbnail() throws IOException
    {
        // Default thumbnail size of 150 by 175.
        return getThumbnail(150, 175);
    }

    public Image getThumbnail(int width, int height) throws IOException
    {
        // An open page is drawn fresh; otherwise the saved thumbnail image is scaled, and null is
        // returned if neither exists.
        NavbarPage page = getOpenedNavbarPage();
        if (page != null)
        {
            return page.createThumbnail(width, height);
        }

        Asset thumbnail = getSite().getAsset(getThumbnailPath());
        if ((thumbnail != null) && (thumbnail instanceof ImageAsset))
        {
            return Util.createThumbnail(((ImageAsset) thumbnail).getImage(), width, height);
        }

        return null;
    }

    /**
     * Writes the image as a PNG at getThumbnailPath; if PNG is unsupported it prints an error and
     * saves nothing.
     */
    public void saveThumbnail(BufferedImage thumbnail) throws IOException
    {
        PictureElement.ImageFormat png = PictureElement.getImageFormatByExtension(".png");
        if (png == null)
        {
            System.err.println("*** ERROR: png format unsupported");
        }
        else
        {
            ImageAsset thumbNail = getSite().createImageAsset(thumbnail, png, getThumbnailPath());

            // The stale cached copy of the file is dropped, so the new image is read next time.
            ServerFile serverFile = thumbNail.getBestPath();

            serverFile.removeFromCache();
        }
    }

    public Dimension getSavedSize()
    {
        return savedSize;
    }

    /**
     * Returns the first subdirectory of the theme folder whose name equals themeStr, or null if
     * the folder or the match is missing.
     */
    public DirectoryAsset getThemeFromString(String themeStr)
    {
        Asset asset = getSite().getAsset(Util.msg("navbar.theme.path"));
        if (asset instanceof DirectoryAsset)
        {
            DirectoryAsset dir = (DirectoryAsset) asset;
            RelativePathAsset[] themes = dir.list();
            for (int i = 0; i < themes.length; i++)
            {
                if ((themes[i] instanceof DirectoryAsset) && themes[i].getName().equals(themeStr))
                {
                    return (DirectoryAsset) themes[i];
                }
            }
        }
        return null;
    }

    /**
     * Loads the file first so the stored editor type is returned, not the default of 1.
     */
    public int getEditorType()
    {
        ensureAssetLoaded();
        return editorType;
    }

    public void setEditorType(int editor)
    {
        editorType = editor;
    }

    /**
     * Resolves rendered-button image IDs through the HTML importer instead of the site.
     */
    protected Asset parseImageID(String assetID)
    {
        return Importer.parseImageID(assetID);
    }

    protected Asset parsePageID(String assetID)
    {
        return getSite().parseAssetID(assetID);
    }
}

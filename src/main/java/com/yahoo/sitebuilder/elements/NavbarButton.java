package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.AssetChooser;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.draganddrop.DragAndDropManager;
import com.yahoo.sitebuilder.draganddrop.Draggable;
import com.yahoo.sitebuilder.draganddrop.ObjectTransferable;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;

/**
 * A multistate button of a navigation bar.
 */
public class NavbarButton extends TextElement implements Draggable
{
    public static final int INACTIVE_IMAGE = 0;
    public static final int ACTIVE_IMAGE = 1;
    public static final int MOUSE_OVER_IMAGE = 2;

    public static DataFlavor NAVBAR_ITEM_DATAFLAVOR = ObjectTransferable.getDataFlavor(NavbarButton.class);

    /**
     * Assets to be replaced when asset references are committed.
     * A null value means the asset was deleted.
     */
    private HashMap<Asset,Asset> changeList = new HashMap<Asset,Asset>();

    private static final Object errorLock = new String("error");

    private Component errorParent;

    /**
     * Image to be drawn when inactive
     */
    private Image inActiveImage;

    /**
     * Image to be drawn when active
     */
    private Image activeImage;

    /**
     * Image to be drawn when mouse over
     */
    private Image mouseOverImage;

    private int showError;

    private boolean updateSize;

    /**
     * Flag indicating whether or not this button is editable.
     */
    private boolean editable = true;

    /**
     * The size of the button as the user sees it.
     */
    private Dimension savedSize;

    /**
     * Flag indicating whether or not the mouse is hovering over this button.
     */
    protected boolean isMouseOver = false;

    /**
     * Kind of image to draw.
     */
    private int paintImage = INACTIVE_IMAGE;
    /**
     * The asset this button links to.
     * Could be null if no link has been determined.
     */
    private Asset linkAsset;

    /**
     * Image to be displayed when the button is active.
     */
    private ImageAsset activeImageAsset;

    /**
     * Image to be displayed when the button is inactive.
     */
    private ImageAsset inactiveImageAsset;

    /**
     * Image to be displayed when the mouse hovers over the button.
     */
    private ImageAsset mouseOverImageAsset;

    /**
     * Button Image to be published for the active state.
     */
    private ImageAsset activeButton;

    /**
     * Button Image to be published for the inactive state.
     */
    private ImageAsset inactiveButton;

    /**
     * Button Image to be published for the mouse over state.
     */
    private ImageAsset mouseOverButton;

    private String altText;
    private Insets insets;
    private boolean bold, italic, underline;

    /**
     * Runnable to run after the image is read in on a background thread.
     */
    private Runnable runnableAfterLoad = null;

    /**
     * MouseAdapter that will set mouseOver mode and paint the mouseOver
     * image.
     */
    private MouseAdapter mouseAdapter = new MouseAdapter()
    {
        public void mouseEntered(MouseEvent e)
        {
            // While the button is selected, hovering does not change the image, so the active
            // image shown on selection stays.
            if (!isSelected())
            {
                setPaintImage(MOUSE_OVER_IMAGE);
                isMouseOver = true;
                repaint();
            }
        }

        public void mouseExited(MouseEvent e)
        {
            if (!isSelected())
            {
                // A button linking to the page it is shown on goes back
                // to the active image.
                Page page = getContainingPage();
                // The page asset is compared by identity. A button linking to the page that
                // contains its navbar returns to the active image.
                if ((page != null) && (getLinkAsset() != null)
                    && (page.getPageAsset() == getLinkAsset()))
                {
                    setPaintImage(ACTIVE_IMAGE);
                    isMouseOver = false;
                    repaint();
                }
                else
                {
                    setPaintImage(INACTIVE_IMAGE);
                    isMouseOver = false;
                    repaint();
                }
            }
        }
    };

    private static Set errors = new HashSet();

    /**
     * Return a page name for an asset.
     * The page name is the asset name with the file
     * extension removed and the first letter capitalized.
     * @param asset An <code>Asset</code> value
     */
    public static String getPageName(Asset asset)
    {
        String name = asset.getName();
        if (asset instanceof PageAsset || asset instanceof ImageAsset)
        {
            // The name must contain a dot, and something must remain before it. For example,
            // "about.html" becomes "About". A name without a dot makes substring throw
            // StringIndexOutOfBoundsException.
            name = name.substring(0, name.lastIndexOf("."));
            name = name.substring(0, 1).toUpperCase() + name.substring(1);
        }
        return name;
    }

    public NavbarButton()
    {
        init();
    }

    public NavbarButton(PageAsset page)
    {
        // The extension is removed but the case is kept, so "about.html" gives "about". The name
        // must contain a dot.
        this(page, page.getName().substring(0, page.getName().lastIndexOf(".")));
    }

    public NavbarButton(PageAsset page, String pageName)
    {
        super(pageName);
        init();
    }

    /**
     * Initialize property values for this button.
     */
    private void init()
    {
        setAntialiased(true);
        setHeightSizable(false);
        setWidthSizable(false);
        setDefaultOpaque(false);
        setPublishHorizontalAlignment(0);
        setPublishVerticalAlignment(0);

        // Registration covers this component and the children present at this point.
        addMouseListener(this);
    }

    /**
     * Add the mouseAdapter as a mouse listener to the component and
     * all of its children.
     */
    private void addMouseListener(Component c)
    {
        c.addMouseListener(mouseAdapter);
        if (c instanceof Container)
        {
            int children = ((Container) c).getComponentCount();
            Container container = (Container) c;
            for (int i = 0; i < children; i++)
            {
                addMouseListener(container.getComponent(i));
            }
        }
    }

    /**
     * Override superclass so that we also listen to mouse events
     * coming from the containing page's glass pane.
     */

    protected void addGlassPaneListeners(Component glassPane)
    {
        super.addGlassPaneListeners(glassPane);
        // Events over the page's glass pane reach this adapter too, so hover images still switch
        // when the pane intercepts the mouse.
        glassPane.addMouseListener(mouseAdapter);
    }

    /**
     * Override superclass so that we no longer listen to mouse events
     * coming from the containing page's glass pane.
     */
    protected void removeGlassPaneListeners(Component glassPane)
    {
        super.removeGlassPaneListeners(glassPane);
        glassPane.removeMouseListener(mouseAdapter);
    }

    public void registerDraggable()
    {
        DragAndDropManager.registerDraggable(this, false);
    }

    /**
     * @return String The string "NavbarButton" to identify this element
     * type
     */
    public String getElementType()
    {
        return "NavbarButton";
    }

    /**
     * Create a general properties tab with a field for
     * the button's link.
     */
    protected PropertiesTab createGeneralTab()
    {
        final PropertySet properties = getPropertySet();

        final XMLLayout result = XMLLayout.parse(
            "      <table>" +
            "        <row>" +
            "          <cell>" +
            "            <label labelFor=\"linkAsset\">{$message.navbar.button.properties.dialog.linkAsset}</label>" +
            "          </cell>" +
            "          <cell>" +
            "            <assetChooser id=\"linkAsset\" title=\"{$message.navbar.button.properties.dialog.linkAsset.title}\"/> "+
            "           </cell>" +
            "        </row>" +
            "        <row>" +
            "          <cell>" +
            "            <label labelFor=\"xTextMargin\">{$message.page.properties.dialog.page.x.margin}</label>" +
            "          </cell>" +
            "          <cell>" +
            "            <integerField id=\"xTextMargin\" default=\"3\"/> "+
            "           </cell>" +
            "        </row>" +
            "        <row>" +
            "          <cell>" +
            "            <label labelFor=\"yTextMargin\">{$message.page.properties.dialog.page.y.margin}</label>" +
            "          </cell>" +
            "          <cell>" +
            "            <integerField id=\"yTextMargin\" default=\"3\"/> "+
            "           </cell>" +
            "        </row>" +
            "        <row>" +
            "          <cell>" +
            "            <label labelFor=\"inactiveImageAsset\">{$message.navbar.properties.dialog.defaultInactiveImage}</label>" +
            "          </cell>" +
            "          <cell>" +
            "            <imageChooser id=\"inactiveImageAsset\"/> "+
            "           </cell>" +
            "        </row>" +
            "        <row>" +
            "          <cell>" +
            "            <label labelFor=\"activeImageAsset\">{$message.navbar.properties.dialog.defaultActiveImage}</label>" +
            "          </cell>" +
            "          <cell>" +
            "            <imageChooser id=\"activeImageAsset\"/> "+
            "           </cell>" +
            "        </row>" +
            "        <row>" +
            "          <cell>" +
            "            <label labelFor=\"mouseOverImageAsset\">{$message.navbar.properties.dialog.defaultMouseOverImage}</label>" +
            "          </cell>" +
            "          <cell>" +
            "            <imageChooser id=\"mouseOverImageAsset\"/> "+
            "           </cell>" +
            "        </row>" +
            "        <row>" +
            "          <cell>" +
            "            <label labelFor=\"altText\">{$message.navbar.button.properties.dialog.altText}</label>" +
            "          </cell>" +
            "          <cell>" +
            "            <textField id=\"altText\"/> "+
            "           </cell>" +
            "        </row></table>", properties);


        return new PropertiesTab(Util.msg("general.tab.name"), result) {
            public boolean apply()
            {

                 // Validate input now
                {
                    // Validate Link
                    result.getValues();

                    AssetChooser chooser = (AssetChooser) result.getComponent("linkAsset");
                    if (chooser.isSelectedHREFLocal())
                    {
                        int option = JOptionPane.showConfirmDialog(
                                Util.getActiveWindow(),
                                Util.msg("link.local.file.message"),
                                Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION);

                        if (option != JOptionPane.OK_OPTION)
                        {
                            chooser.requestFocus();
                            // Cancelling the local-file warning rejects the apply and returns
                            // focus to the chooser.
                            return false;
                        }

                    }

                    // Validate Margins
                    JFormattedTextField xTextMarginField = (JFormattedTextField) result.getComponent("xTextMargin");
                    JFormattedTextField yTextMarginField = (JFormattedTextField) result.getComponent("yTextMargin");
                    Object obj;
                    int temp = 0;
	                // The formatter may return a Long or an Integer. Anything else, such as a null
	                // for an empty field, is rejected before the range check.
	                obj = xTextMarginField.getValue();
                    if (obj instanceof Long)
                    {
                        temp = ((Long) obj).intValue();
                    }
                    else if(obj instanceof Integer)
                    {
                        temp = ((Integer) obj).intValue();
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(
                                    Util.getActiveWindow(),
                                    Util.msg("enter.number.error"),
                                    Util.msg("error"),
                                    JOptionPane.ERROR_MESSAGE);
                        xTextMarginField.requestFocus();
                        return false;
                    }

                    // Margins must be between 0 and 1000 inclusive.
                    if((temp<0)||(temp>1000))
                    {
                        JOptionPane.showMessageDialog(
                                    Util.getActiveWindow(),
                                    Util.msg("enter.number.error"),
                                    Util.msg("error"),
                                    JOptionPane.ERROR_MESSAGE);
                        xTextMarginField.requestFocus();
                        return false;
                    }

                    obj = yTextMarginField.getValue();
                    temp = 0;
                    if (obj instanceof Long)
                    {
                        temp = ((Long) obj).intValue();
                    }
                    else if(obj instanceof Integer)
                    {
                        temp = ((Integer) obj).intValue();
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(
                                    Util.getActiveWindow(),
                                    Util.msg("enter.number.error"),
                                    Util.msg("error"),
                                    JOptionPane.ERROR_MESSAGE);
                        yTextMarginField.requestFocus();
                        return false;
                    }

                    if((temp<0)||(temp>1000))
                    {
                        JOptionPane.showMessageDialog(
                                    Util.getActiveWindow(),
                                    Util.msg("enter.number.error"),
                                    Util.msg("error"),
                                    JOptionPane.ERROR_MESSAGE);
                        yTextMarginField.requestFocus();
                        return false;
                    }
                }
                // Values are applied only after all checks pass, as a single undoable edit on the
                // page's undo manager.
                getPage().getUndoManager().addEdit(
                    Util.applyUndoableProperties(result.getValues(), properties));
                return true;
            }
        };
    }


    /**
     * Return a map of all the properties in this element,
     * suitable for creating a properties editor.
     */
    private PropertySet getPropertySet()
    {
        PropertySet pageProperties = new ReflectivePropertySet(this,
            new String []{ "linkAsset",
                           "xTextMargin",
                           "yTextMargin",
                           "activeImageAsset",
                           "inactiveImageAsset",
                           "mouseOverImageAsset",
                           "altText"
                         });
         CompositePropertySet result = new CompositePropertySet();
         result.setBasePropertySet(pageProperties);
         result.addPropertySet("message.", Util.getMessagePropertySet());
         return result;
    }

    protected PropertiesTab createCoordinatesTab()
    {
        return null;
    }

    protected String getPropertiesDialogTitle()
    {
        return Util.msg("navbar.button.dialog.title");
    }

    protected String getPropertiesHelpTopic()
    {
        return "context.navbar.edit.button";
    }

    /**
     * Draw the button image.
     * @see Element#paint
     */
    public void paintComponent(Graphics g)
    {
        Rectangle innerBounds = getInnerBounds();
        Image image;
        // An unknown image kind falls back to the inactive image.
        switch (paintImage)
        {
        default:
        case INACTIVE_IMAGE:
            image = inActiveImage;
            break;
        case ACTIVE_IMAGE:
            image = activeImage;
            break;
        case MOUSE_OVER_IMAGE:
            image = mouseOverImage;
            break;
        }
        if (image != null)
        {
            // The image is scaled to the inner bounds, and the text is painted over it by the
            // superclass.
            g.drawImage(image, innerBounds.x, innerBounds.y,
                               innerBounds.width, innerBounds.height, null);
        }
        super.paintComponent(g);
    }

    /**
     * Set the name of the button based on an asset.
     * @param asset The asset to use as the basis of the name.
     */
    public void setPageName(Asset asset)
    {
        setPageName(getPageName(asset));
    }

    /**
     * Set the name of the button.
     * @param text The string to set as the non-html text.
     */
    public void setPageName(final String text)
    {
        setText(text);
        setLinkAttribute();
    }

    /**
     * Get the name of the button.
     */
    public String getPageName()
    {
        final String[] result = new String[1];
        Util.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // Strips anchor tags and keeps their content, so "<a href=\"x\">Home</a>" becomes
                // "Home". The group "(?: [^>]*)?" requires a space or ">" right after the "a", so
                // tags such as "<abbr>" are left alone. This runs on the event dispatch thread
                // through invokeAndWait, and the one-element array carries the result out of the
                // Runnable.
                result[0] = getText().replaceAll("</?a(?: [^>]*)?>", "");
            }
        });
        return result[0];
    }

    /**
     * Set the link for this button.
     */
    public void setLinkAsset(Asset page)
    {
        linkAsset = page;
        setLinkAttribute();
    }

    /**
     * Get the link for this button.
     */
    public Asset getLinkAsset()
    {
        return linkAsset;
    }

    /**
     * Get the asset used for the mouse over image.
     * @return An ImageAsset.
     */
    public ImageAsset getMouseOverImageAsset()
    {
        return mouseOverImageAsset;
    }

    /**
     * Get the asset used for the active image.
     */
    public ImageAsset getActiveImageAsset()
    {
        return activeImageAsset;
    }

    /**
     * Set the asset used for the active image.
     */
    public void setActiveImageAsset(final ImageAsset activeImageAsset)
    {
        this.activeImageAsset = activeImageAsset;
        if(activeImageAsset!=null)
        {
            // The image is read on a background thread. The field is assigned and the component
            // revalidated only on the event dispatch thread.
            Thread t = new Thread(ApplicationFrame.THREAD_GROUP ,"SetActiveImageAsset") {
                public void run() {
                    try
                    {
                        final Image result = activeImageAsset.getImage();
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                activeImage = result;
                                revalidate();
                                Page page = getPage();
                                if (page != null)
                                    page.refreshThumbnail();
                            }
                        });
                    }
                    catch(IOException e)
                    {
                        Util.reportException(e);
                    }}};
            t.start();
        }
        else
            this.activeImage = null;
    }

    /**
     * Set the asset used for the mouse over image.
     */
    public void setMouseOverImageAsset(final ImageAsset mouseOverImageAsset)
    {
        this.mouseOverImageAsset = mouseOverImageAsset;
        if(mouseOverImageAsset!=null)
        {
            // For the dummy site no mouse-over image is loaded, and mouseOverImage keeps its
            // previous value.
            final boolean isDummySite = Site.getActiveSite() != null
                    && Site.getActiveSite().isDummySite();

            if (!isDummySite)
            {
                Thread t = new Thread(ApplicationFrame.THREAD_GROUP, "SetMouseOverImageAsset")
                {
                    public void run()
                    {
                        try
                        {
                            final Image result = mouseOverImageAsset.getImage();

                            SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    mouseOverImage = result;
                                    revalidate();

                                    // If this is navbar button, we want to refresh the page
                                    // containing the navbar.
                                    Page page = getContainingPage();
                                    if (page != null)
                                        page.refreshThumbnail();
                                    else
                                    {
                                        // If this is a free standing navbar element,
                                        // get the page this element is on, and refresh
                                        // its thumbnail.
                                        page = getPage();
                                        if (page != null)
                                            page.refreshThumbnail();
                                    }

                                }
                            });
                        }
                        catch (IOException e)
                        {
                            Util.reportException(e);
                        }
                    }
                };

                t.start();
            }
        }
        else
            this.mouseOverImage = null;
    }

    /**
     * Get the asset used for the inactive image.
     */
    public ImageAsset getInactiveImageAsset()
    {
        return inactiveImageAsset;
    }

    /**
     * Set the asset used for the inactive image.
     */
    public void setInactiveImageAsset(final ImageAsset inactiveImageAsset)
    {
        this.inactiveImageAsset = inactiveImageAsset;
        if(inactiveImageAsset!=null) {
            Runnable runnable = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        final Image result = inactiveImageAsset.getImage();
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                inActiveImage = result;
                                // The saved size is cleared so the preferred size is recomputed to
                                // fit the new image. In headless mode setSavedSize ignores this.
                                setSavedSize(null);
                                revalidate();
                                // The callback runs at most once, on the event dispatch thread,
                                // and only after a successful load. It is not run if getImage
                                // throws, or when the asset is null or the load is skipped for the
                                // dummy site.
                                if (runnableAfterLoad != null)
                                {
                                    runnableAfterLoad.run();
                                    runnableAfterLoad = null;
                                }
                                Page page = getContainingPage();
                                if (page != null)
                                    page.refreshThumbnail();
                            }
                        });
                    }
                    catch(IOException e)
                    {
                        Util.reportException(e);
                    }
                }
            };

            // Load the image off the event dispatch thread.
            if (SwingUtilities.isEventDispatchThread())
            {
                Thread t = new Thread(ApplicationFrame.THREAD_GROUP,
                                      runnable,
                                      "SetInactiveImageAsset");
                t.start();
            }
            else
            {
                // The image is not loaded for the dummy site.
                final boolean isDummySite = Site.getActiveSite() != null
                    && Site.getActiveSite().isDummySite();
                if(!isDummySite)
                    runnable.run();
            }
        }
        else
            this.inActiveImage = null;
        // This runs whether the asset was set or cleared, because the link attribute depends on
        // whether an inactive image asset exists.
        setLinkAttribute();
        repaint();
    }

    /**
     * Get the top level page for this element.
     *
     * @return the top level page.
     */
    public Page getTopLevelPage()
    {
        return getPage();
    }

    /**
     * Set the Runnable to run after the image is loaded.
     * This will not be invoked immediately.
     * @param runnable The Runnable to run after load.
     */
    public void setRunnableAfterLoad(Runnable runnable)
    {
        runnableAfterLoad = runnable;
    }


    /**
     * Set the altText for this button
     */

    public void setAltText(String altText)
    {
        this.altText = altText;
    }

    /**
     * Get the altText for this button
     * @return Returns the current altText value for this button
     */
    public String getAltText()
    {
        return this.altText;
    }


    /**
     * Get the horizontal (x) margin for text displayed in this button.
     * @return An int representing the left and right text margin.
     */
    public int getXTextMargin()
    {
        return getMargin().left;
    }

    /**
     * Set the horizontal (x) margin for text displayed in this button.
     * @param x An int representing the left and right text margin.
     */
    public void setXTextMargin(final int x)
    {
        Util.invokeAndWait(new Runnable()
        {
            public void run()
            {
                Insets margin = textPane.getMargin();
                // One value sets both left and right, and getXTextMargin reads the left.
                setMargin(margin.top, x, margin.bottom, x);
                // The saved size is cleared so the button resizes to the new margins.
                setSavedSize(null);
                revalidate();
            }
        });
    }

    /**
     * Get the vertical (y) margin for text displayed in this button.
     * @return An int representing the top and bottom text margin.
     */
    public int getYTextMargin()
    {
        return getMargin().bottom;
    }

    /**
     * Set the vertical (y) margin for text displayed in this button.
     * @param y An int representing the top and bottom text margin.
     */
    public void setYTextMargin(final int y)
    {
        Util.invokeAndWait(new Runnable()
        {
            public void run()
            {
                Insets margin = textPane.getMargin();
                // One value sets both top and bottom, and getYTextMargin reads the bottom.
                setMargin(y, margin.left, y, margin.right);
                setSavedSize(null);
                revalidate();
            }
        });
    }

    ////////////////////////////
    // Published button assets


    /**
     * Set the image asset that will represent the Mouse Over state on publish
     * @param asset The image asset.
     */
    public void setMouseOverButtonAsset(ImageAsset asset)
    {
        mouseOverButton = asset;
    }

    /**
     * Get the image asset that will represent the Mouse Over state on publish
     * @return Returns the image asset that will represent the Mouse Over state as a
     * published asset.
     */
    public ImageAsset getMouseOverButtonAsset()
    {
        return mouseOverButton;
    }

    /**
     * Get the image asset that will represent the Active state
     * button on publish
     * @return Returns the activeButton image asset.
     */
    public ImageAsset getActiveButtonAsset()
    {
        return activeButton;
    }

    /**
     * Sets the image asset that will represent the Active state
     * button on publish.
     * @param asset The image asset.
     */
    public void setActiveButtonAsset(ImageAsset asset)
    {
        activeButton = asset;
    }

    /**
     * Get the image asset that will represent the Inactive state
     * button on publish
     */
    public ImageAsset getInactiveButtonAsset()
    {
        return inactiveButton;
    }

    /**
     * Sets the image asset that will represent the Inactive state
     * button on publish.
     * @param asset The image asset.
     */
    public void setInactiveButtonAsset(ImageAsset asset)
    {
        inactiveButton = asset;
    }

    /**
     * Get the key of the context menu for this button.
     */
    protected String getPopupMenuKey()
    {
        return "menu.context.navbarButton.actions";
    }

    /**
     * Get the menu for multiple selections with one or more of them
     * being buttons.
     */
    public JPopupMenu getMultiSelectPopupMenu()
    {
        return Util.getPopupMenu(Util.getSiteBuilderWindow(this), "menu.context.navbarbutton.multiselect.actions");
    }

    /**
     * Get the page that this element is contained in.
     * @return The Page containing this element. If this element is not part of a
     * navbar this will return null.
     */
    public Page getContainingPage()
    {
        Page page = null;
        // Only a button inside a NavbarElement has a containing page. A free-standing button gets
        // null here, even though getPage may return a page.
        NavbarElement element = (NavbarElement) SwingUtilities.getAncestorOfClass(NavbarElement.class, this);
        if (element != null)
        {
            page = element.getTopLevelPage();
        }
        return page;
    }

    public void setPaintImage(int imageType)
    {
        // The thumbnail is refreshed only when the image kind actually changes.
        if (paintImage != imageType)
        {
            Page page = getPage();

            if (page != null)
                page.refreshThumbnail();
        }

        paintImage = imageType;
    }

    /**
     * Updates the assets referenced from this NavbarButton based on the file operations performed on those assets:
     * the link asset, the active, inactive and mouse over images and the published button images.
     *
     * Deleting the link asset removes this button. The rest of the assets are updated using the rename operation.
     * @param deletedAssets  The list of assets deleted
     * @param renamedSrc The list of source assets whose names are changed
     * @param renamedDest The destination of the renamed assets
     * @param updated The assets whose file location has been changed
     */
    public Set<String>  updateAssetReferences(Asset deletedAssets[], Asset[] renamedSrc, Asset[] renamedDest,
                                        Asset updated[])
    {
        try
        {
            Set<String> changes = prepareUpdatedAssetReferences(deletedAssets, renamedSrc, renamedDest, updated);
            commitUpdatedAssetReferences();
            return changes;
        }
        catch (IOException ex)
        {
            Util.reportException(ex);
        }
        finally
        {
          // The change list is dropped even after a successful commit. The next prepare call
          // creates a new one.
          changeList  = null;
        }
        // Reached only after an IOException, which has already been reported. Callers then see no
        // changes.
        return new HashSet<String>();
    }

    /**
     * Collects the changes to the assets referenced by this NavbarButton:
     * the link asset, the active, inactive and mouse over images and the
     * published button images.
     * @param deletedAssets The list of assets being deleted
     * @param renamedSrc The list of source asset whose names was modified
     * @param renamedDest The destination of the renamed assets
     * @param updated  The list of assets whose location was modified
     * @throws IOException In case of any IO error
     */
    public Set<String> prepareUpdatedAssetReferences(Asset deletedAssets[], Asset[] renamedSrc, Asset[] renamedDest,
                                              Asset updated[]) throws IOException
    {
        Set<String> changes = new HashSet<String>();

        // The map may be null after updateAssetReferences or cancelUpdatingAssetReferences, so
        // prepare recreates it. Entries from an earlier prepare that was never committed or
        // cancelled are kept.
        if (changeList == null)
            changeList =  new HashMap<Asset,Asset>();

        if(deletedAssets != null)
        {
            final List<Asset> deletedList = Arrays.asList(deletedAssets);

            // Deleted assets are matched with List.contains, which uses equals, unlike the
            // identity test used for renames. A button whose link and an image share one asset
            // gets a single map entry, and commitUpdatedAssetReferences applies it to each field
            // that refers to it.
            if(deletedList.contains(getLinkAsset()))
            {
                changes.add(Util.msg("update.navbarElement.page.delete",
                        new String[] { getPage().getPageFileName(),
                        getLinkAsset().getDescriptor()}));
                changeList.put(getLinkAsset(), null);
            }

            if(deletedList.contains(getActiveImageAsset()))
            {
                changes.add(Util.msg("update.navbarElement.active.picture.delete",
                        new String[] { getPage().getPageFileName(),
                        getActiveImageAsset().getDescriptor()}));
                changeList.put(getActiveImageAsset(), null);
            }

            if(deletedList.contains(getInactiveImageAsset()))
            {
                changes.add(Util.msg("update.navbarElement.inactive.picture.delete",
                        new String[] { getPage().getPageFileName(),
                        getInactiveImageAsset().getDescriptor()}));
                changeList.put(getInactiveImageAsset(), null);
            }

            if(deletedList.contains(getMouseOverImageAsset()))
            {
                changes.add(Util.msg("update.navbarElement.mouseOver.picture.delete",
                        new String[] { getPage().getPageFileName(),
                        getMouseOverImageAsset().getDescriptor()}));
                changeList.put(getMouseOverImageAsset(), null);
            }

            if(deletedList.contains(getActiveButtonAsset()))
            {
                changes.add(Util.msg("update.navbarElement.active.button.delete",
                        new String[] { getPage().getPageFileName(),
                        getActiveButtonAsset().getDescriptor()}));
                changeList.put(getActiveButtonAsset(), null);
            }

            if(deletedList.contains(getInactiveButtonAsset()))
            {
                changes.add(Util.msg("update.navbarElement.inactive.button.delete",
                        new String[] { getPage().getPageFileName(),
                        getInactiveButtonAsset().getDescriptor()}));
                changeList.put(getInactiveButtonAsset(), null);
            }

            if(deletedList.contains(getMouseOverButtonAsset()))
            {
                changes.add(Util.msg("update.navbarElement.mouseOver.button.delete",
                        new String[] { getPage().getPageFileName(),
                        getMouseOverButtonAsset().getDescriptor()}));
                changeList.put(getMouseOverButtonAsset(), null);
            }
        }
        if(renamedSrc != null)
        {
            for(int i = 0; i < renamedSrc.length; i++)
            {
                // Renamed assets are matched by identity, not equals. renamedDest is read at the
                // same index, so it must be at least as long as renamedSrc. Image and button slots
                // accept only an ImageAsset destination, while the link slot below accepts any
                // asset.
                if((renamedSrc[i] == getActiveImageAsset()) && (renamedDest[i] instanceof ImageAsset))
                {
                    changes.add(Util.msg("update.navbarElement.active.picture.rename",
                            new String[] { getPage().getPageFileName(),
                            getActiveImageAsset().getDescriptor(),
                            renamedDest[i].getDescriptor()}));
                    changeList.put(renamedSrc[i], renamedDest[i]);
                }

                if((renamedSrc[i] == getInactiveImageAsset()) && (renamedDest[i] instanceof ImageAsset))
                {
                    changes.add(Util.msg("update.navbarElement.inactive.picture.rename",
                            new String[] { getPage().getPageFileName(),
                            getInactiveImageAsset().getDescriptor(),
                            renamedDest[i].getDescriptor()}));
                    changeList.put(renamedSrc[i], renamedDest[i]);
                }

                if((renamedSrc[i] == getMouseOverImageAsset()) && (renamedDest[i] instanceof ImageAsset))
                {
                    changes.add(Util.msg("update.navbarElement.mouseOver.picture.rename",
                            new String[] { getPage().getPageFileName(),
                            getMouseOverImageAsset().getDescriptor(),
                            renamedDest[i].getDescriptor()}));
                    changeList.put(renamedSrc[i], renamedDest[i]);
                }

                if((renamedSrc[i] == getActiveButtonAsset()) && (renamedDest[i] instanceof ImageAsset))
                {
                    changes.add(Util.msg("update.navbarElement.active.button.rename",
                            new String[] { getPage().getPageFileName(),
                            getActiveButtonAsset().getDescriptor(),
                            renamedDest[i].getDescriptor()}));
                    changeList.put(renamedSrc[i], renamedDest[i]);
                }

                if((renamedSrc[i] == getInactiveButtonAsset()) && (renamedDest[i] instanceof ImageAsset))
                {
                    changes.add(Util.msg("update.navbarElement.inactive.button.rename",
                            new String[] { getPage().getPageFileName(),
                            getInactiveButtonAsset().getDescriptor(),
                            renamedDest[i].getDescriptor()}));
                    changeList.put(renamedSrc[i], renamedDest[i]);
                }

                if((renamedSrc[i] == getMouseOverButtonAsset()) && (renamedDest[i] instanceof ImageAsset))
                {
                    changes.add(Util.msg("update.navbarElement.mouseOver.button.rename",
                            new String[] { getPage().getPageFileName(),
                            getMouseOverButtonAsset().getDescriptor(),
                            renamedDest[i].getDescriptor()}));
                    changeList.put(renamedSrc[i], renamedDest[i]);
                }

                if(renamedSrc[i] == getLinkAsset())
                {
                    changes.add(Util.msg("update.navbarElement.page.rename",
                            new String[] { getPage().getPageFileName(),
                            getLinkAsset().getDescriptor(),
                            renamedDest[i].getDescriptor()}));
                    changeList.put(renamedSrc[i], renamedDest[i]);
                }
            }
        }
        return changes;
    }

    /**
     * Commits the changes in this button due to file operations.
     * @throws IOException In case of any IO error
     */
    public void commitUpdatedAssetReferences() throws IOException
    {
        // With nothing prepared, or after a cancel, commit does nothing.
        if ((changeList==null)||(changeList.size()==0))
            return;
        // A null value for the link asset means the link target was deleted. The button then
        // removes itself from its parent and returns, so the remaining assets are not updated.
        if(changeList.containsKey(getLinkAsset()) && (changeList.get(getLinkAsset())==null))
        {
            getParent().remove(this);
            return;
        }
        if(changeList.containsKey(getLinkAsset()))
            setLinkAsset(changeList.get(getLinkAsset()));

        if(changeList.containsKey(getActiveImageAsset()))
            setActiveImageAsset((ImageAsset)changeList.get(getActiveImageAsset()));

        // A null replacement clears the loaded image. A non-null one reloads it and recomputes the
        // link attribute.
        if(changeList.containsKey(getInactiveImageAsset()))
            setInactiveImageAsset((ImageAsset) changeList.get(getInactiveImageAsset()));

        if(changeList.containsKey(getMouseOverImageAsset()))
            setMouseOverImageAsset((ImageAsset) changeList.get(getMouseOverImageAsset()));

        if(changeList.containsKey(getActiveButtonAsset()))
             setActiveButtonAsset((ImageAsset)changeList.get(getActiveButtonAsset()));

        if(changeList.containsKey(getInactiveButtonAsset()))
             setInactiveButtonAsset((ImageAsset)changeList.get(getInactiveButtonAsset()));

        if(changeList.containsKey(getMouseOverButtonAsset()))
             setMouseOverButtonAsset((ImageAsset) changeList.get(getMouseOverButtonAsset()));
    }

    /**
     * Cancels the commit of file changes
     */
    public void cancelUpdatingAssetReferences()
    {
        changeList = null;
    }

    /**
     * Set the properties of this button to the properties found in
     * the source Element.
     *
     * @param src The source Element to get properties from; must be a
     * NavbarButton.
     */
    public void setDataFrom(Element src)
    {
        super.setDataFrom(src);
        NavbarButton buttonSrc = (NavbarButton)src;

        if (buttonSrc.savedSize != null)
        {
            // The size is cloned so the two buttons never share one mutable Dimension. Without a
            // saved size, the source's current element size is frozen as this button's saved size.
            savedSize = (Dimension)buttonSrc.savedSize.clone();
        }
        else
        {
            savedSize = (Dimension)buttonSrc.getElementSize().clone();
        }
        // The link asset is set before the inactive image asset because setInactiveImageAsset
        // recomputes the link attribute. That recomputation needs both values, and doing it last
        // leaves the final state matching the source.
        setLinkAsset(buttonSrc.getLinkAsset());
        setActiveImageAsset(buttonSrc.getActiveImageAsset());
        setMouseOverImageAsset(buttonSrc.getMouseOverImageAsset());
        setInactiveImageAsset(buttonSrc.getInactiveImageAsset());
        setActiveButtonAsset(buttonSrc.getActiveButtonAsset());
        setInactiveButtonAsset(buttonSrc.getInactiveButtonAsset());
        setMouseOverButtonAsset(buttonSrc.getMouseOverButtonAsset());
        setAltText(buttonSrc.getAltText());
        setDefaultBold(buttonSrc.isDefaultBold());
        setDefaultItalic(buttonSrc.isDefaultItalic());
        setDefaultUnderline(buttonSrc.isDefaultUnderline());
        // The field is copied directly, since no setter is called. getDefaultTextColor only uses
        // it when the button is not on a page.
        defaultColor = buttonSrc.defaultColor;
    }

    /**
     * Returns the list of Assets used by this Element. A set is used to avoid
     * return the same Asset twice when the same image is being used multiple
     * times on a page.
     *
     * @param context the context in which to publish this element
     * @return the set of Assets used by this element.
     */
    public Asset[] getDependencies(PublishContext context)
    {
        // A set keeps an asset used in several slots from being listed twice.
        Set<Asset> result = new HashSet<Asset>();
        if (linkAsset != null)
            result.add(linkAsset);
        if (activeImageAsset != null)
            result.add(activeImageAsset);
        if (inactiveImageAsset != null)
            result.add(inactiveImageAsset);
        if (mouseOverImageAsset != null)
            result.add(mouseOverImageAsset);
        if (activeButton != null)
            result.add(activeButton);
        if (inactiveButton != null)
            result.add(inactiveButton);
        if (mouseOverButton != null)
            result.add(mouseOverButton);
        return result.toArray(new Asset[result.size()]);
    }

    /**
     * Get the icon to be shown to represent the dragging of this
     * element.
     */
    public Icon getGhostIcon()
    {
        return Util.getIcon(Util.optMsg("navbar.drag.ghost.icon"));
    }

    /**
     * Get the offset point for this element.
     */
    public Point getGhostIconOffset()
    {
        return new Point(0, 0);
    }

    /**
     * Get the navbar button as a transferable.
     */
    public Transferable getTransferable()
    {
        // The transferable carries every element selected on the page, not only this button.
        return new ObjectTransferable(NAVBAR_ITEM_DATAFLAVOR, getPage().getSelectedElements());
    }


    /**
     * Set the size of the button as the user sees it, excluding the
     * insets.
     * This value is used for computing the preferred size
     * and it is used for setting the size of the button as well.
     */
    public void setSavedSize(Dimension size)
    {
        // In headless mode the saved size is never cleared.
        if(size == null && Util.isHeadless())
            return;

        savedSize = size;
    }

    /**
     * Get the size of the button as the user sees it, excluding the
     * insets.
     */
    public Dimension getSavedSize()
    {
        return savedSize;
    }


    /**
     * Set the preferred size and clear the saved size.
     */
    public void setPreferredSize(Dimension size)
    {
        super.setPreferredSize(size);
        // After an explicit preferred size, the saved size is cleared so it no longer overrides
        // getPreferredSize. In headless mode it is kept.
        setSavedSize(null);
    }


    /**
     * Override preferred size so we always use the saved size if we have one,
     * otherwise we compute the preferred size from the text and the
     * inactive image.
     */
    public Dimension getPreferredSize()
    {
        if (savedSize != null)
        {
            // A copy is returned so callers cannot change savedSize. The saved size excludes
            // insets, so they are added here. For example, 80x20 with 2-pixel insets on every side
            // gives 84x24.
            Dimension result = (Dimension)savedSize.clone();
            // The saved size never includes the insets.
            Insets inset = getInsets();
            result.width += inset.left + inset.right;
            result.height += inset.top + inset.bottom;
            return result;
        }

        // If the saved size is not available, we compute the preferred size
        // from the super class implementation.
        Dimension result = new Dimension();
        // The width is the text's unwrapped width, and the height is what that width needs.
        int width = getPreferredElementWidth(Integer.MAX_VALUE);
        int height = getElementHeightForWidth(width);

        Insets inset = textPane.getInsets();
        result.width    = width ;
        result.height   = height;

        // The inactive image must fit into our bounds, so enlarge
        // them if needed.

        result.width  = Math.max(result.width, inActiveImage == null ? 0 : inActiveImage.getWidth(null));
        result.height = Math.max(result.height, inActiveImage == null ? 0 : inActiveImage.getHeight(null));

        inset = getInsets();
        result.width += inset.left + inset.right;
        result.height += inset.top + inset.bottom;

        return result;
    }

    public Dimension getMinimumSize()
    {
        // Unlike getPreferredSize, the minimum size never adds insets, and with a saved size it
        // returns the field itself.
        if (savedSize != null)
            return savedSize;
        else
        {
            // Otherwise we compute minimum size from the superclass
            // implementation
            Dimension result = new Dimension();
            int width = getPreferredElementWidth(Integer.MAX_VALUE);
            int height = getElementHeightForWidth(width);
            textPane.getInsets();
            result.width = width;
            result.height = height;

            // The inactive image must fit into our bounds, so enlarge
            // them if needed.
            result.width  = Math.max(result.width, inActiveImage == null ? 0 : inActiveImage.getWidth(null));
            result.height = Math.max(result.height, inActiveImage == null ? 0 : inActiveImage.getHeight(null));

            return result;
        }
    }

    /**
     * ALWAYS sets the emptyAppearance to false because the buttons
     * always have some text and therefore some appearance associated
     * with them.
     */
    public void setEmptyAppearance(boolean empty)
    {
        // Whatever is passed, false is forwarded.
        super.setEmptyAppearance(false);
    }

    /**
     * Generates HTML code for the image of this NavbarButton
     * @param context The publishing context
     * @param out The PrintWriter used to generate the HTML
     * @param imageName The name of the published image
     * @return The URL of the published image, or an empty string if none.
     */
    private String publishHTMLImageButton(final PublishContext context, final PrintWriter out, final String imageName)
    {
        final String[] result = new String[1];
        result[0] = "";

        Util.invokeAndWait(new Runnable()
        {
            public void run()
            {
                Dimension size = savedSize;
                if (size == null)
                {
                    size = getSize();
                }
                final Dimension dim = size;

                // The active button is used when the page being published is the link target. The
                // same holds when, outside the dummy site, the preview asset of that page is the
                // link target. Otherwise the inactive button is used, and plain text is used when
                // there is none.
                if (context.getCurrentPageAsset().equals(getLinkAsset()) ||
                    (!Site.getActiveSite().isDummySite() &&
                     PublishingEngine.getPreviewAsset(context.getCurrentPageAsset()).equals(getLinkAsset())))
                {
                    if (getActiveButtonAsset() != null)
                    {
                        // The size comes from the saved size when present, otherwise from the
                        // component's current size. A saved size excludes insets.
                        out.print("<img name=\"" + (imageName == null ? "" : imageName) + "\" src=\"" +
                                getActiveButtonAsset().getHREF().getLinkString(context) +
                                "\" width=\"" + dim.width + "\"" +
                                " height=\"" + dim.height + "\"" +
                                " border=\"0\"" +
                                " alt=\"" + (getAltText() != null ? getAltText() : "") + "\"/>");
                        // The URL is returned so the anchor's onMouseOut can restore this image
                        // after a rollover.
                        result[0] = getActiveButtonAsset().getHREF().getLinkString(context);
                    }
                    else
                    {
                        // With no active button asset, the page name is printed as text even when
                        // an inactive button exists. The returned URL then stays empty.
                        out.print(getPageName());
                    }

                }
                else if (getInactiveButtonAsset() != null)
                {
                    out.print("<img name=\"" + (imageName == null ? "" : imageName) + "\" src=\"" +
                            getInactiveButtonAsset().getHREF().getLinkString(context) +
                            "\" border=\"0\"" +
                            " width=\"" + dim.width + "\"" +
                            " height=\"" + dim.height + "\"" +
                            " alt=\"" + (getAltText() != null ? getAltText() : "") + "\"/>");
                    result[0] = getInactiveButtonAsset().getHREF().getLinkString(context);
                }
                else
                {
                    out.print(getPageName());
                }
            }
        });
        return result[0];
    }

    /**
     * Generates the HTML code for this NavbarButton.
     * @param context The publishing context
     * @param out The PrintWriter used to generate the HTML
     */
    public void publish(PublishContext context, PrintWriter out)
    {
        // The "i" prefix plus the element's unique ID gives the image name. The document.images
        // lookups in the handlers below use the same name.
        String imageName = "i" + context.getUniqueID(this);
        // The image markup goes to a buffer first because the anchor's onMouseOut needs the image
        // URL, and that URL is only known once publishHTMLImageButton has chosen the active or
        // inactive button. The buffer is then written inside the anchor.
        StringWriter writer = new StringWriter();
        // The returned URL is empty when plain text was written instead of an image.
        String imageURL = publishHTMLImageButton(context, new PrintWriter(writer), imageName);
        if (getLinkAsset() != null)
        {
            out.print("<a href=\"" + getLinkAsset().getHREF().getLinkString(context) + "\"");

            if (getMouseOverButtonAsset() != null)
            {
                out.print(" onMouseOver=\"document.images['" + imageName + "']" +
                        ".src='" +
                        getMouseOverButtonAsset().getHREF().getLinkString(context) +
                        "'\" onMouseOut=\"document.images['" + imageName + "']" +
                        ".src='" + imageURL + "'\"");
            }

            out.print(">");
            out.print(writer.toString());
            out.print("</a>");
        }
        // Without a link, an anchor is only written for the mouse over image.
        else
        {
            if (getMouseOverButtonAsset() != null)
            {
                // Without a link, a javascript:void(0) anchor hosts the rollover handlers.
                // Returning true from onMouseOver, with window.status cleared, keeps the status
                // bar from showing the href.
                out.print("<a href=\"javascript:void(0)\"");
                out.print(" onMouseOver=\"window.status=''; " + "document.images['" + imageName + "']" +
                        ".src='" + getMouseOverButtonAsset().getHREF().getLinkString(context) +
                        "'; return true;\" onMouseOut=\"" +
                        "document.images['" + imageName + "']" + ".src='" + imageURL + "'\"");
                out.print(">");
            }

            out.print(writer.toString());

            if (getMouseOverButtonAsset() != null)
                out.print("</a>");

        }
    }

    public Link getLink()
    {
        if (getLinkAsset() != null)
            return new Link(getLinkAsset().getHREF());
        else
            return null;
    }

    /**
     * Set the link attribute based on our link asset.  This causes the
     * use of swing's link detection to paint the link appropriately.
     */
    private void setLinkAttribute()
    {
        View view = textPane.getUI().getRootView(textPane);
        javax.swing.text.Element element = view.getElement();
        setLinkAttribute(element);
    }

    /**
     * Set the link attribute based on our link asset, called recursively.
     */
    private void setLinkAttribute(javax.swing.text.Element element)
    {
        // Only leaf elements carry character runs, so the attribute is applied per leaf across the
        // whole document.
        if (element.getElementCount() == 0)
        {
            AttributeSet attributes = element.getAttributes();
            // The leaf's existing attributes are copied so that replacing them keeps everything
            // except the link attribute.
            MutableAttributeSet newAttributes = new SimpleAttributeSet(attributes);
            // Only a text-only button with a link is painted as a link. Once an inactive image is
            // set, the attribute is removed, so image buttons never show link styling.
            if (getInactiveImageAsset() == null && getLinkAsset() != null)
            {
                newAttributes.addAttribute("TextElement.linkURL",
                                           new Link(getLinkAsset().getHREF()));
            }
            else
            {
                newAttributes.removeAttribute("TextElement.linkURL");
            }
            textPane.getStyledDocument().setCharacterAttributes(element.getStartOffset(),
                element.getEndOffset() - element.getStartOffset(), newAttributes, true);
        }
        else for (int i = 0; i < element.getElementCount(); i++)
        {
            setLinkAttribute(element.getElement(i));
        }
    }

    /**
     * Remove the link attribute.  This causes the
     * button to not paint like a link.
     */
    private void removeLinkAttribute()
    {
        View view = textPane.getUI().getRootView(textPane);
        javax.swing.text.Element element = view.getElement();
        removeLinkAttribute(element);
    }

    /**
     * Remove the link attribute, called recursively.  This causes the
     * button to not paint like a link.
     */
    private void removeLinkAttribute(javax.swing.text.Element element)
    {
        if (element.getElementCount() == 0)
        {
            AttributeSet attributes = element.getAttributes();
            MutableAttributeSet newAttributes = new SimpleAttributeSet(attributes);
            newAttributes.removeAttribute("TextElement.linkURL");
            textPane.getStyledDocument().setCharacterAttributes(element.getStartOffset(),
                element.getEndOffset() - element.getStartOffset(), newAttributes, true);
        }
        else for (int i = 0; i < element.getElementCount(); i++)
        {
            removeLinkAttribute(element.getElement(i));
        }
     }

    /**
     * Called when the element is double clicked
     */
    protected void elementDoubleClicked(MouseEvent e)
    {
        // Edit mode is entered only when this button is the single selected element.
        if (isSelected() && getPage().getSelectedCount() == 1)
        {
            setEditMode(true);
        }
    }

    /**
     * Set the border. If this button is editable, we delegate to the
     * superclass, otherwise just show the element rectangle.
     */
    public void setBorder(int border)
    {
        // Border 100 is always replaced by border 103.
        if (border == 100)
        {
            super.setBorder(103);
        }
        else if(isEditable())
            super.setBorder(border);
        else
            super.setBorder(103);
    }

    /**
     * Set whether or not this button is editable.
     */
    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    public void setEditMode(boolean edit)
    {
        // Requests to enter or leave edit mode are ignored while the button is not editable.
        if (isEditable())
        {
            super.setEditMode(edit);
        }
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void setSelected(boolean selected)
    {
        // Selecting shows the active image, and deselecting always shows the inactive image,
        // whatever the link target is.
        if (selected)
        {
            setPaintImage(ACTIVE_IMAGE);
        }
        else
        {
            setPaintImage(INACTIVE_IMAGE);
        }
        repaint();
        super.setSelected(selected);
    }

    /**
     * Returns if the button is showing the mouse over image.
     *
     * @return true if the button is showing the
     * mouse over image.
     */
    public boolean isMouseOver()
    {
        return paintImage == MOUSE_OVER_IMAGE;
    }

    /**
     * PropertyChangeListener to listen for pageAsset changes since
     * we need to listen for the page that the containing navbar is on.
     */
    private PropertyChangeListener pageAssetListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent e)
        {
            String name = e.getPropertyName();
            // Only the "pageAsset" property is handled. This listener only ever switches to the
            // active image, never back to inactive.
            if (name.equals("pageAsset"))
            {
                // The button must sit inside a NavbarElement, which in turn must sit inside a
                // Page. Otherwise the event is ignored.
                Container container = SwingUtilities.getAncestorOfClass(NavbarElement.class, NavbarButton.this);
                if (container != null)
                {
                    // Get the page that contains the navbar
                    container = SwingUtilities.getAncestorOfClass(Page.class, container);
                    if (container != null)
                    {
                        // If this button links to the page's current page asset,
                        // show the active image.
                        if (NavbarButton.this.getLinkAsset() == ((Page) container).getPageAsset()
                            && !isMouseOver)
                        {
                            setPaintImage(ACTIVE_IMAGE);
                            repaint();
                        }
                    }
                }
            }
        }
    };

    /**
     * Add a property change listener to the parent page when this button is added to a page.
     */
    public void addNotify()
    {
        // super.addNotify runs first, and the containing page is found through the ancestor chain.
        // A button outside a NavbarElement registers no listener.
        super.addNotify();
        Page page = getContainingPage();
        if (page != null)
        {
            page.addPropertyChangeListener(pageAssetListener);
            // Show the active image if this button links to the containing page.
            if (getLinkAsset() != null && getLinkAsset() == page.getPageAsset()
                    && !isMouseOver)
            {
                setPaintImage(ACTIVE_IMAGE);
                repaint();
            }
        }
    }

    /**
     * Remove the page's property change listener when this button is removed from a page.
     */
    public void removeNotify()
    {
        super.removeNotify();
        // AWT calls removeNotify before clearing the parent, so the same containing page is still
        // found here.
        Page page = getContainingPage();
        if (page != null)
        {
            page.removePropertyChangeListener(pageAssetListener);
        }
    }

    /**
     * Overridden to do nothing.
     */
    protected void elementDrag(MouseEvent e)
    {
    }

    /**
     * Set the default bold state.
     * @param bold The bold state.
     */
    public void setDefaultBold(boolean bold)
    {
        this.bold = bold;
    }

    /**
     * Set the default italic state.
     * @param italic The italic state.
     */
    public void setDefaultItalic(boolean italic)
    {
        this.italic = italic;
    }

    /**
     * Set the default underline state.
     * @param underline The underline state.
     */
    public void setDefaultUnderline(boolean underline)
    {
        this.underline = underline;
    }

    /**
     * Get the default bold state.
     * @return The bold state.
     */
    public boolean isDefaultBold()
    {
        return bold;
    }

    /**
     * Get the default italic state.
     * @return The italic state.
     */
    public boolean isDefaultItalic()
    {
        return italic;
    }

    /**
     * Get the default underline state.
     * @return The underline state.
     */
    public boolean isDefaultUnderline()
    {
        return underline;
    }

    /**
     * @see Element#setBold(boolean)
     */
    public void setBold(boolean bold)
    {
        // Outside edit mode, all text is selected temporarily so the attributes cover the whole
        // button. Edit mode and selection are then restored. All three styles are written together
        // from the stored defaults, so applying one never drops the others.
        boolean editMode = isEditMode();
        if (!editMode)
        {
            setEditMode(true);
            selectAll();
        }
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setBold(attributes, bold);
        StyleConstants.setItalic(attributes, italic);
        StyleConstants.setUnderline(attributes, underline);
        setCharacterAttributes(textPane, attributes, false);
        StyledEditorKit kit = (StyledEditorKit) textPane.getEditorKit();
        if (!editMode)
        {
            setEditMode(false);
            selectNone();
        }
        // The stored default is updated last, after the text has been restyled.
        this.bold = bold;
    }

    /**
     * @see Element#setItalic(boolean)
     */
    public void setItalic(boolean italic)
    {
        boolean editMode = isEditMode();
        if (!editMode)
        {
            setEditMode(true);
            selectAll();
        }
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setItalic(attributes, italic);
        StyleConstants.setBold(attributes, bold);
        StyleConstants.setUnderline(attributes, underline);
        setCharacterAttributes(textPane, attributes, false);
        if (!editMode)
        {
            setEditMode(false);
            selectNone();
        }
        this.italic = italic;
    }

    /**
     * @see Element#isItalic()
     */
    public boolean isItalic()
    {
        // Empty text has no character runs to query, so the stored default is returned.
        if (getText().length() == 0)
        {
            return italic;
        }
        boolean editMode = isEditMode();
        if (!editMode)
        {
            selectAll();
        }
        boolean italic = getSelectionItalic();
        if (!editMode)
        {
            selectNone();
        }
        return italic;
    }

    /**
     * @see Element#isBold()
     */
    public boolean isBold()
    {
        if (getText().length() == 0)
        {
            return bold;
        }
        boolean editMode = isEditMode();
        if (!editMode)
        {
            selectAll();
        }
        boolean bold = getSelectionBold();
        if (!editMode)
        {
            selectNone();
        }
        return bold;
    }

    /**
     * @see Element#setUnderline(boolean)
     */
    public void setUnderline(boolean underline)
    {
        boolean editMode = isEditMode();
        if (!editMode)
        {
            setEditMode(true);
            selectAll();
        }
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setItalic(attributes, italic);
        StyleConstants.setBold(attributes, bold);
        StyleConstants.setUnderline(attributes, underline);
        setCharacterAttributes(textPane, attributes, false);
        if (!editMode)
        {
            setEditMode(false);
            selectNone();
        }
        this.underline = underline;
    }

    /**
     * @see Element#isUnderline()
     */
    public boolean isUnderline()
    {
        if (getText().length() == 0)
        {
            return underline;
        }
        boolean editMode = isEditMode();
        if (!editMode)
        {
            selectAll();
        }
        boolean underline = getSelectionUnderline();
        if (!editMode)
        {
            selectNone();
        }
        return underline;
    }

    /**
     * Apply character attributes to this editor pane.
     * @param editor The editor pane.
     */
    public void setCharacterAttributes(JEditorPane editor, AttributeSet attr,
        boolean replace)
    {
        int selectionStart = editor.getSelectionStart();
        int selectionEnd = editor.getSelectionEnd();
        // With an empty selection, only the input attributes for newly typed text change.
        if (selectionStart != selectionEnd)
        {
            StyledDocument doc = (StyledDocument) editor.getDocument();
            doc.setCharacterAttributes(selectionStart, selectionEnd - selectionStart, attr, replace);
        }
        StyledEditorKit kit = (StyledEditorKit) editor.getEditorKit();
        MutableAttributeSet inputAttributes = kit.getInputAttributes();
        // In replace mode, the existing input attributes are cleared before the new ones are
        // added.
        if (replace)
        {
            inputAttributes.removeAttributes(inputAttributes);
        }
        inputAttributes.addAttributes(attr);
    }

    /**
     * Set the plain text on this element while preserving styles.
     */
    public void setTextPreserveStyle(String text)
    {
        // The styles are read before setPageName replaces the text, because the new text carries
        // no styles.
        boolean bold = isBold();
        boolean italic = isItalic();
        boolean underline = isUnderline();
        setPageName(text);
        if (bold)
        {
            setBold(true);
        }
        if (italic)
        {
            setItalic(true);
        }
        if (underline)
        {
            setUnderline(true);
        }
    }

    /**
     * @return the text of the text pane.
     */
    public String getPlainText()
    {
        return textPane.getText();
    }

    /**
     * Called whenever the text changes. We handle
     * resizing the button.
     */
    protected void textUpdated()
    {
        // The width only ever grows to fit the text, never shrinks, and the growth is recorded as
        // an undoable bounds change. Nothing is done while the button is not showing.
        if (textPane != null && isShowing())
        {
            int minimumWidth = textPane.getPreferredSize().width;
            boolean updated = false;

            if (getElementWidth() < minimumWidth)
            {
                Rectangle oldBounds = getElementBounds();
                setElementSize(minimumWidth, getElementHeight());

                Page page = getPage();
                if (page != null)
                {
                    page.getUndoManager().addEdit(
                        new ChangeBoundsEdit(this, oldBounds, getElementBounds()));
                }
                updated = true;
            }
            if (updated)
            {
                validate();
                Page page = getPage();
                if (page != null)
                {
                    // Only when the size changed is the page revalidated and element locations
                    // rechecked.
                    page.revalidate();
                    page.validateElementLocations();
                }
            }
            else
            {
                validate();
            }
        }
    }

    /**
     * Returns the default text color.
     * @return the default text color.
     */
    public Color getDefaultTextColor()
    {
        Color color = getPage() != null ? getPage().getTextColor() : defaultColor;
        return color;
    }

    /**
     * Returns the default font.
     * @return the default font.
     */
    public Font getDefaultTextFont()
    {
        // Without a page, NON_EXISTENT_FONT is returned.
        return getPage() != null ? getPage().getDefaultFont() : NON_EXISTENT_FONT;
    }
}

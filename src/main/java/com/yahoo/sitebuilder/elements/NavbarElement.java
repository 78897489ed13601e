package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.navbar.CreateNewNavbarDialog;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * The <code>NavbarElement</code> class subclasses the
 * <code>Element</code> class to add specific functionality for navbars.
 */
public class NavbarElement extends Element {
    /**
     * <code>NavbarPage</code> being displayed as the content of the
     * <code>NavbarElement</code>.
     */
    private NavbarPage navbarPage;

    private Thread thread = null;

    private String name = "";

    /**
     * Creates an empty navbar element
     */
    public NavbarElement() {
    }

    /**
     * Creates a new <code>NavbarElement</code> instance.
     *
     * @param page <code>NavbarPage</code> value
     */
    public NavbarElement(NavbarPage page) {
        setNavbarPage(page);
    }

    /**
     * Sets the navbar for this element.
     *
     * @param page navbar to display in this element
     */
    public void setNavbarPage(NavbarPage page) {
        // save the page reference and delegate to the helper method
        navbarPage = page;

        // A null page leaves the element empty. init dereferences navbarPage, so it only runs with
        // a page.
        if (page != null) {
            init();
        }
    }

    /**
     * Loads the navbar
     *
     * @param navbarAsset Asset representing the navbar destination
     */
    public void loadNavbar(final NavbarAsset navbarAsset) {
        // load the navbar
        navbarPage = navbarAsset.loadNavbarPage(true);

        if (navbarPage != null) {
            // The synchronous load runs init and sizing on the event thread through
            // Util.invokeAndWait, so the caller stays blocked until the element is laid out. Dummy
            // peers let getPreferredSize be computed while the element is not yet displayable, and
            // the finally removes them even if sizing throws.
            Util.invokeAndWait(new Runnable() {
                public void run() {
                    init();
                    Util.createDummyPeers(NavbarElement.this);

                    try {
                        setSize(getPreferredSize());
                    } finally {
                        Util.removeDummyPeers(NavbarElement.this);
                    }
                }
            });
        } else {
            // On a failed load the element stays empty but visible. It shows the error colour and
            // a message naming the asset. The name is kept so clone can rebuild the same error
            // state.
            Util.invokeAndWait(new Runnable() {
                public void run() {
                    setBackground(PictureElement.ERROR_COLOR);
                    name = navbarAsset.getName();
                    setGlassPaneMessage(Util.msg("picture.error", name));

                    Util.createDummyPeers(NavbarElement.this);

                    try {
                        setSize(getPreferredSize());
                    } finally {
                        Util.removeDummyPeers(NavbarElement.this);
                    }
                }
            });
        }
    }

    /**
     * Loads the navbar on a separate thread
     *
     *@param navbarAsset the navbar asset
     *@param afterAction the action to perform afterward
     */
    public void loadNavbar(final NavbarAsset navbarAsset,
        final Runnable afterAction) {
        // afterAction runs on this worker thread, not the event thread. It starts only after
        // loadNavbar returns, which waits for the UI work, and it runs whether or not the load
        // succeeded.
        new Thread(ApplicationFrame.THREAD_GROUP,"LoadNavbar") {
                @Override
                public void run() {
                    loadNavbar(navbarAsset);

                    if (afterAction != null) {
                        afterAction.run();
                    }
                }
            }.start();
    }

    @Override
    public void doLayout() {
        // The page is placed at the insets at its own preferred size and is never stretched to the
        // element's bounds. Dummy peers let that size be measured before the element is
        // displayable.
        super.doLayout();

        Insets insets = getInsets();

        if (navbarPage != null) {
            // Peers someone else gave (a publish gives the whole page dummy peers) are kept.
            boolean dummy = !isDisplayable();
            try {
                if (dummy) Util.createDummyPeers(this);

                // determine the preferred size of the navbar page
                Dimension dim = navbarPage.getPreferredSize();

                // place the location of the navbar page so it is inset properly
                // inside the NavbarElement.
                navbarPage.setBounds(insets.left, insets.top, dim.width,
                    dim.height);
            } finally {
                if (dummy) Util.removeDummyPeers(this);
            }
        }
    }

    /**
     * Returns true signifying that other elements can be
     * placed on top of this one.
     *
     * @return returns true to signify that this <code>Element</code> can
     *    have other <code>Element</code>s drawn on top of it.
     */
    @Override
    public boolean isOverlappable() {
        return true;
    }

    /**
     * Performs GUI specific initialization for this <code>NavbarElement</code>.
     */
    private void init() {
        // add the navbarPage directly to this element rather than
        // using the default content pane.
        navbarPage.setXMargin(0);
        navbarPage.setYMargin(0);
        // Every call to init adds the page as a child. The reload paths in updateAssetReferences
        // remove the previous page first, so only one page is ever a child.
        add(navbarPage);

        // create a new JPanel for the GlassPane
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setToolTipText(Util.msg("navbar.tooltip"));
        // The transparent glass pane carries the tooltip and receives the mouse events that
        // addGlassPaneListeners forwards to processMouseEvent.
        setGlassPane(panel);

        // disallow resizing
        setWidthSizable((false));
        // Sizing is locked because the element's size always follows the navbar page, through
        // getPreferredSize and the resize listener.
        setHeightSizable(false);

        // make the NavbarPage not opaque so the opacity level is taken from
        // the NavbarElement.
        navbarPage.setEditable(false);
        // Page and element are both non-opaque, so whatever lies behind the element shows through.
        navbarPage.setOpaque(false);
        setOpaque(false);

        navbarPage.deselectAll();

        Util.invokeAndWait(new Runnable() {
                public void run() {
                    // A displayable element can measure itself directly. Otherwise dummy peers are
                    // created just for the measurement.
                    if (isDisplayable()) {
                        setSize(getPreferredSize());
                    } else {
                        try {
                            Util.createDummyPeers(NavbarElement.this);
                            setSize(getPreferredSize());
                            Util.removeDummyPeers(NavbarElement.this);
                        } finally {
                            Util.removeDummyPeers(NavbarElement.this);
                        }
                    }
                }
            });

        // The element is resized whenever the page resizes, so it keeps tracking the page's size
        // after loading.
        navbarPage.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    navbarPageResized();
                }
            });
    }

    /**
     * Called when the navbar page component is resized.  Causes the
     * size restraints to get reevaluated.
     */
    protected void navbarPageResized() {
        // Resizes only apply while displayable. Before that, sizing is done in init and the load
        // paths.
        if (isDisplayable()) {
            setSize(getPreferredSize());

            // notify the parent page to revalidate it's element locations
            // after this resize.
            if (getPage() != null) {
                // Other elements on the parent page may now overlap or fall outside, so their
                // locations are rechecked.
                getPage().validateElementLocations();
            }
        }
    }

    /**
     * Returns the preferred size of this <code>Element</code> which
     * is the minimum size of the <code>NavbarPage</code> plus the insets.
     *
     * @return <code>Dimension</code> value
     */
    @Override
    public Dimension getPreferredSize() {
        if (navbarPage == null) {
            // This is a fixed placeholder size for an element with no page, for example after a
            // failed load.
            return new Dimension(100, 100);
        } else {
            // ask the NavbarPage for its minimum size.
            Dimension dim = navbarPage.getMinimumSize();
            Insets insets = getInsets();

            // add in the insets to the Dimension
            dim.width += insets.left + insets.right;
            dim.height += insets.top + insets.bottom;

            return dim;
        }
    }

    /**
     * Returns the minimum size of this <code>Element</code>, which is
     * the same as its preferred size.
     *
     * @return <code>Dimension</code> value
     */
    @Override
    public Dimension getMinimumSize() {
        // just return the preferred size
        return getPreferredSize();
    }

    /**
     * Clones the <code>NavbarElement</code> and the
     * associated <code>NavbarPage</code>.
     *
     * @return <code>Object</code> value
     */
    @Override
    public Object clone() {
        // get the cloned page
        if (navbarPage == null) {
            // Cloning an element with no page yields another empty element showing the same error
            // colour and message.
            NavbarElement newElement = new NavbarElement();
            newElement.name = name;
            newElement.setBackground(PictureElement.ERROR_COLOR);
            newElement.setGlassPaneMessage(Util.msg("picture.error", name));

            return newElement;
        }

        // The page is cloned so the copy never shares a NavbarPage with this element.
        NavbarPage page = (NavbarPage)navbarPage.clone();

        // create a new NavbarElement using this page.
        NavbarElement element = new NavbarElement(page);

        // set the data
        element.setDataFrom(this);

        return element;
    }

    /**
     * Returns the type of element "Navbar", which is also the element type
     * string identifying this class.
     *
     * @return <code>String</code> value
     */
    @Override
    public String getElementType() {
        return "Navbar";
    }

    /**
     * Updates the references to assets from this element
     * and return a log of what assets were changed and why.
     *
     * @param deleted an <code>Asset[]</code> value
     * @param src an <code>Asset[]</code> value
     * @param dst an <code>Asset[]</code> value
     * @param updated an <code>Asset[]</code> value
     * @return a <code>Set</code> value
     */
    @Override
    public Set<String> updateAssetReferences(final Asset[] deleted, final Asset[] src, final Asset[] dst, final Asset[] updated) {
        // bail if there is no navbar page
        if (navbarPage == null) {
            // Returns null rather than an empty set when there is no page, so callers must handle
            // null.
            return null;
        }

        try {
            // get the name of the top-level page this element resides on
            // we'll use it in building the result message
            Page topLevelPage = getTopLevelPage();
            // The page is named by its asset descriptor, or by its file name when it has no asset.
            String pageName = (topLevelPage.getPageAsset() != null)
                ? topLevelPage.getPageAsset().getDescriptor()
                : topLevelPage.getPageFileName();

            // have the navbar page update asset references from its elements
            Set<String> pageChanges = navbarPage.updateAssetReferences(deleted, src, dst, updated);

            // first handle the case where the navbar asset was deleted
            if (deleted != null && Arrays.asList(deleted).contains(navbarPage.getNavbarAsset())) {
                // log that navbar will no longer display and remove this
                // element from its parent
                pageChanges.add(Util.msg("update.navbar.delete",
                        new String[] { pageName, navbarPage.getNavbarAsset().getDescriptor() }));

                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        getParent().remove(NavbarElement.this);
                        repaint();
                        revalidate();
                    }
                });
            }

            // When the asset was updated, the old page is removed before the new one is loaded,
            // because init adds the freshly loaded page as a child.
            if (updated != null && Arrays.asList(updated).contains(navbarPage.getNavbarAsset())) {
                // log that navbar has changed
                pageChanges.add(Util.msg("update.navbar.change", new String[] { pageName, navbarPage.getNavbarAsset().getDescriptor() }));

                // reload the updated navbar asset
                final NavbarAsset asset = navbarPage.getNavbarAsset();

                Util.invokeAndWait(new Runnable() {
                        public void run() {
                            remove(navbarPage);
                        }
                    });

                // load new navbar
                navbarPage = asset.loadNavbarPage(true);

                if (navbarPage == null) {
                    showLoadError(asset);
                    return pageChanges;
                }

                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        init();
                        revalidate();
                    }
                });

                // figure out if the navbar page should be moved
                if (navbarPage.getNavbarAsset().isUpdateLocation()) {
                    Util.invokeAndWait(new Runnable() {
                        public void run() {
                            // get the default location of the asset
                            Point pageLocation = navbarPage.getNavbarAsset().getDefaultLocation();

                            // determine the location on the page
                            // the navbar should reside at.
                            Point newLocation = SwingUtilities.convertPoint(getTopLevelPage(),
                                    pageLocation.x, pageLocation.y, getPage());

                            // place the element directly if it lies on the top
                            // level page or still fits its parent, otherwise move
                            // it to the top level page.
                            if (getTopLevelPage() == getPage()) {
                                // On the top-level page no conversion is needed.
                                setElementLocation(pageLocation);
                            } else if (newLocation.x >= 0 && newLocation.y >= 0 &&
                                newLocation.x + getWidth() <= getParent().getWidth() &&
                                newLocation.y + getHeight() <= getParent().getHeight()) {
                                setElementLocation(newLocation);
                            } else {
                                // the navbar does not fall within its parent
                                // bounds so we must move it to the top page

                                // grab the top level page
                                Page topLevelPage = getTopLevelPage();

                                // remove it from this parent
                                getParent().remove(NavbarElement.this);

                                // insert the navbar on the top level page
                                topLevelPage.insertElement(NavbarElement.this,
                                    pageLocation.x, pageLocation.y, false);

                                // update the location
                                setElementLocation(pageLocation);
                            }

                            // validate element locations
                            getPage().validateElementLocations();
                        }
                    });
                }
            }

            // handle case where asset is being renamed
            List<Asset> renamedSrcList = (src != null)
                ? Arrays.asList(src) : new ArrayList<Asset>();

            // A rename treats src and dst as parallel arrays. The replacement asset sits at the
            // same index in dst, so dst must be non-null and at least that long, and that entry
            // must be a NavbarAsset.
            if (renamedSrcList.contains(navbarPage.getNavbarAsset())) {
                // log that the navbar is being renamed.
                pageChanges.add(Util.msg("update.navbar.change",
                        new String[] { pageName, navbarPage.getNavbarAsset().getDescriptor() }));

                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        // The old page must leave the element before init adds the reloaded one.
                        remove(navbarPage);
                    }
                });

                // swap navbar instances
                NavbarAsset navbarAsset = (NavbarAsset)Arrays.asList(dst).get(renamedSrcList.indexOf(navbarPage.getNavbarAsset()));

                navbarPage = navbarAsset.loadNavbarPage(true);

                if (navbarPage == null) {
                    showLoadError(navbarAsset);
                    return pageChanges;
                }

                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        init();
                        revalidate();
                    }
                });
            }

            return pageChanges;
        } catch (IOException ioe) {
            // An IOException is reported and the method then returns null instead of a change set.
            Util.reportException(ioe);
        }

        return null;
    }

    /**
     * Returns the resource string used for the this
     * <code>NavbarElement</code>'s context menu.
     *
     * @return String value
     */
    @Override
    protected String getPopupMenuKey() {
        return "menu.context.navbarelement.actions";
    }

    /**
     * Returns this <code>NavbarElement</code>'s dependencies.
     *
     * @param context a <code>PublishContext</code> value
     *
     * @return an <code>Asset[]</code> value
     */
    @Override
    public Asset[] getDependencies(PublishContext context) {
        // bail if navbar page is null
        if (navbarPage == null) {
            return null;
        }

        // list of dependencies is determined by asking the navbar page
        return navbarPage.getDependencies(context);
    }

    /**
     * Initial insert of this <code>NavbarElement</code>. Does nothing.
     */
    @Override
    public void initialInsert() {
        // NO-OP
    }

    /**
     * Overriden to handle special versions of the dialog to
     * create and edit navbars.
     *
     * @return boolean value which is false when the navbarPage is null
     * otherwise it is true.
     */
    @Override
    public boolean showPropertiesDialog() {
        // bail if there is no navbar page
        if (navbarPage == null) {
            // return false as the properties dialog was not shown.
            return false;
        }

        // The asset is captured before any thread starts, so later changes to navbarPage do not
        // affect what gets edited.
        final NavbarAsset asset = navbarPage.getNavbarAsset();

        // display the NavbarFrame with the navgroup set to the selected navgroup
        if (navbarPage.getEditorType() == 1) {
            NavbarFrame.show(Site.getActiveSite(), new Runnable() {
                    public void run() {
                        // add the appropriate navgroup
                        NavbarFrame.getInstance().addNavbar(asset);
                    }
                });
        } else {
            // load a fresh NavbarPage and show either the Navbar Wizard
            // or the Navbars Frame.
            ApplicationFrame.getInstance().waitCursorUp();

            // load the navbar on a thread
            new Thread(ApplicationFrame.THREAD_GROUP, "ShowPropertiesDialog") {
                    // The wait cursor raised before this thread starts must be lowered on every
                    // path: at the failed load below, or in the finally on the event thread.
                    @Override
                    public void run() {
                        // make sure this is a new instance of the NavbarPage
                        // so it isn't effected by the navbarPage instance being
                        // edited at the same time.
                        final NavbarPage newPage = asset.loadNavbarPage(true);

                        // check to see if the load was a success
                        if (newPage == null) {
                            // A failed load shows nothing, but the cursor must still come down.
                            ApplicationFrame.getInstance().waitCursorDown();

                            return;
                        }

                        // go back on the AWT thread with the loaded NavbarPage
                        SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    try {
                                        // An asset already marked open goes straight to the
                                        // advanced frame and skips the link check.
                                        boolean openAdvanced = false;

                                        if (asset != null) {
                                            openAdvanced = asset.isOpen();
                                        }

                                        // check if in the possible conversion
                                        // the hyper link was lost.
                                        if (!openAdvanced) {
                                            // loop through the elements searching
                                            // for buttons with null hyperlinks.
                                            Element[] elements = newPage.getElements();

                                            // The first button with no link asset triggers a
                                            // single prompt. OK switches to the advanced frame;
                                            // cancel returns without opening anything, and the
                                            // finally still lowers the cursor. The break keeps the
                                            // prompt from repeating.
                                            for (int i = 0; i < elements.length; i++) {
                                                if (elements[i] instanceof NavbarButton &&
                                                        (((NavbarButton)elements[i]).getLinkAsset() == null)) {
                                                    // ask user if they want to edit
                                                    // this navbar
                                                    if (JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                                            Util.msg("navbar.link.removed.error",
                                                                newPage.getPageFileName()), Util.msg("warning"),
                                                            JOptionPane.OK_CANCEL_OPTION,
                                                            JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
                                                        // user says to open navbar in
                                                        // advanced mode.
                                                        openAdvanced = true;
                                                    } else {
                                                        // user says no don't display
                                                        // the navbar frame in advanced
                                                        // mode
                                                        return;
                                                    }

                                                    break;
                                                }
                                            }
                                        }

                                        // Without advanced mode the wizard edits the freshly
                                        // loaded page, not the one displayed in this element.
                                        if (openAdvanced == false) {
                                            // display the wizard
                                            CreateNewNavbarDialog.showDialog(ApplicationFrame.getInstance(),
                                                newPage);
                                        } else {
                                            // display the NavbarFrame with the
                                            // navgroup set to the selected navgroup
                                            NavbarFrame.show(Site.getActiveSite(),
                                                new Runnable() {
                                                    public void run() {
                                                        // add the appropriate navgroup
                                                        NavbarFrame.getInstance()
                                                                   .addNavbar(asset);
                                                    }
                                                });
                                        }
                                    } finally {
                                        ApplicationFrame.getInstance().waitCursorDown();
                                    }
                                }
                            });
                    }
                }.start();
        }

        // return true signifying the properties dialog was shown
        return true;
    }

    /**
     * Convenience method that gets the default path
     *
     * @return the default <code>File</code> path
     */
    private static File getDefaultPath() {
        File path = Preferences.getFile(Preferences.KEY_PAGE_PATH);

        // make sure the default path exists otherwise default
        // to the active site path.
        if ((path == null) || !path.exists()) {
            path = Site.getActiveSite().getLocalPath();
        }

        return path;
    }

    /**
     * Shows the error state for an asset whose navbar page could not be loaded.
     *
     * @param asset the navbar asset that failed to load
     */
    private void showLoadError(final NavbarAsset asset) {
        Util.invokeAndWait(new Runnable() {
            public void run() {
                setBackground(PictureElement.ERROR_COLOR);
                name = asset.getName();
                setGlassPaneMessage(Util.msg("picture.error", name));
                revalidate();
                repaint();
            }
        });
    }

    /**
     * Delegates publishing the NavbarElement to the navbar page.
     *
     * @param context publish context to provide navigation
     * @param out <code>PrintWriter</code> to write the HTML
     */
    @Override
    public void publish(final PublishContext context, final PrintWriter out) {
        // bail if there is no navbar page
        if (navbarPage == null) {
            // With no page nothing is written, not even the marker comment.
            return;
        }

        // get reference to navbar asset
        NavbarAsset asset = navbarPage.getNavbarAsset();

        // The output order is the marker comment with name and assetID, then the begin-exclude
        // marker, the page HTML, and the end-exclude marker. The marker's closing uses print, so
        // the exclude marker follows on the same line.
        out.println("<!--$navbar ");
        out.println("name=" + asset.getName());
        out.println("assetID=" + asset.getAssetID());
        out.print("$-->");

        out.print("<!--$begin exclude$-->");

        // validate the layout of this element.
        Util.invokeAndWait(new Runnable() {
            // The layout is validated right before the HTML is written so positions are current.
            // Both steps run on the event thread while the caller waits.
            public void run() {
                validate();

                // have the navbar page write the HTML
                navbarPage.publishHTML(context, out);
            }
        });

        out.print("<!--$end exclude$-->");
    }

    public int getOrientation() {
        if (navbarPage == null) {
            return JToolBar.VERTICAL;
        }

        // Column layout 1 means vertical. Any other layout is horizontal, and an element with no
        // page also reports vertical.
        if (navbarPage.getColumnLayout() == 1) {
            return JToolBar.VERTICAL;
        }

        return JToolBar.HORIZONTAL;
    }

    public NavbarPage getNavbarPage() {
        return navbarPage;
    }

    // the button which was highlighted (moused over) most recently
    private NavbarButton highLighted = null;

    // mouse adapter which captures mouse enteres/exited events
    // and redispatches them to any subcomponents of the NavbarPage
    protected MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                processMouseEvent(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                processMouseEvent(e);
            }
        };

    // mouse adapter which captures mouse moved events and redispatches
    // them to any subcomponents of the NavbarPage
    protected MouseMotionAdapter mouseMotionAdapter = new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                processMouseEvent(e);
            }
        };

    @Override
    protected void addGlassPaneListeners(Component glassPane) {
        // The same adapter instances are used here and in removeGlassPaneListeners, so the removal
        // detaches exactly what was attached.
        super.addGlassPaneListeners(glassPane);

        // add a mouse adapter and a mouse motion adapter to
        // the GlassPane to process and redistpatch the MouseEvents
        glassPane.addMouseListener(mouseAdapter);
        glassPane.addMouseMotionListener(mouseMotionAdapter);
    }

    @Override
    protected void removeGlassPaneListeners(Component glassPane) {
        super.removeGlassPaneListeners(glassPane);

        // remove the mouse adapters
        glassPane.removeMouseListener(mouseAdapter);
        glassPane.removeMouseMotionListener(mouseMotionAdapter);
    }

    /**
     * process mouse events over the navbar component.
     * Handles the highlighting as well as delegating the event to the NavbarButton.
     * @param e <code>MouseEvent</code> instance
     */
    @Override
    public void processMouseEvent(MouseEvent e) {
        // call super to carry out mouse listener extensions
        // and properly update the over property.
        super.processMouseEvent(e);

        // bail if the NavbarElement has no navbar
        if (navbarPage == null) {
            // This check comes after the super call, so element-level handling still runs when
            // there is no page.
            return;
        }

        // compute the location of the MouseEvent relative to the NavbarPage
        // to properly dispatch the event to the correct sub component.
        Point p = SwingUtilities.convertPoint(this, e.getX(), e.getY(),
                navbarPage);

        // On each move the highlighted button gets an exit event, then the button under the cursor
        // gets an enter event. That happens even when both are the same button. Only a component
        // whose direct parent is a NavbarButton counts.
        if (e.getID() == MouseEvent.MOUSE_MOVED) {
            // the mouse has moved so check the subcomponent
            // at the new location.
            Component component = SwingUtilities.getDeepestComponentAt(navbarPage,
                    p.x, p.y);

            // check to see the highlighted button
            NavbarButton button = navbarPage.getHighLightedButton();

            // if there is a highlighted button dispatch a MouseExited event
            // to signify that the mouse has exited that buttons bounds.
            if (button != null) {
                // The synthesized events keep the original source but carry coordinates relative
                // to the navbar page.
                button.dispatchEvent(new MouseEvent((Component)e.getSource(),
                        MouseEvent.MOUSE_EXITED, e.getWhen(),
                        e.getModifiers(), p.x, p.y, e.getClickCount(),
                        e.isPopupTrigger()));
            }

            // the button is current, dispatch the mouse entered event
            if ((component != null) &&
                    (component.getParent() instanceof NavbarButton)) {
                component.getParent().dispatchEvent(new MouseEvent((Component)e.getSource(),
                        MouseEvent.MOUSE_ENTERED, e.getWhen(),
                        e.getModifiers(), p.x, p.y, e.getClickCount(),
                        e.isPopupTrigger()));
            }
        }

        // Leaving the element un-highlights any highlighted button and clears the remembered one.
        if (e.getID() == MouseEvent.MOUSE_EXITED) {
            // check to see if there was a highlighted button
            NavbarButton button = navbarPage.getHighLightedButton();

            // dispatch a mouse exited if there was a one
            if (button != null) {
                button.dispatchEvent(new MouseEvent((Component)e.getSource(),
                        MouseEvent.MOUSE_EXITED, e.getWhen(),
                        e.getModifiers(), p.x, p.y, e.getClickCount(),
                        e.isPopupTrigger()));
            }

            // clear the most recently highlighted button
            highLighted = null;
        }
    }
}

/*
 * Edits a navigation bar: an ordered list of navbar buttons laid out in a single column or a
 * single row, with drag-and-drop reordering, arrow buttons for moving the selected item, and HTML
 * table output. The list `listOfElements` holds the logical order, and it can differ from the
 * Swing child order. The custom `GridLayout`, `publishHTML`, `getElements` and the reorder actions
 * all read that list, so every add, remove and move must pass through `setElementPosition` or the
 * overridden `add`/`remove` methods. Each layout pass rebuilds `insertionPoints`. Drag-over picks
 * the nearest of those points into `paintInsertionPoint`, and `paint`, `insertAssets` and
 * `insertNavbarButton` read it and then clear it. Page-wide defaults such as images, text margins
 * and bold/italic/underline are pushed down only to buttons that still carry the previous default.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.navbar.ImageCreatingDialog;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.navbar.NavbarPropertiesDialog;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.MediaAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.undo.InsertEdit;
import com.yahoo.sitebuilder.undo.ZOrderEdit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A page whose children are navbar buttons, with one column or one row as its only arrangement and
 * zero page margins.
 */
public class NavbarPage extends Page {
	public static final int MAX_GAP = 1000;
	public static final int MAX_XTEXTMARGIN = 1000;
	public static final int MAX_YTEXTMARGIN = 1000;
	/**
	 * Property name fired by `setNavbarAsset`, with the old and new asset as values.
	 */
	public static final String NAVBAR_ASSET_PROPERTY = "navbarAsset";
	/**
	 * The two editor kinds accepted by `setEditorType`; any other value is rejected with
	 * `IllegalArgumentException`.
	 */
	public static final int NAVBAR_BUILDER_EDITOR = 1;
	public static final int NAVBAR_DIALOG_EDITOR = 0;
	
    public static final String BEGIN_EXCLUDE = "<!--$begin exclude$-->";

    public static final int DEFAULT_WIDTH = 100;
    public static final int DEFAULT_HEIGHT = 100;
    public static final Dimension MINIMUM_DIMENSION = new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    /**
     * Added to both ends of the insertion line in `paint`; at 0 the line spans exactly the width
     * of the target item.
     */
    public static final int DEFAULT_X_MARGIN = 0;
    public static final int DEFAULT_Y_MARGIN = 0;
    /**
     * Stored in `columnLayout`; `getNavbarLayout` and `setNavbarLayout` exchange these values as
     * their decimal strings "1" and "0".
     */
    public static final int COLUMN_LAYOUT = 1;
    public static final int ROW_LAYOUT = 0;
    public static final int DEFAULT_X_TEXT_MARGIN = 3;
    public static final int DEFAULT_Y_TEXT_MARGIN = 0;
    public static final int DEFAULT_GAP = 0;
    private final static Insets DEFAULT_BUTTON_MARGIN = new Insets(1, 1, 1, 1);
    /**
     * Choices for how a dropped image becomes a button: as the button's link target, or as its
     * inactive image. `createNavbarButton(ImageAsset)` compares against these.
     */
    public static final int IMAGE_AS_LINK = 1;
    public static final int IMAGE_AS_BUTTON = 0;
    /**
     * Dash pattern for the insertion marker: 3 pixels drawn, then 5 skipped.
     */
    private static int DASH_LENGTH = 3;
    private static int DASH_SPACING = 5;
    /**
     * The arrow icons are shared by every instance; `updateUI` reloads them after a look-and-feel
     * change.
     */
    private static Icon backIcon = Util.getIcon("Back.gif");
    private static Icon nextIcon = Util.getIcon("Next.gif");
    private static Icon upIcon = Util.getIcon("Up.gif");
    private static Icon downIcon = Util.getIcon("Down.gif");
    /**
     * A 2-pixel dashed stroke for the insertion marker, with dash phase 3 + 5 - 1 = 7.
     */
    BasicStroke stroke =
        new BasicStroke(
            2.0f,
            BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER,
            10.0f,
            new float[] { DASH_LENGTH, DASH_SPACING },
            DASH_LENGTH + DASH_SPACING - 1);

    private int gap = DEFAULT_GAP;
    private int columnLayout = COLUMN_LAYOUT;
    private int xTextMargin = DEFAULT_X_TEXT_MARGIN;
    private int yTextMargin = DEFAULT_Y_TEXT_MARGIN;
    private ImageAsset defaultActiveImage;
    private ImageAsset defaultInactiveImage;
    private ImageAsset defaultMouseOverImage;
    private int maxWidth = -1;
    private int maxHeight = -1;
    private boolean editable = true;
    private DirectoryAsset theme;
    private int fontStyle = Font.PLAIN;
    private boolean bold = false;
    private boolean italic = false;
    private boolean underline = false;
    /**
     * While true, the deferred selection handler skips regrouping the selected buttons, so
     * selection changes fired during add or remove do not reshuffle children.
     */
    private boolean ignoreSelectionEvent = false;
    /**
     * Logical button order, separate from the container's component order; `updateSelectedButtons`
     * reorders Swing children and then restores this list, so the navbar order survives selection
     * changes.
     */
    private List<Component> listOfElements = new ArrayList<Component>();
    private DropTargetListener dropTargetListener = null;
    private NavbarAsset navbar;
    /**
     * Maps the top-left corner of each laid-out button, plus one point past the last button, to
     * that button's size. It is cleared and refilled on every layout pass, and `dragOver` searches
     * its keys.
     */
    private HashMap<Point, Dimension> insertionPoints = new HashMap<Point, Dimension>();
    /**
     * The insertion point chosen during a drag, or null when no drag is in progress. It must be a
     * key of `insertionPoints`, because `paint` looks up its size there.
     */
    private Point paintInsertionPoint = null;
    private int useAsLink = NavbarPage.IMAGE_AS_LINK;
    /**
     * Re-entrancy guard for `updateSelectedButtons`, whose own remove/add calls fire further
     * selection events.
     */
    private boolean ignoreUpdatePositionEvent = false;
    private int editorType = NAVBAR_DIALOG_EDITOR;
    /**
     * Suppresses repositioning of the arrow buttons during bulk changes; the code that sets it
     * calls `updateReorderButtons` once when it clears it.
     */
    private boolean ignoreUpdateReorderButtons = false;
    /**
     * Live-instance counter, incremented in the constructor and decremented in `finalize`, both
     * under the class lock.
     */
    public static int navbarPageCount = 0;
    /**
     * Moves the single selected button one place earlier and records an undoable move. It reads
     * `getSelectedElements()[0]`, so it needs a selection; `updateReorderButtons` enables the
     * button only when exactly one element is selected.
     */
    Action minusAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            Element element = getSelectedElements()[0];
            int oldIndex = getIndexOf(element);
            int newIndex = oldIndex - 1;
            // The first element cannot move earlier.
            if (newIndex < 0)
                return;
            setElementPosition(element, newIndex);
            element.requestFocus();
            element.setSelected(true);

            // The edit keeps both indices so undo and redo can move the element back and forth.
            ZOrderEdit undo = new ZOrderEdit(element, oldIndex, newIndex);
            undo.setPresentationName(
                Util.msg("presentation.name.navbar.position.change"));
            getUndoManager().addEdit(undo);
        }
    };
    
    /**
     * Moves the single selected button one place later. `updateReorderButtons` disables this
     * action for the last element, so `newIndex` stays inside the list when it is invoked from the
     * button.
     */
    Action plusAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            Element element = getSelectedElements()[0];
            int oldIndex = getIndexOf(element);
            int newIndex = oldIndex + 1;
            if(newIndex <0)
                return;
            setElementPosition(element, newIndex);
            element.setSelected(true);
            element.requestFocus();
            
            ZOrderEdit undo = new ZOrderEdit(element, oldIndex, newIndex);
            undo.setPresentationName(
                Util.msg("presentation.name.navbar.position.change"));
            getUndoManager().addEdit(undo);
        }
    };

    JButton shiftMinus = new JButton(minusAction);
    JButton shiftPlus = new JButton(plusAction);
    /**
     * Every 200 ms, advances the selection animation of each selected element on the frame's
     * active page. One timer serves all instances and is started once, when the class loads.
     */
    private static Timer strokePhaseTimer =
        new Timer(200, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
	        if (NavbarFrame.getInstance() == null)
        	    return;
		        Page page = NavbarFrame.getInstance().getActivePage();
		        if (page != null) {
            	    Element[] elements = page.getSelectedElements();
            	    if (elements != null)
	                    for (int i = 0; i < elements.length; i++)
        	                elements[i].nextSelectionAnimationFrame();
                }
            }
        });
    static {
        strokePhaseTimer.start();
    }

    //count number of NavbarPages in memory    
    public NavbarPage() {
        // Starts at the 100x100 default size; the layout and `getMinimumSize` later resize the
        // page to fit its buttons.
        super(NavbarPage.DEFAULT_WIDTH, NavbarPage.DEFAULT_HEIGHT);

        // The counter is static and `finalize` runs on the finalizer thread, so both updates lock
        // on the class.
        synchronized (NavbarPage.class) {
            System.err.println(
                "NavbarPages in memory: " + ++navbarPageCount);
        }

        if (Util.useButtonMargins())
            shiftMinus.setMargin(DEFAULT_BUTTON_MARGIN);
        // Not focusable, so clicking an arrow leaves keyboard focus on the element; the actions
        // then re-request focus for it.
        shiftMinus.setFocusable(false);

        if (Util.useButtonMargins())
            shiftPlus.setMargin(DEFAULT_BUTTON_MARGIN);
        shiftPlus.setFocusable(false);

        // Selection changes on this page go to the deferred handler, which regroups children and
        // moves the arrows.
        addPropertyChangeListener(propertyChangeListener);
        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // `layout` is the `GridLayout` subclass declared near the end of the class; field
        // initializers run before this body, so it is already built here.
        setLayout(layout);
    }

    public void finalize() {
        super.finalize();
        synchronized (NavbarPage.class) {
            System.out.println(
                "NavbarPages in memory: " + --navbarPageCount);
        }
    }

    /**
     * Casts every child to `NavbarButton`, so it expects the page to contain only buttons.
     */
    public void registerDraggable() {
        for (int i = 0; i < getComponentCount(); i++) {
            NavbarButton item = (NavbarButton) getComponent(i);
            item.registerDraggable();
        }
    }

    /**
     * Appends the navbar asset and then, if one exists, its thumbnail asset to the base
     * dependencies. For example, two base assets give three, or four when the thumbnail is found.
     */
    public Asset[] getDependencies(PublishContext context) {
        Asset[] assets = super.getDependencies(context);
        if (getNavbarAsset() != null) {
            Asset[] result = new Asset[assets.length + 1];
            System.arraycopy(assets, 0, result, 0, assets.length);
            result[assets.length] = getNavbarAsset();
            assets = result;
            // Looks the thumbnail up by path in the navbar's site; a null result means no
            // thumbnail asset exists and it is left out.
            Asset asset = getNavbarAsset().getSite().getAsset(getNavbarAsset().getThumbnailPath());
            if (asset != null) {
                result = new Asset[assets.length + 1];
                System.arraycopy(assets, 0, result, 0, assets.length);
                result[assets.length] = asset;
            }
            return result;
        } else
            return assets;
    }

    /**
     * Seeds a new button with the page's current defaults. Later changes to a default reach only
     * buttons whose value still equals the old default, so a button made here keeps following them
     * until it is customised.
     */
    public NavbarButton createNavbarButton() {
        NavbarButton navbarItem = new NavbarButton();
        navbarItem.setEditable(isEditable());
        navbarItem.setActiveImageAsset(getDefaultActiveImage());
        navbarItem.setInactiveImageAsset(getDefaultInactiveImage());
        navbarItem.setMouseOverImageAsset(getDefaultMouseOverImage());
        navbarItem.setYTextMargin(getYTextMargin());
        navbarItem.setXTextMargin(getXTextMargin());
        navbarItem.setBold(isBold());
        navbarItem.setItalic(isItalic());
        navbarItem.setUnderline(isUnderline());
        return navbarItem;
    }

    public void setNavbarAsset(NavbarAsset asset) {
        NavbarAsset oldNavbarAsset = this.navbar;
        this.navbar = asset;
        firePropertyChange(NAVBAR_ASSET_PROPERTY, oldNavbarAsset, this.navbar);
    }

    public NavbarAsset getNavbarAsset() {
        return this.navbar;
    }

    /**
     * Used in the duplicate-link warning; falls back to the localized "untitled" text when no
     * asset is attached.
     */
    public String getPageFileName() {
        return navbar != null ? navbar.getName() : Util.msg("untitled");
    }

    /**
     * Negative gaps become 0; `revalidate` makes the next layout pass use the new spacing.
     */
    public void setGap(int gap) {
        if (gap < 0)
            gap = 0;
        this.gap = gap;
        revalidate();
    }

    public int getGap() {
        return gap;
    }

    /**
     * Only the exact string "0" selects a row; null, "1" or anything else selects a column.
     */
    public void setNavbarLayout(String columnLayout) {
        if (String.valueOf(ROW_LAYOUT).equals(columnLayout))
            setColumnLayout(ROW_LAYOUT);
        else
            setColumnLayout(COLUMN_LAYOUT);
    }

    public String getNavbarLayout() {
        return String.valueOf(getColumnLayout());
    }

    /**
     * A row is one `GridLayout` row with columns computed from the count; a column is one column
     * with rows computed. The arrows change side and icon with the layout, so they are
     * repositioned.
     */
    public void setColumnLayout(int columnLayout) {
        this.columnLayout = columnLayout;
        if (columnLayout == ROW_LAYOUT) {
            layout.setRows(1);
            layout.setColumns(0);
        } else {
            layout.setColumns(1);
            layout.setRows(0);
        }
        revalidate();
        updateReorderButtons();
    }

    public int getColumnLayout() {
        return columnLayout;
    }

    /**
     * Negative values become 0. Only buttons still using the old page default are updated. For
     * example, with a default of 3, button A at 3 and button B at 8, setting 5 gives A 5 while B
     * stays 8.
     */
    public void setXTextMargin(int x) {
        if (x < 0)
            x = 0;
        int old = getXTextMargin();
        xTextMargin = x;
        Element[] allElements = getElements();
        for (int i = 0; i < allElements.length; i++) {
            if (allElements[i] instanceof NavbarButton) {
                NavbarButton item = (NavbarButton) allElements[i];
                if (item.getXTextMargin() == old)
                    item.setXTextMargin(x);
            }
        }
        revalidate();
    }

    public int getXTextMargin() {
        return xTextMargin;
    }

    /**
     * Same rule as the x margin: only buttons whose value equals the previous default follow the
     * change.
     */
    public void setYTextMargin(int y) {
        if (y < 0)
            y = 0;
        int old = getYTextMargin();
        yTextMargin = y;
        Element[] allElements = getElements();
        for (int i = 0; i < allElements.length; i++) {
            if (allElements[i] instanceof NavbarButton) {
                NavbarButton item = (NavbarButton) allElements[i];
                if (item.getYTextMargin() == old)
                    item.setYTextMargin(y);
            }
        }
        revalidate();
    }
    
    public int getYTextMargin() {
        return yTextMargin;
    }
    
    /**
     * Buttons are matched by identity with the old default image, so when the old default was
     * null, every button without an active image receives the new one.
     */
    public void setDefaultActiveImage(ImageAsset image) {
        ImageAsset old = getDefaultActiveImage();
        this.defaultActiveImage = image;
        Element[] allElements = getElements();
        for (int i = 0; i < allElements.length; i++) {
            if (allElements[i] instanceof NavbarButton) {
                NavbarButton item = (NavbarButton) allElements[i];
                if (item.getActiveImageAsset() == old)
                    item.setActiveImageAsset(image);
            }
        }
    }

    public ImageAsset getDefaultActiveImage() {
        return defaultActiveImage;
    }

    /**
     * Same identity rule as `setDefaultActiveImage`, applied to the inactive image.
     */
    public void setDefaultInactiveImage(ImageAsset image) {
        ImageAsset old = getDefaultInactiveImage();
        defaultInactiveImage = image;
        Element[] allElements = getElements();
        for (int i = 0; i < allElements.length; i++) {
            if (allElements[i] instanceof NavbarButton) {
                NavbarButton item = (NavbarButton) allElements[i];
                if (item.getInactiveImageAsset() == old)
                    item.setInactiveImageAsset(image);
            }
        }
    }

    public ImageAsset getDefaultInactiveImage() {
        return defaultInactiveImage;
    }

    /**
     * Same identity rule, applied to the mouse-over image.
     */
    public void setDefaultMouseOverImage(ImageAsset image) {
        ImageAsset old = getDefaultMouseOverImage();
        defaultMouseOverImage = image;
        Element[] allElements = getElements();
        for (int i = 0; i < allElements.length; i++) {
            if (allElements[i] instanceof NavbarButton) {
                NavbarButton item = (NavbarButton) allElements[i];
                if (item.getMouseOverImageAsset() == old)
                    item.setMouseOverImageAsset(image);
            }
        }
    }

    public ImageAsset getDefaultMouseOverImage() {
        return defaultMouseOverImage;
    }

    /**
     * Every child enters through here. Buttons get the move/resize listener, so the arrows follow
     * them. The Swing index is reused as the logical position: -1 or an index past the end appends
     * to `listOfElements`. Selection events are muted for the duration, so adding a selected
     * element does not trigger a regroup.
     */
    protected void addImpl(Component c, Object constraints, int index) {
        if (c instanceof NavbarButton)
            c.addComponentListener(componentListener);
        ignoreSelectionEvent = true;
        super.addImpl(c, constraints, index);
        setElementPosition(c, index);
        if (((Element) c).isSelected()) {
            // A child added already selected must be reported so the page's selection state
            // includes it.
            selectedElementsUpdated();
        }
        updateReorderButtons();
        ignoreSelectionEvent = false;
    }

    /**
     * Null is ignored. The element leaves `listOfElements` before the arrows are updated, so their
     * enablement reflects the shorter list.
     */
    public void remove(Component c) {
        if (c == null)
            return;
        ignoreSelectionEvent = true;
        listOfElements.remove(c);
        updateReorderButtons();
        super.remove(c);
        ignoreSelectionEvent = false;
        if (c instanceof NavbarButton)
            c.removeComponentListener(componentListener);
    }

    /**
     * `index` counts Swing children, not logical positions; the component found there is then
     * removed from the logical list.
     */
    public void remove(int index) {
        Component c = getComponent(index);
        ignoreSelectionEvent = true;
        listOfElements.remove(c);
        updateReorderButtons();
        super.remove(index);
        ignoreSelectionEvent = false;
        if (c instanceof NavbarButton)
            c.removeComponentListener(componentListener);
    }

    /**
     * copy properties from given page into this page
     * @param page the NavbarPage to copy the properties from.
     */
    protected void populateData(NavbarPage page) {
        setBounds(page.getBounds());
        setTheme(page.getTheme());
        setDefaultActiveImage(page.getDefaultActiveImage());
        setDefaultInactiveImage(page.getDefaultInactiveImage());
        setDefaultMouseOverImage(page.getDefaultMouseOverImage());
        setTextColor(page.getTextColor());
        setDefaultFontFamily(page.getDefaultFontFamily());
        setDefaultFontSize(page.getDefaultFontSize());
        setBold(page.isBold());
        setItalic(page.isItalic());
        setUnderline(page.isUnderline());
        setGap(page.getGap());
        setXTextMargin(page.getXTextMargin());
        setYTextMargin(page.getYTextMargin());
        setColumnLayout(page.getColumnLayout());
        // `setTheme` runs first because it overwrites the default images, colors and margins; the
        // explicit copies that follow take precedence. The editor type is copied only without an
        // asset, since `getEditorType` otherwise reads it from the asset.
        setNavbarAsset(page.getNavbarAsset());
        if (page.getNavbarAsset() == null)
            setEditorType(page.getEditorType());
    }

    /**
     * Copies page-wide settings first, so cloned buttons are added to a page that already has the
     * source's defaults.
     */
    protected void setDataFrom(NavbarPage page) {
        assert Util.threadSafe(this) : "must be run in the event thread";
        populateData(page);
        cloneNavbarButtons(page);
    }

    /**
     * Walks the source's logical order and appends clones, so the copy keeps the same button
     * sequence.
     */
    protected void cloneNavbarButtons(NavbarPage page) {
        for (int i = 0; i < page.listOfElements.size(); i++) {
            Component comp = (Component) page.listOfElements.get(i);
            if (comp instanceof NavbarButton) {
                NavbarButton button = (NavbarButton) comp;
                add((NavbarButton)((NavbarButton) button.clone()));
            }
        }
    }

    /**
     * Builds the copy on the event thread and waits for it; the `Vector` carries the page out of
     * the `Runnable`.
     */
    public Object clone() {
        final Vector<NavbarPage> result = new Vector<NavbarPage>();
        Util.invokeAndWait(new Runnable() {
            public void run() {
                NavbarPage page = new NavbarPage();
                page.setDataFrom(NavbarPage.this);
                result.add(page);
            }
        });
        return result.get(0);
    }

    /**
     * Copies settings only, with no buttons, and builds the page on the calling thread.
     */
    public NavbarPage cloneLite() {
        NavbarPage page = new NavbarPage();
        page.populateData(this);
        return page;
    }

    public void insertElement(
        Element newElement,
        int x,
        int y,
        boolean showProperties) {
        // An index of -1 appends the element at the end of the navbar.
        insertElement(newElement, x, y, showProperties, -1);
    }

    /**
     * Clears the old selection, adds the element, then selects and focuses it. The index is used
     * only for navbar buttons; other elements are appended. `initialInsert` runs only when
     * `showProperties` is set.
     */
    public void insertElement(
        Element newElement,
        int x,
        int y,
        boolean showProperties,
        int index) {
        assert SwingUtilities.isEventDispatchThread() : "must be run in the event thread";
        deselectAll();
        newElement.setLocation(x, y);
        if (newElement instanceof NavbarButton) {
            NavbarButton newItem = (NavbarButton)newElement;
            add(newElement, index);
        } else {
        add(newElement);
        }
        newElement.setSelected(true);
        newElement.requestFocus();
        if (showProperties)
            newElement.initialInsert();
    }

    /**
     * Clears the selection first, so the page-level context menu acts on the page rather than on
     * elements.
     */
    public void showPopupMenu(Component parent, int x, int y) {
        deselectAll();
        Util
            .getPopupMenu(
                Util.getSiteBuilderWindow(this),
                "menu.context.navbarPage.actions")
            .show(
                parent,
                x,
                y);
    }
    public void showPropertiesDialog() {
        NavbarPropertiesDialog.show(this);
    }

    /**
     * Stores the current dependency list on the asset, then writes nothing more if the page has no
     * elements. Buttons go into one table: in a column each sits in its own row, and in a row they
     * share one row. A spacer cell sized to the gap goes between buttons, never after the last.
     * For example, three buttons with gap 4 in a row give `<tr>`, b1, spacer, b2, spacer, b3,
     * `</tr>`.
     */
    public void publishHTML(PublishContext context, PrintWriter out) {
        if (getNavbarAsset() != null)
            getNavbarAsset().setCachedDependencies(getDependencies(context));
        Element[] allElements = getElements();
        if (allElements.length == 0)
            return;
        out.print("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
        for (int i = 0; i < allElements.length; i++) {
            if (allElements[i] instanceof NavbarButton) {
                NavbarButton item = (NavbarButton)allElements[i];
                if (getColumnLayout() == COLUMN_LAYOUT) {
                    out.print("<tr><td>");
                    item.publish(context, out);
                    out.print("</td></tr>");
                    if (getGap() != 0 && i != allElements.length - 1)
                        out.print(
                            "<tr><td height=\""
                                + getGap()
                                + "\" width=\"0\"> <img src=\""
                                + "\" height=\""
                                + getGap()
                                + "\" width=\"1\"></td></tr>");
                } else {
                    // The single table row is opened at the first element and closed at the last,
                    // based on positions in `allElements`.
                    if (i == 0)
                        out.print("<tr>");
                    out.print("<td>");
                    item.publish(context, out);
                    out.print("</td>");
                    if (getGap() != 0 && i != allElements.length - 1)
                        out.print(
                            "<td width=\""
                                + getGap()
                                + "\" height=\"0\"> <img src=\""
                                + "\" width=\""
                                + getGap()
                                + "\" height=\"1\"></td>");
                    if (i == allElements.length - 1)
                        out.print("</tr>");
                }
            }
        }
        out.print("</table>");
    }

    /**
     * Built lazily and then reused, so the same listener is returned on every call.
     */
    protected DropTargetListener createDropTargetListener() {
        if (dropTargetListener == null) {
            dropTargetListener = new DropTargetAdapter() {
                // Accepts a copy only for file lists, dragged navbar items or asset arrays.
                public void dragEnter(DropTargetDragEvent e) {
                    if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                        && !e.isDataFlavorSupported(NavbarButton.NAVBAR_ITEM_DATAFLAVOR)
                        && !e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR))
                        e.rejectDrag();
                    else
                        e.acceptDrag(DnDConstants.ACTION_COPY);
                }

                // A navbar embedded in another page skips marker tracking, because drops there are
                // forwarded to that page.
                public void dragOver(DropTargetDragEvent e) {
                    if (getParent() instanceof NavbarElement)
                        return;
                    Point p = e.getLocation();
                    // Scrolls a 60x60 box centred on the pointer into view, so dragging near an
                    // edge scrolls the page.
                    scrollRectToVisible(new Rectangle(p.x - 30, p.y - 30, 60, 60));
                    if (e.isDataFlavorSupported(NavbarButton.NAVBAR_ITEM_DATAFLAVOR) || 
							e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR)) {
                        // Picks the insertion point nearest the pointer along the layout axis. For
                        // example, keys at y 0, 30 and 60 with the pointer at y 41 give distances
                        // 41, 11 and 19, so the point at 30 wins. File-list drags get no marker.
                        int min = Integer.MAX_VALUE;
                        for (Iterator<Point> i = insertionPoints.keySet().iterator();
                            i.hasNext();
                            ) {
                            Point point = i.next();
                            if (getColumnLayout() == COLUMN_LAYOUT) {
                                if (Math.abs(point.y - p.y) < min) {
                                    min = Math.abs(point.y - p.y);
                                    paintInsertionPoint = point;
                                }
                            } else {
                                if (Math.abs(point.x - p.x) < min) {
                                    min = Math.abs(point.x - p.x);
                                    paintInsertionPoint = point;
                                }
                            }
                        }
                        repaint();
                    }
                }

                public void dragExit(DropTargetEvent e) {
                    paintInsertionPoint = null;
                    repaint();
                }

                // Forwards the drop to the containing page when this navbar is embedded,
                // converting the location into that page's coordinates; otherwise it inserts here.
                public void drop(DropTargetDropEvent e) {
                    try {
                        if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                            || e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR)
                            || e.isDataFlavorSupported(NavbarButton.NAVBAR_ITEM_DATAFLAVOR)) {
                            e.acceptDrop(DnDConstants.ACTION_COPY);
                    	    if (getParent() instanceof NavbarElement) {
                	            Point location = e.getLocation();
                    		    NavbarElement element = (NavbarElement)getParent();
        	                    Page page = element.getPage();
		                        if (page != null) {
                					location = SwingUtilities.convertPoint(NavbarPage.this, location, page);
                					page.insert(e.getTransferable(), location.x, location.y);
                				}	
            				} else {
                				Point location = e.getLocation();
                                insertElement(e.getTransferable(), location.x, location.y);
                            }
                        }
                    } finally {
                        // Always reports completion and clears the marker, even when no supported
                        // flavor matched.
                        e.dropComplete(true);
                        paintInsertionPoint = null;
                    }
                }
            }; //drop listener
        }
        return dropTargetListener;
    }

    /**
     * Dropped URLs are ignored on a navbar.
     */
    protected void insertURL(URL url, int x, int y) {
        //do nothing
    }

    /**
     * Paste path: clones each navbar button, selects it and appends it. Undo listening is paused
     * meanwhile, and the edits it gathered are added in the finally block, even on failure.
     */
    protected void insertElements(Element[] elements, int x, int y) {
        assert Util.threadSafe(this) : "must be run in the event thread";
        if (elements == null)
            return;
        stopUndoListening();
        try {
            deselectAll();
            List<Element> inserted = new ArrayList<Element>();
            List<Element> originalOnePerPages = new ArrayList<Element>();
            // Iterating from the end while appending places the pasted buttons in reverse array
            // order.
            for (int i = elements.length - 1; i >= 0; i--) {
                if (elements[i] instanceof NavbarButton) {
                    NavbarButton button = (NavbarButton)((NavbarButton) elements[i]).clone();
                    button.setSelected(true);
                    add(button);
                    // Only buttons that actually received a parent are recorded for undo.
                    if (button.getParent() != null)
                        inserted.add(button);
                  }
            }
            if (inserted.size() > 0) {
                // Positions are read after all adds, so each one reflects the final arrangement.
                int[] positions = new int[inserted.size()];
                for (int i = 0; i < positions.length; i++) {
                	positions[i] = getPosition((Element)inserted.get(i));
                }
                InsertEdit edit =
            	    new InsertEdit(
	                    this,
                    	inserted.toArray(new Element[inserted.size()]),
                    	originalOnePerPages.toArray(
                        	new Element[originalOnePerPages.size()]), positions);
            edit.setPresentationName(Util.msg("presentation.name.paste"));
            getUndoManager().addEdit(edit);
            }
        } finally {
            getUndoManager().addEdit(startUndoListening());
        }
    }

    public void insertAssets(Asset[] assets, int x, int y) {
    	insertAssets(assets, x, y, false);
    }
    
    /**
     * Turns dropped assets into buttons. Page assets become linked buttons at the marker position;
     * navbar assets are opened for editing; images and media only produce a warning. An embedded
     * navbar ignores the call.
     */
    public void insertAssets(Asset[] assets, int x, int y, boolean scrollToVisible) {
    	
    	if (getParent() instanceof NavbarElement)
			return;

        // Asks for confirmation when more than 10 assets arrive at once.
        if (assets.length > 10) {
            int result =
                JOptionPane.showConfirmDialog(
                    NavbarFrame.getInstance(),
                    Util.msg(
                        "drop.many.objects.warning",
                        new Integer(assets.length)),
                    Util.msg("warning"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (result != JOptionPane.OK_OPTION)
                return;
        }
        List<Element> inserted = new ArrayList<Element>();
        int insertIndex = -1;
        // With a marker, the component under it supplies the target index; a non-button hit, such
        // as empty space past the last button, means the end. Without a marker, -1 appends.
        if (paintInsertionPoint != null) {
            Component comp = this.getComponentAt(paintInsertionPoint);
            insertIndex = (comp instanceof NavbarButton) ? getIndexOf(comp) : listOfElements.size();
        }
    	List<Element> elements = new ArrayList<Element>();
        boolean cancel = false;
        for (int i = 0; i < assets.length; i++) {
            // Checks duplicates before anything is added, so cancelling any one warning aborts the
            // whole drop.
            if ((assets[i] instanceof PageAsset) && !checkForDuplicate(assets[i])) {
                cancel = true;
                break;
            }
        }
        if (cancel)
            return;
        // Arrow repositioning is deferred to the finally block, so it happens once rather than
        // once per asset.
        ignoreUpdateReorderButtons = true;
        try {
            for (int i = 0; i < assets.length; i++) {
                if (assets[i] instanceof NavbarAsset) {
                    final NavbarAsset navbarAsset = (NavbarAsset) assets[i];
                    NavbarPage navbarPage = null;
                    // An open navbar is brought to the front. Otherwise it is loaded on a
                    // background thread, the user is asked to confirm when its editor is not the
                    // builder, and the page is handed to the frame on the event thread.
                    if (navbarAsset.isOpen()) {
                        navbarPage = navbarAsset.getOpenedNavbarPage();
                        NavbarFrame.getInstance().setActivePage(navbarPage);
                    } else
                    {
						new Thread(ApplicationFrame.THREAD_GROUP, "NavbarInsertAssets") {
                        	public void run() {
                            	final NavbarPage newPage = navbarAsset.loadNavbarPage(true);
                                boolean addToFrame = true;
                                if (navbarAsset.getEditorType() !=
			        	            NAVBAR_BUILDER_EDITOR) {
                	                int result =
                    	                JOptionPane.showConfirmDialog(
                            	                Util.getActiveWindow(),
                                    	        Util.msg("navbar.edit.advanced.warning"),
                                    	        Util.msg("warning"),
		                                        JOptionPane.OK_CANCEL_OPTION);
                    	            if (result != JOptionPane.OK_OPTION) 
                        	            addToFrame = false;
                                }
                                if (addToFrame) {
				                    SwingUtilities.invokeLater(new Runnable() {
					    		        public void run() {
	                            	    NavbarFrame.getInstance().addNavbar(newPage);
        					    	    }	
				        		    });
				                }				    	    
    	                    }
        	            }.start();  	    
					}    	    
                }
                // Images and media are not inserted into a navbar; the user only sees a warning.
                if (assets[i] instanceof ImageAsset) {
                    JOptionPane.showMessageDialog(
                        Util.getActiveWindow(),
                        Util.msg("navbar.insert.image.warning"),
                        Util.msg("warning"),
                        JOptionPane.WARNING_MESSAGE);    
                } else if (assets[i] instanceof MediaAsset ) {
    		        JOptionPane.showMessageDialog(
        		        Util.getActiveWindow(),
                		Util.msg("navbar.insert.media.warning"),
				        Util.msg("warning"),
    			        JOptionPane.WARNING_MESSAGE);    
        		} else if (assets[i] instanceof PageAsset) {        
        		    // Each inserted page advances `insertIndex`, so several pages keep their drop
        		    // order. For example, pages dropped at index 2 land at 2, 3 and 4.
        		    final NavbarButton navbarItem =
		            	insertAsset(assets[i], insertIndex);
    		        if (navbarItem != null) {
						// Scrolling waits until the button has loaded its content and then runs on
						// the event thread, so the bounds used are final.
						if (scrollToVisible) {
							navbarItem.setRunnableAfterLoad(new Runnable() {
								public void run() {
				                    SwingUtilities.invokeLater(new Runnable() {
					    		        public void run() {
							            	scrollRectToVisible(navbarItem.getBounds());
        					    	    }
				        		    });
								}
							});
						}
	                    elements.add(navbarItem);
    		            insertIndex++;
        	            inserted.add(navbarItem);
                    }
                } 
    	    } 
            if (cancel && inserted.size() != 0) {
        	    for (int i = 0; i < inserted.size(); i++)
            	    remove((Element)inserted.get(i));
		    } else if (inserted.size() != 0) {
		    	// All buttons from one drop share a single undo edit with their final positions;
		    	// they are selected only after the edit is recorded.
		    	int[] positions = new int[inserted.size()];
	            for (int i=0; i<positions.length; i++) {
					positions[i] = getPosition((Element)inserted.get(i));
				}
            getUndoManager().addEdit
                (new InsertEdit
                (this, inserted.toArray(new Element[inserted.size()]), null, positions));
            for (int i = 0; i < elements.size(); i++)
            	((Element)elements.get(i)).setSelected(true);
    	    }	
        } finally {
    	    ignoreUpdateReorderButtons = false;
    	    updateReorderButtons();
        }
        // Clears the marker, so a later paint or insert does not reuse a stale position.
        paintInsertionPoint = null;
    }
    
    /**
     * Dragged navbar items are reordered within this page; any other transferable goes to the
     * generic page insertion. Transfer failures are reported, not thrown.
     */
    public void insertElement(Transferable transferable, int x, int y) {
        try {
            if (transferable.isDataFlavorSupported(NavbarButton.NAVBAR_ITEM_DATAFLAVOR)) {
                insertNavbarButton((Element[])transferable.getTransferData(NavbarButton.NAVBAR_ITEM_DATAFLAVOR), x, y);
            }
			else {
                super.insert(transferable, x, y);
            }
                    
        } catch (UnsupportedFlavorException ex) {
            Util.reportException(ex);
        } catch (IOException ex) {
            Util.reportException(ex);
        }
    }
    /**
     * Moves only the first dragged button to the marker position and records an undoable move. For
     * example, with [A,B,C,D] and A dropped on C's marker, the target index drops from 2 to 1,
     * because removing A shifts C down; the result is [B,A,C,D], with A just before C.
     */
    private void insertNavbarButton(Element[] buttons, int x, int y) {
        NavbarButton item = (NavbarButton) buttons[0];
        Component comp;
        // Without a marker the first child is the target, so the button moves to the front.
        if (paintInsertionPoint == null)
            comp = getComponent(0);
        else
            comp = getComponentAt(paintInsertionPoint);
        int oldIndex = getIndexOf(item);
        int compIndex = getIndexOf(comp);
        if(oldIndex<compIndex && compIndex >=1) compIndex--;
        // A hit that is not a button, such as the point past the last item, sends the button to
        // the last position.
        int index =
            (comp instanceof NavbarButton)
                ? compIndex
                : listOfElements.size() - 1;
        setElementPosition(
            item,
            index);
		ZOrderEdit undo = new ZOrderEdit(item, oldIndex, index);
        undo.setPresentationName(
            Util.msg("presentation.name.navbar.position.change"));
        getUndoManager().addEdit(undo);
        paintInsertionPoint = null;
    }

    /**
     * Paints the dashed marker over the children. In a column it is a horizontal line across the
     * target's width, half a gap above it; in a row it is a vertical line offset by half a gap.
     * For example, with gap 10 the column line sits 5 pixels above the target's top.
     */
    public void paint(Graphics gc) {
        Graphics2D g = (Graphics2D) gc;
        super.paint(g);
        Stroke oldStroke = g.getStroke();
        g.setXORMode(Color.WHITE);
        g.setColor(Color.RED);
        g.setStroke(stroke);
        int gap = getGap() / 2;
        if (paintInsertionPoint != null) {
            if (getColumnLayout() == COLUMN_LAYOUT) {
                g.drawLine(
                    paintInsertionPoint.x - DEFAULT_X_MARGIN,
                    paintInsertionPoint.y - gap,
                    paintInsertionPoint.x
                        + (int) insertionPoints.get(paintInsertionPoint).width
                        + DEFAULT_X_MARGIN,
                    paintInsertionPoint.y - gap);
            } else {
                g.drawLine(
                    paintInsertionPoint.x + gap,
                    paintInsertionPoint.y - DEFAULT_Y_MARGIN,
                    paintInsertionPoint.x + gap,
                    paintInsertionPoint.y
                        + (int) insertionPoints.get(paintInsertionPoint).height
                        + DEFAULT_Y_MARGIN);
            }
        }
        g.setStroke(oldStroke);
    }

    /**
     * With an attached asset, returns its saved size when headless, or when there are no children
     * and a size was saved. Otherwise it adds up the button sizes along the axis, with gaps only
     * between buttons, and takes the largest across it. For example, heights 20, 30 and 25 with
     * gap 4 in a column give 20+4+30+4+25 = 83.
     */
    public Dimension getMinimumSize() {
        Insets insets = getInsets();
        int ncomponents = getComponentCount();
        if (Util.isHeadless() && navbar != null) {
            return navbar.getSavedSize();
        }
        if (ncomponents == 0) {
            if (navbar != null && navbar.getSavedSize() != null)
                return navbar.getSavedSize();
        }
        int nrows = layout.getRows();
        int ncols = layout.getColumns();
        if (nrows > 0) {
            ncols = (ncomponents + nrows - 1) / nrows;
        } else {
            nrows = (ncomponents + ncols - 1) / ncols;
        }
        int w = 0;
        int h = 0;
        int gap = getGap();
        int layout = getColumnLayout();
        for (int i = 0; i < ncomponents; i++) {
            Component comp = getComponent(i);
            if (comp instanceof NavbarButton) {
                Dimension dim = comp.getMinimumSize();
                if (layout == COLUMN_LAYOUT) {
                    w = Math.max(w, dim.width);
                    if (i == ncomponents - 1) {
                        h += dim.height;
                    } else {
                        h += dim.height + gap;
                    }
                } else {
                    h = Math.max(h, dim.height);
                    if (i == ncomponents - 1) {
                        w += dim.width;
                    } else {
                        w += dim.width + gap;
                    }
                }
            }
        }
        // Both margins are 0 for a navbar, so the size fits the buttons exactly.
        w += getXMargin() * 2;
        h += getYMargin() * 2;
        return new Dimension(w, h);
    }

    /**
     * The preferred size equals the minimum, so the page always hugs its buttons.
     */
    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    /**
     * Opacity is mirrored onto every navbar button, so buttons never paint a background the page
     * hides.
     */
    public void setOpaque(boolean opaque) {
        super.setOpaque(opaque);
        int ncomponents = getComponentCount();
        for (int i = 0; i < ncomponents; i++) {
            Component comp = (Component) getComponent(i);
            if (comp instanceof NavbarButton)
            {
            	((NavbarButton)comp).setOpaque(opaque);
            }
        }
    }

    public int getUseAsLink() {
        return useAsLink;
    }

    public void setUseAsLink(int link) {
        useAsLink = link;
    }
    /**
     * Reads the global preference for how dropped images are used: 1 for link, 0 for button, and
     * -1 means undecided.
     */
    public int getUseAsDefault() {
        return Preferences.getInt(Preferences.KEY_NAVBAR_IMAGE);
    }
    /**
     * Only 1 saves this page's current choice as the global default; any other value leaves the
     * preference untouched.
     */
    public void setUseAsDefault(int setDefault) {
        if (setDefault == 1) {
            Preferences.setInt(
                Preferences.KEY_NAVBAR_IMAGE,
                getUseAsLink());
        }
    }

    /**
     * Reorders Swing children so the selected elements form one block, while keeping the logical
     * navbar order unchanged.
     */
    private void updateSelectedButtons() {
        assert Util.threadSafe(this) : "must be run in the event thread";

        if (ignoreUpdatePositionEvent)
            return;

        ignoreUpdatePositionEvent = true;
        ignoreUpdateReorderButtons = true;

        try {
            // The logical order is saved first, because the remove/add calls below rewrite
            // `listOfElements` through `addImpl` and `remove`.
            List<Component> originalOrder = new ArrayList<Component>(listOfElements);
            Component[] components = getComponents();
            int selectedMoveCount = 0;
            boolean sawDeselected = false;
            // Counts selected elements that follow some deselected one; zero means the selected
            // elements already lead the child list.
            for (int i = 0; i < components.length; i++) {
                if (components[i] instanceof Element) {
                    if (((Element) components[i]).isSelected()) {
                        if (sawDeselected) {
                            selectedMoveCount++;
                        }
                    } else {
                        sawDeselected = true;
                    }
                }
            }
            int deselectedMoveCount = 0;
            boolean sawSelected = false;
            // Counts deselected elements that precede some selected one, scanning from the end;
            // this is zero exactly when the forward count is zero.
            for (int i = components.length - 1; i >= 0; i--) {
                if (components[i] instanceof Element) {
                    if (!((Element) components[i]).isSelected()) {
                        if (sawSelected) {
                            deselectedMoveCount++;
                        }
                    } else {
                        sawSelected = true;
                    }
                }
            }
            assert (selectedMoveCount == 0) == (deselectedMoveCount == 0);

            if (selectedMoveCount == 0)
                return;

            // Moves whichever group needs fewer moves: selected elements to the front, or
            // deselected elements to the end. For example, with [D1,S1,D2,S2] both counts are 2,
            // so the deselected elements move to the end.
            if (selectedMoveCount < deselectedMoveCount) {
                for (int i = 0; i < components.length; i++) {
                    if (components[i] instanceof Element
                        && ((Element) components[i]).isSelected()) {
                        remove(components[i]);
                        add(components[i], 0);
                    }
                }
            } else {
                for (int i = 0; i < components.length; i++) {
                    if (components[i] instanceof Element
                        && !((Element) components[i]).isSelected()) {
                        remove(components[i]);
                        add(components[i], components.length - 1);
                    }
                }
            }
            // Restores the saved logical order, so only the Swing child order, and with it the
            // painting order, has changed.
            listOfElements = originalOrder;
        } finally {
            ignoreUpdatePositionEvent = false;
            ignoreUpdateReorderButtons = false;
            updateReorderButtons();
        }
    }

    /**
     * Places the two arrow buttons on the scroll pane's main panel, beside the navbar and centred
     * on the visible part of the viewport, and enables each one only when a single selected
     * element can move that way. It does nothing during bulk changes, before the page is
     * displayable, or when no `PageScrollPane` encloses it.
     */
    private void updateReorderButtons() {
    	if (ignoreUpdateReorderButtons)
            return;
    	if (!isDisplayable())
    		return;
        Element[] elements = getSelectedElements();
        PageScrollPane scroll =
            (PageScrollPane) SwingUtilities.getAncestorOfClass(
                PageScrollPane.class,
                this);
        if (scroll == null) return;
        JComponent mainPanel = scroll.getMainPanel();
        // A read-only page shows no arrows.
        if (!isEditable()) {
            mainPanel.remove(shiftPlus);
            mainPanel.remove(shiftMinus);
            return;
        }
        Point startPoint = null;

        if (listOfElements.size() != 0) {
            Rectangle bounds =
                ((Element)listOfElements.get(0)).getElementBounds();
            startPoint = new Point(bounds.x, bounds.y);

            // Added at index 0 so the arrows paint above the panel's other children.
            if (shiftMinus.getParent() != mainPanel)
                mainPanel.add(shiftMinus, 0);

            if (shiftPlus.getParent() != mainPanel)
                mainPanel.add(shiftPlus, 0);
            
            Dimension preferredSize = getPreferredSize();
            Point location = new Point();
            Dimension viewPortSize = scroll.getScrollPane().getViewport().getExtentSize();
            Icon minusIcon;
            Icon plusIcon;
            // In a column the arrows sit 5 pixels right of the navbar, at the viewport's vertical
            // centre; in a row they sit 5 pixels below it, at the horizontal centre. For example,
            // a viewport 400 high scrolled to 100 centres them at y 300.
            if (getColumnLayout() == COLUMN_LAYOUT) {
                location.x = startPoint.x + preferredSize.width + 5;
                location.y =
                    scroll.getScrollPane().getVerticalScrollBar().getValue()
                        + viewPortSize.height / 2;
                minusIcon = upIcon;
                plusIcon = downIcon;
            } else {
                location.x =
                    scroll.getScrollPane().getHorizontalScrollBar().getValue()
                        + viewPortSize.width / 2;
                location.y = startPoint.y + preferredSize.height + 5;
                minusIcon = backIcon;
                plusIcon = nextIcon;
            }

            shiftMinus.setIcon(minusIcon);
            shiftMinus.setDisabledIcon(null);
            Dimension minusSize = shiftMinus.getPreferredSize();
            Point locationMinus = (Point) location.clone();
            if (getColumnLayout() == COLUMN_LAYOUT) {
                // The minus arrow ends 3 pixels before the centre and the plus arrow starts 3
                // pixels after it. For example, a 20-pixel-high minus button at centre 300 gets y
                // 277, and the plus button gets y 303.
                locationMinus.y = location.y - minusSize.height - 3;
            } else {
                locationMinus.x = location.x - minusSize.width - 3;
            }
            
            // Positions are computed in page coordinates and must be converted, because the arrows
            // are children of the main panel.
            Point p = SwingUtilities.convertPoint(this, locationMinus.x, locationMinus.y, mainPanel);
            shiftMinus.setBounds(p.x, p.y, minusSize.width, minusSize.height);
            
            shiftPlus.setIcon(plusIcon);
            shiftPlus.setDisabledIcon(null);
            Point locationPlus = (Point) location.clone();
            if (getColumnLayout() == COLUMN_LAYOUT) {
                locationPlus.y = location.y + 3;
            } else {
                locationPlus.x = location.x + 3;
            }

            Dimension plusSize = shiftPlus.getPreferredSize();
            p = SwingUtilities.convertPoint(this, locationPlus.x, locationPlus.y, mainPanel);
            shiftPlus.setBounds(p.x, p.y, plusSize.width, plusSize.height);
            
            // Minus is enabled unless the selected element is first, and plus unless it is last;
            // no selection or several selected disables both.
            if (elements != null && elements.length == 1) {
                Element selectedElement = (Element)elements[0];
                if (getIndexOf(selectedElement) > 0)
					shiftMinus.setEnabled(true);
  				else
					shiftMinus.setEnabled(false);
				if (getIndexOf(selectedElement) < (listOfElements.size() - 1))
                    shiftPlus.setEnabled(true);
				else
        			shiftPlus.setEnabled(false);
            }
			else {
    	    	shiftPlus.setEnabled(false);
    	    	shiftMinus.setEnabled(false);
			}
        } else {
            // An empty navbar shows no arrows.
            mainPanel.remove(shiftPlus);
            mainPanel.remove(shiftMinus);
        }
    }

    /**
     * When the global preference is -1 (undecided), the user must first confirm the image dialog,
     * and cancelling returns null. With preference 1, or with -1 and this page set to link, the
     * image becomes the link target and name; otherwise it becomes the inactive image.
     */
    private NavbarButton createNavbarButton(ImageAsset asset) {
        NavbarButton navbarItem = createNavbarButton();
        if (Preferences.getInt(Preferences.KEY_NAVBAR_IMAGE) == -1) {
            boolean oked = ImageCreatingDialog.show(this);
            if (!oked)
                return null;
        }
        if ((getUseAsDefault() == -1
            && getUseAsLink() == IMAGE_AS_LINK)
            || getUseAsDefault() == 1) {
            navbarItem.setLinkAsset(asset);
            navbarItem.setPageName(asset);
        } else
            navbarItem.setInactiveImageAsset(asset);
        return navbarItem;
    }

    /**
     * A page becomes a button that links to it and shows its name.
     */
    private NavbarButton createNavbarButton(PageAsset asset) {
        NavbarButton newText = createNavbarButton();
        newText.setPageName(asset);
        newText.setLinkAsset(asset);
        return newText;
    }

    /**
     * Only page and image assets produce a button; other asset types return null.
     */
    public NavbarButton createNavbarButton(Asset asset) {
        NavbarButton navbarItem = null;
        if (asset instanceof PageAsset)
            navbarItem = createNavbarButton((PageAsset) asset);
        else if (asset instanceof ImageAsset)
            navbarItem = createNavbarButton((ImageAsset) asset);
        if(navbarItem !=null)
        {
            navbarItem.setBold(isBold());
            navbarItem.setItalic(isItalic());
            navbarItem.setUnderline(isUnderline());
        }
        return navbarItem;
    }

    /**
     * Returns null when no button could be created, for example when the image dialog was
     * cancelled; a negative index appends.
     */
    protected NavbarButton insertAsset(Asset asset, int insertIndex) {
        NavbarButton navbarItem = createNavbarButton(asset);
        if (navbarItem == null)
            return null;
        navbarItem.registerDraggable();
        if (insertIndex < 0) {
            insertElement(navbarItem, 0, 0, false);
        } else {
            insertElement(navbarItem, 0, 0, false, insertIndex);
        }
        return navbarItem;
    }

    protected void insertAsset(Asset asset) {
        insertAsset(asset, -1);
    }

    /**
     * Returns true when insertion should go ahead. With the warning preference off, or with no
     * button linking to the same asset object, it returns at once. Otherwise it shows a modal
     * warning: OK or closing the window returns true, and only Cancel returns false.
     */
    public boolean checkForDuplicate(Asset newItem) {
        if (!Preferences.getBoolean(
            Preferences.KEY_SHOW_DUPLICATE_WARNING)) {
            return true;
        }
        boolean showWarningDialog = false;
        NavbarButton item = null;
        Element[] allElements = getElements();
        for (int i = 0; i < allElements.length; i++) {
            if (allElements[i] instanceof NavbarButton) {
                item = (NavbarButton) allElements[i];
                if (item
                    .getLinkAsset()
                    == newItem) {
                    showWarningDialog = true;
                    break;
                }
            }
        }
        if (showWarningDialog) {
            final ModalDialog dialog =
                new ModalDialog(
                    NavbarFrame.getInstance(),
                    Util.msg("warning"));
            dialog.getContentPane().setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            c.insets = new Insets(6, 3, 6, 3);
            c.gridy = GridBagConstraints.RELATIVE;
            dialog.getContentPane().add(
                new JLabel(
                    Util.msg(
                        "navbar.duplicate.file.warning",
                        new String[] {
                            getPageFileName(),
                            item.getLinkAsset().getName()}),
                    UIManager.getIcon("OptionPane.warningIcon"),
                    JLabel.LEFT),
                c);

            final JCheckBox doNotShowAgain = new JCheckBox();
            LabelInfo.configureButton(
                doNotShowAgain,
                Util.msg("do.not.show.dialog.again"));
            // The checkbox writes the preference as soon as it changes, even if the user then
            // cancels.
            doNotShowAgain.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    Preferences.setBoolean(
                        Preferences.KEY_SHOW_DUPLICATE_WARNING,
                        !doNotShowAgain.isSelected());
                }
            });
            // A one-slot array lets the Cancel listener record its choice; it stays null unless
            // Cancel was pressed.
            final Object temp[] = new Object[1];
            dialog.getContentPane().add(doNotShowAgain, c);
            c.fill = GridBagConstraints.NONE;
            OKCancelButtonPanel buttonPanel =
                new OKCancelButtonPanel(dialog, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                }
            });
            buttonPanel.getCancelButton().addActionListener(
                new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    temp[0] = new Object();
                    dialog.dispose();
                }
            });
            c.anchor = Util.getButtonAlignment();
            dialog.getContentPane().add(buttonPanel, c);
            dialog.pack();
            dialog.setVisible(true);
            if (temp[0] == null)
                return true;
            else
                return false;
        } else
            return true;
    }
    /**
     * Reloads the shared arrow icons for the new look-and-feel and reapplies the pair that matches
     * the current orientation.
     */
    public void updateUI() {
		super.updateUI();
        backIcon = Util.getIcon("Back.gif");
        nextIcon = Util.getIcon("Next.gif");
        upIcon = Util.getIcon("Up.gif");
        downIcon = Util.getIcon("Down.gif");
                    
        if (getColumnLayout() == COLUMN_LAYOUT) {
            shiftMinus.setIcon(upIcon);
            shiftPlus.setIcon(downIcon);
        }
        else {
		    shiftMinus.setIcon(backIcon);
    		shiftPlus.setIcon(nextIcon);
        }
	}
    /**
     * `index` counts only navbar buttons in logical order; an index past the last button returns
     * null.
     */
    public NavbarButton getNavbarButtonAt(int index) {
        int count = 0;
        for (int i = 0; i < listOfElements.size(); i++)
        {
    	    if(listOfElements.get(i) instanceof NavbarButton) {
                if (count == index)
                    return (NavbarButton)listOfElements.get(i);
                count++;
            }
        }
        return null;
    }   
    /**
     * The flag is stored and passed to every current button; buttons created later take it from
     * `createNavbarButton`.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        for (int i = 0; i < getComponentCount(); i++)
            if (getComponent(i) instanceof NavbarButton)
                ((NavbarButton) getComponent(i)).setEditable(editable);
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * A null directory clears the theme reference only, and the current defaults stay. Otherwise
     * the default images are reset, and then set from files whose lowercase names start with the
     * localized base name followed by a dot; a later match in the listing replaces an earlier one.
     * Font, color, size, spacing, margins and style come from optional messages keyed
     * "navbar.<themeName>.<property>".
     */
    public void setTheme(DirectoryAsset themeDir) {
    
    if (themeDir == null) {
 	   theme = null;
 	   return;
 	}
 	
    // Clearing first also clears buttons that still hold the old theme's images, so a theme
    // without some image leaves no stale image behind.
    setDefaultActiveImage(null);
    setDefaultInactiveImage(null);
    setDefaultMouseOverImage(null);
    RelativePathAsset[] images = themeDir.list();
    for (int i = 0; i < images.length; i++) {
        if (images[i] instanceof ImageAsset
            && images[i]
                .getName()
                .toLowerCase()
                .startsWith(
                    Util
                        .msg("navbar.theme.active.image.name")
                        .toLowerCase() +
                    ".")) {
            setDefaultActiveImage((ImageAsset) images[i]);
        }
        if (images[i] instanceof ImageAsset
            && images[i]
                .getName()
                .toLowerCase()
                .startsWith(
                    Util
                        .msg("navbar.theme.inactive.image.name")
                        .toLowerCase() +
                    ".")) {
            setDefaultInactiveImage((ImageAsset) images[i]);
        }
        if (images[i] instanceof ImageAsset
            && images[i]
                .getName()
                .toLowerCase()
                .startsWith(
                    Util
                        .msg("navbar.theme.mouseover.image.name")
                        .toLowerCase() +
                    ".")) {
            setDefaultMouseOverImage((ImageAsset) images[i]);
        }
    }
    
    String themeName = themeDir.getName();
    theme = themeDir;
    
        //FONT
    String themeFont = Util.optMsg("navbar." + themeName + ".font");

    Color color = null;
    try {
    	// The color message is read as a hexadecimal RGB integer, so "FF0000" becomes 0xFF0000; a
    	// missing or malformed value leaves the text color unchanged.
    	String defaultColor = Util.optMsg("navbar." + themeName + ".color");
        if (defaultColor != null)
	        color =
    	    new Color(
        	Integer.parseInt(Util.optMsg("navbar." + themeName + ".color"), 16));
    } catch (NumberFormatException ex) {
    }

    // Size 14 applies when the message is missing or not a number.
    int size = 14;
    try {
		String defaultSize = Util.optMsg("navbar." + themeName + ".size"); 
		if (defaultSize != null)
	    	size = Integer.parseInt(defaultSize);
	 } catch (
	    NumberFormatException ex) { //do nothing
	}
    
    Font font = null;
    
    // A missing or empty font name falls back to Arial plain 14, ignoring any themed size.
    if (themeFont != null && !themeFont.equals(""))
    {
      font = new Font(themeFont, Font.PLAIN, size);
    }
    else
    {
      font = new Font("Arial", Font.PLAIN, 14);
    }
    
    if (font != null) {
        setDefaultFontFamily(font.getFamily());
        setDefaultFontSize(font.getSize());
    }

    if (color != null) {
        setTextColor(color);
    }
    
    // A missing spacing message passes null to `parseInt`, which throws `NumberFormatException`,
    // so missing and malformed values both reset the gap to 0.
    String gapStr = Util.optMsg("navbar." + themeName + ".spacing");  
	try {
		setGap(Integer.parseInt(gapStr));
	}
    catch(NumberFormatException ex)
    {
      setGap(0);
    }
	  
	// The same rule applies to both text margins: missing or malformed values reset them to 0, and
	// buttons still using the old defaults follow.
	String xmargin = Util.optMsg("navbar." + themeName + ".xTextMargin");
	try
	{
		setXTextMargin(Integer.parseInt(xmargin));
	}
	catch(NumberFormatException ex)
	{
		setXTextMargin(0);
	}
	  
	String ymargin = Util.optMsg("navbar." + themeName + ".yTextMargin");
	try
	{
	  setYTextMargin(Integer.parseInt(ymargin));
	}
	catch(NumberFormatException ex)
	{
	  setYTextMargin(0);
	}
    boolean bold = false;
    boolean italic = false;
    boolean underline = false;

    String boldStr = Util.optMsg("navbar." + themeName + ".bold");
    // `Boolean` reads only "true", ignoring case, as true; a missing message gives false.
    bold = new Boolean(boldStr).booleanValue();
    setBold(bold);

    String italicStr = Util.optMsg("navbar." + themeName + ".italic");
    italic = new Boolean(italicStr).booleanValue();
    setItalic(italic);
	  
    String underlineStr = Util.optMsg("navbar." + themeName + ".underline");
    underline = new Boolean(underlineStr).booleanValue();
    setUnderline(underline);
    }
   
    public DirectoryAsset getTheme() {
        return theme;
    }
    
    public boolean isBold() {
        return bold;
    }
    
    /**
     * Buttons whose bold flag equals the old default follow the change; buttons set the other way
     * keep their own value.
     */
    public void setBold(boolean bold) {
        boolean old = isBold();
        this.bold = bold;
        Element[] allElements = getElements();
        for (int i = 0; i < allElements.length; i++) {
            if (allElements[i] instanceof NavbarButton) {
                NavbarButton item = (NavbarButton) allElements[i];
                if (item.isBold() == old)
                    item.setBold(bold);
            }
        }
        revalidate();
    }
    
    public boolean isItalic() {
        return italic;
    }
    
    /**
     * Same rule as `setBold`, for italic.
     */
    public void setItalic(boolean italic) {
        boolean old = isItalic();
        this.italic = italic;
        Element[] allElements = getElements();
        for (int i = 0; i < allElements.length; i++) {
            if (allElements[i] instanceof NavbarButton) {
                NavbarButton item = (NavbarButton) allElements[i];
                if (item.isItalic() == old)
                    item.setItalic(italic);
            }
        }
        revalidate();
    }
    
    public boolean isUnderline() {
        return underline;
    }
    
    /**
     * Same rule as `setBold`, for underline.
     */
    public void setUnderline(boolean underline) {
        boolean old = isUnderline();
        this.underline = underline;
        Element[] allElements = getElements();
        for (int i = 0; i < allElements.length; i++) {
            if (allElements[i] instanceof NavbarButton) {
                NavbarButton item = (NavbarButton) allElements[i];
                if (item.isUnderline() == old)
                    item.setUnderline(underline);
            }
        }
        revalidate();
    }

    /**
     * The arrows are centred on the visible viewport, so any scrolling repositions them.
     */
    AdjustmentListener adjustment = new AdjustmentListener() {
        public void adjustmentValueChanged(AdjustmentEvent e) {
            updateReorderButtons();
        }
    };
    
    /**
     * Listens to both scroll bars of the enclosing `PageScrollPane`; without one the arrows are
     * never placed, so no listener is added.
     */
    public void addNotify() {
		super.addNotify();
        PageScrollPane scroll =
            (PageScrollPane) SwingUtilities.getAncestorOfClass(
                PageScrollPane.class,
                this);
		if (scroll == null) return;
        scroll.getScrollPane().getHorizontalScrollBar().addAdjustmentListener(
            adjustment);
        scroll.getScrollPane().getVerticalScrollBar().addAdjustmentListener(
            adjustment);
	}
    
    /**
     * Detaches the scroll-bar listener from the nearest enclosing `JScrollPane` after the peer is
     * removed.
     */
    public void removeNotify() {
        super.removeNotify();
        JScrollPane scroll =
            (JScrollPane) SwingUtilities.getAncestorOfClass(
                JScrollPane.class,
                this);
        if (scroll == null)
            return;
        scroll.getHorizontalScrollBar().removeAdjustmentListener(adjustment);
        scroll.getVerticalScrollBar().removeAdjustmentListener(adjustment);
    }
    
    /**
     * Ignores `GridLayout`'s equal-cell sizing and places children in logical order. In a column,
     * all buttons share the widest width and keep their own heights; in a row, they share the
     * tallest height and keep their own widths. The block of buttons is centred in the page, and
     * each button's corner and size are recorded as an insertion point.
     */
    GridLayout  layout = new GridLayout(0,1) {
        public void layoutContainer(Container parent) {
            synchronized (parent.getTreeLock()) {
                // Cleared before the empty check, so an empty page leaves no stale drop targets.
                insertionPoints.clear();
                Insets insets = parent.getInsets();
                int ncomponents = listOfElements.size();
                int nrows = getRows();
                int ncols = getColumns();
                boolean ltr =
                    parent.getComponentOrientation().isLeftToRight();
                // Neither `getMinimumSize` nor `getSize` is declared by `GridLayout`, so both
                // unqualified calls resolve to the enclosing page.
                Dimension miniSize = getMinimumSize();
                Dimension pageSize =
                    Util.max(
                        getSize(),
                        new Dimension(miniSize.width, miniSize.height));
                if (ncomponents == 0) {
                    return;
                }
                // With rows fixed, columns come from the count, and the other way round. For
                // example, 5 buttons in one row give 5 columns; in one column they give 5 rows.
                if (nrows > 0) {
                    ncols = (ncomponents + nrows - 1) / nrows;
                } else {
                    nrows = (ncomponents + ncols - 1) / ncols;
                }
                int w = 0;
                int h = 0;
                int layout = getColumnLayout();
                for (int i = 0; i < ncomponents; i++) {
                    if (listOfElements.get(i)
                        instanceof NavbarButton) {
                        Element element =
                            (Element) listOfElements
                                .get(
                                    i);
                        Dimension dim =
                            element.getPreferredSize();
                        // The shared width or height is measured without the element's insets,
                        // matching the inner size passed to `setElementBounds`.
                        insets = element.getInsets();
                        dim.width -= insets.left + insets.right;
                        dim.height -= insets.top + insets.bottom;
                        if (layout == COLUMN_LAYOUT) {
                            w = Math.max(w, dim.width);
                        } else {
                            h = Math.max(h, dim.height);
                        }
                    }
                }
                int hgap = getGap();
                int vgap = getGap();
                // Only left-to-right orientation places children; otherwise nothing is positioned
                // and no insertion points are recorded.
                if (ltr) {
                    boolean increasex = true;
                    NavbarButton item = null;
                    // Starting offsets centre the block. For example, a page 200 wide whose
                    // minimum is 120 starts at x 40.
                    for (int c = 0, x = (pageSize.width - miniSize.width) / 2;
                        c < ncols;
                        c++) {
                        for (int r = 0,
                            y = (pageSize.height - miniSize.height) / 2;
                            r < nrows;
                            r++) {
                            // In a column, `ncols` is 1, so `i` equals the row; in a row, `nrows`
                            // is 1, so `i` equals the column.
                            int i = r * ncols + c;
                            if (i < ncomponents) {
                                if (listOfElements.get(i)
                                    instanceof NavbarButton) {
                                    item =
                                        (NavbarButton) listOfElements
                                            .get(
                                                i);
                                    Dimension dim =
                                        item.getPreferredSize();
                                    Insets compInsets = item.getInsets();
                                    dim =
                                        new Dimension(
                                            dim.width
                                                - compInsets.left
                                                - compInsets.right,
                                            dim.height
                                                - compInsets.top
                                                - compInsets.bottom);
                                    if (layout == COLUMN_LAYOUT) {
                                        h = dim.height;
                                    } else {
                                        w = dim.width;
                                    }
                                    item.setElementBounds(x, y, w, h);
                                    insertionPoints.put(
                                        new Point(x, y),
                                        new Dimension(w, h));
                                    if (c != ncols - 2) {
                                        y += h + vgap;
                                    } else {
                                    y += h;
                                    }
                                } else
                                    increasex = false;
                                }
                            }
                        if (increasex)
                            x += w + hgap;
                    }
                    // Adds one more drop target past the last placed button, below it in a column
                    // or to its right otherwise, so a drag can aim at the end.
                    if (item != null) {
                        Rectangle bounds = item.getBounds();
                        if (ncols == 1)
                            insertionPoints.put(
                                new Point(
                                    bounds.x,
                                    bounds.y + bounds.height + vgap),
                                new Dimension(
                                    bounds.width,
                                    bounds.height));
                        else
                            insertionPoints.put(
                                new Point(
                                    bounds.x + bounds.width + hgap,
                                    bounds.y),
                                new Dimension(
                                    bounds.width,
                                    bounds.height));
                    }
                }
			}    
        }
        // Without children, the asset's saved size wins when present. Headless runs always use the
        // saved size; otherwise the page's computed minimum is used.
        public Dimension minimumLayoutSize(Container parent) {
            if (listOfElements.size() == 0) {
                Dimension dim = navbar.getSavedSize();
                if (dim != null)
                    return dim;
            }
            if (Util.isHeadless()) {
                return navbar.getSavedSize();
            }
            return getMinimumSize();
        }
		public Dimension preferredLayoutSize(Container parent) {
    		return super.preferredLayoutSize(parent);
		}
	};
    private ComponentListener componentListener = new ComponentAdapter() {
        public void componentMoved(ComponentEvent e) {
            updateReorderButtons();
        }
        public void componentResized(ComponentEvent e) {
            updateReorderButtons();
        }
    };

    /**
     * Batches selection events: while a run is pending, further events are dropped, so one
     * deferred pass handles all changes from a single action. The arrows are updated even when
     * regrouping is suppressed.
     */
    private PropertyChangeListener propertyChangeListener =
        new PropertyChangeListener() {
        private boolean pendingUpdate;
        public void propertyChange(final PropertyChangeEvent e) {
            if (("selected".equals(e.getPropertyName())
                || "selectedElements".equals(e.getPropertyName()))
                && !pendingUpdate) {
                pendingUpdate = true;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        pendingUpdate = false;
                        if (!ignoreSelectionEvent) {
                            updateSelectedButtons();

                            revalidate();
                        }
                            updateReorderButtons();                            
                    }
                });
            }
        }
    };
    /**
     * With an index inside the list, moves the component there: for example, [A,B,C] with C at 0
     * gives [C,A,B]. With -1 or an index at or past the end it appends without removing first,
     * which is the path `addImpl` takes for a new component. It validates right away, so the
     * bounds are current for callers that read them next.
     */
    public void setElementPosition(Component c, int position)
    {
        if(position != -1 && position < listOfElements.size())
        {
    	    listOfElements.remove(c);
        	listOfElements.add(position, c);
		}   
        else
	        listOfElements.add(c);
        invalidate();
        validate();
    }   
    /**
     * Position in the logical order, or -1 when absent.
     */
    public int getIndexOf(Component c) {
        return listOfElements.indexOf(c);
    }
    /**
     * Returns elements in logical order, not in Swing child order.
     */
    public Element[] getElements() {
        List<Element> result = new ArrayList<Element>();
        if (listOfElements != null)
            for (int i = 0; i < listOfElements.size(); i++)
                if (listOfElements.get(i)
                    instanceof Element)
                    result.add ((Element)listOfElements.get(i));
        return result.toArray(new Element[result.size()]);
    }
    /**
     * Returns the first button, in logical order, that reports the mouse over it, or null.
     */
    public NavbarButton getHighLightedButton() {
    	if (listOfElements != null)
	        for (int i = 0; i < listOfElements.size(); i++)
    	        if (listOfElements.get(i) instanceof NavbarButton) {
					NavbarButton button = (NavbarButton)(listOfElements.get(i));
					if (button.isMouseOver())
    	                return button;
    			}
    	return null;        
    }    	        

    public Element[] getSelectedElements() {
        List<Element> result = new ArrayList<Element>();
        if (listOfElements != null)
            for (int i = 0; i < listOfElements.size(); i++) {
                Component c = (Component)listOfElements.get(i);
                if (c instanceof Element) {
                    Element element = (Element) c;
                    if (element.isSelected())
                        result.add (element);
                }
            }
        return result.toArray(new Element[result.size()]);
    }

    /**
     * First of three phases for asset renames and deletions. Each button's change set is merged
     * here, and then either commit or cancel must follow. Every listed component is cast to
     * `NavbarButton`.
     */
    public Set<String> prepareUpdatedAssetReferences(Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest, Asset[] updated) throws IOException {
        Set<String> changes = new HashSet<String>();

        for (int i = 0; i < listOfElements.size(); i++) {
            NavbarButton button = (NavbarButton) listOfElements.get(i);
            changes.addAll(button.prepareUpdatedAssetReferences(deleted, renamedSrc, renamedDest, updated));
        }
        return changes;
    }

    /**
     * Commits button changes from last to first.
     */
    public void commitUpdatedAssetReferences() throws IOException {
        for (int i = listOfElements.size() - 1; i > -1 ; i--) {
            NavbarButton button = (NavbarButton) listOfElements.get(i);
            button.commitUpdatedAssetReferences();
        }
    }

    public void cancelUpdatingAssetReferences() {
        for (int i = 0; i < listOfElements.size(); i++) {
            NavbarButton button = (NavbarButton) listOfElements.get(i);
            button.cancelUpdatingAssetReferences();
        }
    }

    protected void paintMargin(final Graphics2D g, final Rectangle bounds) {
        //paint no margin for navbar
    }

    /**
     * Renders a scaled image of the buttons on the event thread. Decorations are hidden and dummy
     * peers are created so `print` works while undisplayed; both are undone in the finally block.
     * The scale is the smaller of the two ratios, capped at 1, with at least 5 pixels per side.
     * For example, content 200x50 into a 100x100 box gives scale 0.5 and a 100x25 image.
     */
    public BufferedImage createThumbnail(final int width, final int height) {
        final BufferedImage[] thumbnail = new BufferedImage[1];
        Util.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    decorationsVisible = false;
                    Util.createDummyPeers(NavbarPage.this);
                    Dimension content = getPreferredSize();
                    // Both margins return 0 in this class, so this branch runs only if an override
                    // supplies non-zero margins.
                    if (getYMargin() !=0 || getXMargin() != 0) {
                        content.width -=getXMargin() *2;
                        content.height -= getYMargin() * 2;
                    }
                    float scale = Math.min((float)width / content.width, (float)height / content.height);
                    if (scale > 1.0f)
                        scale = 1.0f;
                    final int finalWidth = Math.max((int)(content.width * scale), 5);
                    final int finalHeight = Math.max((int)(content.height * scale), 5);
                    BufferedImage result = new BufferedImage(finalWidth,
                                                             finalHeight,
                                                             BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = result.createGraphics();
                    
                    Point point = getMinimumPosition();
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, finalWidth, finalHeight);
                    g.setTransform(AffineTransform.getScaleInstance(scale, scale));
                    // Shifts by the first button's position, so the content starts at the image
                    // origin rather than at the centring offset.
                    g.translate(-point.x, -point.y);
                    g.setRenderingHint(RenderingHints.KEY_RENDERING,
                                       RenderingHints.VALUE_RENDER_QUALITY);
                    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                       RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                       RenderingHints.VALUE_ANTIALIAS_ON);
                    Graphics2D clone = (Graphics2D)g.create();
                    print(clone);
                    clone.dispose();
                    // The transform is reset, so the border is drawn unscaled along the image
                    // edge.
                    g.setTransform(new AffineTransform());
                    g.setColor(UIManager.getColor("controlDkShadow"));
                    g.drawRect(0, 0, finalWidth - 1, finalHeight - 1);
                    g.dispose();
                    thumbnail[0] = result;
                } finally {
                    decorationsVisible = true;
                    Util.removeDummyPeers(NavbarPage.this);
                }
            }
        });
        return thumbnail[0];
    }
    
    /**
     * The first button's corner in logical order, or the origin for an empty navbar.
     */
    private Point getMinimumPosition() {
        if (listOfElements.size() != 0) {
            Rectangle bounds =
                ((Element)listOfElements.get(0)).getElementBounds();
            return new Point(bounds.x, bounds.y);
        } else {
            return new Point(0, 0);
        }
    }

    /**
     * An embedded navbar refreshes the page that contains it rather than its own thumbnail.
     */
    public void refreshThumbnail() {
        Page page = getContainingPage();
        if (page != null)
            page.refreshThumbnail();
        else
			super.refreshThumbnail();
    }

    /**
     * Returns the page of the nearest enclosing `NavbarElement`, or null when the navbar stands
     * alone.
     */
    public Page getContainingPage() {
        Page page = null;
        NavbarElement element =
            (NavbarElement) SwingUtilities.getAncestorOfClass(
                NavbarElement.class,
                this);
		if (element != null) {
    	    page = element.getPage();
        }
        return page;
    }
    
    /**
     * Rejects unknown values. With an attached asset the type is stored on the asset and the local
     * field is left unchanged.
     */
    public void setEditorType(int editor) {
    	if ((editor != NAVBAR_BUILDER_EDITOR) && (editor != NAVBAR_DIALOG_EDITOR))
    		throw new IllegalArgumentException("Illegal Navbar editor type: " + editor);
    	if (navbar != null) {
    		navbar.setEditorType(editor);                                      
            return;
        }
		editorType = editor;
	}
	
	public int getEditorType() {
		if (navbar != null)
			return navbar.getEditorType();
		return editorType;
	}

	/**
	 * A navbar draws no grid.
	 */
	protected void paintGrid(final Graphics2D g, final Rectangle bounds) {
	}
    public int getXMargin() {
        return 0; //no margin to navbar
    }
    public int getYMargin() {
        return 0; //no margin to navbar
    }
    public void setMaxWidth (int w) {
        maxWidth =w;
    }
    public int getMaxWidth() {
        return maxWidth;
    }
    public void setMaxHeight(int h) {
        maxHeight = h;
    }

    public int getMaxHeight() {
        return maxHeight;
    }    
}

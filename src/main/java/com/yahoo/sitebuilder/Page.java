package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.AbstractAction;
import com.yahoo.sitebuilder.actions.RedoAction;
import com.yahoo.sitebuilder.actions.UndoAction;
import com.yahoo.sitebuilder.dialogs.PageHtmlPropertiesDialog;
import com.yahoo.sitebuilder.dialogs.PagePropertiesDialog;
import com.yahoo.sitebuilder.elements.BackgroundElement;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.FormElement;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.elements.NavbarPlaceholderElement;
import com.yahoo.sitebuilder.elements.PersonalSiteSearchElement;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.StoreCustomElement;
import com.yahoo.sitebuilder.elements.StoreElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.media.MediaElementFactory;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.MediaAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;
import com.yahoo.sitebuilder.undo.InsertEdit;
import com.yahoo.sitebuilder.undo.PropertySetEdit;
import com.yahoo.sitebuilder.undo.TextEdit;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.PanelUI;
import javax.swing.text.DefaultEditorKit;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * An implementation of a Site Builder page: a layered content pane holding
 * elements, with a background color or image, margins, a layout grid and
 * page properties such as title and colors.
 *
 * <p>The {@link #startUndoListening()} and {@link #stopUndoListening()}
 * methods collect edits into compound edits for the page's undo manager.</p>
 */
public class Page extends JLayeredPane implements Cloneable, ElementContainer {
    public static final int DEFAULT_WIDTH                       = 760;
    public static final int DEFAULT_HEIGHT                      = 3000;
    public static final int DEFAULT_X_MARGIN                    = 0;
    public static final int DEFAULT_Y_MARGIN                    = 0;

    public static final int DRAG_SCROLL_MARGIN                  = 30;
    public static final String DEFAULT_FONT_FAMILY              = "Arial";
    public static final int DEFAULT_FONT_SIZE                   = 14;    
    public static final Color DEFAULT_TEXT_COLOR                = Color.BLACK;
    public static final Color DEFAULT_LINK_COLOR                = new Color(0, 0, 255);
    public static final Color DEFAULT_VISITED_LINK_COLOR        = new Color(128, 0, 128);

    public static final Color GRID_COLOR                        = new Color(192, 192, 255);
    public static final int OVERLAP_BLINK_DELAY                 = 750;
    public static final int OVERLAP_PAINT_DELAY                 = 100;
    public static final int THUMBNAIL_REFRESH_DELAY             = 750;
    public static final int STROKE_PHASE_DELAY                  = 200;

    public static final String MODIFIED_SINCE_LAST_AUTOSAVE_PROPERTY
                                                                = "modifiedSinceLastAutosave";
    public static final String MODIFIED_SINCE_LAST_PREVIEW_PROPERTY
                                                                = "modifiedSinceLastPreview";
    public static final String MODIFIED_SINCE_LAST_SAVE_PROPERTY
                                                                = "modifiedSinceLastSave";
    public static final String PAGE_ASSET_PROPERTY              = "pageAsset";
    public static final String TEXT_COLOR_PROPERTY              = "textColor";
    public static final String LINK_COLOR_PROPERTY              = "linkColor";
    public static final String VISITED_LINK_COLOR_PROPERTY      = "visitedLinkColor";
    public static final String DEFAULT_FONT_FAMILY_PROPERTY     = "fontFamily";
    public static final String DEFAULT_FONT_SIZE_PROPERTY       = "fontSize";

    
    /**
     * Number of assets dropped at once above which the user is asked
     * for confirmation.
     */
    public static final int ASSET_DROP_WARN_THRESHOLD           = 10;

    //
    // Data Flavors
    //

    public static final DataFlavor URL_DATA_FLAVOR;
    static {
        try {
            // A static final field must be assigned or class loading must fail, so the checked
            // exception is turned into an error.
            URL_DATA_FLAVOR = new DataFlavor("application/x-java-url;class=java.net.URL");
        } catch(ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.toString());
        }
    }

    //
    // Strokes and Paints
    //

    public static final Stroke DEFAULT_STROKE                   = new BasicStroke();
    /**
     * Dashes use XORLineBorder's lengths with phase 0; paintMargin switches back to DEFAULT_STROKE
     * afterwards.
     */
    public static final Stroke MARGIN_STROKE                    = new BasicStroke(1,
                                                                                  BasicStroke.CAP_BUTT,
                                                                                  BasicStroke.JOIN_MITER,
                                                                                  10,
                                                                                  new float[] {XORLineBorder.DASH_LENGTH,
                                                                                               XORLineBorder.DASH_SPACING},
                                                                                  (float)0);
    public static final Paint MARGIN_PAINT                      = createMarginPaint();
    public static final Paint MARGIN_STROKE_PAINT               = Color.GRAY;

    //
    // Instance Members
    //


    private PageAsset pageAsset;
    private PageAsset autosavePageAsset;
    private boolean modifiedSinceLastAutosave;
    private boolean modifiedSinceLastPreview;
    private boolean modifiedSinceLastSave;
    private boolean centered;

    private String title;
    private String keywords;
    private String author;

    private Font defaultFont                                        = new Font(DEFAULT_FONT_FAMILY, Font.PLAIN,
                                                                               DEFAULT_FONT_SIZE);
    private String fontFamily                                       = DEFAULT_FONT_FAMILY;
    private int fontSize                                            = DEFAULT_FONT_SIZE;    
    private Color textColor                                         = DEFAULT_TEXT_COLOR;
    private Color linkColor                                         = DEFAULT_LINK_COLOR;
    private Color visitedLinkColor                                  = DEFAULT_VISITED_LINK_COLOR;

    private String htmlBefore;
    private String htmlInside;
    private String htmlAfter;

    private Point selectionAnchor;
    private Rectangle selectionMarquee;

    private JPanel pageEffects;

    //
    // Background Stuff
    //

    /**
     * Whether our cached background image has been invalidated.
     */
    private boolean backgroundImageDirty;

    /**
     * Our actual cached background image for repeated painting.
     */
    private Image backgroundImage;

    /**
     * The <code>ImageAsset</code> used as the page background.
     */
    private ImageAsset backgroundAsset;

    //
    // Overlap Stuff
    //

    protected volatile boolean bordersDirty;
    private volatile boolean overlapRegionsDirty;
    private Paint overlapPaint;
    private Shape overlap;
    private volatile boolean paintOverlapRegions;

    private boolean selectedElementsUpdatePending;
    private Element selectedElements[];

    //
    // Template Stuff
    //

    private String templateKey = Util.msg("undetermined");

    //
    // Miscellaneous
    //

    protected boolean decorationsVisible                            = true;

    private PropertyChangeListener applicationFrameListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            String name = e.getPropertyName();
            if (name.equals("gridVisible") ||
                name.equals("gridSize")) {
                repaint();
            }
        }
    };

    //
    // Timers
    //

    private Timer overlapBlinkTimer = new Timer(OVERLAP_BLINK_DELAY,
                                                new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // The timer stops itself once the page is no longer displayable, so a closed page
            // stops blinking on the next tick.
            if (!isDisplayable()) {
                overlapBlinkTimer.stop();
            } else {
                paintOverlapRegions = !paintOverlapRegions;
                if (overlap != null) {
                    Rectangle bounds = overlap.getBounds();
                    // -1 and +3 for anti-aliasing
                    Page.this.repaint(bounds.x - 1,
                                      bounds.y - 1,
                                      bounds.width + 3,
                                      bounds.height + 3);
                }
            }
        }
    });

    /**
     * Made non-repeating in the constructor. Calling start while it is pending does not restart
     * it, so a burst of moves causes one update 100 ms after the first.
     */
    private Timer overlapRepaintTimer = new Timer(OVERLAP_PAINT_DELAY,
                                                  new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (overlapRegionsDirty && isShowing()) {
                updateOverlapRegions(null);
                if (overlap != null) {
                    repaint(overlap.getBounds());
                }
            }
        }
    });

    private static Timer strokePhaseTimer;

    static {
        // Shared by all pages. It is non-repeating and restarted through invokeLater after each
        // frame, so a slow frame delays the next tick instead of letting ticks pile up. In a
        // headless environment it is never started.
        strokePhaseTimer = new Timer(STROKE_PHASE_DELAY,
                                     new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (Preferences.getBoolean(Preferences.KEY_ANIMATE_BORDERS)) {
                    // XXX: do we responds to selected elements in the
                    // active ElementContainer or the active Element
                    // specifically?
                    ElementContainer container
                            = ApplicationFrame.getInstance().getActiveElementContainer();
                    if (container != null) {
                        Element e1[] = container.getSelectedElements();
                        if (e1 != null) {
                            for (int i = 0; i < e1.length; i++) {
                                e1[i].nextSelectionAnimationFrame();
                            }
                        }
                        if (container instanceof Element) {
                            ((Element)container).nextSelectionAnimationFrame();
                        }
                    }
                }
                // restart the non-repeating timer once this frame has been handled
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        strokePhaseTimer.start();// XXX: stop on deinit??
                    }
                });
            }
        });
        if (!Util.isHeadless()) {
            strokePhaseTimer.setRepeats(false);
            strokePhaseTimer.start();
        }
    }

    private static int pageCount;
    public void finalize() {
        // Counts only exact Page instances, matching the constructor, so subclasses do not change
        // the count.
        if (getClass() == Page.class) {
            synchronized(Page.class) {
                System.out.println("Pages in memory: " + (--pageCount));
            }
        }
    }

    /**
     * Creates a empty Page with default width and height.
     */
    public Page() {
        this(null, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * Creates and initializes a new, empty page with specified width and height.
     *
     * @param        width            page width in pixels
     * @param        height            page height in pixels
     */
    public Page(int width, int height) {
        this(null, width, height);
    }

    /**
     * Creates and initializes a new Page
     *
     * @param        asset            the Asset for this page
     * @param        width            page width in pixels
     * @param        height            page height in pixels
     */
    public Page(PageAsset asset, int width, int height) {
        // The overlap timer must fire once per start; see componentListener and
        // propertyChangeListener.
        overlapRepaintTimer.setRepeats(false);
        if (getClass() == Page.class) {
            synchronized(Page.class) {
                System.out.println("Pages in memory: " + (++pageCount));
            }
        }
        setPageAsset(asset);
        setLayout(null);
        setSize(width, height);
        setOpaque(true);

        // Preferred and minimum size start at the constructed size. getPreferredSize returns
        // getSize, so later setSize calls decide the scroll extent.
        setPreferredSize(getSize());
        setMinimumSize(getSize());

        // Swing
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createEmptyBorder(DEFAULT_Y_MARGIN,
                                                  DEFAULT_X_MARGIN,
                                                  DEFAULT_Y_MARGIN,
                                                  DEFAULT_X_MARGIN));
        // Without a display, there is no mouse handling and no drop target.
        if (!GraphicsEnvironment.isHeadless()) {
            // AWT
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
            enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
            setDropTarget(new DropTarget(this, createDropTargetListener()));
        }

        setFocusCycleRoot(true);
        // The default component is the page itself, so entering the focus cycle focuses the page
        // and not its first element.
        setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
            public Component getDefaultComponent(Container cont) {
                return cont;
            }
        });
    }

    /**
     * The grid listener is attached to the window found when the page becomes displayable. If
     * there is none at that moment, grid changes do not trigger a repaint.
     */
    public void addNotify() {
        super.addNotify();
        SiteBuilderWindow window = Util.getSiteBuilderWindow(this);
        if (window != null) {
            window.addPropertyChangeListener(applicationFrameListener);
        }
    }

    public void removeNotify() {
        super.removeNotify();
        SiteBuilderWindow window = Util.getSiteBuilderWindow(this);
        if (window != null) {
            window.removePropertyChangeListener(applicationFrameListener);
        }
    }

    /**
     * Return the page window containing this page.
     *
     * @return page window containing page
     */
    public SiteBuilderPageWindow getWindow() {
        return (SiteBuilderPageWindow) SwingUtilities.getAncestorOfClass(SiteBuilderPageWindow.class,
                                                                         this);
    }

    public void setBackground(Color color) {
        // Null becomes white; white with no image removes the BackgroundElement.
        super.setBackground(color != null ? color : Color.WHITE);
        if (!inAdd && !GraphicsEnvironment.isHeadless()) {
            updateBackgroundElement();
        }
    }

    /**
     * Returns element alignment state.
     *
     * @return true if page elements are centered
     */
    public boolean isCentered() {
        return centered;
    }

    /**
     * Moves each visible element whose left or top lies inside the margin out to the margin,
     * recording each move as a ChangeBoundsEdit. It then grows the page until every visible
     * element plus the right and bottom insets fits. The page never shrinks here. Example: width
     * 760, an element at x 700 that is 100 wide, and right inset 10 give width 810.
     */
    public void validateElementLocations() {
        int maxX = getWidth();
        int maxY = getHeight();
        Insets insets = getInsets();

        Element elements[] = getElements();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].isVisible()) { // XXX: invisbles in insets calculation???
                Rectangle bounds = elements[i].getElementBounds();
                if (bounds.x < insets.left || bounds.y < insets.top) {
                    elements[i].setElementLocation(Math.max(bounds.x, insets.left),
                                                   Math.max(bounds.y, insets.top));
                    // XXX: if bounds were previously negative, we get multiple
                    // ChangeBoundsEdit's here.  Perhaps we should in fact have
                    // only one which tracks the original bounds and the final
                    // bounds to be set (like Elements do)?
                    ChangeBoundsEdit boundsEdit
                    = new ChangeBoundsEdit(elements[i],
                                           bounds,
                                           elements[i].getElementBounds());
                    // XXX: dupe
                    if (getUndoManager() != null) {
                        getUndoManager().addEdit(boundsEdit);
                    }
                    bounds = elements[i].getElementBounds();
                }
                maxX = Math.max(maxX, bounds.x + bounds.width + insets.right);
                maxY = Math.max(maxY, bounds.y + bounds.height + insets.bottom);
            }
        }
        Dimension newSize = new Dimension(maxX, maxY);
        if (!getSize().equals(newSize)) {
            // XXX: dupe ReflectivePropertySetEdit?
            PropertySet sizePropertySet
            = new ReflectivePropertySet(this, new String[] {"width", "height"});
            Map<String, Object> oldSizeProperties = new HashMap<String, Object>();
            oldSizeProperties.put("width", new Integer(getWidth()));
            oldSizeProperties.put("height", new Integer(getHeight()));
            Map<String, Object> newSizeProperties = new HashMap<String, Object>();
            newSizeProperties.put("width", new Integer(newSize.width));
            newSizeProperties.put("height", new Integer(newSize.height));
            PropertySetEdit sizeEdit
            = new PropertySetEdit(sizePropertySet,
                                                                                           oldSizeProperties,
                                                                                           newSizeProperties);
            // Marked insignificant, so undo takes it together with the preceding significant edit
            // rather than as a step of its own.
            sizeEdit.setSignificant(false);
            if (getUndoManager() != null) {
                getUndoManager().addEdit(sizeEdit);
            }
            // Preferred and minimum size follow the new size so a surrounding scroll pane grows
            // with the page.
            setPreferredSize(newSize);
            setMinimumSize(newSize);
            setSize(newSize);
            revalidate();
        }
    }
    /**
     *Sets the element alignment state.
     *
     * @param centered true if page elements are centered
     */
    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    /**
     * Refresh the thumbnail
     */
    public void refreshThumbnail() {
        // The cast requires the window to be a SiteBuilderPageWindow when one is found.
        SiteBuilderPageWindow window
        = (SiteBuilderPageWindow) Util.getSiteBuilderWindow(this);
        if (window != null) {
            window.updatePreviewPane(THUMBNAIL_REFRESH_DELAY);
        }
    }

 
    private class PageEffectsPanel extends JPanel implements Scrollable {
        private static final int H_GAP                    = 5;
        private static final int V_GAP                    = 2;

        private final AdvancedLabel emptyMessage;

        public PageEffectsPanel() {
            super(new FlowLayout(FlowLayout.LEFT, H_GAP, V_GAP));
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
            emptyMessage = new AdvancedLabel(Util.msg("page.effects.none"),
                                             SwingConstants.CENTER) {
                /**
                 * {@inheritDoc}
                 */
                public void setUI(LabelUI ui) {
                    super.setUI(ui);
                    setAntialiased(true);
                    setForeground(UIManager.getColor("controlShadow"));
                    setFont(new Font(Preferences.get(Preferences.KEY_BASE_FONT_FAMILY),
                                     Font.ITALIC | Preferences.getInt(Preferences.KEY_BASE_FONT_STYLE),
                                     Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE) - 2));
                }
            };
            setDropTarget(new DropTarget(this, createDropTargetListener()));
        }

        /**
         * {@inheritDoc}
         */
        public void setUI(PanelUI ui) {
            super.setUI(ui);
            setBackground(UIManager.getColor("window"));
        }

        protected DropTargetListener createDropTargetListener() {
            return new DropTargetAdapter() {
                // XXX: use FlavorMap to render this more friendly?
                // XXX: disable autoscroll?
                public void dragEnter(DropTargetDragEvent e) {
                    // same checks as the Page's own drop target listener
                    if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
                        e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR) ||
                        e.isDataFlavorSupported(URL_DATA_FLAVOR) ||
                        e.isDataFlavorSupported(Element.ELEMENT_ARRAY_DATA_FLAVOR)) {
                        // accept it as is.
                        e.acceptDrag(DnDConstants.ACTION_COPY);
                    } else {
                        e.rejectDrag();
                    }
                }
                // XXX: dupe
                public void dragOver(DropTargetDragEvent e) {
                    Point p = e.getLocation();
                    // XXX: handle auto-scroll like this?
                    scrollRectToVisible(new Rectangle(p.x - DRAG_SCROLL_MARGIN,
                                                      p.y - DRAG_SCROLL_MARGIN,
                                                      DRAG_SCROLL_MARGIN * 2,
                                                      DRAG_SCROLL_MARGIN * 2));
                }
                // XXX: dupe
                public void drop(DropTargetDropEvent e) {
                    // make this page the active one before handling the drop
                    SiteBuilderPageWindow window = getWindow();
                    // Assumes the page sits inside a SiteBuilderPageWindow; getWindow returns null
                    // otherwise.
                    window.setActivePage(Page.this);
                    
                    try {
                        e.acceptDrop(DnDConstants.ACTION_COPY);
                        final Point location = e.getLocation();
                        drop = true; // XXX: pull out into shared method with Page.drop()
                        try {
                            Transferable transferable = e.getTransferable();
                            // Only a single image asset changes anything here, by becoming the
                            // page background. Other accepted drops complete without effect.
                            if (transferable.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR)) {
                                // if we only get one asset and it's an image, set
                                // the background...
                                Asset assets[] = (Asset[]) transferable
                                            .getTransferData(Asset.ASSET_ARRAY_DATA_FLAVOR);
                                if (assets != null && assets.length == 1 &&
                                    assets[0] instanceof ImageAsset) {
                                    setBackgroundImageAsset((ImageAsset)assets[0]);
                                }
                            }
                        } catch(UnsupportedFlavorException ex) {
                            Util.reportException(ex);
                        } catch(IOException ex) {
                            Util.reportException(ex);
                        } finally {
                            drop = false;                            
                        }
                    } finally {
                        e.dropComplete(true);
                    }
                }
            };
        }

        /**
         * Process a <code>MouseEvent</code>.
         */
        public void processMouseEvent(MouseEvent e) {
            super.processMouseEvent(e);
            
            if (e.isPopupTrigger()) {
                requestFocus();
                ApplicationFrame.getInstance().setActiveElementContainer(Page.this);
                showPopupMenu(PageEffectsPanel.this, e.getX(), e.getY());
            } else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                // clear any selections
                deselectAll();
                
                // do the focus stuff
                ApplicationFrame.getInstance().setActiveElementContainer(Page.this);
            }
        }

        /**
         * {@inheritDoc}
         */
        public Dimension getPreferredSize() {
            // Estimates the FlowLayout height at the current width so the scroll pane can scroll
            // vertically. Example: width 300 gives an effective width of 289. Three 100x60 icons
            // fit two to a row (289, 184, 79, then a new row), giving height 7 + 62 + 60 = 129.
            // The result is never below 70.
            Dimension preferredSize = new Dimension(getWidth(), 0);
            int effectiveWidth = preferredSize.width - H_GAP - (V_GAP * 3);
            int height = H_GAP + V_GAP;
            int rowHeight = 0;
            int remainingWidth = effectiveWidth;
            for (int i = 0; i < getComponentCount(); i++) {
                Dimension componentSize = getComponent(i).getPreferredSize();
                if (remainingWidth > componentSize.width) {
                    remainingWidth -= componentSize.width + H_GAP;
                } else {
                    height += rowHeight + V_GAP;
                    rowHeight = 0;
                    remainingWidth = effectiveWidth - componentSize.width - H_GAP;
                }
                rowHeight = Math.max(rowHeight, componentSize.height);
            }
            height += rowHeight;
            preferredSize.height = Math.max(70, height);
            return preferredSize;
        }

        /**
         * {@inheritDoc}
         */
        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(300, 70);
        }

        /**
         * {@inheritDoc}
         */
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 65;
        }

        /**
         * {@inheritDoc}
         */
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        public boolean getScrollableTracksViewportWidth() {
            return true; // XXX: support non-tiling?  i.e. effects across the bottom?
        }

        /**
         * {@inheritDoc}
         */
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 10;
        }

        /**
         * {@inheritDoc}
         */
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (getComponentCount() == 0) {
                // The label is not added as a child, so getComponentCount stays 0; it is printed
                // straight into the panel's graphics.
                emptyMessage.setBounds(getBounds());
                emptyMessage.print(g);
            }
        }

    }

    public JComponent getPageEffectsPanel() {
        if (pageEffects == null) {
            pageEffects = new PageEffectsPanel();
        }
        return pageEffects;
    }

    /**
     * {@inheritDoc}
     *
     * @see #getSize()
     */
    public Dimension getMinimumSize() {
        // XXX: dupe
        // Maximize minimum size
        int width = 0;
        int height = 0;

        // Covers only visible elements and ignores the insets, unlike validateElementLocations.
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof Element && c.isVisible()) {
                Rectangle bounds = ((Element) c).getElementBounds();
                width = Math.max(width, bounds.x + bounds.width);
                height = Math.max(height, bounds.y + bounds.height);
            }
        }

        return new Dimension(width, height);
    }

    /**
     * {@inheritDoc}
     *
     * @see #getSize()
     */
    public Dimension getPreferredSize() {
        // Returning the current size lets setSize alone decide the scroll extent.
        return getSize();
    }
    /**
     * Whether this page is modified since the last autosave.
     */
    public boolean isModifiedSinceLastAutosave() {
        return modifiedSinceLastAutosave;
    }

    /**
     * Set whether this page is modified since the last autosave.
     */
    public void setModifiedSinceLastAutosave(boolean modified) {
        // Fires only on a real change, so the old value is always the opposite of the new one.
        if (modified != modifiedSinceLastAutosave) {
            modifiedSinceLastAutosave = modified;
            firePropertyChange(MODIFIED_SINCE_LAST_AUTOSAVE_PROPERTY,
                               new Boolean(!modified),
                               new Boolean(modified));
        }
    }

    /**
     * Whether this page is modified since the last preview.
     */
    public boolean isModifiedSinceLastPreview() {
        return modifiedSinceLastPreview;
    }

    /**
     * Set whether this page is modified since the last preview.
     *
     * @param        modified            modified state of page since last preview
     */
    public void setModifiedSinceLastPreview(boolean modified) {
        if (modified != modifiedSinceLastPreview) {
            modifiedSinceLastPreview = modified;
            firePropertyChange(MODIFIED_SINCE_LAST_PREVIEW_PROPERTY,
                               new Boolean(!modified),
                               new Boolean(modified));
        }
    }

    /**
     * Whether this page is modified since the last save.
     */
    public boolean isModifiedSinceLastSave() {
        return modifiedSinceLastSave;
    }

    /**
     * Set whether this page is modified since the last save.
     */
    public void setModifiedSinceLastSave(boolean modified) {
        if (modified != modifiedSinceLastSave) {
            modifiedSinceLastSave = modified;
            firePropertyChange(MODIFIED_SINCE_LAST_SAVE_PROPERTY,
                               new Boolean(!modified),
                               new Boolean(modified));
        }
    }

    /**
     * Set whether the page is modified since the last autosave, preview, or save.
     */
    public void setModified(boolean modified) {
        // Each of the three flags fires its own event, and only if it changed.
        setModifiedSinceLastAutosave(modified);
        setModifiedSinceLastPreview(modified);
        setModifiedSinceLastSave(modified);
    }

    /**
     * Whether our <code>UndoManager</code> is listening.
     *
     * @return whether the undo manager is listening
     *
     * @see #stopUndoListening()
     * @see #startUndoListening()
     */
    public boolean isUndoListening() {
        // Listening means no compound edit is open. Nested stop calls stack up, and edits reach
        // the undo history again only once the last of them has been popped.
        return queuedEdits.size() == 0;
    }

    /**
     * Tell our undo manager to start listening again.  Returns a compound edit
     * which encompasses all of the edits we've collected in the mean time.
     *
     * @return any events which happened during since undo listening was
     *        stopped
     *
     * @see #stopUndoListening()
     * @see #isUndoListening()
     */
    public CompoundEdit startUndoListening() {
        // Throws EmptyStackException when there is no matching stopUndoListening, for example
        // after resetUndoManager has emptied the stack. The edit is ended before it is returned
        // because addEdit asserts that compound edits are no longer in progress. When calls are
        // nested, passing the result to addEdit files it inside the outer compound edit.
        CompoundEdit result = queuedEdits.pop();
        result.end();
        return result;
    }

    /**
     * Tell our undo manager to stop listening.  Changes accumulate in a compound
     * edit until the next call to {@link #startUndoListening()}.
     *
     * @see #startUndoListening()
     * @see #isUndoListening()
     */
    public void stopUndoListening() {
        // Each call opens a new level; until the matching startUndoListening, addEdit files every
        // edit into this compound edit instead of the history.
        queuedEdits.push(new CompoundEdit());
    }

    /**
     * Show the Page Properties dialog for this page.
     */
    public void showPropertiesDialog() {
        PagePropertiesDialog.show(this);
    }

    /**
     * Show the Page HTML dialog for this page.
     */
    public void showHtmlPropertiesDialog() {
        PageHtmlPropertiesDialog.show(this);
    }

    //
    // ElementContainer implementation
    //

    // needed to ensure graphics context doesn't get messed up as a result
    // of overlapping components
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }

    protected void addImpl(Component c, Object constraints, int index) {
        assert SwingUtilities.isEventDispatchThread() || !isDisplayable() :
                                        "must be called from event dispatch thread";

        // treat an index at the end as an append
        if (index == getComponentCount()) {
            index = -1;
        }
        assert (index >= -1 && index < getComponentCount()) :
               "illegal component position (" + index + "; count " + getComponentCount() + ")";
        // With assertions off, out-of-range indexes are clamped. With 3 components, 7 becomes 2
        // and -5 becomes -1; an index of 3 was already turned into -1 (append) above.
        index = Math.max(-1, Math.min(index, getComponentCount() - 1));

        try {
            // While this is set, setBackground and setBackgroundImageAsset skip
            // updateBackgroundElement. An element's processAdd can therefore change the page
            // background without a BackgroundElement being added or removed in the middle of this
            // add. It is reset in finally so a failed add does not leave background updates
            // switched off.
            inAdd = true;
            if (c instanceof Element) {
                Element element = (Element) c;

                // processAdd may refuse the element. Then nothing is added, no listeners are
                // attached and the dirty flags stay as they were.
                if (element.processAdd(this)) {
                    try {
                        super.addImpl(c, constraints, index);
                    } catch(IllegalArgumentException e) {
                        e.printStackTrace();
                        // The new exception names both components and keeps the original stack
                        // trace.
                        IllegalArgumentException newEx
                                               = new IllegalArgumentException(e.getMessage() + " - adding: " + c + " to: " + this);
                        newEx.setStackTrace(e.getStackTrace());
                        throw newEx;
                    }

                    // Page effects are hidden on the page and shown as icons in the effects panel
                    // instead. A BackgroundElement always takes the first slot there.
                    if (element.isPageEffect()) {
                        element.setVisible(false);

                        final JComponent pageEffectsPanel = getPageEffectsPanel();
                        final Element.IconView elementIconView = element.getIconView();
                        if (element instanceof BackgroundElement) {
                            pageEffectsPanel.add(elementIconView, 0);
                        } else {
                            pageEffectsPanel.add(elementIconView);
                        }
                        pageEffectsPanel.invalidate();

                        // Layout is deferred so the new icon has real bounds before it is scrolled
                        // into view and animated.
                        if (isShowing()) {
                            // validate the page effects panel and scroll the effect into view
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    pageEffectsPanel.validate();
                                    Rectangle bounds = elementIconView.getBounds();
                                    pageEffectsPanel.scrollRectToVisible(bounds);
                                    pageEffectsPanel.repaint();

                                    // show the add animation
                                    elementIconView.showAddAnimation();
                                }
                            });
                        }
                    }

                    // These listeners drive selection, border and overlap updates. remove detaches
                    // the same two instances.
                    element.addPropertyChangeListener(propertyChangeListener);
                    element.addComponentListener(componentListener);
                    if (element.isSelected()) {
                        selectedElementsUpdated();
                    }
                    bordersDirty = true; // XXX: undo with fading...
                    overlapRegionsDirty = true;
                }
            } else {
                super.addImpl(c, constraints, index);
            }
        } finally {
            inAdd = false;
        }
    }

    public void remove(Component c) {
        if (c instanceof Element) {
            Element element = (Element) c;

            // Only elements whose processRemove agrees are removed; otherwise the call has no
            // effect.
            if (element.processRemove(this)) {
                super.remove(c);

                if (element.isPageEffect()) {
                    JComponent pageEffectsPanel = getPageEffectsPanel();
                    pageEffectsPanel.remove(element.getIconView());
                    pageEffectsPanel.revalidate();
                    pageEffectsPanel.repaint();
                }

                element.removePropertyChangeListener(propertyChangeListener);
                element.removeComponentListener(componentListener);
                if (element.isSelected()) {
                    selectedElementsUpdated(); // XXX: lazy initialize this and revalidate against actual selection
                }
                bordersDirty = true; // XXX: undo with fading...
                overlapRegionsDirty = true;
            }
        } else {
            super.remove(c);
        }
    }

    /**
     * Returns the layer position of the given element.
     *
     * @param        element            the element
     * @return the element's position within its layer
     */
    public int getElementPosition(Element element) {
        // Position 0 is the front of the element's layer.
        return super.getPosition(element);
    }

    /**
     * Add the provided <code>Element</code> to the current ElementContainer.
     *
     * <p>
     * Convenience method for <code>add(Component)</code>
     * </p>
     *
     * @param        element            the element to add
     */
    public void addElement(Element element) {
        add(element);
    }

    /**
     * Add the provided <code>Element</code> to the current ElementContainer
     * at the specified component position.  -1 functions as a value which
     * signals that the Element should be appended.
     *
     * <p>
     * Convenience method for <code>add(Component, int)</code>
     * </p>
     *
     * @param        element            the element to add
     * @param        index              the position to place the element
     */
    public void addElement(Element element, int index) {
        // -1 appends; index 0 puts the element in front.
        add(element, index);
    }

    /**
     * Remove an <code>Element</code>.
     *
     * <p>
     * Convenience method for <code>remove()</code>
     * </p>
     *
     * @param        element            the <code>Element</code> to remove.
     */
    public void removeElement(Element element) {
        remove(element);
    }

    protected void insertElements(Element elements[], int x, int y) {
        // Every exit, including the early returns after a dialog, goes through the finally block.
        // That block pops this compound edit and adds it to the history, so the stack stays
        // balanced.
        stopUndoListening();
        try {
            deselectAll();

            // check to see if we're dropping plain form elements without a form.
            // if so prompt to create a form
            Page topLevelPage = getTopLevelPage();
            // A FormElement ancestor means this page is already the inside of a form.
            Container formElement = SwingUtilities.getAncestorOfClass(FormElement.class, this);

            // stop after the first pasted element and add it to the new form provided by user
            for(Element newElement : elements){
                // The first plain form element found outside a form decides the whole paste. On
                // OK, a new form is inserted and all pasted elements go into its first cell; on
                // cancel, nothing is pasted.
                if(Util.isPlainFormElement(newElement) && formElement == null) {
                    int result =
                        JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                                      Util.msg("insert.form.element.create.form"),
                                                      Util.msg("insert.form.element.create.form.title"),
                                                      JOptionPane.OK_CANCEL_OPTION);
                    if (result == JOptionPane.OK_OPTION) {
                        FormElement form = new FormElement();
                        // The form gets its own InsertEdit, while the pasted elements go into its
                        // first cell through that cell's insertElements.
                        insertElementCentered(form, false);

                        validateElementLocations();

                        getUndoManager().addEdit(new InsertEdit(this, new Element[] {form}, null, 
                                                                new int[] {getElementPosition(form)}));

                        form.setEditMode(true);

                        // insert the pasted elements into the new form's first cell
                        form.getTableCell(0, 0).insertElements(elements, x, y);
                    }

                    // Returns whether or not the form was created, so none of the elements are
                    // added to this page directly.
                    return;
                }
                // invalid operation, inserting a FormElement into an existing FormElement
                else if (newElement instanceof FormElement && formElement != null) {
                    JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                  Util.msg("insert.form.nested"),  Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }

            // check to see if we're dropping Store Options elements outside of a ProductTag
            // at the same time check to see if we're dropping duplicate Options down to avoid publishing
            // confusions
            StoreProductElement currentProduct = Util.getTopLevelStoreProductElement(this);
            for(int i=0; i<elements.length; i++) {
                StoreProductElement newProductElement = (StoreProductElement)SwingUtilities
                                                                                               .getAncestorOfClass(StoreProductElement.class, this);

                // Store elements need an enclosing store product element; without one, the whole
                // paste is refused.
                if (elements[i] instanceof StoreElement) {
                    if(currentProduct == null) {
                        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                      Util.msg("insert.storetag.element.warning"),  Util.msg("warning"),
                                                      JOptionPane.WARNING_MESSAGE);
                        return;
                    } else {
                        // only check in the hierarchy if we're inserting some kind of options on
                        // top of another options
                        if(currentProduct != null &&
                           elements[i] instanceof StoreCustomElement) {
                            StoreCustomElement pastedOption = (StoreCustomElement)elements[i];
                            // A store option whose field the enclosing product already has is
                            // refused, so no product ends up with the same option twice.
                            if(currentProduct.containsProductField((StoreCustomElement)elements[i])) {
                                // not allowed, duplicate field added at the same time
                                JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                              Util.msg("store.duplicate.options", 
                                                                       new String[] { pastedOption.getOptionKey() }), 
                                                              Util.msg("error"), JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        }
                    }
                }

                if(currentProduct != null &&
                   elements[i] instanceof StoreProductElement) {
                    // The same duplicate check for a whole product element pasted inside another
                    // product; the first duplicated option name is shown.
                    String duplicateOptionName = currentProduct
                                                                            .containsSameProductField((StoreProductElement)elements[i]);
                    if(duplicateOptionName != null) {
                        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                      Util.msg("store.duplicate.options",
                                                               new String[] { duplicateOptionName }),
                                                      Util.msg("error"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
            }

            // XXX: store the elements (at least their bounds) in the selection.
            // XXX: i don't think that one-per-page properly recovers from a failed
            // paste (the original element is lost and not all pastes are undoable)

            // Get the upper left corner of the pasted elements.
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            for (int i = 0; i < elements.length; i++) {
                minX = Math.min(minX, elements[i].getElementX());
                minY = Math.min(minY, elements[i].getElementY());
            }

            // Paste the elements into the Page, last one first.
            List<Element> inserted = new ArrayList<Element>();
            List<Element> originalOnePerPages = new ArrayList<Element>();
            boolean diffDirWarning = false;
            boolean unnamedPageWarning = false;
            for (int i = elements.length - 1; i >= 0; i--) {
                // Navbar buttons are never pasted onto a page
                if (!(elements[i] instanceof NavbarButton)) {
                    if (elements[i].isOnePerPage()) {
                        // For one-per-page categories, the existing element is cloned so the
                        // InsertEdit can restore it on undo.
                        Element original = this.getElementOfCategory(elements[i].getElementCategory());
                        
                        if (original != null) {
                            // clone the existing element so the undo can restore it
                            originalOnePerPages.add((Element)original.clone());
                        }
                    }
                    Element newElement = (Element)elements[i].clone();
                    
                    // Extra step for Personal Site Search elements
                    if (newElement instanceof PersonalSiteSearchElement) {
                        PersonalSiteSearchElement search = (PersonalSiteSearchElement)newElement;
                        
                        // A search element pasted into an unsaved page, or one whose result page
                        // is in another folder, only sets a flag. The matching warning is shown
                        // once, after the loop.
                        if (topLevelPage.getPageAsset() == null) {
                            unnamedPageWarning = true;
                        }
                        
                        if (search.getResultPage() != null
                                && topLevelPage.getPageAsset() != null
                                && ((LocalAsset)topLevelPage.getPageAsset()).getParent() 
                                 != ((LocalAsset)search.getResultPage()).getParent()) {
                            diffDirWarning = true;
                        }
                        
                        // Let search element do something in response to copy/paste
                        search.elementInserted(topLevelPage);
                    }

                    newElement.setSelected(true);
                    if (x >= 0 && y >= 0) {
                        // This keeps the group's relative layout, with its top-left corner at x,
                        // y. Example: elements at (100,50) and (150,80) pasted at (10,10) land at
                        // (10,10) and (60,40). With -1 coordinates, as passed by
                        // insert(Transferable), the original positions are kept.
                        newElement.setElementLocation(newElement.getElementX() - minX + x,
                                                      newElement.getElementY() - minY + y);
                    }
                    // Drops go through insertElement, which clamps the location to the page and
                    // repeats the form checks. Pastes are added directly.
                    if (!drop) {
                        // Index 0 is the front of the layer. Inserting the last element first, and
                        // each earlier one in front of it, keeps the pasted stacking order: with
                        // A, B, C, element A ends up in front.
                        this.add(newElement, 0);
                    } else {
                        insertElement(newElement, x, y, true);
                    }
                    // Only elements that actually got a parent, meaning processAdd did not refuse
                    // them, are recorded in the edit and focused.
                    if (newElement.getParent() != null) {
                        inserted.add(newElement);
                        newElement.requestFocus();
                    }
                }
            }
            
            if (diffDirWarning) {
                PersonalSiteSearchElement.showDifferentDirWarning();
            }
            
            if (unnamedPageWarning) {
                PersonalSiteSearchElement.showInsertIntoPageNotSavedWarning();
            }

            scrollRectToVisible(new Rectangle(x, y, 1, 1));

            if (inserted.size() > 0) {
                validateElementLocations();

                // Positions are read after validateElementLocations, so the edit records each
                // element's final layer position.
                int positions[] = new int[inserted.size()];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = getPosition((Element) inserted.get(i));
                }
                InsertEdit edit 
                    = new InsertEdit(this, 
                                                        (Element[])inserted.toArray(new Element[inserted.size()]),
                                                        (Element [])originalOnePerPages
                                                                                   .toArray(new Element[originalOnePerPages.size()]),
                                                        positions);
                edit.setPresentationName(Util.msg("presentation.name.paste"));
                getUndoManager().addEdit(edit);
            }
        } finally {
            getUndoManager().addEdit(startUndoListening());
        }
    }

    protected void insertURL(URL url, int x, int y) {
        // URLs ending in '/' are skipped. Anything else is imported as an image asset, and when
        // the import returns null nothing is inserted.
        if (url.toString().endsWith("/")) {
            // ignore directory URLs
            return;
        }

        ImageAsset imageAsset = Site.getActiveSite().importImageAsset(url, this);
        if (imageAsset != null) {
            // The imported image is inserted through its local file, so it goes through
            // insertFiles and gets its own undo grouping.
            insertFiles(new File[] { ((LocalAsset) imageAsset).getLocalPath() }, x, y);
        }
    }

    public void insertFiles(File files[], int x, int y) {
        // Each file's InsertEdit is queued here, and the whole batch becomes one undo step when
        // listening starts again at the end.
        stopUndoListening();

        boolean showMediaWarning = false;
        ArrayList<MediaElement> ambiguous = new ArrayList<MediaElement>();

        for (int i = 0; i < files.length; i++) {
            Element newElement = insertFile(files[i], x, y);
            
            // Offset next element so that they are not inserted on each other
            if (x != -1 && y != -1) {
                x += 15;
                y += 15;
            }
            
            // A true result from configureMediaType puts the element on the ambiguous list. The
            // user is then asked once about all of them together.
            if (newElement != null
                    && newElement instanceof MediaElement
                    && ((MediaElement)newElement).configureMediaType()) {
                ambiguous.add((MediaElement)newElement);
            }
        }
        
        if (ambiguous.size() > 0) {
            MediaElement.displayAmbiguousDialog(ambiguous);
        }
        
        validateElementLocations();
        getUndoManager().addEdit(startUndoListening());
    }

    /**
     * Picture extensions are tried before media ones. Returns null when the extension is not
     * supported or the import returns null. If either coordinate is -1, the element is centered in
     * the visible area instead.
     */
    private Element insertFile(File file, int x, int y) {
        String ext = Util.getExtension(file).toLowerCase();
        if (PictureElement.isSupportedExtension(ext)) {
            ImageAsset asset
            = Site.getActiveSite().importImageAsset(file, ApplicationFrame.getInstance());
            if (asset != null) {
                PictureElement newPicture = new PictureElement(asset);
                if (x != -1 && y != -1) {
                    insertElement(newPicture, x, y, false);
                } else {
                    insertElementCentered(newPicture, false);
                }
                getUndoManager().addEdit(new InsertEdit(this, new Element[] { newPicture }, 
                                                        null, new int[] { getPosition(newPicture) }));
                return newPicture;
            }
        }
        if (MediaElement.isSupportedExtension(ext)) {
            MediaAsset asset
            = Site.getActiveSite().importMediaAsset(file, ApplicationFrame.getInstance());
            if (asset != null) {
                MediaElement newMedia = MediaElementFactory.createMediaElement(asset);
                if (x != -1 && y != -1) {
                    insertElement(newMedia, x, y, false);
                } else {
                    insertElementCentered(newMedia, false);
                }
                getUndoManager().addEdit(new InsertEdit(this, new Element[] { newMedia }, 
                                                        null, new int[] { getPosition(newMedia) }));
                return newMedia;
            }
        }
        return null;
    }

    /**
     * Image, navbar and media assets get their own element types; every other asset becomes a text
     * link in the page's default font.
     */
    protected Element createElementForAsset(Asset asset) {
        if (asset instanceof ImageAsset) {
            return new PictureElement((ImageAsset) asset);
        } else if (asset instanceof NavbarAsset) {
            NavbarAsset navbarAsset = (NavbarAsset) asset;
            NavbarElement element = new NavbarElement();
            element.loadNavbar(navbarAsset, null);
            return element;
        } else if (asset instanceof MediaAsset) {
            MediaAsset mediaAsset = (MediaAsset) asset;
            MediaElement element = MediaElementFactory.createMediaElement(mediaAsset);
            return element;
        } else {
            // Anything that is not an image, navbar or media asset is
            // inserted as a text link.
            String text = asset.toString();

            return Util.createTextElementLink(
                    text,
                    asset,
                    this.getDefaultFontFamily(),
                    this.getDefaultFontSize());
        }
    }

    public void insertAssets(Asset assets[], int x, int y) {
        Dimension size = getSize();
        // More than ASSET_DROP_WARN_THRESHOLD assets, say eleven, need confirmation; exactly ten
        // do not.
        if (assets.length > ASSET_DROP_WARN_THRESHOLD) {
            int result
            = JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(),
                                            Util.msg("drop.many.objects.warning",
                                                     new Integer(assets.length)),
                                            Util.msg("warning"),
                                            JOptionPane.OK_CANCEL_OPTION,
                                            JOptionPane.OK_CANCEL_OPTION);
            if (result != JOptionPane.OK_OPTION) {
                return;
            }
        }
        
        ArrayList<MediaElement> ambiguous = new ArrayList<MediaElement>();
        List<Element> inserted = new ArrayList<Element>();

        for (int i = 0; i < assets.length; i++) {
            Element newElement = createElementForAsset(assets[i]);

            if (newElement != null) {
                inserted.add(newElement);

                if (newElement instanceof MediaElement) {
                    boolean conflict = ((MediaElement)newElement).configureMediaType();
                    if (conflict) {
                        ambiguous.add((MediaElement)newElement);
                    }
                }

                // Center on mouse
                insertElement(newElement, x - newElement.getWidth() / 2,
                              y - newElement.getHeight() / 2, false);
                // The element above was centered on the drop point: a 100x40 element dropped at
                // (300,200) went to (250,180). The next one is centered 15 pixels further right
                // and down.
                x += 15;
                y += 15;
            }
        }

        if (inserted.size() != 0) {
            int positions[] = new int[inserted.size()];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = getPosition((Element)inserted.get(i));
            }

            if (ambiguous.size() > 0) {
                MediaElement.displayAmbiguousDialog(ambiguous);
            }

            // The elements are already on the page at this point. Only the InsertEdit, the
            // location check and the selection are grouped into the undo step.
            stopUndoListening();
            try {
                getUndoManager().addEdit(new InsertEdit(this,
                                                        (Element[])inserted
                                                        .toArray(new Element[inserted.size()]),
                                                        null,
                                                        positions));

                validateElementLocations();
                for (int i = 0; i < inserted.size(); i++) {
                    inserted.get(i).setSelected(true);
                }
            } finally {
                getUndoManager().addEdit(startUndoListening());
            }
        }
    }

    public void insert(Transferable transferable) {
        insert(transferable, -1, -1);
    }

    public void insert(Transferable transferable, int x, int y) {
        requestFocus();

        try {
            // Flavors are tried in this order and the first supported one wins. A transferable
            // offering both elements and files is therefore pasted as elements.
            if (transferable.isDataFlavorSupported(Element.ELEMENT_ARRAY_DATA_FLAVOR)) {
                insertElements((Element[]) transferable
                               .getTransferData(Element.ELEMENT_ARRAY_DATA_FLAVOR),
                               x, y);
            } else if (transferable.isDataFlavorSupported(ElementTransferable.DATA_FLAVOR)) {
                insertElements(((ElementTransferable.Wrapper) transferable
                                .getTransferData(ElementTransferable.DATA_FLAVOR)).elements,
                               x, y);
            } else if (transferable.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR)) {
                insertAssets((Asset[]) transferable
                             .getTransferData(Asset.ASSET_ARRAY_DATA_FLAVOR), x, y);
            } else if (transferable.isDataFlavorSupported(AbstractAction.ACTION_DATA_FLAVOR)) {
                ((Action) transferable.getTransferData(AbstractAction.ACTION_DATA_FLAVOR))
                .actionPerformed(null);
            } else if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                List<File> files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                insertFiles(files.toArray(new File[files.size()]), x, y);
            } else if (transferable.isDataFlavorSupported(URL_DATA_FLAVOR)) {
                URL url = null;
                try {
                    // If the URL flavor fails, the string flavor is tried instead. An
                    // UnsupportedFlavorException or IOException from that second attempt reaches
                    // the outer handlers.
                    url = (URL)transferable.getTransferData(URL_DATA_FLAVOR);
                } catch(Exception ex) {
                    // fall back to the string flavor
                    String text = (String)transferable.getTransferData(DataFlavor.stringFlavor);

                    // discard anything after the first line
                    text = text.trim().replaceAll("\\r?\\n.*", "");
                    try {
                        url = new URL(text);
                    } catch(MalformedURLException ex2) {
                        // not a url, so paste it as text into an edited text element
                        Element[] elements = getSelectedElements();
                        if (elements.length == 1 &&
                            elements[0] instanceof TextElement &&
                            ((TextElement)elements[0]).isEditMode()) {
                            new DefaultEditorKit.PasteAction().actionPerformed(new ActionEvent(
                                                                               ((TextElement)elements[0]).getTextPane(), 
                                                                               0, ""));
                        }
                    }
                }

                if (url != null) {
                    insertURL(url, x, y);
                }
            } else {
                // paste as text into the current text editor, if any
                if (Element.getCurrentEditor() != null &&
                    Element.getCurrentEditor() instanceof TextElement) {
                    new DefaultEditorKit.PasteAction().actionPerformed(new ActionEvent(
                                                                       ((TextElement)Element.getCurrentEditor()).getTextPane(), 
                                                                       0, ""));
                }
            }
        } catch (UnsupportedFlavorException ex) {
            Util.reportException(ex);
        } catch (IOException ex) {
            Util.reportException(ex);
        }
    }

    protected DropTargetListener createDropTargetListener() {
        return new DropTargetAdapter() {
            // XXX: use FlavorMap to render this more friendly?
            // XXX: disable autoscroll?
            public void dragEnter(DropTargetDragEvent e) {
                if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
                    e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR) ||
                    e.isDataFlavorSupported(URL_DATA_FLAVOR) ||
                    e.isDataFlavorSupported(Element.ELEMENT_ARRAY_DATA_FLAVOR)) {
                    // accept it as is.
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                } else {
                    e.rejectDrag();
                }
            }

            public void dragOver(DropTargetDragEvent e) {
                Point p = e.getLocation();
                // XXX: handle auto-scroll like this?
                scrollRectToVisible(new Rectangle(p.x - DRAG_SCROLL_MARGIN,
                                                  p.y - DRAG_SCROLL_MARGIN,
                                                  DRAG_SCROLL_MARGIN * 2,
                                                  DRAG_SCROLL_MARGIN * 2));
            }

            public void drop(DropTargetDropEvent e) {
                // Same assumption as the effects panel: getWindow must find a
                // SiteBuilderPageWindow.
                SiteBuilderPageWindow window = getWindow();
                window.setActivePage(Page.this);
                
                try {
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    final Point location = e.getLocation();
                    // marks that the insertion comes from a drop
                    drop = true;
                    try {
                        insert(e.getTransferable(), location.x, location.y);
                    } finally {
                        // Reset in finally so a failing insert does not leave later pastes treated
                        // as drops.
                        drop = false;
                    }
                } finally {
                    // Always reports success, so the drag source finishes even when the insert
                    // failed.
                    e.dropComplete(true);
                }
            }
        };
    }

    /**
     * Display the context sensitive popup for the element container.
     *
     * @param        mouseX            x position of mouse click
     * @param        mouseY            y position of mouse click
     */
    public void showPopupMenu(int mouseX, int mouseY) {
        showPopupMenu(this, mouseX, mouseY);
    }

    /**
     * Display the context sensitive popup for the element container.
     *
     * @param        source            source component
     * @param        mouseX            x position of mouse click
     * @param        mouseY            y position of mouse click
     */
    public void showPopupMenu(Component source, int mouseX, int mouseY) {
        deselectAll();
        Util.getPopupMenu(Util.getSiteBuilderWindow(this), getPopupMenuKey())
        .show(source, mouseX, mouseY);
    }

    /**
     * Returns the key used to retrieve the popup menu when the user launches a
     * popup.
     *
     * @return the key used to retrieve the context sensitive popup
     */
    protected String getPopupMenuKey() {
        return "menu.context.page.actions";
    }

    /**
     * Insert and center the provided element.
     *
     * @param        newElement        element to insert
     */
    public void insertElementCentered(Element newElement) {
        insertElementCentered(newElement, true);
    }

    /**
     * Insert and center the provided element.
     *
     * @param        newElement        element.
     * @param        showProperties    whether we show properties dialogs as default.
     */
    public void insertElementCentered(Element newElement, boolean showProperties) {
        Rectangle visible = new Rectangle();

        computeVisibleRect(visible);
        Window window = Util.getActiveWindow();
        if (window != ApplicationFrame.getInstance()) {
            // use the largest visible area not covered by the active window
            Point windowPos = window.getLocation();
            SwingUtilities.convertPointFromScreen(windowPos, this);
            // When another window such as a dialog is active, the element is centered in the
            // largest part of the visible area that window does not cover. Example: visible 0,0
            // 800x600 with a dialog over the right half leaves 0,0 400x600. If the window does not
            // overlap, the array is empty and the whole visible area is used.
            Rectangle subRects[]
            = SwingUtilities
            .computeDifference(visible,
                               new Rectangle(windowPos.x, windowPos.y,
                                             window.getSize().width,  // XXX: may need to be cleaner about off-page dialogs (e.g. left/top of page)
                                             window.getSize().height));
            if (subRects != null && subRects.length > 0) {
                visible = subRects[0];
                for (int i = 1; i < subRects.length; i++) {
                    if (subRects[i].width * subRects[i].height > 
                        visible.width * visible.height) {
                        visible = subRects[i];
                    }
                }
            }
        }
        // Example: a visible area at x 0, 800 wide, and an element 200 wide give x 300. An element
        // wider than the area gets a smaller x, which is corrected later if it falls into the
        // margin.
        int x = visible.x + (visible.width - newElement.getWidth()) / 2;
        int y = visible.y + (visible.height - newElement.getHeight()) / 2;

        insertElement(newElement, x, y, showProperties);
    }

    /**
     * Insert the provided element at the coordinates given.  If the coordinates
     * provided cause the element to be inserted on the page in an illegal state,
     * the element will be implicitly relocated to the nearest legal location on
     * the page.
     *
     * @param        newElement        element to insert on page
     * @param        x                 x coordinate for moving element's position
     * @param        y                 y coordinate for moving element's position
     * @param        showProperties    whether we show properties dialogs as default.
     */
    public void insertElement(Element newElement, int x, int y, boolean showProperties) {
        // plain form elements need an enclosing form; offer to create one
        if (Util.isPlainFormElement(newElement) && 
            SwingUtilities.getAncestorOfClass(FormElement.class, this) == null) {
            int result =
                JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                              Util.msg("insert.form.element.create.form"),
                                              Util.msg("insert.form.element.create.form.title"),
                                              JOptionPane.OK_CANCEL_OPTION);
            // On OK, a new form is inserted centered with its own InsertEdit, and the element goes
            // into that form instead of this page. On cancel, the element is not inserted.
            if (result == JOptionPane.OK_OPTION) {
                FormElement form = new FormElement();
                insertElementCentered(form, false);

                validateElementLocations();

                getUndoManager().addEdit(new InsertEdit(this, new Element[] {form}, null,
                                                        new int[] {getElementPosition(form)}));

                form.setEditMode(true);

                form.insertElementCentered(newElement, showProperties);
            }

            return;
        }
        else if(newElement instanceof FormElement &&
                SwingUtilities.getAncestorOfClass(FormElement.class, this) != null) {
            // invalid operation, inserting a FormElement into an existing FormElement
            JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("insert.form.nested"),
                                          Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Clears the selection first so that afterwards only the new element is selected.
        deselectAll();

        // don't allow insertion off the side/bottom of pages
        x = Math.min(x, getWidth() - getXMargin() - newElement.getElementWidth());
        y = Math.min(y, getHeight() - getYMargin() - newElement.getElementHeight());

        // The clamps above only cap the right and bottom edges. With width 760, x margin 20 and an
        // element 100 wide, x is at most 640. Overflow on the left or top is pushed back to the
        // margin by validateElementLocations.
        newElement.setElementLocation(x, y);

        add(newElement, 0);
        validateElementLocations();
        // select the element so it is active when properties dialogs are launched
        newElement.setSelected(true);
        newElement.requestFocus();

        // show the properties dialog only if the element actually ended up on this page
        if (showProperties && newElement.getPage() == this) {
            newElement.initialInsert();
        }
    }

    /**
     * Example: width 760 with 20-pixel side margins gives 720.
     */
    public int getAddressableWidth() {
        Insets insets = getInsets();
        return getWidth() - insets.left - insets.right;
    }

    public int getAddressableHeight() {
        Insets insets = getInsets();
        return getHeight() - insets.top - insets.bottom;
    }

    public void setWidth(int width) {
        setSize(width, getHeight());

        stopUndoListening();
        try {
            validateElementLocations();
        } finally {
            // The returned compound edit is not handed to the undo manager, so the moves made by
            // the location check here do not reach the undo history.
            startUndoListening();
        }

        revalidate();
    }

    public void setHeight(int height) {
        setSize(getWidth(), height);

        stopUndoListening();
        try {
            validateElementLocations();
        } finally {
            // As in setWidth, the compound edit from the location check is not added to the undo
            // manager.
            startUndoListening();
        }

        revalidate();
    }

    public int getXMargin() {
        Insets insets = getInsets();
        // NOTE: the Page returns an average of 2 opposing sides
        // so, we (Site Builder overall) don't allow non-symetric margins.
        return (insets.left + insets.right) / 2;
    }

    public void setXMargin(int xMargin) {
        // Clamped to 0..200, so 250 becomes 200 and -5 becomes 0. The border stays symmetric,
        // which getXMargin's averaging relies on.
        xMargin = Math.max(0, Math.min(xMargin, 200));
        int yMargin = getYMargin();
        setBorder(BorderFactory.createEmptyBorder(yMargin, xMargin, yMargin, xMargin));
        validateElementLocations();
    }

    
    public int getYMargin() {
        Insets insets = getInsets();
        // NOTE: the Page returns an average of 2 opposing sides
        // so, we (Site Builder overall) don't allow non-symetric margins.
        return (insets.top + insets.bottom) / 2;
    }

    public void setYMargin(int yMargin) {
        // Same clamp and symmetric border as setXMargin.
        yMargin = Math.max(0, Math.min(yMargin, 200));
        int xMargin = getXMargin();
        setBorder(BorderFactory.createEmptyBorder(yMargin, xMargin, yMargin, xMargin));
        validateElementLocations();
    }

    public void setActive(boolean active) {
    }

    /**
     * Select all the elements on the page
     */
    public void selectAll() {
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof Element) {
                Element element = (Element) c;
                if (!element.isSelected()) {
                    element.setSelected(true);
                }
            }
        }
    }

    /**
     * Deselect all the elements in a collection.
     */
    public void deselect(Element elements[]) {
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].isSelected()) {
                elements[i].setSelected(false);
            }
            assert !elements[i].isSelected() :
                   "element " + elements[i] + " still selected after setSelected(false)";
        }
    }
    /**
     * Deselect all the elements on the page
     */
    public void deselectAll() {
        // deselect walks the array returned here; the cache being cleared while it runs does not
        // affect that array.
        deselect(getSelectedElements());
        assert getSelectedCount() == 0 : "getSelectedCount after deselect == " + getSelectedCount();
    }

    /**
     * Select inverse of the existing selection
     */
    public void invertSelection() {
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof Element) {
                Element element = (Element) c;
                element.setSelected(!element.isSelected());
            }
        }
    }

    /**
     * Get a count of all the selected elements on the page
     */
    public int getSelectedCount() {
        return getSelectedElements().length;
    }

    /**
     * Collects selected elements at every nesting depth, depth first, with each parent before its
     * children.
     */
    private void addSelected(List<Element> list, Element element) {
        if (element.isSelected()) {
            list.add(element);
        }
        if (element instanceof ElementContainer) {
            Element elements[]
            = ((ElementContainer) element).getElements();
            for (int i = 0; i < elements.length; i++) {            
                addSelected(list, elements[i]);                
            }
        }
    }

    /**
     * Get all selected top level elements on the page
     */
    public Element[] getSelectedElements() {
        // Cached until selectedElementsUpdated clears it, and only top-level elements are
        // included. Every caller gets the same array, so changing it changes the cache.
        if (selectedElements == null) {
            List<Element> result = new ArrayList<Element>();
            for (int i = 0; i < getComponentCount(); i++) {
                Component c = getComponent(i);
                if (c instanceof Element) {
                    Element element = (Element) c;
                    if (element.isSelected()) {
                        result.add(element);
                    }
                }
            }
            selectedElements = result.toArray(new Element[result.size()]);
        }
        return selectedElements;
    }

    /**
     * Get all top level elements on the page
     */
    public Element[] getElements() {
        List<Element> result =  new ArrayList<Element>();

        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof Element) {
                result.add((Element) c);
            }
        }
        return result.toArray(new Element[result.size()]);
    }

    public Element getElementOfType(String type) {
        Element elements[] = getElements();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].getElementType().equals(type)) {
                return elements[i];
            }
        }

        return null;
    }

    public boolean containsElementOfType(String type) {
        return (getElementOfType(type) != null);
    }

    /**
     * Searches the Elements contained on this page, and any nested tables, for 
     * an Element whose category name is equal to the one passed in.
     * @param category        the category name that will be searched for
     * @return                an Element of the given category, or null if
     *                        there is none.
     */
    public Element getElementOfCategory(String category) {
        Element elements[] = getElements();

        for (int i = 0; i < elements.length; i++) {
            if (elements[i].getElementCategory().equals(category)) {
                return elements[i];
            } else if (elements[i] instanceof TableElement) {
                Element element = ((TableElement)elements[i]).getElementOfCategory(category);
                if (element != null) {
                    return element;
                }
            }
        }

        return null;
    }
    
    /**
     * Checks the page for the presence of an Element of the given category.
     * @param category        The category of Element to look for
     * @return                <code>true</code> if there is an element here of the same category,
     *                        <code>false</code> if not.
     */
    public boolean containsElementOfCategory(String category) {
        return (getElementOfCategory(category) != null);
    }

    /**
     * Returns an array of assets referenced by the background and the elements on this page.
     */
    public Asset[] getDependencies(PublishContext context) {
        // Requires a displayed page. The set lists an asset used by several elements only once.
        // The background also adds a scaled copy at its own size; if reading that size throws an
        // IOException, the copy is left out.
        assert isDisplayable() : "cannot determine dependencies without peer";
        Set<Asset> result = new HashSet<Asset>();

        if (backgroundAsset != null) {
            result.add(backgroundAsset);
            // also depend on the scaled copy of the background image
            try {
                ServerFile path = backgroundAsset.getBestPath();
                if(path != null) {
                    Dimension size = path.getImageSize();
                    if (size != null) {
                        result.add(context.getScaledImage(backgroundAsset, size.width, size.height));
                    }
                }
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }

        Element elements[] = getElements();
        for (int i = 0; i < elements.length; i++) {
            Asset dependencies[] = elements[i].getDependencies(context);
            if (dependencies != null) {
                for (int j = 0; j < dependencies.length; j++) {
                    result.add(dependencies[j]);
                }
            }
        }

        assert Util.allInSite(result);
        return result.toArray(new Asset[result.size()]);
    }

    /**
     * Updates references to deleted, renamed or updated assets and returns
     * descriptions of the changes made.
     */
    public Set<String> updateAssetReferences(Asset deleted[],
                                             Asset renamedSrc[],
                                             Asset renamedDest[],
                                             Asset updated[]) throws IOException {
        // renamedSrc and renamedDest are parallel arrays, and renamedDest must be at least as
        // long. Deleting or renaming the page itself is only reported. The background is cleared
        // on delete and switched on a rename only if the new asset is an image.
        Set<String> changes = new HashSet<String>();

        // Update the background.
        if (deleted != null && Arrays.asList(deleted).contains(backgroundAsset)) {
            changes.add(Util.msg("update.page.background.delete",
                                 new String[] {getPageAsset() != null ? 
                                                  getPageAsset().getDescriptor() : getPageFileName(), 
                                               backgroundAsset.getDescriptor()}));
            setBackgroundImageAsset(null);
        }

        // Update our page itself.
        PageAsset pageAsset = getPageAsset();
        if (deleted != null && Arrays.asList(deleted).contains(pageAsset)) {
            changes.add(Util.msg("update.page.open.delete",
                                 new String[] {getPageAsset() != null ? 
                                                  getPageAsset().getDescriptor() : getPageFileName()}));
        }

        if (renamedSrc != null) {
            for (int i = 0; i < renamedSrc.length; i++) {
                if (renamedSrc[i] == pageAsset) {
                    if (renamedDest[i] instanceof PageAsset) {
                        changes.add(Util.msg("update.page.open.rename",
                                             new String[] {getPageAsset() != null ? 
                                                              getPageAsset().getDescriptor() : getPageFileName()}));
                    }
                }
                if (renamedSrc[i] == backgroundAsset) {
                    if (renamedDest[i] instanceof ImageAsset) {
                        changes.add(Util.msg("update.page.background.rename",
                                             new String[] {getPageAsset() != null ? 
                                                              getPageAsset().getDescriptor() : getPageFileName(), 
                                                           backgroundAsset.getDescriptor(), 
                                                           renamedDest[i].getDescriptor()}));
                        setBackgroundImageAsset((ImageAsset) renamedDest[i]);
                    }
                }
            }
        }

        Element elements[] = getElements();
        for (int i = 0; i < elements.length; i++) {
            Set<String> childChanges = elements[i]
                                       .updateAssetReferences(deleted, renamedSrc, renamedDest, updated);
            if (childChanges != null) {
                changes.addAll(childChanges);
            }
        }

        if (!changes.isEmpty()) {
            // Any reported change marks the page modified for autosave, preview and save.
            setModified(true);
        }

        return changes;
    }

    /**
     * Return true if this page has a background and thus should respond to context
     * sensitive menu requests for backgounds.
     */
    public boolean hasBackground() {
        return true;
    }

    /**
     * Returns the backgound image for this page.
     *
     * @return        image asset containing background image
     * @see #setBackgroundImageAsset(ImageAsset)
     */
    public ImageAsset getBackgroundImageAsset() {
        return backgroundAsset;
    }

    /**
     * Sets the backgound image for this page.
     *
     * @param        background        image asset for background image
     * @see #getBackgroundImageAsset()
     */
    public synchronized void setBackgroundImageAsset(ImageAsset background) {
        // Null removes the image. If the background colour is also white, the BackgroundElement is
        // removed as well.
        backgroundAsset = background;

        if (!inAdd && !GraphicsEnvironment.isHeadless()) {
            Util.invokeAndWait(new Runnable() {
                public void run() {
                    updateBackgroundElement();
                }
            });
        }

        // The cached image is cleared in every case; a new load is only scheduled when an asset is
        // set.
        backgroundImage = null;
        if (background != null) {
            backgroundImageDirty = true;
        }

        repaint();
    }

    private void updateDirtyBackground() {
        // The flag is cleared before the thread starts, so one load runs per change. If the asset
        // has no best path, the flag is still cleared and no load happens.
        if (backgroundImageDirty && isShowing()) {
            backgroundImageDirty = false;
            if (backgroundAsset != null && backgroundAsset.getBestPath() != null) {
              new Thread(ApplicationFrame.THREAD_GROUP, "BackgroundLoader") { 
                public void run() {
                    loadBackground();
                }
              }.start();
            }
        }
    }

    /**
     * Synchronized with setBackgroundImageAsset and waitFor. Runs on the loader thread, or on the
     * caller's thread when called from waitFor; the finished image is handed to the event thread
     * through invokeLater.
     */
    public synchronized void loadBackground() {
        // XXX: this needs to be cancellable
        // XXX: consolidate with Picture Element loadProc
        if (!GraphicsEnvironment.isHeadless() && backgroundAsset != null) {
            final ServerFile imagePath = backgroundAsset.getBestPath();
            try {
                final Image result;
                Image image = imagePath.getImage();

                // the image isn't in a loadable format
                if(image == null) {
                    throw new FilestoreException(37, "broken image");
                }
                
                // small images are converted to buffered images
                if (image.getWidth(null) < 32 ||
                    image.getHeight(null) < 32) {
                    // Images under 32 pixels in either direction are copied into a BufferedImage
                    // first.
                    result = Util.createBufferedImage(image);
                } else {
                    result = image;
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The result is dropped if the background was cleared or changed while
                        // loading, so a slow load cannot replace a newer background.
                        if (backgroundAsset != null
                            && imagePath.equals(backgroundAsset.getBestPath())) {
                            backgroundImage = result;
                            refreshThumbnail();
                            repaint();
                        }
                    }
                });
            } catch(Exception ex) {
                // inform the user of the problem loading the graphic and proceed.
                ex.printStackTrace();
                if (!Util.isHeadless())
                    JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                  Util.msg("background.error.message",
                                                           backgroundAsset.getDisplayPath()),
                                                  Util.msg("error"),
                                                  JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Wait for images to be fully loaded before returning.  This is mostly useful
     * for thumbnail generation.  (i.e. so we don't end up thumbnailing half
     * loaded images.)
     */
    public synchronized void waitFor() {
        if (!PictureElement.isImageLoadingEnabled()) {
            return;
        }

        // make sure that the background is loaded
        if (backgroundImageDirty) {
            // Loads synchronously on the calling thread instead of waiting for the loader that
            // painting starts.
            loadBackground();
        }

        // make sure all of the image based elements are fully loaded
        Element elements[] = getElements();
        for (int i = 0; i < elements.length; i++) {
            elements[i].waitFor();
        }
    }

    /**
     * Keeps the rule that a BackgroundElement exists exactly when there is an image or a non-white
     * colour. Adding and removing go through addImpl and remove, so the element's icon also joins
     * or leaves the effects panel.
     */
    protected void updateBackgroundElement() {
        BackgroundElement bgElement = (BackgroundElement) getElementOfType("Background");
        if (bgElement != null) {
            // Remove the background element if there is no image and the color is white.
            if (getBackgroundImageAsset() == null
                && Color.WHITE.equals(getBackground())) {
                remove(bgElement);
            } else {
                bgElement.setImageAsset(getBackgroundImageAsset());
                bgElement.setColor(getBackground());
            }
        } else {
            // Add a BackgroundElement if there's a picture or a color.
            // Don't add if there's nothing - we don't want a default background.
            if (getBackgroundImageAsset() != null
                || !Color.WHITE.equals(getBackground())) { // white w/o image = no-op
                bgElement = new BackgroundElement();
                bgElement.setImageAsset(getBackgroundImageAsset());
                bgElement.setColor(getBackground());
                add(bgElement);
            }
        }
    }

    public void setPageAsset(PageAsset pageAsset) {
        // The autosave asset belongs to the old path; the next getAutosavePageAsset call recreates
        // it.
        autosavePageAsset = null;

        PageAsset oldPageAsset = this.pageAsset;
        this.pageAsset = pageAsset;
        firePropertyChange(PAGE_ASSET_PROPERTY, oldPageAsset, pageAsset);
    }

    public void setAutosavePageAsset(PageAsset autosavePageAsset) {
        this.autosavePageAsset = autosavePageAsset;
    }

    /**
     * Returns the PageAsset for displaying this Page
     *
     * @return        the PageAsset or <code>null</code> if the page has not yet been saved
     */
    public PageAsset getPageAsset() {
        return pageAsset;
    }

    /**
     * Returns the PageAsset for autosaving this Page.
     *
     * @return        the autosave PageAsset or <code>null</code> if it doesn't exist
     *                and we were unable to create one.
     */
    public PageAsset getAutosavePageAsset() {
        if (autosavePageAsset == null) {
            createAutosavePageAsset();
        }
        return autosavePageAsset;
    }

    /**
     * Mirrors the page's site-relative path under Site.AUTOSAVE_PATH with '/' separators. Example:
     * site /s and page /s/dir/a.html give AUTOSAVE_PATH + "/dir/a.html". Pages outside the active
     * site, and any IOException, leave the field null, so getAutosavePageAsset tries again on
     * every call. Unsaved pages get a fresh untitled name.
     */
    private void createAutosavePageAsset() {
        try {
            Site site = Site.getActiveSite();
            File sitePath = site.getLocalPath().getCanonicalFile();
            String autosavePath;
            if (pageAsset != null) {
                // The site check appends a separator, so a sibling folder such as /s2 does not
                // match /s.
                File path = pageAsset.getLocalPath().getCanonicalFile();
                
                // don't autosave files that are not in the active site
                if(path.getPath().startsWith(sitePath + File.separator)) {
                    autosavePath = Site.AUTOSAVE_PATH + path.getPath()
                                                            .substring(sitePath.getPath().length());
                    autosavePath = Util.changestr(File.separator, autosavePath, "/");
                } else {
                    return;
                }
            } else {
                autosavePath = Site.AUTOSAVE_PATH + "/" + getAutosaveUniqueName(sitePath);
            }
            Asset asset = site.getAsset(autosavePath);
            try {
                autosavePageAsset = (PageAsset) asset;
                if (autosavePageAsset == null) {
                    autosavePageAsset = site.createPageAsset(autosavePath);
                }
            } catch(ClassCastException ex) {
                // Reports the asset's actual class and path instead of a bare cast failure,
                // keeping the original stack trace.
                ClassCastException ex2
                = new ClassCastException("Asset Class: " + asset.getClass().getName()
                                         + ", Asset Path: " + autosavePath);
                ex2.setStackTrace(ex.getStackTrace());
                throw ex2;
            }
        } catch (IOException ex) {
            // XXX: autosave fails silently
        }
    }

    /**
     * Counts up from 1 until no file of that name exists in the local autosave folder. Only the
     * local file system is checked.
     */
    private String getAutosaveUniqueName(File sitePath) {
        File file;
        int i = 1;
        do {
            file = new File(sitePath,
                            Util.changestr("/", Site.AUTOSAVE_PATH, File.separator)
                    + File.separator 
                    + Util.msg("untitled") + " (" + i + ").html");
            i++;
        } while (file.exists());

        return (file != null) ? file.getName() : null;
    }

    public String getPageFileName() {
        return pageAsset != null ? pageAsset.getName() : Util.msg("untitled");
    }

    public String getDisplayPath() {
        return pageAsset != null ? pageAsset.getDisplayPath() : Util.msg("untitled");
    }

    /**
     * Returns the title of this page.
     *
     * @return the title for this page
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title of this page.
     *
     * @param        title            the new title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the <code>META</code> data <em>keywords</em> for this page.
     *
     * @return the keywords for this page
     */
    public String getKeywords() {
        return keywords;
    }

    /**
     * Sets the <code>META</code> data <em>keywords</em> for this page.
     *
     * @param        keywords    the new keywords
     */
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * Returns the <code>META</code> data <em>author</em> for this page.
     *
     * @return the author
     */
    public String getAuthor() {
        return author;
    }

    /**
     * Sets the <code>META</code> data <em>author</em> for this page.
     *
     * @param        author            the new author
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Return the text color used for normal text during publishing.
     *
     * @return text color
     * @see #setTextColor(java.awt.Color)
     */
    public Color getTextColor() {
        return textColor;
    }

    /**
     * Set the text color used for normal text during publishing.
     *
     * @param        textColor        text color
     * @see #getTextColor()
     */
    public void setTextColor(Color textColor) {
        // Only the text colour rejects null; the link colours accept it.
        if (textColor == null) {
            throw new NullPointerException();
        }

        Color oldTextColor = this.textColor;
        // Compared by reference. An equal but distinct Color is stored, but no event fires because
        // the property change support skips equal values.
        if (textColor != oldTextColor) {
            this.textColor = textColor;
            firePropertyChange(TEXT_COLOR_PROPERTY, oldTextColor, textColor);
        }
    }

    /**
     * Return the link color used for links during publishing.
     *
     * @return link color
     * @see #setLinkColor(java.awt.Color)
     */
    public Color getLinkColor() {
        return linkColor;
    }

    /**
     * Set the link color used for links during publishing.
     *
     * @param linkColor        link color
     * @see #getLinkColor()
     */
    public void setLinkColor(Color linkColor) {
        Color oldLinkColor = this.linkColor;
        if (linkColor != oldLinkColor) {
            this.linkColor = linkColor;
            firePropertyChange(LINK_COLOR_PROPERTY, oldLinkColor, linkColor);
        }
    }

    /**
     * Return the link color used for visited links during publishing.
     *
     * @return visited link color
     * @see #setVisitedLinkColor(java.awt.Color)
     */
    public Color getVisitedLinkColor() {
        return visitedLinkColor;
    }

    /**
     * Set the link color used for visited links during publishing.
     *
     * @param         visitedLinkColor         visited link color
     * @see #getVisitedLinkColor()
     */
    public void setVisitedLinkColor(Color visitedLinkColor) {
        Color oldVisitedLinkColor = this.visitedLinkColor;
        if (visitedLinkColor != oldVisitedLinkColor) {
            this.visitedLinkColor = visitedLinkColor;
            firePropertyChange(VISITED_LINK_COLOR_PROPERTY, 
                               oldVisitedLinkColor, visitedLinkColor);
        }
    }

    /**
     * Return the default font on the page.
     * 
     * @return default font
     */
    public Font getDefaultFont() {
        // The cached font is rebuilt whenever the family or size no longer match.
        if (defaultFont == null
            || !defaultFont.getFamily().equals(getDefaultFontFamily())
            || defaultFont.getSize() != fontSize) {
            defaultFont = new Font(getDefaultFontFamily(), Font.PLAIN,
                                   getDefaultFontSize());
        }
        return defaultFont;
    }    

    /**
     * Gets the default font face for this page
     *
     */
    public String getDefaultFontFamily() {
        return fontFamily;
    }

    /**
     * Sets the default font face for this page
     *
     * @param        fontFamily        face name
     */
    public void setDefaultFontFamily(String fontFamily) {
        String oldFontFamily = this.fontFamily;
        // Compared by reference, as with the colours.
        if (fontFamily != oldFontFamily) {
            this.fontFamily = fontFamily;
            firePropertyChange(DEFAULT_FONT_FAMILY_PROPERTY, 
                               oldFontFamily, fontFamily);
        }
    }
    /**
     * Gets the default font size for this page
     *
     */
    public int getDefaultFontSize() {
        return fontSize;
    }

    /**
     * Sets the default font size for this page
     *
     * @param        fontSize        font size
     */
    public void setDefaultFontSize(int fontSize) {
        int oldFontSize = this.fontSize;
        if (fontSize != oldFontSize) {
            this.fontSize = fontSize;
            firePropertyChange(DEFAULT_FONT_SIZE_PROPERTY, oldFontSize, fontSize);
        }
    }

    /**
     * Request asset collection for all elements on this page.
     *
     * @exception IOException        on I/O error
     */
    public void collectAssets() throws IOException {
        Element elements[] = getElements();
        for (int i = 0; i < elements.length; i++) {
            elements[i].collectAssets();
        }
    }

    /**
     * Returns a string of data for the <code>&lt;HEAD&gt;</code> tag of this page,
     * collected from the unique heads of its elements.
     *
     * @param        context        the publish context
     * @return data headers contributed by elements
     */
    public String getExtraHeaderData(PublishContext context) {
        // A head string contributed by several elements is emitted once.
        Set<String> uniqueHeads = new LinkedHashSet<String>();
        Element elements[] = getElements();
        Arrays.sort(elements);

        for (int i = 0; i < elements.length; i++) {
            String elementUniqueHeads[] = elements[i].getPublishUniqueHeads(context);
            if (elementUniqueHeads != null) {
                for (int j = 0; j < elementUniqueHeads.length; j++) {
                    uniqueHeads.add(elementUniqueHeads[j]);
                }
            }
        }

        StringBuffer result = new StringBuffer();

        for (Iterator<String> i = uniqueHeads.iterator(); i.hasNext(); ) {
            result.append(i.next());
        }
        
        return result.toString();
    }

    public int getNearestXGridLine(int xCoordinate) {
        // The grid size must not be zero, since it is used with % and /.
        int gridSize = ApplicationFrame.getInstance().getGridSize();
        int xOffset = getXMargin() % gridSize;
        // The grid is anchored at the margin. Example: grid 10 and x margin 25 give offset 5, so x
        // 23 snaps to 25 ((23-5)/10 = 1.8, rounded to 2).
        return Math.round((float) (xCoordinate - xOffset) / gridSize) * gridSize + xOffset;
    }

    public int getNearestYGridLine(int yCoordinate) {
        int gridSize = ApplicationFrame.getInstance().getGridSize();
        int yOffset = getYMargin() % gridSize;
        return Math.round((float) (yCoordinate - yOffset) / gridSize) * gridSize + yOffset;
    }

    /**
     * Paint the background of this container.
     */
    protected void paintBackground(Graphics2D g, Rectangle bounds) {
        if (backgroundImage != null) {
            int backgroundWidth = backgroundImage.getWidth(null);
            int backgroundHeight = backgroundImage.getHeight(null);
            // Images larger than 20 pixels in both directions are tiled with drawImage over the
            // clip only, starting at a tile edge. Example: a 50-wide image with clip x 130 and
            // width 200 gives xDelta 30 and tiles at 100, 150, ..., 300.
            if (backgroundWidth > 20 && backgroundHeight > 20) {
                // tile the image over the clip bounds
                int xDelta = bounds.x % backgroundWidth;
                int yDelta = bounds.y % backgroundHeight;
                int startx = bounds.x - xDelta;
                int startY = bounds.y - yDelta;
                int endx = startx + bounds.width + xDelta;
                int endY = startY + bounds.height + yDelta;
                
                for (int x = startx; x < endx; x += backgroundWidth) {
                    for (int y = startY; y < endY; y += backgroundHeight) {
                        g.drawImage(backgroundImage, x, y, this);
                    }
                }
            } else {
                // Use fast TexturePainting for small or narrow images
                g.setPaint(new TexturePaint(Util.createBufferedImage(backgroundImage),
                                            new Rectangle2D.Float(0, 0,
                                                                  backgroundWidth,
                                                                  backgroundHeight)));
                // Smaller images fill the whole page, not just the clip. The texture is anchored
                // at 0,0, so its tiles line up with the drawImage tiles above.
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        } else {
            // With no image, a non-opaque page leaves its background unpainted.
            if (isOpaque()) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }    
        }

    }

    /**
     * Paint the layout-aid grid if it's on.
     */
    protected void paintGrid(Graphics2D g, Rectangle bounds) {
        int xMargin = getXMargin();
        int yMargin = getYMargin();
        if (ApplicationFrame.getInstance().isGridVisible() && decorationsVisible) {
            // Paint the grid, but not in the margin.
            int gridSize = ApplicationFrame.getInstance().getGridSize();
            
            // Clip the grid rectangle to the margined area
            int startx = Math.max(xMargin, bounds.x - ((bounds.x - xMargin) % gridSize));
            int endx = Math.min(getWidth() - xMargin - 1, startx + bounds.width + gridSize);
            int startY = Math.max(yMargin, bounds.y - ((bounds.y - yMargin) % gridSize));
            int endY = Math.min(getHeight() - yMargin - 1, startY + bounds.height + gridSize);

            // The bounds above start at the last grid line at or before the clip, counted from the
            // margin. With margin 20, grid 10 and clip x 37, lines start at 30. The end stays one
            // pixel inside the right and bottom margins.
            g.setColor(GRID_COLOR);
            for (int x = startx; x < endx; x += gridSize) {
                g.drawLine(x, startY, x, endY);
            }
            for (int y = startY; y < endY; y += gridSize) {
                g.drawLine(startx, y, endx, y);
            }
        }
    }

    /**
     * Paint the margins for this Page.
     */
    protected void paintMargin(Graphics2D g, Rectangle bounds) {
        int xMargin = getXMargin();
        int yMargin = getYMargin();

        if (decorationsVisible) {
            // Top margin
            g.setPaint(MARGIN_PAINT);
            // The hatch fills stop one pixel short of the dashed outline drawn below.
            g.fillRect(0, 0, getWidth(), yMargin - 1);
        
            // Left margin
            g.fillRect(0, yMargin - 1, xMargin - 1, getHeight() - yMargin - yMargin + 3);
        
            // Right margin
            g.fillRect(getWidth() - xMargin + 1, yMargin - 1, xMargin - 1,
                    getHeight() - yMargin - yMargin + 3);
        
            // bottom margin
            g.fillRect(0, getHeight() - yMargin + 1, getWidth(), yMargin - 1);
        
            // Draw the marching ants
            g.setPaint(MARGIN_STROKE_PAINT);
            g.setStroke(MARGIN_STROKE);
            // The dashed rectangle runs one pixel outside the addressable area. With width 760 and
            // margin 20 it covers x 19 to 740, while the content spans 20 to 739.
            g.drawRect(xMargin - 1, yMargin - 1, getWidth() - xMargin - xMargin + 1,
                    getHeight() - yMargin - yMargin + 1);
            g.setStroke(DEFAULT_STROKE);
        }
    }

    /**
     * Paint the page background, grid and margins.
     */
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        Rectangle bounds = g2.getClipBounds();
        // A null clip is treated as the whole page.
        if (bounds == null) {
            bounds = new Rectangle(0, 0, getWidth(), getHeight());
        }
        paintBackground(g2, bounds);
        paintGrid(g2, bounds);
        paintMargin(g2, bounds);

        // Runs after painting, so the background is loaded only once the page is actually showing;
        // the loader repaints when it finishes.
        updateDirtyBackground();
    }

    public static Paint createMarginPaint() {
        // A transparent 12 by 12 tile with one diagonal from top right to bottom left; repeated,
        // it forms diagonal hatching.
        BufferedImage image = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();

        g.setColor(new Color(204, 204, 204));
        g.drawLine(11, 0, 0, 11);
        g.dispose();
        return new TexturePaint(image, new Rectangle(0, 0, 12, 12));
    }

    private Paint createOverlapPaint() {
        String text = Util.msg("overlap.indicator.text");
        Font font = new Font("SansSerif", Font.PLAIN, 8);
        FontRenderContext context = new FontRenderContext(new AffineTransform(), true, true);
        GlyphVector vector = font.createGlyphVector(context, text);
        Rectangle bounds = vector.getPixelBounds(context, 0, 0);
        // The tile is the text's pixel bounds plus 4 and 3 pixels of spacing. The outline is
        // shifted by the negative bounds origin so glyphs that rise above the baseline start at
        // the tile corner.
        BufferedImage buffer = new BufferedImage(bounds.width + 4,
                                                 bounds.height + 3,
                                                 BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = buffer.createGraphics();

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(UIManager.getColor("Page.overlapIndicator"));

        // render the indicator text into the texture tile
        g.fill(vector.getOutline(-bounds.x, -bounds.y));
        g.dispose();
        return new TexturePaint(buffer, new Rectangle(0, 0, buffer.getWidth(), buffer.getHeight()));
    }

    // Export overlapPaint attribute
    public Paint getOverlapPaint() {
        if (overlapPaint == null) {
            overlapPaint = createOverlapPaint();
        }
        return overlapPaint;
    }

    /**
     * Paint all of the elements on this page. It also paints
     * any decorations the page might possesses (selection area,
     * overlap markers, etc).
     */
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;

        // Borders are updated before the children paint so they reflect the current selection.
        if (bordersDirty) {
            // Do this again after a global selection change.
            updateBorders();
        }

        // The marquee and overlap marks are drawn after the children so they appear on top of
        // them.
        super.paint(g2);

        if (selectionMarquee != null && decorationsVisible) {
            Color marqueeColor = UIManager.getColor("Page.marqueeColor");
            g2.setColor(marqueeColor);
            // Use XOR mode except on OS 2.
            if (Util.getOS() != 2) {
                g2.setXORMode(Color.WHITE);
            }
            // coordinates count from x,y to x+width-1, y+height-1
            g2.drawRect(selectionMarquee.x, selectionMarquee.y,
                        selectionMarquee.width - 1, selectionMarquee.height - 1);
            g2.setPaintMode();
        }

        // Recomputed here only if the overlap timer has not already done it. The clip is passed so
        // areas already being painted are not queued for repaint again.
        if (overlapRegionsDirty && decorationsVisible) {
            updateOverlapRegions(g2.getClipBounds());
        }

        if (overlap != null && paintOverlapRegions && decorationsVisible) {
            // Paint over the overlap.
            g2.setPaint(getOverlapPaint());
            g2.fill(overlap);
            // Draw an extremely thick border.
            g2.setStroke(new BasicStroke(3));
            g2.setColor(UIManager.getColor("Page.overlapIndicator"));
            g2.draw(overlap);
        }
    }

    /**
     * Override to <code>JComponent.print</code> to hide the selection
     * rectangle.
     */
    public void print(Graphics g) {
        boolean oldVisible = decorationsVisible;
        decorationsVisible = false;
        super.print(g);
        decorationsVisible = oldVisible;
    }

    /**
     * Update the border for all of the elements on this page.
     */
    public void updateBorders() {
        // The border style depends on the selection. A single selected element looks different in
        // and out of edit mode, several selected elements share one style, and unselected ones
        // follow the element-borders preference.
        int count = getSelectedCount();
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof Element) {
                Element element = (Element) c;
                if (!element.isSelected()) {
                    if(Preferences.getBoolean(Preferences.KEY_ELEMENT_BORDERS)) {
                        element.setBorder(100);
                        
                    } else {    
                        element.setBorder(103);
                    }
                } else {
                    if (count == 1) {
                        if (element.isEditMode()) {
                            element.setBorder(104);
                        } else {
                            element.setBorder(101);
                        }
                    } else {
                        element.setBorder(102);
                    }
                }
            }
        }
        bordersDirty = false;
    }

    private void repaintDifference(Rectangle source, Rectangle subtract) {
        // Repaint unless the area is already covered by the region being painted.
        if (subtract == null || !subtract.contains(source)) {
            repaint(source);
        }
    }

    /**
     * Unions the intersections of every pair of visible elements in which at least one is not
     * overlappable. Each pair is compared once (j starts at i+1), so n elements need n(n-1)/2
     * checks.
     */
    private void updateOverlapRegions(Rectangle paintBounds) {
        assert SwingUtilities.isEventDispatchThread() : "not in event dispatch thread";

        if (overlap != null) {
            // Repaint the old overlap region.
            Rectangle bounds = overlap.getBounds();
            // Need -1 and +3 for anti-aliasing
            bounds.x--;
            bounds.y--;
            bounds.width += 3;
            bounds.height += 3;
            repaintDifference(bounds, paintBounds);
        }

        Area overlapArea = null;

        for (int i = 0; i < getComponentCount(); i++) {
            Component c1 = getComponent(i);
            if (c1.isVisible() && c1 instanceof Element) {
                Element e1 = (Element) c1;
                Rectangle bounds1 = e1.getElementBounds();
                for (int j = i + 1; j < getComponentCount(); j++) {
                    Component c2 = getComponent(j);
                    if (c2.isVisible() && c2 instanceof Element) {
                        Element e2 = (Element) c2;
                        // test for overlappable
                        if (!e1.isOverlappable() || !e2.isOverlappable()) {
                            Rectangle bounds2 = e2.getElementBounds();
                            if (bounds1.intersects(bounds2)) {
                                Area intersection = new Area(bounds1.intersection(bounds2));
                                if (overlapArea == null) {
                                    overlapArea = intersection;
                                } else {
                                    overlapArea.add(intersection);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Null when nothing overlaps, which stops the blinking below.
        overlap = overlapArea;

        overlapRegionsDirty = false;
        if (overlap != null) {
            // Repaint the new overlap region.
            Rectangle bounds = overlap.getBounds();
            // Need -1 and +3 for anti-aliasing
            bounds.x--;
            bounds.y--;
            bounds.width += 3;
            bounds.height += 3;
            // A new overlap restarts blinking in the painted phase.
            overlapBlinkTimer.restart();
            paintOverlapRegions = true;
            repaintDifference(bounds, paintBounds);
        } else {
            overlapBlinkTimer.stop();
        }
    }

    public Shape getOverlapRegions() {
        // Brings the overlap up to date on the event thread before returning it.
        Util.invokeAndWait(new Runnable() {
            public void run() {
                if (overlapRegionsDirty) {
                    updateOverlapRegions(null);
                }
            }
        });
        return overlap;
    }

    public void reportOverlapException(final OverlapException e, final String message) {
        Util.invokeAndWait(new Runnable() {
            public void run() {
                PageContainer container
                = (PageContainer) SwingUtilities.getAncestorOfClass(PageContainer.class, Page.this);
                if (container != null) {
                    container.setActivePage(Page.this);
                }
                scrollRectToVisible(e.getOverlapRegions().getBounds());
                JOptionPane.showMessageDialog(Util.getActiveWindow(), message, Util.msg("error"),
                                              JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    public void reportOverlapException(final OverlapException e) {
        reportOverlapException(e, Util.msg("save.error.overlap", getDisplayPath()));
    }

    /**
     * Clears the cached selection and coalesces events. Any number of calls before the queued task
     * runs produce a single "selectedElements" event carrying the selection as it stands then.
     */
    void selectedElementsUpdated() {
        bordersDirty = true;
        selectedElements = null;
        if (!selectedElementsUpdatePending) {
            selectedElementsUpdatePending = true;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The flag is cleared before firing, so a selection change made by a listener
                    // schedules a new event.
                    selectedElementsUpdatePending = false;
                    firePropertyChange("selectedElements", null, getSelectedElements());
                }
            });
        }
        repaint();
    }

    public Dimension getContentDimensions() {
        // ensure containment in both x and y
        int width = 0;
        int height = 0;

        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof Element) {
                Element element = (Element) c;
                if (element.isVisible()) {
                    Rectangle bounds = element.getElementBounds();
                    width = Math.max(width, bounds.x + bounds.width);
                    height = Math.max(height, bounds.y + bounds.height);
                }
            }
        }
        return new Dimension(width, height);
    }

    public BufferedImage createThumbnail() {
        return createThumbnail(150, 175);
    }

    public BufferedImage createThumbnail(final int width, final int height) {
        final BufferedImage thumbnail[] = new BufferedImage[1];
        // This 1x1 placeholder is returned if the painting task does not assign a result.
        thumbnail[0] = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);

        Util.invokeAndWait(new Runnable() {
            public void run() {
                boolean oldDecorationsVisible = decorationsVisible;
                try {
                    decorationsVisible = false;

                    Dimension content = getContentDimensions();

                    // Save full width in case of left- or right-aligned elements.
                    content.width = getWidth();
                    // Width is the full page width. Content height is stretched to the thumbnail's
                    // aspect at that width but capped at the page height. Example: a 760x3000 page
                    // with content 400 high and a 150x175 thumbnail gives height 886.
                    content.height = Math.min(getHeight(),
                                              Math.max(content.height,
                                                       (int) ((float)height / width * content.width)));

                    // Continuing the example: min(150/760, 175/886) is 0.19736, truncated to 0.197
                    // rather than rounded. The scale never goes below 0.001.
                    float scale = Math.min((float) width / content.width,
                                           (float) height / content.height);
                    // round scale to 3 places.
                    scale = Math.max(0.001f, (int) (scale * 1000) / 1000f);

                    BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = result.createGraphics();
                    if (!isOpaque()) {
                        // A page that is not opaque shows what the editor shows behind it.
                        Component behind = getParent();
                        while ((behind != null) && !behind.isOpaque()) {
                            behind = behind.getParent();
                        }
                        g.setColor((behind != null) ? behind.getBackground() : getBackground());
                        g.fillRect(0, 0, width, height);
                    }

                    g.clipRect(0, 0, width, height);
                    g.setTransform(AffineTransform.getScaleInstance(scale, scale));
                    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                       RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                       RenderingHints.VALUE_ANTIALIAS_ON);

                    print(g);
                    // The frame is drawn unscaled after the transform is reset.
                    g.setTransform(new AffineTransform());
                    g.setColor(UIManager.getColor("controlDkShadow"));
                    g.drawRect(0, 0, width - 1, height - 1);
                    g.dispose();

                    thumbnail[0] = result;
                } finally {
                    decorationsVisible = oldDecorationsVisible;
                }
            }
        });

        return thumbnail[0];
    }

    /**
     * Returns whether we are in decoration use mode (edit mode).  In decoration
     * use mode editing decorations such as selection rectangles, grids, etc are
     * painted.
     *
     * @return whether we are in decoration use mode
     * @see #setDecorationsVisible(boolean)
     */
    public boolean decorationsVisible() {
        return decorationsVisible;
    }

    /**
     * Sets whether we are in decoration use mode (edit mode).  In decoration
     * use mode editing decorations such as selection rectangles, grids, etc are
     * painted.  Decorations only apply to UI painting and are not present in
     * printed pages.
     *
     * @param        decorationsVisible            whether we are in decoration use mode
     * @see          #decorationsVisible()
     */
    public void setDecorationsVisible(boolean decorationsVisible) {
        this.decorationsVisible = decorationsVisible;
    }

    private void clearSelectionRect() {
        if (selectionMarquee != null) {
            Rectangle oldRect = selectionMarquee;
            for (int i = 0; i < getComponentCount(); i++) {
                Component c = getComponent(i);
                if (c.isVisible() && c instanceof Element) {
                    // Selects every visible element whose component bounds touch the marquee,
                    // adding to the existing selection. A plain click leaves a zero-size marquee,
                    // which intersects nothing.
                    if (c.getBounds().intersects(selectionMarquee)) {
                        ((Element) c).setSelected(true);
                    }
                }
            }
            selectionMarquee = null;
            repaint(oldRect);
        }
    }

    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);

        if (e.isPopupTrigger()) {
            requestFocus();
            getWindow().setActiveElementContainer(this);
            showPopupMenu(e.getX(), e.getY());
        } else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            mousePressed(e);
        } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
            clearSelectionRect();
        } else if ( e.getID() == MouseEvent.MOUSE_ENTERED) {
            // provide mouse position feedback to the status bar.
            Point p = SwingUtilities.convertPoint(this,
                                                  e.getX(),
                                                  e.getY(),
                                                  getTopLevelPage());
            // Coordinates are converted to the top-level page, so nested pages report page-wide
            // positions.
            ApplicationFrame.getInstance().setStatusBarCoordinates(p.x, p.y);
            if(getWindow() instanceof NavbarFrame) {
                ((NavbarFrame)getWindow()).setStatusBarMessage(null);
            }
            ApplicationFrame.getInstance().setStatusBarMessage(null);
        } else if (e.getID() == MouseEvent.MOUSE_EXITED) {
            ApplicationFrame.getInstance().clearStatusBarCoordinates();
        }
    }

    protected void mousePressed(MouseEvent e) {
        // A press first resolves any marquee still present before starting a new selection.
        clearSelectionRect();
        requestFocus();
        deselectAll();
        getWindow().setActiveElementContainer(this);
        // The press must match the modifier text "Button1" exactly, so a press with a modifier key
        // held does not start a marquee.
        if (MouseEvent.getMouseModifiersText(e.getModifiers()).equals("Button1")) {
            selectionAnchor = new Point(e.getX(), e.getY());
            selectionMarquee = new Rectangle(e.getX(), e.getY(), 0, 0);
        }
        // Focus is requested once more on each of the next two event-queue passes, after the
        // remaining handling of this press.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                requestFocus();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        requestFocus();
                    }
                });
            }
        });
    }

    protected void processMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);

        if (e.getID() == MouseEvent.MOUSE_DRAGGED && selectionMarquee != null) {
            Rectangle oldRect = (Rectangle) selectionMarquee.clone();

            // Normalized against the anchor so width and height stay positive: anchor (100,100)
            // dragged to (40,130) gives x 40, y 100, 60 by 30.
            selectionMarquee.x = Math.min(selectionAnchor.x, e.getX());
            selectionMarquee.y = Math.min(selectionAnchor.y, e.getY());
            selectionMarquee.width = Math.abs(e.getX() - selectionAnchor.x);
            selectionMarquee.height = Math.abs(e.getY() - selectionAnchor.y);

            scrollRectToVisible(new Rectangle(e.getX() - DRAG_SCROLL_MARGIN,
                                              e.getY() - DRAG_SCROLL_MARGIN,
                                              DRAG_SCROLL_MARGIN * 2,
                                              DRAG_SCROLL_MARGIN * 2));

            // Repainting the union lets a shrinking marquee erase its old outline.
            repaint(oldRect.union(selectionMarquee));

            // provide status information
            Point p = SwingUtilities.convertPoint(this,
                                                  e.getX(),
                                                  e.getY(),
                                                  getTopLevelPage());
            ApplicationFrame.getInstance().setStatusBarCoordinateBounds(p.x, 
                                                                        p.y, 
                                                                        selectionMarquee.width, 
                                                                        selectionMarquee.height);
        } else if ( e.getID() == MouseEvent.MOUSE_MOVED) {
            Point p = SwingUtilities.convertPoint(this,
                                                  e.getX(),
                                                  e.getY(),
                                                  getTopLevelPage());
            ApplicationFrame.getInstance().setStatusBarCoordinates(p.x, p.y);
        }
    }

    // UndoManager-related stuff

    /**
     * Whether we are currently proecssing an add to the component hierarchy.
     */
    private boolean inAdd;

    /**
     * Whether elements are currently being inserted by a drop.
     */
    private boolean drop;

    private Stack<CompoundEdit> queuedEdits;

    private UndoManager undoManager = new UndoManager() {
        public boolean addEdit(UndoableEdit edit) {
            // An ended compound edit with no significant child is dropped here, and true is still
            // returned. This covers an empty one from a stop/start pair that collected nothing, so
            // no blank undo step appears.
            if (edit instanceof CompoundEdit) {
                assert !((CompoundEdit)edit).isInProgress();
                if (!((CompoundEdit)edit).isSignificant()) {
                    return true;
                }
            }

            if (!Page.this.isDisplayable()) {
                // ignore edits on pages that are not displayed
                return true;
            }

            boolean result;
            // Only edits that reach the real history mark the page modified and refresh the
            // thumbnail. Queued edits do this later, when their enclosing compound edit is added.
            if (isUndoListening()) {
                setModified(true);

                result = super.addEdit(edit);

                refreshThumbnail();
            } else {
                // peek, not pop: the compound edit stays open for more edits until
                // startUndoListening removes it.
                CompoundEdit queuedEdit = (CompoundEdit)queuedEdits.peek();
                assert edit != queuedEdit : "creating cyclical CompoundEdit";
                queuedEdit.addEdit(edit);
                result = true;
            }

            SiteBuilderWindow window
            = (SiteBuilderWindow) Util.getSiteBuilderWindow(Page.this);
            if (window != null) {
                ((UndoAction)Util.getAction(window, "undo")).updateState();
                ((RedoAction)Util.getAction(window, "redo")).updateState();
            }

            return result;
        }

        // Both undo and redo cast the window to SiteBuilderPageWindow, so this page must sit in
        // one.
        public void undo() {
            super.undo();

            ((SiteBuilderPageWindow)Util.getSiteBuilderWindow(Page.this))
            .updatePreviewPane(Page.THUMBNAIL_REFRESH_DELAY);
        }

        public void redo() {
            super.redo();
            ((SiteBuilderPageWindow) Util.getSiteBuilderWindow(Page.this))
            .updatePreviewPane(Page.THUMBNAIL_REFRESH_DELAY);
        }

    };

    {
        // A page starts with one open compound edit on the stack, so it is not listening at first.
        // Edits made while it is built or loaded collect in that edit until the first
        // startUndoListening call pops it. After that, every stopUndoListening must be matched by
        // exactly one startUndoListening.
        queuedEdits = new Stack<CompoundEdit>();
        queuedEdits.push(new CompoundEdit());
    }

    private UndoableEditListener textUndoManager = new UndoableEditListener() {
        public void undoableEditHappened(UndoableEditEvent e) {
            Element editor = Element.getCurrentEditor();
            // Text edits are credited to the current editor, and only when it is a TextElement;
            // other edits are ignored.
            if ( editor != null && editor instanceof TextElement ){
                undoManager.addEdit(new TextEdit((TextElement)editor, e.getEdit()));                                    
            }
        }
    };

    private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            if ("selected".equals(e.getPropertyName())) {
                selectedElementsUpdated();
            } else if ("editMode".equals(e.getPropertyName())) {
                bordersDirty = true;
                repaint();
            } else if ("overlappable".equals(e.getPropertyName())) {
                overlapRegionsDirty = true;
                // Overlappability changes whether a pair counts, so the overlaps are recomputed.
                overlapRepaintTimer.start();
            }
        }
    };

    /**
     * Moves and resizes only mark overlaps dirty; the timer recomputes them once the burst
     * settles.
     */
    private ComponentListener componentListener = new ComponentAdapter() {
        public void componentMoved(ComponentEvent e) {
            overlapRegionsDirty = true;
            overlapRepaintTimer.start();
        }

        public void componentResized(ComponentEvent e) {
            overlapRegionsDirty = true;
            overlapRepaintTimer.start();
        }
    };

    /**
     * Returns the internal undo manager responsible for tracking page
     * state changes.
     *
     * @return undo manager
     */
    public UndoManager getUndoManager() {
        return undoManager;
    }

    /**
     * Returns the listener responsible for tracking text edits.
     *
     * @return text undo manager
     */
    public UndoableEditListener getTextUndoManager() {
        return textUndoManager;
    }

    public void delayedRequestFocus() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                requestFocus();
            }
        });
    }

    /**
     * Returns the custom HTML output before the page content.
     *
     * @return the HTML before the content
     * @see #setHtmlBefore(java.lang.String)
     */
    public String getHtmlBefore() {
        return htmlBefore;
    }

    /**
     * Sets the custom HTML output before the page content.
     *
     * @param        htmlBefore         HTML to be output before the content
     * @see #getHtmlBefore()
     */
    public void setHtmlBefore(String htmlBefore) {
        this.htmlBefore = htmlBefore;
    }

    /**
     * Returns the custom HTML output inside the page.
     *
     * @return the HTML inside the page
     * @see #setHtmlInside(java.lang.String)
     */
    public String getHtmlInside() {
        return htmlInside;
    }

    /**
     * Sets the custom HTML output inside the page.
     *
     * @param        htmlInside         HTML to be output inside the page
     * @see #getHtmlInside()
     */
    public void setHtmlInside(String htmlInside) {
        this.htmlInside = htmlInside;
    }

    /**
     * Returns the custom HTML output after the page content.
     *
     * @return the HTML after the content
     * @see #setHtmlAfter(java.lang.String)
     */
    public String getHtmlAfter() {
        return htmlAfter;
    }

    /**
     * Sets the custom HTML output after the page content.
     *
     * @param        htmlAfter         HTML to be output after the content
     * @see #getHtmlAfter()
     */
    public void setHtmlAfter(String htmlAfter) {
        this.htmlAfter = htmlAfter;
    }

    /**
     * Returns a copy of this object.
     *
     * @return copy of this object
     */
    public Object clone() {
        // Fields are copied directly, bypassing the setters and the property change events they
        // fire.
        Page result = new Page();

        result.setSize(getSize());

        // XXX: make setters, while loaded, maintain consistency
        // even if we put values directly here

        result.pageAsset = pageAsset;
        // Uses the getter, so cloning may create the autosave asset.
        result.autosavePageAsset = getAutosavePageAsset();
        result.modifiedSinceLastSave = modifiedSinceLastSave;
        result.modifiedSinceLastPreview = modifiedSinceLastPreview;
        result.centered = centered;
        result.title = title;
        result.keywords = keywords;
        result.author = author;
        result.textColor = textColor;
        result.linkColor = linkColor;
        result.visitedLinkColor = visitedLinkColor;
        result.fontFamily = fontFamily;
        result.fontSize = fontSize;
        result.htmlBefore = htmlBefore;
        result.htmlInside = htmlInside;
        result.htmlAfter = htmlAfter;
        result.backgroundImageDirty = backgroundImageDirty;
        result.backgroundImage = backgroundImage;
        result.backgroundAsset = backgroundAsset;
        // The clone recomputes borders and overlaps on its first paint.
        result.bordersDirty = true;
        result.overlapRegionsDirty = true;

        // Margins go through the setters after setSize, so their location check sees the copied
        // size.
        result.setXMargin(getXMargin());
        result.setYMargin(getYMargin());
        
        // copy over the template selection
        result.setTemplateKey(getTemplateKey());

        Element elements[] = getElements();
        for (int i = 0; i < elements.length; i++) {
            // Cloned elements are added through addImpl, which attaches listeners and rebuilds the
            // effects panel.
            result.add((Element) elements[i].clone());
        }

        return result;
    }


    //
    // other nice stuff
    //

    /**
     * Insert the provided <code>Navbar</code> on to the Page.
     *
     * @param        navbar        the navbar element to insert
     */
    public void insertNavbar(NavbarElement navbar) {
        Dimension dim = navbar.getElementSize();

        stopUndoListening();
        try {
            // take the location of any navbar placeholder and remove it
            Point location = null;

            // Walks backwards so removing by index does not skip components. With several
            // placeholders, the location of the lowest-index one is the one kept.
            for (int i = getComponentCount() - 1; i >= 0; i--) {
                if (getComponent(i) instanceof NavbarPlaceholderElement) {
                    location = ( (Element) getComponent(i)).getElementLocation();
                    remove(i);
                }
            }

            // If there is no placeholder, the navbar asset's default location is used, then the
            // top-left margin corner.
            if (location == null) {
                if (navbar.getNavbarPage() != null
                    && navbar.getNavbarPage().getNavbarAsset().getDefaultLocation() != null) {
                    location = navbar.getNavbarPage().getNavbarAsset().getDefaultLocation();
                } else {
                    location = new Point(getXMargin(), getYMargin()); // XXX: margin?
                }
            }
            insertElement(navbar, location.x, location.y, false);
            scrollRectToVisible(navbar.getBounds());

            validateElementLocations();
            getUndoManager().addEdit(new InsertEdit(this, new Element[] {navbar}, null,
                                                    new int[] {getPosition(navbar)}));
        } finally {
            getUndoManager().addEdit(startUndoListening());
        }
    }

    /**
     * Returns true if this page is open (on the display).
     */
    public boolean isOpen() {
        return isDisplayable();
    }

    @SuppressWarnings("unused")
    private void shiftOverlapElements(NavbarElement navbar, Rectangle location) {
        Dimension dim = navbar.getPreferredSize();
        Element[] elements = getElements();
        Rectangle originalBounds;
        // shift sideways for a vertical navbar, down otherwise
        int shiftWidth = 0;
        int shiftHeight = 0;
        if (navbar.getOrientation() == 1) {
            shiftWidth = dim.width + 3;
        } else {
            shiftHeight = dim.height + 3;
        }
        for (int i = 0; i < elements.length; i++) {
            Rectangle rec = SwingUtilities.computeIntersection(location.x,
                                                               location.y,
                                                               location.width,
                                                               location.height,
                                                               elements[i].getElementBounds());
            //finds out whether overlap has occured or not
            if (!(rec.width == 0 && rec.height == 0)) {
                originalBounds = elements[i].getElementBounds();//keep the initial bounds for the undo edit
                elements[i].setElementLocation(originalBounds.x + shiftWidth, originalBounds.y
                                               + shiftHeight);//change the locations
                ChangeBoundsEdit edit
                = new ChangeBoundsEdit((Element) elements[i], originalBounds, ((Element) elements[i])
                                                                                                    .getElementBounds());
                getUndoManager().addEdit(edit);
            }
        }
    }

    /**
     * Utility method for returning the Page content of a page in
     * a potentially nested document.
     */
    public Page getTopLevelPage() {
        return Util.getTopLevelPage(this);
    }

    /**
     * Push all our history onto the floor.  It's never, ever.  Ever
     * coming back.
     */
    public void resetUndoManager() {
        // This leaves the stack empty, so the page is listening afterwards. A caller that stopped
        // listening before the reset and calls startUndoListening later gets an
        // EmptyStackException.
        undoManager.discardAllEdits();
        // discard all of the in-progress CompoundEdits
        while (!queuedEdits.isEmpty()) {
            queuedEdits.pop();
        }
        SiteBuilderWindow window = Util.getSiteBuilderWindow(this);
        if (window != null) {
            ((UndoAction) Util.getAction(window, "undo")).updateState();
            ((RedoAction) Util.getAction(window, "redo")).updateState();
        }
    }

    /**
     * Sets the key of the template this page is based on.
     */
    public void setTemplateKey(String newKey) {
        this.templateKey = newKey;
    }

    /**
     * Returns the key of the template this page is based on.
     */
    public String getTemplateKey() {
        return templateKey;
    }

    public String paramString() {
        return "pageAsset=" + getPageAsset();
    }
}

package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.EditBorder;
import com.yahoo.sitebuilder.ElementLabel;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PingAnimation;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.ResizeBorder;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.XORLineBorder;
import com.yahoo.sitebuilder.dialogs.HtmlPropertiesDialog;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.draganddrop.ObjectTransferable;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReadOnlyPropertyException;
import com.yahoo.sitebuilder.properties.UnsupportedPropertyException;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;
import com.yahoo.sitebuilder.undo.UnlockEdit;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.MouseInputAdapter;

/**
 * Base class of everything placed on a page: pictures, text, tables, form controls, add-ons and
 * page effects.
 *
 * <p>An element is a Swing component with a null-layout parent (a {@link Page} or a table cell).
 * Its <em>element bounds</em> are the bounds of its content; the component itself is larger by
 * the insets of its selection border (see {@link #setBorder(int)}), so the border handles can be
 * drawn around the content without moving it. All the element* accessors work on the element
 * bounds, in the parent's coordinates.</p>
 *
 * <p>A transparent <em>glass pane</em> lies over the content and receives the mouse: a press
 * selects, a drag moves the selection, a click or double click calls the element*Clicked hooks,
 * and presses on the handles of the selection border resize the element through the
 * resizeBorder* hooks. In edit mode the glass pane is hidden so the content itself (a text pane,
 * table cells) gets the mouse.</p>
 *
 * <p>An element publishes its HTML through {@link #publish}; custom HTML may be placed before,
 * inside and after it, and its name and locked features are written as processing comments that
 * the importer reads back.</p>
 */
public class Element extends JComponent implements Comparable<Element> {

    /**
     * Flavor of an <code>Element[]</code> handed over inside this program, as an add-on icon or a
     * page effect icon is dragged onto a page.
     */
    public static final DataFlavor ELEMENT_ARRAY_DATA_FLAVOR;
    static {
        try {
            ELEMENT_ARRAY_DATA_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType
                                                       + ";class=\"" + Element[].class.getName() + "\"");
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.toString());
        }
    }

    /** Size of an element made with the no-argument constructor. */
    public static final int DEFAULT_WIDTH = 100;
    public static final int DEFAULT_HEIGHT = 100;

    /** Border codes of {@link #setBorder(int)}, as the page chooses them. */
    private static final int BORDER_OUTLINE = 100;
    private static final int BORDER_SELECTED = 101;
    private static final int BORDER_MULTIPLE_SELECTED = 102;
    private static final int BORDER_PLAIN = 103;
    private static final int BORDER_EDIT = 104;

    /** Pixels the mouse must travel before a press becomes a move. */
    private static final int DRAG_THRESHOLD = 3;

    /** Horizontal publish alignment values, as SwingConstants gives them. */
    private static final int DEFAULT_HORIZONTAL_ALIGNMENT = SwingConstants.LEFT;
    private static final int DEFAULT_VERTICAL_ALIGNMENT = SwingConstants.TOP;

    /**
     * The innermost element in edit mode. Entering edit mode takes over from any editor that is
     * not an ancestor, so a table stays in edit mode while the text of one of its cells is edited.
     */
    private static Element currentEditor;

    /**
     * A feature of an element that can be locked. A locked axis keeps the element from moving
     * along it; an element with any locked feature counts as protected (it came locked from a
     * template), and changing it asks first (see {@link #checkEditProperties(Element[], String)}).
     * Locks are published as <code>&lt;!--$begin locked [xAxis, yAxis]$--&gt;</code>.
     */
    public enum Feature {
        /** The horizontal position. */
        xAxis,
        /** The vertical position. */
        yAxis;

        /**
         * Returns the feature of that name, ignoring case and surrounding blanks, or null if there
         * is none.
         */
        public static Feature fromString(String name) {
            if (name == null) {
                return null;
            }
            String trimmed = name.trim();
            Feature[] features = values();
            for (int i = 0; i < features.length; i++) {
                if (features[i].name().equalsIgnoreCase(trimmed)) {
                    return features[i];
                }
            }
            return null;
        }
    }

    /**
     * One tab of the element properties dialog. Subclasses implement {@link #apply()}, which
     * checks the tab's input and records the change on the page's undo manager; returning false
     * keeps the dialog open.
     */
    public abstract class PropertiesTab {
        private final String title;
        private final Component content;
        private JTabbedPane tabbedPane;

        /**
         * Creates a tab showing a panel.
         */
        public PropertiesTab(String title, JPanel content) {
            this.title = title;
            this.content = content;
        }

        /**
         * Creates a tab showing the root component of a parsed layout.
         */
        public PropertiesTab(String title, XMLLayout layout) {
            this.title = title;
            this.content = layout.getRootComponent();
        }

        /**
         * Returns the title shown on the tab.
         */
        public String getTitle() {
            return title;
        }

        /**
         * Returns the component shown in the tab.
         */
        public Component getContent() {
            return content;
        }

        /**
         * Applies the tab's values to the element. Returns false if the values are not valid; the
         * dialog then stays open.
         */
        public abstract boolean apply();

        /**
         * Brings this tab to the front of its dialog, e.g. to show an invalid entry.
         */
        public void showTab() {
            if (tabbedPane != null && tabbedPane.indexOfComponent(content) != -1) {
                tabbedPane.setSelectedComponent(content);
            }
        }

        void setTabbedPane(JTabbedPane tabbedPane) {
            this.tabbedPane = tabbedPane;
        }
    }

    /**
     * An icon with the element's display name under it, standing for the element where it is not
     * drawn itself: page effects in the page effects panel, add-ons in the add-on dialog. A press
     * selects the element, a double click edits its properties, the popup trigger shows its
     * context menu and a drag carries the element (or the transferable set on the view) to a
     * page. Listeners of the view ignore events that an earlier listener consumed.
     */
    public class IconView extends JComponent {
        private static final int PAD = 4;
        private static final int GAP = 2;

        private String label;
        private Transferable transferable;

        public IconView() {
            setOpaque(false);
            ToolTipManager.sharedInstance().registerComponent(this);
            addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    if (e.isConsumed() || !isEnabled()) {
                        return;
                    }
                    selectFromIconView(e);
                    if (e.isPopupTrigger()) {
                        showPopupMenu(IconView.this, e.getX(), e.getY());
                    }
                }

                public void mouseReleased(MouseEvent e) {
                    if (!e.isConsumed() && isEnabled() && e.isPopupTrigger()) {
                        showPopupMenu(IconView.this, e.getX(), e.getY());
                    }
                }

                public void mouseClicked(MouseEvent e) {
                    if (!e.isConsumed() && isEnabled() && e.getClickCount() == 2
                        && SwingUtilities.isLeftMouseButton(e)) {
                        editProperties();
                    }
                }
            });
            if (!GraphicsEnvironment.isHeadless()) {
                DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
                    this, DnDConstants.ACTION_COPY, new DragGestureListener() {
                        public void dragGestureRecognized(DragGestureEvent e) {
                            if (isEnabled()) {
                                e.startDrag(DragSource.DefaultCopyDrop, getTransferable());
                            }
                        }
                    });
            }
        }

        /**
         * Returns the element this view stands for.
         */
        public Element getElement() {
            return Element.this;
        }

        /**
         * Sets the text shown under the icon; null shows the element's display name.
         */
        public void setLabel(String label) {
            this.label = label;
            revalidate();
            repaint();
        }

        /**
         * Returns the text shown under the icon.
         */
        public String getLabel() {
            return label != null ? label : getDisplayName();
        }

        /**
         * Sets what a drag of this view carries; null carries the element itself.
         */
        public void setTransferable(Transferable transferable) {
            this.transferable = transferable;
        }

        /**
         * Returns what a drag of this view carries: the transferable set on the view, or else an
         * array holding the element, which the page clones on the drop.
         */
        public Transferable getTransferable() {
            if (transferable != null) {
                return transferable;
            }
            return new ObjectTransferable(ELEMENT_ARRAY_DATA_FLAVOR, new Element[] { Element.this });
        }

        /**
         * Draws the attention of the user to the view, as a new page effect is added.
         */
        public void showAddAnimation() {
            Window window = SwingUtilities.getWindowAncestor(this);
            if (window instanceof JFrame && isShowing()) {
                PingAnimation.showPing((JFrame) window, this);
            }
        }

        public String getToolTipText(MouseEvent e) {
            return getLabel().replace('\n', ' ');
        }

        public Dimension getPreferredSize() {
            if (isPreferredSizeSet()) {
                return super.getPreferredSize();
            }
            Icon displayIcon = getDisplayIcon();
            String[] lines = getLines();
            FontMetrics metrics = getFontMetrics(getViewFont());
            int width = displayIcon != null ? displayIcon.getIconWidth() : 0;
            int height = displayIcon != null ? displayIcon.getIconHeight() : 0;
            for (int i = 0; i < lines.length; i++) {
                width = Math.max(width, metrics.stringWidth(lines[i]));
            }
            if (lines.length > 0) {
                height += GAP + lines.length * metrics.getHeight();
            }
            return new Dimension(width + 2 * PAD, height + 2 * PAD);
        }

        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        protected void paintComponent(Graphics gc) {
            Graphics2D g = (Graphics2D) gc.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                   RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                boolean selected = isSelected();
                if (selected) {
                    g.setColor(uiColor("List.selectionBackground", new Color(184, 207, 229)));
                    g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
                }
                Icon displayIcon = getDisplayIcon();
                int y = PAD;
                if (displayIcon != null) {
                    Icon painted = displayIcon;
                    if (!isEnabled()) {
                        Icon disabled = UIManager.getLookAndFeel().getDisabledIcon(this, displayIcon);
                        if (disabled != null) {
                            painted = disabled;
                        }
                    }
                    painted.paintIcon(this, g, (getWidth() - displayIcon.getIconWidth()) / 2, y);
                    y += displayIcon.getIconHeight() + GAP;
                }
                Font font = getViewFont();
                g.setFont(font);
                FontMetrics metrics = g.getFontMetrics(font);
                if (!isEnabled()) {
                    g.setColor(uiColor("Label.disabledForeground", Color.GRAY));
                } else if (selected) {
                    g.setColor(uiColor("List.selectionForeground", Color.BLACK));
                } else {
                    g.setColor(uiColor("Label.foreground", Color.BLACK));
                }
                String[] lines = getLines();
                for (int i = 0; i < lines.length; i++) {
                    int x = (getWidth() - metrics.stringWidth(lines[i])) / 2;
                    g.drawString(lines[i], x, y + metrics.getAscent());
                    y += metrics.getHeight();
                }
            } finally {
                g.dispose();
            }
        }

        private String[] getLines() {
            String text = getLabel();
            return (text == null || text.length() == 0) ? new String[0] : text.split("\n");
        }

        private Font getViewFont() {
            Font font = getFont();
            if (font == null) {
                font = UIManager.getFont("Label.font");
            }
            return font != null ? font : new Font("Dialog", Font.PLAIN, 11);
        }

        /**
         * A press selects the element alone, or toggles it with the menu shortcut key or shift.
         */
        private void selectFromIconView(MouseEvent e) {
            Container parent = Element.this.getParent();
            if (isToggleModifier(e)) {
                setSelected(!isSelected());
            } else if (!isSelected()) {
                if (parent instanceof ElementContainer) {
                    ((ElementContainer) parent).deselectAll();
                }
                setSelected(true);
            }
            SiteBuilderPageWindow window = getWindow();
            if (window != null && parent instanceof ElementContainer) {
                window.setActiveElementContainer((ElementContainer) parent);
            }
        }
    }

    /**
     * Routes the mouse events of the element itself and of its glass pane to the selection, move
     * and resize handling. Events are converted to this element's coordinates first.
     */
    private class ElementMouseHandler extends MouseInputAdapter {
        public void mousePressed(MouseEvent e) {
            MouseEvent event = convert(e);
            pressLocation = -1;
            if (event.isPopupTrigger()) {
                popupPressed(event);
                return;
            }
            if (!SwingUtilities.isLeftMouseButton(event)) {
                return;
            }
            int location = getClickLocation(event.getX(), event.getY());
            if (location >= 1 && location <= 8) {
                pressLocation = location;
                resizeBorderMousePressed(event);
            } else {
                pressLocation = location == 9 ? 9 : 0;
                elementMousePressed(event);
            }
        }

        public void mouseDragged(MouseEvent e) {
            MouseEvent event = convert(e);
            if (pressLocation >= 1 && pressLocation <= 8) {
                resizeBorderDrag(event);
            } else if (pressLocation == 0 || pressLocation == 9) {
                elementDrag(event);
            }
        }

        public void mouseReleased(MouseEvent e) {
            MouseEvent event = convert(e);
            int location = pressLocation;
            if (location >= 1 && location <= 8) {
                resizeBorderMouseReleased(event);
            } else if (location == 0 || location == 9) {
                elementMouseReleased(event);
            }
            if (event.isPopupTrigger()) {
                popupPressed(event);
            }
        }

        public void mouseClicked(MouseEvent e) {
            MouseEvent event = convert(e);
            if (!SwingUtilities.isLeftMouseButton(event) || (pressLocation >= 1 && pressLocation <= 8)) {
                return;
            }
            if (event.getClickCount() == 1) {
                elementSingleClicked(event);
            } else if (event.getClickCount() == 2 && editMode && pressLocation > 0) {
                // in edit mode the content has the mouse: this is the border, so the properties
                editSoleSelection();
            } else if (event.getClickCount() == 2) {
                elementDoubleClicked(event);
            }
        }

        public void mouseMoved(MouseEvent e) {
            MouseEvent event = convert(e);
            updateCursor(getClickLocation(event.getX(), event.getY()));
            ApplicationFrame frame = ApplicationFrame.getInstance();
            Page topLevelPage = getTopLevelPage();
            if (frame != null && topLevelPage != null) {
                Point p = SwingUtilities.convertPoint(Element.this, event.getPoint(), topLevelPage);
                frame.setStatusBarCoordinates(p.x, p.y);
            }
        }

        private MouseEvent convert(MouseEvent e) {
            Component source = e.getComponent();
            return source == Element.this ? e : SwingUtilities.convertMouseEvent(source, e, Element.this);
        }
    }

    //
    // Instance members
    //

    /** The component over the content that receives the mouse; null if the element has none. */
    protected Component glassPane;

    /** The element's own icon, read from the "icon" element property; add-ons paint it. */
    protected Icon icon;

    private String iconPath;
    private boolean propertySizeSet;

    private final ElementMouseHandler mouseHandler = new ElementMouseHandler();

    private boolean selected;
    private boolean editMode;
    private int borderType = BORDER_PLAIN;
    private String borderLabel;

    private String label;
    private String displayName;
    private Icon displayIcon;
    private IconView iconView;

    private boolean widthSizable = true;
    private boolean heightSizable = true;
    private boolean overlappable;
    private boolean defaultOpaque = true;
    private boolean pageEffect;
    private boolean onePerPage;
    private boolean formElement;
    private boolean lockMessageVisible;
    private boolean glassPaneIsMessage;
    private final Set<Feature> locked = EnumSet.noneOf(Feature.class);

    private String htmlBefore;
    private String htmlInside;
    private String htmlAfter;
    private int publishHorizontalAlignment = DEFAULT_HORIZONTAL_ALIGNMENT;
    private int publishVerticalAlignment = DEFAULT_VERTICAL_ALIGNMENT;

    /** Set by writeName, so writeEndFlags closes the name it opened. */
    private boolean nameWritten;

    private PropertySet elementPropertySet;

    // mouse state of the current press
    private int pressLocation = -1;
    private Point pressPoint;
    private Rectangle resizeStartBounds;
    private Rectangle resizeStartElementBounds;
    private Map<Element, Rectangle> moveStartBounds;
    private boolean moving;

    /**
     * Creates an element of the default size.
     */
    public Element() {
        this(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * Creates an element of the given element size.
     */
    public Element(int width, int height) {
        setLayout(new ElementLayout());
        super.setOpaque(false);
        setSize(width, height);
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        JPanel defaultGlassPane = new JPanel();
        defaultGlassPane.setOpaque(false);
        setGlassPane(defaultGlassPane);
    }

    //
    // Type, name and display
    //

    /**
     * Returns the type of the element ("Picture", "Table", ...). By default the class name
     * without its "Element" suffix.
     */
    public String getElementType() {
        Class<?> c = getClass();
        while (c.isAnonymousClass() && c.getSuperclass() != null) {
            c = c.getSuperclass();
        }
        String name = c.getSimpleName();
        if (name.endsWith("Element") && name.length() > "Element".length()) {
            name = name.substring(0, name.length() - "Element".length());
        }
        return name;
    }

    /**
     * Returns the category of the element. A page holds at most one element of a category when
     * the element is one per page. By default the category is the type.
     */
    public String getElementCategory() {
        return getElementType();
    }

    /**
     * Returns the name shown to the user for this element: the one set, or the message
     * <code>element.&lt;type&gt;.name</code>, or the type. It may hold line breaks.
     */
    public String getDisplayName() {
        if (displayName != null) {
            return displayName;
        }
        String name = Util.optMsg("element." + getElementType() + ".name");
        return name != null ? name : getElementType();
    }

    /**
     * Sets the name shown to the user for this element; null restores the default.
     */
    public void setDisplayName(String displayName) {
        String old = this.displayName;
        this.displayName = displayName;
        firePropertyChange("displayName", old, displayName);
        if (iconView != null) {
            iconView.revalidate();
            iconView.repaint();
        }
    }

    /**
     * Returns the icon standing for this element: the one set, else the element's own icon, else
     * the add-on icon named by the message <code>element.&lt;type&gt;.icon</code>.
     */
    public Icon getDisplayIcon() {
        if (displayIcon != null) {
            return displayIcon;
        }
        if (icon != null) {
            return icon;
        }
        return Util.getIcon(Util.optMsg("element." + getElementType() + ".icon"), "addons");
    }

    /**
     * Sets the icon standing for this element; null restores the default.
     */
    public void setDisplayIcon(Icon displayIcon) {
        this.displayIcon = displayIcon;
        if (iconView != null) {
            iconView.revalidate();
            iconView.repaint();
        }
    }

    /**
     * Returns the text shown in the label of the selection border, or null.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the text shown in the label of the selection border; null shows no label.
     */
    public void setLabel(String label) {
        this.label = label;
        if (borderType == BORDER_SELECTED || borderType == BORDER_MULTIPLE_SELECTED
            || borderType == BORDER_EDIT) {
            applyBorder(borderType);
        }
    }

    /**
     * Returns the view standing for this element in the page effects panel or the add-on dialog.
     * The same view is returned on every call.
     */
    public IconView getIconView() {
        if (iconView == null) {
            iconView = new IconView();
        }
        return iconView;
    }

    //
    // Containment
    //

    /**
     * Returns the page or table cell that holds this element, or null.
     */
    public Page getPage() {
        return (Page) SwingUtilities.getAncestorOfClass(Page.class, this);
    }

    /**
     * Returns the outermost page this element is on, through any enclosing table cells, or null.
     */
    public Page getTopLevelPage() {
        Page page = getPage();
        while (page != null) {
            Page parent = (Page) SwingUtilities.getAncestorOfClass(Page.class, page);
            if (parent == null) {
                break;
            }
            page = parent;
        }
        return page;
    }

    /**
     * Returns the nearest enclosing element container (a page, a table cell or a table), or null.
     */
    public ElementContainer getElementContainer() {
        return (ElementContainer) SwingUtilities.getAncestorOfClass(ElementContainer.class, this);
    }

    /**
     * Returns the window this element is shown in, or null.
     */
    public SiteBuilderPageWindow getWindow() {
        return (SiteBuilderPageWindow) SwingUtilities.getAncestorOfClass(SiteBuilderPageWindow.class, this);
    }

    //
    // Bounds
    //

    /**
     * Returns the bounds of the content, in the parent's coordinates: the component bounds less
     * the border insets.
     */
    public Rectangle getElementBounds() {
        Insets insets = getInsets();
        return new Rectangle(getX() + insets.left, getY() + insets.top,
                             getWidth() - insets.left - insets.right,
                             getHeight() - insets.top - insets.bottom);
    }

    /**
     * Moves and sizes the content to the given bounds, in the parent's coordinates.
     */
    public void setElementBounds(Rectangle bounds) {
        setElementBounds(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /**
     * Moves and sizes the content to the given bounds, in the parent's coordinates.
     */
    public void setElementBounds(int x, int y, int width, int height) {
        Insets insets = getInsets();
        setBounds(x - insets.left, y - insets.top,
                  width + insets.left + insets.right, height + insets.top + insets.bottom);
    }

    /**
     * Returns the bounds of the content in this element's own coordinates.
     */
    public Rectangle getInnerBounds() {
        Insets insets = getInsets();
        return new Rectangle(insets.left, insets.top,
                             Math.max(0, getWidth() - insets.left - insets.right),
                             Math.max(0, getHeight() - insets.top - insets.bottom));
    }

    public Point getElementLocation() {
        Insets insets = getInsets();
        return new Point(getX() + insets.left, getY() + insets.top);
    }

    public void setElementLocation(Point location) {
        setElementLocation(location.x, location.y);
    }

    public void setElementLocation(int x, int y) {
        Insets insets = getInsets();
        setLocation(x - insets.left, y - insets.top);
    }

    public int getElementX() {
        return getX() + getInsets().left;
    }

    public int getElementY() {
        return getY() + getInsets().top;
    }

    public Dimension getElementSize() {
        Insets insets = getInsets();
        return new Dimension(getWidth() - insets.left - insets.right,
                             getHeight() - insets.top - insets.bottom);
    }

    public void setElementSize(Dimension size) {
        setElementSize(size.width, size.height);
    }

    public void setElementSize(int width, int height) {
        Insets insets = getInsets();
        setSize(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }

    public int getElementWidth() {
        Insets insets = getInsets();
        return getWidth() - insets.left - insets.right;
    }

    public int getElementHeight() {
        Insets insets = getInsets();
        return getHeight() - insets.top - insets.bottom;
    }

    /**
     * Resizes the content to the given size around its centre. An element that is not on a page
     * yet keeps its location.
     */
    public void resizeFromCenter(int width, int height) {
        if (getParent() == null) {
            setElementSize(width, height);
            return;
        }
        Rectangle bounds = getElementBounds();
        int centerX = bounds.x + bounds.width / 2;
        int centerY = bounds.y + bounds.height / 2;
        setElementBounds(centerX - width / 2, centerY - height / 2, width, height);
    }

    public void resizeFromCenter(Dimension size) {
        resizeFromCenter(size.width, size.height);
    }

    public boolean isWidthSizable() {
        return widthSizable;
    }

    /**
     * Sets whether the user may change the width; the border then shows no width handles.
     */
    public void setWidthSizable(boolean widthSizable) {
        this.widthSizable = widthSizable;
        repaint();
    }

    public boolean isHeightSizable() {
        return heightSizable;
    }

    /**
     * Sets whether the user may change the height; the border then shows no height handles.
     */
    public void setHeightSizable(boolean heightSizable) {
        this.heightSizable = heightSizable;
        repaint();
    }

    /**
     * Corrects the bounds the user drags the element to, before they are set. Positions and
     * edges are snapped to the page grid when it is on (the inner area, not the border, lies on
     * the grid), the size is kept above the minimum size, and the result is kept on the page
     * with {@link #snapToPageBounds}. Bounds are component bounds in the parent's coordinates;
     * the click location is the one {@link ResizeBorder#getClickLocation} gives (0 and 9 move).
     */
    protected Rectangle computeActualBounds(int clickLocation, int desiredX, int desiredY,
                                            int desiredWidth, int desiredHeight) {
        Rectangle result = new Rectangle(desiredX, desiredY, desiredWidth, desiredHeight);
        Insets insets = getInsets();
        Page page = getPage();
        if (page != null && isGridEnabled()) {
            if (isMove(clickLocation)) {
                result.x = page.getNearestXGridLine(result.x + insets.left) - insets.left;
                result.y = page.getNearestYGridLine(result.y + insets.top) - insets.top;
            } else {
                int right = result.x + result.width;
                int bottom = result.y + result.height;
                if (movesLeftEdge(clickLocation)) {
                    result.x = page.getNearestXGridLine(result.x + insets.left) - insets.left;
                }
                if (movesTopEdge(clickLocation)) {
                    result.y = page.getNearestYGridLine(result.y + insets.top) - insets.top;
                }
                if (movesRightEdge(clickLocation)) {
                    right = page.getNearestXGridLine(right - insets.right) + insets.right;
                }
                if (movesBottomEdge(clickLocation)) {
                    bottom = page.getNearestYGridLine(bottom - insets.bottom) + insets.bottom;
                }
                result.width = right - result.x;
                result.height = bottom - result.y;
            }
        }

        if (!isMove(clickLocation)) {
            Dimension minimum = getMinimumSize();
            int minimumWidth = Math.max(minimum.width, insets.left + insets.right + 1);
            int minimumHeight = Math.max(minimum.height, insets.top + insets.bottom + 1);
            if (result.width < minimumWidth) {
                if (movesLeftEdge(clickLocation)) {
                    result.x -= minimumWidth - result.width;
                }
                result.width = minimumWidth;
            }
            if (result.height < minimumHeight) {
                if (movesTopEdge(clickLocation)) {
                    result.y -= minimumHeight - result.height;
                }
                result.height = minimumHeight;
            }
        }
        return snapToPageBounds(clickLocation, result.x, result.y, result.width, result.height);
    }

    /**
     * Keeps component bounds on the page: the content may not leave the parent's area inside its
     * margins. A move shifts the bounds back; a resize clamps the edges being dragged. Only the
     * outermost page limits the right and bottom edges, since table cells grow with their
     * content.
     */
    public Rectangle snapToPageBounds(int clickLocation, int x, int y, int width, int height) {
        Rectangle result = new Rectangle(x, y, width, height);
        Container parent = getParent();
        if (parent == null) {
            return result;
        }
        Insets insets = getInsets();
        Insets parentInsets = parent.getInsets();
        int minX = parentInsets.left - insets.left;
        int minY = parentInsets.top - insets.top;
        boolean limitFar = parent == getTopLevelPage();
        int maxRight = parent.getWidth() - parentInsets.right + insets.right;
        int maxBottom = parent.getHeight() - parentInsets.bottom + insets.bottom;

        if (isMove(clickLocation)) {
            if (limitFar) {
                result.x = Math.min(result.x, maxRight - result.width);
                result.y = Math.min(result.y, maxBottom - result.height);
            }
            result.x = Math.max(result.x, minX);
            result.y = Math.max(result.y, minY);
        } else {
            if (movesLeftEdge(clickLocation) && result.x < minX) {
                result.width -= minX - result.x;
                result.x = minX;
            }
            if (movesTopEdge(clickLocation) && result.y < minY) {
                result.height -= minY - result.y;
                result.y = minY;
            }
            if (limitFar && movesRightEdge(clickLocation) && result.x + result.width > maxRight) {
                result.width = maxRight - result.x;
            }
            if (limitFar && movesBottomEdge(clickLocation) && result.y + result.height > maxBottom) {
                result.height = maxBottom - result.y;
            }
        }
        return result;
    }

    /**
     * Sets the bounds the user dragged the element to, as {@link #computeActualBounds} corrects
     * them.
     */
    protected void setDragBounds(int clickLocation, int desiredX, int desiredY,
                                 int desiredWidth, int desiredHeight) {
        setBounds(computeActualBounds(clickLocation, desiredX, desiredY, desiredWidth, desiredHeight));
        validate();
    }

    //
    // Selection, edit mode and borders
    //

    public boolean isSelected() {
        return selected;
    }

    /**
     * Selects or deselects this element. Deselecting ends edit mode. Fires "selected".
     */
    public void setSelected(boolean selected) {
        if (this.selected == selected) {
            return;
        }
        this.selected = selected;
        if (!selected && editMode) {
            setEditMode(false);
        }
        firePropertyChange("selected", Boolean.valueOf(!selected), Boolean.valueOf(selected));
        repaint();
        if (iconView != null) {
            iconView.repaint();
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Starts or ends editing the element in place. While editing, the glass pane is hidden so the
     * content gets the mouse, and this element is the current editor. Fires "editMode".
     */
    public void setEditMode(boolean editMode) {
        if (this.editMode == editMode) {
            return;
        }
        if (editMode) {
            if (currentEditor == null || SwingUtilities.isDescendingFrom(this, currentEditor)) {
                // this element lies inside the current editor (a table whose cell is edited)
                currentEditor = this;
            } else if (!SwingUtilities.isDescendingFrom(currentEditor, this)) {
                // an unrelated editor stops; an editor inside this element stays the innermost
                currentEditor.setEditMode(false);
                currentEditor = this;
            }
        } else {
            if (currentEditor != null && currentEditor != this
                && SwingUtilities.isDescendingFrom(currentEditor, this)) {
                currentEditor.setEditMode(false);
            }
            if (currentEditor == this) {
                currentEditor = findEditingAncestor();
            }
        }
        this.editMode = editMode;
        if (glassPane != null) {
            glassPane.setVisible(!editMode);
        }
        firePropertyChange("editMode", Boolean.valueOf(!editMode), Boolean.valueOf(editMode));
        repaint();
    }

    /**
     * Returns the innermost element in edit mode, or null.
     */
    public static Element getCurrentEditor() {
        return currentEditor;
    }

    /**
     * An element leaving the display stops being the current editor, so no editor of a closed
     * page is kept.
     */
    public void removeNotify() {
        if (currentEditor != null
            && (currentEditor == this || SwingUtilities.isDescendingFrom(currentEditor, this))) {
            currentEditor = null;
        }
        super.removeNotify();
    }

    private Element findEditingAncestor() {
        Container c = getParent();
        while (c != null) {
            if (c instanceof Element && ((Element) c).isEditMode()) {
                return (Element) c;
            }
            c = c.getParent();
        }
        return null;
    }

    /**
     * Sets the border for the state the page found the element in: 100 the outline of an
     * unselected element, 101 the resize border of a single selection, 102 the border of a
     * multiple selection, 103 no border, 104 the edit border. The element bounds stay where they
     * are; the component grows or shrinks by the border insets.
     */
    public void setBorder(int border) {
        if (border == borderType && equal(label, borderLabel)) {
            return;
        }
        applyBorder(border);
    }

    private void applyBorder(int type) {
        Rectangle bounds = getElementBounds();
        borderType = type;
        borderLabel = label;
        Color color = uiColor("Element.borderColor", Color.GRAY);
        Component labelComponent = label != null ? new ElementLabel(label) : null;
        Border border;
        switch (type) {
        case BORDER_OUTLINE:
            border = new XORLineBorder(color, 1);
            break;
        case BORDER_SELECTED:
            border = new ResizeBorder(color, labelComponent);
            break;
        case BORDER_MULTIPLE_SELECTED:
            border = new XORLineBorder(color, 3, labelComponent);
            break;
        case BORDER_EDIT:
            border = new EditBorder(color, labelComponent);
            break;
        default:
            borderType = BORDER_PLAIN;
            border = null;
            break;
        }
        setBorder(border);
        setElementBounds(bounds);
        revalidate();
        repaint();
    }

    /**
     * Advances the marching ants of the selection border by one step.
     */
    public void nextSelectionAnimationFrame() {
        Border border = getBorder();
        if (selected && border instanceof XORLineBorder && isShowing()) {
            ((XORLineBorder) border).incrementPhase();
            Insets insets = getInsets();
            int width = getWidth();
            int height = getHeight();
            repaint(0, 0, width, insets.top);
            repaint(0, height - insets.bottom, width, insets.bottom);
            repaint(0, 0, insets.left, height);
            repaint(width - insets.right, 0, insets.right, height);
        }
    }

    /**
     * Outside the content only the live parts of a resize border (handles and the move band)
     * belong to the element, so clicks on the rest of the border reach what lies below.
     */
    public boolean contains(int x, int y) {
        Border border = getBorder();
        if (border instanceof ResizeBorder && selected) {
            if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
                return false;
            }
            return getClickLocation(x, y) != -1;
        }
        return super.contains(x, y);
    }

    /**
     * Returns where a point of this element lies: 0 the content, 1 to 8 a resize handle
     * (clockwise from the top left), 9 the move band of the border, -1 elsewhere.
     */
    private int getClickLocation(int x, int y) {
        Border border = getBorder();
        if (getInnerBounds().contains(x, y)) {
            return 0;
        }
        if (border instanceof ResizeBorder && selected) {
            if (isOnBorderLabel((ResizeBorder) border, x, y)) {
                return 9;
            }
            int location = ((ResizeBorder) border).getClickLocation(x, y, this);
            if (location >= 1 && location <= 8 && !isLocationSizable(location)) {
                return 9;
            }
            return location;
        }
        return (x >= 0 && y >= 0 && x < getWidth() && y < getHeight()) ? 9 : -1;
    }

    /**
     * Whether a point lies on the label of a resize border, or where an edit border draws it (7
     * pixels above its padding line): the label belongs to the move band.
     */
    private boolean isOnBorderLabel(ResizeBorder border, int x, int y) {
        Component label = border.getLabel();
        Insets insets = getInsets();
        int top = border.getPadding(this) - 7;
        return label != null && x >= insets.left && x < insets.left + label.getMinimumSize().width
            && y >= top && y < insets.top;
    }

    private boolean isLocationSizable(int location) {
        boolean horizontal = movesLeftEdge(location) || movesRightEdge(location);
        boolean vertical = movesTopEdge(location) || movesBottomEdge(location);
        return (!horizontal || widthSizable) && (!vertical || heightSizable);
    }

    private void updateCursor(int location) {
        int cursor;
        switch (location) {
        case 1: cursor = Cursor.NW_RESIZE_CURSOR; break;
        case 2: cursor = Cursor.N_RESIZE_CURSOR; break;
        case 3: cursor = Cursor.NE_RESIZE_CURSOR; break;
        case 4: cursor = Cursor.E_RESIZE_CURSOR; break;
        case 5: cursor = Cursor.SE_RESIZE_CURSOR; break;
        case 6: cursor = Cursor.S_RESIZE_CURSOR; break;
        case 7: cursor = Cursor.SW_RESIZE_CURSOR; break;
        case 8: cursor = Cursor.W_RESIZE_CURSOR; break;
        case 9: cursor = Cursor.MOVE_CURSOR; break;
        default: cursor = Cursor.DEFAULT_CURSOR; break;
        }
        setCursor(Cursor.getPredefinedCursor(cursor));
    }

    //
    // Glass pane
    //

    /**
     * Returns the component over the content that receives the mouse, or null.
     */
    public Component getGlassPane() {
        return glassPane;
    }

    /**
     * Replaces the glass pane. It is laid over the content, gets the element's mouse listeners
     * and is hidden while the element is in edit mode. Null leaves the content uncovered; the
     * element then receives the mouse itself.
     */
    public void setGlassPane(JComponent newGlassPane) {
        // PictureElement clears its glass pane on every paint; an unchanged pane must not ask
        // for another layout and paint.
        if (newGlassPane == glassPane) {
            return;
        }
        if (glassPane != null) {
            removeGlassPaneListeners(glassPane);
            if (glassPane.getParent() == this) {
                remove(glassPane);
            }
        }
        glassPane = newGlassPane;
        glassPaneIsMessage = false;
        if (newGlassPane != null) {
            add(newGlassPane, 0);
            addGlassPaneListeners(newGlassPane);
            newGlassPane.setVisible(!editMode);
            newGlassPane.setBounds(getInnerBounds());
        }
        revalidate();
        repaint();
    }

    /**
     * Shows a message over the content (for example while a picture loads) in place of the glass
     * pane. The element's background is painted behind the message.
     */
    public void setGlassPaneMessage(String message) {
        AdvancedLabel messageLabel = new AdvancedLabel(message, SwingConstants.CENTER);
        messageLabel.setOpaque(false);
        messageLabel.setAntialiased(true);
        Font font = UIManager.getFont("Label.font");
        if (font != null) {
            messageLabel.setFont(font.deriveFont(Font.PLAIN, Math.max(9f, font.getSize2D() - 2)));
        }
        messageLabel.setForeground(uiColor("Label.foreground", Color.BLACK));
        setGlassPane(messageLabel);
        glassPaneIsMessage = true;
    }

    /**
     * Attaches the element's mouse handling to a glass pane.
     */
    protected void addGlassPaneListeners(Component glassPane) {
        glassPane.addMouseListener(mouseHandler);
        glassPane.addMouseMotionListener(mouseHandler);
    }

    /**
     * Detaches the element's mouse handling from a glass pane.
     */
    protected void removeGlassPaneListeners(Component glassPane) {
        glassPane.removeMouseListener(mouseHandler);
        glassPane.removeMouseMotionListener(mouseHandler);
    }

    /**
     * Keeps the glass pane in front of the children added after it.
     */
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        if (glassPane != null && comp != glassPane && glassPane.getParent() == this
            && getComponentZOrder(glassPane) != 0) {
            setComponentZOrder(glassPane, 0);
        }
    }

    /**
     * Children overlap (the glass pane lies over the content), so Swing must not assume they
     * tile.
     */
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }

    //
    // Mouse hooks
    //

    /**
     * A press on the content or the move band: gives the element the focus, makes its container
     * the active one and selects it (alone, or toggled with shift or the menu shortcut key). A
     * selected element then follows the drag together with the other selected elements of its
     * container.
     */
    protected void elementMousePressed(MouseEvent e) {
        requestFocus();
        ElementContainer container = getElementContainer();
        activateContainer(container);
        if (isToggleModifier(e)) {
            setSelected(!isSelected());
        } else if (!isSelected()) {
            if (container != null) {
                container.deselectAll();
            }
            setSelected(true);
        }

        moving = false;
        moveStartBounds = null;
        Container parent = getParent();
        if (isSelected() && parent != null) {
            pressPoint = SwingUtilities.convertPoint(this, e.getPoint(), parent);
            moveStartBounds = new LinkedHashMap<Element, Rectangle>();
            moveStartBounds.put(this, getElementBounds());
            if (container != null) {
                Element[] selection = container.getSelectedElements();
                for (int i = 0; i < selection.length; i++) {
                    if (selection[i] != this && selection[i].getParent() == parent
                        && !selection[i].isPageEffect()) {
                        moveStartBounds.put(selection[i], selection[i].getElementBounds());
                    }
                }
            }
        }
    }

    /**
     * A drag from the content or the move band: moves the selected elements of the container by
     * the distance dragged, snapped to the grid and kept on the page. Locked axes do not move; a
     * fully locked element shows its lock message instead.
     */
    protected void elementDrag(MouseEvent e) {
        Container parent = getParent();
        if (moveStartBounds == null || parent == null) {
            return;
        }
        Point p = SwingUtilities.convertPoint(this, e.getPoint(), parent);
        int dx = p.x - pressPoint.x;
        int dy = p.y - pressPoint.y;
        if (!moving) {
            if (Math.abs(dx) < DRAG_THRESHOLD && Math.abs(dy) < DRAG_THRESHOLD) {
                return;
            }
            moving = true;
        }

        // snap the dragged element, then move the others by the same amount
        Rectangle start = moveStartBounds.get(this);
        Insets insets = getInsets();
        Rectangle desired = computeMoveBounds(start.x + dx - insets.left, start.y + dy - insets.top,
                                              start.width + insets.left + insets.right,
                                              start.height + insets.top + insets.bottom);
        dx = desired.x + insets.left - start.x;
        dy = desired.y + insets.top - start.y;

        // keep the whole group on the page
        Rectangle group = null;
        for (Iterator<Rectangle> i = moveStartBounds.values().iterator(); i.hasNext();) {
            Rectangle r = i.next();
            group = group == null ? new Rectangle(r) : group.union(r);
        }
        Insets parentInsets = parent.getInsets();
        if (parent == getTopLevelPage()) {
            dx = Math.min(dx, parent.getWidth() - parentInsets.right - (group.x + group.width));
            dy = Math.min(dy, parent.getHeight() - parentInsets.bottom - (group.y + group.height));
        }
        dx = Math.max(dx, parentInsets.left - group.x);
        dy = Math.max(dy, parentInsets.top - group.y);

        for (Iterator<Map.Entry<Element, Rectangle>> i = moveStartBounds.entrySet().iterator(); i.hasNext();) {
            Map.Entry<Element, Rectangle> entry = i.next();
            Element element = entry.getKey();
            Rectangle bounds = entry.getValue();
            boolean xLocked = element.isLocked(Feature.xAxis);
            boolean yLocked = element.isLocked(Feature.yAxis);
            if (xLocked && yLocked) {
                element.setLockMessageVisible(true);
            } else {
                element.setElementLocation(xLocked ? bounds.x : bounds.x + dx,
                                           yLocked ? bounds.y : bounds.y + dy);
            }
        }

        if (parent instanceof JComponent) {
            int margin = Page.DRAG_SCROLL_MARGIN;
            ((JComponent) parent).scrollRectToVisible(new Rectangle(p.x - margin, p.y - margin,
                                                                    margin * 2, margin * 2));
        }
        showBoundsInStatusBar();
    }

    /**
     * The end of a press on the content or the move band: a move is recorded as one undoable
     * change of the moved elements' bounds, and the container puts back any element left
     * outside its area.
     */
    protected void elementMouseReleased(MouseEvent e) {
        if (moveStartBounds != null) {
            for (Iterator<Element> i = moveStartBounds.keySet().iterator(); i.hasNext();) {
                i.next().setLockMessageVisible(false);
            }
        }
        if (moving && moveStartBounds != null) {
            Page page = getTopLevelPage();
            if (page != null) {
                page.stopUndoListening();
                try {
                    for (Iterator<Map.Entry<Element, Rectangle>> i = moveStartBounds.entrySet().iterator(); i.hasNext();) {
                        Map.Entry<Element, Rectangle> entry = i.next();
                        Rectangle now = entry.getKey().getElementBounds();
                        if (!now.equals(entry.getValue())) {
                            page.getUndoManager().addEdit(new ChangeBoundsEdit(entry.getKey(), entry.getValue(), now));
                        }
                    }
                    ElementContainer container = getElementContainer();
                    if (container != null) {
                        container.validateElementLocations();
                    }
                } finally {
                    page.getUndoManager().addEdit(page.startUndoListening());
                }
            }
        }
        moving = false;
        moveStartBounds = null;
    }

    /**
     * A single click: the element takes the keyboard focus and its container becomes the active
     * one.
     */
    protected void elementSingleClicked(MouseEvent e) {
        activateContainer(getElementContainer());
        requestFocus();
    }

    /**
     * A double click on the only selected element of its container edits its properties.
     * Elements edited in place (text, tables) enter edit mode instead; while they are edited, a
     * double click on their border (or its label) edits the properties without this hook.
     */
    protected void elementDoubleClicked(MouseEvent e) {
        editSoleSelection();
    }

    /**
     * Edits the properties of this element if it is the only selected element of its container.
     */
    private void editSoleSelection() {
        ElementContainer container = getElementContainer();
        if (isSelected() && (container == null || container.getSelectedElements().length == 1)) {
            editProperties();
        }
    }

    /**
     * A press on a resize handle: remembers the bounds the resize starts from.
     */
    protected void resizeBorderMousePressed(MouseEvent e) {
        requestFocus();
        activateContainer(getElementContainer());
        Container parent = getParent();
        pressPoint = parent != null ? SwingUtilities.convertPoint(this, e.getPoint(), parent) : e.getPoint();
        resizeStartBounds = getBounds();
        resizeStartElementBounds = getElementBounds();
    }

    /**
     * A drag of a resize handle: moves the dragged edges by the distance dragged and sets the
     * result through {@link #setDragBounds}.
     */
    protected void resizeBorderDrag(MouseEvent e) {
        Container parent = getParent();
        if (resizeStartBounds == null || parent == null) {
            return;
        }
        Point p = SwingUtilities.convertPoint(this, e.getPoint(), parent);
        int dx = widthSizable ? p.x - pressPoint.x : 0;
        int dy = heightSizable ? p.y - pressPoint.y : 0;
        int location = pressLocation;
        int x = resizeStartBounds.x;
        int y = resizeStartBounds.y;
        int width = resizeStartBounds.width;
        int height = resizeStartBounds.height;
        if (movesLeftEdge(location)) {
            x += dx;
            width -= dx;
        } else if (movesRightEdge(location)) {
            width += dx;
        }
        if (movesTopEdge(location)) {
            y += dy;
            height -= dy;
        } else if (movesBottomEdge(location)) {
            height += dy;
        }
        setDragBounds(location, x, y, width, height);

        if (parent instanceof JComponent) {
            int margin = Page.DRAG_SCROLL_MARGIN;
            ((JComponent) parent).scrollRectToVisible(new Rectangle(p.x - margin, p.y - margin,
                                                                    margin * 2, margin * 2));
        }
        showBoundsInStatusBar();
    }

    /**
     * The end of a resize: records it as an undoable change of the bounds, and the container puts
     * back any element left outside its area.
     */
    protected void resizeBorderMouseReleased(MouseEvent e) {
        if (resizeStartElementBounds != null) {
            Rectangle now = getElementBounds();
            Page page = getTopLevelPage();
            if (!now.equals(resizeStartElementBounds) && page != null) {
                page.getUndoManager().addEdit(new ChangeBoundsEdit(this, resizeStartElementBounds, now));
            }
            ElementContainer container = getElementContainer();
            if (container != null) {
                container.validateElementLocations();
            }
            revalidate();
            repaint();
        }
        resizeStartBounds = null;
        resizeStartElementBounds = null;
    }

    private void popupPressed(MouseEvent e) {
        ElementContainer container = getElementContainer();
        activateContainer(container);
        if (!isSelected()) {
            if (container != null) {
                container.deselectAll();
            }
            setSelected(true);
        }
        showPopupMenu(e.getX(), e.getY());
    }

    private void activateContainer(ElementContainer container) {
        SiteBuilderPageWindow window = getWindow();
        if (window != null && container != null && window.getActiveElementContainer() != container) {
            window.setActiveElementContainer(container);
        }
    }

    private void showBoundsInStatusBar() {
        ApplicationFrame frame = ApplicationFrame.getInstance();
        Page page = getTopLevelPage();
        if (frame != null && page != null && getParent() != null) {
            Rectangle bounds = getElementBounds();
            Point p = SwingUtilities.convertPoint(getParent(), bounds.x, bounds.y, page);
            frame.setStatusBarCoordinateBounds(p.x, p.y, bounds.width, bounds.height);
        }
    }

    private Rectangle computeMoveBounds(int x, int y, int width, int height) {
        Rectangle result = new Rectangle(x, y, width, height);
        Page page = getPage();
        if (page != null && isGridEnabled()) {
            Insets insets = getInsets();
            result.x = page.getNearestXGridLine(x + insets.left) - insets.left;
            result.y = page.getNearestYGridLine(y + insets.top) - insets.top;
        }
        return result;
    }

    private static boolean isGridEnabled() {
        ApplicationFrame frame = ApplicationFrame.getInstance();
        return frame != null && frame.isGridEnabled();
    }

    private static boolean isToggleModifier(MouseEvent e) {
        if (e.isShiftDown()) {
            return true;
        }
        int menuMask = GraphicsEnvironment.isHeadless() ? InputEvent.CTRL_DOWN_MASK
                                                        : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        return (e.getModifiersEx() & menuMask) != 0;
    }

    private static boolean isMove(int location) {
        return location < 1 || location > 8;
    }

    private static boolean movesLeftEdge(int location) {
        return location == 1 || location == 7 || location == 8;
    }

    private static boolean movesRightEdge(int location) {
        return location == 3 || location == 4 || location == 5;
    }

    private static boolean movesTopEdge(int location) {
        return location == 1 || location == 2 || location == 3;
    }

    private static boolean movesBottomEdge(int location) {
        return location == 5 || location == 6 || location == 7;
    }

    //
    // Popup menu
    //

    /**
     * Shows the element's context menu at a point of the element.
     */
    public void showPopupMenu(int x, int y) {
        showPopupMenu(this, x, y);
    }

    /**
     * Shows the element's context menu at a point of the given component.
     */
    public void showPopupMenu(Component source, int x, int y) {
        SiteBuilderWindow window = Util.getSiteBuilderWindow(this);
        if (window == null) {
            window = Util.getSiteBuilderWindow(source);
        }
        if (window == null) {
            return;
        }
        JPopupMenu menu = Util.getPopupMenu(window, getPopupMenuKey());
        if (menu != null) {
            menu.show(source, x, y);
        }
    }

    /**
     * Returns the message key of the context menu's action list:
     * <code>menu.context.&lt;type&gt;.actions</code> (type with a lower-case first letter) when
     * the bundle has it, else <code>menu.context.element.actions</code>.
     */
    protected String getPopupMenuKey() {
        String type = getElementType();
        String key = "menu.context." + Character.toLowerCase(type.charAt(0)) + type.substring(1) + ".actions";
        return Util.optMsg(key) != null ? key : "menu.context.element.actions";
    }

    //
    // Flags
    //

    /**
     * Whether other elements may overlap this one (checked by the page, which marks overlaps).
     */
    public boolean isOverlappable() {
        return overlappable;
    }

    /**
     * The overlappable flag as set on this element, whatever a subclass derives in
     * {@link #isOverlappable()}.
     */
    public boolean defaultOverlappable() {
        return overlappable;
    }

    /**
     * Sets whether other elements may overlap this one. Fires "overlappable".
     */
    public void setOverlappable(boolean overlappable) {
        boolean old = this.overlappable;
        this.overlappable = overlappable;
        firePropertyChange("overlappable", old, overlappable);
    }

    /**
     * Whether the content area is filled with the background colour. The component itself stays
     * transparent, since its border band must show what lies below.
     */
    public boolean getDefaultOpaque() {
        return defaultOpaque;
    }

    public void setDefaultOpaque(boolean defaultOpaque) {
        this.defaultOpaque = defaultOpaque;
        repaint();
    }

    /**
     * Sets whether the content area is filled with the background colour, as
     * {@link #setDefaultOpaque(boolean)} does; the component itself stays transparent.
     */
    public void setOpaque(boolean opaque) {
        setDefaultOpaque(opaque);
    }

    /**
     * Whether the element affects the whole page instead of being drawn on it (a background, a
     * background sound). The page hides such elements and shows their icon views instead.
     */
    public boolean isPageEffect() {
        return pageEffect;
    }

    public void setPageEffect(boolean pageEffect) {
        this.pageEffect = pageEffect;
    }

    /**
     * Whether a page holds at most one element of this element's category.
     */
    public boolean isOnePerPage() {
        return onePerPage;
    }

    public void setOnePerPage(boolean onePerPage) {
        this.onePerPage = onePerPage;
    }

    /**
     * Whether the element is a form control that must lie inside a form.
     */
    public boolean isFormElement() {
        return formElement;
    }

    public void setFormElement(boolean formElement) {
        this.formElement = formElement;
    }

    /**
     * Whether the element is or holds a form. Plain elements hold nothing.
     */
    public boolean isFormContainer() {
        return false;
    }

    /**
     * Whether the element can carry a link; by default, whether it implements {@link Linkable}.
     */
    public boolean isLinkable() {
        return this instanceof Linkable;
    }

    /**
     * Whether the text formatting actions apply; by default, whether the element implements
     * {@link TextAttributeSupport}.
     */
    public boolean supportsTextAttributes() {
        return this instanceof TextAttributeSupport;
    }

    /**
     * Whether the text alignment actions apply; by default, whether the element has text
     * attributes.
     */
    public boolean isAlignable() {
        return supportsTextAttributes();
    }

    //
    // Locks
    //

    public boolean isLocked(Feature feature) {
        return locked.contains(feature);
    }

    /**
     * Locks or unlocks a feature. Fires "locked" followed by the feature name, e.g. "lockedxAxis".
     */
    public void setLocked(Feature feature, boolean lock) {
        boolean old = locked.contains(feature);
        if (lock) {
            locked.add(feature);
        } else {
            locked.remove(feature);
        }
        firePropertyChange("locked" + feature, old, lock);
    }

    /**
     * Returns a copy of the set of locked features.
     */
    public Set<Feature> getLockedFeatures() {
        Set<Feature> result = EnumSet.noneOf(Feature.class);
        result.addAll(locked);
        return result;
    }

    /**
     * Shows or hides the lock message over the element, as a locked element refuses to move.
     */
    public void setLockMessageVisible(boolean visible) {
        if (lockMessageVisible != visible) {
            lockMessageVisible = visible;
            repaint();
        }
    }

    /**
     * Asks whether this element may be changed; see {@link #checkEditProperties(Element[])}.
     */
    public boolean checkEditProperties() {
        return checkEditProperties(new Element[] { this });
    }

    /**
     * Asks whether the elements may be edited; see {@link #checkEditProperties(Element[], String)}.
     */
    public static boolean checkEditProperties(Element[] elements) {
        return checkEditProperties(elements, null);
    }

    /**
     * Checks that the elements may be changed. Elements with locked features are protected; the
     * user is asked whether to go on (the verb names the change, e.g. "remove"). On yes their
     * locks are lifted, each as an undoable {@link UnlockEdit}, and true is returned; on no
     * nothing changes and false is returned. Without protected elements the answer is true. A
     * null verb stands for "edit".
     */
    public static boolean checkEditProperties(Element[] elements, String verb) {
        if (elements == null) {
            return true;
        }
        List<Element> protectedElements = new ArrayList<Element>();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] != null && !elements[i].locked.isEmpty()) {
                protectedElements.add(elements[i]);
            }
        }
        if (protectedElements.isEmpty()) {
            return true;
        }
        if (Util.isHeadless()) {
            return false;
        }
        if (verb == null) {
            verb = Util.msg("edit.template.element.verb.edit");
        }
        int answer = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                                   Util.msg("edit.template.element.message", verb),
                                                   Util.msg("edit.template.element.title"),
                                                   JOptionPane.YES_NO_OPTION,
                                                   JOptionPane.WARNING_MESSAGE);
        if (answer != JOptionPane.YES_OPTION) {
            return false;
        }
        for (Iterator<Element> i = protectedElements.iterator(); i.hasNext();) {
            Element element = i.next();
            Set<Feature> features = element.getLockedFeatures();
            for (Iterator<Feature> f = features.iterator(); f.hasNext();) {
                element.setLocked(f.next(), false);
            }
            Page page = element.getTopLevelPage();
            if (page != null) {
                page.getUndoManager().addEdit(new UnlockEdit(element, features));
            }
        }
        return true;
    }

    //
    // Adding, removing and copying
    //

    /**
     * Called by the page before it adds this element; false refuses the add. An element that is
     * one per page is not added next to another of its category: that one takes this element's
     * data instead.
     */
    public boolean processAdd(Page page) {
        if (isOnePerPage()) {
            Element existing = page.getElementOfCategory(getElementCategory());
            if (existing != null && existing != this) {
                existing.setDataFrom(this);
                return false;
            }
        }
        return true;
    }

    /**
     * Called by the page before it removes this element; false refuses the removal. An element
     * being edited stops editing.
     */
    public boolean processRemove(Page page) {
        if (editMode) {
            setEditMode(false);
        }
        return true;
    }

    /**
     * Called after the user inserted the element on a page; shows its properties dialog.
     */
    public void initialInsert() {
        showPropertiesDialog();
    }

    /**
     * Copies the data of another element into this one: the element bounds, the name, the
     * display name and icons, the custom HTML, the locks, the publish alignment, the background
     * and the overlappable and opaque flags. Subclasses copy their own data as well.
     */
    public void setDataFrom(Element src) {
        setName(src.getName());
        displayName = src.displayName;
        displayIcon = src.displayIcon;
        if (src.iconPath != null) {
            setIconPath(src.iconPath);
        } else {
            iconPath = null;
            icon = src.icon;
        }
        // after the icon, which sizes an element whose size no property set
        setElementBounds(src.getElementBounds());
        setLabel(src.label);
        setHtmlBefore(src.getHtmlBefore());
        setHtmlInside(src.getHtmlInside());
        setHtmlAfter(src.getHtmlAfter());
        Feature[] features = Feature.values();
        for (int i = 0; i < features.length; i++) {
            if (src.isLocked(features[i]) != isLocked(features[i])) {
                setLocked(features[i], src.isLocked(features[i]));
            }
        }
        setPublishHorizontalAlignment(src.getPublishHorizontalAlignment());
        setPublishVerticalAlignment(src.getPublishVerticalAlignment());
        if (src.isBackgroundSet()) {
            setBackground(src.getBackground());
        }
        setDefaultOpaque(src.defaultOpaque);
        setOverlappable(src.overlappable);
    }

    /**
     * Returns a new element of the same class holding this element's data. Classes without a
     * no-argument constructor override this.
     */
    public Object clone() {
        Class<?> c = getClass();
        while (c.isAnonymousClass() && c.getSuperclass() != null) {
            c = c.getSuperclass();
        }
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Element result = (Element) constructor.newInstance();
            result.setDataFrom(this);
            return result;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot clone " + c.getName(), ex);
        }
    }

    /**
     * Orders elements by type, then from top to bottom and left to right; distinct elements
     * never compare equal, so sorted sets keep them all.
     */
    public int compareTo(Element other) {
        if (other == this) {
            return 0;
        }
        int result = getElementType().compareTo(other.getElementType());
        if (result == 0) {
            result = Integer.compare(getElementY(), other.getElementY());
        }
        if (result == 0) {
            result = Integer.compare(getElementX(), other.getElementX());
        }
        if (result == 0) {
            result = Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
        }
        return result != 0 ? result : 1;
    }

    //
    // Properties dialogs
    //

    /**
     * Edits the element's properties, once {@link #checkEditProperties()} allows it.
     */
    public void editProperties() {
        if (checkEditProperties()) {
            showPropertiesDialog();
        }
    }

    /**
     * Shows the dialog of the HTML placed before, inside and after the element.
     */
    public void showHtmlDialog() {
        HtmlPropertiesDialog.show(this);
    }

    /**
     * Shows the properties dialog: the general tab, the additional tabs and the coordinates tab,
     * whichever exist. OK applies every tab as one undoable change; a tab refusing its values
     * keeps the dialog open. Returns true if the dialog was accepted, false if it was cancelled
     * or there was nothing to show.
     */
    protected boolean showPropertiesDialog() {
        final List<PropertiesTab> tabs = new ArrayList<PropertiesTab>();
        PropertiesTab general = createGeneralTab();
        if (general != null) {
            tabs.add(general);
        }
        List<PropertiesTab> extra = createPropertyTabs();
        if (extra != null) {
            for (Iterator<PropertiesTab> i = extra.iterator(); i.hasNext();) {
                PropertiesTab tab = i.next();
                if (tab != null) {
                    tabs.add(tab);
                }
            }
        }
        if (tabs.isEmpty() || Util.isHeadless()) {
            return false;
        }
        PropertiesTab coordinates = createCoordinatesTab();
        if (coordinates != null) {
            tabs.add(coordinates);
        }

        Window parent = Util.getActiveWindow();
        final ModalDialog dialog = parent instanceof Dialog
            ? new ModalDialog((Dialog) parent, getPropertiesDialogTitle())
            : new ModalDialog((Frame) parent, getPropertiesDialogTitle());
        JTabbedPane tabbedPane = new JTabbedPane();
        for (Iterator<PropertiesTab> i = tabs.iterator(); i.hasNext();) {
            PropertiesTab tab = i.next();
            tabbedPane.addTab(tab.getTitle(), tab.getContent());
            tab.setTabbedPane(tabbedPane);
        }

        final boolean[] accepted = new boolean[1];
        ActionListener ok = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (applyTabs(tabs)) {
                    accepted[0] = true;
                    dialog.dispose();
                }
            }
        };
        String helpTopic = getPropertiesHelpTopic();
        OKCancelButtonPanel buttons = helpTopic != null
            ? new OKCancelButtonPanel(dialog, ok, helpTopic)
            : new OKCancelButtonPanel(dialog, ok);

        Container pane = dialog.getContentPane();
        pane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(6, 6, 6, 6);
        pane.add(tabbedPane, c);
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();
        pane.add(buttons, c);
        dialog.show();
        return accepted[0];
    }

    private boolean applyTabs(List<PropertiesTab> tabs) {
        Page page = getTopLevelPage();
        if (page != null) {
            page.stopUndoListening();
        }
        try {
            for (Iterator<PropertiesTab> i = tabs.iterator(); i.hasNext();) {
                if (!i.next().apply()) {
                    return false;
                }
            }
            return true;
        } finally {
            if (page != null) {
                page.getUndoManager().addEdit(page.startUndoListening());
            }
        }
    }

    /**
     * Creates the general tab of the properties dialog, or null if the element has none.
     */
    protected PropertiesTab createGeneralTab() {
        return null;
    }

    /**
     * Creates the tabs shown after the general tab, or null if there are none.
     */
    protected List<PropertiesTab> createPropertyTabs() {
        return null;
    }

    /**
     * Creates the tab of the element's position and size, or null to show none. A locked axis
     * cannot be changed there, nor can a dimension the user may not size.
     */
    protected PropertiesTab createCoordinatesTab() {
        final Rectangle old = getElementBounds();
        final JSpinner x = new JSpinner(new SpinnerNumberModel(old.x, 0, 100000, 1));
        final JSpinner y = new JSpinner(new SpinnerNumberModel(old.y, 0, 100000, 1));
        final JSpinner width = new JSpinner(new SpinnerNumberModel(old.width, 1, 100000, 1));
        final JSpinner height = new JSpinner(new SpinnerNumberModel(old.height, 1, 100000, 1));
        width.setEnabled(widthSizable);
        height.setEnabled(heightSizable);
        x.setEnabled(!isLocked(Feature.xAxis));
        y.setEnabled(!isLocked(Feature.yAxis));

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 6, 3, 6);
        c.anchor = GridBagConstraints.WEST;
        addCoordinateRow(panel, c, "coordinates.tab.x", x);
        addCoordinateRow(panel, c, "coordinates.tab.y", y);
        addCoordinateRow(panel, c, "coordinates.tab.width", width);
        addCoordinateRow(panel, c, "coordinates.tab.height", height);

        return new PropertiesTab(Util.msg("coordinates.tab.name"), panel) {
            public boolean apply() {
                Rectangle bounds = new Rectangle(((Number) x.getValue()).intValue(),
                                                 ((Number) y.getValue()).intValue(),
                                                 ((Number) width.getValue()).intValue(),
                                                 ((Number) height.getValue()).intValue());
                Page page = getTopLevelPage();
                Rectangle before = getElementBounds();
                if (!bounds.equals(before)) {
                    setElementBounds(bounds);
                    validate();
                    if (page != null) {
                        page.getUndoManager().addEdit(new ChangeBoundsEdit(Element.this, before, bounds));
                    }
                    ElementContainer container = getElementContainer();
                    if (container != null) {
                        container.validateElementLocations();
                    }
                }
                return true;
            }
        };
    }

    private static void addCoordinateRow(JPanel panel, GridBagConstraints c, String key, JSpinner spinner) {
        JLabel label = new JLabel();
        LabelInfo.configureLabel(label, Util.msg(key), null);
        label.setLabelFor(spinner);
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        c.gridwidth = 1;
        panel.add(label, c);
        c.gridx = 1;
        panel.add(spinner, c);
    }

    /**
     * Returns the title of the properties dialog.
     */
    protected String getPropertiesDialogTitle() {
        return Util.msg("element.properties.dialog.title", getDisplayName().replace('\n', ' '));
    }

    /**
     * Returns the help topic of the properties dialog, or null for a dialog without help.
     */
    protected String getPropertiesHelpTopic() {
        return null;
    }

    /**
     * Returns the properties of the element that add-on files and their HTML bodies reach as
     * <code>element.&lt;name&gt;</code>: name, displayName, label, icon (a path; "resource:" paths
     * are read from the class path), x, y, width, height, htmlBefore, htmlInside, htmlAfter,
     * pageEffect, onePerPage, overlappable, widthSizable, heightSizable, and the read-only type
     * and category. Setting the icon sizes the element to it unless a size was set as well.
     */
    public PropertySet getElementPropertySet() {
        if (elementPropertySet == null) {
            elementPropertySet = new PropertySet() {
                public Object getProperty(String key) {
                    if (key == null) {
                        throw new NullPointerException();
                    }
                    if (key.equals("name")) return getName();
                    if (key.equals("displayName")) return getDisplayName();
                    if (key.equals("label")) return getLabel();
                    if (key.equals("icon")) return iconPath;
                    if (key.equals("type")) return getElementType();
                    if (key.equals("category")) return getElementCategory();
                    if (key.equals("x")) return Integer.valueOf(getElementX());
                    if (key.equals("y")) return Integer.valueOf(getElementY());
                    if (key.equals("width")) return Integer.valueOf(getElementWidth());
                    if (key.equals("height")) return Integer.valueOf(getElementHeight());
                    if (key.equals("htmlBefore")) return getHtmlBefore();
                    if (key.equals("htmlInside")) return getHtmlInside();
                    if (key.equals("htmlAfter")) return getHtmlAfter();
                    if (key.equals("pageEffect")) return Boolean.valueOf(isPageEffect());
                    if (key.equals("onePerPage")) return Boolean.valueOf(isOnePerPage());
                    if (key.equals("overlappable")) return Boolean.valueOf(isOverlappable());
                    if (key.equals("widthSizable")) return Boolean.valueOf(isWidthSizable());
                    if (key.equals("heightSizable")) return Boolean.valueOf(isHeightSizable());
                    throw new UnsupportedPropertyException(key);
                }

                public void setProperty(String key, Object value) {
                    if (key == null) {
                        throw new NullPointerException();
                    }
                    // a Class stands for a declared property whose default is empty
                    Object v = (value instanceof Class) ? null : value;
                    String text = v != null ? v.toString() : null;
                    if (key.equals("name")) {
                        setName(emptyToNull(text));
                    } else if (key.equals("displayName")) {
                        setDisplayName(text);
                    } else if (key.equals("label")) {
                        setLabel(text);
                    } else if (key.equals("icon")) {
                        setIconPath(text);
                    } else if (key.equals("x")) {
                        if (v != null) setElementLocation(toInt(key, v), getElementY());
                    } else if (key.equals("y")) {
                        if (v != null) setElementLocation(getElementX(), toInt(key, v));
                    } else if (key.equals("width")) {
                        if (v != null) {
                            setElementSize(toInt(key, v), getElementHeight());
                            propertySizeSet = true;
                        }
                    } else if (key.equals("height")) {
                        if (v != null) {
                            setElementSize(getElementWidth(), toInt(key, v));
                            propertySizeSet = true;
                        }
                    } else if (key.equals("htmlBefore")) {
                        setHtmlBefore(text);
                    } else if (key.equals("htmlInside")) {
                        setHtmlInside(text);
                    } else if (key.equals("htmlAfter")) {
                        setHtmlAfter(text);
                    } else if (key.equals("pageEffect")) {
                        setPageEffect(toBoolean(v));
                    } else if (key.equals("onePerPage")) {
                        setOnePerPage(toBoolean(v));
                    } else if (key.equals("overlappable")) {
                        setOverlappable(toBoolean(v));
                    } else if (key.equals("widthSizable")) {
                        setWidthSizable(toBoolean(v));
                    } else if (key.equals("heightSizable")) {
                        setHeightSizable(toBoolean(v));
                    } else if (key.equals("type") || key.equals("category")) {
                        throw new ReadOnlyPropertyException(key);
                    } else {
                        throw new UnsupportedPropertyException(key);
                    }
                }
            };
        }
        return elementPropertySet;
    }

    private static int toInt(String key, Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("element." + key + " is not a number: " + value);
        }
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1");
    }

    /**
     * Sets the element's own icon from a path: "resource:" paths are read from the class path,
     * other paths name an icon of the current icon set. Unless a size was set through the element
     * properties, the element takes the icon's size.
     */
    private void setIconPath(String path) {
        iconPath = (path != null && path.length() > 0) ? path : null;
        icon = null;
        if (iconPath != null) {
            icon = loadIcon(iconPath);
            if (icon != null && !propertySizeSet) {
                setElementSize(icon.getIconWidth(), icon.getIconHeight());
            }
        }
        repaint();
        if (iconView != null) {
            iconView.revalidate();
            iconView.repaint();
        }
    }

    private static Icon loadIcon(String path) {
        if (path.startsWith("resource:")) {
            try {
                InputStream in = Util.loadURL(path);
                if (in == null) {
                    return null;
                }
                try {
                    BufferedImage image = ImageIO.read(in);
                    return image != null ? new ImageIcon(image) : null;
                } finally {
                    in.close();
                }
            } catch (IOException ex) {
                Util.reportException(ex);
                return null;
            }
        }
        return Util.getIcon(path);
    }

    //
    // Publishing
    //

    public String getHtmlBefore() {
        return htmlBefore;
    }

    /**
     * Sets the HTML written before the element; an empty string counts as none.
     */
    public void setHtmlBefore(String htmlBefore) {
        this.htmlBefore = emptyToNull(htmlBefore);
    }

    public String getHtmlInside() {
        return htmlInside;
    }

    /**
     * Sets the HTML written inside the element's tag; an empty string counts as none.
     */
    public void setHtmlInside(String htmlInside) {
        this.htmlInside = emptyToNull(htmlInside);
    }

    public String getHtmlAfter() {
        return htmlAfter;
    }

    /**
     * Sets the HTML written after the element; an empty string counts as none.
     */
    public void setHtmlAfter(String htmlAfter) {
        this.htmlAfter = emptyToNull(htmlAfter);
    }

    /**
     * Returns the horizontal alignment the content is published with: SwingConstants.LEFT (the
     * default), CENTER or RIGHT.
     */
    public int getPublishHorizontalAlignment() {
        return publishHorizontalAlignment;
    }

    /**
     * Sets the horizontal publish alignment. Fires "publishHorizontalAlignment".
     */
    public void setPublishHorizontalAlignment(int alignment) {
        int old = publishHorizontalAlignment;
        publishHorizontalAlignment = alignment;
        firePropertyChange("publishHorizontalAlignment", old, alignment);
    }

    /**
     * Returns the vertical alignment the content is published with: SwingConstants.TOP (the
     * default), CENTER or BOTTOM.
     */
    public int getPublishVerticalAlignment() {
        return publishVerticalAlignment;
    }

    /**
     * Sets the vertical publish alignment. Fires "publishVerticalAlignment".
     */
    public void setPublishVerticalAlignment(int alignment) {
        int old = publishVerticalAlignment;
        publishVerticalAlignment = alignment;
        firePropertyChange("publishVerticalAlignment", old, alignment);
    }

    /**
     * Returns the colour the element's cell is published with, or null for none: the background
     * of an opaque element whose background was set.
     */
    public Color getPublishBackgroundColor() {
        return (defaultOpaque && isBackgroundSet()) ? getBackground() : null;
    }

    /**
     * Writes the element's HTML. The base element writes its name and locks, the HTML before and
     * inside it, the elements it holds, and the HTML after it.
     */
    public void publish(PublishContext context, PrintWriter out) throws PublishException {
        writeName(context, out);
        writeStartFlags(context, out);
        if (getHtmlBefore() != null) {
            out.print("<!--$begin htmlBefore$-->");
            out.print(getHtmlBefore());
            out.print("<!--$end htmlBefore$-->");
        }
        if (getHtmlInside() != null) {
            out.print("<!--$htmlInside " + getHtmlInside() + "$-->");
        }
        List<Element> children = getChildElements();
        for (Iterator<Element> i = children.iterator(); i.hasNext();) {
            i.next().publish(context, out);
        }
        writeEndFlags(context, out);
        if (getHtmlAfter() != null) {
            out.print("<!--$begin htmlAfter$-->");
            out.print(getHtmlAfter());
            out.print("<!--$end htmlAfter$-->");
        }
    }

    /**
     * Writes the element's name as a processing comment, if it has one; writeEndFlags closes it.
     */
    public void writeName(PublishContext context, PrintWriter out) {
        nameWritten = getName() != null;
        if (nameWritten) {
            out.print("<!--$name " + getName() + "$-->");
        }
    }

    /**
     * Writes the processing comments that open the element's flags: its locked features.
     */
    public void writeStartFlags(PublishContext context, PrintWriter out) {
        if (!locked.isEmpty()) {
            out.print("<!--$begin locked " + locked + "$-->");
        }
    }

    /**
     * Writes the processing comments that close what writeStartFlags and writeName opened.
     */
    public void writeEndFlags(PublishContext context, PrintWriter out) {
        if (!locked.isEmpty()) {
            out.print("<!--$end locked$-->");
        }
        if (nameWritten) {
            out.print("<!--$end name$-->");
            nameWritten = false;
        }
    }

    /**
     * Returns the HTML the page head must hold once for this element, or null; by default the
     * heads of the elements it holds.
     */
    public String[] getPublishUniqueHeads(PublishContext context) {
        Set<String> result = new HashSet<String>();
        List<Element> children = getChildElements();
        for (Iterator<Element> i = children.iterator(); i.hasNext();) {
            String[] heads = i.next().getPublishUniqueHeads(context);
            if (heads != null) {
                result.addAll(Arrays.asList(heads));
            }
        }
        return result.isEmpty() ? null : result.toArray(new String[result.size()]);
    }

    /**
     * Returns the assets the published element needs; by default those of the elements it holds.
     */
    public Asset[] getDependencies(PublishContext context) {
        Set<Asset> result = new HashSet<Asset>();
        List<Element> children = getChildElements();
        for (Iterator<Element> i = children.iterator(); i.hasNext();) {
            Asset[] dependencies = i.next().getDependencies(context);
            if (dependencies != null) {
                result.addAll(Arrays.asList(dependencies));
            }
        }
        return result.toArray(new Asset[result.size()]);
    }

    /**
     * Follows deleted, renamed and updated assets and returns descriptions of the changes made;
     * by default those of the elements it holds. renamedSrc and renamedDest are parallel arrays.
     */
    public Set<String> updateAssetReferences(Asset[] deleted, Asset[] renamedSrc,
                                             Asset[] renamedDest, Asset[] updated) {
        Set<String> result = new HashSet<String>();
        List<Element> children = getChildElements();
        for (Iterator<Element> i = children.iterator(); i.hasNext();) {
            Set<String> changes = i.next().updateAssetReferences(deleted, renamedSrc, renamedDest, updated);
            if (changes != null) {
                result.addAll(changes);
            }
        }
        return result;
    }

    /**
     * Copies into the site the assets the element brings along; by default those of the
     * elements it holds.
     */
    public void collectAssets() throws IOException {
        List<Element> children = getChildElements();
        for (Iterator<Element> i = children.iterator(); i.hasNext();) {
            i.next().collectAssets();
        }
    }

    /**
     * Waits until the element's images are loaded (for thumbnails); by default waits for the
     * elements it holds.
     */
    public void waitFor() {
        List<Element> children = getChildElements();
        for (Iterator<Element> i = children.iterator(); i.hasNext();) {
            i.next().waitFor();
        }
    }

    /**
     * Returns the elements held by this one, through any components in between (table cells),
     * but not the elements those hold in turn.
     */
    private List<Element> getChildElements() {
        List<Element> result = new ArrayList<Element>();
        collectChildElements(this, result);
        return result;
    }

    private static void collectChildElements(Container container, List<Element> result) {
        for (int i = 0; i < container.getComponentCount(); i++) {
            Component c = container.getComponent(i);
            if (c instanceof Element) {
                result.add((Element) c);
            } else if (c instanceof Container) {
                collectChildElements((Container) c, result);
            }
        }
    }

    //
    // Painting
    //

    /**
     * Fills the content area with the background colour when the element is opaque or shows a
     * message.
     */
    protected void paintComponent(Graphics g) {
        if ((defaultOpaque || glassPaneIsMessage) && getBackground() != null) {
            Rectangle inner = getInnerBounds();
            g.setColor(getBackground());
            g.fillRect(inner.x, inner.y, inner.width, inner.height);
        }
    }

    /**
     * The border is an editing decoration, so it is left out while the page hides decorations
     * (printing, thumbnails).
     */
    protected void paintBorder(Graphics g) {
        if (decorationsVisible()) {
            super.paintBorder(g);
        }
    }

    /**
     * Paints the element, then the lock message over it when shown.
     */
    public void paint(Graphics g) {
        super.paint(g);
        if (lockMessageVisible && decorationsVisible()) {
            paintLockMessage(g);
        }
    }

    private void paintLockMessage(Graphics gc) {
        Graphics2D g = (Graphics2D) gc.create();
        try {
            Rectangle inner = getInnerBounds();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
            g.setColor(Color.WHITE);
            g.fillRect(inner.x, inner.y, inner.width, inner.height);
            g.setComposite(AlphaComposite.SrcOver);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Font font = UIManager.getFont("Label.font");
            g.setFont(font != null ? font.deriveFont(Font.BOLD) : new Font("Dialog", Font.BOLD, 11));
            FontMetrics metrics = g.getFontMetrics();
            String message = Util.msg("element.locked.message");
            g.setColor(Color.DARK_GRAY);
            g.drawString(message,
                         inner.x + (inner.width - metrics.stringWidth(message)) / 2,
                         inner.y + (inner.height - metrics.getHeight()) / 2 + metrics.getAscent());
        } finally {
            g.dispose();
        }
    }

    private boolean decorationsVisible() {
        Page page = getTopLevelPage();
        return page == null || page.decorationsVisible();
    }

    //
    // Helpers
    //

    private static String emptyToNull(String text) {
        return (text != null && text.length() == 0) ? null : text;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static Color uiColor(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? color : fallback;
    }
}

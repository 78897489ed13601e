package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.XORLineBorder;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;
import com.yahoo.sitebuilder.undo.PropertySetEdit;
import com.yahoo.sitebuilder.undo.TableLayoutEdit;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * A table is a rectangular grid of cells.  Each cell can have a border, and
 * contain an arbitrary number of elements. In addition to the border around
 * each cell, there is a border around the entire table as well.
 *
 * @see TableCell
 */

public class TableElement extends Element implements ElementContainer
{
    public static final Color DEFAULT_BORDER_COLOR = new Color(220, 220, 220);

    private static final int DEFAULT_COLUMN_WIDTH = 40;
    private static final int DEFAULT_ROW_HEIGHT = 25;

    /**
     * Constant describing one of the styles a table's border can take.  These
     * have the same semantics as the corresponding CSS table border properties.
     */
    public static final int BORDER_NONE = 0;

    /**
     * Constant describing one of the styles a table's border can take.  These
     * have the same semantics as the corresponding CSS table border properties.
     */
    public static final int BORDER_DOTTED = 1;

    /**
     * Constant describing one of the styles a table's border can take.  These
     * have the same semantics as the corresponding CSS table border properties.
     */
    public static final int BORDER_DASHED = 2;

    /**
     * Constant describing one of the styles a table's border can take.  These
     * have the same semantics as the corresponding CSS table border properties.
     */
    public static final int BORDER_SOLID = 3;

    /**
     * Constant describing one of the styles a table's border can take.  These
     * have the same semantics as the corresponding CSS table border properties.
     */
    public static final int BORDER_INSET = 7;

    /**
     * Constant describing one of the styles a table's border can take.  These
     * have the same semantics as the corresponding CSS table border properties.
     */
    public static final int BORDER_OUTSET = 8;

    /**
     * The table marker that is written out by publish().  This is
     * used by the site asset resolution code to figure out which tables got published
     * in which files.
     */
    private String tableMarker = "<!--$table$-->";

    private int borderStyle = BORDER_OUTSET;
    private int borderSize = 1;
    private Color borderColor = DEFAULT_BORDER_COLOR;

    private int defaultCellBorderStyle = BORDER_INSET;
    private int defaultCellBorderSize = 1;
    private Color defaultCellBorderColor = DEFAULT_BORDER_COLOR;

    private int cellSpacing = 2;

    /**
     * 2D array of TableCells, indexed by column and row.  It includes non-null values only
     * for top-left cells of spans.
     */
    private TableCell[][] cells;

    /**
     * a set of persistent, previously-used TableCell instances for this table -- used
     * by undo code when a column/row is deleted and then re-inserted to preserve
     * cell identity with the TableLayoutEdit objects on the undo stack.
     */
    private Set<TableCell> storedCells = new HashSet<TableCell>();

    /**
     * Lengths give the column and row counts. Values are pixel sizes that layout may change.
     */
    private int[] columnWidths;
    private int[] rowHeights;
    private int tableMinWidth;
    private int tableMinHeight;
    /**
     * Filled by computeMinimumSizes. Read by the layout and the resize bar clamps.
     */
    private int[] minColumnWidths;
    private int[] minRowHeights;

    private JComponent container;

    /**
     * False means the resize bars must be rebuilt after the next layout.
     */
    private boolean resizeBarsValid;

    /**
     * The "overlappable" property is derived from the cells during layout.  The
     * default is "true" because an empty table is overlappable.
     */
    private boolean overlappable = true;

    /**
     * Cached selection, cleared by selectedElementsUpdated. selectedElementsUpdatePending keeps
     * more than one update event from being queued.
     */
    private Element[] selectedElements;
    private boolean selectedElementsUpdatePending;

    /**
     * An action which, when triggered, selects the cell following the current one.  If
     * there is no following cell, the first cell of the table is selected.
     */
    private static Action nextCell = new AbstractAction()
    {
        public void actionPerformed(ActionEvent e)
        {
            Object source = e.getSource();
            TableCell cell = null;

            // The source may be the table, which needs exactly one selected cell, a cell, or any
            // component inside a cell.
            if (source instanceof TableElement)
            {
                TableCell[] selected = ((TableElement) source).getSelectedTableCells();

                if ((selected == null) || (selected.length != 1))
                {
                    return;
                }

                cell = selected[0];
            }
            else if (source instanceof TableCell)
            {
                cell = (TableCell) source;
            }
            else
            {
                // The source must lie inside a TableCell here.
                cell = (TableCell) SwingUtilities.getAncestorOfClass(TableCell.class, (Component) source);
            }

            TableElement table = cell.getTableElement();
            int columns = table.getColumnCount();
            int rows = table.getRowCount();

            boolean cellSeen = false;
            boolean cellSelected = false;
            TableCell firstCell = null;

            // The scan is row by row, left to right. Covered positions are null, so each span is
            // visited once, at its top-left.
            for (int y = 0; y < rows; y++)
            {
                for (int x = 0; x < columns; x++)
                {
                    TableCell testCell = table.getTableCell(x, y);

                    if ((firstCell == null) && (testCell != null))
                    {
                        firstCell = testCell;
                    }

                    if (!cellSeen && (cell == testCell))
                    {
                        cellSeen = true;
                    }
                    else if (cellSeen && (testCell != null))
                    {
                        // The first top-left cell after the current one is selected.
                        cellSelected = true;
                        table.selectCell(x, y);
                        break;
                    }
                }

                if (cellSelected)
                {
                    break;
                }
            }

            // The current cell was the last one, so the selection wraps to the first cell.
            if (!cellSelected)
            {
                table.selectCell(firstCell.getColumnIndex(), firstCell.getRowIndex());
            }
        }
    };

    /**
     * An Action which, when triggered, selects the cell prior to the current one.  If
     * there is no prior cell, the last cell of the table is selected.
     */
    private static Action previousCell = new AbstractAction()
    {
        public void actionPerformed(ActionEvent e)
        {
            Object source = e.getSource();
            TableCell cell = null;

            if (source instanceof TableElement)
            {
                TableCell[] selected = ((TableElement) source).getSelectedTableCells();

                if ((selected == null) || (selected.length != 1))
                {
                    return;
                }

                cell = selected[0];
            }
            else if (source instanceof TableCell)
            {
                cell = (TableCell) source;
            }
            else
            {
                cell = (TableCell) SwingUtilities.getAncestorOfClass(TableCell.class, (Component) source);
            }

            TableElement table = cell.getTableElement();
            int columns = table.getColumnCount();
            int rows = table.getRowCount();

            boolean cellSeen = false;
            boolean cellSelected = false;
            TableCell lastCell = null;

            // The scan runs backward, bottom row first and right to left. The first cell found is
            // the last one, used for wrapping.
            for (int y = rows - 1; y >= 0; y--)
            {
                for (int x = columns - 1; x >= 0; x--)
                {
                    TableCell testCell = table.getTableCell(x, y);

                    if ((lastCell == null) && (testCell != null))
                    {
                        lastCell = testCell;
                    }

                    if (!cellSeen && (cell == testCell))
                    {
                        cellSeen = true;
                    }
                    else if (cellSeen && (testCell != null))
                    {
                        cellSelected = true;
                        table.selectCell(x, y);
                        break;
                    }
                }

                if (cellSelected)
                {
                    break;
                }
            }

            if (!cellSelected)
            {
                table.selectCell(lastCell.getColumnIndex(), lastCell.getRowIndex());
            }
        }
    };

    /**
     * The keymap's parent is the default text keymap, so ordinary editing keys still work.
     */
    private static Keymap tableKeymap = JTextComponent.addKeymap("tableText", JTextComponent.getKeymap("default"));

    static
    {
        // Tab and shift-tab move between cells instead of inserting a tab or moving the focus.
        tableKeymap.addActionForKeyStroke(KeyStroke.getKeyStroke("TAB"), nextCell);
        tableKeymap.addActionForKeyStroke(KeyStroke.getKeyStroke("shift TAB"), previousCell);
    }

    /**
     * The text element used by text cells.  It uses a keymap in which tab and
     * shift-tab move between cells, and dragging across cells highlights them.
     */
    public static class TableText extends TextElement
    {
        private TableElement tableElement;

        public TableText()
        {
            this(null);
        }

        public TableText(TableElement tableElement)
        {
            // This reference is replaced in addNotify by the enclosing table, so it matters only
            // before the text is added.
            this.tableElement = tableElement;
            textPane.setKeymap(tableKeymap);
        }

        public void updateUI()
        {
            super.updateUI();

            // the look and feel resets the keymap, so put ours back afterwards
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    textPane.setKeymap(tableKeymap);
                }
            });
        }

        public void addNotify()
        {
            super.addNotify();
            assert getParent() instanceof TableCell : "TableText added to " + getParent().getClass().getName();
            tableElement = (TableElement) SwingUtilities.getAncestorOfClass(TableElement.class, this);
        }

        public void setEmptyAppearance(boolean empty)
        {
            // Cell text never uses the empty appearance, whatever is requested.
            super.setEmptyAppearance(false);
        }

        public Dimension getMinimumSize()
        {
            Dimension size = super.getMinimumSize();
            // Text in a cell is at least 12 pixels wide.
            size.width = Math.max(size.width, 12);
            return size;
        }

        /**
         * Highlights every cell touching the rectangle spanned by this cell and the cell
         * under the mouse.
         */
        protected void elementDrag(MouseEvent e)
        {
            Point tablePoint = SwingUtilities.convertPoint(this, e.getX(), e.getY(), tableElement);
            Component c = SwingUtilities.getDeepestComponentAt(tableElement, tablePoint.x, tablePoint.y);
            if (c != null)
            {
                TableCell mouseCell = (c instanceof TableCell) ? (TableCell) c : (TableCell) SwingUtilities.getAncestorOfClass(TableCell.class, c);
                if (mouseCell != null)
                {
                    TableCell myCell = (TableCell) SwingUtilities.getAncestorOfClass(TableCell.class, this);
                    // Cells are highlighted only while the mouse is over a cell of the same table.
                    if (mouseCell.getParent() == myCell.getParent())
                    {
                        int minX = Math.min(mouseCell.getColumnIndex(), myCell.getColumnIndex());
                        int minY = Math.min(mouseCell.getRowIndex(), myCell.getRowIndex());
                        int maxX = Math.max(mouseCell.getColumnIndex() + mouseCell.getColSpan(),
                                            myCell.getColumnIndex() + myCell.getColSpan());
                        int maxY = Math.max(mouseCell.getRowIndex() + mouseCell.getRowSpan(),
                                            myCell.getRowIndex() + myCell.getRowSpan());
                        // The rectangle is in grid columns and rows, not pixels, and includes both
                        // cells' spans. Example: this cell at (1, 0), mouse cell at (2, 2) with
                        // colSpan 2: x from 1 to 4, y from 0 to 3.
                        Rectangle dragBounds = new Rectangle(minX, minY, maxX - minX, maxY - minY);

                        for (int x = tableElement.getColumnCount() - 1; x >= 0; x--)
                        {
                            for (int y = tableElement.getRowCount() - 1; y >= 0; y--)
                            {
                                TableCell cell = tableElement.getTableCell(x, y);
                                if (cell != null)
                                {
                                    // Every cell touching the rectangle is highlighted and every
                                    // other cell is cleared.
                                    cell.setHighlighted(dragBounds.intersects(new Rectangle(x, y, cell.getColSpan(), cell.getRowSpan())));
                                }
                            }
                        }
                    }
                }
            }
            tableElement.repaint();
        }

        public TableElement getTableElement()
        {
            return tableElement;
        }

        /**
         * Selects all cells that were highlighted by dragging.
         */
        protected void elementMouseReleased(MouseEvent e)
        {
            super.elementMouseReleased(e);
            // Highlighted cells become selected when the mouse is released; others are left as
            // they are.
            for (int x = tableElement.getColumnCount() - 1; x >= 0; x--)
            {
                for (int y = tableElement.getRowCount() - 1; y >= 0; y--)
                {
                    TableCell cell = tableElement.getTableCell(x, y);
                    if ((cell != null) && cell.isHighlighted())
                    {
                        cell.setSelected(true);
                    }
                }
            }
        }

        protected String getPopupMenuKey()
        {
            return "menu.context.table.text.actions";
        }

        public String toString()
        {
            return getClass().getName() + "[\"" + getText() + "\"]";
        }
    }

    /*
     * JComponent that represents a table cell.  A table has a matrix of cell components, but
     * each cell component in the matrix may represent a span of multiple cells.  Hence we
     * distinguish between the cell containing a TableCell component in the matrix, and the
     * cell or span of cells that it represents.
     *
     * Note that this class is declared as a Page, so that code dealing with pages can
     * also deal with table cells.
     */
    public static class TableCell extends Page
    {
        /**
         * Constant describing a table cell type that contains only a single
         * text element.
         */
        public static final int TYPE_TEXT = 0;

        /**
         * Constant describing a table cell that can contain any element.
         */
        public static final int TYPE_MIXED = 1;

        private int type;

        private TableElement tableElement;
        private TableText text;

        /**
         * Grid position of this cell's top-left. Layout and every structure change rewrite it.
         */
        private int column;
        private int row;
        /**
         * Number of grid columns covered, starting at column.
         */
        private int colSpan = 1;
        private int rowSpan = 1;

        private int borderStyle;
        private int borderSize;
        private Color borderColor;

        /**
         * Whether the cell is painted highlighted.
         */
        private boolean selectedAppearance;

        /**
         * overlappable property will be derived from the children.  We assume
         * that a cell is overlappable until shown otherwise.
         */
        private boolean overlappable = true;

        // whether a background color has been set on this cell
        private boolean hasBackground;

        private PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                // The event's new value is expected to be a Boolean.
                boolean selected = ((Boolean) e.getNewValue()).booleanValue();

                // if the element is being deselected and this is a mixed mode cell, don't
                // bother propagating those changes.
                if (selected || (getType() == TYPE_TEXT))
                {
                    setSelected(selected);
                }
                // Selecting a cell's text also selects the table that holds the cell.
                if (selected && !getTableElement().isSelected())
                {
                    getTableElement().setSelected(true);
                }
            }
        };

        /**
         * Constructs a new table cell.
         *
         * @param column  the column index of the new cell
         * @param row     the row index of the new cell
         */
        protected TableCell(TableElement table, int column, int row)
        {
            this(table, column, row, new TableText(table));
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        /**
         * Constructs a new table cell based on the given text component.
         *
         * @param column  the column index of the new cell
         * @param row     the row index of the new cell
         * @param text    the text component to use in the new cell
         */
        protected TableCell(TableElement table, int column, int row, TableText text)
        {
            super(0, 0);
            setOpaque(false);

            this.type = TYPE_TEXT;
            this.tableElement = table;
            this.column = column;
            this.row = row;

            setBorderStyle(table.defaultCellBorderStyle);
            setBorderSize(table.defaultCellBorderSize);
            setBorderColor(table.defaultCellBorderColor);

            this.text = text;
            add(text);
        }

        /**
         * Adds a component to this table cell.  Adding a non-text element, or adding an
         * element while the cell's text is not empty, changes a TYPE_TEXT cell into a
         * TYPE_MIXED cell.  Adding a text element to a TYPE_TEXT cell copies its data into
         * the cell's own text element, which is added instead.  Adding a TableText to an
         * empty TYPE_MIXED cell changes the cell back into a TYPE_TEXT cell.
         *
         * @param comp         The element to add.
         * @param constraints  Passed on to Container.addImpl().
         * @param index        Passed on to Container.addImpl().
         */
        protected void addImpl(Component comp, Object constraints, int index)
        {
            // Only Elements added to a TYPE_TEXT cell take this path. Other components, and
            // elements added to mixed cells, go straight to Container.addImpl.
            if ((comp instanceof Element) && (getType() == TYPE_TEXT))
            {
                // The cell becomes TYPE_MIXED when its current text is not empty, or when the
                // added element's class is neither exactly TextElement nor TableText. Subclasses
                // of TextElement count as other elements. The first child is assumed to be a
                // TextElement.
                if (((getComponentCount() != 0) && (((TextElement) getComponent(0)).getTextPane().getText().length() != 0)) ||
                    ((comp.getClass() != TextElement.class) && (comp.getClass() != TableText.class)))
                {
                    setType(TYPE_MIXED);
                }
                else if (comp != text)
                {
                    // Otherwise the added text replaces the cell's text. The cell's own TableText
                    // stays the child, so the cell keeps that instance, and only data from the
                    // added element is copied in.
                    if (text.getParent() == this)
                    {
                        remove(text);
                    }

                    // we are going to swap this in for the table text element
                    // so copy its properties first
                    if (comp instanceof TableText)
                    {
                        text.setDataFrom((TableText) comp);
                        comp = text;
                    }
                    else
                    {
                        TextElement textComp = (TextElement) comp;
                        // The plain text element gets dummy peers only for the duration of the
                        // copy.
                        Util.createDummyPeers(textComp);
                        text.setDataFrom(textComp);
                        Util.removeDummyPeers(textComp);
                        comp = text;
                    }

                    // Edit mode is switched on later, and only in a running UI where this table is
                    // the active element container.
                    if (!Util.isHeadless() &&
                        (ApplicationFrame.getInstance().getActiveElementContainer() == getTableElement()))
                    {
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                text.setEditMode(true);
                            }
                        });
                    }
                }

                // The selection listener is attached only while the cell is still TYPE_TEXT. The
                // component that ends up added here is then the cell's own text.
                if (getType() == TYPE_TEXT)
                {
                    comp.addPropertyChangeListener("selected", propertyChangeListener);
                }
            }
            else if ((getType() == TYPE_MIXED) && (getComponentCount() == 0) && (comp instanceof TableText))
            {
                // Adding a TableText to an empty mixed cell turns it back into a text cell that
                // uses that text as its own.
                type = TYPE_TEXT;
                text = (TableText) comp;
            }

            // A TableText may only end up in a TYPE_TEXT cell.
            assert (getType() == TYPE_TEXT) || !(comp instanceof TableText) : "adding " + comp + " to cell of type " + getType();

            super.addImpl(comp, constraints, index);
        }

        public String getDefaultFontFamily()
        {
            // Without a page, these return placeholders: a font family name no installed font has,
            // size 0, and a fully transparent color.
            return ((getTableElement().getPage() != null) ? getTableElement().getPage().getDefaultFontFamily() : "NON_EXISTENT_FONT");
        }

        public int getDefaultFontSize()
        {
            return ((getTableElement().getPage() != null) ? getTableElement().getPage().getDefaultFontSize() : 0);
        }

        public Color getTextColor()
        {
            return ((getTableElement().getPage() != null) ? getTableElement().getPage().getTextColor() : new Color(0, 0, 0, 0));
        }

        public void remove(Component comp)
        {
            super.remove(comp);
            // The selection listener is removed along with the component. Components added while
            // the cell was mixed never had it, and removing a listener that is not there does
            // nothing.
            comp.removePropertyChangeListener("selected", propertyChangeListener);
        }

        public void validateElementLocations()
        {
            validateElementLocations(isShowing());
        }

        public void validateElementLocations(boolean updateTable)
        {
            // Only displayable mixed cells with content are adjusted. Text cells size their text
            // element to the cell in doLayout.
            if (isDisplayable() && (getType() == TYPE_MIXED) && (getComponentCount() > 0))
            {
                Point origin = getContentOrigin();
                Insets insets = getInsets();
                // The origin is measured from the inner edge of the border. A negative value means
                // content sits under the border.
                origin.x -= insets.left;
                origin.y -= insets.top;
                // Content above or left of that edge is moved right or down by the amount it
                // sticks out. Locations are clamped at 0.
                int xShift = Math.min(0, origin.x);
                int yShift = Math.min(0, origin.y);
                Dimension size = getContentDimensions();
                int cellWidth = getWidth() - insets.right;
                int cellHeight = getHeight() - insets.bottom;

                if ((cellWidth > 0) && (cellHeight > 0))
                {
                    if (xShift == 0)
                    {
                        // Content that starts inside the cell but is larger than it is moved left
                        // by the overflow, clamped at 0. Example: cell width 100 and content width
                        // 130 give xShift 30.
                        xShift = Math.max(0, size.width - cellWidth);
                    }
                    if (yShift == 0)
                    {
                        yShift = Math.max(0, size.height - cellHeight);
                    }

                    if ((xShift != 0) || (yShift != 0))
                    {
                        Element[] elements = getElements();
                        for (int i = 0; i < elements.length; i++)
                        {
                            Rectangle oldBounds = elements[i].getElementBounds();
                            elements[i].setElementLocation(Math.max(0, elements[i].getElementX() - xShift),
                                                           Math.max(0, elements[i].getElementY() - yShift));
                            // Each move is recorded as an undoable bounds change while the cell is
                            // inside a page.
                            if (getTopLevelPage() != null)
                            {
                                getTopLevelPage().getUndoManager().addEdit(new ChangeBoundsEdit(elements[i], oldBounds,
                                                                                                elements[i].getElementBounds()));
                            }
                        }
                    }
                }
            }

            // The table size is recomputed only when asked. The table-wide
            // validateElementLocations passes false and recomputes once at the end.
            if (updateTable)
            {
                getTableElement().updateTableSize();
            }
        }

        // if a form element is inserted into a table on a page that does not contain a form,
        // a default form element is added to the page.
        protected void firstFormElementInserted(final Element element)
        {
            // Runs with Util.invokeAndWait. The new form is placed on the top-level page, not in
            // the cell, and left unselected.
            if (!element.getTopLevelPage().containsElementOfCategory("Form"))
            {
                final FormElement form = new FormElement();
                Util.invokeAndWait(new Runnable()
                                   {
                    public void run()
                    {
                        element.getTopLevelPage().insertElementCentered(form);
                        form.setSelected(false);
                    }
                });
            }
        }

        public void insert(Transferable transferable)
        {
            insert(transferable, 0, 0);
        }

        protected void updateBackgroundElement()
        {
            // Do nothing. cells don't have background elements.
        }

        /**
         * Gets the table this cell is a part of for convenience.
         *
         * @return The table that this cell belongs to.
         */
        public TableElement getTableElement()
        {
            return tableElement;
        }

        public void addNotify()
        {
            super.addNotify();
            tableElement = (TableElement) SwingUtilities.getAncestorOfClass(TableElement.class, this);
        }

        /**
         * Returns the type of this table cell.
         *
         * @return The type of this table cell.
         *
         * @see #TYPE_TEXT
         * @see #TYPE_MIXED
         */
        public int getType()
        {
            return type;
        }

        /**
         * Sets the type of this table cell.  Changing to TYPE_MIXED turns the cell's text
         * into a plain text element; changing to TYPE_TEXT replaces the content with the
         * cell's empty text element.
         *
         * @param type  The new table cell type.
         *
         * @throws IllegalArgumentException  If type is neither TYPE_TEXT nor TYPE_MIXED.
         */
        public void setType(int type)
        {
            // The type is stored before the value is checked.
            this.type = type;

            if (type == TYPE_MIXED)
            {
                for (int i = 0; i < getComponentCount(); i++)
                {
                    Component c = getComponent(i);
                    if (c instanceof TableText)
                    {
                        // Converting to mixed turns the cell's TableText into a plain TextElement.
                        // The cell takes over the text's background; empty text is dropped.
                        TextElement e = new TextElement();
                        e.setDataFrom((TableText) c);
                        remove(c);
                        setBackground(((TableText) c).getPublishBackgroundColor());
                        if (e.getTextPane().getText().length() > 0)
                        {
                            add(e);
                            if (isDisplayable())
                            {
                                // The width is fixed first, at the preferred width plus 10 or the
                                // current width if smaller. The height is then computed for that
                                // width, plus 5.
                                e.setSize(Math.min(e.getPreferredElementWidth(760) + 10, e.getWidth()),
                                          30);
                                e.setSize(e.getWidth(), e.getElementHeightForWidth(e.getWidth()) + 5);
                            }
                        }
                    }
                }
            }
            else if (type == TYPE_TEXT)
            {
                // Converting to text discards all mixed content. The cell's own text element is
                // put back with empty text.
                if ((getComponentCount() != 1) || (getComponent(0) != text))
                {
                    while (getComponentCount() > 0)
                    {
                        remove(0);
                    }
                    add(text);
                    text.setText("");
                }
            }
            else
            {
                throw new IllegalArgumentException("type must be TYPE_TEXT or TYPE_MIXED");
            }

            // reapply the border so the insets are refreshed
            setBorderSize(getBorderSize());
            revalidate();
        }

        /**
         * Returns the plain text characters stored in this table cell.  Note that if
         * this is not a TYPE_TEXT cell, an exception will be thrown.
         *
         * @return the plain text characters stored in this table cell
         *
         * @throws IllegalStateException  if this is not a TYPE_TEXT cell
         */
        public String getText()
        {
            if (type != TYPE_TEXT)
            {
                throw new IllegalStateException("type must be TYPE_TEXT for getText()");
            }

            return (text != null) ? text.getText() : "";
        }

        /**
         * Sets the plain text characters stored in this table cell.  Note that if
         * this is not a TYPE_TEXT cell, an exception will be thrown.
         *
         * @param newText  the new text
         *
         * @throws IllegalStateException  if this is not a TYPE_TEXT cell
         *
         */
        public void setText(String newText)
        {
            if (type != TYPE_TEXT)
            {
                throw new IllegalStateException("type must be TYPE_TEXT for setText()");
            }

            // The change is recorded on the page's undo manager when there is one, as an edit that
            // is not significant on its own.
            Page page = getTableElement().getPage();
            UndoManager undoManager = (page != null) ? page.getUndoManager() : null;

            if (undoManager != null)
            {
                // this is a bit hairy, should this be in TextElement instead, so an undo is
                // recorded whenever the text changes?
                Map<String, Object> oldProperties = new HashMap<String, Object>();
                String originalText = getText();
                oldProperties.put("text", originalText);

                Map<String, Object> newProperties = new HashMap<String, Object>();
                newProperties.put("text", newText);

                System.err.println("UNDO: " + oldProperties + " -- " + newProperties);

                Element originalTextElement = text;
                PropertySetEdit edit = new PropertySetEdit(new ReflectivePropertySet(text, "text"),
                                                           oldProperties,
                                                           newProperties);
                edit.setSignificant(false);
                undoManager.addEdit(edit);
            }

            text.setText(newText);
        }

        /**
         * Gets the column index of this table cell.
         *
         * @return  the column index of this table cell
         *
         * @see #getRowIndex
         */
        public int getColumnIndex()
        {
            return column;
        }

        /**
         * Gets the row index of this table cell.
         *
         * @return  the row index of this table cell
         *
         * @see #getColumnIndex
         */
        public int getRowIndex()
        {
            return row;
        }

        /**
         * Gets the column span of this table cell.
         *
         * @return  the column span of this table cell
         *
         * @see #getRowSpan
         */
        public int getColSpan()
        {
            return colSpan;
        }

        /**
         * Sets the column span of this table cell.
         *
         * @param colSpan  The new column span of this table cell.
         */
        public void setColSpan(int colSpan)
        {
            this.colSpan = colSpan;
        }

        /**
         * Gets the row span of this table cell.
         *
         * @return  the row span of this table cell
         *
         * @see #getColSpan
         */
        public int getRowSpan()
        {
            return rowSpan;
        }

        /**
         * Sets the row span of this table cell.
         *
         * @param rowSpan  The new row span of this table cell.
         */
        public void setRowSpan(int rowSpan)
        {
            this.rowSpan = rowSpan;
        }

        /**
         * Returns the outermost ancestor of this cell that is a Page, walking up through
         * any enclosing table cells.
         */
        public Page getTopLevelPage()
        {
            // A cell is itself a Page, so the search climbs through every enclosing cell of nested
            // tables up to the outermost page.
            Page page = (Page) SwingUtilities.getAncestorOfClass(Page.class, this);
            Page parent;

            // Stops when no Page encloses the current one; a cell in no page yields null.
            while ((parent = (Page) SwingUtilities.getAncestorOfClass(Page.class, page)) != null)
            {
                page = parent;
            }

            return page;
        }

        /**
         * This does not account for the border size of the table at the moment.
         */
        public int getNearestXGridLine(int xCoordinate)
        {
            // calculate the difference between the page offsets
            int xDelta = getX() + getTableElement().getElementX() - borderSize;
            return getTableElement().getPage().getNearestXGridLine(xCoordinate + xDelta) - xDelta;
        }

        /**
         * This does not account for the border size of the table at the moment.
         */
        public int getNearestYGridLine(int yCoordinate)
        {
            // calculate the difference between the page offsets
            int yDelta = getY() + getTableElement().getElementY() - borderSize;
            return getTableElement().getPage().getNearestYGridLine(yCoordinate + yDelta) - yDelta;
        }

        public void stopUndoListening()
        {
            // Undo calls go to the outermost page. A cell outside any page ignores them and
            // returns null.
            Page page = getTopLevelPage();
            if (page != null)
            {
                page.stopUndoListening();
            }
        }

        public CompoundEdit startUndoListening()
        {
            Page page = getTopLevelPage();
            if (page != null)
            {
                return page.startUndoListening();
            }
            return null;
        }

        public UndoManager getUndoManager()
        {
            Page page = getTopLevelPage();
            if (page != null)
            {
                return page.getUndoManager();
            }
            return null;
        }

        public UndoableEditListener getTextUndoManager()
        {
            Page page = getTopLevelPage();
            if (page != null)
            {
                return page.getTextUndoManager();
            }
            return null;
        }

        protected void mousePressed(MouseEvent e)
        {
            if (e.isControlDown())
            {
                // Control-click toggles this cell. Deselecting the last selected element also
                // deselects the table.
                setSelected(!isSelected());
                if (isSelected())
                {
                    getTableElement().setSelected(true);
                }
                else
                {
                    // unselect the table if no selected elements remain
                    Element[] currentSelection = getTableElement().getSelectedElements();
                    // Null or empty both count as nothing selected.
                    if ((currentSelection == null) || (currentSelection.length == 0))
                    {
                        getTableElement().setSelected(false);
                    }
                }
            }
            else
            {
                super.mousePressed(e);
            }
        }

        /**
         * Returns whether or not this cell should be painted with a highlight around it.
         *
         * @return Whether this cell is highlighted.
         */
        public boolean isHighlighted()
        {
            return selectedAppearance;
        }

        /**
         * Sets whether or not the cell should have a highlight on paint.
         */
        public void setHighlighted(boolean highlighted)
        {
            selectedAppearance = highlighted;
            repaint();
        }

        public boolean isOverlappable()
        {
            return overlappable;
        }

        /**
         * Copies the bounds, spans, borders, content and background of another table cell
         * into this one.  The elements of a mixed cell are cloned.
         *
         * @param cell  Copy from this cell
         */
        public void setDataFrom(TableCell cell)
        {
            setBounds(cell.getBounds());

            setColSpan(cell.getColSpan());
            setRowSpan(cell.getRowSpan());
            setBorderSize(cell.getBorderSize());
            setBorderStyle(cell.getBorderStyle());
            setBorderColor(cell.getBorderColor());

            if (cell.getType() == TYPE_TEXT)
            {
                if (getType() != TYPE_TEXT)
                {
                    setType(TYPE_TEXT);
                }
                // Text is copied into this cell's own text element, so the cell keeps that
                // instance.
                text.setDataFrom(cell.text);
            }
            else
            {
                if (getType() != cell.getType())
                {
                    setType(cell.getType());
                }
                Element[] elements = cell.getElements();
                for (int i = 0; i < elements.length; i++)
                {
                    // Elements of a mixed source are cloned; the source cell keeps its own.
                    add((Element) elements[i].clone());
                }
            }

            // The background is set last, so it overrides the one setType takes from the text.
            setBackground(cell.getPublishBackgroundColor());
        }

        public int getBorderSize()
        {
            return borderSize;
        }

        public void setBorderSize(int borderSize)
        {
            // The stored size is clamped to 0..200.
            this.borderSize = Math.max(0, Math.min(200, borderSize));
            setBorder(BorderFactory.createEmptyBorder(borderSize, borderSize, borderSize, borderSize));
        }

        public Color getBorderColor()
        {
            return borderColor;
        }

        public void setBorderColor(Color borderColor)
        {
            this.borderColor = borderColor;
            repaint();
        }

        public int getBorderStyle()
        {
            return borderStyle;
        }

        public void setBorderStyle(int borderStyle)
        {
            this.borderStyle = borderStyle;
            repaint();
        }

        protected String getPopupMenuKey()
        {
            return getTableElement().getTableCellPopupMenuKey();
        }

        /**
         * Without a popup menu key of its own, the cell shows the table's popup menu and
         * makes the table's container the active element container.
         */
        public void showPopupMenu(Component parent, int x, int y)
        {
            // Only a null cell menu key falls back to the table's menu, with the table's container
            // made active.
            if(getPopupMenuKey() == null)
            {
                ApplicationFrame.getInstance().setActiveElementContainer(getTableElement().getElementContainer());
                getTableElement().showPopupMenu(parent, x, y);
            }
            else
            {
                super.showPopupMenu(parent, x, y);
            }
        }

        /**
         * Example: size 1 with the inset style gives "border:1px inset #" followed by Util.hexSix
         * of the color.
         */
        protected String getBorderCSS()
        {
            StringBuffer result = new StringBuffer("border:");
            result.append(borderSize);
            result.append("px ");

            // Style codes with no case add no style keyword, leaving only the size and the color.
            switch (borderStyle)
            {
            case BORDER_NONE:
                result.append("none");
                break;

            case BORDER_DOTTED:
                result.append("dotted");
                break;

            case BORDER_DASHED:
                result.append("dashed");
                break;

            case BORDER_SOLID:
                result.append("solid");
                break;

            case BORDER_INSET:
                result.append("inset");
                break;

            case BORDER_OUTSET:
                result.append("outset");
                break;
            }

            result.append(" #");
            result.append(Util.hexSix(borderColor));
            return result.toString();
        }

        public void doLayout()
        {
            // Recomputed on every layout: the cell stops being overlappable as soon as one child
            // element is not.
            overlappable = true;

            // if any child element is not overlappable, the cell is not overlappable either
            for (int i = 0; i < getComponentCount(); i++)
            {
                Component c = getComponent(i);
                assert (type == TYPE_TEXT) || !(c instanceof TableText) : "found " + c + " in cell of type " + type;
                if (c instanceof Element && !((Element) c).defaultOverlappable())
                {
                    overlappable = false;
                    break;
                }
            }

            getInsets();

            // a mixed cell that is left empty or with a single text element goes back to a text cell, keeping the text
            if (getType() == TYPE_MIXED)
            {
                // A mixed cell emptied of content becomes a text cell again.
                if (getComponentCount() == 0)
                {
                    setType(TYPE_TEXT);
                }
                else if ((getComponentCount() == 1) &&
                         ((getComponent(0).getClass() == TextElement.class) ||
                          (getComponent(0).getClass() == TableText.class)))
                {
                    // The text is read before setType, because setType clears the text element.
                    // setText then restores it and records an undo edit.
                    String oldText = ((TextElement) getComponent(0)).getText();
                    setType(TYPE_TEXT);

                    if (getType() == TYPE_TEXT)
                    {
                        setText(oldText);
                    }
                }
            }

            if (getType() == TYPE_TEXT)
            {
                assert (getComponentCount() == 1) && (getComponent(0) == text) : "cell is TYPE_TEXT but does not have correct children";

                // A text cell's text element fills the area inside the border. Element locations
                // are checked only when those bounds change.
                Rectangle bounds = SwingUtilities.calculateInnerArea(this, null);
                if ((text != null) && !text.getBounds().equals(bounds))
                {
                    text.setBounds(bounds);
                    validateElementLocations();
                }
            }
        }

        /**
         * Returns the top left corner of the content.  Note that this is not equivalent to the location of
         * the first child, because that could overlap with another component.
         */
        private Point getContentOrigin()
        {
            if (getComponentCount() > 0)
            {
                // The smallest location among visible child elements. Hidden elements do not
                // count.
                int x = Integer.MAX_VALUE;
                int y = Integer.MAX_VALUE;

                for (int i = 0; i < getComponentCount(); i++)
                {
                    Component c = getComponent(i);
                    if (c instanceof Element)
                    {
                        Element element = (Element) c;
                        if (element.isVisible())
                        {
                            Point loc = element.getElementLocation();
                            x = Math.min(x, loc.x);
                            y = Math.min(y, loc.y);
                        }
                    }
                }

                return new Point(x, y);
            }

            // Empty cells report origin (0, 0).
            return new Point(0, 0);
        }

        public Dimension getMinimumSize()
        {
            Insets insets = getInsets();

            /* for text cells (where content fills up the whole cell), minimum size is the
             * minimum size of the text element.
             */
            Dimension size;
            if ((getType() == TYPE_TEXT) && (text != null))
            {
                // Text cells are at least 17 pixels high, on top of the text element's own
                // minimum.
                size = text.getMinimumSize();
                size.height = Math.max(size.height, 17);
            }
            else
            {
                // Mixed cells need room for their content measured from its top-left, so empty
                // space above or left of the content is not counted.
                size = getContentDimensions();

                // adjust minimum size by child origin
                Point origin = getContentOrigin();
                size.width -= origin.x;
                size.height -= origin.y;
            }

            // Border insets are added only while the cell knows its table.
            if (getTableElement() != null)
            {
                return new Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom);
            }

            return size;
        }

        public Dimension getPreferredSize()
        {
            // The preferred size equals the minimum, so TableLayout can read minimum sizes alone.
            return getMinimumSize();
        }

        public boolean isFormElement()
        {
            for (int i = 0; i < getComponentCount(); i++)
            {
                Component c = getComponent(i);
                if ((c instanceof Element) && ((Element) c).isFormElement())
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * Return whether or not this cell is selected.  The selected state of a TableCell
         * is the same as its highlighted state.
         */
        public boolean isSelected()
        {
            return isHighlighted();
        }

        public void setSelected(final boolean selected)
        {
            setHighlighted(selected);
            // In text cells, selection is mirrored onto the text element. Mixed cells pass on only
            // deselection, to every child element.
            if (getType() == TYPE_TEXT)
            {
                text.setSelected(selected);
            }
            else if (!selected)
            {
                for (int i = 0; i < getComponentCount(); i++)
                {
                    if (getComponent(i) instanceof Element)
                    {
                        ((Element) getComponent(i)).setSelected(false);
                    }
                }
            }

            // The table's cached selection is dropped and a change event is queued.
            getTableElement().selectedElementsUpdated();
            repaint();
        }

        public void setActive(boolean active)
        {
            if (active)
            {
                TableElement table = getTableElement();
                if (!table.isEditMode())
                {
                    table.setEditMode(true);
                }

                // Activating a cell puts the table in edit mode and clears every other cell's
                // selection, including elements inside those cells.
                for (int x = 0; x < table.getColumnCount(); x++)
                {
                    for (int y = 0; y < table.getRowCount(); y++)
                    {
                        TableCell cell = table.getTableCell(x, y);
                        if ((cell != this) && (cell != null))
                        {
                            cell.setSelected(false);
                            cell.deselectAll();
                        }
                    }
                }
                setSelected(true);
            }
        }

        public void deselectAll()
        {
            // In a text cell, deselecting clears the selection of every cell in the table.
            if ((tableElement != null) && (getType() == TYPE_TEXT))
            {
                for (int x = tableElement.getColumnCount() - 1; x >= 0; x--)
                {
                    for (int y = tableElement.getRowCount() - 1; y >= 0; y--)
                    {
                        TableCell cell = tableElement.getTableCell(x, y);
                        if ((cell != null) && cell.isSelected())
                        {
                            cell.setSelected(false);
                        }
                    }
                }
            }
            else
            {
                super.deselectAll();
            }
        }

        public void updateBorders()
        {
            if (getType() == TYPE_MIXED)
            {
                super.updateBorders();
            }
            else
            {
                for (int i = 0; i < getComponentCount(); i++)
                {
                    Component c = getComponent(i);
                    if (c instanceof Element)
                    {
                        ((Element) c).setBorder(103);
                    }
                }
            }
        }

        /**
         * Paint the background and the border of this cell.
         *
         * @param gc  The graphics context on which to draw.
         */
        public void paintComponent(Graphics gc)
        {
            Graphics2D g = (Graphics2D) gc;

            // Text cells use their text element's background and mixed cells their own. Nothing is
            // filled without one.
            if (hasBackground())
            {
                g.setColor(getPublishBackgroundColor());
                g.fillRect(0, 0, getWidth(), getHeight());
            }

            Rectangle bounds = g.getClipBounds();
            if (bounds == null)
            {
                bounds = new Rectangle(0, 0, getWidth(), getHeight());
            }

            super.paintBackground(g, bounds);

            Stroke stroke = g.getStroke();
            try
            {
                if ((borderSize > 0) && (borderStyle != BORDER_NONE))
                {
                    TableElement.paintTableBorder(g, 0, 0, getWidth(), getHeight(), borderStyle, borderSize, borderColor);
                }
                else if (Preferences.getBoolean(Preferences.KEY_ELEMENT_BORDERS))
                {
                    g.setColor(UIManager.getColor("Element.borderColor"));
                    g.setStroke(new BasicStroke(1,
                                                BasicStroke.CAP_BUTT,
                                                BasicStroke.JOIN_MITER,
                                                10,
                                                new float[] { XORLineBorder.DASH_LENGTH, XORLineBorder.DASH_SPACING },
                                                0));
                    // Without a border, a dashed guide is drawn only while element borders are
                    // turned on in preferences. With spacing, each cell outlines itself.
                    if (tableElement.cellSpacing > 0)
                    {
                        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                    }
                    else
                    {
                        // Without spacing, each cell draws only its bottom and right edges, and
                        // not on the last row or column. Shared edges are then drawn once and the
                        // table's outer edge not at all.
                        if (row < (tableElement.getRowCount() - 1))
                        {
                            g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
                        }
                        if (this.column < (tableElement.getColumnCount() - 1))
                        {
                            g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1);
                        }
                    }
                }
            }
            finally
            {
                // The stroke is restored even if painting throws.
                g.setStroke(stroke);
            }
        }

        public void paint(Graphics g)
        {
            super.paint(g);

            // The highlight is drawn in XOR mode after the children. A text cell being edited
            // shows no highlight.
            if (isHighlighted() && ((getType() != TYPE_TEXT) || !text.isEditMode()))
            {
                Insets insets = getInsets();
                g.setXORMode(Color.WHITE);
                g.setColor(UIManager.getColor("TextArea.selectionBackground"));
                ((Graphics2D) g).setStroke(new BasicStroke(1));
                // A text cell is filled inside its border. A mixed cell gets three nested
                // one-pixel rectangles, so its content stays visible.
                if (getType() == TYPE_TEXT)
                {
                    g.fillRect(insets.left,
                               insets.top,
                               getWidth() - insets.left - insets.right,
                               getHeight() - insets.top - insets.bottom);
                }
                else
                {
                    g.drawRect(insets.left,
                               insets.top,
                               getWidth() - insets.left - insets.right - 1,
                               getHeight() - insets.top - insets.bottom - 1);
                    g.drawRect(insets.left + 1,
                               insets.top + 1,
                               getWidth() - insets.left - insets.right - 3,
                               getHeight() - insets.top - insets.bottom - 3);
                    g.drawRect(insets.left + 2,
                               insets.top + 2,
                               getWidth() - insets.left - insets.right - 5,
                               getHeight() - insets.top - insets.bottom - 5);
                }
                g.setPaintMode();
            }
        }

        public boolean hasBackground()
        {
            // Text cells report the background of their text element.
            if (getType() == TYPE_TEXT)
            {
                return text.hasBackground();
            }
            else
            {
                return hasBackground;
            }
        }

        public Color getPublishBackgroundColor()
        {
            if (getType() == TYPE_TEXT)
            {
                return text.getPublishBackgroundColor();
            }
            else
            {
                return hasBackground() ? getBackground() : null;
            }
        }

        public void setBackground(Color background)
        {
            super.setBackground(background);
            // A null background counts as no background.
            hasBackground = (background != null);
            repaint();
        }

        /**
         * Gets the horizontal alignment to publish text with.  If this cell has no text
         * element, 0 is returned.
         *
         * @return    The publish horizontal alignment of the text element in this TableCell.
         */
        public int getPublishHorizontalAlignment()
        {
            // Alignments come from the cell's text element even when the cell is mixed; with no
            // text element, 0 is returned.
            return (text != null) ? text.getPublishHorizontalAlignment() : 0;
        }

        /**
         * Gets the vertical alignment to publish text with.  If this cell has no text
         * element, 0 is returned.
         *
         * @return    The publish vertical alignment of the text element in this TableCell.
         */
        public int getPublishVerticalAlignment()
        {
            return (text != null) ? text.getPublishVerticalAlignment() : 0;
        }

        /**
         * Prints the HTML content of this cell.
         *
         * @param context  the publishing context to use
         * @param out      The PrintWriter to write to.
         */
        public void publish(PublishContext context, PrintWriter out) throws PublishException
        {
            // Text that is empty or only whitespace is published as a non-breaking space followed
            // by a marker comment.
            if ((type == TYPE_TEXT) && (text.getText(context).trim().length() == 0))
            {
                out.print("&nbsp;<!--$emptyText$-->");
            }
            else if (type == TYPE_TEXT)
            {
                text.publish(context, out);
            }
            else
            {
                // Mixed cells are written by PublishingEngine.
                PublishingEngine.publishTableCell(this, context, out);
            }
        }

        public String paramString()
        {
            return "column=" + getColumnIndex() + ", row=" + getRowIndex() + ", colspan=" + getColSpan() + ", rowspan=" + getRowSpan();
        }
    }

    private class TableLayout implements LayoutManager
    {
        private int lastColIndex;
        private int lastRowIndex;

        public void addLayoutComponent(String name, Component comp)
        {
            // ignore
        }

        private void fixColumnWidths()
        {
            for (int x = 0; x < getColumnCount(); x++)
            {
                for (int y = 0; y < getRowCount(); y++)
                {
                    if ((cells[x][y] != null) && (cells[x][y].getColSpan() > 1))
                    {
                        int colSpan = cells[x][y].getColSpan();
                        // A spanning cell also covers the spacing gaps between its columns, so
                        // those gaps are subtracted from what the columns themselves must supply.
                        // Example: colSpan 2, spacing 2, minimum width 100: the two columns must
                        // total 98.
                        int cellMinWidth = cells[x][y].getMinimumSize().width - ((colSpan - 1) * cellSpacing);
                        int totalColWidths = 0;

                        for (int i = 0; i < Math.min(colSpan, getColumnCount() - x); i++)
                        {
                            totalColWidths += columnWidths[x + i];
                        }

                        if (totalColWidths < cellMinWidth)
                        {
                            for (int i = 0; i < Math.min(colSpan, getColumnCount() - x); i++)
                            {
                                // The shortfall is split evenly over the spanned columns; the
                                // division remainder goes to the first column on the next line.
                                // Example: span 3, shortfall 10: 3 to each column plus 1 more to
                                // the first, so 4, 3, 3.
                                columnWidths[x + i] += (cellMinWidth - totalColWidths) / colSpan;
                            }
                            // Remainder of the even split; the shortfall is fully covered only
                            // after this line.
                            columnWidths[x] += (cellMinWidth - totalColWidths) % colSpan;
                        }
                    }
                }
            }
        }

        private void fixRowHeights()
        {
            for (int x = 0; x < getColumnCount(); x++)
            {
                for (int y = 0; y < getRowCount(); y++)
                {
                    if ((cells[x][y] != null) && (cells[x][y].getRowSpan() > 1))
                    {
                        int rowSpan = cells[x][y].getRowSpan();
                        int cellMinHeight = cells[x][y].getMinimumSize().height - ((rowSpan - 1) * cellSpacing);
                        int totalRowHeights = 0;
                        for (int i = 0; i < Math.min(rowSpan, getRowCount() - y); i++)
                        {
                            totalRowHeights += rowHeights[y + i];
                        }

                        if (totalRowHeights < cellMinHeight)
                        {
                            for (int i = 0; i < Math.min(rowSpan, getRowCount() - y); i++)
                            {
                                rowHeights[y + i] += (cellMinHeight - totalRowHeights) / rowSpan;
                            }
                            // Remainder of the even split goes to the first spanned row.
                            rowHeights[y] += (cellMinHeight - totalRowHeights) % rowSpan;
                        }
                    }
                }
            }
        }

        public void layoutContainer(Container parent)
        {
            Insets insets = parent.getInsets();
            // The round-robin indices persist from one layout to the next, so pixels gained or
            // lost are spread over all columns and rows over time. The modulo brings them back
            // into range after columns or rows were deleted. deleteColumn and deleteRow never
            // remove the last column or row.
            lastColIndex = lastColIndex % getColumnCount();
            lastRowIndex = lastRowIndex % getRowCount();
            int totalWidth;
            int width;
            int lastWidth;
            int totalHeight;
            int height;
            int lastHeight;

            // Recomputes minColumnWidths, minRowHeights, tableMinWidth and tableMinHeight.
            // Everything below reads them.
            computeMinimumSizes();

            // The table is overlappable only when every top-left cell is. The scan stops at the
            // first cell that is not.
            boolean oldOverlappable = overlappable;
            overlappable = true;
            outer: for (int x = 0; x < getColumnCount(); x++)
            {
                for (int y = 0; y < getRowCount(); y++)
                {
                    if ((cells[x][y] != null) && !cells[x][y].isOverlappable())
                    {
                        overlappable = false;
                        break outer;
                    }
                }
            }
            // Component.firePropertyChange sends nothing when old and new are equal, so listeners
            // hear only real changes.
            firePropertyChange("overlappable", oldOverlappable, overlappable);

            // first of all, set multi-column cell minimum widths
            for (int col = 0; col < getColumnCount(); col++)
            {
                for (int y = 0; y < getRowCount(); y++)
                {
                    if ((cells[col][y] != null) && (cells[col][y].getColSpan() > 1))
                    {
                        int colSpan = cells[col][y].getColSpan();
                        int cellMinWidth = cells[col][y].getMinimumSize().width;
                        int totalColWidths = 0;

                        for (int i = 0; i < Math.min(colSpan, getColumnCount() - col); i++)
                        {
                            totalColWidths += columnWidths[col + i];
                        }

                        if (totalColWidths < cellMinWidth)
                        {
                            for (int i = 0; i < colSpan; i++)
                            {
                                columnWidths[col + i] += (cellMinWidth - totalColWidths) / colSpan;
                            }
                            columnWidths[col] += (cellMinWidth - totalColWidths) % colSpan;
                        }
                    }
                }
            }

            // Total width is both insets, plus one spacing gap before the first column and one
            // after every column. Example: insets 2 and 2, spacing 2, columns 40 and 50: 4 + 2 +
            // 42 + 52 = 100.
            totalWidth = insets.left + insets.right + cellSpacing;
            for (int col = 0; col < getColumnCount(); col++)
            {
                // No column is laid out narrower than the widest single-column cell in it.
                columnWidths[col] = Math.max(columnWidths[col], minColumnWidths[col]);
                totalWidth += columnWidths[col] + cellSpacing;
            }

            /*
             * if table width is less than preferred width, narrow some number of columns with
             * extra space by one pixel in the width until the table reaches its preferred
             * width or until extra columns are exhausted.
             */
            width = getElementWidth();
            // Shrinking only happens while the element is at least the minimum table width. Below
            // that, the columns keep their summed widths and the laid-out table is wider than the
            // element.
            if ((width < totalWidth) && (width >= tableMinWidth))
            {
                lastWidth = -1;
                while ((lastWidth != width) && (width != totalWidth))
                {
                    lastWidth = width;
                    // Each step takes one pixel from the next column that is still above its
                    // minimum, and skips columns already at it. One pass visits at most 100
                    // columns. Example: excess 3, three columns all above minimum, lastColIndex 2:
                    // columns 2, 0 and 1 each lose one pixel, and the next layout starts at column
                    // 2 again.
                    for (int delta = totalWidth - width, iter = 0; (delta > 0) && (iter < 100); iter++)
                    {
                        if (columnWidths[lastColIndex] > minColumnWidths[lastColIndex])
                        {
                            columnWidths[lastColIndex]--;
                            delta--;
                        }
                        lastColIndex = (lastColIndex + 1) % getColumnCount();
                    }
                    // Narrowing single columns can leave a spanning cell narrower than its
                    // minimum. The spanned columns are widened again before the total is
                    // recomputed.
                    fixColumnWidths();

                    // recompute width after adjustment, hopefully it was enough
                    totalWidth = insets.left + insets.right + cellSpacing;
                    for (int col = 0; col < getColumnCount(); col++)
                    {
                        totalWidth += columnWidths[col] + cellSpacing;
                    }
                }
            }
            else if (width > totalWidth)
            {
                // Growing hands out the extra pixels one at a time, round robin. Example: 5 extra
                // pixels, 3 columns, lastColIndex 1: columns 1, 2, 0, 1, 2 gain a pixel each.
                // Columns 1 and 2 get 2, column 0 gets 1, and the next layout continues at column
                // 1.
                for (int delta = width - totalWidth; delta > 0; delta--)
                {
                    columnWidths[lastColIndex]++;
                    lastColIndex = (lastColIndex + 1) % getColumnCount();
                }
            }

            // set multi-row cell minimum heights
            fixRowHeights();

            // Same sum as the width: insets, plus one gap before the first row and one after every
            // row.
            totalHeight = insets.top + insets.bottom + cellSpacing;
            for (int y = 0; y < getRowCount(); y++)
            {
                rowHeights[y] = Math.max(rowHeights[y], minRowHeights[y]);
                totalHeight += rowHeights[y] + cellSpacing;
            }

            /*
             * if table height is less than preferred height, narrow some number of rows with
             * extra space by one pixel in the height until the table reaches its preferred
             * height or until extra rows are exhausted.
             */
            height = getElementHeight();
            if ((height < totalHeight) && (height >= tableMinHeight))
            {
                lastHeight = -1;
                while ((lastHeight != height) && (height != totalHeight))
                {
                    lastHeight = height;
                    for (int delta = totalHeight - height, iter = 0; (delta > 0) && (iter < 100); iter++)
                    {
                        if (rowHeights[lastRowIndex] > minRowHeights[lastRowIndex])
                        {
                            rowHeights[lastRowIndex]--;
                            delta--;
                        }
                        lastRowIndex = (lastRowIndex + 1) % getRowCount();
                    }
                    fixRowHeights();

                    // recompute height after adjustment, hopefully it was enough
                    totalHeight = insets.top + insets.bottom + cellSpacing;
                    for (int y = 0; y < getRowCount(); y++)
                    {
                        totalHeight += rowHeights[y] + cellSpacing;
                    }
                }
            }
            else if (height > totalHeight)
            {
                // Rows below their minimum are raised first, and that raise is taken out of the
                // surplus. The rest is handed out one pixel per row, round robin.
                int delta = height - totalHeight;
                for (int i = 0; i < getRowCount(); i++)
                {
                    if (rowHeights[i] < minRowHeights[i])
                    {
                        delta -= minRowHeights[i] - rowHeights[i];
                        rowHeights[i] = minRowHeights[i];
                    }
                }

                for (; delta > 0; delta--)
                {
                    rowHeights[lastRowIndex]++;
                    lastRowIndex = (lastRowIndex + 1) % getRowCount();
                }
            }

            int xPos = insets.left + cellSpacing;
            int yPos = insets.top + cellSpacing;
            for (int y = 0; y < getRowCount(); y++)
            {
                for (int col = 0; col < getColumnCount(); col++)
                {
                    if (cells[col][y] != null)
                    {
                        // Cell width is the sum of its spanned columns plus the gaps between them.
                        // Example: columns 40 and 50, spacing 2, colSpan 2: 40 + 50 + 2 = 92.
                        // Columns past the end of the table are ignored.
                        int cellWidth = cellSpacing * (cells[col][y].getColSpan() - 1);
                        for (int i = col + cells[col][y].getColSpan() - 1; i >= col; i--)
                        {
                            if (i < columnWidths.length)
                            {
                                cellWidth += columnWidths[i];
                            }
                        }

                        int cellHeight = cellSpacing * (cells[col][y].getRowSpan() - 1);
                        for (int i = y + cells[col][y].getRowSpan() - 1; i >= y; i--)
                        {
                            if (i < rowHeights.length)
                            {
                                cellHeight += rowHeights[i];
                            }
                        }

                        cells[col][y].setBounds(xPos, yPos, cellWidth, cellHeight);
                        // The layout rewrites each cell's stored column and row from its grid
                        // position. Indices left stale by structure edits are therefore corrected
                        // on the next layout.
                        cells[col][y].column = col;
                        cells[col][y].row = y;
                    }
                    xPos += columnWidths[col] + cellSpacing;
                }

                xPos = insets.left + cellSpacing;
                yPos += rowHeights[y] + cellSpacing;
            }

            // updateResizeBars adds and removes children of this same container, so it runs after
            // the current layout pass instead of inside it.
            if (!resizeBarsValid)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        updateResizeBars();
                    }
                });
            }
        }

        /**
         * Compute the minimum sizes for this table and its cells.
         */
        private void computeMinimumSizes()
        {
            Insets insets = container.getInsets();

            // compute minimum column sizes
            minColumnWidths = new int[getColumnCount()];
            for (int x = 0; x < getColumnCount(); x++)
            {
                for (int y = 0; y < getRowCount(); y++)
                {
                    if ((cells[x][y] != null) && (cells[x][y].getColSpan() == 1))
                    {
                        // Only single-column cells set a column minimum. Spanning cells are
                        // accounted for in the per-row table minimum below.
                        minColumnWidths[x] = Math.max(minColumnWidths[x], cells[x][y].getMinimumSize().width);
                    }
                }
            }

            int[] tempColumnWidths = (int[]) minColumnWidths.clone();

            for (int x = 0; x < getColumnCount(); x++)
            {
                for (int y = 0; y < getRowCount(); y++)
                {
                    if ((cells[x][y] != null) && (cells[x][y].getColSpan() > 1))
                    {
                        int colSpan = cells[x][y].getColSpan();
                        int cellMinWidth = cells[x][y].getMinimumSize().width;

                        int colWidths = ((colSpan - 1) * getCellSpacing());
                        for (int i = 0; (i < colSpan) && (x + i < tempColumnWidths.length); i++)
                        {
                            colWidths += tempColumnWidths[x + i];
                        }

                        if (colWidths < cellMinWidth)
                        {
                            for (int i = 0; i < colSpan; i++)
                            {
                                tempColumnWidths[x + i] += (cellMinWidth - colWidths) / colSpan;
                            }
                            tempColumnWidths[x] += (cellMinWidth - colWidths) % colSpan;
                        }
                    }
                }
            }

            // compute table minimum width
            tableMinWidth = 0;
            // The array is not cleared between rows. A position that is null in this row keeps the
            // entry left from the row above. That way a cell spanning down from an earlier row is
            // counted in every row it covers, and the positions inside its column span stay null.
            TableCell[] rowCells = new TableCell[getColumnCount()];
            for (int r = 0; r < getRowCount(); r++)
            {
                int rowWidth = 0;

                // fill array with cells on this row, set cells with colspan after this one to null
                for (int j = 0; j < getColumnCount(); j++)
                {
                    if (cells[j][r] != null)
                    {
                        rowCells[j] = cells[j][r];
                        for (int k = 1; k < Math.min(rowCells[j].getColSpan(), getColumnCount() - j); k++)
                        {
                            rowCells[j + k] = null;
                        }
                    }
                }

                // add the minimum cell width for all non-null cells on the row
                for (int j = 0; j < rowCells.length; j++)
                {
                    if (rowCells[j] != null)
                    {
                        // compute cell width from column widths
                        int minColumnWidth = 0;
                        for (int k = j; (k < (j + rowCells[j].getColSpan())) && (k < getColumnCount()); k++)
                        {
                            minColumnWidth += minColumnWidths[k];
                        }
                        // A cell counts at least the sum of the minimum widths of its columns,
                        // even when its own minimum is smaller.
                        rowWidth += Math.max(minColumnWidth, rowCells[j].getMinimumSize().width);
                        rowWidth += cellSpacing;
                    }
                }
                // The widest row decides the table minimum; the leading gap and insets are added
                // after the loop.
                tableMinWidth = Math.max(tableMinWidth, rowWidth);
            }
            // width of outer border
            tableMinWidth += insets.left + insets.right + cellSpacing;

            // compute minimum row sizes
            minRowHeights = new int[getRowCount()];
            for (int x = 0; x < getColumnCount(); x++)
            {
                for (int y = 0; y < getRowCount(); y++)
                {
                    if ((cells[x][y] != null) && (cells[x][y].getRowSpan() == 1))
                    {
                        // Only single-row cells set a row minimum. Spanning cells count in the
                        // per-column table minimum below.
                        minRowHeights[y] = Math.max(minRowHeights[y], cells[x][y].getMinimumSize().height);
                    }
                }
            }

            int[] tempRowHeights = (int[]) minRowHeights.clone();

            for (int x = 0; x < getColumnCount(); x++)
            {
                for (int y = 0; y < getRowCount(); y++)
                {
                    if ((cells[x][y] != null) && (cells[x][y].getRowSpan() > 1))
                    {
                        int rowSpan = cells[x][y].getRowSpan();
                        int cellMinHeight = cells[x][y].getMinimumSize().height;

                        int rowHeights = ((rowSpan - 1) * getCellSpacing());
                        for (int i = 0; (i < rowSpan) && (y + i < tempRowHeights.length); i++)
                        {
                            rowHeights += tempRowHeights[y + i];
                        }

                        if (rowHeights < cellMinHeight)
                        {
                            for (int i = 0; i < rowSpan; i++)
                            {
                                tempRowHeights[y + i] += (cellMinHeight - rowHeights) / rowSpan;
                            }
                            tempRowHeights[y] += (cellMinHeight - rowHeights) % rowSpan;
                        }
                    }
                }
            }

            // compute table minimum height
            tableMinHeight = 0;
            // The array is not cleared between columns. A position that is null in this column
            // keeps the entry left from the column before. That way a cell spanning across from an
            // earlier column is counted in every column it covers, and the positions inside its
            // row span stay null.
            TableCell[] columnCells = new TableCell[getRowCount()];
            for (int c = 0; c < getColumnCount(); c++)
            {
                int columnHeight = 0;

                // fill array with cells in this column, set cells with rowspan after this one to null
                for (int j = 0; j < getRowCount(); j++)
                {
                    if (cells[c][j] != null)
                    {
                        columnCells[j] = cells[c][j];
                        for (int k = 1; k < Math.min(columnCells[j].getRowSpan(), getRowCount() - j); k++)
                        {
                            columnCells[j + k] = null;
                        }
                    }
                }

                // add the minimum cell height for all non-null cells in the column
                for (int j = 0; j < columnCells.length; j++)
                {
                    if (columnCells[j] != null)
                    {
                        // compute cell height from row heights
                        int minRowHeight = 0;
                        for (int k = j; (k < (j + columnCells[j].getRowSpan())) && (k < getRowCount()); k++)
                        {
                            minRowHeight += minRowHeights[k];
                        }
                        columnHeight += Math.max(minRowHeight, columnCells[j].getMinimumSize().height);
                        columnHeight += cellSpacing;
                    }
                }
                tableMinHeight = Math.max(tableMinHeight, columnHeight);
            }
            // height of outer border
            tableMinHeight += insets.top + insets.bottom + cellSpacing;
        }

        public Dimension minimumLayoutSize(Container parent)
        {
            // Computing the minimum size also refreshes the minimum arrays, as a side effect used
            // by layout and by the resize bars.
            computeMinimumSizes();
            return new Dimension(tableMinWidth, tableMinHeight);
        }

        public Dimension preferredLayoutSize(Container parent)
        {
            // Preferred size equals minimum size. Any extra room comes only from the element's own
            // size during layout.
            return minimumLayoutSize(parent);
        }

        public void removeLayoutComponent(Component comp)
        {
            // ignore
        }
    }

    public TableElement()
    {
        this(1, 1);
    }

    /**
     * Creates a new TableElement with the given total number of rows and columns.
     *
     * @param columns  the number of columns for the table
     * @param rows     the number of rows for the table
     */
    public TableElement(int columns, int rows)
    {
        this(columns,
             rows,
             2,
             BORDER_OUTSET,
             2,
             DEFAULT_BORDER_COLOR,
             BORDER_INSET,
             1,
             DEFAULT_BORDER_COLOR);
    }

    /**
     * Creates a new TableElement with the given total number of rows and columns.
     *
     * @param columns            the number of columns for the table
     * @param rows               the number of rows for the table
     * @param cellSpacing        the table cell spacing
     * @param borderStyle        the style of the outer table border
     * @param borderSize         the width of the outer table border
     * @param borderColor        the color of the outer table border
     * @param cellBorderStyle    the style of the cell borders in the table
     * @param cellBorderSize     the width of the cell borders in the table
     * @param cellBorderColor    the color of the cell borders in the table
     */
    public TableElement(int columns,
                        int rows,
                        int cellSpacing,
                        int borderStyle,
                        int borderSize,
                        Color borderColor,
                        int cellBorderStyle,
                        int cellBorderSize,
                        Color cellBorderColor)
    {
        // The cells live in an inner panel laid out by TableLayout. The panel paints the outer
        // border, using a color darkened to 0.75 for the outset style.
        container = new JPanel(new TableLayout())
        {
            public void paintComponent(Graphics g)
            {
                paintTableBorder(g, 0, 0, getWidth(), getHeight(), TableElement.this.borderStyle, TableElement.this.borderSize, (TableElement.this.borderStyle == BORDER_OUTSET) ? multiply(TableElement.this.borderColor, 0.75f) : TableElement.this.borderColor);
            }
        };
        container.setOpaque(false);
        add(container);

        // the table is transparent by default
        setDefaultOpaque(false);

        // The initial 50 is only a starting value. Layout adjusts the columns to the element size
        // set below.
        columnWidths = new int[columns];
        Arrays.fill(columnWidths, 50);

        rowHeights = new int[rows];
        Arrays.fill(rowHeights, 50);

        // At construction time cells is still null. The cell border setters only store defaults
        // here, and createTableCell applies them to every new cell. With no page yet,
        // updateTableSize does nothing.
        setBorderSize(borderSize);
        setBorderColor(borderColor);
        setBorderStyle(borderStyle);

        setCellBorderSize(cellBorderSize);
        setCellBorderColor(cellBorderColor);
        setCellBorderStyle(cellBorderStyle);

        cells = new TableCell[columns][rows];
        this.cellSpacing = cellSpacing;

        for (int row = 0; row < rows; row++)
        {
            for (int column = 0; column < columns; column++)
            {
                // Cells are created row by row. Each starts with a span of 1.
                container.add(cells[column][row] = createTableCell(column, row));
            }
        }

        // Example: 3 columns, 2 rows, spacing 2, border 2: width 3 * 42 + 2 + 4 = 132, height 2 *
        // 27 + 2 + 4 = 60.
        setSize((columns * (DEFAULT_COLUMN_WIDTH + cellSpacing)) + cellSpacing + borderSize * 2,
                (rows * (DEFAULT_ROW_HEIGHT + cellSpacing)) + cellSpacing + borderSize * 2);

        setEditMode(false);

        // tab and shift-tab move between cells instead of moving the focus
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        // Backward traversal keys are cleared too, for shift-tab.
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        // Tab works as a key only because the focus traversal keys were emptied above.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("TAB"), "nextCell");
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("shift TAB"), "previousCell");
        getActionMap().put("nextCell", nextCell);
        getActionMap().put("previousCell", previousCell);
    }

    public String getElementType()
    {
        return "Table";
    }

    /**
     * If the mouse is single clicked, the table goes into edit mode and the
     * clicked cell is selected.  A clicked mixed cell becomes the active
     * element container.
     */
    protected void elementSingleClicked(MouseEvent e)
    {
        setEditMode(true);

        Component c = SwingUtilities.getDeepestComponentAt(this, e.getX(), e.getY());
        if (c != null)
        {
            TableCell mouseCell = (c instanceof TableCell) ? (TableCell) c : (TableCell) SwingUtilities.getAncestorOfClass(TableCell.class, c);

            if (mouseCell != null)
            {
                mouseCell.setSelected(true);
                if (mouseCell.getType() == TableCell.TYPE_MIXED)
                {
                    ApplicationFrame.getInstance().setActiveElementContainer(mouseCell);
                }
            }
        }
    }

    /**
     * Entering edit mode makes this table the active element container, unless the
     * active container is already inside this table.  Leaving edit mode while this
     * table is the active container makes the page the active container.
     */
    public void setEditMode(boolean editMode)
    {
        super.setEditMode(editMode);
        // Without a UI there is no application frame, so only the edit mode changes.
        if (!Util.isHeadless())
        {
            ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
    
            if (editMode)
            {
                Container elementContainer = (Container) applicationFrame.getActiveElementContainer();
                // A cell inside this table may stay the active container.
                if ((elementContainer == null) || !SwingUtilities.isDescendingFrom(elementContainer, this))
                {
                    applicationFrame.setActiveElementContainer(this);
                }
            }
            else if (applicationFrame.getActiveElementContainer() == this)
            {
                // Leaving edit mode returns the active container to the page only when this table
                // held it.
                applicationFrame.setActiveElementContainer(getPage());
            }
        }
    }

    private Map<Element,Point> storedLocations = new HashMap<Element,Point>();

    private void storeElementLocations()
    {
        // Positions are stored in top-level page coordinates, so elements can be put back at the
        // same place on the page after the cells move.
        storedLocations.clear();
        for (int x = 0; x < getColumnCount(); x++)
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                TableCell cell = getTableCell(x, y);
                if ((cell != null) && (cell.getType() == TableCell.TYPE_MIXED))
                {
                    for (Element e : cell.getElements())
                    {
                        storedLocations.put(e,
                                            SwingUtilities.convertPoint(e, e.getInsets().left, e.getInsets().top, getTopLevelPage()));
                    }
                }
            }
        }
    }
    
    private void restoreElementLocations()
    {
        for (Map.Entry<Element, Point> e : storedLocations.entrySet())
        {
            // Each element goes back to its stored page position, converted into its current cell.
            // validateElementLocations then moves any element that no longer fits.
            e.getKey().setElementLocation(SwingUtilities.convertPoint(getTopLevelPage(), e.getValue(), e.getKey().getParent()));
        }

        for (int x = 0; x < getColumnCount(); x++)
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                TableCell cell = getTableCell(x, y);
                if ((cell != null) && (cell.getType() == TableCell.TYPE_MIXED))
                {
                    cell.validateElementLocations();
                }
            }
        }
    }

    // preserve undo data for the cell sizes changing
    private int[] oldColumnWidths;
    private int[] oldRowHeights;
    private Rectangle oldTableBounds;
    private Map<Element, Rectangle> oldElementBounds;

    protected void resizeBorderMousePressed(MouseEvent e)
    {
        // Undo listening is stopped during the drag. The whole resize is recorded as one compound
        // edit on release.
        getTopLevelPage().stopUndoListening();
        storeElementLocations();
        // Widths, heights, the table bounds and every element's bounds are copied before the
        // resize starts, for that edit.
        oldColumnWidths = (int[])columnWidths.clone();
        oldRowHeights = (int[])rowHeights.clone();
        oldTableBounds = getElementBounds();
        oldElementBounds = new HashMap<Element, Rectangle>();
        for (int x = 0; x < getColumnCount(); x++)
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                TableCell cell = getTableCell(x, y);
                if (cell != null)
                {
                    Element[] elements = cell.getElements();
                    for (int i = 0; i < elements.length; i++)
                    {
                        oldElementBounds.put(elements[i], elements[i].getElementBounds());
                    }
                }
            }
        }
        super.resizeBorderMousePressed(e);
    }

    protected void resizeBorderDrag(MouseEvent e)
    {
        super.resizeBorderDrag(e);
        // After each drag step, mixed-cell elements are put back at their page positions.
        restoreElementLocations();
    }

    protected void resizeBorderMouseReleased(MouseEvent e)
    {
        super.resizeBorderMouseReleased(e);
        updateResizeBars();

        getTopLevelPage().startUndoListening();

        // The compound edit holds the element moves, the layout change and the table bounds. Undo
        // replays them in reverse order.
        CompoundEdit edit = new CompoundEdit();
        Iterator<Map.Entry<Element, Rectangle>> entries = oldElementBounds.entrySet().iterator();
        while(entries.hasNext())
        {
            Map.Entry<Element, Rectangle> entry = entries.next();
            edit.addEdit(new ChangeBoundsEdit(entry.getKey(), entry.getValue(), entry.getKey().getElementBounds()));
        }
        edit.addEdit(new TableLayoutEdit(this,
                                         oldColumnWidths,
                                         oldRowHeights,
                                         (int[])columnWidths.clone(),
                                         (int[])rowHeights.clone()));
        edit.addEdit(new ChangeBoundsEdit(this, oldTableBounds, getElementBounds()));
        edit.end();
        getTopLevelPage().getUndoManager().addEdit(edit);

        // Stored positions are dropped once the resize is recorded.
        storedLocations.clear();
    }

    protected String getBorderCSS()
    {
        StringBuffer result = new StringBuffer("border:");
        result.append(borderSize);
        result.append("px ");

        // Same format as the cell border CSS, using the table's outer border.
        switch (borderStyle)
        {
        case BORDER_NONE:
            result.append("none");
            break;

        case BORDER_DOTTED:
            result.append("dotted");
            break;

        case BORDER_DASHED:
            result.append("dashed");
            break;

        case BORDER_SOLID:
            result.append("solid");
            break;

        case BORDER_INSET:
            result.append("inset");
            break;

        case BORDER_OUTSET:
            result.append("outset");
            break;
        }

        result.append(" #");
        result.append(Util.hexSix(borderColor));
        return result.toString();
    }

    /**
     * Gets the table marker that precedes the table HTML in a published page.  This is
     * just a comment that is used by site asset processing code to determine which files get
     * published as a result of an asset change.
     * 
     * @return  The table marker comment.
     */
    public String getTableMarker()
    {
      return tableMarker;
    }
    
    /**
     * Sets the table marker that precedes the table HTML in a published page.  This is
     * just a comment that is used by site asset processing code to determine which files get
     * published as a result of an asset change.
     * 
     * @param tableMarker  The table marker comment.
     */
    public void setTableMarker(String tableMarker)
    {
      this.tableMarker = tableMarker;
    }

    /**
     * Prints the HTML representation of the table to <code>out</code>.
     *
     * @param context  the publishing context to use
     * @param out      The PrintWriter to write to.
     */
    public void publish(PublishContext context, PrintWriter out) throws PublishException
    {
        // Output order: name, start flags, optional HTML before, the inside marker, the table
        // marker, then the table.
        writeName(context, out);
        writeStartFlags(context, out);
        if (getHtmlBefore() != null)
        {
            out.print("<!--$begin htmlBefore$-->");
            out.print(getHtmlBefore());
            out.print("<!--$end htmlBefore$-->");
        }
        if (getHtmlInside() != null)
        {
            out.print("<!--$htmlInside " + getHtmlInside() + "$-->");
        }

        // The marker must come right before the table, so the asset code can find which files
        // contain tables.
        out.print(getTableMarker());
        out.print("<table style=\"table-layout:fixed;" +
                  getBorderCSS() +
                  "\" width=" +
                  getElementWidth() +
                  " height=" +
                  getElementHeight() +
                  " border=" +
                  borderSize +
                  " cellspacing=" +
                  cellSpacing +
                  " cellpadding=0>");
        // One col element per column, with the laid-out width.
        for (int x = 0; x < getColumnCount(); x++)
        {
            out.print("<col width=\"" + columnWidths[x] + "\">");
        }

        for (int y = 0; y < getRowCount(); y++)
        {
            out.println("<tr>");
            for (int x = 0; x < getColumnCount(); x++)
            {
                // Only top-left cells are written. The rowspan and colspan attributes cover the
                // other positions.
                if (cells[x][y] != null)
                {
                    // overlapping components in a cell cannot be published, so stop here
                    Shape overlap = cells[x][y].getOverlapRegions();
                    if (overlap != null)
                    {
                        // regions are relative to this table, but OverlapException
                        // expects a shape relative to the top level page, so convert the regions
                        Point p = SwingUtilities.convertPoint(this, 0, 0, getTopLevelPage());
                        AffineTransform transform = AffineTransform.getTranslateInstance(p.x, p.y);
                        throw new OverlapException(transform.createTransformedShape(overlap));
                    }
                    int colSpan = cells[x][y].getColSpan();
                    // Starting at -cellSpacing counts only the gaps between spanned columns.
                    // Example: columns 40 and 50, spacing 2: -2 + 42 + 52 = 92, and a 1-pixel
                    // border gives width 90.
                    int cellWidth = -cellSpacing;

                    for (int i = x + colSpan - 1; i >= x; i--)
                    {
                        cellWidth += columnWidths[i] + cellSpacing;
                    }

                    int rowSpan = cells[x][y].getRowSpan();
                    int cellHeight = -cellSpacing;

                    for (int i = y + rowSpan - 1; i >= y; i--)
                    {
                        cellHeight += rowHeights[i] + cellSpacing;
                    }

                    // the cell border is subtracted from the cell width and height
                    out.print("<td style=\"" + cells[x][y].getBorderCSS() +
                              "\" width=\"" + (cellWidth - (cells[x][y].getBorderSize() * 2)) + "\" height=\"" +
                              (cellHeight - (cells[x][y].getBorderSize() * 2)) + "\"");
                    if (colSpan > 1)
                    {
                        out.print(" colspan=\"" + colSpan + "\"");
                    }
                    if (rowSpan > 1)
                    {
                        out.print(" rowspan=\"" + rowSpan + "\"");
                    }

                    // Only values 0 and 4 produce an align attribute; 0 is written as center and 4
                    // as right.
                    switch (cells[x][y].getPublishHorizontalAlignment())
                    {
                    case 0:
                        out.print(" align=\"center\"");
                        break;

                    case 4:
                        out.print(" align=\"right\"");
                        break;

                    default:
                        break;
                    }

                    // Only values 1 and 3 produce a valign attribute; 1 is written as top and 3 as
                    // bottom.
                    int valign = cells[x][y].getPublishVerticalAlignment();
                    switch (valign)
                    {
                    case 1:
                        out.print(" valign=\"top\"");
                        break;

                    case 3:
                        out.print(" valign=\"bottom\"");
                        break;

                    default:
                        break;
                    }

                    Color backgroundColor = cells[x][y].getPublishBackgroundColor();
                    if (backgroundColor != null)
                    {
                        out.print(" bgcolor=\"#" + Util.hexSix(backgroundColor) + "\"");
                    }

                    out.print(">");

                    // Cells not written as top get the inner table. Its tags sit between exclude
                    // markers, and its size is the cell size minus the border.
                    if (valign != 1)
                    {
                        // vertical alignment workaround for IE: wrap the content of cells that are
                        // not top-aligned in an inner table of the cell's size.
                        out.print("<!-- IE valign workaround --><!--$begin exclude$--><table border=0 cellspacing=0 cellpadding=0 width=" +
                                  (cellWidth - (cells[x][y].getBorderSize() * 2)) +
                                  " height=" + (cellHeight - (cells[x][y].getBorderSize() * 2)) + "><tr><td");
                        if (valign == 3)
                        {
                            out.print(" valign=\"bottom\"");
                        }
                        switch (cells[x][y].getPublishHorizontalAlignment())
                        {
                        case 0:
                            out.print(" align=\"center\"");
                            break;

                        case 4:
                            out.print(" align=\"right\"");
                            break;

                        default:
                            break;
                        }
                        out.print("><!--$end exclude$-->");
                    }
                    cells[x][y].publish(context, out);
                    if (valign != 1)
                    {
                        out.print("<!--$begin exclude$--></td></tr></table><!--$end exclude$-->");
                    }

                    out.println("</td>");
                }
            }
            out.println("</tr>");
        }
        out.println("</table>");

        writeEndFlags(context, out);
        if (getHtmlAfter() != null)
        {
            out.print("<!--$begin htmlAfter$-->");
            out.print(getHtmlAfter());
            out.print("<!--$end htmlAfter$-->");
        }
    }

    /**
     * The table has no active state of its own, so this does nothing.
     */
    public void setActive(boolean active)
    {
        // nothing
    }

    public void setSelected(boolean selected)
    {
        // Deselecting the table first clears every selected cell.
        if (!selected)
        {
            ApplicationFrame.getInstance().getActiveElementContainer();
            for (int y = 0; y < getRowCount(); y++)
            {
                for (int x = 0; x < getColumnCount(); x++)
                {
                    if (cells[x][y] != null)
                    {
                        // deselect selected cells, otherwise they would stay in an inconsistent
                        // state where they still think they're selected
                        if (cells[x][y].isSelected())
                        {
                            cells[x][y].setSelected(false);
                        }

                    }
                }
            }
        }
        super.setSelected(selected);
    }

    public int getElementPosition(Element element)
    {
        return 0;
    }
    
    public void insertElementCentered(Element element)
    {
        insertElementCentered(element, true);
    }

    /**
     * Insert into a selected cell.  A table with a single cell inserts into that
     * cell; without exactly one selected cell, the element is inserted into the page.
     */
    public void insertElementCentered(Element element, boolean showProperties)
    {
        TableCell[] selectedCells = getSelectedTableCells();
        // A one-cell table with nothing selected inserts into its only cell.
        if ((selectedCells.length == 0) && (getRowCount() == 1) && (getColumnCount() == 1))
        {
            ApplicationFrame.getInstance().setActiveElementContainer(getTableCell(0, 0));
            getTableCell(0, 0).insertElementCentered(element, showProperties);
        }
        else if (selectedCells.length == 1)
        {
            ApplicationFrame.getInstance().setActiveElementContainer(selectedCells[0]);
            selectedCells[0].insertElementCentered(element, showProperties);
        }
        else if (getPage() != null)
        {
            // Without exactly one selected cell, the element goes to the page. A table with no
            // page drops it.
            getPage().insertElementCentered(element, showProperties);
        }
    }

    /**
     * Insert into a selected cell, or into the page if there is not exactly one
     * selected cell.
     */
    public void insertNavbar(NavbarElement navbar)
    {
        TableCell[] selectedCells = getSelectedTableCells();
        if (selectedCells.length == 1)
        {
            ApplicationFrame.getInstance().setActiveElementContainer(selectedCells[0]);
            selectedCells[0].insertNavbar(navbar);
        }
        else
        {
            getPage().insertNavbar(navbar);
        }
    }
    
    /**
     * Insert into a selected cell, or into the page if there is not exactly one
     * selected cell.
     */
    public void insert(Transferable transferable)
    {
        TableCell[] selectedCells = getSelectedTableCells();
        if (selectedCells.length == 1)
        {
            // Text cells receive the insert through their text in edit mode; mixed cells become
            // the active container.
            if (selectedCells[0].getType() == TableCell.TYPE_TEXT)
            {
                selectedCells[0].text.setEditMode(true);
            }
            else
            {
                ApplicationFrame.getInstance().setActiveElementContainer(selectedCells[0]);
            }
            selectedCells[0].insert(transferable);
        }
        else
        {
            getPage().insert(transferable);
        }
    }

    /**
     * Unimplemented addElement() -- our elements are determined by contained cells.
     */
    public void addElement(Element element)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Unimplemented addElement() -- our elements are determined by contained cells.
     */
    public void addElement(Element element, int index)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Unimplemented removeElement() -- our elements are determined by contained cells.
     */
    public void removeElement(Element element)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Requests the keyboard focus for this table later on the event dispatch thread,
     * so that the cell currently being edited does not lose the focus right away.
     */
    public void delayedRequestFocus()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                requestFocus();
            }
        });
    }

    public int getBorderStyle()
    {
        return borderStyle;
    }

    public void setBorderStyle(int borderStyle)
    {
        this.borderStyle = borderStyle;
        repaint();
    }

    public Color getCellBorderColor()
    {
        // The table-wide cell border values are read from the first top-left cell, row by row. The
        // checks let these run before the arrays exist, with the defaults returned.
        if ((rowHeights != null) && (columnWidths != null) && (cells != null))
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                for (int x = 0; x < getColumnCount(); x++)
                {
                    if (cells[x][y] != null)
                    {
                        return cells[x][y].getBorderColor();
                    }
                }
            }
        }

        return DEFAULT_BORDER_COLOR;
    }

    public void setCellBorderColor(Color color)
    {
        // The default is stored for cells created later, and every existing cell is updated.
        defaultCellBorderColor = color;
        if ((rowHeights != null) && (columnWidths != null) && (cells != null))
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                for (int x = 0; x < getColumnCount(); x++)
                {
                    if (cells[x][y] != null)
                    {
                        cells[x][y].setBorderColor(color);
                    }
                }
            }
        }
    }

    public int getCellBorderStyle()
    {
        if ((rowHeights != null) && (columnWidths != null) && (cells != null))
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                for (int x = 0; x < getColumnCount(); x++)
                {
                    if (cells[x][y] != null)
                    {
                        return cells[x][y].getBorderStyle();
                    }
                }
            }
        }

        return BORDER_INSET;
    }

    public void setCellBorderStyle(int borderStyle)
    {
        defaultCellBorderStyle = borderStyle;

        if ((rowHeights != null) && (columnWidths != null) && (cells != null))
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                for (int x = 0; x < getColumnCount(); x++)
                {
                    if (cells[x][y] != null)
                    {
                        cells[x][y].setBorderStyle(borderStyle);
                    }
                }
            }
        }
    }

    public int getBorderSize()
    {
        return borderSize;
    }

    /**
     * Flag used by updateTableSize() to prevent recursive calls while the table
     * is resizing itself.
     */
    boolean inUpdate = false;

    /**
     * Recomputes the layout after the size, spacing or borders changed.  If the table is
     * smaller than its minimum size, it is enlarged.  Layout and bounds changes are
     * recorded on the page's undo manager.
     */
    public void updateTableSize()
    {
        // updateTableSize may be reached again from the validate and setSize calls below. The flag
        // turns those nested calls into no-ops.
        if (!inUpdate)
        {
            try
            {
                inUpdate = true;
                resizeBarsValid = false;
                // Tables not on a page are not resized.
                if (getPage() != null)
                {
                    Dimension min = getMinimumSize();
                    Dimension actual = getSize();

                    // When the table is large enough, only the layout is redone. An undo edit is
                    // added only if a width or height changed.
                    if ((min.width <= actual.width) && (min.height <= actual.height))
                    {
                        int[] oldColumnWidths = (int[]) columnWidths.clone();
                        int[] oldRowHeights = (int[]) rowHeights.clone();
                        container.invalidate();
                        validate();
                        if (!Arrays.equals(oldColumnWidths, columnWidths) || !Arrays.equals(oldRowHeights, rowHeights))
                        {
                            getPage().getUndoManager().addEdit(new TableLayoutEdit(this,
                                                                                   oldColumnWidths,
                                                                                   oldRowHeights,
                                                                                   (int[]) columnWidths.clone(),
                                                                                   (int[]) rowHeights.clone()));
                        }
                    }
                    else
                    {
                        Rectangle oldBounds = getElementBounds();
                        int[] oldColumnWidths = (int[]) columnWidths.clone();
                        int[] oldRowHeights = (int[]) rowHeights.clone();
                        // A table below its minimum is grown in each direction that falls short.
                        // The layout change and the bounds change are recorded as separate edits.
                        setSize(Math.max(min.width, actual.width), Math.max(min.height, actual.height));
                        container.invalidate();
                        validate();
    
                        Page page = getPage();
                        page.getUndoManager().addEdit(new TableLayoutEdit(this,
                                                                          oldColumnWidths,
                                                                          oldRowHeights,
                                                                          (int[]) columnWidths.clone(),
                                                                          (int[]) rowHeights.clone()));
                        page.getUndoManager().addEdit(new ChangeBoundsEdit(this, oldBounds, getElementBounds()));
                        // Other elements on the page may need to move after the table grew.
                        page.validateElementLocations();
                    }
                }
            }
            finally
            {
                inUpdate = false;
            }
        }
    }

    public void setBorderSize(int borderSize)
    {
        this.borderSize = borderSize;
        // The outer border is an empty border on the inner panel. Its insets are what the layout
        // subtracts.
        container.setBorder(BorderFactory.createEmptyBorder(borderSize,
                                                                   borderSize,
                                                                   borderSize,
                                                                   borderSize));
        updateTableSize();
    }

    public int getCellBorderSize()
    {
        if ((rowHeights != null) && (columnWidths != null) && (cells != null))
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                for (int x = 0; x < getColumnCount(); x++)
                {
                    if (cells[x][y] != null)
                    {
                        return cells[x][y].getBorderSize();
                    }
                }
            }
        }

        return 0;
    }

    public void setCellBorderSize(int borderSize)
    {
        defaultCellBorderSize = borderSize;
        if ((rowHeights != null) && (columnWidths != null) && (cells != null))
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                for (int x = 0; x < getColumnCount(); x++)
                {
                    if (cells[x][y] != null)
                    {
                        cells[x][y].setBorderSize(borderSize);
                    }
                }
            }
        }
        updateTableSize();
    }

    public Color getBorderColor()
    {
        return borderColor;
    }

    public void setBorderColor(Color borderColor)
    {
        this.borderColor = borderColor;
        repaint();

        if ((rowHeights != null) && (columnWidths != null) && (cells != null))
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                for (int x = 0; x < getColumnCount(); x++)
                {
                    if (cells[x][y] != null)
                    {
                        cells[x][y].repaint();
                    }
                }
            }
        }
    }

    public int getCellSpacing()
    {
        return cellSpacing;
    }

    public void setCellSpacing(int cellSpacing)
    {
        this.cellSpacing = cellSpacing;
        updateTableSize();
    }

    public Element[] getElements()
    {
        List<Element> result = new ArrayList<Element>();
        for (int x = getColumnCount() - 1; x >= 0; x--)
        {
            for (int y = getRowCount() - 1; y >= 0; y--)
            {
                if ((cells[x][y] != null) && (cells[x][y].getType() == TableCell.TYPE_TEXT))
                {
                    result.addAll(Arrays.asList(cells[x][y].getElements()));
                }
            }
        }

        return (Element[]) result.toArray(new Element[result.size()]);
    }

    public Element[] getSelectedElements()
    {
        // The selection is cached until selectedElementsUpdated clears it.
        if (selectedElements == null)
        {
            Element[] elements = getElements();
            Set<Element> result = new HashSet<Element>();

            for (int i = 0; i < elements.length; i++)
            {
                if (elements[i].isSelected())
                {
                    result.add(elements[i]);
                }
            }
            selectedElements = (Element[]) result.toArray(new Element[result.size()]);
        }

        return selectedElements;
    }

    /**
     * Returns all of the external dependencies for the element.
     *
     * @param context     Publisher context.
     */
    public Asset[] getDependencies(PublishContext context)
    {
        Set<Asset> result = new HashSet<Asset>();
        for (int x = getColumnCount() - 1; x >= 0; x--)
        {
            for (int y = getRowCount() - 1; y >= 0; y--)
            {
                if (cells[x][y] != null)
                {
                    Element[] elements = cells[x][y].getElements();
                    for (int i = 0; i < elements.length; i++)
                    {
                        Asset[] dependencies = elements[i].getDependencies(context);
                        if (dependencies != null)
                        {
                            result.addAll(Arrays.asList(dependencies));
                        }
                    }
                }
            }
        }
        return result.toArray(new Asset[result.size()]);
    }

    /**
     * This method is part of the site asset resolution code, and is used by the resolution
     * implementations.  Arguments are Assets that are being deleted/renamed/modified, and
     * the return value is the union of the Sets returned by the elements in the cells.
     */
    public Set<String> updateAssetReferences(Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest, Asset[] updated)
    {
        Set<String> result = new HashSet<String>();
        for (int x = getColumnCount() - 1; x >= 0; x--)
        {
            for (int y = getRowCount() - 1; y >= 0; y--)
            {
                if (cells[x][y] != null)
                {
                    Element[] elements = cells[x][y].getElements();
                    for (int i = 0; i < elements.length; i++)
                    {
                        Set<String> updates = elements[i].updateAssetReferences(deleted, renamedSrc, renamedDest, updated);
                        if (updates != null)
                        {
                            result.addAll(updates);
                        }
                    }
                }
            }
        }

        return result;
    }


    /**
     * Returns the number of columns in this table.
     *
     * @return  the number of columns in this table
     *
     * @see #getRowCount
     */
    public int getColumnCount()
    {
        // The size arrays define the table dimensions. cells must always be
        // [columnWidths.length][rowHeights.length].
        return columnWidths.length;
    }

    /**
     * Returns the number of rows in this table.
     *
     * @return  the number of rows in this table
     *
     * @see #getColumnCount
     */
    public int getRowCount()
    {
        return rowHeights.length;
    }

    public void validateElementLocations()
    {
        for (int x = 0; x < getColumnCount(); x++)
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                TableCell cell = getTableCell(x, y);
                if (cell != null)
                {
                    // Cells are checked without resizing the table each time; one resize is queued
                    // below.
                    cell.validateElementLocations(false);
                }
            }
        }

        // update table size
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                updateTableSize();
            }
        });
    }

    private class ResizeBar extends JComponent
    {
        /**
         * true if we are resizing a column, false if we are resizing a row
         */
        private boolean column;

        /**
         * Index of the column (or row) that follows this resize bar.
         */
        private int index;

        /**
         * The mouse coordinate of the press that started the drag.
         */
        private int anchor;

        /**
         * The position where the resize bar started.
         */
        private int start;

        /**
         * Flag set true while the resize bar is painted.
         */
        private boolean visible;

        /**
         * Set of resize bars having the same orientation and index value (all of which
         * move together).
         */
        private Set<ResizeBar> sameIndex;

        /**
         * index is the column or row after the bar, so index - 1 is the one before it; index is
         * never 0.
         */
        public ResizeBar(boolean column, int index)
        {
            setOpaque(false);
            this.column = column;
            this.index = index;
            addMouseListener(new MouseAdapter()
            {
                public void mousePressed(MouseEvent e)
                {
                    if (e.isPopupTrigger())
                    {
                        Point p = SwingUtilities.convertPoint(ResizeBar.this, e.getX(), e.getY(), TableElement.this);
                        TableElement.this.showPopupMenu(p.x, p.y);
                    }
                    else if (MouseEvent.getMouseModifiersText(e.getModifiers()).equals("Button1"))
                    {
                        requestFocus();
                        // A spanning cell that crosses a boundary splits its bar into several
                        // pieces. All pieces with the same orientation and index are collected
                        // here so they move together. Selected cells are deselected on the way.
                        sameIndex = new HashSet<ResizeBar>();
                        Container parent = getParent();
                        for (int i = parent.getComponentCount() - 1; i >= 0; i--)
                        {
                            Component c = parent.getComponent(i);
                            if (c instanceof ResizeBar)
                            {
                                ResizeBar bar = (ResizeBar) c;
                                if ((bar.column == column) && (bar.index == index))
                                {
                                    bar.visible = true;
                                    sameIndex.add(bar);
                                }
                            }
                            else if ((c instanceof TableCell) && ((TableCell) c).isSelected())
                            {
                                ((TableCell) c).setSelected(false);
                            }
                        }
                        visible = true;
                        if (ResizeBar.this.column)
                        {
                            start = getX();
                            anchor = e.getX();
                        }
                        else
                        {
                            start = getY();
                            anchor = e.getY();
                        }
                        ((TableLayout) container.getLayout()).computeMinimumSizes();
                        // Motion events reach processMouseMotionEvent only between press and
                        // release.
                        enableEvents(MouseEvent.MOUSE_MOTION_EVENT_MASK);
                        repaint();
                    }
                }

                public void mouseReleased(MouseEvent e)
                {
                    if (e.isPopupTrigger())
                    {
                        Point p = SwingUtilities.convertPoint(ResizeBar.this, e.getX(), e.getY(), TableElement.this);
                        TableElement.this.showPopupMenu(p.x, p.y);
                    }
                    else if (MouseEvent.getMouseModifiersText(e.getModifiers()).equals("Button1"))
                    {
                        Page page = TableElement.this.getTopLevelPage();
                        // The table is changed with undo listening stopped, and the layout edit is
                        // added by hand.
                        page.stopUndoListening();
                        try
                        {
                            visible = false;
                            disableEvents(MouseEvent.MOUSE_MOTION_EVENT_MASK);
                            if (column)
                            {
                                int delta = getX() - start;
                                int[] oldColumnWidths = (int[]) columnWidths.clone();
                                // Width moves from the column before the bar to the column after
                                // it, so the table width stays the same. Example: widths 60 and
                                // 40, bar dragged 10 pixels right: 70 and 30.
                                columnWidths[index - 1] += delta;
                                columnWidths[index] -= delta;
                                container.invalidate();
                                TableElement.this.validate();
                                // The width is kept. The height is raised to the new minimum
                                // height if the changed widths made that larger.
                                TableElement.this.setSize(TableElement.this.getWidth(),
                                                          Math.max(TableElement.this.getHeight(), TableElement.this.getMinimumSize().height));
                                TableElement.this.revalidate();
                                TableElement.this.repaint();
                                validateElementLocations();
                                // Row heights are copied after the layout on both sides of this
                                // edit, so undo restores only the columns.
                                page.getUndoManager().addEdit(new TableLayoutEdit(TableElement.this,
                                                                                  oldColumnWidths,
                                                                                  (int[]) rowHeights.clone(),
                                                                                  (int[]) columnWidths.clone(),
                                                                                  (int[]) rowHeights.clone()));
                            }
                            else
                            {
                                int delta = getY() - start;
                                int[] oldRowHeights = (int[]) rowHeights.clone();
                                // Height moves from the row above the bar to the row below it, so
                                // the table height stays the same.
                                rowHeights[index - 1] += delta;
                                rowHeights[index] -= delta;
                                container.invalidate();
                                TableElement.this.validate();
                                TableElement.this.setSize(TableElement.this.getWidth(),
                                                          Math.max(TableElement.this.getHeight(), TableElement.this.getMinimumSize().height));
                                TableElement.this.revalidate();
                                TableElement.this.repaint();
                                validateElementLocations();
                                // Column widths are copied after the layout on both sides of this
                                // edit, so undo restores only the rows.
                                page.getUndoManager().addEdit(new TableLayoutEdit(TableElement.this,
                                                                                  (int[]) columnWidths.clone(),
                                                                                  oldRowHeights,
                                                                                  (int[]) columnWidths.clone(),
                                                                                  (int[]) rowHeights.clone()));
                            }
                        }
                        finally
                        {
                            // The edit returned by startUndoListening is added to the undo manager
                            // even when applying the resize throws.
                            page.getUndoManager().addEdit(page.startUndoListening());
                        }
                        // Bar positions now differ from the layout, so they are rebuilt on the
                        // next layout.
                        resizeBarsValid = false;
                    }
                }
            });
        }

        public void processMouseMotionEvent(MouseEvent e)
        {
            super.processMouseMotionEvent(e);
            if (column)
            {
                // getX() + e.getX() - anchor is where the bar's left edge lands if it keeps the
                // offset at which it was grabbed. Subtracting start turns that into a displacement
                // from the starting position.
                int delta = getX() + e.getX() - anchor - start;

                if (delta < 0)
                {
                    // Clamp so neither neighbour drops below its minimum. Example: widths 60 and
                    // 40, minimums 30 and 25: delta may range from -30 to 15.
                    delta = Math.max(delta, minColumnWidths[index - 1] - columnWidths[index - 1]);
                }
                else
                {
                    delta = Math.min(delta, columnWidths[index] - minColumnWidths[index]);
                }

                // During the drag only the bars move. The widths change on release, from the bar's
                // final position.
                if (sameIndex != null)
                {
                    for (Iterator<ResizeBar> i = sameIndex.iterator(); i.hasNext(); )
                    {
                        ResizeBar bar = (ResizeBar) i.next();
                        bar.setLocation(start + delta, bar.getY());
                    }
                }
            }
            else
            {
                int delta = getY() + e.getY() - anchor - start;

                if (delta < 0)
                {
                    delta = Math.max(delta, minRowHeights[index - 1] - rowHeights[index - 1]);
                }
                else
                {
                    delta = Math.min(delta, rowHeights[index] - minRowHeights[index]);
                }
                if (sameIndex != null)
                {
                    for (Iterator<ResizeBar> i = sameIndex.iterator(); i.hasNext(); )
                    {
                        ResizeBar bar = (ResizeBar) i.next();
                        bar.setLocation(bar.getX(), start + delta);
                    }
                }
            }
        }

        /**
         * Paints only while dragging, in XOR mode.
         */
        public void paintComponent(Graphics g)
        {
            if (visible)
            {
                g.setColor(Color.BLACK);
                g.setXORMode(Color.WHITE);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }
    }

    private void updateResizeBars()
    {
        // Marked valid before rebuilding, so a layout during the rebuild does not schedule another
        // one.
        resizeBarsValid = true;
        // Only the old bars are removed; cells stay in the container.
        for (int i = container.getComponentCount() - 1; i >= 0; i--)
        {
            if (container.getComponent(i) instanceof ResizeBar)
            {
                container.remove(i);
            }
        }

        Insets insets = container.getInsets();

        // create column resize bars
        int x = columnWidths[0] + insets.left + cellSpacing;

        // x is the left edge of the spacing gap after column - 1. Each boundary is scanned top to
        // bottom, and a bar is emitted for each run of rows where this column holds a top-left
        // cell. A null position there is covered by a cell from the left that crosses the
        // boundary, which ends the run.
        for (int column = 1; column < getColumnCount(); column++)
        {
            int top = -1;
            int bottom = -1;
            int y = insets.top + cellSpacing;

            for (int row = 0; row <= getRowCount(); row++)
            {
                if ((top != -1) && (bottom == -1) && ((row == getRowCount()) || (cells[column][row] == null)))
                {
                    // The run ends at the bottom edge of its last cell, not including the gap
                    // after it.
                    bottom = y - cellSpacing;
                }

                if ((top != -1) && (bottom != -1))
                {
                    ResizeBar bar = new ResizeBar(true, column);
                    bar.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                    // Bars are at least 6 pixels thick and centered on the gap. Example: spacing 2
                    // gives width 6 and shift 2, so the bar runs from x - 2 to x + 4 around the
                    // gap x..x + 2.
                    int width = Math.max(6, cellSpacing);
                    int shift = (width > cellSpacing) ? ((width - cellSpacing) / 2) : 0;
                    bar.setBounds(x - shift, top, width, bottom - top);
                    // Index 0 is painted last, so bars stay on top of the cells.
                    container.add(bar, 0);
                    top = -1;
                    bottom = -1;
                }

                if ((row < getRowCount()) && (cells[column][row] != null))
                {
                    if (top == -1)
                    {
                        top = y;
                    }

                    // Advancing by the cell's laid-out height already includes the gaps inside its
                    // span. The row counter then skips the rows the span covers. This needs a
                    // layout to have run.
                    y += cells[column][row].getHeight() + cellSpacing;
                    row += cells[column][row].getRowSpan() - 1;
                }
                else if (row < getRowCount())
                {
                    y += rowHeights[row] + cellSpacing;
                }
            }

            x += cellSpacing + columnWidths[column];
        }

        // create row resize bars
        int y = rowHeights[0] + insets.top + cellSpacing;

        for (int row = 1; row < getRowCount(); row++)
        {
            int left = -1;
            int right = -1;

            x = insets.left + cellSpacing;
            for (int column = 0; column <= getColumnCount(); column++)
            {
                // A row boundary's run ends at a null position, which is covered by a cell from
                // above that crosses the boundary.
                if ((left != -1) && (right == -1) && ((column == getColumnCount()) || (cells[column][row] == null)))
                {
                    right = x - cellSpacing;
                }

                if ((left != -1) && (right != -1))
                {
                    ResizeBar bar = new ResizeBar(false, row);
                    bar.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
                    int height = Math.max(6, cellSpacing);
                    int shift = (height > cellSpacing) ? ((height - cellSpacing) / 2) : 0;
                    bar.setBounds(left, y - shift, right - left, height);
                    container.add(bar, 0);
                    left = -1;
                    right = -1;
                }

                if ((column < getColumnCount()) && (cells[column][row] != null))
                {
                    if (left == -1)
                    {
                        left = x;
                    }

                    // Advancing by the cell's laid-out width already includes the gaps inside its
                    // span. The column counter then skips the columns the span covers.
                    x += cells[column][row].getWidth() + cellSpacing;
                    column += cells[column][row].getColSpan() - 1;
                }
                else if (column < getColumnCount())
                {
                    x += columnWidths[column] + cellSpacing;
                }
            }

            y += cellSpacing + rowHeights[row];
        }
    }


    /**
     * Returns a deep clone of the two-dimensional TableCell array passed in.
     * <em>This only clones the row structure.</em> It will not clone the
     * content of individual cells.
     *
     * @param cells  the array to clone
     *
     * @return A deep clone of the given object.
     */
    private TableCell[][] deepClone(TableCell[][] cells)
    {
        TableCell[][] result = new TableCell[cells.length][];
        for (int i = 0; i < cells.length; i++)
        {
            // Only the arrays are copied. Both structures hold the same TableCell instances.
            result[i] = (TableCell[]) cells[i].clone();
        }

        return result;
    }

    /**
     * Returns a two-dimensional array representing the structure of this table.
     *
     * @return  a two-dimensional array of table cells
     *
     * @see #setTableStructure
     */
    public TableCell[][] getTableStructure()
    {
        return deepClone(cells);
    }

    /**
     * Sets the two-dimensional array representing the structure of this table.
     *
     * @param cells the table structure
     *
     * @see #getTableStructure
     *
     * @precondition: cells array must be rectangular
     */
    public void setTableStructure(TableCell[][] cells)
    {
        assert Util.isRectangular(cells);

        // Every child of the inner panel is removed, resize bars included.
        while (container.getComponentCount() > 0)
        {
            container.remove(0);
        }

        // A copy is stored, so later changes to the caller's array do not affect the table.
        this.cells = deepClone(cells);
        for (int i = 0; i < cells.length; i++)
        {
            for (int j = 0; j < cells[i].length; j++)
            {
                // add only top left corner of any span
                if (cells[i][j] != null)
                {
                    container.add(cells[i][j]);
                }
            }
        }

        // The sizes start at zero. Layout raises each to its minimum. cells needs at least one
        // column.
        columnWidths = new int[cells.length];
        rowHeights = new int[cells[0].length];

        revalidate();

        assert cellLayoutValid();
    }

    /**
     * Copies the internal data fields of one table to another.
     * This assumes that the source is a TableElement (otherwise a
     * ClassCastException will be raised).
     *
     * @param src  Copy from this table's elements
     *
     * @see #setTableStructure
     */
    public void setDataFrom(Element src)
    {
        TableElement table = (TableElement) src;

        while (container.getComponentCount() > 0)
        {
            container.remove(0);
        }

        // The arrays are replaced before the setters run, because setCellSpacing and setBorderSize
        // trigger a layout.
        columnWidths = (int[]) table.columnWidths.clone();
        rowHeights = (int[]) table.rowHeights.clone();
        cells = new TableCell[table.getColumnCount()][table.getRowCount()];

        setCellSpacing(table.getCellSpacing());
        setBorderSize(table.getBorderSize());
        setBorderStyle(table.getBorderStyle());
        setBorderColor(table.getBorderColor());
        setCellBorderSize(table.getCellBorderSize());
        setCellBorderColor(table.getCellBorderColor());
        setCellBorderStyle(table.getCellBorderStyle());

        for (int y = 0; y < getRowCount(); y++)
        {
            for (int x = 0; x < getColumnCount(); x++)
            {
                if (table.cells[x][y] != null)
                {
                    // Cells are created fresh, or taken from this table's stored cells, and filled
                    // from the source cells.
                    cells[x][y] = createTableCell(x, y);
                    cells[x][y].setDataFrom(table.cells[x][y]);
                    container.add(cells[x][y]);
                }
            }
        }

        resizeBarsValid = false;  // force resize bars to be recreated on layout
        // Element-level data is copied last.
        super.setDataFrom(table);
    }

    /**
     * Returns a reference to the table cell at the given column row.
     *
     * @param column  the column index of the table cell to return
     * @param row     the row index of the table cell to return
     *
     * @return  a reference to the table cell at the given column row
     *
     * @see #removeTableCell
     */
    public TableCell getTableCell(int column, int row)
    {
        // Positions covered by a span return null.
        return cells[column][row];
    }

    /**
     * Remove a reference to a table cell and remove the cell component from the table.
     *
     * @param column  the column index of the table cell to remove
     * @param row     the row index of the table cell to remove
     *
     * @see #getTableCell
     */
    public void removeTableCell(int column, int row)
    {
        // This leaves an uncovered position. The caller must restore a valid layout.
        container.remove(cells[column][row]);
        cells[column][row] = null;
    }

    /**
     * Returns a list of selected table cells.
     *
     * @return  a list of selected table cells
     */
    public TableCell[] getSelectedTableCells()
    {
        // Each cell is listed once, in no particular order.
        Set<TableCell> result = new HashSet<TableCell>();
        for (int y = 0; y < getRowCount(); y++)
        {
            for (int x = 0; x < getColumnCount(); x++)
            {
                if ((cells[x][y] != null) && cells[x][y].isSelected())
                {
                    result.add(cells[x][y]);
                }
            }
        }

        return (TableCell[]) result.toArray(new TableCell[result.size()]);
    }

    /**
     * Returns the width of the given column.
     *
     * @param column  the column index in which we want the width
     *
     * @return  The width of the given column.
     *
     * @see #getRowHeight
     * @see #setColumnWidth
     */
    public int getColumnWidth(int column)
    {
        return columnWidths[column];
    }

    /**
     * Returns the height of the given row.
     *
     * @param row  the row index in which we want the height
     *
     * @return  The height of the given row.
     *
     * @see #getColumnWidth
     * @see #setRowHeight
     */
    public int getRowHeight(int row)
    {
        return rowHeights[row];
    }

    /**
     * Sets the width of the given column and revalidates the table layout.
     *
     * @param column  the target column
     * @param width   the width of the column
     *
     * @see #getColumnWidth
     * @see #setRowHeight
     */
    public void setColumnWidth(int column, int width)
    {
        // No undo is recorded. Layout may still raise the value to the column minimum.
        columnWidths[column] = width;
        resizeBarsValid = false;
        container.revalidate();
    }

    /**
     * Sets the height of the given row and revalidates the table layout.
     *
     * @param row     the row whose height we want to set
     * @param height  the height of the row
     *
     * @see #getRowHeight
     * @see #setColumnWidth
     */
    public void setRowHeight(int row, int height)
    {
        rowHeights[row] = height;
        resizeBarsValid = false;
        container.revalidate();
    }

    /**
     * creates a table cell at the given row and column.  This method first
     * checks to see if a duplicate for this row and column exists in the
     * set of stored cells as a result of another table cell having been
     * deleted on another column operation or another undo/redo.  In order
     * to maintain identity of the TableCell instance while undoing and
     * redoing, we do not construct a new cell if an old cell for that
     * location exists.
     */
    protected TableCell createTableCell(int column, int row)
    {
        // A stored cell at the same position is reused and reset to a single empty text cell. Undo
        // edits referring to that instance stay valid.
        for (Iterator<TableCell> i = storedCells.iterator(); i.hasNext(); )
        {
            TableCell cell = (TableCell) i.next();
            if ((cell.column == column) && (cell.row == row))
            {
                cell.setColSpan(1);
                cell.setRowSpan(1);
                cell.setType(TableCell.TYPE_TEXT);
                // On a reused cell, setText also records an undo edit that is not significant.
                cell.setText("");
                return cell;
            }
        }

        // Every new cell is remembered for reuse.
        TableCell cell = new TableCell(this, column, row);
        storedCells.add(cell);
        return cell;
    }

    /**
     * Delete a table column including the cells in that column.
     *
     * @param column  the column to delete
     */
    public void deleteColumn(int column, boolean adjustSpans)
    {
        assert cellLayoutValid(); // we should start with a valid table

        // A table keeps at least one column; deleting the last one does nothing.
        if (getColumnCount() == 1)
        {
            return;
        }

        // make sure that all cells in the table are visible and have overlap
        // correctly calculated
        setEditMode(true);

        TableCell[][] newCells = new TableCell[getColumnCount() - 1][getRowCount()];
        int[] newColumnWidths = new int[getColumnCount() - 1];

        for (int x = 0; x < getColumnCount(); x++)
        {
            if (x == column)
            {
                for (int y = 0; y < getRowCount(); y++)
                {
                    if (cells[x][y] != null)
                    {
                        // Cells whose top-left is in this column are removed unless they span
                        // further right; those lose one column and keep their index. A cell from
                        // the left that crosses this column keeps its component, and shrinks when
                        // adjustSpans is set.
                        if (cells[x][y].getColSpan() == 1)
                        {
                            if (cells[x][y].isSelected())
                            {
                                cells[x][y].setSelected(false);
                            }
                            container.remove(cells[x][y]);
                        }
                        else
                        {
                            cells[x][y].setColSpan(cells[x][y].getColSpan() - 1);
                            newCells[x][y] = cells[x][y];
                        }
                    }
                }
            }
            else
            {
                for (int y = 0; y < getRowCount(); y++)
                {
                    if (adjustSpans && (cells[x][y] != null))
                    {
                        // Example: a cell at column 1 with colSpan 3, deleting column 2: 1 + 3 >
                        // 2, so it shrinks to colSpan 2.
                        if ((x < column) && ((x + cells[x][y].getColSpan()) > column))
                        {
                            cells[x][y].setColSpan(cells[x][y].getColSpan() - 1);
                        }
                    }
                    // Columns after the deleted one move left by one.
                    if (newCells[x - ((x > column) ? 1 : 0)][y] == null)
                    {
                        newCells[x - ((x > column) ? 1 : 0)][y] = cells[x][y];
                    }
                    if (cells[x][y] != null)
                    {
                        cells[x][y].column = x - ((x > column) ? 1 : 0);
                    }
                }
                newColumnWidths[x - ((x > column) ? 1 : 0)] = columnWidths[x];
            }
        }

        // The table narrows by the column width plus one gap. A width of -cellSpacing therefore
        // leaves the table width unchanged.
        setSize(getWidth() - columnWidths[column] - cellSpacing,
                getHeight());
        cells = newCells;
        columnWidths = newColumnWidths;
        resizeBarsValid = false;
        validate();

        assert cellLayoutValid();
    }

    /**
     * Inserts a table column containing fresh cells.
     *
     * @param column  the column to insert the new column before
     */
    public TableCell[] insertColumn(int column)
    {
        TableCell[] columnCells = new TableCell[getRowCount()];
        for (int i = 0; i < columnCells.length; i++)
        {
            // -1 keeps these cells from matching a stored cell at a real position. The index is
            // assigned when insertColumn(int, TableCell[], int) places a cell. Entries that were
            // not used come back as null in the returned array.
            columnCells[i] = createTableCell(-1 /* bogus */, i);
        }
        insertColumn(column, columnCells, DEFAULT_COLUMN_WIDTH);

        return columnCells;
    }

    /**
     * Inserts a table column with the given cells.  Where a cell to the left spans
     * across the new column, its span is extended instead of inserting the new cell, and
     * any positions left unfilled afterwards are covered by extending the cell to their left.
     *
     * @param column      the target column
     * @param columnCells the cells to fill into the new column.
     * @param width       the width of the column
     */
    public void insertColumn(int column, TableCell[] columnCells, int width)
    {

        assert cellLayoutValid();  // we should start with a valid table

        // make sure that all cells in the table are visible and have overlap
        // correctly calculated
        setEditMode(true);

        TableCell[][] newCells = new TableCell[getColumnCount() + 1][getRowCount()];
        int[] newColumnWidths = new int[getColumnCount() + 1];

        for (int x = 0; x < getColumnCount() + 1; x++)
        {
            if (x == column)
            {
                for (int y = 0; y < getRowCount(); y++)
                {
                    // find the nearest cell to the left; if its span reaches the new column,
                    // the new cell for this row is not used.
                    for (int x2 = x - 1; x2 >= 0; x2--)
                    {
                        TableCell cell = getTableCell(x2, y);
                        if (cell != null)
                        {
                            if ((cell.getColSpan() + x2) > column)
                            {
                                // The caller's array is changed: a row whose position is covered
                                // by a cell from the left gets null, and that cell's span grows
                                // instead.
                                columnCells[y] = null;
                            }
                            break;
                        }
                    }

                    /*
                     * Only add the new cell if it is still used, and if it is either on the
                     * far right edge or next to an existing cell.
                     */
                    if ((columnCells[y] != null) &&
                        ((x == getColumnCount()) || (getTableCell(x, y) != null)))
                    {
                        container.add(columnCells[y]);
                        columnCells[y].column = column;
                    }
                    newCells[x][y] = columnCells[y];
                }
                newColumnWidths[x] = width;
            }
            else
            {
                for (int y = 0; y < getRowCount(); y++)
                {
                    // Columns from the insertion point on move right by one.
                    newCells[x][y] = cells[x - ((x >= column) ? 1 : 0)][y];
                    if (newCells[x][y] != null)
                    {
                        newCells[x][y].column = x;
                    }

                    // a cell to the left whose span crosses the inserted column grows by one
                    if ((x < column) &&
                        (newCells[x][y] != null) &&
                        (x + newCells[x][y].getColSpan()) > column)
                    {
                        newCells[x][y].setColSpan(newCells[x][y].getColSpan() + 1);
                    }
                }
                newColumnWidths[x] = columnWidths[x - ((x >= column) ? 1 : 0)];
            }
        }

        // The table widens by the new column width plus one gap.
        setSize(getWidth() + width + cellSpacing,
                getHeight());
        cells = newCells;
        columnWidths = newColumnWidths;
        resizeBarsValid = false;

        // finalize fill
        TableCell[][] filled = new TableCell[getColumnCount()][getRowCount()];
        // filled records which cell covers each grid position after the insert.
        for (int x = 0; x < getColumnCount(); x++)
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                TableCell cell = getTableCell(x, y);
                if (cell != null)
                {
                    for (int x2 = 0; x2 < cell.getColSpan(); x2++)
                    {
                        for (int y2 = 0; y2 < cell.getRowSpan(); y2++)
                        {
                            if (((x + x2) < getColumnCount()) && ((y + y2) < getRowCount()))
                            {
                                filled[x + x2][y + y2] = cell;
                            }
                        }
                    }
                }
            }
        }
        // fill stuff in to the right!
        for (int y = 0; y < getRowCount(); y++)
        {
            for (int x = 0; x < getColumnCount(); x++)
            {
                if (filled[x][y] == null)
                {
                    // on a column insert, every cell in the leftmost column should already be occupied
                    // else we have a problem...
                    if (x == 0)
                    {
                        assert false : "leftmost column should always be filled after a column insert";
                    }
                    else
                    {
                        TableCell cell = filled[x - 1][y];
                        if (cell == null)
                        {
                            assert false : "expected non-null cell at " + x + ", " + y;    // this should never happen
                        }
                        else
                        {
                            // Uncovered positions are filled by widening the cell to their left,
                            // across its full row span, until a covered position or the right edge
                            // is reached.
                            for (; (x < getColumnCount()) && (filled[x][y] == null); x++)
                            {
                                for (int y2 = 0; y2 < cell.getRowSpan(); y2++)
                                {
                                    filled[x][cell.getRowIndex() + y2] = cell;
                                }
                                cell.setColSpan(cell.getColSpan() + 1);
                            }
                        }
                    }
                }
            }
        }

        validate();
        assert cellLayoutValid();
    }


    /**
     * Delete a table row including the cells in that row.
     *
     * @param row  the row to delete
     */
    public void deleteRow(int row, boolean adjustSpans)
    {

        assert cellLayoutValid();  // we should start with a valid table

        if (getRowCount() == 1)
        {
            return;
        }

        // make sure that all cells in the table are visible and have overlap
        // correctly calculated
        setEditMode(true);

        TableCell[][] newCells = new TableCell[getColumnCount()][getRowCount() - 1];
        int[] newRowHeights = new int[getRowCount() - 1];

        for (int y = 0; y < getRowCount(); y++)
        {
            if (y == row)
            {
                for (int x = 0; x < getColumnCount(); x++)
                {
                    if (cells[x][y] != null)
                    {
                        // A cell starting in the deleted row and spanning further down survives.
                        // It loses one row and keeps the same row index, so it now starts on what
                        // was the next row.
                        if (cells[x][y].getRowSpan() == 1)
                        {
                            if (cells[x][y].isSelected())
                            {
                                cells[x][y].setSelected(false);
                            }
                            container.remove(cells[x][y]);
                        }
                        else
                        {
                            cells[x][y].setRowSpan(cells[x][y].getRowSpan() - 1);
                            newCells[x][y] = cells[x][y];
                        }
                    }
                }
            }
            else
            {
                for (int x = 0; x < getColumnCount(); x++)
                {
                    // a cell moved up from the deleted row must not be overwritten
                    int targetY = y - ((y > row) ? 1 : 0);
                    // Skipping filled targets keeps that surviving cell. The old next row has null
                    // there anyway, because the cell covered it.
                    if (newCells[x][targetY] == null)
                    {
                        if (adjustSpans && (cells[x][y] != null))
                        {
                            // Example: a cell at row 0 with rowSpan 3, deleting row 1: it shrinks
                            // to rowSpan 2.
                            if ((y < row) && ((y + cells[x][y].getRowSpan()) > row))
                            {
                                cells[x][y].setRowSpan(cells[x][y].getRowSpan() - 1);
                            }
                        }
                        newCells[x][targetY] = cells[x][y];
                        if (cells[x][y] != null)
                        {
                            // Rows after the deleted one move up by one.
                            cells[x][y].row = y - ((y > row) ? 1 : 0);
                        }
                    }
                }
                newRowHeights[y - ((y > row) ? 1 : 0)] = rowHeights[y];
            }
        }

        // The table loses the row height plus one gap. A height of -cellSpacing therefore leaves
        // the table height unchanged.
        setSize(getWidth(),
                getHeight() - rowHeights[row] - cellSpacing);
        cells = newCells;
        rowHeights = newRowHeights;

        resizeBarsValid = false;
        validate();
        assert cellLayoutValid();
    }

    /**
     * Inserts a table row above the one specified with fresh cells and height.
     *
     * @param row  the row to insert above
     */
    public TableCell[] insertRow(int row)
    {
        TableCell[] rowCells = new TableCell[getColumnCount()];
        for (int i = 0; i < rowCells.length; i++)
        {
            // -1 keeps these cells from matching a stored cell at a real position. The index is
            // assigned when insertRow(int, TableCell[], int) places a cell.
            rowCells[i] = createTableCell(i, -1 /* bogus */);
        }
        insertRow(row, rowCells, DEFAULT_ROW_HEIGHT);

        return rowCells;
    }

    /**
     * Inserts a table row with the given cells.  Where a cell above spans across the
     * new row, its span is extended instead of inserting the new cell, and any positions
     * left unfilled afterwards are covered by extending the cell above them.
     *
     * @param row   the row to insert a new one above
     * @param rowCells  the cells to fill in the new row
     * @param height    the table row height
     *
     * @throws IllegalArgumentException  if rowCells does not have one entry per column
     */
    public void insertRow(int row, TableCell[] rowCells, int height)
    {
        // One entry per column is required. Entries may come back as null when a cell from above
        // spans the new row.
        if (rowCells.length != getColumnCount())
        {
            throw new IllegalArgumentException("row length mismatch");
        }

        assert cellLayoutValid();  // we should start with a valid table

        // make sure that all cells in the table are visible and have overlap
        // correctly calculated
        setEditMode(true);

        TableCell[][] newCells = new TableCell[getColumnCount()][getRowCount() + 1];
        int[] newRowHeights = new int[getRowCount() + 1];

        for (int y = 0; y < getRowCount() + 1; y++)
        {
            if (y == row)
            {
                for (int x = 0; x < getColumnCount(); x++)
                {
                    // find the nearest cell above; if its span reaches the new row,
                    // the new cell for this column is not used.
                    for (int y2 = y - 1; y2 >= 0; y2--)
                    {
                        TableCell cell = getTableCell(x, y2);
                        if (cell != null)
                        {
                            if ((cell.getRowSpan() + y2) > row)
                            {
                                // The caller's array is changed: a column whose position is
                                // covered by a cell from above gets null, and that cell's span
                                // grows instead.
                                rowCells[x] = null;
                            }
                            break;
                        }
                    }

                    /*
                     * Only add the new cell if it is still used, and if it is either on the
                     * far bottom edge or above an existing cell.
                     */
                    if ((rowCells[x] != null) &&
                        ((y == getRowCount()) || (getTableCell(x, y) != null)))
                    {
                        container.add(rowCells[x]);
                        rowCells[x].row = row;
                    }
                    newCells[x][y] = rowCells[x];
                }
                newRowHeights[y] = height;
            }
            else
            {
                for (int x = 0; x < getColumnCount(); x++)
                {
                    // Rows from the insertion point on move down by one.
                    newCells[x][y] = cells[x][y - ((y >= row) ? 1 : 0)];
                    if (newCells[x][y] != null)
                    {
                        newCells[x][y].row = y;
                    }

                    // a cell above whose span crosses the inserted row grows by one
                    if ((y < row) &&
                        (newCells[x][y] != null) &&
                        (y + newCells[x][y].getRowSpan()) > row)
                    {
                        newCells[x][y].setRowSpan(newCells[x][y].getRowSpan() + 1);
                    }
                }
                newRowHeights[y] = rowHeights[y - ((y >= row) ? 1 : 0)];
            }
        }

        // The table grows by the new row height plus one gap.
        setSize(getWidth(),
                getHeight() + height + cellSpacing);
        cells = newCells;
        rowHeights = newRowHeights;
        resizeBarsValid = false;

        // finalize fill
        TableCell[][] filled = new TableCell[getColumnCount()][getRowCount()];
        for (int x = 0; x < getColumnCount(); x++)
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                TableCell cell = getTableCell(x, y);
                if (cell != null)
                {
                    for (int x2 = 0; x2 < cell.getColSpan(); x2++)
                    {
                        for (int y2 = 0; y2 < cell.getRowSpan(); y2++)
                        {
                            if (((x + x2) < getColumnCount()) && ((y + y2) < getRowCount()))
                            {
                                filled[x + x2][y + y2] = cell;
                            }
                        }
                    }
                }
            }
        }

        for (int x = 0; x < getColumnCount(); x++)
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                if (filled[x][y] == null)
                {
                    // on a row insert, every cell in the top row should already be occupied
                    // else we have a problem...
                    if (y == 0)
                    {
                        assert false : "topmost row should always be filled after a row insert";
                    }
                    else
                    {
                        TableCell cell = filled[x][y - 1];
                        if (cell == null)
                        {
                            assert false : "expected non-null cell at " + x + ", " + y;    // this should never happen
                        }
                        else
                        {
                            // Uncovered positions are filled by extending the cell above them
                            // downward, across its full column span.
                            for (; (y < getRowCount()) && (filled[x][y] == null); y++)
                            {
                                for (int x2 = 0; x2 < cell.getColSpan(); x2++)
                                {
                                    filled[cell.getColumnIndex() + x2][y] = cell;
                                }
                                cell.setRowSpan(cell.getRowSpan() + 1);
                            }
                        }
                    }
                }
            }
        }

        assert cellLayoutValid();
        validate();
    }

    /**
     * Checks the cell layout of the table for debugging purposes.  Every grid position
     * must be covered by exactly one cell span.  This is called from assert statements
     * because of its overhead.
     *
     * @return Whether or not the table structure is valid.
     */
    public boolean cellLayoutValid()
    {
        boolean[][] filled = new boolean[getColumnCount()][getRowCount()];

        for (int x = 0; x < getColumnCount(); x++)
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                TableCell cell = getTableCell(x, y);
                if (cell != null)
                {
                    for (int i = 0; i < cell.getColSpan(); i++)
                    {
                        for (int j = 0; j < cell.getRowSpan(); j++)
                        {
                            // A span that overlaps another span fails the check. Each grid
                            // position must belong to exactly one cell.
                            if (filled[x + i][y + j])
                            {
                                System.err.println("double-fill on " + (x + i) + ", " + (y + j));
                                debugPrint();
                                return false;
                            }
                            filled[x + i][y + j] = true;
                        }
                    }
                }
            }
        }

        for (int x = 0; x < getColumnCount(); x++)
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                if (!filled[x][y])
                {
                    System.err.println("cell " + x + ", " + y + " is not filled");
                    debugPrint();
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns <code>true</code> iff the currently selected cells in the table
     * form a rectangle: every cell in the bounding rectangle of the selection
     * is selected, and the cells exactly cover that rectangle.
     *
     * @return Whether the current selection is rectangular.
     *
     * @see #mergeSelectedCells
     * @see #splitSelectedCells
     */
    public boolean isSelectionRectangular()
    {
        TableCell[] selected = getSelectedTableCells();

        if ((selected == null) || (selected.length == 0))
        {
            return false;
        }

        // find far reaches of the selected cell
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -1;
        int maxY = -1;

        for (int i = 0; i < selected.length; i++)
        {
            minX = Math.min(minX, selected[i].getColumnIndex());
            minY = Math.min(minY, selected[i].getRowIndex());
            // The far edge includes each cell's span, clamped to the last column or row.
            maxX = Math.min(getColumnCount() - 1, Math.max(maxX, selected[i].getColumnIndex() + selected[i].getColSpan() - 1));
            maxY = Math.min(getRowCount() - 1, Math.max(maxY, selected[i].getRowIndex() + selected[i].getRowSpan() - 1));
        }

        // Area in grid positions of the bounding rectangle. Example: a selected 2 x 2 block of
        // single cells gives 4.
        int totalCells = (maxX - minX + 1) * (maxY - minY + 1);
        for (int x = minX; x <= maxX; x++)
        {
            for (int y = minY; y <= maxY; y++)
            {
                TableCell cell = getTableCell(x, y);
                if (cell != null)
                {
                    // Any unselected cell starting inside the bounding rectangle makes the
                    // selection non-rectangular.
                    if (!cell.isSelected())
                    {
                        return false;
                    }

                    // Each top-left cell inside the rectangle takes its full area off the count.
                    // The result is zero only when those cells tile the rectangle. Example: a 2 x
                    // 1 cell starting left of the rectangle leaves its covered position uncounted,
                    // so the count stays above zero and the result is false.
                    totalCells -= cell.getColSpan() * cell.getRowSpan();
                }
            }
        }

        return (totalCells == 0);
    }

    /**
     * Merge cells from a rectangular blob of selected ones.
     *
     * @throws IllegalStateException If the selection is not rectangular.
     *
     * @see #splitSelectedCells
     * @see #isSelectionRectangular
     */
    public void mergeSelectedCells()
    {
        assert cellLayoutValid();

        if (!isSelectionRectangular())
        {
            throw new IllegalStateException("cells to merge must be contiguous and rectangular");
        }

        TableCell[] selected = getSelectedTableCells();

        // find far reaches of the selected cell
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -1;
        int maxY = -1;

        for (int i = 0; i < selected.length; i++)
        {
            minX = Math.min(minX, selected[i].getColumnIndex());
            minY = Math.min(minY, selected[i].getRowIndex());
            maxX = Math.max(maxX, selected[i].getColumnIndex() + selected[i].getColSpan() - 1);
            maxY = Math.max(maxY, selected[i].getRowIndex() + selected[i].getRowSpan() - 1);
        }

        mergeCells(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    /**
     * Merges the given rectangular region of cells into its top-left cell.  The contents
     * of the other cells (non-empty text as new text elements) are moved into the merged
     * cell, the other cells are removed, and rows and columns left empty are deleted.
     *
     * @param startColumn  left most column of the selected region to merge
     * @param startRow     top most row of the selected region to merge
     * @param width        width in columns of the region to merge.
     * @param height       height in rows of the region to merge.
     *
     * @see #mergeSelectedCells
     */
    public void mergeCells(int startColumn, int startRow, int width, int height)
    {
        // Elements are collected first and added only after every other cell is removed. Adding an
        // element to the merged cell takes it out of its old cell, which would shift the component
        // indices the inner loop walks.
        List<Element> mixedElements = new ArrayList<Element>();

        // The region must be exactly covered by the cells inside it, as checked by
        // isSelectionRectangular. Only the top-left cell is kept, with its span covering the whole
        // region.
        cells[startColumn][startRow].setColSpan(width);
        cells[startColumn][startRow].setRowSpan(height);

        // cells are rectangular, so we know that we can just descend here as if it was a grid.
        for (int x = startColumn; x < startColumn + width; x++)
        {
            for (int y = startRow; y < startRow + height; y++)
            {
                // Covered positions are already null. Every other top-left cell in the region is
                // emptied and removed from the grid and the container.
                if ((x != startColumn) || (y != startRow))
                {
                    if (cells[x][y] != null)
                    {
                        for (int i = 0; i < cells[x][y].getComponentCount(); i++)
                        {
                            Element element = (Element) cells[x][y].getComponent(i);
                            // Empty cell text is dropped. Non-empty text is copied into a plain
                            // TextElement, because a TableText may sit only in a TYPE_TEXT cell.
                            if (element instanceof TableText)
                            {
                                if (((TableText) element).getText().length() > 0)
                                {
                                    Element old = element;
                                    element = new TextElement();
                                    element.setDataFrom(old);
                                    // Locations are converted into the merged cell's coordinates,
                                    // so content keeps its position on screen.
                                    element.setLocation(SwingUtilities.convertPoint(old, 0, 0, cells[startColumn][startRow]));
                                    element.setSelected(false);
                                    mixedElements.add(element);
                                }
                            }
                            else
                            {
                                element.setLocation(SwingUtilities.convertPoint(element, 0, 0, cells[startColumn][startRow]));
                                mixedElements.add(element);
                            }
                        }

                        container.remove(cells[x][y]);
                        cells[x][y] = null;
                    }
                }
            }
        }

        // add all collected elements to the merged cell
        for (int i = 0; i < mixedElements.size(); i++)
        {
            // Adding a non-text element, or any element while the merged cell's text is non-empty,
            // turns the merged cell into TYPE_MIXED (see TableCell.addImpl).
            cells[startColumn][startRow].add(mixedElements.get(i));
        }
        // After merging, some rows or columns may hold no top-left cell. Those are deleted.
        deleteEmptyRowsAndColumns();

        requestFocus();
        resizeBarsValid = false;
        validate();

        assert cellLayoutValid();
    }

    /**
     * Tests to see if a column is empty.  A column is empty if all cells in it
     * are empty.
     *
     * @param x  the column index to check
     * @return whether or not the column is empty
     */
    private boolean columnIsEmpty(int x)
    {
        boolean empty = true;
        for (int y = getRowCount() - 1; y >= 0; y--)
        {
            if (getTableCell(x, y) != null)
            {
                empty = false;
                break;
            }
        }

        return empty;
    }

    /**
     * Tests to see if a row is empty.  A row is empty if all cells in it
     * are empty.
     *
     * @param y  the row index to check
     * @return whether or not the row is empty
     */
    private boolean rowIsEmpty(int y)
    {
        boolean empty = true;
        for (int x = getColumnCount() - 1; x >= 0; x--)
        {
            if (getTableCell(x, y) != null)
            {
                empty = false;
                break;
            }
        }

        return empty;
    }

    /**
     * Merging cells can leave rows or columns without any cell in them.  This deletes
     * those rows and columns, adjusting the spans of the cells that crossed them.
     */
    public void deleteEmptyRowsAndColumns()
    {
        assert cellLayoutValid();

        // Deleting from right to left keeps the indices of the columns not yet visited.
        for (int x = getColumnCount() - 1; x >= 0; x--)
        {
            if (columnIsEmpty(x))
            {
                // The width is overwritten whenever any column to the left still holds a cell, and
                // only after that does deleteColumn run.
                for (int i = x - 1; i >= 0; i--)
                {
                    if (!columnIsEmpty(i))
                    {
                        // with a width of -cellSpacing, deleting the column does not
                        // change the width of the table
                        columnWidths[x] = -cellSpacing;
                    }
                }

                // adjustSpans shrinks every cell from the left whose span crossed the deleted
                // column.
                deleteColumn(x, true);
            }
        }

        // Deleting from bottom to top keeps the indices of the rows not yet visited.
        for (int y = getRowCount() - 1; y >= 0; y--)
        {
            if (rowIsEmpty(y))
            {
                for (int i = y - 1; i >= 0; i--)
                {
                    if (!rowIsEmpty(i))
                    {
                        // with a height of -cellSpacing, deleting the row does not
                        // change the height of the table
                        rowHeights[y] = -cellSpacing;
                    }
                }

                deleteRow(y, true);
            }
        }


        assert cellLayoutValid();
    }

    public void debugPrint()
    {
        for (int y = 0; y < getRowCount(); y++)
        {
            for (int x = 0; x < getColumnCount(); x++)
            {
                TableCell cell = getTableCell(x, y);
                if (cell != null)
                {
                    String column = String.valueOf(cell.getColSpan());
                    if (column.length() == 1)
                    {
                        column = " " + column;
                    }
                    String row = String.valueOf(cell.getRowSpan());
                    if (row.length() == 1)
                    {
                        row = " " + row;
                    }
                    System.err.print("(" + column + ", " + row + ")");
                }
                else
                {
                    System.err.print("(*)     ");
                }
            }
            System.err.println();
        }
    }

    /**
     * Splits the given cell into the given number of columns and rows.  Where the cell
     * does not span enough columns or rows, new columns or rows are inserted into the
     * table and the spans of crossing cells are extended.  The new cells are selected.
     * When splitting in both directions, each new cell of the first row is split
     * recursively into rows.
     *
     * @param cell         the cell to split
     * @param columns      the number of columns to split into.
     * @param rows         the number of rows to split into.
     *
     * @throws IllegalArgumentException  if columns or rows is less than 1
     */
    private void splitCell(TableCell cell, int columns, int rows)
    {
        if ((columns < 1) || (rows < 1))
        {
            throw new IllegalArgumentException("columns and rows must both be positive integers");
        }

        // do the actual splitting, columns first
        if (columns > 1)
        {
            // The number of grid columns to add is how many more columns are wanted than the cell
            // already spans. Example: columns 3 with colSpan 1 adds 2; with colSpan 2 adds 1; with
            // colSpan 4 adds 0.
            int splitBy = columns - 1 - Math.min(cell.getColSpan() - 1, columns - 1);

            if (splitBy > 0)
            {
                // extend the span of every cell crossing this cell's column by splitBy,
                // and shift the cells starting to the right of it by splitBy
                for (int y = 0; y < getRowCount(); y++)
                {
                    for (int x = 0; x < getColumnCount(); x++)
                    {
                        if (cells[x][y] != null)
                        {
                            // if cell spans this point in the row, then increase the width
                            if ((x <= cell.getColumnIndex()) && (x + cells[x][y].getColSpan() - 1 >= cell.getColumnIndex()))
                            {
                                cells[x][y].setColSpan(cells[x][y].getColSpan() + splitBy);
                            }
                            // if cell starts on this row after this column, increase the index
                            else if (x > cell.getColumnIndex())
                            {
                                cells[x][y].column += splitBy;
                            }
                        }
                    }
                }

                // now increase the data structure size and move cells appropriately
                TableCell[][] newCells = new TableCell[getColumnCount() + splitBy][getRowCount()];
                for (int y = 0; y < getRowCount(); y++)
                {
                    for (int x = 0; x < getColumnCount(); x++)
                    {
                        // move the cell over if we are to the right of the mutation point.
                        newCells[x + ((x > cell.getColumnIndex()) ? splitBy : 0)][y] = cells[x][y];
                    }
                }
                cells = newCells;

                // split the width of the cell
                int[] newColumnWidths = new int[getColumnCount() + splitBy];
                System.arraycopy(columnWidths, 0, newColumnWidths, 0, cell.getColumnIndex());
                if (cell.getColumnIndex() + 1 < getColumnCount())
                {
                    System.arraycopy(columnWidths, cell.getColumnIndex() + 1, newColumnWidths, cell.getColumnIndex() + 1 + splitBy, getColumnCount() - cell.getColumnIndex() - 1);
                }
                int width = columnWidths[cell.getColumnIndex()];
                // The split column's width is divided by splitBy and the remainder goes to the
                // first column. Example: width 51, splitBy 2: 26 for the original column, then 25
                // for each of the two new columns.
                newColumnWidths[cell.getColumnIndex()] = (width / splitBy) + (width % splitBy);
                for (int j = cell.getColumnIndex()+1; j < cell.getColumnIndex()+splitBy+1; j++)
                {
                    newColumnWidths[j] = (width / splitBy);
                }
                columnWidths = newColumnWidths;

                assert cellLayoutValid();
            }


            // shrink the cell and create new cells to its right on its top row,
            // splitting each new cell into rows if needed.
            int y = cell.getRowIndex();
            // The cell gives up columns - 1 of its span, so exactly that many new cells fit to its
            // right on its top row.
            int reduceBy = columns - 1;
            assert reduceBy < cell.getColSpan();
            assert cellLayoutValid();
            cell.setColSpan(cell.getColSpan() - reduceBy);

            for (; reduceBy > 0; reduceBy--)
            {
                // column to the right of the original span, top row
                int x = cell.getColumnIndex() + cell.getColSpan() + reduceBy - 1;
                cells[x][y] = createTableCell(x, y);
                // Each new cell copies the split cell's row span, so together they cover the same
                // rows.
                cells[x][y].setRowSpan(cell.getRowSpan());
                container.add(cells[x][y]);
                // New cells become selected. splitSelectedCells has already taken its list of
                // cells, so it does not split them again.
                cells[x][y].setSelected(true);

                // split the new cell if necessary (has to be after the cell is actually added)
                if (rows > 1)
                {
                    // Each new cell is split into rows on its own, after it is in the grid and the
                    // container. The original cell's row split follows below.
                    splitCell(cells[x][y], 1, rows);
                }
            }


            // validate the layout after our manipulations
            assert cellLayoutValid();
        }

        if (rows > 1)
        {
            // Same rule as the columns: rows - rowSpan extra grid rows when the cell spans fewer
            // rows than requested, otherwise none.
            int splitBy = rows - 1 - Math.min(cell.getRowSpan() - 1, rows - 1);

            if (splitBy > 0)
            {
                for (int x = 0; x < getColumnCount(); x++)
                {
                    for (int y = 0; y < getRowCount(); y++)
                    {
                        if (cells[x][y] != null)
                        {
                            // if cell spans this cell's row, increase the span
                            if ((y <= cell.getRowIndex()) && (y + cells[x][y].getRowSpan() - 1 >= cell.getRowIndex()))
                            {
                                cells[x][y].setRowSpan(cells[x][y].getRowSpan() + splitBy);
                            }
                            // if cell starts below this row, increase the index
                            else if (y > cell.getRowIndex())
                            {
                                cells[x][y].row += splitBy;
                            }
                        }
                    }
                }

                // now increase the data structure size and move cells appropriately
                TableCell[][] newCells = new TableCell[getColumnCount()][getRowCount() + splitBy];
                for (int y = 0; y < getRowCount(); y++)
                {
                    for (int x = 0; x < getColumnCount(); x++)
                    {
                        // move the cell down if we are below the mutation point.
                        newCells[x][y + ((y > cell.getRowIndex()) ? splitBy : 0)] = cells[x][y];
                    }
                }
                cells = newCells;

                // split the height of the cell
                int[] newRowHeights = new int[getRowCount() + splitBy];
                System.arraycopy(rowHeights, 0, newRowHeights, 0, cell.getRowIndex());
                if (cell.getRowIndex() + 1 < getRowCount())
                {
                    System.arraycopy(rowHeights, cell.getRowIndex() + 1, newRowHeights, cell.getRowIndex() + 1 + splitBy, getRowCount() - cell.getRowIndex() - 1);
                }
                int height = rowHeights[cell.getRowIndex()];
                // The split row's height is divided by splitBy and the remainder goes to the first
                // row, as for the columns.
                newRowHeights[cell.getRowIndex()] = (height / splitBy) + (height % splitBy);
                for (int j = cell.getRowIndex()+1; j < cell.getRowIndex()+splitBy+1; j++)
                {
                    newRowHeights[j] = (height / splitBy);
                }
                rowHeights = newRowHeights;
            }

            // create and insert cells here, re-defining span in the process
            int x = cell.getColumnIndex();
            int reduceBy = rows - 1;

            // The cell keeps rowSpan - (rows - 1) rows. New cells fill the rows below it, in its
            // column, with its current column span.
            cell.setRowSpan(cell.getRowSpan() - reduceBy);

            for (; reduceBy > 0; reduceBy--)
            {
                int y = cell.getRowIndex() + cell.getRowSpan() + reduceBy - 1;
                cells[x][y] = createTableCell(x, y);
                cells[x][y].setColSpan(cell.getColSpan());
                container.add(cells[x][y]);
                cells[x][y].setSelected(true);
            }
        }
    }

    /**
     * Splits each selected cell into the given number of columns and rows.
     *
     * @param columns      the number of columns to split into.
     * @param rows         the number of rows to split into.
     *
     * @see #mergeSelectedCells
     */
    public void splitSelectedCells(int columns, int rows)
    {
        assert cellLayoutValid();  // we should start with a valid table

        // get every cell
        TableCell[] selected = getSelectedTableCells();
        // The selection is read once before splitting. Splits change indices and spans, so each
        // split acts on the table as left by the one before.
        for (int i = 0; i < selected.length; i++)
        {
            splitCell(selected[i], columns, rows);
            assert cellLayoutValid();
        }

        resizeBarsValid = false;  // force resize bars to be recreated because rows may have been added or deleted
        assert cellLayoutValid();
        // Splitting may add columns and rows, so the table is grown to its new minimum if needed.
        updateTableSize();
    }

    /**
     * Remove selection state from all children.
     */
    public void deselectAll()
    {
        for (int x = 0; x < getColumnCount(); x++)
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                if ((cells[x][y] != null) && cells[x][y].isSelected())
                {
                    cells[x][y].setSelected(false);
                }
            }
        }
    }

    /**
     * Multiply color c by a constant value in each component.
     */
    private static Color multiply(Color c, float factor)
    {
        // Alpha is dropped. Example: 220 * 0.75 = 165 for each channel of the default border
        // color.
        return new Color((int) (c.getRed() * factor), (int) (c.getGreen() * factor), (int) (c.getBlue() * factor));
    }

    /**
     * Paint a table border style.
     */
    private static void paintTableBorder(Graphics gc,
                                         int x, int y, int width, int height,
                                         int borderStyle, int borderSize,
                                         Color borderColor)
    {
        if (borderSize > 0)
        {
            Graphics2D g = (Graphics2D) gc;
            Stroke old = g.getStroke();

            // Dotted and none paint nothing here.
            switch (borderStyle)
            {
            case BORDER_DASHED:
                g.setColor(borderColor);
                // Dashes are twice the border size, at least 4 pixels.
                float dashSize = Math.max(4, borderSize * 2);
                g.setStroke(new BasicStroke(borderSize,
                                            BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER,
                                            borderSize,
                                            new float[] { dashSize, dashSize },
                                            0));
                // The stroke is centered on the path, so the rectangle is inset by half the
                // border. Example: border 4 is drawn at 2, covering pixels 0 to 4.
                g.drawRect(x + borderSize / 2,
                           y + borderSize / 2,
                           x + width - borderSize,
                           y + height - borderSize);
                break;

            case BORDER_SOLID:
                g.setColor(borderColor);
                g.setStroke(new BasicStroke(borderSize));
                g.drawRect(x + borderSize / 2,
                           y + borderSize / 2,
                           x + width - borderSize,
                           y + height - borderSize);
                break;

            case BORDER_INSET:
                // Inset: top and left drawn at a quarter of the brightness, bottom and right in
                // the full color, one line per border pixel moving inward.
                g.setColor(multiply(borderColor, 0.25f));
                for (int i = 0; i < borderSize; i++)
                {
                    g.drawLine(x + i, y + i, x + width - 1 - i, y + i);
                    g.drawLine(x + i, y + i + 1, x + i, y + height - 1 - i);
                }
                g.setColor(borderColor);
                for (int i = 0; i < borderSize; i++)
                {
                    g.drawLine(x + width - 1 - i, y + height - 1 - i, x + width - 1 - i, y + i + 1);
                    g.drawLine(x + width - 1 - i, y + height - 1 - i, x + i + 1, y + height - 1 - i);
                }
                break;

            case BORDER_OUTSET:
                g.setColor(borderColor);
                for (int i = 0; i < borderSize; i++)
                {
                    g.drawLine(x + i, y + i, x + width - 1 - i, y + i);
                    g.drawLine(x + i, y + i + 1, x + i, y + height - 1 - i);
                }
                // Outset: top and left in the full color, bottom and right darkened to 0.75.
                g.setColor(multiply(borderColor, 0.75f));
                for (int i = 0; i < borderSize; i++)
                {
                    g.drawLine(x + width - 1 - i, y + height - 1 - i, x + width - 1 - i, y + i + 1);
                    g.drawLine(x + width - 1 - i, y + height - 1 - i, x + i + 1, y + height - 1 - i);
                }
                break;
            }

            g.setStroke(old);
        }
    }

    /**
     * Must be called when the selected elements of the table might have changed
     */
    private void selectedElementsUpdated()
    {
        selectedElements = null;

        // Many changes in one event are combined into a single pair of events, fired later.
        if (!selectedElementsUpdatePending)
        {
            selectedElementsUpdatePending = true;

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    selectedElementsUpdatePending = false;
                    firePropertyChange("selectedElements", null, getSelectedElements());
                    // The old value is always the opposite of the new one, so the event always
                    // fires.
                    firePropertyChange("selected", !isSelected(), isSelected());
                }
            });
        }
        repaint();
    }

    public boolean isFormElement()
    {
        for (int x = 0; x < getColumnCount(); x++)
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                if ((cells[x][y] != null) && cells[x][y].isFormElement())
                {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isFormContainer()
    {
        for (int x = 0; x < getColumnCount(); x++)
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                TableCell cell = getTableCell(x, y);
                if (cell != null)
                {
                    for (int i = 0; i < cell.getComponentCount(); i++)
                    {
                        if ((cell.getComponent(i) instanceof Element) && ((Element) cell.getComponent(i)).isFormContainer())
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Return the first contained component of any cell that is an instance of
     * the specified class, or null if there is none.
     */
    public Component containsClassOf(Class clazz)
    {
        for (int x = 0; x < getColumnCount(); x++)
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                if (cells[x][y] != null)
                {
                    Component c = Util.containsClassOf(clazz, cells[x][y]);
                    if (c != null)
                    {
                        return c;
                    }
                }
            }
        }

        return null;
    }

    protected String getPopupMenuKey()
    {
        return "menu.context.table.actions";
    }

    /**
     * The page becomes the active container before the table's menu is shown.
     */
    public void showPopupMenu(int x, int y)
    {
        ApplicationFrame.getInstance().setActiveElementContainer(getPage());
        super.showPopupMenu(x, y);
    }

    /**
     * Deselects all cells and selects the cell at the given location.  If the cell
     * is a text cell, its text is put into edit mode.
     *
     * @param column  column index of the cell to select
     * @param row     row index of the cell to select
     */
    private void selectCell(int column, int row)
    {
        // Selecting one cell clears all others. A text cell's text goes straight into edit mode.
        deselectAll();

        TableCell cell = getTableCell(column, row);
        if (cell != null)
        {
            cell.setSelected(true);
            cell.requestFocus();
            if (cell.getType() == TableCell.TYPE_TEXT)
            {
                cell.text.setEditMode(true);
            }
        }
    }

    public void initialInsert()
    {
        // nothing
    }

    protected Element.PropertiesTab createGeneralTab()
    {
        // These names are the table properties the tab edits. The ids in the layout below use the
        // same names.
        final PropertySet properties =
            new ReflectivePropertySet(this,
                                      "cellSpacing",
                                      "borderSize",
                                      "borderStyle",
                                      "borderColor",
                                      "cellBorderSize",
                                      "cellBorderStyle",
                                      "cellBorderColor");

        final XMLLayout result =
            XMLLayout.parse("<table>"
                            + "<row><cell><label labelFor='cellSpacing'>"
                            + Util.msg("table.dialog.cellSpacing")
                            + "</label></cell>"
                            + "<cell><spinner id='cellSpacing' min='0' max='200'/></cell></row>"

                            + "<row insets='12, 3, 3, 3'><cell><label labelFor='borderStyle'>"
                            + Util.msg("table.dialog.border.style")
                            + "</label></cell>"
                            + "<cell><comboBox id='borderStyle'>"
                            + "<item>  <text>" + Util.msg("table.border.none") + "</text>      <value>" + BORDER_NONE + "</value>  </item>"
                            + "<item>  <text>" + Util.msg("table.border.solid") + "</text>     <value>" + BORDER_SOLID + "</value>  </item>"
                            + "<item>  <text>" + Util.msg("table.border.dashed") + "</text>    <value>" + BORDER_DASHED + "</value>  </item>"
                            + "<item>  <text>" + Util.msg("table.border.inset") + "</text>     <value>" + BORDER_INSET + "</value>  </item>"
                            + "<item>  <text>" + Util.msg("table.border.outset") + "</text>    <value>" + BORDER_OUTSET + "</value>  </item>"
                            + "</comboBox></cell></row>"
                            + "<row><cell><label labelFor='borderSize'>"
                            + Util.msg("table.dialog.border.size")
                            + "</label></cell>"
                            + "<cell><spinner id='borderSize' min='0' max='200'/></cell></row>"
                            + "<row><cell><label labelFor='borderColor'>"
                            + Util.msg("table.dialog.border.color")
                            + "</label></cell>"
                            + "<cell><colorChooser id='borderColor'/></cell></row>"

                            + "<row insets='12, 3, 3, 3'><cell><label labelFor='cellBorderStyle'>"
                            + Util.msg("table.dialog.cell.border.style")
                            + "</label></cell>"
                            + "<cell><comboBox id='cellBorderStyle'>"
                            + "<item>  <text>" + Util.msg("table.border.none") + "</text>      <value>" + BORDER_NONE + "</value>  </item>"
                            + "<item>  <text>" + Util.msg("table.border.solid") + "</text>     <value>" + BORDER_SOLID + "</value>  </item>"
                            + "<item>  <text>" + Util.msg("table.border.dashed") + "</text>    <value>" + BORDER_DASHED + "</value>  </item>"
                            + "<item>  <text>" + Util.msg("table.border.inset") + "</text>     <value>" + BORDER_INSET + "</value>  </item>"
                            + "<item>  <text>" + Util.msg("table.border.outset") + "</text>    <value>" + BORDER_OUTSET + "</value>  </item>"
                            + "</comboBox></cell></row>"
                            + "<row><cell><label labelFor='cellBorderSize'>"
                            + Util.msg("table.dialog.cell.border.size")
                            + "</label></cell>"
                            + "<cell><spinner id='cellBorderSize' min='0' max='200'/></cell></row>"
                            + "<row><cell><label labelFor='cellBorderColor'>"
                            + Util.msg("table.dialog.cell.border.color")
                            + "</label></cell>"
                            + "<cell><colorChooser id='cellBorderColor'/></cell></row>"

                            + "</table>",
                            properties);

        return new PropertiesTab(Util.msg("general.tab.name"), result)
        {
            public boolean apply()
            {
                // All changed values are applied as one undoable edit on the page.
                TableElement.this.getPage().getUndoManager().addEdit(Util.applyUndoableProperties(result.getValues(), properties));
                return true;
            }
        };
    }

    protected String getPropertiesHelpTopic()
    {
        return "context.table.properties.dialog";
    }

    protected String getTableCellPopupMenuKey()
    {
        return "menu.context.table.cell.actions";
    }

    /**
     * A table containing a form element cannot be added inside a form.  In that case a
     * warning is shown and the add is refused.
     */
    public boolean processAdd(Page page)
    {
        // The superclass check runs first; its refusal is returned unchanged.
        boolean result = super.processAdd(page);
        if (!result)
        {
            return result;
        }

        Component formElement = containsClassOf(FormElement.class); // check for form element
        boolean formContainer = (SwingUtilities.getAncestorOfClass(FormElement.class, page) != null);

        // A table holding a form element cannot be placed inside a form. The user is warned and
        // the add is refused.
        if ((formElement != null) && (formContainer != false))
        {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                          Util.msg("insert.form.nested"),
                                          Util.msg("warning"),
                                          JOptionPane.WARNING_MESSAGE);
            result = false;
        }

        return result;
    }

    public Element getElementOfCategory(String category)
    {
        for (int x = 0; x < getColumnCount(); x++)
        {
            for (int y = 0; y < getRowCount(); y++)
            {
                TableCell cell = getTableCell(x, y);
                if (cell != null)
                {
                    for (int i = 0; i < cell.getComponentCount(); i++)
                    {
                        if (cell.getComponent(i) instanceof Element)
                        {
                            Element element = (Element) cell.getComponent(i);
                            if (element.getElementCategory().equals(category))
                            {
                                return element;
                            }
                            else if (element instanceof TableElement)
                            {
                                // Nested tables are searched recursively. The first match in
                                // column-by-column order wins.
                                Element elem = ((TableElement) element).getElementOfCategory(category);
                                if (elem != null)
                                {
                                    return elem;
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    public void printCellIdentity()
    {
        for (int y = 0; y < getRowCount(); y++)
        {
            for (int x = 0; x < getColumnCount(); x++)
            {
                TableCell cell = getTableCell(x, y);
                System.err.print(System.identityHashCode(cell) + "  ");
            }
            System.err.println();
        }
    }

    /**
     * Debug code to print the cells that are currently stored for the table.
     */
    public void printStoredCells()
    {
        System.err.println("# Cells stored: " + storedCells.size());

        for (Iterator<TableCell> i = storedCells.iterator(); i.hasNext(); )
        {
            TableCell cell = (TableCell) i.next();
            System.err.print(System.identityHashCode(cell));
            if (cell != null)
            {
                System.err.println(": " + cell.paramString());
            }
            else
            {
                System.err.println(": ");
            }
        }
    }

    public void printState()
    {
        printCellIdentity();
        printStoredCells();
    }
}

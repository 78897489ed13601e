package com.yahoo.sitebuilder.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JSpinner;
import javax.swing.UIManager;

import org.junit.Test;

/** A table inserted from its dialog; rows and columns inserted and deleted; cells merged and split. */
public class TableTest {
    @Test(timeout = 150000)
    public void insertTableEditRowsColumnsCells() throws Exception {
        Page page = PageFixture.blankPage();
        TableElement table = insertTable(page, 3, 2);
        assertEquals(3, table.getColumnCount());
        assertEquals(2, table.getRowCount());

        selectCells(page, table, table.getTableCell(0, 0));
        PageFixture.run("tableInsertRow");
        assertEquals(3, table.getRowCount());
        selectCells(page, table, table.getTableCell(0, 0));
        PageFixture.run("tableInsertColumn");
        assertEquals(4, table.getColumnCount());
        // a click into the table and one into the cell make the cell the active container; it goes
        // with its row or column, and no error follows
        click(table.getTableCell(1, 1));
        PageFixture.runLater("tableDeleteRow");
        confirm();
        assertEquals(2, table.getRowCount());
        click(table.getTableCell(1, 1));
        PageFixture.runLater("tableDeleteColumn");
        confirm();
        assertEquals(3, table.getColumnCount());

        selectCells(page, table, table.getTableCell(0, 0), table.getTableCell(1, 0));
        PageFixture.run("tableMergeCells");
        assertEquals(2, table.getTableCell(0, 0).getColSpan());
        String html = PageFixture.html(page);
        assertTrue(html, html.contains("colspan=\"2\""));
        selectCells(page, table, table.getTableCell(0, 0));
        PageFixture.runLater("tableSplitCells");
        Dialog split = AppFixture.waitForDialog();
        AppFixture.click(split, Util.msg("ok"));
        PageFixture.idle();
        assertEquals(1, table.getTableCell(0, 0).getColSpan());
        PageFixture.close(page);
    }

    /**
     * Text Background on a text in a coloured cell, cancelled in the colour chooser: the cell keeps its
     * colour.
     */
    @Test(timeout = 150000)
    public void textBackgroundCancelledKeepsCellColour() throws Exception {
        Page page = PageFixture.blankPage();
        TableElement table = insertTable(page, 2, 2);
        TableElement.TableCell cell = table.getTableCell(0, 0);
        AppFixture.onEdt(() -> cell.setText("Cell"));
        click(cell);
        TextEditingTest.chooseColor("textBackground", Color.YELLOW);
        // a text inserted into the cell makes it a mixed cell with the yellow background, the new
        // text selected in it
        selectCells(page, table, cell);
        PageFixture.run("insertText");
        PageFixture.idle();
        assertEquals(Color.YELLOW, cell.getPublishBackgroundColor());
        PageFixture.runLater("textBackground");
        Dialog chooser = AppFixture.waitForDialog();
        AppFixture.click(chooser, UIManager.getString("ColorChooser.cancelText"));
        PageFixture.idle();
        assertEquals(Color.YELLOW, cell.getPublishBackgroundColor());
        PageFixture.close(page);
    }

    /** A table's properties, opened by a double click on its border between two handles: its cell spacing. */
    @Test(timeout = 150000)
    public void tablePropertiesFromBorder() throws Exception {
        Page page = PageFixture.blankPage();
        TableElement table = insertTable(page, 2, 2);
        AppFixture.onEdt(() -> page.paintImmediately(page.getVisibleRect()));
        java.awt.Point border = AppFixture.onEdt(() -> javax.swing.SwingUtilities.convertPoint(table,
                table.getInsets().left + table.getElementWidth() / 4, table.getInsets().top - 2, page));
        AppFixture.doubleClick(page, () -> border);
        Dialog properties = AppFixture.waitForDialog();
        AppFixture.onEdt(() -> AppFixture.find(properties, JSpinner.class, s -> true).setValue(7));
        AppFixture.click(properties, Util.msg("ok"));
        PageFixture.idle();
        String html = PageFixture.html(page);
        assertTrue(html, html.contains("cellspacing=7"));
        PageFixture.close(page);
    }

    /** Insert > Table... with the given columns and rows, answered with OK: the new table. */
    static TableElement insertTable(Page page, int columns, int rows) throws Exception {
        PageFixture.runLater("insertTable");
        Dialog d = AppFixture.waitForDialog();
        AppFixture.onEdt(() -> {
            JSpinner first = AppFixture.find(d, JSpinner.class, s -> true);
            first.setValue(columns);
            AppFixture.find(d, JSpinner.class, s -> s != first).setValue(rows);
        });
        AppFixture.click(d, Util.msg("ok"));
        AppFixture.waitFor("table", () -> page.getElements().length == 1 && page.getElements()[0] instanceof TableElement);
        return (TableElement) page.getElements()[0];
    }

    /** Answers the confirmation with OK. */
    static void confirm() throws Exception {
        Dialog d = AppFixture.waitForDialog();
        AppFixture.click(d, javax.swing.UIManager.getString("OptionPane.okButtonText"));
        AppFixture.waitFor("confirmed", () -> !d.isShowing());
        PageFixture.idle();
    }

    /** Two clicks of the mouse in the middle of the cell, scrolled into view, as the window receives them. */
    static void click(TableElement.TableCell cell) throws Exception {
        for (int click = 0; click < 2; click++) {
            AppFixture.onEdt(() -> cell.scrollRectToVisible(new java.awt.Rectangle(cell.getSize())));
            AppFixture.onEdt(() -> {
                java.awt.Window window = javax.swing.SwingUtilities.getWindowAncestor(cell);
                java.awt.Point p = javax.swing.SwingUtilities.convertPoint(cell, cell.getWidth() / 2, cell.getHeight() / 2, window);
                java.awt.EventQueue queue = java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue();
                for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
                    queue.postEvent(new MouseEvent(window, id, System.currentTimeMillis(),
                            id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
                }
            });
            PageFixture.idle();
        }
        assertEquals(cell, com.yahoo.sitebuilder.ApplicationFrame.getInstance().getActiveElementContainer());
    }

    /** Selects the table and, inside it, the cells, as clicks on them do. */
    static void selectCells(Page page, TableElement table, TableElement.TableCell... cells) throws Exception {
        AppFixture.onEdt(() -> {
            page.deselectAll();
            table.setSelected(true);
            for (TableElement.TableCell c : table.getSelectedTableCells()) {
                c.setSelected(false);
            }
            for (TableElement.TableCell c : cells) {
                c.setSelected(true);
            }
        });
        PageFixture.idle();
    }
}

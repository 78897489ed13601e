/*
 * Drives the editor's element actions by their keys against two text elements on a blank page and
 * checks the page after each step. Copy, paste, duplicate, cut and delete are checked by the
 * element count, nudge by exact bounds, lock and grid by toggling state and back. Align, grid size
 * and HTML properties go through their modal dialogs. The published HTML is then checked for text
 * typed into the HTML properties dialog. The static insertText and select helpers are shared with
 * other element tests.
 */
package com.yahoo.sitebuilder.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;

import java.awt.Dialog;
import java.awt.Rectangle;

import javax.swing.JSpinner;

import org.junit.Test;

/** Select, move, resize, cut/copy/paste/delete/duplicate, align, nudge, lock, grid, HTML properties, escape. */
public class ElementEditingTest {
    @Test(timeout = 150000)
    public void editElements() throws Exception {
        Page page = PageFixture.blankPage();
        TextElement a = insertText(page, "first");
        TextElement b = insertText(page, "second");
        AppFixture.onEdt(() -> {
            // Gives each element known bounds, a at (20,20) and b at (200,120), so the nudge and
            // align results can be checked exactly.
            a.setElementBounds(new Rectangle(20, 20, 100, 30));   // move and resize
            b.setElementBounds(new Rectangle(200, 120, 100, 30));
        });

        // copy/paste, duplicate, cut, delete
        select(page, a);
        PageFixture.run("copy");
        // With a selected, copy then paste adds one element, taking the count from 2 to 3;
        // duplicate and cut below move it to 4 and back to 3.
        PageFixture.run("paste");
        AppFixture.waitFor("pasted", () -> page.getElements().length == 3);
        PageFixture.run("duplicate");
        AppFixture.waitFor("duplicated", () -> page.getElements().length == 4);
        PageFixture.run("cut");
        AppFixture.waitFor("cut", () -> page.getElements().length == 3);
        // Selects whichever extra element is left, neither a nor b, so deleting it brings the page
        // back to exactly a and b.
        select(page, java.util.Arrays.stream(page.getElements()).filter(e -> e != a && e != b).findFirst().get());
        PageFixture.run("delete");
        AppFixture.waitFor("deleted", () -> page.getElements().length == 2);

        // nudge
        select(page, a);
        PageFixture.run("nudgeRight");
        PageFixture.run("nudgeDown");
        // Each nudge moves the selection by one pixel without resizing: a goes from (20,20) to
        // (21,21), still 100 by 30.
        assertEquals(new Rectangle(21, 21, 100, 30), AppFixture.onEdt(() -> a.getElementBounds()));

        // lock the x axis
        PageFixture.run("lockXAxis");
        assertTrue(AppFixture.onEdt(() -> a.isLocked(Element.Feature.xAxis)));
        // The lock action toggles, so running it a second time unlocks the axis again.
        PageFixture.run("lockXAxis");
        assertFalse(AppFixture.onEdt(() -> a.isLocked(Element.Feature.xAxis)));

        // align the two left edges
        AppFixture.onEdt(() -> page.selectAll());
        PageFixture.runLater("align");
        Dialog align = AppFixture.waitForDialog();
        // The underscores are removed from the message so the text matches the button label the
        // click looks for.
        AppFixture.click(align, Util.msg("align.dialog.left").replace("_", ""));
        AppFixture.click(align, Util.msg("ok"));
        AppFixture.waitFor("aligned", () -> a.getX() == b.getX());

        // grid
        boolean grid = ApplicationFrame.getInstance().isGridVisible();
        PageFixture.run("toggleGridVisible");
        assertEquals(!grid, ApplicationFrame.getInstance().isGridVisible());
        PageFixture.run("toggleGridVisible");
        PageFixture.runLater("gridSize");
        Dialog gridSize = AppFixture.waitForDialog();
        // The dialog's first spinner is set directly on the event thread instead of being typed
        // into.
        AppFixture.onEdt(() -> AppFixture.find(gridSize, JSpinner.class, s -> true).setValue(16));
        AppFixture.click(gridSize, Util.msg("ok"));
        AppFixture.waitFor("grid size", () -> ApplicationFrame.getInstance().getGridSize() == 16);

        // HTML properties
        select(page, b);
        PageFixture.runLater("htmlProperties");
        Dialog html = AppFixture.waitForDialog();
        AppFixture.onEdt(() -> AppFixture.find(html, javax.swing.JTextArea.class, t -> true).setText("<!-- before b -->"));
        AppFixture.click(html, Util.msg("ok"));

        // escape
        PageFixture.run("deselectAll");
        assertEquals(0, page.getSelectedCount());
        // The HTML typed into b's properties dialog must reach the published page.
        String published = PageFixture.html(page);
        assertTrue(published, published.contains("<!-- before b -->"));
        PageFixture.close(page);
    }

    /**
     * The insert action selects the new element; leaving edit mode after setting the text puts the
     * element back in plain selection.
     */
    static TextElement insertText(Page page, String s) throws Exception {
        PageFixture.run("insertText");
        TextElement text = AppFixture.onEdt(() -> (TextElement) page.getSelectedElements()[0]);
        AppFixture.onEdt(() -> {
            text.setText(s);
            text.setEditMode(false);
        });
        return text;
    }

    static void select(Page page, Element e) throws Exception {
        AppFixture.onEdt(() -> {
            // Clearing first makes e the only selected element, so the next action applies to it
            // alone.
            page.deselectAll();
            e.setSelected(true);
        });
    }
}

/*
 * Checks that undo and redo step through a text insertion and a one-step move on a blank page,
 * using named page actions run by PageFixture. Each check reads the element's bounds on the event
 * thread through AppFixture.onEdt.
 */
package com.yahoo.sitebuilder.elements;

import static org.junit.Assert.assertEquals;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.Page;

import java.awt.Rectangle;

import org.junit.Test;

/** Undo and redo of an insertion and of a move. */
public class UndoTest {
    @Test(timeout = 150000)
    public void undoRedoInsertAndMove() throws Exception {
        Page page = PageFixture.blankPage();
        TextElement text = ElementEditingTest.insertText(page, "undo me");
        // The starting x is the reference for every later check: the nudge must add exactly 1 to
        // it, and undo must restore it exactly.
        Rectangle before = AppFixture.onEdt(() -> text.getElementBounds());
        PageFixture.run("nudgeRight");
        assertEquals(before.x + 1, AppFixture.onEdt(() -> text.getElementBounds()).x);

        PageFixture.run("undo");
        assertEquals(before.x, AppFixture.onEdt(() -> text.getElementBounds()).x);
        PageFixture.run("redo");
        assertEquals(before.x + 1, AppFixture.onEdt(() -> text.getElementBounds()).x);

        // back past the move and the insertion; then the insertion again
        PageFixture.run("undo");
        PageFixture.run("undo");
        assertEquals(0, page.getElements().length);
        PageFixture.run("redo");
        assertEquals(1, page.getElements().length);
        PageFixture.close(page);
    }
}

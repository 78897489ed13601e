package com.yahoo.sitebuilder.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.html.Importer;

import java.awt.Rectangle;
import java.io.StringReader;

import org.junit.Test;

/** The rules the element jobs rest on: layers may overlap on the page (not in a form, see FormTest), formatted text read back by the importer, clone. */
public class ElementRulesTest {
    @Test(timeout = 150000)
    public void overlapImportBackAndClone() throws Exception {
        Page page = PageFixture.blankPage();
        TextElement a = ElementEditingTest.insertText(page, "<b>Bold</b> and <i>italic</i>");
        TextElement b = ElementEditingTest.insertText(page, "second");

        // overlapping elements on the page itself are published as layers
        AppFixture.onEdt(() -> {
            a.setElementBounds(new Rectangle(20, 20, 200, 40));
            b.setElementBounds(new Rectangle(100, 40, 200, 40));
        });
        PageFixture.html(page);
        AppFixture.onEdt(() -> b.setElementBounds(new Rectangle(20, 100, 200, 40)));
        String html = PageFixture.html(page);

        // the published page read back gives the same text and places
        Page back = Importer.process(ImportContext.createLocalContext(), "", new StringReader(html), null, null, 0,
                true, false, null);
        TextElement read = null;
        for (Element e : back.getElements()) {
            if (e instanceof TextElement && ((TextElement) e).getText().contains("Bold")) {
                read = (TextElement) e;
            }
        }
        assertEquals(2, back.getElements().length);
        assertTrue(read.getText(), read.getText().contains("<b>Bold</b> and <i>italic</i>"));
        assertEquals(new Rectangle(20, 20, 200, 40), read.getElementBounds());

        // a clone of the page holds copies of its elements
        Page copy = AppFixture.onEdt(() -> (Page) page.clone());
        assertEquals(2, copy.getElements().length);
        assertNotSame(page.getElements()[0], copy.getElements()[0]);
        assertEquals(page.getElements()[0].getElementBounds(), copy.getElements()[0].getElementBounds());
        PageFixture.close(page);
    }
}

/*
 * Sets a page title and an extra head tag through the page properties and HTML properties dialogs,
 * then checks both, with the page's default font, in the published HTML. Each dialog is opened
 * later, edited on the event thread and closed with OK before the next one opens.
 */
package com.yahoo.sitebuilder.elements;

import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;

import java.awt.Dialog;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

/** Page properties and page HTML properties, from their dialogs into the published page. */
public class PagePropertiesTest {
    @Test(timeout = 150000)
    public void pagePropertiesAndHtmlProperties() throws Exception {
        Page page = PageFixture.blankPage();
        String family = AppFixture.onEdt(() -> page.getDefaultFontFamily());
        assertTrue(family, family.length() > 0);
        PageFixture.runLater("pageProperties");
        Dialog d = AppFixture.waitForDialog();
        // The first text field found in the dialog takes the title.
        AppFixture.onEdt(() -> AppFixture.find(d, JTextField.class, f -> true).setText("My Page"));
        AppFixture.click(d, Util.msg("ok"));
        AppFixture.waitFor("properties closed", () -> !d.isShowing());

        PageFixture.runLater("pageHtmlProperties");
        Dialog h = AppFixture.waitForDialog();
        AppFixture.onEdt(() -> AppFixture.find(h, JTextArea.class, f -> true).setText("<meta name=\"x-test\" content=\"1\">"));
        AppFixture.click(h, Util.msg("ok"));
        AppFixture.waitFor("HTML properties closed", () -> !h.isShowing());

        String html = PageFixture.html(page);
        assertTrue(html, html.contains("<title>My Page</title>"));
        // the page's font, left alone in the dialog, is kept though this machine may not have it
        assertTrue(html, html.contains("<!--$fontFamily " + family + "$-->") && html.contains("font-family:\"" + family + "\""));
        // Cut at the end of the head so the meta tag must be inside it; with no closing head tag,
        // indexOf gives -1 and substring throws.
        String head = html.substring(0, html.indexOf("</head>"));
        assertTrue(html, head.contains("<meta name=\"x-test\" content=\"1\">"));
        PageFixture.close(page);
    }
}

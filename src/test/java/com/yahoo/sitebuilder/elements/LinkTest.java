package com.yahoo.sitebuilder.elements;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;

import java.awt.Dialog;

import javax.swing.JTextField;

import org.junit.Test;

/** J10: a web link and a mail link made on text from the link dialog; the link edited and removed. */
public class LinkTest {
    @Test(timeout = 150000)
    public void insertEditRemoveLinks() throws Exception {
        Page page = PageFixture.blankPage();
        TextElement text = ElementEditingTest.insertText(page, "Click here");
        answerLink("insertHttpLink", "example.com/a");
        assertTrue(text.getText(), text.getText().contains("<a href=\"http://example.com/a\">Click here</a>"));

        answerLink("editLink", "example.com/b");
        assertTrue(text.getText(), text.getText().contains("<a href=\"http://example.com/b\">Click here</a>"));

        PageFixture.run("removeLink");
        assertFalse(text.getText(), text.getText().contains("<a "));

        answerLink("insertMailtoLink", "me@example.com");
        assertTrue(text.getText(), text.getText().contains("<a href=\"mailto:me@example.com\">"));
        String html = PageFixture.html(page);
        assertTrue(html, html.contains("mailto:me@example.com"));
        PageFixture.close(page);
    }

    /** Runs the link action and answers its dialog with the address. */
    private static void answerLink(String key, String address) throws Exception {
        PageFixture.runLater(key);
        Dialog d = AppFixture.waitForDialog();
        AppFixture.onEdt(() -> {
            JTextField field = AppFixture.find(d, JTextField.class, f -> f.isShowing() && !"Click here".equals(f.getText()));
            field.setText(address);
        });
        AppFixture.click(d, Util.msg("link.dialog.create.button.label"));
        AppFixture.waitFor("link dialog closed", () -> !d.isShowing());
        PageFixture.idle();
    }
}

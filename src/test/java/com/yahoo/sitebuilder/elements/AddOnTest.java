package com.yahoo.sitebuilder.elements;

import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JTextArea;

import org.junit.Test;

/** J13: HTML code, a group (heading), the add-ons dialog. */
public class AddOnTest {
    @Test(timeout = 150000)
    public void htmlCodeGroupAndAddOns() throws Exception {
        Page page = PageFixture.blankPage();
        PageFixture.runLater("insertHtmlCode");
        Dialog code = AppFixture.waitForDialog();
        AppFixture.onEdt(() -> AppFixture.find(code, JTextArea.class, t -> true).setText("<b>raw code</b>"));
        AppFixture.click(code, Util.msg("ok"));
        PageFixture.idle();
        AppFixture.waitFor("HTML code", () -> page.getElements().length == 1);
        AppFixture.onEdt(() -> page.getElements()[0].setLocation(300, 300));

        PageFixture.run("insertHeading");
        PageFixture.idle();
        AppFixture.waitFor("group", () -> page.getElements().length == 2);
        String html = PageFixture.html(page);
        assertTrue(html, html.contains("<b>raw code</b>"));
        assertTrue(html, html.contains("Your Heading"));

        PageFixture.runLater("addOns");
        Window addOns = AppFixture.waitForWindow(w -> w.getClass().getSimpleName().equals("AddOnDialog"), 10000);
        // the dialog lists the add-ons (the groups among them are loaded from their files)
        assertTrue(AppFixture.find((java.awt.Container) addOns, java.awt.Component.class,
                c -> c.getClass().getName().endsWith("Element$IconView")) != null);
        AppFixture.onEdt(() -> addOns.setVisible(false));
        PageFixture.idle();
        PageFixture.close(page);
    }
}

package com.yahoo.sitebuilder.elements;

import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTextArea;

import org.junit.Test;

/** HTML code, a group (heading), the add-ons dialog. */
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
        // the counter inserted by a double click on its icon (a click selects it, the second inserts)
        AppFixture.onEdt(() -> page.deselectAll()); // onto the page, not into the selected group
        Element.IconView counter = AppFixture.find((java.awt.Container) addOns, Element.IconView.class,
                v -> v.getElement() instanceof CounterElement);
        AppFixture.later(() -> {
            for (int clicks = 1; clicks <= 2; clicks++) {
                for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
                    counter.dispatchEvent(new MouseEvent(counter, id, System.currentTimeMillis(),
                            id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, 5, 5, clicks, false, MouseEvent.BUTTON1));
                }
            }
        });
        Dialog props = AppFixture.waitForDialog(); // the counter's properties, as it is inserted
        AppFixture.click(props, Util.msg("ok"));
        AppFixture.waitFor("counter properties closed", () -> !props.isShowing());
        AppFixture.waitFor("counter", () -> java.util.Arrays.stream(page.getElements()).anyMatch(e -> e instanceof CounterElement));
        // the counter's local publish files its preview image by the page's path: the page is saved first
        PageFixture.runLater("savePage");
        AppFixture.click(AppFixture.waitForDialog(), "Yes"); // as the site's index.html
        AppFixture.waitFor("page saved", () -> page.getPageAsset() != null && !page.isModifiedSinceLastSave());
        html = PageFixture.html(page);
        assertTrue(html, html.contains("alt=\"counter\""));
        AppFixture.onEdt(() -> addOns.setVisible(false));
        PageFixture.idle();
        PageFixture.close(page);
    }
}

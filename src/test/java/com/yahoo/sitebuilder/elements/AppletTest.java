/*
 * Inserts two applet add-ons, a loan calculator and a time stamp, and checks what their running
 * applets show. Each insert action's properties dialog is confirmed by insert. Then applet polls
 * the element's component tree until it holds a started applet that differs from a given old one.
 * The calculator is driven by dispatching Calculate action events and reading its text fields in
 * component order. The time stamp is checked through its private fields, read by reflection,
 * before and after its add-on properties change, and finally by painting it into an image.
 */
package com.yahoo.sitebuilder.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.site.Site;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The loan calculator and time stamp add-ons run their applets in the program's applet element. */
public class AppletTest {
    @Test(timeout = 150000)
    public void appletsRunInTheirElement() throws Exception {
        Page page = PageFixture.blankPage();
        // The applet classes are expected in this sitebuilder/applets folder under the active
        // site's local path.
        File applets = new File(Site.getActiveSite().getLocalPath(), "sitebuilder/applets");

        insert("insertLoanCalculator");
        // The insert action leaves the new element as the page's only selection, so the first
        // selected element is the one just inserted.
        JavaAppletElement loan = AppFixture.onEdt(() -> (JavaAppletElement) page.getSelectedElements()[0]);
        Applet calculator = applet(loan, null);
        assertEquals("LoanCalculatorApplet", calculator.getClass().getName());
        assertTrue(new File(applets, "LoanCalculatorApplet.class").isFile());
        // The fields are collected depth-first in component order, so the indexes used below (0
        // amount, 1 rate, 4 payment, 5 interest, 7 years) depend on the applet's layout order.
        List<TextField> fields = fields(calculator, new ArrayList<TextField>());
        assertEquals("amount from the add-on's parameters", "100000", fields.get(0).getText());
        assertEquals("6.5", fields.get(1).getText());
        Button calculate = AppFixture.find(calculator, Button.class, b -> "Calculate".equals(b.getLabel()));
        assertNotNull(calculate);
        // The event goes straight to the button on the event thread, so the calculation is done
        // before onEdt returns and the fields can be read at once.
        AppFixture.onEdt(() -> calculate.dispatchEvent(new ActionEvent(calculate, ActionEvent.ACTION_PERFORMED, "Calculate")));
        // The results are compared as strings, so the expected amounts are formatted with the
        // default locale's currency format rather than written out.
        NumberFormat money = NumberFormat.getCurrencyInstance();
        assertEquals("monthly payment", money.format(632.07), fields.get(4).getText());
        assertEquals("total interest", money.format(127544.49), fields.get(5).getText());
        assertEquals("years", "30", fields.get(7).getText());
        // input that is not a positive amount clears the results
        AppFixture.onEdt(() -> {
            fields.get(0).setText("none");
            calculate.dispatchEvent(new ActionEvent(calculate, ActionEvent.ACTION_PERFORMED, "Calculate"));
        });
        assertEquals(money.format(0), fields.get(4).getText());
        assertEquals("0", fields.get(7).getText());

        // Inserting a second add-on makes it the selection, so the calculator element is no longer
        // first in getSelectedElements.
        insert("insertTimeStamp");
        JavaAppletElement stamp = AppFixture.onEdt(() -> (JavaAppletElement) page.getSelectedElements()[0]);
        Applet first = applet(stamp, null);
        assertEquals("TimeStamp", first.getClass().getName());
        assertEquals("long date by default", 2, field(first, "dateFormat"));
        assertEquals("no time by default", 0, field(first, "timeFormat"));
        // changed properties restart the applet with the new parameters
        AppFixture.onEdt(() -> {
            stamp.getAddOnPropertySet().setProperty("dateType", "SHORT");
            stamp.getAddOnPropertySet().setProperty("showTime", Boolean.TRUE);
        });
        // Passing the first applet makes the wait last until the element has replaced it with a
        // new instance built from the changed properties.
        Applet timeStamp = applet(stamp, first);
        assertEquals(1, field(timeStamp, "dateFormat"));
        assertEquals("12-hour time", 1, field(timeStamp, "timeFormat"));
        // A fresh 240 by 24 RGB image is 5760 pixels; the count below takes only pixels whose
        // colour bits are all zero, masking off the top byte.
        BufferedImage image = new BufferedImage(240, 24, BufferedImage.TYPE_INT_RGB);
        AppFixture.onEdt(() -> {
            // The applet is sized to the image first so that its paint lays the text out within
            // those 240 by 24 pixels.
            timeStamp.setSize(240, 24);
            timeStamp.paint(image.getGraphics());
        });
        int ink = 0;
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 24; y++) {
                ink += (image.getRGB(x, y) & 0xffffff) == 0 ? 1 : 0;
            }
        }
        assertTrue("the date and time are drawn", ink > 50);
        PageFixture.close(page);
    }

    /** Inserts the add-on and confirms its properties dialog with OK. */
    private static void insert(String key) throws Exception {
        PageFixture.runLater(key);
        java.awt.Dialog properties = AppFixture.waitForDialog();
        AppFixture.click(properties, com.yahoo.sitebuilder.Util.msg("ok"));
        AppFixture.waitFor("properties closed", () -> !properties.isShowing());
    }

    /** The applet the element runs, once it differs from the given one. */
    private static Applet applet(JavaAppletElement element, Applet old) throws Exception {
        // Polls the element's component tree; the condition also needs the applet to count as
        // started, so a found but idle time stamp keeps the wait going.
        AppFixture.waitFor("applet started", () -> {
            Applet a = AppFixture.find(element, Applet.class, x -> true);
            return a != null && a != old && a.getComponentCount() >= 0 && isStarted(a);
        });
        // Looked up again after the wait because the lambda's result is only the boolean.
        return AppFixture.find(element, Applet.class, x -> true);
    }

    /**
     * A time stamp counts as started once its private thread field is set; any other applet counts
     * as started as soon as it is found.
     */
    private static boolean isStarted(Applet a) {
        return !"TimeStamp".equals(a.getClass().getName()) || fieldOrNull(a, "thread") != null;
    }

    /**
     * Walks the tree depth-first, adding each TextField and descending into every other container,
     * and returns the same list it was given.
     */
    private static List<TextField> fields(Container c, List<TextField> into) {
        for (Component child : c.getComponents()) {
            if (child instanceof TextField) {
                into.add((TextField) child);
            } else if (child instanceof Container) {
                fields((Container) child, into);
            }
        }
        return into;
    }

    private static Object field(Object o, String name) {
        return fieldOrNull(o, name);
    }

    /**
     * Reads a declared field of the object's own class, made accessible first; a missing or
     * unreadable field fails the test with an AssertionError instead of returning null.
     */
    private static Object fieldOrNull(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

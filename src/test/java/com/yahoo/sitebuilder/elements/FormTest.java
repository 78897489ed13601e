/*
 * Inserts a form and each kind of form control through the editor's actions, the same way a user
 * would, answering any properties dialog. Then it publishes the page: the first attempt must fail
 * while the controls overlap at their insertion point. After the controls are laid out in a
 * column, the HTML must hold each control's markup. A second test opens a form's settings with a
 * double click on the label of its selection border and checks the method and action written for
 * it. collect gathers the elements nested in the form for the layout step.
 */
package com.yahoo.sitebuilder.elements;

import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JTextField;

import org.junit.Test;

/** Form controls inserted as the user does; the published page holds a form with them. */
public class FormTest {
    @Test(timeout = 150000)
    public void insertFormControls() throws Exception {
        Page page = PageFixture.blankPage();
        String[] keys = { "insertForm", "insertTextField", "insertTextArea", "insertSelect", "insertCheckBox",
                "insertRadioButton", "insertSubmitButton", "insertResetButton", "insertButton" };
        // Keys are inserted in order, so the control at index i is named f + i; the text field,
        // second in the list, becomes f1, which is checked in the HTML.
        for (int i = 0; i < keys.length; i++) {
            PageFixture.runLater(keys[i]);
            // the properties dialog some controls open on insertion: a name, then OK
            Window dlg = AppFixture.waitForWindow(w -> w instanceof Dialog && ((Dialog) w).isModal(), 1500);
            if (dlg != null) {
                String name = "f" + i;
                AppFixture.onEdt(() -> {
                    JTextField field = AppFixture.find(dlg, JTextField.class, f -> f.isEditable());
                    // Only an empty editable field is filled, so a name the dialog already
                    // proposes is kept.
                    if (field != null && field.getText().isEmpty()) {
                        field.setText(name);
                    }
                });
                javax.swing.AbstractButton ok = AppFixture.find(dlg, javax.swing.AbstractButton.class, b -> Util.msg("ok").equals(b.getText()));
                AppFixture.later(() -> ok.doClick());
            }
            // Waiting for the event queue to go idle lets each insertion finish before the next
            // action runs.
            PageFixture.idle();
        }
        // inserted at the centre, the controls overlap: the page cannot be written so
        try {
            PageFixture.html(page);
            throw new AssertionError("overlapping controls were published");
        } catch (com.yahoo.sitebuilder.OverlapException expected) {
        }
        Element form = page.getElements()[0];
        java.util.List<Element> controls = new java.util.ArrayList<>();
        collect(form, form, controls);
        AppFixture.onEdt(() -> {
            // Lays the controls out in one column, 45 pixels apart and at most 40 high, and sizes
            // the form to fit them: with three controls the tops are 10, 55 and 100 and the form
            // is 195 high.
            form.setSize(400, 60 + 45 * controls.size());
            for (int i = 0; i < controls.size(); i++) {
                Element c = controls.get(i);
                c.setElementBounds(new java.awt.Rectangle(10, 10 + 45 * i, Math.min(c.getWidth(), 300), Math.min(c.getHeight(), 40)));
                // The exact-class check leaves out subclasses of ButtonElement, so only the plain
                // button gets the click handler.
                if (c.getClass() == ButtonElement.class) {
                    ((ButtonElement) c).setOnClick("alert(\"Tom & Jerry\")");
                }
            }
        });
        String html = PageFixture.html(page);
        for (String tag : new String[] { "<form", "<input name=\"f1\"", "<textarea", "<select", "type=\"checkbox\"",
                "type=\"radio\"", "type=\"submit\"", "type=\"reset\"", "type=\"button\"",
                "onClick=\"alert(&quot;Tom &amp; Jerry&quot;)\"" }) {
            assertTrue(tag + " in " + html, html.contains(tag));
        }
        PageFixture.close(page);
    }
    /** A form's properties, opened by a double click on the label of its selection border: where it sends. */
    @Test(timeout = 150000)
    public void formPropertiesFromBorderLabel() throws Exception {
        Page page = PageFixture.blankPage();
        PageFixture.run("insertForm");
        FormElement form = AppFixture.onEdt(() -> (FormElement) page.getElements()[0]);
        AppFixture.onEdt(() -> {
            // Checks the label of the selection border, which is cut off when the form sits at the
            // top edge of the page.
            form.setElementLocation(60, 60); // moved off the page's top edge, where its label is cut off
            page.paintImmediately(page.getVisibleRect());
        });
        java.awt.Point label = AppFixture.onEdt(() -> {
            com.yahoo.sitebuilder.ResizeBorder border = (com.yahoo.sitebuilder.ResizeBorder) form.getBorder();
            java.awt.Dimension size = border.getLabel().getMinimumSize();
            // The click point is the label's horizontal centre and a third of the way down,
            // measured in the form's own coordinates past its left inset and the border padding,
            // then converted into the page's coordinates.
            return javax.swing.SwingUtilities.convertPoint(form, form.getInsets().left + size.width / 2,
                    border.getPadding(form) + size.height / 3, page);
        });
        AppFixture.doubleClick(page, () -> label);
        Dialog d = AppFixture.waitForDialog();
        AppFixture.click(d, Util.msg("form.settings.dialog.custom.url"));
        AppFixture.click(d, Util.msg("form.settings.dialog.get.label").replace("_", ""));
        // After choosing a custom address, the first enabled text field is taken to be the address
        // field.
        AppFixture.onEdt(() -> AppFixture.find(d, JTextField.class, f -> f.isEnabled()).setText("/cgi-bin/mailer"));
        AppFixture.click(d, Util.msg("ok"));
        PageFixture.idle();
        String html = PageFixture.html(page);
        // The method and action must appear together, in this order, on the published form.
        assertTrue(html, html.contains("method=\"GET\" action=\"/cgi-bin/mailer\""));
        PageFixture.close(page);
    }

    /** The elements inside the form (not the form's own cells). */
    private static void collect(java.awt.Container c, Element form, java.util.List<Element> out) {
        for (java.awt.Component x : c.getComponents()) {
            if (x instanceof Element && x != form && !(x instanceof TableElement.TableCell)) {
                out.add((Element) x);
            } else if (x instanceof java.awt.Container) {
                collect((java.awt.Container) x, form, out);
            }
        }
    }
}

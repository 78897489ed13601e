package com.yahoo.sitebuilder.elements;

import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JTextField;

import org.junit.Test;

/** J11: form controls inserted as the user does; the published page holds a form with them. */
public class FormTest {
    @Test(timeout = 150000)
    public void insertFormControls() throws Exception {
        Page page = PageFixture.blankPage();
        String[] keys = { "insertForm", "insertTextField", "insertTextArea", "insertSelect", "insertCheckBox",
                "insertRadioButton", "insertSubmitButton", "insertResetButton", "insertButton" };
        for (int i = 0; i < keys.length; i++) {
            PageFixture.runLater(keys[i]);
            // the properties dialog some controls open on insertion: a name, then OK
            Window dlg = AppFixture.waitForWindow(w -> w instanceof Dialog && ((Dialog) w).isModal(), 1500);
            if (dlg != null) {
                String name = "f" + i;
                AppFixture.onEdt(() -> {
                    JTextField field = AppFixture.find(dlg, JTextField.class, f -> f.isEditable());
                    if (field != null && field.getText().isEmpty()) {
                        field.setText(name);
                    }
                });
                javax.swing.AbstractButton ok = AppFixture.find(dlg, javax.swing.AbstractButton.class, b -> Util.msg("ok").equals(b.getText()));
                AppFixture.later(() -> ok.doClick());
            }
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
            form.setSize(400, 60 + 45 * controls.size());
            for (int i = 0; i < controls.size(); i++) {
                Element c = controls.get(i);
                c.setElementBounds(new java.awt.Rectangle(10, 10 + 45 * i, Math.min(c.getWidth(), 300), Math.min(c.getHeight(), 40)));
            }
        });
        String html = PageFixture.html(page);
        for (String tag : new String[] { "<form", "<input name=\"f1\"", "<textarea", "<select", "type=\"checkbox\"",
                "type=\"radio\"", "type=\"submit\"", "type=\"reset\"", "type=\"button\"" }) {
            assertTrue(tag + " in " + html, html.contains(tag));
        }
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

/*
 * Lets the user pick a new font color for the selected elements with a color chooser and applies
 * it to each element that supports text attributes. The chooser starts from the single selected
 * element's font color, or from the page text color otherwise. Undo listening is paused around the
 * changes and restarted in a finally block.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextAttributeSupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * Allows the user to set the text color of the selected elements.
 */
@SuppressWarnings({"serial"})
public class TextColorAction extends AbstractTextAction {

    /**
     * @param window the parent window
     * @param key the key of the action
     */
    public TextColorAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Shows a color picker.
     *
     * @param e the event that triggered this action
     */
    public void actionPerformed(ActionEvent e) { 
        Page page = getActivePage();
        // Returns before anything else when no page is active, since the undo handling below needs
        // one.
        if (page == null) {
            return;
        }
        Element[] elements = getSelectedElements();

        if (Element.checkEditProperties(elements)) {
            // The finally block restarts listening and adds what it returns to the undo manager as
            // one edit, even if the chooser throws.
            page.stopUndoListening();
            try {
                Color c;
                // With two selected elements the chooser starts from the page text color.
                if (elements.length == 1) {
                    if (elements[0].supportsTextAttributes()) {
                        c = ((TextAttributeSupport)elements[0]).getFontColor();
                    } else {
                        c = page.getTextColor();
                    }
                } else {
                    c = page.getTextColor();
                }
                c = Util.showColorChooser((Component) window, Util.msg("text.color.dialog.title"), c);
                // A null color means the dialog was cancelled, so nothing changes.
                if (c != null) {
                    for (int i = 0; i < elements.length; i++) {
                        if (elements[i] instanceof TextAttributeSupport) {
                            TextAttributeSupport text = (TextAttributeSupport)elements[i];
                            text.setFontColor(c);
                        }
                    }
                }
            } finally {
                page.getUndoManager().addEdit(page.startUndoListening());
            }
        }
    }
}

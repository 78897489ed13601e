/*
 * Lets the user attach one link to the selected elements through a link dialog, and records each
 * change for undo. actionPerformed first checks that some selected element can take a link. It
 * then works out a shared current link to preset in the dialog and picks the dialog form depending
 * on whether the container sits inside a store product element. Finally it applies the chosen
 * link. Text elements get the link as a character attribute over their whole document via
 * setLinkForRange, and other elements get it through setLink.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.dialogs.OldLinkDialog;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.Linkable;
import com.yahoo.sitebuilder.elements.StoreElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.undo.ChangeLinkEdit;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Provides the menu action that allows
 * the user to associate a link with
 * the selected elements.
 */
public class LinkAction
    extends AbstractElementContainerAction {

    /**
     * Constructor
     */
    public LinkAction (SiteBuilderWindow frame,
                       String actionId) {
        super (frame, actionId);
    }

    /**
     * Associates the given Link with the text in the give range
     * (if any).
     */
    static void setLinkForRange(StyledDocument document,
                                Link link,
                                int start,
                                int end) {

            // Clamps the range to the document so the walk below only visits existing characters;
            // for example, start -3 and end 100 on a 40 character document become 0 and 40.
            start = Math.max(0, start);
            end = Math.min(document.getLength(), end);

            // Walks character runs from the run containing start, stepping to the run that begins
            // where the previous one ends, until a run starts at or after end.
            for (Element element=document.getCharacterElement(start);
                 end > element.getStartOffset();
                 element=document.getCharacterElement(element.getEndOffset())) {

                // Builds the change on a copy of the run's attributes, so the replace flag below
                // rewrites the run with its other styling kept.
                SimpleAttributeSet attributes =
                    new SimpleAttributeSet(element.getAttributes());

                if (link!=null) {
                    // A linked run is recolored with the active page's text color and tagged under
                    // the TextElement.linkURL key. A null link only removes that key and leaves
                    // the color as it is.
                    attributes.addAttribute(StyleConstants.Foreground,
                                            ApplicationFrame.getInstance().getActivePage().getTextColor());

                    attributes.addAttribute("TextElement.linkURL", link);
                } else {
                    attributes.removeAttribute("TextElement.linkURL");
                }

                // Only the overlap of the run with start..end is changed: for a run 10..30 and a
                // range 15..20, offset is 15 and length is 5.
                int offset=Math.max(start, element.getStartOffset());
                int length=Math.min(end, element.getEndOffset())-offset;

                document.setCharacterAttributes(offset, length, attributes, true);
            }
    }


    /**
     * This method is invoked when the corresponding menu item
     * is selected.
     */
    public void actionPerformed (ActionEvent action_event) {
        Page page = getActivePage ();
        ElementContainer pane = getActiveElementContainer ();
        com.yahoo.sitebuilder.elements.Element[] selected_elements = pane.getSelectedElements ();
        boolean selected_linkable_element = false;


        // Text elements in edit mode are skipped here, so on their own they never make the
        // selection count as linkable.
        for (int i = 0; i < selected_elements.length; i++) {
            // getLink() works on text elements as long as they're not
            // in edit mode ... in which case, we have to manually add
            // links to the text range.
            if((selected_elements[i] instanceof TextElement) &&
               selected_elements[i].isEditMode()) {
                continue;

            }

            if (selected_elements[i].isLinkable ()) {
                selected_linkable_element = true;
                break;
            }
        }

        if (selected_linkable_element) {
            // Starts from the first element's link and keeps it only if every other selected
            // element has an equal link. Any mismatch leaves null, so the dialog gets no preset
            // link.
            Link old_link = ((Linkable)selected_elements[0]).getLink();

            if (old_link != null) {
                for (int i = 1; i < selected_elements.length; i++) {
                    Linkable element = (Linkable)selected_elements[i];

                    if (!old_link.equals (element.getLink ())) {
                        old_link = null;
                        break;
                    }
                }
            }

            Link new_link = null;
            // Stays true only while every selected element is a StoreElement; the first element of
            // any other type clears it and stops the loop.
            boolean only_store_widgets = true;

            for (int i = 0; i < selected_elements.length; i++) {
                Linkable element = (Linkable)selected_elements[i];

                if(selected_elements[i] instanceof StoreElement) {
                    // xxx: not sure this is a valid way to know if
                    // we're in a store element.  It might be better to
                    // look for a site element above us.
                    continue;
                } else {
                    only_store_widgets = false;
                    break;
                }
            }

            ElementContainer container = getActiveElementContainer();
            OldLinkDialog dialog = null;
            // The dialog gets the product id only when the active container lies inside a store
            // product element and the selection holds nothing but store elements; otherwise it
            // gets null.
            StoreProductElement prodEl=(StoreProductElement)SwingUtilities.getAncestorOfClass(StoreProductElement.class, (Component)container);
            if(prodEl != null && only_store_widgets) {
                dialog = new OldLinkDialog (ApplicationFrame.getInstance (), old_link, prodEl.getProductId());
            } else {
                dialog = new OldLinkDialog (ApplicationFrame.getInstance (), old_link, null);
            }
            dialog.setVisible (true);

            if (dialog.getResult ()) {
                if (page!=null) {
                    // Pauses the page's undo listening for the batch. The finally block restarts
                    // it and adds whatever edit startUndoListening returns, even if applying a
                    // link throws.
                    page.stopUndoListening();
                }

                try {
                    for (int i = 0; i < selected_elements.length; i++) {
                        Linkable element = (Linkable)selected_elements[i];
                        new_link = dialog.getSelectedLink ();
                        Link prior_link = element.getLink ();

                        if(element instanceof TextElement) {
                            // The text element is switched into edit mode while its whole
                            // document, from 0 to its length, is restyled with the new link, and
                            // is switched back out afterwards.
                            selected_elements[i].setEditMode(true);
                            StyledDocument document = ((TextElement)selected_elements[i]).getDocument();
                            setLinkForRange(document,
                                            new_link,
                                            0,
                                            document.getLength());
                            selected_elements[i].setEditMode(false);
                        } else {
                            element.setLink (new_link);
                        }

                        if (page!=null) {
                            // prior_link was read before the change, so each element's undo edit
                            // can restore that element's own previous link.
                            page.getUndoManager ().addEdit (
                                new ChangeLinkEdit (element, prior_link, new_link));
                        }
                    }
                } finally {
                    if (page!=null) {
                        page.getUndoManager ().addEdit (page.startUndoListening ());
                    }
                }
            }
        }
    }
}

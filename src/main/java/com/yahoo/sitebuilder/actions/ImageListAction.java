/*
 * Lets the user pick an image, starting in the site's clipart/bullets folder, imports it into the
 * active site and uses it as the bullet image of a list style. Each selected TextElement gets a
 * new list style that keeps the margin of an existing bulleted paragraph. If no text element is
 * selected, a new centered TextElement holding the list is inserted and recorded as an InsertEdit.
 * Undo listening is stopped during these edits, and the edit returned by startUndoListening is
 * added in a finally block.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ImageChooser;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.text.StyledDocument;

/**
 * Inserts an image as a bulleted list on the currently selected element.
 *
 */
public class ImageListAction extends AbstractElementContainerAction {
    /**
     * Constructs a ImageListAction.
     */
    public ImageListAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    public void actionPerformed(ActionEvent ae) {
        Site site = Site.getActiveSite();
        JFileChooser chooser
            = ImageChooser.createImageFileChooser(new File(site.getLocalPath(),
                                                            "clipart" + File.separator + "bullets"),
                                                  Util.msg("imagelist.chooser.title"));

        // Only an approved choice continues; cancelling the chooser leaves the site and page
        // untouched.
        if (chooser.showOpenDialog(Util.getActiveWindow()) == JFileChooser.APPROVE_OPTION) {
            ImageAsset image = site.importImageAsset(chooser.getSelectedFile(),
                                                     Util.getActiveWindow());
            // If the import yields no asset, the action ends before undo listening has been
            // stopped, so nothing needs restoring.
            if (image == null) { return; }

            Page page = getActivePage();

            // disable undo listening while the edits below are performed
            page.stopUndoListening();

            // The finally block restarts undo listening and adds the edit it returns, even if one
            // of the edits throws.
            try {
                ElementContainer container = getActiveElementContainer();
                Element[] elements = container.getSelectedElements();

                // The edit check runs once on the whole selection; if it fails, no element is
                // changed and no new element is inserted.
                if (Element.checkEditProperties(elements)) {
                    // addList stays true only when no selected element is a TextElement. For
                    // example, a selection of two image elements leads to a new text element being
                    // inserted below.
                    boolean addList = true;
                    for (int i = 0; i < elements.length; i++) {
                        if (elements[i] instanceof TextElement) {
                            addList = false;
                            TextElement textElement = (TextElement) elements[i];
                            // A text element not in edit mode is switched into it with all text
                            // selected, and position 0 is used. Its original mode is restored
                            // after the style is applied.
                            boolean wasInEdit = textElement.isEditMode();
                            if (!wasInEdit) {
                                textElement.setEditMode(true);
                                textElement.selectAll();
                            }

                            // Determine where current selection/caret is
                            int position = wasInEdit ? textElement.getTextPane().getSelectionStart()
                                                     : 0;
                            StyledDocument doc = textElement.getDocument();
                            // Takes the paragraph at the selection start and checks its first
                            // character element. If that element is named "TextElement.bullet",
                            // its "TextElement.listStyle" attribute supplies the current style.
                            javax.swing.text.Element pe = doc.getParagraphElement(position);
                            javax.swing.text.Element start =
                                                 doc.getCharacterElement(pe.getStartOffset());
                            TextElement.ListStyle style = null;
                            if ("TextElement.bullet"
                                    .equals(start.getName())) {
                                style = (TextElement.ListStyle) start.getAttributes()
                                                                     .getAttribute("TextElement.listStyle");
                            }
                            // The new style uses the chosen image and keeps the existing margin.
                            // The margin is null when the paragraph had no bullet style.
                            TextElement.ListStyle newStyle = new TextElement.ListStyle(
                                image, style != null ? style.getMargin() : null);
                            BulletedListAction.setListStyle((TextElement) elements[i], newStyle);

                            if (!wasInEdit) {
                                textElement.setEditMode(false);
                            }
                        }
                    }

                    if (addList) {
                        // No text element selected: insert a new centered
                        // text element holding the list
                        TextElement te = new TextElement();

                        // The new element is inserted first and then put in edit mode before the
                        // list style is applied to it.
                        container.insertElementCentered(te);
                        te.setEditMode(true);
                        BulletedListAction.setListStyle(te, new TextElement.ListStyle(image));
                        // A null parent means the insert did not attach the element, so no undo
                        // edit is recorded.
                        if (te.getParent() != null) {
                            // Validate locations so the recorded position is correct
                            container.validateElementLocations();
                            // Locations are validated just before this so that getElementPosition
                            // returns the position that is stored in the InsertEdit.
                            page.getUndoManager().addEdit(new InsertEdit(container,
                                                                         new Element[] {te},
                                                                         null,
                                                                         new int[] {
                                         container.getElementPosition(te)
                                     }));
                        }
                    }
                }
            } finally {
                // re-enabled undo event/edit listening in the SiteBuilder.
                page.getUndoManager()
                    .addEdit(page.startUndoListening());
            }
        }
    }
}

/*
 * Resizes each selected picture element back to its image's own size around its centre, leaving
 * pictures whose image width or height is 0 unchanged. Undo listening is stopped for the whole
 * loop, and each resize adds ChangeBoundsEdit objects to the page's undo manager. The finally
 * block restarts listening and adds its result as an edit even if a resize throws.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

/**
 * This class is responsible to restoring a picture to its original size.
 *
 */

public class PictureOriginalSizeAction extends AbstractPictureAction {

	public PictureOriginalSizeAction(SiteBuilderWindow window, String key) {
		super(window, key);
	}
	public void actionPerformed(ActionEvent e) {
                // Get the current page and turn off undo processing
                Page page = getActivePage();
                page.stopUndoListening();
                try {  
        		Element[] elements = getSelectedElements();
        		// Elements in the selection that are not pictures are skipped.
        		for (int i=0; i<elements.length; i++) {
        			if (elements[i] instanceof PictureElement) {
        				PictureElement picture = (PictureElement)elements[i];
        				Dimension size = picture.getImageSize();
                                        System.err.println("restoring picture size: " + size);
                                        if (size.width != 0 && size.height != 0) {
                                                // Setup for an undo for this operation
                                                Rectangle oldBounds = picture.getElementBounds();
                                                ChangeBoundsEdit edit = new ChangeBoundsEdit(picture, oldBounds,
                                                                picture.getElementBounds());
                                                edit.setPresentationName(Util.msg("presentation.name.picture.original.size"));
                                                page.getUndoManager().addEdit(edit);
                                                // Do the actual operation
                                                picture.resizeFromCenter(size.width, size.height);
                                                // Setup for an undo/redo for this operation
                                                edit = new ChangeBoundsEdit(picture, oldBounds,
                                                                picture.getElementBounds());
                                                edit.setPresentationName(Util.msg("presentation.name.picture.original.size"));
                                                // After resizeFromCenter, a second edit pairs the
                                                // saved old bounds with the new bounds and is added
                                                // as well.
                                                page.getUndoManager().addEdit(edit);
                                        }
        			}
        		}
                } finally {
                        // Turn undo processing on
                        page.getUndoManager().addEdit(page.startUndoListening());
                }
	}
}

/*
 * Resizes each selected picture to fit a fixed thumbnail box. A picture with no link is also
 * linked to its own image. Both changes for one picture are recorded as a single undoable step.
 * Undo listening on the active page is paused for the whole loop, and each picture's edit is built
 * by hand and added to the page's undo manager. The edit returned when listening resumes is added
 * as well.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;
import com.yahoo.sitebuilder.undo.ChangeLinkEdit;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.UIManager;
import javax.swing.undo.CompoundEdit;

public class PictureThumbnailAction extends AbstractPictureAction
{
    private int width;
    private int height;

    public PictureThumbnailAction(SiteBuilderWindow window, String actionName, String width, String height)
    {
        super(window, actionName);

        // Integer.parseInt throws NumberFormatException for a non-numeric value, so a bad width or
        // height fails when the action is built rather than when it runs.
        this.width = Integer.parseInt(width);
        this.height = Integer.parseInt(height);
    }

    public void actionPerformed(ActionEvent e)
    {
        Page page = getActivePage();
        // With no active page nothing is resized and listening is never paused, so returning
        // before the try block keeps the finally from resuming it.
        if (page == null)
        {
            return;
        }

        // Paused so the resize and link change are not recorded as separate automatic edits; the
        // CompoundEdit built below stands in for them.
        page.stopUndoListening();

        try
        {
            Element[] elements = getSelectedElements();
            for (int i = 0; i < elements.length; i++)
            {
                if (elements[i] instanceof PictureElement)
                {
                    PictureElement element = (PictureElement)elements[i];
                    Dimension size = element.getImageSize();
    
                    // A zero dimension gives no usable aspect ratio, so a picture whose image size
                    // is empty is left untouched.
                    if (size.width != 0 && size.height != 0)
                    {
                        // Captured before resizing so the bounds edit can restore this rectangle
                        // on undo.
                        Rectangle oldBounds = element.getElementBounds();
    
                        // Util.computeThumbnailSize receives the image's natural size and the box
                        // size; resizeFromCenter then applies the result about the picture's
                        // current centre.
                        Dimension newSize = Util.computeThumbnailSize(size.width, size.height, width, height);
                        page.stopUndoListening();
                        element.resizeFromCenter(newSize.width, newSize.height);
                        page.startUndoListening();
    
                        Link oldLink = element.getLink();
                        Link newLink = oldLink;
    
                        // Only a picture with no link gets one, pointing at its own image asset;
                        // an existing link is kept, and no link edit is recorded for it.
                        if (oldLink == null)
                        {
                            newLink = new Link(element.getImageAsset().getHREF(), null);
                            element.setLink(newLink);
                        }
    
                        // Overrides the presentation names so the Undo and Redo menu items show
                        // the thumbnail message rather than a generic name.
                        CompoundEdit edit = new CompoundEdit()
                        {
                            public String getUndoPresentationName()
                            {
                                return UIManager.getString("AbstractUndoableEdit.undoText") + " " + Util.msg("presentation.name.picture.thumbnail");
                            }
    
                            public String getRedoPresentationName()
                            {
                                return UIManager.getString("AbstractUndoableEdit.redoText") + " " + Util.msg("presentation.name.picture.thumbnail");
                            }
                        };
    
                        edit.addEdit(new ChangeBoundsEdit(element, oldBounds, element.getElementBounds()));
    
                        if (oldLink == null)
                        {
                            edit.addEdit(new ChangeLinkEdit(element, oldLink, newLink));
                        }
    
                        // A CompoundEdit cannot be undone until it is ended; before that its
                        // canUndo is false.
                        edit.end();
    
                        element.getPage().getUndoManager().addEdit(edit);
                    }
                }
            }
        }
        finally
        {
            // In finally so the page is not left with undo listening paused if a resize throws;
            // the edit returned by startUndoListening goes to the undo manager.
            page.getUndoManager().addEdit(page.startUndoListening());
        }
    }
}

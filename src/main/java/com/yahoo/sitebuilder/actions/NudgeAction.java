/*
 * Moves every selected element by a fixed pixel offset. If any element would leave the container's
 * area inside its insets, the whole move is refused. Elements locked on one axis move only along
 * the other, and an element with no shift on either axis briefly shows its lock message instead.
 * Each actual move becomes a ChangeBoundsEdit gathered in one CompoundEdit, so a nudge of many
 * elements undoes as one step.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;

import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;
import javax.swing.undo.CompoundEdit;

/**
 * Moves the selection around the canvas.
 */
public class NudgeAction extends AbstractElementAction {

    /**
     * Offsets in pixels, parsed once from the constructor strings; a non-numeric string throws
     * NumberFormatException during construction.
     */
    int xShift;
    int yShift;

    public NudgeAction(SiteBuilderWindow frame, String actionId,
                       String xShiftStr, String yShiftStr) {
        super(frame, actionId);
        xShift = Integer.parseInt(xShiftStr);
        yShift = Integer.parseInt(yShiftStr);
    }

    public void actionPerformed(ActionEvent event) {
        ElementContainer pane = getActiveElementContainer();

        Element[] elements = pane.getSelectedElements();

        CompoundEdit edit = new CompoundEdit();

        for (int i = 0; i < elements.length; i++) {
            // check if all can be shifted
            Rectangle bounds = elements[i].getElementBounds();
            Insets insets = ((Container)pane).getInsets();
            // Checks the full shift, not the lock-adjusted one. For example, an element at x 5
            // with a left inset of 0 and an xShift of -10 reaches -5, and the nudge is cancelled
            // for all elements.
            if ((bounds.x + xShift < insets.left)
                || (bounds.y + yShift < insets.top)
                || ((bounds.x + bounds.width + xShift) >
                    ((Container)pane).getWidth() - insets.right)
                || ((bounds.y + bounds.height + yShift) >
                    ((Container)pane).getHeight() - insets.bottom)) {

                return;
            }
        }

        for (int i = 0; i < elements.length; i++) {
            final Element element = elements[i];

            int thisXShift = element.isLocked (Element.Feature.xAxis) ?
                0 : xShift;

            int thisYShift = element.isLocked (Element.Feature.yAxis) ?
                0 : yShift;


            // When the shift is zero on both axes, the lock message is shown and a one-shot 500 ms
            // timer hides it again; no edit is recorded for that element.
            if (thisXShift == 0 && thisYShift == 0) {
                element.setLockMessageVisible (true);

                Timer hide = new Timer (500, new ActionListener () {
                    public void actionPerformed (ActionEvent event) {
                        element.setLockMessageVisible (false);
                    }
                });

                hide.setRepeats (false);
                hide.start ();
            }
            else {
                Rectangle originalBounds = element.getElementBounds();
                elements[i].setLocation(element.getX() + thisXShift,
                        element.getY() + thisYShift);

                ChangeBoundsEdit nudge = new ChangeBoundsEdit(element,
                    originalBounds, element.getElementBounds());

                nudge.setPresentationName(Util.msg("presentation.name.nudge"));

                edit.addEdit(nudge);
            }
        }

        // The compound edit is ended and added to the page's undo manager even when no element
        // moved.
        edit.end();
        getActivePage().getUndoManager().addEdit (edit);
    }
}

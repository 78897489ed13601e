package com.yahoo.sitebuilder;

import java.awt.AWTEvent;
import java.awt.Dimension;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only, word-wrapping text area made to look like a label: label font, the parent's
 * background, and no mouse handling.
 */
public class LineWrapLabel extends JTextArea
{
    public LineWrapLabel(String text)
    {
        super(text);

        setFont(UIManager.getFont("Label.font"));
        setLineWrap(true);
        setWrapStyleWord(true);
        setEditable(false);
        setBackground(null);
        disableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    public Dimension getMinimumSize()
    {
        // The peers won't exist during construction, but we need them to exist
        // so that we can calculate how to lay out the text area properly, so
        // dummy peers are created here.
        if (!isDisplayable())
            Util.createDummyPeers(this);

        return getPreferredSize();
    }
}

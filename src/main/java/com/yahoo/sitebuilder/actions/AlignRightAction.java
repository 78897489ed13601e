package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import javax.swing.SwingConstants;

/**
 * Aligns the text of the selected elements to the right.
 */
public class AlignRightAction extends AbstractHorizontalAlignmentAction {

    /**
     * Create an instance of the action.
     *
     * @param  window the source window
     * @param  key the action key
     */
    public AlignRightAction( SiteBuilderWindow window, String key ) {
        super(window, key, SwingConstants.RIGHT);
    }
}

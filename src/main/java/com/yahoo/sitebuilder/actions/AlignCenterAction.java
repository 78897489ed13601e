package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import javax.swing.SwingConstants;

/**
 * Centers the text of the selected elements horizontally.
 */
public class AlignCenterAction extends AbstractHorizontalAlignmentAction {

    /**
     * Create an instance of the action.
     *
     * @param  window the source window
     * @param  key the action key
     */
    public AlignCenterAction( SiteBuilderWindow window, String key ) {
        super(window, key, SwingConstants.CENTER);
    }
}

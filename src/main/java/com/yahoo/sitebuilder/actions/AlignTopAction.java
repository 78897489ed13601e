package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import javax.swing.SwingConstants;

/**
 * Aligns the text of the selected elements to the top.
 */
public class AlignTopAction extends AbstractVerticalAlignmentAction {

    /**
     * Create an instance of the action.
     *
     * @param  window the source window
     * @param  key the action key
     */
    public AlignTopAction( SiteBuilderWindow window, String key ) {
        super(window, key, SwingConstants.TOP);
    }
}

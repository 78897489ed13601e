package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import javax.swing.Action;
import javax.swing.text.DefaultEditorKit;

/**
 * Wrapper Action for the parent Copy Action
 */
@SuppressWarnings({"serial"})
public class TextCopyAction extends AbstractAutoSelectTextAction {
	// Returns true, like Cut and unlike Paste, which returns false.
	@Override
	protected boolean autoSelectAll() {
		return true;
	}

    /**
     * @param window the parent window
     * @param key the key of the action
     */
    public TextCopyAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    @Override
    protected Action getParentAction() {
        // A new DefaultEditorKit.CopyAction is created on every call.
        return new DefaultEditorKit.CopyAction();
    }
}

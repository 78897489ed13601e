package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import javax.swing.Action;
import javax.swing.text.DefaultEditorKit;

/**
 * Wrapper Action for the parent Paste Action
 */
@SuppressWarnings({"serial"})
public class TextPasteAction extends AbstractAutoSelectTextAction {
	@Override
	protected boolean autoSelectAll() {
		// Returns false, unlike Copy and Cut, which both return true.
		return false;
	}

    /**
     * @param window the parent window
     * @param key the key of the action
     */
    public TextPasteAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    @Override
    protected Action getParentAction() {
        // A new DefaultEditorKit.PasteAction is created on every call.
        return new DefaultEditorKit.PasteAction();
    }
}

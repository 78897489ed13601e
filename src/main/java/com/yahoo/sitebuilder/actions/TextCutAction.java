package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import javax.swing.Action;
import javax.swing.text.DefaultEditorKit;

/**
 * Wrapper Action for the parent Cut Action
 */
@SuppressWarnings({"serial"})
public class TextCutAction extends AbstractAutoSelectTextAction {
	// Returns true, like Copy and unlike Paste, which returns false.
	@Override
	protected boolean autoSelectAll() {
		return true;
	}

    /**
     * @param window the parent window
     * @param key the key of the action
     */
    public TextCutAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    @Override
    protected Action getParentAction() {
        // A new DefaultEditorKit.CutAction is created on every call.
        return new DefaultEditorKit.CutAction();
    }
}

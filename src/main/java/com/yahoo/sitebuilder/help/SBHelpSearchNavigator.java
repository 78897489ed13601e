/*
 * Subclasses the JavaHelp search navigator only to report its own UI class ID, so the Swing
 * look-and-feel defaults can supply a custom delegate; every constructor passes straight to the
 * superclass.
 */
package com.yahoo.sitebuilder.help;

import java.net.URL;

import javax.help.HelpModel;
import javax.help.HelpSet;
import javax.help.InvalidNavigatorViewException;
import javax.help.JHelpSearchNavigator;
import javax.help.NavigatorView;

public class SBHelpSearchNavigator extends JHelpSearchNavigator {

	public SBHelpSearchNavigator(NavigatorView view) {
		super(view);
	}

	public SBHelpSearchNavigator(NavigatorView view, HelpModel model) {
		super(view, model);
	}

	public SBHelpSearchNavigator(HelpSet hs, String name, String label,
			URL image) throws InvalidNavigatorViewException {
		super(hs, name, label, image);
	}

	/**
	 * Swing's UIManager looks up the delegate class by this key, so the look-and-feel defaults
	 * must map this exact string to a UI class.
	 */
	public String getUIClassID() {
		return "SBHelpSearchNavigatorUI";
	}
	
	public void updateUI() {
		super.updateUI();
	}
}

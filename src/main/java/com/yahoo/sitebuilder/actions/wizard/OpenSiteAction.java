/*
 * Opens an existing site chosen in the wizard. It disposes of the wizard window, then works on a
 * background thread named "SiteOpener" in the application's thread group. There it opens the
 * folder stored under "site", saves it under the site-path preference and runs the import action.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

public class OpenSiteAction extends WizardStepAction {
	public OpenSiteAction(XMLLayout xmlContext, Element stepElement) {
		super(xmlContext, stepElement);
	}
	
	public void actionPerformed(ActionEvent e) {
        final Map<String, Object> values = getXMLContext().getValues();

		Window window = SwingUtilities.getWindowAncestor(getXMLContext().getRootComponent());
		if (window != null) {
			window.dispose();
		}
		
		new Thread(ApplicationFrame.THREAD_GROUP, "SiteOpener") {
			public void run() {
                File path = (File)values.get("site");
                try {
                    // If openSite throws, the preference is not stored and the import is not run.
                    // An IllegalArgumentException shows a folder-not-found dialog, and an
                    // IOException is reported.
                    Site.openSite(path, ApplicationFrame.getInstance());
					Preferences.setFile(Preferences.KEY_SITE_PATH, path);
					CreateEmptySiteAction.getImportAction().run();
				} catch (IllegalArgumentException ex) {
					JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("folder.not.found", Util.getDisplayPath(path)), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
				} catch (IOException ex) {
					Util.reportException(ex);
				}
			}
		}.start();
	}
}

/*
 * Downloads content packages on a background thread named "DownloadTemplates" in the application's
 * thread group, so the wizard step returns at once.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.actions.DownloadContentPackagesAction;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.event.ActionEvent;

import org.w3c.dom.Element;

public class DownloadTemplateAction extends WizardStepAction {
	public DownloadTemplateAction(XMLLayout xmlContext, Element stepElement) {
		super(xmlContext, stepElement);
	}
	
	public void actionPerformed(ActionEvent e) {
		new Thread(ApplicationFrame.THREAD_GROUP, "DownloadTemplates") {
			public void run() {
				DownloadContentPackagesAction.downloadContentPackages(null);
			}
		}.start();
	}
}

/*
 * Opens the web hosting control panel for a chosen site in the browser, on a background thread.
 * After the remote publish context confirms sign-in, a site is taken from a chooser dialog when
 * several are available, or else the current site is used after an optional browser warning. A
 * site on a non-free service level that is not publishable gets an upsell message. Any other site
 * gets a check-login URL built from the encoded username, site code and service level, which is
 * then opened.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.WebSiteChooserDialog;
import com.yahoo.sitebuilder.io.FilestoreFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class WHControlPanelAction extends AbstractAction
{
    public WHControlPanelAction(SiteBuilderWindow window, String name)
    {
        super(window, name);
    }

    public void actionPerformed(ActionEvent e)
    {
        (new Thread(ApplicationFrame.THREAD_GROUP, "WHCPLauncher") {
            public void run()
            {
            	PublishContext remoteContext = PublishContext.createGeoCitiesContext();
                // When sign-in fails, nothing further happens.
                if (remoteContext.checkSignIn()) {
                	FilestoreFactory.WebSite site;
                	// With more than one available site, the user picks one in a chooser that
                	// carries the browser warning text; otherwise the current site is used and the
                	// warning is shown separately.
                	if (FilestoreFactory.getAvailableWebSites().size() > 1) {
                		site = WebSiteChooserDialog.show(ApplicationFrame.getInstance(),
                				Util.msg("whcp.choose.website.dialog.title"), // dialog title
                				Util.msg("whcp.choose.website.dialog.message"), // message
                				Util.msg("whcp.browser.warning.message"),
                				"context.open.control.panel");
                	} else {
                		// The warning appears only while the preference is true; the stored value
                		// becomes the inverse of the checkbox, so ticking it turns the warning off
                		// for later runs.
                		if (Preferences.getBoolean(Preferences.KEY_SHOW_WHCP_BROWSER_WARNING)) {
                			JComponent message = new JPanel(new BorderLayout());
                			message.add(new JLabel(Util.msg("whcp.browser.warning.message")));
                			JCheckBox doNotShowAgain = new JCheckBox();
                			LabelInfo.configureButton(doNotShowAgain, Util.msg("do.not.show.warning.again"), null);
                			doNotShowAgain.setBorder(BorderFactory.createEmptyBorder(10, 0, 2, 0));
                			message.add(doNotShowAgain, BorderLayout.SOUTH);
                			JOptionPane.showMessageDialog(ApplicationFrame.getInstance(),
                					message,
                					Util.msg("whcp.browser.warning.dialog.title"),
                					JOptionPane.INFORMATION_MESSAGE);
                			Preferences.setBoolean(Preferences.KEY_SHOW_WHCP_BROWSER_WARNING, !doNotShowAgain.isSelected());
                		}
                		site = FilestoreFactory.getCurrentWebSite();
                	}
                    try {
                    	
                        // A null site ends the action without any message.
                        if (site != null) {
                            // Sites on the free service level always go to the control panel; any
                            // other level goes there only when publishable. For example, a
                            // non-free site that is not publishable shows the upsell message.
                            if (!site.getServiceLevel().equals("free") && !site.isPublishable()) {
                                Util.showUpsellMessage(Util.msg("whcp.upsell.message.title"),
                                                       Util.msg("whcp.upsell.message"));
                            } else {
                                // The username, site code and service level are URL-encoded as
                                // UTF-8 and passed to Util.msg with the
                                // whcp.filestore.checklogin.url key, and the resulting text is
                                // opened as a URL.
                                String username = URLEncoder.encode(Preferences.get(Preferences.KEY_USERNAME), "utf-8");
                                String sitecode = URLEncoder.encode(site.getSiteCode(), "utf-8");
                                String service = URLEncoder.encode(site.getServiceLevel(), "utf-8");
                                String checkLoginURL = Util.msg("whcp.filestore.checklogin.url", username, sitecode, service);
                                Util.showDocument(new URL(checkLoginURL));
                            }
                        }
                    }
                    catch(MalformedURLException ex) {
                        Util.reportException(ex);
                    }
                    catch(UnsupportedEncodingException ex) {
                        Util.reportException(ex);
                    }
                }
            }
        }).start();
    }
}

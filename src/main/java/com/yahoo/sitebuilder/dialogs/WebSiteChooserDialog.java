package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.FilestoreFactory.WebSite;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class WebSiteChooserDialog extends ModalDialog {
    
    /**
     * Shows a modal dialog allowing the user to choose a web site
     *
     * @param parent the parent <code>Frame</code>
     * @param title the title bar message of the dialog
     * @param beforeWebSiteChooser The first line of the dialog
     * @param afterWebSiteChooser The message shown below the web site chooser
     * @param helpTopic The help topic Id from the helpset.properties files
     * 
     * @return Returns the chosen web site, or null if cancelled
     */
    public static WebSite show(Frame parent, String title, String beforeWebSiteChooser, String afterWebSiteChooser, String helpTopic) {
        // Returns only after the dialog is closed, because the dialog is modal.
        WebSiteChooserDialog dialog = new WebSiteChooserDialog(parent, title, beforeWebSiteChooser, afterWebSiteChooser, helpTopic);
        dialog.setVisible(true);
        // result is set only by the OK action, so closing or cancelling returns null.
        if (dialog.result) {
            return dialog.getSelectedWebSite();
        }
        return null;
    }
    
    /**
     * Shows a modal dialog allowing the user to choose a web site
     *
     * @param parent the parent <code>Dialog</code>
     * @param title the title bar message of the dialog
     * @param beforeWebSiteChooser The first line of the dialog
     * @param afterWebSiteChooser The message shown below the web site chooser
     * @param helpTopic The help topic Id from the helpset.properties files
     * 
     * @return Returns the chosen web site, or null if cancelled
     */
    public static WebSite show(Dialog parent, String title, String beforeWebSiteChooser, String afterWebSiteChooser, String helpTopic) {
        WebSiteChooserDialog dialog = new WebSiteChooserDialog(parent, title, beforeWebSiteChooser, afterWebSiteChooser, helpTopic);
        dialog.setVisible(true);
        if (dialog.result) {
            return dialog.getSelectedWebSite();
        }
        return null;
    }

    /**
     * Set to true only by the OK button's listener.
     */
    private boolean result;
    private WebSite selectedWebSite;
    private JLabel selectedPathLabel;
    
    private WebSiteChooserDialog(Frame parent, String title, String beforeWebSiteChooser, String afterWebSiteChooser, String helpTopic) {
        super(parent, title);
        init(beforeWebSiteChooser, afterWebSiteChooser, helpTopic);
    }
    

    private WebSiteChooserDialog(Dialog parent, String title, String beforeWebSiteChooser, String afterWebSiteChooser, String helpTopic) {
        super(parent, title);
        init(beforeWebSiteChooser, afterWebSiteChooser, helpTopic);
    }
    
    /**
     * Builds a single column from top to bottom: the first message, the site combo box, the
     * smaller second message, then the OK/Cancel buttons.
     */
    private void init(String beforeWebSiteChooser, String afterWebSiteChooser, String helpTopic) {
        
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 6, 6, 6);
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        pane.add(new JLabel(beforeWebSiteChooser), c);
		
		
		final JComboBox siteComboBox = new JComboBox();
        Set<WebSite> webSites = FilestoreFactory.getAvailableWebSites();

        // The current site is matched by reference, not equals(), and the row that matches is
        // selected.
        for (Iterator<WebSite> i = webSites.iterator(); i.hasNext();) {
            WebSite webSite = i.next();
            siteComboBox.addItem(webSite);
            if (webSite == FilestoreFactory.getCurrentWebSite()) {
                siteComboBox.setSelectedIndex(siteComboBox.getItemCount() - 1);
            }
        }
        // The initial answer is the item the combo shows as selected, so the answer always
        // matches what the user sees.
        selectedWebSite = (WebSite)siteComboBox.getSelectedItem();
        c.insets = new Insets(0, 6, 6, 6);
		pane.add(siteComboBox, c);
        // The listener is added after the combo is filled, so the automatic selections made by
        // addItem and setSelectedIndex never reach selectedWebSite.
        siteComboBox.addItemListener(new ItemListener() {
           public void itemStateChanged(ItemEvent e) {
               selectedWebSite = (WebSite)siteComboBox.getSelectedItem();
           } 
        });
    
        
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
	    Font font = UIManager.getFont("Label.font");
	    // One point smaller than the standard label font; for example, 12 becomes 11.
	    font = font.deriveFont(font.getSize() - 1.0f);
	            
	    JLabel delayMessage = new JLabel(afterWebSiteChooser);
	    delayMessage.setFont(font);
	    Box line = new Box(BoxLayout.X_AXIS);
	    line.add(delayMessage);
        c.insets = new Insets(6, 6, 6, 6);
        pane.add(line, c);    
        
        // Only the button row uses the platform button alignment; the rows above it are centred.
        c.anchor = Util.getButtonAlignment();
        pane.add(new OKCancelButtonPanel(this, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                result = true;
                dispose();
            }
        }, helpTopic), c);
    }
    
    public WebSite getSelectedWebSite() {
        return selectedWebSite;
    }
}

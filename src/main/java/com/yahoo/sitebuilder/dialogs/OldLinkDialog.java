/*
 * Wraps a LinkChooser in a modal dialog with OK and Cancel buttons and hands the chosen link back
 * through getResult and getSelectedLink. When OK is pressed on a link to a local file, the user
 * must confirm. The file is then imported into the active site as an asset, and the link points to
 * that asset while keeping the target chosen. A caller reads the two getters after the dialog
 * closes.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.LinkChooser;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

public class OldLinkDialog extends ModalDialog {
    /**
     * result stays false unless the OK handler finishes. After Cancel, selectedLink still holds
     * the default link passed in.
     */
    private boolean result = false;
    private Link selectedLink;
    private JComboBox target;
    
    public OldLinkDialog(Frame parent, Link defaultValue, String productId) {
        super(parent, Util.msg("link.dialog.title"));
        init(defaultValue, productId);
    }

    public OldLinkDialog(Dialog parent, Link defaultValue, String productId) {
        super(parent, Util.msg("link.dialog.title"));
        init(defaultValue, productId);
    }

    private void init(Link defaultValue, String productId) {
        selectedLink = defaultValue;
        setResizable(false);
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // The chooser starts with the default link, so editing an existing link begins from its
        // current values.
        final LinkChooser chooser = new LinkChooser(Util.msg("link.dialog.link.type.label"), defaultValue, null, "", productId);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        pane.add(chooser, c);
        
        OKCancelButtonPanel buttons = new OKCancelButtonPanel(this, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Link link = chooser.getSelectedLink();
                    if (chooser.isSelectedHREFLocal()) {
                        // If the user does not confirm, the handler returns early, and the dialog
                        // stays open with result unchanged.
                        int result = JOptionPane.showConfirmDialog(OldLinkDialog.this, Util.msg("link.local.file.message"), Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION);
                        if (result != JOptionPane.OK_OPTION) {
                            return;
                        }
                        // link is a local file and the user said OK, so import it into the site
                        HREF href = link.getHREF();
                        try {
                            // The file's URL comes from the link string, and the asset is imported
                            // under the site's file path folder.
                            Asset asset = Site.getActiveSite().importAsset(new URL(href.getLinkString(null)), Site.FILE_PATH + "/", Util.getActiveWindow());
                            // If the import returns null or throws IOException, the original local
                            // link is kept. After an exception is reported, the dialog still
                            // closes with result true.
                            if (asset != null) {
                                link = new Link(asset.getHREF(), chooser.getSelectedLink().getTarget());
                            }
                        } catch (IOException ex) {
                            Util.reportException(ex);
                        }
                    }
                    
                    // Both fields are set before dispose, so a caller waiting on the modal dialog
                    // sees the final values.
                    result = true;
                    selectedLink = link;
                    dispose();
                }
            }, "context.link.dialog"
                                                  );
        
        c.insets = new Insets(12, 3, 3, 3);
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();        
        pane.add(buttons, c);

        // Focus starts in the chooser.
        chooser.requestFocus();
    }
    
    /**
     * Packs to the preferred size, then widens by 80 pixels and centres on the parent.
     */
    public void updateSize() {
        pack();
        setSize(getWidth() + 80, getHeight());
        setLocationRelativeTo(getParent());
    }
    
    public Link getSelectedLink() {
        return selectedLink;
    }
    
    public boolean getResult() {
        return result;
    }
}

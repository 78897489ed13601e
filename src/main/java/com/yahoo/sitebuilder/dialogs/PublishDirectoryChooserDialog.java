/*
 * Builds a modal dialog where the user picks a local site directory and a remote server directory
 * to publish, and chooses between publishing modified files only or all files. The constructor
 * lays out two rows, each with a path label and a browse button, then the radio pair and an
 * OK/Cancel panel. The browse buttons open separate chooser dialogs and pass the user's pick back
 * through setSelectedLocalPath and setSelectedRemotePath, which also resize and recentre the
 * dialog. The OK handler sets result and closes the dialog, after which callers read getResult,
 * the selected paths and getPublishAllFiles. The remote selection is kept as a ServerFile whose
 * path must begin with root's path.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.store.StoreManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

public class PublishDirectoryChooserDialog extends ModalDialog {
  /**
   * Lower bound on the dialog width, applied whenever a path label changes; the screen width is
   * the upper bound.
   */
  private static final int DEFAULT_WIDTH = 450;
  
  /**
   * Set by the OK handler: true to publish, false when the user answers no to the store warning;
   * otherwise it keeps its default of false.
   */
  private boolean result;
  
  /**
   * Site-relative path of the chosen local directory; the label shows the asset's resolved local
   * path instead.
   */
  private String selectedLocalPath;
  private JLabel selectedLocalPathLabel;
  
  /**
   * Base server directory; getRelativeRemotePath strips its path as a prefix of
   * selectedRemotePath's path.
   */
  private ServerFile root;
  private ServerFile selectedRemotePath;
  private JLabel selectedRemotePathLabel;
  
  private JRadioButton modifiedOnly;
  private JRadioButton allFiles;

  private OKCancelButtonPanel buttonPanel;

  public PublishDirectoryChooserDialog(Frame parent, String title,
      String defaultLocalRelativePath, ServerFile root,
      String defaultRemoteRelativePath) throws FilestoreException {
    super(parent, title);
    
    this.root = root;
    // The default remote path is resolved against root, and the FilestoreException this may raise
    // is declared by the constructor.
    selectedRemotePath = new ServerFile(root, defaultRemoteRelativePath);
    
    setResizable(false);

    Container pane = getContentPane();
    pane.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(3, 3, 3, 3);
    
    pane.add(new JLabel(Util.msg("publish.local.directory.label")), c);
    
    selectedLocalPath = defaultLocalRelativePath;
    // The cast assumes the default relative path names a directory asset in the active site.
    LocalDirectoryAsset localPath = 
		(LocalDirectoryAsset) Site.getActiveSite().getAsset(defaultLocalRelativePath);
    selectedLocalPathLabel = new JLabel(localPath.getLocalPath().toString(),
				       JLabel.LEFT); 
    selectedLocalPathLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    selectedLocalPathLabel.setForeground(Util.parseColor(Util.msg("color.highlight"), Color.BLUE));
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    pane.add(selectedLocalPathLabel, c);
    c.weightx = 0;
    
    // REMAINDER ends the grid row after the browse button; gridwidth is reset to 1 below so the
    // next label starts a new row.
    c.gridwidth = GridBagConstraints.REMAINDER;
    JButton chooseLocalButton = new JButton(Util.msg("browse"));
    chooseLocalButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          String result = LocalDirectoryChooserDialog.show(
              PublishDirectoryChooserDialog.this,
              Util.msg("publish.local.directory.chooser.title"),
              Util.msg("publish.local.directory.chooser.tree.label"),
              Util.msg("publish.local.directory.chooser.selected.label"),
              "context.publish.directory.chooser.dialog",
              selectedLocalPath);
          // A null result leaves the current local selection unchanged.
          if (result != null) {
            setSelectedLocalPath(result);
          }
        }
      });
    pane.add(chooseLocalButton, c);
    c.gridwidth = 1;
    
    pane.add(new JLabel(Util.msg("publish.remote.directory.label")), c);
    
    System.err.println("##### REMOTE PATH: " + selectedRemotePath);
    URL url = selectedRemotePath.getURL();
    // A null URL gives a label with no text.
    selectedRemotePathLabel = new JLabel(url != null ? url.toString() : null, JLabel.LEFT); 
    selectedRemotePathLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    selectedRemotePathLabel.setForeground(Util.parseColor(Util.msg("color.highlight"), Color.BLUE));
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    pane.add(selectedRemotePathLabel, c);
    c.weightx = 0;
    
    c.gridwidth = GridBagConstraints.REMAINDER;
    JButton chooseRemoteButton = new JButton(Util.msg("browse"));
    chooseRemoteButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The remote chooser gets root and the current path relative to it, so it can start from
          // the present selection.
          ServerFile result = RemoteDirectoryChooserDialog.show(
              PublishDirectoryChooserDialog.this,
              Util.msg("publish.remote.directory.chooser.title"),
              Util.msg("publish.remote.directory.chooser.tree.label"),
              Util.msg("publish.remote.directory.chooser.selected.label"),
              "context.publish.directory.chooser.dialog",
              PublishDirectoryChooserDialog.this.root,
              getRelativeRemotePath());
          if (result != null) {
            setSelectedRemotePath(result);
          }
        }
      });
    pane.add(chooseRemoteButton, c);
    
    ButtonGroup publishFiles = new ButtonGroup();
    
    LabelInfo label = LabelInfo.parse(Util.msg("publish.modified.files.only"));
    modifiedOnly = new JRadioButton(label.getText());
    modifiedOnly.setMnemonic(label.getMnemonic());
    modifiedOnly.setDisplayedMnemonicIndex(label.getMnemonicIndex());
    // Both radio buttons read the same preference, so exactly one starts selected: modified-only
    // unless the last publish used all files.
    if (!Preferences.getBoolean(Preferences.KEY_LAST_PUBLISH_ALL_FILES)) {
      modifiedOnly.setSelected(true);
    }
    publishFiles.add(modifiedOnly);
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(3, 3, 0, 3);
    c.anchor = GridBagConstraints.WEST;
    pane.add(modifiedOnly, c);
    
    label = LabelInfo.parse(Util.msg("publish.all.files"));
    allFiles = new JRadioButton(label.getText());
    allFiles.setMnemonic(label.getMnemonic());
    allFiles.setDisplayedMnemonicIndex(label.getMnemonicIndex());
    if (Preferences.getBoolean(Preferences.KEY_LAST_PUBLISH_ALL_FILES)) {
      allFiles.setSelected(true);
    }
    publishFiles.add(allFiles);
    c.insets = new Insets(0, 3, 3, 3);
    pane.add(allFiles, c);

    c.insets = new Insets(6, 3, 6, 3);
    c.anchor = Util.getButtonAlignment();
    buttonPanel = new OKCancelButtonPanel(this, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          FilestoreFactory.WebSite currentSite = FilestoreFactory.getCurrentWebSite();
          // The warning appears only when a store catalog exists, the site user name equals a
          // non-empty store user name, and the store has a non-empty ID that differs from the
          // current website's non-null store ID.
          if ( 
                 StoreManager.getInstance().isRawStoreCatalogExists() &&
                 Preferences.get(Preferences.KEY_USERNAME).equals(Preferences.get(Preferences.KEY_STORE_USERNAME)) &&
                 !Preferences.get(Preferences.KEY_STORE_USERNAME).equals("") &&
                 StoreManager.getInstance().getStoreID() != null &&
                 !StoreManager.getInstance().getStoreID().equals("") &&
                 currentSite.getStoreID() != null &&
                 !StoreManager.getInstance().getStoreID().equals(currentSite.getStoreID())
              )
        	{
        		Object[] options = { Util.msg("yes"), 
        				             Util.msg("no"), 
        				             Util.msg("store.change.website")};
        		// The third option, changing the website, is the default button.
        		int choice = JOptionPane.showOptionDialog(Util.getActiveWindow(),
        				                  Util.msg("store.publish.different.website.warning", StoreManager.getInstance().getStoreWebSite(), FilestoreFactory.getCurrentWebSite().toString()),
        				                  Util.msg("warning"), 
        				                  JOptionPane.DEFAULT_OPTION, 
        				                  JOptionPane.WARNING_MESSAGE, 
        				                  null, 
        				                  options, 
        				                  options[2]);
        		// Yes publishes and No closes without publishing; any other choice, including
        		// closing the option dialog, leaves this dialog open with result unchanged.
        		if (choice == 0)
        		{
        			result = true;
        	        dispose();
        		}
        		if (choice == 1)
        		{
        			result = false;
        	        dispose();
        		}
        	}
          else
          {
        	  result = true;
              dispose();
          }
        }
      }, "context.publish.directory.chooser.dialog");
    pane.add(buttonPanel, c);
    
  }
  
  /**
   * Packing first gives the natural size; reapplying the remote path then enforces the width
   * bounds before the dialog is centred on its parent.
   */
  public void updateSize() {
    pack();
    setSelectedRemotePath(selectedRemotePath);
    setLocationRelativeTo(getParent());
  }
  
  public void setVisible(boolean visible) {
    if (visible) {
      /*
       *  Use a runnable so it happens after the
       *  dialog is shown.
       */
      SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            buttonPanel.getOKButton().requestFocus();
          }
        });
    }
    super.setVisible(visible);
  }
  
  private String getRelativeRemotePath() {
    // The prefix rule holds as long as every remote path set here lies under root.
    assert selectedRemotePath.getPath().startsWith(root.getPath()) :
        "root is not a prefix of selectedRemotePath";
    // For example, root path "/site" and selected path "/site/docs" give "/docs".
    return selectedRemotePath.getPath().substring(root.getPath().length());
  }
  
  public boolean getResult() {
    return result;
  }
  
  public String getSelectedLocalPath() {
    return selectedLocalPath;
  }
  
  public ServerFile getSelectedRemotePath() {
    return selectedRemotePath;
  }
  
  public boolean getPublishAllFiles() {
    // Reads the radio state at call time, so it reflects the user's final choice once the dialog
    // has closed.
    return allFiles.isSelected();
  }
  
  public void setSelectedLocalPath(String selectedLocalPath) {
    this.selectedLocalPath = selectedLocalPath;
    // The new path must name an asset in the active site that is a LocalAsset, or the cast fails.
    selectedLocalPathLabel.setText(((LocalAsset) Site.getActiveSite(
					).getAsset(selectedLocalPath)
				       ).getLocalPath().getPath());
    Dimension preferredSize = getPreferredSize();
    // For example, a preferred width of 300 on a 1024-pixel screen becomes max(300, 450) = 450,
    // then min(1024, 450) = 450.
    preferredSize.width = Math.min(getToolkit(
				       ).getScreenSize().width,
				   Math.max(preferredSize.width,
					    DEFAULT_WIDTH));
    // The dialog is resized, relaid out and recentred only when the size actually changes, which
    // avoids moving it needlessly.
    if (!preferredSize.equals(getSize())) {
      setSize(preferredSize);
      validate();
      setLocationRelativeTo(getParent());
    }
  }
  
  public void setSelectedRemotePath(ServerFile selectedRemotePath)  {
    this.selectedRemotePath = selectedRemotePath;
    URL url = null;
    // If the URL cannot be obtained, url stays null and the label is cleared, but
    // selectedRemotePath still takes the new value.
    try {
      url = selectedRemotePath.getURL();
    }
    catch (FilestoreException e) {
      e.printStackTrace();
    }
    selectedRemotePathLabel.setText((url != null ? url.toString() : null));
    // The same width bounds as for the local path apply, since a long URL can widen the dialog.
    Dimension preferredSize = getPreferredSize();
    preferredSize.width = Math.min(getToolkit(
				       ).getScreenSize().width,
				   Math.max(preferredSize.width,
					    DEFAULT_WIDTH));
    if (!preferredSize.equals(getSize())) {
      setSize(preferredSize);
      validate();
      setLocationRelativeTo(getParent());
    }
  }

}

/*
 * Shows a modal dialog for choosing a pair of import directories: a remote server directory under
 * a fixed root and a local site directory. Each is shown in a highlighted label with a Browse
 * button that opens a nested chooser. Both browse handlers write their choice back through the
 * setters, which update the label and re-clamp the dialog width. On OK, a check for a store/web
 * site mismatch may ask the user to confirm before result is set and the dialog is disposed.
 * Callers read getResult and the two selected paths after the modal call returns.
 */
package com.yahoo.sitebuilder.dialogs;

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
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class ImportDirectoryChooserDialog extends ModalDialog
{
	/**
	 * Minimum dialog width in pixels used by the setters when resizing; the width is also capped
	 * at the screen width.
	 */
	private static final int 		DEFAULT_WIDTH = 450;
	
	private String					selectedLocalPath;
	private JLabel					selectedLocalPathLabel;
	/**
	 * Remote directory that every selected remote path must lie under; getRelativeRemotePath
	 * strips its path as a prefix.
	 */
	private ServerFile				root;
	private ServerFile				selectedRemotePath;
	private JLabel					selectedRemotePathLabel;
	/**
	 * Set to true by OK, directly or through the Yes option of the store warning, and to false by
	 * that warning's No option; otherwise it keeps the default false.
	 */
	private boolean					result;

	
	public ImportDirectoryChooserDialog(Frame parent, 
			String title,
			String defaultLocalRelativePath,
			ServerFile root,
			String defaultRemoteRelativePath) throws FilestoreException
	{
		super(parent, title);
		
		this.root = root;
		// Can throw FilestoreException, which the constructor passes on to the caller, as can
		// getURL below.
		selectedRemotePath = new ServerFile(root, defaultRemoteRelativePath);
		
		setResizable(false);
		
		Container pane = getContentPane();
		pane.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.insets = new Insets(6, 6, 12, 6);
		// A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the message label takes the
		// whole first row.
		c.gridwidth = 0;
		c.anchor = GridBagConstraints.WEST;
		pane.add(new JLabel(Util.msg("import.directory.chooser.message")), c);
		
		c.insets = new Insets(6, 6, 6, 6);
		c.gridwidth = 1;
		pane.add(new JLabel(Util.msg("import.remote.directory.label")), c);
		
		URL url = selectedRemotePath.getURL();
		selectedRemotePathLabel = new JLabel(url != null ? url.toString() : null, JLabel.LEFT);
		selectedRemotePathLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		selectedRemotePathLabel.setForeground(Util.parseColor(Util.msg("color.highlight"), Color.BLUE));
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		pane.add(selectedRemotePathLabel, c);
		
		c.weightx = 0.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		JButton chooseRemoteButton = new JButton(Util.msg("browse"));
		chooseRemoteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The nested chooser receives the current selection as a path relative to root and
				// returns null when cancelled, in which case the current selection is kept.
				ServerFile result = 
					RemoteDirectoryChooserDialog.show(
							ImportDirectoryChooserDialog.this, 
							Util.msg("import.remote.directory.chooser.title"), 
							Util.msg("import.remote.directory.chooser.tree.label"),
							Util.msg("import.remote.directory.chooser.selected.label"),
							"context.import.directory.chooser.dialog",
							root,
							getRelativeRemotePath());				
					
				if (result != null)
					setSelectedRemotePath(result);
			}
			
		});
		pane.add(chooseRemoteButton, c);
		
		c.gridwidth = 1;
		pane.add(new JLabel(Util.msg("import.local.directory.label")), c);
		
		selectedLocalPath = defaultLocalRelativePath;
		// The default local path must name a directory asset of the active site, because the cast
		// assumes it does.
		LocalDirectoryAsset localPath = (LocalDirectoryAsset)Site.getActiveSite().getAsset(defaultLocalRelativePath);
		selectedLocalPathLabel = new JLabel(localPath.getLocalPath().toString(), JLabel.LEFT);
		selectedLocalPathLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		selectedLocalPathLabel.setForeground(Util.parseColor(Util.msg("color.highlight"), Color.BLUE));
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		pane.add(selectedLocalPathLabel, c);
		
		c.weightx = 0.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		JButton chooseLocalButton = new JButton(Util.msg("browse"));
		chooseLocalButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String result = 
					LocalDirectoryChooserDialog.show(
							ImportDirectoryChooserDialog.this, 
							Util.msg("import.local.directory.chooser.title"), 
							Util.msg("import.local.directory.chooser.tree.label"),
							Util.msg("import.local.directory.chooser.selected.label"),
							"context.import.directory.chooser.dialog",
							selectedLocalPath);
				
				if (result != null)
					setSelectedLocalPath(result);
			}
			
		});
		pane.add(chooseLocalButton, c);
		
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(6, 3, 6, 3);
		// Aligns the button row per Util.getButtonAlignment, which replaces the CENTER anchor set
		// just above.
		c.anchor = Util.getButtonAlignment();
		pane.add(new OKCancelButtonPanel(this, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				// Warn when the store belongs to a different web site than the current one
				if (StoreManager.getInstance().isRawStoreCatalogExists() &&
					Preferences.get(Preferences.KEY_USERNAME).equals(Preferences.get(Preferences.KEY_STORE_USERNAME)) &&
					!Preferences.get(Preferences.KEY_STORE_USERNAME).equals("") &&
					FilestoreFactory.getCurrentWebSite().getStoreID() != null &&
					!FilestoreFactory.getCurrentWebSite().getStoreID().equals("") &&
					!StoreManager.getInstance().getStoreID().equals("") &&
					!StoreManager.getInstance().getStoreID().equals(FilestoreFactory.getCurrentWebSite().getStoreID()))
				{
					// Reached only when a store catalog exists, the signed-in user owns the store,
					// and both store IDs are non-empty and differ; otherwise the else branch
					// accepts at once.
					Object[] options = {Util.msg("yes"), Util.msg("no"), Util.msg("store.change.website")};
					// Focus starts on the third option. Its index 2 matches neither YES_OPTION (0)
					// nor NO_OPTION (1), and closing the box returns CLOSED_OPTION (-1), so in
					// those cases the dialog stays open and result is unchanged.
					int choice = JOptionPane.showOptionDialog(Util.getActiveWindow(),
							Util.msg("store.publish.different.website.warning", StoreManager.getInstance().getStoreWebSite(), FilestoreFactory.getCurrentWebSite().toString()),
							Util.msg("warning"), 
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.WARNING_MESSAGE, 
							null, options, options[2]); 
					if (choice == JOptionPane.YES_OPTION) {
						result = true;
						dispose();
					}
					if (choice == JOptionPane.NO_OPTION) {
						result = false;
						dispose();
					}
				}
				else {
					result = true;
					dispose();
				}
			}
		},
		"context.import.directory.chooser.dialog"), c);
	}
	
	/**
	 * Packs to natural size, then reapplies the current remote path so its setter clamps the width
	 * between DEFAULT_WIDTH and the screen width before the dialog is centred on its parent.
	 */
	public void updateSize()
	{
		pack();
		setSelectedRemotePath(selectedRemotePath);
		setLocationRelativeTo(getParent());
	}
	
	
	/**
	 * Strips root's path as a prefix: root "/site" and selection "/site/images/logos" give
	 * "/images/logos". The assert checks the prefix only when assertions are enabled.
	 */
	private String getRelativeRemotePath()
	{
		assert(selectedRemotePath.getPath().startsWith(root.getPath())) : "root is not a prefix of selectedRemotePath";
		return selectedRemotePath.getPath().substring(root.getPath().length()); 
	}
	
	public boolean getResult()
	{
		return result;
	}
	
	public String getSelectedLocalPath()
	{
		return selectedLocalPath;
	}
	
	public ServerFile getSelectedRemotePath()
	{
		return selectedRemotePath;
	}
	
	/**
	 * Updates the label from the active site's asset for the new path, then fits the dialog width.
	 * With DEFAULT_WIDTH 450 and a 1280-pixel screen, a preferred width of 380 becomes 450 and a
	 * preferred width of 1500 becomes 1280. Size and position change only when the result differs
	 * from the current size.
	 */
	public void setSelectedLocalPath(String selectedLocalPath)
	{
		this.selectedLocalPath = selectedLocalPath;
		selectedLocalPathLabel.setText(((LocalAsset)Site.getActiveSite().getAsset(selectedLocalPath)).getLocalPath().getPath());
		Dimension preferredSize = getPreferredSize();
		preferredSize.width = Math.min(getToolkit().getScreenSize().width, Math.max(preferredSize.width, DEFAULT_WIDTH));
		if (!preferredSize.equals(getSize()))
		{
			setSize(preferredSize);
			validate();
			setLocationRelativeTo(getParent());
		}		
	}
	
	/**
	 * Resizes the same way as setSelectedLocalPath. A FilestoreException from getURL is printed
	 * and leaves the label empty instead of propagating.
	 */
	public void setSelectedRemotePath(ServerFile selectedRemotePath)
	{
		this.selectedRemotePath = selectedRemotePath;
		URL url = null;
		try {
			url = selectedRemotePath.getURL();
		} catch (FilestoreException e) {
			e.printStackTrace();
		}
		selectedRemotePathLabel.setText(url != null ? url.toString() : null);
		Dimension preferredSize = getPreferredSize();
		preferredSize.width = Math.min(getToolkit().getScreenSize().width, Math.max(preferredSize.width, DEFAULT_WIDTH));
		if (!preferredSize.equals(getSize()))
		{
			setSize(preferredSize);
			validate();
			setLocationRelativeTo(getParent());
		}		
	}
}

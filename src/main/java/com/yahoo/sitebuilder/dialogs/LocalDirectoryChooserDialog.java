/*
 * Lets the user pick a directory of the active site from a tree and returns its site-relative
 * path. The static show methods build the modal dialog, block in setVisible until it closes, and
 * return the path only if OK was pressed, else null. The tree holds the root plus every non-hidden
 * directory asset. A selection listener keeps selectedPath, and a label showing the full local
 * path, in step with the tree. Selecting row 0 at the end of init makes the root the initial
 * choice.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.RelativePathTree;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class LocalDirectoryChooserDialog extends ModalDialog
{
	/**
	 * Uses "/" as the default relative path.
	 */
	public static String show(Frame parent, 
			String title,
			String treeLabel,
			String pathLabel,
			String helpTopic)
	{
		return show(parent, title, treeLabel, pathLabel, helpTopic, "/");
	}
	
	public static String show(Frame parent, 
			String title,
			String treeLabel,
			String pathLabel,
			String helpTopic,
			String defaultRelativePath)
	{
		LocalDirectoryChooserDialog dialog = 
			new LocalDirectoryChooserDialog(parent, title, treeLabel, pathLabel, helpTopic, defaultRelativePath);
		
		dialog.setVisible(true);
		// Only the OK handler sets result; Cancel or closing the window leaves it false.
		if (dialog.result)
			return dialog.getSelectedPath();
		return null;
	}
	
	public static String show(Dialog parent, 
			String title,
			String treeLabel,
			String pathLabel,
			String helpTopic)
	{
		return show(parent, title, treeLabel, pathLabel, helpTopic, "/");
	}
	
	public static String show(Dialog parent, 
			String title,
			String treeLabel,
			String pathLabel,
			String helpTopic,
			String defaultRelativePath)
	{
		LocalDirectoryChooserDialog dialog = 
			new LocalDirectoryChooserDialog(parent, title, treeLabel, pathLabel, helpTopic, defaultRelativePath);
		
		dialog.setVisible(true);
		if (dialog.result)
			return dialog.getSelectedPath();
		return null;
	}
	
	private boolean result;
	private JLabel	selectedPathLabel;
	/**
	 * Site-relative path of the last selected directory node; it starts null and is first set when
	 * init selects row 0.
	 */
	private String	selectedPath;

	private LocalDirectoryChooserDialog(Frame parent, 
			String title,
			String treeLabel,
			String pathLabel,
			String helpTopic,
			String defaultRelativePath)
	{
		super(parent, title);
		
		init(treeLabel, pathLabel, helpTopic, defaultRelativePath);
	}
	
	private LocalDirectoryChooserDialog(Dialog parent, 
			String title,
			String treeLabel,
			String pathLabel,
			String helpTopic,
			String defaultRelativePath)
	{
		super(parent, title);
		
		init(treeLabel, pathLabel, helpTopic, defaultRelativePath);
	}
	
	private void init(
			String treeLabelText,
			String pathLabelText,
			String helpTopic,
			String defaultRelativePath)
	{
		setResizable(false);
		
		Container pane = getContentPane();
		pane.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		c.insets = new Insets(6, 6, 6, 6);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;
		JLabel treeLabel = new AdvancedLabel(treeLabelText); 
		pane.add(treeLabel, c);

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		final JTree tree = buildTree();
		tree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				TreePath path = e.getNewLeadSelectionPath(); 
				// A null lead path, as when the selection is cleared, leaves both the path and the
				// label unchanged.
				if (path != null)
				{
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
					Object userObject = node.getUserObject();
					String text = null;
					// Nodes whose user object is not a directory asset clear the label but keep
					// the previous selectedPath.
					if (userObject instanceof LocalDirectoryAsset)
					{
						selectedPath = ((LocalDirectoryAsset)userObject).getRelativePath(); 
						text = ((LocalDirectoryAsset)userObject).getLocalPath().getPath(); 
					}
					selectedPathLabel.setText(text);
				}
			}
			
		});
		treeLabel.setLabelFor(tree);
		// Fixes the scroll area's preferred size at 400 by 180 so the packed dialog does not grow
		// with the tree.
		pane.add(new JScrollPane(tree){
			public Dimension getPreferredSize()
			{
				return new Dimension(400, 180);
			}
		}, c);
		
		c.gridwidth = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		pane.add(new JLabel(pathLabelText), c);
		
		selectedPathLabel = new JLabel();
		selectedPathLabel.setForeground(Util.parseColor(Util.msg("color.highlight"), Color.BLUE));
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(9, 6, 6, 6);
		pane.add(selectedPathLabel, c);
		
		c.anchor = Util.getButtonAlignment();
		pane.add(new OKCancelButtonPanel(this, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				result = true;
				dispose();
			}
			
		},
		helpTopic),
		c);
		
		// Must come after selectedPathLabel is created, because it fires the selection listener,
		// which writes to that label and sets selectedPath to the root's path.
		tree.setSelectionRow(0);
	}
	
	/**
	 * Builds a tree rooted at the site's "/" asset. The root is labelled with its full local path
	 * and other directories with their last path component, and every node uses the closed-folder
	 * icon.
	 */
	public JTree buildTree()
	{
		Site site = Site.getActiveSite();
		final LocalDirectoryAsset root = (LocalDirectoryAsset)site.getAsset("/");
		RelativePathTree tree = 
			new RelativePathTree(root)
			{
				public String getText(Object userObject)
				{
					if (userObject instanceof LocalDirectoryAsset)
						if (userObject == root)
							return root.getLocalPath().getPath();
						else
							return ((LocalDirectoryAsset)userObject).getLocalPath().getName();
					else
						return super.getText(userObject);
				}
				
				public Icon getIcon(Object userObject)
				{
					return UIManager.getIcon("Tree.closedIcon");
				}
			};
		
		// Add every visible directory except the root itself
		Asset[] assets = site.getAssets();
		for (int i = 0; i < assets.length; i++)
		{
			if (assets[i] instanceof LocalDirectoryAsset)
			{
				LocalDirectoryAsset dir = (LocalDirectoryAsset)assets[i];
				// A relative path longer than one character excludes "/" itself, which is already
				// the tree's root; hidden directories are skipped.
				if (dir.getRelativePath().length() > 1 && !dir.isHidden())
					tree.addNode(assets[i], dir.getRelativePath());				
			}
		}
		// Expands the root so its first level of directories is visible.
		tree.expandRow(0);
		return tree;
	}

	public String getSelectedPath()
	{
		return selectedPath;
	}
}

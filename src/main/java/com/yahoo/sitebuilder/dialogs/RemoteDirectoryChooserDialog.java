/*
 * Shows a modal dialog where the user picks a web site from a combo box and a directory under a
 * given root on that site, and returns the chosen ServerFile or null. The static show methods
 * build the dialog and read its result once setVisible returns. If the user does not confirm, they
 * put back the web site that was current before. Each site choice calls startList, which makes
 * that site current, shows a wait label and lists the root on a background thread. Only the most
 * recently started thread, tracked in a shared static id, installs its tree. Selecting a tree node
 * updates selectedPath and the URL label, and only the OK listener sets result to true.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.RelativePathTree;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.FilestoreFactory.WebSite;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.io.ServerFileFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Dialog for choosing a directory on a remote web site.
 */
public class RemoteDirectoryChooserDialog extends ModalDialog
{
	/**
	 * Set to true only by the OK button listener, so closing the dialog any other way leaves it
	 * false and show returns null.
	 */
	private boolean result;
	/**
	 * Written by the tree selection listener each time a node holding a ServerFile is selected and
	 * read after the dialog closes; selecting a node without a ServerFile leaves the previous
	 * value in place.
	 */
	private ServerFile selectedPath;
	private JLabel selectedPathLabel, treeLabel;
	private JComponent treeContainer;

	/**
	 * Id of the newest SiteLister thread, shared by every instance of this dialog, with 0 meaning
	 * none is pending; volatile because worker threads and the event thread read and write it.
	 */
	private static volatile long lastSiteListerThreadId = 0;

	/**
	 * Show the dialog box.
	 * @return the selected file or null if they didn't pick one
	 */
	public static ServerFile show(Frame parent, String title, String treeLabel, String urlLabel, String helpTopic, ServerFile root)
	{
		return show(parent, title, treeLabel, urlLabel, helpTopic, root, "");
	}

	public static ServerFile show(Frame parent, String title, String treeLabel, String urlLabel, String helpTopic, ServerFile root, String defaultRelativePath)
	{
		// Saved before the dialog opens because startList changes the current web site whenever
		// the user switches sites; a cancelled choice must not leave that change behind.
		WebSite origWebSite = FilestoreFactory.getCurrentWebSite();

		RemoteDirectoryChooserDialog dialog = new RemoteDirectoryChooserDialog(parent, title, treeLabel, urlLabel, helpTopic, root, defaultRelativePath);
		// The result is read right after this call, so the code relies on the dialog blocking here
		// until it is disposed.
		dialog.setVisible(true);

		// On OK the site the user last picked stays current, since it is the site the returned
		// ServerFile was listed from.
		if (dialog.result)
			return dialog.getSelectedPath();
		else
		{
			if (origWebSite != null)
				FilestoreFactory.setCurrentWebSite(origWebSite);
		}

		return null;
	}

	/**
	 * Show the dialog box.
	 * @return the selected file or null if they didn't pick one
	 */
	public static ServerFile show(Dialog parent, String title, String treeLabel, String urlLabel, String helpTopic, ServerFile root)
	{
		return show(parent, title, treeLabel, urlLabel, helpTopic, root, "");
	}


	/**
	 * Same flow as the Frame-owned variant, so cancelling here also restores the original web
	 * site.
	 */
	public static ServerFile show(Dialog parent, String title, String treeLabel, String urlLabel, String helpTopic, ServerFile root, String defaultRelativePath)
	{
		WebSite origWebSite = FilestoreFactory.getCurrentWebSite();

		RemoteDirectoryChooserDialog dialog = new RemoteDirectoryChooserDialog(parent, title, treeLabel, urlLabel, helpTopic, root, defaultRelativePath);
		dialog.setVisible(true);

		if (dialog.result)
			return dialog.getSelectedPath();
		else
		{
			if (origWebSite != null)
				FilestoreFactory.setCurrentWebSite(origWebSite);
		}

		return null;
	}

	/**
	 * Create a new chooser dialog for use in picking a relative path.
	 */
	private RemoteDirectoryChooserDialog(Frame parent, String title, String treeLabel, String urlLabel, String helpTopic, ServerFile root, String defaultRelativePath)
	{
		super(parent, title);

		init(treeLabel, urlLabel, helpTopic, root, defaultRelativePath);
	}


	/**
	 * Create a new chooser dialog for use in picking a relative path.
	 */
	private RemoteDirectoryChooserDialog(Dialog parent, String title, String treeLabel, String urlLabel, String helpTopic, ServerFile root, String defaultRelativePath)
	{
		super(parent, title);

		init(treeLabel, urlLabel, helpTopic, root, defaultRelativePath);
	}


	private void init(String treeLabelText, String urlLabelText, String helpTopic, final ServerFile root, String defaultRelativePath)
	{
		Container pane = getContentPane();
		pane.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		treeLabel = new AdvancedLabel(treeLabelText);
		pane.add(treeLabel, c);

		c.gridwidth = GridBagConstraints.REMAINDER;

		final JComboBox siteComboBox = new JComboBox();
		// Preselects the combo entry that is the same object (==) as the current web site; if none
		// matches, the combo keeps the selection it gets when the first item is added.
		Set<WebSite> webSites = FilestoreFactory.getAvailableWebSites();
		Iterator<WebSite> i = webSites.iterator();
		while (i.hasNext())
		{
			WebSite webSite = i.next();
			siteComboBox.addItem(webSite);
			if (webSite == FilestoreFactory.getCurrentWebSite())
				siteComboBox.setSelectedIndex(siteComboBox.getItemCount() - 1);
		}

		pane.add(siteComboBox, c);

		// Attached only after the combo is filled, so adding items does not start listings. Both
		// the deselect and select events of one change call startList, and the thread id check
		// lets only the last listing show its tree.
		siteComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e)
			{
				WebSite selected = (WebSite) siteComboBox.getSelectedItem();
				if (selected != null)
					startList(root, selected);
			}
		});

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		// The fixed preferred size keeps the dialog the same size whether the container holds the
		// wait label or the tree.
		treeContainer = new JPanel(new BorderLayout())
		{
			public Dimension getPreferredSize()
			{
				return new Dimension(400, 180);
			}
		};
		pane.add(treeContainer, c);

		// list the site directory, with progress info
		WebSite selected = (WebSite) siteComboBox.getSelectedItem();
		// Falls back to the current web site when the combo is empty and has nothing selected.
		startList(root, (selected != null) ? selected : FilestoreFactory.getCurrentWebSite());

		// Add the path labels
		c.insets = new Insets(6, 3, 3, 3);
		c.gridwidth = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		pane.add(new JLabel(urlLabelText), c);

		selectedPathLabel = new JLabel();
		selectedPathLabel.setForeground(Util.parseColor(Util.msg("color.highlight"), Color.BLUE));
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(9, 3, 6, 3);
		pane.add(selectedPathLabel, c);

		// add the bottom line of buttons
		c.anchor = Util.getButtonAlignment();
		pane.add(new OKCancelButtonPanel(this, new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					result = true;
					RemoteDirectoryChooserDialog.this.dispose();
				}
			}, helpTopic), c);
	}

	public void startList(final ServerFile root, WebSite site)
	{
		FilestoreFactory.setCurrentWebSite(site);

		while (treeContainer.getComponentCount() > 0) treeContainer.remove(0);
		AdvancedLabel waitLabel = new AdvancedLabel(Util.msg("signin.please.wait.dialog.message"), SwingConstants.CENTER);
		waitLabel.setAntialiased(true);
		waitLabel.setBackground(UIManager.getColor("window"));
		waitLabel.setOpaque(true);
		waitLabel.setFont(new Font("Dialog", Font.ITALIC, 18));
		waitLabel.setBorder(BorderFactory.createEtchedBorder());

		treeContainer.add(waitLabel);
		treeContainer.validate();

		// The instance initializer runs on the calling thread while the thread is constructed, so
		// its id is recorded before start; a later startList call overwrites it and makes this
		// thread stale.
		new Thread(ApplicationFrame.THREAD_GROUP, "SiteLister")
		{
			{
				// track this thread, there may be multiple running, and
				// we want to ignore all but the last created
				lastSiteListerThreadId = getId();
			}

			public void run()
			{
				try
				{
					// retrieve list of files under the root
					ServerFile[] files = root.list(true);
					// get rid of files, we only need directories
					files = ServerFile.filter(files, new ServerFileFilter() {
						public boolean accept(ServerFile file)
						{
							try
							{
								// Keeps only files whose type is 2, the same value getIcon checks
								// before giving a folder icon; a file whose type lookup throws is
								// dropped.
								return file.getType() == 2;
							}
							catch (FilestoreException e)
							{
								return false;
							}
						}});

					// show list
					final JTree tree = buildTree(root, files);
					tree.addTreeSelectionListener(new TreeSelectionListener() {
						public void valueChanged(TreeSelectionEvent e)
						{
							TreePath path = e.getNewLeadSelectionPath();
							if (path != null)
							{
								DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
								Object userObject = node.getUserObject();

								String text = null;
								if (userObject instanceof ServerFile)
								{
									// selectedPath is updated even if the URL lookup fails; the
									// label is then set to null text.
									selectedPath = (ServerFile) userObject;
									try
									{
										text = ((ServerFile) userObject).getURL().toString();
									}
									catch (FilestoreException ex)
									{
										ex.printStackTrace();
									}
								}

								selectedPathLabel.setText(text);
							}
						}
					});
					treeLabel.setLabelFor(tree);
					// A stale thread skips installing its tree, so a slow listing of an earlier
					// site cannot replace a newer one.
					if (lastSiteListerThreadId == getId())
					{
						SwingUtilities.invokeLater(new Runnable() {
							public void run()
							{
								// Selecting row 0, the root, fires the selection listener, so
								// selectedPath and the label start at the root before the user
								// clicks anything.
								tree.setSelectionRow(0);
								treeContainer.remove(0);
								treeContainer.add(new JScrollPane(tree));
								treeContainer.validate();
							}});
					}
				}
				catch (FilestoreException e)
				{
					e.printStackTrace();
					// Computed here on the worker thread because the finally block may reset the
					// id to 0 before the queued runnable runs.
					final boolean current = lastSiteListerThreadId == getId();
					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
							if (current)
							{
								treeContainer.removeAll();
								treeContainer.validate();
								treeContainer.repaint();
							}
							// The error message is shown even for a stale thread; only clearing
							// the container depends on the thread being current.
							JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("server.error.message"), Util.msg("server.error.title"), JOptionPane.ERROR_MESSAGE);
						}});
				}
				finally
				{
					// reset
					if (lastSiteListerThreadId == getId())
						lastSiteListerThreadId = 0;
				}
			}
		}.start();
	}

	/**
	 * Build a tree out of a list of server file objects.
	 */
	public JTree buildTree(ServerFile root, ServerFile[] files)
	{
		RelativePathTree tree = new RelativePathTree(root)
		{
			// The root node shows its full URL, falling back to its path if the URL lookup fails;
			// every other ServerFile node shows only its name.
			public String getText(Object userObject)
			{
				if (userObject instanceof ServerFile)
				{
					if (userObject == root)
					{
						try
						{
							return root.getURL().toString();
						}
						catch (FilestoreException e)
						{
							return root.getPath();
						}
					}
					else
						return ((ServerFile) userObject).getName();
				}
				else
					return super.getText(userObject);
			}

			public Icon getIcon(Object userObject)
			{
				if (userObject instanceof ServerFile)
				{
					try
					{
						if (((ServerFile) userObject).getType() != 2)
							return null;
						else
							return UIManager.getIcon("Tree.closedIcon");
					}
					catch (FilestoreException e)
					{
						e.printStackTrace();
					}
				}

				return null;
			}
		};

		// Single selection keeps selectedPath tied to one node.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		// sort the array by path
		Arrays.sort(files, new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					// Case-insensitive sorting by local path puts each path after its prefixes,
					// for example "docs" before "docs/img", before the nodes are added.
					return String.CASE_INSENSITIVE_ORDER.compare(
						((ServerFile) o1).getLocalPath(),
						((ServerFile) o2).getLocalPath());
				}
			});

		for (int i = 0; i < files.length; i++)
			tree.addNode(files[i], files[i].getLocalPath());

		// Expands only the root row, so the first level of directories is visible when the tree
		// appears.
		tree.expandRow(0);

		// send back the tree
		return tree;
	}

	/**
	 * Get the selected path.
	 */
	public ServerFile getSelectedPath()
	{
		// Null if no ServerFile node was ever selected.
		return selectedPath;
	}
}

/*
 * Builds a panel that lets the user pick a site either from a site browser rooted at the default
 * site directory or from a standard file chooser. Two radio buttons switch a CardLayout between
 * the two. The browser keeps a combo box of visited directories as a path from its root, lists the
 * subdirectories of the current one, and fills a name field from the list selection.
 * getSelectedSite asks whichever card is active for its file and stores which chooser was used in
 * Preferences; init reads that value back to pick the first card. Both choosers have their own
 * Open and Cancel buttons hidden.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.Site;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * Chooser which lets the user pick between SiteBuilder sites and a normal Java
 * JFileChooser. The Open and Cancel buttons of both choosers are hidden.
 * 
 * @see SiteChooser
 */
public class SiteChooserPane extends JPanel
{
	/** File chooser displayed on the card */
	private SiteBuilderFileChooser fileChooser;
	/**
	 * Site browser card; its current directory is handed to the file chooser when the user
	 * switches to the standard chooser.
	 */
	private SiteChooser siteChooser;
	/**
	 * Its selected state decides which card getSelectedSite reads and which chooser name is saved.
	 */
	private JRadioButton sbSites;

	/**
	 * Directory browser listing every subdirectory of currentDir, sites and plain folders alike.
	 * Entry 0 of lookIn is the root, and each later entry is one level deeper.
	 */
	private class SiteChooser extends JPanel
	{
		private File root;
		private JComboBox lookIn;
		private JList siteList;
		private JTextField siteName;
		private int indent;
		/**
		 * Directory whose subfolders are listed; a name typed into siteName is resolved against
		 * it.
		 */
		private File currentDir;
		private JButton open;
		private JButton cancel;
		private JPanel buttonPanel;

		public SiteChooser(File root)
		{
			this.root = root;
			init();
			// The list is filled before root becomes the first lookIn entry, and the up button
			// never moves above that entry.
			populateSiteList(getSites(root));
			lookIn.addItem(root);

			currentDir = root;
		} // SiteChooser

		private void init()
		{
			setLayout(new GridBagLayout());

			AdvancedLabel label = new AdvancedLabel(Util.msg("look.in"));
			GridBagConstraints c = new GridBagConstraints();

			add(label, c);

			// Create and position the combo box
			c.insets = new Insets(6, 6, 6, 6);
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;

			lookIn = new JComboBox();
			lookIn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Picking an earlier entry drops every deeper one. For example, with [root, a,
					// a/b] and index 0 chosen, entries are removed from the end until one is left.
					int curIndex = lookIn.getSelectedIndex();

					while (lookIn.getItemCount() != curIndex + 1)
					{
						lookIn.removeItemAt(lookIn.getItemCount() - 1);
					}

					// The selected entry becomes the current directory and the list is rebuilt
					// from it.
					currentDir = (File)lookIn.getSelectedItem();
					populateSiteList(getSites(currentDir));
				} // actionPerformed
			});

			label.setLabelFor(lookIn);

			add(lookIn, c);

			// Create the toolbar
			JToolBar toolbar = new JToolBar();
			toolbar.setFloatable(false);
			toolbar.setRollover(true);
			toolbar.setBorderPainted(true);

			// Add the up button
			JButton upButton = new JButton(UIManager.getIcon("FileChooser.upFolderIcon"));
			toolbar.add(upButton);
			upButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					int curIndex = lookIn.getSelectedIndex();

					// Index 0 is the root, so there is nothing above it; -1 means nothing is
					// selected.
					if (curIndex < 1)
					{
						return;
					}

					// Selecting the previous entry triggers the lookIn action listener, which
					// trims the deeper entries and reloads the list.
					lookIn.setSelectedIndex(curIndex - 1);
				} // actionPerformed
			});

			// Add the delete button
			JButton deleteButton = new JButton(Util.getIcon("DeleteSite.gif"));
			deleteButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					File file = (File)siteList.getSelectedValue();
					// Only folders that Site.isSite accepts can be deleted; selecting a plain
					// folder does nothing.
					if (Site.isSite(file))
					{
						if (JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg(
								"delete.site.warning", file.getName()), Util.msg("warning"),
								JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
						{
							// Removes the whole site tree, then refreshes the listing and takes
							// the site out of the recent-site history.
							deleteFile(file);
							populateSiteList(getSites(currentDir));
							ApplicationFrame.getInstance().removeFromRecentSiteHistory(file);
						} // if - yes
					} // if - site
				} // actionPerformed
			});
			toolbar.add(deleteButton);

			// REMAINDER makes the toolbar the last cell of the first row, after the label and
			// combo box.
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			add(toolbar, c);

			// Generate the Site list

			siteList = new JList();
			// Items fill a column top to bottom, then wrap into further columns.
			siteList.setLayoutOrientation(JList.VERTICAL_WRAP);

			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			add(new JScrollPane(siteList), c);

			// Add the text field for the names
			c.gridwidth = 1;
			c.weightx = 0;
			c.weighty = 0;
			c.fill = GridBagConstraints.NONE;
			label = new AdvancedLabel(Util.msg("site.name"));
			add(label, c);

			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;

			siteName = new JTextField();
			add(siteName, c);

			label.setLabelFor(siteName);

			buttonPanel = new JPanel(new FlowLayout());
			open = new JButton(Util.msg("open"));
			open.setActionCommand("ApproveSelection");
			buttonPanel.add(open);

			c.weightx = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			cancel = new JButton(Util.msg("cancel"));
			cancel.setActionCommand("CancelSelection");
			c.gridwidth = GridBagConstraints.REMAINDER;
			buttonPanel.add(cancel);

			add(buttonPanel, c);

			// Set up the renderers
			DefaultListCellRenderer renderer = new DefaultListCellRenderer()
			{
				// List renderer that shows only the folder name, with a site icon or the platform
				// directory icon.
				public Component getListCellRendererComponent(JList list, Object value, int index,
						boolean isSelected, boolean cellHasFocus)
				{
					JLabel result = (JLabel)super.getListCellRendererComponent(list, value, index,
							isSelected, cellHasFocus);

					if (value instanceof File)
					{
						File file = (File)value;

						result.setText(file.getName());

						if (Site.isSite(file))
						{
							result.setIcon(Site.getIcon(16, 2));
						}
						else
						{
							result.setIcon(UIManager.getIcon("FileView.directoryIcon"));
						}
					}

					return result;
				}
			};

			siteList.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					if (e.getClickCount() == 2)
					{
						// locationToIndex gives -1 for an empty list, so a double click on empty
						// space does nothing.
						int index = siteList.locationToIndex(e.getPoint());
						if (index < 0)
						{
							return;
						}
						// Double click descends into the clicked folder. It is appended to lookIn
						// and selected, so the combo listener sees it as the last entry and trims
						// nothing.
						currentDir = (File)siteList.getModel().getElementAt(index);
						populateSiteList(getSites(currentDir));

						lookIn.addItem(currentDir);
						lookIn.setSelectedItem(currentDir);
					}
				}
			});

			siteList.addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					File file = (File)siteList.getSelectedValue();

					// The list is cleared whenever its model is replaced, so the name field then
					// becomes empty too.
					if (file != null)
					{
						siteName.setText(file.getName());
					}
					else
					{
						siteName.setText("");
					}
				}
			});

			siteList.setCellRenderer(renderer);

			renderer = new DefaultListCellRenderer()
			{
				// Renderer for lookIn entries that indents each icon by index + 1, so deeper
				// entries sit further right. The closed combo display is rendered with index -1,
				// which gives 0.
				public Component getListCellRendererComponent(JList list, Object value, int index,
						boolean isSelected, boolean cellHasFocus)
				{
					JLabel result = (JLabel)super.getListCellRendererComponent(list, value, index,
							isSelected, cellHasFocus);

					if (value instanceof File)
					{
						File file = (File)value;

						result.setText(file.getName());

						if (Site.isSite(file))
						{
							result.setIcon(new IndentIcon(Site.getIcon(16, 2), index + 1));
						}
						else
						{
							result.setIcon(new IndentIcon(UIManager
									.getIcon("FileView.directoryIcon"), index + 1));
						}
					}

					return result;
				}
			};

			lookIn.setRenderer(renderer);
		} // init

		public File getSelectedFile()
		{
			String siteToOpen = siteName.getText();

			// A typed name takes precedence over the list selection and is resolved against
			// currentDir without checking that it exists. For example, currentDir /sites and name
			// "blog" give /sites/blog.
			if (siteToOpen == null || siteToOpen.trim().equals(""))
			{
				return (File)siteList.getSelectedValue();
			}
			else
			{
				return new File(currentDir, siteToOpen);
			}
		} // getSelectedFile

		public File getCurrentDirectory()
		{
			return currentDir;
		} // getCurrentDirectory

		private File[] getSites(File currentDir)
		{
			// Returns null for a missing path or a plain file; populateSiteList then shows an
			// empty list.
			if ((currentDir == null) || (!currentDir.exists()) || (!currentDir.isDirectory()))
			{
				return null;
			}

			// listFiles can also return null, for example on an I/O error, and populateSiteList
			// handles that the same way.
			File[] files = currentDir.listFiles(new java.io.FileFilter()
			{
				public boolean accept(File pathname)
				{
					if (pathname.isDirectory())
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			});

			return files;
		} // getSites

		private void populateSiteList(File[] files)
		{
			// A fresh model on every call clears both the old entries and the selection.
			DefaultListModel model = new DefaultListModel();
			siteList.setModel(model);

			if (files == null)
			{
				return;
			}

			for (int i = 0; i < files.length; i++)
			{
				model.addElement(files[i]);
			}
		}

		/**
		 * The buttons carry the JFileChooser command strings ApproveSelection and CancelSelection,
		 * so one listener can tell them apart.
		 */
		public void addActionListener(ActionListener listener)
		{
			open.addActionListener(listener);
			cancel.addActionListener(listener);
		}

		public void setControlButtonsAreShown(boolean show)
		{
			buttonPanel.setVisible(show);
			revalidate();
		} // setControlButtonsAreShown
	} // SiteChooser

	/**
	 * Constructor which creates the chooser widgets for Sites and Files.
	 */
	public SiteChooserPane()
	{
		init();
	} // SiteChooserPane

	/**
	 * Initializes the GUI
	 */
	private void init()
	{
		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;

		// Create the button group
		ButtonGroup radioButtons = new ButtonGroup();

		// Add the first radio button
		sbSites = new JRadioButton();

		// Configure the button
		LabelInfo.configureButton(sbSites, Util.msg("sitebuilder.sites.label"));

		// Add the second
		JRadioButton stdChooser = new JRadioButton();

		// Configure the button
		LabelInfo.configureButton(stdChooser, Util.msg("standard.chooser"));

		radioButtons.add(sbSites);
		radioButtons.add(stdChooser);

		// Create the panel for the buttons
		JPanel radioButtonPanel = new JPanel(new GridBagLayout());
		radioButtonPanel.setBorder(BorderFactory.createTitledBorder(Util.msg("find.site.in")));

		radioButtonPanel.add(sbSites, c);
		radioButtonPanel.add(stdChooser, c);

		// Add the panel to this panel
		c = new GridBagConstraints();

		// Keeps the default insets so they can be restored for the card panel after the radio
		// panel is added with padding.
		Insets insets = c.insets;
		c.insets = new Insets(6, 6, 6, 6);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		add(radioButtonPanel, c);

		c.insets = insets;

		// Create the main file chooser panel
		final CardLayout cardLayout = new CardLayout();
		final JPanel mainPanel = new JPanel(cardLayout);

		// The file chooser starts in the parent of the stored site path, or else in the default
		// site directory.
		fileChooser = new SiteBuilderFileChooser(getDefaultPath());
		mainPanel.add(fileChooser, "fileChooser");

		siteChooser = new SiteChooser(Util.getDefaultSiteDirectory());
		mainPanel.add(siteChooser, "siteChooser");

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		add(mainPanel, c);

		String chooser = Preferences.get(Preferences.KEY_SITE_CHOOSER);

		// The site card is shown first only if the saved choice is SiteChooser and the default
		// path equals the default site directory or is one of its ancestors. For example, with
		// site directory /h/sites, a default path of /h qualifies but /other does not.
		if (chooser.equals("SiteChooser")
				&& (Util.getDefaultSiteDirectory().equals(getDefaultPath()) || isParentOf(Util
						.getDefaultSiteDirectory(), getDefaultPath())))
		{
			sbSites.setSelected(true);
			cardLayout.show(mainPanel, "siteChooser");
		}

		// Otherwise the standard chooser stays visible, because CardLayout shows the first card
		// added.
		if (sbSites.isSelected() == false)
		{
			stdChooser.setSelected(true);
		}

		sbSites.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				if (sbSites.isSelected())
				{
					cardLayout.show(mainPanel, "siteChooser");
				}
			}
		});

		stdChooser.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				if (stdChooser.isSelected())
				{
					// Opens the file chooser in the folder the browser was showing, so switching
					// cards keeps the user's place.
					fileChooser.setCurrentDirectory(siteChooser.getCurrentDirectory());

					cardLayout.show(mainPanel, "fileChooser");
				}
			}
		});

		// Add the SiteBuilder site filter
		FileFilter filter = new FileFilter()
		{
			/**
			 * A file is accepted if it is a directory.
			 * 
			 * @param f
			 *            The file to check
			 * @return true if the file is acceptable
			 */
			public boolean accept(File f)
			{
				// Only directories pass, because sites are folders; plain files are hidden in the
				// standard chooser.
				return (f.isDirectory());
			} // accept

			public String getDescription()
			{
				return Util.msg("sitebuilder.sites");
			} // getDescription
		}; // filter

		fileChooser.setFileFilter(filter);

		fileChooser.setFileView(new FileView()
		{
			/**
			 * Returns the icon for SiteBuilder sites
			 * 
			 * @param f
			 *            The file to get the icon for
			 * @return The icon for a SiteBuilder site
			 */
			public Icon getIcon(File f)
			{
				// Returns a site icon only for non-floppy paths that Site.isSite accepts; null
				// lets the chooser use its default icon.
				if ((fileChooser.getFileSystemView().isFloppyDrive(f) == false) && (Site.isSite(f)))
				{
					return Site.getIcon(16, 2);
				}

				return null;
			} // getIcon
		}); // fileView

		// Directories must be selectable, because a site is chosen as a folder.
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

		ActionListener approveSelectionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (e.getActionCommand().equals("ApproveSelection"))
				{
					File path = null;

					if (sbSites.isSelected() == false)
					{
						path = fileChooser.getSelectedFile();
					}
					else
					{
						path = siteChooser.getSelectedFile();
					}

					// Save the type of site chooser that is being used
					if (sbSites.isSelected() == false)
					{
						Preferences.set(Preferences.KEY_SITE_CHOOSER, "FileChooser");
					}
					else
					{
						Preferences.set(Preferences.KEY_SITE_CHOOSER, "SiteChooser");
					}
				} // approveSelection
			} // actionPerformed
		}; // approveSelectionListener

		AbstractAction cancelSelectionAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
			} // actionPerformed
		}; // cancelSelectionAction

		fileChooser.setControlButtonsAreShown(false);

		siteChooser.setControlButtonsAreShown(false);
		// Gives the site card the same preferred size as the file chooser, so both cards ask for
		// the same space.
		siteChooser.setPreferredSize(fileChooser.getPreferredSize());
	} // init

	/**
	 * Gets the currently selected site or file.
	 * 
	 * @return The selected file or folder
	 */
	public File getSelectedSite()
	{
		// The standard chooser's own selection is used unless the site card is active.
		File path = null;

		if (sbSites.isSelected() == false)
		{
			path = fileChooser.getSelectedFile();
		}
		else
		{
			path = siteChooser.getSelectedFile();
		}

		// Save the type of site chooser that is being used
		if (sbSites.isSelected() == false)
		{
			Preferences.set(Preferences.KEY_SITE_CHOOSER, "FileChooser");
		}
		else
		{
			Preferences.set(Preferences.KEY_SITE_CHOOSER, "SiteChooser");
		}

		return path;
	}

	/**
	 * Walks up the parents of child recursively and is true only when parent is a strict ancestor.
	 * Paths are compared with File.equals, without canonicalizing them. For example, with /a/b/c
	 * and /a, the check first sees /a/b and then /a, which matches.
	 */
	private boolean isParentOf(File child, File parent)
	{
		if (child == null)
		{
			return false;
		}

		File parentFile = child.getParentFile();

		if (parentFile == null)
		{
			return false;
		}

		if (parentFile.equals(parent))
		{
			return true;
		}

		return isParentOf(parentFile, parent);
	} // isParentOf

	/**
	 * Depth-first delete: children go first, because File.delete does not remove a non-empty
	 * directory.
	 */
	private void deleteFile(File file)
	{
		// Recursively delete children
		if (file.isDirectory())
		{
			File[] files = file.listFiles();

			for (int i = 0; files != null && i < files.length; i++)
			{
				deleteFile(files[i]);
			}
		}

		file.delete();
	} // deleteFile

	/**
	 * Gets the default path
	 * 
	 * @return The parent of the stored site path if it exists, otherwise the default site
	 *         directory
	 */
	private static File getDefaultPath()
	{
		// Uses the parent of the stored site path when that path exists, or else the default site
		// directory.
		File path = Preferences.getFile(Preferences.KEY_SITE_PATH);

		if ((path != null) && (path.exists()))
		{
			path = path.getParentFile();
		}
		else
		{
			path = Util.getDefaultSiteDirectory();
		}

		return path;
	} // getDefaultPath

	/**
	 * Sets the default path
	 * 
	 * @param file
	 *            The default path
	 */
	private static void setDefaultPath(File file)
	{
		Preferences.setFile(Preferences.KEY_SITE_PATH, file);
	} // setDefaultPath

} // SiteChooserPane

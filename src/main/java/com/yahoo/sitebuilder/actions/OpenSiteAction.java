/*
 * Opens a site by first closing the current one through the window's close-site action, then
 * showing a dialog with two choosers stacked in a card layout: a standard file chooser and a panel
 * that browses directories under the default site directory. Both choosers report to one shared
 * listener. On approval it opens the chosen path if it is a site, or otherwise moves into it, and
 * it records in the preferences which chooser was used. Opening runs on a background thread,
 * stores the path as the next default location and then runs an optional follow-up task, handing
 * it the site when it is a SiteRunnable.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.IndentIcon;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.SiteRunnable;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.site.Site;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * This class is responsible for opening a site in the
 * SiteBuilder application.
 *
 */

public class OpenSiteAction extends AbstractAction {

	public OpenSiteAction(SiteBuilderWindow window, String key) {
		super(window, key);
	}
	/**
	 * Starts the close-then-open sequence with no follow-up task.
	 */
	public void actionPerformed(ActionEvent e) {
		openSite(null);
	}

	/**
	 * Directory browser panel. lookIn holds the chain of directories entered, one entry per level
	 * with the root at index 0, so an entry's index is its depth. The list shows the
	 * subdirectories of currentDir, and the text field names the entry to open relative to
	 * currentDir.
	 */
	private class SiteChooser extends JPanel {

		private File root;
		private JComboBox lookIn;
		private JList siteList;
		private JTextField siteName;
		private int indent;
		/**
		 * Directory whose subdirectories the list shows. getSelectedFile resolves typed names
		 * against it, and the shared dialog listener falls back to it when nothing is typed or
		 * selected.
		 */
		private File currentDir;
		private JButton open;
		private JButton cancel;

		/**
		 * init must run first because populateSiteList and the lookIn calls use the components it
		 * creates; the root then becomes the first lookIn entry, which the up button treats as the
		 * top.
		 */
		public SiteChooser(File root) {
			this.root = root;
			init();
			populateSiteList(getSites(root));
			lookIn.addItem(root);
			currentDir = root;
		}

		private void init() {
			setLayout(new GridBagLayout());

			// The root directory selection choice
			AdvancedLabel label = new AdvancedLabel(Util.msg("look.in"));
			// One constraints object is changed between adds; GridBagLayout copies the constraints
			// on each add, so later changes never alter components already placed.
			GridBagConstraints c = new GridBagConstraints();
			add(label, c);
			c.insets = new Insets(6, 6, 6, 6);
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			lookIn = new JComboBox();
			label.setLabelFor(lookIn);
			add(lookIn, c);

			// The toolbar with buttons
			JToolBar toolbar = new JToolBar();
			toolbar.setFloatable(false);
			toolbar.setRollover(true);
			toolbar.setBorderPainted(true);

			// The up button
			JButton upButton = new JButton(UIManager.getIcon("FileChooser.upFolderIcon"));
			toolbar.add(upButton);
			upButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Index 0 is the root, so there is nothing above it; otherwise selecting the
					// previous entry makes the lookIn listener trim everything after it.
					int curIndex = lookIn.getSelectedIndex();
					if (curIndex < 1) {
						return;
					} else {
						lookIn.setSelectedIndex(curIndex-1);
					}
				}
			});
			// Selecting an entry cuts the combo box back to that entry. For example, with entries
			// root, a, b and a chosen (index 1), b is removed, currentDir becomes a and the list
			// shows a's subdirectories. The up button is enabled only above the root.
			lookIn.addActionListener(new ActionListener() {
				public void actionPerformed (ActionEvent e) {
					int curIndex = lookIn.getSelectedIndex();
					while (lookIn.getItemCount() != curIndex+1) {
						lookIn.removeItemAt(lookIn.getItemCount()-1);
					}
					currentDir = (File)lookIn.getSelectedItem();
					populateSiteList(getSites(currentDir));
					if (lookIn.getSelectedIndex() < 1) {
						upButton.setEnabled(false);
					} else {
						upButton.setEnabled(true);
					}
				}
			});

			// The delete button
			JButton deleteButton =
				new JButton(Util.getIcon("DeleteSite.gif"));
			deleteButton.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Only entries that Site.isSite accepts are deleted, and only after
							// the user confirms; plain directories are ignored. The whole tree is
							// removed, the list is reloaded from currentDir and the path is
							// dropped from the recent-site history.
							File file = (File)siteList.getSelectedValue();
							if (file == null) {
                                                                JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("no.site.selected.warning"),
                                                                                        Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
								return;
							}
							if (Site.isSite(file)) {
								if (JOptionPane.showConfirmDialog(Util.getActiveWindow(),
												Util.msg("delete.site.warning", file.getName()), Util.msg("warning"),
                                                                                                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
									deleteFile(file);
									populateSiteList(getSites(currentDir));
                                                                        ApplicationFrame.getInstance().removeFromRecentSiteHistory(file);
								}
							}
						}
					});
			toolbar.add(deleteButton);
			// REMAINDER ends the first row after the toolbar, so the list starts a row of its own.
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			add(toolbar, c);

			// The list of files in the current directory
			siteList = new JList();
			// VERTICAL_WRAP fills columns top to bottom and then wraps into further columns, like
			// a file chooser's list view.
			siteList.setLayoutOrientation(JList.VERTICAL_WRAP);
			siteList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			c.weightx = 1;
			// The list takes all extra width and height when the dialog is resized.
			c.weighty = 1;
			c.fill = GridBagConstraints.BOTH;
			add(new JScrollPane(siteList), c);

			// The name of the selected site in the current directory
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

			// The buttons
			JPanel buttonPanel = new JPanel(new FlowLayout());
			open = new JButton(Util.msg("open"));
			// The action commands mirror JFileChooser's, so the shared listener tells Open from
			// Cancel the same way for both choosers.
			open.setActionCommand(JFileChooser.APPROVE_SELECTION);
			buttonPanel.add(open);
			c.weightx = 0;
			// The button panel sits on its own row, pushed to the right edge.
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			cancel = new JButton(Util.msg("cancel"));
			cancel.setActionCommand(JFileChooser.CANCEL_SELECTION);
			c.gridwidth = GridBagConstraints.REMAINDER;
			buttonPanel.add(cancel);

			add(buttonPanel, c);

			// Now set the renderers for the list and combo box
			DefaultListCellRenderer renderer =
				new DefaultListCellRenderer() {

					// Shows only the directory's name, with the site icon for sites and the look
					// and feel's folder icon for anything else.
					public Component getListCellRendererComponent(JList list, Object value,
							int index, boolean isSelected, boolean cellHasFocus) {
						JLabel result = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected,
								cellHasFocus);
						if (value instanceof File) {
							File file = (File)value;
							result.setText(file.getName());
							if (Site.isSite(file)) {
								result.setIcon(Site.getIcon(16, 2));
							} else {
								result.setIcon(UIManager.getIcon("FileView.directoryIcon"));
							}
						}
						return result;
					}
				};
			siteList.addMouseListener(
					new MouseAdapter() {
						public void mouseClicked(MouseEvent e) {
							// A double-click on a plain directory, or on a site holding a nested
							// site, moves into it. It becomes currentDir and is appended to lookIn
							// as the deepest entry; selecting that entry also fires the lookIn
							// listener. A double-click on an ordinary site clicks Open instead.
							if (e.getClickCount() == 2) {
								int index = siteList.locationToIndex(e.getPoint());
								// Nothing to open when the list is empty
								if (index < 0) {
									return;
								}
								File selected = (File)siteList.getModel().getElementAt(index);
								if (!Site.isSite(selected) || Site.containsNestedSite(selected)) {
									currentDir = selected;
									populateSiteList(getSites(currentDir));
									lookIn.addItem(currentDir);
									lookIn.setSelectedItem(currentDir);
								} else {
									// doClick(0) fires the Open button's listeners at once, with
									// no visible press delay.
									open.doClick(0);
								}
							}
						}
					});
			// Keeps the name field in step with the list. Clearing the selection, which happens
			// whenever the model is replaced, empties the field.
			siteList.addListSelectionListener(
					new ListSelectionListener() {
						public void valueChanged(ListSelectionEvent e) {
							File file = (File)siteList.getSelectedValue();
							if (file != null) {
								siteName.setText(file.getName());
							} else {
								siteName.setText("");
							}
						}
					});
			siteList.setCellRenderer(renderer);

			renderer = new DefaultListCellRenderer() {
				// Same labels as the list renderer, but each icon is wrapped in IndentIcon with
				// index+1, so deeper lookIn entries are indented further. For example, the entry
				// at index 2 gets 3, and the closed box, which Swing renders with index -1, gets
				// 0.
				public Component getListCellRendererComponent(JList list, Object value,
						int index, boolean isSelected, boolean cellHasFocus) {
					JLabel result = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, 
							cellHasFocus);
					if (value instanceof File) {
						File file = (File)value;
						result.setText(file.getName());
						if (Site.isSite(file)) {
							result.setIcon(new IndentIcon(Site.getIcon(16, 2), index+1));
						} else {
							result.setIcon(new IndentIcon(UIManager.getIcon("FileView.directoryIcon"), 
										index+1));
						}
					}
					return result;
				}
			};
			lookIn.setRenderer(renderer);
		}

		/**
		 * A typed name wins and is resolved against currentDir even if no such entry is listed.
		 * With a blank field the list selection is used, which may be null.
		 */
		public File getSelectedFile() {
			String siteToOpen = siteName.getText();
			if (siteToOpen == null || siteToOpen.trim().equals("")) {
				return (File)siteList.getSelectedValue();
			} else {
				return new File(currentDir, siteToOpen);
			}
		}

		public File getCurrentDirectory() {
			return currentDir;
		}

		/**
		 * Uses the same rule as the double-click handler: plain directories and sites holding
		 * nested sites are entered; any other site leaves the view unchanged.
		 */
		public void setCurrentDirectory(File path) {
			if (!Site.isSite(path) || Site.containsNestedSite(path)) {
				currentDir = path;
				populateSiteList(getSites(currentDir));
				lookIn.addItem(currentDir);
				lookIn.setSelectedItem(currentDir);
			}
		}

		/**
		 * Returns null for a null, missing or non-directory path. Otherwise it returns only the
		 * immediate subdirectories, in whatever order listFiles gives, and that may itself be null
		 * if listing fails.
		 */
		private File[] getSites(File currentDir) {
			if (currentDir == null) {
				return null;
			}
			if (!currentDir.exists()) {
				return null;
			}
			if (!currentDir.isDirectory()) {
				return null;
			}
			File[] files = currentDir.listFiles(
					new java.io.FileFilter() {
						public boolean accept(File pathname) {
							if (pathname.isDirectory()) {
								return true;
							} else {
								return false;
							}
						}
					});
			return files;
		}

		/**
		 * A new empty model is always installed first, so null input yields an empty list rather
		 * than stale entries.
		 */
		private void populateSiteList(File[] files) {
			DefaultListModel model = new DefaultListModel();
			siteList.setModel(model);
			if (files == null) {
				return;
			}
			for(int i=0; i<files.length; i++) {
				model.addElement(files[i]);
			}
		}

		/**
		 * Both buttons feed the same listener, which tells them apart by action command.
		 */
		public void addActionListener(ActionListener listener) {
			open.addActionListener(listener);
			cancel.addActionListener(listener);
		}
	}

	/**
	 * The dialog is shown from the Runnable handed to closeSite rather than directly, so it
	 * follows the close step. afterAction is passed through to the thread that opens the site.
	 */
	public void openSite(final Runnable afterAction) {
		((CloseSiteAction)Util.getAction(window, "closeSite")).closeSite(true,
				new Runnable() {
					public void run() {
						openLocalSite(afterAction);
					}
				});
	}

	private void openLocalSite(final Runnable afterAction) {
		// The file-name label text is swapped before the file chooser is built so its UI picks up
		// the site wording; the finally block puts the old value back once setVisible returns.
		String oldFileLabel = UIManager.getString("FileChooser.fileNameLabelText");
		UIManager.put("FileChooser.fileNameLabelText", Util.msg("site.name.label"));
		try {
			JDialog openSiteDialog = new ModalDialog(ApplicationFrame.getInstance(),
					Util.msg("openSite.dialog.title"));
			Container container = openSiteDialog.getContentPane();
			container.setLayout(new GridBagLayout());

			// Start with the radio buttons group so the user can 
			// decide what chooser to use
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1;
			ButtonGroup radioButtons = new ButtonGroup();
			JRadioButton sbSites = new JRadioButton();
			LabelInfo.configureButton(sbSites, Util.msg("sitebuilder.sites.label"));
			JRadioButton stdChooser = new JRadioButton();
			LabelInfo.configureButton(stdChooser, Util.msg("standard.chooser"));
			radioButtons.add(sbSites);
			radioButtons.add(stdChooser);
			JPanel radioButtonPanel = new JPanel(new GridBagLayout());
			radioButtonPanel.setBorder(BorderFactory.createTitledBorder(Util.msg("find.site.in")));
			radioButtonPanel.add(sbSites, c);
			radioButtonPanel.add(stdChooser, c);
			// A fresh constraints object is used here. Its default insets are saved so the chooser
			// panel can be added without the 6-pixel margin given to the radio panel.
			c = new GridBagConstraints();
			Insets insets = c.insets;
			c.insets = new Insets(6,6,6,6);
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;

			container.add(radioButtonPanel, c);

			c.insets = insets;

			// Now for the choosers.
			// First set up the panel to contain the two choosers and 
			// initialize the card layout for showing the proper one
			CardLayout cardLayout = new CardLayout();
			JPanel mainPanel = new JPanel(cardLayout);

			// Now, set up the SiteBuilder file chooser
			final JFileChooser fileChooser =
				new SiteBuilderFileChooser(getDefaultPath());
			mainPanel.add(fileChooser, "fileChooser");

			// Now, set up the SiteBuilder specific site chooser
			final SiteChooser siteChooser = new SiteChooser(Util.getDefaultSiteDirectory());
			mainPanel.add(siteChooser, "siteChooser");
			container.add(mainPanel, c);

			// Now initialize the choice for which chooser to show as the
			// default one
			String chooser = Preferences.get(Preferences.KEY_SITE_CHOOSER);
			// If the current directory is the default SiteBuilder site directory
			// then bring up the SiteBuilder chooser
			if (chooser.equals("SiteChooser")) {
				if (Util.getDefaultSiteDirectory().equals(getDefaultPath()) ||
						isParentOf(Util.getDefaultSiteDirectory(), getDefaultPath())) {
					sbSites.setSelected(true);
					cardLayout.show(mainPanel, "siteChooser");
				}
			}
			if (!sbSites.isSelected()) {
				stdChooser.setSelected(true);
			}

			// Now, add the listeners to the radio buttons so that we swap out
			// the card layout to show the user the correct chooser
			sbSites.addChangeListener(
					new ChangeListener() {
						public void stateChanged(ChangeEvent e) {
							if (sbSites.isSelected()) {
								if (!siteChooser.isVisible()) {
									cardLayout.show(mainPanel, "siteChooser");
								}
							}
						}
					});
			stdChooser.addChangeListener(
					new ChangeListener() {
						public void stateChanged(ChangeEvent e) {
							if (stdChooser.isSelected()) {
								if (!fileChooser.isVisible()) {
									cardLayout.show(mainPanel, "fileChooser");
								}
							}
						}
					});

			// Sites are directories, so the standard chooser lists directories only.
			FileFilter filter =
				new FileFilter() {
					public boolean accept(File f) {
						return f.isDirectory();
					}

					public String getDescription() {
						return Util.msg("sitebuilder.sites");
					}
				};
			fileChooser.setFileFilter(filter);
			fileChooser.setFileView(
					new FileView() {
						// Sites are not traversable, so a double-click selects them instead of
						// entering them, unless they hold a nested site. Floppy drives skip the
						// Site checks and keep the default behaviour.
						public Boolean isTraversable(File f) {
							if (!fileChooser.getFileSystemView().isFloppyDrive(f)) {
								if (Site.isSite(f)) {
									return Site.containsNestedSite(f);
								} else {
									return super.isTraversable(f);
								}
							} else {
								return super.isTraversable(f);
							}
						}

						// Returning null for anything but a site lets JFileChooser fall back to
						// the look and feel's icon.
						public Icon getIcon(File f) {
							Icon icon = null;
							if (!fileChooser.getFileSystemView().isFloppyDrive(f)) {
								if (Site.isSite(f)) {
									icon = Site.getIcon(16, 2);
								}
							}
							return icon;
						}
					});
			fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			ActionListener actionListener = new ActionListener() {
				// On approval the path comes from whichever chooser is selected, with the site
				// chooser falling back to its current directory. A site is opened; any other path
				// becomes the chooser's directory, and the site chooser ignores it unless it
				// passes its own entry rule. The chooser preference is saved on every approval,
				// whatever the outcome. Any other command, such as Cancel, disposes the dialog.
				public void actionPerformed(ActionEvent e) {
					if (e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
						File path = null;
						if (!sbSites.isSelected()) {
							path = fileChooser.getSelectedFile();
						} else {
							path = siteChooser.getSelectedFile();
							if (path == null) {
								path = siteChooser.currentDir;
							}
						}
						if (Site.isSite(path)) {
							openSite(path, openSiteDialog, afterAction);
						} else {
							if (!sbSites.isSelected()) {
								fileChooser.setCurrentDirectory(path);
							} else {
								siteChooser.setCurrentDirectory(path);
							}
						}
						if (!sbSites.isSelected()) {
							Preferences.set(Preferences.KEY_SITE_CHOOSER, "FileChooser");
						} else {
							Preferences.set(Preferences.KEY_SITE_CHOOSER, "SiteChooser");
						}
					} else {
						openSiteDialog.dispose();
					}
				}
			};
			fileChooser.addActionListener(actionListener);
			siteChooser.addActionListener(actionListener);
			// Bound to Escape below; it closes the dialog without opening anything.
			Action cancelAction = new javax.swing.AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					openSiteDialog.dispose();
				}
			};

			// Set the preferred size of the siteChooser panel to be
			// the same as the fileChooser.
			siteChooser.setPreferredSize(fileChooser.getPreferredSize());

			JRootPane rootPane = openSiteDialog.getRootPane();
			KeyStroke escape = KeyStroke.getKeyStroke("ESCAPE");
			// Util.removeKeyStroke runs on the root pane for each key before the dialog-wide
			// WHEN_IN_FOCUSED_WINDOW binding for that key is added.
			Util.removeKeyStroke(rootPane, escape);
			rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape,"cancel");
			rootPane.getActionMap().put("cancel", cancelAction);
			KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
			Util.removeKeyStroke(rootPane, enter);
			rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(enter,"enter");
			// Enter always sends an approve command to the shared listener, whichever chooser is
			// showing. The listener reads the radio buttons, not the event source, so naming
			// siteChooser as the source does not matter.
			rootPane.getActionMap().put("enter", new javax.swing.AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					actionListener.actionPerformed(new ActionEvent(siteChooser,
							ActionEvent.ACTION_PERFORMED, JFileChooser.APPROVE_SELECTION));
				}
			});

			openSiteDialog.pack();
			openSiteDialog.setVisible(true);
		} finally {
			UIManager.put("FileChooser.fileNameLabelText", oldFileLabel);
		}
	}

	/**
	 * Walks up child's parents recursively and returns true when parent is any proper ancestor,
	 * comparing with File.equals on the paths as given. For example, child a/b/c and parent a: a/b
	 * does not match, then a does, so the result is true. At a filesystem root, or for a null
	 * child, it returns false.
	 */
	private boolean isParentOf(File child, File parent) {
		if (child == null) {
			return false;
		}
		File parentFile = child.getParentFile();
		if (parentFile == null) {
			return false;
		}
		if (parentFile.equals(parent)) {
			return true;
		}
		return isParentOf(parentFile, parent);
	}

	/**
	 * Depth-first: children go before their directory, since File.delete does not remove a
	 * directory that still has entries. A null listing is treated as empty.
	 */
	private void deleteFile(File file) {
		if (!file.isDirectory()) {
			file.delete();
			return;
		}
		File[] files = file.listFiles();
		for(int i=0; files != null && i<files.length; i++) {
			deleteFile(files[i]);
		}
		file.delete();
	}

	/**
	 * A non-site path shows an error and leaves the dialog open. Otherwise the dialog is disposed
	 * and Site.openSite runs on a thread in the application's thread group. The path is saved and
	 * afterAction is run on that thread only when opening succeeds. An IllegalArgumentException is
	 * shown as "folder not found" on the event thread, and an IOException is passed to
	 * Util.reportException.
	 */
	private void openSite(final File path, JDialog openSiteDialog, final Runnable afterAction) {
		if (!Site.isSite(path)) {
                        JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("folder.not.site"), 
                                        Util.msg("error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		openSiteDialog.dispose();
		new Thread(ApplicationFrame.THREAD_GROUP, "SiteOpener") {
			public void run() {
				try {
					Site site = Site.openSite(path, ApplicationFrame.getInstance());
					Preferences.setFile(Preferences.KEY_SITE_PATH, path);
					if (afterAction != null) {
						if (afterAction instanceof SiteRunnable) {
							((SiteRunnable)afterAction).setSite(site);
						}
						afterAction.run();
					}
				} catch(IllegalArgumentException e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(Util.getActiveWindow(), 
									Util.msg("folder.not.found", Util.getDisplayPath(path)), 
									Util.msg("error"), JOptionPane.ERROR_MESSAGE);
						}
					});
                                } catch(IOException ex) {
                                        Util.reportException(ex);
				}
			}
		}.start();
	}

	/**
	 * Returns the parent of the last opened site if that site still exists, otherwise the default
	 * site directory. For example, a stored sites/mysite gives sites.
	 */
	private static File getDefaultPath() {
		File path;
		path = Preferences.getFile(Preferences.KEY_SITE_PATH);
		if (path != null && path.exists()) {
			path = path.getParentFile();
		} else {
			path = Util.getDefaultSiteDirectory();
		}
		return path;
	}

	private static void setDefaultPath(File file) {
		Preferences.setFile(Preferences.KEY_SITE_PATH, file);
	}
}

package com.yahoo.sitebuilder;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Widget which allows the user to specify a directory.
 */
public class SiteDirectoryChooser extends LinkChooser.FileChooser
{
	/** Title of the file chooser dialog */
	private String title;

	/**
	 * File chooser which allows you to choose a site directory
	 * 
	 * @param title
	 *            The title of the file chooser dialog
	 */
	public SiteDirectoryChooser(String title)
	{
		// A null or empty title is rejected.
		if ((title == null) || (title.length() == 0))
		{
			throw new IllegalArgumentException("invalid title: " + title);
		}

		this.title = title;

		// Set the default location to the current site path
		textField.setText(getDefaultPath().toString());
	} // SiteDirectoryChooser

	/**
	 * Initializes the GUI
	 */
	protected void init()
	{
		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		// Set the insets
		c.insets = new Insets(0, 0, 0, 3);
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;

		add(textField = new JTextField(), c);

		Util.attachPopupMenu(ApplicationFrame.getInstance(),
				"menu.context.textComponent.actions", textField);

		c.insets = new Insets(3, 0, 0, 0);
		c.weightx = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHEAST;

		// Add the button for the site chooser
		JButton chooseButton = new JButton();
		LabelInfo.configureButton(chooseButton, Util.msg("change.location"));

		chooseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JFileChooser chooser = createFileChooser();

				// The chooser is owned by the enclosing Dialog. With no such ancestor the owner is
				// null and the chooser is shown without a parent.
				if (chooser.showOpenDialog((Dialog)SwingUtilities.getAncestorOfClass(Dialog.class,
						SiteDirectoryChooser.this)) == JFileChooser.APPROVE_OPTION)
				{
					fileSelectedFromChooser(getSelectedFile(chooser));
				}
			} // actionPerformed
		}); // chooseButton

		if (Util.useButtonMargins())
		{
			chooseButton.setMargin(new Insets(0, 3, 0, 3));
		} // if - for buttons

		add(chooseButton, c);
	} // init

	protected JFileChooser createFileChooser()
	{
		// Starts in the typed folder only if it is absolute; otherwise getSelectedFile returns
		// null and the default path is used.
		File selectedFile = getSelectedFile();
		JFileChooser result = new SiteBuilderFileChooser((selectedFile != null) ? selectedFile :
				getDefaultPath());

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
				if (f.isDirectory())
				{
					return true;
				}
				else
				{
					return false;
				}
			} // accept

			public String getDescription()
			{
				return Util.msg("directories");
			} // getDescription
		}; // filter

		result.setFileFilter(filter);

		// Only folders can be chosen here, unlike the site chooser pane.
		result.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		result.setDialogTitle(title);
		result.setApproveButtonText(Util.msg("ok"));

		return result;
	} // createFileChooser

	/**
	 * Gets the default path
	 * 
	 * @return The stored site path if it exists, otherwise the default site directory
	 */
	protected File getDefaultPath()
	{
		// Unlike SiteChooserPane, this uses the stored path itself, not its parent. A stored path
		// that no longer exists falls back to the default site directory.
		File path = Preferences.getFile(Preferences.KEY_SITE_PATH);

		if (path != null && (path.exists() == false))
		{
			path = null;
		}

		if (path == null)
		{
			path = Util.getDefaultSiteDirectory();
		}

		return path;
	} // getDefaultPath

	/**
	 * Does nothing; the default path is not stored.
	 * 
	 * @param file
	 *            The default path
	 */
	protected void setDefaultPath(File file)
	{
	} // setDefaultPath

	/**
	 * Puts the directory chosen in the file chooser into the text field.
	 * 
	 * @param file
	 *            The site directory that was selected
	 */
	protected void fileSelectedFromChooser(File file)
	{
		String relative = file.toString();

		textField.setText(relative);

		// setDefaultPath is empty in this class, so choosing a folder is not remembered.
		setDefaultPath(file.getParentFile());
	} // fileSelectedFromChooser

	/**
	 * Resolves the path in the text box into an absolute path
	 * 
	 * @return The absolute path, or null if the value was empty or it was a relative path
	 */
	public File getSelectedFile()
	{
		// Only absolute paths count. For example, "sites/foo" and an empty field both give null.
		String entry = textField.getText();
		File result = null;

		if (entry.length() > 0)
		{
			result = new File(entry);

			if (!result.isAbsolute())
			{
				result = null;
			}
		} // if - entry is set

		return result;
	} // getSelectedFile

} // SiteDirectoryChooser

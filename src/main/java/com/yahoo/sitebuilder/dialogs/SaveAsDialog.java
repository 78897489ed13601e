package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImagePreview;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.ExtensionFilter;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A modal dialog wrapping a file chooser for picking a file to save.
 */
public class SaveAsDialog extends ModalDialog
{
	/**
	 * Values for the type argument. They control the filter, the default extension and
	 * directory-only selection.
	 */
	public static final int HTML_ONLY = 0;
	public static final int ALL_FILES = 1;
	public static final int DIRECTORIES = 2;
	public static final int MESSAGES_ONLY = 3;

	/**
	 * This is static, so it is shared by every dialog and every chooser made by createFileChooser.
	 * Only one save dialog can be in use at a time.
	 */
	private static boolean result;

	private File startPath;

	private JFileChooser chooser;

	/**
	 * Create a new chooser dialog for use in picking a relative path.
	 */
	private SaveAsDialog(File startPath, String title, String pathLabel, String approveText, int type, boolean allowExternal)
	{
		this(Util.getActiveWindow(), startPath, title, pathLabel, approveText, type, allowExternal);
	}


	/**
	 * Create a new chooser dialog for use in picking a relative path.
	 */
	private SaveAsDialog(Window parent, File startPath, String title, String pathLabel, String approveText, int type, boolean allowExternal)
	{
		// A parent that is not a Frame, such as a Dialog, falls back to the application frame as
		// owner.
		super((parent instanceof Frame) ? (Frame) parent : ApplicationFrame.getInstance(), title);

		setResizable(false);

		this.startPath = startPath;

		getContentPane().add(chooser = createFileChooser(startPath, title, pathLabel, approveText, type, allowExternal));
	}

	/**
	 * Create a new file chooser, using the specified start path and label
	 * for the approval button
	 */
	public static JFileChooser createFileChooser(File startPath, String title, String pathLabel, String approveText, final int type)
	{
		return createFileChooser(startPath, title, pathLabel, approveText, type, false);
	}

	public static JFileChooser createFileChooser(File startPath, String title, String pathLabel, String approveText, final int type, final boolean allowExternal)
	{
		// we have to change the UI defaults just to rename
		// the file name label
		String oldFileLabel = UIManager.getString("FileChooser.fileNameLabelText");

		if (pathLabel != null)
			UIManager.put("FileChooser.fileNameLabelText", pathLabel);

		String oldAllFilesLabel = UIManager.getString("FileChooser.acceptAllFileFilterText");

		if (type == DIRECTORIES)
			UIManager.put("FileChooser.acceptAllFileFilterText", Util.msg("directories"));

		final SiteBuilderFileChooser chooser;
		try
		{
			chooser = new SiteBuilderFileChooser(startPath)
			{
				public int showDialog(Component parent, String approveButtonText)
				{
					// Only the approve listener sets result to true. A chooser closed any other
					// way reports CANCEL_OPTION even if the superclass reported approval.
					result = false;

					int original = super.showDialog(parent, approveButtonText);

					if (result)
						return original;
					else
						return javax.swing.JFileChooser.CANCEL_OPTION;
				}

				/* (non-Javadoc)
				 * @see javax.swing.JFileChooser#getSelectedFile()
				 */
				public File getSelectedFile()
				{
					File file = super.getSelectedFile();
					if (file != null)
					{
						// The suffix is added only when the name has no dot at all: "index"
						// becomes "index.html", but "index.v2" is left unchanged.
						if (file.getName().indexOf(".") == -1 && type == HTML_ONLY)
							file = new File(file + ".html");
						else if (file.getName().indexOf(".") == -1 && type == MESSAGES_ONLY)
							file = new File(file + ".tms");
					}
					return file;
				}
			};

			chooser.setApproveButtonText(approveText);

			if (type == HTML_ONLY)
				chooser.addChoosableFileFilter(ExtensionFilter.getFilter("html"));
			else if (type == MESSAGES_ONLY)
				chooser.addChoosableFileFilter(ExtensionFilter.getFilter("messages"));
			else if (type == DIRECTORIES)
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

			chooser.setAccessory(new ImagePreview(chooser, Util.msg("preview"), Util.msg("loading")));
			chooser.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Cancel and other commands skip validation and go straight to dispose
						// below.
						if (e.getActionCommand().equals("ApproveSelection"))
						{
							File file = chooser.getSelectedFile();
							if (file != null)
							{
								// reject invalid file names
								if (!Util.isFilenameValid(file.getName()))
								{
									JOptionPane.showMessageDialog(
										Util.getActiveWindow(),
										Util.msg("invalid.filename.message", new String[] { file.getName() }),
										Util.msg("invalid.filename.title"),
										JOptionPane.WARNING_MESSAGE);

									// Each early return leaves the chooser open so the name can be
									// corrected.
									return;
								}

								String name = file.getName().toLowerCase();
								// Dotless names already had ".html" appended by getSelectedFile,
								// so this check only rejects other explicit extensions, such as
								// "page.txt".
								if (type == HTML_ONLY && name.indexOf(".") != -1 &&
									!name.endsWith(".html") && !name.endsWith(".htm"))
								{
									JOptionPane.showMessageDialog(
										Util.getActiveWindow(),
										Util.msg("invalid.filename.html.extension.message",
											new String[] { file.getName() }),
										Util.msg("invalid.filename.html.extension.title"),
										JOptionPane.WARNING_MESSAGE);
									return;
								}

								// If the file is not in the active site, show an error.
								File site = Site.getActiveSite().getLocalPath();

								try
								{
									file = file.getCanonicalFile();
								}
								catch (IOException e1)
								{
									// if we can't canonize, just do the match anyway
								}

								try
								{
									site = site.getCanonicalFile();
								}
								catch (IOException e2)
								{
									// if we can't canonize, just do the match anyway
								}

								if (!allowExternal)
								{
									// The separator is appended so that "/site2/a.html" is not
									// taken to be inside "/site". The site directory itself is
									// also rejected.
									if (!file.getPath().startsWith(site.getPath() + File.separator))
									{
										JOptionPane.showMessageDialog(
											ApplicationFrame.getInstance(),
											Util.msg("save.as.file.not.under.site", Util.getDisplayPath(file), Util.getDisplayPath(site)),
											Util.msg("warning"),
											JOptionPane.WARNING_MESSAGE);
										return;
									}
								}


								// Choosing an existing directory is expected, so overwrite
								// confirmation applies only to files.
								if (file.exists() && type != DIRECTORIES)
								{
									if (JOptionPane.showConfirmDialog(
										ApplicationFrame.getInstance(),
										Util.msg("save.as.file.exists",
										Util.getDisplayPath(file)),
										Util.msg("warning"),
										JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
									{
										return;
									}
								}

								result = true;
							}
						}

						// got what we needed (accepted or canceled)
						SwingUtilities.getWindowAncestor(chooser).dispose();
					}
				});
		}
		finally
		{
			// restore the shared UI defaults
			UIManager.put("FileChooser.fileNameLabelText", oldFileLabel);
			UIManager.put("FileChooser.acceptAllFileFilterText", oldAllFilesLabel);
		}

		return chooser;
	}

	/**
	 * Show the dialog box.
	 * Strictly for HTML use.
	 *
	 * @return the selected file or null if they didn't pick one
	 */
	public static File show(File startPath)
	{
		return show(startPath, Util.msg("save.as"), null,
			Util.msg("save"), HTML_ONLY);
	}


	/**
	 * Show the dialog box.
	 * Build your own file choosing dialog.
	 *
	 * @return the selected file or null if they didn't pick one
	 */
	public static File show(File startPath, String title, String pathLabel, String approveText, int type)
	{
		// The shared flag is reset before showing so that a previous dialog's result is not read.
		result = false;

		final SaveAsDialog d = new SaveAsDialog(startPath, title, pathLabel, approveText, type, false);

		// setVisible on a modal dialog blocks until the approve listener disposes it, so result is
		// final when invokeAndWait returns.
		Util.invokeAndWait(new Runnable()
			{
				public void run()
				{
					d.setVisible(true);
				}
			});

		if (result)
			return d.chooser.getSelectedFile();
		else
			return null;
	}

	/**
	 * Show the dialog box.
	 * Adds a file filter for the extension given.
	 *
	 * @return the selected file or null if they didn't pick one
	 */
	public static File show(File startPath, String title, String pathLabel, String approveText, String extension)
	{
		return show(startPath, title, pathLabel, approveText, extension, false);
	}


	/**
	 * Show the dialog box.
	 * Adds a file filter for the extension given.
	 *
	 * @return the selected file or null if they didn't pick one
	 */
	public static File show(File startPath, String title, String pathLabel, String approveText, final String extension, boolean allowExternal)
	{
		// The extension must include its dot, e.g. ".css", because it is appended to the file name
		// as is.
		if (extension != null && !extension.startsWith("."))
			throw new IllegalArgumentException("extension must begin with a dot (.)");

		result = false;

		// ALL_FILES prevents the chooser from adding .html or .tms; this method adds the extension
		// itself below.
		final SaveAsDialog d = new SaveAsDialog(startPath, title, pathLabel, approveText, ALL_FILES, allowExternal);
		if (extension != null)
			d.chooser.addChoosableFileFilter(new ExtensionFilter(extension, "*" + extension));

		Util.invokeAndWait(new Runnable()
			{
				public void run()
				{
					d.setVisible(true);
				}
			});

		if (result)
		{
			File file = d.chooser.getSelectedFile();

			// "style" with ".css" becomes "style.css", while "style.min" is left unchanged.
			if (extension != null && (file.getName().indexOf(".") == -1))
			{
				file = new File(file + extension);

				// The chooser looked for an existing file before the extension was added.
				final File target = file;
				final boolean[] confirmed = { true };
				if (target.exists())
				{
					Util.invokeAndWait(new Runnable()
						{
							public void run()
							{
								confirmed[0] = JOptionPane.showConfirmDialog(
									ApplicationFrame.getInstance(),
									Util.msg("save.as.file.exists",
									Util.getDisplayPath(target)),
									Util.msg("warning"),
									JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
							}
						});
				}
				if (!confirmed[0])
					return null;
			}

			return file;
		}
		else
			return null;
	}
}

package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.CancelAction;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Site;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Shows exceptions in a user-friendly way.
 */
public class ExceptionDialog extends ModalDialog {
	/**
	 * Standard dialog constructor.
	 *
	 * @param       parent The parent frame.
	 * @param       title The dialog title.
	 * @param       message The explanatory message.
	 * @param       exception The exception that caused the error.
	 * @param   allowReporting Indicates if we enable reporting.
	 */
	private ExceptionDialog(Frame parent, String title, String message, Throwable exception, boolean allowReporting) {
		// Both constructors hand off to init, so the layout is the same whatever kind of window
		// owns the dialog.
		super(parent, title);
		init(message, exception, allowReporting);
	}

	/**
	 * Standard dialog constructor.
	 *
	 * @param       parent The parent dialog.
	 * @param       title The dialog title.
	 * @param       message The explanatory message.
	 * @param       exception The exception that caused the error.
	 * @param   allowReporting Indicates if we enable reporting.
	 */
	private ExceptionDialog(final Dialog parent, String title, String message, Throwable exception, boolean allowReporting) {
		super(parent, title);
		init(message, exception, allowReporting);
	}

	/**
	 * Generate an error report that can be sent to the server.
	 *
	 * @param       exception The exception to report on.
	 *
	 * @return      The generated report text.
	 */
	private String generateReport(Throwable exception) {
		// The stack trace is printed into memory so it can be appended to the plain-text report.
		ByteArrayOutputStream stackTrace = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(stackTrace);
		exception.printStackTrace(printStream);
		// Closing flushes the print stream before the bytes are read below.
		printStream.close();

		// Used memory is total minus free. For example, a 67108864-byte heap with 20971520 bytes
		// free reports 46137344 bytes.
		return
			"---Error Report Generated " + new Date() + "---\n" +
			"Version:          " + Util.getVersionDescriptor() + "\n" +
			"OS Name:          " + System.getProperty("os.name") + "\n" +
			"OS Arch:          " + System.getProperty("os.arch") + "\n" +
			"OS Version:       " + System.getProperty("os.version") + "\n" +
			"Java Home:        " + System.getProperty("java.home") + "\n" +
			"Heap Size:        " + Runtime.getRuntime().totalMemory() + " bytes\n" +
			"Used Memory:      " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + " bytes\n" +
			"Site Open:        " + (Site.getActiveSite() != null) + "\n" +
			"Open Pages:       " + ApplicationFrame.getInstance().getOpenPages().length + "\n" +
			"Look And Feel:    " + Preferences.getInt(Preferences.KEY_LOOK_AND_FEEL) + "\n" +
			"Snap to Grid:     " + Preferences.getBoolean(Preferences.KEY_GRID_ENABLED) + "\n" +
			"Auto Spell Check: " + Preferences.getBoolean(Preferences.KEY_ENABLE_AUTO_SPELLCHECK) + "\n" +
			"Autosave:         " + Preferences.getBoolean(Preferences.KEY_AUTOSAVE_ENABLED) + "\n" +
			"\n" +
			new String(stackTrace.toByteArray()) +
			"---End Error Report---";
	}

	/**
	 * Shared dialog constructor code.
	 *
	 * @param       message The explanatory message.
	 * @param       exception The exception that caused the error.
	 * @param   allowReporting Indicates if we enable reporting.
	 */
	private void init(String message, Throwable exception, boolean allowReporting) {
		// The report is built once, so the text shown under details and the text sent are the same
		// string, taken when the dialog was created.
		final String report = generateReport(exception);

		Container pane = getContentPane();
		pane.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		// The icon takes the first column and is anchored north, so it stays at the top beside a
		// tall message.
		c.insets = new Insets(12, 12, 12, 6);
		c.anchor = GridBagConstraints.NORTH;
		pane.add(new JLabel(UIManager.getIcon("OptionPane.errorIcon")), c);

		c.insets = new Insets(12, 6, 12, 12);
		// Because gridwidth stays REMAINDER, the message, the details panel and the button panel
		// each end their row and stack vertically.
		c.gridwidth = GridBagConstraints.REMAINDER;
		pane.add(Util.createEditorPane(message), c);

		final JPanel details = new JPanel(new BorderLayout());
		details.setBorder(BorderFactory.createTitledBorder(Util.msg("internal.error.report")));
		JTextArea text = new JTextArea(report);
		text.setEditable(false);
		JScrollPane sp = new JScrollPane(text);
		// The width of 1 keeps the report from widening the dialog, and fill BOTH stretches it to
		// the row width instead.
		sp.setPreferredSize(new Dimension(1, 125));
		details.add(sp);
		// The report starts hidden. The details button toggles it and repacks.
		details.setVisible(false);
		c.insets = new Insets(0, 12, 12, 12);
		c.fill = GridBagConstraints.BOTH;
		pane.add(details, c);

		CancelAction cancelAction = new CancelAction(this);

		JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 6, 6));

		// The send button is always created and made the default button, but it is only added to
		// the panel when reporting is allowed.
		final JButton sendButton = new JButton();
		LabelInfo.configureButton(sendButton, Util.msg("internal.error.send"));
		sendButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// sendErrorReport only prints an IOException, so the dialog is disposed whether or
				// not the send succeeded.
				sendErrorReport(report);
				dispose();
			}
		});

		if (allowReporting) {
			buttonPanel.add(sendButton);
		}

		final JButton detailsButton = new JButton();
		LabelInfo.configureButton(detailsButton, Util.msg("internal.error.show.report"));
		detailsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				details.setVisible(!details.isVisible());
				if (details.isVisible()) {
					LabelInfo.configureButton(detailsButton, Util.msg("internal.error.hide.report"));
				} else {
					LabelInfo.configureButton(detailsButton, Util.msg("internal.error.show.report"));
				}
				// Repacking grows or shrinks the dialog to fit the report's new visibility.
				pack();
			}
		});
		// The narrower left and right margins of 2 are applied only when Util.useButtonMargins()
		// is true.
		Insets margin = detailsButton.getMargin();
		margin.left = 2;
		margin.right = 2;
		if (Util.useButtonMargins()) {
			detailsButton.setMargin(margin);
		}
		buttonPanel.add(detailsButton);

		JButton cancel = new JButton(cancelAction);
		LabelInfo.configureButton(cancel, allowReporting? Util.msg("internal.error.do.not.send") : Util.msg("close"));
		buttonPanel.add(cancel);

		c.fill = GridBagConstraints.NONE;
		pane.add(buttonPanel, c);

		JRootPane rootPane = getRootPane();
		rootPane.setDefaultButton(sendButton);
		// Escape is bound in the root pane with WHEN_IN_FOCUSED_WINDOW, so it runs cancelAction
		// wherever focus sits in the dialog.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
		rootPane.getActionMap().put("cancel", cancelAction);
	}

	/**
	 * Sends the error report to the server.
	 *
	 * @param       report The error report to send.
	 */
	private static void sendErrorReport(String report) {
		try {
			// The report is sent as UTF-8 bytes. A write failure is only printed, and the user is
			// not told.
			new ServerFile("@sitebuilder/errorlog:/").write(report.getBytes("utf-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the error report dialog.
	 *
	 * @param       parent The parent window.
	 * @param       message The explanatory message.
	 * @param       exception The exception that caused the error.
	 * @param   allowReporting Indicates if we enable reporting.
	 */
	public static void show(Window parent, String message, Throwable exception, boolean allowReporting) {
		show(parent, Util.msg("error"), message, exception, allowReporting);
	}

	/**
	 * Shows the error report dialog.
	 *
	 * @param       parent The parent window.
	 * @param       title The dialog title.
	 * @param       message The explanatory message.
	 * @param       exception The exception that caused the error.
	 * @param   allowReporting Indicates if we enable reporting.
	 */
	public static void show(final Window parent, final String title, final String message, final Throwable exception, final boolean allowReporting) {
		// Building and showing the dialog are passed to Util.invokeAndWait as one Runnable.
		Util.invokeAndWait(new Runnable() {
			public void run() {
				// A null parent, or any window that is neither a Frame nor a Dialog, falls back to
				// the application frame.
				if (parent instanceof Frame) {
					new ExceptionDialog((Frame)parent, title, message, exception, allowReporting).setVisible(true);
				} else if (parent instanceof Dialog) {
					new ExceptionDialog((Dialog)parent, title, message, exception, allowReporting).setVisible(true);
				} else {
					new ExceptionDialog(ApplicationFrame.getInstance(), title, message, exception, allowReporting).setVisible(true);
				}
			}
		});
	}
}

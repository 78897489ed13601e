package obnotor.ui;

import obnotor.engine.SpellException;

import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.CancelAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** 
 * This class packages a SpellChecker in a dialog: a GUI tool to help correct the spelling in a 
 * text. The tool is loaded with a <code>TextSource</code>.
 * Background dictionary files can be loaded when the tool is created. The tool has methods to pop up
 * and close. It can be left open and reloaded with a different source.
 */
public class JSpellDialog extends JDialog implements ActionListener {
	JSpellComponent component_;

	/** Create a JSpellDialog tool. Errors are passed on from the underlying JSpellComponent.
	 * 
	 * @param  owner		reference to instantiating JFrame
	 * @param  source		Text to spell check
	 * @param  dictPath		directory containing dictionary set
	 * @param  defaultDictionary	nullable default dictionary name within directory
	 * @throws SpellException
	 * @throws IOException
	 */
	public JSpellDialog (JFrame owner, JTextComponent source, String dictPath, String defaultDictionary)
			throws SpellException, IOException {
		this (owner, new JTextSource (source), dictPath, defaultDictionary, true);
	}

	/** Create a JSpellDialog tool. Errors are passed on from the underlying JSpellComponent.
	 * 
	 * @param  owner		reference to instantiating JFrame
	 * @param  source		Text to spell check
	 * @param  dictPath		directory containing dictionary set
	 * @param  modal		true to create a modal dialog that disables the parent window
	 * @param  defaultDictionary	nullable default dictionary name within directory
	 * @throws SpellException
	 * @throws IOException
	 */
	public JSpellDialog (JFrame owner, TextSource source, String dictPath, String defaultDictionary, boolean modal)
			throws SpellException, IOException {
		// The spell component is installed before the personal and default dictionaries are
		// chosen, so those choices apply to the component the dialog shows.
		super(owner, Util.msg("spellcheck.dialog.title"), modal);
		JSpellComponent c = new JSpellComponent (source, dictPath);
		setComponent (c);
 		c.setPersonalDictionary ("%L%.tdi");
		if (defaultDictionary != null) {
			c.selectDictionary (defaultDictionary);
		}

		setEscapeToCancel();
	}
	
	/**
	 * Same setup as the JFrame constructor, for text components whose nearest window is a JDialog.
	 */
	public JSpellDialog (JDialog owner, TextSource source, String dictPath, String defaultDictionary, boolean modal)
			throws SpellException, IOException {
		super(owner, Util.msg("spellcheck.dialog.title"), modal);
		JSpellComponent c = new JSpellComponent (source, dictPath);
		setComponent (c);
 		c.setPersonalDictionary ("%L%.tdi");
		if (defaultDictionary != null) {
			c.selectDictionary (defaultDictionary);
		}

		setEscapeToCancel();
	}
	
	/** Trap the Escape key as a Cancel. */
	private void setEscapeToCancel () {
		JRootPane rootPane = getRootPane();
		KeyStroke escape = KeyStroke.getKeyStroke ("ESCAPE");
		Util.removeKeyStroke (rootPane,
				escape);
		// WHEN_IN_FOCUSED_WINDOW makes Escape cancel whichever child of the dialog has the focus.
		rootPane.getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW).put (escape, "cancel");
		rootPane.getActionMap().put ("cancel", new CancelAction (this));
	}

	/** Generate a spell check on the textComponent's content.
	 * @param  textComponent  instance of JTextComponent
	 */
	public static void check (JTextComponent textComponent, String dictionary) {
		try {
			initStaticChecker (textComponent, dictionary);
			StaticDialog.setSource (new JTextSource (textComponent));		
			// Width 0 means the dialog has never been packed, so it is placed only on the first
			// check and keeps its position after that.
			if (StaticDialog.getSize().width == 0) {
				// Placement arguments are matched by value: RIGHTS_OUT (2) puts x at the owner's
				// right edge and TOP_IN (-1) puts y at its top edge.
				place (StaticDialog, textComponent, RIGHTS_OUT, TOP_IN);
			}
			StaticDialog.popup (true);
		}
		catch (Exception ex) {
			// If StaticDialog could not be created it is null here, and JOptionPane then uses a
			// default frame as parent.
			JOptionPane.showMessageDialog (StaticDialog, "** Error: " + ex);
			ex.printStackTrace();
		}
	}
	
	/** Set auto spell checking on the JTextComponent with the default dictionary.
	 * @param  textComponent  instance of JTextComponent
	 */
	public static void enableAutoCheck (JTextComponent textComponent) {
		enableAutoCheck (textComponent, null);
	}

	/** Set auto spell checking on the JTextComponent.
	 * @param  textComponent  instance of JTextComponent
	 * @param  dictionary  dictionary name; can be null
	 */
	public static void enableAutoCheck (JTextComponent textComponent, String dictionary) {
		try {
			initStaticChecker (textComponent, null);
			JTextAutoSpellCheck.stopChecking (textComponent);
			// The checker's language is taken from the preferences again on every call.
			StaticDialog.getChecker().setSelectedLanguage (Preferences.get (Preferences.KEY_SPELL_LANGUAGE));
			new JTextAutoSpellCheck (textComponent, StaticDialog.getChecker(), dictionary, true);
		}
		catch (Exception ex) {
			JOptionPane.showMessageDialog (StaticDialog, "** Error: " + ex);
			ex.printStackTrace();
		}
	}
	
	/** Turn off auto spell checking on the JTextComponent. 
	 * @param  textComponent  instance of JTextComponent
	 */
	public static void disableAutoCheck (JTextComponent textComponent) {
		try {
			initStaticChecker (textComponent, null);
			JTextAutoSpellCheck.stopChecking (textComponent);
		}
		catch (Exception ex) {
			JOptionPane.showMessageDialog (StaticDialog, "** Error: " + ex);
			ex.printStackTrace();
		}
	}

	/** This is a spell checker hierarchy that is accessed by static methods for ease of use.
	 * The instance is created when a dialog is first requested.
	 */
	static JSpellDialog StaticDialog = null;

	/** Placement parameter -- top and outside the parent window. */
	public static final int TOP_OUT = -2;
	/** Placement parameter -- top and inside the parent window. */
	public static final int TOP_IN = -1;
	/** Placement parameter -- centered in the parent window. */
	public static final int CENTER = 0;
	/** Placement parameter -- bottom and inside the parent window. */
	public static final int BOTTOM_IN = 1;
	/** Placement parameter -- bottom and outside the parent window. */
	public static final int BOTTOM_OUT = 2;
	/** Placement parameter -- left and outside the parent window. */
	public static final int LEFTS_OUT = -2;
	/** Placement parameter -- left and inside the parent window. */
	public static final int LEFTS_IN = -1;
	/** Placement parameter -- right and inside the parent window. */
	public static final int RIGHTS_IN = 1;
	/** Placement parameter -- right and outside the parent window. */
	public static final int RIGHTS_OUT = 2;

	/**
	 * Creates the shared dialog once, owned by the nearest JFrame ancestor of the text component,
	 * or failing that the nearest JDialog, or with no owner if it has neither. With no dictionary
	 * given it uses the preferred language. Source and dictionary path start as null.
	 */
	static void initStaticChecker (JTextComponent textComponent, String dictionary) 
			throws Exception {
		if (StaticDialog == null) {
			JFrame frame = (JFrame)SwingUtilities.getAncestorOfClass (JFrame.class, textComponent);
			String dict = (dictionary == null) ?
					Preferences.get (Preferences.KEY_SPELL_LANGUAGE) : dictionary;
			if (frame != null) {
				StaticDialog = new JSpellDialog (frame, (TextSource)null, null, dict, true);
			}
			else {
				JDialog dialog = (JDialog)SwingUtilities.getAncestorOfClass (JDialog.class, textComponent);
				if (dialog != null) {
					StaticDialog = new JSpellDialog (dialog, (TextSource)null, null, dict, true);
				}
				else {
					StaticDialog = new JSpellDialog ((JFrame)null, (TextSource)null, null, dict, true);
				}
			}
		}
		// An explicit dictionary is selected even when the dialog already exists, so each call can
		// switch it.
		if (dictionary != null) {
			StaticDialog.getComponent().selectDictionary (dictionary);
		}
	}
	
	/** Get the current text source.
	 * 
	 * @return <code>TextSource</code> instance
	 */
	public TextSource getSource() {
		return getComponent().getSource();
	}
	
	/** Replace the source .
	 * 
	 * @param source	instance of toolkit that handles getting and setting data
	 */
	public void setSource (TextSource source) {
		getComponent().setSource (source);
	}
	
	/** Conveniences method to set a check of a JTextComponent.
	 * 
	 * @param source	instance of a JTextComponent
	 */
	public void setSource (JTextComponent source) {
		getComponent().setSource (new JTextSource (source));
	}

	/** Get the <code>JSpellComponent</code> for direct access to its methods.
	 * @return <code>JSpellComponent</code>
	 */
	public JSpellComponent getComponent() {
		return component_;
	}

	/** Get the underlying spell checker control.
	 * @return instance of <code>SpellControl</code> in use.
	 */
	public SpellControl getChecker() {
		return getComponent().getChecker();
	}
	
	/**
	 * Registers this dialog for the component's actions so spell_done closes it. Closing the
	 * window calls done() before hiding.
	 */
	void setComponent (JSpellComponent component) {
		component_ = component;
		component_.addActionListener (this);
		Container contentPane = getContentPane();
		contentPane.setLayout (new BorderLayout());
		contentPane.add (component_, BorderLayout.CENTER);
		addWindowListener (new WindowAdapter () {
			@Override
			public void windowClosing (WindowEvent e)
			{
				try {
					component_.done();
					popup (false);
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog (JSpellDialog.this, "** Error: " + ex);
				}
			}
		});
	}

	public void actionPerformed (ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals ("spell_done")) {
			popup (false);
		}
	}
	
	/**
	 * Showing clears the static stop flag before checking; hiding always disposes, which sets the
	 * flag again.
	 */
	public void popup (boolean visible) {
		if (visible) {
			try {
				SpellControl.stopSpellChecking = false;
				component_.check();
			}
			catch (Exception e) {
				// A failed check is reported in the status line and the dialog is still shown.
				component_.status ("** Error: " + e);
				e.printStackTrace();
			}
			pack();
			super.setVisible (true);
			toFront();
		}
		else {
			super.setVisible (false);
			dispose();
		}
	}

	@Override
	public void dispose() {
		// Both flags are static, so disposing any instance tells every running check to stop.
		SpellControl.stopSpellChecking = true;
		JSpellComponent.displayDoneMessage = true;
		super.dispose();
	}

	/** Position the tool relative to its owner window. The commands are made to work in a way
	 * that can be seen as logical by the developer. They are requesting an outcome and not a specific
	 * calculation.
	 * The placement must be on-screen. If it does not fit, it will be moved until it is fully visible.
	 * @param tool				window to position
	 * @param parent			component whose toolkit supplies the screen size
	 * @param xplace			horizontal positioning
	 * @param yplace			vertical positioning
	 */
	public static void place (Window tool, Component parent, int xplace, int yplace) {
		// Clamping is against the toolkit's screen size, with the screen origin taken as 0,0.
		Dimension screen = parent.getToolkit().getScreenSize();
		// Pack first so the size used below is the tool's preferred size.
		tool.pack();

		Dimension tdim = tool.getSize();
		// A window's ancestor is its owner, whose bounds are the reference for placement.
		Window top = (Window)SwingUtilities.getAncestorOfClass (Window.class, tool);
		Rectangle pr = top.getBounds();

		int x;
		// Horizontal values reuse the vertical names: -2 left outside, -1 left inside, 0 centred,
		// 1 right inside, 2 right outside. Unknown values align with the owner's left edge.
		switch (xplace) {
		case TOP_OUT:
			x = pr.x - tdim.width;
			break;
		case TOP_IN:
		default:
			x = pr.x;
			break;
		case CENTER:
			x = pr.x + (pr.width - tdim.width) / 2;
			break;
		case BOTTOM_IN:
			x = pr.x + pr.width - tdim.width;
			break;
		case BOTTOM_OUT:
			x = pr.x + pr.width;
			break;
		}
		// Example: owner at x=100 with width 800, tool width 300, screen 1024. Right outside gives
		// 900, which is then moved to 724 so the tool ends at the screen edge.
		if (x < 0) {
			x = 0;
		}
		else if (x + tdim.width > screen.width) {
			x = screen.width - tdim.width;
		}

		int y;
		// Vertical values: -2 above, -1 top inside, 0 centred, 1 bottom inside, 2 below. Unknown
		// values align with the owner's top.
		switch (yplace) {
		case LEFTS_OUT:
			y =  pr.y - tdim.height;
			break;
		case LEFTS_IN:
		default:
			y = pr.y;
			break;
		case CENTER:
			y = pr.y + (pr.height - tdim.height) / 2;
			break;
		case RIGHTS_IN:
			y = pr.y + pr.height - tdim.height;
			break;
		case RIGHTS_OUT:
			y = pr.y + pr.height;
			break;
		}
		if (y < 0) {
			y = 0;
		}
		else if (y + tdim.height > screen.height) {
			y = screen.height - tdim.height;
		}

		tool.setLocation (x, y);
	}
}

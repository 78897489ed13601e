/*
 * Preferences panel with eight check boxes, each starting from the matching static SpellChecker
 * flag when the panel is built. Nothing is written to SpellChecker until apply, which sets all
 * eight flags, sends "options-changed" to the registered ActionListeners, then rechecks the
 * current text editor's document and hides the panel. cancel only hides, so edits to the boxes are
 * dropped. The boxes sit in two columns of four.
 */
package obnotor.ui;

import obnotor.engine.DictionaryManagerItem;
import obnotor.engine.SpellChecker;

import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.AbstractPreferencesPanel;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

/**
 * Lists the available spell checker options and configures them.
 */
public class JSpellOptions extends AbstractPreferencesPanel implements ActionListener {

	public JSpellOptions() {
		Container work = this;
		work.setLayout (new GridBagLayout ());
		GridBagConstraints c = new GridBagConstraints ();
		c.insets = new Insets (3,8,3,8);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		c.gridx = 0;
		// The box text starts empty; its label comes from LabelInfo.configureButton with the
		// localized message.
		ignoreCase_ = new JCheckBox ("", SpellChecker.getIgnoreCase());
		LabelInfo.configureButton (ignoreCase_, Util.msg ("spellcheck.options.dialog.option.ignore.case"));
		work.add (ignoreCase_, c);
		c.gridy++;
		ignoreMixedCase_ = new JCheckBox ("", SpellChecker.getIgnoreMixedCase());
		LabelInfo.configureButton (ignoreMixedCase_, Util.msg ("spellcheck.options.dialog.option.ignore.mixed.case.words"));
		work.add (ignoreMixedCase_, c);
		c.gridy++;
		ignoreDigits_ = new JCheckBox ("", SpellChecker.getIgnoreDigits());
		LabelInfo.configureButton (ignoreDigits_, Util.msg ("spellcheck.options.dialog.option.ignore.words.with.digits"));
		work.add (ignoreDigits_, c);
		c.gridy++;
		ignoreDuplicates_ = new JCheckBox ("", SpellChecker.getIgnoreDuplicates());
		LabelInfo.configureButton (ignoreDuplicates_, Util.msg ("spellcheck.options.dialog.option.ignore.duplicates"));
		work.add (ignoreDuplicates_, c);
		c.gridy++;
		int lowestRow = c.gridy;
		// The second column starts again at the top row.
		c.gridx++;
		c.gridy = 0;
		ignoreURL_ = new JCheckBox ("", SpellChecker.getIgnoreURL ());
		LabelInfo.configureButton (ignoreURL_, Util.msg ("spellcheck.options.dialog.option.ignore.url"));
		work.add (ignoreURL_, c);
		c.gridy++;
		checkPunctuation_ = new JCheckBox ("", SpellChecker.getCheckPunctuation ());
		LabelInfo.configureButton (checkPunctuation_, Util.msg ("spellcheck.options.dialog.option.check.punctuation"));
		work.add (checkPunctuation_, c);
		c.gridy++;
		allowCompound_ = new JCheckBox ("", SpellChecker.getAllowCompound ());
		LabelInfo.configureButton (allowCompound_, Util.msg ("spellcheck.options.dialog.option.allow.compound.words"));
		work.add (allowCompound_, c);
		c.gridy++;
		allowFileExtensions_ = new JCheckBox ("", SpellChecker.getAllowFileExtensions ());
		LabelInfo.configureButton (allowFileExtensions_, Util.msg ("spellcheck.options.dialog.option.allow.file.extensions"));
		work.add (allowFileExtensions_, c);
		c.gridy++;
		lowestRow = Math.max (c.gridy, lowestRow);
	}
	
	/**
	 * Process dialog events.
	 *
	 * @param  e	event being sent to the component
	 */
	public void actionPerformed (ActionEvent e) {
		String command = e.getActionCommand();
		// "ok" applies the boxes; "cancel" hides without touching SpellChecker, and any other
		// command is ignored.
		if (command.equals ("ok")) {
			apply ();
		}
		else if (command.equals ("cancel")) {
			cancel ();
		}

	}

	@Override
	public void apply () {
		// All flags are set before listeners are told, so each listener sees the complete new set.
		SpellChecker.setIgnoreCase (ignoreCase_.isSelected());
		SpellChecker.setIgnoreMixedCase (ignoreMixedCase_.isSelected());
		SpellChecker.setIgnoreDigits (ignoreDigits_.isSelected());
		SpellChecker.setIgnoreDuplicates (ignoreDuplicates_.isSelected());
		SpellChecker.setIgnoreURL (ignoreURL_.isSelected());
		SpellChecker.setCheckPunctuation (checkPunctuation_.isSelected());
		SpellChecker.setAllowCompound (allowCompound_.isSelected());
		SpellChecker.setAllowFileExtensions (allowFileExtensions_.isSelected());

		// Listeners hear about the change before the open editor is rechecked.
		fireOptionsChangedEvent ("options-changed");
		
		try {
			// Only a TextElement editor is rechecked; with any other editor, or none, the flags
			// still take effect for later checks.
			Element element = Element.getCurrentEditor();
			if (element != null && (element instanceof TextElement)) {
				AbstractDocument doc = (AbstractDocument) ((TextElement) element).getTextPane().getDocument();
				DocumentListener[] listeners = doc.getDocumentListeners();
				for (int i=0; i<listeners.length; i++) {
					// Only the first JTextAutoSpellCheck on the document is refreshed: its
					// highlights are erased, then the whole text is checked again under the new
					// flags.
					if (listeners[i] instanceof JTextAutoSpellCheck) {
						((JTextAutoSpellCheck) listeners[i]).eraseHighlights();
						((JTextAutoSpellCheck) listeners[i]).checkAll();
						break;
					}
				}
			}
		}
		catch (Exception e) {
			// A failure here is reported, and the panel is still hidden below.
			Util.reportException (e);
		}

		setVisible (false);
	
	}
	
	void cancel () {
		setVisible (false);
	}
	
	/**
	 * Vector allows duplicates: a listener added twice gets each event twice, and one
	 * removeActionListener call removes only one of those entries.
	 */
	private Vector<ActionListener> actionListeners = new Vector<ActionListener>();

	DictionaryManagerItem[] languages_;
	JCheckBox ignoreCase_;
	JCheckBox ignoreMixedCase_;
	JCheckBox ignoreDigits_;
	JCheckBox ignoreDuplicates_;
	JCheckBox ignoreURL_;
	JCheckBox checkPunctuation_;
	JCheckBox autoReplace_;
	JCheckBox allowCompound_;
	JCheckBox allowPrefixes_;
	JCheckBox allowFileExtensions_;
	JComboBox language_;
	
	private static ResourceBundle resources;
	static {
		resources = null;
		try {
			resources = ResourceBundle.getBundle (JSpellOptions.class.getName());
		}
		catch (MissingResourceException mre) {
			// do nothing
		}
	}

	/**
	 * Adds an <code>ActionListener</code>.
	 * <p>
	 * The listener will receive an <code>ActionEvent</code> when the options are applied.
	 *
	 * @param l the <code>ActionListener</code> to be added
	 */
	public void addActionListener (ActionListener l) {
		actionListeners.add (l);
	}


	/**
	 * Removes an <code>ActionListener</code>.
	 *
	 * @param l the listener to be removed
	 */
	public void removeActionListener (ActionListener l) {
		actionListeners.remove (l);
	}
	
	/**
	 * Notifies all registered listeners with the given command.
	 */
	private void fireOptionsChangedEvent (String command) {
		// Event with id 0 and this panel as source; one instance goes to every listener.
		ActionEvent e = new ActionEvent (this, 0, command);
		for (int i = 0; i < actionListeners.size(); i++ ){
			(actionListeners.get(i)).actionPerformed (e);
		}

	}
	
}

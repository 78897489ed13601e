/*
 * Modal dialog for viewing the editable dictionaries of one language and removing words from them.
 * The constructor builds a two-column grid layout, loads the languages from the checker and ends
 * by calling setLanguage with the index of the checker's current language. Choosing a language
 * sets it on the checker and refills the dictionary list; choosing a dictionary calls getWords,
 * which reads that dictionary's words into the word list. ewords_ holds the same words in the same
 * order as the rows of the word list, so a selected row index maps straight to an EditableWord. OK
 * and Cancel both just hide the dialog.
 */
package obnotor.ui;

import obnotor.engine.DictionaryManagerItem;
import obnotor.engine.EditableWord;
import obnotor.engine.SpellChecker;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** 
 * Dialog to view and edit the words of the editable dictionaries
 * of the selected language.
 *
 */
public class JSpellDictEdit extends JDialog implements ActionListener, ListSelectionListener {
	// Base interface to spell checker
	SpellChecker checker_;
	// Supported languages (dictionary sets)
	DictionaryManagerItem[] languages_;
	// List of supported languages
	private JComboBox languageBox_;
	// List of current editable dictionaries
	private	JList dictList_;
	// List of current words
	private JList wordList_;
	private JViewport wordPort_;
	// Words in current list
	private EditableWord[] ewords_;
	
	/**
	 * Bundle named after this class; it stays null when missing, and both lmsg methods then fall
	 * back to the key text.
	 */
	private static ResourceBundle resources;
	static {
		resources = null;
		try {
			resources = ResourceBundle.getBundle (JSpellDictEdit.class.getName());
		}
		catch (MissingResourceException mre) {
			// do nothing
		}
	}

	// Set up the dialog.
	JSpellDictEdit (JFrame parent, SpellChecker checker) {
		super (parent, true);
		setTitle (lmsg ("Dictionary_management"));
		checker_ = checker;

		Container work = getContentPane ();
		work.setLayout (new GridBagLayout ());
		GridBagConstraints c = new GridBagConstraints ();
		c.insets = new Insets (3,8,3,8);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		c.gridx = 0;
		JLabel dictsLabel = new JLabel (lmsg ("dictionaries"));
		work.add (dictsLabel, c);
		c.gridy++;
		// The placeholder rows only size the list: six rows, with the width of fourteen 'm'
		// characters. Pinning the minimum to that size keeps GridBagLayout from shrinking it.
		String[] data = {" ", " ", " ", " ", " ", "mmmmmmmmmmmmmm"};
		dictList_ = new JList (data);
		dictList_.addListSelectionListener (this);
		dictList_.setBorder (BorderFactory.createLoweredBevelBorder ());
		dictList_.setMinimumSize (dictList_.getPreferredSize()); 
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		work.add (dictList_, c);
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		String curLang = checker_.getSelectedLanguage();
		JLabel curLangLabel = new JLabel (lmsg ("current_language"));
		work.add (curLangLabel, c);
		c.gridy++;
		try {
			// On failure the array is empty, so the combo box has no entries, index stays -1 and
			// setLanguage loads nothing.
			languages_ = checker_.listLanguages ();
		}
		catch (IOException ioex) {
			JOptionPane.showMessageDialog (this, "Error on dictionary lookup: " + ioex.getMessage());
			languages_ = new DictionaryManagerItem[0];
		}
			String[] langNames = new String[languages_.length];
			// Stays -1 when no language name equals the checker's current language, including when
			// that language is null.
			int index = -1;
			for (int l = 0; l < languages_.length; l++) {
				DictionaryManagerItem lgItem = languages_[l];
				// The combo box shows the local name, while matching against the checker and
				// setLanguage use the name field.
				langNames[l] = lgItem.local;
				if (lgItem.name.equals (curLang)) {
					index = l;
				}
			}
			languageBox_ = new JComboBox (langNames);
			languageBox_.setEditable (false);
			languageBox_.setActionCommand ("select_language");
			languageBox_.addActionListener (this);
			c.fill = GridBagConstraints.HORIZONTAL;
			work.add (languageBox_, c);
			c.gridy++;
		// Remembers the first free row below the left column so the button panel can go under
		// whichever column is taller.
		int lowestRow = c.gridy;
		c.gridx++;
		c.gridy = 0;
		JLabel wordsLabel = new JLabel (lmsg ("words"));
		work.add (wordsLabel, c);
		c.gridy++;
			// Sizing placeholders again: seven rows, with a width of thirty 'm' characters.
			String[] wdata = {" ", " ", " ", " ", " ", " ", "mmmmmmmmmmmmmmmmmmmmmmmmmmmmmm"};
			wordList_ = new JList (wdata);
			wordList_.addListSelectionListener (this);
			wordList_.setBorder (BorderFactory.createLoweredBevelBorder ());
			wordList_.setMinimumSize (wordList_.getPreferredSize()); 
			JScrollPane wordPane = new JScrollPane (wordList_);
			wordPort_ = wordPane.getViewport ();
			wordPane.setMinimumSize (wordPane.getPreferredSize());
			c.fill = GridBagConstraints.BOTH;
			c.weighty = 1.0;
			work.add (wordPane, c);
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			JButton removeWord_ = new JButton (lmsg ("remove_word"));
			removeWord_.setActionCommand ("remove_word");
			removeWord_.addActionListener (this);
			work.add (removeWord_, c);
			c.gridy++;
		// Action buttons
		JPanel buttons = new JPanel (new GridLayout (1, 2, 16, 0));
		// GridBagLayout copies the constraints when a component is added, so this larger top gap
		// affects only the button panel.
		c.insets.top = 20;
		c.anchor = GridBagConstraints.EAST;
		// With the left column using rows 0 to 3 (lowestRow 4) and the right column rows 0 to 2
		// (gridy 3), the buttons go to row 4 of the right column, anchored east.
		c.gridy = Math.max (lowestRow, c.gridy);
		work.add (buttons, c);
		JButton button = new JButton (lmsg ("OK"));
		button.setActionCommand ("ok");
		button.addActionListener (this);
		buttons.add (button);
		// Enter presses OK, which only hides the dialog.
		getRootPane().setDefaultButton (button);
		button = new JButton (lmsg ("Cancel"));
		button.setActionCommand ("cancel");
		button.addActionListener (this);
		buttons.add (button);
		pack ();
		wordPane.setMinimumSize (wordPane.getPreferredSize());
		// Run after pack so the lists fill from the current language without changing the packed
		// size.
		setLanguage (index);
	}
		
	public void valueChanged (ListSelectionEvent e) {
		// Skips the intermediate events fired while a selection is still changing, so getWords
		// runs once per final choice.
		if (e.getValueIsAdjusting()) {
			return;
		}
		if (e.getSource() == dictList_) {
			getWords ();
		}
		else if (e.getSource() == wordList_) {
		}
	}
		
	public void actionPerformed (ActionEvent e) {
		String command = e.getActionCommand();
		try {
			if (command.equals ("ok")) {
				ok();
			}
			else if (command.equals ("cancel")) {
				cancel();
			}
			else if (command.equals ("select_language")) {
				setLanguage (languageBox_.getSelectedIndex());
			}
			else if (command.equals ("remove_word")) {
				int index = wordList_.getSelectedIndex();
				// The bounds checks keep the single blank placeholder row, and the state after a
				// failed load where ewords_ is null, from reaching the array.
				if (index >= 0 && ewords_ != null && index < ewords_.length) {
					EditableWord word = ewords_[index];
					// The word goes back to the checker with its type set to -1, and the list is
					// then reloaded from the checker so it shows the outcome.
					word.type = -1;
					checker_.changeWord (word);
					getWords ();
				}
			}
		}
		catch (Exception ex) {
			// Failures are only printed; the dialog and its lists stay as they were.
			ex.printStackTrace ();
		}
	}

	void ok () {
		setVisible (false);
	}
	
	void cancel () {
		setVisible (false);
	}
	
	void setLanguage (int index) {
		languageBox_.setSelectedIndex (index);
		// A negative index only changes the combo selection; indexing languages_ with it would
		// throw.
		if (index >= 0) {
			try {
				checker_.setSelectedLanguage (languages_[index].name);
				String[] editables = checker_.listEditableDictionaries ();
				dictList_.setListData (editables);
				getWords ();
			}
			catch (Exception e) {
				JOptionPane.showMessageDialog (this, "Error on dictionary lookup: " + e.getMessage());
				// After a failure both lists are reset and ewords_ is cleared, so remove_word does
				// nothing until a load succeeds.
				ewords_ = null;
				dictList_.setListData (new String[0]);
				wordList_.setListData (new String[] {" "});
			}
		}
	}
	
	void getWords () {
		try {
			// Passes null when no dictionary is selected. When the checker returns false, the word
			// list falls back to one blank row.
			if (checker_.manageEditableDictionary ((String)dictList_.getSelectedValue(), 0)) {
				ewords_ = checker_.getEditableWords ();
				String[] words = new String[ewords_.length];
				for (int w = 0; w < ewords_.length; w++) {
					// Each row is the word plus a message chosen by its type: for type 2 the key
					// is "ewtype2", formatted with the word's value as argument {0}.
					words[w] = ewords_[w].word + " " + lmsg ("ewtype" + ewords_[w].type, ewords_[w].value);
				}
				wordList_.setListData (words);
			}
			else {
				ewords_ = null;
				wordList_.setListData (new String[] {" "});
			}
		}
		catch (Exception ex) {
			ex.printStackTrace ();
		}
	}
	
	private static String lmsg (String id) {
		try {
			return resources.getString (id);
		}
		catch (Exception e) {
			// Without the bundle or key the key is shown with spaces, e.g. "remove_word" becomes
			// "remove word".
			return id.replace ('_', ' ');
		}
	}

	/**
	 * Get a localized message from this dialog's resource bundle, formatted with one argument.
	 *
	 * @param id The key of the message.
	 * @param arg0 The argument that will be passed into the text message.
	 * @return The formatted message, or the key itself if the key is missing.
	 */
	public static String lmsg (String id, Object arg0) {
		String message = null;

		try {
			message = resources.getString (id);
		}
		catch (Exception e) {
			// This fallback returns the bare key, with underscores kept and the argument dropped.
			return id;
		}

		// MessageFormat treats apostrophes in the bundle text as quote characters.
		return MessageFormat.format (message, new Object[] { arg0 });
	}


} // JSpellDictEdit

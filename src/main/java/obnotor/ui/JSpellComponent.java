package obnotor.ui;

import obnotor.engine.DictionaryManagerItem;
import obnotor.engine.SpellException;
import obnotor.engine.Suggestions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PreferencesDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
* Spell checker dialog.<br>
* Most transactions are handled here except dictionary dialogs.<br>
* Available actions: <ul>
*  <li>ignore</li>
*  <li>ignore all</li>
*  <li>replace (with the input word)</li>
*  <li>replace all (replaces every occurrence of the wrong word)</li>
*  <li>learn (adds the word to the dictionary)</li>
*  <li>done (terminates the session)</li></ul>
* There are a few possible errors: <ul>
*  <li>duplicate word<br>
*      When two words appear to be the same</li>
*  <li>bad punctuation<br>
*      When there is something about quotes</li>
*  <li>unrecognized word</li>
*  <li>capitalize word<br>
*      When for example a word is at the begining of a sentence and it's not recognized as such.</li></ul>
*/
public class JSpellComponent extends JComponent
  implements ActionListener, ListSelectionListener, DocumentListener{

  /**
  * Status line.
  */
  private JTextField status_;

  /**
  * Faulty word.
  */
  private JTextField faultyWord_;

  /**
  * Substitution word.
  */
  private JTextField inputWord_;

  /**
  * Suggestion list.
  */
  private JList suggestionList_;

  /**
  * Suggestion list viewport.
  */
  private JViewport suggestionPort_;

  /**
  * Dictionary box.
  */
  private JComboBox dictionaryBox_;

  /**
  * Buttons.
  */
  private JButton[] buttons_;

  /**
  * Copyright notice.
  */
  private JLabel copyrightLabel_;

  /**
  * Checker.
  */
  private SpellControl checker_;

  /**
  * Spell check status. This is used for
  * the 'ban' button and for re-checking.
  */
  private int checkStatus_;

  /**
  * Text source.
  */
  private TextSource source_;

  /**
  * Languages list.
  */
  private DictionaryManagerItem[] languages_;

  /**
  * Dictionary short names.
  */
  private String[] dictCodes_;



  /**
  * Flags post-check behavior.
  * Decides wether a message must be displayed
  * when a spell check reaches the end of the document.
  * Clicking 'done' sets it back to true.
  * The default value is true.
  */
  public static boolean displayDoneMessage = true;


  /**
  * Spellcheck dialog constructor.
  *
  * @param source Text source.
  * @param dictPath Resources container path (directory or archive).
  * @exception SpellException When something went wrong in spellcheck engine.
  */
  public JSpellComponent(TextSource source, String dictPath)
    throws SpellException, IOException {

    source_ = source;
    checker_ = SpellControl.getSpellControl(dictPath);
    createInterface();
  }

  /**
  * Spellcheck dialog constructor (Extended)
  *
  * @param source Text source.
  * @param checker SpellControl instantiated.
  * @exception SpellException When something went wrong in spellcheck engine.
  */
  public JSpellComponent(TextSource source, SpellControl checker)
    throws SpellException {

    source_ = source;
    checker_ = checker;
    createInterface();
  }


  /**
  * Returns the text source.
  *
  * @return Source.
  */
  public TextSource getSource(){ return source_; }

  /**
  * Sets the text source.
  *
  * @param source Source.
  */
  public void setSource(TextSource source){ source_ = source; }

  /**
  * Returns spell engine.
  *
  * @return Checker object.
  */
  public SpellControl getChecker(){ return checker_; }

  private Component oldGlassPane;

  /**
  * Activate blocking cursor.
  */
  public void waitCursorUp(){
    // The top-level ancestor must be a JDialog. The current glass pane is kept so waitCursorDown
    // can put it back; each up has to be matched by one down, since a second up would overwrite
    // the saved pane.
    oldGlassPane = ((javax.swing.JDialog) getTopLevelAncestor()).getGlassPane();
    javax.swing.JPanel glassPane = new javax.swing.JPanel();
    // Transparent so the dialog stays visible under the blocking pane.
    glassPane.setOpaque(false);
    // An empty mouse listener makes the glass pane take all mouse events, so clicks never reach
    // the dialog while the wait cursor is up.
    glassPane.addMouseListener(new java.awt.event.MouseAdapter(){});
    ((javax.swing.JDialog) getTopLevelAncestor()).setGlassPane(glassPane);
    glassPane.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
    glassPane.setVisible(true);
  }


  private void waitCursorDown(){
    ((javax.swing.JDialog) getTopLevelAncestor()).setGlassPane(oldGlassPane);
    oldGlassPane.setVisible(false);
    oldGlassPane = null;
  }

  private boolean runningCheck = false;

  /**
  * Checks spelling.
  * Handled by a parallel thread.
  */
  public synchronized void check() throws SpellException{
    // Only one check runs at a time: a call made while a check is in progress returns at once. The
    // flag is read and set under this object's lock and cleared under the same lock at the end of
    // the second UI step.
    if(runningCheck) return;
    runningCheck = true;
    // The engine check runs on its own thread. The interface changes before and after it are
    // wrapped in Util.invokeAndWait, so the two UI steps and the check run in that order.
    new Thread(ApplicationFrame.THREAD_GROUP, "SpellChecker"){
      public void run(){
        Util.invokeAndWait(
          new Runnable(){
            public void run(){
              waitCursorUp(); // Up the cursor
              // Reset the interface
              status(""); // No status
              clearText(faultyWord_); // reset faulty word
              clearText(inputWord_); // and input word
              suggestionList_.setListData(new String[0]);
              getButton("ignore").setEnabled(true);
            }
          });

        try{
          checkStatus_ = checker_.check(source_);
        }
        catch(SpellException e){
          Util.reportException(e);
          Util.invokeAndWait(
            new Runnable(){
              public void run(){
                waitCursorDown(); // Down the cursor
                synchronized(JSpellComponent.this){
                  runningCheck = false;
                }
              }
            });
          return;
        }

        Util.invokeAndWait(
          new Runnable(){
            public void run(){
              try{
                // Engine status codes: 0 end of document, 2 unknown word, 3 capitalization, 4
                // repeated word, 5 quote punctuation. Any other value leaves the interface as the
                // first step reset it.
                switch(checkStatus_){
                  case 0: // End of document
                    // done() also sets checkStatus_ to 0, which later stops selectedDictionary
                    // from checking again and keeps the ban button disabled.
                    done(); // Does stop too
                    enableReplace(false);
                    enableLearning(false);
                    // Disable ignore button
                    getButton("ignore").setEnabled(false);

                    // Display end of document message
                    if(displayDoneMessage){
                      status(Util.msg("spellcheck.dialog.message.done"));
                      // Deferred so that the modal message opens only after this step has returned
                      // and the running flag is cleared. Closing it then disposes the enclosing
                      // JSpellDialog, so this component is expected to sit inside one.
                      SwingUtilities.invokeLater(
                        new Runnable(){
                          public void run(){
                            JOptionPane.showMessageDialog(
                                  JSpellComponent.this,
                                  Util.msg("spellcheck.done.dialog.message"),
                                  Util.msg("spellcheck.done.dialog.title"),
                                  JOptionPane.INFORMATION_MESSAGE
                            );
                            ((JSpellDialog)SwingUtilities.getAncestorOfClass(
                                      JSpellDialog.class,
                                      JSpellComponent.this)
                            ).dispose();
                          }
                        });
                    }

                    break;
                  case 2: // Unknown word
                    showSuggestions("spellcheck.dialog.message.unrecognized.word", null);
                    enableLearning(true);
                    break;
                  case 3: // Capitalized
                    showSuggestions("spellcheck.dialog.message.capitalize.word", null);
                    enableLearning(true);
                    break;
                  case 4: // Repeated word
                    // A repeated word loads no suggestions; the word only appears after the status
                    // text.
                    status("spellcheck.dialog.message.duplicate.word", checker_.failingWord());
                    enableReplace(true);
                    enableLearning(false);
                    break;
                  case 5: // Failing quote, need punctuation
                    showSuggestions("spellcheck.dialog.message.bad.punctuation", null);
                    // enableLearning(false) must come after showSuggestions. Setting the input
                    // word's text fires the document listener, which turns learning back on.
                    enableLearning(false);
                    break;
                }

                inputWord_.requestFocus();

                waitCursorDown(); // Down the cursor
              }
              catch(SpellException e){
                Util.reportException(e);
              }
              finally{
                synchronized(JSpellComponent.this){
                  runningCheck = false;
                }
              }
            }
          });
      }
    }.start();
  }


  /**
  * Sets the personal dictionary path inside the user's spell directory.
  *
  * @param pattern File name within the spell directory.
  */
  public void setPersonalDictionary(String pattern) throws IOException{
    try{
      // Check that we have a home directory and create it if necessary
      File home = Util.getHomeDirectory();
      // The mkdirs result is ignored; isDirectory decides.
      home.mkdirs();
      if(!home.isDirectory()){
        // The exception is only printed. The method returns and the personal dictionary path stays
        // unchanged.
        new IOException("Path is not a directory: " + home).printStackTrace();
        return;
      }

      // Create spell directory if necessary
      String subdir;
      // A ';' path separator marks a Windows-style platform, where the folder is "spell";
      // elsewhere it is the hidden ".spell". For example, home /home/u and pattern p give
      // /home/u/.spell/p.
      if(File.pathSeparatorChar == ';') subdir = "spell";
      else subdir = ".spell";
      File repo = new File(home.getPath() + File.separatorChar + subdir);
      if(!repo.isDirectory()) if(!repo.mkdir()) throw new IOException("Could not create spell directory: " + repo);

      // Modify checker path
      checker_.setPersonalDictionaryPath(repo.getAbsolutePath() + File.separatorChar + pattern);
      return;
    }
    catch(Exception e){
      Util.reportException(e);
      return;
    }
  }



  /**
  * Performs language change.
  * The short name must be matched against language table.
  *
  * @param dict Dictionary short name.
  */
  public void selectDictionary(String dict){

    try{ // Load dictionary
      checker_.selectDictionary(dict);
    }
    catch(Exception e){
      // A load failure is only shown; the combo box below is still moved to the requested name.
      JOptionPane.showMessageDialog(this,
          Util.msg("spellcheck.dialog.message.dictionary.error") + ": " + e.getMessage());
    }

    // Find language name and point to it.
    int L = languages_.length;
    while(--L >= 0) if(languages_[L].name.equals(dict)){
      // setSelectedIndex makes the combo box fire its select_language action to this component, so
      // selectedDictionary runs and loads the dictionary again. The scan runs from the end, so the
      // last matching name wins; if no name matches, the selection stays as it was.
      dictionaryBox_.setSelectedIndex(L);
      break;
    }

  }

  /**
  * Stops checking.
  */
  public void done(){
    checker_.stop();
    // Status 0 means no session is active.
    checkStatus_ = 0;
  }




  /**********************************
  *   Spell component event model.
  **********************************/

  /**
  * Register an action listener.
  *
  * @param listener Listener.
  */
  public void addActionListener(ActionListener listener){
    actionListeners_.add (listener);
  }

  /**
  * Unregister an action listener.
  *
  * @param listener Listener.
  */
  public void removeActionListener(ActionListener listener){
    actionListeners_.remove(listener);
  }

  /**
  * Action listeners.
  */
  private java.util.Vector actionListeners_ = new java.util.Vector();


  /**
   * Loaded once per class. If the bundle is missing, resources stays null and lmsg falls back to
   * the id.
   */
  private static ResourceBundle resources = null;
  static{
    try{ resources = ResourceBundle.getBundle("obnotor.ui.JSpellComponent"); }
    catch(java.util.MissingResourceException ignored){}
  }

  /**
  * Fires a spell event with the given command.
  */
  private void fireSpellEvent(String command){

    ActionEvent e = new ActionEvent(
          this, 0,
          command);

    for(int i = 0; i < actionListeners_.size(); i++){
      ((ActionListener)actionListeners_.get(i)).actionPerformed(e);
    }
  }


  /**
  * Sets status text from locale id.
  */
  void status(String msgKey){
    // Util.optMsg is tried first, then lmsg. Text that is not a key comes back as is, except that
    // underscores become spaces.
    String msg = Util.optMsg(msgKey);
    if(msg == null) msg = lmsg(msgKey);
    status_.setText(msg);
  }

  /**
  * Sets status text from locale id followed by an argument.
  */
  private void status(String msgKey, String arg){
    String msg = Util.optMsg(msgKey);
    if(msg == null) msg = lmsg(msgKey);
    status_.setText(msg + ": " + arg);
  }

  /**
  * Loads a suggestion dump.
  *
  * @param msgId Displayed message id (status).
  * @param typedWord Word to use for suggest (if null, uses the checker's current word).
  */
  private void showSuggestions(String msgId, String typedWord) throws SpellException{
    status(Util.msg(msgId));
    Suggestions suggestions = typedWord == null ?
                checker_.getSuggestions() :
                checker_.getSuggestions(typedWord);
    suggestionList_.setListData(suggestions.toArray());
    // Scroll back to the first suggestion for each new word.
    suggestionPort_.setViewPosition(new java.awt.Point(0, 0));
    clearText(faultyWord_);
    faultyWord_.setText(suggestions.getWord());
    clearText(inputWord_);
    // The first suggestion is placed in the input as the default replacement.
    inputWord_.setText(suggestions.getSuggestion(0));
    // Default button is replace
    getRootPane().setDefaultButton(getButton("replace"));
  }


  /**
  * Buttons handling.
  */
  public void actionPerformed(ActionEvent evt){
    // Commands are the action command strings given to the buttons in createInterface, plus
    // "select_language" from the combo box.
    String cmd = evt.getActionCommand();

    try{
      // Spell check commands
      if(cmd.equals("ignore")){
        check();
      }
      else if(cmd.equals("ignore_all")){
        checker_.ignoreAll(faultyWord_.getText());
        check();
      }
      else if(cmd.equals("replace")){
        simpleReplace();
      }
      else if(cmd.equals("replace_all")){
        checker_.replace(inputWord_.getText(), true); // true == replace all
        check();
      }
      else if(cmd.equals("learn")){
        checker_.add(faultyWord_.getText());
        check();
      }

      // User errors are added to this list
      else if(cmd.equals("ban")){
        checker_.learnBannedWord(faultyWord_.getText(), "<personal>");
      }

      else if(cmd.equals("check")){
        checkTypedWord();
      }
      else if(cmd.equals("done")){
        // Done is forced by hand click, means user expect a done message
        displayDoneMessage = true;
        done();
        fireSpellEvent("spell_done");
      }
      // Configuration
      else if(cmd.equals("options")){
        options();
      }
      else if(cmd.equals("dictionaries")){
        dictionaries();
      }
      else if(cmd.equals("select_language")){
        selectedDictionary();
      }
    }
    catch(SpellException e){
      // Shows the error in the status
      status("Error: " + e);
      e.printStackTrace();
    }
    catch(Exception e){
      // Shows the error in the status
      status("Error: " + e);
      e.printStackTrace();
    }

  }


  /**
  * When a suggestion is clicked.
  */
  public void valueChanged(ListSelectionEvent e){
    inputWord_.setText((String)suggestionList_.getSelectedValue());
    enableReplace(true);
  }

  /**
  * When replacement word is changed.
  */
  public void insertUpdate(DocumentEvent e){
    // Reactivate buttons
    enableReplace(true);
    enableLearning(true);
  }

  public void removeUpdate(DocumentEvent e){
    enableReplace(true);
    enableLearning(true);
}

  public void changedUpdate(DocumentEvent e){
    enableReplace(true);
    enableLearning(true);
  }

  /**
  * Replace buttons.
  * @param enabled Whether replace buttons should be enabled.
  */
  private void enableReplace(boolean enabled){
    getButton("replace").setEnabled(enabled);
    getButton("replace_all").setEnabled(enabled);
    JButton b = getButton("check");
    if(b != null) b.setEnabled(enabled);
    b = getButton("ban");
    // Ban is offered only for an unknown word (status 2).
    if(b != null) b.setEnabled(enabled && checkStatus_ == 2);
  }

  /**
  * Ignore/learn buttons.
  * @param enabled Whether learn buttons should be enabled.
  */
  private void enableLearning(boolean enabled){
    getButton("ignore_all").setEnabled(enabled);
    getButton("learn").setEnabled(enabled);
  }

  /**
  * Replaces the word using input word.
  */
  private void simpleReplace(){
    try{
      checker_.replace(inputWord_.getText(), false);
      check();
    }
    catch(SpellException e){
      status("Error: " + e.getMessage());
    }
  }

  /**
  * Checks the typed input word.
  */
  private void checkTypedWord(){
    try{
      // The typed word is trimmed. Only codes 0, 2 and 3 change the display.
      String input = inputWord_.getText().trim();
      switch(checker_.checkWord(input)){
        case 0: // Word OK
          status("OK");
          break;
        case 2: // Unknown word
          showSuggestions("spellcheck.dialog.message.unrecognized.word", input);
          break;
        case 3: // Capitalized
          showSuggestions("spellcheck.dialog.message.capitalize.word", input);
          break;
      }
    }
    catch(SpellException e){
      status("Error: " + e.getMessage());
    }
  }


  /**
  * Displays options dialog box.
  */
  private void options(){
    // Display options dialog
    JDialog where = (JDialog)SwingUtilities.getAncestorOfClass(javax.swing.JDialog.class, this);
    PreferencesDialog dialog = new PreferencesDialog(where, JSpellOptions.class);
    JSpellOptions spellcheckOptions = (JSpellOptions) dialog.getPreferenceTabFor(JSpellOptions.class);

    spellcheckOptions.addActionListener(new java.awt.event.ActionListener(){
        public void actionPerformed(java.awt.event.ActionEvent e){
          try{
            Element element = Element.getCurrentEditor();
            // Only an open text editor is re-highlighted. Only the first auto spell check listener
            // found on its document is redone, and then the dialog check runs again.
            if(element != null && element instanceof TextElement){
              AbstractDocument doc = (AbstractDocument)((TextElement)element).getTextPane().getDocument();
              DocumentListener[] listeners = doc.getDocumentListeners();
              for(int i = 0; i < listeners.length; i++){
                 if(listeners[i] instanceof JTextAutoSpellCheck){
                    ((JTextAutoSpellCheck)listeners[i]).eraseHighlights();
                    ((JTextAutoSpellCheck)listeners[i]).checkAll();
                    break;
                 }
              }
              check();
            }
          } catch(Exception ex) { Util.reportException(ex); }
        }
    });
    dialog.setVisible(true);
  }

  /**
  * Displays the dictionaries dialog.
  */
  private void dictionaries(){
    JFrame owner = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, this);
    JSpellDictEdit dicos = new JSpellDictEdit(owner, checker_);
    Window where = (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
    JSpellDialog.place(dicos, where, 0, 2);
    dicos.setVisible(true);
  }

  /**
  * When user selects a dictionary (by language box) it is also reloaded.
  */
  private void selectedDictionary(){

    // dictCodes_ and the combo box entries were both built from languages_ in the same order, so
    // one index selects both.
    String dict = dictCodes_[dictionaryBox_.getSelectedIndex()];

    try{ // Load corresponding dictionary
      checker_.selectDictionary(dict);

      // Display copyright notice
      status("");
      String copyright = checker_.getCopyright();
      if(copyright != null && copyright.length() > 0){
        copyright = Util.msg("spellcheck.dialog.dictionary.copyright.label") + copyright;
      }
      else copyright = "";
      copyrightLabel_.setText(copyright);

      // Allow to reverify text with new dictionary text
      if(source_ != null) source_.highlight(checker_.getPosition(), 0);

      // Notify of this
      fireSpellEvent("spell_language");

      // Let's check again
      if(checkStatus_ != 0) check();
    }
    catch(Exception e){
      JOptionPane.showMessageDialog(this, "Error for dictionary " + lmsg(dict) + ": " + e);
      e.printStackTrace();
    }

  }


  /**
  * Returns a button.
  * @param cmd Action command.
  * @return Button (if found).
  */
  private JButton getButton(String cmd){
    int c = buttons_.length;
    // Scans from the end and skips the null spacer slots. Returns null for commands that have no
    // button, such as "check" and "ban", so callers of those must test for null.
    while(--c >= 0) if(buttons_[c] != null &&
          cmd.equals(buttons_[c].getActionCommand())) return buttons_[c];
    return null;
  }


  /**
  * Creates the window interface.
  */
  private void createInterface(){
    final int TEXT_FIELD_SIZE = 20; // text size everywhere
    final int V_INSET = 4, H_INSET = 8; // Insets

    // Dialog panel
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    // Insets for labels
    c.insets = new Insets(V_INSET, H_INSET, 0, H_INSET);

    // GridBagLayout stores a copy of the constraints, insets included, on each add. That is why
    // the single object c is changed and reused between adds.
    c.gridy = 0; c.gridx = 0;

    // Status
    status_ = new JTextField(TEXT_FIELD_SIZE);
    status_.setBorder(null);
    status_.setEditable(false);
    status_.setForeground(new Color(0xD00000));

    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = 2; // Span it
    add(status_, c);

    // Faulty word
    c.gridy++;
    faultyWord_ = new JTextField(TEXT_FIELD_SIZE);
    ThinBorder brdr = new ThinBorder(status_.getBackground(), false);
    faultyWord_.setEditable(false);
    faultyWord_.setBackground(status_.getBackground());
    faultyWord_.setBorder(brdr);
    faultyWord_.addMouseListener(
        new java.awt.event.MouseAdapter(){
          public void mouseClicked(java.awt.event.MouseEvent e){
            // Clicking the faulty word copies it into the input so it can be edited.
            inputWord_.setText(faultyWord_.getText()); // To make it easy
          }
        });
    c.weightx = 1.0;
    add(faultyWord_, c);

    // Replace "label"
    c.gridy++;
    JLabel replLabel = new JLabel(Util.msg("spellcheck.dialog.replace.by.label"));
    c.insets.bottom = 0;
    add(replLabel, c);

    // Input word
    c.gridy++;
    c.insets.bottom = V_INSET;
    inputWord_ = new JTextField(TEXT_FIELD_SIZE);
    inputWord_.setBorder(BorderFactory.createLoweredBevelBorder());
    inputWord_.addActionListener(
        new ActionListener(){
          public void actionPerformed(ActionEvent evt){
            simpleReplace();
          }
        });
    inputWord_.getDocument().addDocumentListener(this);
    add(inputWord_, c);

    // Suggestion "label"
    c.gridy++;
    JLabel suggLabel = new JLabel(Util.msg("spellcheck.dialog.suggestions.label"));
    c.insets.bottom = 0;
    add(suggLabel, c);

    // Suggestions
    c.gridy++;
    // Ten placeholder rows give the empty list a preferred height of ten rows, which is then fixed
    // as its minimum size. A non-breaking space is used so each row still has text height.
    final int minDataSize = 10; // Minimum size of suggestion data
    String[] data = new String[minDataSize];
    for(int i = 0; i < minDataSize; i++) data[i] = "\u00A0"; // &nbsp;
    suggestionList_ = new JList(data);
    suggestionList_.setBorder(BorderFactory.createLoweredBevelBorder());
    suggestionList_.addListSelectionListener(this); // register listener
    suggestionList_.setMinimumSize(suggestionList_.getPreferredSize());
    suggestionList_.addMouseListener(
      new java.awt.event.MouseAdapter(){
          public void mouseClicked(java.awt.event.MouseEvent e){
            if(e.getClickCount() > 1) simpleReplace();
          }
        });
    JScrollPane suggPane = new JScrollPane(suggestionList_);
    suggestionPort_ = suggPane.getViewport();
    c.fill = GridBagConstraints.BOTH;
    c.weighty = 2.0;
    add(suggPane, c);

    // Move to next row
    c.gridy++;
    c.fill = GridBagConstraints.NONE;
    c.weighty = 0; // Finish growing vertically
    c.gridwidth = 1; // reset to single column

    // Language box
    JLabel langLabel = new JLabel(Util.msg("spellcheck.dialog.dictionary.label"));
    add(langLabel, c);
    try{ languages_ = checker_.listLanguages(); }
    catch(IOException ioex){
      languages_ = new DictionaryManagerItem[0];
      JOptionPane.showMessageDialog(this,
            "Error on dictionary lookup: " + ioex.getMessage());
    }
    int dictCnt = languages_.length;
    String[] dictNames = new String[dictCnt];
    dictCodes_ = new String[dictCnt];
    int dp = 0;
    for(int l = 0; l < languages_.length; l++){
      DictionaryManagerItem lgItem = languages_[l];
      // Short name is the one used in map list
      dictCodes_[dp] = lgItem.name; // Code
      dictNames[dp] = lgItem.local; // Displayed
      dp++;
    }
    // Language box
    dictionaryBox_ = new JComboBox(dictNames);
    dictionaryBox_.setEditable(false); // only allow to use it in combo box
    c.gridx ++;
    c.fill = GridBagConstraints.HORIZONTAL;
    Insets insets = c.insets;
    // Top and bottom both become H_INSET (8) for the combo box row.
    c.insets.bottom = c.insets.top = H_INSET;
    add(dictionaryBox_, c);
    dictionaryBox_.setActionCommand("select_language");
    dictionaryBox_.addActionListener(this);

    c.gridy++; // Copyright notice

    copyrightLabel_ = new JLabel("");
    Font clfont = inputWord_.getFont();
    copyrightLabel_.setFont(clfont.deriveFont(clfont.getSize() - 2.0f));
    c.gridwidth = 2;
    c.gridx = 0;
    add(copyrightLabel_, c);


    GridBagLayout buttonL = new GridBagLayout();
    JPanel buttons = new JPanel(buttonL);
    c.gridwidth = 1;
    c.gridx = 2; c.gridy = 0;
    // The left inset is 8 + 7 = 15, separating the button column from the fields.
    c.insets.left = H_INSET + 7; c.insets.top = 4;
    c.fill = GridBagConstraints.VERTICAL;
    // A gridheight of 0 is GridBagConstraints.REMAINDER, so the button panel spans from row 0 to
    // the last row of column 2.
    c.gridheight = 0;
    add(buttons, c);

    // Ignore button and replace buttons, according to the status
    final String[] buttonNames = {
          "replace",
          "replace_all",
          "ignore",
          "ignore_all",
          "learn",
          null, // inter-button space
          "options",
          "dictionaries",
          null, // inter-button space
          "done"
    };

    buttons_ = new JButton[buttonNames.length];
    GridBagConstraints bc = new GridBagConstraints();
    bc.gridy = 0; bc.gridx = 0;
    bc.fill = GridBagConstraints.HORIZONTAL;
    bc.ipady = 1;
    bc.weightx = 1.0; bc.gridwidth = 1;

    for(int b = 0; b < buttonNames.length; b++){
      String name = buttonNames[b];

      if(name == null){
        // Add a space between buttons
        JLabel lab = new JLabel(" ");
        bc.fill = GridBagConstraints.BOTH; bc.weighty = 1.0;
        buttons.add(lab, bc);
        bc.fill = GridBagConstraints.HORIZONTAL; bc.weighty = 0.0;
      }
      else{
        JButton but = new JButton(Util.msg("spellcheck.dialog." + name + ".button.label"));
        but.setActionCommand(name);
        but.addActionListener(this);
        buttons.add(but, bc);
        buttons_[b] = but;
      }
      // Every row after the first gets a 3 pixel gap above it.
      bc.insets.top = 3;
      bc.gridy++;
    }

  }


  /**
  * Clears a text field.
  */
  private void clearText(JTextComponent comp){

    try{
      Document doc = comp.getDocument();
      // Removes the whole document; failures are ignored.
      doc.remove(0, doc.getLength());
    }
    catch(Exception e){}
  }

  /**
  * Gets message.
  * Falls back to the identifier with underscores replaced by spaces.
  *
  * @param id Message identifier.
  * @return String.
  */
  static String lmsg(String id){

    // A missing bundle leaves resources null; the resulting exception is caught, and the id is
    // returned with underscores turned into spaces, for example "no_word" becomes "no word".
    try{ return resources.getString(id); }
    catch(Exception e){ return id.replace('_', ' '); }
  }

}

/*
 * Builds a Swing panel where the user picks a kind of link from a combo box, fills in the matching
 * chooser, and can pick the window the link opens in. getSelectedLink combines the selected
 * chooser's HREF with that target into a Link. Each kind is a nested HREFChooser component with
 * its own listener list, and it fires a change event on every edit. The outer panel forwards those
 * events to its own listeners, and it fires one more with CHANGED_LINK_TYPE_EVENT as the source
 * whenever the kind changes. Page and file choosers resolve what the user enters against the
 * assets of the active Site.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.AssetHREF;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.store.StoreManager;
import com.yahoo.sitebuilder.store.StoreProduct;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * A panel for choosing a link.
 *
 */
public class NewLinkChooser extends JPanel
{
	/**
	 * Keys returned by each chooser's getType; defaultType, setSeletedChooser(String) and
	 * getChooser match strings against them.
	 */
	public static final String PAGE_CHOOSER = "pageChooser";
  public static final String HTTP_CHOOSER = "httpChooser";
  public static final String MAILTO_CHOOSER = "mailtoChooser";
  public static final String FILE_CHOOSER = "fileChooser";
  public static final String STORE_CHOOSER = "storeChooser";
  public static final String OTHER_CHOOSER = "otherChooser";
  
  /**
   * Used as the source of the event fired on a change of link kind, so a listener can tell it
   * apart from a chooser's edit event by comparing getSource() by identity.
   */
  public static final Object CHANGED_LINK_TYPE_EVENT = new Object();
  public static final Object CHANGED_LINK_EVENT = new Object();
  
  /**
   * Its items are the HREFChooser components themselves; the box shows each one through toString,
   * and the selected item is cast both to HREFChooser and to Component.
   */
  protected JComboBox typeBox;
  /**
   * Holds the two localized window names; getLinkTarget maps them back to null or "_blank".
   */
  protected JComboBox target;
  /**
   * Receives both the forwarded chooser events and the link-kind events, in the order the
   * listeners were added.
   */
  private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
  private ChangeEvent event = new ChangeEvent(this);
	
	//Tracks the number of the last step displayed to users
	private int step = 0;
  
  public NewLinkChooser(Link defaultValue)
  {
  	this(defaultValue, "");
  }
  
  public NewLinkChooser(Link defaultValue, String defaultType)
  {
  	this(null, defaultValue, defaultType);
  }

  public NewLinkChooser(String label, Link defaultValue)
  {
  	this(label, defaultValue, "");
  }
  
  public NewLinkChooser(String label, Link defaultValue, String defaultType)
  {
  	this(label, defaultValue, defaultType, null, false);
  }
  
  /**
   * The other constructors all end here with numbering off and no product id; a null label also
   * leaves out the title row and the target row.
   */
  public NewLinkChooser(String label, Link defaultValue, String defaultType, String productId, boolean showNumbering)
  {
    super(new GridBagLayout());
    final GridBagConstraints c = new GridBagConstraints();
    
    // The main label for the panel.
    AdvancedLabel chooserLabel = null;
    
    // Counts numbered rows. With showNumbering and a label, the title reads "1. ", every chooser
    // label shares "2. " and the target label reads "3. ", leaving step at 3; with numbering off,
    // step stays 0.
    step = 0;
    if (label != null)
    {
    	c.insets = new Insets(6, 6, 0, 6);
    	c.anchor = GridBagConstraints.NORTHWEST;
    	chooserLabel = new AdvancedLabel(((showNumbering ? (++step) + ". " : "") + label));
      add(chooserLabel, c);
    }
    else
    {
    	// A placeholder label so that setLabelFor below always has a label to bind.
    	chooserLabel = new AdvancedLabel("");
    }
    
    //Panel that houses the label and the component of the selected link chooser
    final JPanel chooserPanel = new JPanel(new GridBagLayout());
    
    //Array of link choosers
    HREFChooser[] choosers = null;
    
    //Step number prefix shown on each link chooser label
    String nextstep = (showNumbering ? (++step) + ". " : "");
    
    /*
     * Create an array of HREFChooser objects. Order matters!
     * The default type selection below picks choosers by index.
     */
    choosers = new HREFChooser[] {new PageChooser(nextstep + Util.msg("link.dialog.link.to.page.label")),
        new HttpChooser(nextstep + Util.msg("link.dialog.link.to.url.label")),
        new MailtoChooser(Util.msg("link.dialog.link.to.email.prefix"), nextstep + Util.msg("link.dialog.link.to.email.label")),
        new FileChooser(nextstep + Util.msg("link.dialog.link.to.file.label")),
        new OtherChooser(nextstep + Util.msg("link.dialog.link.to.other.label"))
        };

    //Listen to link choosers for selected hrefs
    for (int i=0; i<choosers.length; i++)
    {
      // Each chooser fires with itself as the source; the event is passed on unchanged, so outer
      // listeners can see which chooser was edited.
      choosers[i].addChangeListener(new ChangeListener()
      {
        public void stateChanged(ChangeEvent e) 
        {
        	// Forward chooser changes to external listeners
         fireChangeEvent(e);
        }
      });
    }
    
    typeBox = new JComboBox(choosers);
    // Swaps chooserPanel's contents for the newly selected chooser's label and component, then
    // revalidates and repaints so the new component is laid out and drawn.
    typeBox.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        // Reacts only to SELECTED; the DESELECTED event for the old item is ignored, so the swap
        // runs once per change.
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
          Component[] components = chooserPanel.getComponents();
          for (int i=0; i<components.length; i++) chooserPanel.remove(components[i]);
          
          GridBagConstraints c = new GridBagConstraints();
          c.gridwidth = GridBagConstraints.RELATIVE;
          c.fill = GridBagConstraints.NONE;
          c.anchor = GridBagConstraints.NORTHWEST;
          c.insets = new Insets(0,0,0,0);
          chooserPanel.add(((HREFChooser)typeBox.getSelectedItem()).getLabel(), c);
          c.weightx = 1.0;
          c.gridwidth = GridBagConstraints.REMAINDER;
          c.anchor = GridBagConstraints.EAST;
          chooserPanel.add((Component)typeBox.getSelectedItem(), c);
          
          chooserPanel.revalidate();
          chooserPanel.repaint();
          // Fired after the swap, so a listener calling getSelectedChooser already sees the new
          // chooser.
          fireChangeEvent(new ChangeEvent(CHANGED_LINK_TYPE_EVENT));
        }
      }
    });
    
    c.gridwidth = GridBagConstraints.REMAINDER;
    // Setting preferred to minimum pins the box at 180 pixels, so its width does not follow the
    // longest localized name.
    typeBox.setMinimumSize(new Dimension(180, typeBox.getPreferredSize().height));
    typeBox.setPreferredSize(typeBox.getMinimumSize());
    chooserLabel.setLabelFor(typeBox);
    add(typeBox, c);

    c.weightx = 1.0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets = new Insets(0,0,0,0);
    // Fills chooserPanel with the initially selected first chooser by hand. The item listener runs
    // only on a change, and selecting the item that is already selected fires no event.
    chooserPanel.add(((HREFChooser)typeBox.getSelectedItem()).getLabel(), c);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.NORTHEAST;
    chooserPanel.add((Component)typeBox.getSelectedItem(), c);
    
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTH;
    c.insets = new Insets(6, 6, 0, 6);
    add(chooserPanel, c);
    
    // Selects the first chooser that accepts the default HREF. OtherChooser accepts any non-null
    // HREF, so it must stay last. PageChooser comes before FileChooser because FileChooser also
    // accepts every AssetHREF, page assets included. A null HREF matches nothing and leaves the
    // page chooser selected.
    if (defaultValue != null)
    {
      for (int i=0; i<choosers.length; i++)
      {
        if (choosers[i].isHREFMine(defaultValue.getHREF()))
        {
          typeBox.setSelectedItem(choosers[i]);
          choosers[i].setSelectedHREF(defaultValue.getHREF());
          break;
        }
      }
    }
    else if (defaultType != null && defaultType.length() > 0)
    {
    	// The indices follow the array: 3 is FileChooser and 1 is HttpChooser. Any other type
    	// string leaves the first chooser, pages, selected.
    	if (defaultType.equals(FILE_CHOOSER))
    	{
    		typeBox.setSelectedItem(choosers[3]);
      }
    	else if (defaultType.equals(HTTP_CHOOSER))
    	{
    		typeBox.setSelectedItem(choosers[1]);  
    	}
    }
    
    // Target chooser.
    JLabel targetLabel = new AdvancedLabel((showNumbering ? (++step) + ". " : "") + Util.msg("link.dialog.link.target.label"));
    target = new JComboBox();
    target.addItem(Util.msg("link.dialog.current.window"));
    target.addItem(Util.msg("link.dialog.new.window"));
    target.setEditable(false);
    // Pinned to the same 180-pixel width as the type box.
    target.setMinimumSize(new Dimension(180, target.getPreferredSize().height));
    target.setPreferredSize(target.getMinimumSize());
    targetLabel.setLabelFor(target);
    
    // Any stored target other than "_blank" or the localized new-window name, including null or a
    // named frame such as "main", shows as the current window, so that target reads back from
    // getSelectedLink as null.
    if (defaultValue != null)
    {
      String currentTarget = defaultValue.getTarget();
      if ("_blank".equals(currentTarget) || Util.msg("link.dialog.new.window").equals(currentTarget))
      {
        currentTarget = Util.msg("link.dialog.new.window");
      }
      else
      {
        currentTarget = Util.msg("link.dialog.current.window");
      }
      
      target.setSelectedItem(currentTarget);
    }

    // Without a label the target row is never added, but getSelectedLink still reads this combo
    // box, which keeps whatever the default Link set (the current window if there was none).
    if (label != null)
    {
      c.insets = new Insets(6, 6, 0, 6);
      c.gridwidth = 1;
      c.weightx = 0.0;
      add(targetLabel, c);
  
      c.fill = GridBagConstraints.NONE;
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.anchor = GridBagConstraints.WEST;
      add(target, c);
    }
  }

  /**
   * Get the current step of the chooser displayed to the user.
   * @return the number of the last step
   */
  public int getCurrentStep()
  {
  	// The count includes the target step even when no label was given and its row was not added;
  	// for example, numbering with no label gives 2.
  	return step;
  }
  
  /**
   * Sends focus to the visible chooser instead of this panel; each chooser decides which of its
   * parts takes it.
   */
  public void requestFocus()
  {
    ((Component)typeBox.getSelectedItem()).requestFocus();
  }
  
  public boolean isSelectedHREFLocal()
  {
    // Delegates to the chooser; for pages and files, true means the entry is non-empty but names
    // no site asset.
    return ((HREFChooser)typeBox.getSelectedItem()).isSelectedHREFLocal();
  }
  
  public void clearSelectedHREF()
  {
  	HREFChooser selectedChooser = (HREFChooser)typeBox.getSelectedItem();
  	// Goes through the chooser's own clearing path: text choosers empty their field, and the page
  	// chooser picks its blank first entry.
  	selectedChooser.setSelectedHREF(null);
  }
  
  /**
   * Returns null whenever the selected kind has nothing entered, so callers can treat null as "no
   * link"; a target alone never produces a Link.
   */
  public Link getSelectedLink()
  {
    String target = getLinkTarget();
    
    HREF href = ((HREFChooser)typeBox.getSelectedItem()).getSelectedHREF();
    return (href != null) ? new Link(href, target) : null;
  }

  public HREFChooser getSelectedChooser()
  {
    return ((HREFChooser)typeBox.getSelectedItem());
  }

  /**
   * Selects the first item that is an instance of the given class, so passing a superclass picks
   * the earliest matching chooser; no match leaves the selection as it is. A change of selection
   * fires the link-kind event through the item listener.
   */
  public void setSeletedChooser(Class type)
  {
    for (int i=0; i<this.typeBox.getItemCount(); i++)
    {
      if (type.isInstance(typeBox.getItemAt(i)))
      {
        typeBox.setSelectedIndex(i);
        return;
      }
    }
  }

  /**
   * Same search, by getType key; type must not be null, and an unknown key changes nothing.
   */
  public void setSeletedChooser(String type)
  {
    for (int i=0; i<this.typeBox.getItemCount(); i++)
    {
      if (type.equals(((HREFChooser)typeBox.getItemAt(i)).getType()))
      {
        typeBox.setSelectedIndex(i);
        return;
      }
    }
  }
  
  /**
   * Returns null when no item has the key. For example, STORE_CHOOSER finds nothing in the box the
   * constructor builds, because that box holds no StoreTagChooser.
   */
  public HREFChooser getChooser(String type) {
	    for (int i=0; i<this.typeBox.getItemCount(); i++) {
	      if (type.equals(((HREFChooser)typeBox.getItemAt(i)).getType())) {
	        return ((HREFChooser)typeBox.getItemAt(i));
	      }
	    }
	    return null;
	  }

  
  private String getLinkTarget()
  {
    // The cast holds because only strings are added to the target box.
    String target = ((String)this.target.getSelectedItem()).trim();
    // The current window maps to null, so the link carries no target; the new window maps to
    // "_blank"; any other text is returned trimmed.
    if (target.equals(Util.msg("link.dialog.current.window")))
    {
      target = null;
    }
    else if (target.equals(Util.msg("link.dialog.new.window")))
    {
      target = "_blank";
    }
    return target;
  }
  
  public void addChangeListener(ChangeListener l)
  {
    // ArrayList keeps duplicates, so a listener added twice is notified twice, and removal drops
    // only the first occurrence.
    changeListeners.add(l);
  }
  
  public void removeChangeListener(ChangeListener l)
  {
    changeListeners.remove(l);
  }
  
  /**
   * Notifies listeners synchronously on the caller's thread, in the order they were added, passing
   * the same event object to each.
   */
  protected void fireChangeEvent(ChangeEvent e)
  {
    for (int i=0; i<changeListeners.size(); i++) 
    {
      ((ChangeListener)changeListeners.get(i)).stateChanged(e);
    }
  }
  
  
  //------------------------------------------------------------------------
  // NESTED TYPES
  //------------------------------------------------------------------------
  
  public interface HREFChooser
  {
    /**
     * isHREFMine decides whether this chooser can display an HREF, and the outer constructor uses
     * it to pick the default kind. Implementations must also be Components, because the outer
     * panel casts the selected item to Component and adds it to its layout.
     */
    public boolean isHREFMine(HREF href);
    public boolean isSelectedHREFLocal();
    public HREF getSelectedHREF();
    /**
     * Passing null clears the entry; getSelectedHREF returns null while nothing is entered.
     */
    public void setSelectedHREF(HREF href);
    public JLabel getLabel();
    public Dimension getPreferredSize();
    public String getType();
    public void addChangeListener(ChangeListener l);
    public void removeChangeListener(ChangeListener l);
    /**
     * Each implementation reuses one event object whose source is the chooser itself.
     */
    public void fireChangeEvent();
  }
  
  
  //-----------------------------------------------
  // NESTED TYPES - CHOOSERS
  //-----------------------------------------------
  
  public static class FileChooser extends JPanel implements HREFChooser
  {
    /**
     * Holds either a site-relative path such as "img/a.png" or an absolute file path; the browse
     * button fills it in from a file dialog.
     */
    protected JTextField textField;
    protected AdvancedLabel label;
    
    private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
    private ChangeEvent event = new ChangeEvent(this);
    
    public FileChooser(String label)
    {
      super(new GridBagLayout());
      this.label = new AdvancedLabel(label);
      final GridBagConstraints c = new GridBagConstraints();

      c.insets = new Insets(0,0,0,0);
      
      c.weightx = 1.0;
      // Both the field and the button end their row, so the button sits on its own row below the
      // field, anchored to the right.
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.anchor = GridBagConstraints.EAST;

      textField = new JTextField();
      textField.setMinimumSize(new Dimension(180, textField.getPreferredSize().height));
      textField.setPreferredSize(textField.getMinimumSize());
      
      // Every edit fires change events, including setText calls made by setSelectedHREF and
      // fileSelectedFromChooser.
      textField.getDocument().addDocumentListener(new DocumentListener()
      {
        public void insertUpdate(DocumentEvent e) { fireChangeEvent(); }
        public void removeUpdate(DocumentEvent e) { fireChangeEvent(); }
        public void changedUpdate(DocumentEvent e) { fireChangeEvent(); }
      });
      
      add(textField, c);
      Util.attachPopupMenu(ApplicationFrame.getInstance(), "menu.context.textComponent.actions", textField);
      
      c.fill = GridBagConstraints.NONE;
      JButton chooseButton = new JButton(Util.msg("browse"));
      chooseButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          JFileChooser chooser = createFileChooser();
          // The dialog is parented to the enclosing Dialog, if there is one; cancelling or closing
          // it leaves the field unchanged.
          if (chooser.showOpenDialog((Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, FileChooser.this)) == JFileChooser.APPROVE_OPTION)
          {
            fileSelectedFromChooser(getSelectedFile(chooser));
          }
        }
      });

      if (Util.useButtonMargins()) {
        chooseButton.setMargin(new Insets(0, 3, 0, 3));
      }
      
      add(chooseButton, c);
      this.label.setLabelFor(textField);
    }
    
    public void addChangeListener(ChangeListener l)
    {
      changeListeners.add(l);
    }
    
    public void removeChangeListener(ChangeListener l)
    {
      changeListeners.remove(l);
    }
    
    public void fireChangeEvent()
    {
      for (int i=0; i<changeListeners.size(); i++) 
      {
        ((ChangeListener)changeListeners.get(i)).stateChanged(event);
      }
    }
    
    public void setEnabled(boolean enabled)
    {
      for (int i=0; i<getComponentCount(); i++)
      {
        getComponent(i).setEnabled(enabled);
      }
    }
    
    /**
     * Stores a path relative to the site when the file lies inside it. For example, with the site
     * at /web/site, the file /web/site/img/a.png becomes "img/a.png"; a file elsewhere keeps its
     * full canonical path.
     */
    protected void fileSelectedFromChooser(File file)
    {
      try
      {
        String relative = file.getCanonicalPath();
        String localPath = Site.getActiveSite().getLocalPath().getCanonicalPath();
        // The trailing separator limits the prefix test to whole folders; without it,
        // /web/site2/a.png would also match a site at /web/site.
        if (localPath.endsWith(File.separator) == false) localPath = localPath + File.separator;
        if (relative.startsWith(localPath))
        {
          // Converts to "/" separators, so img\a.png on Windows becomes img/a.png, matching the
          // asset paths used by getAsset.
          relative = Util.changestr(File.separator ,relative.substring(localPath.length()), "/");
        }
        textField.setText(relative);
        // Remembers the folder, and getDefaultPath starts the next browse there.
        setDefaultPath(file.getParentFile());
      }
      catch (IOException ex)
      {	
        // On failure the stack trace is printed and the field keeps its old text.
        ex.printStackTrace();
      }
    }

    protected File getDefaultPath()
    {
      // Uses the saved folder while it still exists; otherwise it falls back to the root of the
      // active site.
      File path = Preferences.getFile(Preferences.KEY_FILE_PATH);
      if (path == null || path.exists() == false)
      {
        path =  Site.getActiveSite().getLocalPath();
      }
      return path;
    }
    
    protected void setDefaultPath(File file)
    {
      Preferences.setFile(Preferences.KEY_FILE_PATH, file);
    }
    
    protected File getSelectedFile(JFileChooser chooser)
    {
      return chooser.getSelectedFile();
    }
    
    protected JFileChooser createFileChooser()
    {
      // The dialog opens at the current entry's file, at its parent folder if the file is missing,
      // or at the default path if the field is empty.
      File selectedFile = getSelectedFile();
      if (selectedFile != null && selectedFile.exists() == false)
      {
        selectedFile = selectedFile.getParentFile();
      }
      return new SiteBuilderFileChooser((selectedFile != null) ? selectedFile : getDefaultPath());
    }
    
    public void addDocumentListener(DocumentListener listener)
    {
      textField.getDocument().addDocumentListener(listener);
    }
    
    public void setColumns(int columns)
    {
      // The width comes from the preferred width of a throwaway text area set to that many
      // columns; the field keeps its own height, and the minimum follows the preferred size.
      JTextArea dummy = new JTextArea();
      dummy.setColumns(columns);
      textField.setPreferredSize(new Dimension(dummy.getPreferredSize().width, textField.getPreferredSize().height));
      textField.setMinimumSize(textField.getPreferredSize());
    }
    
    /**
     * A leading "/" is added before the asset lookup. "img/a.png" that names the asset
     * "/img/a.png" gives false, a non-empty path matching no asset gives true, and an empty field
     * gives false.
     */
    public boolean isSelectedHREFLocal()
    {
      String entry = textField.getText().trim();
      if (entry.length() > 0)
      {
        if (!entry.startsWith("/")) entry = "/" + entry;
        Asset asset = Site.getActiveSite().getAsset((String)entry);
        return asset == null;
      }
      
      return false;
    }
    
    /**
     * Resolves in order: a matching asset's local file, then the entry itself if it is absolute,
     * then the entry taken relative to the site folder. For example, "docs/x.pdf" with no asset
     * becomes siteFolder/docs/x.pdf.
     */
    public File getSelectedFile()
    {
      String entry = textField.getText();
      if (entry.length() > 0)
      {
        Asset asset = Site.getActiveSite().getAsset(entry.startsWith("/") ? entry : ("/" + entry));
        if (asset != null)
        {
          return asset.getLocalPath();
        }
        
        File result = new File(entry);
        if (result.isAbsolute()) return result;
        return new File(Site.getActiveSite().getLocalPath(), entry);
      }
      
      return null;
    }
    
    /**
     * An asset entry yields the asset's own HREF; any other path becomes a static file URL built
     * from getSelectedFile.
     */
    public HREF getSelectedHREF()
    {
      String entry = textField.getText().trim();
      if (entry.length() > 0)
      {
        if (!entry.startsWith("/")) entry = "/" + entry;
        Asset asset = Site.getActiveSite().getAsset((String)entry);
        if (asset != null)
        {
          return asset.getHREF();
        }
        else
        {
          return new StaticHREF(Util.fileToURL(getSelectedFile()).toString());
        }
      }
      
      return null;
    }
    
    public void setSelectedHREF(HREF href)
    {
      if (href == null)
      {
        textField.setText("");
      }
      else if (href instanceof AssetHREF)
      {
        AssetHREF assetHREF = (AssetHREF)href;
        // An asset HREF is shown as its relative path without the leading "/", in the same form
        // fileSelectedFromChooser writes.
        textField.setText(((RelativePathAsset)assetHREF.getAsset()).getRelativePath().substring(1));
      }
      else
      {
        textField.setText(href.getLinkString(null));
      }
      // Moves the caret to the start so the beginning of a long path stays visible in the
      // 180-pixel field.
      textField.setCaretPosition(0);
    }
    
    public boolean isHREFMine(HREF href)
    {
      if (href != null)
      {
        if (href instanceof AssetHREF) return true;
        String hrefString = href.getLinkString(PublishContext.createLocalContext());
        if (hrefString.startsWith("<")) return false;
        return hrefString.indexOf(":") == -1;
      }
      return false;
    }
    
    public boolean isEditable()
    {
      return textField.isEditable();
    }
    
    public void setEditable(boolean editable)
    {
      textField.setEditable(editable);
    }
    
    public void requestFocus()
    {
      textField.requestFocus();
     }
    
    /**
     * The type box shows this text for the chooser.
     */
    public String toString()
    {
      return Util.msg("link.file");
    }
    
    public JLabel getLabel()
    {
      return label;
    }

    public String getType()
    {
      return FILE_CHOOSER;
    }
    
    public Dimension getPreferredSize()
    {
      return super.getPreferredSize();
    }
  }

  /**
   * Offers the site's pages in a non-editable combo box whose blank first entry means "no page".
   */
  public static class PageChooser extends JPanel implements HREFChooser
  {
    JComboBox pages;
    AdvancedLabel label;
    private ChangeEvent event = new ChangeEvent(this);
    private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
    
    public PageChooser(String label)
    {
      super(new BorderLayout());
      this.label = new AdvancedLabel(label);

      Asset[] assets = Site.getActiveSite().getAssets();
      ArrayList pageList = new ArrayList();
      // The blank entry stays first after sorting and is what setSelectedHREF(null) selects.
      pageList.add("");
      for (int i=0; i<assets.length; i++)
      {
        if (assets[i] instanceof PageAsset)
        {
          String page = ((PageAsset)assets[i]).getRelativePath();
          // Pages under the auto path are left out of the list.
          if (!page.startsWith(Util.msg("auto.path") + "/")) {
            // The leading "/" is dropped for display; getSelectedHREF and isSelectedHREFLocal add
            // it back before looking up the asset.
            pageList.add(page.substring(1));
          }
        }
      }
      
      String pageArray[] = new String[pageList.size()];
      pageArray = (String [])pageList.toArray(pageArray);
      // Sorts by path components, with a folder's own files before its subfolders. For example,
      // "about.html" < "docs/a.html" < "docs/sub/b.html" < "news/x.html".
      Arrays.sort(pageArray, new Comparator ()
      {
        public int compare(Object o1, Object o2)
        {
          String s1 = (String)o1;
          String s2 = (String)o2;
          StringTokenizer t1 = new StringTokenizer(s1, "/");
          StringTokenizer t2 = new StringTokenizer(s2, "/");
          
          t1.countTokens();
          t2.countTokens();
          
          while (true)
          {
            // A path that runs out of components first sorts first, so the blank entry, which has
            // none, comes before every page.
            if (!t1.hasMoreElements()) { return -1; }
            if (!t2.hasMoreElements()) { return 1; }
            
            String nt1 = t1.nextToken();
            String nt2 = t2.nextToken();
            
            // When only one side is at its last component, that file sorts before the deeper path.
            // For example, "docs/a.html" versus "docs/sub/b.html" stops here at "a.html" against
            // "sub".
            if (!t1.hasMoreElements() && t2.hasMoreElements()) { return -1; }
            if (t1.hasMoreElements() && !t2.hasMoreElements()) { return 1; }
            // At the same depth, names that differ are ordered alphabetically; for example, "docs"
            // versus "news" decides at the first component.
            if (!nt1.equals(nt2)) { return nt1.compareTo(nt2); }
          }
        }
      });
      
      pages = new JComboBox(pageArray);
      pages.setEditable(false);
      pages.setMinimumSize(new Dimension(180, pages.getPreferredSize().height));
      pages.setPreferredSize(pages.getMinimumSize());
      
      pages.setRenderer(new BasicComboBoxRenderer()
      {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
          // The full path goes in the tooltip because the fixed 180-pixel box can cut long paths
          // short.
          setToolTipText(value.toString());
          return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
      });
      
      add(pages, BorderLayout.CENTER);
      this.label.setLabelFor(pages);
    }

    /**
     * For example, the string "/about.html" is accepted when "about.html" is in the list;
     * "about.htm" or "x:about.html" is not.
     */
    public boolean isHREFMine(HREF href)
    {
      if (href != null)
      {
        if (href instanceof AssetHREF && ((AssetHREF)href).getAsset() instanceof PageAsset)
        {
          return true;
        }
        String hrefString = href.getLinkString(PublishContext.createLocalContext());
        // A string link is a page only if it ends in ".html", has no scheme colon and names a
        // page in the list.
        return hrefString.endsWith(".html") && hrefString.indexOf(":") == -1 && listedPage(hrefString) != null;
      }
      return false;
    }

    private String listedPage(String path)
    {
      // Strips a leading "/" and returns the entry in its listed form, or null when the page is
      // not listed.
      String entry = path.startsWith("/") ? path.substring(1) : path;
      for (int i=0; i<pages.getItemCount(); i++)
      {
        if (entry.equals(pages.getItemAt(i))) return entry;
      }
      return null;
    }

    public HREF getSelectedHREF()
    {
      // The blank entry yields null, as does a listed page that is no longer an asset.
      String entry = (String)pages.getSelectedItem();
      if (entry.length() > 0)
      {
        if (!entry.startsWith("/")) entry = "/" + entry;
        Asset asset = Site.getActiveSite().getAsset((String)entry);
        if (asset != null)
        {
          return asset.getHREF();
        }
      }
      
      return null;
    }
    
    public boolean isSelectedHREFLocal()
    {
      // True when the selected page is not found among the site's assets; the blank entry gives
      // false.
      String entry = (String)pages.getSelectedItem();
      if (entry.length() > 0)
      {
        if (!entry.startsWith("/")) entry = "/" + entry;
        Asset asset = Site.getActiveSite().getAsset((String)entry);
        return asset == null;
      }
      
      return false;
    }
    
    public void setSelectedHREF(HREF href)
    {
      if (href != null)
      {
        if (href instanceof AssetHREF)
        {
          AssetHREF assetHREF = (AssetHREF)href;
          // A non-editable JComboBox ignores values that are not in its list, so a page left out
          // of the list (under the auto path) keeps the current selection.
          pages.setSelectedItem(((RelativePathAsset)assetHREF.getAsset()).getRelativePath().substring(1));
        }
        else
        {
          // String HREFs select the matching listed page, if any.
          String entry = listedPage(href.getLinkString(PublishContext.createLocalContext()));
          if (entry != null) pages.setSelectedItem(entry);
        }
      }
      else
      {
        pages.setSelectedIndex(0);
      }
    }
    
    public String toString()
    {
      return Util.msg("link.page");
    }
    
    public String getType()
    {
      return PAGE_CHOOSER;
    }

    public JLabel getLabel()
    {
      return label;
    }
    
    public void addChangeListener(ChangeListener l)
    {
      changeListeners.add(l);
    }
    
    public void removeChangeListener(ChangeListener l)
    {
      changeListeners.remove(l);
    }
    
    public void fireChangeEvent()
    {
      for (int i=0; i<changeListeners.size(); i++) 
      {
        ((ChangeListener)changeListeners.get(i)).stateChanged(event);
      }
    }
    
    public Dimension getPreferredSize()
    {
      return super.getPreferredSize();
    }
  }

	/**
	 * HTTP link chooser.
	 */
	public static class HttpChooser extends JPanel implements HREFChooser
	{
		/**
		 * Shown as a fixed label in front of the field and added to the HREF when the user leaves
		 * it off.
		 */
		private static final String PREFIX = "http://";
		private JTextField textField;
		private AdvancedLabel label;
    
    private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
    private ChangeEvent event = new ChangeEvent(this);
    
		public HttpChooser(String label)
		{
			super(new GridBagLayout());
			this.label = new AdvancedLabel(label);
			GridBagConstraints c = new GridBagConstraints();
			
			// The prefix label takes all the extra width, which pushes the label and the field to
			// the right edge.
			c.anchor = GridBagConstraints.EAST;
			c.weightx = 1.0;
			c.insets = new Insets(0,0,0,2);
	
			add(new JLabel(PREFIX), c);
			
			c.insets = new Insets(0,0,0,0);
			c.weightx = 0.0;
			textField = new JTextField();
      textField.setMinimumSize(new Dimension(180, textField.getPreferredSize().height));
      textField.setPreferredSize(textField.getMinimumSize());
      
			textField.getDocument().addDocumentListener(new DocumentListener()
			{
				public void insertUpdate(DocumentEvent e) { fireChangeEvent(); }
				public void removeUpdate(DocumentEvent e) { fireChangeEvent(); }
				public void changedUpdate(DocumentEvent e) { fireChangeEvent(); }
			});
			
			add(textField, c);
			this.label.setLabelFor(textField);
      Util.attachPopupMenu(ApplicationFrame.getInstance(), "menu.context.textComponent.actions", textField);
		}
    
    public void addChangeListener(ChangeListener l)
    {
      changeListeners.add(l);
    }
    
    public void removeChangeListener(ChangeListener l)
    {
      changeListeners.remove(l);
    }
    
    public void fireChangeEvent()
    {
      for (int i=0; i<changeListeners.size(); i++) 
      {
        ((ChangeListener)changeListeners.get(i)).stateChanged(event);
      }
    }
    
		public boolean isSelectedHREFLocal()
		{
			return false;
		}
		
		public HREF getSelectedHREF()
		{
			String entry = textField.getText().trim();
			if (entry.length() > 0)
			{
				if (!entry.startsWith(PREFIX)) entry = PREFIX + entry;
				return new StaticHREF(entry);
			}
			
			return null;
		}
		
		public void setSelectedHREF(HREF href)
		{
			if (isHREFMine(href))
			{
				textField.setText(href.getLinkString(null).substring(PREFIX.length()));
				textField.setCaretPosition(0);
			}
			
			if (href == null) textField.setText("");
		}
		
		public boolean isHREFMine(HREF href)
		{
			if (href != null)
			{
				return href.getLinkString(null).startsWith(PREFIX);
			}
			return false;
		}

		public void requestFocus()
		{
			textField.requestFocus();
		}

		public String toString()
		{
			return Util.msg("link.http");
		}
		
		public JLabel getLabel()
		{
			return label;
		}
    
    public String getType()
    {
      return HTTP_CHOOSER;
    }
		
    public Dimension getPreferredSize()
    {
      return super.getPreferredSize();
    }
	}
	
	public static class MailtoChooser extends JPanel implements HREFChooser
	{
		/**
		 * The scheme always put on the HREF, whatever text the prefix label shows.
		 */
		private static final String PREFIX = "mailto:";
		private JTextField textField;
		private AdvancedLabel label;
    
    private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
    private ChangeEvent event = new ChangeEvent(this);
    
    public MailtoChooser() { this(PREFIX); }
    public MailtoChooser(String prefix) { this(prefix, null); }
    
		/**
		 * prefix is only the text of the label shown before the field; the outer panel passes a
		 * localized string here.
		 */
		public MailtoChooser(String prefix, String label)
		{
			super(new GridBagLayout());
      if (label != null)
      {
        this.label = new AdvancedLabel(label);
      }
      else
      {
        this.label = new AdvancedLabel("");
      }
      
			GridBagConstraints c = new GridBagConstraints();
			
			c.anchor = GridBagConstraints.EAST;
			c.weightx = 1.0;

      // With no prefix label, the field keeps weightx 1.0 and takes the extra width itself.
      if (prefix != null)
      {
        c.insets = new Insets(0,0,0,2);
  			add(new JLabel(prefix), c);
        c.weightx = 0.0;
      }
      
			c.insets = new Insets(0,0,0,0);
			textField = new JTextField();
      textField.setMinimumSize(new Dimension(180, textField.getPreferredSize().height));
      textField.setPreferredSize(textField.getMinimumSize());
      
			textField.getDocument().addDocumentListener(new DocumentListener()
			{
				public void insertUpdate(DocumentEvent e) { fireChangeEvent(); }
				public void removeUpdate(DocumentEvent e) { fireChangeEvent(); }
				public void changedUpdate(DocumentEvent e) { fireChangeEvent(); }
			});
			
			add(textField, c);
			this.label.setLabelFor(textField);
      Util.attachPopupMenu(ApplicationFrame.getInstance(), "menu.context.textComponent.actions", textField);
		}
    
    public void addChangeListener(ChangeListener l)
    {
      changeListeners.add(l);
    }
    
    public void removeChangeListener(ChangeListener l)
    {
      changeListeners.remove(l);
    }
    
    public void fireChangeEvent()
    {
      for (int i=0; i<changeListeners.size(); i++) 
      {
        ((ChangeListener)changeListeners.get(i)).stateChanged(event);
      }
    }
    
		public boolean isSelectedHREFLocal()
		{
			return false;
		}
    
    public void setEnabled(boolean enabled)
    {
      for (int i=0; i<getComponentCount(); i++)
      {
        getComponent(i).setEnabled(enabled);
      }
    }

		/**
		 * Unlike the file chooser, this sizes from the field's own column count, and the minimum
		 * follows the resulting preferred size.
		 */
		public void setColumns(int columns)
		{
			textField.setColumns(columns);
      textField.setMinimumSize(textField.getPreferredSize());
		}
		
		public HREF getSelectedHREF()
		{
			String entry = textField.getText().trim();
			if (entry.length() > 0)
			{
				return new StaticHREF(PREFIX + entry);
			}
			
			return null;
		}
		
		public void setSelectedHREF(HREF href)
		{
			if (isHREFMine(href))
			{
				textField.setText(href.getLinkString(null).substring(PREFIX.length()));
				textField.setCaretPosition(0);
			}
			
			if (href == null) textField.setText("");
		}
		
		public boolean isHREFMine(HREF href)
		{
			if (href != null)
			{
        // A null link string counts as not a mailto link.
        String hrefString = href.getLinkString(null);
				return hrefString != null && hrefString.startsWith(PREFIX);
			}
			
			return false;
		}
		
		public void requestFocus()
		{
			textField.requestFocus();
		}
		
		public String toString()
		{
			return Util.msg("link.mailto");
		}
		
		public JLabel getLabel()
		{
			return label;
		}
    
    public String getType()
    {
      return MAILTO_CHOOSER;
    }
		
    public Dimension getPreferredSize()
    {
      return super.getPreferredSize();
    }
	}
	
	/**
	 * Takes the HREF text exactly as typed, trimmed; it is the catch-all for links no other
	 * chooser accepts.
	 */
	public static class OtherChooser extends JPanel implements HREFChooser
	{
		private JTextField textField;
		private AdvancedLabel label;
    
    private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
    private ChangeEvent event = new ChangeEvent(this);
    
		public OtherChooser(String label)
		{
			super(new GridBagLayout());
			this.label = new AdvancedLabel(label);
			GridBagConstraints c = new GridBagConstraints();
			
			c.anchor = GridBagConstraints.EAST;
			c.insets = new Insets(0,0,0,0);
			c.weightx = 1.0;
			textField = new JTextField();
      textField.setMinimumSize(new Dimension(180, textField.getPreferredSize().height));
      textField.setPreferredSize(textField.getMinimumSize());
      
			textField.getDocument().addDocumentListener(new DocumentListener()
			{
				public void insertUpdate(DocumentEvent e) { fireChangeEvent(); }
				public void removeUpdate(DocumentEvent e) { fireChangeEvent(); }
				public void changedUpdate(DocumentEvent e) { fireChangeEvent(); }
			});
			
			add(textField, c);
			this.label.setLabelFor(textField);
      Util.attachPopupMenu(ApplicationFrame.getInstance(), "menu.context.textComponent.actions", textField);
		}
    
    public void addChangeListener(ChangeListener l)
    {
      changeListeners.add(l);
    }
    
    public void removeChangeListener(ChangeListener l)
    {
      changeListeners.remove(l);
    }
    
    public void fireChangeEvent()
    {
      for (int i=0; i<changeListeners.size(); i++) 
      {
        ((ChangeListener)changeListeners.get(i)).stateChanged(event);
      }
    }
		
		public HREF getSelectedHREF()
		{
			String entry = textField.getText().trim();
			if (entry.length() > 0)
			{
				return new StaticHREF(entry);
			}
			
			return null;
		}
    
    public boolean isSelectedHREFLocal()
    {
      return false;
    }
		
		public boolean isHREFMine(HREF href)
		{
			// Accepts every non-null HREF, which is why it sits last in the outer array.
			if (href != null) return true;
			return false;
		}
		
		public void setSelectedHREF(HREF href)
		{
			if (href != null)
			{
				textField.setText(href.getLinkString(null));
				textField.setCaretPosition(0);
			}
			else
			{
				textField.setText("");
			}
		}

		/**
		 * Focus goes to the panel itself, not to its text field.
		 */
		public void requestFocus() { super.requestFocus(); }
		
		public String toString()
		{
			return Util.msg("link.other");
		}
		
		public JLabel getLabel()
		{
			return label;
		}
    
    public String getType()
    {
      return OTHER_CHOOSER;
    }
		
    public Dimension getPreferredSize()
    {
      return super.getPreferredSize();
    }
	}
	
	/**
	 * Lists the linkable field names of one store product; the selected name becomes the HREF.
	 */
	public static class StoreTagChooser extends JComboBox implements HREFChooser
	{
    String productId;
		private AdvancedLabel label;
    
    private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
    private ChangeEvent event = new ChangeEvent(this);
    
		public StoreTagChooser(String productId, String label)
		{
			super();
      this.productId = productId;
			this.label = new AdvancedLabel(label);
      // The product is looked up by productId when the chooser is built, and only fields marked
      // linkable are offered.
      StoreProduct product = StoreManager.getStore().getProductByID(productId);
      for (String fieldName : product.fieldNames())
      {
        if (product.getField(fieldName).isLinkable()) 
          addItem(fieldName);
      }
		}
    
    public void addChangeListener(ChangeListener l)
    {
      changeListeners.add(l);
    }
    
    public void removeChangeListener(ChangeListener l)
    {
      changeListeners.remove(l);
    }
    
    public void fireChangeEvent()
    {
      for (int i=0; i<changeListeners.size(); i++) 
      {
        ((ChangeListener)changeListeners.get(i)).stateChanged(event);
      }
    }
		
		public HREF getSelectedHREF()
		{
			// Pairs the product id with the selected field name; an empty name yields null.
			String entry = getSelectedItem().toString();
			if (entry.length() > 0)
			{
				return new StoreTagHREF(productId, entry);
			}
			
			return null;
		}
    
    public boolean isSelectedHREFLocal()
    {
      return false;
    }
		
		public boolean isHREFMine(HREF href)
		{
			if (href != null && href instanceof StoreTagHREF) return true;
			return false;
		}
		
		/**
		 * The caller must pass a StoreTagHREF, as accepted by isHREFMine; it selects that HREF's
		 * field name in the list.
		 */
		public void setSelectedHREF(HREF href)
		{
		  setSelectedItem(((StoreTagHREF)href).getProductField());
		}

		public void requestFocus() { super.requestFocus(); }
		
		public String toString()
		{
			return Util.msg("link.storetag");
		}
		
		public JLabel getLabel()
		{
			return label;
		}
    
    public String getType()
    {
      return STORE_CHOOSER;
    }
		
    public Dimension getPreferredSize()
    {
      return super.getPreferredSize();
    }
	}
}

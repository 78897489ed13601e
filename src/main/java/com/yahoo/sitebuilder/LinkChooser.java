package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.io.ExtensionFilter;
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

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;

/**
 * This class acts as a mini-browser, providing several different ways in which
 * to select HREFs.
 *
 * <p>
 * It presents itself as a combo-box of types of possible HREFs, and customizes
 * itself according to which type is chosen.
 *
 * <p>
 * All HREF chooser components displayed by instances of this class must
 * implement HREFChooser.
 *
 * @see HREFChooser
 */
public class LinkChooser extends JPanel
{
    /**
     * These display names double as the values accepted in choosersList and defaultType, so
     * callers must pass the strings Util.msg returns here, not the message keys.
     */
    public static final String PAGE_CHOOSER = Util.msg("page.chooser");
    public static final String FILE_CHOOSER = Util.msg("file.chooser");
    public static final String HTTP_CHOOSER = Util.msg("http.chooser");
    public static final String MAILTO_CHOOSER = Util.msg("mailto.chooser");
    public static final String OTHER_CHOOSER = Util.msg("other.chooser");
    public static final String STORETAG_CHOOSER = Util.msg("storetag.chooser");
    public static final String PAYPAL_DEFAULT_CHOOSER = Util.msg("paypaldefault.chooser");

    /** The combo-box containing the types of links. */
    protected JComboBox typeBox;

    /** The combo-box for picking the link target. */
    protected JComboBox target;

    /**
     * Creates a LinkChooser.
     *
     * @param defaultValue the default link to seed the chooser with
     */
    public LinkChooser(Link defaultValue)
    {
        this(defaultValue, "");
    }

    /**
     * Creates a LinkChooser.
     *
     * @param defaultValue the default link to seed the chooser with
     * @param defaultType the default link type to seed the chooser's type with
     */
    public LinkChooser(Link defaultValue, String defaultType)
    {
        // With a null label, no label is shown and the target controls are never added to the
        // panel.
        this(null, null, defaultValue, defaultType);
    }

    /**
     * Creates a LinkChooser.
     *
     * @param label the label preceding the chooser
     * @param choosers the href choosers to display
     * @param defaultValue the default link to seed the chooser with
     */
    public LinkChooser(String label, ArrayList<String> choosers,
                       Link defaultValue)
    {
        this(label, choosers, defaultValue, "");
    }

    public LinkChooser(String label, ArrayList<String> choosers,
                       Link defaultValue, String defaultType)
    {
        this(label, defaultValue, choosers, defaultType, null);
    }

    /**
     * Creates a LinkChooser.
     *
     * @param label the label preceding the chooser
     * @param defaultValue the default link to seed the chooser with
     * @param defaultType the default link type to seed the chooser's type with
     */
    public LinkChooser(String label, Link defaultValue, ArrayList<String> choosersList, String defaultType, String productId)
    {
        // Row one holds the optional label, the type combo and the panel showing the selected
        // chooser. Row two holds the target label and combo, and is added only when a label is
        // given. productId is used only once the store catalog is loaded.
        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        if (label != null)
        {
            c.insets = new Insets(6, 6, 6, 6);
            add(new AdvancedLabel(label), c);
        }

        // Create the link type combo-box, and customize appearance upon type
        // change
        final JPanel chooserPanel = new JPanel(new BorderLayout());

        HREFChooser[] choosers = null;
        // Without a product id or a loaded catalog, no StoreTagChooser is built.
        if (productId != null && StoreManager.getInstance().isCatalogLoaded())
            choosers = constructChoosers(choosersList, productId);
        else
            choosers = constructChoosers(choosersList, null);

        // The chooser components themselves are the combo items; each one's toString supplies its
        // shown name.
        typeBox = new JComboBox(choosers);
        typeBox.addItemListener(
            new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    // Each change fires DESELECTED for the old item and SELECTED for the new one;
                    // only the latter swaps the panel's single child.
                    if (e.getStateChange() == ItemEvent.SELECTED)
                    {
                        // The panel always holds exactly one chooser, added below before any
                        // selection can change, so index 0 is the one to replace.
                        chooserPanel.remove(chooserPanel.getComponent(0));
                        chooserPanel.add((Component)e.getItem(),
                                         BorderLayout.CENTER);
                        chooserPanel.revalidate();
                        chooserPanel.repaint();
                    }
                }
            }
        );
        add(typeBox, c);

        // Show the chooser for the selected link type, and select the type
        // matching the default value
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        // Fixed 180-pixel minimum width and a row as high as the combo. Preferred equals minimum,
        // so switching to a chooser of another size does not resize the dialog, while the
        // horizontal fill still stretches it.
        chooserPanel.setMinimumSize(
            new Dimension(180, typeBox.getPreferredSize().height)
        );
        chooserPanel.setPreferredSize(chooserPanel.getMinimumSize());
        // Must precede the setSelectedItem calls below, since the listener removes component 0.
        chooserPanel.add((Component)typeBox.getSelectedItem(),
                         BorderLayout.CENTER);
        add(chooserPanel, c);

        if (defaultValue != null)
        {
            // The first chooser that claims the default HREF wins, so array order matters.
            // OtherChooser claims any non-null HREF and FileChooser every AssetHREF, so the more
            // specific PageChooser must come before them.
            for (int i = 0; i < choosers.length; i++)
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
            // Applied only without a default value. It picks the first chooser of the matching
            // type, wherever constructChoosers placed it. An unmatched type keeps the first chooser.
            for (int i = 0; i < choosers.length; i++)
            {
                if ((defaultType.equals(FILE_CHOOSER) && choosers[i].getClass() == FileChooser.class)
                    || (defaultType.equals(HTTP_CHOOSER) && choosers[i] instanceof HttpChooser))
                {
                    typeBox.setSelectedItem(choosers[i]);
                    break;
                }
            }
        }

        // Add controls for specifying the link target
        JLabel targetLabel = new AdvancedLabel(Util.msg("link.dialog.target"));
        target = new JComboBox();
        target.addItem(Util.msg("link.dialog.current.window"));
        target.addItem(Util.msg("link.dialog.new.window"));
        target.setEditable(false);
        targetLabel.setLabelFor(target);
        // "_blank" or the shown new-window text selects the new window; any other target, null
        // included, shows as the current window.
        if (defaultValue != null)
        {
            String currentTarget = defaultValue.getTarget();
            if ("_blank".equals(currentTarget)
                    || Util.msg("link.dialog.new.window").equals(
                            currentTarget))
                currentTarget = Util.msg("link.dialog.new.window");
            else
                currentTarget = Util.msg("link.dialog.current.window");

            target.setSelectedItem(currentTarget);
        }

        // Without a label the target combo stays off-screen, but getLinkTarget still reads it, so
        // the target seeded from defaultValue is kept.
        if (label != null)
        {
            c.insets = new Insets(0, 6, 6, 6);
            c.gridwidth = 1;
            c.weightx = 0;
            add(targetLabel, c);

            c.fill = GridBagConstraints.NONE;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.WEST;
            add(target, c);
        }
    }

    /**
     * A null or empty list gives the default set in fixed order, with StoreTagChooser only when
     * productId is set. Otherwise the list's order is kept and unrecognized names are skipped. A
     * duplicate name adds a second instance, and the store-tag name is skipped without a
     * productId.
     */
    private HREFChooser[] constructChoosers(ArrayList<String> choosers, String productId)
    {
        ArrayList<HREFChooser> result = new ArrayList<HREFChooser>();
        if (choosers == null || choosers.isEmpty())
        {
            if (productId != null)
                return new HREFChooser[] {new PageChooser(),
                                          new HttpChooser(),
                                          new MailtoChooser(),
                                          new FileChooser(),
                                          new StoreTagChooser(productId),
                                          new OtherChooser()};
            else
                return new HREFChooser[] {new PageChooser(),
                                          new HttpChooser(),
                                          new MailtoChooser(),
                                          new FileChooser(),
                                          new OtherChooser()};
        }
        else
        {
            for (int i = 0; i < choosers.size(); i++)
            {
                if (choosers.get(i).equals(PAGE_CHOOSER))
                    result.add(new PageChooser());
                else if (choosers.get(i).equals(HTTP_CHOOSER))
                    result.add(new HttpChooser());
                else if (choosers.get(i).equals(FILE_CHOOSER))
                    result.add(new FileChooser());
                else if (choosers.get(i).equals(MAILTO_CHOOSER))
                    result.add(new MailtoChooser());
                else if (choosers.get(i).equals(OTHER_CHOOSER))
                    result.add(new OtherChooser());
                else if (choosers.get(i).equals(STORETAG_CHOOSER) && productId != null)
                    result.add(new StoreTagChooser(productId));
                else if (choosers.get(i).equals(PAYPAL_DEFAULT_CHOOSER))
                    result.add(new PayPalDefaultChooser());
            }
            return result.toArray(new HREFChooser[result.size()]);
        }
    }
    
    /**
     * Sends focus to the visible chooser rather than to this panel.
     */
    public void requestFocus()
    {
        ((Component)typeBox.getSelectedItem()).requestFocus();
    }

    /**
     * Checks whether the link represents a local asset.
     *
     * @return true if the link represents a local asset, or false if the link
     *         points off-site
     */
    public boolean isSelectedHREFLocal()
    {
        return ((HREFChooser)typeBox.getSelectedItem()).isSelectedHREFLocal();
    }

    /**
     * Gets the link's target.
     *
     * @return the link's target
     */
    private String getLinkTarget()
    {
        // Maps the shown text back to a target: current window is null (no target) and new window
        // is "_blank". Any other text is returned trimmed.
        String selected = ((String)target.getSelectedItem()).trim();
        if (selected.equals(Util.msg("link.dialog.current.window")))
            selected = null;
        else if (selected.equals(Util.msg("link.dialog.new.window")))
            selected = "_blank";
        return selected;
    }

    /**
     * Gets the selected link.
     *
     * @return the link entered by the user, or null
     */
    public Link getSelectedLink()
    {
        HREF href = ((HREFChooser)typeBox.getSelectedItem()).getSelectedHREF();
        // A chooser that returns no HREF gives no link, and the target is then ignored.
        return href != null ? new Link(href, getLinkTarget()) : null;
    }


    /**
     * An interface to be implemented by all HREF choosers.
     *
     * @see LinkChooser
     */
    public interface HREFChooser
    {
        /**
         * Checks whether the link represents a local asset.
         *
         * @return true if the chosen href is local to the site, or false if it
         *         is off-site (a URL)
         */
        public boolean isSelectedHREFLocal();

        /**
         * Gets the selected HREF.
         *
         * @return the HREF chosen by the user, or null
         */
        public HREF getSelectedHREF();

        /**
         * Selects an HREF.
         *
         * @param href the HREF to be selected
         */
        public void setSelectedHREF(HREF href);

        /**
         * Checks whether this HREF chooser handles HREFs of the given type.
         *
         * @param href the HREF of interest
         *
         * @return true if this HREF chooser handles HREFs of the given type, or
         *         false otherwise
         */
        public boolean isHREFMine(HREF href);
    }


    /**
     * A text field for picking a local file.
     */
    public static class FileChooser extends JPanel implements HREFChooser
    {
        /** The text field housing the local path. */
        protected JTextField textField;

        /** Creates a file chooser. */
        public FileChooser()
        {
            init();
        }

        /** Initializes the chooser. */
        protected void init()
        {
            setLayout(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(0, 0, 0, 3);

            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(textField = new JTextField(), c);
            Util.attachPopupMenu(ApplicationFrame.getInstance(), "menu.context.textComponent.actions", textField);

            // Present a "browse..." button for launching a file chooser
            c.insets = new Insets(0, 0, 0, 0);
            c.weightx = 0.0;
            JButton chooseButton = new JButton(Util.msg("browse"));
            chooseButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        JFileChooser chooser = createFileChooser();
                        // Parented to the nearest enclosing Dialog, or to none when this chooser
                        // is not inside one.
                        int option = chooser.showOpenDialog(
                            (Dialog)SwingUtilities.getAncestorOfClass(
                                Dialog.class, FileChooser.this
                            )
                        );
                        if (option == JFileChooser.APPROVE_OPTION)
                            fileSelectedFromChooser(getSelectedFile(chooser));
                    }
                }
            );
            if (Util.useButtonMargins())
                chooseButton.setMargin(new Insets(0, 3, 0, 3));
            add(chooseButton, c);
        }

        /**
         * Sets whether this component is enabled.
         *
         * @param enabled whether this component is enabled
         */
        public void setEnabled(boolean enabled)
        {
            // Passes the state to the text field and the browse button so both grey out together.
            for (int i = 0; i < getComponentCount(); i++)
                getComponent(i).setEnabled(enabled);
        }

        /**
         * Performs bookkeeping on the file chosen using the file chooser, such
         * as changing the default location.
         *
         * @param file the file selected using the file chooser
         */
        protected void fileSelectedFromChooser(File file)
        {
            // A null file leaves the field and the saved folder unchanged.
            if (file == null)
                return;

            try
            {
                // Both paths are canonical so that different spellings of the site folder still
                // match as a prefix.
                String relative = file.getCanonicalPath();
                String localPath = Site.getActiveSite().getLocalPath().
                                   getCanonicalPath();
                // The trailing separator stops a sibling such as "/home/me/site2/a.png" from
                // matching the site "/home/me/site". Inside the site, "/home/me/site/img/a.png"
                // becomes "img/a.png", with "/" separators on every platform. Files outside the
                // site keep their full canonical path.
                if (!localPath.endsWith(File.separator))
                    localPath += File.separator;
                if (relative.startsWith(localPath))
                {
                    relative = relative.substring(localPath.length());
                    relative = Util.changestr(File.separator, relative, "/");
                }
                textField.setText(relative);
                // The parent folder is remembered for the next browse, whether or not the file
                // lies in the site.
                setDefaultPath(file.getParentFile());
            }
            catch (IOException e)
            {
                // An I/O failure only prints; the field keeps its previous text.
                e.printStackTrace();
            }
        }

        /**
         * Gets the default folder to display in the file chooser.
         *
         * @return the default folder to display in the file chooser
         */
        protected File getDefaultPath()
        {
            // A saved folder that no longer exists falls back to the site root.
            File path = Preferences.getFile(Preferences.KEY_FILE_PATH);
            if (path == null || !path.exists())
                path = Site.getActiveSite().getLocalPath();
            return path;
        }

        /**
         * Sets the default folder to display in the file chooser.
         *
         * @param file the default folder to display in the file chooser
         */
        protected void setDefaultPath(File file)
        {
            Preferences.setFile(Preferences.KEY_FILE_PATH, file);
        }

        /**
         * Gets the selected file from the file chooser.
         *
         * @param chooser the file chooser
         *
         * @return the selected file
         */
        protected File getSelectedFile(JFileChooser chooser)
        {
            return chooser.getSelectedFile();
        }

        /**
         * Creates the file chooser to be used.
         *
         * @return the created file chooser
         */
        protected JFileChooser createFileChooser()
        {
            // Starts at the entered file, or at its parent folder when the file does not exist, or
            // at the default folder when the field is empty.
            File selectedFile = getSelectedFile();
            if (selectedFile != null && !selectedFile.exists())
                selectedFile = selectedFile.getParentFile();
            JFileChooser result = new SiteBuilderFileChooser(
                selectedFile != null ? selectedFile : getDefaultPath()
            );
            return result;
        }

        /**
         * Adds a document listener to the text field.
         *
         * @param listener the document listener to add
         */
        public void addDocumentListener(DocumentListener listener)
        {
            textField.getDocument().addDocumentListener(listener);
        }

        /**
         * Sets the preferred number of columns for the text field.
         *
         * @param columns number of preferred number of columns
         */
        public void setColumns(int columns)
        {
            // The width is measured from a throwaway text area of that many columns. The field
            // keeps its own height, and minimum equals preferred so layouts do not squeeze it.
            JTextArea dummy = new JTextArea();
            dummy.setColumns(columns);
            textField.setPreferredSize(
                new Dimension(
                    dummy.getPreferredSize().width,
                    textField.getPreferredSize().height
                )
            );
            textField.setMinimumSize(textField.getPreferredSize());
        }

        /**
         * Checks whether the selected HREF is to a local asset.
         *
         * @return true if the selected href is to a local asset, or false if
         *         it is off-site (a URL)
         */
        public boolean isSelectedHREFLocal()
        {
            String entry = textField.getText().trim();
            if (entry.length() > 0)
            {
                // Check if the entered text matches an asset in the site
                if (!entry.startsWith("/"))
                    entry = "/" + entry;
                // Site assets are looked up with a leading slash, so "img/a.png" is looked up as
                // "/img/a.png".
                Asset asset = Site.getActiveSite().getAsset(entry);
                return asset == null;
            }
            return false;
        }
        
        /**
         * Resolves the entry to a file. A matching site asset's local path comes first, then an
         * absolute path as typed, else a path relative to the site root. An empty field gives
         * null.
         */
        public File getSelectedFile()
        {
            String entry = textField.getText();
            if (entry.length() > 0)
            {
                // Check if the entered text matches an asset in the site
                Asset asset = Site.getActiveSite().getAsset(entry.startsWith("/") ? entry : "/" + entry);
                if (asset != null)
                    return asset.getLocalPath();
                else
                {
                    File result = new File(entry);
                    if (result.isAbsolute())
                        return result;
                    else
                        return new File(Site.getActiveSite().getLocalPath(), entry);
                }
            }
            return null;
        }
        
        public void setSelectedFile(File file)
        {
            Site site = Site.getActiveSite();
            // With no active site, or for a file outside it, the file is stored as a file: URL.
            Asset asset = site != null ? site.getLocalAsset(file) : null;
            if (asset != null)
                setSelectedHREF(asset.getDisplayHREF());
            else
                setSelectedHREF(new StaticHREF(Util.fileToURL(file).toString()));
        }

        /**
         * Gets the selected HREF.
         *
         * @return the HREF chosen by the user, or null
         */
        public HREF getSelectedHREF()
        {
            String entry = textField.getText().trim();
            if (entry.length() > 0)
            {
                // Check if the entered text matches an asset in the site
                if (!entry.startsWith("/"))
                    entry = "/" + entry;
                Asset asset = Site.getActiveSite().getAsset(entry);
                if (asset != null)
                    return asset.getDisplayHREF();
                // With no matching asset, the link is a file: URL of the resolved file, so
                // "docs/x.pdf" points at docs/x.pdf under the site root.
                return new StaticHREF(Util.fileToURL(getSelectedFile()).toString());
            }
            return null;
        }

        /**
         * Selects an HREF.
         *
         * @param href the HREF to be selected
         */
        public void setSelectedHREF(HREF href)
        {
            // Null clears the field. Asset links show their site-relative path without the leading
            // "/", assuming the asset is a RelativePathAsset. file: links show as local paths, and
            // other links as written.
            if (href == null)
                textField.setText("");
            else if (href instanceof AssetHREF)
            {
                AssetHREF assetHREF = (AssetHREF)href;
                textField.setText(
                    ((RelativePathAsset)assetHREF.getAsset()).getRelativePath(
                        ).substring(1)
                );
            }
            else
            {
                String link = href.getLinkString(null);
                if (link.startsWith("file:"))
                    link = Util.URLtoFile(link).toString();
                textField.setText(link);
            }
            // A caret at 0 keeps the start of a long path in view.
            textField.setCaretPosition(0);
        }

        /**
         * Checks whether this HREF chooser handles HREFs of the given type.
         *
         * @param href the HREF of interest
         *
         * @return true if this HREF chooser handles HREFs of the given type, or
         *         false otherwise
         */
        public boolean isHREFMine(HREF href)
        {
            if (href != null)
            {
                if (href instanceof AssetHREF)
                    return true;

                String hrefString = href.getLinkString(
                    PublishContext.createLocalContext()
                );

                // Check if it's an embedded link
                if (hrefString.startsWith("<"))
                    return false;

                // Check for non-local relative link
                return hrefString.indexOf(":") == -1;
            }
            return false;
        }

        /**
         * Checks whether this chooser's text field is editable.
         *
         * @return true if editable, false otherwise
         */
        public boolean isEditable()
        {
            return textField.isEditable();
        }

        /**
         * Sets whether this chooser's text field is editable.
         *
         * @param editable whether editable
         */
        public void setEditable(boolean editable)
        {
            textField.setEditable(editable);
        }

        public void requestFocus()
        {
            textField.requestFocus();
        }

        /**
         * Gets this chooser's name.
         *
         * @return this chooser's name
         */
        public String toString()
        {
            return Util.msg("link.file");
        }
    }


    /**
     * A file chooser specialized to supply an image preview.
     */
    public static class PageChooser extends FileChooser
    {
        /**
         * Checks whether this HREF chooser handles HREFs of the given type.
         *
         * @param href the HREF of interest
         *
         * @return true if this HREF chooser handles HREFs of the given type, or
         *         false otherwise
         */
        public boolean isHREFMine(HREF href)
        {
            // Claims asset links only to page assets; other AssetHREFs fall through to the string
            // test. A link string is claimed only when it ends in ".html" and has no colon, so
            // "about.html" is claimed but "about.htm" is not.
            if (href != null)
            {
                if (href instanceof AssetHREF)
                {
                    if (((AssetHREF)href).getAsset() instanceof PageAsset)
                        return true;
                }

                String hrefString = href.getLinkString(
                    PublishContext.createLocalContext()
                );

                // Check if it ends with .html and non-local relative link
                return hrefString.endsWith(".html") &&
                       hrefString.indexOf(":") == -1;
            }
            return false;
        }

        /**
         * Gets the selected file from the file chooser.
         *
         * @param chooser the file chooser
         *
         * @return the selected file
         */
        protected File getSelectedFile(JFileChooser chooser)
        {
            // If the page doesn't exist and its name has no extension,
            // automatically add an ".html" extension.
            File file = chooser.getSelectedFile();
            // A new name with no extension gets ".html": "about" becomes "about.html", while
            // "about.txt" or an existing "about" is left alone.
            if (!file.exists() && file.getName().indexOf(".") == -1)
                file = new File(file.getPath() + ".html");
            return file;
        }

        /**
         * Creates the file chooser to be used.
         *
         * @return the created file chooser
         */
        protected JFileChooser createFileChooser()
        {
            // Keeps the base chooser's start folder and adds a preview pane and an HTML file
            // filter.
            JFileChooser result = super.createFileChooser();
            result.setAccessory(
                new ImagePreview(
                    result, Util.msg("preview"), Util.msg("loading")
                )
            );
            result.addChoosableFileFilter(ExtensionFilter.getFilter("html"));
            return result;
        }

        /**
         * Gets this chooser's name.
         *
         * @return this chooser's name
         */
        public String toString()
        {
            return Util.msg("link.page");
        }
    }


    /**
     * A text field for typing in an HTTP address.
     */
    public static class HttpChooser extends JPanel implements HREFChooser
    {
        /** The absolute prefix for HTTP links. */
        private static final String PREFIX = "http://";

        /** The text field for entering the address. */
        private JTextField textField;

        /** Creates a text field for typing in an HTTP address. */
        public HttpChooser()
        {
            super(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(0, 0, 0, 3);
            // The prefix is a fixed label; the field holds only the rest of the address.
            add(new JLabel(PREFIX), c);

            c.insets = new Insets(0, 0, 0, 0);
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(textField = new JTextField(), c);
            Util.attachPopupMenu(ApplicationFrame.getInstance(), "menu.context.textComponent.actions", textField);
        }

        /**
         * Checks whether the link represents a local asset.
         *
         * @return true if the link represents a local asset, or false if the
         *         link points off-site
         */
        public boolean isSelectedHREFLocal()
        {
            return false;
        }

        /**
         * Gets the selected HREF.
         *
         * @return the HREF chosen by the user
         */
        public HREF getSelectedHREF()
        {
            String entry = textField.getText().trim();
            if (entry.length() > 0)
            {
                if (!entry.startsWith(PREFIX))
                    entry = PREFIX + entry;
                return new StaticHREF(entry);
            }
            return null;
        }

        /**
         * Selects an HREF.
         *
         * @param href the HREF to be selected
         */
        public void setSelectedHREF(HREF href)
        {
            if (isHREFMine(href))
            {
                textField.setText(
                    href.getLinkString(null).substring(PREFIX.length())
                );
                textField.setCaretPosition(0);
            }
        }

        /**
         * Checks whether this HREF chooser handles HREFs of the given type.
         *
         * @param href the HREF of interest
         *
         * @return true if this HREF chooser handles HREFs of the given type, or
         *         false otherwise
         */
        public boolean isHREFMine(HREF href)
        {
            if (href != null)
                return href.getLinkString(null).startsWith(PREFIX);
            return false;
        }

        public void requestFocus()
        {
            textField.requestFocus();
        }

        /**
         * Gets this chooser's name.
         *
         * @return this chooser's name
         */
        public String toString()
        {
            return Util.msg("link.http");
        }
    }


    /**
     * A text field for typing in an e-mail address.
     */
    public static class MailtoChooser extends JPanel implements HREFChooser
    {
        /** The absolute prefix for mailto links. */
        private static final String PREFIX = "mailto:";

        /** The text field for entering the address. */
        private JTextField textField;

        /**
         * Creates a text field for typing in an e-mail address.
         *
         * @param prefix the label's prefix
         */
        public MailtoChooser(String prefix)
        {
            super(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            // A null prefix leaves out the label and gives the field the whole row.
            if (prefix != null)
            {
                c.insets = new Insets(0, 0, 0, 3);
                add(new JLabel(prefix), c);
            }

            c.insets = new Insets(0, 0, 0, 0);
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(textField = new JTextField(), c);
            Util.attachPopupMenu(ApplicationFrame.getInstance(), "menu.context.textComponent.actions", textField);
        }

        /** Creates a text field for typing in an e-mail address. */
        public MailtoChooser()
        {
            this(PREFIX);
        }

        /**
         * Checks whether the link represents a local asset.
         *
         * @return true if the link represents a local asset, or false if the
         *         link points off-site
         */
        public boolean isSelectedHREFLocal()
        {
            return false;
        }

        /**
         * Sets whether this component is enabled.
         *
         * @param enabled whether this component is enabled
         */
        public void setEnabled(boolean enabled)
        {
            // As in FileChooser, the children follow the enabled state.
            for (int i = 0; i < getComponentCount(); i++)
                getComponent(i).setEnabled(enabled);
        }

        /**
         * Sets the preferred number of columns for the text field.
         *
         * @param columns number of preferred number of columns
         */
        public void setColumns(int columns)
        {
            textField.setColumns(columns);
            // The minimum tracks the preferred width so layouts do not squeeze the field.
            textField.setMinimumSize(textField.getPreferredSize());
        }

        /**
         * Gets the selected HREF.
         *
         * @return the HREF chosen by the user
         */
        public HREF getSelectedHREF()
        {
            String entry = textField.getText().trim();
            if (entry.length() > 0)
                return new StaticHREF(PREFIX + entry);
            return null;
        }

        /**
         * Selects an HREF.
         *
         * @param href the HREF to be selected
         */
        public void setSelectedHREF(HREF href)
        {
            if (isHREFMine(href))
            {
                textField.setText(
                    href.getLinkString(null).substring(PREFIX.length())
                );
                textField.setCaretPosition(0);
            }
        }

        /**
         * Checks whether this HREF chooser handles HREFs of the given type.
         *
         * @param href the HREF of interest
         *
         * @return true if this HREF chooser handles HREFs of the given type, or
         *         false otherwise
         */
        public boolean isHREFMine(HREF href)
        {
            if (href != null)
            {
                String hrefString = href.getLinkString(null);
                // A null link string is refused rather than tested.
                return hrefString != null && hrefString.startsWith(PREFIX);
            }
            return false;
        }

        public void requestFocus()
        {
            textField.requestFocus();
        }

        /**
         * Gets this chooser's name.
         *
         * @return this chooser's name
         */
        public String toString()
        {
            return Util.msg("link.mailto");
        }
    }


    /**
     * A text field for entering any old link.
     */
    public static class OtherChooser extends JTextField implements HREFChooser
    {
        /**
         * Gets the selected HREF.
         *
         * @return the HREF chosen by the user
         */
        public HREF getSelectedHREF()
        {
            String entry = getText().trim();
            if (entry.length() > 0)
                return new StaticHREF(entry);
            return null;
        }

        /**
         * Checks whether the link represents a local asset.
         *
         * @return true if the link represents a local asset, or false if the
         *         link points off-site
         */
        public boolean isSelectedHREFLocal()
        {
            return false;
        }

        /**
         * Checks whether this HREF chooser handles HREFs of the given type.
         *
         * @param href the HREF of interest
         *
         * @return true if this HREF chooser handles HREFs of the given type, or
         *         false otherwise
         */
        public boolean isHREFMine(HREF href)
        {
            // Catch-all: claims any non-null HREF, so it must come after the specific choosers in
            // any list.
            if (href != null)
                return true;
            return false;
        }

        /**
         * Selects an HREF.
         *
         * @param href the HREF to be selected
         */
        public void setSelectedHREF(HREF href)
        {
            // Shows the link string as is; href must not be null here.
            setText(href.getLinkString(null));
            setCaretPosition(0);
        }

        public void requestFocus()
        {
            super.requestFocus();
        }

        /**
         * Gets this chooser's name.
         *
         * @return this chooser's name
         */
        public String toString()
        {
            return Util.msg("link.other");
        }
    }


    /**
     * An "empty" chooser, for creating unlinked text.
     */
    public static class NowhereChooser extends AdvancedLabel
                                       implements HREFChooser
    {
        /** Creates an "empty" chooser, for creating unlinked text. */
        public NowhereChooser()
        {
            super(Util.msg("link.nowhere.message"));
            setAntialiased(true);
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.CENTER);
        }

        /**
         * Checks whether the link represents a local asset.
         *
         * @return true if the link represents a local asset, or false if the
         *         link points off-site
         */
        public boolean isSelectedHREFLocal()
        {
            return false;
        }

        /**
         * Gets the selected HREF.
         *
         * @return the HREF chosen by the user, or null
         */
        public HREF getSelectedHREF()
        {
            // Selecting this chooser gives no HREF, so getSelectedLink returns null.
            return null;
        }

        /**
         * Checks whether this HREF chooser handles HREFs of the given type.
         *
         * @param href the HREF of interest
         *
         * @return true if this HREF chooser handles HREFs of the given type, or
         *         false otherwise
         */
        public boolean isHREFMine(HREF href)
        {
            // Claims only a missing HREF, so a default link whose HREF is null selects this
            // chooser when it is in the list.
            if (href == null)
                return true;
            return false;
        }

        /**
         * Selects an HREF.
         *
         * @param href the HREF to be selected
         */
        public void setSelectedHREF(HREF href)
        {
        }

        /**
         * Gets this chooser's name.
         *
         * @return this chooser's name
         */
        public String toString()
        {
            return Util.msg("link.nowhere");
        }
    }
    
    
    /**
     * An "empty" chooser, for the default PayPal "button" functionality.
     */
    public static class PayPalDefaultChooser extends AdvancedLabel
                                       implements HREFChooser
    {
        /** Creates an "empty" chooser for the default PayPal link. */
        public PayPalDefaultChooser()
        {
            super(Util.msg("link.paypal.default.message"));
            setAntialiased(true);
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.CENTER);
        }

        /**
         * Checks whether the link represents a local asset.
         *
         * @return true if the link represents a local asset, or false if the
         *         link points off-site
         */
        public boolean isSelectedHREFLocal()
        {
            return false;
        }

        /**
         * Gets the selected HREF.
         *
         * @return the HREF chosen by the user, or null
         */
        public HREF getSelectedHREF()
        {
            // Selecting this chooser gives no HREF, so getSelectedLink returns null.
            return null;
        }

        /**
         * Checks whether this HREF chooser handles HREFs of the given type.
         *
         * @param href the HREF of interest
         *
         * @return true if this HREF chooser handles HREFs of the given type, or
         *         false otherwise
         */
        public boolean isHREFMine(HREF href)
        {
            // Claims only a missing HREF, as NowhereChooser does; when both are listed, the
            // earlier one wins.
            if (href == null)
                return true;
            return false;
        }

        /**
         * Selects an HREF.
         *
         * @param href the HREF to be selected
         */
        public void setSelectedHREF(HREF href)
        {
        }

        /**
         * Gets this chooser's name.
         *
         * @return this chooser's name
         */
        public String toString()
        {
            return Util.msg("link.paypal.default");
        }
    }
    
    
    /** StoreTag chooser. */
    public static class StoreTagChooser extends JComboBox implements HREFChooser
    {
        String productId;
        
        public StoreTagChooser(String productId)
        {
            this.productId = productId;
            
            // The items are the product's linkable field names, in fieldNames order; productId
            // must name a product in the store.
            StoreProduct product = StoreManager.getStore().getProductByID(productId);
            for (String fieldName : product.fieldNames())
            {
                if (product.getField(fieldName).isLinkable())
                    addItem(fieldName);
            }
        }
        
        public HREF getSelectedHREF()
        {
            // The selected field name becomes the link; an empty name gives no HREF.
            String entry = getSelectedItem().toString();
            
            if (entry.length() > 0)
                return new StoreTagHREF(productId, entry);
            
            return null;
        }
        
        public boolean isSelectedHREFLocal()
        {
            return false;
        }
        
        public boolean isHREFMine(HREF href)
        {
            // instanceof already rejects null; every StoreTagHREF is claimed, whatever its product
            // id.
            if (href != null && href instanceof StoreTagHREF)
                return true;
            
            return false;
        }
        
        public void setSelectedHREF(HREF href)
        {
            // Assumes a StoreTagHREF. As the combo is not editable, a field name not among the
            // items leaves the selection unchanged.
            setSelectedItem(((StoreTagHREF)href).getProductField());
        }
        
        public void requestFocus()
        {
            super.requestFocus();
        }
        
        public String toString()
        {
            return Util.msg("link.storetag");
        }
    }

}

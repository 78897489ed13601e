package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.io.ExtensionFilter;
import com.yahoo.sitebuilder.site.Site;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;

/**
 * A {@code LinkChooser.FileChooser} subclass for choosing an asset on the
 * local computer.
 * <p>
 * Additional filters can be added to this chooser by using the {@link
 * #addChoosableFileFilter(ExtensionFilter)} method; they are applied when the
 * underlying file chooser is created. Whether the "All Files" filter appears
 * in the chooser is configured using the {@link
 * #setAcceptAllFileFilterUsed(boolean)} method.
 * <p>
 * To remember the last chosen file, set the preference key by using the {@link
 * #setPreferenceKey(Preferences.Key)} method.
 */
public class AssetChooser extends LinkChooser.FileChooser {
    private String title;
    /**
     * The last chooser created, kept so that a later setAcceptAllFileFilterUsed also reaches it.
     */
    private JFileChooser result;
    private ArrayList<ExtensionFilter> filters = new ArrayList<ExtensionFilter>();
    private Preferences.Key key;
    private boolean acceptAllFileFilterUsed = true;

    /**
     * Creates a link chooser for selecting an asset on the local computer
     * with the specified {@code title}.
     *
     * @param title
     *            the title for the chooser
     * @throws IllegalArgumentException
     *             if {@code title} is null or empty.
     */
    public AssetChooser(String title) {
        if (title == null || title.length() == 0)
            throw new IllegalArgumentException("invalid title: " + title);
        this.title = title;
    }

    /**
     * Configure the JFileChooser with the necessary parameters for allowing the
     * user to choose an asset.
     *
     * @see com.yahoo.sitebuilder.LinkChooser.FileChooser#createFileChooser()
     */
    protected JFileChooser createFileChooser() {
        File selectedFile = getSelectedFile();
        // A file that was already selected takes priority over the preference or site default.
        result = new SiteBuilderFileChooser(selectedFile != null ? selectedFile : getDefaultPath());

        // Filters are added in the order they were registered. Filters added after this call do
        // not reach an existing chooser.
        if (filters != null)
            for (int i = 0; i < filters.size(); i++)
                result.addChoosableFileFilter(filters.get(i));

        result.setDialogTitle(title);
        result.setApproveButtonText(Util.msg("ok"));
        // Applied from the stored flag on every creation, so a value set before any chooser exists
        // still takes effect.
        result.setAcceptAllFileFilterUsed(acceptAllFileFilterUsed);
        return result;
    }

    /**
     * Adds {@code filter} to the list of user choosable file filters.
     * <p>
     * For information on the fileFilter property, see {@link
     * JFileChooser#addChoosableFileFilter(javax.swing.filechooser.FileFilter)}.
     *
     * @param filter
     *            the filter to add to the list of user choosable filters
     */
    public void addChoosableFileFilter(ExtensionFilter filter) {
        filters.add(filter);
    }

    /**
     * Sets whether the AcceptAll FileFilter is used as an available choice in
     * the choosable filter list.
     *
     * @param use
     *            whether the AcceptAll FileFilter is used as an available
     *            choice in the choosable filter list
     *
     * @see SiteBuilderFileChooser#isAcceptAllFileFilterUsed()
     */
    public void setAcceptAllFileFilterUsed(boolean use) {
        acceptAllFileFilterUsed = use;
        // Before the first createFileChooser only the flag is stored.
        if (result != null)
            result.setAcceptAllFileFilterUsed(use);
    }

    /**
     * Sets this file chooser's preference key.
     */
    public void setPreferenceKey(Preferences.Key key) {
        this.key = key;
    }

    /**
     * Returns the default path for this file chooser. If a preference key is
     * set and that key is associated with an existing file path, that path is
     * the default file path for this file chooser. Otherwise, the default file
     * path is the active site's local path.
     *
     * @see #setPreferenceKey(Preferences.Key)
     */
    protected File getDefaultPath() {
        File path = null;
        if (key != null)
            path = Preferences.getFile(key);
        // A stored path that no longer exists on disk falls back to the active site's local path,
        // as does a missing key.
        if (path == null || !path.exists())
            path = Site.getActiveSite().getLocalPath();
        return path;
    }

    /**
     * Stores this file as the preferred path, if a preference key is set.
     */
    protected void setDefaultPath(File file) {
        // Without a key the chosen file is not remembered.
        if (key != null)
            Preferences.setFile(key, file);
    }
}

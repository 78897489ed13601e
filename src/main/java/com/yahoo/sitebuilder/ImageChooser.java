package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.InsertPictureAction;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.AssetHREF;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.RemappedImageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Displays a dialog to select an image file. 
 */
public class ImageChooser extends LinkChooser.FileChooser {
    private String title;

    /**
     * Constructs an image chooser with the specified dialog title.
     *
     * @param title the dialog title
     */
    public ImageChooser(String title) {
        // A null or empty title is rejected.
        if (title == null || title.length() == 0)
            throw new IllegalArgumentException("invalid title: " + title);
        this.title = title;
    }

    protected JFileChooser createFileChooser() {
        // Reopens at the previously selected file if there is one, otherwise at the stored default
        // path.
        return createImageFileChooser((getSelectedFile() != null) ? getSelectedFile() : getDefaultPath(), title);
    }

    /**
     * Returns a new file chooser to select an image file. Allows you
     * to specify an initial path.
     *
     * @param defaultFile the default path (a <code>File</code> object)
     * @param title the dialog title
     */
    public static JFileChooser createImageFileChooser(File defaultFile, String title) {
        return createImageFileChooser(defaultFile, title, false);
    }

    /**
     * Returns a new file chooser to select an image file. Allows you
     * to specify an initial path.
     *
     * @param defaultFile the default path (a <code>File</code> object)
     * @param title the dialog title
     * @param multiSelection whether to use a multiple-selection chooser
     */
    public static JFileChooser createImageFileChooser(File defaultFile, String title, boolean multiSelection) {
        // Selects the suffix of the clipart tab message key.
        final String singleMultiple = multiSelection ? "multiple" : "single";
        
        VirtualFileChooser result;
        // The initial file is passed to the chooser only when it is an existing regular file.
        if (defaultFile != null && defaultFile.isFile()) {
            result = new VirtualFileChooser(Site.IMAGE_PATH, "/sitebuilder/clipart", true, true, Util.msg("picture.dialog.my.images"), Util.msg("picture.dialog.clipart.images"), Util.msg("picture.dialog.clipart.tab." + singleMultiple), "picture.dialog.image.count", defaultFile);
        } else {
            result = new VirtualFileChooser(Site.IMAGE_PATH, "/sitebuilder/clipart", true, true, Util.msg("picture.dialog.my.images"), Util.msg("picture.dialog.clipart.images"), Util.msg("picture.dialog.clipart.tab." + singleMultiple), "picture.dialog.image.count");
        }
        result.setMultiSelectionEnabled(multiSelection);
        InsertPictureAction.addImageFileFilters(result);

        result.setDialogTitle(title);
        result.setApproveButtonText(Util.msg("ok"));
        // An existing file is preselected. Any other non-null path, such as a directory or a
        // missing file, becomes the current directory.
        if (defaultFile != null) {
            if (defaultFile.isFile()) {
                result.setSelectedFile(defaultFile);
            } else {
                result.setCurrentDirectory(defaultFile);
            }
        }
        return result;
    }

    public void setSelectedHREF(HREF href) {
        if (href instanceof AssetHREF) {
            final Asset asset = ((AssetHREF) href).getAsset();
            if (asset instanceof RelativePathAsset) {
                final String relativePath = ((RelativePathAsset) asset).getRelativePath();
                // A clipart asset is replaced by the first remapped image whose parent is that
                // exact asset instance. If none is found, the original href is kept.
                if (relativePath.startsWith("/clipart")) {
                    /*
                     * If the user selected a clipart file, change the HREF so that it
                     * points to the corresponding remapped image.
                     */
                    for (final Asset a : Site.getActiveSite().getAssets()) {
                        if ((a instanceof RemappedImageAsset) && (((RemappedImageAsset) a).getParentImageAsset() == asset)) {
                            href = new AssetHREF((RelativePathAsset) a);
                            break;
                        }
                    }
                }
            }
        }
        super.setSelectedHREF(href);
    }

    @Override
    protected File getDefaultPath() {
        // The stored picture path is used only while it still exists. Otherwise the active site's
        // local image path is used.
        File path = Preferences.getFile(Preferences.KEY_PICTURE_PATH);
        if (path == null || !path.exists()) {
            path = Site.getActiveSite().getLocalImagePath();
        }
        return path;
    }

    @Override
    protected void setDefaultPath(File file) {
        // Remembers the path for the next chooser.
        Preferences.setFile(Preferences.KEY_PICTURE_PATH, file);
    }
}

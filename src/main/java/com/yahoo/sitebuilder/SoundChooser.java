/*
 * Builds and configures a virtual file chooser for picking sound files under the site's sound
 * path, labelled with localized text and a caller-supplied title. The instance form opens at the
 * last selected file or, failing that, at a folder remembered in the preferences, falling back to
 * the active site's local sound folder, and stores the chosen location back through
 * setDefaultPath. The static forms let other code build the same chooser directly.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.Site;

import java.io.File;

import javax.swing.JFileChooser;

public class SoundChooser extends LinkChooser.FileChooser {
    private String title;
    
    /**
     * A null or empty title is rejected here, so every chooser built by createFileChooser carries
     * a title.
     */
    public SoundChooser(String title) {
        if (title == null || title.length() == 0) {
            throw new IllegalArgumentException("invalid title: " + title);
        }
        else {
            this.title = title;
        }
    }
    
    @Override
    protected JFileChooser createFileChooser() {
        // Starts at the previous selection when there is one, otherwise at the default path;
        // multi-selection is always off on this path.
        return createSoundFileChooser(getSelectedFile() != null ? getSelectedFile() : getDefaultPath(), title, false);
    }
    
    public static JFileChooser createSoundFileChooser(File defaultFile, String title) {
        return createSoundFileChooser(defaultFile, title, false);
    }
    
    /**
     * A default that is an existing file is both passed to the chooser and selected; any other
     * non-null default, such as a folder, only sets the current directory; null leaves the
     * chooser's own start location.
     */
    public static JFileChooser createSoundFileChooser(File defaultFile, String title, boolean multiSelection) {
        VirtualFileChooser result;
        
        if (defaultFile != null && defaultFile.isFile()) {
            // the default file is handed to the chooser so it can be shown selected
            result = new VirtualFileChooser("/", Site.SOUND_PATH, false, false,
                    Util.msg("sound.dialog.my.files"), Util.msg("sound.dialog.system.files"),
                    Util.msg("sound.dialog.border.label"), "sound.dialog.count", defaultFile);
        }
        else {
            result = new VirtualFileChooser("/", Site.SOUND_PATH, false, false,
                    Util.msg("sound.dialog.my.files"), Util.msg("sound.dialog.system.files"),
                    Util.msg("sound.dialog.border.label"), "sound.dialog.count");
        }
        result.setMultiSelectionEnabled(multiSelection);
        result.setDialogTitle(title);
        result.setApproveButtonText(Util.msg("ok"));
        if (defaultFile != null) {
            if (defaultFile.isFile()) {
                result.setSelectedFile(defaultFile);
            }
            else {
                result.setCurrentDirectory(defaultFile);
            }
        }
        
        return result;
    }

    @Override
    protected File getDefaultPath() {
        // Reads the remembered location from the preferences; an entry that is missing or no
        // longer exists on disk falls through to the site folder below.
        File path = Preferences.getFile(Preferences.KEY_PICTURE_PATH);
        
        if (path == null || ! path.exists()) {
            // if we haven't used the file chooser yet, default to the current site's
            // local sound folder
            path = Site.getActiveSite().getLocalSoundPath();
        }
        
        return path;
    }
    
    @Override
    protected void setDefaultPath(File file) {
        Preferences.setFile(Preferences.KEY_PICTURE_PATH, file);
    }
}

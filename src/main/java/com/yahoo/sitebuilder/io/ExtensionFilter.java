/*
 * Accepts files by name extension for Swing file choosers, java.io listings and ServerFile
 * listings alike. Directories, and ServerFiles of type 2, pass; other files pass when their
 * lower-cased last extension is listed and their name does not start with a dot. getFilter builds
 * a filter from message strings.
 */
package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

public class ExtensionFilter extends FileFilter implements java.io.FileFilter, FilenameFilter,
        ServerFileFilter {
    Collection<String> extensions;

    String description;

    public ExtensionFilter(String ext) {
        this(new String[] { ext });
    }

    public ExtensionFilter(String ext, String description) {
        this(new String[] { ext }, description);
    }

    public ExtensionFilter(String[] ext) {
        this(ext, null);
    }

    public ExtensionFilter(String[] ext, String description) {
        setDescription(description);
        // Each extension must include its leading dot, as in .gif. Entries are lower-cased in the
        // caller's own array, which Arrays.asList then wraps without copying into a fixed-size
        // list.
        for (int i = 0; i < ext.length; i++) {
            if (ext != null) {
                if (!ext[i].startsWith(".")) {
                    throw new IllegalArgumentException("extension must begin with a dot: '"
                            + ext[i] + "'");
                }
                ext[i] = ext[i].toLowerCase();
            }
        }
        extensions = Arrays.asList(ext);
    }

    /**
     * Answers the text from the last dot on, lower-cased, so photo.JPG gives .jpg and a.tar.gz
     * gives .gz, while no dot gives null, which matches no entry. The whole path is searched, so a
     * dot in a directory name counts when the file name has none.
     */
    protected String ext(String s) {
        int i = s.indexOf(".");
        if (i != -1) {
            return s.substring(s.lastIndexOf(".")).toLowerCase();
        }
        return null;
    }

    @Override
    public boolean accept(ServerFile file) {
        try {
            // && binds tighter than ||, so type 2 passes on its own and only other files face the
            // extension and leading-dot tests. A FilestoreException is printed and treated as a
            // rejection.
            return file.getType() == 2
                    || extensions.contains(ext(file.getPath()))
                    && file.getName().charAt(0) != '.';
        } catch (FilestoreException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean accept(File dir, String base) {
        return accept(new File(dir, base));
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory()
                || extensions.contains(ext(file.getPath())) && file.getName().charAt(0) != '.';
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Builds the filter from the messages filter.&lt;key&gt;.extensions and
     * filter.&lt;key&gt;.description.
     */
    public static ExtensionFilter getFilter(String key) {
        String extensions = Util.msg("filter." + key + ".extensions");
        List<String> extensionsList = new ArrayList<String>();
        // The extensions message is split on commas and spaces, so ".gif, .jpg" gives two entries;
        // any token lacking a leading dot makes the constructor throw IllegalArgumentException.
        StringTokenizer st = new StringTokenizer(extensions, ", ");
        while (st.hasMoreTokens()) {
            String ext = st.nextToken();
            extensionsList.add(ext);
        }
        String description = Util.msg("filter." + key + ".description");
        return new ExtensionFilter(extensionsList.toArray(new String[extensionsList.size()]),
                description);
    }
}

package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * A subclass of the standard file chooser that sets some
 * common customized behavior
 */
public class SiteBuilderFileChooser extends JFileChooser {

    /**
     * Consumed by the first addNotify and then cleared, so showing the chooser again does not
     * reset the directory the user moved to.
     */
    private File initial;

    /**
     * Default constructor
     */
    public SiteBuilderFileChooser() {
        this(null);
    }

    /**
     * @param initial an initial file or directory
     */
    public SiteBuilderFileChooser(File initial) {
        this.initial = initial;
        // The accept-all filter is removed, so callers must add their own filters.
        setAcceptAllFileFilterUsed(false);
    }

    /**
     * Forces a given textfield in a component to a given text value.
     *
     * @param c   this component / container's decedents are searched for a textfield
     * @param text New value of the textfield
     */
    public void setText(Component c, String text) {
        // Searches the whole tree depth first. Every JTextField found gets the text, not only the
        // first.
        if (c instanceof Container) {
            Container p = (Container) c;

            for (int i = 0; i < p.getComponentCount(); ++i) {
                setText(p.getComponent(i), text);
            }
        }

        if (c instanceof JTextField) ((JTextField) c).setText(text);
    }

    
    /**
     * @see java.awt.Component#addNotify()
     */
    public void addNotify() {
        super.addNotify();

        if (initial != null) {
            if (initial.isDirectory()) {
                setCurrentDirectory(initial);
            } else {
                setSelectedFile(initial);

                // if a save, set the filename portion appropriately...
                if (!initial.exists()) setText(this, initial.getName());
            }

            initial = null;
        }
    }

}

package com.yahoo.sitebuilder;

import javax.swing.filechooser.FileSystemView;

/**
 * A file system view that filters files and displays only those 
 * accepted by some filters. 
 */
public abstract class FilterFileSystemView extends FileSystemView {
}

/*
 * Provides a file-manager window for the active site: a site tree on the left and a folder panel
 * on the right, kept in step through the tree's "activeDirectory" property and through setPath.
 * Site change events and active-site changes update the shown folder; while a drop is running
 * these updates are switched off, and the folder panel is refreshed once the drop ends. Dropped OS
 * file lists or site assets are copied or moved on disk by a worker thread while a wait dialog is
 * shown, and each new file is registered with the site. Before overwriting a file the user is
 * asked, and page thumbnails are copied or moved along with their pages. The static copy and move
 * entry points share the yesToAll and cancelled flags with the drop code, so each entry point
 * resets those flags before it starts.
 */
package com.yahoo.sitebuilder.filemanager;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Highlightable;
import com.yahoo.sitebuilder.OptionPaneButton;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteTree;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.SavePageAction;
import com.yahoo.sitebuilder.dialogs.PleaseWaitDialog;
import com.yahoo.sitebuilder.draganddrop.DragAndDropManager;
import com.yahoo.sitebuilder.event.SiteChangeEvent;
import com.yahoo.sitebuilder.event.SiteChangeListener;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class FileManager
    extends JFrame
    implements SiteBuilderAssetWindow
{
    /**
     * Property name this frame fires when the tree's active directory changes; listeners get the
     * old and new DirectoryAsset.
     */
    public static String         ACTIVE_DIRECTORY_PROPERTY = "activeDirectory";

    /**
     * Shared window created lazily by getInstance; the public constructors can still build other,
     * separate windows.
     */
    private static FileManager   instance;
    private DirectoryAsset       path;
    private Site                 site;
    private SiteTree             siteTree;
    private FolderPanel          folderPanel;
    private SiteChangeListener   siteChangeListener;
    /**
     * Set to false by drop so the site change events caused by its own copies and moves do not
     * re-sync the path while it runs; volatile because site events may be delivered on a thread
     * other than the one running drop.
     */
    private volatile boolean     listenToSiteUpdates = true;
    private boolean              showHiddenAssets;
    private boolean              multiSelection = true;

    /*
     * Listens to active site changes so we can keep up-to-date
     * with those changes.
     */
    private PropertyChangeListener activeSiteListener =
        new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                // The event's new value is the newly active site, or null; setSite hides the
                // window for null.
                setSite((Site)e.getNewValue());
            }
        };

    public static void showFileManager()
    {
        // Make sure we're always running in the EDT thread:
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                // Running getInstance inside invokeLater means the first creation of the frame
                // also happens on the event thread.
                FileManager instance = FileManager.getInstance();
                instance.setVisible(true);
                instance.toFront();
                // Registers the window with the application and with the drag-and-drop manager
                // each time it is shown, not only when it is first created.
                Util.registerSiteBuilderWindow(instance);
                DragAndDropManager.registerWindow(instance);
            }
        });
    }

    public static FileManager getInstance()
    {
        // Lazy creation with no locking; callers such as showFileManager reach this on the event
        // thread.
        if (instance == null)
        {
            instance = new FileManager();
        }
        return instance;
    }

    public Asset[] getSelectedAssets()
    {
        // Selection in the tree wins over selection in the folder panel. The assert only checks
        // that both are never set at once, and it runs only when assertions are enabled.
        Asset[] treeSelected = siteTree.getSelectedAssets();
        Asset[] folderSelected = folderPanel.getSelectedAssets();

        assert treeSelected == null || treeSelected.length == 0
            || folderSelected == null || folderSelected.length == 0:
            "selected assets in both tree and folder views";

        if (treeSelected != null && treeSelected.length > 0)
        {
            return treeSelected;
        }
        return folderSelected;
    }

    public void renameSelectedAsset()
    {
        Asset[] treeSelected = siteTree.getSelectedAssets();
        RelativePathAssetIconView[] folderSelected =
            folderPanel.getSelectedIconViews();

        assert treeSelected == null || treeSelected.length == 0
            || folderSelected == null || folderSelected.length == 0:
            "selected assets in both tree and folder views";

        // Renaming happens only when exactly one item is selected in one of the views; with zero
        // or several selected nothing happens.
        if (treeSelected != null && treeSelected.length == 1)
        {
            siteTree.renameSelectedAsset();
        }
        else if (folderSelected != null && folderSelected.length == 1)
        {
            folderSelected[0].setEditMode(true);
        }
    }

    public boolean isMultiSelectionEnabled()
    {
        return multiSelection;
    }

    public void setMultiSelectionEnabled(boolean multiSelection)
    {
        this.multiSelection = multiSelection;
    }

    public void createFolder()
    {
        siteTree.createFolder();
    }

    public void createFolderFolderPanel()
    {
        folderPanel.createFolder();
    }

    public FileManager()
    {
        this(false);
    }

    public FileManager(boolean showHiddenAssets)
    {
        // The title comes from the message bundle, and init then builds the whole window before
        // the constructor returns.
        super(Util.msg("file.manager.title"));

        this.showHiddenAssets = showHiddenAssets;

        init();
    }

    public void waitCursorUp()
    {
        throw new UnsupportedOperationException();
    }

    public void waitCursorDown()
    {
        throw new UnsupportedOperationException();
    }

    /*
     * Checks whether any visible asset of the active site lies at or below the path.
     */
    private boolean pathExists(String path)
    {
        // Matches by string prefix on the relative path, so a folder counts as existing if any
        // visible asset's path begins with it; hidden assets and assets that are not
        // RelativePathAssets are ignored.
        Asset[] allAssets = Site.getActiveSite().getAssets();
        boolean found = false;

        for (int i = 0; i < allAssets.length; i++)
        {
            // Look for relative path assets that are not hidden:
            if (allAssets[i] instanceof RelativePathAsset &&
                !allAssets[i].isHidden())
            {
                String relativePath =
                    ((RelativePathAsset)allAssets[i]).getRelativePath();
                if (relativePath.startsWith(path))
                {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Builds the tree and folder views, registers the listeners and
     * sets up the key bindings.
     */
    private void init()
    {
        // The icon key is optional; when it is missing the frame keeps the default icon.
        String frameIcon = Util.optMsg("application.icon.small");
        if (frameIcon != null)
        {
            setIconImage(Util.getImage(frameIcon));
        }

        JSplitPane splitPane = new JSplitPane();

        // SiteTree is subclassed so that clearing the tree selection also clears the folder panel
        // selection, keeping at most one view with a selection.
        siteTree = new SiteTree(
            Site.getActiveSite(), true, showHiddenAssets)
        {
            @Override
            public void clearSelection()
            {
                super.clearSelection();
                // deselect all
                if (folderPanel != null)
                    folderPanel.deselectAll();
            }
        };

        siteTree.addPropertyChangeListener("activeDirectory",
                                           new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent e)
                {
                    // Clears the folder panel, records the directory chosen in the tree as this
                    // window's path, shows that directory in the folder panel, and then re-fires
                    // the change from this frame under ACTIVE_DIRECTORY_PROPERTY.
                    folderPanel.deselectAll();

                    DirectoryAsset path = (DirectoryAsset) e.getNewValue();

                    FileManager.this.path = path;
                    folderPanel.setPath(path);

                    firePropertyChange(ACTIVE_DIRECTORY_PROPERTY,
                                       e.getOldValue(),
                                       e.getNewValue());
                }
            });

        JScrollPane scrollPane1 = new JScrollPane(siteTree);

        scrollPane1.setBorder(null);
        splitPane.add(scrollPane1, JSplitPane.LEFT);

        // The path must be set before the FolderPanel is built, since its constructor receives
        // getPath().
        path = (DirectoryAsset)Site.getActiveSite().getAsset("/");
        folderPanel = new FolderPanel(this, getPath(), showHiddenAssets);

        JScrollPane scrollPane2 = new JScrollPane(folderPanel);
        scrollPane2.setBorder(null);
        splitPane.add(scrollPane2, JSplitPane.RIGHT);

        splitPane.setDividerLocation(150);
        getContentPane().add(splitPane);

        // Attaches the site change listener and selects the root. Registering for "activeSite"
        // afterwards lets later switches of the active site go through setSite again.
        setSite(Site.getActiveSite());
        Site.addPropertyChangeListener("activeSite",
                                       activeSiteListener);

        // Setup keybindings
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // With WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, DELETE triggers the action wherever focus is
        // inside this window, in either the tree or the folder panel.
        inputMap.put(KeyStroke.getKeyStroke("DELETE"), "delete");

        ActionMap actionMap = getRootPane().getActionMap();
        actionMap.put("delete", Util.getAction(this, "deleteLocalAsset"));
        setSize(400, 400);
    }

    public Site getSite()
    {
        return site;
    }

    public void setSite(Site site)
    {
        Site oldSite = getSite();
        if (oldSite != null)
        {
            // Removal works only because getSiteChangeListener always returns the same cached
            // object that was added earlier.
            oldSite.removeSiteChangeListener(getSiteChangeListener());
        }
        siteTree.setSite(site);
        this.site = site;
        if (site != null)
        {
            site.addSiteChangeListener(getSiteChangeListener());
            // Each new site starts at its root folder.
            setPath((DirectoryAsset)site.getAsset("/"));
        }
        else
        {
            // With no active site there is nothing to show, so the window is hidden rather than
            // left on a stale site.
            hide();
        }
    }

    public void close()
    {
        // Detaches both listeners this window registered and empties the tree. It does not dispose
        // the frame.
        site.removeSiteChangeListener(getSiteChangeListener());
        Site.removePropertyChangeListener("activeSite",
                                          activeSiteListener);
        siteTree.setSite(null);
    }

    protected SiteChangeListener getSiteChangeListener()
    {
        // Created once and cached, so that add and remove calls on a site refer to the same
        // listener object.
        if (siteChangeListener == null)
        {
            siteChangeListener = new SiteChangeListener()
            {
                public void siteChanged(final SiteChangeEvent e)
                {
                    // Skipped while a drop has turned updates off. Otherwise the work is posted to
                    // the event thread, because it touches Swing components.
                    if (listenToSiteUpdates && getPath() != null)
                    {
                        SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    DirectoryAsset dir = getPath();

                                    // Checked again because the path may have become null between
                                    // the event and the time this runnable runs.
                                    if (dir == null)
                                        return;

                                    String path = dir.getRelativePath();

                                    // Walk up to the nearest ancestor that still exists
                                    while (path.length() > 1 && !pathExists(path))
                                    {
                                        path = path.substring(0,path.lastIndexOf("/",path.length()-2));
                                    }
                                    // The asset is looked up in the site that sent the event, and
                                    // then the folder panel is refreshed, even when the path did
                                    // not change.
                                    FileManager.this.setPath(
                                        (DirectoryAsset)e.getSite().getAsset(path));
                                        folderPanel.refresh();
                                }
                            });
                    }
                }
            };
        }
        return siteChangeListener;
    }

    public DirectoryAsset getPath()
    {
        return path;
    }

    public void setPath(DirectoryAsset path)
    {
        // Checks reference identity only. Calling again with the same object does nothing,
        // including the tree and folder sync below.
        if (path == this.path)
        {
            return;
        }
        this.path = path;
        if (path != null)
        {
            DefaultMutableTreeNode node =
                (DefaultMutableTreeNode)siteTree.getModel().getRoot();

            // Walks the tree model from the root, one path segment per level, matching children by
            // their toString text. For "/img/icons" it looks for "img" under the root and then
            // "icons" under that node.
            StringTokenizer st =
                new StringTokenizer(path.getRelativePath(), "/");

            while (st.hasMoreTokens())
            {
                String pathToken = st.nextToken();
                boolean found = false;

                for (int i = 0; i < node.getChildCount(); i++)
                {
                    if (pathToken.equals(node.getChildAt(i).toString()))
                    {
                        node = (DefaultMutableTreeNode)node.getChildAt(i);
                        found = true;
                        break;
                    }
                }
                // When a segment is missing, a message is printed and node stays at the deepest
                // match, so the following segments are searched under that same node and the
                // nearest match found is selected.
                if (!found)
                {
                    System.err.println("COULD NOT FIND PATH: "
                        + path.getRelativePath()
                        + " (at token: " + pathToken + ")");
                }
            }

            // Selects, activates, expands and scrolls to the node that was reached, so the tree
            // shows the new directory.
            TreePath treePath = new TreePath(node.getPath());

            siteTree.setSelectionPath(treePath);
            siteTree.setActiveDirectory(path);

            siteTree.expandPath(treePath);
            siteTree.scrollPathToVisible(treePath);
        }

        // The folder panel is told about the path only when it differs: either exactly one of the
        // two is null, or its path does not equal the new relative path string. This avoids a
        // reload when the tree listener has already updated it.
        boolean pathNull = path == null;
        boolean folderPanelPathNull = folderPanel.getPath() == null;

        if (pathNull != folderPanelPathNull ||
            (!pathNull && !folderPanel.getPath().equals(path.getRelativePath())))
        {
            folderPanel.setPath(path);
        }
    }

    public void deselectTree()
    {
        // Clearing with a null path goes through the tree's own selection handling; the folder
        // panel is cleared separately by deselectAll.
        siteTree.setSelectionPath(null);
    }

    public void deselectAll()
    {
        deselectTree();
        folderPanel.deselectAll();
    }

    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            // Repositioned each time the window is shown; with no parent, Swing centers the window
            // on the screen.
            setLocationRelativeTo(getParent());
        }
        super.setVisible(visible);
    }

    /**
     * Drops files into a folder on a worker thread while a wait dialog is shown.
     */
    private void dropFiles(final DirectoryAsset path, final File[] files, final boolean copy)
    {
        // Each drop starts uncancelled. The dialog is created before the worker thread exists,
        // because the worker disposes it in its finally block.
        cancelled = false;
        pleaseWaitDialog = createPleaseWaitDialog(copy);
        // The worker is started from an event queued on the event thread, so this method reaches
        // the dialog's setVisible call before the worker is scheduled.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                new Thread(ApplicationFrame.THREAD_GROUP, "FileManager Drop")
                {
                    public void run()
                    {
                        // Each drop batch starts asking again before overwriting, even if an
                        // earlier batch chose "Yes to All".
                        yesToAll = false;
                        try
                        {
                            // Maps the folder's site-relative path to a disk folder under the
                            // site's local path: "/images/icons" loses its leading slash and has
                            // its slashes replaced by the platform separator.
                            dropFiles(files, new File(
                                Site.getActiveSite().getLocalPath(),
                                path.getRelativePath().substring(1).replace(
                                    '/', File.separatorChar)), copy);
                        }
                        finally
                        {
                            // Disposing in finally closes the wait dialog even if the copy or move
                            // throws.
                            pleaseWaitDialog.dispose();
                        }
                    }
                }.start();
            }
        });
        pleaseWaitDialog.setVisible(true);
        // Once setVisible returns, the flag is set so that any dropFile call still pending on the
        // worker returns false and stops the batch.
        cancelled = true;
    }

    private PleaseWaitDialog createPleaseWaitDialog(boolean copy)
    {
        // The dialog needs a Frame owner. If the active window is not a Frame, or is null, a new
        // untitled-purpose JFrame is used as the owner instead.
        Window parent = Util.getActiveWindow();
        if (!(parent instanceof Frame))
        {
            parent = new JFrame("error");
        }
        return new PleaseWaitDialog(
            (Frame)parent,
            Util.msg("please.wait"),
            Util.msg("please.wait." + (copy ? "copying" : "moving") + ".files"));
    }

    /**
     * Drops an array of files into a folder.
     */
    private boolean dropFiles(File[] files, File root, boolean copy)
    {
        // Stops at the first file that reports a cancel and returns false. Files skipped for other
        // reasons return true and do not stop the loop.
        for (int i = 0; i < files.length; i++)
        {
            if (!dropFile(files[i], root, copy))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Utility method for dropFiles.
     *
     * @return true if completed, false if cancelled
     */
    private boolean dropFile(File src, File destPath, boolean copy)
    {
        // Checked once per top-level dropped file, so cancelling takes effect between files and
        // not in the middle of a folder.
        if (cancelled)
        {
            return false;
        }

        try
        {
            // Canonical paths resolve ".." and links, so the self-or-descendant check below
            // compares real locations; if resolving fails, the path given is kept.
            src = src.getCanonicalFile();
        }
        catch (IOException ioe)
        {
            // keep the path as given if there was an error
        }

        try
        {
            destPath = destPath.getCanonicalFile();
        }
        catch (IOException ioe)
        {
            // keep the path as given if there was an error
        }

        // A destination whose canonical path equals the source path or continues it after a
        // separator is the source or lies inside it, e.g. dropping /site/img into /site/img/sub.
        // It is skipped but returns true so the remaining files are still dropped.
        if (destPath.equals(src) || destPath.getPath().startsWith(src.getPath() + File.separator))
        {
            // dropping a folder into itself or a descendant is ignored
            return true;
        }

        // When the file is already in the target folder, source and destination are the same file,
        // so the drop is a no-op and reports success.
        File dest = new File(destPath, src.getName());
        if (src.equals(dest))
        {
            return true;
        }

        if (copy)
        {
            return doCopy(src, dest);
        }

        return doMove(src, dest);
    }

    /** Copies a local file and adds it to the site.
     * @return true if successful, false if canceled
     */
    public static boolean copy(File src, File dest)
    {
        // Shows overwrite prompts by default.
        return copy(src, dest, true);
    }

    public static boolean copy(File src, File dest, boolean showWarnings)
    {
        // Passing showWarnings false sets yesToAll, so existing files are overwritten without any
        // prompt. Each call also clears a leftover cancel flag.
        yesToAll = !showWarnings;
        cancelled = false;
        return doCopy(src, dest);
    }

    private static boolean doCopy(File src, File dest)
    {
        // Top-level and recursive copies ask before overwriting; only the thumbnail copy below
        // passes false.
        return doCopy(src, dest, true);
    }

    private static boolean doCopy(File src, File dest, boolean showOverwriteWarning)
    {
        Site site = Site.getActiveSite();
        boolean destExists = dest.exists();

        // The prompt is skipped for destinations under the site's AUTO_PATH folder, after "Yes to
        // All" was chosen, and when the destination does not exist yet.
        if (showOverwriteWarning &&
            !dest.getPath().startsWith(site.getAsset(Site.AUTO_PATH).getLocalPath().getPath()) &&
            !yesToAll && destExists)
        {
            OptionPaneButton noButton = new OptionPaneButton(Util.msg("no.mnemonic"));
            int result = JOptionPane.showOptionDialog(
                Util.getActiveWindow(),
                Util.msg("copy.file.exists", Util.getDisplayPath(dest)),
                Util.msg("warning"),
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                new Object[] {
                    new OptionPaneButton(Util.msg("yes.mnemonic")),
                    new OptionPaneButton(Util.msg("yes.to.all.mnemonic")),
                    noButton,
                    new OptionPaneButton(Util.msg("cancel"))
                },
                noButton);
            // The option index follows the button array: 0 yes, 1 yes to all, 2 no, 3 cancel, and
            // -1 if the dialog is closed. "No" returns true so the batch moves on to the next
            // file; cancel or closing returns false and stops everything.
            if (result == 1 /*yes to all */ )
            {
                yesToAll = true;
            }
            else if (result == 2 /* no */ )
            {
                return true;
            }
            else if (result != 0 /* yes */)
            {
                return false;
            }
        }
        boolean copyable = true;
        try
        {
            // getLocalAsset throws IllegalArgumentException for files that are not part of the
            // site, such as files dropped from outside; those are treated as copyable.
            LocalAsset srcAsset = site.getLocalAsset(src);
            copyable = srcAsset.isCopyable();
        }
        catch (IllegalArgumentException e)
        {
            // Not a site asset; treat it as copyable.
        }
        // A directory that is not copyable falls into the file branch, where the isCopyable check
        // returns true and skips it without copying anything.
        if (src.isDirectory() && copyable)
        {
            if (!dest.exists() || !dest.isDirectory())
            {
                // If the destination is a plain file with the directory's name, it is deleted
                // first so that the directory can be created in its place; the new directory is
                // registered with the site.
                dest.delete();
                dest.mkdir();
                site.addAsset(dest);
            }
            File[] files = src.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                // Each child is copied recursively with overwrite prompts, and a cancel in any
                // child stops the whole copy.
                if (!doCopy(files[i], new File(dest, files[i].getName())))
                {
                    return false;
                }
            }
            return true;
        }
        else
        {
            // The loop exists only to retry: it repeats when reportSaveException returns true
            // after an IOException and ends on success, on a skip or on a cancel.
            while (true)
            {
                LocalAsset srcAsset = null;
                try
                {
                    srcAsset = site.getLocalAsset(src);
                    if (!srcAsset.isCopyable())
                    {
                        return true;
                    }
                }
                catch (IllegalArgumentException e)
                {
                    // Ignore.
                }
                try
                {
                    if( dest.exists() )
                    {
                        Asset asset = site.getLocalAsset(dest);
                        // An existing destination that is an open page is not overwritten; the
                        // user is warned and the file is skipped with a true result, so the batch
                        // continues.
                        if (asset != null && asset instanceof PageAsset && ((PageAsset)asset).isOpen())
                        {
                            JOptionPane.showMessageDialog(
                                Util.getActiveWindow(),
                                Util.msg("save.as.file.already.open", Util.getDisplayPath(dest)),
                                Util.msg("warning"),
                                JOptionPane.WARNING_MESSAGE);
                            return true;
                        }
                    }

                    try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dest))
                    {
                        Util.send(in, out);
                    }
                    // destExists was read before the prompt, so only files that did not exist
                    // before are added to the site; overwritten files are already registered.
                    if (!destExists)
                    {
                        Site.getActiveSite().addAsset(dest);
                    }
                    if (srcAsset instanceof PageAsset)
                    {
                        // Thumbnail names come from the page's relative path with dots replaced by
                        // underscores plus ".png", for example "/about.html" becomes
                        // "/about_html.png" under THUMBNAIL_PATH. srcAsset is null for files that
                        // are not in the site, so no thumbnail is copied for them.
                        String srcRelativePath = srcAsset.getRelativePath().replace('.', '_');
                        srcRelativePath += ".png";
                        Asset thumbnailAsset = site.getAsset(Site.THUMBNAIL_PATH + srcRelativePath);
                        if (thumbnailAsset != null)
                        {
                            String destRelativePath = site.getRelativePathFor(dest).replace('.', '_');
                            destRelativePath += ".png";
                            File thumbnailDest = new File(site.getLocalPath(),
                                                          (Site.THUMBNAIL_PATH + destRelativePath).replace('/', File.separatorChar));
                            // Missing thumbnail folders for the destination are created and
                            // registered. The thumbnail copy skips the overwrite prompt, and its
                            // result is ignored.
                            if (!thumbnailDest.getParentFile().exists())
                            {
                                thumbnailDest.getParentFile().mkdirs();
                                site.addAsset(thumbnailDest.getParentFile());
                            }
                            doCopy(thumbnailAsset.getLocalPath(), thumbnailDest, false);
                        }
                    }
                    return true;
                }
                catch (IOException e)
                {
                    // reportSaveException decides between retrying, when it returns true, and
                    // cancelling the whole copy, when it returns false.
                    if (!SavePageAction.reportSaveException(Util.getActiveWindow(), dest.toString(), e))
                    {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Moves an asset from one place to another
     * @return true if successful, false if canceled
     */
    public static boolean move(File src, File dest)
    {
        // Each call to move starts with prompts turned on and no pending cancel.
        yesToAll = false;
        cancelled = false;
        return doMove(src, dest);
    }

    private static boolean doMove(File src, File dest)
    {
        // Uses the same prompt and the same 0/1/2/other result handling as doCopy, but without the
        // AUTO_PATH exemption.
        if (!yesToAll && dest.exists())
        {
            OptionPaneButton noButton = new OptionPaneButton(Util.msg("no.mnemonic"));
            int result = JOptionPane.showOptionDialog(
                Util.getActiveWindow(),
                Util.msg("move.file.exists", Util.getDisplayPath(dest)),
                Util.msg("warning"),
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                new Object[] {
                    new OptionPaneButton(Util.msg("yes.mnemonic")),
                    new OptionPaneButton(Util.msg("yes.to.all.mnemonic")),
                    noButton,
                    new OptionPaneButton(Util.msg("cancel"))
                },
                noButton);
            if (result == 1 /*yes to all */ )
            {
                yesToAll = true;
            }
            else if (result == 2 /* no */ )
            {
                return true;
            }
            else if (result != 0 /* yes */)
            {
                return false;
            }
        }
        Site site = Site.getActiveSite();
        // A directory is moved child by child into a destination folder, which is created and
        // registered if needed; afterwards the directory itself also goes through the rename step
        // below.
        if (src.isDirectory())
        {
            if (!dest.exists())
            {
                dest.mkdir();
                site.addAsset(dest);
            }
            File[] files = src.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                if (!doMove(files[i], new File(dest, files[i].getName())))
                {
                    return false;
                }
            }
        }
        try
        {
            // Files outside the site throw IllegalArgumentException, and assets that cannot be
            // moved are skipped; both cases return true so the batch continues.
            LocalAsset srcAsset = site.getLocalAsset(src);
            if(srcAsset != null && srcAsset.isMovable())
            {
		// Moving the site's "/index.html" needs an extra OK; any other answer cancels the move.
		if (srcAsset.getRelativePath().equals("/index.html"))
                {
		    int result = JOptionPane.showConfirmDialog(
			Util.getActiveWindow(),
			Util.msg("move.index.warning"),
			Util.msg("warning"),
			JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.WARNING_MESSAGE
			);
		    if (result != 0)
                    {
                        return false;
		    }
                }
		// The rename is only queued here. drop applies the queue through performQueuedUpdates
		// after an asset move.
		site.queueRename(srcAsset, dest);
                if (srcAsset instanceof PageAsset)
                {
                    // The page's thumbnail is moved to the new page's thumbnail name, built the
                    // same way as in doCopy. This nested doMove can prompt before overwriting, and
                    // its result is ignored.
                    String srcRelativePath = srcAsset.getRelativePath().replace('.', '_');
                    srcRelativePath += ".png";
                    Asset thumbnailAsset = site.getAsset(Site.THUMBNAIL_PATH + srcRelativePath);
                    if (thumbnailAsset != null)
                    {
                        String destRelativePath = site.getRelativePathFor(dest).replace('.', '_');
                        destRelativePath += ".png";
                        doMove(
                            thumbnailAsset.getLocalPath(),
                            new File(
                                site.getLocalPath(),
                                (Site.THUMBNAIL_PATH + destRelativePath).replace('/', File.separatorChar)));
                    }
                    return true;
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            return true;
        }
        return true;
    }

    /**
     * Attempts to process a dropped file or asset inside path.
     */
    public void drop( final DirectoryAsset path, DropTargetDropEvent e)
     {
         // success and completed track whether dropComplete has already been called, so the
         // finally block calls it exactly once.
         boolean        success      = false;
         boolean        completed    = false;

         // Turned off so that the many site events caused by this drop do not re-select folders in
         // the middle of the drop; the finally block turns them back on and refreshes once.
         listenToSiteUpdates = false;

         try
         {
             /*
              * If it's a list of files, drop those.
              */
              if( e.isDataFlavorSupported( DataFlavor.javaFileListFlavor ))
              {
                  // OS file drops are always accepted and handled as copies.
                  e.acceptDrop(DnDConstants.ACTION_COPY);

                  // Files can only be placed in folders that exist on disk; for a virtual folder
                  // the drop is rejected with a warning.
                  if( ! (path instanceof LocalDirectoryAsset) )
                  {
                      showVirtualFolderWarning( path );

                      success   = false;
                      completed = true;
                      e.dropComplete(false);
                      return;
                  }

                  try
                  {
                      final List files = (List)e.getTransferable().getTransferData(
                          DataFlavor.javaFileListFlavor);

                      success   = true;
                      completed = true;
                      // The drop is completed before the copy starts, so the drag source is
                      // released while the copy runs under the wait dialog.
                      e.dropComplete(success);

                      dropFiles(path, (File[])files.toArray(new File[files.size()]), true);
                  }
                  catch (Exception ex)
                  {
                      ex.printStackTrace();
                  }
              }
              else if (e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR))
              {
                  int action = e.getDropAction();
                  if ( action == DnDConstants.ACTION_LINK)
                  {
                      // A link drop is handled as a copy, and any other action is passed on
                      // unchanged.
                      action = DnDConstants.ACTION_COPY;
                  }
                  e.acceptDrop(action);
                  try
                  {
                      Site site = Site.getActiveSite();
                      Asset[] paths = (Asset[])e.
                          getTransferable().getTransferData(Asset.ASSET_ARRAY_DATA_FLAVOR);

                      if( ! (path instanceof LocalDirectoryAsset) )
                      {
                          // Into a virtual folder only assets it already lists may be dropped; a
                          // single other asset rejects the whole drop.
                          List<RelativePathAsset> list =
                              Arrays.asList(path.list());

                          for (Asset asset: paths)
                          {
                              if (!list.contains(asset))
                              {
                                  showVirtualFolderWarning( path );
                                  success   = false;
                                  completed = true;
                                  e.dropComplete(false);
                                  return;
                             }
                          }
                      }

                      List<File> files = new ArrayList<File>();
                      for (int i = 0; i < paths.length; i++)
                      {
                          // Only local, copyable assets become files to copy or move; the others
                          // are dropped from the list without a message.
                          if( paths[i] instanceof LocalAsset && paths[i].isCopyable())
                          {
                              files.add(paths[i].getLocalPath());
                          }
                      }
                      success   = true;
                      completed = true;
                      e.dropComplete(true);

                      // A copy action copies the files; any other accepted action goes through
                      // doMove.
                      dropFiles(path, files.toArray(new File[files.size()]),
                                action == DnDConstants.ACTION_COPY);

                      if (action == DnDConstants.ACTION_MOVE)
                      {
                          // Apply the renames queued by the move.
                          site.performQueuedUpdates(Util.getActiveWindow());
                      }
                  }
                  catch (Exception ex)
                  {
                      ex.printStackTrace();
                  }
              }

         }
         finally
         {
             listenToSiteUpdates = true;
             // Runs on every path, including early returns and exceptions, so updates are always
             // switched back on and the folder view reflects the changes.
             folderPanel.refresh();
             if (!completed)
             {
                 e.dropComplete(success);
             }
         }
     }


    /**
     * Returns a listener which listens to unsupported flavor drags
     * and rejects them and listens to supported drops and performs
     * a drop on them.
     */
    public DropTargetListener createDropTargetListener(final DirectoryAsset path, final Highlightable component)
    {
        // Each listener is bound to one folder and one highlight component. The component must
        // also be a JComponent, because dragOver casts it.
        return new DropTargetAdapter()
        {
            public DirectoryAsset getPath() {
                return path;
            }

            public void dragEnter(DropTargetDragEvent e) {

              if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
                  e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR))
              {
                  // Only file lists and asset arrays are accepted, and the target is highlighted
                  // while such a drag is over it.
                  e.acceptDrag(DnDConstants.ACTION_COPY);
                  component.setHighlighted(true);
              }
             else
             {
                 e.rejectDrag();
             }
            }

            public void dragOver(DropTargetDragEvent e)
            {
                // Autoscrolls by asking for a 60x60 square centred on the pointer to be made
                // visible; at (100, 200) that is the rectangle at (70, 170).
                Point p = e.getLocation();
                ((JComponent)component).scrollRectToVisible(
                    new Rectangle(p.x-30, p.y-30,60,60));
            }

            public void dragExit(DropTargetEvent e) {

                component.setHighlighted(false);
            }

            public void drop(DropTargetDropEvent e) {
                try
                {
                    FileManager.this.drop(path, e);
                }
                finally
                {
                    // The highlight is cleared even if the drop throws.
                    component.setHighlighted(false);
                }
            }
        };
    }

    public void removePage(Page page)
    {
        throw new UnsupportedOperationException();
    }

    public Page getActivePage()
    {
        throw new UnsupportedOperationException();
    }

    public void setActivePage(Page page)
    {
        throw new UnsupportedOperationException();
    }

    public Page[] getOpenPages()
    {
        throw new UnsupportedOperationException();
    }

    public MouseListener getStatusBarListener()
    {
        // Returns an empty listener, so clicks on the status bar do nothing for this window.
        return new MouseAdapter() {
        }; // Null implementation
    }

    public SiteTree getSiteTree()
    {
        return siteTree;
    }

    public FolderPanel getFolderPanel()
    {
        return folderPanel;
    }

    public static void showVirtualFolderWarning(final DirectoryAsset path)
    {
        // Prints the current stack trace to standard error before showing the warning, which names
        // the folder by its display path.
        Thread.dumpStack();
        JOptionPane.showMessageDialog(
            Util.getActiveWindow(),
                                      Util.msg("folder.virtual.warning",
                                               path.getDisplayPath()),
            Util.msg("error"),
            JOptionPane.WARNING_MESSAGE);
    }

    /**
     * The confirmation dialog with "Yes to All" option was used.
     * Otherwise, the user will be prompted before overwriting a file.
     */
    private static boolean yesToAll = false;

    /**
     * Volatile because it is written on the event thread, by dropFiles, and read on the drop
     * worker thread, by dropFile; it is static, so all copy and move calls share it.
     */
    private static volatile boolean cancelled = false;

    /**
     * Held between creation on the event thread and disposal by the worker thread; it is static,
     * so only one drop's dialog is tracked at a time.
     */
    private static PleaseWaitDialog pleaseWaitDialog;
}

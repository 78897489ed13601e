/*
 * Shows one site asset as a 96 by 72 label with its name under a 48-pixel icon, and turns mouse,
 * focus and keyboard input into selection, inline rename, double-click and context-menu actions
 * inside a FolderPanel. Selection is held in each view but kept consistent through the
 * FileManager's deselect calls and the panel's shiftAnchor. The label starts with the icon from
 * getIcon(48, 2). The first paint without a cached icon queues the view for one shared background
 * thread, which builds getIcon(48, 3), stores it in a soft cache keyed by asset and installs it on
 * the event thread. The cache is cleared whenever the active site changes.
 */
package com.yahoo.sitebuilder.filemanager;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Highlightable;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.SoftCache;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.draganddrop.DragAndDropManager;
import com.yahoo.sitebuilder.draganddrop.Draggable;
import com.yahoo.sitebuilder.draganddrop.ObjectTransferable;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.RemappedImageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.LabelUI;

public class RelativePathAssetIconView extends JLabel implements Draggable, Highlightable {
   /**
    * Name of the bound property fired by setSelected, so listeners can follow selection changes.
    */
   public static String SELECTED_PROPERTY = "selected";

   /**
    * Used when the view is neither focused nor highlighted; it takes the same one-pixel inset as
    * the black line border from setHighlighted, so switching between them does not shift the
    * label's contents.
    */
   private static Border DESELECTED_BORDER =
      BorderFactory.createEmptyBorder(1, 1, 1, 1);

   /**
    * First-in, first-out list of views waiting for their icon; paintComponent appends and the
    * worker takes from index 0. It is also the lock and monitor guarding the cache and the worker
    * thread.
    */
   private static final List highQualityIconQueue =
      new ArrayList();

   static {
      // Cached icons are keyed by asset, so they are dropped when another site becomes active
      // rather than kept for the previous site's assets.
      Site.addPropertyChangeListener("activeSite", new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent e) {
            highQualityIconCache.clear();
         }
      });
   }

   /**
    * Reads in paintComponent and writes in the worker both happen while holding the
    * highQualityIconQueue lock.
    */
   private static final SoftCache highQualityIconCache = new SoftCache();

   /**
    * Created lazily by paintComponent, which also replaces it once it has ended.
    */
   private static Thread highQualityIconCreatorThread = null;

   private static final Runnable highQualityIconCreator =
      new Runnable() {
         // Waits while the queue is empty; an interrupt ends the thread, and the next paint that
         // queues work starts a new one.
         public void run() {
            while (true) {
               RelativePathAssetIconView view;
               synchronized (highQualityIconQueue) {
                  while (highQualityIconQueue.size() == 0) {
                     try {
                        highQualityIconQueue.wait();
                     } catch (InterruptedException e) {
                        return;
                     }
                  }
                  view = (RelativePathAssetIconView)highQualityIconQueue.remove(0);
               }

               // Views with no visible area are skipped without loading; they stay unloaded and
               // are queued again the next time they paint.
               Rectangle visibleRect = view.getVisibleRect();
               if (visibleRect.width == 0 || visibleRect.height == 0) {
                  continue;
               }

               // Built outside the lock so paintComponent, which takes the same lock on the event
               // thread, is not held up while the icon is made.
               final Icon icon = view.asset.getIcon(48, 3);

               synchronized (highQualityIconQueue) {
                  highQualityIconCache.put(view.asset, icon);
               }

               final RelativePathAssetIconView finalView = view;
               // Swing components are changed only on the event thread; setting the flag stops
               // later paints from queuing the view again.
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     finalView.highQualityIconLoaded = true;
                     finalView.setIcon(icon);
                  }
               });
            }
         }
      };

   private RelativePathAsset asset;
   /**
    * Set to true only by the worker's event-thread callback; once true, paintComponent skips the
    * cache and queue entirely.
    */
   private boolean highQualityIconLoaded;
   private boolean selected;
   private boolean highlighted;
   /**
    * Set when ctrl-press lands on an already selected item, and cleared on the matching release
    * after deselecting it.
    */
   private boolean deselectOnRelease;
   /**
    * Separates a click that just selected the item from a click on an item already selected; only
    * the latter starts a rename.
    */
   private boolean selectedOnThisClick;
   /**
    * Inline rename field; stays non-null after the first edit, and doLayout positions it while it
    * is present.
    */
   private JTextField editor;
   /**
    * Set by Enter and Escape so that the focusLost caused by removing the field does not rename a
    * second time.
    */
   private boolean cancelled;
   private FileManager fileManager;

   public RelativePathAssetIconView(FileManager fileManager, RelativePathAsset asset) {
      // Starts with the getIcon(48, 2) icon; paintComponent later swaps in the one built in the
      // background.
      super(asset.getName(), asset.getIcon(48, 2), CENTER);

      this.asset = asset;
      this.fileManager = fileManager;
      setFont(getFont().deriveFont(Font.PLAIN, 12));
      setVerticalTextPosition(BOTTOM);
      setHorizontalTextPosition(CENTER);
      setPreferredSize(new Dimension(96, 72));
      setMinimumSize(getPreferredSize());
      setBorder(DESELECTED_BORDER);
      setToolTipText(asset.getName());
      // Lets processMouseEvent and processFocusEvent receive these events without any listeners
      // being added.
      enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);

      // Only movable assets can be dragged; the same condition gates inline renaming on click.
      if (asset.isMovable()) {
         DragAndDropManager.registerDraggable(this);
      }
   }

   protected void processMouseEvent(MouseEvent e) {
      super.processMouseEvent(e);

      // Branches compare this text to exact strings, so presses with any other modifier
      // combination change no selection, though they still take focus.
      final String type = MouseEvent.getMouseModifiersText(e.getModifiers());
      FolderPanel folderPanel;
      if (e.getID() == MouseEvent.MOUSE_PRESSED) {
         deselectOnRelease = false;
         selectedOnThisClick = false;
         if (type.equals("Button1")) {
            // If an item is single-clicked, that item is selected.  If the
            // item is already selected, no action is taken.  All other
            // selections are deselected.
            if (!isSelected()) {
               getFileManager().deselectAll();
               // The anchor is the start of any later shift-click range; plain and ctrl clicks
               // both move it here.
               getFolderPanel().shiftAnchor = this;
               setSelected(true);
               selectedOnThisClick = true;
            } else {
               getFolderPanel().shiftAnchor = this;
            }
         }
         else if (type.equals("Ctrl+Button1")) {
            // If an item is ctrl-clicked, that item is added to the
            // selection.  If the item is already selected, it is
            // deselected when the mouse button is released.
            getFileManager().deselectTree();
            getFolderPanel().shiftAnchor = this;
            if (isSelected()) {
               deselectOnRelease = true;
            } else {
               setSelected(true);
               selectedOnThisClick = true;
            }
         }
         else if (type.equals("Shift+Button1") && getFileManager().isMultiSelectionEnabled()) {
            // If an item is shift-clicked, that item and all those between it
            // and the previously selected item are selected.  If the previously
            // selected item is below the selected item, that range of items
            // is selected.  If the selected item is below the previously
            // selected item, that range is selected.
            getFileManager().deselectAll();
            // Both positions are found by scanning the panel's children. Example: anchor at index
            // 5 and this view at 2 swap to 2..5, selecting every icon view from 2 to 5. If the
            // anchor is not among the children, nothing is selected after deselectAll.
            int index1 = -1;
            int index2 = -1;
            folderPanel = getFolderPanel();
            for (int i = 0; i < folderPanel.getComponentCount(); i++) {
               if (folderPanel.getComponent(i) == folderPanel.shiftAnchor) {
                  index1 = i;
               }
               if (folderPanel.getComponent(i) == this) {
                  index2 = i;
               }
            }

            if (index1 != -1 && index2 != -1) {
               if (index1 > index2) {
                  int temp = index1;
                  index1 = index2;
                  index2 = temp;
               }
               assert index1 <= index2;
               for (int i = index1; i <= index2; i++) {
                  Component c = folderPanel.getComponent(i);
                  if (c instanceof RelativePathAssetIconView) {
                     ((RelativePathAssetIconView)c).setSelected(true);
                  }
               }
            }
            // Marked so the click event that follows this press does not start a rename.
            selectedOnThisClick = true;
         }

         // Taking focus gives the focus border and scrolls the label into view through
         // processFocusEvent.
         requestFocus();
      } else if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 1) {
         // A single plain click on an item that was already selected before the press opens the
         // rename field.
         if (isSelected() && !selectedOnThisClick && type.equals("Button1")
             && asset.isMovable()) {
            setEditMode(true);
         }
         selectedOnThisClick = false;
      } else if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() % 2 == 0
                 && type.equals("Button1")) {
         doubleClicked();
      } else if (e.getID() == MouseEvent.MOUSE_RELEASED && deselectOnRelease) {
         deselectOnRelease = false;
         setSelected(false);
      }

      // Checked on every mouse event after the other handling, so the menu works whether the
      // platform reports the trigger on press or release.
      if (e.isPopupTrigger()) {
         showPopupMenu(e.getX(), e.getY());
      }
   }

   public void doLayout() {
      super.doLayout();
      if (editor != null) {
         // Field is 21 pixels high, inset 3 pixels from the sides and bottom; for a 96 by 72 label
         // the bounds are (3, 48, 90, 21).
         editor.setBounds(3, getHeight() - 24, getWidth() - 6, 21);
      }
   }

   public void setEditMode(boolean editMode) {
      if (editMode) {
         cancelled = false;
         // A new field is built on each entry, prefilled with the current label text.
         editor = new JTextField(getText());
         editor.setHorizontalAlignment(JTextField.CENTER);
         editor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // cancelled is set before renaming so the focusLost raised when the field is
               // removed does not rename again.
               cancelled = true;
               renameAsset(editor.getText());
               setEditMode(false);
            }
         });

         editor.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
               if (!cancelled) {
                  renameAsset(editor.getText());
               }
               setEditMode(false);
            }
         });

         editor.getInputMap().put(
                                  KeyStroke.getKeyStroke("ESCAPE"), "cancel");

         editor.getActionMap().put("cancel",
                                   new AbstractAction() {
                                      public void actionPerformed(ActionEvent e) {
                                         cancelled = true;
                                         setEditMode(false);
                                      }
                                   });
         add(editor);
         validate();
         // Focus is requested after validate has realized the field; the text is preselected only
         // when the name contains the localized new-folder name.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               editor.requestFocus();
               if (asset.getName().indexOf(Util.msg("new.folder.name")) != -1) {
                  editor.selectAll();
               }
            }
         });

      } else {
         if (editor != null) {
            remove(editor);
            repaint();
         }
      }
   }

   private void renameAsset(String newName) {
      if (Util.isFilenameValid(newName)) {
         // Renaming the site's root index.html needs explicit confirmation; any answer but OK
         // leaves the name unchanged.
         if (asset.getRelativePath().equals("/index.html")) {
            int choice = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                  Util.msg("rename.index.warning"),
                  Util.msg("warning"),
                  JOptionPane.OK_CANCEL_OPTION,
                  JOptionPane.WARNING_MESSAGE);
            if (choice != JOptionPane.OK_OPTION) {
               return;
            }
         }

         // A name typed without a dot keeps the old extension from the first dot on: "photo.jpg"
         // renamed to "holiday" becomes "holiday.jpg", and "a.tar.gz" renamed to "b" becomes
         // "b.tar.gz".
         if (newName.indexOf(".") == -1 && asset.getName().indexOf(".") != -1) {
            newName += asset.getName().substring(asset.getName().indexOf("."));
         }

         // The new name is resolved in the same directory as the current file.
         File path = new File(asset.getLocalPath().getParentFile(), newName);
         
         if (path.exists()) {
            try {
               // When the target resolves to the asset's own file, for example an unchanged name,
               // nothing happens and no warning is shown.
               if (!asset.getLocalPath().getCanonicalFile().equals(path.getCanonicalFile())) {
                  JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                Util.msg("file.exists.message", Util.getDisplayPath(path)),
                                                Util.msg("file.exists.title"),
                                                JOptionPane.WARNING_MESSAGE);
               }
            } catch (IOException e) {
               Util.reportException(e);
            }
         } else {
            Site site = Site.getActiveSite();
            // The asset is cast to LocalAsset; the rename is queued and the site's queued updates
            // run at once against the active window.
            site.queueRename((LocalAsset)asset, path);
            site.performQueuedUpdates(Util.getActiveWindow());
            // Focus returns to this label because the rename field is being removed.
            requestFocus();
         }
      } else {
         JOptionPane.showMessageDialog(Util.getActiveWindow(),
               Util.msg("invalid.filename.message", new String[]{newName}),
               Util.msg("invalid.filename.title"),
               JOptionPane.WARNING_MESSAGE);
      }
   }

   public void doubleClicked() {
      // Each asset type triggers a different action; RemappedImageAsset is tested before
      // ImageAsset, and other types ignore double-clicks.
      if (asset instanceof PageAsset) {
         Util.getAction(FileManager.getInstance(), "openPageAsset")
              .actionPerformed(null);
      } else if (asset instanceof RemappedImageAsset) {
         JRootPane root = (JRootPane) SwingUtilities.getAncestorOfClass(JRootPane.class,
                                                                        this);
         // Presses the default button of the enclosing dialog or window.
         root.getDefaultButton().doClick(0);
      } else if (asset instanceof ImageAsset) {
         Util.getAction(FileManager.getInstance(), "insertImageAsset")
              .actionPerformed(null);
      }
   }

   public RelativePathAsset getAsset() {
      return asset;
   }

   public void showPopupMenu(int x, int y) {
      showPopupMenu(this, x, y);
   }

   public void showPopupMenu(Component parent, int x, int y) {
      JPopupMenu popup = null;

      FileManager fileManager = getFileManager();
      if (fileManager != null) {
         // Right-clicking an unselected item first makes it the only selection, so the menu always
         // applies to the item under the pointer.
         if (!isSelected()) {
            fileManager.deselectAll();
            setSelected(true);
         }

         int count = getFolderPanel().getSelectedIconViews().length;
         // With more than one item selected, a shared multi-selection menu replaces the asset's
         // own menu.
         if (count > 1) {
            popup = Util.getPopupMenu(Util.getSiteBuilderWindow(this),
                                      "menu.context.siteTree.multiselect.actions");
         }
      }

      if (popup == null) {
         popup = getPopupMenu();
      }

      if (popup != null) {
         popup.show(parent, x, y);
      }
   }
   
   protected String getPopupMenuKey() {
      // The key comes from the asset and may depend on which window holds the view.
      return getAsset().getPopupMenuKey(Util.getSiteBuilderWindow(this));
   }
   
   private static Map contextMenus = new HashMap();

   public JPopupMenu getPopupMenu() {
      String popupMenuKey = getPopupMenuKey();
      SiteBuilderWindow window = Util.getSiteBuilderWindow(this);
      // Views outside a SiteBuilderWindow fall back to the application frame; a null key means no
      // menu is shown.
      if (window == null) {
        window = ApplicationFrame.getInstance();
      }
      return popupMenuKey != null ? Util.getPopupMenu(window, popupMenuKey)
                                  : null;
   }

   public FileManager getFileManager() {
      return fileManager;
   }

   public FolderPanel getFolderPanel() {
      // Nearest FolderPanel ancestor, or null when the view is not inside one.
      return (FolderPanel)SwingUtilities.getAncestorOfClass(FolderPanel.class, this);
   }

   public boolean isSelected() {
      return selected;
   }

   public void setSelected(boolean selected) {
      boolean oldSelected = this.selected;
      // In single-selection mode, selecting this item clears all others first.
      if (!oldSelected && selected && !getFileManager().isMultiSelectionEnabled()) {
         getFileManager().deselectAll();
      }
      this.selected = selected;
      if (selected) {
         setForeground(UIManager.getColor("List.selectionForeground"));
         setBackground(UIManager.getColor("List.selectionBackground"));
      } else {
         setForeground(UIManager.getColor("List.foreground"));
         setBackground(UIManager.getColor("List.background"));
         // Deselecting also closes any open rename field without renaming.
         setEditMode(false);
      }
      // Swing fires nothing when old and new values are equal, so listeners see only real changes.
      firePropertyChange(SELECTED_PROPERTY, oldSelected, selected);
   }

   protected void processFocusEvent(FocusEvent e) {
      super.processFocusEvent(e);
      if (e.getID() == FocusEvent.FOCUS_GAINED) {
         setBorder(UIManager.getBorder("List.focusCellHighlightBorder"));
         // Scrolls the whole label into view so keyboard focus moves stay visible.
         scrollRectToVisible(new Rectangle(0, 0, getWidth(), getHeight()));
      } else if (e.getID() == FocusEvent.FOCUS_LOST) {
         setBorder(DESELECTED_BORDER);
      }
   }

   public boolean isHighlighted() {
      return highlighted;
   }

   public void setHighlighted(boolean highlighted) {
      this.highlighted = highlighted;
      // The black drag highlight takes precedence over the focus border.
      if (highlighted) {
         setBorder(BorderFactory.createLineBorder(Color.BLACK));
      } else if (hasFocus()) {
         setBorder(UIManager.getBorder("List.focusCellHighlightBorder"));
      } else {
         setBorder(DESELECTED_BORDER);
      }
   }

   public void paintComponent(Graphics g) {
      // Each paint before the background icon arrives looks it up in the cache, and on a miss
      // appends this view to the queue again.
      if (!highQualityIconLoaded) {
         synchronized (highQualityIconQueue) {
            Icon icon = (Icon)highQualityIconCache.get(asset);
            if (icon != null) {
               setIcon(icon);
            } else {
               highQualityIconQueue.add(this);

               if (highQualityIconCreatorThread == null) {
                  highQualityIconCreatorThread =
                  new Thread(ApplicationFrame.THREAD_GROUP,
                             highQualityIconCreator,
                             "FMIconCreator");
               }
               // A thread that ended after an interrupt cannot be restarted; start then throws
               // IllegalThreadStateException, and a fresh thread replaces it.
               if (!highQualityIconCreatorThread.isAlive()) {
                  try {
                     highQualityIconCreatorThread.start();
                  } catch (IllegalThreadStateException e) {
                     highQualityIconCreatorThread =
                     new Thread(ApplicationFrame.THREAD_GROUP, highQualityIconCreator,
                                "FMIconCreator");
                     highQualityIconCreatorThread.start();
                  }
               }
               // Wakes the single worker if it is waiting on the empty queue.
               highQualityIconQueue.notify();
            }
         }
      }

      super.paintComponent(g);
   }

   public Icon getGhostIcon() {
      List icons = new ArrayList();
      FolderPanel folderPanel = getFolderPanel();
      for (int i = 0; i < folderPanel.getComponentCount(); i++) {
         Component c = folderPanel.getComponent(i);
         if (c != this && c instanceof RelativePathAssetIconView
             && ((RelativePathAssetIconView)c).isSelected()) {
            icons.add(((RelativePathAssetIconView)c).getIcon());
         }
      }
      // This view's icon is placed first, followed by the other selected views' icons in panel
      // order.
      icons.add(0, getIcon());

      return Util.createDragIcon(this, (Icon[])icons.toArray(new Icon[icons.size()]));
   }

   public Point getGhostIconOffset() {
      Rectangle viewRect = SwingUtilities.calculateInnerArea(this, new Rectangle());
      Rectangle iconRect = new Rectangle();
      Rectangle textRect = new Rectangle();
      // Uses the same compound-label layout as JLabel painting to find where the icon sits; the
      // offset is the icon's top-left corner.
      SwingUtilities.layoutCompoundLabel(this, getGraphics().getFontMetrics(),
                                         getText(), getIcon(),
                                         getVerticalAlignment(), getHorizontalAlignment(),
                                         getVerticalTextPosition(), getHorizontalTextPosition(),
                                         viewRect, iconRect, textRect, getIconTextGap());

      return new Point(iconRect.x, iconRect.y);
   }

   public Transferable getTransferable() {
      // Carries every selected asset in the file manager, not just this one.
      return new ObjectTransferable(Asset.ASSET_ARRAY_DATA_FLAVOR,
                              getFileManager().getSelectedAssets());
   }

   public void setBackground(Color background) {
      // Rebuilds the color from its red, green and blue values, dropping alpha and any
      // look-and-feel resource type, so the background is always opaque and is not replaced on a
      // UI update.
      background = new Color(background.getRed(), background.getGreen(), background.getBlue());
      super.setBackground(background);
   }
   /**
    * makes this label opaque and paints it with the look and feel's
    * window background color
    */
   public void setUI(LabelUI ui) {
      // Runs from the JLabel constructor and on each look-and-feel change; opacity is needed for
      // the selection colors from setSelected to show.
      super.setUI(ui);
      setOpaque(true);
      Color background = UIManager.getColor("window");
      setBackground(background);
   }

   public String toString() {
      // Identifies the view by its asset's relative path.
      return getClass().getName() + "[" + asset.getRelativePath() + "]";
   }
}

package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.AdvancedImageIcon;
import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PageContainer;
import com.yahoo.sitebuilder.PageTabbedPane;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteTree;
import com.yahoo.sitebuilder.StatusBar;
import com.yahoo.sitebuilder.TitledPane;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.draganddrop.DragAndDropManager;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.filemanager.FileManager;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.LabelUI;

/**
 * Application frame for the navbar {@link Page}.
 */
public class NavbarFrame extends JFrame implements SiteBuilderAssetWindow,
      SiteBuilderPageWindow {

   /**
    * The active page property name. Note, the property value is a {@link Page}
    * not a {@link NavbarPage}.
    */
   public static final String ACTIVE_NAVBAR_PROPERTY = "activePage";

   private NavbarAsset navbar;
   /**
    * The tree of the local side assets.
    */
   private NavbarSiteTree siteTree;
   private AdvancedLabel siteThumbnail;
   /**
    * The split pane with the site tree and page.
    */
   private JSplitPane splitPane;
   /**
    * The split pane with the site tree and preview pane.
    */
   private JSplitPane siteViewSplitPane;
   private Site site;
   private final PageContainer pageContainer;
   /**
    * The status bar.
    */
   private StatusBar statusBar;
   /**
    * Number of operations busy. When wait count > 0 the mouse cursor changes to
    * busy.
    */
   private int waitCount;
   /**
    * The old panel to restore once wait count returns to zero.
    */
   private Component oldGlassPane;
   private JToolBar jtoolbar;
   /**
    * The singleton application instance.
    */
   private static NavbarFrame instance;
   private ElementContainer elementContainer;
   /**
    * The bounds to restore when the frame leaves the maximized state.
    */
   private Rectangle previousBounds;
   /**
    * Whether the frame was maximized.
    */
   private boolean previousMaximized;

   /**
    * Handler called when a different navbar page is set active.
    */
   private PropertyChangeListener activePageListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
         if (e.getPropertyName().equals("activePage")) {
            Page oldPage = (Page) e.getOldValue();
            if (oldPage != null) {
               /*
                * Removing listener so if the oldPage is disposed then the old
                * tabbed pane page does not try to change the active page.
                */
               oldPage.removePropertyChangeListener(this);
            }
            Page newPage = (Page) e.getNewValue();
            if (newPage != null) {
               // Listening on the new page passes its own active page changes on through this same
               // handler.
               newPage.addPropertyChangeListener(this);
            }
            firePropertyChange(ACTIVE_NAVBAR_PROPERTY, oldPage, newPage);
            // The property value is a Page, but only navbar pages are expected here.
            siteTree.select(newPage != null ? ((NavbarPage) newPage)
                  .getNavbarAsset() : null);
         }
         if (!e.getPropertyName().equals(ACTIVE_NAVBAR_PROPERTY)
               && e.getPropertyName().equals("modifiedSinceLastSave")) {
         }
      }
   };

   /**
    * Listener for button mouse over events.
    */
   protected static MouseListener statusBarListener = new MouseAdapter() {

      /**
       * @see MouseAdapter#mouseEntered(MouseEvent)
       */
      public void mouseEntered(MouseEvent e) {
         // Only buttons may use this listener.
         AbstractButton button = (AbstractButton) e.getSource();
         Action action = button.getAction();
         if (action != null) {
            // The long description is preferred, and the short one is the fallback.
            String description = (String) action
                  .getValue(Action.LONG_DESCRIPTION);
            if (description == null) {
               description = (String) action.getValue(Action.SHORT_DESCRIPTION);
            }
            NavbarFrame.getInstance().setStatusBarMessage(
                  LabelInfo.parse(description).getText());
         }
      }

      /**
       * @see MouseAdapter#mouseExited(MouseEvent)
       */
      public void mouseExited(MouseEvent e) {
         NavbarFrame.getInstance().setStatusBarMessage(null);
      }

   };

   /**
    * @see JFrame#processWindowEvent(WindowEvent)
    */
   protected void processWindowEvent(WindowEvent e) {
      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
         // Closing goes through the exit action, not the default window close.
         Util.getAction(this, "navbarExit").actionPerformed(null);
      } else {
         super.processWindowEvent(e);
      }
   }

   /**
    * Retrieves the status bar listener.
    * 
    * @return The listener.
    */
   public MouseListener getStatusBarListener() {
      return statusBarListener;
   }

   /**
    * Creates the menu bar of the application.
    * 
    * @return The menu bar.
    */
   protected JMenuBar createMenuBar() {
      JMenuBar result = Util.createMenuBar(this, "navbar.menus");
      return result;
   }

   /**
    * Constructs the navbar frame.
    */
   private NavbarFrame(Site site) {
      // The singleton is assigned before any component is built, so getInstance() already returns
      // this frame while the constructor runs.
      super(Util.msg("navbar.title"));
      instance = this;
      this.site = site;
      setJMenuBar(createMenuBar());
      String frameIcon = Util.optMsg("navbar.icon.small");
      if (frameIcon != null) {
         setIconImage(Util.getImage(frameIcon));
      }

      JPanel toolbar = new JPanel(new BorderLayout());

      jtoolbar = createToolBar();
      toolbar.add(jtoolbar, BorderLayout.NORTH);

      JPanel texttoolbar = new JPanel(new BorderLayout());
      texttoolbar.add(createTextToolBar(), BorderLayout.NORTH);

      splitPane = new JSplitPane();
      siteViewSplitPane = createSiteView();
      splitPane.setLeftComponent(siteViewSplitPane);
      // The page container is created only after the site view, so code reached from the site view
      // during construction sees it as null. getActiveNavbar() guards for that.
      pageContainer = new PageTabbedPane(this, true);
      pageContainer.addPropertyChangeListener(activePageListener);
      splitPane.setRightComponent((Component) pageContainer);
      splitPane.setResizeWeight(0);

      int dividerLocation = Preferences
            .getInt(Preferences.KEY_NAVBAR_MAIN_DIVIDER_LOCATION);
      // A stored value of zero or less means no saved location, and the split pane keeps its
      // default.
      if (dividerLocation > 0) {
         splitPane.setDividerLocation(dividerLocation);
      }
      texttoolbar.add(splitPane, BorderLayout.CENTER);
      toolbar.add(texttoolbar, BorderLayout.CENTER);
      getContentPane().add(toolbar, BorderLayout.CENTER);

      getContentPane().add(statusBar = new StatusBar(), BorderLayout.SOUTH);

      /*
       * Setup accelerator keys.
       */
      Action moveUp = Util.getAction(this, "moveUp");
      Action moveDown = Util.getAction(this, "moveDown");
      Action moveLeft = Util.getAction(this, "moveLeft");
      Action moveRight = Util.getAction(this, "moveRight");
      // Bound on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the move keys work
      // wherever focus is inside the frame. Each action's own accelerator is the key stroke.
      getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            (KeyStroke) moveUp.getValue(Action.ACCELERATOR_KEY), "moveUp");
      getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            (KeyStroke) moveDown.getValue(Action.ACCELERATOR_KEY), "moveDown");
      getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            (KeyStroke) moveLeft.getValue(Action.ACCELERATOR_KEY), "moveLeft");
      getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            (KeyStroke) moveRight.getValue(Action.ACCELERATOR_KEY), "moveRight");
      getRootPane().getActionMap().put("moveUp", moveUp);
      getRootPane().getActionMap().put("moveDown", moveDown);
      getRootPane().getActionMap().put("moveLeft", moveLeft);
      getRootPane().getActionMap().put("moveRight", moveRight);

      /*
       * Lay out first so the site view split pane height is known for the
       * default divider location.
       */
      pack();

      dividerLocation = Preferences
            .getInt(Preferences.KEY_NAVBAR_SECONDARY_DIVIDER_LOCATION);
      // With no saved location, the preview gets its own preferred height. Example: a
      // split pane 600 high whose bottom component prefers 200 puts the divider at 400.
      if (dividerLocation <= 0) {
         dividerLocation = siteViewSplitPane.getHeight()
               - siteViewSplitPane.getBottomComponent().getPreferredSize().height;
      }
      siteViewSplitPane.setDividerLocation(dividerLocation);

      /*
       * register drag and drop support.
       */
      DragAndDropManager.registerWindow(this);

      Util.registerSiteBuilderWindow(this, "navbarExit");
      addComponentListener(componentListener);
   }

   protected JSplitPane createSiteView() {
      JSplitPane result = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
      result.setBorder(ApplicationFrame.EMPTY_BORDER);

      siteThumbnail = new AdvancedLabel(Util.msg("site.thumbnail.empty"),
            SwingConstants.CENTER) {
         /**
          * Setup title font and colors.
          */
         public void setUI(LabelUI ui) {
            super.setUI(ui);
            // Italic is OR'd into the base style, and the size is two points under the base size,
            // e.g. a base of 12 gives 10. This runs again on every look-and-feel change, so the
            // styling survives a UI switch.
            setFont(new FontUIResource(Preferences
                  .get(Preferences.KEY_BASE_FONT_FAMILY),
                  Font.ITALIC
                        | Preferences.getInt(Preferences.KEY_BASE_FONT_STYLE),
                  Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE) - 2));
            setForeground(new Color(128, 128, 128));
            setAntialiased(true);
            // A zero minimum lets the split pane shrink the preview away completely.
            setMinimumSize(new Dimension(0, 0));
            setPreferredSize(new Dimension(150, 175));
            setMaximumSize(getPreferredSize());
            setOpaque(true);
            // Re-setting the current icon reapplies the background that matches whether an icon is
            // present.
            setIcon(getIcon());
         }

         public void setIcon(Icon icon) {
            super.setIcon(icon);
            if (icon == null) {
               setBackground(UIManager.getColor("window"));
            } else {
               setBackground(UIManager.getColor("control"));
            }
         }

         /**
          * @see Component#setBounds(int, int, int, int)
          */
         public void setBounds(int x, int y, int width, int height) {
            // Every resize rebuilds the thumbnail at the new size.
            super.setBounds(x, y, width, height);
            NavbarFrame.this.updatePreviewPane(500);
         }

      };

      siteTree = new NavbarSiteTree(Site.getActiveSite());
      siteTree.addTreeSelectionListener(new TreeSelectionListener() {

         public void valueChanged(TreeSelectionEvent e) {
            NavbarFrame.this.updatePreviewPane(100);
         }

      });
      JScrollPane sp = new JScrollPane(siteTree);
      sp.setBorder(ApplicationFrame.EMPTY_BORDER);
      TitledPane pane = new TitledPane(Util.msg("site.tree.title"), sp);
      result.add(pane, JSplitPane.TOP);
      pane = new TitledPane("Preview", siteThumbnail);
      result.add(pane, JSplitPane.BOTTOM);
      // The tree gets about two thirds of any extra height and the preview the rest.
      result.setResizeWeight(0.6600000262260437);
      return result;
   }

   /**
    * The selection is read on the calling thread, and the thumbnail is built on a new thread for
    * each call. When it is done, the result is applied on the event dispatch thread only if the
    * selection has not changed meanwhile.
    */
   public void updatePreviewPane(int delay) {
      /*
       * Build the thumbnail in a separate thread.
       */
      Asset[] selection = siteTree.getSelectedAssets();
      // No selection and a multiple selection both give a null asset.
      final Asset asset = selection != null && selection.length == 1 ? selection[0]
            : null;
      new Thread(ApplicationFrame.THREAD_GROUP, "NavbarThumbnail") {

         /**
          * @see Thread#run()
          */
         public void run() {
            Icon icon = null;
            try {
               // The label is inset by 8 pixels and each side is at least 1. Example: 150 x 175
               // gives 142 x 167, and an unlaid-out label of width 0 gives 1.
               int width = Math.max(1, NavbarFrame.this.siteThumbnail
                     .getWidth() - 8);
               int height = Math.max(1, NavbarFrame.this.siteThumbnail
                     .getHeight() - 8);
               // Without a single selected asset, the active navbar page itself is previewed.
               if (asset == null && NavbarFrame.this.getActivePage() != null) {
                  icon = new AdvancedImageIcon(NavbarFrame.this.getActivePage()
                        .createThumbnail(width, height));
               } else if (asset instanceof PageAsset) {
                  Image image = ((PageAsset) asset)
                        .getThumbnail(width, height);
                  if (image != null) {
                     icon = new AdvancedImageIcon(image);
                  }
               } else if (asset instanceof NavbarAsset) {
                  Image image = ((NavbarAsset) asset)
                        .getThumbnail(width, height);
                  if (image != null) {
                     icon = new AdvancedImageIcon(image);
                  }
               } else if (asset instanceof ImageAsset) {
                  Image image = ((ImageAsset) asset).getImage();
                  if (image != null) {
                     icon = new AdvancedImageIcon(Util.createThumbnail(image,
                           width, height));
                  }
               }
            } catch (Exception ex) {
               // A failure leaves the icon null, so the label shows the error text below.
               ex.printStackTrace();
            }

            final Icon finalIcon = icon;
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  /*
                   * Make sure when the icon is retrieved that it is for the
                   * current selected asset and not some previous in progress
                   * asset.
                   */
                  Asset[] selection = NavbarFrame.this.siteTree
                        .getSelectedAssets();
                  // A null asset's icon is used only when nothing is selected. A multiple
                  // selection also has a null asset, so it ends with no icon and the empty text.
                  if (asset == null && (selection == null || selection.length == 0)) {
                     NavbarFrame.this.siteThumbnail.setIcon(finalIcon);
                  } else if (selection != null && selection.length == 1
                        && selection[0] == asset) {
                     NavbarFrame.this.siteThumbnail.setIcon(finalIcon);
                  } else {
                     NavbarFrame.this.siteThumbnail.setIcon(null);
                  }
                  if (NavbarFrame.this.siteThumbnail.getIcon() == null) {
                     // A non-directory asset without an icon counts as an error. A directory or no
                     // asset shows the empty text.
                     NavbarFrame.this.siteThumbnail
                           .setText(asset != null
                                 && !(asset instanceof DirectoryAsset) ? Util
                                 .msg("site.thumbnail.error") : Util
                                 .msg("site.thumbnail.empty"));
                  } else if (NavbarFrame.this.siteThumbnail.getText() != null) {
                     // Text is removed so only the image shows.
                     NavbarFrame.this.siteThumbnail.setText(null);
                  }
               }

            });
         }
      }.start();
   }

   /**
    * Adds a navbar object.
    * 
    * @param file
    *           The file of the navbar page.
    */
   public void addNavbar(final File file) {
      /*
       * Check to see if there is a page asset with the same file open. If so
       * make it active instead of opening it again.
       */
      Page[] pages = getOpenPages();
      // Every open page is assumed to be a NavbarPage. A file already open is matched by its local
      // path and only made active.
      for (int i = 0; i < pages.length; i++) {
         NavbarAsset asset = ((NavbarPage) pages[i]).getNavbarAsset();
         if (asset != null && file.equals(asset.getLocalPath())) {
            getInstance().setActivePage(pages[i]);
            return;
         }
      }

      // Loading runs off the event dispatch thread. The page is added on it, and a null result
      // from loading is ignored by addNavbar(NavbarPage).
      new Thread(new Runnable() {
         public void run() {
            /*
             * Retrieve relative to the active site path.
             */
            Site site = Site.getActiveSite();
            final NavbarPage page = new NavbarAsset(site,
                  site.getRelativePathFor(file)).loadNavbarPage(true);
            Util.invokeAndWait(new Runnable() {
               public void run() {
                  addNavbar(page);
               }
            });
         }
      }).start();
   }

   /**
    * Adds a navbar object.
    * 
    * @param newAsset
    *           The navbar asset of the navbar page.
    */
   public void addNavbar(final NavbarAsset newAsset) {
      /*
       * Check to see if the same navbar asset is open. If so make it active
       * instead of opening it again.
       */
      Page[] pages = getOpenPages();
      for (int i = 0; i < pages.length; i++) {
         NavbarAsset asset = ((NavbarPage) pages[i]).getNavbarAsset();
         // Assets are matched by identity, not equals().
         if (asset != null && asset == newAsset) {
            setActivePage(pages[i]);
            return;
         }
      }

      new Thread(new Runnable() {
         public void run() {
            final NavbarPage page = newAsset.loadNavbarPage(true);
            Util.invokeAndWait(new Runnable() {
               public void run() {
                  addNavbar(page);
               }
            });
         }
      }).start();
   }



   /**
    * Adds a navbar object.
    * 
    * @param navbar
    *           The navbar to add.
    */
   public void addNavbar(final NavbarPage navbar) {
      assert Util.threadSafe(this) : "must be called from event dispatch thread";
      // Null, such as a page that failed to load, is ignored.
      if (navbar != null) {
         navbar.registerDraggable();
         // Undo listening starts only after the page is added and active, and the tree selection
         // then follows the new page.
         pageContainer.addPage(navbar, true);
         setActivePage(navbar);
         navbar.startUndoListening();
         siteTree.select(navbar.getNavbarAsset());
      }
   }

   /**
    * Creates the text tool bar.
    * 
    * @return The tool bar.
    */
   private JToolBar createTextToolBar() {
      return Util.createToolBar(this, "navbar.text.toolbar", UIManager
            .getFont("Button.font"));
   }

   /**
    * Creates the main tool bar.
    * 
    * @return The tool bar.
    */
   private JToolBar createToolBar() {
      return Util.createToolBar(this, "navbar.toolbar", UIManager
            .getFont("Button.font"));
   }

   /**
    * Retrieves the current navbar pages.
    * 
    * @return An array of the currently open navbar pages.
    */
   public Page[] getOpenPages() {
      assert Util.threadSafe(this) : "must be called from event dispatch thread";
      return pageContainer.getPages();
   }

   public Page getActivePage() {
      return getActiveNavbar();
   }

   /**
    * Returns the active navbar page.
    * 
    * @return The active navbar page.
    */
   public NavbarPage getActiveNavbar() {
      // Can be reached from the preview thread before the constructor has assigned the page
      // container.
      return pageContainer != null ? (NavbarPage) pageContainer.getActivePage()
            : null;
   }

   public void setActivePage(Page page) {
      assert Util.threadSafe(this) : "must be called from event dispatch thread";
      pageContainer.setActivePage(page);
      // The page also becomes the active element container.
      setActiveElementContainer(page);
   }

   /**
    * Removes the given page if open.
    * 
    * @param page
    *           The page to remove.
    */
   public void removePage(Page page) {
      assert Util.threadSafe(this) : "must be called from event dispatch thread";
      pageContainer.removePage(page);
   }

   /**
    * Not supported.
    */
   public void addPage(Page page, boolean activate) {
      // This frame only takes navbar pages, added through addNavbar().
      throw new UnsupportedOperationException();
   }

   /**
    * Creates the drop target listener for assets.
    * 
    * @return The drop target listener.
    */
   public DropTargetListener createDropTargetListener() {
      return new DropTargetAdapter() {
         /**
          * @see DropTargetAdapter#dragEnter(DropTargetDragEvent)
          */
         public void dragEnter(DropTargetDragEvent e) {
            if (e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR)) {
               e.acceptDrag(DnDConstants.ACTION_COPY);
            } else {
               e.rejectDrag();
            }
         }

         /**
          * @see DropTargetListener#drop(DropTargetDropEvent)
          */
         public void drop(DropTargetDropEvent e) {
            if (e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR)) {
               e.acceptDrop(DnDConstants.ACTION_COPY);
               try {
                  List pages = new ArrayList();
                  final Asset[] assets = (Asset[]) e.getTransferable()
                        .getTransferData(Asset.ASSET_ARRAY_DATA_FLAVOR);
                  // More than 10 assets asks for confirmation first; exactly 10 does not.
                  if (assets.length > 10) {
                     int result = JOptionPane.showConfirmDialog(
                           ApplicationFrame.getInstance(), Util.msg(
                                 "drop.many.objects.warning",
                                 new Integer(assets.length)), Util
                                 .msg("warning"), JOptionPane.OK_CANCEL_OPTION,
                           JOptionPane.WARNING_MESSAGE);
                     if (result != JOptionPane.OK_OPTION) {
                        e.dropComplete(false);
                        return;
                     }
                  }

                  /*
                   * There can be a large number of objects so do work in a
                   * separate thread.
                   */
                  new Thread(ApplicationFrame.THREAD_GROUP, "NavbarAdder") {
                     public void run() {
                        for (int i = 0; i < assets.length; i++) {
                           // Assets other than navbar assets are skipped without notice.
                           if (assets[i] instanceof NavbarAsset) {
                              final NavbarAsset asset = (NavbarAsset) assets[i];
                              // Each navbar is queued to the event dispatch thread separately.
                              SwingUtilities.invokeLater(new Runnable() {
                                 public void run() {
                                    NavbarFrame.this.addNavbar(asset);
                                 }
                              });
                           }
                        }
                     }
                  }.start();
                  // The drop is reported complete once accepted, before the adding thread
                  // finishes.
                  e.dropComplete(true);
               } catch (Exception ex) {
                  ex.printStackTrace();
                  e.dropComplete(false);
               }
            }
         }
      };
   }

   /**
    * Retrieves the selected assets within a site tree.
    * 
    * @return The assets selected. An empty array is returned if an asset is not
    *         selected.
    */
   public Asset[] getSelectedAssets() {
      Window activeWindow = Util.getActiveWindow();
      // The selection comes from whichever window is active. Any other window gives an empty
      // array.
      if (activeWindow == this) {
         return siteTree.getSelectedAssets();
      } else if (activeWindow instanceof FileManager) {
         return ((FileManager) activeWindow).getSelectedAssets();
      }
      return new Asset[0];
   }

   /**
    * Sets the message to display in the status bar.
    * 
    * @param message
    *           The message to display.
    */
   public void setStatusBarMessage(String message) {
      statusBar.setStatusMessage(message);
   }

   /**
    * Retrieves the site tree for the navbar.
    * 
    * @return The site tree.
    */
   public SiteTree getSiteTree() {
      return siteTree;
   }

   /*
    * @see SiteBuilderAssetWindow#renameSelectedAsset()
    */
   public void renameSelectedAsset() {
      getSiteTree().renameSelectedAsset();
   }

   public void createFolder() {
      getSiteTree().createFolder();
   }

   /**
    * Saves the site and the open navbar pages to the preferences.
    */
   private void saveFilePreferences() {
      try {
         /*
          * Store the active site for recall later.
          */
         Preferences.setFile(Preferences.KEY_NAVBAR_SITE_PATH,
               Site.getActiveSite() != null ? Site.getActiveSite()
                     .getLocalPath() : null);
         Page[] pages = getOpenPages();
         // No open pages are stored as a count of zero.
         if (pages == null) {
            pages = new NavbarPage[0];
         }
         int count = 0;
         for (int i = 0; i < pages.length; i++) {
            NavbarAsset asset = ((NavbarPage) pages[i]).getNavbarAsset();
            // Pages without an asset are skipped and do not use a key. The keys stay numbered 0 to
            // count - 1, which is the range the loader reads back.
            if (asset != null) {
               /*
                * Store the path relative to the site.
                */
               Preferences.setDynamic("NavbarFrame.open.page." + count, asset
                     .getRelativePath());
               count++;
            }
         }
         // Keys left over from an earlier, larger count are never read, because loading stops at
         // this count.
         Preferences.setInt(Preferences.KEY_OPEN_NAVBAR_PAGE_COUNT, count);
      } catch (Exception e) {
         Util.reportException(e);
      }
   }

   /**
    * Initializes the arrangement of the application using the window settings
    * from the preferences.
    * 
    * @param runnable
    *           What to call once the frame is set up. Note, if a runnable is
    *           passed in the open pages stored in the preferences are not
    *           reopened.
    */
   protected void loadPreferences(final Runnable runnable) {
      assert Util.threadSafe(this) : "must be called from event dispatch thread";
      // When maximized, the saved bounds are not applied now. They are kept to restore once the
      // frame is unmaximized.
      if (Preferences.getBoolean(Preferences.KEY_NAVBAR_FRAME_MAXIMIZED)) {
         setExtendedState(MAXIMIZED_BOTH);
         /*
          * Store the unmaximized frame size for later restoration.
          */
         previousMaximized = true;
         previousBounds = Preferences
               .getRectangle(Preferences.KEY_NAVBAR_FRAME_BOUNDS);
         previousBounds = Util.correctOutOfBounds(previousBounds, this);
      } else {
         previousMaximized = false;
         Rectangle bounds = Preferences
               .getRectangle(Preferences.KEY_NAVBAR_FRAME_BOUNDS);
         bounds = Util.correctOutOfBounds(bounds, this);
         setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
      }

      final File sitePath = Preferences.getFile(Preferences.KEY_NAVBAR_SITE_PATH);

      /*
       * Open the pages in a separate thread.
       */
      new Thread("NavbarInitializer") {
         /**
          * @see Thread#run()
          */
         public void run() {
            // Stored pages are reopened only when the stored site is the active site and no
            // runnable was given.
            if (sitePath != null && Site.getActiveSite() != null
                  && sitePath.equals(Site.getActiveSite().getLocalPath())
                  && runnable == null) {
               /*
                * The navbar site is the same as the active site so reopen the
                * pages stored in the preferences.
                */
               int count = Preferences.getInt(Preferences.KEY_OPEN_NAVBAR_PAGE_COUNT);
               Site site = Site.getActiveSite();
               for (int i = 0; i < count; i++) {
                  String relativePath = Preferences.getDynamic(
                        "NavbarFrame.open.page." + i, null);
                  if (relativePath != null) {
                     Asset asset = site.getAsset(relativePath);
                     if (asset != null && asset instanceof NavbarAsset) {
                        final NavbarAsset pageAsset = (NavbarAsset) asset;
                        Util.invokeAndWait(new Runnable() {
                           public void run() {
                              // addNavbar() loads each asset on its own thread, so pages may open
                              // in a different order than stored.
                              addNavbar(pageAsset);
                           }
                        });
                     }
                  }
               }
            } else if (runnable != null) {
               /*
                * Otherwise run the given runnable.
                */
               Util.invokeAndWait(runnable);
            }
         }
      }.start();
   }

   /**
    * Saves the window settings to the preferences.
    */
   private void saveWindowPreferences() {
      try {
         /**
          * Save the main window settings for restoring at a later time.
          */
         boolean maximized = (getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH;
         Preferences.setBoolean(Preferences.KEY_NAVBAR_FRAME_MAXIMIZED,
               maximized);
         if (!maximized) {
            Preferences.setRectangle(Preferences.KEY_NAVBAR_FRAME_BOUNDS,
                  getBounds());
         } else {
            // While maximized, the last unmaximized bounds are stored, so the next start restores
            // a normal size.
            Preferences.setRectangle(Preferences.KEY_NAVBAR_FRAME_BOUNDS,
                  previousBounds);
         }
         Preferences.setInt(Preferences.KEY_NAVBAR_MAIN_DIVIDER_LOCATION,
               splitPane.getDividerLocation());
         Preferences.setInt(Preferences.KEY_NAVBAR_SECONDARY_DIVIDER_LOCATION,
               siteViewSplitPane.getDividerLocation());
      } catch (Exception e) {
         e.printStackTrace();
         /*
          * Exceptions with storing preferences are not serious.
          */
      }
   }

   public void savePreferences() {
      saveFilePreferences();
      saveWindowPreferences();
      Preferences.flush();
   }

   /**
    * The component listener to handle maximized events.
    */
   private ComponentListener componentListener = new ComponentAdapter() {

      /**
       * @see ComponentListener#componentResized(ComponentEvent)
       */
      public void componentResized(ComponentEvent e) {
         boolean maximized = (getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH;
         // Bounds are recorded on every resize while unmaximized. A resize while maximized leaves
         // the recorded bounds alone.
         if (!maximized) {
            if (previousMaximized) {
               /*
                * The frame is going from maximized to unmaximized state, so
                * restore old settings.
                */
               e.getComponent().setBounds(previousBounds);
            }
            previousMaximized = false;
            previousBounds = e.getComponent().getBounds();
         }
      }

   };

   /**
    * Shows the application.
    * 
    * @param runnable
    *           What to run when set up is finished.
    */
   public void show(final Runnable runnable) {
      Util.invokeAndWait(new Runnable() {
         public void run() {
            // Run on the event dispatch thread, which loadPreferences() asserts.
            loadPreferences(runnable);
         }
      });
      // Calls the superclass directly, so the toFront() and requestFocus() in this class's
      // setVisible() are skipped here.
      super.setVisible(true);
   }

   /**
    * Retrieves the singleton instance of this application.
    * 
    * @return The singleton instance of this application.
    */
   public static NavbarFrame getInstance() {
      return NavbarFrame.instance;
   }

   /**
    * When the frame becomes visible, bring the frame to the front.
    * 
    * @see Window#setVisible(boolean)
    */
   public void setVisible(boolean visible) {
      super.setVisible(visible);
      if (visible) {
         toFront();
         requestFocus();
      }
   }

   /**
    * Clears the singleton instance and disposes the frame.
    * 
    * @see Window#dispose()
    */
   public void dispose() {
      // Clearing the singleton lets show(Site) build a new frame next time.
      instance = null;
      super.dispose();
   }

   /**
    * Call when an operation is going wait to increment the wait levels. When the
    * wait count moves from 0 to 1 the application cursor is changed to a busy
    * wait cursor.
    */
   public void waitCursorUp() {
      Util.invokeAndWait(new Runnable() {
         public void run() {
            // Calls nest. Only the step from 0 to 1 installs the busy glass pane, and the step
            // back to 0 removes it.
            NavbarFrame.this.waitCount++;
            if (NavbarFrame.this.waitCount == 1) {
               oldGlassPane = getGlassPane();
               JPanel glassPane = new JPanel();
               glassPane.setOpaque(false);
               // A glass pane with a mouse listener takes the mouse events, so clicks do not reach
               // the frame while busy.
               glassPane.addMouseListener(new MouseAdapter() {
               });
               setGlassPane(glassPane);
               glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
               glassPane.setVisible(true);
            }
         }
      });
   }

   /**
    * Call when an operation is finished to decrement the wait levels. When the
    * wait count moves from 1 to 0 the application cursor is changed back to
    * default.
    */
   public void waitCursorDown() {
      Util.invokeAndWait(new Runnable() {
         public void run() {
            // Clamped at zero, so an extra waitCursorDown() cannot make the count negative.
            NavbarFrame.this.waitCount = Math.max(0, NavbarFrame.this.waitCount - 1);
            if (NavbarFrame.this.waitCount == 0 && oldGlassPane != null) {
               setGlassPane(oldGlassPane);
               // The old glass pane is put back hidden.
               oldGlassPane.setVisible(false);
               oldGlassPane = null;
            }
         }
      });
   }

   /**
    * Shows the navbar frame. Constructs the frame if it is not already
    * created and shown.
    */
   public static void show(Site site) {
      show(site, null);
   }

   /**
    * Shows the navbar frame. Constructs the frame if it is not already
    * created and then invokes the given runnable.
    */
   public static void show(Site site, Runnable runnable) {
      // The constructor also assigns the singleton.
      if (getInstance() == null) {
         instance = new NavbarFrame(site);
      }
      // When the frame is already showing, the runnable runs at once and the preferences are not
      // reloaded.
      if (!instance.isShowing()) {
         instance.show(runnable);
      } else if (runnable != null) {
         Util.invokeAndWait(runnable);
      }
      // An iconified frame is restored, keeping any maximized state.
      if ((getInstance().getExtendedState() & JFrame.ICONIFIED) != 0) {
         getInstance().setExtendedState(
               getInstance().getExtendedState() & ~JFrame.ICONIFIED);
      }
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            // Bringing the frame to the front is queued so it runs after pending events.
            getInstance().toFront();
         }
      });
   }

   public JToolBar getToolBar() {
      return jtoolbar;
   }

   /**
    * Retrieves the current active element container.
    * 
    * @return The active element container; returns null if not element
    *         container is active.
    */
   public ElementContainer getActiveElementContainer() {
      return elementContainer;
   }

   /**
    * Sets the current active element container.
    * 
    * @param elementContainer
    *           The active element container; pass null if not element container
    *           is to be active.
    */
   public void setActiveElementContainer(ElementContainer elementContainer) {
      // Setting the same container again does nothing, not even a property change.
      if (elementContainer != this.elementContainer) {
         // Clearing while a page is active is ignored, so the page stays the active container.
         if (elementContainer == null && getActivePage() != null) {
            /*
             * The active page is to be set not the element container.
             */
            return;
         }
         if (elementContainer != null) {
            /*
             * The given element container will become active, so walk up the
             * selection hierarchy making sure that all elements are selected.
             */
            Element element = elementContainer instanceof Element ? (Element) elementContainer
                  : (Element) SwingUtilities.getAncestorOfClass(Element.class,
                        (Component) elementContainer);
            // Every enclosing element is selected, up to the outermost one.
            while (element != null) {
               if (!element.isSelected()) {
                  element.setSelected(true);
               }
               element = (Element) SwingUtilities.getAncestorOfClass(
                     Element.class, element);
            }
         }
         ElementContainer old = this.elementContainer;
         this.elementContainer = elementContainer;
         if (old != null) {
            old.setActive(false);
         }
         if (old != null) {
            /*
             * The new container selection will replace an old container
             * selection.
             */
            Element[] elements = old.getSelectedElements();
            // Elements of the old container that enclose the new one keep their selection, and all
            // others are deselected. Clearing to null deselects them all.
            for (int i = 0; i < elements.length; i++) {
               /*
                * Keep the selection of elements that contain the new element
                * container.
                */
               if (elementContainer == null
                     || !SwingUtilities.isDescendingFrom(
                           (Component) elementContainer, elements[i])) {
                  elements[i].setSelected(false);
               }
            }
         }
         if (elementContainer != null) {
            elementContainer.setActive(true);
         }
         // The old container is deactivated before the new one is activated, and listeners hear
         // the change last.
         firePropertyChange("activeElementContainer", old, elementContainer);
      }
   }
}

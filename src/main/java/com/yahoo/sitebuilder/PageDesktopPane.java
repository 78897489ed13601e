/*
 * Shows pages as internal frames on a desktop, one PageFrame per page, and reports the active page
 * through the activePage property. Frames get the activation listener in addImpl and lose it in
 * remove. On removal, their bounds are remembered per page in a weak map, so a page added again
 * reappears where it was. Inside an ApplicationFrame, maximizing a frame restores all iconified
 * frames and hands the pages to a tabbed pane instead. Pages are found through their PageFrame
 * ancestor, so methods given a page not hosted here find no frame.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.ClosePageAction;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.DefaultDesktopManager;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class PageDesktopPane extends JDesktopPane implements PageContainer {
    private Page activePage;

    /**
     * Internal frame hosting one page inside a PageScrollPane. Its title is the page file name
     * plus a modified marker while unsaved.
     */
    class PageFrame extends JInternalFrame {
        /**
         * Set by remove and removePage and cleared by addImpl. It lets doDefaultCloseAction tell a
         * frame already being closed from one the user is closing.
         */
        private boolean closed;
        private Page page;

        private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Only these two page properties change the title.
                if (evt.getPropertyName().equals("pageAsset") || evt.getPropertyName().equals("modifiedSinceLastSave")) {
                    setTitle(PageDesktopPane.getTitle(getPage()));
                }
            }
        };

        public PageFrame(Page page) {
            super(PageDesktopPane.getTitle(page), true, true, true, true);

            String iconProperty = Util.optMsg("application.icon.small");
            if (iconProperty != null) {
                setFrameIcon(new ImageIcon(Util.getImage(iconProperty)));
            }

            setPage(page);
        }

        /**
         * When a page is already hosted, its listener is detached and, if it was the active page,
         * the active page moves to the new one with a property change. The old scroll pane at
         * content index 0 is removed before the new one is added, so the content pane keeps a
         * single scroll pane.
         */
        private void setPage(Page page) {
            if (this.page != null) {
                this.page.removePropertyChangeListener(propertyChangeListener);

                if (activePage == this.page) {
                    activePage = page;
                    PageDesktopPane.this.firePropertyChange(ACTIVE_PAGE_PROPERTY, this.page, page);
                }

                getContentPane().remove(0);
            }

            page.addPropertyChangeListener(propertyChangeListener);

            getContentPane().add(new PageScrollPane(page));
            this.page = page;
            setTitle(PageDesktopPane.getTitle(this.page));
        }

        @Override
        public void addNotify() {
            super.addNotify();
            PageScrollPane.cleanMaps(getContentPane());
            PageScrollPane.cleanMaps(this);
        }

        @Override
        public void doDefaultCloseAction() {
            // Only go through ClosePageAction while the frame is showing and
            // not already closed; otherwise fall back to the default close.
            if (isShowing() && !closed) {
                SiteBuilderPageWindow window = (SiteBuilderPageWindow) Util.getSiteBuilderWindow(this);
                ClosePageAction.closePage(window, getPage(), null);
            } else {
                super.doDefaultCloseAction();
            }
        }

        public Page getPage() {
            return page;
        }
    }

    /**
     * Last bounds of each removed page's frame. Weak keys let a page no longer referenced
     * elsewhere drop out of the map.
     */
    private Map<Page, Rectangle> bounds = new WeakHashMap<Page, Rectangle>();

    private InternalFrameListener frameListener = new InternalFrameAdapter() {
        @Override
        public void internalFrameActivated(InternalFrameEvent evt) {
            Page oldPage = activePage;
            activePage = ((PageFrame) evt.getSource()).getPage();
            firePropertyChange(ACTIVE_PAGE_PROPERTY, oldPage, activePage);
        }

        @Override
        public void internalFrameDeactivated(InternalFrameEvent evt) {
            // A deactivation leaves the active page null until another frame activates.
            Page oldPage = activePage;
            activePage = null;
            firePropertyChange(ACTIVE_PAGE_PROPERTY, oldPage, activePage);
        }
    };

    public PageDesktopPane() {
        setDesktopManager(new DefaultDesktopManager() {
            @Override
            public void maximizeFrame(JInternalFrame f) {
                // Maximizing turns into a switch of container only when this desktop sits in an
                // ApplicationFrame; elsewhere the default maximize runs.
                ApplicationFrame applicationFrame = (ApplicationFrame) SwingUtilities.getAncestorOfClass(ApplicationFrame.class, PageDesktopPane.this);
                if (applicationFrame != null) {
                    // Unminimize all of the minimized pages, then replace me
                    // with a tabbed pane.
                    Set icons = new HashSet();
                    // Icons are collected first and restored in a second loop, because
                    // setIcon(false) changes this desktop's children while they would be indexed.
                    for (int i = 0; i < getComponentCount(); i++) {
                        Component c = getComponent(i);
                        if (c instanceof JInternalFrame.JDesktopIcon) {
                            icons.add(c);
                        }
                    }

                    for (Iterator i = icons.iterator(); i.hasNext();) {
                        try {
                            ((JInternalFrame.JDesktopIcon) i.next()).getInternalFrame().setIcon(false);
                        } catch (PropertyVetoException ex) {
                            ex.printStackTrace();
                        }
                    }

                    applicationFrame.setPageContainer(new PageTabbedPane(applicationFrame));
                } else {
                    super.maximizeFrame(f);
                }
            }
        });

        // Drag and drop is handled by the application frame's listener.
        setDropTarget(new DropTarget(this, ApplicationFrame.getInstance().createDropTargetListener()));
    }

    @Override
    public void addImpl(Component comp, Object constraints, int index) {
        // Each PageFrame added is reopened: closed is cleared, the activation listener is
        // attached, and bounds saved on an earlier removal are restored. Those saved bounds
        // override the random location and 500 by 400 size that addPage sets before calling add.
        if (comp instanceof PageFrame) {
            PageFrame frame = (PageFrame) comp;
            frame.closed = false;
            frame.addInternalFrameListener(frameListener);

            // Put it back in the same bounds
            Rectangle frameBounds = bounds.get(frame.getPage());
            if (frameBounds != null) {
                frame.setBounds(frameBounds);
            }
        }
        super.addImpl(comp, constraints, index);
    }

    @Override
    public void remove(Component comp) {
        // Saves the frame's bounds under its page before removal, so addImpl can restore them if
        // the same page is added again.
        if (comp instanceof PageFrame) {
            PageFrame frame = (PageFrame) comp;
            frame.closed = true;
            frame.removeInternalFrameListener(frameListener);
            bounds.put(frame.getPage(), frame.getBounds());
        }

        super.remove(comp);
    }

    private static String getTitle(Page page) {
        return page.getPageFileName() + (page.isModifiedSinceLastSave() ? Util.msg("page.modified.marker") : "");
    }

    /**
     * Returns false when site is null or closing. Otherwise it does the same steps as
     * addPage(Page, boolean) and returns true.
     */
    public boolean addPage(Site site, Page page, boolean activate) {
        if (site == null) {
            return false;
        }

        if (site.isClosing()) {
            System.err.println("PageDesktopPane: don't add page: site is closing");
            return false;
        }

        // A page already shown in another container, such as a tab, is first taken out of it,
        // since a component has only one parent.
        PageContainer oldParent = (PageContainer) SwingUtilities.getAncestorOfClass(PageContainer.class, page);
        if (oldParent != null) {
            // Move the page out of its current container
            oldParent.removePage(page);
        }

        PageFrame frame = new PageFrame(page);
        // Offsets of 0 to 99 pixels on each axis stagger new frames; addImpl replaces these bounds
        // when the page has saved ones.
        frame.setLocation(Util.random.nextInt(100), Util.random.nextInt(100));
        frame.setSize(500, 400);

        frame.setVisible(true);
        add(frame);

        if (activate) {
            // A veto of selection is ignored, and focus is still requested for the page.
            try {
                frame.setSelected(true);
            } catch (PropertyVetoException ex) {
                ;
            }

            page.requestFocus();
        }

        return true;
    }

    /**
     * Same steps as the site-checking overload, without the site checks or a result.
     */
    public void addPage(Page page, boolean activate) {
        PageContainer oldParent = (PageContainer) SwingUtilities.getAncestorOfClass(PageContainer.class, page);
        if (oldParent != null) {
            // Move the page out of its current container
            oldParent.removePage(page);
        }

        PageFrame frame = new PageFrame(page);
        frame.setLocation(Util.random.nextInt(100), Util.random.nextInt(100));
        frame.setSize(500, 400);

        frame.setVisible(true);
        add(frame);

        if (activate) {
            try {
                frame.setSelected(true);
            } catch (PropertyVetoException ex) {
                ;
            }

            page.requestFocus();
        }
    }

    public void removePage(Page page) {
        // A page hosted elsewhere has no PageFrame ancestor, so only the active-page check below
        // runs.
        PageFrame pageFrame = (PageFrame) SwingUtilities.getAncestorOfClass(PageFrame.class, page);
        if (pageFrame != null) {
            pageFrame.closed = true; // so the ClosePageAction.closePage method doesn't recurse
            pageFrame.getPage().removePropertyChangeListener(pageFrame.propertyChangeListener);
            pageFrame.dispose();
            remove(pageFrame);
        }

        // If no page is active afterwards, the first remaining page in child order is selected.
        // With no pages left, the active page stays null.
        if (getActivePage() == null) {
            Page[] pages = getPages();
            if (pages != null && pages.length > 0) {
                setActivePage(pages[0]);
            }
        }
    }

    public void replacePage(Page oldPage, Page newPage) {
        assert SwingUtilities.isEventDispatchThread();

        // When oldPage is not hosted here, newPage is added and activated in a fresh frame.
        // Otherwise the existing frame swaps its content, keeping its bounds and, through setPage,
        // the active page.
        PageFrame frame = (PageFrame) SwingUtilities.getAncestorOfClass(PageFrame.class, oldPage);

        if (frame == null) {
            System.err.println("component " + oldPage + " not found");
            addPage(newPage, true);
        } else {
            frame.setPage(newPage);
        }

        // Undo history of the new page is reset in both branches.
        newPage.resetUndoManager();
    }

    public Page[] getPages() {
        List<Page> result = new ArrayList<Page>();
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);

            // An iconified frame appears on the desktop as its icon, so the icon is mapped back to
            // its frame to include minimized pages.
            if (c instanceof JInternalFrame.JDesktopIcon) {
                c = ((JInternalFrame.JDesktopIcon) c).getInternalFrame();
            }

            if (c instanceof PageFrame) {
                result.add(((PageFrame) c).getPage());
            }
        }

        return result.toArray(new Page[result.size()]);
    }

    /**
     * Precondition for both bounds methods: the page must be hosted in a frame of this desktop.
     */
    public Rectangle getPageBounds(Page page) {
        PageFrame pageFrame = (PageFrame) SwingUtilities.getAncestorOfClass(PageFrame.class, page);
        return pageFrame.getBounds();
    }

    public void setPageBounds(Page page, Rectangle bounds) {
        PageFrame pageFrame = (PageFrame) SwingUtilities.getAncestorOfClass(PageFrame.class, page);
        pageFrame.setBounds(bounds);
    }

    public Page getActivePage() {
        return activePage;
    }

    public void setActivePage(Page page) {
        PageFrame pageFrame = (PageFrame) SwingUtilities.getAncestorOfClass(PageFrame.class, page);
        if (pageFrame != null) {
            try {
                pageFrame.setSelected(true);
            } catch (PropertyVetoException ex) {
                ;
            }
        }
    }

    /**
     * Widens the inherited protected method to public; behavior is unchanged.
     */
    @Override
    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        super.firePropertyChange(name, oldValue, newValue);
    }

    public Component getMenuBarAccessory() {
        return null;
    }

    /**
     * Returns true; all frames share one desktop, whose drop target is created in the constructor.
     */
    public boolean supportsInterPageDragAndDrop() {
        return true;
    }
}

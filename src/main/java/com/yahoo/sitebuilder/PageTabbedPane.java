/*
 * Holds open pages as tabs, each tab being a plain panel with a single PageScrollPane child;
 * getPages, setActivePage and the change listener all locate pages by that shape. The change
 * listener derives activePage from the selected tab, fires an "activePage" property change, shows
 * the menu-bar accessory only while a page is active, and refreshes tab titles, because the active
 * page's title is drawn in bold. A property listener added to each page keeps its tab title and
 * icon current as the page's asset or saved state changes. The accessory imitates internal-frame
 * buttons that move the application over to a desktop pane that all instances share.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.Site;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.PanelUI;

public class PageTabbedPane extends JTabbedPane implements PageContainer {
	private Page activePage;
	private boolean maxPage = false;
	private SiteBuilderWindow window;
	/**
	 * Static, so every tabbed pane's minimize and restore buttons switch to the same desktop pane.
	 */
	private static PageDesktopPane pageDesktopPane = new PageDesktopPane();
	/**
	 * Visible only while activePage is non-null.
	 */
	private Component accessory;

	/**
	 Imitates the internal frame buttons (minimize, restore, close), with a
	 look-and-feel defined gap between the first two.
	 */
	private class InternalFrameButtons extends JPanel {
		/**
		 * These fields have no initializers because the JPanel constructor calls setUI, which
		 * creates them through the lazy getters; with no initializers, what the getters create
		 * then is not reset to null afterwards.
		 */
		JButton minimizeButton;
		JButton restoreButton;
		JButton closeButton;
		Box.Filler firstPairGap;

		private class IconButton extends JButton {
			public IconButton(Icon icon) {
				super(icon);
				setFocusable(false);
			}

			@Override
			public void setIcon(Icon icon) {
				// A null icon leaves the sizes alone; once setUI installs real icons, each button
				// is fixed at exactly its icon's size.
				super.setIcon(icon);
				if (icon != null) {
					setMinimumSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
					setPreferredSize(getMinimumSize());
					setMaximumSize(getMinimumSize());
				}
			}

			@Override
			public void setUI(ButtonUI ui) {
				super.setUI(ui);
				// Reapplied on every UI change, because installing a new button UI can replace the
				// border.
				setBorder(UIManager.getBorder("InternalFrameButton.border"));
			}
		}

		public InternalFrameButtons() {
			super(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			getMinimizeButton().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Moves the application to the desktop pane, then iconifies the internal frame
					// that now holds the active page.
					ApplicationFrame.getInstance().setPageContainer(pageDesktopPane);
					Page activePage = pageDesktopPane.getActivePage();
					if (activePage != null) {
						final JInternalFrame frame = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, activePage);

						if (frame != null) {
							// Deferred so iconifying runs after the container switch has been
							// processed; a vetoed iconify simply leaves the frame as it is.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									try {
										frame.setIcon(true);
									} catch (PropertyVetoException ex) {
									}
								}
							});
						}
					}
				}
			});
			add(getMinimizeButton(), c);
			add(getFirstPairGap(), c);

			getRestoreButton().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ApplicationFrame.getInstance().setPageContainer(pageDesktopPane);
				}
			});
			add(getRestoreButton(), c);
			add(Box.createHorizontalStrut(2), c);

			// Reads the outer window field, which the outer constructor assigns before creating
			// this panel.
			getCloseButton().addActionListener(Util.getAction(window, "closePage"));
			add(getCloseButton(), c);

			setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));

			// Fix the panel's size at its minimum size.
			setPreferredSize(getMinimumSize());
			setMaximumSize(getMinimumSize());
		}

		private synchronized JButton getMinimizeButton() {
			if (minimizeButton == null) {
				minimizeButton = new IconButton(null);
			}
			return minimizeButton;
		}

		private synchronized JButton getRestoreButton() {
			if (restoreButton == null) {
				restoreButton = new IconButton(null);
			}
			return restoreButton;
		}

		private synchronized JButton getCloseButton() {
			if (closeButton == null) {
				closeButton = new IconButton(null);
			}
			return closeButton;
		}

		private synchronized Box.Filler getFirstPairGap() {
			if (firstPairGap == null) {
				Dimension empty = new Dimension(0, 0);
				firstPairGap = new Box.Filler(empty, empty, empty);
			}
			return firstPairGap;
		}

		@Override
		public void setUI(PanelUI ui) {
			super.setUI(ui);

			// UIManager.getInt yields 0 when the key is missing, which leaves the gap empty.
			Dimension gap = new Dimension(UIManager.getInt("InternalFrameButtons.firstPairGap"), 0);
			getFirstPairGap().changeShape(gap, gap, gap);
			getMinimizeButton().setIcon(UIManager.getIcon("InternalFrame.iconifyIcon"));
			getRestoreButton().setIcon(UIManager.getIcon("InternalFrame.minimizeIcon"));
			getCloseButton().setIcon(UIManager.getIcon("InternalFrame.closeIcon"));

			// The icons may have changed size, so the fixed sizes are worked out again.
			setPreferredSize(getMinimumSize());
			setMaximumSize(getMinimumSize());
		}
	};

	private ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			Page oldPage = activePage;
			Component active = getSelectedComponent();
			PageScrollPane activeTab = null;

			// Only a tab with exactly one PageScrollPane child counts as a page; with no tabs
			// selected, activePage becomes null.
			if (active instanceof Container && ((Container) active).getComponentCount() == 1 && ((Container) active).getComponent(0) instanceof PageScrollPane) {
				activeTab = (PageScrollPane) ((Container) active).getComponent(0);
			}

			activePage = activeTab != null ? activeTab.getPage() : null;

			if (oldPage != activePage) {
				accessory.setVisible(activePage != null);
				firePropertyChange("activePage", oldPage, activePage);
			}

			// activePage has already been updated, so getTitle now draws the old page's title
			// without bold and the new one's with bold.
			if (oldPage != null) {
				PageScrollPane pane = (PageScrollPane) SwingUtilities.getAncestorOfClass(PageScrollPane.class, oldPage);
				if (pane != null) {
					int i = indexOfComponent(pane.getParent());
					if (i != -1) {
						setTitleAt(i, getTitle(oldPage));
						setIconAt(i, getIcon(oldPage));
					}
				}
			}

			if (activePage != null) {
				PageScrollPane pane = (PageScrollPane) SwingUtilities.getAncestorOfClass(PageScrollPane.class, activePage);
				if (pane != null) {
					int i = indexOfComponent(pane.getParent());
					if (i != -1) {
						setTitleAt(i, getTitle(activePage));
						setIconAt(i, getIcon(activePage));
					}
				}
			}
		}
	};

	public PageTabbedPane(SiteBuilderWindow window) {
		this(window, false);
	}

	public PageTabbedPane(SiteBuilderWindow window, boolean maxPage) {
		// Must be assigned before the accessory is created, because the close button is wired to
		// this window's action.
		this.window = window;
		this.maxPage = maxPage;
		accessory = new InternalFrameButtons();
		accessory.setVisible(false);

		// Scroll the tabs rather than wrapping them onto several rows.
		setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		setBorder(null);
		addChangeListener(changeListener);

		// Drops go to the navbar frame's listener when this pane belongs to that frame, and to the
		// application frame's listener otherwise.
		if (window instanceof NavbarFrame) {
			setDropTarget(new DropTarget(this, NavbarFrame.getInstance().createDropTargetListener()));
		} 
		else {
		    setDropTarget(new DropTarget(this, ApplicationFrame.getInstance().createDropTargetListener()));
		}

		setFocusable(false);
	}

	// With no tabs, paint the desktop background as a flat color instead.
	@Override
	public void paint(Graphics g) {
	    if (getTabCount() == 0) {
		g.setColor(UIManager.getColor("Desktop.background"));
		g.fillRect(0, 0, getWidth(), getHeight());
	    } else {
		super.paint(g);
	    }
	}

	PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
	    public void propertyChange(PropertyChangeEvent e) {
		// Only these properties change what getTitle or getIcon returns; the listener is added
		// only to pages, so the source can be cast to Page.
		if (e.getPropertyName().equals("pageAsset") || e.getPropertyName().equals("navbarAsset")
			|| e.getPropertyName().equals("modifiedSinceLastSave")) {
		    Page page = (Page) e.getSource();
		    PageScrollPane pane = (PageScrollPane) SwingUtilities.getAncestorOfClass(PageScrollPane.class, page);
		    if (pane != null) {
			int i = indexOfComponent(pane.getParent());
			if (i != -1) {
			    setTitleAt(i, getTitle(page));
			    setIconAt(i, getIcon(page));
			}
		    }
		}
	    }
	};

	public boolean addPage(Site site, Page page, boolean activate) {
		assert SwingUtilities.isEventDispatchThread();
		// A null or closing site is rejected before the page is detached from its current
		// container.
		if (site == null) {
			return false;
		}

		if (site.isClosing()) {
			System.err.println("PageTabbedPane: don't add page: site is closing");
			return false;
		}

		// A component can have only one parent, so the page is first taken out of any container it
		// is in, which also lets that container drop its tab and listener.
		PageContainer oldParent = (PageContainer) SwingUtilities.getAncestorOfClass(PageContainer.class, page);
		if (oldParent != null) {
			oldParent.removePage(page);
		}

		PageScrollPane pane = new PageScrollPane(page, maxPage);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(pane, BorderLayout.CENTER);

		// Adding the first tab makes JTabbedPane select it, which runs the change listener even
		// when activate is false.
		addTab(getTitle(page), getIcon(page), panel);

		if (activate) {
			setSelectedComponent(panel);
		}

		page.addPropertyChangeListener(propertyChangeListener);
		return true;
	}


	/**
	 * Same as the site-checked version, but without the site checks and without a result.
	 */
	public void addPage(Page page, boolean activate) {
		assert SwingUtilities.isEventDispatchThread();
		PageContainer oldParent = (PageContainer) SwingUtilities.getAncestorOfClass(PageContainer.class, page);
		if (oldParent != null) {
			oldParent.removePage(page);
		}

		PageScrollPane pane = new PageScrollPane(page, maxPage);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(pane, BorderLayout.CENTER);
		addTab(getTitle(page), getIcon(page), panel);

		if (activate) {
			setSelectedComponent(panel);
		}
		page.addPropertyChangeListener(propertyChangeListener);
	}

	public void removePage(Page page) {
		assert SwingUtilities.isEventDispatchThread();
		page.removePropertyChangeListener(propertyChangeListener);
		PageScrollPane pane = (PageScrollPane) SwingUtilities.getAncestorOfClass(PageScrollPane.class, page);
		if (pane != null) {
			remove(pane.getParent());
		} 
		else {
			assert false : "attempting to remove nonexistent page";
		}
		// Run explicitly so that activePage, the accessory and the titles are recomputed even when
		// removing the tab did not change the selected index.
		changeListener.stateChanged(new ChangeEvent(this));
	}

	public void replacePage(Page oldPage, Page newPage) {
		assert SwingUtilities.isEventDispatchThread();
		oldPage.removePropertyChangeListener(propertyChangeListener);

		PageScrollPane pane = (PageScrollPane) SwingUtilities.getAncestorOfClass(PageScrollPane.class, oldPage);
		if (pane != null) {
			Container parent = pane.getParent();
			// Swaps the scroll pane inside the existing tab panel, so the tab keeps its position;
			// this relies on the scroll pane being that panel's only child.
			parent.remove(0);
			parent.add(new PageScrollPane(newPage, maxPage));
			newPage.addPropertyChangeListener(propertyChangeListener);
			// The selection does not change here, so the change listener will not run; activePage
			// is updated and the event is fired by hand.
			if (oldPage == activePage) {
				activePage = newPage;
				firePropertyChange("activePage", oldPage, activePage);
			}
			// Set after activePage is updated, so a replaced active page keeps its bold title.
			setTitleAt(indexOfComponent(parent), getTitle(newPage));
			setIconAt(indexOfComponent(parent), getIcon(newPage));
		} 
		else {
			System.err.println("component " + oldPage + " not found");
			// When the old page has no tab, the new page is added as a new, selected tab instead.
			addPage(newPage, true);
		}
		newPage.resetUndoManager();
	}

	/**
	 * The page file name, with the modified marker appended when there are unsaved changes and
	 * wrapped in HTML bold when the page is active.
	 */
	protected String getTitle(Page page) {
		String name = page.getPageFileName();

		if (page.isModifiedSinceLastSave()) {
			name += Util.msg("page.modified.marker");
		}

		if (page == getActivePage()) {
			name = "<html><b>" + name + "</b></html>";
		}
		return name;
	}

	protected Icon getIcon(Page page) {
		// Only a page whose asset has the relative path "/index.html" gets the home-page icon; all
		// other pages get no icon.
		if (page.getPageAsset() != null && page.getPageAsset().getRelativePath().equals("/index.html")) {
			return Util.getIcon("HomePage.gif");
		}
		return null;
	}

	public Page[] getPages() {
		List<Page> result = new ArrayList<Page>();
		// With the scroll tab layout, the UI adds its own tab-strip components as children too;
		// the one-child PageScrollPane test filters them out.
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			if (c instanceof Container && ((Container) c).getComponentCount() == 1) {
				c = ((Container) c).getComponent(0);
				if (c instanceof PageScrollPane) {
                                result.add(((PageScrollPane)c).getPage());
                                }
			}
		}
		return result.toArray(new Page[result.size()]);
	}

	public Page getActivePage() {
		return activePage;
	}

	public void setActivePage(Page page) {
		// Pages not held in this pane are ignored. Selecting the tab runs the change listener,
		// which sets activePage.
		if (Arrays.asList(getPages()).contains(page)) {
			PageScrollPane pagePane = (PageScrollPane) SwingUtilities.getAncestorOfClass(PageScrollPane.class, page);
			if (pagePane != null && pagePane.getParent() != null) {
				setSelectedComponent(pagePane.getParent());
			}
		}
	}

	public Component getMenuBarAccessory() {
		return accessory;
	}

	public boolean supportsInterPageDragAndDrop() {
		return false;
	}

}

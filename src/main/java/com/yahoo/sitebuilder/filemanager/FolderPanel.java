/*
 * Shows the assets that sit directly inside one site directory as a flow of icon views, with
 * arrow-key and Enter navigation, rubber-band (marquee) selection, a context menu and change
 * events for both the shown and the selected assets. setPath stores the directory's relative path
 * and calls refresh, which filters and sorts the active site's assets and hands them to
 * setDisplayedAssets to rebuild the child icons. Each icon's selection change goes to one shared
 * listener, which refires it as SELECTED_ASSETS_PROPERTY with the previous snapshot. A marquee
 * runs from a mouse press, through drag events, to the release that selects the icons it touches.
 */
package com.yahoo.sitebuilder.filemanager;

import com.yahoo.sitebuilder.FlowPanel;
import com.yahoo.sitebuilder.Highlightable;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class FolderPanel extends FlowPanel implements Highlightable {
	/**
	 * Property names used with firePropertyChange; the old and new values are arrays of assets.
	 */
	public static String DISPLAYED_ASSETS_PROPERTY = "displayedAssets";
	public static String SELECTED_ASSETS_PROPERTY = "selectedAssets";
	
	/**
	 * Icon cell size; the up and down actions divide the usable width by this plus a 6-pixel gap
	 * to find how many icons fit in a row.
	 */
	static final int ICON_WIDTH = 96;
	static final int ICON_HEIGHT = 72;
	
	/**
	 * One-pixel line plus 5 pixels of padding equals the 6-pixel default padding, so the icons do
	 * not move when the highlight is toggled.
	 */
	private static Border HIGHLIGHTED_BORDER = BorderFactory.createCompoundBorder(
	BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(5, 5, 5, 5));
	private static Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(6, 6, 6, 6);
	
	private FileManager fileManager;
	/**
	 * Selection as last reported, passed as the old value of the next SELECTED_ASSETS_PROPERTY
	 * event.
	 */
	private Asset[] oldSelectedAssets = new Asset[0];
	private String path;
	private boolean showHiddenAssets;
	/**
	 * The anchor holds the press point; the marquee is non-null only between a qualifying press
	 * and the next press or release.
	 */
	private Point selectionAnchor;
	private Rectangle selectionMarquee;
	RelativePathAssetIconView shiftAnchor;
	private boolean highlighted;
	
	public FolderPanel(FileManager fileManager, DirectoryAsset path, boolean showHiddenAssets) {
		this.fileManager = fileManager;
		this.showHiddenAssets = showHiddenAssets;
		
		setBackground(UIManager.getColor("TextArea.background"));
		setBorder(DEFAULT_BORDER);
		
		setPath(path);
		
		// Bound for when a descendant has focus, so the keys still work after an icon view takes
		// focus.
		InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke("UP"), "up");
		inputMap.put(KeyStroke.getKeyStroke("LEFT"), "left");
		inputMap.put(KeyStroke.getKeyStroke("RIGHT"), "right");
		inputMap.put(KeyStroke.getKeyStroke("DOWN"), "down");
		inputMap.put(KeyStroke.getKeyStroke("ENTER"), "open");
		
		ActionMap actionMap = getActionMap();
		actionMap.put("up", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Insets insets = getInsets();
				// One row up equals minus the icons per row: with a width of 500 and insets of 6
				// and 6, (488 + 6) / 102 = 4. The extra 6 allows for n icons needing only n - 1
				// gaps.
				moveFocus(-(getWidth() - insets.left - insets.right + 6) / (FolderPanel.ICON_WIDTH + 6));
			}
		});
		
		actionMap.put("left", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				moveFocus(-1);
			}
		});
		
		actionMap.put("right", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				moveFocus(1);
			}
		});
		
		actionMap.put("down", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Insets insets = getInsets();
				moveFocus((getWidth() - insets.left - insets.right + 6) / (FolderPanel.ICON_WIDTH + 6));
			}
		});
		
		actionMap.put("open", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Enter acts only when exactly one icon is selected; the count loop returns as
				// soon as it sees a second.
				int count = 0;
				for (int i = 0; i < getComponentCount(); i++) {
					Component c = getComponent(i);
					if (c instanceof RelativePathAssetIconView
					&& ((RelativePathAssetIconView)c).isSelected()
					&& ++count > 1) {
						return;
					}
				}
				
				if (count == 0) {
					return;
				}
				
				assert count == 1;
				for (int i = 0; i < getComponentCount(); i++) {
					Component c = getComponent(i);
					if (c instanceof RelativePathAssetIconView
					&& ((RelativePathAssetIconView)c).isSelected()) {
						((RelativePathAssetIconView)c).doubleClicked();
					}
				}
			}
		});
		
		// Lets processMouseEvent receive presses without a listener; motion events are enabled
		// only while a marquee is being dragged.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}
	
	public String getPath() {
		return path;
	}
	
	/**
	 * A non-null directory also gets a new drop target bound to it. With null, refresh only
	 * repaints, so the icons already shown stay in place.
	 */
	public void setPath(DirectoryAsset asset) {
		if (asset != null) {
			path = asset.getRelativePath();
			setDropTarget(new DropTarget(this, fileManager.createDropTargetListener(asset, this)));
		} else {
			path = null;
		}
		
		refresh();
	}
	
	public RelativePathAsset[] getDisplayedAssets() {
		// A set, so duplicate assets collapse and the order does not follow the component order.
		Set result = new HashSet();
		
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			if (c instanceof RelativePathAssetIconView) {
				result.add(((RelativePathAssetIconView)c).getAsset());
			}
		}
		
		return (RelativePathAsset[])result.toArray(new RelativePathAsset[result.size()]);
	}
	
	public void setDisplayedAssets(RelativePathAsset[] assets) {
		RelativePathAsset[] old = getDisplayedAssets();
		
		// Removes every child, icon or not, from the end so the indexes still to be visited stay
		// valid, and detaches the shared listener first.
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			if (getComponent(i) instanceof RelativePathAssetIconView) {
				((RelativePathAssetIconView)getComponent(i)).removePropertyChangeListener(
				RelativePathAssetIconView.SELECTED_PROPERTY, propertyChangeListener);
			}
			remove(i);
		}
		
		for (int i = 0; i < assets.length; i++) {
			RelativePathAssetIconView icon;
			if (assets[i] instanceof DirectoryAsset) {
				icon = new DirectoryAssetIconView(getFileManager(),
				(DirectoryAsset)assets[i]);
			} else {
				icon = new RelativePathAssetIconView(fileManager, assets[i]);
			}
			icon.addPropertyChangeListener(RelativePathAssetIconView.SELECTED_PROPERTY,
			propertyChangeListener);
			add(icon);
		}
		
		// Fires a selection event for the new icons, with the selection that was shown before the
		// rebuild as the old value.
		propertyChangeListener.propertyChange(null);
		firePropertyChange(DISPLAYED_ASSETS_PROPERTY, old, getDisplayedAssets());
		
		repaint();
		// Scrolls back to the top-left corner, so a new folder opens at its start.
		scrollRectToVisible(new Rectangle(0, 0, 1, 1));
		revalidate();
	}
	
	public boolean isHighlighted() {
		// The field and the border are kept in step by setHighlighted.
		assert highlighted == (getBorder() == HIGHLIGHTED_BORDER) : "highlight border mismatch";
		return highlighted;
	}
	
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		
		setBorder(highlighted? HIGHLIGHTED_BORDER : DEFAULT_BORDER);
	}
	
	public void refresh() {
		String path = this.path;
		
		if (path == null) {
			repaint();
			revalidate();
		} else {
			// Keeps only direct children. For example, with path "images", "images/a.png" gives
			// "a.png" and is kept, "images/x/b.png" contains a slash and is skipped, and "images/"
			// itself gives an empty remainder and is skipped.
			if (!path.endsWith("/")) {
				path += "/";
			}
			Asset[] allAssets = Site.getActiveSite().getAssets();
			List assets = new ArrayList();
			for (int i = 0; i < allAssets.length; i++) {
				if (allAssets[i] instanceof RelativePathAsset
				&& (!allAssets[i].isHidden() || showHiddenAssets)) {
					String relativePath = ((RelativePathAsset)allAssets[i]).getRelativePath();
					if (relativePath.startsWith(path)) {
						String sub = relativePath.substring(path.length());
						if (sub.length() > 0 && sub.indexOf("/") == -1) {
							assets.add(allAssets[i]);
						}
					}
				}
			}
			
			RelativePathAsset[] assetArray = (RelativePathAsset[])assets.toArray(
			new RelativePathAsset[assets.size()]);
			// Sorts in the assets' natural order, so the assets must be mutually Comparable.
			Arrays.sort(assetArray);
			setDisplayedAssets(assetArray);
		}
	}
	
	/**
	 * Commits the marquee by selecting every visible icon it intersects. This only adds to the
	 * selection, then erases the marquee's area.
	 */
	private void clearSelectionRect() {
		if (selectionMarquee != null) {
			Rectangle oldRect = selectionMarquee;
			for (int i = 0; i < getComponentCount(); i++) {
				Component c = getComponent(i);
				if (c.isVisible() && c instanceof RelativePathAssetIconView
				&& c.getBounds().intersects(selectionMarquee)) {
					((RelativePathAssetIconView)c).setSelected(true);
				}
			}
			
			selectionMarquee = null;
			
			repaint(oldRect);
		}
	}
	
	/**
	 * The marquee is drawn after the children so it lies over them. XOR mode lets it show on any
	 * background, and the width and height minus 1 keep it inside the marquee's repaint area.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		
		if (selectionMarquee != null) {
			g.setColor(UIManager.getColor("Page.marquee"));
			g.setXORMode(Color.WHITE);
			g.drawRect(selectionMarquee.x, selectionMarquee.y, selectionMarquee.width - 1,
			selectionMarquee.height - 1);
			g.setPaintMode();
		}
	}
	
	public void moveFocus(int delta) {
		if (getComponentCount() == 0) {
			return;
		}
		
		// Starts from the focused child, else from the first selected icon, else from -1. The
		// result is then clamped, so delta 1 from -1 lands on index 0.
		int location = -1;
		for (int i = 0; i < getComponentCount(); i++) {
			if (getComponent(i).hasFocus()) {
				location = i;
				break;
			}
		}
		
		if (location == -1) {
			for (int i = 0; i < getComponentCount(); i++) {
				if (getComponent(i) instanceof RelativePathAssetIconView
				&& ((RelativePathAssetIconView)getComponent(i)).isSelected()) {
					location = i;
					break;
				}
			}
		}
		
		location = Math.max(0, Math.min(location + delta, getComponentCount() - 1));
		
		Component c = getComponent(location);
		if (c instanceof RelativePathAssetIconView) {
			RelativePathAssetIconView icon = (RelativePathAssetIconView)c;
			deselectAll();
			icon.requestFocus();
			icon.setSelected(true);
		}
	}
	
	public FileManager getFileManager() {
		return fileManager;
	}
	
	public void deselectAll() {
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			Component c = getComponent(i);
			if (c instanceof RelativePathAssetIconView
			&& ((RelativePathAssetIconView)c).isSelected()) {
				((RelativePathAssetIconView)c).setSelected(false);
			}
		}
	}
	
	public void createFolder() {
		Site site = Site.getActiveSite();
		File newFolder = new File(site.getAsset(path).getLocalPath(),
		Util.msg("new.folder.name"));
		newFolder.mkdir();
		site.addAsset(newFolder);
		
		final LocalAsset asset = site.getLocalAsset(newFolder);
		
		// Deferred to the event queue, so it runs after the events queued so far. The icon is
		// matched by identity with the asset the site returned, then selected and put in edit mode
		// for renaming.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getFileManager().deselectAll();
				
				for (int i = getComponentCount() - 1; i >= 0; i--) {
					Component c = getComponent(i);
					if (c instanceof RelativePathAssetIconView
					&& ((RelativePathAssetIconView)c).getAsset() == asset) {
						RelativePathAssetIconView icon = (RelativePathAssetIconView)c;
						icon.setSelected(true);
						icon.setEditMode(true);
					}
				}
			}
		});
	}
	
	public void showPopupMenu(int x, int y) {
		showPopupMenu(this, x, y);
	}
	
	public String getPopupMenuKey() {
		// Only a local directory gets the folder menu; any other asset, or none, gets the
		// virtual-folder menu.
		Asset asset = Site.getActiveSite().getAsset(path);
		if (asset != null && asset instanceof LocalDirectoryAsset) {
			return "menu.context.folderPanel.actions";
		} else {
			return "menu.context.virtualFolderPanel.actions";
		}
	}
	
	public void showPopupMenu(Component parent, int x, int y) {
		// Clears the icon selection, so no assets are selected while the menu is shown.
		deselectAll();
		Util.getPopupMenu(Util.getSiteBuilderWindow(this), getPopupMenuKey()).show(parent, x, y);
	}
	
	protected void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
		
		// Each press commits any leftover marquee, takes focus and clears the selection in the
		// whole file manager. A marquee starts only when the modifier text is exactly "Button1"
		// and multi-selection is on.
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			clearSelectionRect();
			requestFocus();
			getFileManager().deselectAll();
			if (MouseEvent.getMouseModifiersText(e.getModifiers()).equals("Button1")
			&& getFileManager().isMultiSelectionEnabled()) {
				selectionAnchor = new Point(e.getX(), e.getY());
				selectionMarquee = new Rectangle(e.getX(), e.getY(), 0, 0);
				enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
			}
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			clearSelectionRect();
			disableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}
		
		// Checked on both press and release, since the popup trigger arrives on either one
		// depending on the platform.
		if (e.isPopupTrigger()) {
			showPopupMenu(e.getX(), e.getY());
		}
	}
	
	protected void processMouseMotionEvent(MouseEvent e) {
		super.processMouseMotionEvent(e);
		
		if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
			if (selectionMarquee != null) {
				Rectangle oldRect = (Rectangle)selectionMarquee.clone();
				
				// Normalizes the rectangle from the anchor: an anchor of (100, 50) and a drag to
				// (40, 80) give x 40, y 50, width 60, height 30.
				selectionMarquee.x = Math.min(selectionAnchor.x, e.getX());
				selectionMarquee.y = Math.min(selectionAnchor.y, e.getY());
				selectionMarquee.width = Math.abs(e.getX() - selectionAnchor.x);
				selectionMarquee.height = Math.abs(e.getY() - selectionAnchor.y);
				
				// Scrolls a 60 by 60 area around the pointer into view, so dragging near an edge
				// scrolls the panel.
				scrollRectToVisible(new Rectangle(e.getX() - 30, e.getY() - 30, 60, 60));
				
				// Repaints the union of the old and new rectangles, so both the old outline and
				// the new one are redrawn.
				repaint(oldRect.union(selectionMarquee));
			}
		}
	}
	
	public Asset[] getSelectedAssets() {
		List result = new ArrayList();
		
		// Collects the selected icons in reverse component order.
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			Component c = getComponent(i);
			if (c instanceof RelativePathAssetIconView
			&& ((RelativePathAssetIconView)c).isSelected()) {
				result.add(((RelativePathAssetIconView)c).getAsset());
			}
		}
		
		return (Asset[])result.toArray(new Asset[result.size()]);
	}
	
	public RelativePathAssetIconView[] getSelectedIconViews() {
		List result = new ArrayList();
		
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			Component c = getComponent(i);
			if (c instanceof RelativePathAssetIconView
			&& ((RelativePathAssetIconView)c).isSelected()) {
				result.add(c);
			}
		}
		
		return (RelativePathAssetIconView[])
		result.toArray(new RelativePathAssetIconView[result.size()]);
	}
	
	/**
	 * getSelectedAssets returns a new array each time, and arrays compare by identity, so each
	 * call fires an event even when the selection did not change.
	 */
	private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			Asset[] selectedAssets = getSelectedAssets();
			firePropertyChange(SELECTED_ASSETS_PROPERTY, oldSelectedAssets, selectedAssets);
			oldSelectedAssets = selectedAssets;
		}
	};
}

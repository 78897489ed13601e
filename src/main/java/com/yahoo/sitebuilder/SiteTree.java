/*
 * Shows a Site's assets as a Swing tree and keeps it in step with the site by applying
 * SiteChangeEvents to a path-keyed tree model. SiteTreeModel finds nodes by walking relative paths
 * and inserts siblings in comparator order. It records each node's TreePath in treePaths, which
 * select, rename and folder creation use through getTreePath. Mouse handling sets the active
 * directory, arms clickable LinkLabel nodes and opens context menus. In-place editing renames the
 * underlying files, and drag-and-drop exports the selected assets and passes drops to FileManager.
 * setSite must run before the tree shows anything, because it fills the model and registers the
 * change listener.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.draganddrop.DragAndDropManager;
import com.yahoo.sitebuilder.draganddrop.Draggable;
import com.yahoo.sitebuilder.draganddrop.ObjectTransferable;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.event.SiteChangeEvent;
import com.yahoo.sitebuilder.event.SiteChangeListener;
import com.yahoo.sitebuilder.filemanager.FileManager;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.MediaAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.SoundAsset;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.plaf.TreeUI;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SiteTree extends JTree implements Draggable {

	/**
	 * Maps each node's user object to its TreePath. SiteTreeModel.addNode fills it, removeNode
	 * drops single entries, and setSite(null) clears it; getTreePath reads it. Weak keys let an
	 * entry go once its asset object is otherwise unreachable.
	 */
	private Map<Object, TreePath> treePaths = new WeakHashMap<Object, TreePath>();

	private Site site;

	/**
	 * The directory that getIcon draws with the open-folder icon. A mouse release sets it from the
	 * lead selection and createFolder sets it to the new folder; it falls back to the site root
	 * when it is removed from the site.
	 */
	private DirectoryAsset activeDirectory;

	public static final String ACTIVE_DIRECTORY_PROPERTY = "activeDirectory";

	/**
	 * When true, only DirectoryAsset nodes are added, both by setSite and by site change events.
	 */
	private boolean foldersOnly;

	/**
	 * True between a primary-button press and the next release, as tracked in processMouseEvent.
	 */
	private boolean mouseDown;

	/**
	 * When false, assets flagged as system or hidden are left out of the tree.
	 */
	private boolean showHiddenAssets;

	/**
	 * Clears the tree selection when the new value is a Page or a component inside one, unless a
	 * name is being edited. Any non-null new value is cast to Component.
	 */
	private PropertyChangeListener focusListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent e) {
			if (e.getNewValue() != null && !isEditing()
					&& (e.getNewValue() instanceof Page
					|| SwingUtilities.getAncestorOfClass(Page.class, (Component) e.getNewValue()) != null)) {
				clearSelection();
			}
		}
	};

	/**
	 * Applies site change events to the tree model. The work runs on the event dispatch thread;
	 * invokeAndWait blocks a calling background thread until the tree is updated, and any failure
	 * is reported rather than thrown.
	 */
	private SiteChangeListener siteChangeListener = new SiteChangeListener() {

		public void siteChanged(final SiteChangeEvent e) {
			Runnable r = new Runnable() {

				public void run() {
					Asset[] removed = e.getRemoved();
					if (removed != null) {
						// Removed assets are processed in the reverse of their natural order.
						Arrays.sort(removed, Collections.reverseOrder());
						for (int i = 0; i < removed.length; i++) {
							// The active directory must not refer to a removed folder, so it is
							// reset to the site root.
							if (removed[i] == activeDirectory) {
								setActiveDirectory((DirectoryAsset) site.getAsset("/"));
							}
							if (removed[i] instanceof RelativePathAsset) {
								removeAsset((RelativePathAsset) removed[i]);
							}
						}
					}

					Asset[] added = e.getAdded();
					if (added != null) {
						// addNode needs a node's parent directory to be in the tree already, so
						// added assets go in natural order.
						Arrays.sort(added);
						for (int i = 0; i < added.length; i++) {
							// Same filter as setSite: only relative-path assets, hidden or system
							// ones only when showHiddenAssets is set, and only directories when
							// foldersOnly is set.
							if (added[i] instanceof RelativePathAsset
									&& (showHiddenAssets || !added[i].isSystem() && !added[i].isHidden())
									&& (!foldersOnly
									|| added[i] instanceof RelativePathAsset && added[i] instanceof DirectoryAsset)) {
								addAsset((RelativePathAsset) added[i]);
							}
						}
					}

					// Row 0 is the root; it is re-expanded after every change.
					expandRow(0);
				}
			};

			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(r);
				} catch (Exception ex) {
					Util.reportException(ex);
				}
			}
		}
	};

	/**
	 * Tree model whose nodes are located by relative paths such as "/images/logo.gif". Each path
	 * segment is matched against the RelativePathAsset paths of the children, starting from the
	 * root.
	 */
	protected class SiteTreeModel extends DefaultTreeModel {

		DefaultMutableTreeNode root;

		SiteTreeModel(Object rootNodeObject) {
			super(new DefaultMutableTreeNode(rootNodeObject));

			root = (DefaultMutableTreeNode) getRoot();
		}

		/**
		 * Hook for subclasses that build custom nodes; the path is not used here.
		 */
		protected DefaultMutableTreeNode createNode(String path,
				Object userObject) {
			return new DefaultMutableTreeNode(userObject);
		}

		/**
		 * Returns the node for the directory containing path, or null if any segment along the way
		 * is missing. Example: "/images/logo.gif" is cut to "/images", giving the token "images";
		 * the root's child whose relative path is "/images" is returned. For "/a.html" the cut
		 * leaves "", so the root itself is returned.
		 */
		protected DefaultMutableTreeNode findParent(String path) {
			DefaultMutableTreeNode node = root;
			// The path must contain a '/', otherwise substring gets -1 and throws.
			path = path.substring(0, path.lastIndexOf("/"));
			StringBuffer partialPath = new StringBuffer("/");

			StringTokenizer st = new StringTokenizer(path, "/");
			while (st.hasMoreTokens()) {
				boolean found = false;
				String pathToken = st.nextToken();
				partialPath.append(pathToken);

				for (int i = 0; i < node.getChildCount(); i++) {
					DefaultMutableTreeNode child = (DefaultMutableTreeNode) node
							.getChildAt(i);
					Object userObject = child.getUserObject();
					if (userObject instanceof RelativePathAsset
							&& ((RelativePathAsset) userObject).getRelativePath()
							.equals(partialPath.toString())) {
						found = true;
						node = child;
						break;
					}
				}

				if (!found) {
					return null;
				}

				// The separator goes after each matched segment, so the next token builds
				// "/images/sub" and not "/imagessub".
				partialPath.append("/");
			}

			return node;
		}

		/**
		 * Appending "/dummy" makes findParent return the node at path itself: for "/images" it
		 * looks up "/images/dummy" and returns the "/images" node.
		 */
		private DefaultMutableTreeNode getNode(String path) {
			return findParent(path + "/dummy");
		}

		private void addNode(Object nodeObject, String path) {
			// A local asset that shadows a virtual one at the same path (Site.addAsset) takes over
			// its node instead of adding a second one.
			DefaultMutableTreeNode existing = findParent(path + "/dummy");
			if (existing != null) {
				existing.setUserObject(nodeObject);
				treePaths.put(nodeObject, new TreePath(existing.getPath()));
				nodeChanged(existing);
				return;
			}
			// With assertions disabled, a missing parent makes the method return without adding
			// the asset.
			DefaultMutableTreeNode parent = findParent(path);
			DefaultMutableTreeNode child = createNode(path, nodeObject);

			assert parent != null : "parent of " + path + " is null";
			assert child != null : "child is null";
			assert findParent(path + "/dummy") == null : "node " + path + " is already present in tree";

			if (parent == null || child == null) {
				return;
			}

			// Linear scan for the insertion index: the new node goes before the first sibling that
			// getNodeComparator ranks after it, so children stay sorted.
			int childCount = getChildCount(parent);

			int index = 0;
			for (; index < childCount; index++) {
				DefaultMutableTreeNode test = (DefaultMutableTreeNode) getChild(
						parent, index);
				Object userObject = test.getUserObject();

				//  If the user object is the same thats in there, then we want to overwrite this
				//  table row because the user object was updated somehow.
				if (userObject instanceof RelativePathAsset
						&& ((RelativePathAsset) userObject).getRelativePath().equals(path)) {
					test.setUserObject(nodeObject);
				} else if (getNodeComparator().compare(child, test) < 0) {
					break;
				}
			}

			assert child != null : "child is null";
			assert parent != null : "parent is null";
			assert index >= 0 && index <= getChildCount(parent) : "index out of bounds";

			int oldChildCount = parent.getChildCount();

			// insertNodeInto fires the model event the JTree needs. The TreePath is taken
			// afterwards because getPath only reaches the root once the node is attached.
			insertNodeInto(child, parent, index);

			assert parent.getChildCount() == oldChildCount + 1 : "node addition did not increase child count";

			treePaths.put(nodeObject, new TreePath(child.getPath()));
		}

		/**
		 * A path with no node is ignored. The treePaths entry is dropped before the node is
		 * detached.
		 */
		private void removeNode(String path) {
			DefaultMutableTreeNode node = getNode(path);
			if (node == null) {
				return;
			}

			treePaths.remove(node.getUserObject());

			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
			removeNodeFromParent(node);
		}
	}

	protected class SiteTreeCellRenderer extends DefaultTreeCellRenderer {

		/**
		 * Components stored as user objects render themselves. Any other value gets a label whose
		 * text, tooltip and icon come from getText, getToolTipText and getIcon; a null icon keeps
		 * the renderer's default.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {

			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object userObject = node.getUserObject();

			//  Components stored directly in the tree act as their own renderers,
			//  so they can change dynamically.
			if (userObject instanceof Component) {
				return (Component) userObject;
			}

			JLabel label = (JLabel) super.getTreeCellRendererComponent(tree,
					SiteTree.this.getText(userObject), sel, expanded, leaf, row, hasFocus);
			label.setToolTipText(SiteTree.this.getToolTipText(userObject));
			Icon icon = SiteTree.this.getIcon(userObject);
			if (icon != null) {
				label.setIcon(icon);
			}

			final JComponent result;
			// The "/index.html" node gets an extra label, built from the "site.tree.home.page"
			// message, in a horizontal box 6 pixels to the right of its name. The extra label uses
			// the "color.subtle" message colour (falling back to the label's colour) and a font
			// one point smaller.
			if (userObject instanceof RelativePathAsset && ((RelativePathAsset) userObject).getRelativePath().equals("/index.html")) {
				result = new Box(BoxLayout.X_AXIS);
				result.add(label);
				result.add(Box.createHorizontalStrut(6));

				AdvancedLabel homePage = new AdvancedLabel(Util.msg("site.tree.home.page"));
				homePage.setAntialiased(true);
				homePage.setForeground(Util.parseColor(Util.msg("color.subtle"), label.getForeground()));
				homePage.setFont(homePage.getFont().deriveFont(Font.PLAIN, homePage.getFont().getSize() - 1));
				result.add(homePage);
			} else {
				result = label;
			}

			return result;
		}
	}

	public SiteTree(Site site) {
		this(site, false);
	}

	public SiteTree(Site site, boolean foldersOnly) {
		this(site, foldersOnly, false);
	}

	/**
	 * The flags are set before setSite because its filter reads them, and the model before setSite
	 * because setSite clears the model's root. While focus is inside the tree, the Delete key runs
	 * the application's "deleteLocalAsset" action.
	 */
	public SiteTree(Site site, boolean foldersOnly, boolean showHiddenAssets) {
		this.foldersOnly = foldersOnly;
		this.showHiddenAssets = showHiddenAssets;
		setModel(createModel());
		setEditable(true);
		getSelectionModel().setSelectionMode(
				TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		setSite(site);
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		DragAndDropManager.registerDraggable(this);
		setDropTarget(new DropTarget(this, createDropTargetListener()));
		// Makes an interrupted edit commit through stopCellEditing instead of cancelling, so the
		// rename logic still runs.
		setInvokesStopCellEditing(true);

		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"), "delete");
		getActionMap().put("delete", ApplicationFrame.getInstance().getAction("deleteLocalAsset"));
	}

	/**
	 * Renderer and editor are rebuilt on every UI change, renderer first, because the
	 * SiteTreeCellEditor constructor takes the current cell renderer.
	 */
	public void setUI(TreeUI ui) {
		super.setUI(ui);
		setCellRenderer(createCellRenderer());
		setCellEditor(createCellEditor());
	}

	protected SiteTreeModel createModel() {
		// The root starts with the string "error" as its user object; setSite replaces it with the
		// site's root asset or an empty string.
		return new SiteTreeModel("error");
	}

	protected DefaultTreeCellRenderer createCellRenderer() {
		return new SiteTreeCellRenderer();
	}

	/**
	 * The user edits the name as text, but getCellEditorValue returns the asset, so the node keeps
	 * its asset object. The typed text is read through getEditString, and the listener added in
	 * createCellEditor applies it.
	 */
	protected class SiteTreeCellEditor extends DefaultTreeCellEditor {

		private LocalAsset asset;
		/**
		 * Guards against re-entry: the warning dialog shown by stopCellEditing takes focus, and
		 * the resulting focusLost would otherwise call stopCellEditing again.
		 */
		private boolean inStop;

		public SiteTreeCellEditor() {
			super(SiteTree.this, (DefaultTreeCellRenderer) SiteTree.this.getCellRenderer());
		}

		/**
		 * Commits the edit when the text field loses focus, unless a stop is already in progress.
		 */
		private FocusListener focusListener = new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (!inStop && tree.isEditing()) {
					stopCellEditing();
				}
			}
		};

		public Component getTreeCellEditorComponent(JTree tree, Object value,
				boolean isSelected, boolean expanded, boolean leaf, int row) {
			// Assumes editable nodes hold LocalAssets; isPathEditable only checks for a renamable
			// Asset.
			asset = (LocalAsset) ((DefaultMutableTreeNode) value)
					.getUserObject();
			Container result = (Container) super.getTreeCellEditorComponent(
					tree, value, isSelected, expanded, leaf, row);
			editingIcon = SiteTree.this.getIcon(asset);
			// Component 0 of the editing container is the text field. The listener is removed
			// before it is added so that repeated edits do not stack copies of it.
			JComponent text = (JComponent) result.getComponent(0);
			text.removeFocusListener(focusListener);
			text.addFocusListener(focusListener);

			// A freshly created folder still carries the default name, so the whole name is
			// selected and typing replaces it.
			if (asset.getName().indexOf(Util.msg("new.folder.name")) != -1) {
				((JTextComponent) text).selectAll();
			}

			return result;
		}

		/**
		 * Text editor that starts on a single click. Its stopCellEditing rejects names that fail
		 * Util.isFilenameValid: it shows a warning and returns false, which keeps editing open.
		 */
		protected TreeCellEditor createTreeCellEditor() {
			Border aBorder = UIManager.getBorder("Tree.editorBorder");
			DefaultCellEditor editor = new DefaultCellEditor(
					new DefaultTextField(aBorder)) {

				public boolean shouldSelectCell(EventObject event) {
					boolean retValue = super.shouldSelectCell(event);
					// Moves keyboard focus into the text field so typing reaches it at once.
					getComponent().requestFocus();
					return retValue;
				}

				public boolean stopCellEditing() {
					inStop = true;
					try {
						String newName = getEditString();
						if (Util.isFilenameValid(newName)) {
							return super.stopCellEditing();
						}
						JOptionPane.showMessageDialog(Util
								.getActiveWindow(), Util.msg(
								"invalid.filename.message", new String[]{newName}),
								Util.msg("invalid.filename.title"),
								JOptionPane.WARNING_MESSAGE);
						return false;
					} finally {
						inStop = false;
					}
				}
			};
			editor.setClickCountToStart(1);
			return editor;
		}

		public Object getCellEditorValue() {
			return asset;
		}

		/**
		 * The raw text typed into the inner editor, as opposed to the asset returned by
		 * getCellEditorValue.
		 */
		public String getEditString() {
			return (String) super.getCellEditorValue();
		}
	}

	protected TreeCellEditor createCellEditor() {
		final SiteTreeCellEditor editor = new SiteTreeCellEditor();
		editor.addCellEditorListener(new CellEditorListener() {

			// After a successful rename, editor.asset is pointed at the site's asset for the new
			// file, so later reads of getCellEditorValue yield the renamed asset.
			public void editingStopped(ChangeEvent e) {
				String newName = editor.getEditString();
				File result = renameAsset(editor.asset, newName);
				if (result != null) {
					editor.asset = Site.getActiveSite()
							.getLocalAsset(result);
				}
			}

			// Cancelling leaves the name unchanged.
			public void editingCanceled(ChangeEvent e) {}
		});
		return editor;
	}

	/**
	 * Renames a given LocalAsset, after some sanity checking.
	 *
	 * @param asset	   The LocalAsset to rename
	 * @param newName	The desired new name for the LocalAsset
	 * @return			A File object representing the new file if the rename was successful
	 *					and null otherwise.
	 */
	private File renameAsset(LocalAsset asset, String newName) {
		if (Util.isFilenameValid(newName)) {
			// keep the old extension if the new name has none
			if (newName.indexOf(".") == -1
					&& asset.getName().indexOf(".") != -1) {
				// Copies from the first dot on, so renaming "photo.tar.gz" to "x" gives
				// "x.tar.gz", and "about.html" to "contact" gives "contact.html".
				newName += asset.getName().substring(
						asset.getName().indexOf("."));
			}

			Site site = Site.getActiveSite();
			// The target stays in the same directory as the asset's local file.
			File result = new File(asset.getLocalPath().getParentFile(), newName);
			try {
				// It is a conflict if the file exists or the site holds a non-hidden asset at that
				// path. Either way nothing is renamed and null is returned.
				if (result.exists()
						|| (site.getRelativePathAsset(result) != null
						&& !site.getRelativePathAsset(result).isHidden())) {
					// no message if the target is the asset's own file
					// (e.g. only the case of the name changed)
					if (!asset
							.getLocalPath()
							.getCanonicalFile()
							.equals(result.getCanonicalFile())) {

						JOptionPane.showMessageDialog(Util.getActiveWindow(),
								Util.msg("file.exists.message", Util.getDisplayPath(result)),
								Util.msg("file.exists.title"),
								JOptionPane.WARNING_MESSAGE);
					}
				} else {
					// Renaming the site's home page needs an explicit OK; any other choice aborts
					// with null.
					if (asset.getRelativePath().equals("/index.html")) {
						int choice = JOptionPane.showConfirmDialog(Util
								.getActiveWindow(), Util
								.msg("rename.index.warning"), Util
								.msg("warning"),
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE);
						if (choice != JOptionPane.OK_OPTION) {
							return null;
						}
					}
					// Renames are queued, so the page and its thumbnail are applied together by
					// performQueuedUpdates.
					site.queueRename(asset, result);

					if (asset instanceof PageAsset) {
						// rename thumbnail, if any
						String srcRelativePath = asset.getRelativePath().replace('.', '_');
						srcRelativePath = srcRelativePath + ".png";
						Asset thumbnailAsset = site.getAsset(Site.THUMBNAIL_PATH + srcRelativePath);

						if (thumbnailAsset != null && thumbnailAsset instanceof LocalAsset) {
							String destRelativePath = asset.getRelativePath();
							destRelativePath = destRelativePath.substring(0, destRelativePath.lastIndexOf("/") + 1) + newName;
							destRelativePath = destRelativePath.replace('.', '_');
							destRelativePath = destRelativePath + ".png";
							site.queueRename((LocalAsset) thumbnailAsset,
									new File(site.getLocalPath(), (Site.THUMBNAIL_PATH + destRelativePath).replace('/', File.separatorChar)));
						}
					}
					site.performQueuedUpdates(Util.getActiveWindow());
					// Selects the node registered for the new file's asset; if none is registered
					// yet, the path is null and the selection is cleared.
					setSelectionPath(getTreePath(site.getLocalAsset(result)));
					return result;
				}
			} catch (IOException e) {
				// The IOException can come from getCanonicalFile; it is reported and the rename
				// counts as failed.
				Util.reportException(e);
				return null;
			}
		} else {
			JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg(
					"invalid.filename.message", new String[] {newName}),
					Util.msg("invalid.filename.title"),
					JOptionPane.WARNING_MESSAGE);
		}
		return null;
	}

	public void addAsset(RelativePathAsset asset) {
		// Skips "/", whose asset is the model root's user object and not a child node.
		if (asset.getRelativePath().length() > 1) {
			((SiteTreeModel) getModel()).addNode(asset, asset.getRelativePath());
		}
	}

	public void removeAsset(RelativePathAsset asset) {
		((SiteTreeModel) getModel()).removeNode(asset.getRelativePath());
	}

	/**
	 * Also accepts non-asset objects, such as Components or LinkLabels, which the renderer and
	 * comparator both handle.
	 */
	void addNode(Object node, String path) {
		((SiteTreeModel) getModel()).addNode(node, path);
	}

	public void select(Asset asset) {
		// An asset with no node gives a null path, which clears the selection.
		TreePath path = getTreePath(asset);
		setSelectionPath(path);
	}

	/**
	 * Resets the tree to show the given site. Children are removed back to front so the indices
	 * stay valid. The listener moves from the old site to the new one, and a null site resets the
	 * root, the path map and the active directory.
	 */
	public void setSite(Site site) {
		DefaultTreeModel model = (DefaultTreeModel) getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
		for (int i = root.getChildCount() - 1; i >= 0; i--) {
			model.removeNodeFromParent((DefaultMutableTreeNode) root.getChildAt(i));
		}

		if (this.site != null) {
			this.site.removeSiteChangeListener(siteChangeListener);
		}

		this.site = site;
		if (site != null) {
			// The root holds the site's "/" asset, which addAsset then skips.
			root.setUserObject(site.getAsset("/"));

			Asset[] assets = site.getAssets();
			Arrays.sort(assets);
			if (assets != null) {
				for (int i = 0; i < assets.length; i++) {
					if (assets[i] instanceof RelativePathAsset
							&& (showHiddenAssets || !assets[i].isSystem() && !assets[i].isHidden())
							&& (!foldersOnly
							|| assets[i] instanceof RelativePathAsset && assets[i] instanceof DirectoryAsset)) {

						addAsset((RelativePathAsset) assets[i]);
					}
				}
			}

			site.addSiteChangeListener(siteChangeListener);
		} else {
			root.setUserObject("");
			treePaths.clear();
			activeDirectory = null;
		}

		((DefaultTreeModel) getModel()).nodeChanged(root);
		// Keeps the root expanded; collapseRow refuses to collapse it.
		expandRow(0);
	}

	public DirectoryAsset getActiveDirectory() {
		return activeDirectory;
	}

	/**
	 * PropertyChangeSupport only notifies when the old and new values differ. The repaint updates
	 * the open-folder icon.
	 */
	public void setActiveDirectory(DirectoryAsset activeDirectory) {
		DirectoryAsset oldValue = this.activeDirectory;
		this.activeDirectory = activeDirectory;
		firePropertyChange(ACTIVE_DIRECTORY_PROPERTY, oldValue, activeDirectory);
		repaint();
	}

	/**
	 * Returns an empty array, never null, when nothing is selected; nodes without an Asset user
	 * object are skipped.
	 */
	public Asset[] getSelectedAssets() {
		TreePath[] paths = getSelectionPaths();
		if (paths == null) {
			return new Asset[0];
		}

		List<Asset> result = new ArrayList<Asset>();

		for (int i = 0; i < paths.length; i++) {
			Object node = paths[i].getLastPathComponent();
			if (node instanceof DefaultMutableTreeNode) {
				Object userObject = ((DefaultMutableTreeNode) node).getUserObject();
				if (userObject instanceof Asset) {
					result.add((Asset) userObject);
				}
			}
		}

		return result.toArray(new Asset[result.size()]);
	}

	/**
	 * Returns null when nothing is selected, unlike getSelectedAssets. Each path is built from the
	 * string form of every node below the root: root > images > logo.gif gives "/images/logo.gif",
	 * and the root alone gives "/".
	 */
	public String[] getSelectedRelativePaths() {
		TreePath[] paths = getSelectionPaths();
		if (paths == null) {
			return null;
		}

		String[] result = new String[paths.length];
		for (int i = 0; i < paths.length; i++) {
			result[i] = "/";
			StringBuffer path = new StringBuffer();
			for (int j = 1; j < paths[i].getPathCount(); j++) {
				path.append('/');
				path.append(paths[i].getPathComponent(j));
				result[i] = path.toString();
			}
		}
		return result;
	}

	protected JPopupMenu getMultiSelectPopupMenu() {
		return Util.getPopupMenu(Util.getSiteBuilderWindow(this),
				"menu.context.siteTree.multiselect.actions");
	}

	/**
	 * Menu for a selection of more than one node, or of a node whose user object is not an Asset.
	 */
	public void showMultiSelectPopupMenu(Component parent, int x, int y) {
		JPopupMenu popup = getMultiSelectPopupMenu();
		popup.show(parent, x, y);
	}

	protected JPopupMenu getPopupMenu() {
		return Util.getPopupMenu(Util.getSiteBuilderWindow(this),
				"menu.context.siteTree.actions");
	}

	/**
	 * Menu for a click on empty space in the tree.
	 */
	public void showPopupMenu(Component parent, int x, int y) {
		JPopupMenu popup = getPopupMenu();
		popup.show(parent, x, y);
	}

	/**
	 * The site root shows the name of the site's local folder; other nodes use their string form.
	 */
	public String getText(Object nodeObject) {
		if (nodeObject instanceof RelativePathAsset
				&& ((RelativePathAsset) nodeObject).getRelativePath().equals("/")) {
			return ((RelativePathAsset) nodeObject).getSite().getLocalPath().getName();
		} else {
			return String.valueOf(nodeObject);
		}
	}

	/**
	 * A null tooltip shows none; only pages, images and navbars have one.
	 */
	public String getToolTipText(Object nodeObject) {
		if (nodeObject instanceof PageAsset) {
			return Util.msg("site.tree.page.tooltip");
		} else if (nodeObject instanceof ImageAsset) {
			return Util.msg("site.tree.image.tooltip");
		} else if (nodeObject instanceof NavbarAsset) {
			return Util.msg("site.tree.navbar.tooltip");
		} else {
			return null;
		}
	}

	/**
	 * The active directory always gets the open-folder icon. Other assets use their own 16-pixel
	 * icon, and any other object gets a zero-size icon.
	 */
	public Icon getIcon(Object nodeObject) {
		if (nodeObject == getActiveDirectory()) {
			return UIManager.getIcon("Tree.openIcon");
		} else if (nodeObject instanceof Asset) {
			return ((Asset) nodeObject).getIcon(16, 2);
		} else {
			return EmptyIcon.ZERO_BY_ZERO;
		}
	}

	/**
	 * A LinkLabel node pressed with the primary button; it is clicked only if the release lands on
	 * the same node, like a button.
	 */
	private LinkLabel armed;
	private TreePath armedPath;

	/**
	 * For a primary-button press on a selected row, the selection is saved and restored around the
	 * default handling. This lets a multi-selection survive the press, for example to be dragged,
	 * and the lead moves to the pressed row.
	 */
	public void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED
				&& MouseEvent.getMouseModifiersText(e.getModifiers()).equals("Button1")) {
			mouseDown = true;
			int row = getRowForLocation(e.getX(), e.getY());

			// A row of -1 means the press missed every row; isRowSelected(-1) is then false.
			if (row != -1) {
				TreePath path = getPathForRow(row);
				if (path != null) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
					Object userObject = node.getUserObject();
					if (userObject instanceof LinkLabel) {
						armed = (LinkLabel) userObject;
						armed.getModel().setArmed(true);
						armedPath = path;
						paintImmediately(getPathBounds(armedPath));
					}
				}
			}

			if (isRowSelected(row)) {
				TreePath[] selected = getSelectionPaths();
				super.processMouseEvent(e);
				setSelectionPaths(selected);
				setLeadSelectionPath(getPathForRow(row));
			} else {
				super.processMouseEvent(e);
			}
		} else {
			super.processMouseEvent(e);
		}

		if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			mouseDown = false;

			// On release, the lead node becomes the active directory if it is a directory;
			// otherwise its parent is used, as the second-to-last path component.
			TreePath leadPath = getLeadSelectionPath();
			if (leadPath != null) {
				Object leadPathAsset = ((DefaultMutableTreeNode) leadPath.getLastPathComponent()).getUserObject();
				if (!(leadPathAsset instanceof DirectoryAsset)) {
					leadPathAsset = ((DefaultMutableTreeNode) leadPath.getPathComponent(leadPath.getPathCount() - 2)).getUserObject();
				}

				assert leadPathAsset instanceof DirectoryAsset;

				if (getActiveDirectory() != leadPathAsset && leadPathAsset instanceof DirectoryAsset) {
					setActiveDirectory((DirectoryAsset) leadPathAsset);
				}
			}

			// Disarms and repaints the pressed label, then clicks it only if the pointer is
			// released over the same label.
			if (armed != null) {
				armed.getModel().setArmed(false);
				paintImmediately(getPathBounds(armedPath));

				TreePath releasePath = getPathForLocation(e.getX(), e.getY());
				if (releasePath != null) {
					Object releaseObject = ((DefaultMutableTreeNode) releasePath.getLastPathComponent()).getUserObject();
					if (releaseObject == armed) {
						armed.doClick();
					}
				}

				armed = null;
				armedPath = null;
			}
		}

		ApplicationFrame.getInstance();
		// Platforms differ in which event is the popup trigger, so it is checked on every event. A
		// right-click on an unselected row replaces the selection. A single Asset shows its own
		// menu, other selections show the multi-select menu, and empty space clears the selection
		// and shows the tree menu.
		if (e.isPopupTrigger()) {
			TreePath selectionPath = getPathForLocation(e.getX(), e.getY());
			if (selectionPath != null) {
				if (!isRowSelected(getRowForPath(selectionPath))) {
					clearSelection();
					addSelectionPath(selectionPath);
				}

				TreePath[] paths = getSelectionPaths();
				if (paths.length == 1) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
					Object userObject = node.getUserObject();
					if (userObject instanceof Asset) {
						((Asset) userObject).showPopupMenu(this, e.getX(), e.getY());
						return;
					}
				}

				showMultiSelectPopupMenu(this, e.getX(), e.getY());
			} else {
				clearSelection();
				showPopupMenu(this, e.getX(), e.getY());
			}
		}

		// A double-click with the primary button on a node performs that node's default action.
		if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() > 1
				&& MouseEvent.getMouseModifiersText(e.getModifiers()).equals("Button1")) {
			TreePath selectionPath = getPathForLocation(e.getX(), e.getY());
			if (selectionPath != null) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
				Object userObject = node.getUserObject();
				handleDoubleClick(userObject);
			}
		}
	}

	// do not allow for the tree to collapse the root node
	public void collapseRow(int row) {
		// Row 0 is the root.
		if (row != 0) {
			super.collapseRow(row);
		}
	}

	public void collapsePath(TreePath path) {
		// A path of length 1 is the root.
		if (path.getPathCount() > 1) {
			super.collapsePath(path);
		}
	}

	public boolean isPathEditable(TreePath path) {
		Object obj = ((DefaultMutableTreeNode) path.getLastPathComponent())
				.getUserObject();
		// The root is never editable; other nodes are editable only if they hold an Asset that
		// reports itself renamable.
		return path.getPathCount() > 1 && obj instanceof Asset
				&& ((Asset) obj).isRenamable();
	}

	/**
	 * The first matching type wins, so a type tested earlier takes precedence. A navbar loads
	 * asynchronously, and its callback inserts it into the active page on the event thread; with
	 * no active page nothing happens.
	 */
	protected void handleDoubleClick(Object userObject) {
		if (userObject instanceof PageAsset) {
			Util.getAction(Util.getSiteBuilderWindow(this), "openPageAsset")
					.actionPerformed(null);
		} else if (userObject instanceof NavbarAsset) {
			final Page p = ApplicationFrame.getInstance().getActivePage();
			if (p != null) {
				final NavbarAsset navbar = (NavbarAsset) userObject;
				final NavbarElement element = new NavbarElement();

				element.loadNavbar(navbar, new Runnable() {
							public void run() {
								Util.invokeAndWait(new Runnable() {
											public void run() {
												p.insertNavbar(element);
											}
										});
							}
						});
			}
		} else if (userObject instanceof ImageAsset) {
			Util.getAction(Util.getSiteBuilderWindow(this), "insertImageAsset")
					.actionPerformed(null);
		} else if (userObject instanceof SoundAsset) {
			Util.getAction(Util.getSiteBuilderWindow(this), "insertSoundAsset")
					.actionPerformed(null);
		} else if (userObject instanceof MediaAsset) {
			Util.getAction(Util.getSiteBuilderWindow(this), "insertMediaAsset")
					.actionPerformed(null);
		}

	}

	/**
	 * Disarms any pressed LinkLabel first so that a drag starting on it does not also click it.
	 * Returns null with no selection; otherwise builds one icon per selected node.
	 */
	public Icon getGhostIcon() {
		if (armed != null) {
			armed.getModel().setArmed(false);
			paintImmediately(getPathBounds(armedPath));
			armed = null;
			armedPath = null;
		}
		TreePath[] selected = getSelectionPaths();
		if (selected == null) {
			return null;
		}

		Icon[] icons = new Icon[selected.length];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = getIcon(
					((DefaultMutableTreeNode) selected[i].getLastPathComponent())
					.getUserObject());
		}

		return Util.createDragIcon(this, icons);
	}

	/**
	 * The top-left corner of the lead row, or (0, 0) when there is no lead.
	 */
	public Point getGhostIconOffset() {
		int row = getLeadSelectionRow();
		if (row >= 0) {
			Rectangle bounds = getRowBounds(row);
			return new Point(bounds.x, bounds.y);
		}
		return new Point(0, 0);
	}

	public Transferable getTransferable() {
		return new ObjectTransferable(Asset.ASSET_ARRAY_DATA_FLAVOR,
				getSelectedAssets());
	}

	public TreePath getTreePath(Object userObject) {
		return treePaths.get(userObject);
	}

	public DropTargetListener createDropTargetListener() {
		// Accepts file lists and asset arrays as copies. While dragging, it scrolls a 60-by-60
		// square around the pointer into view and selects the directory under the pointer, or
		// clears the selection elsewhere. The drop goes to FileManager only when exactly one
		// directory is selected, and the selection is always cleared afterwards.
		return new DropTargetAdapter() {

			public void dragEnter(DropTargetDragEvent e) {
				if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
						&& !e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR)) {
					e.rejectDrag();
				} else {
					e.acceptDrag(DnDConstants.ACTION_COPY);
				}
			}

			public void dragOver(DropTargetDragEvent e) {
				Point p = e.getLocation();
				scrollRectToVisible(new Rectangle(p.x - 30, p.y - 30, 60, 60));
				TreePath path = getPathForLocation(p.x, p.y);
				if (path != null && ((DefaultMutableTreeNode) path.
						getLastPathComponent()).getUserObject() instanceof DirectoryAsset) {
					setSelectionPath(path);
				} else {
					setSelectionPath(null);
				}
			}

			public void dragExit(DropTargetEvent e) {}

			public void drop(DropTargetDropEvent e) {
				try {
					Asset[] selected = getSelectedAssets();
					if (selected != null && selected.length == 1
							&& selected[0] instanceof DirectoryAsset) {
						FileManager.getInstance().
								drop((DirectoryAsset) selected[0], e);
					}
				} finally {
					setSelectionPath(null);
				}
			}
		};
	}

	/**
	 * Renames the selected asset.  The use of this method assumes that there
	 * is only one asset that is selected in the SiteTree
	 */
	public void renameSelectedAsset() {
		Asset[] selected = getSelectedAssets();
		// Edits only when exactly one renamable asset is selected.
		if (selected != null && selected.length == 1 && selected[0].isRenamable()) {
			startEditingAtPath(getTreePath(selected[0]));
		}
	}

	/**
	 * Creates a folder with the "new.folder.name" message as its name. It goes in the selected
	 * directory, in the parent of a selected file, or in the site root when nothing is selected;
	 * selecting several items does nothing.
	 */
	public void createFolder() {
		Asset[] selected = getSelectedAssets();

		if (selected == null || selected.length == 0) {
			selected = new Asset[] {site.getAsset("/")};
		}

		if (selected != null && selected.length == 1) {
			File parentDir = selected[0].getLocalPath();
			if (!(selected[0] instanceof DirectoryAsset)) {
				parentDir = parentDir.getParentFile();
			}
			final File newFolder = new File(parentDir, Util.msg("new.folder.name"));
			newFolder.mkdir();

			site.addAsset(newFolder);

			// Selection, activation and editing are deferred with invokeLater. getTreePath returns
			// null if the folder's node is not in the tree by then.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					DirectoryAsset asset = (DirectoryAsset) site.getLocalAsset(newFolder);
					setSelectionPath(getTreePath(asset));
					setActiveDirectory(asset);
					renameSelectedAsset();
				}
			});
		}
	}

	/**
	 * Installing a UI re-installs the default bindings, so Ctrl+A is removed again after each
	 * update.
	 */
	public void updateUI() {
		super.updateUI();
		KeyStroke selectAll = KeyStroke.getKeyStroke("control A");
		Util.removeKeyStroke(this, selectAll);
	}

	/**
	 * Orders siblings. Objects of the same Comparable class use their natural order, with strings
	 * compared case-insensitively. LinkLabels go last and directories before non-directories;
	 * anything else is compared by string form, ignoring case. Example: a PageAsset "b.html" and
	 * an ImageAsset "A.gif" are neither directories, so "A.gif" comes first.
	 */
	protected Comparator<DefaultMutableTreeNode> getNodeComparator() {
		return new Comparator<DefaultMutableTreeNode>() {
			public int compare(DefaultMutableTreeNode aNode, DefaultMutableTreeNode bNode) {
				Object a = aNode.getUserObject();
				Object b = bNode.getUserObject();

				if (a.getClass() == b.getClass() && a instanceof Comparable) {
				    if(a instanceof String) {
				        return String.CASE_INSENSITIVE_ORDER.compare((String)a, (String)b);
				    }
					return ((Comparable) a).compareTo(b);
				}

				if (a instanceof LinkLabel) {
					return 1;
				} else if (b instanceof LinkLabel) {
					return -1;
				}

				boolean aDir = a instanceof DirectoryAsset;
				boolean bDir = b instanceof DirectoryAsset;
				if (aDir != bDir) {
					return aDir ? -1 : 1;
				}

				return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a), String.valueOf(b));
			}
		};
	}
}

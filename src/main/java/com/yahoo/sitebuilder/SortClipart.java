/*
 * Runs a Swing tool that shows the clipart files of every content category in a physical tree and
 * lets the user build a logical tree of remapped images by dragging, renaming, deleting and
 * flagging nodes, then writes each category's mappings to a clipart.xml file. main prepares the
 * application frame, then ClipartFrame builds the logical tree before the physical one, because
 * the logical step opens and activates the site whose assets the physical scan looks up. Both
 * trees share static state: the tree references, per-node finalized flags, asset-to-category
 * packages and the unsaved-changes flag. Selection listeners on each tree keep the other in step,
 * with inUpdate stopping the physical listener from rewriting a logical selection that is already
 * driving it. Saving walks the disk again and asks the logical tree for each file's mappings.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.RelativePathTree.PathNode;
import com.yahoo.sitebuilder.draganddrop.DragAndDropManager;
import com.yahoo.sitebuilder.draganddrop.Draggable;
import com.yahoo.sitebuilder.draganddrop.ObjectTransferable;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.RemappedImageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.VirtualLocalImageAsset;
import com.yahoo.sitebuilder.templates.TemplateFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/** Utility for matching logical clipart structure to a site file */
public class SortClipart {
	/**
	 * Foreground for logical nodes whose flag is TRUE; OFF_COLOR is used for false and for nodes
	 * with no flag entry at all.
	 */
	private static final Color ON_COLOR = new Color(0, 0x80, 0);
	private static final Color OFF_COLOR = Color.RED;

	/**
	 * Resolved against the working directory; each child is a category whose site/clipart folder
	 * is scanned and beside which clipart.xml is written.
	 */
	private static File root = new File("src" + File.separator + "content" + File.separator + "us");
	/**
	 * Flavor under which ClipartTree exports its selected PathNode array and which the logical
	 * drop listener reads back.
	 */
	private static DataFlavor PATHNODE_FLAVOR = ObjectTransferable.getDataFlavor(RelativePathTree.PathNode.class);
	/**
	 * Maps each scanned asset to the name of the category it was found in; a path present in
	 * several categories keeps the last category scanned, since put replaces.
	 */
	private static Map<Asset,String> packages = new HashMap<Asset,String>();
	private static ClipartTree physical;
	private static LogicalTree logical;
	/**
	 * Finalized flag per logical node; weak keys let entries of removed nodes disappear, and a
	 * missing entry is treated as not finalized by the renderer and by saving.
	 */
	private static Map<RelativePathTree.PathNode,Boolean> flags = new WeakHashMap<RelativePathTree.PathNode,Boolean>();
	/**
	 * Set by every logical edit and cleared only after a save writes all files; the close handler
	 * asks to save while it is true.
	 */
	private static boolean changes;
	/**
	 * True only while the logical selection listener runs, so the physical listener it triggers
	 * leaves the logical selection alone.
	 */
	private static boolean inUpdate;

	/** Compare two files, sorting by type and then ignoring upper/lower case */
	private static int compare(File file1, File file2) {
		// Directories sort before files, e.g. a directory "Zoo" against a file "apple" gives -1;
		// two entries of the same kind compare by lower-cased name.
		if (file1.isDirectory() && !file2.isDirectory()) {
			return -1;
		} else if (file2.isDirectory() && !file1.isDirectory()) {
			return 1;
		} else {
			return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
		}
	}

	/** Relative paths of directories that we've added already */
	private static Set<String> added = new HashSet<String>();

	/**
	 * Recursively add all files
	 * @param tree  non-null
	 * @param currentPackage  non-null
	 * @param relativePath  non-null
	 * @param path  non-null
	 */
	private static void recursiveAdd(RelativePathTree tree, String currentPackage, String relativePath, File path) {
		// listFiles yields null for a non-directory or a read failure, in which case nothing is
		// added.
		File[] list = path.listFiles();
		if (list != null) {
			for (File file : list) {
				// Joins with a single slash: "/" plus "animals" gives "/animals", and "/animals"
				// plus "cat.gif" gives "/animals/cat.gif".
				String childPath = relativePath + (!relativePath.endsWith("/") ? "/" : "") + file.getName();
				// Looks the entry up in the active site under the "/clipart" prefix, so the site
				// must be open and its content packages loaded before scanning.
				Asset asset = Site.getActiveSite().getAsset("/clipart" + childPath);
				if (asset == null) {
					// A disk entry without a matching asset aborts the whole scan.
					throw new NullPointerException("unable to find asset for path " + childPath + " (" + file + ")");
				}
				packages.put(asset, currentPackage);
				if (file.isDirectory()) {
					// The same directory can exist in several categories; the added set keeps one
					// node per path, while files are guarded by checking the tree itself.
					if (!added.contains(childPath)) {
						tree.addNode(asset, childPath);
						added.add(childPath);
					}
				} else {
					if (tree.getNode(childPath) == null) tree.addNode(asset, childPath);
				}
				// Recursion happens after the directory's own node is added, so children always
				// find their parent in the tree.
				if (file.isDirectory()) recursiveAdd(tree, currentPackage, childPath, file);
			}
		}
	}

	/** Create the initial physical tree */
	private static ClipartTree createPhysicalTree() {
		// Orders siblings: two File objects use compare, a PathToken on the left sorts first, one
		// on the right sorts last, and anything else sorts by its string form.
		ClipartTree result = new ClipartTree(root) {
			protected Comparator<DefaultMutableTreeNode> getNodeComparator() {
				return new Comparator<DefaultMutableTreeNode>() {
					public int compare(DefaultMutableTreeNode aNode, DefaultMutableTreeNode bNode) {
						Object aUserObject = aNode.getUserObject();
						Object bUserObject = bNode.getUserObject();
						if (aUserObject instanceof File && bUserObject instanceof File) {
							return SortClipart.compare((File) aUserObject, (File) bUserObject);
						} else if (aUserObject instanceof PathToken) {
							return -1;
						} else if (bUserObject instanceof PathToken) {
							return 1;
						} else {
							return String.valueOf(aUserObject).compareTo(String.valueOf(bUserObject));
						}
					}
				};
			}
		};
		// Every entry under root counts as a category; its name becomes the package recorded for
		// the assets found under it.
		for (File category : root.listFiles()) {
			recursiveAdd(result, category.getName(),"/", new File(category, "site" + File.separator + "clipart"));
		}
		result.expandRow(0);
		return result;
	}

	/** Extension of tree that adds drag functionality */
	private static class ClipartTree extends RelativePathTree implements Draggable {
		/**
		 * Registers with the drag manager so selections can be dragged, and renders each node by
		 * the last segment of its relative path, e.g. "/animals/cat.gif" shows as "cat.gif".
		 */
		public ClipartTree(Object root) {
			super(root);
			DragAndDropManager.registerDraggable(this);
			setCellRenderer(new DefaultTreeCellRenderer() {
				public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
					String path = ((PathNode) value).getRelativePath();
					Component result = super.getTreeCellRendererComponent(tree, path.substring(path.lastIndexOf("/") + 1), sel, expanded, leaf, row, hasFocus);
					// Only the logical tree colors its nodes by finalized flag; the physical tree
					// keeps default colors.
					if (ClipartTree.this == logical) {
						Boolean flag = flags.get(value);
						if (flag != null && flag) {
							result.setForeground(ON_COLOR);
						} else {
							result.setForeground(OFF_COLOR);
						}
					}
					return result;
				}
			});
		}

		/** Alter 'processMouseEvent' to keep entire selection instead of collapsing to one item */
		public void processMouseEvent(MouseEvent e) {
			// Only a plain left press with no modifier keys matches; pressing on an already
			// selected row would normally collapse the selection, so it is saved and restored
			// around the default handling and the lead moves to the pressed row, letting a drag
			// carry every selected node.
			if (e.getID() == MouseEvent.MOUSE_PRESSED && MouseEvent.getMouseModifiersText(e.getModifiers()).equals("Button1")) {
				// A press outside any row gives -1, which is never selected, so default handling
				// applies.
				int row = getRowForLocation(e.getX(), e.getY());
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
		}

		/**
		 * Builds one icon per selected node from its user object and combines them into the drag
		 * image; no selection means no ghost icon.
		 */
		public Icon getGhostIcon() {
			TreePath[] selected = getSelectionPaths();
			if (selected == null) return null;
			Icon[] icons = new Icon[selected.length];
			for (int i = 0; i < icons.length; i++) {
				icons[i] = getIcon(((DefaultMutableTreeNode) selected[i].getLastPathComponent()).getUserObject());
			}
			return Util.createDragIcon(this, icons);
		}
		/**
		 * Anchors the drag image at the top-left of the lead row, or at the origin when there is
		 * no lead row.
		 */
		public Point getGhostIconOffset() {
			int row = getLeadSelectionRow();
			if (row >= 0) {
				Rectangle bounds = getRowBounds(row);
				return new Point(bounds.x, bounds.y);
			} else {
				return new Point(0, 0);
			}
		}

		/**
		 * The drop handler uses each transferred node's owning tree to decide between copying from
		 * the physical tree and moving within the logical one.
		 */
		public Transferable getTransferable() {
			return new ObjectTransferable(PATHNODE_FLAVOR, getSelectedNodes());
		}

		/**
		 * Get the current selected nodes
		 * @return non-null
		 */
		public PathNode[] getSelectedNodes() {
			// Keeps only PathNode entries and returns an empty array rather than null when nothing
			// is selected.
			TreePath[] paths = getSelectionPaths();
			if (paths == null) return new PathNode[0];
			List<PathNode> result = new ArrayList<PathNode>();
			for (int i = 0; i < paths.length; i++) {
				Object node = paths[i].getLastPathComponent();
				if (node instanceof DefaultMutableTreeNode && node instanceof PathNode) {
					result.add((PathNode) node);
				}
			}
			return result.toArray(new PathNode[result.size()]);
		}
	}

 	/** Preview of what clipart is actually mapped to what */
	private static class LogicalTree extends ClipartTree {
		/**
		 * The root is a PathToken "/", so folders created under it are valid drop targets; editing
		 * is limited to non-root rows.
		 */
		public LogicalTree() {
			super(new PathToken("/"));
			setDropTarget(new DropTarget(this, createDropTargetListener()));
			setEditable(true);
			setCellEditor(createCellEditor());
		}

		/** Recursively flag an entry */
		private void recursiveFlag(PathNode node, boolean flag) {
			// Gives the node and its entire subtree the same flag.
			flags.put(node, flag);
			for (int i = 0; i < node.getChildCount(); i++) {
				recursiveFlag((PathNode) node.getChildAt(i), flag);
			}
		}
		/** Recursively update flags */
		private void updateFlags(PathNode node) {
			// Post-order pass: leaves keep their own flag, and an inner node becomes true only if
			// every child is TRUE afterwards, e.g. a folder holding one finalized and one
			// unfinalized image becomes false.
			if (node.isLeaf()) return;
			boolean allFlagged = true;
			for (int i = 0; i < node.getChildCount(); i++) {
				PathNode child = (PathNode) node.getChildAt(i);
				updateFlags(child);
				if (!Boolean.TRUE.equals(flags.get(child))) allFlagged = false;
			}
			flags.put(node, allFlagged);
		}
		/** Update uplines flags after a change */
		private void updateFlags() {
			// Starts from the root row, so the whole tree is recomputed.
			updateFlags((PathNode) getPathForRow(0).getLastPathComponent());
		}

		/** Toggle the finalized flag of the clicked node on a popup trigger */
		@Override public void processMouseEvent(MouseEvent e) {
			// A popup trigger toggles the clicked node's flag (none becomes true, true becomes
			// false, false becomes true), pushes it down the subtree and recomputes ancestors;
			// changes is set before the hit test.
			if (e.isPopupTrigger()) {
				changes = true;
				TreePath path = getPathForLocation(e.getX(), e.getY());
				if (path == null) return;
				PathNode node = (PathNode) path.getLastPathComponent();
				Boolean flag = flags.get(node);
				if (flag == null) {
					flag = true;
				} else {
					flag = !flag;
				}
				recursiveFlag(node, flag);
				updateFlags();
				repaint();
			} else {
				super.processMouseEvent(e);
			}
		}

		/** Delete a node */
		private void delete(String path) {
			// Removes the node and its subtree by path; their flag entries fade from the weak map.
			changes = true;
			removeNode(path);
		}

		/** Recursively move logical node */
		private void recursiveMove(String src, String dest) {
			// Copy then delete, so a move ends with new nodes and new mapping objects at dest; the
			// copies carry no flag entries.
			recursiveCopy(logical, src, dest);
			delete(src);
		}

		/** Recursively copy a node from the given tree */
		private void recursiveCopy(ClipartTree srcTree, String src, String dest) {
			// Converts the source object: tokens are duplicated, remappings are recreated for the
			// same parent image at dest, a physical image becomes a new remapping at dest, a
			// directory becomes a token named by dest's last segment, and anything else is reused.
			changes = true;
			PathNode node = srcTree.getNode(src);
			Object userObject = node.getUserObject();
			if (userObject instanceof PathToken) {
				userObject = new PathToken(userObject.toString());
			} else if (userObject instanceof RemappedImageAsset) {
				userObject = new RemappedImageAsset(((RemappedImageAsset) userObject).getParentImageAsset(), dest);
			} else if (userObject instanceof VirtualLocalImageAsset) {
				userObject = new RemappedImageAsset((ImageAsset) userObject, dest);
			} else if (userObject instanceof DirectoryAsset) {
				userObject = new PathToken(dest.substring(dest.lastIndexOf("/") + 1));
			}
			addNode(userObject, dest);
			// Each child lands under dest with its own last segment, e.g. child "/animals/cat.gif"
			// copied to "/pets" becomes "/pets/cat.gif"; the parent is added first so children
			// have a place to go.
			for (int i = node.getChildCount() - 1; i >= 0; i--) {
				String childPath = ((PathNode) node.getChildAt(i)).getRelativePath();
				recursiveCopy(srcTree, childPath, dest + childPath.substring(childPath.lastIndexOf("/")));
			}
		}

		/** Handle drops onto the logical tree */
		public DropTargetListener createDropTargetListener() {
			return new DropTargetAdapter() {
				public void dragEnter(DropTargetDragEvent e) {
					// Accepts a drag offering either a file list or tree nodes; only node drops
					// change the tree.
					if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
					&& !e.isDataFlavorSupported(PATHNODE_FLAVOR)) {
						e.rejectDrag();
					} else {
						e.acceptDrag(DnDConstants.ACTION_COPY);
					}
				}
				public void dragOver(DropTargetDragEvent e) {
					Point p = e.getLocation();
					// Scrolls a 60 by 60 area around the pointer into view so dragging near an
					// edge scrolls the tree.
					LogicalTree.this.scrollRectToVisible(new Rectangle(p.x - 30, p.y - 30, 60, 60));
					TreePath path = LogicalTree.this.getPathForLocation(p.x, p.y);
					// Only folder (PathToken) nodes are selected as the drop target; hovering
					// anything else clears the selection so a drop there does nothing.
					if (path != null && ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() instanceof PathToken) {
						LogicalTree.this.setSelectionPath(path);
					} else {
						LogicalTree.this.setSelectionPath(null);
					}
				}
				public void dragExit(DropTargetEvent e) {}

				public void drop(DropTargetDropEvent e) {
					try {
						TreePath selected = LogicalTree.this.getSelectionPath();
						// The target is the folder left selected by dragOver.
						if (selected != null && ((PathNode) selected.getLastPathComponent()).getUserObject() instanceof PathToken) {
							if (e.isDataFlavorSupported(PATHNODE_FLAVOR)) {
								String targetParent = ((PathNode) selected.getLastPathComponent()).getRelativePath();
								e.acceptDrop(DnDConstants.ACTION_MOVE);
								PathNode[] nodes = (PathNode[]) e.getTransferable().getTransferData(PATHNODE_FLAVOR);
								// Dropping a folder onto itself is ignored; the finally block
								// still completes the drop.
								if (Arrays.asList(nodes).contains(selected.getLastPathComponent())) return;
								for (PathNode node : nodes) {
									ClipartTree srcTree = (ClipartTree) node.getRelativePathTree();
									String nodePath = node.getRelativePath();
									// The target keeps the node's last segment under the folder:
									// parent "/" gives "/cat.gif", parent "/pets" gives
									// "/pets/cat.gif".
									String targetPath = (targetParent.equals("/") ? "" : targetParent) + nodePath.substring(nodePath.lastIndexOf("/"));
									// A logical node dropped back onto its current parent has an
									// unchanged path and is skipped; physical nodes are always
									// copied.
									if (srcTree == physical || !nodePath.equals(targetPath)) {
										// Logical nodes are moved when the drop action is a move,
										// otherwise copied.
										if (srcTree == LogicalTree.this && e.getDropAction() == DnDConstants.ACTION_MOVE) {
											recursiveMove(nodePath, targetPath);
										} else {
											recursiveCopy(srcTree, nodePath, targetPath);
										}
									}
								}
							}
						}
						LogicalTree.this.expandRow(0);
					} catch (Exception ex) {
						// Any failure is reported while the finally block still marks the drop
						// complete and clears the target selection.
						Util.reportException(ex);
					} finally {
						e.dropComplete(true);
						LogicalTree.this.setSelectionPath(null);
					}
				}
			};
		}
		/**
		 * The root row has a path count of one and cannot be renamed.
		 */
		public boolean isPathEditable(TreePath path) {
			return path.getPathCount() > 1;
		}
		/** Cell editor for a logical tree */
		protected class LogicalTreeCellEditor extends DefaultTreeCellEditor {

			/**
			 * Node and user object captured when editing starts, read later by getCellEditorValue
			 * and by the editingStopped listener.
			 */
			private PathNode node;
			private Object object;

			public LogicalTreeCellEditor() {
				super(LogicalTree.this, (DefaultTreeCellRenderer) LogicalTree.this.getCellRenderer());
			}

			/**
			 * Set while stopCellEditing runs so focus lost to the invalid-name dialog does not
			 * re-enter it.
			 */
			private boolean inStop;
			private FocusListener focusListener = new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					if (!inStop && tree.isEditing()) {
						stopCellEditing();
					}
				}
			};
			/**
			 * Component 0 of the returned container is treated as the text field; removing before
			 * adding keeps a single focus listener across repeated edits.
			 */
			public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
				node = (PathNode) value;
				object = node.getUserObject();
				Container result = (Container) super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
				// Losing focus commits the edit through the validating stop, so clicking away
				// cannot bypass the filename check.
				JComponent text = (JComponent) result.getComponent(0);
				text.removeFocusListener(focusListener);
				text.addFocusListener(focusListener);
				return result;
			}

	    /** Create the text field editor, which only accepts valid file names */
	    protected TreeCellEditor createTreeCellEditor() {
	        // Builds a text field editor that starts on one click, takes focus when a cell is
	        // selected and refuses invalid names, leaving editing active after the warning.
	        Border aBorder = UIManager.getBorder("Tree.editorBorder");
	        DefaultCellEditor editor = new DefaultCellEditor(new DefaultTextField(aBorder)) {
	            public boolean shouldSelectCell(EventObject event) {
	                boolean retValue = super.shouldSelectCell(event);
	                getComponent().requestFocus();
	                return retValue;
	            }
							@Override
							public boolean stopCellEditing() {
								inStop = true;
								try {
		                String newName = getEditString();
		    						if (Util.isFilenameValid(newName)) {
		    							return super.stopCellEditing();
		    						} else {
		    							JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("invalid.filename.message", new String[] { newName }), Util.msg("invalid.filename.title"), JOptionPane.WARNING_MESSAGE);
		    							return false;
		    						}
		                } finally {
		                	inStop = false;
		                }
							}
	        };
	        editor.setClickCountToStart(1);
	        return editor;
	    }

	    /** Create a new object with the new name from the cell editor */
	    @Override public Object getCellEditorValue() {
	    	// Folders get a new token carrying the edited text; image nodes keep their object, and
	    	// the rename itself is done by the editingStopped listener.
	    	if (object instanceof PathToken) {
	    		return new PathToken(getEditString());
	    	} else {
	    		return object;
	    	}
	    }

	    /**
	     * Raw text from the underlying text field editor.
	     */
	    public String getEditString() {
	    	return (String) super.getCellEditorValue();
	    }
		}
    /**
     * On stop, the new path is the old parent prefix plus the new name, e.g. "/animals/cat.gif"
     * renamed "kitten.gif" becomes "/animals/kitten.gif", and the subtree is moved only if the
     * path changed; cancel does nothing.
     */
    protected TreeCellEditor createCellEditor() {
      final LogicalTreeCellEditor editor = new LogicalTreeCellEditor();
      editor.addCellEditorListener(new CellEditorListener() {
      	public void editingStopped(ChangeEvent e) {
      		String newName = editor.getEditString();
      		String oldPath = editor.node.getRelativePath();
      		String newPath = oldPath.substring(0, oldPath.lastIndexOf("/") + 1) + newName;
      		if (!newPath.equals(oldPath)) recursiveMove(oldPath, newPath);
      	}
      	public void editingCanceled(ChangeEvent e) {
      	}
      });
      return editor;
    }
	}


	/** Setup the logical tree and then overlay the current set of mappings */
	private static LogicalTree createLogicalTree() throws IOException {
		// Opens a site in a "temp" folder under the working directory and makes it active, which
		// the physical scan and all asset lookups rely on.
		File temp = new File("temp");
		temp = temp.getCanonicalFile();
		temp.mkdirs();
		Site site = Site.openSite(temp, null);
		Site.setActiveSite(site);
		// drop remappings local to this site before loading the content packages
		for (Asset asset : site.getAssets()) {
			if (asset instanceof RemappedImageAsset) {
				site.removeAsset(asset);
			}
		}
		// Loads every .zip content package from the build output so their clipart assets and
		// remappings join the site.
		File[] zips = new File("build" + File.separator + "us" + File.separator + "content" + File.separator + "us").listFiles();
		for (int i = 0; i < zips.length; i++) {
			if (zips[i].getName().endsWith(".zip")) Site.loadContentPackage(zips[i]);
		}
		LogicalTree result = new LogicalTree();
		// Each remapping under "/sitebuilder/clipart" becomes a logical node at the remainder,
		// e.g. "/sitebuilder/clipart/pets/cat.gif" gives "/pets/cat.gif", flagged by whether its
		// location is finalized.
		for (Asset asset : site.getAssets()) {
			if (asset instanceof RemappedImageAsset) {
				String path = ((RemappedImageAsset) asset).getRelativePath();
				if (path.startsWith("/sitebuilder/clipart")) {
					String treePath = path.substring("/sitebuilder/clipart".length());
					if (result.getNode(treePath) == null) result.addNode(asset, treePath);
					flags.put(result.getNode(treePath), ((RemappedImageAsset) asset).isLocationFinalized());
				}
			}
		}
		// Folder flags are derived from the leaves just loaded.
		result.updateFlags();
		result.expandRow(0);
		return result;
	}

	/** See if asset is mapped to path */
	private static void recursiveFindMappings(Set<PathNode> result, PathNode node, String path) {
		// Matches a logical node when its parent image's path minus "/clipart" equals the physical
		// path, e.g. "/clipart/animals/cat.gif" matches "/animals/cat.gif"; the whole subtree is
		// searched.
		if (node.getUserObject() instanceof RemappedImageAsset) {
			String nodePath = ((RelativePathAsset) ((RemappedImageAsset) node.getUserObject()).getParentImageAsset()).getRelativePath().substring("/clipart".length());
			if (path.equals(nodePath)) result.add(node);
		}
		for (int i = node.getChildCount() - 1; i >= 0; i--) recursiveFindMappings(result, (PathNode) node.getChildAt(i), path);
	}
	/**
	 * Returns every logical node mapped to the physical path, in no particular order.
	 */
	private static PathNode[] findMappings(String path) {
		Set<PathNode> result = new HashSet<PathNode>();
		recursiveFindMappings(result, (PathNode) logical.getModel().getRoot(), path);
		return result.toArray(new PathNode[result.size()]);
	}

	/** Main organizer window */
	private static class ClipartFrame extends JFrame {
		/**
		 * Lays out labels on the first row, the two trees on the second and the data panel and
		 * image preview on the third.
		 */
		public ClipartFrame() throws IOException {
			super("Clipart Organizer");
			setJMenuBar(createMenuBar());
			setLayout(new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.anchor = GridBagConstraints.WEST;
			add(new JLabel("Physical Structure:"), constraints);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			add(new JLabel("Logical Structure:"), constraints);
			final ImagePreview preview = new ImagePreview();
			final JLabel data = new JLabel();
			// The logical tree must exist first because it opens and activates the site the
			// physical scan reads.
			logical = createLogicalTree();
			physical = createPhysicalTree();
			physical.addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent e) {
					TreePath path = physical.getSelectionPath();
					// Reacts only to image selections: shows the preview, lists where the image is
					// mapped and selects those logical nodes.
					Object selected = path != null ? ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() : null;
					if (selected instanceof ImageAsset) {
						preview.setImageFile(((ImageAsset) selected).getBestPath());
						PathNode[] mappings = findMappings(((PathNode) path.getLastPathComponent()).getRelativePath());
						// Unless the change came from the logical listener, the logical selection
						// is replaced only when it differs from the mappings, e.g. two mappings
						// with exactly those two nodes selected leaves it alone.
						if (!inUpdate) {
							boolean selectionCorrect;
							TreePath[] currentSelection = logical.getSelectionPaths();
							if (currentSelection != null && currentSelection.length == mappings.length) {
								selectionCorrect = true;
								for (PathNode mapping : mappings) {
									if (!logical.isPathSelected(logical.getTreePathByPathString(mapping.getRelativePath()))) {
										selectionCorrect = false;
									}
								}
							} else {
								selectionCorrect = false;
							}
							if (!selectionCorrect && path != null) {
								logical.clearSelection();
								for (PathNode mapping : mappings) {
									logical.addSelectionPath(logical.getTreePathByPathString(mapping.getRelativePath()));
								}
							}
						}
						((RelativePathAsset) selected).getRelativePath();
						// Fills the data panel with the image's category, its physical path and
						// each logical path it maps to.
						StringBuffer text = new StringBuffer("<html>Package:<br>");
						text.append(Util.msg("begin.highlight"));
						text.append(packages.get(selected));
						text.append(Util.msg("end.highlight"));
						text.append("<br><br>Path:<br>");
						text.append(Util.msg("begin.highlight"));
						text.append(((PathNode) path.getLastPathComponent()).getRelativePath());
						text.append(Util.msg("end.highlight"));
						text.append("<br><br>Mapped To:<br>");
						text.append(Util.msg("begin.highlight"));
						for (PathNode mapping : mappings) {
							text.append(mapping.getRelativePath());
							text.append("<br>");
						}
						text.append(Util.msg("end.highlight"));
						text.append("</html>");
						data.setText(text.toString());
					}
				}
			});
			constraints.weightx = 1;
			constraints.weighty = 1;
			constraints.gridwidth = 1;
			constraints.fill = GridBagConstraints.BOTH;
			JScrollPane physicalPane = new JScrollPane(physical);
			physicalPane.setMinimumSize(new Dimension(300, 300));
			physicalPane.setPreferredSize(physicalPane.getPreferredSize());
			add(physicalPane, constraints);
			logical.addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent e) {
					inUpdate = true;
					try {
						// A single remapped image selected in the logical tree selects its source
						// image in the physical tree unless it is already selected; any other
						// count clears the physical selection.
						TreePath[] paths = logical.getSelectionPaths();
						if (paths != null && paths.length == 1) {
							Object last = ((DefaultMutableTreeNode) paths[0].getLastPathComponent()).getUserObject();
							if (last instanceof RemappedImageAsset) {
								String pathString = ((RelativePathAsset) ((RemappedImageAsset) last).getParentImageAsset()).getRelativePath().substring("/clipart".length());
								TreePath physicalPath = physical.getSelectionPath();
								if (physicalPath == null || !pathString.equals(((PathNode) physicalPath.getLastPathComponent()).getRelativePath())) {
									physical.setSelectionPath(physical.getTreePathByPathString(pathString));
								}
							}
						} else {
							physical.clearSelection();
						}
					} finally {
						inUpdate = false;
					}
				}
			});
			// The Delete key removes every selected logical node.
			logical.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "delete");
			logical.getActionMap().put("delete", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					for (PathNode node : logical.getSelectedNodes()) {
						logical.delete(node.getRelativePath());
					}
				}
			});
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			JScrollPane logicalPane = new JScrollPane(logical);
			logicalPane.setMinimumSize(new Dimension(300, 300));
			logicalPane.setPreferredSize(logicalPane.getMinimumSize());
			add(logicalPane, constraints);
			constraints.gridwidth = 1;
			constraints.weightx = 1;
			constraints.weighty = 0;
			JScrollPane dataPane = new JScrollPane(data);
			dataPane.setBorder(BorderFactory.createTitledBorder("Data"));
			dataPane.setMinimumSize(new Dimension(150,150));
			dataPane.setPreferredSize(logicalPane.getMinimumSize());
			add(dataPane, constraints);
			preview.setMinimumSize(new Dimension(150,175));
			preview.setPreferredSize(preview.getMinimumSize());
			constraints.weightx = 0;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			add(preview, constraints);
			pack();
			DragAndDropManager.registerWindow(this);
			// With unsaved changes the user can save and exit, exit without saving, or cancel to
			// keep the window open; a failed save is reported but exit still follows.
			addWindowListener(new WindowAdapter() {
				@Override public void windowClosing(WindowEvent e) {
					if (changes) {
						switch (JOptionPane.showConfirmDialog(ClipartFrame.this, "Save changes before exiting?")) {
							case JOptionPane.YES_OPTION:
								saveChanges();
								System.exit(0);
								break;
							case JOptionPane.NO_OPTION:
								System.exit(0);
								break;
							default:
								break;
						}
					} else {
						System.exit(0);
					}
				}
			});
			// Default closing is disabled so the window listener alone decides whether to exit.
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		}
		/**
		 * Single File menu whose Save item writes all categories without closing.
		 */
		private JMenuBar createMenuBar() {
			JMenuItem save = new JMenuItem("Save");
			save.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					saveChanges();
				}
			});
			JMenu file = new JMenu("File");
			file.add(save);
			JMenuBar result = new JMenuBar();
			result.add(file);
			return result;
		}
	}

	/**
	 * Recursively save mappings as XML
	 * @param path  non-null
	 * @param relativePath  non-null
	 * @param xmlOut  non-null
	 */
	private static void recursiveSave(File path, String relativePath, PrintWriter xmlOut) {
		// Walks the disk like recursiveAdd, writing one image element per file with a mapTo child
		// per logical mapping; final is true only for a TRUE flag.
		File[] list = path.listFiles();
		if (list != null) {
			for (File file : list) {
				if (!file.isDirectory()) {
					String childPath = relativePath + (!relativePath.endsWith("/") ? "/" : "") + file.getName();
					Asset asset = Site.getActiveSite().getAsset("/clipart" + childPath);
					// A file without a matching asset stops the save before that category's file
					// is closed.
					if (asset == null) {
						throw new NullPointerException("unable to find asset for path " + childPath + " (" + file + ")");
					}
					xmlOut.println("  <image path=\"/clipart" + childPath + "\">");
					PathNode[] mappings = findMappings(childPath);
					for (PathNode node : mappings) {
						xmlOut.println("    <mapTo path=\"/sitebuilder/clipart" + node.getRelativePath() + "\" final=\"" + Boolean.TRUE.equals(flags.get(node)) + "\"/>");
					}
					xmlOut.println("  </image>");
				} else {
					String childPath = relativePath + (!relativePath.endsWith("/") ? "/" : "") + file.getName();
					recursiveSave(file, childPath, xmlOut);
				}
			}
		}
	}
	/**
	 * Writes one clipart.xml per category, overwriting any existing file; checkError after close
	 * catches write failures, and changes is cleared only after every category succeeds.
	 */
	public static void saveChanges() {
		try {
			for (File category : root.listFiles()) {
				PrintWriter xmlOut = new PrintWriter(new FileWriter(new File(category, "clipart.xml")));
				xmlOut.println("<clipart>");
				recursiveSave(new File(category, "site" + File.separator + "clipart"),"/", xmlOut);
				xmlOut.println("</clipart>");
				xmlOut.close();
				if (xmlOut.checkError()) throw new IOException("unable to write " + new File(category, "clipart.xml"));
			}
			changes = false;
		} catch (IOException e) {
			Util.reportException(e);
		}
	}

	/** Entry point */
 	public static void main(String[] arg) {
		// Set before anything else runs so the template code works in icon-making mode.
		TemplateFactory.makingIcons = true;
		try {
			// On the event thread, applies the saved look and feel and shows then hides the
			// application frame; the organizer window is built after that returns.
			Util.invokeAndWait(new Runnable() {
				public void run() {
					ApplicationFrame.setLookAndFeel(Preferences.getInt(Preferences.KEY_LOOK_AND_FEEL), false);
					ApplicationFrame.getInstance().setVisible(true);
					ApplicationFrame.getInstance().setVisible(false);
				}
			});
			new ClipartFrame().show();
		} catch (Exception e) {
			Util.reportException(e);
		}
	}
}

/*
 * Builds a JTree from slash-separated paths: addNode places a user object at its path, first
 * creating a PathToken folder node for each missing directory segment, and inserts each node at a
 * position chosen by getNodeComparator. A weak map from user object to TreePath serves lookups by
 * object, and clear() swaps in a fresh model and empties that map. In foldersOnly mode the model
 * shows the view only the folder children while still storing the other nodes. Subclasses can
 * change text, icons, tooltips, ordering, nodes and model through the overridable hooks.
 */
package com.yahoo.sitebuilder;

import java.awt.Component;
import java.util.Comparator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
   Creates an JTree component which allows the construction of a tree based on relative 
   path names, e.g. { "/directory/file.txt","/file.txt" }.
 */
public class RelativePathTree extends JTree {
  /**
   * Maps each added user object to its TreePath for getTreePathByObject; the weak keys let an
   * entry drop once its user object is no longer referenced elsewhere.
   */
  private Map<Object,TreePath> treePaths = new WeakHashMap<Object,TreePath>();
  private Object rootNodeObject;
  private boolean foldersOnly;
 
  /**
   * Remembers its full slash path, which findParent matches against instead of the user object;
   * toString falls back to the last path segment when there is no user object.
   */
  protected class PathNode extends DefaultMutableTreeNode {
    private String path;
    
    public PathNode(String path,Object userObject) {
      super(userObject);
      this.path = path;
    }
    
    public String getRelativePath() {
      return path;
    }
    
    public RelativePathTree getRelativePathTree() {
      return RelativePathTree.this;
    }
    
    public String toString() {
      if (getUserObject() != null) return super.toString();
      return path.substring(path.lastIndexOf("/") + 1);
    }
  }
  
  /**
   * Marks a folder node, and folders sort among themselves case-insensitively. compareTo casts the
   * other object to PathToken, which the node comparator allows only after checking that both
   * classes match.
   */
  public static class PathToken implements Comparable {
    private String token;
    public PathToken(String token) {
      this.token = token;
    }
    public int compareTo(Object other) {
      return String.CASE_INSENSITIVE_ORDER.compare(token,((PathToken)other).token);
    }
    
    public String toString() {
      return token;
    }
  }
  
  
  protected class RelativePathTreeModel extends DefaultTreeModel {
    /**
     * This initializer runs after the DefaultTreeModel constructor has stored the root, so it
     * captures the PathNode built below.
     */
    PathNode root = (PathNode)getRoot();
    boolean foldersOnly;
    
    RelativePathTreeModel(Object rootNodeObject,boolean foldersOnly) {
      // A String root object is wrapped in a PathToken so that the root counts and renders as a
      // folder.
      super(new PathNode("/",rootNodeObject instanceof String ? new PathToken((String)rootNodeObject) : rootNodeObject));
      this.foldersOnly = foldersOnly;
    }
    
    /**
     * In foldersOnly mode getChildCount, getChild and getIndexOfChild present only children
     * holding a PathToken, so the JTree sees just the folders while the other nodes stay stored in
     * the parent.
     */
    public int getChildCount(Object parent) {
      if (foldersOnly) {
        int count = 0;
        int childCount = super.getChildCount(parent);
        for(int i = childCount-1; i >= 0; i--) {
          Object node = super.getChild(parent,i); 
          if (isPathTokenNode(node)) count++;  
        }
        return count;
      } else {
        return super.getChildCount(parent);
      }
    }
    
    /**
     * Returns the i-th folder child and skips the others: with children [folder a, file x, folder
     * b], i = 1 gives folder b, and an index past the last folder yields null.
     */
    public Object getChild(Object parent,int i) {
      if (foldersOnly) {
        int count = 0;
        int childCount = super.getChildCount(parent);
        for(int j = 0; j < childCount; j++) {
          Object child = super.getChild(parent,j);
          if (isPathTokenNode(child)) {
            if (count == i) return child;
            count++;
          }  
        }
        return null;
      } else {
        return super.getChild(parent,i);
      }
    }
    
    /**
     * Counts the folder children ahead of the match, so folder b above is at index 1; a node that
     * is not a child gives -1.
     */
    public int getIndexOfChild(Object parent,Object child) {
      if (foldersOnly) {
        int count = 0;
        int childCount = super.getChildCount(parent);
        for(int j = 0; j < childCount; j++) {
          Object testChild = super.getChild(parent,j); 
          if (child == testChild) return count;
          if (isPathTokenNode(testChild)) count++;
        }
        return -1;
      } else {
        return super.getIndexOfChild(parent,child);
      }
    }
    
    /**
     * Outside foldersOnly mode a folder is never a leaf, so an empty folder still looks
     * expandable.
     */
    public boolean isLeaf(Object node) {
      if (foldersOnly) {
        return getChildCount(node) == 0;
      } else {
        if (isPathTokenNode(node)) return false;
        return super.isLeaf(node);
      }
    } 
    
    public boolean isPathTokenNode(Object node) {
      Object object = ((DefaultMutableTreeNode)node).getUserObject();
      return object instanceof PathToken;
    }
    
    protected PathNode createNode(String path,Object userObject) {
      return new PathNode(path,userObject);
    }
    
    /**
     * Walks from the root through the directory part of path, matching children by their full
     * path, and returns the deepest directory node, or null in lookup mode when a segment is
     * missing. For "/a/b/c.txt" it visits "/a" and then "/a/b"; for "/c.txt" it returns the root.
     */
    protected PathNode findParent(String path,boolean create) {
      PathNode node = root;
      if (path.indexOf("/") == -1) {
        System.err.println(path);
      }
      path = path.substring(0,path.lastIndexOf("/"));
      StringTokenizer tokens = new StringTokenizer(path,"/");
      StringBuffer partialPath = new StringBuffer("/");
      while(tokens.hasMoreTokens()) {
        boolean found = false;
        String pathToken = tokens.nextToken();
        partialPath.append(pathToken);
        for(int i = 0; i < node.getChildCount(); i++) { 
          PathNode child = (PathNode)node.getChildAt(i);
          if (child.getRelativePath().equals(partialPath.toString())) {
            found = true;
            node = child;
            break;
          }
        }
        if (!found) {
          if (!create) {
            return null;
          } 
          // A missing directory gets a PathToken node, placed before the first sibling the
          // comparator ranks after it or else at the end, and insertNodeInto notifies the view.
          PathNode child = createNode(partialPath.toString(),new PathToken(pathToken));
          found = false;
          int childCount = getChildCount(node);
          for(int i = 0; i < childCount; i++) {
            PathNode test = (PathNode)getChild(node,i);
            int result = getNodeComparator().compare(child,test);
            if (result < 0) {
              insertNodeInto(child,node,i);
              found = true;
              break;
            }
          }
          if (!found) {
            insertNodeInto(child,node,childCount);
          }
          node = child;
        }
        partialPath.append("/");
      }
      return node;
    }
    
    /**
     * The extra segment makes findParent resolve the whole of path as the node sought, without
     * creating anything: "/a/b" becomes "/a/b/dummy" and yields the node at "/a/b", whether or not
     * that node is a folder.
     */
    private PathNode getNode(String path) {
      return findParent(path+"/dummy",false);
    }
    
    private void addNode(Object nodeObject,String path) {
      PathNode parent = findParent(path,true);
      PathNode child = createNode(path,nodeObject);
      assert parent != null : "parent is null";
      assert child != null : "child is null";
      int index;
      int childCount = getChildCount(parent);
      // A node already at this path takes the new object; otherwise index is left at the first
      // sibling that sorts after the new node, or at the end.
      for(index = 0; index < childCount; index++) {
        PathNode test = (PathNode)getChild(parent,index);
        if (test.getRelativePath().equals(path)) {
          treePaths.remove(test.getUserObject());
          test.setUserObject(nodeObject);
          treePaths.put(nodeObject,new TreePath(test.getPath()));
          return;
        } else {
          int result = getNodeComparator().compare(child,test);
          if (result < 0) break;
        }
      }
      assert child != null : "child is null";
      assert parent != null : "parent is null";
      assert index >= 0 && index <= getChildCount(parent) : "index out of bounds";
      // Outside foldersOnly mode insertNodeInto fires an insertion event; in that mode the node
      // goes into the parent directly, with no event.
      if (!foldersOnly) {
        insertNodeInto(child,parent,index);
      } else {
        parent.insert(child,index); 
      }
      treePaths.put(nodeObject,new TreePath(child.getPath()));
    }
    
    private void removeNode(String path) {
      PathNode node = getNode(path);
      if (node != null) {
        treePaths.remove(node.getUserObject());
        PathNode parent = (PathNode)node.getParent();
        // Folders, and every node outside foldersOnly mode, go through removeNodeFromParent so
        // that listeners hear of the removal; other nodes in foldersOnly mode are dropped
        // silently. Ancestor folders stay even when this leaves them empty.
        if (!foldersOnly || isPathTokenNode(node)) {
          removeNodeFromParent(node);
        } else {
          parent.remove(node);
        }
      }
    }
  }
  
  /**
   * Takes each cell's text, tooltip and icon from the tree's overridable getText, getToolTipText
   * and getIcon, and keeps the default icon when getIcon returns null.
   */
  protected class RelativePathTreeCellRenderer extends DefaultTreeCellRenderer {
    public Component getTreeCellRendererComponent(JTree tree,Object value,boolean sel,boolean expanded,boolean leaf,int row,boolean hasFocus) {
      PathNode node = (PathNode)value;
      Object userObject = node.getUserObject();
      JLabel result = (JLabel)super.getTreeCellRendererComponent(tree,RelativePathTree.this.getText(userObject),sel,expanded,leaf,row,hasFocus);
      result.setToolTipText(RelativePathTree.this.getToolTipText(userObject));
      Icon icon = RelativePathTree.this.getIcon(userObject);
      if (icon != null) result.setIcon(icon);
      return result;
    }
  }
  
  public RelativePathTree(Object rootNodeObject) {
    this(rootNodeObject,false);
  }
  
  public RelativePathTree(Object rootNodeObject,boolean foldersOnly) {
    this.rootNodeObject = rootNodeObject;
    this.foldersOnly = foldersOnly;
    // Both fields must be set before this call, because the model is built from them.
    clear();
    setCellRenderer(createTreeCellRenderer());
  }
  
  protected RelativePathTreeModel createModel(Object rootNodeObject,boolean foldersOnly) {
    return new RelativePathTreeModel(rootNodeObject,foldersOnly);
  }
  
  public void clear() {
    setModel(createModel(rootNodeObject,foldersOnly));
    treePaths.clear();
  }
  
  public void addNode(Object nodeObject,String path) {
    ((RelativePathTreeModel)getModel()).addNode(nodeObject,path);
  }
  
  public void removeNode(String path) {
    ((RelativePathTreeModel)getModel()).removeNode(path);
  }

  public PathNode getNode(String path) {
    return ((RelativePathTreeModel)getModel()).getNode(path);
  }
  
  /**
   * getNode returns null for a path with no node, which makes this throw a NullPointerException.
   */
  public TreePath getTreePathByPathString(String path) {
    return new TreePath(getNode(path).getPath());
  }
  
  public String getText(Object nodeObject) {
    return String.valueOf(nodeObject);
  }
  
  /**
   * Folders always use the closed-folder icon of the current look and feel, even when expanded;
   * everything else uses the leaf icon.
   */
  public Icon getIcon(Object nodeObject) {
    if (nodeObject instanceof PathToken) {
      return UIManager.getIcon("Tree.closedIcon");
    } else {
      return UIManager.getIcon("Tree.leafIcon");
    }
  }
  
  public String getToolTipText(Object nodeObject) {
    return null;
  }
  
  public TreeCellRenderer createTreeCellRenderer() {
    return new RelativePathTreeCellRenderer();
  }
  
  public TreePath getTreePathByObject(Object userObject) {
    return treePaths.get(userObject);
  }
  
  /**
   * Objects of the same Comparable class use their own order (PathTokens case-insensitively,
   * Strings case-sensitively). Otherwise a PathToken comes first, and any remaining pair compares
   * by String.valueOf. So PathToken "b" sorts before String "a.txt", and "B.txt" sorts before
   * "a.txt".
   */
  protected Comparator<DefaultMutableTreeNode> getNodeComparator() {
    return new Comparator<DefaultMutableTreeNode>() {
      public int compare(DefaultMutableTreeNode aNode,DefaultMutableTreeNode bNode) {
        Object aObject = aNode.getUserObject();
        Object bObject = bNode.getUserObject();
        if (aObject.getClass() == bObject.getClass() && aObject instanceof Comparable) {
          return ((Comparable)aObject).compareTo(bObject);
        } else if (aObject instanceof PathToken) {
          return -1;
        } else if (bObject instanceof PathToken) {
          return 1;
        } 
        return String.valueOf(aObject).compareTo(String.valueOf(bObject));
      }
    };
  }
}

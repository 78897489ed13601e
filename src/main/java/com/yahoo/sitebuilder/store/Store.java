package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 *  A representation of a Store
 *
 */
public class
Store {
	private String timeStamp;

	private String storeName;
	
	private HashMap<String, StoreProduct> productMap;
	
	/**
	 * Sorted by name with the raw placeholder category last; null until the first addCategory.
	 */
	private SortedMap<String, StoreCategory> categoryMap;

	/**
	 * Weak, so the built tree is reused while something else holds it and is rebuilt once it is
	 * collected. Categories added while it is still held do not appear in it.
	 */
	private WeakReference<DefaultMutableTreeNode> treeRoot;
	
	/**
	 * Constructor.
	 * 
	 * @param storeName
	 */
	public 
	Store (String storeName) {
		this.storeName = storeName;
	}
	
	/**
	 * Returns null before any product has been added.
	 */
	public StoreProduct
	getProductByID ( String id ) {
		if ( productMap != null )
			return ( (StoreProduct)productMap.get ( id ) );
		else
			return (null);
	}
	
	public StoreCategory
	getCategoryByName ( String categoryName ) {
		if ( categoryMap != null )
			return ( categoryMap.get ( categoryName ) );
		return null;
	}
	
	public String
	getTimeStamp () {
		return ( this.timeStamp );
	}
	
	public void
	setTimeStamp ( String time ) {
		this.timeStamp = time;
	}

	public String
	toString () {
		return ( this.storeName );
	}
	
	/**
	 * Adds a category.
	 * 
	 * @param category
	 */
	public void addCategory(StoreCategory category) {
		if (categoryMap == null) {
			categoryMap = new TreeMap<String,StoreCategory> (
				new Comparator<String>() {
					// With R as the raw category name, {Shirts, R, Hats} sorts to Hats, Shirts, R;
					// the other names use plain String order.
					public int compare(String a, String b) {
						// Always sort raw last
						if (b.equals(a))
							return (0);
						
						if (a.equals(Util.msg("store.default.table.raw")))
							return (1);
						
						if (b.equals(Util.msg("store.default.table.raw")))
							return (-1);
					
						return (a.compareTo(b));
					}
				}
			);
		}
		
		// A category with an existing name replaces the earlier one.
		categoryMap.put(category.getName(), category);
	}
	
	public void addProduct(StoreProduct product) {
		if (productMap == null) {
			productMap = new HashMap<String,StoreProduct>();
		}
		
		// A product with an existing ID replaces the earlier one.
		productMap.put(product.getID(), product);
	}

	public boolean
	isStoreEmpty () {
		if ( ( this.productMap == null ) && ( this.categoryMap == null ) )
			return ( true );
		else if ( this.productMap == null )
			return ( this.categoryMap.isEmpty() );
		else
			return (( this.productMap.isEmpty() ) && ( this.categoryMap == null || this.categoryMap.isEmpty() ));
	}
	
	/**
	 * Products without image links are skipped and duplicates are kept; the order follows the hash
	 * map and is not fixed.
	 */
	public String[] getAllImages() {
		ArrayList<String> result = new ArrayList<String>();
		
		if (productMap == null) {
			return (result.toArray(new String[result.size()]));
		}
		
		
		for (StoreProduct product : productMap.values()) {
			String[] imageLinks = product.getImageLinks();
			
			if (imageLinks == null) {
				continue;
			}
			
			for (int j = 0; j < imageLinks.length; j++) {
				result.add(imageLinks[j]);
			}
		}
		
		return (result.toArray(new String[result.size()]));
	}
	
	/**
	 * construct the tree to be displayed inside the insert product
	 * dialog.  Products in the 'raw' category are added directly
	 * under the root.  This 'raw' represents the place
	 * holder for those products without an explicit set category.
	 * We don't want this to be shown.
	 * 
	 * @return the root node of the tree
	 */
	public DefaultMutableTreeNode
	constructTree () {
		DefaultMutableTreeNode categoryNode = null;
		
		if ( (this.treeRoot != null) && (this.treeRoot.get() != null) ) {
			// It is already built once
			return ( this.treeRoot.get() );
		}

		DefaultMutableTreeNode root = new DefaultMutableTreeNode ( this );
		this.treeRoot = new WeakReference<DefaultMutableTreeNode>(root);
		if (categoryMap == null)
			return ( root );

		// Go through each category and create the node.  For the
		// place holder category the root is used as parent instead.
		for ( StoreCategory cat : this.categoryMap.values() ) {
			// Products of the raw placeholder category hang directly under the root, so that
			// category never shows as a node.
			if ( ! Util.msg("store.default.table.raw").equals(cat.toString()) ) {
				categoryNode = new DefaultMutableTreeNode( cat );
				root.add( categoryNode );
			}
			else {
				categoryNode = root;
			}
		
			// Iterate through the list of nodes inside a category.
			// In the case of the place holder, the root is actually
			// this 'nesting' element.
			for ( StoreProduct sp : cat.getProducts() ) {
				DefaultMutableTreeNode node = new DefaultMutableTreeNode ( sp );
				categoryNode.add ( node );
			}
		}
		
		return ( root );
	}

	/**
	 * go and get the tree path in the tree for the node.
	 * 
	 * @param root
	 * @param sp
	 * @return the path to the product's node, or null if not found
	 */
	public TreePath
	getTreePath ( DefaultMutableTreeNode root, StoreProduct sp ) {
	
		if ( (root == null) || (sp == null) )
			return ( null );
		
		// Check to see if we're checking under the root
		// or under a category.  Remember that category
		// option is optional.
		StoreCategory category = sp.getCategory();
		// A raw product sits directly under the root, matching constructTree.
		if ( Util.msg("store.default.table.raw").equals(category.toString()) ) {
			// We're    checking under the root
			DefaultMutableTreeNode found = this.getTreeNode(root, sp);
			return ( found == null ? null : new TreePath( found.getPath() ) );
		}

		category = sp.getCategory();
		for ( int i = 0; i < root.getChildCount(); i++ ) {
			DefaultMutableTreeNode node =
				(DefaultMutableTreeNode)root.getChildAt ( i );
			// Matched by identity against the category instance placed in the tree.
			if ( node.getUserObject() == category ) {
				// Found the child category.  Go ahead and try
				// to find the product in here.
				DefaultMutableTreeNode found = this.getTreeNode(node, sp);
				return ( found == null ? null : new TreePath( found.getPath() ) );
			}
		}
		
		return ( null );
	}
	
	/**
	 * Searches direct children only, matching the product by identity; returns null when absent.
	 */
	private DefaultMutableTreeNode
	getTreeNode ( DefaultMutableTreeNode parent, StoreProduct sp ) {
		for ( int i = 0; i < parent.getChildCount(); i++ ) {
			DefaultMutableTreeNode node =
				(DefaultMutableTreeNode)parent.getChildAt ( i );
			Object usorObject = node.getUserObject();
			if ( usorObject == sp )
				return ( node );
		}
		
		return ( null );
	}
	
	public Collection<StoreCategory>
	getCategories () {
		if (categoryMap != null)
			return ( Collections.unmodifiableCollection(this.categoryMap.values()) );
		// Without categories an empty unmodifiable collection is returned, never null.
		return ( Collections.unmodifiableCollection( Collections.EMPTY_SET ) );
	}
}

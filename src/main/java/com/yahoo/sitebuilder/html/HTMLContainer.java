/*
 * Base for HTML objects that hold an ordered list of children, keeping each child's parent link in
 * step with the list it belongs to. add skips empty children, rejects cycles and moves a child out
 * of its old parent. remove clears the parent link. A container with no children counts as empty,
 * so adding an empty container to another one has no effect.
 */
package com.yahoo.sitebuilder.html;

import java.util.ArrayList;
import java.util.List;

/**
 * HTMLContainer is an internal area that contains a number of other HTML objects.
 */
abstract class HTMLContainer extends HTMLObject {
    private List children = new ArrayList();

    public HTMLContainer(Attributes attributes) {
        super(attributes);
    }

    public void add(HTMLObject child) {
        // Empty children are dropped without error, and this includes containers that have no
        // children.
        if (!child.isEmpty()) {
            // The loop walks from this container up through its parents; if the child is any of
            // them, adding it would form a cycle, so an IllegalArgumentException is thrown.
            for (HTMLObject ancestor = this; ancestor != null; ancestor = ancestor.getParent()) {
                if (child == ancestor) throw new IllegalArgumentException(
                    "cycle created when adding " + child + " to " + this);
            }
            // Detaching the child first keeps it in exactly one parent's list.
            if (child.getParent() != null) child.getParent().remove(child);
            this.children.add(child);
            child.parent = this;
        }
    }

    public void remove(HTMLObject child) {
        // The membership check means removing an object that is not a child leaves its parent link
        // untouched.
        if (this.children.contains(child)) {
            child.parent = null;
            this.children.remove(child);
        }
    }

    public int getChildCount() {
        return this.children.size();
    }

    public HTMLObject getChild(int index) {
        return (HTMLObject)this.children.get(index);
    }

    public boolean isEmpty() {
        return this.children.size() == 0;
    }

    public String toString() {
        StringBuffer result = new StringBuffer(getClass().getName());
        result.append("[");
        result.append("x=");
        result.append(getX());
        result.append(", y=");
        result.append(getY());
        result.append(", width=");
        result.append(getWidth());
        result.append(", height=");
        result.append(getHeight());
        result.append(", children=[");
        for (int i = 0; i < getChildCount(); i++) {
            result.append(getChild(i));
            // A separator goes between children but not after the last one.
            if (i != getChildCount() - 1) result.append(", ");
        }
        result.append("]");
        result.append("]");
        return result.toString();
    }
}

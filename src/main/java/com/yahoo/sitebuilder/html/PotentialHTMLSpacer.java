package com.yahoo.sitebuilder.html;

class PotentialHTMLSpacer extends HTMLSpacer {
    public PotentialHTMLSpacer(int width, int height, Attributes attributes) {
        super(width, height, attributes);
    }

    // Answer the right-most leaf that is a descendent of object
    private HTMLObject getLastObject(HTMLObject object) {
        // An empty container is itself the right-most leaf.
        if (object instanceof HTMLContainer) {
            HTMLContainer c = (HTMLContainer) object;
            int count = c.getChildCount();
            if (count > 0)
                return getLastObject(c.getChild(count - 1));
        }
        return object;
    }

    /**
     * Answers true if the spacer is meaningful, meaning that it separates two
     * objects.
     */
    @Override
    protected boolean isMeaningful() {
        // If the spacer is an only-child of an HTMLRow, the visual-parent for
        // this spacer is really the parent of the HTMLRow.
        HTMLObject child = this;
        HTMLContainer parent = getParent();
        if (parent instanceof HTMLRow && parent.getChildCount() == 1) {
            child = parent;
            // This assumes the row has a parent; from here on the row stands in for the spacer in
            // the first/last and neighbour checks.
            parent = parent.getParent();
        }

        // If the child is the first or last, then the spacer is
        // meaningless.
        boolean answer = (parent.getChild(0) != child)
                && (parent.getChild(parent.getChildCount() - 1) != child);
        if (!answer)
            return false;

        // Find index of child
        int childIndex = -1;
        // The search matches by identity (==), as the first/last test above does.
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChild(i) == child) {
                childIndex = i;
                break;
            }
        }

        // Child should not be the first or last object (tested above)
        assert childIndex > 0 && childIndex < parent.getChildCount() - 1;

        // The first/last test guarantees childIndex is between 1 and count-2, so both neighbours
        // exist. Only the predecessor is descended to its right-most leaf; the following sibling
        // is checked for being a layer as it stands.
        HTMLObject predecessor = parent.getChild(childIndex - 1);

        // The spacer may be separating two spacers, in which case the
        // spacer is *not* meaningful (example: two spacers between
        // text boxes).
        answer = !(getLastObject(predecessor) instanceof PotentialHTMLSpacer);
        if (!answer)
            return false;

        // A spacer directly followed by a layer is not meaningful.
        answer = !getHTMLPage().isLayer(parent.getChild(childIndex + 1));

        return answer;
    }

}

/*
 * Enables an action when at least one selected element supports text attributes, and gives
 * subclasses filtered views of the selection for text or alignment work.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Abstract superclass for all actions on elements that support
 * text attributes.
 */
public abstract class AbstractTextAction extends AbstractElementAction {

    private TextElement textElement;

    /**
     * Create an instance of the action.
     *
     * @param  window the source window
     * @param  key the action key
     */
    public AbstractTextAction( SiteBuilderWindow window, String key ) {
        super(window, key);
    }

    public void selectedElementsChanged( Element[] elements ) {
        // A null or empty selection disables the action; otherwise one element that supports text
        // attributes is enough, even if the others do not.
        if ((elements == null) || (elements.length < 1)) {
            setEnabled(false);
        } else {
            boolean text = false;
            for (int i = 0; i < elements.length; ++i) {
                if (elements[i].supportsTextAttributes()) {
                    text = true;
                    break;
                }
            }
            setEnabled(text);
        }
    }

    public Element[] getSelectedTextElements() {
        // Copying into a HashSet drops duplicate entries, and the returned array follows the set's
        // iteration order rather than the selection order.
        Set<Element> result = new HashSet<Element>(Arrays.asList(getSelectedElements()));
        for (Iterator<Element> i = result.iterator(); i.hasNext();) {
            if (!i.next().supportsTextAttributes()) {
                i.remove();
            }
        }
        return (Element[])result.toArray(new Element[result.size()]);
    }

    /**
     * Filters the same way as getSelectedTextElements, but keeps the elements whose isAlignable is
     * true.
     */
    public Element[] getSelectedAlignableElements() {
        Set<Element> result = new HashSet<Element>(Arrays.asList(getSelectedElements()));
        for (Iterator<Element> i = result.iterator(); i.hasNext();) {
            if (!i.next().isAlignable()) {
                i.remove();
            }
        }
        return (Element[])result.toArray(new Element[result.size()]);
    }
}

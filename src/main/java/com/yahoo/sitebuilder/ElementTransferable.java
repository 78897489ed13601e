/*
 * Carries copies of selected elements through cut and copy within the running program. The
 * constructor snapshots the given elements into a Wrapper, whose copies carry locations converted
 * to the top-level page's coordinates. The flavor methods then hand out that single wrapper, but
 * only for DATA_FLAVOR, which they match by identity.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.SwingUtilities;

/**
 * Manages the transfer of elements on cut and copy operations.
 */
public class ElementTransferable implements Transferable {
    /**
     * Holds the copied elements index for index with the input array; a null array fails on its
     * length.
     */
    public static class Wrapper {
        public Element[] elements;

        public Wrapper(Element[] elements) {
            this.elements = new Element[elements.length];
            for (int i = 0; i < elements.length; i++) {
                Element element = elements[i];
                // Table cell text becomes a standalone TextElement carrying the same data; every
                // other element is cloned.
                if (element instanceof TableElement.TableText) {
                    element = new TextElement();
                    element.setDataFrom(elements[i]);
                } else {
                    element = (Element)elements[i].clone();
                }

                // make sure coordinates are stored relative to top-level component
                element.setLocation(SwingUtilities.convertPoint(elements[i].getParent(),
                                                                elements[i].getElementX(),
                                                                elements[i].getElementY(),
                                                                elements[i].getTopLevelPage()));

                this.elements[i] = element;
            }
        }
    }

    /**
     * A JVM-local object reference flavor, so receivers get the Wrapper object itself rather than
     * a serialized form.
     */
    public static final DataFlavor
        DATA_FLAVOR = new DataFlavor(
            "application/x-java-jvm-local-objectref;class=" + Wrapper.class.getName(), null);

    private Wrapper wrapper;

    public ElementTransferable(Element[] elements) {
        wrapper = new Wrapper(elements);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Identity comparison: only this DATA_FLAVOR instance is accepted, and any other flavor
        // throws.
        if (flavor == DATA_FLAVOR) {
            return wrapper;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DATA_FLAVOR };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return (flavor == DATA_FLAVOR);
    }
}

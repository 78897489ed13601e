package com.yahoo.sitebuilder.draganddrop;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of a <code>Transferable</code> that transfers arbitrary
 * objects.
 */
public class ObjectTransferable implements Transferable {

    /**
     * Keyed by DataFlavor; every value is the transfer data for that flavor.
     */
    private Map objects;

    /**
     * Create a new <code>ObjectTransferable</code> with the specified
     * <code>DataFlavor</code> and object.
     */
    public ObjectTransferable(DataFlavor flavor, Object object) {
        if (object == null || flavor == null) {
            throw new NullPointerException();
        }

        // HashMap compares DataFlavors with equals(), so any equal flavor finds the object.
        objects = new HashMap();
        objects.put(flavor, object);
    }

    /**
     * Create a new <code>ObjectTransferable</code> with the
     * specified <code>DataFlavor</code>/object mappings.
     * 
     * @param    objects        a mapping between <code>DataFlavor</code>s and objects
     */
    public ObjectTransferable(Map objects) {
        if (objects == null) {
            throw new NullPointerException();
        }

        // HashMap compares DataFlavors with equals(), so any equal flavor, such as a new instance
        // from getDataFlavor, finds the object.
        this.objects = new HashMap(objects);
    }

    /**
     * Implementation of {@link Transferable#getTransferData}
     */
    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException {

        Object result = objects.get(flavor);

        // A null value means there is no mapping for this flavor.
        if (result == null) {
            throw new UnsupportedFlavorException(flavor);
        }

        return result;
    }

    /**
     * Implementation of {@link Transferable#getTransferDataFlavors}
     */
    public DataFlavor[] getTransferDataFlavors() {
        Set flavors = objects.keySet();
        return
            (DataFlavor[])flavors.toArray(new DataFlavor[flavors.size()]);
    }

    /**
     * Implementation of {@link Transferable#isDataFlavorSupported}
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return objects.containsKey(flavor);
    }
    
    /**
     * Returns a <code>DataFlavor</code> for the specified <code>Class</code>.
     * This <code>DataFlavor</code> can be used to identify the <code>Class</code>
     * when passed to one of the getter methods in <code>Transferable</code>.
     */
    public static DataFlavor getDataFlavor(Class clazz) {
        // The JVM-local MIME type means the object is handed over by reference within this JVM,
        // without serialization. Each call returns a new instance.
        return new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType + ";" +
            "class=\"" + clazz.getName() + "\"",
            null);
    }
}

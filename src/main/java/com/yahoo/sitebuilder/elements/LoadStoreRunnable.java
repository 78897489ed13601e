/*
 * Fills a store element with the current value of one product field, choosing the display from the
 * field's runtime type: an image, an option control, formatted text, or an empty placeholder when
 * the product or field type is not handled. Add-on properties that publishing reads are changed on
 * the calling thread while holding the element's monitor, the same lock held by the element's
 * synchronized publish and setEmptyAddOnProperties. Swing component work is handed to the event
 * thread: image, string and empty cases block with Util.invokeAndWait, while the option case is
 * only queued with invokeLater. It is run either inline or from a background loader thread by
 * StoreCustomElement.updateData, and ends by toggling the selection of a selected element.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.store.Inscription;
import com.yahoo.sitebuilder.store.Monogram;
import com.yahoo.sitebuilder.store.Option;
import com.yahoo.sitebuilder.store.StoreImageField;
import com.yahoo.sitebuilder.store.StoreOptionField;
import com.yahoo.sitebuilder.store.StoreProduct;
import com.yahoo.sitebuilder.store.StoreProductField;
import com.yahoo.sitebuilder.store.StoreStringField;

import java.awt.Dimension;

import javax.swing.SwingUtilities;

/**
 * One load request for one element; a null product leads to the empty appearance rather than an
 * error.
 */
class LoadStoreRunnable implements Runnable {

    StoreProduct product;
    /**
     * Requested resize flag; the image branch may turn it off for this run, so an image whose path
     * has not changed keeps its current size.
     */
    final boolean rawUpdateSize;
    final PropertySet propertySet;
    final String body;
    final StoreCustomElement element;

    public LoadStoreRunnable(StoreCustomElement element, StoreProduct product, boolean rawUpdateSize, PropertySet propertySet, String body) {
        this.element = element;
        this.rawUpdateSize = rawUpdateSize;
        this.propertySet = propertySet;
        this.body = body;
        this.product = product;
    }

    public void run() {
        // Local copy because the field is final and the image branch may narrow it.
        boolean updateSize = rawUpdateSize;
        if (product != null) {
            // The field name comes from the element's "productField" add-on property; a result of
            // none of the three handled types falls through to the empty branch.
            final StoreProductField field =
                product.getField((String) element.getAddOnPropertySet().getProperty("productField"));

            if (field instanceof StoreImageField) {
                // Locking the element keeps publish, which is synchronized on the same object,
                // from seeing a half-written set of class, publish.local and previewText
                // properties.
                synchronized (element) {
                    element.setOverlappable(true);
                    propertySet.setProperty("object.class", "image");
                    propertySet.setProperty("publish.local", String.valueOf(true));
                    // An image-less field yields an empty path, so previewText becomes "".
                    String linkString = (field.getValue() != null) ? ((LocalAsset) field.getValue()).getRelativePath() : "";
                    if (propertySet.getProperty("previewText") != null) {
                        // Example: previewText "img/a.gif" and new path "img/a.gif" give false, so
                        // the size is kept; a different path leaves the requested flag unchanged.
                        updateSize = updateSize && (!propertySet.getProperty("previewText").equals(linkString));
                    }
                    propertySet.setProperty("previewText", linkString);
                }

                // Effectively final copy so the anonymous Runnable can read it.
                final boolean finalUpdateSize = updateSize;
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        if (field.getValue() == null) {
                            element.setEmptyAppearance(true);
                        } else {
                            element.setImage((ImageAsset) field.getValue(), finalUpdateSize);
                        }
                        if (element.getPage() != null) {
                            element.getPage().validateElementLocations();
                        }
                    }
                });

            } else if (field instanceof StoreOptionField) { //for select element
                // Unlike the other branches this does not wait, so the selection toggle at the end
                // of run and the caller's afterAction may execute before the option controls are
                // built.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Read before the components are removed, so the editor that was active
                        // can be put back into edit mode once the controls exist again.
                        Element currentEditor = Element.getCurrentEditor();
                        element.removeComponents();
                        element.setEmptyAppearance(false);
                        // The "key" property names which option of the field this element shows.
                        String key = (String) element.addOnProperties.get("key");

                        Option option = ((StoreOptionField) field).getOption(key);

                        // An unknown key empties the add-on properties and shows the placeholder
                        // instead of building controls.
                        if (option != null) {
                            if (option instanceof Monogram) {
                                element.createMonogramOption(key);
                            } else if (option instanceof Inscription) {
                                element.createInscriptionOption((Inscription) option);
                            } else {
                                element.createSelectOption(option);
                            }

                            // The preferred size is applied only once the element is displayable;
                            // otherwise the current size stays.
                            if (element.isDisplayable()) {
                                Dimension dim = element.getPreferredSize();
                                element.setElementSize(dim);
                            }

                            element.validate();
                            element.revalidate();

                            if (element.getPage() != null) {
                                element.getPage().validateElementLocations();
                            }
                            if (currentEditor != null) {
                                currentEditor.setEditMode(true);
                            }
                        } else {
                            element.setEmptyAddOnProperties();
                            element.setEmptyAppearance(true);
                        }
                    }
                });
            } else if (field instanceof StoreStringField) {
                synchronized (element) {
                    element.setOverlappable(true);
                    // Text is written into previewText before the event-thread work runs.
                    propertySet.setProperty("previewText", field.getValue().toString());
                    propertySet.setProperty("publish.local", String.valueOf(true));
                    propertySet.setProperty("object.class", "string");
                }

                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        // An empty string value shows the placeholder instead of a text block.
                        if ("".equals(field.getValue())) {
                            element.setEmptyAppearance(true);
                        } else {
                            // The field's format is stored first because replaceVariables below
                            // reads it through the composite property set.
                            element.getAddOnPropertySet().setProperty("format", ((StoreStringField) field).getFormat().toString());
                            // The Body template gets its variables filled from the composite
                            // properties and is trimmed before display.
                            element.setTextElement(
                                AddOnElement.replaceVariables(body, element.getCompositePropertySet(null)).trim());
                        }
                        if (element.getPage() != null) {
                            element.getPage().validateElementLocations();
                        }
                    }
                });
            } else { // Unrecognized field type
                // Unhandled field type: same empty treatment as a missing product.
                element.setEmptyAddOnProperties();
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        element.setEmptyAppearance(true);
                    }
                });
            }
        } else {
            element.setEmptyAddOnProperties();
            Util.invokeAndWait(new Runnable() {
                public void run() {
                    element.setEmptyAppearance(true);
                }
            });
        }
        // A selected element is deselected and reselected on the event thread after its content
        // has changed.
        if (element.isSelected()) {
            Util.invokeAndWait(new Runnable() {
                public void run() {
                    element.setSelected(false);
                    element.setSelected(true);
                }
            });
        }
    }
}

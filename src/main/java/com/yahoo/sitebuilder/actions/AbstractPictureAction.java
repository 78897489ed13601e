package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.PictureElement;

/**
 * Abstract superclass for all actions that only work if all selected
 * elements are pictures.
 */
public abstract class AbstractPictureAction extends AbstractElementAction {
    private PictureElement pictureElement;

    /**
     * Create an instance of the action.
     *
     * @param  window the source window
     * @param  key the action key
     */
    public AbstractPictureAction( SiteBuilderWindow window, String key ) {
        super(window, key);
    }

    /**
     * Enabled only when every selected element is a picture. An empty array passes the loop and
     * enables the action, while null disables it.
     */
    public void selectedElementsChanged( Element[] elements ) {
        // Whatever state the superclass sets is overwritten by the picture check below.
        super.selectedElementsChanged(elements);
        if (elements != null) {
            for (int i = 0; i < elements.length; ++i) {
                if (!(elements[i] instanceof PictureElement)) {
                    setEnabled(false);
                    return;
                }
            }
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }
}

package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.Page;

/**
 * Receives the page made by a template wizard once the wizard has finished.
 */
public interface WizardCompletionListener {

    /**
     * Called with the page the wizard made.
     */
    public void wizardComplete(Page page);
}

package com.yahoo.sitebuilder.wizards;

import java.util.EventListener;

/**
 * Told when a wizard moves to another step.
 */
public interface StepChangeListener extends EventListener {

    /**
     * Called after the wizard has moved to a new step.
     */
    public void stepChanged(StepChangeEvent e);
}

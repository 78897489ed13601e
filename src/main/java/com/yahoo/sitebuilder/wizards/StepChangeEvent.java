package com.yahoo.sitebuilder.wizards;

import java.util.EventObject;

/**
 * Reports that a wizard moved from one step to another.
 */
public class StepChangeEvent extends EventObject {
    private String oldStep;
    private String newStep;

    /**
     * @param source the wizard panel that changed step
     * @param oldStep the name of the step left, null for the first step shown
     * @param newStep the name of the step now shown
     */
    public StepChangeEvent(WizardPanel source, String oldStep, String newStep) {
        super(source);
        this.oldStep = oldStep;
        this.newStep = newStep;
    }

    /**
     * Returns the name of the step left, or null if the wizard had shown none before.
     */
    public String getOldStep() {
        return oldStep;
    }

    /**
     * Returns the name of the step now shown.
     */
    public String getNewStep() {
        return newStep;
    }
}

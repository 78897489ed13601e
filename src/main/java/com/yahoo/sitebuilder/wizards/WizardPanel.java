package com.yahoo.sitebuilder.wizards;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * JPanel that organizes JPanels like Wizard pattern, showing one named panel at a time.
 */
public class WizardPanel extends JPanel
{
	/** Defines the properties of the wizard panel as CardLayout */
	private CardLayout	cardLayout;
	
	/** keeps track of the shown panels in order to allow going back */
	private ArrayList<String> seqStep = new ArrayList<String>();
	
	/** action stored for callers to run after the wizard */
	private Runnable afterAction; 
	
	private Map<String,JPanel> panels = new HashMap<String,JPanel>();
	
	private ArrayList<StepChangeListener> stepChangeListener;
	
	public WizardPanel() {
		super();
		cardLayout = new CardLayout();
		setLayout(cardLayout);
	}
		
	/**
	 * Adds the panel under the given name.
	 */
	public void addPanel(JPanel panel, String name) {
		if (panel != null) {
			add(panel, name);	// adds the JPanel to the CardLayout controlled by this JPanel
			// A second panel under the same name replaces the first in the map used for focus.
			panels.put(name,panel);
		}
	}

	/**
	 * Get the current name of panel which was lastly displayed (top of stack)
	 */
	public String getCurrentStep(){
		if(seqStep.size()>0) return seqStep.get(seqStep.size() - 1);
		return null;
	}
	
	/**
	 * Asks CardLayout to show just previous JPanel. Name of JPanel to be shown
	 * is the last step, before the lastly shown JPanel
	 */
	public void showPreviousPanel() {
		// Precondition: at least one step has been shown, or remove throws. Popping the only entry
		// leaves the current card on screen and the history empty.
		String currentStep = seqStep.remove(seqStep.size() - 1);	// Remove drops the element and returns current step
		if (seqStep.size() > 0) {
			// Only showPanel notifies step listeners; going back does not.
			String newStep = seqStep.get(seqStep.size() - 1);
			cardLayout.show(this, newStep);
			JPanel panel = panels.get(newStep);
			if(panel != null) {
				// Focus moves to the first focusable component of the panel being revealed.
				Component firstComponent = panel.getFocusTraversalPolicy().getFirstComponent(panel);
				if (firstComponent != null) {
					firstComponent.requestFocus();
				}
			}
		}
	}
	
	/**
	 * Asks CardLayout to show the JPanel with the specified name.
	 * @param panelName name of the JPanel to be shown
	 */
	public void showPanel(String panelName) {
		String oldStep = null;
		if(seqStep.size()>0)
			oldStep = seqStep.get(seqStep.size()-1);
		cardLayout.show(this, panelName);
		JPanel panel = panels.get(panelName);
		if(panel != null) {
			Component firstComponent = panel.getFocusTraversalPolicy().getFirstComponent(panel);
			if (firstComponent != null) {
				firstComponent.requestFocus();
			}
		} 
		// The name is pushed even if it repeats the current step, so each call adds one back step.
		seqStep.add(panelName);
		// Runs after the push, so listeners see getCurrentStep() equal to newStep; oldStep is null
		// on the first call.
		fireStepChanged(oldStep,panelName);
	}
	
	/**
	 * Adds stepChangeListener
	 */
	public void addStepChangeListener(StepChangeListener listener){
		if(stepChangeListener == null){
			stepChangeListener = new ArrayList<StepChangeListener>();
		}
		stepChangeListener.add(listener);
	}
	
	/**
	 * Removes stepChangeListener
	 */
	public void removeStepChangeListener(StepChangeListener listener){
		if(stepChangeListener == null)
			return;

		stepChangeListener.remove(listener);
	}

	/**
	 * Fires StepChanged
	 */
	protected void fireStepChanged(String oldStep, String newStep){
        if(stepChangeListener == null)
        	return;
        
        StepChangeEvent e = new StepChangeEvent(this,oldStep,newStep);
        // Iterates by index, so a listener added during dispatch is called in the same pass.
        for(int i=0;i<stepChangeListener.size();i++)
        {
        	stepChangeListener.get(i).stepChanged(e);
        }
    }
	
	/**
	 * Ask CardLayout to show first JPanel added
	 */
	public void showFirstPanel() {
		// Does not change the back history, so getCurrentStep may still name another panel.
		cardLayout.first(this);
	}

	public void setAfterAction(Runnable afterAction) {
		this.afterAction = afterAction;
	}
	
	public Runnable getAfterAction() {
		return afterAction;
	}
}

package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * Abstract superclass for toggle actions on the selected elements that support text attributes
 * (bold, italic, underline, alignment), enabled like AbstractTextAction.
 * The state is published as the SELECTED_KEY value, so a check-box menu item or a toggle button
 * made from the action shows it; change listeners are told as well.
 */
public abstract class AbstractTextToggleAction extends AbstractTextAction implements ToggleAction {

    /**
     * Created on first use, because the superclass constructor already updates the action (and
     * subclasses may set the state from there) before the fields of this class are initialized.
     */
    private AbstractToggleAction.ToggleSupport toggle;

    /**
     * Create an instance of the toggle action.
     *
     * @param  window the source window
     * @param  key the action key
     */
    public AbstractTextToggleAction( SiteBuilderWindow window, String key ) {
        super(window, key);
        // Publish the state so that components made from this action show a check box.
        super.putValue(SELECTED_KEY, Boolean.valueOf(getState()));
    }

    public boolean getState() {
        return toggle().getState();
    }

    /**
     * Sets the state, tells the change listeners if it changed and updates the components bound to
     * this action.
     *
     * @param state true to switch the toggle on
     */
    public void setState( boolean state ) {
        toggle().setState(state);
        super.putValue(SELECTED_KEY, Boolean.valueOf(state));
    }

    public int getType() {
        return toggle().getType();
    }

    /**
     * Sets how the toggle is shown: ToggleAction.CHECK_BOX (the default) for a toggle switched on
     * and off on its own, ToggleAction.RADIO_BUTTON for one choice of a group, such as an
     * alignment.
     *
     * @param type ToggleAction.CHECK_BOX or ToggleAction.RADIO_BUTTON
     * @throws IllegalArgumentException for any other value
     */
    protected void setType( int type ) {
        toggle().setType(type);
    }

    public void addChangeListener( ChangeListener l ) {
        toggle().addChangeListener(l);
    }

    public void removeChangeListener( ChangeListener l ) {
        toggle().removeChangeListener(l);
    }

    /**
     * A bound check-box menu item or toggle button writes its own new selection into SELECTED_KEY
     * as soon as it is clicked, before the action runs. Such a value is not kept, because the
     * action decides the state; the components are set back to the state once the action has run.
     */
    public void putValue( String key, Object newValue ) {
        if (SELECTED_KEY.equals(key) && !toggle().isState(newValue)) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    firePropertyChange(SELECTED_KEY, Boolean.valueOf(!getState()),
                        Boolean.valueOf(getState()));
                }
            });
            return;
        }
        super.putValue(key, newValue);
    }

    private AbstractToggleAction.ToggleSupport toggle() {
        if (toggle == null) {
            toggle = new AbstractToggleAction.ToggleSupport(this);
        }
        return toggle;
    }
}

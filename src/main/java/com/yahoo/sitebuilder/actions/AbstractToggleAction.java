package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Abstract superclass for toggle actions that do not depend on a page, a site or a selection.
 * The state is kept in the action and published as its SELECTED_KEY value, so a check-box menu
 * item or a toggle button made from the action shows it; change listeners are told as well.
 */
public abstract class AbstractToggleAction extends AbstractAction implements ToggleAction {

    /**
     * Created on first use, because the superclass constructors may already set the state before
     * the fields of this class are initialized.
     */
    private ToggleSupport toggle;

    /**
     * Create an instance of the toggle action, initially off.
     *
     * @param  window the source window
     * @param  key the action key
     */
    public AbstractToggleAction( SiteBuilderWindow window, String key ) {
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

    private ToggleSupport toggle() {
        if (toggle == null) {
            toggle = new ToggleSupport(this);
        }
        return toggle;
    }

    /**
     * The state, type and change listeners of a toggle action. The toggle base classes share it,
     * as they differ only in the action class they extend.
     */
    static final class ToggleSupport {
        private final List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
        /** One event, whose source is the action, serves every notification. */
        private final ChangeEvent changeEvent;
        private boolean state;
        private int type = ToggleAction.CHECK_BOX;

        ToggleSupport( Action action ) {
            changeEvent = new ChangeEvent(action);
        }

        boolean getState() {
            return state;
        }

        /**
         * Stores the state. The listeners are told only of an actual change, in the order they
         * were added; a listener may remove itself while being told.
         */
        void setState( boolean state ) {
            if (state != this.state) {
                this.state = state;
                ChangeListener[] listeners =
                    changeListeners.toArray(new ChangeListener[changeListeners.size()]);
                for (int i = 0; i < listeners.length; i++) {
                    listeners[i].stateChanged(changeEvent);
                }
            }
        }

        int getType() {
            return type;
        }

        /**
         * Only ToggleAction.CHECK_BOX and ToggleAction.RADIO_BUTTON are accepted.
         */
        void setType( int type ) {
            if (type != ToggleAction.CHECK_BOX && type != ToggleAction.RADIO_BUTTON) {
                throw new IllegalArgumentException("unsupported toggle type: " + type);
            }
            this.type = type;
        }

        void addChangeListener( ChangeListener l ) {
            changeListeners.add(l);
        }

        void removeChangeListener( ChangeListener l ) {
            changeListeners.remove(l);
        }

        /**
         * Whether a SELECTED_KEY value equals the state.
         */
        boolean isState( Object selected ) {
            return Boolean.valueOf(state).equals(selected);
        }
    }
}

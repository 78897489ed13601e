package com.yahoo.sitebuilder;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Progress of a long operation, such as an upload or a download, as a current value out of a
 * maximum. The operation sets the values from its own thread; each change is reported to the
 * change listeners on that same thread, so listeners that touch Swing components must pass the
 * work on to the event thread.
 */
public class ProgressTracker {
    private int currentValue;
    private int maximum;
    private EventListenerList listeners = new EventListenerList();

    /**
     * Creates a tracker at 0 out of 0.
     */
    public ProgressTracker() {
    }

    /**
     * Adds a listener told of every change of the current value or the maximum.
     */
    public void addChangeListener(ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }

    public synchronized int getCurrentValue() {
        return currentValue;
    }

    /**
     * Sets the amount done so far and notifies the listeners.
     */
    public void setCurrentValue(int currentValue) {
        synchronized (this) {
            this.currentValue = currentValue;
        }
        fireStateChanged();
    }

    public synchronized int getMaximum() {
        return maximum;
    }

    /**
     * Sets the amount of work in all and notifies the listeners.
     */
    public void setMaximum(int maximum) {
        synchronized (this) {
            this.maximum = maximum;
        }
        fireStateChanged();
    }

    /**
     * Listeners run outside the lock, so one may read the values without blocking a writer.
     */
    private void fireStateChanged() {
        ChangeListener[] list = listeners.getListeners(ChangeListener.class);
        if (list.length == 0)
            return;
        ChangeEvent event = new ChangeEvent(this);
        for (int i = 0; i < list.length; i++) {
            list[i].stateChanged(event);
        }
    }
}

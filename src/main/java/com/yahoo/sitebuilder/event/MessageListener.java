package com.yahoo.sitebuilder.event;

import java.util.EventListener;

/**
 * Told when the current message changes.
 */
public interface MessageListener extends EventListener {

    /**
     * Called after the current message has changed.
     */
    public void messageChanged(MessageEvent e);
}

package com.yahoo.sitebuilder.event;

import com.yahoo.sitebuilder.messaging.Message;

import java.util.EventObject;

/**
 * Reports that the message shown to the user has changed.
 */
public class MessageEvent extends EventObject {
    private Message newMessage;

    /**
     * @param source what sent the event; the message manager passes its class, as it works
     *               through static methods
     * @param newMessage the message now current
     */
    public MessageEvent(Class source, Message newMessage) {
        super(source);
        this.newMessage = newMessage;
    }

    /**
     * Returns the message now current.
     */
    public Message getNewMessage() {
        return newMessage;
    }
}

package com.yahoo.sitebuilder;

import java.io.IOException;

/**
 * Thrown when an asset or element cannot be published. It wraps the I/O failure that stopped
 * the publish; the message is that failure's message.
 */
public class PublishException extends Exception {

    /**
     * @param cause the I/O failure that stopped the publish
     */
    public PublishException(IOException cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * @param message why the publish stopped, for subclasses that wrap no I/O failure
     */
    protected PublishException(String message) {
        super(message);
    }
}

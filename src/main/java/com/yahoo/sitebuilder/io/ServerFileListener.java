package com.yahoo.sitebuilder.io;

/**
 * Receives the result of an asynchronous server file request (read, write, list or image
 * read), made through the ServerFile methods that take a listener. The listener is called on
 * the worker thread that ran the request, or at once on the caller's thread when the answer was
 * cached.
 */
public interface ServerFileListener {

    /**
     * Called when a request has finished, successfully or not.
     *
     * @param source the file the request was about
     * @param command the request: ServerFile.COMMAND_READ, COMMAND_WRITE, COMMAND_LIST or
     *                COMMAND_READ_IMAGE
     * @param resultCode ServerFile.RESULT_SUCCESS on success, otherwise one of the other
     *                   ServerFile.RESULT_ codes
     * @param response on success the result of the command (an InputStream for a read, the
     *                 ServerFile[] of a list, the Image of an image read, the file itself for a
     *                 write); on failure the Throwable that stopped it
     */
    public void requestCompleted(ServerFile source, int command, int resultCode, Object response);
}

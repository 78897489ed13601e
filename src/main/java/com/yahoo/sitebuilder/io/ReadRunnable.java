package com.yahoo.sitebuilder.io;

import java.io.InputStream;

/**
 * Opens a server file for reading on a worker thread and hands the InputStream to the listener,
 * which reads and closes it.
 */
class ReadRunnable implements Runnable {
    private ServerFile file;
    private ServerFileListener listener;

    /**
     * @param file the file to read
     * @param listener told of the result
     */
    public ReadRunnable(ServerFile file, ServerFileListener listener) {
        this.file = file;
        this.listener = listener;
    }

    public void run() {
        InputStream in;
        try {
            in = file.getInputStream();
        } catch (FilestoreException e) {
            ServerFileManager.complete(listener, file, ServerFile.COMMAND_READ, e.getResultCode(), e);
            return;
        } catch (RuntimeException e) {
            ServerFileManager.complete(listener, file, ServerFile.COMMAND_READ,
                ServerFile.RESULT_REMOTE_ERROR, e);
            return;
        }
        ServerFileManager.complete(listener, file, ServerFile.COMMAND_READ, ServerFile.RESULT_SUCCESS, in);
    }

    public String toString() {
        return "read " + file;
    }
}

package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.ProgressTracker;

import java.io.IOException;
import java.io.InputStream;

/**
 * Writes data to a server file on a worker thread, reporting the bytes sent to a progress
 * tracker, and tells the listener when done. The data stream is closed afterwards.
 */
class WriteRunnable implements Runnable {
    private ServerFile file;
    private InputStream data;
    private long length;
    private ServerFileListener listener;
    private ProgressTracker progress;

    /**
     * @param file the file to write; an existing file is replaced
     * @param data the bytes to write
     * @param length the number of bytes to take from data
     * @param listener told of the result
     * @param progress updated as the bytes are sent
     */
    public WriteRunnable(ServerFile file, InputStream data, long length, ServerFileListener listener,
            ProgressTracker progress) {
        this.file = file;
        this.data = data;
        this.length = length;
        this.listener = listener;
        this.progress = progress;
    }

    public void run() {
        try {
            file.write(data, length, false, progress);
        } catch (FilestoreException e) {
            ServerFileManager.complete(listener, file, ServerFile.COMMAND_WRITE, e.getResultCode(), e);
            return;
        } catch (RuntimeException e) {
            ServerFileManager.complete(listener, file, ServerFile.COMMAND_WRITE,
                ServerFile.RESULT_REMOTE_ERROR, e);
            return;
        } finally {
            close();
        }
        ServerFileManager.complete(listener, file, ServerFile.COMMAND_WRITE, ServerFile.RESULT_SUCCESS, file);
    }

    private void close() {
        try {
            data.close();
        } catch (IOException e) {
            // The write itself is over; a failure to close the source changes nothing on the server.
            e.printStackTrace();
        }
    }

    public String toString() {
        return "write " + file;
    }
}

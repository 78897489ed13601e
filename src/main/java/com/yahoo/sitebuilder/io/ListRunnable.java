package com.yahoo.sitebuilder.io;

/**
 * Lists a server directory on a worker thread and hands the ServerFile[] of its entries to the
 * listener.
 */
class ListRunnable implements Runnable {
    private ServerFile file;
    private ServerFileListener listener;

    /**
     * @param file the directory to list
     * @param listener told of the result
     */
    public ListRunnable(ServerFile file, ServerFileListener listener) {
        this.file = file;
        this.listener = listener;
    }

    public void run() {
        ServerFile[] list;
        try {
            list = file.list();
        } catch (FilestoreException e) {
            ServerFileManager.complete(listener, file, ServerFile.COMMAND_LIST, e.getResultCode(), e);
            return;
        } catch (RuntimeException e) {
            ServerFileManager.complete(listener, file, ServerFile.COMMAND_LIST,
                ServerFile.RESULT_REMOTE_ERROR, e);
            return;
        }
        // The listener is called outside the try, so its own failures are not reported to it as
        // a failed listing.
        ServerFileManager.complete(listener, file, ServerFile.COMMAND_LIST, ServerFile.RESULT_SUCCESS, list);
    }

    public String toString() {
        return "list " + file;
    }
}

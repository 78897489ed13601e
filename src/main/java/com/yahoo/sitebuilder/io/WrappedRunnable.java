package com.yahoo.sitebuilder.io;

/**
 * Runs a queued server file request on a worker thread. Anything the request throws is caught
 * and printed here, so one failing request does not end the worker thread and leave the rest of
 * the queue waiting.
 */
class WrappedRunnable implements Runnable {
    private Runnable runnable;

    /**
     * @param runnable the request to run
     */
    public WrappedRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public void run() {
        try {
            runnable.run();
        } catch (Throwable t) {
            System.err.println("server file request failed: " + runnable);
            t.printStackTrace();
        }
    }
}

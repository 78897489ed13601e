package com.yahoo.sitebuilder;

/**
 * An action that runs in the background, such as publishing one asset. A caller starts it,
 * may wait for it or cancel it, and reads its result once it is done.
 *
 * @see AbstractAsynchronousAction
 */
public interface AsynchronousAction {

    /**
     * Starts the action in the background. An action can be started only once.
     */
    public void start();

    /**
     * Blocks until the action has completed or been cancelled. Returns at once if the action
     * was never started.
     *
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public void waitFor() throws InterruptedException;

    /**
     * Asks the action to stop as soon as it can. A cancelled action cannot be restarted.
     */
    public void cancel();

    /**
     * Returns the result of the completed action: a Throwable when it failed, otherwise
     * whatever the action produced (for example a Set of changed paths), or null after a cancel.
     */
    public Object getResult();
}

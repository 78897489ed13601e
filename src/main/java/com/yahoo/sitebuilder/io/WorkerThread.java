package com.yahoo.sitebuilder.io;

/**
 * Thread responsible for handling a unit of work.
 * The thread is started in ServerFileManager#enqueue().
 */
class WorkerThread extends java.lang.Thread {
	/**
	 * Constructor with explicit name for this thread
	 * @param name name of this thread
	 */
	public WorkerThread(String name) {
		super(name);
	}

	/**
	 * @see Runnable#run()
	 */
	public void run() {
		try {
			while (true) {
				//wait for jobs in the queue
				Runnable nextRequest = null;
				// The next request is taken from the head of the queue under its lock. wait
				// releases the lock until enqueue calls notifyAll, and the loop checks the queue
				// again after waking.
				synchronized (ServerFileManager.requestQueue) {
					while (nextRequest == null) {
						if (ServerFileManager.requestQueue.size() == 0) {
							ServerFileManager.requestQueue.wait();
						} else {
							nextRequest = (Runnable) ServerFileManager.requestQueue.elementAt(0);
							ServerFileManager.requestQueue.removeElementAt(0);
						}
					}
				}

				// Runs outside the queue lock so enqueue is not blocked. An exception thrown here
				// ends this thread.
				nextRequest.run();
			}
		} catch (InterruptedException ie) {
		} 
		finally { //just in case we leave the while loop
			// Always reached on exit, so the next enqueue can start a new worker.
			ServerFileManager.decrementThreadCount();
			System.out.println("*********** WORKERTHREAD EXITING");
		}
	}
}

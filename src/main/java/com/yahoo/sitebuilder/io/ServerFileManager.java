package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.ProgressTracker;

import java.awt.Image;
import java.io.InputStream;
import java.util.Vector;

/**
* Queues server file requests for the worker threads.
*/
class ServerFileManager {
    // single queue of pending requests,
    // the worker threads take their work from it
    //
    static Vector requestQueue = new Vector();
    private static int pendingRequestCount;

    //threads begin working in the queue as soon as they have been initialized
    //
    private static final int WORKER_THREAD_COUNT = 1;
    /**
     * Guarded by the class monitor, since enqueue and decrementThreadCount are both static
     * synchronized.
     */
    static int workerThreadCount = 0;

    /**
    * used to list the contents of a remote directory
    */
    public static void list(ServerFile file, ServerFileListener requester) {
        enqueue(requester, new ListRunnable(file, requester));
    }

    /**
    * used to read the contents of a remote file
    */
    public static void read(ServerFile file, ServerFileListener requester) {
        enqueue(requester, new ReadRunnable(file, requester));
    }

    /**
    * used to read the contents of a remote file (in the form of an image)
    */
    public static void readImage(ServerFile file, int maxWidth, int maxHeight, ServerFileListener listener) {
        // The file's lock is held for the cache lookup and both checks, so they see one cache
        // state.
        synchronized (file.getLock()) {
            // check the cache for the image
            //
            Object resp = ServerFile.imageCache.get(new ServerFile.ImageDescriptor(file, maxWidth, maxHeight));
 
            //
            // handle previous failure
            //
            if (resp == ServerFile.FAILED) {
                // A cached failure is answered at once on the caller's thread, and no new read is
                // queued.
                ServerFileManager.complete(listener, file, 4, 52, new Exception("cached failure"));
                return;
            }

            //
            // get the image
            //
            Image img = (Image) resp;
            if (img != null) {
                // A cache hit calls the listener synchronously; only a miss reaches the worker
                // queue.
                ServerFileManager.complete(listener, file, 4, 10, img);
                return;
            }
        }

        // This enqueue runs after the file lock is released, so that lock is never held while the
        // manager and queue locks are taken.
        enqueue(listener, new ReadImageRunnable(file, maxWidth, maxHeight, listener));
    }

    /**
    * used for writing data to a remote file
    */
    public static ProgressTracker write(ServerFile file, InputStream data, long length, ServerFileListener requester) {
        ProgressTracker progress = new ProgressTracker();

        // The caller gets the tracker back before the queued write has started.
        enqueue(requester, new WriteRunnable(file, data, length, requester, progress));

        return progress;
    }

    /**
    * Adds this request to the queue
    */
    private static synchronized void enqueue(ServerFileListener requester, Runnable runr) {
        // if not enough threads are running, add the required number
        //
        while (workerThreadCount < WORKER_THREAD_COUNT) {
            // The count is raised before start. With WORKER_THREAD_COUNT at 1, requests run one at
            // a time in the order they were queued.
            workerThreadCount++;
            new WorkerThread("WorkerThread-" + workerThreadCount).start();
        }

        // notifyAll must be called while holding the queue's monitor.
        synchronized (requestQueue) {
            // add self to the requestQueue
            //
            requestQueue.addElement(new WrappedRunnable(runr));

            // notify any threads of the new element in the queue
            //
            requestQueue.notifyAll();
        }
    }

    /**
    * decrement the number of worker threads
    */
    synchronized static void decrementThreadCount() {
        // Called when a worker exits, so the next enqueue starts a replacement.
        workerThreadCount--;
    }

    /**
    * convenience method for notifying listeners
    */
    static void complete(ServerFileListener listener, ServerFile source, int origin, int status, Object response) {
        // The listener runs on whichever thread calls this.
        listener.requestCompleted(source, origin, status, response);
    }
}

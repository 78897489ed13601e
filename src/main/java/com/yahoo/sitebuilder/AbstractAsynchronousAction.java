package com.yahoo.sitebuilder;

/**
 * A convenience class for implementing actions that are executed
 * asynchronously. Subclasses will take advantage of the functionality
 * provided by this class and should place their functionality in the
 * {@link Runnable#run run} method.
 */
public abstract class AbstractAsynchronousAction extends Thread implements AsynchronousAction
  {

  /**
   * Set only by cancel(), and only when showCancelWarning() agrees. Once true it is never reset,
   * so a cancelled action cannot be resumed.
   */
  private volatile boolean die;
  private Object result;

  /**
   *  Constructs a new asynchronous action. Subclasses should execute their
   *  actions by implementing the {@link Runnable#run run} method.
   */
  public AbstractAsynchronousAction()
    {
    // Every action runs in the application's shared thread group under a fixed thread name.
    super (ApplicationFrame.THREAD_GROUP, "AbstractAsynchronousAction");
    }

  /**
   *  Waits for this asynchronous action to complete execution. When a
   *  caller invokes the <code>waitFor</code> method on an asynchronous
   *  action, it is put on <i>hold</i> until the action either completes
   *  or is {@link #cancel cancelled}.
   *
   *  @throws InterruptedException if an <code>InterruptedException</code>
   *          occurs while waiting for the action to complete
   */
  public void waitFor() throws InterruptedException
    {
    // Thread.join also returns at once if the action was never started.
    join();
    }

  /**
   *  Used by subclasses to check whether or not the action has been cancelled. 
   *  Subclasses implementing the {@linkplain Runnable#run run} method should 
   *  check this method regularly so they can gracefully cancel their operation.
   *
   *  @return <code>true</code> if the operation has been cancelled
   */
  protected final boolean cancelled()
    {
    return die;
    }

  /**
   *  Informs the action to cancel itself as soon as possible, if possible.
   *  Note that once the action is cancelled, it cannot be restarted.
   *
   *  @see #showCancelWarning
   */
  public void cancel()
    {
    // Cancelling only raises a flag and never interrupts the thread. run() has to poll cancelled()
    // for it to take effect.
    if (showCancelWarning())
      {
      die = true;
      }
    }

  /**
   *  Returns <code>true</code> when this asynchronous action may be 
   *  cancelled. Subclasses may override this method, for example to 
   *  inform the user of the consequences of cancelling, and return 
   *  <code>false</code> to keep the action running.
   *  
   *  @return <code>true</code> if the action should be cancelled
   */
  protected boolean showCancelWarning()
    {
    return true;
    }

  /**
   *  Returns <code>true</code> when this asynchronous action is completed,
   *  whether successful or not.
   *
   *  @return <code>true</code> if the action has been completed
   */
  public boolean isComplete()
    {
    // Also true before start() is called, because an unstarted thread is not alive.
    return (!isAlive());
    }

  /**
   *  Stores the result of the action so it may be retrieved by clients.
   *
   *  @param result  the result of this action
   */
  protected void setResult(Object result)
    {
    this.result = result;
    }

  // access javadoc inherited from interface
  public Object getResult()
    {
    // After a cancel this returns null, even if setResult was called before or after it.
    return (die ? null : result);
    }
  }

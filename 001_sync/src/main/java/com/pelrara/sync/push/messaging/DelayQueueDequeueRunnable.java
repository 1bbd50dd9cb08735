package com.pelrara.sync.push.messaging;

import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.DelayQueue;
import com.pelrara.sync.util.ThreadPool;

import java.util.List;

/**
 * This class should be subclassed and then
 * {@link #processDequeuedObject(Object)} should be implemented. In general,
 * that method will get the Listener (by searching using the UserID and
 * DeviceID), and then do something with it.
 */
public abstract class DelayQueueDequeueRunnable implements Runnable {
    /**
     * Unique object that gets enqueued once during
     * {@link #shutdown(boolean, long)} processing.
     */
    private static final Object SHUTDOWN_OBJ = new Object();

    /**
     * The contained DelayQueue.
     */
    private final DelayQueue dq;

    /**
     * <code>true</code> if {@link #shutdown(boolean, long)} has been called and
     * we should shutdown
     */
    private boolean bShutdown = false;

    /**
     * <code>true</code> if a dequeued item is currently being processed.
     */
    private boolean isProcessingDequeuedItem = false;

    /**
     * The thread that this Runnable is running on.
     */
    private Thread runningThread = null;

    /**
     * <code>true</code> if <code>this.run()</code> is currently running.
     */
    private boolean isRunnableRunning = false;

    /**
     * Used for waiting on <code>this.run()</code> to end. When the
     * <code>run()</code> method ends, {@link #shutdownWaitObj} would be
     * notified all.
     */
    private final Object shutdownWaitObj = new Object();

    /**
     * Sole ctor.
     * @param dqName
     *            the name of this Delay Queue.
     */
    protected DelayQueueDequeueRunnable(String dqName) {
        super();
        dq = new DelayQueue(dqName);
    }

    /**
     * Starts up <code>this</code>. <code>this.run()</code> will not be called,
     * should be managed separately.
     */
    public void startup() {
        // Resets all state flags so the object can be used again after a shutdown. The queue
        // itself is not recreated.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.push.messaging", "DelayQueueDequeueRunnable", "startup", 48, 0, "Name=" + dq.getName());
        }

        bShutdown = false;
        isProcessingDequeuedItem = false;
        runningThread = null;
        isRunnableRunning = false;

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.push.messaging", "DelayQueueDequeueRunnable", "startup", 53, 0, "Name=" + dq.getName());
        }
    }

    /**
     * Shuts down <code>this</code>, letting the current object finish. Assumes
     * that <code>this.run()</code> has been started.
     *
     * @param msTimeToWait
     *            the maximum amount of time to wait for the internal Thread to
     *            end
     */
    public void shutdown(long msTimeToWait) {
        shutdown(true, msTimeToWait);
    }

    /**
     * Shuts down <code>this</code>. Assumes that <code>this.run()</code> has
     * been started.
     *
     * @param bLetCurrentObjectFinish
     *            <code>true</code> means to give the current item being
     *            dequeued an allotted amount of time to finish. Then whether
     *            finished or not it will try to end the dequeue thread.
     *            <br /> If <code>this.run()</code> is not currently running,
     *            this will be ignored.
     * @param msTimeToWait
     *            the maximum amount of time to wait for the internal Thread to
     *            end
     */
    public void shutdown(boolean bLetCurrentObjectFinish, long msTimeToWait) {
        XLog.clearLoggingContext();
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.push.messaging", "DelayQueueDequeueRunnable", "shutdown", 84, 0, "Name=" + dq.getName(), "Let Current Object Finish? " + bLetCurrentObjectFinish, "Wait up to " + msTimeToWait + "ms");
        }

        long timeStart = System.currentTimeMillis();
        long timeRemaining = msTimeToWait;

        bShutdown = true;
        // Enqueuing a marker with no delay wakes a run() blocked in dequeue(), so the loop can see
        // bShutdown. If the enqueue fails, shutdown below does not wait on shutdownWaitObj.
        final boolean isShutdownObjEnqueued = dq.enqueue(0, SHUTDOWN_OBJ);

        // let (or not) the currently dequeued item finish
        final long timeStartRunningItem = System.currentTimeMillis();
        // Polls every 250 ms while an item is still in processDequeuedObject(), but no longer than
        // msTimeToWait. An interrupt stops the waiting early.
        while (bLetCurrentObjectFinish && isProcessingDequeuedItem && 0 < timeRemaining) {
            try {
                Thread.sleep(250);
            } catch (Exception ignore) {
                break;
            }
            // Time left is always measured from timeStart. For example, with 1000 ms allowed and
            // 600 ms spent here, 400 ms remain for the wait below.
            timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
        }
        final long timeElapsedRunningItem = System.currentTimeMillis() - timeStartRunningItem;

        // wait for run() to finish after SHUTDOWN_OBJ
        final long timeStartShutdownObj = System.currentTimeMillis();
        if (null != runningThread) {
            // first test to see if we should wait on a runnable to finish
            if (!isShutdownObjEnqueued || (runningThread == Thread.currentThread()) || !isRunnableRunning || 0 >= timeRemaining) {
                // do nothing
            } else {
                synchronized (shutdownWaitObj) {
                    // Recomputed inside the lock because isRunnableRunning may have changed before
                    // the lock was taken. run() sets it to false before it notifies, so an exited
                    // run() is never waited on.
                    timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
                    if (isRunnableRunning && 0 < timeRemaining) {
                        try {
                            shutdownWaitObj.wait(timeRemaining);
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
            // Logs a stack dump of the consumer thread when the whole budget was used up. This
            // covers a slow item and a run() that did not end in time.
            if ((System.currentTimeMillis() - timeStart) >= msTimeToWait) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "DelayQueueDequeueRunnable", "shutdown", 137, 0,
                        "Thread " + runningThread.getName() + " took all of or longer than the allotted " + msTimeToWait + "ms to finish.\n" + dq + "\nThread Stack:\n"
                            + ThreadPool.getInstance().getThreadStackByName(8, runningThread.getName()));
                }
            }
            // Cleared even if the thread is still running, so a second shutdown call skips the
            // wait.
            runningThread = null;
        }
        final long timeElapsedShutdownObj = System.currentTimeMillis() - timeStartShutdownObj;

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.push.messaging", "DelayQueueDequeueRunnable", "shutdown", 147, 0, "Name=" + dq.getName(), "Let Current Object Finish? "
                + bLetCurrentObjectFinish, "Wait up to " + msTimeToWait + "ms", "isShutdownObjEnqueued=" + isShutdownObjEnqueued, "Elapsed time already running item: " + timeElapsedRunningItem + "ms",
                "Elapsed time SHUTDOWN_OBJ: " + timeElapsedShutdownObj + "ms", "Elapsed time total: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }

    /**
     * @return the Objects in the contained delay queue.
     */
    public List<Object> getAllObjects() {
        return dq.getAllObjects();
    }

    /**
     * @param tellCmd
     *            The command object to get tellers from for logging.
     */
    public void printStatus(AbstractAddinCommand tellCmd) {
        tellCmd.printMessage("-- " + dq.getName() + " --");
        tellCmd.flushOutputStream();
        dq.printStatus(tellCmd);
    }

    /**
     * Dequeues the contained DelayQueue until shutdown is requested.
     *
     * <p><b>Thread Comment:</b> Dispatch thread data is destroyed after each
     * dequeued item is processed.
     */
    @Override
    public void run() {
        try {
            // Recorded so shutdown() can name the thread and detect being called from it.
            runningThread = Thread.currentThread();
            isRunnableRunning = true;

            while (!bShutdown) {
                try {
                    Object obj = dq.dequeue();
                    // Also set for the marker, which briefly holds shutdown's first wait loop
                    // until the finally block below clears it.
                    isProcessingDequeuedItem = true;

                    // The marker is never passed to processDequeuedObject().
                    if (SHUTDOWN_OBJ.equals(obj)) {
                        // nothing to process; the loop ends once bShutdown is set
                    }
                    else {
                        long timeStart = System.currentTimeMillis();
                        processDequeuedObject(obj);
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "DelayQueueDequeueRunnable", "run", 194, 0,
                                "processDequeuedObject() took " + (System.currentTimeMillis() - timeStart) + "ms");
                        }
                    }
                } catch (InterruptedException ie) {
                    // An interrupt during normal running is logged as an error. After shutdown it
                    // is expected and stays silent.
                    if (!bShutdown) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.push.messaging", "DelayQueueDequeueRunnable", "run", 201, 0, ie);
                        }
                    }
                } catch (Exception e) {
                    if (bShutdown) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "DelayQueueDequeueRunnable", "run", 209, 0, "shutting down caused dequeue() to unexpectedly fail", e);
                        }
                    } else {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.push.messaging", "DelayQueueDequeueRunnable", "run", 213, 0, "Exception caused by dequeue()", e);
                        }
                    }
                } catch (Error e) {
                    if (bShutdown) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "DelayQueueDequeueRunnable", "run", 220, 0, "shutting down caused dequeue() to unexpectedly fail", e);
                        }
                    } else {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.push.messaging", "DelayQueueDequeueRunnable", "run", 224, 0, "Error caused by dequeue()", e);
                        }
                    }
                } finally {
                    // Per-item cleanup runs after every item and every failure, so thread data
                    // from one item does not leak into the next.
                    isProcessingDequeuedItem = false;
                    Dispatch.destroyDispatchThreadData();
                    XLog.clearLoggingContext();
                }
            }
        } finally {
            // Items still queued when the loop ends are discarded, not processed.
            dq.clear();

            isProcessingDequeuedItem = false;
            isRunnableRunning = false;
            synchronized (shutdownWaitObj) {
                // Wakes shutdown() waiting on shutdownWaitObj. This comes after isRunnableRunning
                // is cleared so the waiter sees the final state.
                shutdownWaitObj.notifyAll();
            }
        }
    }

    /**
     * @return the DelayQueue
     */
    public DelayQueue getDelayQueue() {
        return dq;
    }

    /**
     * Enqueues in the contained DelayQueue.
     * @param timeFromNow
     *            the amount time, in ms, until <code>obj</code> can be dequeued
     * @param obj
     *            the Object to enqueue into the DelayQueue
     * @return boolean value whether the enqueue was successful
     */
    public boolean enqueueObject(long timeFromNow, Object obj) {
        // timeFromNow is in milliseconds; 0 makes obj available at once.
        return dq.enqueue(timeFromNow, obj);
    }

    /**
     * Removes an item from the contained DelayQueue.
     * @param obj
     *            the item to attempt to remove.
     * @return whether or not <code>obj</code> was removed from the internal queue
     */
    public boolean removeObject(Object obj) {
        return dq.remove(obj);
    }

    /**
     * Called by {@link #run()} when an object is dequeued. This method is for
     * the subclass to implement.
     * @param obj
     *            the Object dequeued
     */
    public abstract void processDequeuedObject(Object obj);

    /**
     * @return <code>true</code> if {@link #shutdown(boolean, long)} has been
     *         called and {@link #startup()} has not been called since.
     */
    public boolean isShutdown() {
        return bShutdown;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + '@' + Integer.toHexString(this.hashCode());
    }

}

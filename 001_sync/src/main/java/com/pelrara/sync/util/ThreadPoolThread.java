package com.pelrara.sync.util;

import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lotus.domino.NotesThread;

/**
 * This class implements the thread class.  It keeps track of its
 * current state it pulls Runnable objects off of the queue of work
 * and runs them.
 *
 * This class is package protected intentionally.  There is no reason for
 * another class outside of the ThreadPool to see the details of a
 * ThreadPoolThread object.
 */
final class ThreadPoolThread extends java.lang.Thread  implements Comparable<ThreadPoolThread> {

    /**
     * The Thread type if the Thread is not identified
     */ 
    public static final int TYPE_UNASSIGNED = -1;

    /**
     * The default name of all unamed (i.e. unassigned) threads in the pool
     */
    public static final String NAME_UNASSIGNED = "Unassigned";

    /**
     * The objects for the thread
     */
    private final Map<Object, Object> objects =
        Collections.synchronizedMap(new HashMap<Object, Object>());

    /**
     * The index of this thread within the thread pool.
     */ 
    private final int index;

    /**
     * The thread id for this thread.
     */
    private String id = Long.toHexString(System.currentTimeMillis());

    /**
     * The ThreadPool.TYPE_* const which describes the type of work
     * that this thread was designed to run.
     */
    private int type = TYPE_UNASSIGNED;

    /**
     * If this thread is assigned to a particular user, then the
     * userID is the e-mail name of the user that the thread
     * is servicing.
     */
    private String userID = null;

    /**
     * If this thread is assigned to a particular user and device, then
     * the deviceID is the ID of the device for which the thread is
     * servicing.  This will be null for threads that deal with all of a
     * users devices instead of only a particular device.
     */ 
    private String deviceID = null;

    /**
     * Free form text to help identify the use of this thread.
     */
    private String description = null;

    /**
     * The token that this thread is currently assigned to.
     */
    private String token = null;

    /**
     * A boolean that indicates whether or not the logging context has been set 
     * for this thread.  This is initialized to false and then set to true 
     * immediately after the logging context is set.
     */
    private boolean bLogContextSet = false;

    /**
     * A flag for keeping track of whether or not this thread
     * should shutdown.  If this flag is ever set to true, then
     * the thread will terminate as soon as is possible.
     */
    private boolean bShutdown = false;

    /**
     * A flag for keeping track of whether or not this thread
     * has been reset.  This is for to keep track of whether
     * this thread has already been added to the pool for some reason.
     */
    private boolean bReset = false;

    /**
     * Who assigned this thread to the token.  This is set to null when reset() is called.
     */
    private String threadAssignedBy = null;

    /**
     * The time that the thread was assigned to the thread pool.
     * If 0, then this thread has never been assigned by dispatch to
     * a token and is unassigned.
     */
    private long timeAssigned = 0;

    /**
     * The time that the most recent runnable started running.
     */
    private long timeLastRunnable = 0;

    /**
     * The aggregate time that the thread was running runnables and doing work.
     * If 0, then this thread has never been assigned by dispatch to
     * a token and is unassigned.
     */
    private long timeRunning = 0;

    /**
     * The time that the thread last was running a runnables like it
     * is now.  If 0, then this thread is not currently running a runnable.
     */
    private long timeBusy = 0;

    /**
     * The list of runnables to be run on this thread.
     */
    private final List<Runnable> runnables = new ArrayList<Runnable>();

    /**
     * The bindRunnable to be run on this thread.  This is necessary
     * because a bindRunnable may set up the threads context, which then
     * must be established before the main runnable is invoked.
     */
    private Runnable bindRunnable = null;

    /**
     * Runnable specifying what to do when the thread is unbound
     * from the token.  This is generally made so that the thread
     * can be put back into the pool.
     */ 
    private Runnable unbindRunnable = null;

    /**
     * A flag that indicates whether or not to run the unbindRunnable.
     */
    private boolean runUnbindRunnable = false;

    /**
     * Flag to record whether or not a thread is doing its job.
     */
    private boolean bBusy = true;
    
    /**
     * The total CPU time (in nanoseconds, as reported by the ThreadMXBean) 
     * used by this thread when it was last reset.
     */ 
    private long timeCPUStartedTotal = 0;
    
    /**
     * The CPU time spent running user code (in nanoseconds, as reported by 
     * the ThreadMXBean) by this thread when it was last reset.
     */ 
    private long timeCPUStartedUser = 0;
    
    /*
     * An attribute indicating if the JNI thread has been initialized in this thread
     */
    private boolean jniThreadInited = false;

    /*
     * An attribute indicating if the Notes thread has been initialized in this thread
     */
    private boolean notesThreadInited = false;
    
    /**
     * A convenience field for printing out the date in a readable format
     */
    private final Date date = new Date();
    
    /**
     * The date format used in the date to string conversion.
     */
    private static final String format = "MM/dd HH:mm:ss.SSS";
    
    /**
     * A convenience field for printing out the date in a readable format
     */
    private SimpleDateFormat sdfDate = null;
    
    /**
     * Constructor sets the unique index for the thread so that we
     * can find it later.
     *
     * @param _index The index for this thread.
     * @param _type The ThreadPool.TYPE_* const that defines the type
     * of work that this thread will do.
     */
    ThreadPoolThread(int _index, int _type) {
        index = _index;
	type = _type;
        // Until run() replaces it with the native thread id, the id is a hex time stamp taken when
        // the object is created.
        setName(NAME_UNASSIGNED + '-' + id);
    }

    /**
     * @return The index of this thread.
     */
    int getIndex() { return index; }
    
    /**
     * @return The id of this thread.
     */
    String getID() {
        return id;
    }

    /**
     * @return The ThreadPool.TYPE_* const that defines what this
     * is thread is used for.
     */
    int getType() { return type; }

    /**
     * @param _type The ThreadPool.TYPE_* const for this thread.
     */
    void setType(int _type) { type = _type; }

    /**
     * @return The userID that this thread is servicing.
     */
    String getUserID() { return userID; }

    /**
     * @param _userID Sets the userID that this thread
     * will be servicing.
     */
    void setUserID(String _userID) { userID = _userID; }
    
    /**
     * @return The deviceID that this thread is servicing.  This will be null 
     * if this thread is dealing with all of the users devices instead of only 
     * a particular device.
     */
    String getDeviceID() {
        return deviceID;
    }

    /**
     * Sets the deviceID that this thread will service.
     * @param _deviceID The ID of the device that this thread will service
     */
    void setDeviceID(String _deviceID) {
        deviceID = _deviceID;
    }
    
    /**
     * @return The free form Description of this Thread.
     */
    String getDescription() { return description; }

    /**
     * @param _description A free form Description of this Thread.
     */
    void setDescription(String _description) { description = _description; }

    /**
     * @return The token that this thread is currently assigned to.
     */
    String getToken() { return token; }

    /**
     * Sets the token this thread instance services. Clients should not call
     * this directly.
     * 
     * @param _token The new token for this thread.
     */
    void setToken(String _token) { token = _token; }
    
    /**
     * @return The time that the current thread was assigned to the token
     * or 0 if it is not currently assigned to a token.
     */
    public long getTimeAssigned() { return timeAssigned; }

    /**
     * Sets the time that this thread is assigned to a token.
     * This is a package protected method that should only be
     * used by the ThreadPool classes.
     * This method also sets the name of the thread/caller that assigned the thread to token.
     *
     * @param _timeAssigned The timeAssigned for this instance.
     * This should be a lot like: System.currentTimeMillis().
     */
    void setTimeAssigned(long _timeAssigned) { 
        timeAssigned = _timeAssigned; 
        // Records which thread made the assignment; it is cleared again by reset().
        threadAssignedBy = Thread.currentThread().getName();		
    }
    
    /**
     * @return The name of the thread which assigned this thread to a token.
     */
    public String getThreadAssignedBy() {
        return threadAssignedBy;
    }

    /**
     * Sets the time that this instance started its current work.
     * If 0 then this thread isn't doing any work at the moment.
     * See getTimeRunning().
     *
     * @param _timeBusy The timeBusy to set. This should be a lot
     * like: System.currentTimeMillis().
     */
    void setTimeBusy(long _timeBusy) {
        this.timeBusy = _timeBusy;
    }

    /**
     * Returns total the time that this thread has spent running.
     * This is a check to see if this thread has been doing work for way too long.
     * @return total the time that this thread was not idle.
     * This value is always expressed in milliseconds.
     */
    long getTimeRunning() {
	
        // A non-zero timeBusy means a runnable is in progress, so the running total also counts
        // the time spent on it so far.
        if (0 != timeBusy) {
            
            long timeDiff = System.currentTimeMillis() - timeBusy;
            return timeRunning + timeDiff;
            
        } else {
            return timeRunning;
        }
    }

    /**
     * Returns the time since the current thread started running a runnable.
     * If this thread is not currently busy running a runnable, then 0 is 
     * returned.
     * @return The time in milliseconds of how long the thread has been running 
     * the current runnable since the last time the runnavble was started.
     * But if this thread is not currently busy running a runnable, then 0 is 
     * returned.
     */
    long getTimeRunningSinceLastRunnable() {

        if (0 != timeBusy) {
            
            return System.currentTimeMillis() - timeBusy;
            
        } else {
            
            //This thread is not currently running a runnable, so return 0
            return 0;
        }
    }

    /**
     * Returns the time since this thread was assigned to its token that
     * was not spent running.
     * @return The time the thread has been idling. This value is
     * always expressed in milli seconds.
     * 0 is returned if this thread has no token or has never been assigned.
     */
    long getTimeIdle() {

        // A thread with no token is never counted as idle, even if it still has an assignment
        // time.
        if (null == token) {
            //This token isn't assigned to anything, so return 0
            return 0;
        }
        
	if (0 != timeAssigned) {
            // Idle time is the time since assignment minus the busy time. For example, 10000 ms
            // after assignment with 3000 ms running gives 7000 ms idle.
            return (System.currentTimeMillis() - timeAssigned) - getTimeRunning();
	} else { //This thread has never been used
            return 0;
        }
    }
    
    /**
     * Gets the total CPU time (in nanoseconds) this thread had used when it 
     * was last reset.
     * @return The baseline total CPU time of this thread
     */
    long getTimeCPUStartedTotal() {
        return timeCPUStartedTotal;
    }
    
    /**
     * Gets the user-level CPU time (in nanoseconds) this thread had used when 
     * it was last reset.
     * @return The baseline user CPU time of this thread
     */
    long getTimeCPUStartedUser() {
        return timeCPUStartedUser;
    }

    /**
     * Queues a Runnable to be run on this thread and wakes the thread up.
     *
     * @param r The Runnable to execute on this thread.
     */
    void run(Runnable r) {
	
	// A null runnable is ignored, so the thread is neither woken nor marked busy.
	if (null == r) { return; }

	// The lock and notifyAll pair with the wait() in run(), which reads the runnables list while
	// holding the same lock.
	synchronized (this) {

           //Indicate that this thread is busy
           bBusy = true;

           //Add the runnable to the collection of runnables to be run
           if (!runnables.add(r)) {
                
                //Log the failure, but do not throw an Exception
               if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", 
                    "ThreadPoolThread", "run", 359, 0,
                    "failed to add runnable " + r +
                    " to the list of runnables for thread " + this);
                 }
            }

	    //Notify whatever thread is waiting that something is now in the collection for it to do
	    notifyAll();
	}
    }

    /**
     * The loop here exists to make sure that the code here does 
     * not complete unless the thread is explicitly shutdown.
     */
    @Override
    public void run() {

        //Make the code very tolerant as it is not good for our Threads to exit unexpectedly
        try {

            // The native id can only be read from inside this thread, so the name is set at the
            // start of run() and not in the constructor.
            try {

                //Get the C thread ID
                id = ThreadNamer.getHexThreadId(4);
                // The name prefix comes from the pool's names array, indexed by type. An
                // unassigned type of -1 would throw here; that is caught below and the name from
                // the constructor is kept.
                setName(ThreadPool.getInstance().namesThreads[type] + '-' + id);

            } catch (Exception ex) {

                //Trace the error, but do not throw Exceptions as this is not a big deal
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.util", 
                    "ThreadPoolThread", "run", 377, 0,
                    "Error Could not get C ThreadId", ex);
                }
            }
        
            //The actual loop to run the code
            while (!bShutdown) {

		/*
		 * Initialize information about the current Thread
		 */
		bReset = false;

                /*
                 * The runnable to run in this pass
                 */
                Runnable runnable = null;

                /*
                 * A flag for whether or not to unbind this thread instance from 
                 * the token because an Exception was thrown.  Setting this flag 
                 * to true will cause the unbindRunnable to be run.
                 */
                boolean runUnbindRunnableBecauseError = false;
                
                //The inner try
		try {
                    
                    // The logging context is set once per binding. reset() clears bLogContextSet
                    // so that the next user sets its own context.
                    if (!bLogContextSet && null != userID) {

                        //Establish the logging context for this thread
                        if (ThreadPool.THREAD_TYPE_DS == type) {
                            XLog.setLoggingContext(userID, null);
                        
                        } else {
                            
                            //Add the Device ID to the logging context
                            XLog.setLoggingContext(userID, deviceID);
                        }
                        bLogContextSet = true;
                    }
                    boolean isShutdownInTheMiddle = false;
                    
                    // Reads the shutdown flag and takes work under the lock, so a run() or
                    // shutdown() call cannot slip in between the check and the wait.
                    synchronized (this) {
                        
                        isShutdownInTheMiddle = bShutdown;
                        if (!isShutdownInTheMiddle) {

                            // Runnables are taken in FIFO order, one per pass of the loop.
                            if (!runnables.isEmpty()) {

                                runnable = runnables.remove(0);

                            } else if (!runUnbindRunnable || null == unbindRunnable) {

                                /*
                                 * If there is nothing to do, update counters 
                                 * and then wait until there is something to do
                                 */

                                //Indicate that the thread is not busy
                                bBusy = false;

                                //Update the time running
                                if (0 != timeBusy) {
                                    
                                    // Adds the busy time that just ended to the running total
                                    // before waiting, so idle time is not counted as work.
                                    timeRunning += System.currentTimeMillis() - timeBusy;
                                    timeBusy = 0;
                                }

                                // Waits only when there is no queued work and no unbind is
                                // pending. A pending unbind goes on past the wait so that it can
                                // be run.
                                try {

                                    //Wait for word that there is something the thread needs to do
                                   this.wait();

                                } finally {

                                    //Indicate that the thread is now busy, but in a finally as we need to be sure that the system knows the thread is busy
                                    bBusy = true;
                                    // Starting the busy clock at wake-up also counts a wake-up
                                    // from unbind or shutdown as busy time.
                                    timeBusy = System.currentTimeMillis();
                                }

                                //Grab the runnable that needs to run (done after the wait() as the wait() may have to block)
                                if (!runnables.isEmpty()) {
                                    // After a wake-up the list may still be empty, for example on
                                    // unbind, shutdown or a spurious wake-up. In that case
                                    // runnable stays null.
                                    runnable = runnables.remove(0);                                    
                                }
                            }
                        }
                    }

                    /*
                     * Establish the logging context for this thread (if it 
                     * hasn't been set already)
                     */
                    if (!bLogContextSet && null != userID) {

                        //Establish the logging context for this thread
                        if (ThreadPool.THREAD_TYPE_DS == type) {
                            // This branch leaves out the device id when the type is 0; the earlier
                            // check passes null for it explicitly.
                            XLog.setLoggingContext(userID);
                        
                        } else {

                            //Add the Device ID to the logging context
                            XLog.setLoggingContext(userID, deviceID);
                        }
                        bLogContextSet = true;
                    }

                    /*
                     * Only run the bindRunnable if it is not null.
                     */
                    if (null != bindRunnable) {
                        // The bind runnable runs before the main runnable so that the thread
                        // context it sets up is in place first.
                        try {

                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest(
                                "com.pelrara.sync.util", "ThreadPoolThread", 
                                "run", 477, 0, "This \"" + description + 
                                "\" thread is running bindRunnable: " + 
                                bindRunnable);
                            }
                            
                            bindRunnable.run();

                        } catch (Throwable t) {

                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.util", 
                                "ThreadPoolThread", "run", 482, 0, t);
                            }

                            //Initiate the un-binding from this token, because the bindRunnable failed
                            runnable = null;
                            // A failed bind drops the runnable just taken and forces an unbind of
                            // this token.
                            runUnbindRunnableBecauseError = true;

                        } finally {

                            /*
                             * Clear the bindRunnable since it only ever gets 
                             * run only once for a binding.
                             */
                            bindRunnable = null;
                        }
                    }

                    /*
                     * Do the runnable iff it is not null.
                     */
                    if (!isShutdownInTheMiddle && null != runnable) {
                        // The outer catch only clears the reference before rethrowing, so a
                        // runnable that failed is never kept alive by this thread.
                        try {

                            try {
                                
                                //Update the time that the runnable started
                                timeLastRunnable = System.currentTimeMillis();

                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.util", 
                                    "ThreadPoolThread", "run", 497, 0,
                                    "This \"" + description + 
                                    "\" thread is running runnable: " + 
                                    runnable);
                                }
                                
                                // A runnable that throws is logged and causes the thread to unbind
                                // from its token; any other clean-up is left to the runnable.
                                runnable.run();

                                //Everything was fine, so continue on, but first make sure the runnable is GC'd
                                runnable = null;

                            } catch (Throwable t) {

                                /*
                                 * Trace the Throwable - note that it is left 
                                 * entirely up to the Runnable itself to do the 
                                 * appropriate clean-up
                                 */
                                if (XLog.isLoggable(XLog.SEVERE)) {
                                    XLog.zIMPLerror("com.pelrara.sync.util", 
                                    "ThreadPoolThread", "run", 502, 0, t);
                                }

                            /*
                             * Since something failed, unbind this thread 
                             * from its token
                             */
                            runUnbindRunnableBecauseError = true;
                            } finally {

                                //Make sure the runnable can be GC'd
                                runnable = null;
                            }

                        } catch (Throwable e) {

                            //Make SURE we get rid of the runnable to keep it from holding up memory
                            runnable = null;

                            // The rethrow leaves this inner block; the catch for Exception below
                            // then keeps the loop alive. An Error, however, ends run().
                            throw e;
                        }
                    }
                    
                    /*
                     * This thread is going to go back into the wait state if 
                     * ALL of the the following are true:
                     * 1) No shutdown happened
                     * 2) The runUnbindRunnable has been set to false
                     * 3) The token is NOT NULL
                     * 4) No exception or Throwable has been encountered
                     */
                    if (isShutdownInTheMiddle || runUnbindRunnable || null == token || runUnbindRunnableBecauseError) {

                        /*
                         * If the runnable list is not empty, there is another 
                         * runnable to process, so skip the unbinding and loop 
                         * around for the next runnable.
                         */
                        boolean runnablesEmpty = false;
                        
                        // Queued work delays a requested unbind until the queue is drained.
                        // Neither a shutdown nor an error waits for the queue.
                        if (!isShutdownInTheMiddle && !runUnbindRunnableBecauseError) {
                            synchronized (this) {
                                runnablesEmpty = runnables.isEmpty();
                            }
                        }

                        if (isShutdownInTheMiddle || runUnbindRunnableBecauseError || runnablesEmpty) {

                            /*
                             * Run the unbindRunnable, which is supposed to 
                             * clean up and remove the token association for 
                             * this thread.
                             */
                            if (null != unbindRunnable) {
                                // The unbind runnable is cleared in the finally block, so it runs
                                // at most once for each binding, even if it throws.
                                try {
                                        if (XLog.isLoggable(XLog.FINEST)) {
                                            XLog.zIMPLfinest("com.pelrara.sync.util", 
                                            "ThreadPoolThread", "run", 534, 0, 
                                            "This \"" + description + "\"  is" +
                                            " running unbindRunnable: " + 
                                            unbindRunnable);
                                        }
                                        unbindRunnable.run();
                                } catch (Throwable t) {

                                    /*
                                     * Just catch the Throwable and carry on.  
                                     * NO additional processing is necessary as 
                                     * it is left entirely up to the 
                                     * unbindRunnable.
                                     */
                                    if (XLog.isLoggable(XLog.SEVERE)) {                                        
                                        XLog.zIMPLerror("com.pelrara.sync.util", 
                                        "ThreadPoolThread", "run", 539, 0, t);                                        
                                    }

                                } finally {
                                    
                                    /*
                                     * The unbindRunnable should only ever 
                                     * execute once, so just set it to null
                                     */
                                    unbindRunnable = null;
                                }
                            }
                            
                            /*
                             * Only add the thread back to the available 
                             * threads if it has a type other than unassigned.
                             */
                            if (type != TYPE_UNASSIGNED) {

                                //Mark the thread as returned to the pool
                                bReset = true;

                                /*
                                 * Add the outstanding busy time to the 
                                 * timeRunning
                                 */
                                if (0 != timeBusy) {
                                    
                                    // Adds the outstanding busy time to the total before it is
                                    // logged and then reset.
                                    timeRunning += System.currentTimeMillis() - timeBusy;
                                    timeBusy = 0;
                                }

                                //Report on the total amount of time that the thread worked
                                if (XLog.isLoggable(XLog.FINEST)) {

                                    //Load the ThreadMXBean
                                    long timeCPUTotal =-1;
                                    long timeCPUUser = -1;
                                    // CPU times come in nanoseconds. They are made relative to the
                                    // values captured at reset() and divided by 1000000 to get
                                    // milliseconds: 2500000000 ns gives 2500 ms. A value of -1
                                    // means CPU time measurement is off.
                                    ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

                                    if (threadBean.isThreadCpuTimeEnabled()) {
                                        
                                        //Get the total amount of CPU used
                                        timeCPUTotal = threadBean.getThreadCpuTime(this.getId());
                                        
                                        //Remove the CPU time used before the last reset, and convert to milliseconds
                                        timeCPUTotal -= this.getTimeCPUStartedTotal();
                                        timeCPUTotal /= 1000000;
                                        
                                        //Get the amount of CPU used using executing user-level code
                                        timeCPUUser = threadBean.getThreadUserTime(this.getId());
                                        
                                        //Remove the CPU Time used before the last reset, and convert to milliseconds
                                        timeCPUUser -= this.getTimeCPUStartedUser();
                                        timeCPUUser /= 1000000;
                                    }

                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.util", 
                                        "ThreadPoolThread", "run", 577, 0, 
                                        "This \"" + description + "\" thread " +
                                        "is done after doing " + timeRunning 
                                        + "ms of work and " + getTimeIdle() + 
                                        "ms of idling (CPU Total: " + 
                                        timeCPUTotal + "ms, CPU User: " + 
                                        timeCPUUser + "ms)");
                                   }
                                }

                                //Reset the total working time to 0 so that all unassigned threads can be viewed as equals 
                                timeRunning = 0;
                                
                                //Put the thread back into ThreadPool as it is ready for more work
                                ThreadPool.getInstance().addToAvailableThreads(this);                                    
                            }
                        }
                    }                        
                } catch (java.lang.InterruptedException e) {
                        
                    // Being interrupted during a shutdown is expected, so it is only logged when
                    // no shutdown was requested.
                    if (!bShutdown) {
                        
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            
                            XLog.zIMPLerror("com.pelrara.sync.util", 
                            "ThreadPoolThread", "run", 598, 0, e);
                            
                        }
                    }
                } catch (Exception e) {

                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", 
                        "ThreadPoolThread", "run", 603, 0, e);                            
                    }

                } finally {
                    
                    // A fallback return to the pool, for when an exception skipped the normal
                    // return. It only applies once the token has been cleared and the type is
                    // still assigned.
                    if ((!bReset) && null == token && type != TYPE_UNASSIGNED) {

                        /*
                         * Some exception probably happened that prevented this 
                         * thread from being added to the available threads, so 
                         * add the thread back to the list of available threads 
                         * by calling addToAvailableThreads(this)
                         */
                        if (XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning("com.pelrara.sync.util", 
                            "ThreadPoolThread", "run", 612, 0,
                            "Some exception probably happened that prevented " +
                            "this thread from being added to the available " +
                            "threads, so add the thread back to the list of " +
                            "available threads by calling " +
                            "addToAvailableThreads: " + this);
                        }

                        /*
                         * Add the outstanding busy time to the timeRunning
                         */
                        if (0 != timeBusy) {

                            // Same time accounting as the normal return path, so the timing for
                            // the pool is consistent.
                            timeRunning += System.currentTimeMillis() - timeBusy;
                            timeBusy = 0;
                        }

                        /*
                         * Report on the total amount of time that the thread 
                         * worked
                         */
                        if (0 != timeRunning) {
                            
                            if (XLog.isLoggable(XLog.FINEST)) {

                                //Load the ThreadMXBean
                                long timeCPUTotal =-1;
                                long timeCPUUser = -1;
                                ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

                                if (threadBean.isThreadCpuTimeEnabled()) {

                                    //Get the total amount of CPU used
                                    timeCPUTotal = threadBean.getThreadCpuTime(this.getId());

                                    //Remove the CPU time used before the last reset, and convert to milliseconds
                                    timeCPUTotal -= this.getTimeCPUStartedTotal();
                                    timeCPUTotal /= 1000000;

                                    //Get the amount of CPU used using executing user-level code
                                    timeCPUUser = threadBean.getThreadUserTime(this.getId());

                                    //Remove the CPU Time used before the last reset, and convert to milliseconds
                                    timeCPUUser -= this.getTimeCPUStartedUser();
                                    timeCPUUser /= 1000000;
                                }

                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.util", 
                                    "ThreadPoolThread", "run", 640, 0, 
                                    "This \"" + description + "\" thread " +
                                    "is done after doing " + timeRunning 
                                    + "ms of work and " + getTimeIdle() + 
                                    "ms of idling (CPU Total: " + 
                                    timeCPUTotal + "ms, CPU User: " + 
                                    timeCPUUser + "ms)");
                                }
                            }

                            //Reset the total working time to 0 so that all unassigned threads can be viewed as equals
                            timeRunning = 0;
                        }

                        // Returns the thread to the pool even if the logging above did not run.
                        ThreadPool.getInstance().addToAvailableThreads(this);
                    }
                }
            }

            /*
             * Run the unbindRunnable if necessary, so that when the thread 
             * shuts down it is no longer assigned to a token.
             */
            if (null != unbindRunnable) {
                // This is the last chance to release the token association on shutdown; any
                // failure is logged and then ignored.
                try {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.util", 
                            "ThreadPoolThread", "run", 664, 0, 
                            "This \"" + description + "\" thread is after " +
                            "shutdown and running unbindRunnable: " + 
                            unbindRunnable);
                        }
                        unbindRunnable.run();
                } catch (Throwable t) {

                    /*
                     * Just catch the Throwable and carry on.  NO additional 
                     * processing is necessary as it is left entirely up to the 
                     * unbindRunnable.
                     */
                    if (XLog.isLoggable(XLog.SEVERE)) {                                        
                        XLog.zIMPLerror("com.pelrara.sync.util", 
                        "ThreadPoolThread", "run", 670, 0, t);                                        
                    }                                
                }
            }

        /*
         * Clean up the thread resources
         */
        } finally {

            /*
             * Destroy the Dispatch thread data
             */
            Dispatch.destroyDispatchThreadData();

            /*
             * If the Notes thread was initialized, terminate it
             */
            if (this.isNotesThreadInited()) {
                
                // Without native access the thread is terminated through the thread tracker and
                // NotesThread. Otherwise it is terminated through native access.
                if (null == Dispatch.getNativeAccess()) {
                    
                    ITThreadTracker.getInstance().termJavaThread();
                    NotesThread.stermThread();
                    
                } else {

                    Dispatch.getNativeAccess().stermThread();
                }
                
                // The flags are cleared so that the termination calls are not made twice.
                this.setNotesThreadInited(false);
            }

            /*
             * Release the resources associated with this thread in the JNI
             */
            if (this.isJniThreadInited()) {
                
                if (null != Dispatch.getNativeAccess()) {
                    // The JNI flag is cleared even when no native access exists to terminate the
                    // thread.
                    Dispatch.getNativeAccess().termThread();
                }
                this.setJniThreadInited(false);
            }

            /*
             * Destroy the Dispatch thread data again after the thread 
             * termination calls
             */
            Dispatch.destroyDispatchThreadData();
        }
    }

    /**
     * This method resets the thread back to its base state.  This
     * method will be invoked when a thread is idle in the queue
     * and will help a thread get ready for its next job.
     */
    void reset() { 

        try {
            
            /*
             * This thread is being reset, so indicate that and clear the 
             * per-assignment fields.
             */
            bReset  = true;
            // Clears everything specific to the old assignment. The id and index are kept across
            // resets.
            type = TYPE_UNASSIGNED;
            userID = null;
            deviceID = null;
            description = null;
            token = null;
            bLogContextSet = false;

            // Clearing the queue takes the same lock that run() uses when it reads the queue.
            synchronized (this) {
                runnables.clear();
            }

            bindRunnable = null;
            unbindRunnable = null;
            runUnbindRunnable  = false;

            objects.clear();
            
            //This thread was just reset, so indicate that
            bBusy = true;
            threadAssignedBy = null;
            timeAssigned = 0;
            timeLastRunnable = 0;
            timeRunning = 0;
            timeBusy = 0;
		
            //Clear the logging context for this thread if this is the thread running
            if (this == Thread.currentThread()) {
                XLog.clearLoggingContext();
            }
            
            //Set the name of the thread as well
            setName(NAME_UNASSIGNED + '-' + id);

            /*
             * Capture the CPU times from the threads management bean so 
             * that CPU time used before this reset is not counted later.
             */
            ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
            
            // These baselines are subtracted from later CPU readings. When CPU time measurement is
            // disabled they are 0.
            if (threadBean.isThreadCpuTimeEnabled()) {

                //Get the amount of CPU used in the user-level code
                timeCPUStartedUser = threadBean.getThreadUserTime(this.getId());

                //Get the total amount of CPU used
                timeCPUStartedTotal = threadBean.getThreadCpuTime(this.getId());
                
            } else {
                
                timeCPUStartedUser = 0;
                timeCPUStartedTotal = 0;
            }

        //Log fatal errors because they have no business happening
        } catch (Exception e) {
            
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", 
                "ThreadPoolThread", "reset", 766, 0, e);
            }            
        }
    }
    
    /**
     * Returns the time string in the format MM/dd HH:mm:ss.SSS
     * @param time The time in milliseconds
     * @return A string of the date in the format 12/03 14:13:09.467
     */
    protected String getTimeString(long time) {
        
        String s;
        
        // SimpleDateFormat and the shared Date are not thread-safe, so both are guarded by the
        // date lock. The formatter is created lazily on first use.
        synchronized (date) {
            
            if (null == sdfDate) {
                
                //The date format used in the date to string conversion.
                sdfDate = new SimpleDateFormat(format, Locale.ENGLISH);
            }

            date.setTime(time);
            s = sdfDate.format(date);
        }

        return s;
    }
    
    /**
     * A convenience method for debugging.
     * @return This instance as a String
     */
    @Override
    public String toString() {

        String s;
        
        synchronized (this) {

            // Runs under the thread's lock so that the runnables count is consistent with run().
            s = super.getName() + ' ' + '[' + userID + "] [" + deviceID + "] [Desc: " + description + "] " + 
                "[Token: " + token + "] [Assigned: " + (0 == timeAssigned ? "Never" : getTimeString(timeAssigned)) + 
                "] [Assigned By: " + threadAssignedBy + "] [" + runnables.size() + " runnables] " +
                "[Busy? " + bBusy + "] [Last Runnable: " + (0 == timeLastRunnable ? "Never" : getTimeString(timeLastRunnable)) + "] [Running: " + getTimeRunning() +
                "ms] [Idle: " + getTimeIdle() + "ms] Notes Inited(C,J)=(" + isJniThreadInited() + ", " + isNotesThreadInited() + ')';
        }

        return s;
    }

    /**
     * Compare this ThreadPoolThread to the parameter tpt.
     * The comparison is ordered in the following manner.
     *  1.  type (by name)
     *  2.  token
     *  3.  userID
     *  4.  deviceID
     *  5.  id
     *  6.  index
     * 
     * @param tpt The other instance to which to compare.
     * @return &lt; 0 if this &lt; tpt,
     * 0 if this == tpt,
     * &gt; 0 if this &gt; tpt.
     */
    @Override
    public int compareTo(ThreadPoolThread tpt) {

	// A null argument sorts before this instance.
	if (null == tpt) { return 1; }

        try {
            /*
             * Comparison order 1 - By type
             */
            if (type != tpt.type) {

                // When the types differ, the comparison is made on the thread names, whose prefix
                // depends on the type.
                if (null == tpt.getName()) { return 1; }

                return this.getName().compareTo(tpt.getName());
            }
            
            /*
             * Comparison order 2 - By token
             */
            if (null != token) {
                
                // A null field on this side is skipped rather than ordered, so the ordering is not
                // symmetric when one side is null.
                if (null == tpt.token) { return 1; }

                if (!token.equals(tpt.token)) {

                    return token.compareTo(tpt.token);
                }
            }
            
            /*
             * Comparison order 3 - By userID
             */
            if (null != userID) {

                if (null == tpt.userID) { return 1; }

                if (!userID.equals(tpt.userID)) {

                    return userID.compareTo(tpt.userID);
                }
            }

            /*
             * Comparison order 4 - By deviceID
             */
            if (null != deviceID) {

                if (null == tpt.deviceID) { return 1; }

                if (!deviceID.equals(tpt.deviceID)) {

                    return deviceID.compareTo(tpt.deviceID);
                }
            }            

            /*
             * Comparison order 5 - By id
             */
            if (null != id) {
                
                if (null == tpt.id) { return 1; }

                if (!id.equals(tpt.id)) {

                    return id.compareTo(tpt.id);
                }
            }            

        } catch (Exception e) {

            /*
             * Log the exception, but do not throw it - fall back to 
             * comparing the indexes
             */
            if (XLog.isLoggable(XLog.SEVERE)) {

                // If the comparison throws, the log says so and the ordering falls back to the
                // index.
                XLog.zIMPLerror(
                "com.pelrara.sync.util", "ThreadPoolThread", 
                "compareTo", 890, 0, "Exception comparing " + this + " with " + 
                tpt + '.', e);
            }
        }

        /*
         * Comparison order 6 - By index
         */
        return this.index - tpt.index;
    }

    /*
    * @return Returns the jniThreadInited.
    */    
    public boolean isJniThreadInited() {
        return this.jniThreadInited;
    }

    /**
     * @param jniThreadInited The jniThreadInited to set.
     */
    public void setJniThreadInited(boolean jniThreadInited) {
        this.jniThreadInited = jniThreadInited;
    }

    /**
     * @return Returns the notesThreadInited.
     */
    public boolean isNotesThreadInited() {
        return this.notesThreadInited;
    }

    /**
     * @param notesThreadInited The notesThreadInited to set.
     */
    public void setNotesThreadInited(boolean notesThreadInited) {
        this.notesThreadInited = notesThreadInited;
    }

    /**
     * Cause this instance to shutdown.
     */
    void shutdown() {

	// The shutdown flag is set before the lock is taken, and it is read again under the lock in
	// run().
	this.bShutdown = true;

        this.runUnbindRunnable = true;
	synchronized (this) {
	    
            //Indicate that this thread is now busy with stuff
            this.bBusy = true;

            //Tell the thread to wake up - it will notice the change to shutdown
	    this.notifyAll();
	}	
    } 
    
    /**
     * Sets the bindRunnable value which will get run the next time that the 
     * thread is run.
     * @param _runnable The bindRunnable value
     */
    void setBindRunnable(Runnable _runnable) {
        this.bindRunnable = _runnable;
    }
    
    /**
     * Sets the unbindRunnable value which will be run the next time that the 
     * thread is looking for more work.
     * @param _runnable The unbindRunnable value
     */
    void setUnbindRunnable(Runnable _runnable) {
        this.unbindRunnable = _runnable;
    }
    
    /**
     * Requests that this thread be unbound from its token, which makes it 
     * run its unbindRunnable.  Does nothing if the thread has no assigned 
     * type.
     */
    void unbind() {
        
        if (XLog.isLoggable(XLog.FINEST)) {
        
            XLog.zIMPLentering(
            "com.pelrara.sync.util", "ThreadPoolThread", 
            "unbind", 254, 0, this.getName(), this.id, this.type, 
            this.userID, this.deviceID, this.description, this.token);
        }

    	/*
        * If this thread instance has no assigned type, then there is 
        * nothing to do.
        */
        if (TYPE_UNASSIGNED == type) {

            if (XLog.isLoggable(XLog.FINEST)) {

                XLog.zIMPLfinest(
                "com.pelrara.sync.util", "ThreadPoolThread", 
                "unbind", 257, 0, "Thread with id " + id + 
                " does not have an assigned type, so it cannot be unbound");
            }

            // A thread with an unassigned type has no token to release.
            return;
        }

        /*
         * Force this instance to unbind from the token
         */
        this.runUnbindRunnable = true;
        synchronized (this) {

            //Indicate that this thread is now busy with stuff
            this.bBusy = true;

            //Tell the thread to wake up - it will notice the unbind request
     	    this.notifyAll();
        }	
    }
    
    /**
     * Gets the runUnbindRunnable flag, which is a flag for whether or not to 
     * run the unbindRunnable.
     * @return The runUnbindRunnable flag
     */
    boolean isUnbound() {
    	return this.runUnbindRunnable;
    }
    
    /**
     * Used to get the Busy flag for ThreadPool.
     * @return true if the ThreadPoolThread instance is busy with a task.
     */
    boolean isBusy() {
    	return this.bBusy;
    }
    
    /**
     * Sets an object inside of the Thread specific context for the caller to 
     * use with other methods like get().  If the value is null, then this is 
     * the equivalent of removing the object.
     * @param key The key for the object.
     * @param value The Object to look up later with get().
     * @return The previous Object for this key - null if no previous key.
     */
    Object set(Object key, Object value) {
        // A null value removes the key, so null is never stored as a value.
        if (null == value) {
            return this.objects.remove(key);
        }
        return this.objects.put(key, value);
    }

    /**
     * Gets a value out of the Thread specific context for the caller to use 
     * with other methods like set().
     * @param key The Object used to lookup the thread specifc Object.
     * @return The Object for the key or null if nothing for the key.
     */
    Object get(Object key) {
        return this.objects.get(key);
    }


    /**
     * Prints the status of this thread, as text or as an XML value.
     *
     * @param tellCmd The AbstractAddinCommand interface that is used for information output.
     */
    void printStatus(AbstractAddinCommand tellCmd) {
        // Output is plain text or a single XML value in the Threads/Thread element, depending on
        // the command.
        if (tellCmd.isFormatText()) {
            tellCmd.printMessage("   " + toString());
        } else {
            tellCmd.getXMLBuilder().addValue("Threads", "Thread", toString());
        }
    }
}

/*
 * Routes users who need push monitoring to a server-level monitor and keeps retrying until one
 * accepts them. A MainRunnable thread takes string entries off the inherited enableQueue and
 * forwards them to one of two delay-queue runnables. Entries prefixed "VALIDATECLUSTER:" go to
 * cluster validation. Entries prefixed "RETRY:" re-evaluate which server monitors the user, plain
 * user IDs start an enable attempt, and the string "shutdown" ends the main loop. startup() starts
 * the two delay queues before the main runnable, and shutdown() stops them in reverse order within
 * one shared time budget. Failed enables are requeued with configured delays and may take the user
 * offline.
 */
package com.pelrara.sync.push;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.util.ClusterData;
import com.pelrara.sync.util.ClusterDataEntry;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lotus.domino.Database;
import lotus.domino.NotesException;

/**
 * Singleton whose three runnable fields are replaced by each startup() and cleared by shutdown().
 * The inner runnables read these fields to hand work to one another, so a null field means that
 * stage is not running.
 */
public final class MasterMonitor extends Monitor
{
    /**
     * Drains the enable queue. Besides startup(), MainRunnable's own finally block reassigns this
     * field when the runnable exits without being shut down.
     */
    MainRunnable mainRunnable = null;
    /**
     * Receives plain and "RETRY:" entries from MainRunnable, which skips forwarding while this
     * field is null.
     */
    FindMonitorServerForUserDelayQueueRunnable fmsUserRunnable = null;
    /**
     * Receives the user part of "VALIDATECLUSTER:" entries from MainRunnable, which skips
     * forwarding while this field is null.
     */
    ValidateClusterDelayQueueRunnable validateClusterRunnable = null;

    /**
     * Created eagerly when the class loads; the private constructor below keeps it the only
     * instance.
     */
    private static final MasterMonitor instance = new MasterMonitor();
    
    /**
     * @return
     *          Returns an instance of this class.  This class implement the singleton pattern.
     */
    public static MasterMonitor getInstance()
    {
        return instance;
    }

    private MasterMonitor()
    {
        //empty constructor
    }

    /**
     * Returns null both when no runnable is registered for the user and when the registered
     * runnable no longer reports the user as monitored. The DB info comes from the runnable rather
     * than from the user cache.
     */
    public DominoDBInfo getUserCurrentDominoDBInfo(String userId)
    {
        AbstractMonitorRunnable userMonitorRunnable = getUserMonitorRunnable(userId);
        if (null != userMonitorRunnable && userMonitorRunnable.isMonitoring(userId))
            return userMonitorRunnable.getUserCurrentDominoDBInfo(userId);

        return null;
    }

    @Override
    public boolean startup()
    {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.push", "MasterMonitor", "startup", 107, 0);

        // Resets the initialization status message to null before the base monitor and the threads
        // below start.
        MainTaskUtil.setInitializationStatusMessage(null, true);

        // The base class startup runs first; its result is not used here, and the return value
        // comes from the inherited shutdown flag instead.
        super.startup();

        // A restart must not leave an earlier queue running beside its replacement, so any
        // previous instance gets up to 10000 ms to stop before the field is overwritten.
        if (null != validateClusterRunnable)
            validateClusterRunnable.shutdown(10000L);
        validateClusterRunnable = new ValidateClusterDelayQueueRunnable();
        // Runs on a delay-queue pool thread. The runnable's run() appends "[MstrMntr-VC]" to that
        // thread's name.
        ThreadPool.getInstance().run(
                                     ThreadPool.THREAD_TYPE_DELQ,
                                     null,
                                     null,
                                     "Validate Cluster DelayQueue",
                                     null,
                                     false,
                                     validateClusterRunnable,
                                     null,
                                     null);

        // Same replace-then-start step for the queue that finds a server for each user.
        if (null != fmsUserRunnable)
            fmsUserRunnable.shutdown(10000L);
        fmsUserRunnable = new FindMonitorServerForUserDelayQueueRunnable();
        ThreadPool.getInstance().run(
                ThreadPool.THREAD_TYPE_DELQ,
                null,
                null,
                "Find Monitor Server DelayQueue",
                null,
                false,
                fmsUserRunnable,
                null,
                null);

        // The main runnable is started last, so both forwarding targets already exist when it
        // begins dequeuing. Otherwise its null checks would silently drop early entries.
        if (null != mainRunnable)
            mainRunnable.shutdown(10000L);
        mainRunnable = new MainRunnable();
        ThreadPool.getInstance().run(
                ThreadPool.THREAD_TYPE_MONITOR,
                null,
                null,
                "Master Monitor",
                null,
                false,
                mainRunnable,
                null,
                null);

        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting("com.pelrara.sync.push", "MasterMonitor", "startup", 135, 0, "started? " + !shutdown);

        // Reports true unless the inherited shutdown flag was set by the time startup finished.
        return !shutdown;
    }

    @Override
    public void shutdown(long msTimeToWait)
    {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering(
                    "com.pelrara.sync.push",
                    "MasterMonitor",
                    "shutdown",
                    145,
                    0,
                    "Wait up to " + msTimeToWait + "ms");

        // Each stage gets half of the time still left, and the base class gets the rest. Example
        // with 10000 ms: main gets 5000; if it takes 3000, 7000 remain and the find-server queue
        // gets 3500. If that takes 1000, 6000 remain, cluster validation gets 3000, and the base
        // class receives whatever is left after that. A stage that overruns can make timeRemaining
        // zero or negative for the stages after it.
        final long timeStart = System.currentTimeMillis();
        long timeRemaining = msTimeToWait;

        // The main runnable stops first so that nothing new is forwarded into the delay queues
        // while they are shutting down.
        if (null != mainRunnable)
        {
            mainRunnable.shutdown(timeRemaining/2);
            // Clearing the field means a repeated shutdown() call skips this stage.
            // MainRunnable.shutdown has already set bShutdown, so its finally block will not start
            // a replacement.
            mainRunnable = null;
            timeRemaining = msTimeToWait - (System.currentTimeMillis()-timeStart);
        }

        if (null != fmsUserRunnable)
        {
            fmsUserRunnable.shutdown(timeRemaining/2);
            fmsUserRunnable = null;
            timeRemaining = msTimeToWait - (System.currentTimeMillis()-timeStart);
        }

        if (null != validateClusterRunnable)
        {
            validateClusterRunnable.shutdown(timeRemaining/2);
            validateClusterRunnable = null;
            timeRemaining = msTimeToWait - (System.currentTimeMillis()-timeStart);
        }

        // The base class gets only the leftover budget, which may be zero or negative after slow
        // stages.
        super.shutdown(timeRemaining);

        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting(
                    "com.pelrara.sync.push",
                    "MasterMonitor",
                    "shutdown",
                    167,
                    0,
                    "Wait up to " + msTimeToWait + "ms",
                    "Elapsed time: " + (System.currentTimeMillis()-timeStart) + "ms");
    }

    /**
     * Single consumer of the enable queue. It waits until MainTaskUtil reports loading complete,
     * then blocks on dequeue and dispatches each entry by prefix. It never enables monitoring
     * itself. If run() ends for any reason other than a shutdown request, its finally block starts
     * a replacement MainRunnable so that the queue keeps being drained.
     */
    final class MainRunnable implements Runnable
    {
        /**
         * The thread this Runnable is running on.  This can be checked to determine if the
         *      same thread is trying to use methods on it, which isn't allowed and thus
         *      would lead to a deadlock.
         */
        private Thread runningThread = null;
        
        /**
         * True while run() is executing; shutdown() waits on shutdownWaitObj until it is cleared.
         */
        private boolean isRunnableRunning = false;
        /**
         * Lock used by shutdown() to wait for run() to end. run()'s finally block notifies on the
         * same object after clearing isRunnableRunning.
         */
        final Object shutdownWaitObj = new Object();
        
        /**
         * Set by shutdown(), by a "shutdown" entry or quit request, or when the monitor shuts down
         * during the startup wait. When run() exits with this flag false, a replacement runnable
         * is started.
         */
        private boolean bShutdown = false;

        MainRunnable()
        {
            //Constructor
        }

        /**
         * Marks the runnable as shut down, wakes its blocked dequeue, and then waits up to
         * msTimeToWait for run() to end. The wait is skipped when called from the runnable's own
         * thread, when run() is not active, or when the budget is zero or negative.
         */
        public void shutdown(long msTimeToWait)
        {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLentering(
                        "com.pelrara.sync.push",
                        "MasterMonitor$MainRunnable",
                        "shutdown",
                        183,
                        0,
                        "Wait up to " + msTimeToWait + "ms");

            final long timeStart = System.currentTimeMillis();
            long timeRemaining = msTimeToWait;

            // The flag is set before the wake-up entry is queued, so when run() exits, its finally
            // block sees the shutdown and does not restart itself.
            bShutdown = true;
            // run() blocks in dequeue, so this sentinel entry with no delay is what lets it notice
            // the shutdown; run() compares each entry against the same "shutdown" text.
            enableQueue.enqueue(0L, "shutdown");

            // runningThread is null when run() never got past its early bShutdown check, or when
            // an earlier shutdown() already finished. Either way there is nothing to wait for.
            if (null != runningThread)
            {
                if ((runningThread != Thread.currentThread()) && isRunnableRunning && 0L < timeRemaining)
                {
                    synchronized (shutdownWaitObj)
                    {
                        // The remaining time is recomputed and the running flag rechecked under
                        // the lock. run() may have finished between the first check and acquiring
                        // the lock, and its notify would then already have been missed.
                        // Interruptions end the wait early and are ignored.
                        timeRemaining = msTimeToWait - (System.currentTimeMillis()-timeStart);
                        if (isRunnableRunning && 0L < timeRemaining)
                            try {shutdownWaitObj.wait(timeRemaining);} catch (Exception e) {/*do nothing*/}
                    }
                }

                // Logs a warning once the whole budget has been used, with the queue contents and
                // a stack dump of the running thread looked up by its name.
                if ((System.currentTimeMillis()-timeStart) >= msTimeToWait
                        && XLog.isLoggable(XLog.WARNING))
                {
                    XLog.zIMPLwarning(
                            "com.pelrara.sync.push",
                            "MasterMonitor$MainRunnable",
                            "shutdown",
                            216,
                            0,
                            "Thread "
                                    + runningThread.getName()
                                    + " took all of or longer than the allotted "
                                    + msTimeToWait
                                    + "ms to finish."
                                    + "\n" + enableQueue
                                    + "\nThread Stack:\n"
                                    + ThreadPool.getInstance().getThreadStackByName(7, runningThread.getName()));
                }
                // Cleared so that a second shutdown() call skips the wait and warning entirely.
                runningThread = null;
            }

            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLexiting(
                        "com.pelrara.sync.push",
                        "MasterMonitor$MainRunnable",
                        "shutdown",
                        225,
                        0,
                        "Wait up to " + msTimeToWait + "ms",
                        "Elapsed time: " + (System.currentTimeMillis()-timeStart) + "ms");
        }

        /**
         * A shutdown requested before the pool thread started makes run() return at once.
         * bShutdown is already true in that case, so the finally block does not restart it.
         */
        @Override
        public void run()
        {
            try
            {
                if (bShutdown)
                    return;

                // Recorded for shutdown()'s same-thread check and its warning message;
                // isRunnableRunning tells shutdown() that there is something to wait for.
                runningThread = Thread.currentThread();
                isRunnableRunning = true;
                Thread.currentThread().setName(runningThread.getName() + "[Master]");

                // Polls once per 1000 ms until loading completes or the monitor shuts down. An
                // interrupt only cuts one sleep short, and the loop condition is then rechecked.
                while(!MainTaskUtil.loadCompleted && !shutdown)
                {
                    try
                    {
                        Thread.sleep(1000L);
                        if(XLog.isLoggable(XLog.FINEST))
                            XLog.zIMPLfinest(
                                    "com.pelrara.sync.push",
                                    "MasterMonitor$MainRunnable",
                                    "run",
                                    252,
                                    0,
                                    "After sleep on startup MainTaskUtil.loadCompleted=" + MainTaskUtil.loadCompleted + " shutdown=" + shutdown);
                    }
                    catch(InterruptedException e)
                    {
                        /* Nothing to do */
                    }
                }

                // This path marks the runnable as shut down, so the finally block does not start a
                // replacement MainRunnable while the monitor is shutting down.
                if (shutdown)
                {
                    bShutdown = true;
                    return;
                }

                // Declared outside the try so that the catch block can log which entry failed.
                String userId = null;
                // Leaves the loop only through the break on the sentinel or a quit request. Any
                // Exception from one entry is logged and the loop moves on to the next entry.
                while (true)
                {
                    try
                    {
                        // Blocks until an entry is available; entries are cast to String.
                        // Dispatch.isQuitRequested() is checked only after an entry arrives, so a
                        // quit request alone does not wake this thread.
                        userId = (String)enableQueue.dequeue();
                        if ("shutdown".equals(userId) || Dispatch.isQuitRequested())
                        {
                            bShutdown = true;
                            break;
                        }

                        // Only the text between the first and second colon is kept. For example,
                        // "VALIDATECLUSTER:alice" forwards "alice" to cluster validation with no
                        // delay.
                        if (userId.startsWith("VALIDATECLUSTER:"))
                        {
                            String realUserId = userId.split(":")[1];
                            XLog.setLoggingContext(realUserId);
                            if (null != validateClusterRunnable)
                                validateClusterRunnable.enqueueObject(0L, realUserId);
                        }
                        else
                        {
                            // A "RETRY:" entry is forwarded with its prefix intact, because the
                            // find-server queue uses the prefix to choose between re-evaluation
                            // and a fresh enable. Only the logging context uses the stripped ID.
                            if(userId.startsWith("RETRY:"))
                                XLog.setLoggingContext(userId.split(":")[1]);
                            else
                                XLog.setLoggingContext(userId);

                            if (null != fmsUserRunnable)
                                fmsUserRunnable.enqueueObject(0L, userId);
                        }
                    }
                    catch (Exception e)
                    {
                        if(XLog.isLoggable(XLog.SEVERE))
                            XLog.zIMPLerror(
                                    "com.pelrara.sync.push",
                                    "MasterMonitor$MainRunnable",
                                    "run",
                                    313,
                                    0,
                                    userId,
                                    e);
                    }
                    finally
                    {
                        // Runs after every entry, successful or not, so that the logging context
                        // and dispatch thread data of one user never carry over to the next.
                        XLog.clearLoggingContext();
                        Dispatch.destroyDispatchThreadData();
                    }
                }
            }
            finally
            {
                // The flag is cleared before notifying, so a shutdown() that acquires the lock
                // afterwards sees run() as finished and does not wait.
                isRunnableRunning = false;
                synchronized (shutdownWaitObj)
                {
                    shutdownWaitObj.notifyAll();
                }

                // Reached without bShutdown only when run() is left some other way, such as an
                // Error thrown out of the loop. In that case a fresh runnable is started on a new
                // pool thread.
                if (!bShutdown)
                {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.push",
                                "MasterMonitor$MainRunnable",
                                "run",
                                332,
                                0,
                                "MainRunnable is exiting but wasn't shutdown, so a new MainRunnable will be started");
                    // The replacement is stored in the outer field so that a later
                    // MasterMonitor.shutdown() stops the new runnable rather than this finished
                    // one.
                    mainRunnable = new MainRunnable();
                    ThreadPool.getInstance().run(
                            ThreadPool.THREAD_TYPE_MONITOR,
                                    null,
                                    null,
                                    "Restart Master Monitor",
                                    null,
                                    false,
                                    mainRunnable,
                                    null,
                                    null);
                }
            }
        }

        /**
         * Class simple name and identity hash in hex, used wherever the runnable is printed.
         */
        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder();

            sb.append(getClass().getSimpleName())
                .append('@')
                .append(Integer.toHexString(hashCode()));

            return sb.toString();
        }
    }

    /**
     * Delay queue for cluster validation. Each dequeued user ID becomes a pool task that loads the
     * user's cached DB info, validates its cluster data, and calls validateClusterData with a
     * delay based on the user cache lifetime. In-flight tasks are tracked in setRunnables so that
     * shutdown can wait for them to finish.
     */
    final class ValidateClusterDelayQueueRunnable extends DelayQueueDequeueRunnable
    {
        /**
         * Synchronized set, because tasks add and remove themselves on pool threads while
         * shutdown() polls its size.
         */
        final Set<Runnable> setRunnables = Collections.synchronizedSet(new HashSet<Runnable>());
        
        /**
         * The thread this Runnable is running on.  This can be checked to determine if the
         *      same thread is trying to use methods on it, which isn't allowed and thus
         *      would lead to a deadlock.
         */
        Thread runningThread = null;

        public ValidateClusterDelayQueueRunnable()
        {
            // Queue name passed to the base delay-queue runnable.
            super("MstrMntr-VC-DelQ");
        }

        @Override
        public void run()
        {
            // Tags the delay-queue thread's name with "[MstrMntr-VC]", then runs the base dequeue
            // loop, which calls processDequeuedObject for each entry.
            Thread.currentThread().setName(Thread.currentThread().getName() + "[MstrMntr-VC]");
            super.run();
        }

        /**
         * The base shutdown receives the full budget; afterwards this method polls every 10 ms
         * until no tasks are in flight or the time is used up. Example with a 25 ms budget where
         * the base shutdown took 3 ms: it sleeps 10, then 10, then a final 2 ms. An interrupt
         * during a sleep ends the wait at once.
         */
        @Override
        public void shutdown(long msTimeToWait)
        {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLentering(
                        "com.pelrara.sync.push",
                        "MasterMonitor$ValidateClusterDelayQueueRunnable",
                        "shutdown",
                        1046,
                        0,
                        "Wait up to " + msTimeToWait + "ms",
                        "Runnables remaining=" + setRunnables.size());

            final long timeStart = System.currentTimeMillis();

            super.shutdown(msTimeToWait);

            long timeRemaining = msTimeToWait - (System.currentTimeMillis()-timeStart);
            // Skipped when called from a validation task's own thread. That task is still in
            // setRunnables and cannot remove itself while this method waits.
            if (runningThread != Thread.currentThread())
            {
                while(0L < timeRemaining && !setRunnables.isEmpty())
                {
                    try
                    {
                        if (10L < timeRemaining)
                            Thread.sleep(10L);
                        else
                            Thread.sleep(timeRemaining);
                    }
                    catch (Exception e)
                    {
                        /*do nothing*/
                        break;
                    }
                    timeRemaining = msTimeToWait - (System.currentTimeMillis()-timeStart);
                }
            }

            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLexiting(
                        "com.pelrara.sync.push",
                        "MasterMonitor$ValidateClusterDelayQueueRunnable",
                        "shutdown",
                        1082,
                        0,
                        "Wait up to " + msTimeToWait + "ms",
                        "Runnables remaining=" + setRunnables.size(),
                        "Elapsed time: " + (System.currentTimeMillis()-timeStart) + "ms");
        }

        @Override
        public void processDequeuedObject(Object obj)
        {
            // Entries must be user ID strings; a null entry is logged as an error and dropped.
            final String userId = (String)obj;
            if (null == userId)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror(
                        "com.pelrara.sync.push",
                        "MasterMonitor$ValidateClusterDelayQueueRunnable",
                        "processDequeuedObject",
                        1099,
                        0,
                        "userId was null and never should be");
                return;
            }

            // Checked both here and again inside the task, because a shutdown can begin between
            // scheduling the task and the pool running it.
            if (isShutdown())
                return;
            
            // Sets the context on the queue thread. The task below sets no logging context of its
            // own.
            XLog.setLoggingContext(userId);
            
            final Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    runningThread = Thread.currentThread();
                    
                    // A task that starts after shutdown has begun does nothing and never enters
                    // setRunnables, so shutdown() does not wait for it.
                    if (isShutdown())
                        return;

                    try
                    {
                        // Added inside the try so that the finally block removes the task even
                        // when validation throws. The exception then leaves run() to the pool,
                        // because this task has no catch.
                        setRunnables.add(this);
                        // With no cached DB info, nothing is validated and validateClusterData is
                        // not called for this user.
                        DominoDBInfo dbInfo = UserCacheManager.getInstance().getDBInfo(userId);
                        if (null != dbInfo)
                        {
                            // The dispatch thread data carries this user's DB info while
                            // ClusterData.validate runs on this pool thread.
                            Dispatch.getDispatchThreadData().setDbInfo(dbInfo);
                            ClusterData.validate(dbInfo);
                            // NTS_USERCACHE_LIFETIME is in minutes and is converted to
                            // milliseconds. For example, 30 gives 30 × 60 × 1000 = 1,800,000 ms,
                            // which is passed with the Traveler user name to validateClusterData.
                            long delayTime = Configuration.NTS_USERCACHE_LIFETIME.getInt() * 60L * 1000L;
                            validateClusterData(delayTime, dbInfo.getTravelerUser());
                        }
                    }
                    finally
                    {
                        setRunnables.remove(this);
                    }
                }

                @Override
                public String toString()
                {
                    // Strips the package prefix from the anonymous class name. For example,
                    // "com.pelrara.sync.push.MasterMonitor$ValidateClusterDelayQueueRunnable$1"
                    // becomes "MasterMonitor$ValidateClusterDelayQueueRunnable$1". A name ending
                    // in a dot is left whole, so the result is never empty.
                    String classSimpleName = getClass().getName();
                    if (null != classSimpleName)
                    {
                        int indexLastDot = classSimpleName.lastIndexOf('.');
                        if (-1 != indexLastDot
                                && indexLastDot < (classSimpleName.length()-1))
                        {
                            classSimpleName = classSimpleName.substring(indexLastDot+1);
                        }
                    }
                    final StringBuilder  sbBuff = new StringBuilder();
                    sbBuff.append(classSimpleName)
                        .append('@')
                        .append(Integer.toHexString(hashCode()));
                    return sbBuff.toString();
                }
            };

            // Submitted as a VC-type pool task with the user ID passed alongside, so several users
            // can be validated at once.
            ThreadPool.getInstance().run(
                    ThreadPool.THREAD_TYPE_VC,
                            userId,
                            null,
                            "Validate Cluster",
                            null,
                            false,
                            runnable,
                            null,
                            null);
        }
    }

    /**
     * Delay queue that gets users monitored. A plain user ID runs enableOnAnyServer, which tries
     * the configured mail-server algorithm and then the cluster replicas. A "RETRY:" entry runs
     * retryPrimaryServer, which may move an already monitored user to the preferred server. Both
     * paths requeue failures through the monitor's enqueue with configured delays.
     */
    final class FindMonitorServerForUserDelayQueueRunnable extends DelayQueueDequeueRunnable
    {
        /**
         * Synchronized set of the tasks currently running, polled by shutdown(); tasks add and
         * remove themselves on pool threads.
         */
        final Set<Runnable> setRunnables = Collections.synchronizedSet(new HashSet<Runnable>());
        
        /**
         * The thread this Runnable is running on.  This can be checked to determine if the
         *      same thread is trying to use methods on it, which isn't allowed and thus
         *      would lead to a deadlock.
         */
        Thread runningThread = null;

        public FindMonitorServerForUserDelayQueueRunnable()
        {
            // Queue name passed to the base delay-queue runnable.
            super("MstrMntr-FMS-DelQ");
        }
        
        @Override
        public void run()
        {
            // Tags the delay-queue thread's name with "[MstrMntr-FMS]" before running the base
            // dequeue loop.
            Thread.currentThread().setName(Thread.currentThread().getName() + "[MstrMntr-FMS]");
            super.run();
        }

        /**
         * Same two-phase wait as the cluster validation queue. The base shutdown gets the full
         * budget, then this method polls in 10 ms steps until no enable or retry task is in flight
         * or the time runs out. An interrupt stops the wait.
         */
        @Override
        public void shutdown(long msTimeToWait)
        {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLentering(
                        "com.pelrara.sync.push",
                        "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                        "shutdown",
                        393,
                        0,
                        "Wait up to " + msTimeToWait + "ms",
                        "Runnables remaining=" + setRunnables.size());

            final long timeStart = System.currentTimeMillis();

            super.shutdown(msTimeToWait);

            long timeRemaining = msTimeToWait - (System.currentTimeMillis()-timeStart);
            // Skipped when called from a task's own thread, which would otherwise wait on its own
            // entry in setRunnables until the budget ran out.
            if (runningThread != Thread.currentThread())
            {
                while(0L < timeRemaining && !setRunnables.isEmpty())
                {
                    try
                    {
                        if (10L < timeRemaining)
                            Thread.sleep(10L);
                        else
                            Thread.sleep(timeRemaining);
                    }
                    catch (Exception e)
                    {
                        /*do nothing*/
                        break;
                    }
                    timeRemaining = msTimeToWait - (System.currentTimeMillis()-timeStart);
                }
            }

            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLexiting(
                        "com.pelrara.sync.push",
                        "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                        "shutdown",
                        429,
                        0,
                        "Wait up to " + msTimeToWait + "ms",
                        "Runnables remaining=" + setRunnables.size(),
                        "Elapsed time: " + (System.currentTimeMillis()-timeStart) + "ms");
        }

        @Override
        public void processDequeuedObject(Object obj)
        {
            // A null entry is logged and dropped without touching the enable latch.
            final String userId = (String)obj;
            if (null == userId)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror(
                        "com.pelrara.sync.push",
                        "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                        "processDequeuedObject",
                        446,
                        0,
                        "userId was null and never should be");
                return;
            }

            if (isShutdown())
                return;
            
            // The logging context uses the stripped ID, so "RETRY:bob" logs under "bob".
            if(userId.startsWith("RETRY:"))
                XLog.setLoggingContext(userId.split(":")[1]);
            else
                XLog.setLoggingContext(userId);
            
            final Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    runningThread = Thread.currentThread();
                    
                    // A task that starts after shutdown has begun returns before registering in
                    // setRunnables and leaves the enable latch untouched.
                    if (isShutdown())
                        return;

                    // The stripped ID is used for all calls below. For example, "RETRY:bob"
                    // becomes "bob", while the prefix on userId still selects the branch.
                    String _userId = userId;
                    if(userId.startsWith("RETRY:"))
                        _userId = userId.split(":")[1];

                    XLog.setLoggingContext(_userId);

                    try
                    {
                        // Registered inside the try so that the finally block removes the task
                        // even when an attempt throws.
                        setRunnables.add(this);
                        if(userId.startsWith("RETRY:"))
                        {
                            // Retry entries re-evaluate the server the user is monitored on
                            retryPrimaryServer(_userId);
                        }
                        else
                        {
                            try
                            {
                                // enablingUsers is shared and guarded by its own lock. The user is
                                // listed only for the duration of the enable attempt and is
                                // removed in the finally block even when the attempt throws.
                                synchronized (enablingUsers)
                                {
                                    enablingUsers.add(_userId);
                                }
                                XLog.setLoggingContext(_userId);
                                boolean enableWorked = enableOnAnyServer(_userId);
                                // The latch is finished with true only on success. A false result
                                // leaves the latch untouched here, because enableOnAnyServer has
                                // already requeued the user.
                                if (enableWorked)
                                    enableQueueLatch.finish(_userId, enableWorked);
                            }
                            finally
                            {
                                synchronized (enablingUsers)
                                {
                                    enablingUsers.remove(_userId);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        if (XLog.isLoggable(XLog.SEVERE))
                            XLog.zIMPLerror(
                                    "com.pelrara.sync.push",
                                    "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                                    "run",
                                    524,
                                    0,
                                    _userId,
                                    e);
                        // Any Exception from either branch, including retryPrimaryServer, finishes
                        // the latch for the stripped ID with false.
                        enableQueueLatch.finish(_userId, false);
                    }
                    finally
                    {
                        setRunnables.remove(this);
                    }
                }

                @Override
                public String toString()
                {
                    String classSimpleName = getClass().getName();
                    if (null != classSimpleName)
                    {
                        int indexLastDot = classSimpleName.lastIndexOf('.');
                        if (-1 != indexLastDot
                                && indexLastDot < (classSimpleName.length()-1))
                        {
                            classSimpleName = classSimpleName.substring(indexLastDot+1);
                        }
                    }
                    final StringBuilder  sbBuff = new StringBuilder();
                    sbBuff.append(classSimpleName)
                        .append('@')
                        .append(Integer.toHexString(hashCode()));
                    return sbBuff.toString();
                }
            };

            // Runs as an FMS-type pool task keyed by the stripped user ID and labelled "User
            // Retry" or "User", depending on the prefix.
            ThreadPool.getInstance().run(
                    ThreadPool.THREAD_TYPE_FMS,
                    ((userId.startsWith("RETRY:"))
                            ? (userId.split(":")[1])
                                    : userId),
                    null,
                    ((userId.startsWith("RETRY:"))
                            ? "User Retry"
                                    : "User"),
                    null,
                    false,
                    runnable,
                    null,
                    null);
        }

        /**
         * Returns false without requeueing once the monitor is shutting down. Otherwise it loads
         * the user's DB info and tries one server chosen by the algorithm flags: the primary
         * server, or a local replica for the local-only and local-prefer algorithms. Unless the
         * algorithm is local-only, it then tries the remaining cluster replicas in order until one
         * accepts. It then requeues as needed, caches the DB info on success, and on failure may
         * take the user offline. Returns whether some server enabled monitoring.
         */
        protected boolean enableOnAnyServer(String userId)
        {
            if (MasterMonitor.this.shutdown)
            {
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine(
                            "com.pelrara.sync.push",
                            "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                            "enableOnAnyServer",
                            564,
                            0,
                            "Monitor failed for user " + userId + " and is not being retried because monitoring is shutdown.");
                }
                return false;
            }

            DominoDBInfo dbInfo = getDominoDBInfo(userId);
            if (dbInfo != null && dbInfo.isSet())
            {
                List<Object> newMonitorData = new ArrayList<Object>();
                // The primary algorithm is checked first, so it wins if more than one of these
                // flags is true. None of the flags true means only the cluster replica loop is
                // tried.
                boolean bIsLocalOnly = Configuration.isMailServersAlgorithmRequiresLocal();
                boolean bIsLocalPrefer = Configuration.isMailServersAlgorithmPrefersLocal();
                boolean bIsPrimary=Configuration.isMailServersAlgorithmPrimary();
                // Starts as the time-based flag. The primary branch overwrites it with the inverse
                // of its result, and the local branch clears it after any attempt that does not
                // throw.
                boolean bNeedToRetryEnable=Configuration.isMailServersAlgorithmTimeBased();

                // Server names are stored in lower case using Locale.ENGLISH, so the replica loop
                // skips servers already tried regardless of case or default locale.
                Set<String> serversTried = new HashSet<String>();
                boolean enableWorked = false;
                // Set whenever any enableOnServer call returns true. It decides below whether the
                // user is requeued for a plain enable, for a RETRY re-evaluation, or as a full
                // failure.
                boolean bOneReplicaResponded = false;

                try
                {
                    if(bIsPrimary)
                    {
                        try
                        {
                            // enableOnServer reads the server and path from dbInfo, so the active
                            // server is switched to the primary before the attempt.
                            dbInfo.setActiveServer(dbInfo.getPrimaryServer(), dbInfo.getPrimaryPath());
                            enableWorked = enableOnServer(dbInfo, userId);
                            bOneReplicaResponded = bOneReplicaResponded | enableWorked;
                            bNeedToRetryEnable = !enableWorked;
                            // Recorded only when enableOnServer returned without a CAException.
                            // After a CAException the primary server is not in serversTried, so
                            // the replica loop may try it again.
                            serversTried.add(dbInfo.getServer().toLowerCase(Locale.ENGLISH));
                        }
                        catch (CAException caEx)
                        {
                            if (XLog.isLoggable(XLog.FINE))
                            {
                                XLog.zIMPLfine(
                                        "com.pelrara.sync.push",
                                        "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                                        "enableOnAnyServer",
                                        618,
                                        0,
                                        "Monitor failed to enable on "
                                            + dbInfo.getServer()
                                            + " for mailfile "
                                            + dbInfo.getPath()
                                            + " with Status=" + Integer.toHexString(caEx.getCaErrorCode()) + ")='"
                                            + caEx.getInfoStr() + "'");
                            }
                        }
                    }
                    else if(bIsLocalOnly || bIsLocalPrefer)
                    {
                        try
                        {
                            // Starts as the invalid sentinel, so that without a usable stored
                            // replica ID the database is opened by path below.
                            String replicaId = TravelerReplicaInfo.INVALID_REPLICA_ID;
                            
                            // Use the first valid Traveler replica ID stored for this user, if any
                            List<TravelerReplicaInfo> trInfoList = TravelerReplicasStore.getInstance().getTravelerReplicaInfoForUser(dbInfo.getTravelerUser());
                            if(null != trInfoList && !trInfoList.isEmpty())
                            {
                                for(TravelerReplicaInfo trInfo : trInfoList)
                                {
                                    final String _replicaId = trInfo.getReplicaId();
                                    if (null != _replicaId
                                            && !_replicaId.isEmpty()
                                            && !TravelerReplicaInfo.INVALID_REPLICA_ID.equals(_replicaId))
                                    {
                                        replicaId = _replicaId;
                                        break;
                                    }
                                }
                            }
                            
                            Database db = null;
                            // The replica lookup runs only when a valid ID was found. A null
                            // result from it falls through to the open by dbInfo's path below,
                            // using the user session chosen by NativeAccess for the login user.
                            if (!TravelerReplicaInfo.INVALID_REPLICA_ID.equals(replicaId))
                                db = Dispatch.getDispatchThreadData().getDatabaseByReplicaNoFailover("", replicaId);
                            
                            if(null == db)
                                db = Dispatch.getDispatchThreadData().getDatabaseNoFailover(
                                    "",
                                    dbInfo.getPath(),
                                    false,
                                    NativeAccess.useUserSession(dbInfo.getLoginUserCN()));

                            // With no database, enableWorked stays false. Under local-only nothing
                            // more is tried, while local-prefer falls through to the replica loop.
                            if (null == db)
                            {
                                // No local database found; reset the cached usable time for this user
                                UserCacheManager.getInstance().setDBUsableTime(userId, 0L);
                            }
                            else
                            {
                                try
                                {
                                    // The active server and path come from the database actually
                                    // opened. A NotesException here is logged as an error and the
                                    // attempt counts as failed.
                                    dbInfo.setActiveServer(db.getServer(), db.getFilePath());

                                    enableWorked = enableOnServer(dbInfo, userId);
                                    bOneReplicaResponded = bOneReplicaResponded | enableWorked;
                                    serversTried.add(dbInfo.getServer().toLowerCase(Locale.ENGLISH));
                                    // Cleared after any attempt on the local database that does
                                    // not throw, including one that returns false.
                                    bNeedToRetryEnable = false;
                                }
                                catch (NotesException notesEx)
                                {
                                    if (XLog.isLoggable(XLog.SEVERE))
                                    {
                                        XLog.zIMPLerror(
                                                "com.pelrara.sync.push",
                                                "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                                                "enableOnAnyServer",
                                                680,
                                                0,
                                                "Error trying to enable on replicaId " + replicaId,
                                                notesEx);
                                    }
                                }
                            }
                        }
                        catch (CAException caEx)
                        {
                            if (XLog.isLoggable(XLog.FINE))
                            {
                                XLog.zIMPLfine(
                                        "com.pelrara.sync.push",
                                        "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                                        "enableOnAnyServer",
                                        686,
                                        0,
                                        "Monitor failed to enable on "
                                            + dbInfo.getServer()
                                            + " for mailfile "
                                            + dbInfo.getPath()
                                            + " with Status=" + Integer.toHexString(caEx.getCaErrorCode()) + ")='"
                                            + caEx.getInfoStr() + "'");
                            }
                        }
                    }

                    // Cluster fallback, skipped only for local-only. Replicas are tried in
                    // ClusterData.getReplicas order until one enable succeeds, and servers already
                    // tried are skipped by case-insensitive name. An empty list leaves
                    // enableWorked false.
                    if(!enableWorked && !bIsLocalOnly)
                    {
                        final List<ClusterDataEntry> replicas = ClusterData.getReplicas(dbInfo);
                        final Iterator<ClusterDataEntry> i = replicas.iterator();

                        if(i.hasNext())
                        {
                            while(i.hasNext() && !enableWorked)
                            {
                                newMonitorData.clear();
                                ClusterDataEntry clusterData = i.next();
                                if (!serversTried.contains(clusterData.getServerName().toLowerCase(Locale.ENGLISH)))
                                {
                                    dbInfo.setActiveServer(clusterData.getServerName(), clusterData.getDbPath());
                                    try
                                    {
                                        enableWorked = enableOnServer(dbInfo, userId);
                                        bOneReplicaResponded = bOneReplicaResponded | enableWorked;
                                    }
                                    catch (CAException caEx)
                                    {
                                        if (XLog.isLoggable(XLog.FINE))
                                        {
                                            XLog.zIMPLfine(
                                                    "com.pelrara.sync.push",
                                                    "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                                                    "enableOnAnyServer",
                                                    719,
                                                    0,
                                                    "Monitor failed to enable on "
                                                        + dbInfo.getServer()
                                                        + " for mailfile "
                                                        + dbInfo.getPath()
                                                        + " with Status=" + Integer.toHexString(caEx.getCaErrorCode()) + ")='"
                                                        + caEx.getInfoStr() + "'");
                                        }
                                    }
                                    // Here the server is recorded even after a CAException, unlike
                                    // the primary branch.
                                    serversTried.add(dbInfo.getServer().toLowerCase(Locale.ENGLISH));
                                    // The replica's database handle is recycled after every
                                    // attempt, whatever the outcome.
                                    Dispatch.getDispatchThreadData().recycleDatabase(clusterData.getServerName(), clusterData.getDbPath());
                                }
                            }
                        }
                    }

                    // Chooses the follow-up. With some success, the user is requeued as a plain ID
                    // after ENABLE_RETRY_TIME when enableWorked is false, or as "RETRY:" after
                    // PRIMARY_SERVER_RETRY_TIME when bNeedToRetryEnable is set. With no success,
                    // "RETRY:" is queued after SERVER_RETRY_TIME_INTERVAL.
                    if(bOneReplicaResponded)
                    {
                        if (!enableWorked)
                        {
                            if(XLog.isLoggable(XLog.FINE))
                                XLog.zIMPLfine(
                                        "com.pelrara.sync.push",
                                        "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                                        "enableOnAnyServer",
                                        738,
                                        0,
                                        "Monitor failed to enable (unable to connect to " + dbInfo.getPath() + " on " + dbInfo.getServer() + ") and is being requeued to retry in " + Configuration.NTS_PUSH_MONITOR_ENABLE_RETRY_TIME.getLong() + " seconds");
                            // The configured value is in seconds. For example, 60 gives a 60000 ms
                            // delay, and the plain ID leads to a fresh enableOnAnyServer call.
                            MasterMonitor.this.enqueue(Configuration.NTS_PUSH_MONITOR_ENABLE_RETRY_TIME.getLong() * 1000L, userId);
                        } else if(bNeedToRetryEnable) {
                            if(XLog.isLoggable(XLog.FINE))
                                XLog.zIMPLfine(
                                        "com.pelrara.sync.push",
                                        "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                                        "enableOnAnyServer",
                                        745,
                                        0,
                                        "Monitor enabled using " + Configuration.NTS_MAIL_SERVERS_ALGORITHM.getValueAsString() + " algorthim and is being requeued to retry for mail server algorithm reevaluation in " + Configuration.NTS_PUSH_MONITOR_PRIMARY_SERVER_RETRY_TIME.getLong() + " seconds");
                            // The "RETRY:" prefix makes the find-server queue call
                            // retryPrimaryServer for this user after the primary-server retry
                            // delay, which converts seconds to ms the same way.
                            MasterMonitor.this.enqueue(Configuration.NTS_PUSH_MONITOR_PRIMARY_SERVER_RETRY_TIME.getLong() * 1000L, "RETRY:" + userId);
                        }
                    }
                    else
                    {
                        // Forces failure, so the user's DB info is not cached and the offline
                        // check below runs.
                        enableWorked = false;

                        if(XLog.isLoggable(XLog.FINE))
                            XLog.zIMPLfine(
                                    "com.pelrara.sync.push",
                                    "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                                    "enableOnAnyServer",
                                    755,
                                    0,
                                    "Monitor failed for user "+userId+" and is being requeued to retry in "
                                    + Configuration.NTS_PUSH_MONITOR_SERVER_RETRY_TIME_INTERVAL.getLong()
                                    + " seconds");

                        // For example, an interval of 300 seconds requeues "RETRY:" plus the user
                        // ID after 300000 ms. The Monitor.Retry statistic is incremented for each
                        // such requeue.
                        MasterMonitor.this.enqueue(
                               Configuration.NTS_PUSH_MONITOR_SERVER_RETRY_TIME_INTERVAL.getLong() * 1000L,
                               "RETRY:" + userId);
                        Stats.inc("Monitor.Retry");
                    }
                } catch (Exception ex)
                {
                    enableWorked = false;
                    if (XLog.isLoggable(XLog.SEVERE))
                    {
                        XLog.zIMPLerror(
                                "com.pelrara.sync.push",
                                "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                                "enableOnAnyServer",
                                766,
                                0,
                                "Monitor failed for user " + userId +
                                " and is being requeued to retry in " +
                                Configuration.NTS_PUSH_MONITOR_SERVER_RETRY_TIME_INTERVAL.getLong() + " seconds",
                                ex);
                    }
                    MasterMonitor.this.enqueue(
                            Configuration.NTS_PUSH_MONITOR_SERVER_RETRY_TIME_INTERVAL.getLong() * 1000L,
                            "RETRY:"+userId);
                    Stats.inc("Monitor.Retry");
                }

                // On failure, take the user offline unless listeners are found for the
                // NTS_PUSH_OFFLINE_TIMEOUT window.
                if (enableWorked)
                {
                    // Caches this dbInfo object itself under its Traveler user name, with the
                    // active server left on the server that accepted the user.
                    UserCacheManager.getInstance().setDBInfo(dbInfo.getTravelerUser(), dbInfo);
                }
                else
                {
                    // NTS_PUSH_OFFLINE_TIMEOUT is in hours. For example, 2 gives 2 × 60 × 60 ×
                    // 1000 = 7,200,000 ms, which is passed to the listener store for this user.
                    // ensureUserOffline runs only when the store returns null or an empty set.
                    final Set<Listener> listeners = ListenerStore.getInstance().
                        getUsersListenersWithLastSyncTimeBefore( 
                            userId,
                            ((Configuration.NTS_PUSH_OFFLINE_TIMEOUT.getInt())*60L*60L*1000L)//milliseconds
                        );
                    if (null == listeners || listeners.isEmpty())
                    {
                        PushServer.getInstance().ensureUserOffline( userId );
                    }
                }
                return enableWorked;
            }
            else
            {
                // Missing or unset DB info. The plain ID is requeued after ENABLE_RETRY_TIME
                // seconds, the same offline check runs with the same hours-to-ms window, and the
                // method returns false.
                if (XLog.isLoggable(XLog.FINE))
                    XLog.zIMPLfine(
                            "com.pelrara.sync.push",
                            "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                            "enableOnAnyServer",
                            573,
                            0,
                            "Monitor failed to enable (getDominoDBInfo() failed), retrying in "+
                            Configuration.NTS_PUSH_MONITOR_ENABLE_RETRY_TIME.getLong() + " seconds");
                MasterMonitor.this.enqueue(
                        Configuration.NTS_PUSH_MONITOR_ENABLE_RETRY_TIME.getLong() * 1000L,
                        userId);

                // On failure, take the user offline unless listeners are found for the
                // NTS_PUSH_OFFLINE_TIMEOUT window.
                 final Set<Listener> listeners = ListenerStore.getInstance().
                     getUsersListenersWithLastSyncTimeBefore( 
                         userId,
                         ((Configuration.NTS_PUSH_OFFLINE_TIMEOUT.getInt())*60L*60L*1000L)//milliseconds
                     );
                 if (null == listeners || listeners.isEmpty())
                 {
                     PushServer.getInstance().ensureUserOffline(userId);
                 }

               return false;
          }
        }

        /**
         * Tags the thread name with the server for the duration of the attempt, then looks up the
         * server monitor runnable for this server and Traveler user. Returns false when there is
         * none or it is shutting down. On success it updates the user cache. A CAException from
         * enable propagates to the caller after the finally block restores the thread name.
         */
        private boolean enableOnServer(DominoDBInfo dbinfo, String userId) throws CAException
        {
            boolean bWasEnabled = false;

            try
            {
                // The bracketed server name lets thread dumps show which server an FMS thread is
                // contacting.
                updateThreadNameWithServer(dbinfo.getServer());

                AbstractMonitorRunnable serverMonitorThread = getServerMonitorRunnable(dbinfo.getServer(),dbinfo.getTravelerUser());

                if (null != serverMonitorThread && !serverMonitorThread.isShutdownRequested())
                {
                    bWasEnabled = serverMonitorThread.enable(dbinfo.getServer(), dbinfo.getPath(), userId);
                    if (bWasEnabled)
                    {
                        if(XLog.isLoggable(XLog.FINE))
                            XLog.zIMPLfine(
                                "com.pelrara.sync.push",
                                "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                                "enableOnServer",
                                821,
                                0,
                                "Monitor was successfully enabled for monitoring "+dbinfo.getPath()+
                                " on " + dbinfo.getServer());
                        // Points the cached DB info at this server and calls validateClusterData
                        // with no delay.
                        updateUserCache(userId, dbinfo);
                    }
                    else if(XLog.isLoggable(XLog.FINE))
                        XLog.zIMPLfine(
                                "com.pelrara.sync.push",
                          "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable","enableOnServer",827,0,"Monitor was NOT enabled for monitoring "+dbinfo.getPath()+" on " + dbinfo.getServer());
                }
            }
            finally
            {
                // Runs on success, failure and exception, so the thread is not left tagged with
                // this server.
                updateThreadNameWithServer(null);
            }
            return bWasEnabled;
        }

        /**
         * Returns without requeueing when shut down. With no usable DB info, it requeues "RETRY:"
         * after PRIMARY_SERVER_RETRY_TIME seconds. Otherwise it picks a target server and switches
         * only when the user is unmonitored or monitored elsewhere. A failed switch falls back to
         * enableOnAnyServer, which does its own requeue. A user already on the target server gets
         * no further action and no requeue.
         */
        protected void retryPrimaryServer(String userId)
        {
            if (MasterMonitor.this.shutdown)
            {
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine(
                            "com.pelrara.sync.push",
                            "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                            "retryPrimaryServer",
                            848,
                            0,
                            "Monitor failed to switch to primary server for " + userId + " and is not being retried because monitoring is shutdown.");
                }
                return;
            }

            DominoDBInfo dbInfo = getDominoDBInfo(userId);
            if (dbInfo != null && dbInfo.isSet())
            {
                // The primary server is the default target; the time-based branch below may
                // replace it.
                dbInfo.setActiveServer(dbInfo.getPrimaryServer(), dbInfo.getPrimaryPath());

                // With the time based algorithm, an already monitored user is moved to the
                // first server of the cluster replicas if it is not monitored there.
                String currentServerName = dbInfo.getPrimaryServer();
                final AbstractMonitorRunnable userMonitorRunnable = getUserMonitorRunnable(userId);
                final boolean isMonitored = (null != userMonitorRunnable); //good enough (ignoring shutdown)
                // For an unmonitored user, currentServerName keeps the primary server name; for a
                // monitored user it is the server the user's runnable reports.
                if (null != userMonitorRunnable)
                    currentServerName = userMonitorRunnable.getServerDBsInfo().getServer();

                if (Configuration.isMailServersAlgorithmTimeBased() && isMonitored)
                {
                    final List<ClusterDataEntry> replicas = ClusterData.getReplicas(dbInfo, false);
                    // The first entry of getReplicas(dbInfo, false) becomes the target only when
                    // its server name differs, compared case-insensitively, from the current one.
                    if ((null != replicas)
                            && (null != currentServerName)
                            && !currentServerName.equalsIgnoreCase(replicas.get(0).getServerName()))
                    {
                        dbInfo.setActiveServer(replicas.get(0).getServerName(), replicas.get(0).getDbPath());
                    }
                }

                // if user is not monitored or the current server differs from the selected server
                if (!isMonitored
                        || ((null == currentServerName)
                                || !currentServerName.equalsIgnoreCase(dbInfo.getServer()))
                        )
                {
                    //disable before calling enable will stop if any other runnable is currently monitoring this user.
                    disable(userId, false, false);
                    // Looked up for the target server. A null result leaves bWasEnabled false and
                    // leads to the fallback below.
                    final AbstractMonitorRunnable serverMonitorThread = getServerMonitorRunnable(dbInfo.getServer(), dbInfo.getTravelerUser());
                    boolean bWasEnabled = false;

                    if (null != serverMonitorThread)
                    {
                        try
                        {
                            // The attempt below enables on the active server and path, which is
                            // the replica when the time-based branch picked one, and otherwise
                            // the primary server.
                            updateThreadNameWithServer(dbInfo.getServer());
                            bWasEnabled = serverMonitorThread.enable(dbInfo.getServer(), dbInfo.getPath(), userId);
                        }
                        catch (CAException caEx)
                        {
                            if (XLog.isLoggable(XLog.SEVERE))
                                XLog.zIMPLerror(
                                        "com.pelrara.sync.push",
                                        "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                                        "retryPrimaryServer",
                                        904,
                                        0,
                                        caEx.toString(),
                                        caEx);
                            // A CAException counts as a failed switch, so the fallback below still
                            // runs.
                            bWasEnabled = false;
                        }
                        finally
                        {
                            updateThreadNameWithServer(null);
                        }
                    }

                    if (bWasEnabled)
                    {
                        if(XLog.isLoggable(XLog.FINE))
                            XLog.zIMPLfine(
                                    "com.pelrara.sync.push",
                                    "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                                    "retryPrimaryServer",
                                    915,
                                    0,
                                    "Monitor successfully switched to primary server (" + dbInfo.getPrimaryPath() + " on " + dbInfo.getPrimaryServer() + ")");
                        // On a successful switch the user cache is pointed at the new server and
                        // validateClusterData is called with no delay.
                        updateUserCache(userId, dbInfo);
                    }
                    else
                    {
                        if(XLog.isLoggable(XLog.FINE))
                            XLog.zIMPLfine(
                                    "com.pelrara.sync.push",
                                    "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                                    "retryPrimaryServer",
                                    921,
                                    0,
                                    "Monitor failed to switch to primary server (unable to connect to " + dbInfo.getPrimaryPath() + " on " + dbInfo.getPrimaryServer() + "), so retrying in " + Configuration.NTS_PUSH_MONITOR_PRIMARY_SERVER_RETRY_TIME.getLong() + " seconds");
                        // The fallback starts a full search with the stripped ID. It runs the same
                        // algorithm, replica order and requeue rules as a plain entry, and it
                        // reruns the shutdown check first.
                        enableOnAnyServer(userId);
                    }
                }
            }
            else
            {
                if(XLog.isLoggable(XLog.FINE))
                    XLog.zIMPLfine(
                            "com.pelrara.sync.push",
                            "MasterMonitor$FindMonitorServerForUserDelayQueueRunnable",
                            "retryPrimaryServer",
                            857,
                            0,
                            "Monitor failed to switch to primary server for " + userId + " (getDominoDBInfo failed), retrying in " + Configuration.NTS_PUSH_MONITOR_PRIMARY_SERVER_RETRY_TIME.getLong() + " seconds");
                MasterMonitor.this.enqueue(
                        Configuration.NTS_PUSH_MONITOR_PRIMARY_SERVER_RETRY_TIME.getLong() * 1000L,
                        "RETRY:" + userId);
            }
        }

        /**
         * Replaces everything from the first '[' onward with the server's display name in
         * brackets. For example, "Worker-1[Old]" becomes "Worker-1[" + display name + "]", with
         * spaces in the name turned into underscores. A null or empty server strips the suffix,
         * leaving "Worker-1". Any earlier bracketed suffix on the thread is lost too.
         */
        private void updateThreadNameWithServer(String server)
        {
            String threadNameCurrent = Thread.currentThread().getName();
            // A null or empty thread name is left unchanged.
            if (null != threadNameCurrent && !threadNameCurrent.isEmpty())
            {
                final int index = threadNameCurrent.indexOf('[');
                if (null == server || server.isEmpty())
                {
                    // Nothing to strip when the name has no bracket.
                    if (-1 == index)
                        return;

                    //strip out the server name
                    Thread.currentThread().setName(threadNameCurrent.substring(0, index));
                    return;
                }
                final StringBuilder sbThreadNameNew = new StringBuilder(256);
                if (-1 == index)
                {
                    sbThreadNameNew.append(threadNameCurrent);
                }
                else
                {
                    //strip out the server name
                    sbThreadNameNew.append(threadNameCurrent.substring(0, index));
                }
                sbThreadNameNew.append('[');

                String serverName = StringUtil.getDisplayNameFromCanonicalAddress(server, true, true);
                if (null != serverName)
                    serverName = serverName.replaceAll(" ", "_");

                // A null display name is appended by StringBuilder as the text "null".
                sbThreadNameNew.append(serverName).append(']');

                Thread.currentThread().setName(sbThreadNameNew.toString());
            }
        }

        /**
         * When a cached entry exists, only its active server and path are updated. Otherwise a new
         * DominoDBInfo filled by copy() is cached under its Traveler user. In both cases
         * validateClusterData is then called with no delay.
         */
        private void updateUserCache(String userId, DominoDBInfo dbInfo)
        {
            final DominoDBInfo cacheDBinfo = UserCacheManager.getInstance().getDBInfo(userId);
            if ((null != cacheDBinfo))
            {
                // The cached object is updated in place and keeps its other fields.
                cacheDBinfo.setActiveServer(dbInfo.getServer(), dbInfo.getPath());
            }
            else
            {
                final DominoDBInfo dbinfoCache = new DominoDBInfo();
                dbinfoCache.copy(dbInfo);
                UserCacheManager.getInstance().setDBInfo(dbinfoCache.getTravelerUser(), dbinfoCache);
            }

            validateClusterData(0L, dbInfo.getTravelerUser());
        }

        /**
         * Class simple name and identity hash in hex, as in MainRunnable.
         */
        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder();

            sb.append(getClass().getSimpleName())
                .append('@')
                .append(Integer.toHexString(hashCode()));

            return sb.toString();
        }
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.push.Monitor#getMonitorName()
     */
    @Override
    protected String getMonitorName()
    {
        // Fixed name this monitor reports through the getMonitorName() override of Monitor.
        return "MasterMonitor";
    }
}

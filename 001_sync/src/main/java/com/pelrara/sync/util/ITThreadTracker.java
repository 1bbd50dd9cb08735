/*
 * Keeps, for each thread id, a running balance of Java and native thread init and term calls, plus
 * a captured stack for each call, so that unmatched terminations and threads still initialized at
 * shutdown can be reported. One eagerly built instance owns a single map keyed by thread id, and
 * every access to it is synchronized on that map. initializeThread creates an entry on a thread's
 * first init and raises a counter; termThread lowers it and logs a severe error when no entry
 * exists or a count goes below zero. When the debug option is off, the tracking and validation
 * methods return false without touching the map.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the initialization and termination of threads that were initialized
 * as native threads and/or Java threads.  Use to find imbalances in init/term
 * threads.  This is enabled via NTS_DEBUG_THREAD_INITTERM Configuration option
 */
public class ITThreadTracker {
    /**
     * Each value maps to one counter in updateHistory: the init values add one and the term values
     * subtract one, with Java and native tracked separately.
     */
    private enum ThreadActionType {
        JavaInitThread,
        JavaTermThread,
        NativeInitThread,
        NativeTermThread
    }
    
    /**
     * One entry per init or term call. The stack is captured in a Throwable at construction, and
     * its message records the action, the epoch milliseconds, the readable time and the calling
     * thread's id and name.
     */
    class ITThreadHistory {
        final Throwable caller;
        
        public ITThreadHistory(ThreadActionType actionType) {
            Date updateTime = new Date();
            this.caller = new Throwable("ITThreadHistory: Type=" + actionType +
                ", Time=" + updateTime.getTime() + " (" + updateTime +
                "), Thread ID=" + Thread.currentThread().getId() + 
                ", Thread Name=" + Thread.currentThread().getName());
            caller.fillInStackTrace();
        }
        
        @Override
        public String toString() {
            return StringUtil.toString(caller);
        }
    }
    
    /**
     * Built by the thread it describes, since the id and name are read from the current thread.
     * initializeThread keys the map by that same current-thread id, so the two always match.
     */
    class ITThreadInfo {
        final long threadId;
        int nativeThreadInitCount = 0;
        int javaThreadInitCount = 0;
        final List<ITThreadHistory> history;
        String lastKnownName;

        public ITThreadInfo() {
            this.threadId = Thread.currentThread().getId();
            this.history = new ArrayList<ITThreadHistory>();
            lastKnownName = Thread.currentThread().getName();
        }
        
        /**
         * A thread whose counts went negative from too many terms counts as inactive, so
         * validateActiveThreads does not report it.
         */
        public boolean isActive() {
            return nativeThreadInitCount > 0 || javaThreadInitCount > 0;
        }
        
        /**
         * Initialized thread update history as well as thread init count for
         * the given update type
         * @param updateType
         */
        public void updateHistory(ThreadActionType updateType) {
            // The history record is added before the counter changes. Every call therefore leaves
            // a trace, including the unbalanced term that triggers an error.
            history.add(new ITThreadHistory(updateType));
            
            switch (updateType) {
            case JavaInitThread:
                javaThreadInitCount++;
                break;
                
            case JavaTermThread:
                javaThreadInitCount--;
                break;
                
            case NativeInitThread:
                nativeThreadInitCount++;
                break;
                
            case NativeTermThread:
                nativeThreadInitCount--;
                break;
            }
            // The name is refreshed on every update because thread names can change between calls,
            // and validateActiveThreads filters on this latest name.
            lastKnownName = Thread.currentThread().getName();
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(256);
            sb.append("ITThreadInfo: Thread ID=").append(threadId);
            sb.append(", Last Known Thread Name=").append(this.lastKnownName);
            sb.append(", Native Count=").append(nativeThreadInitCount);
            sb.append(", Java Count=").append(javaThreadInitCount);

            // Records are numbered from zero in the order the calls happened, each followed by the
            // rendered stack of that call.
            if (!history.isEmpty()) {
                sb.append(", History(").append(history.size()).append(")=\r\n");
                int i=0;
                for (ITThreadHistory h : history) {
                    sb.append("Record #").append(i++).append("\r\n");
                    sb.append(h);
                }
            }
            return sb.toString();
        }
    }

    /**
     * Eager singleton; the private constructor below leaves getInstance as the only way to reach
     * the shared map.
     */
    private static final ITThreadTracker instance = new ITThreadTracker();
    /**
     * A plain HashMap. The shared state stays consistent only because each method here locks on
     * this object before reading or writing it.
     */
    protected Map<Long,ITThreadInfo> threadMap = new HashMap<Long, ITThreadInfo>();
    
    private ITThreadTracker() {
    }
    
    public static ITThreadTracker getInstance() {
        return instance;
    }
    
    public boolean isEnabled() {
        return Configuration.NTS_DEBUG_THREAD_INITTERM.getBoolean();
    }
    
    /**
     * Adds a Java initThread to the thread map
     * @return true if recorded
     */
    public boolean initializeJavaThread() {
        // The statistic is counted even when tracking is disabled, because the isEnabled check
        // happens later, inside initializeThread.
        Stats.inc("DCA.Notes.Thread.Init.Count");
        return initializeThread(ThreadActionType.JavaInitThread);
    }

    /**
     * Adds a Java termThread to the thread map
     * @return true if recorded without imbalance
     */
    public boolean termJavaThread() {
        Stats.inc("DCA.Notes.Thread.Term.Count");
        return termThread(ThreadActionType.JavaTermThread);
    }
    
    /**
     * Adds a Native initThread to the thread map
     * @return true if recorded
     */
    public boolean initializeNativeThread() {
        Stats.inc("DCA.Notes.Thread.Init.C.Count");
        return initializeThread(ThreadActionType.NativeInitThread);
    }

    /**
     * Adds a Native termThread to the thread map
     * @return true if recorded without imbalance
     */
    public boolean termNativeThread() {
        Stats.inc("DCA.Notes.Thread.Term.C.Count");
        return termThread(ThreadActionType.NativeTermThread);
    }

    /**
     * Returns false only when tracking is disabled; otherwise an entry is found or created and the
     * call always succeeds.
     */
    private boolean initializeThread(ThreadActionType actionType) {
        if (!isEnabled()) {
            return false;
        }
        boolean success = false;
        long tid = Thread.currentThread().getId();
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.util", "ITThreadTracker", "initializeThread", 232, 0, "ThreadID=" + tid + ", actionType=" + actionType);
        }
        synchronized (threadMap) {
            ITThreadInfo threadInfo = threadMap.get(tid);
            if (threadInfo == null) {
                threadInfo = new ITThreadInfo();
                threadMap.put(tid, threadInfo);
            }
            threadInfo.updateHistory(actionType);
            success = true;
        }
        return success;
    }
    
    private boolean termThread(ThreadActionType actionType) {
        if (!isEnabled()) {
            return false;
        }
        boolean success = false;

        long tid = Thread.currentThread().getId();
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.util", "ITThreadTracker", "termThread", 269, 0, "ThreadID=" + tid + ", actionType=" + actionType);
        }
        synchronized (threadMap) {
            ITThreadInfo threadInfo = threadMap.get(tid);
            // A term with no prior init for this thread is logged as severe and returns false. No
            // entry is created, so the unbalanced call leaves no history.
            if (threadInfo == null) {
                Throwable stack = new Throwable(
                        "Thread " + Thread.currentThread().getId() + 
                        " (" + Thread.currentThread().getName() + ") is being terminated (" + actionType + 
                        "), but the thread has not been initialized for either Java or Native.");
                stack.fillInStackTrace();
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "ITThreadTracker", "termThread", 279, 0, stack);
                }
                success = false;
            } 
            else {
                threadInfo.updateHistory(actionType);
                
                // remove the thread entry from the map if both counts are zero
                if (Configuration.NTS_DEBUG_THREAD_INITTERM_KEEPALLHISTORY.getBoolean() == false) {
                    if (threadInfo.nativeThreadInitCount == 0 && threadInfo.javaThreadInitCount == 0) {
                        threadMap.remove(tid);
                    }
                }

                // Either counter below zero means more terms than inits of that type were called
                // on this thread. The full entry is logged with its history to show where the
                // extra calls came from.
                if (threadInfo.nativeThreadInitCount < 0 || threadInfo.javaThreadInitCount < 0) {
                    Throwable stack = new Throwable(
                        "Thread " + Thread.currentThread().getId() + 
                        " (" + Thread.currentThread().getName() + ") is being terminated (" + actionType + 
                        "), but the thread init count for this type is now less than zero (too many terms called).");
                    stack.fillInStackTrace();
    
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "ITThreadTracker", "termThread", 298, 0, stack);
                    }
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "ITThreadTracker", "termThread", 299, 0, threadInfo.toString());
                    }
                    success = false;
                } 
                else {
                    success = true;
                }
            }
        }
        return success;
    }

    /** 
     * Used at server shutdown to indicate that the server is shutting down 
     * fully with all threads terminated.
     * @return true if any threads are being monitored as still active.
     */
    public boolean validateActiveThreads() {
        // Every active thread found is logged rather than stopping at the first one. The result is
        // true if at least one thread outside the excluded name prefix still has a positive count.
        boolean activeThreads = false;
        if (!isEnabled()) {
            return activeThreads;
        }

        synchronized (threadMap) {
            for (ITThreadInfo thread : threadMap.values()) {
                if (thread.isActive()) {
                    // Threads whose latest name starts with this prefix are skipped even when they
                    // are still active.
                    if (thread.lastKnownName.startsWith("LogNsf")) {
                        continue;
                    }
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "ITThreadTracker", "validateActiveThreads", 336, 0, "ITThreadTracker found thread that is still active at server shutdown.  Thread=" + thread);
                    }
                    activeThreads = true;
                }
            }
        }
        return activeThreads;
    }

    /**
     * Clears all entries even when tracking is disabled, since there is no isEnabled check here.
     */
    public void reset() {
        synchronized(threadMap) {
            threadMap.clear();
        }
    }

    @Override
    public String toString() {
        String result;
        // Rendering happens under the lock so the map cannot change while each entry's toString
        // walks its history.
        synchronized(threadMap) {
            result = threadMap.toString();
        }
        return result;
    }
}

package com.pelrara.sync.util;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.addin.SystemDump;
import com.pelrara.sync.admin.addin.XMLBuilder;
import com.pelrara.sync.admin.status.StatusID;
import com.pelrara.sync.admin.status.StatusLevel;
import com.pelrara.sync.admin.status.StatusObject;
import com.pelrara.sync.admin.status.provider.ServerStatus;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * 
 * Thread pool manager
 * 
 */
public final class ThreadPool
{
	/**
	 * Every pool thread ever started and not yet freed. This list, availableThreads, numThreads
	 * and allThreadsUsage are read and changed only while holding the availableThreads monitor.
	 * That monitor is the one pool lock, so every method here takes it first and takes no other
	 * lock before it.
	 */
	private final List<ThreadPoolThread> allThreads = new ArrayList<ThreadPoolThread>();
	/**
	 * One slot per possible thread, sized in startup to the sum of all maxThreads. A true slot
	 * means that index is held by a live ThreadPoolThread. Freed threads set their slot back to
	 * false, so indexes are reused and thread IDs stay inside the formatted digit width.
	 */
	private boolean[] allThreadsUsage = null; // is the entry in use (no hole in the array)
	/**
	 * The last slot handed out. The next search starts one past it, so indexes rotate rather than
	 * always reusing the lowest free one. It is -1 before the first allocation and after shutdown.
	 */
	private int allThreadsUsageIndex = -1;
	
	/**
	 * Idle threads ready to be handed out, in the order they were returned. Its monitor is also
	 * the pool lock and the wait/notify object for callers blocked in getNextAvailableThread.
	 */
	private final List<ThreadPoolThread> availableThreads = new ArrayList<ThreadPoolThread>();
	/**
	 * Built in startup so every thread ID has the same number of digits.
	 */
	private DecimalFormat nameThreadDecimalFormat = null;
	/**
	 * Static and shared by the whole class. It rate-limits the debug system dump across all
	 * callers and is never reset by startup or shutdown.
	 */
	private static long lastThreadDumpTime = 0;
	private boolean threadsHighUsageAndLongRunning = false;
	
	// used to flag that shutdown has been requested
	private boolean shutdownRequested = false;
	
	// an unassigned thread has type -1
	public final static int THREAD_TYPE_DS = 0;
	public final static int THREAD_TYPE_PS = 1;
	public final static int THREAD_TYPE_WORKER_SYSTEM = 2;
	public final static int THREAD_TYPE_WORKER_DEVICE = 3;
	public final static int THREAD_TYPE_TC = 4;
	public final static int THREAD_TYPE_ALARM = 5;
	public final static int THREAD_TYPE_VC = 6;
	public final static int THREAD_TYPE_MONITOR = 7;
	public final static int THREAD_TYPE_DELQ = 8;
	public final static int THREAD_TYPE_MISC = 9; // for any other threads that aren't expected to process much in the way of work
	public final static int THREAD_TYPE_PUSH = 10;
	public final static int THREAD_TYPE_IST = 11; // IST (Internal Sync Task)	
	public final static int THREAD_TYPE_FMS = 12; // FMS (File Managment Service) 
	/**
	 * Every per-type array and loop is sized by this count. A new type needs a constant below it,
	 * this count raised, a name in the constructor and a maximum in startup, or namesThreads and
	 * maxThreads get a null or a zero for it.
	 */
	public final static int THREAD_TYPE_COUNT = 13; // Update as types added and also update the constructor
	
	/**
	 * Configured ceiling per type. A type with 0 never gets a thread: callers asking for it block
	 * until shutdown.
	 */
	private final int[] maxThreads = new int[THREAD_TYPE_COUNT];
	/**
	 * Busy threads per type. It goes up when a thread is handed out and down when the thread
	 * returns in addToAvailableThreads.
	 */
	private final int[] numThreads = new int[THREAD_TYPE_COUNT];
	public final String[] namesThreads = new String[THREAD_TYPE_COUNT];
	/**
	 * One synchronized map per type, from token to the thread bound to it. The list is empty
	 * before startup and after shutdown. Lookups check for that and return nothing rather than
	 * indexing into it.
	 */
	private final List<Map<String, ThreadPoolThread>> tokenToThreadMaps = new ArrayList<Map<String, ThreadPoolThread>>(THREAD_TYPE_COUNT);
	
	private static final String LS = System.getProperty("line.separator"); // implicitly NEVER null
	
	private static final ThreadPool instance = new ThreadPool();
	
	/**
	 * One distinct stack line and how many threads, per type, sit on it. TreeSets of these give
	 * the frequency report, largest first.
	 */
	private class StackFrequency implements Comparable<StackFrequency>
	{
		public String line = null; // implicitly never null
		public Map<Integer, Integer> mapCounts = null; // implicitly never null, map is thread type to number of that type sitting in this line
		/**
		 * This is the sum of the mapCounts values. Example: {DS=3, PS=2} gives 5.
		 */
		public int countTotal = 0; // calculated from above map in the constructor
		
		/**
		 * constructor for StackFrequency to help ensure class invarient
		 * @param _line the stack line
		 * @param _mapCounts map of thread type to number of threads of that type sitting in this line
		 */
		StackFrequency(String _line, Map<Integer, Integer> _mapCounts)
		{
			this.line = _line;
			this.mapCounts = _mapCounts;
			
			for (Integer i : this.mapCounts.values())
			{
				this.countTotal += i.intValue();
			}
		}
		
		/**
		 * Compare to other StackFrequency objects in descending value of countTotal and then the line if countTotal is the same.
		 */
		@Override
		public int compareTo(StackFrequency that)
		{
			if (null == that)
			{
				return -1; // non null sorts before null
			}
			else if (this.countTotal != that.countTotal)
			{
				// Subtracting the other way round puts larger totals first. Example: this=2,
				// that=5 gives 3, so this sorts after that. The counts are thread numbers, far
				// below anything that could overflow.
				return that.countTotal - this.countTotal;
			}
			else if (null == this.line)
			{
				return (null == that.line) ? 0 : 1;
			}
			else if (null == that.line)
			{
				return -1; // this line is not null
			}
			else
			{
				// Negated so that, at equal totals, lines sort in reverse string order.
				return -1 * this.line.compareTo(that.line);
			}
		}
	}
	
	/*
	 * Default constructor made private and shared instance obtained statically
	 */
	private ThreadPool()
	{
		// Set the name used to describe the purpose of each thread type.
		this.namesThreads[THREAD_TYPE_DS] = "DS";
		this.namesThreads[THREAD_TYPE_PS] = "PS";
		this.namesThreads[THREAD_TYPE_WORKER_SYSTEM] = "WS";
		this.namesThreads[THREAD_TYPE_WORKER_DEVICE] = "WD";
		this.namesThreads[THREAD_TYPE_TC] = "TC";
		this.namesThreads[THREAD_TYPE_ALARM] = "Alarm";
		this.namesThreads[THREAD_TYPE_VC] = "VC";
		this.namesThreads[THREAD_TYPE_MONITOR] = "Mntr";
		this.namesThreads[THREAD_TYPE_DELQ] = "DelQ";
		this.namesThreads[THREAD_TYPE_MISC] = "Misc";
		this.namesThreads[THREAD_TYPE_PUSH] = "Push";
		this.namesThreads[THREAD_TYPE_IST] = "IST";
		this.namesThreads[THREAD_TYPE_FMS] = "FMS";
	}
	
	/**
	 * Get shared instance.
	 * 
	 * @return shared ThreadPool object.
	 */
	public static ThreadPool getInstance()
	{
		return instance;
	}
	
	/**
	 * Startup all threads
	 */
	public void startup()
	{
		final String method = "startup";
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering("com.pelrara.sync.util", "ThreadPool", method, 192, 0);
		}
		
		MainTaskUtil.setInitializationStatusMessage(null, true);
		
		// Cleared here so a pool that was shut down can hand out threads again.
		this.shutdownRequested = false;
		
		// Get max threads available for each type of thread
		this.maxThreads[THREAD_TYPE_DS] = Configuration.NTS_THREADS_DEVICESYNC.getInt();
		this.maxThreads[THREAD_TYPE_PS] = Configuration.NTS_THREADS_PRIMESYNC.getInt();
		this.maxThreads[THREAD_TYPE_WORKER_SYSTEM] = Configuration.NTS_THREADS_WORKER_SYSTEM.getInt();
		this.maxThreads[THREAD_TYPE_WORKER_DEVICE] = Configuration.NTS_THREADS_WORKER_DEVICE.getInt();
		this.maxThreads[THREAD_TYPE_TC] = Configuration.NTS_THREADS_TELL_COMMAND.getInt();
		this.maxThreads[THREAD_TYPE_ALARM] = Configuration.NTS_THREADS_ALARM.getInt();
		this.maxThreads[THREAD_TYPE_VC] = Configuration.NTS_THREADS_VALIDATE_CLUSTER.getInt();
		this.maxThreads[THREAD_TYPE_MONITOR] = Configuration.NTS_THREADS_MONITOR.getInt();
		this.maxThreads[THREAD_TYPE_DELQ] = Configuration.NTS_THREADS_DELAY_QUEUE.getInt();
		this.maxThreads[THREAD_TYPE_MISC] = Configuration.NTS_THREADS_MISC.getInt();
		this.maxThreads[THREAD_TYPE_PUSH] = Configuration.NTS_THREADS_PUSH.getInt();
		this.maxThreads[THREAD_TYPE_IST] = Configuration.NTS_THREADS_IST.getInt();
		this.maxThreads[THREAD_TYPE_FMS] = Configuration.NTS_THREADS_FMS.getInt();
		
		// Sum up available threads and initialize
		int maxThreadsTotal = 0;
		
		for (int i = 0; i < THREAD_TYPE_COUNT; i++)
		{
			maxThreadsTotal += this.maxThreads[i];
			this.numThreads[i] = 0;
			// Synchronized maps so single get and put calls need no outer lock. Iteration and
			// check-then-act sequences still lock the map itself.
			this.tokenToThreadMaps.add(i, Collections.synchronizedMap(new HashMap<String, ThreadPoolThread>()));
		}
		
		// The sum of all type maxima bounds how many thread indexes can be live at once. Example:
		// limits 50, 20 and 30 give 100 slots.
		this.allThreadsUsage = new boolean[maxThreadsTotal];
		for (int i = 0; i < allThreadsUsage.length; i++)
			this.allThreadsUsage[i] = false;
		
		// build nameThreadDecimalFormat with one digit per decimal place of the highest thread index
		StringBuilder sb = new StringBuilder();
		// The digit count for the highest index, maxThreadsTotal - 1. Example: 100 slots means a
		// highest index of 99, so the pattern is "00" and IDs run 00 to 99. With 1000 slots the
		// highest index is 999 and the pattern is "000". With a total of 1 the loop never runs and
		// the pattern is empty.
		long tmp = maxThreadsTotal - 1; // -1 since if max is 1, for example, still would need 1 digit instead of two if not - 1
		while (0 < tmp)
		{
			sb.append('0');
			tmp /= 10;
		}
		this.nameThreadDecimalFormat = new DecimalFormat(sb.toString());
		
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.util", "ThreadPool", method, 236, 0);
		}
	}
	
	/*
	 * Cleanup all threads and remaining requests
	 */
	public void shutdown(long msTimeToWait)
	{
		final String method = "shutdown";
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering("com.pelrara.sync.util", "ThreadPool", method, 247, 0, "Wait up to " + msTimeToWait + "ms");
		}
		
		long timeStart = System.currentTimeMillis();
		long timeElapsedTotal = 0;
		long timeRemaining = msTimeToWait;
		
		// Set before any thread is told to stop. getNextAvailableThread and addToAvailableThreads
		// see it and stop handing out or re-pooling threads while the threads below wind down.
		this.shutdownRequested = true;
		
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", method, 254, 0, "shutdown all working threads (but don't interrupt so that they finish cleanly)");
		}
		
		// Asks each thread to finish without interrupting it. Held under the pool lock so
		// allThreads cannot change while it is walked.
		synchronized (this.availableThreads)
		{
			for (ThreadPoolThread tpt : this.allThreads)
			{
				tpt.shutdown();
			}
		}
		
		// Will make a copy of the ThreadPool allThreads list since the original
		// is cleared once the ThreadPool is shutdown
		List<ThreadPoolThread> _allThreads = new ArrayList<ThreadPoolThread>();
		// The joins below run on this copy, outside the pool lock. Threads finishing their work
		// call addToAvailableThreads, which needs that lock. Holding it here while joining would
		// stall them.
		synchronized (this.availableThreads)
		{
			_allThreads.addAll(this.allThreads);
		}
		
		// Threads that used up their whole join time are collected here and only interrupted after
		// every thread has had its graceful wait.
		List<ThreadPoolThread> threadsToInterrupt = new ArrayList<ThreadPoolThread>(); // saved here so that can interrupt all at once to save on latency
		
		// wait for Unassigned threads first
		long countAllThreads = _allThreads.size();
		// The unassigned threads share half of what is left. Example: 60000ms and 10 threads in
		// the copy gives 30000 / 10 = 3000ms for the first thread.
		timeRemaining = (msTimeToWait - (System.currentTimeMillis() - timeStart)) / 2; // 1/2 of wait limit the first time around
		
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", method, 284, 0, "wait up to " + timeRemaining + "ms for all Unassigned (out of " + countAllThreads + " total) threads to finish");
		}
		
		Iterator<ThreadPoolThread> _allThreadsIter = _allThreads.iterator();
		while (_allThreadsIter.hasNext())
		{
			ThreadPoolThread tpt = _allThreadsIter.next();
			
			// Only unassigned threads (type -1) are handled in this pass. All others stay in the
			// copy for the second pass.
			if (ThreadPoolThread.TYPE_UNASSIGNED != tpt.getType())
			{
				continue;
			}
			
			try
			{
				// The divisor is countAllThreads, which counts every thread in the copy, not just
				// unassigned ones, so each share is small. The 1000ms floor keeps a thread from
				// getting almost no time when many remain.
				long threadWaitTime = Math.max(1000, timeRemaining / ((0 < countAllThreads) ? countAllThreads : 1) );
				
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", method, 301, 0, "waiting " + threadWaitTime + "ms for thread " + tpt.getName() + " to finish");
				}
				
				// Removing first means the second pass never joins a thread this pass already
				// handled, even when the join throws.
				_allThreadsIter.remove(); // removed up front for simplicity then there is always something to remove
				
				// just to make sure the thread isn't still waiting somewhere
				synchronized (tpt)
				{
					// Wakes the thread if it is parked in wait() on its own monitor, so it can see
					// the shutdown request instead of sleeping through its join time.
					tpt.notifyAll();
				}
				
				long timeStartJoin = System.currentTimeMillis();
				tpt.join(threadWaitTime);
				
				// the join timed out, so the thread will be interrupted later
				long timeElapsed = System.currentTimeMillis() - timeStartJoin;
				// A join that returns early means the thread ended. Only a join that used its full
				// time marks the thread for interruption.
				if (timeElapsed >= threadWaitTime)
				{
					threadsToInterrupt.add(tpt);

					if (XLog.isLoggable(XLog.WARNING))
					{
						XLog.zIMPLwarning("com.pelrara.sync.util", "ThreadPool", method, 313, 0,
								"Thread " + tpt + " took " + timeElapsed + "ms which is all of or longer than the allotted " + threadWaitTime + "ms to finish.  Thread Stack:\n" + getThreadStackString(tpt, ManagementFactory.getThreadMXBean(), tpt.getStackTrace()));
					}
				}
			}
			catch (InterruptedException ex)
			{
				//no big deal
			}
			catch (Exception e)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", method, 324, 0, e);
				}
			}
			finally
			{
				timeElapsedTotal = (System.currentTimeMillis() - timeStart);
				// Recomputed after each thread so later threads share only the time actually left.
				// Example: 60000ms with 12000ms already spent leaves (48000) / 2 = 24000ms.
				timeRemaining = (msTimeToWait - timeElapsedTotal) / 2; // 1/2 of wait limit the first time around
				
				// One fewer thread shares the remainder, so later threads get larger slices.
				countAllThreads--;
			}
		}
		
		// wait for all remaining threads
		countAllThreads = _allThreads.size();
		timeElapsedTotal = (System.currentTimeMillis() - timeStart);
		// This pass gets the full remaining time, no longer halved.
		timeRemaining = msTimeToWait - timeElapsedTotal;
		
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", method, 336, 0, "wait up to " + timeRemaining + "ms for all (" + countAllThreads + ") remaining threads to finish");
		}
		
		for (ThreadPoolThread tpt : _allThreads)
		{
			try
			{
				// The remaining time is split per thread and then halved again, keeping time for
				// the interrupt phase. Example: 40000ms and 8 threads gives 40000 / 8 / 2 =
				// 2500ms. The floor is still 1000ms.
				long threadWaitTime = Math.max(1000, timeRemaining / ((0 < countAllThreads) ? countAllThreads : 1) / 2);
				
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", method, 346, 0, "waiting " + threadWaitTime + "ms for thread " + tpt.getName() + " to finish");
				}
				
				// just to make sure the thread isn't still waiting somewhere
				synchronized (tpt)
				{
					tpt.notifyAll();
				}
				
				long timeStartJoin = System.currentTimeMillis();
				tpt.join(threadWaitTime);
				
				// the join timed out, so the thread will be interrupted later
				long timeElapsed = System.currentTimeMillis() - timeStartJoin;
				if (timeElapsed >= threadWaitTime)
				{
					threadsToInterrupt.add(tpt);

					if (XLog.isLoggable(XLog.WARNING))
					{
						XLog.zIMPLwarning("com.pelrara.sync.util", "ThreadPool", method, 357, 0,
								"Thread " + tpt + " took " + timeElapsed + "ms which is all of or longer than the allotted " + threadWaitTime + "ms to finish.  Thread Stack:\n" + getThreadStackString(tpt, ManagementFactory.getThreadMXBean(), tpt.getStackTrace()));
					}
				}
			}
			catch (InterruptedException ex)
			{
				//no big deal
			}
			catch (Exception e)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", method, 368, 0, e);
				}
			}
			finally
			{
				timeElapsedTotal = (System.currentTimeMillis() - timeStart);
				timeRemaining = msTimeToWait - timeElapsedTotal;
				
				countAllThreads--;
			}
		}
		
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", method, 377, 0, "Call availableThreads.notifyAll() just to make sure nobody is blocked.  There are " + timeRemaining + "ms remaining, but this operation is untimed.");
		}
		
		synchronized (this.availableThreads)
		{
			// A caller could still be blocked in wait() inside getNextAvailableThread. The wake-up
			// lets it re-check shutdownRequested and return null.
			this.availableThreads.notifyAll(); // unblock any getNextAvailableThread() calls that somehow are waiting
		}
		
		if (!threadsToInterrupt.isEmpty())
		{
			int threadCountToInterrupt = threadsToInterrupt.size();
			
			// log that there are threads that will be interrupted
			if (XLog.isLoggable(XLog.INFO))
			{
				XLog.zIMPLinfo("com.pelrara.sync.util", "ThreadPool", method, 390, 0,
						"There were " + threadCountToInterrupt + " threads that didn't shutdown cleanly, so they will be interrupted now: " + threadsToInterrupt + ".  Wait up to " + timeRemaining + "ms for all (" + threadCountToInterrupt + ") remaining threads to finish after being interrupted.");
			}
			
			// give every thread a little bit of time to be sure
			// that even the last thread will have some wait time
			for (ThreadPoolThread tpt : threadsToInterrupt)
			{
				try
				{
					// Shares whatever is left of msTimeToWait across the interrupted threads, with
					// the same 1000ms floor. When the time is already used up, every thread still
					// gets 1000ms.
					long threadWaitTime = Math.max(1000, timeRemaining / ((0 < threadCountToInterrupt) ? threadCountToInterrupt : 1) );
					
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", method, 400, 0, "waiting " + threadWaitTime + "ms for thread " + tpt.getName() + " to finish after interrupting it");
					}
					
					// The interrupt comes first, then the join, so a thread blocked in sleep, wait
					// or join sees it right away.
					tpt.interrupt();
					
					long timeStartJoin = System.currentTimeMillis();
					tpt.join(threadWaitTime);
					
					long timeElapsed = System.currentTimeMillis() - timeStartJoin;
					if (timeElapsed >= threadWaitTime)
					{
						if (XLog.isLoggable(XLog.WARNING))
						{
							XLog.zIMPLwarning("com.pelrara.sync.util", "ThreadPool", method, 408, 0,
									"Thread " + tpt + " took " + timeElapsed + "ms which is all of or longer than the allotted " + threadWaitTime + "ms to finish even after interrupting it.  Thread Stack:\n" + getThreadStackString(tpt, ManagementFactory.getThreadMXBean(), tpt.getStackTrace()));
						}
					}
				}
				catch (InterruptedException ex)
				{
					//no big deal
				}
				catch (Exception e)
				{
					if (XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", method, 420, 0, e);
					}
				}
				finally
				{
					timeElapsedTotal = (System.currentTimeMillis() - timeStart);
					timeRemaining = msTimeToWait - timeElapsedTotal;
					
					threadCountToInterrupt--;
				}
			}
		}
		
		// Resets the rotating slot search. A later startup builds a new usage array.
		this.allThreadsUsageIndex = -1;
		this.allThreads.clear();
		
		this.availableThreads.clear();
		
		// Emptying this list makes every token lookup return null until startup adds the maps
		// again.
		this.tokenToThreadMaps.clear();
		
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.util", "ThreadPool", method, 436, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
		}
	}
	
	/**
	 * Get the unique token of each thread and its device ID for the specific user.
	 * @param userId user id.
	 * @param includeCurrentThread whether the current thread may be included
	 * @return map of unique thread token to device ID for the user's threads.
	 */
	public final Map<String, String> getThreadNameDeviceByUser(String userId, boolean includeCurrentThread)
	{
		Map<String, String> mapUserThreadName = new HashMap<String, String>();
		List<ThreadPoolThread> listUserThreads = getThreadsByUser(userId, includeCurrentThread);
		if (!listUserThreads.isEmpty())
		{
			for (ThreadPoolThread thread : listUserThreads)
			{
				mapUserThreadName.put(NativeAccess.getUniqueToken(thread), thread.getDeviceID()); 
			}
		}
		
		return mapUserThreadName;
	}
	
	/**
	 * Gets the user threads by user.
	 * 
	 * @param userId
	 *            The desired user id.
	 * @return The list of the user threads by user.
	 */
	private final List<ThreadPoolThread> getThreadsByUser(String userId, boolean includeCurrentThread)
	{
		List<ThreadPoolThread> listThreads = new ArrayList<ThreadPoolThread>();
		synchronized (availableThreads)
		{
			for (ThreadPoolThread tpt : this.allThreads)
			{
				if (userId.equalsIgnoreCase(tpt.getUserID()) && (includeCurrentThread || tpt != Thread.currentThread()))
				{
					listThreads.add(tpt);
				}
			}
		}
		
		return listThreads;
	}
	
	/**
	 * Names of pool threads whose current type equals the given type. Pass -1 to list unassigned
	 * threads.
	 */
	public final List<String> getThreadNamesByType(int type)
	{
		List<String> listThreadNames = new ArrayList<String>();
		synchronized (availableThreads)
		{
			for (ThreadPoolThread tpt : this.allThreads)
			{
				if (type == tpt.getType())
				{
					listThreadNames.add(tpt.getName());
				}
			}
		}
		
		return listThreadNames;
	}
	
	/**
	 * Print user thread stacks
	 * @param tellCmd the tell command
	 * @param userId user ID
	 */
	public void printUserStatus(AbstractAddinCommand tellCmd, String userId)
	{
		if (null == userId || userId.isEmpty() )
		{
			return;
		}
		
		if (tellCmd.isFormatText())
		{
			List<Thread> listThreadsStacks = new ArrayList<Thread>();

			listThreadsStacks.addAll(getThreadsByUser(userId, false));
			if (listThreadsStacks.isEmpty())
			{
				tellCmd.printMessage("None");
				tellCmd.printMessage("");
			}
			else
			{
				// Build map of thread to name for sorting since calling getName() on List in sort is painfully slow
				Map<Thread, String> mapNames = new HashMap<Thread, String>();
				for (Thread t : listThreadsStacks)
				{
					mapNames.put(t, t.getName());
				}
				
				sortThreads(tellCmd, listThreadsStacks, mapNames);

				for (Thread threadStacks : listThreadsStacks)
				{
					tellCmd.printMessage("   " + threadStacks.getName() + " (" + threadStacks.toString() + ") (ID=" + threadStacks.getId() + ")");

					// Each stack is read on its own, so stacks of different threads come from
					// different moments.
					StackTraceElement[] steAllStackTraces = threadStacks.getStackTrace();
					for (StackTraceElement ste : steAllStackTraces)
					{
						tellCmd.printMessage("      " + ste.toString());
					}
					
					tellCmd.printMessage("");
				}
			}
		}
	}
	
	/**
	 * Print the status of the thread manager for debugging
	 * @param tellCmd the tell command
	 * @param bIncludeDescription whether to include a description describing how to interpret the output
	 * @param bIncludeStacks whether to include the stacks for each thread taken from Thread.getAllStackTraces()
	 */
	public void printStatus(AbstractAddinCommand tellCmd, boolean bIncludeDescription, boolean bIncludeStacks)
	{
		if (tellCmd.isFormatText())
		{
			tellCmd.printMessage("########## Thread Manager (" + new Date() + ") ##########");
			if (bIncludeDescription)
			{
				tellCmd.printMessage("Description: Lists the active threads, the mappings of tokens to threads, and an overall summary.");
				tellCmd.printMessage("             The Running time for a thread being high could explain a long sync for a user or higher than expected CPU utilization.");
				tellCmd.printMessage("             The Last Runnable time for a thread being well in the past could indicate a long running sync (if the Running time is also high or increasing) or a hung thread (if the Running time is low or not increasing).");
				tellCmd.printMessage("             For any thread with a token (after the Device ID in the Thread Detail), it should show up in the Token Mappings and vice versa.");
				tellCmd.printMessage("             If any threads appear hung, a StopSync command may be possible if the thread is related to a sync (DS or PS).  Otherwise and for all other issues, a restart of Traveler is probably needed to clear up the issue.");
			}
			tellCmd.flushOutputStream();
		}

		// These stay 0 when native access is missing or fails, and the HTTP line is then left out
		// of both outputs.
		long longHttpMaxThreads = 0L;
		long longHttpCurrentConnections = 0L;
		long longHttpPeakConnections = 0L;
		try
		{
			Map<String, String> statsMap = new HashMap<String, String>();
			NativeAccess na = Dispatch.getNativeAccess();
			if (null != na)
			{
				na.processTravelerStats(1, "Http", null, statsMap);
				longHttpMaxThreads = ServerStatus.getLongValue(statsMap, "Http.Workers");
				longHttpPeakConnections = ServerStatus.getLongValue(statsMap, "Http.PeakConnections");
				longHttpCurrentConnections = ServerStatus.getLongValue(statsMap, "Http.CurrentConnections");
			}
		}
		catch (Exception ex)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "printStatus", 596, 0, "Exception getting HTTP stats", ex);
			}
			tellCmd.printMessage("Exception getting HTTP stats: " + ex);
		}
		
		ThreadMXBean threadBean = ManagementFactory.getThreadMXBean(); // don't bother caching this here because almost always going to only be called from this method
		
		XMLBuilder xmlBuilder = null;
		List<String> summaryStrings = null;
		Map<Thread, StackTraceElement[]> mapStacks = null;
		
		Map<Thread, String> mapNames = new HashMap<Thread, String>(); // maps thread to its name for sorting since calling getName() on List in sort is painfully slow
		
		// Holding the pool lock means counts, thread list and maps match each other. It also
		// blocks thread hand-out and return for as long as the report takes.
		synchronized (this.availableThreads)
		{
			if (tellCmd.isFormatText())
			{
				summaryStrings = new ArrayList<String>();
				
				summaryStrings.add("--- Summary (" + new Date() + ") ---");
				summaryStrings.add("Shutdown requested: " + this.shutdownRequested);
				
				summaryStrings.add("Threads total: " + this.allThreads.size());
				summaryStrings.add("Threads available: " + this.availableThreads.size());
				// Busy is total minus available, taken under the lock so both sizes agree.
				summaryStrings.add("Threads busy: " + (this.allThreads.size() - this.availableThreads.size()));
				
				long[] deadlockedThreadIDs = threadBean.findDeadlockedThreads();
				if (null != deadlockedThreadIDs && 1 <= deadlockedThreadIDs.length)
				{
					StringBuilder sb = new StringBuilder(512);
					sb.append("Threads deadlocked: ");
					sb.append(deadlockedThreadIDs.length);
					sb.append(" (");
					for (long threadId : deadlockedThreadIDs)
					{
						sb.append(threadId);
						sb.append(", ");
					}
					// Drops the last ", " added after the final ID. The array is known not to be
					// empty here.
					sb.setLength(sb.length() - 2); // remove the trailing comma
					sb.append(')');
					summaryStrings.add(sb.toString());
				}
				else
				{
					summaryStrings.add("Threads deadlocked: 0");
				}
				
				long[] monitorDeadlockedThreadIDs = threadBean.findMonitorDeadlockedThreads();
				if (null != monitorDeadlockedThreadIDs && 1 <= monitorDeadlockedThreadIDs.length)
				{
					StringBuilder sb = new StringBuilder(512);
					sb.append("Threads monitor deadlocked: ");
					sb.append(monitorDeadlockedThreadIDs.length);
					sb.append(" (");
					for (long threadId : monitorDeadlockedThreadIDs)
					{
						sb.append(threadId);
						sb.append(", ");
					}
					sb.setLength(sb.length() - 2); // remove the trailing comma
					sb.append(')');
					summaryStrings.add(sb.toString());
				}
				else
				{
					summaryStrings.add("Threads monitor deadlocked: 0");
				}
				
				summaryStrings.add("");
				summaryStrings.add("--- Busy Thread Counts (Name: Current / Peak / Max / Peak Time) (" + new Date() + ") ---");
				for (int i = 0; i < THREAD_TYPE_COUNT; i++)
				{
					// The columns are current busy, peak busy from Stats, configured max and the
					// time the peak was reached.
					summaryStrings.add("   " + this.namesThreads[i] + ": " + this.numThreads[i] + " / " + Stats.getStat("ThreadPool.Count.Max." + getTypeName(i) + ".Count").getLongValue() + " / " +  this.maxThreads[i] + " / " + Stats.getStat("ThreadPool.Count.Max." + getTypeName(i) + ".Time").getValue());
				}
				if (0L < longHttpMaxThreads)
				{
					summaryStrings.add("   "+"HTTP" + ": " + longHttpCurrentConnections + " / " + longHttpPeakConnections + " / " +  longHttpMaxThreads);
				}
						
				// In text mode the same summary is printed again after the stacks.
				for (String summaryString : summaryStrings)
				{
					tellCmd.printMessage(summaryString);
				}
				
				tellCmd.printMessage("");
				tellCmd.printMessage("--- Thread Details (" + this.allThreads.size() + ") (" + new Date() + ") ---");
				tellCmd.flushOutputStream();
				
				if (bIncludeDescription)
				{
					tellCmd.printMessage("Description: [Thread Name] [User ID] [Device ID] [Description] [Token] [Number of runnables waiting to be run on this thread] [Busy running a runnable or not] [Time current runnable started running] [How long thread has been running] [How long thread has been idle] [Whether or not thread has been NotesThreadInit'ed at the C and Java levels]");
				}
				
				try
				{
					// Sorts the shared list in place, under the lock. A sort failure leaves the
					// order as it was but still prints every thread.
					Collections.sort(this.allThreads);
				}
				catch (Exception e)
				{
					if (XLog.isLoggable(XLog.INFO))
					{
						XLog.zIMPLinfo("com.pelrara.sync.util", "ThreadPool", "printStatus", 700, 0, "Exception sorting threads, so they will be left unsorted", e);
					}
					tellCmd.printMessage("Exception sorting threads, so they will be left unsorted: " + e);
				}
				
				for (ThreadPoolThread tpt : this.allThreads)
				{
					tpt.printStatus(tellCmd);
				}
				
				tellCmd.printMessage("");
				tellCmd.printMessage("--- Per Thread Type Mappings of Tokens to Threads (" + new Date() + ") ---");
				tellCmd.flushOutputStream();
				
				// Before startup or after shutdown the map list is empty, so this section is
				// skipped instead of failing on get(i).
				if (THREAD_TYPE_COUNT <= this.tokenToThreadMaps.size())
				{
					for (int i = 0; i < THREAD_TYPE_COUNT; i++)
					{
						Map<String, ThreadPoolThread> map = this.tokenToThreadMaps.get(i);
						if (null != map)
						{
							// Iterating a synchronized map needs its own monitor. Without it, a
							// concurrent put or remove could throw
							// ConcurrentModificationException.
							synchronized (map)
							{
								if (null != map && !map.isEmpty())
								{
									tellCmd.printMessage("   " + this.namesThreads[i] + " (" + map.size() + "):");
									
									Iterator<Map.Entry<String, ThreadPoolThread>> iterMap = map.entrySet().iterator();
									while (iterMap.hasNext())
									{
										Map.Entry<String, ThreadPoolThread> entry = iterMap.next();
										tellCmd.printMessage("      " + entry.getKey() + " = " + entry.getValue().getName());
									}
								}
							}
						}
					}
				}
				
				tellCmd.printMessage("");
			}
			else
			{
				xmlBuilder = tellCmd.getXMLBuilder();
				
				// Output a summary
				xmlBuilder.addValue("Threads", "ThreadTotal", this.allThreads.size());
				xmlBuilder.addValue("Threads", "ThreadAvailable", this.availableThreads.size());
				xmlBuilder.addValue("Threads", "ThreadBusy", this.allThreads.size() - this.availableThreads.size());
				
				long[] deadlockedThreadIDs = threadBean.findDeadlockedThreads();
				if (null != deadlockedThreadIDs && 1 <= deadlockedThreadIDs.length)
				{
					xmlBuilder.addValue("Threads", "ThreadDeadLocked", deadlockedThreadIDs.length);
				}
				else
				{
					xmlBuilder.addValue("Threads", "ThreadDeadLocked",0);
				}
				
				long[] monitorDeadlockedThreadIDs = threadBean.findMonitorDeadlockedThreads();
				if (null != monitorDeadlockedThreadIDs && 1 <= monitorDeadlockedThreadIDs.length)
				{
					xmlBuilder.addValue("Threads", "ThreadMonitorDeadLocked", monitorDeadlockedThreadIDs.length);
				}
				else
				{
					xmlBuilder.addValue("Threads", "ThreadMonitorDeadLocked",0);
				}
				
				// Output shutdown flag.
				xmlBuilder.addValue("Threads", "Shutdown", this.shutdownRequested);
				
				for (int i = 0; i < THREAD_TYPE_COUNT; i++)
				{
					xmlBuilder.addValue("Threads", this.namesThreads[i] + "_COUNT", this.numThreads[i]);
					xmlBuilder.addValue("Threads", this.namesThreads[i] + "_PEAK", Stats.getStat("ThreadPool.Count.Max." + getTypeName(i) + ".Count").getLongValue());
					xmlBuilder.addValue("Threads", this.namesThreads[i] + "_MAX", this.maxThreads[i]);
				}
				
				try
				{
					Collections.sort(this.allThreads);
				}
				catch (Exception e)
				{
					if (XLog.isLoggable(XLog.INFO))
					{
						XLog.zIMPLinfo("com.pelrara.sync.util", "ThreadPool", "printStatus", 785, 0, "Exception sorting threads, so they will be left unsorted", e);
					}
					tellCmd.printMessage("Exception sorting threads, so they will be left unsorted: " + e);
				}
				
				for(ThreadPoolThread tpt : this.allThreads)
				{
					tpt.printStatus(tellCmd);
				}
			}
			
			if (bIncludeStacks)
			{
				// ask the VM for stacks of all threads at once to get a consistent image of every thread executing
				mapStacks = Thread.getAllStackTraces(); 
				
				// build the name map now so that sorting can be done outside the synchronized block
				for (Thread t : mapStacks.keySet())
				{
					mapNames.put(t, t.getName());
				}
			}
		}
		
		if (tellCmd.isFormatText())
		{
			if (bIncludeStacks && null != mapStacks)
			{
				List<Thread> listThreadsStacks = new ArrayList<Thread>();
				listThreadsStacks.addAll(mapStacks.keySet());
				
				tellCmd.printMessage("--- Thread Stacks (" + listThreadsStacks.size() + ") (" + new Date() + ") ---");
				
				if (!listThreadsStacks.isEmpty())
				{
					sortThreads(tellCmd, listThreadsStacks, mapNames);
					
					for (Thread threadStacks : listThreadsStacks)
					{
						tellCmd.printMessage(getThreadStackString(threadStacks, threadBean, mapStacks.get(threadStacks)));
					}
				}
				
				// Overall counts the top frame of every stack. Traveler counts the first
				// com.pelrara.sync frame.
				SortedSet<StackFrequency> setSFOverall = new TreeSet<StackFrequency>();
				SortedSet<StackFrequency> setSFTraveler = new TreeSet<StackFrequency>();
				getStackFrequencySortedSets(mapStacks, setSFOverall, setSFTraveler);
				
				tellCmd.printMessage("--- Thread Stack Frequencies Overall (" + new Date() + ") ---");
				
				for (StackFrequency sf : setSFOverall)
				{
					tellCmd.printMessage(getFrequencyCountString(sf) + sf.line);
				}
				
				tellCmd.printMessage("");
				
				tellCmd.printMessage("--- Thread Stack Frequencies Traveler (" + new Date() + ") ---");
				
				for (StackFrequency sf : setSFTraveler)
				{
					tellCmd.printMessage(getFrequencyCountString(sf) + sf.line);
				}
				
				tellCmd.printMessage("");
			}
			
			if (null != summaryStrings)
			{
				for (String summaryString : summaryStrings)
				{
					tellCmd.printMessage(summaryString);
				}
			}
		}
		else
		{
			if (null != mapStacks && null != xmlBuilder)
			{
				List<Thread> listThreadsStacks = new ArrayList<Thread>();
				listThreadsStacks.addAll(mapStacks.keySet());
				
				if (!listThreadsStacks.isEmpty())
				{
					sortThreads(tellCmd, listThreadsStacks, mapNames);
					
					for (Thread threadStacks : listThreadsStacks)
					{
						// The XML form holds only the name, identity and frames. The ThreadMXBean
						// details used in text output are left out.
						StringBuilder sbStack = new StringBuilder(4096);
						sbStack.append(threadStacks.getName() + " (" + threadStacks.toString() + ") (ID=" + threadStacks.getId() + ")" + "\n");
						
						StackTraceElement[] steAllStackTraces = mapStacks.get(threadStacks);
						for (StackTraceElement ste : steAllStackTraces)
						{
							sbStack.append("   " + ste.toString() + "\n");
						}
						
						xmlBuilder.addValue("Threads", "ThreadStack", sbStack.toString());
					}
					
					SortedSet<StackFrequency> setSFOverall = new TreeSet<StackFrequency>();
					SortedSet<StackFrequency> setSFTraveler = new TreeSet<StackFrequency>();
					getStackFrequencySortedSets(mapStacks, setSFOverall, setSFTraveler);
					
					Element elemTSFOverall = xmlBuilder.createElement(xmlBuilder.findNode("Threads"), "ThreadStackFrequenciesOverall");
					
					for (StackFrequency sf : setSFOverall)
					{
						Element eltTSF = xmlBuilder.createElement(elemTSFOverall, "ThreadStackFrequency");
						xmlBuilder.addValue(eltTSF, "ThreadStackFrequency", "Count", getFrequencyCountString(sf));
						xmlBuilder.addValue(eltTSF, "ThreadStackFrequency", "Line", sf.line);
					}
					
					Element elemTSFTraveler = xmlBuilder.createElement(xmlBuilder.findNode("Threads"), "ThreadStackFrequenciesTraveler");
					
					for (StackFrequency sf : setSFTraveler)
					{
						Element eltTSF = xmlBuilder.createElement(elemTSFTraveler, "ThreadStackFrequency");
						xmlBuilder.addValue(eltTSF, "ThreadStackFrequency", "Count", getFrequencyCountString(sf));
						xmlBuilder.addValue(eltTSF, "ThreadStackFrequency", "Line", sf.line);
					}
				}
				
				// The HTTP values are added only in this branch. XML output without stacks carries
				// no HTTP values.
				if (0L < longHttpMaxThreads)
				{
					xmlBuilder.addValue("Threads", "HTTP_COUNT", longHttpCurrentConnections);
					xmlBuilder.addValue("Threads", "HTTP_PEAK", longHttpPeakConnections);
					xmlBuilder.addValue("Threads", "HTTP_MAX", longHttpMaxThreads);
				}
			}
		}
	}
	
	/**
	 * Make this a separate method so that can easily sort differently for different output.
	 * 
	 * This method handles nulls fine (null values go first in sort order).
	 * 
	 * @param tellCmd the tell command used to report a sort failure, may be null
	 * @param listThreadsStacks the list of threads to sort
	 * @param mapNames maps each thread to its name for sorting by name
	 */
	private void sortThreads(AbstractAddinCommand tellCmd, List<Thread> listThreadsStacks, final Map<Thread, String> mapNames)
	{
		if (null == listThreadsStacks || listThreadsStacks.isEmpty() || null == mapNames)
		{
			return;
		}
		
		try
		{
			Collections.sort(listThreadsStacks, new Comparator<Thread>()
			{
				@Override
				public int compare(Thread a, Thread b)
				{
					if (null == a)
					{
						return (null == b) ? 0 : -1;
					}
					else if (null == b)
					{
						return 1; // a is the not null one here
					}
					
					String nameA = mapNames.get(a);
					String nameB = mapNames.get(b);
					
					if (null == nameA)
					{
						return (null == nameB) ? 0 : -1;
					}
					else if (null == nameB)
					{
						return 1; // nameA is the not null one here
					}
					
					return nameA.compareTo(nameB);
				}
			});
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.INFO))
			{
				XLog.zIMPLinfo("com.pelrara.sync.util", "ThreadPool", "sortThreads", 983, 0, "Exception sorting threads, so they will be left unsorted", e);
			}
			
			if (null != tellCmd)
			{
				tellCmd.printMessage("Exception sorting threads, so they will be left unsorted: " + e);
			}
		}
	}
	
	/**
	 * Build a description of a thread, its state and details from the ThreadMXBean, followed by its stack.
	 * 
	 * @param threadStacks the thread to get the stack for
	 * @param threadBean the MXBean used to get more details on the thread
	 * @param steAllStackTraces the thread stacks, either in the calling context or from threadStacks.getStackTrace() for example
	 * @return the thread description and stack, or "" if the thread or bean is null
	 */
	private static String getThreadStackString(Thread threadStacks, ThreadMXBean threadBean, StackTraceElement[] steAllStackTraces)
	{
		if (null == threadStacks || null == threadBean)
		{
			return "";
		}
		
		StringBuilder sb = new StringBuilder(1024);
		
		sb.append("   ");
		sb.append(threadStacks.getName());
		sb.append(" (");
		sb.append(threadStacks.toString());
		sb.append(") (ID=");
		sb.append(threadStacks.getId());
		sb.append(") (State=");
		sb.append(threadStacks.getState());
		sb.append(')');
		
		try
		{
			// Read only once, so the lock, wait and monitor fields all come from the same
			// snapshot.
			ThreadInfo ti = threadBean.getThreadInfo(threadStacks.getId());
			
			// this can be null if the thread has died
			if (null == ti)
			{
				sb.append(" (No ThreadInfo available)");
			}
			else
			{
				sb.append(" (CPU (Total): ");
				if (!threadBean.isThreadCpuTimeEnabled())
				{
					sb.append("Disabled in JVM)");
				}
				else
				{
					// The JVM CPU figure covers the thread's whole life. Pool threads subtract the
					// value recorded at their start, so the report shows CPU since then.
					long time = threadBean.getThreadCpuTime(threadStacks.getId());
					
					if (threadStacks instanceof ThreadPoolThread) // getTimeCPUStartedTotal on a non ThreadPoolThread makes no sense
					{
						time -= ((ThreadPoolThread)threadStacks).getTimeCPUStartedTotal();
					}
					
					// Nanoseconds to whole milliseconds, truncated. Example: 2,500,000ns prints as
					// 2ms.
					sb.append(time / 1000000); // time is in nanosecs
					sb.append("ms)");
				}
				
				sb.append(" (CPU (User): ");
				if (!threadBean.isThreadCpuTimeEnabled())
				{
					sb.append("Disabled in JVM)");
				}
				else
				{
					long time = threadBean.getThreadUserTime(threadStacks.getId());
					
					if (threadStacks instanceof ThreadPoolThread) // getTimeCPUStartedUser on a non ThreadPoolThread makes no sense
					{
						time -= ((ThreadPoolThread)threadStacks).getTimeCPUStartedUser();
					}
					
					sb.append(time / 1000000); // time is in nanosecs
					sb.append("ms)");
				}
				
				sb.append(" (Suspended: ");
				sb.append(ti.isSuspended());
				sb.append(") (In Native: ");
				sb.append(ti.isInNative());
				sb.append(')');
				
				// -1 means the thread is not blocked on a lock owned by another thread.
				if (-1 == ti.getLockOwnerId())
				{
					sb.append(" (Locked: No)");
				}
				else
				{
					sb.append(" (Locked: ");
					sb.append(ti.getLockName());
					sb.append(" held by ");
					sb.append(ti.getLockOwnerName());
					sb.append(" which has ID ");
					sb.append(ti.getLockOwnerId());
					sb.append(')');
				}
				
				if (1 > ti.getWaitedCount())
				{
					sb.append(" (Waited: Never)");
				}
				else
				{
					sb.append(" (Waited: ");
					sb.append(ti.getWaitedCount());
					sb.append(" times for ");
					// Wait and blocked times are -1 unless contention monitoring is both supported
					// and enabled, so "unknown" is printed instead.
					if (!threadBean.isThreadContentionMonitoringSupported() || !threadBean.isThreadContentionMonitoringEnabled())
					{
						sb.append("unknown");
					}
					else
					{
						sb.append(ti.getWaitedTime());
					}
					sb.append(" ms)");
				}
				
				if (1 > ti.getBlockedCount())
				{
					sb.append(" (Blocked: Never)");
				}
				else
				{
					sb.append(" (Blocked: ");
					sb.append(ti.getBlockedCount());
					sb.append(" times for ");
					if (!threadBean.isThreadContentionMonitoringSupported() || !threadBean.isThreadContentionMonitoringEnabled())
					{
						sb.append("unknown");
					}
					else
					{
						sb.append(ti.getBlockedTime());
					}
					sb.append(" ms)");
				}
				
				// ThreadInfo from the single-argument getThreadInfo does not carry monitor or
				// synchronizer data, so these arrays are usually empty and print as None.
				if (!threadBean.isObjectMonitorUsageSupported())
				{
					sb.append(" (Monitors Held: Disabled in JVM)");
				}
				else
				{
					MonitorInfo[] lmArr = ti.getLockedMonitors();
					
					if (null != lmArr && 1 <= lmArr.length)
					{
						sb.append(" (Monitors Held: ");
						sb.append(lmArr.length);
						sb.append(" (");
						
						for (MonitorInfo mi : lmArr)
						{
							sb.append(mi);
							sb.append(", ");
						}
						
						sb.setLength(sb.length() - 2); // remove the trailing comma
						sb.append("))");
					}
					else
					{
						sb.append(" (Monitors Held: None)");
					}
				}
			
				if (!threadBean.isSynchronizerUsageSupported())
				{
					sb.append(" (Synchronizers Held: Disabled in JVM)");
				}
				else
				{
					LockInfo[] liArr = ti.getLockedSynchronizers();
					
					if (null != liArr && 1 <= liArr.length)
					{
						sb.append(" (Synchronizers Held: ");
						sb.append(liArr.length);
						sb.append(" (");
						
						for (LockInfo li : liArr)
						{
							sb.append(li);
							sb.append(", ");
						}
						
						sb.setLength(sb.length() - 2); // remove the trailing comma
						sb.append("))");
					}
					else
					{
						sb.append(" (Synchronizers Held: None)");
					}
				}
			}
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "getThreadStackString", 1189, 0, "Exception trying to get more details about thread " + threadStacks.getId(), e);
			}
		}
		
		// The line separator divides the header from the frames. The frames come from the caller
		// and may be taken at a different moment than the header.
		sb.append(LS);
		
		if (null != steAllStackTraces)
		{
			for (StackTraceElement ste : steAllStackTraces)
			{
				sb.append("      ");
				sb.append(ste.toString());
				sb.append(LS);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Get the frequency string in the format "total (type=count, ...) "
	 * 
	 * @param sf the stack frequency to describe
	 * @return the frequency string, or null if sf is null
	 */
	private String getFrequencyCountString(StackFrequency sf)
	{
		if (null == sf) return null;
		
		StringBuilder sb = new StringBuilder(512);
		sb.append(sf.countTotal);
		sb.append(' ');
		
		if (null != sf.mapCounts && !sf.mapCounts.isEmpty())
		{
			boolean hasParens = false;
			
			for (int i = 0; i < THREAD_TYPE_COUNT; i++)
			{
				// Integer keys autobox, so get(i) finds entries put with an int type.
				Integer valInteger = sf.mapCounts.get(i);
				if (null != valInteger && 0 < valInteger.intValue())
				{
					if (!hasParens)
					{
						hasParens = true;
						sb.append('(');
					}
					else
					{
						sb.append(", ");
					}
					
					sb.append(getTypeName(i));
					sb.append('=');
					sb.append(valInteger);
				}
			}
			
			if (hasParens) // had found something in mapCounts to include
			{
				sb.append(") ");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds per-line counts by thread type into whichever sets are not null. Non-pool threads
	 * count under type -1. Threads with empty stacks are skipped.
	 */
	private void getStackFrequencySortedSets(Map<Thread, StackTraceElement[]> mapStacks, SortedSet<StackFrequency> setSFOverall, SortedSet<StackFrequency> setSFTraveler)
	{
		boolean isFillSetSFOverall = null != setSFOverall;
		boolean isFillSetSFTraveler = null != setSFTraveler;
		
		/*
		 * Build a map of the stack frequencies.
		 * 
		 * The setSFOverall is a sum of the top of the stack frequencies for all the threads.
		 * 
		 * The setSFTraveler is a sum of the top of the com.pelrara.sync Traveler code package stack frequencies for all the threads.
		 */
		Map<String, Map<Integer, Integer>> mapStackFrequenciesOverall = new HashMap<String, Map<Integer, Integer>>();
		Map<String, Map<Integer, Integer>> mapStackFrequenciesTraveler = new HashMap<String, Map<Integer, Integer>>();
		
		for (Thread t : mapStacks.keySet())
		{
			StackTraceElement[] ste = mapStacks.get(t);
			// Threads that have ended or not started can report an empty stack, and those have no
			// frame to count.
			if (0 < ste.length)
			{
				if (isFillSetSFOverall)
				{
					String s = ste[0].toString(); // use the top line of the stack
					Map<Integer, Integer> existingMap = mapStackFrequenciesOverall.get(s);
					
					if (null == existingMap)
					{
						existingMap = new HashMap<Integer, Integer>();
						mapStackFrequenciesOverall.put(s, existingMap);
					}
					
					int threadType = (t instanceof ThreadPoolThread) ? ((ThreadPoolThread)t).getType() : -1;
					Integer existingInteger = existingMap.get(threadType);
					if (null == existingInteger)
					{
						existingMap.put(threadType, 1);
					}
					else
					{
						existingMap.put(threadType, existingInteger.intValue() + 1);
					}
				}
				
				if (isFillSetSFTraveler)
				{
					// Only the first frame in the com.pelrara.sync package counts. Both branches
					// break after counting, so each thread adds at most one to this set.
					for (int i = 0; i < ste.length; i++)
					{
						String s = ste[i].toString();
						if (s.startsWith("com.pelrara.sync")) // first line in the com.pelrara.sync package
						{
							Map<Integer, Integer> existingMap = mapStackFrequenciesTraveler.get(s);
							if (null == existingMap)
							{
								existingMap = new HashMap<Integer, Integer>();
								mapStackFrequenciesTraveler.put(s, existingMap);
							}
							
							int threadType = (t instanceof ThreadPoolThread) ? ((ThreadPoolThread)t).getType() : -1;
							Integer existingInteger = existingMap.get(threadType);
							if (null == existingInteger)
							{
								existingMap.put(threadType, 1);
								break;
							}
							else
							{
								existingMap.put(threadType, existingInteger.intValue() + 1);
								break;
							}
						}
					}
				}
			}
		}
		
		if (isFillSetSFOverall && null != setSFOverall)
		{
			for (Map.Entry<String, Map<Integer, Integer>> entry : mapStackFrequenciesOverall.entrySet())
			{
				setSFOverall.add(new StackFrequency(entry.getKey(), entry.getValue()));
			}
		}
		
		if (isFillSetSFTraveler && null != setSFTraveler)
		{
			for (Map.Entry<String, Map<Integer, Integer>> entry : mapStackFrequenciesTraveler.entrySet())
			{
				setSFTraveler.add(new StackFrequency(entry.getKey(), entry.getValue()));
			}
		}
	}
	
	/**
	 * Example: "Thread Info={[DS: 3 / 50], [PS: 0 / 20], ...}", giving busy count and max for
	 * every type in type order.
	 */
	public String getBusyThreadSummary()
	{
		StringBuilder retData = new StringBuilder(100);
		retData.append("Thread Info={");
		synchronized (this.availableThreads)
		{
			for (int i = 0; i < THREAD_TYPE_COUNT; i++)
			{
				if (i == 0)
				{
					retData.append('[');
				}
				else
				{
					retData.append(", [");
				}
				
				retData.append(this.namesThreads[i]).append(": ");
				retData.append(this.numThreads[i]).append(" / ").append(this.maxThreads[i]);
				retData.append(']');
			}
			
			retData.append('}');
		}
		
		return retData.toString();
	}
	
	/**
	 * Counts busy pool threads whose type is in threadTypes. Each thread counts once even when its
	 * type is listed twice.
	 */
	public int getBusyThreadCount(int[] threadTypes)
	{
		int count = 0;
		
		synchronized (this.availableThreads)
		{
			for (ThreadPoolThread tpt : this.allThreads)
			{
				if (!tpt.isBusy())
				{
					continue;
				}
				
				for (int i = 0; i < threadTypes.length; i++)
				{
					if (tpt.getType() == threadTypes[i])
					{
						count++;
						break;
					}
				}
			}
		}
		
		return count;
	}
	
	public Set<String> getBusyThreadNames(int[] threadTypes)
	{
		Set<String> names = new HashSet<String>();
		
		synchronized (this.availableThreads)
		{
			for (ThreadPoolThread tpt : this.allThreads)
			{
				if (!tpt.isBusy())
				{
					continue;
				}
				
				for (int i = 0; i < threadTypes.length; i++)
				{
					if (tpt.getType() == threadTypes[i])
					{
						names.add(tpt.getName());
						break;
					}
				}
			}
		}
		
		return names;
	}
	
	/**
	 * Adds a RED or YELLOW status for each checked thread running past the configured minutes. It
	 * also sets the flag for high usage with long-running threads.
	 */
	public void getStatus(List<StatusObject> statusList, boolean ignoreFilters)
	{
		boolean filtered = false;
		
		// The configured values are minutes, converted to milliseconds. Example: 30 gives
		// 1,800,000. The long cast comes before the multiply so large minute values do not
		// overflow int.
		long statusMaxRunYellow = (long)Configuration.NTS_STATUS_THREAD_MAX_RUN_YELLOW.getInt() * 60000;
		long statusMaxRunRed = (long)Configuration.NTS_STATUS_THREAD_MAX_RUN_RED.getInt() * 60000;
		long constrainedConsiderationTime = (long)Configuration.NTS_CONSTRAINT_HIGH_USAGE_LONG_RUNNING_THREADS_TIME.getInt() * 60000;
		
		int[] numbRedThreadsPerType = new int[THREAD_TYPE_COUNT]; 
		int[] threadsToConsider = Configuration.NTS_CONSTRAINT_HIGH_USAGE_LONG_RUNNING_THREAD_TYPES.getIntArray();
		
		synchronized (this.availableThreads)
		{
			for (ThreadPoolThread tpt : this.allThreads)
			{
				// monitor, delay queue, misc and unassigned threads are not checked
				if (THREAD_TYPE_MONITOR == tpt.getType() || THREAD_TYPE_DELQ == tpt.getType() || THREAD_TYPE_MISC == tpt.getType() || ThreadPoolThread.TYPE_UNASSIGNED == tpt.getType())
				{
					continue;
				}
				
				long runTime = tpt.getTimeRunningSinceLastRunnable();
				// Zero means no runnable timing is recorded yet, so the time since the thread was
				// assigned is used.
				if (0 == runTime)
				{
					runTime = System.currentTimeMillis() - tpt.getTimeAssigned();
				}
				
				StatusLevel level = null;
				
				if (runTime >= statusMaxRunRed)
				{
					level = StatusLevel.RED;
				}
				else if (runTime >= statusMaxRunYellow)
				{
					level = StatusLevel.YELLOW;
				}
				
				if (runTime >= constrainedConsiderationTime) {
					// The configured types must lie in 0 to THREAD_TYPE_COUNT - 1. A listed type
					// outside that range would index past numbRedThreadsPerType.
					for (int threadType : threadsToConsider) {
						if (threadType == tpt.getType()) {
							++numbRedThreadsPerType[threadType];
						}
					}
				}
				
				if (level != null)
				{
					String[] msgArgs = new String[3];
					msgArgs[0] = tpt.getUserID();
					msgArgs[1] = tpt.getName();
					msgArgs[2] = Long.toString(runTime / 60000);
					
					StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_HUNG_THREAD, level, filtered, ServerStatus.classname, "threads" + tpt.getId() , msgArgs);
					statusList.add(status);
				}
			}
			
			boolean anyLongRunningThreadsHaveHighUsage = false;
			for (int i = 0; i < numbRedThreadsPerType.length; i++) 
			{
				// Threshold = max * percent / 100. Example: max 50 and percent 80 give 40.0. The
				// flag needs more than 40 long runners of that type, so exactly 40 does not set
				// it.
				double threadNumbThreshold = (double)maxThreads[i] *((double)Configuration.NTS_CONSTRAINT_HIGH_USAGE_LONG_RUNNING_THREADS_PERCENT.getLong() * .01d);
				if (numbRedThreadsPerType[i] > threadNumbThreshold) 
				{
					anyLongRunningThreadsHaveHighUsage = true;
					if (XLog.isLoggable(XLog.INFO))
					{
						XLog.zIMPLinfo("com.pelrara.sync.util", "ThreadPool", "getStatus", 1527, 0, "Number of threads runnning longer than " 
													+ constrainedConsiderationTime + "ms of type " 
													+ getTypeName(i) + " is " + numbRedThreadsPerType[i] 
													+ " which is above the threshold of " + threadNumbThreshold 
													+ ", so allowing constrained state based on reason \"Threads High Usage and Long Running\".");
					}
					
					Stats.inc("Constrained.Reason.ThreadsHighUsageLongRunning." + getTypeName(i));
				}
			}
			// The flag is replaced on every call, so it clears once no type crosses its threshold.
			this.setThreadsHighUsageAndLongRunning(anyLongRunningThreadsHaveHighUsage);
		}
	}
	
	/*
	 * Indicates if one ore more thread types have high usage and one or more long running threads.
	 */
	public boolean getThreadsHighUsageAndLongRunning() {
		return this.threadsHighUsageAndLongRunning;
	}
	
	/*
	 * Indicates if one ore more thread types have high usage and one or more long running threads.
	 */
	public void setThreadsHighUsageAndLongRunning( boolean isthreadsHighUsageAndLongRunning) {
		this.threadsHighUsageAndLongRunning = isthreadsHighUsageAndLongRunning;
	}
	
	/**
	 * Returns null for a type outside the array, including -1, and logs the error. Callers
	 * building stat names from it then get the text "null" in the name.
	 */
	public String getTypeName(int type)
	{
		try
		{
			return this.namesThreads[type];
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "getTypeName", 1560, 0, "type " + type + " is invalid", e);
			}
		}
		return null;
	}
	
	/**
	 * Obtain a reference to Thread and execute runnable
	 * @param type type of thread to run under
	 * @param description description of operation
	 * @param runnable runnable to execute
	 * @return String showing name of thread used or null
	 */
	public String run(int type, String userID, String deviceID, String description, String token, boolean runExistingOnly, Runnable runnable, Runnable bindRunnable, Runnable unbindRunnable)
	{
		ThreadPoolThread tpt = null;
		
		// see if a thread is already bound to the token
		if (null != token)
		{
			tpt = getThread(type, token);
			// runExistingOnly means a caller only wants to add work to an existing binding and
			// must never start a new one.
			if (null == tpt && runExistingOnly)
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLexiting("com.pelrara.sync.util", "ThreadPool", "run", 1603, 0, "Existing thread could not be found", "type=" + type, "userID=" + userID, "deviceID=" + deviceID, "token=" + token, "runExistingOnly=" + runExistingOnly, "runnable=" + runnable, "bindRunnable=" + bindRunnable, "unbindRunnable=" + unbindRunnable);
				}
				return null;
			}
		}
		else if (runExistingOnly)
		{
			// log a severe error at this point
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "run", 1611, 0, "runExistingOnly should not be set to true if the token is null", new Exception("check the caller"));
			}
			
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLexiting("com.pelrara.sync.util", "ThreadPool", "run", 1613, 0, "Existing thread could not be found", "type=" + type, "userID=" + userID, "deviceID=" + deviceID, "token=" + token, "runExistingOnly=" + runExistingOnly, "runnable=" + runnable, "bindRunnable=" + bindRunnable, "unbindRunnable=" + unbindRunnable);
			}
			
			return null; // nothing to run (won't happen if the calling code is behaving properly)
		}
		
		if (null == tpt)
		{
			// This can block until a thread of this type is free. It returns null once shutdown
			// starts or the wait is interrupted, and the check below catches that.
			tpt = getNextAvailableThread(type, userID, deviceID, description);

			//handle shutdown
			if (shutdownRequested || null == tpt)
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLexiting("com.pelrara.sync.util", "ThreadPool", "run", 1624, 0, "Shutdown requested", "type=" + type, "userID=" + userID, "deviceID=" + deviceID, "token=" + token, "runExistingOnly=" + runExistingOnly, "runnable=" + runnable, "bindRunnable=" + bindRunnable, "unbindRunnable=" + unbindRunnable);
				}
				
				return null;
			}
			
			// won't happen if the calling code is behaving properly
			if (null != token)
			{
				// Another caller can bind the same token between the lookup above and this point.
				// Then that earlier binding is kept, the new thread goes back to the pool, and
				// nothing runs.
				ThreadPoolThread oldtpt = putThread(type, token, tpt);
				if (null != oldtpt) // this thread isn't being used, so put it back in availableThreads and return
				{
					addToAvailableThreads(tpt);
					
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLexiting("com.pelrara.sync.util", "ThreadPool", "run", 1636, 0, "Old thread (" + oldtpt.getName() + ") was still in the thread map", "type=" + type, "userID=" + userID, "deviceID=" + deviceID, "token=" + token, "runExistingOnly=" + runExistingOnly, "runnable=" + runnable, "bindRunnable=" + bindRunnable, "unbindRunnable=" + unbindRunnable);
					}
					
					return null;
				}
			}
			
			// Token and bind hooks are set only on a newly taken thread. A reused bound thread
			// keeps those it got when it was first bound.
			tpt.setToken(token);
			tpt.setBindRunnable(bindRunnable);
			tpt.setUnbindRunnable(unbindRunnable);
		}
		
		// The name is read before the runnable is handed over, since the thread can finish and be
		// renamed by the pool right after.
		String threadName = tpt.getName();
		if (null != runnable)
		{
			tpt.run(runnable);
		}
		
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.util", "ThreadPool", "run", 1657, 0, "threadName=" + threadName, tpt, "type=" + type, "userID=" + userID, "deviceID=" + deviceID, "token=" + token, "runExistingOnly=" + runExistingOnly, "runnable=" + runnable, "bindRunnable=" + bindRunnable, "unbindRunnable=" + unbindRunnable);
		}
		
		return threadName;
	}
	
	/**
	 * Unbind thread and put back into available list
	 * @param type type of thread to unbind
	 * @param token token to unbind
	 */
	public void unbind(int type, String token)
	{
		this.unbind(type, token, false);
	}
	
	/**
	 * Unbind thread and put back into available list
	 * @param type type of thread to unbind
	 * @param token token to unbind
	 * @param isCheckAssignedByCurrentThread true to ensure thread assigned by current thread name, otherwise false
	 */
	public void unbind(int type, String token, boolean isCheckAssignedByCurrentThread)
	{
		if (null != token)
		{
			ThreadPoolThread tpt = getThread(type, token);
			if (null == tpt)
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "unbind", 1693, 0, "no thread exists with type " + type + " (" + getTypeName(type) + ") and token " + token + ", so nothing to unbind", new Exception("check the caller"));
				}
				return;
			}
			
			if (isCheckAssignedByCurrentThread && !Thread.currentThread().getName().equals(tpt.getThreadAssignedBy()))
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "unbind", 1699, 0, "Thread with type " + type + " (" + getTypeName(type) + ") and token " + token + " was not assigned by " + Thread.currentThread().getName() + " (it was assigned by " +  tpt.getThreadAssignedBy() + "), so skipping the unbind");
				}
				return;
			}
			tpt.unbind();
		}
	}
	
	/**
	 * Current thread is about to exit the thread pool, so unbind it.
	 */
	public void unbindCurrentThread()
	{
		// Off a pool thread this becomes unbind(-1, null), which does nothing because the token is
		// null.
		unbind(getCurrentType(), getCurrentToken(), false);
	}
	
	/**
	 * Convenience wrapper to this.getCurrentThread().getType() that won't ever intentionally throw a ClassCastException in the javadoc signature
	 * @return this.getCurrentThread().getType() or -1 if not a ThreadPoolThread
	 * @see ThreadPoolThread#getType()
	 */
	public int getCurrentType()
	{
		// Relies on the ClassCastException from getCurrentThread to find non-pool threads. The
		// debug option only controls logging of it.
		try
		{
			return getCurrentThread().getType();
		}
		catch (ClassCastException cce)
		{
			if (Configuration.NTS_DEBUG_THREAD_POOL_CLASSCASTEXCEPTION.getBoolean())
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "getCurrentType", 1733, 0, "Current thread is not a ThreadPoolThread, so return -1", cce);
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Convenience wrapper to this.getCurrentThread().getToken() that won't ever intentionally throw a ClassCastException in the javadoc signature
	 * @return this.getCurrentThread().getToken() or null if not a ThreadPoolThread
	 * @see ThreadPoolThread#getToken()
	 */
	public String getCurrentToken()
	{
		try
		{
			return getCurrentThread().getToken();
		}
		catch (ClassCastException cce)
		{
			if (Configuration.NTS_DEBUG_THREAD_POOL_CLASSCASTEXCEPTION.getBoolean())
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "getCurrentToken", 1757, 0, "Current thread is not a ThreadPoolThread, so return null", cce);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Convenience wrapper to this.getCurrentThread().getUserID() that won't ever intentionally throw a ClassCastException in the javadoc signature
	 * @return this.getCurrentThread().getUserID() or null if not a ThreadPoolThread
	 * @see ThreadPoolThread#getUserID()
	 */
	public String getCurrentUserID()
	{
		try
		{
			return getCurrentThread().getUserID();
		}
		catch (ClassCastException cce)
		{
			if (Configuration.NTS_DEBUG_THREAD_POOL_CLASSCASTEXCEPTION.getBoolean())
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "getCurrentUserID", 1781, 0, "Current thread is not a ThreadPoolThread, so return null", cce);
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Convenience wrapper to this.getCurrentThread().getTimeRunning() that won't ever intentionally throw a ClassCastException in the javadoc signature
	 * @return this.getCurrentThread().getTimeRunning() or 0 if not a ThreadPoolThread
	 * @see ThreadPoolThread#getTimeRunning()
	 */
	public long getCurrentTimeRunning()
	{
		try
		{
			return getCurrentThread().getTimeRunning();
		}
		catch (ClassCastException cce)
		{
			if (Configuration.NTS_DEBUG_THREAD_POOL_CLASSCASTEXCEPTION.getBoolean())
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "getCurrentTimeRunning", 1803, 0, "Current thread is not a ThreadPoolThread, so return 0", cce);
				}
			}
		}
		
		return 0L;
	}
	
	/**
	 * Convenience wrapper to this.getCurrentThread().getTimeRunningSinceLastRunnable() that won't ever intentionally throw a ClassCastException in the javadoc signature
	 * @return this.getCurrentThread().getTimeRunningSinceLastRunnable() or 0 if not a ThreadPoolThread
	 * @see ThreadPoolThread#getTimeRunningSinceLastRunnable()
	 */
	public long getCurrentTimeRunningSinceLastRunnable()
	{
		try
		{
			return getCurrentThread().getTimeRunningSinceLastRunnable();
		}
		catch (ClassCastException cce)
		{
			if (Configuration.NTS_DEBUG_THREAD_POOL_CLASSCASTEXCEPTION.getBoolean())
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "getCurrentTimeRunningSinceLastRunnable", 1825, 0, "Current thread is not a ThreadPoolThread, so return 0", cce);
				}
			}
		}
		
		return 0L;
	}
	
	public boolean isCurrentThreadAThreadPoolThread()
	{
		// Checked with instanceof, so non-pool threads give false with no exception path.
		Thread thread = Thread.currentThread();
		return (thread instanceof ThreadPoolThread);
	}
	
	public boolean isCurrentThreadInited()
	{
		boolean bInited = false;
		
		// When the recycle option is off this always reports false and the setters below store
		// nothing.
		if (Configuration.NTS_DOMINO_THREADS_OPTIMIZE_RECYCLE.getBoolean())
		{
			Thread thread = Thread.currentThread();
			
			if (thread instanceof ThreadPoolThread)
			{
				bInited = ((ThreadPoolThread)thread).isNotesThreadInited();
			}
		}
		
		return bInited;
	}
	
	public void setCurrentThreadInited(boolean _notesThreadInited)
	{
		if (Configuration.NTS_DOMINO_THREADS_OPTIMIZE_RECYCLE.getBoolean())
		{
			Thread thread = Thread.currentThread();
			
			if (thread instanceof ThreadPoolThread)
			{
				((ThreadPoolThread)thread).setNotesThreadInited(_notesThreadInited);
			}
		}
	}
	
	public boolean isCurrentThreadJniInited()
	{
		boolean bInited = false;
		
		if (Configuration.NTS_DOMINO_THREADS_OPTIMIZE_RECYCLE.getBoolean())
		{
			Thread thread = Thread.currentThread();
			
			if (thread instanceof ThreadPoolThread)
			{
				bInited = ((ThreadPoolThread)thread).isJniThreadInited();
			}			
		}
		
		return bInited;
	}
	
	public void setCurrentThreadJniInited(boolean _jniThreadInited)
	{
		if (Configuration.NTS_DOMINO_THREADS_OPTIMIZE_RECYCLE.getBoolean())
		{
			Thread thread = Thread.currentThread();
			
			if (thread instanceof ThreadPoolThread)
			{
				((ThreadPoolThread)thread).setJniThreadInited(_jniThreadInited);
			}
		}
	}
	
	/**
	 * Get thread name associated with token
	 * @param type type of thread
	 * @param token associated token
	 * @return String thread name or null
	 */
	public String getThreadName(int type, String token)
	{
		ThreadPoolThread tpt = getThread(type, token);
		if (null == tpt)
		{
			return null;
		}
		
		return tpt.getName();
	}
	
	/**
	 * Get the stack of the thread with the given name.
	 * 
	 * @param name - name of the thread to get the stack of
	 * @return String stack that was requested
	 */
	public static String getThreadStack(String name)
	{
		if (null == name)
		{
			return null;
		}
		
		Map<Thread, StackTraceElement[]> mapStacks = Thread.getAllStackTraces();
		
		if (null == mapStacks)
		{
			return null;
		}

		Iterator<Thread> iterThreads = mapStacks.keySet().iterator();
		while (iterThreads.hasNext())
		{
			Thread t = iterThreads.next();
			if (t.getName().equalsIgnoreCase(name))
			{
				return getThreadStackString(t, ManagementFactory.getThreadMXBean(), mapStacks.get(t));
			}
		}

		return null;
	}
	
	/**
	 * Get the thread stack by the given token.
	 * 
	 * @param token token to lookup thread by
	 * @param type type of thread
	 * @return String stack that was requested
	 */
	public String getThreadStackByToken(int type, String token)
	{
		return getThreadStack(getThread(type, token));
	}
	
	/**
	 * Get the thread stack by the given name.
	 * 
	 * Look for the token by a search of the thread pool, and if that fails look for a general thread name match
	 * 
	 * @param type type of thread
	 * @param name name of thread to return stack of
	 * @return String stack that was requested
	 */
	public String getThreadStackByName(int type, String name)
	{
		if (null == name) return null;
		
		if (!tokenToThreadMaps.isEmpty())
		{
			try
			{
				Map<String, ThreadPoolThread> map = tokenToThreadMaps.get(type);
				if (null != map)
				{
					// The map monitor is held while iterating so bindings cannot change while it
					// is walked.
					synchronized (map)
					{
						Set<String> keys = map.keySet();
						Iterator iterator = keys.iterator();

						while (iterator.hasNext())
						{
							String key = (String)iterator.next();
							ThreadPoolThread tpThread = map.get(key);
						
							if (name.equals(tpThread.getName()))
							{
								return getThreadStack(tpThread);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "getThreadStackByName", 1994, 0, "Error getting thread stack for thread with type " + type + " (" + getTypeName(type) + ") and name " + name, e);
				}
			}
		}
		
		return getThreadStack(name);
	}
	
	/**
	 * Get the thread stack by the given thread pool thread.
	 * 
	 * @param tpt the thread to get the stack of
	 * @return String stack that was requested
	 */
	private String getThreadStack(ThreadPoolThread tpt)
	{
		if (null == tpt) return null;
		
		return getThreadStackString(tpt, ManagementFactory.getThreadMXBean(), tpt.getStackTrace());
	}
	
	/**
	 * Get the stack by the given thread.
	 * 
	 * @param t Thread to get stack for
	 * @param steAllStackTraces the stack, presumably t.getStackTrace()
	 * @return String stack that was requested
	 */
	public static String getThreadStack(Thread t, StackTraceElement[] steAllStackTraces)
	{
		if (null == t) return null;
		
		return getThreadStackString(t, ManagementFactory.getThreadMXBean(), steAllStackTraces);
	}
	
	/**
	 * Get a map of thread name to thread stack for the pool threads of the given types.
	 * 
	 * The current thread is never included.
	 * 
	 * @param threadTypes thread types to include, empty result if null or empty
	 * @param userId user ID, all users if null
	 */
	public Map<String, String> getThreadStacks(int[] threadTypes, String userId)
	{
		Map<String, String> mapName2Stack = new HashMap<String, String>();
		
		if (null == threadTypes || 0 == threadTypes.length)
		{
			return mapName2Stack;
		}
		
		ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
		
		synchronized (this.availableThreads)
		{
			for (ThreadPoolThread tpt : this.allThreads)
			{
				// The user test and the current-thread test are joined by ||. A thread is skipped
				// if the user differs or if it is the caller.
				if (null != userId && !userId.equalsIgnoreCase(tpt.getUserID()) || tpt == Thread.currentThread()) continue;
				
				for (int threadType : threadTypes)
				{
					if (threadType == tpt.getType())
					{
						mapName2Stack.put(tpt.getName(), getThreadStackString(tpt, threadBean, tpt.getStackTrace()));
						break;
					}
				}
			}
		}
		
		return mapName2Stack;
	}
	
	public boolean hasThread(int type, String token, boolean bLogDetails)
	{
		ThreadPoolThread tpt = getThread(type, token);
		if (bLogDetails && null != tpt && XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "hasThread", 2090, 0, tpt.toString());
		}
		
		return (null != tpt);
	}
	
	/**
	 * True when some thread of this user has a listed type, a matching device and a name not in
	 * threadNamesToExclude. A null or "*" deviceId matches any device, and the device match
	 * ignores case.
	 */
	public boolean hasThreadForUser(int[] threadTypes, String userId, String deviceId, boolean bLogDetails, boolean includeCurrentThread, Set<String> threadNamesToExclude)
	{
		List<ThreadPoolThread> listThreads = getThreadsByUser(userId, includeCurrentThread);
		if (!listThreads.isEmpty())
		{
			for (ThreadPoolThread tpt : listThreads)
			{
				// first make sure the thread type matches one of the requested types
				boolean isTypeMatched = false;
				for (int type : threadTypes)
				{
					if (type == tpt.getType())
					{
						isTypeMatched = true;
						break;
					}
				}
				
				if (isTypeMatched && (null == deviceId || "*".equals(deviceId) || deviceId.equalsIgnoreCase(tpt.getDeviceID())))
				{					
					// If threadNamesToExclude is specified and contains this thread, it will be skipped.
					if (null != threadNamesToExclude && !threadNamesToExclude.isEmpty())
					{
						if (threadNamesToExclude.contains(tpt.getName())) continue;
					}
					
					if (bLogDetails && XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "hasThreadForUser", 2142, 0, tpt.toString());
					}

					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns a copy, so callers can iterate it without holding the map lock. An invalid type is
	 * logged and gives an empty set.
	 */
	public Set<String> getThreadTokens(int type)
	{
		Set<String> resultSet = new HashSet<String>();
		
		if (this.tokenToThreadMaps.isEmpty())
		{
			return resultSet;
		}
		
		try
		{
			Map<String, ThreadPoolThread> map = this.tokenToThreadMaps.get(type);
			if (null != map)
			{
				synchronized (map)
				{
					if (!map.isEmpty())
					{
						resultSet.addAll(map.keySet());
					}
				}
			}
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "getThreadTokens", 2182, 0, "Error getting thread tokens with type " + type + " (" + getTypeName(type) + ")", e);
			}
		}

		return resultSet;
	}
	
	/**
	 * Get all tokens of the specified type that begin with the given String token
	 * @param type type of thread
	 * @param token Leading string of token to match
	 * @return Resulting collection of tokens
	 */
	public Set<String> getThreadTokens(int type, String token)
	{
		Set<String> resultSet = new HashSet<String>();
		
		if (null == token || this.tokenToThreadMaps.isEmpty())
		{
			return resultSet;
		}
		
		try
		{
			Map<String, ThreadPoolThread> map = this.tokenToThreadMaps.get(type);
			if (null != map)
			{
				synchronized (map)
				{
					if (!map.isEmpty())
					{
						Iterator<String> iter = map.keySet().iterator();
						while (iter.hasNext())
						{
							String _token = iter.next();
							
							if (_token.startsWith(token))
							{
								resultSet.add(_token);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "getThreadTokens", 2227, 0, "Error getting thread tokens with type " + type + " (" + getTypeName(type) + ") and token " + token, e);
			}
		}

		return resultSet;
	}
	
	/**
	 * Is the current thread the one bound to the given type and token?
	 * 
	 * @param type
	 *            thread pool type
	 * @param token
	 *            token id
	 * @return true if the current thread is bound to the token, false otherwise
	 */
	public boolean isCurrentThread(int type, String token)
	{
		if (null == token)
		{
			return false;
		}
		try
		{
			// Off a pool thread the cast throws before the compare, so the result is false.
			return (getCurrentThread() == getThread(type, token));
		}
		catch (ClassCastException cce)
		{
			if (Configuration.NTS_DEBUG_THREAD_POOL_CLASSCASTEXCEPTION.getBoolean())
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "isCurrentThread", 2259, 0, "Current thread is not a ThreadPoolThread, so return false", cce);
				}
			}
		}
		return false;
	}
	
	/**
	 * Is current thread unbound? Used for JUnit tests
	 * @return true if unbound, false otherwise (including when not a ThreadPoolThread)
	 */
	public boolean isThreadUnbound()
	{
		try
		{
			return getCurrentThread().isUnbound();
		}
		catch (ClassCastException cce)
		{
			if (Configuration.NTS_DEBUG_THREAD_POOL_CLASSCASTEXCEPTION.getBoolean())
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "isThreadUnbound", 2287, 0, "Current thread is not a ThreadPoolThread, so return false for JUnit purposes", cce);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Was thread unbound? Used for JUnit tests
	 * @param type thread type
	 * @param token thread token
	 * @return true if unbound (or no thread for the token), false otherwise
	 */
	public boolean isThreadUnbound(int type, String token)
	{
		// Is this thread still active?
		ThreadPoolThread thread = getThread(type, token);
		if (thread == null)
		{
			return true;
		}

		return thread.isUnbound();
	}
	
	/**
	 * Is thread busy?
	 * @param type thread type
	 * @param token thread token
	 * @return true if busy, otherwise false
	 */
	public boolean isThreadBusy(int type, String token)
	{
		// Is this thread still active?
		ThreadPoolThread thread = getThread(type, token);
		if (thread == null)
		{
			return false;
		}

		return thread.isBusy();			
	}
	
	/**
	 * Is any of that type available?
	 * @param type thread type
	 * @return true if available, false otherwise
	 */
	public boolean isThreadAvailable(int type)
	{
		// Free capacity means busy count below max. It says nothing about how many idle threads
		// exist. An invalid type returns false.
		try
		{
			synchronized (availableThreads)
			{
				return this.numThreads[type] < this.maxThreads[type];
			}
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "isThreadAvailable", 2348, 0, "type " + type + " is invalid", e);
			}
		}
		return false;
	}
	
	/**
	 * Compares against the pool ID of the thread. Non-pool threads never match.
	 */
	public final boolean isMatchingThreadId(Thread t, String threadId)
	{
		boolean eq = false;
		
		if (t instanceof ThreadPoolThread)
		{
			ThreadPoolThread tpt = (ThreadPoolThread)t;
			eq = tpt.getID().equals(threadId);
		}
		
		return eq; 
	}
	
	/**
	 * Set data into the current thread
	 * @param key key
	 * @param value value
	 * @return Previously set value if any
	 */
	public Object setCurrentThreadData(Object key, Object value)
	{
		try
		{
			return getCurrentThread().set(key, value);
		}
		catch (ClassCastException cce)
		{
			if (Configuration.NTS_DEBUG_THREAD_POOL_CLASSCASTEXCEPTION.getBoolean())
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "setCurrentThreadData", 2390, 0, "Current thread is not a ThreadPoolThread, so set nothing", cce);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Convenience wrapper to this.getCurrentThread().setUserID() that sets nothing if the current thread is not a ThreadPoolThread
	 * @see ThreadPoolThread#setUserID(String)
	 */
	public void setCurrentThreadUserID(String userID)
	{
		try
		{
			getCurrentThread().setUserID(userID);
		}
		catch (ClassCastException cce)
		{
			if (Configuration.NTS_DEBUG_THREAD_POOL_CLASSCASTEXCEPTION.getBoolean())
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "setCurrentThreadUserID", 2412, 0, "Current thread is not a ThreadPoolThread, so set nothing", cce);
				}
			}
		}
	}
	
	public void setCurrentThreadDeviceID(String deviceID)
	{
		try
		{
			getCurrentThread().setDeviceID(deviceID);
		}
		catch (ClassCastException cce)
		{
			if (Configuration.NTS_DEBUG_THREAD_POOL_CLASSCASTEXCEPTION.getBoolean())
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "setCurrentThreadDeviceID", 2432, 0, "Current thread is not a ThreadPoolThread, so set nothing", cce);
				}
			}
		}
	}
	
	/**
	 * Set the current threads description to the string provided.
	 * @param description String to set into the current threads description
	 */
	public void setCurrentThreadDescription(String description)
	{
		try
		{
			getCurrentThread().setDescription(description);
		}
		catch (ClassCastException cce)
		{
			if (Configuration.NTS_DEBUG_THREAD_POOL_CLASSCASTEXCEPTION.getBoolean())
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "setCurrentThreadDescription", 2452, 0, "Current thread is not a ThreadPoolThread, so set nothing", cce);
				}
			}
		}
	}
	
	/**
	 * Set data into the thread bound to the given type and token.
	 * @param type thread type
	 * @param token thread token
	 * @param key key
	 * @param value value
	 */
	public void setThreadData(int type, String token, Object key, Object value)
	{
		if (null != token)
		{
			ThreadPoolThread tpt = getThread(type, token);
			if (null == tpt)
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "setThreadData", 2472, 0, "no thread exists with type " + type + " (" + getTypeName(type) + ") and token " + token + ", so can't set key " + key + " to value " + value, new Exception("check the caller"));
				}
				
				return;
			}
			
			tpt.set(key, value);
		}
	}
	
	/**
	 * Get data from the current thread.
	 * @param key key
	 * @return Value in hash map
	 */
	public Object getCurrentThreadData(Object key)
	{
		try
		{
			return getCurrentThread().get(key);
		}
		catch (ClassCastException cce)
		{
			if (Configuration.NTS_DEBUG_THREAD_POOL_CLASSCASTEXCEPTION.getBoolean())
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "getCurrentThreadData", 2500, 0, "Current thread is not a ThreadPoolThread, so return null", cce);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Get data from the thread bound to the given type and token
	 * @param type thread type
	 * @param token thread token
	 * @param key key
	 * @return Value in hash map
	 */
	public Object getThreadData(int type, String token, Object key)
	{
		if (null != token)
		{
			ThreadPoolThread tpt = getThread(type, token);
			if (null == tpt)
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "getThreadData", 2522, 0, "no thread exists with type " + type + " (" + getTypeName(type) + ") and token " + token + ", so can't get data with key " + key, new Exception("check the caller"));
				}
				return null;
			}
			
			return tpt.get(key);
		}
		return null;
	}
	
	/**
	 * Get the next available thread if one exists, or allocate a new one
	 * or wait for one to be freed based on the type of thread requested.
	 * 
	 * @param type type of thread requested
	 * @param userID user ID to assign to the thread
	 * @param deviceID device ID to assign to the thread, may be null
	 * @param description any description string to identify why this thread was requested
	 * @return ThreadPoolThread if one can be allocated or null if shutting down
	 */
	private ThreadPoolThread getNextAvailableThread(int type, String userID, String deviceID, String description)
	{
		if (this.shutdownRequested)
			return null;

		final String method = "getNextAvailableThread";

		long startTime = System.currentTimeMillis();
		ThreadPoolThread t = null;
		int numThreadsAllocated = 0;
		
		try
		{
			boolean isTakeSystemDump = false;
			
			// Always use the same lock on entry
			synchronized (this.availableThreads)
			{
				// No threads available then wait for allocation or complete ThreadPool destruction
				// Use a while rather than if in case of a spurious wakeup
				while (!this.shutdownRequested && (this.availableThreads.isEmpty() || this.numThreads[type] >= this.maxThreads[type]))
				{
					// A new thread is started only when no idle thread exists and this type is
					// under its max. When the type is at its max, the caller just waits even if
					// idle threads exist.
					if (this.availableThreads.isEmpty() && this.numThreads[type] < this.maxThreads[type])
					{
						// Looks for the next free slot after the last one used, and wraps to 0 if
						// none is found. The sum of all maxima bounds live threads, so a free slot
						// should exist. If not, the index ends at length and the next line throws.
						this.allThreadsUsageIndex++;
						while (this.allThreadsUsageIndex < this.allThreadsUsage.length && this.allThreadsUsage[this.allThreadsUsageIndex])
							this.allThreadsUsageIndex++;
						if (this.allThreadsUsageIndex >= this.allThreadsUsage.length)
						{
							this.allThreadsUsageIndex = 0;
							while (this.allThreadsUsageIndex < this.allThreadsUsage.length && this.allThreadsUsage[this.allThreadsUsageIndex])
								this.allThreadsUsageIndex++;
						}

						if (XLog.isLoggable(XLog.FINEST))
						{
							XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", method, 2571, 0, this.numThreads[type] + "/" + this.maxThreads[type] + " " + this.namesThreads[type] + " threads allocated, so create a new thread with id " + this.nameThreadDecimalFormat.format(this.allThreadsUsageIndex));
						}
						// The slot is claimed before the thread starts, so a failed start leaves
						// it taken.
						this.allThreadsUsage[this.allThreadsUsageIndex] = true;
						ThreadPoolThread newThread = new ThreadPoolThread(this.allThreadsUsageIndex, type);
						newThread.setName("Unassigned-" + newThread.getID());
						try
						{
							// Sleep then allow re-try
							int retryCount = 0;
							// The pool lock is held through this sleep and the retries below, so
							// every other hand-out and return waits for them too.
							Thread.sleep(Configuration.NTS_THREAD_POOL_THREAD_STARTUP_WAIT_TIME.getLong());
							// Retries start() after OutOfMemoryError, up to the configured count.
							// The isAlive() test ends the loop once the thread is running.
							while (retryCount < Configuration.NTS_THREAD_POOL_THREAD_CREATE_MAX_RETRY_COUNT.getInt() && !newThread.isAlive())
							{
								try
								{
									newThread.start();
								}
								catch (OutOfMemoryError outOfMemoryError)
								{
									// The last allowed attempt rethrows, so a thread that never
									// started is not added to the pool.
									if (retryCount + 1 >= Configuration.NTS_THREAD_POOL_THREAD_CREATE_MAX_RETRY_COUNT.getInt())
									{
										throw(outOfMemoryError);
									}

									if (XLog.isLoggable(XLog.FINEST))
									{
										XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", method, 2597, 0, "OutOfMemoryError caught when creating a new Thread " + newThread.getName() + ".  Waiting " + Configuration.NTS_THREAD_POOL_THREAD_RETRY_WAIT_TIME.getLong() + " ms to retry.", outOfMemoryError);
									}

									Thread.sleep(Configuration.NTS_THREAD_POOL_THREAD_RETRY_WAIT_TIME.getLong());
									retryCount++;
								}
							}

							// If shutdown began during the sleeps, the new thread is stopped and
							// never listed, so shutdown need not wait for it.
							if (this.shutdownRequested)
							{
								newThread.shutdown();
							}
							else
							{
								this.allThreads.add(newThread);
								this.availableThreads.add(newThread);
							}
							
							if (XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", method, 2615, 0, newThread + " created");
							}
							
							// Leaves the wait loop at once. The new thread was just added, so
							// availableThreads is not empty and the next step takes a thread.
							break; // success
						}
						catch (OutOfMemoryError outOfMemoryError)
						{
							if (XLog.isLoggable(XLog.SEVERE))
							{
								XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", method, 2621, 0, "OutOfMemoryError caught when creating a new Thread " + newThread.getName() + " and " + Configuration.NTS_THREAD_POOL_THREAD_CREATE_MAX_RETRY_COUNT.getInt() + " retries have been exhausted, so wait for next available thread", outOfMemoryError);
							}

							if (XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", method, 2627, 0, "error encountered trying to create a " + this.namesThreads[type] + " thread, so wait for one of the " + this.numThreads[type] + " threads to become available");
							}

						}
					}
					
					//	No available threads or allocated maximum
					this.availableThreads.wait();					
				}
				
				if (!this.shutdownRequested)
				{				
					// Pull the first available thread
					t = this.availableThreads.remove(0);
					this.numThreads[type]++;
					
					Stats.setStat("ThreadPool.Count.Current." + getTypeName(type), this.numThreads[type]);
					
					//debug timer to get system dump when specific thread count reached
					if (Configuration.NTS_DEBUG_HIGH_THREADS_SYSTEM_DUMP.getBoolean() &&
							((type == THREAD_TYPE_PS && this.numThreads[type] >= Configuration.NTS_DEBUG_HIGH_THREADS_PS_THRESHOLD.getInt())
									|| (type == THREAD_TYPE_DS && this.numThreads[type] >= Configuration.NTS_DEBUG_HIGH_THREADS_DS_THRESHOLD.getInt()) ) )
					{
						long now = System.currentTimeMillis();
						
						//check if enough time has lapsed between system dumps
						if ((now - lastThreadDumpTime) > (Configuration.NTS_DEBUG_DUMP_ON_HIGH_THREADS_FREQ_LIMIT.getInt()*1000L*60L))
						{
							lastThreadDumpTime = now;
							
							if (XLog.isLoggable(XLog.INFO))
							{
								XLog.zIMPLinfo("com.pelrara.sync.util", "ThreadPool", method, 2652, 0, 
										"High thread count detected PS=" + this.numThreads[1] 
										+ " (threshold=" + Configuration.NTS_DEBUG_HIGH_THREADS_PS_THRESHOLD.getInt() + ")"
										+ " DS=" + this.numThreads[0] 
										+ " (threshold=" + Configuration.NTS_DEBUG_HIGH_THREADS_DS_THRESHOLD.getInt() + ")"
										+ ", so taking a system dump (as soon as we get out of this synchronized block).");
							}

							// The dump itself is taken only after the pool lock is released, so
							// other threads are not blocked during it.
							isTakeSystemDump = true;
						}
					}
						
					if (this.numThreads[type] > this.maxThreads[type])
					{
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", method, 2662, 0, "you allocated more threads than you are allowed to allocate", new Exception("check the caller"));
						}
					}
					
					// Set initial values on the allocated thread
					t.setType(type);
					t.setUserID(userID);
					t.setDeviceID(deviceID);
					t.setDescription(description);
					
					long timeCurrent = System.currentTimeMillis();
					t.setTimeAssigned(timeCurrent);
					t.setTimeBusy(timeCurrent);
					
					// The new name replaces "Unassigned-<ID>", and the ID keeps the same digits.
					// Example: type DS and ID 07 give "DS-07".
					t.setName(this.namesThreads[type] + "-" + t.getID());
				}

				// Read under the lock even when shutdown gave no thread. The peak check below then
				// uses the real count instead of 0.
				numThreadsAllocated = this.numThreads[type];
			}
			
			if (isTakeSystemDump)
			{
				SystemDump.createSystemDump(Configuration.NTS_DEBUG_HIGH_THREADS_DUMP_COMMANDS_EXT);
			}
		}
		catch (InterruptedException ie)
		{
			Thread.currentThread().interrupt();
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", method, 2691, 0, e);
			}
		}
		
		// only update histogram if successful
		if (null != t)
		{
			// The wait is counted in whole seconds, truncated. Example: 1999ms counts as 1.
			Stats.addToHistogram("ThreadPool.GetThreadDelayTime." + this.getTypeName(type) + ".", Stats.THREADPOOL_DELAY_HISTOGRAM_BOUNDARIES, Stats.THREADPOOL_DELAY_HISTOGRAM_BOUNDARIES_NAMES, (int)((System.currentTimeMillis() - startTime) / 1000) );
		}
		
		// record the peak allocation count and when it was reached
		long currentMaxNumThreadsAllocated = Stats.getStat("ThreadPool.Count.Max." + this.getTypeName(type) + ".Count").getLongValue();
		if (numThreadsAllocated > currentMaxNumThreadsAllocated)
		{
			Stats.setStat("ThreadPool.Count.Max." + this.getTypeName(type) + ".Count", numThreadsAllocated);
			Stats.setStat("ThreadPool.Count.Max." + this.getTypeName(type) + ".Time", new Date().toString());
		}

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.util", "ThreadPool", method, 2711, 0, (null == t) ? t : t.getName() + " of type " + t.getType(), (System.currentTimeMillis() - startTime) + "ms");
		}

		return t;
	}
	
	/**
	 * Get a thread by name, only when running JUnit tests.
	 * @param type The desired thread type
	 * @param name The desired thread name
	 * @return ThreadPoolThread with the name bound to a token of the type, or null
	 */
	public ThreadPoolThread getThreadByNameJUnit(int type, String name)
	{
		if (null == name || this.tokenToThreadMaps.isEmpty() || !MainTaskUtil.runningJunit) return null;

		try
		{
			Map<String, ThreadPoolThread> map = this.tokenToThreadMaps.get(type);
			if (null != map)
			{
				synchronized (map)
				{
					Set<String> keys = map.keySet();
					Iterator iterator = keys.iterator();

					while (iterator.hasNext())
					{
						String key = (String)iterator.next();
						ThreadPoolThread tpThread = map.get(key);
					
						if (name.equals(tpThread.getName()))
						{
							return tpThread;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "getThreadByNameJUnit", 2751, 0, "Error getting thread with type " + type + " (" + getTypeName(type) + ") and token " + name, e);
			}
		}

		return null;
	}
	
	/**
	 * Get the thread bound to a token. 
	 * @param type The desire thread type
	 * @param token The desire thread id
	 * @return ThreadPoolThread ref which is associated with a token
	 */
	private ThreadPoolThread getThread(int type, String token)
	{		
		if (null == token || this.tokenToThreadMaps.isEmpty()) return null;
		
		try
		{
			return this.tokenToThreadMaps.get(type).get(token);
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "getThread", 2779, 0, "Error getting thread with type " + type + " (" + getTypeName(type) + ") and token " + token, e);
			}
		}
		
		return null;
	}
	
	/**
	 * Remove thread from the map of thread tokens if the thread matches the existing token entry.
	 * @param t The thread to be removed
	 * @return ThreadPoolThread ref which was removed from a token or null if that thread isn't in the map (including if the token doesn't exist in the map)
	 */
	private ThreadPoolThread removeThread(ThreadPoolThread t)
	{
		if (null == t) return null;
		
		String token = t.getToken();
		if (null == token) return null;
		
		if (this.tokenToThreadMaps.isEmpty())
		{
			return null;
		}
		
		Map<String, ThreadPoolThread> map = this.tokenToThreadMaps.get(t.getType());
		if (null == map)
		{
			return null;
		}
		
		synchronized (map)
		{
			if (!t.equals(map.get(token)))
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "removeThread", 2820, 0, "thread " + t.getName() + " with type " + t.getType() + " (" + getTypeName(t.getType()) + ") and token " + token + " is not the current ThreadPoolThread in tokenToThreadMaps, so this remove is being ignored");
				}
				return null;
			}
			
			try
			{
				ThreadPoolThread removedTPT = map.remove(token);
				
				if (null == removedTPT)
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "removeThread", 2831, 0, "removing thread " + t.getName() + " with type " + t.getType() + " (" + getTypeName(t.getType()) + ") and token " + token + " from tokenToThreadMaps failed because the token was not found in the map");
					}
				}
				
				return removedTPT;
			}
			catch (Exception e)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "removeThread", 2839, 0, "Error removing thread with type " + t.getType() + " (" + getTypeName(t.getType()) + ") and token " + token, e);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Bind a thread to a token unless another thread is already bound to it.
	 * If one is, the existing binding is kept, the existing thread is unbound and it is returned.
	 * @param type The desire thread type
	 * @param token The desire thread id
	 * @param tpt The thread to be added to the token
	 * @return the thread already bound to the token, or null if tpt was bound
	 */
	private ThreadPoolThread putThread(int type, String token, ThreadPoolThread tpt)
	{
		if (null == token || null == tpt || this.tokenToThreadMaps.isEmpty()) return null;
		
		try
		{
			Map<String, ThreadPoolThread> map = this.tokenToThreadMaps.get(type);
			if (null == map)
			{
				return null;
			}
			
			synchronized (map)
			{
				ThreadPoolThread oldtpt = map.put(token, tpt);
				if (null == oldtpt)
				{
					return null;
				}
				else
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "putThread", 2872, 0, "thread " + oldtpt.getName() + " with type " + type + " (" + getTypeName(type) + ") and token " + token + " was already in tokenToThreadMaps when trying to put thread " + tpt.getName() + " in tokenToThreadMaps, so thread " + oldtpt.getName() + " is being unbound");
					}
					
					map.put(token, oldtpt);
					// The existing thread is unbound and handed back. The caller then returns the
					// new thread to the pool.
					oldtpt.unbind();					
				}
				return oldtpt;
			}
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "putThread", 2885, 0, "Error putting thread " + tpt.getName() + " with type " + type + " (" + getTypeName(type) + ") and token " + token, e);
			}
		}
		return null;
	}
	
	/**
	 * Get current thread
	 * @return ThreadPoolThread that is currently executing
	 * @throws ClassCastException if the current thread is not a ThreadPoolThread
	 */
	protected ThreadPoolThread getCurrentThread()
	{		
		return (ThreadPoolThread)Thread.currentThread();
	}
	
	/**
	 * Return a thread to the list of available threads, freeing surplus available threads
	 * @param t thread to free
	 */
	void addToAvailableThreads(ThreadPoolThread t)
	{
		if (null == t)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "addToAvailableThreads", 2911, 0, "thread t was null and never should be", new Exception("check the caller"));
			}
			
			return;
		}

		// Runs on every return, before the shutdown check, so dispatch data is cleared even when
		// the thread is not pooled again.
		Dispatch.destroyDispatchThreadData();
		
		// During shutdown the thread is only reset, and numThreads is left as it is.
		if (this.shutdownRequested)
		{
			t.reset();
			return;
		}
		
		List<ThreadPoolThread> listThreadsFreed = new ArrayList<ThreadPoolThread>();
		
		synchronized (this.availableThreads)
		{
			try
			{
				// don't add the thread if shutting down
				if (!this.shutdownRequested)
				{
					// don't free surplus threads if quitting Dispatch manager
					if (!Dispatch.isQuitRequested())
					{
						// Remove threads if the number of available threads is greater than the percentage allowed of allThreads and the number of threads allowed to remain
						int availableSize = this.availableThreads.size() + 1;
						int availableThreadsMinimum = Configuration.NTS_THREAD_POOL_AVAILABLE_MINIMUM_COUNT.getInt();
						double availableThreadsPercentage = Configuration.NTS_THREAD_POOL_AVAILABLE_PERCENTAGE.getDouble();
						if (availableSize > availableThreadsMinimum && availableSize > availableThreadsPercentage * this.allThreads.size())
						{
							if (XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "addToAvailableThreads", 2953, 0, availableSize + " available threads is more than " + availableThreadsPercentage + " percent of " + this.allThreads.size() + " total threads and more than " + availableThreadsMinimum + " available threads, so free " + (availableSize - availableThreadsMinimum) + " available threads");
							}						
							Iterator<ThreadPoolThread> i = this.availableThreads.iterator();
							while (!this.shutdownRequested && i.hasNext() && this.availableThreads.size() > availableThreadsMinimum - 1)
							{
								ThreadPoolThread tpt = i.next();
								tpt.shutdown();
								this.allThreads.remove(tpt);
								// Clearing the slot lets getNextAvailableThread reuse this index
								// for a later thread.
								this.allThreadsUsage[tpt.getIndex()] = false;
								i.remove();
								
								listThreadsFreed.add(tpt);
								
								if (XLog.isLoggable(XLog.FINEST))
								{
									XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "addToAvailableThreads", 2969, 0, tpt + " destroyed");
								}
							}
						}
					}
					
					// Unbinds t only if it is still the bound thread for its token. That has to
					// happen before t becomes available, or the next caller could find a stale
					// binding.
					removeThread(t);
				
					// return the thread to the available list
					this.availableThreads.add(t);
					
					// update counts
					int type = t.getType();
					if (ThreadPoolThread.TYPE_UNASSIGNED == type)
					{
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "addToAvailableThreads", 2983, 0, "Thread is of type unassigned and it never should be unassigned at this point: " + t, new Exception("check the caller"));
						}
					}
					else
					{
						// back from busy
						this.numThreads[type]--;
						
						Stats.setStat("ThreadPool.Count.Current." + getTypeName(type), this.numThreads[type]);
						
						// sanity check for addToAvailableThreads being called twice with the same thread
						if (0 > this.numThreads[type])
						{
							if (XLog.isLoggable(XLog.SEVERE))
							{
								XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "addToAvailableThreads", 2992, 0, "numThreads[" + this.namesThreads[type] + "] is " + this.numThreads[type] + " now and shouldn't be negative", new Exception("check the caller"));
							}
						}
					}
				}
				
				// Clears the thread's per-run state, on both the shutdown path and the normal
				// path. The type it had is read above, before this call.
				t.reset();
			}
			catch (Exception e)
			{
				//don't do anything. this thread may be suspect, but keep the pool intact
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "addToAvailableThreads", 3002, 0, "Unexpected exception trying to add a thread to the list of available threads: " + t, e);
				}
			}
			finally
			{
				// wake anybody up who is waiting for a free thread
				this.availableThreads.notifyAll();
			}
		}
		
		// N.B. the joins are done outside the synchronized block so that the lock on availableThreads is not held while waiting
		for (ThreadPoolThread tptFreed : listThreadsFreed)
		{
			// t can be among the freed threads, since it was already on the idle list. A thread
			// joining itself would wait the whole timeout for nothing.
			if (!t.equals(tptFreed)) // don't bother waiting for yourself to die
			{
				long timeStart = System.currentTimeMillis();
				try
				{
					// A 1000ms cap per freed thread, so the returning thread is held up at most
					// one second for each.
					tptFreed.join(1000); // give the thread 1 second to die
				}
				catch (Exception e)
				{
					if (this.shutdownRequested)
					{
						if (XLog.isLoggable(XLog.FINEST))
						{
							XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "addToAvailableThreads", 3030, 0, "Unexpected exception for thread " + t + " waiting on thread " + tptFreed + " to finish", e);
						}
					}
					else
					{
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "addToAvailableThreads", 3035, 0, "Unexpected exception for thread " + t + " waiting on thread " + tptFreed + " to finish", e);
						}
					}
				}
				finally
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.util", "ThreadPool", "addToAvailableThreads", 3041, 0, tptFreed + " join completed after " + (System.currentTimeMillis() - timeStart) + "ms");
					}
				}
			}
		}
	}

	/**
	 * Get count of number of allocated threads
	 * @param type thread type
	 * @return number of allocated threads of the type
	 */
	public int getAllocatedThreadCount(int type)
	{
		// Read under the pool lock so it agrees with concurrent hand-outs and returns.
		synchronized(this.availableThreads)
		{
			return this.numThreads[type];
		}		
	}
	
	/**
	 * Get maximum threads of the give type
	 * @param type thread type
	 */
	public int getMaxThreads(int type)
	{
		return this.maxThreads[type];
	}
	
	/**
	 * Set maximum threads of the given type.
	 * 
	 * Should only be used via JUnit tests.
	 * 
	 * @param type thread type
	 * @param max maximum number of threads
	 */
	public void setMaxThreads(int type, int max)
	{
		this.maxThreads[type] = max;
	}
	
	/**
	 * interrupt threads of specific type
	 * @param type type of thread to interrupt
	 */
	public void interruptThreadsByType(int type)
	{
		try
		{
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLentering("com.pelrara.sync.util", "ThreadPool", "interruptThreadsByType", 3091, 0, this.namesThreads[type]);
			}
			
			int activeThreads = 0;
			
			// Always use the same lock on entry
			synchronized (this.availableThreads)
			{
				activeThreads = this.numThreads[type];
				
				if (activeThreads > 0)
				{
					if (XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "interruptThreadsByType", 3098, 0,
								MsgResource.getMessage("NTS_ADMN_INTERRUPTED_THREAD", activeThreads));
					}
					
					StringBuilder sbThreads = new StringBuilder();
					
					for(ThreadPoolThread thread : this.allThreads)
					{
						if(type == thread.getType())
						{
							StackTraceElement[] stackTraceElt = thread.getStackTrace();
							StringBuilder sbStack = new StringBuilder();
							
							for (int i = 0; i < stackTraceElt.length; i++)
							{
								sbStack.append("\tat ").append(stackTraceElt[i]).append('\n');
							}
							
							if (XLog.isLoggable(XLog.FINE))
							{
								XLog.zIMPLfine("com.pelrara.sync.util", "ThreadPool", "interruptThreadsByType", 3110, 0, "Interrupting Thread " + thread + "\n" + sbStack);
							}
							
							if (sbThreads.length() > 0)
							{
								sbThreads.append(", ");
							}
							
							sbThreads.append(thread.getName());
							// Interrupt it.
							thread.interrupt();
						}
					}
					
					if (XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "interruptThreadsByType", 3119, 0,
								MsgResource.getMessage("NTS_ADMN_INTERRUPTED_THREAD_NAMES", sbThreads.toString()));
					}
				}
			}
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ThreadPool", "interruptThreadsByType", 3125, 0, "Error getting thread tokens with type " + type + " (" + getTypeName(type) + ")", e);
			}
		}
	}
}

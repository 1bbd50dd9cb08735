package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ThreadPool;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

/**
 * Alarms from the wall clock
 */
public class WallClock implements Runnable{
	
	/**
	 * One node of a singly linked alarm list kept in ascending order of time, where time and
	 * addedTime are whole seconds since the epoch.
	 */
	static class AlarmRec extends Observable {
		public long time;
		public long addedTime;
		public WallClock.Alarmable alarmable;
		public AlarmRec next;
		public String name;
	}

	private boolean bShutdown = false;
	final Object sleepTimeWaitObj = new Object();
	private Thread runningThread = null;
	private boolean isRunnableRunning = false;
	private final Object shutdownWaitObj = new Object();
	
	/**
	 * Static state shared by the one instance, guarded by locking on that instance, with s_time in
	 * whole seconds as set by sync().
	 */
	private static long s_time;
	private static AlarmRec s_head;
	
	private static final WallClock instance = new WallClock();

	private static class AlarmThreadRunnable implements Runnable {
		private final WallClock.Alarmable alarmable;
		private final String name;
		/**
		 * The constructor
		 * @param alarmRec The alarm record
		 */
		public AlarmThreadRunnable(AlarmRec alarmRec) {
			this.alarmable = alarmRec.alarmable;
			this.name = alarmRec.name;
		}
		@Override
		public void run() {
			Thread.currentThread().setName(Thread.currentThread().getName()+"["+name+"]");
			alarmable.alarmCallback();
		}
		@Override
		public String toString() {
			return "WallClock.AlarmThreadRunnable for "+name;
		}
	}

	/**
	 * Constructor
	 */
	private WallClock() {
	}

	/**
	 * Gets the single instance of this class
	 * @return The wall clock instance
	 */
	public static WallClock getInstance() {
		return instance;
	}
	
	/**
	 * What to do on startup
	 */
	public void startup() {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.Util", "WallClock", "startup", 128, 0);
		}
		bShutdown = false;
		runningThread = null;
		isRunnableRunning = false;
		// Each startup begins with an empty alarm list, so alarms from before a restart are
		// dropped without notice.
		s_time = 0;
		s_head = null;
		MainTaskUtil.setInitializationStatusMessage(null, true);
		// The clock loop runs on a pool thread using this instance as its Runnable, so startup
		// returns before the first tick.
		ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MISC, null, null, "WallClock", null, false, instance, null, null);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "WallClock", "startup", 141, 0);
		}
	}
	
    /**
     * Shuts down the wall clock, notifying every pending alarm and waiting
     * for the clock runnable to exit.
     * 
     * @param msTimeToWait The maximum time to wait (in milliseconds) until it answers
     */
	public final void shutdown(long msTimeToWait) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.Util", "WallClock", "shutdown", 150, 0, "Wait up to " + msTimeToWait + "ms");
		}
		
		long timeStart = System.currentTimeMillis();
		long timeRemaining = msTimeToWait;
		
		// The flag is set before the sleeper is woken so that the loop sees it and exits rather
		// than waiting again.
		bShutdown = true;
		synchronized(sleepTimeWaitObj) {
			sleepTimeWaitObj.notifyAll();
		}
		
		// notify all of the alarms of the shutdown
		synchronized(WallClock.this) {
			while (s_head != null) {
				s_head.alarmable.alarmShutdown();
				s_head = s_head.next;
			}
		}
		
		if (null != runningThread) {
			timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
			if ((runningThread == Thread.currentThread()) || !isRunnableRunning || 0 >= timeRemaining) {
				// if we are calling the shutdown method from the thread that
				//   is being aborted or
				// 
				// if the runnable is no longer running (probably because of 
				//   an error and we never cleared the runningThread variable) or
				//   
				// if we have run out of time
				// 
				// there is nothing to wait for
			} else {
				// wait for the runnable to exit (or until we run out of time)
				synchronized (shutdownWaitObj) {
					// Elapsed time is taken again inside the lock, so a runnable that has already
					// exited or a budget that is used up skips the wait.
					timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
					if (isRunnableRunning && 0 < timeRemaining) {
						try {
							shutdownWaitObj.wait(timeRemaining);
						} catch (Exception e) {}
					}
				}
			}
			
			// warn if the runnable used up all of the allotted time
			if ((System.currentTimeMillis() - timeStart) >= msTimeToWait) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.TSS.Util", "WallClock", "shutdown", 208, 0, "Thread " + runningThread.getName() + " took all of or longer than the allotted " + msTimeToWait + "ms to finish.  Thread Stack:\n" + ThreadPool.getInstance().getThreadStackByName(9, runningThread.getName()));
				}
			}
			
			// clear the runningThread
			runningThread = null;
		}
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "WallClock", "shutdown", 216, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis()-timeStart) +"ms");
		}
	}

	/**
	 * Check for shutdown
	 * @return true if shutdown, false otherwise.
	 */
	public boolean isShutdown() {
		return bShutdown;
	}

	/**
	 * Run an alarm
	 * @param alarmRec The alarm record.
	 */
	private void runAlarmRec(WallClock.AlarmRec alarmRec) {
		ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_ALARM, null, null, alarmRec.name, null, false, new AlarmThreadRunnable(alarmRec), null, null);
	}

	/**
	 * Perform the 'tick' of the alarms
	 */
	private void tick() {
		// Due alarms are collected under the lock and dispatched after it is released, so a
		// callback that calls addAlarm cannot block the clock.
		List<AlarmRec> alarms = new ArrayList<AlarmRec>();
		
		synchronized (instance) {
			sync();
			while (s_head != null) {
				// The list is sorted, so the first alarm not yet due ends the scan. An alarm fires
				// on the first tick at or after its second, never before it.
				if (s_head.time > s_time) {
					break;
				}
				AlarmRec a = s_head;
				s_head = s_head.next;
				alarms.add(a);
			}
		}
		for (AlarmRec a : alarms) {
			// Each callback runs on its own pool task, so a slow alarmable does not hold up the
			// others or the next tick.
			runAlarmRec(a);
		}
	}

	/**
	 * Sync the clock
	 */
	private final void sync() {
		// Milliseconds are cut to whole seconds, so alarms have one-second resolution. For example
		// 1700000000999 ms becomes 1700000000.
		s_time = System.currentTimeMillis()/1000; // in seconds
	}

	/**
	 * Add an alarm
	 * @param debugName Name of the alarm.  Debugging only.
	 * @param seconds number of seconds from now (integer instead of long)
	 * @param alarmable The alarmable
	 */
	public void addAlarm(String debugName, int seconds, WallClock.Alarmable alarmable) {
		addAlarm(debugName, Long.valueOf(seconds), alarmable);
	}
	
	/**
	 * Add an alarm
	 * @param debugName Name of the alarm.  Debugging only.
	 * @param seconds number of seconds from now
	 * @param alarmable The alarmable
	 */
	public void addAlarm(String debugName, long seconds, WallClock.Alarmable alarmable) {
		// Now is sampled outside the lock, so the absolute time is fixed at the moment of the
		// call. For example seconds=30 at s_time=1000 gives time=1030.
		sync();
		long now = s_time;
		long time = now + seconds;

		synchronized (instance) {
			AlarmRec pp = null;	// previous to p
			AlarmRec p;// present
			// do nothing if the alarmable is already in the list
			for (p = s_head; p != null; p = p.next) {
				if (p.alarmable == alarmable) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "WallClock", "addAlarm", 302, 0, debugName + " is already in list.");
					}
					return;
				}
			}
			// find where to put this one in the list
			for (p = s_head; p != null && p.time < time; p = p.next) {
				pp = p;
			}

			// make a new one to fit between pp and p
			AlarmRec np = new AlarmRec();
			np.name = debugName;
			np.time = time;
			np.addedTime = now;
			np.alarmable = alarmable;
			np.next = p;
			if (pp == null) {
				s_head = np;
			} else {
				pp.next = np;
			}
		}
	}
	
	/**
	 * Remove an alarm
	 * @param alarmable The alarmable
	 */
	public void removeAlarm(WallClock.Alarmable alarmable) {
		synchronized (instance) {
			// The head is checked once, and the following loop checks only p.next, so both head
			// and inner matches are removed.
			if (s_head != null && s_head.alarmable == alarmable) {
				s_head = s_head.next;
			}
			AlarmRec p = s_head;
			while (p != null) {
				if (p.next != null && p.next.alarmable == alarmable) {
					p.next = p.next.next;
				}
				p = p.next;
			}
		}
	}
	
	/**
	 * Replace an alarm 
	 * @param debugName Name of the alarm.  Debugging only.
	 * @param seconds number of seconds from now
	 * @param alarmable The alarmable
	 */
	@SuppressWarnings("javadoc")
	public void replaceAlarm(String debugName, long seconds, Alarmable alarmable) {
		// Holding the instance lock across both calls keeps another thread from seeing the alarm
		// missing between the remove and the add.
		synchronized (instance) {
			removeAlarm(alarmable);
			addAlarm(debugName, seconds, alarmable);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
			runningThread = Thread.currentThread();
			isRunnableRunning = true;
			Thread.currentThread().setName(runningThread.getName()+"[WallClock]");
			while (!bShutdown) {
				try {
					synchronized(sleepTimeWaitObj) {
						// The tick interval is read again on every pass, so a configuration change
						// takes effect at the next wait. shutdown() wakes this wait early through
						// notifyAll.
						sleepTimeWaitObj.wait(Configuration.NTS_WALLCLOCK_TICK_INTERVAL.getLong());
					}
					// tick also runs when a notifyAll wakes the wait early, so a wakeup only
					// brings the alarm check forward.
					tick();
				} catch (InterruptedException ie) {
					// just sync the clock
					sync();
				}
			}
		} finally {
			// The flag is cleared and waiters are notified in finally, so shutdown() does not wait
			// its full budget after an abnormal exit.
			isRunnableRunning = false;
			synchronized (shutdownWaitObj) {
				shutdownWaitObj.notifyAll();
			}
			// If the loop ended for any reason other than shutdown, the clock starts itself again
			// on a new pool task, so it keeps running without a caller.
			if (!bShutdown) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "WallClock", "run", 411, 0, "WallClock runnable is exiting but wasn't shutdown, so a new WallClock runnable will be started");
				}
				ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MISC, null, null, "Restart WallClock", null, false, instance, null, null);
			}
		}
	}

	/**
	 * Get information about the WallClock alarms
	 * @param names Names of the alarms
	 * @param nextTime Next time for each alarm
	 * @param addedTime When each alarm was added
	 * @param expired If the alarm has expired
	 */
	public void getInfo(List<String> names,
					List<Date> nextTime,
					List<Date> addedTime,
					List<String> expired) {

		synchronized (instance) {
			AlarmRec p = s_head;
			while (p != null) {
				names.add(p.name);
				// Stored seconds are multiplied back to milliseconds for Date.
				nextTime.add(new Date(p.time * 1000));
				addedTime.add(new Date(p.addedTime * 1000));
				// Entries are taken off the list as soon as they fire, so every listed alarm is
				// reported with "N".
				expired.add("N");
				p = p.next;
			}
		}
	}
	
	/**
	 * Print information about the wall clock
	 * @param fileOut The file to print on
	 * @param locale The locale
	 */
	public void printStatus(PrintStream fileOut, Locale locale) {
		synchronized (instance) {
			try {
				String format = "%-40s %-30s %-30s";
				fileOut.format(format, "Alarm Name","Added Time","Alarm Time");
				fileOut.println();
				AlarmRec p = s_head;
				while (p != null) {
					// The line break is added to the last argument inside the 30-wide field rather
					// than to the format string.
					fileOut.format(locale,format,p.name, new Date(p.addedTime * 1000), new Date(p.time * 1000)+ "\r\n");
					
					p = p.next;
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "WallClock", "printStatus", 470, 0, e);
				}
			}
		}
	}

	/**
	 * Returns a string representation of this instance.
	 * @return String a String representation of this instance.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + '@' + Integer.toHexString(hashCode());
	}

	/**
	 * alarmCallback runs on a pool thread once per scheduled alarm, and alarmShutdown runs on the
	 * thread that calls shutdown while the wall clock lock is held.
	 */
	public interface Alarmable {
		void alarmCallback();
		void alarmShutdown();
	}
}

package com.pelrara.sync.push;

import com.pelrara.sync.logging.XLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Given a key and a wait period latch the thread until all threads finish processing and post their results or the wait
 * period expired. Upon exit all threads with the same key can retrieve the result which will be common to all.
 */
public final class Latch {
	/**
	 * The map is synchronized so latch() can look up a barrier without taking the Latch monitor;
	 * start() and finish() still lock this for their check-then-act steps.
	 */
	private final Map<Object, Barrier> latched = Collections.synchronizedMap(new HashMap<Object, Barrier>());
	private final String name;

	/**
	 * Marker object used to indicate that a timed out response was given.
	 */
	public static final Object RESULT_TIMED_OUT = "ResultTimedOut";

	/**
	 * Name is used when formatting output strings.
	 */
	public Latch(String name) {
		this.name = name;
	}

	/**
	 * Start a new latch barrier for the given key.
	 * 
	 * @param key
	 * @return true if key not already in use, false otherwise
	 */
	public boolean start(Object key) {
		boolean rv = false;
		Barrier b = null;
		synchronized (this) {
			b = latched.get(key);
			if (null == b) {
				// A barrier starts with a total of 1 for the finishing thread, so it releases only
				// when finish() enters and brings num up to total.
				b = new Barrier("Latch:" + name + "_Obj:" + key, 1);
				latched.put(key, b);
				rv = true;
			}
		}

		// b is logged outside the lock; Barrier.toString() takes the barrier's own monitor.
		if (!rv && XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.push", "Latch", "start", 81, 0, //$NON-NLS-1$
					"Already started.  " + b); //$NON-NLS-1$
		}
		return rv;
	}

	/**
	 * Finish latched results by posting the common result.
	 * <p>
	 * Upon exit all waiting threads can retrieve the posted <code>OBJECT</code> object passed into this method.
	 * 
	 * @param key
	 * @param result
	 */
	public void finish(Object key, Object result) {
		synchronized (this) {
			// Removing the barrier first means threads that call latch() after this point get null
			// rather than waiting on a finished barrier.
			Barrier b = latched.remove(key);
			if (null != b) {
				// The result must be set before enter(0) so that every waiter woken by notifyAll
				// reads the posted value, not RESULT_TIMED_OUT.
				b.result = result;
				try {
					if (1 < b.total && XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.push", "Latch", "finish", 108, 0, //$NON-NLS-1$
								"There are waiters that have not timed out yet.  " + b); //$NON-NLS-1$
					}
					// With a zero timeout this never waits. It counts the finisher, and if that
					// meets the total it wakes all waiters. If waiters have already timed out and
					// left, num and total still match, so the call only notifies.
					b.enter(0);
				} catch (InterruptedException e) {
					// NOOP
				}
			}
		}
	}

	/**
	 * Finish and immediately start a new barrier for the key.
	 * <p>
	 * The passed in <code>OBJECT</code> object result is given back to all waiting threads.
	 * 
	 * @param key
	 * @param result
	 */
	public void finishAndStart(Object key, Object result) {
		synchronized (this) {
			finish(key, result);
			// Both steps run under one lock, so no other thread can start the key between the
			// finish and the new start.
			start(key);
		}
	}

	/**
	 * Finish latched results and remove all barriers.
	 * 
	 * @param result
	 */
	public void finishAll(Object result) {
		synchronized (this) {
			// The keys are copied because finish() removes entries from latched while the loop
			// runs.
			Set<Object> setKeys = new HashSet<Object>();
			setKeys.addAll(latched.keySet());
			for (Object obj : setKeys) {
				finish(obj, result);
			}
		}
	}

	/**
	 * Latch up to {@code TIMEOUT} milliseconds on <code>OBJECT</code> matching Key.
	 * <p>
	 * A <code>null</code> return value implies no Barrier was established for the given key. A timed out wait returns
	 * <code>Latch.RESULT_TIMED_OUT</code>. Call <code>start(key)</code> to explicitly start a barrier for a given key.
	 * 
	 * @param key
	 * @param timeout
	 * 
	 * @return result of latch; a result of null means no barrier was established for key
	 */
	public Object latch(Object key, long timeout) {
		// No Latch lock is held here, so a barrier that is removed right after this lookup can
		// still be joined. The thread then waits out its timeout, or returns at once if the result
		// is already posted.
		Barrier b = latched.get(key);
		if (null == b) {
			return null;
		}

		try {
			b.addAndEnter(timeout);
		} catch (InterruptedException e) {
			// NOOP
		}
		// If the wait was interrupted or timed out, this is still RESULT_TIMED_OUT unless finish()
		// posted a result in the meantime.
		return b.result;
	}

	/**
	 * For debugging purposes only.
	 * 
	 * @return {@code String} representation of the object
	 */
	@Override
	public String toString() {
		return "Latch:" + name; //$NON-NLS-1$
	}

	/**
	 * Latch counts and wait or exits based on count <b>and</b> a timeout.
	 * <ul>
	 * <li><b>Notification</b> The number of counted entries reaches the required total barrier entry count.
	 * <li><b>Timeout</b> The waiting thread does not wait forever; thus timing out.
	 * </ul>
	 */
	private class Barrier {
		private final String threadName;
		private final long timeStarted;
		private final String displayName;

		int total;
		private int num = 0;
		/**
		 * RESULT_TIMED_OUT is compared by identity, so a posted result that happens to be an equal
		 * string does not count as a timeout.
		 */
		Object result = RESULT_TIMED_OUT; // DEFAULT; overwritten by finish method

		/**
		 * First thread entry initiates the barrier time.
		 * 
		 * @param total
		 *            is the number of threads used as a barrier
		 */
		public Barrier(String _name, int total) {
			threadName = Thread.currentThread().getName();
			timeStarted = System.currentTimeMillis();
			displayName = _name;

			this.total = total;
		}

		/**
		 * Add the entering thread to the barrier total and enter the barrier.
		 * <p>
		 * Both steps are done while holding the lock on this barrier to prevent concurrency problems.
		 * 
		 * @param timeout
		 * @throws InterruptedException
		 */
		public void addAndEnter(long timeout) throws InterruptedException {

			synchronized (this) {
				// The total is raised and the thread enters under one lock, so finish() cannot
				// slip in between and see a total that leaves out this waiter.
				total++;
				enter(timeout);
			}
		}

		/**
		 * Enter the barrier and wait some period of time.
		 * <p>
		 * If the number of entries reaches the total all waiting threads are notified; otherwise the thread waits up to
		 * the given timeout. A thread that waited without a result being posted is removed from the barrier counts.
		 * 
		 * @param timeout
		 *            number of milliseconds to wait; no wait if not positive
		 * 
		 * @throws InterruptedException
		 * 
		 * @see java.lang.Object#wait(long)
		 */
		public void enter(long timeout) throws InterruptedException {
			synchronized (this) {
				num++;
				// Example: with one waiter, total is 2. The waiter makes num 1 and waits. finish()
				// makes num 2, which is not less than 2, so it notifies.
				if (num < total) {
					if (0 < timeout) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.push", "Latch$Barrier", "enter", 215, 0, //$NON-NLS-1$
									"waiting up to " + timeout + "ms for " + this); //$NON-NLS-1$
						}
						// wait() can return early on a spurious wakeup. There is no loop, so the
						// result check below is the only thing that decides the outcome.
						wait(timeout);
					}
					// The thread withdraws only when no result has been posted, so the count stays
					// balanced for a later finish(). Example: num 1 and total 2 go back to 0 and
					// 1.
					if (RESULT_TIMED_OUT == result) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.push", "Latch$Barrier", "enter", 221, 0, //$NON-NLS-1$
									"timed out after waiting " + timeout + "ms for " + this); //$NON-NLS-1$
						}
						// This thread timed-out waiting, so negate this threads
						// participation in this barrier. The threads latching
						// behavior must be restored.
						num--;
						total--;
					}
				} else {
					notifyAll();
				}
			}
		}

		/**
		 * For debugging purposes only.
		 * 
		 * @return String value composed of Thread Name and the number of milliseconds elapsed since this Barrier was
		 *         started.
		 */
		@Override
		public String toString() {
			String s;
			synchronized (this) {
				StringBuilder sb = new StringBuilder(128);
				sb.append("Barrier::"); //$NON-NLS-1$
				sb.append(displayName);
				sb.append("::num="); //$NON-NLS-1$
				sb.append(num);
				sb.append("::total="); //$NON-NLS-1$
				sb.append(total);
				sb.append("::thread="); //$NON-NLS-1$
				sb.append(threadName);
				sb.append("::startedMsAgo="); //$NON-NLS-1$
				sb.append(System.currentTimeMillis() - timeStarted);
				sb.append("::result="); //$NON-NLS-1$
				sb.append(result);
				s = sb.toString();
			}
			return s;
		}
	}
}

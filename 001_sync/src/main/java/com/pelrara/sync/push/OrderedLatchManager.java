package com.pelrara.sync.push;

import com.pelrara.sync.logging.XLog;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Manages sets of OrderedLatch objects according to keys; 
 * use the Latch class if NOT interested in preserving ORDER of work on individual folders.
 */
public final class OrderedLatchManager {

	/**
	 * Maps a latch set name to its per-key latches. Inner maps are synchronized, and callers also
	 * lock them for compound steps.
	 */
	private final Map<String, Map<String, OrderedLatch>> name2MapLatches = new HashMap<String, Map<String, OrderedLatch>>();

	// Switch to shutdown
	private boolean shutdownRequested = false;

	/**
	 * Hold'er private to prevent more than one instance of the manager in the same VM.
	 */
	private static final OrderedLatchManager instance = new OrderedLatchManager();

	/**
	 * Singleton accessor.
	 * @return instance {@code OrderedLatchManager}
	 */
	public static OrderedLatchManager getInstance() {
		return instance;
	}

	/**
	 * Private constructor prevents instantiation
	 */
	private OrderedLatchManager() {
	}

	/** Start-up clears all latch sets; must be started */
	public void startup() {
		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.push", "OrderedLatchManager", "startup", 60, 0);
		}

		shutdownRequested = false;

		synchronized (name2MapLatches) {
			name2MapLatches.clear();
		}

		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.push", "OrderedLatchManager", "startup", 67, 0);
		}
	}

	/**
	 * Shutdown, finishing all latches with a false result.
	 *
	 */
	public void shutdown(long msTimeToWait) {
		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.push", "OrderedLatchManager", "shutdown", 78, 0, "Wait up to " + msTimeToWait + "ms");
		}
		long timeStart = System.currentTimeMillis();

		shutdownRequested = true;

		synchronized (name2MapLatches) {
			Set<String> setKeys = new TreeSet<String>(name2MapLatches.keySet());
			for (String latchSetName : setKeys) {
				Map<String, OrderedLatch> mapKey2OrderedLatch = name2MapLatches.get(latchSetName);
				if (null != mapKey2OrderedLatch) {
					Set<String> setKeysOrderedLatches;
					synchronized (mapKey2OrderedLatch) {
						setKeysOrderedLatches = new TreeSet<String>(mapKey2OrderedLatch.keySet());
					}
					for (String key : setKeysOrderedLatches) {
						OrderedLatch orderedLatch = mapKey2OrderedLatch.get(key);
						if (null != orderedLatch) {
							orderedLatch.finishAll( Boolean.FALSE );
						}
					}
				}
			}
		}

		// The flag is cleared once all latches are finished, so start() is refused only while
		// shutdown is in progress.
		shutdownRequested = false; // Clear flag!

		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.push", "OrderedLatchManager", "shutdown", 107, 0, 
					"Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis()-timeStart) + "ms");
		}
	}
	
	

	/**
	 * Start a latched event.
	 * 
	 * @param latchSetName
	 * @param key
	 * @param timeout
	 * @return Object return value or null if we timed out or null if shutting down
	 */
	public Object start(final String latchSetName, final String key, final long timeout) {
		// System is shutting down, bail
		if (shutdownRequested) {
			return null;
		}

		OrderedLatch orderedLatch = null;
		OrderedLatch.OrderedLatchObject olo = null;

		Map<String, OrderedLatch> mapKey2OrderedLatch = null;
		synchronized (name2MapLatches) {
			mapKey2OrderedLatch = name2MapLatches.get(latchSetName);
			if (null == mapKey2OrderedLatch) {
				// first time we've encountered this latch set; create a synchronized latch set
				mapKey2OrderedLatch = Collections.synchronizedMap(new HashMap<String, OrderedLatch>());
				// The latch name is the key, so each key keeps its own request order.
				orderedLatch = new OrderedLatch(key);
				mapKey2OrderedLatch.put(key, orderedLatch);
				// The request is made under the outer lock so the new latch set is never visible
				// without its first request.
				olo = orderedLatch.request();
				name2MapLatches.put(latchSetName, mapKey2OrderedLatch);
			}
		}

		// When the orderedLatch != null, 
		// that means we created the mapKey2OrderedLatch and added the VALID olo;
		// otherwise look up or create the latch for the key in the existing latch set
		if (null == orderedLatch) {
			// look for the given latch with latch set
			synchronized(mapKey2OrderedLatch) {
				orderedLatch = mapKey2OrderedLatch.get(key);
				if (null == orderedLatch) {
					orderedLatch = new OrderedLatch(key);
					mapKey2OrderedLatch.put(key, orderedLatch);
				}
				// The request is made while the key's map is locked. Otherwise finish() could
				// remove an empty latch between the lookup and the request.
				olo = orderedLatch.request();
			}
		}

		Object latchRc = orderedLatch.start(olo, timeout);

		// Both FALSE and a timeout are reported as null, so callers must not call finish() with an
		// olo they did not get.
		if (null != latchRc && (latchRc.equals(false) || Latch.RESULT_TIMED_OUT == latchRc)) {
			if (Latch.RESULT_TIMED_OUT == latchRc && XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.push", "OrderedLatchManager", "start", 169, 0, 
						"Requesting the latch for " + olo + " timed out after " + timeout + "ms: " + orderedLatch); //$NON-NLS-1$
			}
			return null;
		}

		return olo;
	}

	/**
	 * Finish a latched event, releasing the latch upon completion.
	 * 
	 * @param key
	 */
	public void finish(final String latchSetName, final String key, final Object olo, final boolean latchRC) {
		Map<String, OrderedLatch> mapKey2OrderedLatch = null;
		synchronized (name2MapLatches) {
			mapKey2OrderedLatch = name2MapLatches.get(latchSetName);
		}

		// Corner case - latch set no longer known
		if (null == mapKey2OrderedLatch) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.push", "OrderedLatchManager", "finish", 200, 0, 
						"mapKey2OrderedLatch for latch set name " + latchSetName + " should never be null.", new Exception("check the caller"));
			}
			return;
		}

		synchronized (mapKey2OrderedLatch) {
			OrderedLatch orderedLatch = mapKey2OrderedLatch.get(key);
			if (null != orderedLatch) {
				orderedLatch.finish((OrderedLatch.OrderedLatchObject)olo, latchRC);

				// The latch is dropped only when no request is running, so a later start() for
				// this key creates a fresh latch.
				if (orderedLatch.isEmpty()) {
					// We only want to clean out unused latches, but we know that now is time to remove it.
					mapKey2OrderedLatch.remove(key);
				}
			}
		}
	}

	/**
	 *
	 * @param latchSetName
	 */
	public void clear(final String latchSetName) {
		synchronized (name2MapLatches) {
			name2MapLatches.remove(latchSetName);
		}
	}
	
	/**
	 *
	 * @param fileOut
	 */
	public void printStatus(final PrintStream fileOut) {
		synchronized (name2MapLatches) {
			Set<String> setKeys = new TreeSet<String>(name2MapLatches.keySet());
			for (String latchSetName : setKeys) {
				fileOut.println("-- " + latchSetName + " --");
				fileOut.flush();
				Map<String, OrderedLatch> mapKey2OrderedLatch = name2MapLatches.get(latchSetName);
				if (null == mapKey2OrderedLatch) {
					fileOut.println("No entries");
				} else {
					Set<String> setKeysOrderedLatches;
					synchronized (mapKey2OrderedLatch) {
						setKeysOrderedLatches = new TreeSet<String>(mapKey2OrderedLatch.keySet());
					}
					for (String key : setKeysOrderedLatches) {
						fileOut.println(mapKey2OrderedLatch.get(key));
					}
				}
				fileOut.println();
			}
		}
	}

}

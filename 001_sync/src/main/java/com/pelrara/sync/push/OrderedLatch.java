package com.pelrara.sync.push;

import com.pelrara.sync.logging.XLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Given a key and a wait period latched the thread until all threads finishes processing and post their results or the wait period
 * expired. Upon exit all threads with the same key can retrieve the result which will be common to all.
 * Required order to to be enforced.  This class will keep track of request order and enforce a latch order - 
 * based on that this request order.
 *
 */
public class OrderedLatch {
	
	private final Latch latch;
	/**
	 * This is the ID of the most recent request; the next request waits on it, which forms a
	 * chain.
	 */
	private String lastId = null;
	private int running = 0;
	private final List<OrderedLatchObject> listRequestIds = new ArrayList<OrderedLatchObject>();
	/**
	 * Together with prevIdTimeCount, this keeps IDs unique when several requests arrive in the
	 * same millisecond.
	 */
	private long prevIdTime = 0;
	private int prevIdTimeCount = 0;
	
	/**
	 * Class to hold the request ID and its pending request ID (if any) and possible return value.
	 */
	final class OrderedLatchObject {
		private final String _Id;
		private final String _pendingId;
		private Object _pendingResult = null;
		private boolean _finished = false;

		OrderedLatchObject(String id, String idPending) {
			_Id = id;
			_pendingId = idPending;
		}

		public String getId() {
			return _Id;
		}

		public String getPendingId() {
			return _pendingId;
		}

		public Object getPendingResult() {
			return _pendingResult;
		}

		public void setPendingResult(Object _pendingResult) {
			this._pendingResult = _pendingResult;
		}
		
		@Override
		public String toString() {
			// Build String Representation
			StringBuilder sb = new StringBuilder(256);

			synchronized (this) {
				sb.append("OrderedLatchObject: {"); //$NON-NLS-1$
				sb.append("Id: "); //$NON-NLS-1$
				sb.append(_Id);
				sb.append(", pendingId: "); //$NON-NLS-1$
				sb.append(_pendingId);
				sb.append(", pendingResult: "); //$NON-NLS-1$
				sb.append(_pendingResult);
				sb.append('}');
			}

			return sb.toString();
		}
		
	}

	/**
	 * Unlike Latch, for which you do start() one time per key,
	 * the app must call request() since OrderedLatch is not interested in tracking anonymous tasks
	 * like calling start() one time per key would mean.
	 */
	public OrderedLatch(final String latchName) {
		latch = new Latch(latchName);
	}

	/**
	 * Request to start a task.  The returned object holds the new request ID and the ID it is pending on.
	 */
	public OrderedLatchObject request() {
		OrderedLatchObject rv;
		synchronized(this) {
			// This is where we determine the required ordering.  
			// Each id causes a start()
			
			final String pendingId = lastId;
			final long newIdTime = System.currentTimeMillis();

			// make sure request ID's are unique if request rate is faster than time change rate
			if (prevIdTime == newIdTime) {
				prevIdTimeCount++;
			} else {
				prevIdTimeCount = 0;
				prevIdTime = newIdTime;
			}

			// Example: a thread named "T1" making a second request at time 1000 gets "T1_1000_1".
			lastId = Thread.currentThread().getName() + '_' + newIdTime + '_' + prevIdTimeCount;
			running++;
			
			// The barrier is started at request time, so a follower that calls start() before this
			// request finishes finds a barrier to wait on.
			latch.start(lastId);

			rv = new OrderedLatchObject(lastId, pendingId);
			listRequestIds.add(rv);
		}
		return rv;
	}

	/**
	 * Start a task.
	 */
	public Object start(final OrderedLatchObject olo, final long timeout) {
		if (null != olo.getPendingId() && XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.push", "OrderedLatch", "start", 136, 0, //$NON-NLS-1$
					olo.getId() + " is pending " + olo.getPendingId() ); //$NON-NLS-1$
		}
		
		// If the pending ID is null, this returns null, and the first request in the chain
		// proceeds at once.
		Object rv = latch.latch(olo.getPendingId(), timeout);
		
		// If there was no pending ID, then latch() returns null, so skip over this block..
		if (null == rv && null != olo.getPendingId()) {
			// The return value is null, which is different from Latch.RESULT_TIMED_OUT,
			// so we can infer in this case that finish() ran in between the request() and start() calls and we 
			// need to use the stored return value.
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.push", "OrderedLatch", "start", 143, 0, //$NON-NLS-1$
						"The return value is null with pending ID=" + olo.getPendingId() //$NON-NLS-1$
						+ ", so the latch must have finished between request() and start() and we need to use the stored return value=" //$NON-NLS-1$
						+ olo.getPendingResult()	);
			}
			rv = olo.getPendingResult();
		}
		
		
		// A timeout or a FALSE result ends this request at once, so anything chained behind it is
		// released too.
		if (null != rv && (Latch.RESULT_TIMED_OUT == rv || Boolean.FALSE.equals(rv) ) ) {
			synchronized(this) {
				finish(olo, false);
				
				// running is still above 0 after this request finished, so other requests exist.
				// lastId is walked back past finished predecessors so that new requests chain onto
				// one that is still open.
				if (0 < running && Latch.RESULT_TIMED_OUT == rv) {
					// In the case of start() timing out, we should reset the lastId
					// to its pending ID in the hopes that another request was not
					// very far down the line.  Also go through the list and if there
					// is an id with non-null return result, search up through the 'chain' 
					// until there is an id with a null return result' or null pending ID?
					// Otherwise, the return value will be set from the stored pending result
					// in the code farther up the chain.
					
					lastId = olo.getPendingId();
					// maxCount bounds the walk to the list size, so a cycle in pending IDs cannot
					// loop forever.
					int maxCount = listRequestIds.size();
					SEARCHPENDING:
					while (0 < maxCount && null != lastId) {
						maxCount--;
						for (final OrderedLatchObject _olo : listRequestIds) {
							if (lastId.equals(_olo.getId())) {
								// We found the pending id, check it's pending return value
								if (!_olo._finished) {
									// We found a request in the chain that has not
									// finished yet, so this is where we should restart.
									break SEARCHPENDING;
								} else {
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest("com.pelrara.sync.push", "OrderedLatch", "start", 183, 0, //$NON-NLS-1$
												"lastId " + lastId //$NON-NLS-1$
												+ " has a non-null pending result " + _olo.getPendingResult() //$NON-NLS-1$
												+ ", so moving on to the next lastId of " + _olo.getPendingId() + "." ); //$NON-NLS-1$
									}
									lastId = _olo.getPendingId();
									break; // break from for loop so the while loop can reiterate
								}
							}
						}
					}
				}
			}
		}

		return rv;
	}
	
	/**
	 * Finish latched results by posting the common result.
	 * <p>
	 * Upon exit all waiting threads can retrieve the posted <code>OBJECT</code>
	 * object passed into this method.
	 *
	 * @param olo
	 * @param result
	 */
	public void finish(final OrderedLatchObject olo, final Object result) {
		synchronized(this) {
			
			// The latch is finished first so that waiters in latch() get the result. Requests that
			// had not yet reached latch() get it below through setPendingResult.
			latch.finish(olo.getId(), result);
			final List<String> listPendingResultSetIDs = new ArrayList<String>();
			final List<String> listNoResultIDs = new ArrayList<String>();
			
			// Notify anyone waiting for this latch that this latch just finished.
			for (final OrderedLatchObject _olo : listRequestIds) {
				if (olo.getId().equals(_olo.getPendingId())) {
					_olo.setPendingResult( result );
					listPendingResultSetIDs.add(_olo.getId());
				} else if (!olo.equals(_olo) && null == _olo.getPendingResult()) {
					listNoResultIDs.add(_olo.getId());
				}
			}
			
			// Set the result from the finished task into it's own record
			if (null == olo.getPendingResult()) {
				// The record's own pending result is filled here.
				olo.setPendingResult(result);
			}
			// Marking the record finished lets a backward walk in start() skip it.
			olo._finished = true;

			running--;
			// Once no request is running, the whole chain is reset, and the next request has no
			// predecessor.
			if (1 > running) {
				running = 0;
				listRequestIds.clear();
				lastId = null;
			} else if (!listPendingResultSetIDs.isEmpty()) {
				if (1 == listPendingResultSetIDs.size()) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.push", "OrderedLatch", "finish", 262, 0, //$NON-NLS-1$
								"finish of " + olo.getId()	 //$NON-NLS-1$
								+ " is about release "	+ listPendingResultSetIDs.get(0) //$NON-NLS-1$
								+ " and " + listNoResultIDs.size() + " others are still pending " + listNoResultIDs );	 //$NON-NLS-1$
					}
				} else {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.push", "OrderedLatch", "finish", 268, 0, //$NON-NLS-1$
								"finish of " + olo.getId() //$NON-NLS-1$
								+ " is about release " + listPendingResultSetIDs.size()	 //$NON-NLS-1$
								+ " others (" + listPendingResultSetIDs + ")" //$NON-NLS-1$
								+ " and " + listNoResultIDs.size() + " others are still pending " + listNoResultIDs );	 //$NON-NLS-1$
					}
				}
			}
		}
	}
	
	/**
	 * Finish all requests, starting with the oldest one in the list, even if it has returned.
	 *
	 */
	public void finishAll(final Object result) {
		synchronized(this) {
			// The list is only cleared once the running count drops to zero.
			for (final OrderedLatchObject _olo : new ArrayList<OrderedLatchObject>(listRequestIds)) {
				// A copy is walked, so every request's latch is finished even after the list
				// is cleared.
				finish(_olo, result);
			}
		}
	}
	
	public boolean isEmpty() {
		boolean empty;
		synchronized(this){
			empty = (0 == running);
		}
		return empty;
	}
	
	@Override
	public String toString() {
		// Build String Representation
		final StringBuilder sb = new StringBuilder(256);

		synchronized (this) {
			sb.append("OrderedLatch: {"); //$NON-NLS-1$
			sb.append(latch.toString());
			sb.append(", running: "); //$NON-NLS-1$
			sb.append(running);
			sb.append(", listRequestIds: "); //$NON-NLS-1$
			sb.append(listRequestIds);
			sb.append(", lastId: "); //$NON-NLS-1$
			sb.append(lastId);
			sb.append(", prevIdTime: "); //$NON-NLS-1$
			if (0 == prevIdTime) {
				sb.append("Never"); //$NON-NLS-1$
			} else {
				sb.append(new SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date(prevIdTime))); //$NON-NLS-1$
			}
			sb.append(", prevIdTimeCount: "); //$NON-NLS-1$
			sb.append(prevIdTimeCount);
			sb.append('}');
		}

		return sb.toString();
	}

}

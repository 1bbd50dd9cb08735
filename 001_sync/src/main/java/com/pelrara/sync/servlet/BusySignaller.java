package com.pelrara.sync.servlet;

import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.util.ThreadPool;

/**
 * This singleton class is responsible for managing DS threads that might
 * signal busy back to the client.
 *
 */
public class BusySignaller
{

	/**
	 * BUSY_RUNNABLE_NAME identifies the name of the BusySignallerRunnable.
	 */
	private static final String BUSY_RUNNABLE_NAME = "BusySig";

	/**
	 * busyRunnable identifies the Runnable that assembles the BusySession data and manages the Delay Queue
	 */
	BusySignallerRunnable busyRunnable = null;

	/**
	 * The single instance of this class
	 */
	private static final BusySignaller instance = new BusySignaller();

	/**
	 * The singleton constructor
	 */
	private BusySignaller()
	{}

	/**
	 * Get the BusySignaller instance.
	 * @return the singleton instance of this class
	 */
	public static BusySignaller getInstance()
	{
		return instance;
	}

	/**
	 * Startup schedules a thread to handle the whole purpose for this class.
	 */
	public void startup()
	{
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet","BusySignaller","startup",53,0);
		// On a restart, the previous runnable gets up to 10 seconds to shut down before it is
		// replaced.
		if (null != busyRunnable)
			busyRunnable.shutdown(10000);

		busyRunnable = new BusySignallerRunnable();
		busyRunnable.startup();
		ThreadPool.getInstance().run(
			ThreadPool.THREAD_TYPE_DELQ,
			null,
			null,
			"BusySignaller",
			null,
			false,
			busyRunnable,
			null,
			null);
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.servlet","BusySignaller","startup",62,0);
	}

	/**
	 * Shut down the application.  It might or might not
	 * complete within the specified amount of time.
	 * @param msTimeToWait time to optimistically wait for
	 * successful shutdown
	 */
	public void shutdown(long msTimeToWait)
	{
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet","BusySignaller","shutdown",74,0,
				"Wait up to "+msTimeToWait+"ms");

		long timeStart = System.currentTimeMillis();

		// Handle busyRunnable object
		if (null != busyRunnable)
		{
			// The runnable reference is cleared even if shutdown did not finish in time. After
			// that, the enqueue methods silently drop sessions.
			busyRunnable.shutdown(msTimeToWait);
			busyRunnable = null;
		}

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.servlet","BusySignaller","shutdown",81,0,
				"Wait up to "+msTimeToWait+"ms",
				"Elapsed time: "+(System.currentTimeMillis()-timeStart)+"ms");
	}

	/**
	 * Output the runnable's status to the admin command.
	 * @param tellCmd the admin add-in command handler
	 */
	public void printStatus(AbstractAddinCommand tellCmd)
	{
		if (null != busyRunnable)
			busyRunnable.printStatus(tellCmd);
	}

	/**
	 * Queue content to be sent at regular intervals at "timeout" number of milliseconds
	 *
	 * @param timeout number of ms to wait till you send a signal to client
	 */
	public void enqueueActiveSyncBusy(BusySessionEAS busySess, long timeout)
	{
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet","BusySignaller","enqueueActiveSyncBusy",100,0,
				busySess,timeout);

		if (busyRunnable != null)
		{
			// The timeout is stored on the session before enqueueing, because signalBusy can read
			// it back through getTimeout to compute the next delay. If the runnable is null, the
			// session is neither timed nor queued.
			busySess.setTimeout(timeout);
			// A session kept for a repeated request was marked inactive by removeBusy; it signals
			// again once enqueued.
			busySess.setActive(true);
			busyRunnable.enqueueObject(timeout,busySess);
		}
	}

	/**
	 * Queue content to be sent at regular intervals at "timeout" number of milliseconds
	 *
	 * @param timeout number of ms to wait till you send a signal to client
	 */
	public void enqueueSyncMLBusy(BusySessionSyncML busySess, long timeout)
	{
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet","BusySignaller","enqueueSyncMLBusy",110,0,
				busySess,timeout);

		if (busyRunnable != null)
		{
			busySess.setTimeout(timeout);
			// A session kept for an Alert 222 continuation was marked inactive by removeBusy; it
			// signals again once enqueued.
			busySess.setActive(true);
			busyRunnable.enqueueObject(timeout,busySess);
		}
	}

	/**
	 * Queue content to be sent at regular intervals at "timeout" number of milliseconds
	 *
	 * @param timeout number of ms to wait till you send a signal to client
	 */
	public void enqueueRetrieveEncryptedBusy(BusySessionRetrieveEncrypted busySess, long timeout)
	{
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet","BusySignaller","enqueueRetrieveEncryptedBusy",120,0,
				busySess,timeout);

		if (busyRunnable != null)
		{
			busySess.setTimeout(timeout);
			busyRunnable.enqueueObject(timeout,busySess);
		}
	}

	/**
	 * Remove the corresponding 'session' from the delay queue.
	 *
	 * @param session I/O context object holding servlet info for busy signal
	 * @param timeout number of ms to wait for attempting to remove
	 *
	 * @return boolean result of remove
	 */
	public boolean removeBusy(BusySession session, long timeout)
	{
		// Removal is retried every 100 ms. For example, with a timeout of 250 there are three
		// attempts over about 200 ms before it gives up. A timeout below 100 allows one attempt.
		final long RETRY_INTERVAL = 100;	// milliseconds between retries for removal
		boolean removed = false;
		long timeoutRemaining = timeout;
		long timeStart = System.currentTimeMillis();

		if (null != session)
		{
			// Mark the session inactive first, then try to remove it
			// from the delay queue.
			session.setActive(false);

			if (busyRunnable != null)
			{
				// A quit request stops the retries. removeObject fails while the session is not in
				// the queue, for example while it is being signalled.
				while((false==removed) && (!Dispatch.isQuitRequested()))
				{
					removed = busyRunnable.removeObject(session);
					if (!removed)
					{
						timeoutRemaining -= RETRY_INTERVAL;
						if (0 > timeoutRemaining)
							break;

						try
						{
							Thread.sleep(RETRY_INTERVAL);
						}
						catch (InterruptedException e)
						{
							// An interrupt ends the retries, and the method returns false.
							break;
						}
						catch (Exception e)
						{
							if (XLog.isLoggable(XLog.SEVERE))
								XLog.zIMPLerror("com.pelrara.sync.servlet","BusySignaller",
									"removeBusy",176,0,e);
							break;
						}
					}
				}
			}
		}

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.servlet","BusySignaller","removeBusy",184,0,
				"removed="+removed,
				"timeout="+timeout+"ms",
				"elapsed="+(System.currentTimeMillis()-timeStart)+"ms",
				session);

		return removed;
	}

	/**
	 * The BusySignallerRunnable is scheduled to process
	 * whatever is coming off the DelayQueue.
	 */
	final class BusySignallerRunnable extends DelayQueueDequeueRunnable
	{
		/**
		 * Construct a new BusySignallerRunnable.
		 */
		public BusySignallerRunnable()
		{
			super(BUSY_RUNNABLE_NAME);
		}

		public void run()
		{
			// The thread name gets a "[BusySig]" suffix so this runnable can be told apart.
			Thread.currentThread().setName(Thread.currentThread().getName()+
				"["+BUSY_RUNNABLE_NAME+"]");
			super.run();
		}

		/**
		 * Process the dequeued object from superclass's run() loop
		 * @param obj the object just dequeued
		 */
		public void processDequeuedObject(Object obj)
		{
			// BusySession is the base class, so signalBusy can be called
			// the same way for every protocol
			try
			{
				BusySession busySess = (BusySession)obj;
				// The logging context is set per session so that signal logs carry that user and
				// device.
				if (null != busySess.sReq)
					XLog.setLoggingContext(busySess.sReq.userId,busySess.sReq.deviceId);
				busySess.signalBusy();
			}
			catch(Exception ex)
			{
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.servlet",
						"BusySignaller$BusySignallerRunnable",
						"processDequeuedObject",223,0,
						"Problem handling a busy signal response.",ex);
			}
		}
	}

}

/*
 * Listens on one port, optionally bound to one address, and turns incoming connections into work
 * requests, either as serialized objects over blocking sockets or as CR LF terminated byte
 * messages over non-blocking channels. The listener thread's run loop picks the mode from type,
 * retries when the socket cannot be opened, and signals startup through a shared monitor. runHTTP
 * starts one CLWorker thread per accepted socket, while runTCP accepts channels and hands them
 * through a synchronized list to a SelectorReadThread that registers and reads them. All these
 * threads poll the shared bShutdown and bCleaningUpListener flags, and cleanupListener closes
 * selectors and sockets first, then joins workers, the read thread and the listener within one
 * time budget.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.admin.addin.Log;
import com.pelrara.sync.admin.addin.SystemDump;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.messaging.Message;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadNamer;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;
import com.pelrara.sync.util.TravelerSocketFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * Connection Thread Listener for NTS daemon.</br></br>
 * This thread will listen on the hostName + port and pass the requests through to the NTS daemon.
 */
public class ConnectionListener extends Thread implements PropertyChangeListener {
	// 1 = HTTP
	// 2 = TCP (multiple incoming requests over one connection)
	protected final InetAddress hostAddr;
	/**
	 * Port to bind; also used in thread names, in the self-connect done by cleanupListener and in
	 * the netstat match done by run.
	 */
	protected final int portno;
	/**
	 * run calls runHTTP for 1 and runTCP for 2; any other value makes run log an error and return.
	 * It also decides whether this object registers for logging property changes.
	 */
	protected final int type;
	/**
	 * Set by shutdown before cleanup starts; every loop in this class and its inner threads checks
	 * it. startup resets it to false before starting the thread.
	 */
	protected boolean bShutdown = false;
	/**
	 * Set once runHTTP or runTCP has a working listener; run uses it to reset its retry counter,
	 * so a listener that worked and later failed gets a full set of retries again.
	 */
	protected boolean bSocketWasOpened = false;
	/**
	 * True while cleanupListener runs. It makes the worker loops exit and lets the no-argument
	 * cleanupListener skip re-entry from the threads that the running cleanup is stopping.
	 */
	protected boolean bCleaningUpListener = false;
	/**
	 * Monitor that startup waits on; it is notified once a socket or selector is open and again
	 * whenever run or runHTTP ends, so the waiting caller is released on success and on failure.
	 */
	private final Object LOCK_STARTED = new Object();
	/**
	 * Used only in TCP mode, for the listening ServerSocketChannel; cleanupListener closes and
	 * nulls it, which ends the loop in runTCP.
	 */
	private Selector selectorAccept = null;
	/**
	 * Read selector for accepted TCP channels. runTCP opens it, and only SelectorReadThread
	 * registers channels on it and selects on it.
	 */
	Selector selectorRead = null;
	/**
	 * Read thread for TCP mode, created by each runTCP call; cleanupListener joins it and then
	 * sets it to null.
	 */
	SelectorReadThread srt = null;
	/**
	 * Used only in HTTP mode; runHTTP blocks in its accept until a connection arrives or the
	 * socket is closed.
	 */
	private ServerSocket serverSocket = null;
/**
 * Live CLWorker threads. runHTTP adds each worker after starting it, and CLWorker.shutdown removes
 * it. Access is guarded by the list's own monitor.
 */
protected final List<CLWorker> listenerThreads = new ArrayList<CLWorker>();
/**
 * Names the thread from port, address and creation time so it can be told apart before run renames
 * it. The constructor does not start the thread; startup does.
 */
ConnectionListener(InetAddress _hostAddr, int _portno, int _type) {
	super();
	StringBuilder threadName = new StringBuilder("CL(");
	threadName.append(_portno);
	if (null != _hostAddr) {
		threadName.append(':').append(_hostAddr.getHostAddress());
	}
	threadName.append(")_");
	threadName.append(System.currentTimeMillis());
	setName(threadName.toString());
	hostAddr = _hostAddr;
	portno = _portno;
	type = _type;
}
public boolean startup() {
	// The configured value is in seconds; a setting of 30 gives a wait of 30000 ms.
	long waitTime = Configuration.NTS_CONNECTION_LISTENER_STARTUP_WAIT_TIME.getInt() * 1000L;
	if (XLog.isLoggable(XLog.FINEST)) {
		XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionListener", "startup", 115, 0, "host=" + hostAddr, "port=" + portno, "type=" + type, "Wait up to " + waitTime + "ms");
	}
	long timeStart = System.currentTimeMillis();
	// Cleared before the thread starts, so run does not return at once because of a stop flag left
	// set.
	bShutdown = false;
	// start is called while holding the monitor, so the notify from run or runHTTP cannot happen
	// before this caller is waiting: the new thread cannot enter the monitor until wait releases
	// it.
	synchronized (LOCK_STARTED) {
		this.start();
		try {
			LOCK_STARTED.wait(waitTime);
		} catch (InterruptedException ie) {
		}
	}
	long timeElapsed = System.currentTimeMillis() - timeStart;
	// Success is judged by elapsed time. A notify before the timeout, with no shutdown in the
	// meantime, gives true. With a 30000 ms wait, a notify at 1200 ms gives true, and a wait that
	// runs the full 30000 ms gives false. A spurious wakeup also counts as early.
	boolean rc = (timeElapsed < waitTime) && !bShutdown;
	if (XLog.isLoggable(XLog.FINEST)) {
		XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionListener", "startup", 133, 0, "host=" + hostAddr, "port=" + portno, "type=" + type, "Wait up to " + waitTime + "ms", "Elapsed time: "
				+ timeElapsed + "ms", "rc=" + rc);
	}
	return rc;
}
public void shutdown(long msTimeToWait) {
	if (XLog.isLoggable(XLog.FINEST)) {
		XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionListener", "shutdown", 147, 0, "host=" + hostAddr, "port=" + portno, "type=" + type, "Wait up to " + msTimeToWait + "ms");
	}
	long timeStart = System.currentTimeMillis();
	// Set before cleanup so that loops already running see it and stop taking new work.
	bShutdown = true;
	// Undoes the registration that run makes under the same condition.
	if ((1 == type) && !XLogManager.getInstance().isServletEnv()) {
		XLogManager.getInstance().removePropertyChangeListener(this);
	}
	cleanupListener(msTimeToWait);
	if (XLog.isLoggable(XLog.FINEST)) {
		XLog
				.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionListener", "shutdown", 158, 0, "host=" + hostAddr, "port=" + portno, "type=" + type, "Wait up to " + msTimeToWait + "ms", "Elapsed time: "
						+ (System.currentTimeMillis() - timeStart) + "ms");
	}
}
/**
 * Entry point for the finally blocks of the listener and read threads. It does nothing while
 * another cleanup, such as the one shutdown started, is running, so those threads do not start a
 * second cleanup with the default 10000 ms budget.
 */
protected void cleanupListener() {
	if (!bCleaningUpListener) {
		cleanupListener(10000L);
	}
}
/**
 * Stops everything within msTimeToWait. First, under this object's monitor, it closes the
 * selectors and the server socket so the accept and select loops exit. Then it shuts down and
 * joins each CLWorker, interrupting any that overrun, and finally joins the read thread and the
 * listener thread. The budget is recomputed after each step, and no wait is ever shorter than 1000
 * ms, so the total can exceed msTimeToWait.
 */
protected void cleanupListener(long msTimeToWait) {
	if (XLog.isLoggable(XLog.FINEST)) {
		XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 187, 0, "host=" + hostAddr, "port=" + portno, "type=" + type, "Wait up to " + msTimeToWait + "ms");
	}
	long timeStart = System.currentTimeMillis();
	long timeRemaining = msTimeToWait;
	try {
		synchronized (this) {
			bCleaningUpListener = true;
			if (null != selectorAccept) {
				// Wakes a select in progress, so runTCP sees the flag without waiting for its 3
				// second timeout.
				selectorAccept.wakeup();
				Set<SelectionKey> keys = selectorAccept.keys();
				// Closing each channel and cancelling its key releases the bound port before the
				// selector itself is closed.
				for (SelectionKey key : keys) {
					if (null != key) {
						SelectableChannel channel = key.channel();
						if (null != channel) {
							try {
								channel.close();
							} catch (IOException ioe) {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 218, 0, "Exception cleaning up one of the connection listener's channels: "
											+ channel + ".", ioe);
								}
							}
						}
						key.cancel();
					}
				}
				try {
					selectorAccept.close();
				} catch (IOException ioe) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 234, 0, "Exception cleaning up the connection listener's selectorAccept: " + selectorAccept + ".",
								ioe);
					}
				} finally {
					// Nulled in finally so the loop in runTCP, which tests for null, exits even if
					// close failed.
					selectorAccept = null;
				}
			}
			if (null != serverSocket) {
				// On the listener thread itself accept is not blocked, so the self-connect is only
				// made when cleanup runs on another thread.
				if (!Thread.currentThread().equals(this)) {
					// connect to our own server socket so a blocked accept() returns
					try {
						Socket s;
						if (null == hostAddr) {
							// With no bound address the server socket listens on all interfaces,
							// so localhost reaches it.
							s = new Socket("localhost", portno);
						} else {
							s = new Socket(hostAddr, portno);
						}
						shutdownSocket(s);
					} catch (IOException ioe) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 266, 0, "Exception creating a socket to serverSocket: " + serverSocket + ".", ioe);
						}
					}
				}
	
				try {
					serverSocket.close();
				} catch (IOException ioe) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 276, 0, "Exception cleaning up the connection listener's serverSocket: " + serverSocket + ".", ioe);
					}
				} finally {
					serverSocket = null;
				}
			}
			if (null != selectorRead) {
				// Same closing steps as for selectorAccept, applied to each accepted TCP channel,
				// which ends every open TCP connection on this port.
				Set<SelectionKey> keys = selectorRead.keys();
				for (SelectionKey key : keys) {
					if (null != key) {
						SelectableChannel channel = key.channel();
						if (null != channel) {
							try {
								channel.close();
							} catch (IOException ioe) {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 300, 0, "Exception cleaning up one of the connection listener's channels: "
											+ channel + ".", ioe);
								}
							}
						}
						key.cancel();
					}
				}
				try {
					selectorRead.close();
				} catch (IOException ioe) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 316, 0, "Exception cleaning up the connection listener's selectorRead: " + selectorRead + ".",
								ioe);
					}
				} finally {
					// Nulling it ends the loop in SelectorReadThread, which tests for null.
					selectorRead = null;
				}
			}
		}
	
		// Copied under the list's lock because CLWorker.shutdown removes the worker from
		// listenerThreads while the loop below is running.
		List<CLWorker> threadsToJoin = new ArrayList<CLWorker>();	
		synchronized (listenerThreads) {		
			threadsToJoin.addAll(listenerThreads);
		}
	
		// Closing each worker's socket unblocks its readObject, so its run method ends.
		for (CLWorker clwJoin : threadsToJoin) {
			//
			// Listener thread needs to be shutdown
			//
			clwJoin.shutdown();
		}
	
		// For example, with a 10000 ms budget and 2000 ms already used, 8000 ms remain.
		timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
	
		List<CLWorker> threadsToInterrupt = new ArrayList<CLWorker>();
		for (CLWorker clwJoin : threadsToJoin) {
			// A worker that is itself running this cleanup cannot join itself; a self-join would
			// only wait out the timeout.
			if (clwJoin != Thread.currentThread()) {
				try {
					// Each worker gets three quarters of what is left, and at least 1000 ms. With
					// 8000 ms remaining the first wait is 6000 ms; once the budget is spent every
					// wait is 1000 ms.
					long threadWaitTime = Math.max(1000L, 3 * timeRemaining / 4);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 353, 0, "waiting " + threadWaitTime + "ms for thread " + clwJoin.getName() + " to finish");
					}
					long timeStartJoin = System.currentTimeMillis();
					clwJoin.join(threadWaitTime);
					// A join that used the whole allowance means the thread may still be alive, so
					// it is kept for interruption.
					if (System.currentTimeMillis() - timeStartJoin >= threadWaitTime) {
						threadsToInterrupt.add(clwJoin);
						if (XLog.isLoggable(XLog.WARNING)) {
							XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 359, 0, "Thread " + clwJoin + " took all of or longer than the allotted " + threadWaitTime
									+ "ms to finish.  Thread Stack:\n" + ThreadPool.getThreadStack(clwJoin.getName()));
						}
					}
				} catch (InterruptedException ie) {
				} finally {
					timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
				}
			}
		}
		if (!threadsToInterrupt.isEmpty()) {
			int threadCountToInterrupt = threadsToInterrupt.size();
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 379, 0, "There were " + threadCountToInterrupt
						+ " threads that didn't shutdown cleanly, so they will be interrupted now: " + threadsToInterrupt + ".  Wait up to " + timeRemaining / 2 + "ms for all (" + threadCountToInterrupt
						+ ") remaining threads to finish after being interrupted.");
			}
			// All overdue workers are interrupted first so they wind down in parallel while the
			// joins below run one after another.
			for (CLWorker clwInterrupt : threadsToInterrupt) {
				clwInterrupt.interrupt();
			}
			// reset for next wait
			timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
			for (CLWorker clwInterrupt : threadsToInterrupt) {
				try {
					long threadWaitTime = Math.max(1000L, 3 * timeRemaining / 4);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 399, 0, "waiting " + threadWaitTime + "ms for thread " + clwInterrupt.getName()
								+ " to finish after interrupting it");
					}
					long timeStartJoin = System.currentTimeMillis();
					clwInterrupt.join(threadWaitTime);
					if (System.currentTimeMillis() - timeStartJoin >= threadWaitTime) {
						if (XLog.isLoggable(XLog.WARNING)) {
							XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 405, 0, "Thread " + clwInterrupt + " took all of or longer than the allotted "
									+ threadWaitTime + "ms to finish even after interrupting it.  Thread Stack:\n" + ThreadPool.getThreadStack(clwInterrupt.getName()));
						}
					}
				} catch (InterruptedException ie) {
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 416, 0, e);
					}
				} finally {
					timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
				}
			}
		}
	
		// ****************
		// Last 2 threads
		// ****************
		if ((null != srt) && (srt != Thread.currentThread()) && ((null == this) || (this != Thread.currentThread()))) {
	
			// ****************
			// 2nd to last thread
			// ****************
			timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
			// Reached only when the read thread exists and the current thread is neither the read
			// thread nor the listener. The read thread gets half the remaining budget, at least
			// 1000 ms, then one interrupt and a second half-budget join. srt is nulled afterwards
			// whatever happened.
			try {
				long threadWaitTime = Math.max(1000L, timeRemaining / 2);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 434, 0, "waiting " + threadWaitTime + "ms for thread " + srt.getName() + " to finish");
				}
				long timeStartJoin = System.currentTimeMillis();
				srt.join(threadWaitTime);
				if (System.currentTimeMillis() - timeStartJoin >= threadWaitTime) {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 439, 0, "Thread " + srt + " took all of or longer than the allotted " + threadWaitTime
								+ "ms to finish.  Thread Stack:\n" + ThreadPool.getThreadStack(srt.getName()));
					}
					// reset for next wait
					timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
					long threadWaitTimeInterrupt = Math.max(1000L, timeRemaining / 2);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 445, 0, "waiting " + threadWaitTimeInterrupt + "ms for thread " + srt.getName()
								+ " to finish after interrupting it");
					}
					srt.interrupt();
					long timeStartJoinInterrupt = System.currentTimeMillis();
					srt.join(threadWaitTimeInterrupt);
					if (System.currentTimeMillis() - timeStartJoinInterrupt >= threadWaitTimeInterrupt) {
						if (XLog.isLoggable(XLog.WARNING)) {
							XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 452, 0, "Thread " + srt + " took all of or longer than the allotted "
									+ threadWaitTimeInterrupt + "ms to finish even after interrupting it.  Thread Stack:\n" + ThreadPool.getThreadStack(srt.getName()));
						}
					}
				}
			} catch (InterruptedException ie) {
			} finally {
				// Nulled so a later cleanup skips this block, and so the check for the last thread
				// below no longer compares against it.
				srt = null;
			}
		}
		// The listener thread is joined last, with the whole remaining budget. Its runHTTP or
		// runTCP finally calls cleanupListener, which returns at once while this cleanup holds the
		// flag. The block is skipped when running on the listener or on the read thread.
		if ((null != this) && (this != Thread.currentThread()) && ((null == srt) || (srt != Thread.currentThread()))) {
			// ****************
			// last thread
			// ****************
			timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
			try {
				// With 3000 ms left the join waits 3000 ms; with none left it waits 1000 ms.
				long threadWaitTime = Math.max(1000L, timeRemaining);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 477, 0, "waiting " + threadWaitTime + "ms for thread " + getName() + " to finish");
				}
				long timeStartJoin = System.currentTimeMillis();
				this.join(threadWaitTime);
				if (System.currentTimeMillis() - timeStartJoin >= threadWaitTime) {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 482, 0, "Thread " + this + " took all of or longer than the allotted " + threadWaitTime
								+ "ms to finish.  Thread Stack:\n" + ThreadPool.getThreadStack(getName()));
					}
					// reset for next wait
					timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
					long threadWaitTimeInterrupt = Math.max(1000L, timeRemaining);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 488, 0, "waiting " + threadWaitTimeInterrupt + "ms for thread " + getName()
								+ " to finish after interrupting it");
					}
					this.interrupt();
					long timeStartJoinInterrupt = System.currentTimeMillis();
					this.join(threadWaitTimeInterrupt);
					if (System.currentTimeMillis() - timeStartJoinInterrupt >= threadWaitTimeInterrupt) {
						if (XLog.isLoggable(XLog.WARNING)) {
							XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 495, 0, "Thread " + this + " took all of or longer than the allotted "
									+ threadWaitTimeInterrupt + "ms to finish even after interrupting it.  Thread Stack:\n" + ThreadPool.getThreadStack(getName()));
						}
					}
				}
			} catch (InterruptedException e) {
				// done
			}
		}
	} finally {
		// Reset in finally so a later cleanup can still run if this one threw.
		bCleaningUpListener = false;
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionListener", "cleanupListener", 510, 0, "host=" + hostAddr, "port=" + portno, "type=" + type, "Wait up to " + msTimeToWait + "ms",
					"Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
		}
	}
}
/**
 * Body of the listener thread. It runs the loop for the mode, which returns when the socket fails
 * or the listener is stopped, and retries up to the configured count. Before each retry, except on
 * Windows and IBM i, it looks for sleep processes still holding the port and kills them, then
 * sleeps the configured wait.
 */
public void run() {
	try {
		// Renamed here, on the running thread. The address is appended in its toString form,
		// unlike the constructor, which uses the numeric host address.
		StringBuilder threadName = new StringBuilder("CL(");
		threadName.append(portno);
		if (null != hostAddr) {
			threadName.append(':').append(hostAddr);
		}
		threadName.append(")_");
		threadName.append(System.currentTimeMillis());
		ThreadNamer.generateThreadName(threadName);
		setName(threadName.toString());
		    
		// shutdown may have run between start and this point; returning still passes through
		// finally, which notifies startup.
		if (bShutdown) {
			// already shutdown, so don't really run
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener", "run", 536, 0, "already shutdown, so don't really run()");
			}
			return;
		}
	
		// Log configuration changes are only forwarded by HTTP-mode listeners outside the servlet
		// environment; shutdown removes the same registration.
		if ((1 == type) && !XLogManager.getInstance().isServletEnv()) {
			XLogManager.getInstance().addPropertyChangeListener(this);
		}
	
		int retryCount = 0;
		// retryCount is compared before it is incremented. With a configured count of 3 the mode
		// loop runs at most three times: after the third attempt retryCount is 3 and the
		// exhaustion branch below fires.
		while ((!bShutdown) && (retryCount++ < Configuration.NTS_CONNECTION_LISTENER_RETRY_COUNT.getInt())) {
			if (bSocketWasOpened) {
				// a listener worked at some point, so reset the retryCount to give this a little more time to finish
				retryCount = 0;
				bSocketWasOpened = false;
			}
			if (1 == type) {
				runHTTP();
			} else if (2 == type) {
				runTCP();
			} else {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "run", 569, 0, "unknown type of connection listener: " + type);
				}
				return;
			}
			if (bShutdown) {
				// Do not print any messages if shutdown was called
			} else {
				// Reached after the final attempt; it writes a system dump with the configured
				// command set and ends the thread, so nothing listens on the port.
				if (Configuration.NTS_CONNECTION_LISTENER_RETRY_COUNT.getInt() <= retryCount) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "run", 577, 0, "The socket failed to be created properly.  All "
								+ Configuration.NTS_CONNECTION_LISTENER_RETRY_COUNT.getInt() + " retries have been exhausted, so this thread will exit leaving nobody to listen on port " + portno
								+ " and host address " + hostAddr);
					}
					SystemDump.createSystemDump(Configuration.NTS_CONNECTION_LISTENER_PORT_ISSUES_DUMP_COMMANDS_EXT);
					return;
				} else {
					/*
					 * The socket may still be held by a sleep process, so
					 * look for such processes on this port and kill them
					 * before retrying.
					 */
					try {
						String osName = System.getProperty("os.name");
						// os.name is matched by substring, so any name containing Win or OS/400
						// skips the netstat search.
						if (!osName.contains("Win") && !osName.contains("OS/400")) { // Windows and IBM i don't use netstat
							Process p = Runtime.getRuntime().exec("netstat -ap");
							BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
							String line;
							Set<String> pids = new HashSet<String>();
							// Only output lines that contain ':port ' with a trailing space are
							// considered, so port 80 does not match a line showing ':8080 '.
							while (null != (line = input.readLine())) {
								// lines of interest end with "<pid>/sleep"
								if (line.contains(":" + Integer.toString(portno) + " ")) {
									String lineLC = line.toLowerCase(Locale.ENGLISH).trim();
									if (lineLC.endsWith("/sleep")) {
										// The pid is the text between the last space or tab and
										// the last slash; a trimmed line ending in '...
										// 4321/sleep' yields '4321'.
										int indexLastWhiteSpace = Math.max(lineLC.lastIndexOf(' '), lineLC.lastIndexOf('\t'));
										if (-1 != indexLastWhiteSpace) {
											String pid = lineLC.substring(indexLastWhiteSpace + 1, lineLC.lastIndexOf('/'));
	
											// Skips a pid that has already been killed, since
											// netstat can list the same process on several lines.
											if (pids.contains(pid)) {
												continue;
											}
											pids.add(pid);
	
											String taskCmd = "kill -9 " + pid;
	
											if (XLog.isLoggable(XLog.FINE)) {
												XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionListener", "run", 619, 0, "Found a sleep process (" + line + ") holding the socket for host="
														+ hostAddr + ", port=" + portno + " and type=" + type + ", so issuing command \"" + taskCmd
														+ "\" in an attempt to release the socket for use by this process");
											}
	
											// The kill command is started without waiting for it
											// to finish.
											Runtime.getRuntime().exec(taskCmd);
										}
									}
								}
							}
							input.close();
						}
					} catch (Exception e) {
						if (XLog.isLoggable(XLog.WARNING)) {
							XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionListener", "run", 632, 0, "Error trying to identify other processes that might be holding the socket for host="
									+ hostAddr + ", port=" + portno + " and type=" + type, e);
						}
					}
	
					try {
						// The configured value is in seconds.
						Thread.sleep(Configuration.NTS_CONNECTION_LISTENER_RETRY_WAIT.getInt() * 1000L);
					} catch (InterruptedException ie) {
					}
				}
			}
		}
	} finally {
		// Notifies on every exit path, including the early returns, so startup is not left waiting
		// out its full timeout.
		synchronized(LOCK_STARTED) {
			LOCK_STARTED.notifyAll();
		}
		Dispatch.destroyDispatchThreadData();
	}
}
// accepts blocking socket connections and hands each one to its own CLWorker thread
public void runHTTP() {
	if (XLog.isLoggable(XLog.FINEST)) {
		XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionListener", "runHTTP", 667, 0, "host=" + hostAddr, "port=" + portno, "type=" + type);
	}

	// The outer try makes sure startup is notified and cleanupListener runs whenever this method
	// returns, including the early return when the socket cannot be created.
	try {
		try {
			if (null == hostAddr) {
				// The factory is asked for a plain or SSL server socket according to NTS_SSL. In
				// the bound form a backlog of 0 leaves the backlog to the implementation's
				// default.
				serverSocket = TravelerSocketFactory.getInstance(Configuration.NTS_SSL.getBoolean()).createServerSocket(portno);
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.servlet", "ConnectionListener", "runHTTP", 677, 0, "Listening on port " + portno);
				}
			} else {
				serverSocket = TravelerSocketFactory.getInstance(Configuration.NTS_SSL.getBoolean()).createServerSocket(portno, 0, hostAddr);
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.servlet", "ConnectionListener", "runHTTP", 683, 0, "Listening on port " + portno + " on host address " + hostAddr);
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "runHTTP", 688, 0, "Unable to set up server socket, possibly a conflict between partition servers, on port " + portno
						+ " and host address " + hostAddr, e);
			}
			// Returning here leaves bSocketWasOpened false, so run counts this as a failed
			// attempt.
			return;
		}
		
		// Success is recorded before startup is notified, so run resets its retries if this loop
		// later ends.
		bSocketWasOpened = true;
		synchronized (LOCK_STARTED) {
			LOCK_STARTED.notifyAll();
		}
	
		Socket socket = null;
		try {
			while (!bShutdown) {
				// listen in blocking mode 
				socket = serverSocket.accept();
	
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener", "runHTTP", 706, 0, "Socket connection made: " + socket);
				}
	
				// A connection accepted while the listener is stopping, including the self-connect
				// from cleanupListener, is closed at once, and the loop then rechecks bShutdown.
				if (bShutdown || bCleaningUpListener) {
					shutdownSocket(socket);
					continue;
				}
	
				CLWorker clw = new CLWorker(socket);
				int retryCount = 0;
				try {
					// Pauses the configured time before starting every worker, so accepts on this
					// port are throttled by that setting.
					Thread.sleep(Configuration.NTS_THREAD_POOL_THREAD_STARTUP_WAIT_TIME.getLong());
					// Loops only while start has not taken effect. A successful start ends the
					// loop through isAlive, and a worker that has already finished ends it through
					// the flag its own shutdown sets.
					while ((retryCount < Configuration.NTS_THREAD_POOL_THREAD_CREATE_MAX_RETRY_COUNT.getInt()) && !clw.isAlive() && !clw.bShutdownListenerWorker) {
						try {
							clw.start();
						} catch (OutOfMemoryError oome) {
							if (retryCount >= Configuration.NTS_THREAD_POOL_THREAD_CREATE_MAX_RETRY_COUNT.getInt()) {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "runHTTP", 734, 0, "OutOfMemoryError caught when starting thread " + clw + " and "
											+ Configuration.NTS_THREAD_POOL_THREAD_CREATE_MAX_RETRY_COUNT.getInt() + " retries have been exhausted", oome);
								}
								throw oome;
							}
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener", "runHTTP", 740, 0, "OutOfMemoryError caught when starting thread " + clw + ".  Waiting "
										+ Configuration.NTS_THREAD_POOL_THREAD_RETRY_WAIT_TIME.getLong() + " ms to retry.", oome);
							}
							Thread.sleep(Configuration.NTS_THREAD_POOL_THREAD_RETRY_WAIT_TIME.getLong());
							++retryCount;
						}
					}
				} catch (OutOfMemoryError oome) {
					// An OutOfMemoryError that escapes the retries closes the client socket, and
					// the loop moves on to the next accept without tracking the worker.
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "runHTTP", 752, 0, "OutOfMemoryError caught when creating a new Thread " + clw.getName() + " and "
								+ Configuration.NTS_THREAD_POOL_THREAD_CREATE_MAX_RETRY_COUNT.getInt() + " retries have been exhausted, so close this socket", oome);
					}
					shutdownSocket(socket);
					continue;
				}
				// Tracked so that cleanupListener can shut down and join the worker.
				synchronized (listenerThreads) {
					listenerThreads.add(clw);
				}
			}
		} catch (ConcurrentModificationException cme) {
			// the serverSocket is no longer usable but hasn't been cleared yet
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionListener", "runHTTP", 774, 0, "ConcurrentModificationException caught, serverSocket=" + serverSocket);
			}
		} catch (SSLException ssle) {
			// ignored
		} catch (Exception e) {
			// Exceptions raised while stopping, such as accept failing on a closed socket, are
			// expected and not logged.
			if (!bShutdown && !bCleaningUpListener && XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "runHTTP", 785, 0, "Unexpected exception with bShutdown=" + bShutdown + " bCleaningUpListener=" + bCleaningUpListener
						+ " bSocketWasOpened=" + bSocketWasOpened + ", selectorAccept=" + selectorAccept + ", selectorRead=" + selectorRead + ", and serverSocket=" + serverSocket, e);
			}
		}
	} finally {
		synchronized(LOCK_STARTED) {
			LOCK_STARTED.notifyAll();
		}
		// This runs on the listener thread, so the self-connect and the final join in
		// cleanupListener are skipped; if shutdown is already cleaning up, the call returns at
		// once.
		cleanupListener();
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionListener", "runHTTP", 801, 0, "host=" + hostAddr, "port=" + portno, "type=" + type);
		}
	}
}
/**
 * Single thread that owns selectorRead in TCP mode. It registers channels handed over by runTCP,
 * then reads each readable channel until the bytes end in CR LF and turns them into a request. For
 * the first message on a channel it parses the user and device and registers a ConnectionTCP with
 * ConnectionManager; later messages use the stored mapping.
 */
protected class SelectorReadThread extends Thread {
	/**
	 * Handoff queue from the accept loop. Both sides lock it, and after each select this thread
	 * moves its contents into a private list, so registration happens on the thread that selects.
	 */
	public List<SocketChannel> listSC = Collections.synchronizedList(new ArrayList<SocketChannel>()); 
	/**
	 * Set once run starts; runTCP polls it every 100 ms before notifying startup.
	 */
	public boolean bStarted = false;
	@Override
	public void run() {
		try {
			StringBuilder threadName = new StringBuilder("CLR(");
			threadName.append(portno);
			threadName.append(")_");
			threadName.append(System.currentTimeMillis());
			ThreadNamer.generateThreadName(threadName);
			setName(threadName.toString());
	
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionListener$SelectorReadThread", "run", 822, 0, "host=" + hostAddr, "port=" + portno, "type=" + type);
			}

			// Set before the shutdown check, so runTCP stops polling even if this thread returns
			// at once.
			bStarted = true;
			if (bShutdown || bCleaningUpListener) {
				// already shutdown, so don't really run
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener$SelectorReadThread", "run", 828, 0, "already shutdown or cleaning up the listener, so don't really run()");
				}
				return;
			}

			// One 256 KiB buffer is reused for every channel and cleared before each channel's
			// read. A read can bring several CR LF terminated messages at once; they stay together
			// in one body, and handleRequests splits them.
			ByteBuffer buf = ByteBuffer.allocate(256*1024);
			NTSServletRequestSerializable sReq = null;
			Connection connection = null;
			SocketChannel socketChannel = null;

			List<SocketChannel> _listSC = new ArrayList<SocketChannel>();
			try {
				while (!bShutdown && !bCleaningUpListener && null != selectorRead) {
					// "wake up" every 3 seconds to see if bShutdown has been set
					long timeSelectStart = System.currentTimeMillis();
					// The 3000 ms timeout bounds how long a stop flag goes unseen; the wakeup from
					// runTCP ends the select early when a channel is queued.
					int keyCount = selectorRead.select(3000L);
					long timeSelectElapsed = System.currentTimeMillis() - timeSelectStart;

					if (bShutdown || bCleaningUpListener) {
						// get out of here as quickly as possible without doing any more work
						return;
					}

					// =========================================================
					// Process connection registrations
					// =========================================================
					long sTime = System.currentTimeMillis();
					synchronized (listSC) {
						if (listSC.isEmpty()) {
							// no registrations right now
						} else {
							// Copying and clearing under the lock keeps the accept thread's adds
							// short; registration then happens outside the lock.
							_listSC.addAll(listSC);
							listSC.clear();
						}
					}
					int registrationCount = _listSC.size();
					// Logs when select ran the full 3000 ms even though channels were queued or
					// keys were ready.
					if ((3000L <= timeSelectElapsed) && ((0 < registrationCount) || (0 < keyCount))) {
						if (XLog.isLoggable(XLog.FINER)) {
							XLog.zIMPLfiner("com.pelrara.sync.servlet", "ConnectionListener$SelectorReadThread", "run", 871, 0, "Registration and Read Selector.select() timed out after " + timeSelectElapsed
									+ "ms, but there was pending work to be done (" + registrationCount + " registrations and " + keyCount + " keys) so why was the selector not triggered before this timeout?");
						}
					}
					if (0 < registrationCount) {
						Iterator<SocketChannel> iter = _listSC.iterator();
						while (iter.hasNext() && !bShutdown && !bCleaningUpListener) {
							SocketChannel sc = null;
							try {
								sc = iter.next();
								if (sc.isOpen()) { // the channel may already have been closed
									// Registration needs non-blocking mode, because a selector
									// rejects channels in blocking mode.
									sc.configureBlocking(false);
									// An accepted channel is already connected, so finishConnect
									// returns at once.
									sc.finishConnect();
									sc.register(selectorRead, SelectionKey.OP_READ);
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener$SelectorReadThread", "run", 891, 0, "SocketChannel connection registered: " + sc
												+ " with Selector: " + selectorRead);
									}
								}
							} catch (CancelledKeyException cke) {
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener$SelectorReadThread", "run", 898, 0, "CancelledKeyException for SocketChannel " + sc, cke);
								}
							} catch (Exception e) {
								if (!bShutdown && !bCleaningUpListener && XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener$SelectorReadThread", "run", 905, 0, "Unexpected exception registering the SocketChannel: "
											+ sc + " with Selector: " + selectorRead, e);
								}
							}
						}
						// Cleared so the same channels are not registered again on the next pass.
						_listSC.clear();
					}

					// =========================================================
					// Process "Read" keys
					// =========================================================
					if (0 < keyCount) {
						Set<SelectionKey> selKeys = selectorRead.selectedKeys();
						Iterator<SelectionKey> selKeysIter = selKeys.iterator();
						while (selKeysIter.hasNext() && !bShutdown && !bCleaningUpListener) {
							// The logging context is cleared for each key, so log lines are not
							// tagged with the previous channel's user.
							XLog.clearLoggingContext();
							socketChannel = null;
							SelectionKey selKey = selKeysIter.next();
							// Removed from the selected set by hand; the selector never removes
							// keys on its own, so a key left there would be processed again.
							selKeysIter.remove();
							try {
								if (selKey.isValid() && selKey.isReadable()) {
									socketChannel = (SocketChannel) selKey.channel();

									if (null == socketChannel) {
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener$SelectorReadThread", "run", 941, 0, "socketChannel is null");
										}
										continue;
									}

									// retrieve the userID and deviceID
									ConnectionUserDeviceAction cuda = ConnectionManager.getInstance().getConnectionUserDeviceAction(socketChannel);
									if (null != cuda) {
										XLog.setLoggingContext(cuda.userID, cuda.deviceID);
									}

									buf.clear();
									sReq = null;
									connection = null;
									// Starts true and turns false only when the channel already
									// has a stored user and device.
									boolean bNewConnection = true;

									// read until a message ending has arrived or the channel is closed
									while (true) {
										// The channel is non-blocking, so read may return 0; the
										// loop then reads again until it gets more bytes, end of
										// stream or an exception.
										int numBytesRead = -1;
										try {
											numBytesRead = socketChannel.read(buf);
										} catch (IOException ioe) {
											// remote host probably forcefully closed connection
											if (XLog.isLoggable(XLog.FINE)) {
												XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionListener$SelectorReadThread", "run", 971, 0, "SocketChannel connection forcefully closed: " + socketChannel);
											}
											closeConnection(selKey, socketChannel);
											break;
										}

										// A return of -1 means the peer closed its side.
										if (-1 == numBytesRead) {
											if (XLog.isLoggable(XLog.FINE)) {
												XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionListener$SelectorReadThread", "run", 978, 0, "SocketChannel connection closed: " + socketChannel);
											}
											closeConnection(selKey, socketChannel);
											break;
										}

										// A message is complete when the bytes read so far end in
										// CR (13) followed by LF (10); partial data stays in the
										// buffer, and the next read appends to it.
										if ((buf.position() >= 2) && ((13 == buf.array()[buf.position() - 2]) && (10 == buf.array()[buf.position() - 1]))) {
											// Copies only the filled part, position bytes, out of
											// the backing array.
											byte[] data = new byte[buf.position()];
											System.arraycopy(buf.array(), 0, data, 0, data.length);

											// ping message
											if ((0 < data.length) && (21 == data[0])) {
												ConnectionTCP.sendMessagePingResponse(data, socketChannel);
											} else {
												// For the first message on a channel the user and
												// device are parsed from the message bytes; a
												// message without them is dropped, and the channel
												// is closed below.
												if (null == cuda) {
													cuda = getConnectionUserDeviceActionFromMsg(data);
													if (null == cuda) {
														if (XLog.isLoggable(XLog.FINE)) {
															XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionListener$SelectorReadThread", "run", 1007, 0,
																	"userID and deviceID should have been set but have not for message "
																	+ Message.getLoggingStringFromRawBytes(data) + ", so the message is being ignored");
														}
														break;
													}
		
													XLog.setLoggingContext(cuda.userID, cuda.deviceID);
												} else {
													bNewConnection = false;
												}
												// The request is built from the raw bytes, and the
												// user and device are taken from cuda. 2048L is
												// passed in here, and handleRequests splits the body
												// only when requestAction equals 2048.
												sReq = new NTSServletRequestSerializable(null == hostAddr ? "localhost" : hostAddr.getHostAddress(), portno, null, 2048L, SyncLocale.getDefault(), true, data);
												sReq.isLocaleDefaulted = true;
												sReq.pushMsgType = PushConstants.TYPE_TCP;
												sReq.userId = cuda.userID;
												sReq.isUserIdNormalized = true;
												sReq.deviceId = cuda.deviceID;
												sReq.newConnection = bNewConnection;
												sReq.isConnectionRegistered = true;
												// Called after all fields are set and before the
												// request values are read below.
												sReq.calculateValues();
												if (bNewConnection) {
													connection = new ConnectionTCP(socketChannel);
												}
											}
											break; // one message per read
										}
										// else keep looping until
										// either -1 is returned or a full message
										// has been built
									}
		
									// Every path that leaves sReq null ends here with the channel
									// closed: a closed stream, a read error, a user that cannot be
									// resolved, or a message answered directly.
									if (null == sReq) {
										closeConnection(selKey, socketChannel);
										// next
										continue;
									}
	
									// A new connection is handled only if ConnectionManager
									// accepts its registration. The stored mapping lets later
									// messages on this channel skip parsing the user and device.
									if (bNewConnection) {
										if (null == connection) {
											closeConnection(selKey, socketChannel);
											// next
											continue;
										}
		
										if (XLog.isLoggable(XLog.FINE)) {
											XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionListener$SelectorReadThread", "run", 1061, 0, "SocketChannel connection opened: " + socketChannel);
										}

										connection.userID = sReq.userId;
										connection.deviceID = sReq.deviceId;
										connection.reqAction = sReq.requestAction;
										connection.resActions = sReq.responseAction;
										connection.connectionKey = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId, sReq.deviceType, sReq.requestAction, sReq.command, sReq.collectionId, sReq.clientId);
										connection.operationKey = sReq.operationKey;
										if (!ConnectionManager.getInstance().registerConnection(connection)) {
											closeConnection(selKey, socketChannel);
											// next
											continue;
										}
										ConnectionManager.getInstance().setConnectionUserDeviceAction(socketChannel, sReq.userId, sReq.deviceId, sReq.requestAction, connection.connectionKey);
									}

									// Messages on existing connections come straight here; one
									// request may be split into several work requests.
									handleRequests(sReq);
								} else {
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener$SelectorReadThread", "run", 932, 0, "not valid or readable: valid=" + selKey.isValid()
												+ " readable=" + selKey.isReadable() + " channel=" + selKey.channel() + ".");
									}
									continue;
								}
							} catch (CancelledKeyException cke) {
								// A key cancelled concurrently, for example by cleanup, only
								// closes this channel.
								closeConnection(selKey, socketChannel);
							} catch (Exception e) {
								if (!bShutdown && !bCleaningUpListener && XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener$SelectorReadThread", "run", 1097, 0,
											"SocketChannel connection closed because of unexpected exception: " + socketChannel, e);
								}
								closeConnection(selKey, socketChannel);
							} finally {
								XLog.clearLoggingContext();
							}
						}
					}
					if ((0 != registrationCount) || (0 != keyCount)) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener$SelectorReadThread", "run", 1115, 0, "Took " + (System.currentTimeMillis() - sTime)
									+ "ms to register " + registrationCount + " connections and process " + keyCount + " keys (read).");
						}
					}
				}
			} catch (CancelledKeyException cke) {
			} catch (Throwable t) {
				// A CancelledKeyException outside the handling of a single key ends the loop
				// without logging.
				if (!bShutdown && !bCleaningUpListener && XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener$SelectorReadThread", "run", 1128, 0, "Unexpected exception with Selector: " + selectorRead + " and registration list: "
							+ listSC, t);
				}
			}
		} finally {
			// When this thread ends on its own, this cleanup also closes the accept side, so the
			// loop in runTCP ends and run may retry.
			cleanupListener();
			Dispatch.destroyDispatchThreadData();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionListener$SelectorReadThread", "run", 1138, 0, "host=" + hostAddr, "port=" + portno, "type=" + type);
			}
		}
	}
}
/**
 * Opens a non-blocking server channel on selectorAccept and a second selector for reads, starts
 * SelectorReadThread, and then accepts connections, queuing each new channel for the read thread.
 * startup is notified only after the read thread has begun, so a successful startup means both
 * threads are running.
 */
public void runTCP() {
	if (XLog.isLoggable(XLog.FINEST)) {
		XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionListener", "runTCP", 1149, 0, "host=" + hostAddr, "port=" + portno, "type=" + type);
	}

	try {
		try {
			// If a step here throws, selectorAccept may already be open; cleanupListener in the
			// finally closes it together with any registered channel.
			selectorAccept = Selector.open();
			ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
			serverSocketChannel.configureBlocking(false);
			if (null == hostAddr) {
				serverSocketChannel.socket().bind(new InetSocketAddress(portno));
			} else {
				serverSocketChannel.socket().bind(new InetSocketAddress(hostAddr, portno));
			}
			serverSocketChannel.register(selectorAccept, SelectionKey.OP_ACCEPT);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener", "runTCP", 1170, 0, "Server socket listening on " + ((null == hostAddr) ? portno : portno + ":" + hostAddr));
			}
		} catch (IOException ioe) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "runTCP", 1174, 0, "Selector for accepting new connections on "
						+ ((null == hostAddr) ? portno : portno + ":" + hostAddr) + " (" + selectorAccept + ") was not able to be opened properly.", ioe);
			}
			return;
		}

		if (null == selectorAccept) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "runTCP", 1183, 0, "Selector for accepting new connections on "
						+ ((null == hostAddr) ? portno : portno + ":" + hostAddr) + " (" + selectorAccept + ") was not able to be opened properly.");
			}
			return;
		}

		try {
			selectorRead = Selector.open();
		} catch (IOException ioe) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "runTCP", 1195, 0, "Selector for reading messages on " + ((null == hostAddr) ? portno : portno + ":" + hostAddr) + " ("
						+ selectorRead + ") was not able to be opened properly.", ioe);
			}
			return;
		}

		if (null == selectorRead) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "runTCP", 1202, 0, "Selector for reading messages on "
						+ ((null == hostAddr) ? portno : portno + ":" + hostAddr) + " (" + selectorRead + ") was not able to be opened properly.");
			}
			return;
		}

		// A new read thread is created on each call, because run may call runTCP again after a
		// failure.
		srt = new SelectorReadThread();
		srt.start();

		bSocketWasOpened = true;
		// Polls every 100 ms until the read thread has set bStarted, or until a stop begins.
		while (!srt.bStarted && (!bShutdown) && !bCleaningUpListener) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ie) {
			} catch (Exception e) {
			}
		}
		synchronized (LOCK_STARTED) {
			LOCK_STARTED.notifyAll();
		}

		SocketChannel socketChannel = null;
		try {
			// Stops when shutdown or cleanup begins, or when cleanup has nulled the selector.
			while (!bShutdown && !bCleaningUpListener && null != selectorAccept) {
				// "wake up" every 3 seconds to see if bShutdown has been set
				long timeSelectStart = System.currentTimeMillis();
				int keyCount = selectorAccept.select(3000L);
				long timeSelectElapsed = System.currentTimeMillis() - timeSelectStart;

				if (bShutdown || bCleaningUpListener) {
					// get out of here as quickly as possible without doing any more work
					return;
				}

				// =========================================================
				// Process "Accept" keys
				// =========================================================
				if (0 < keyCount) {
					if ((3000L <= timeSelectElapsed) && (XLog.isLoggable(XLog.FINER))) {
						XLog.zIMPLfiner("com.pelrara.sync.servlet", "ConnectionListener", "runTCP", 1257, 0, "Accept Selector.select() timed out after " + timeSelectElapsed
								+ "ms, but there was pending work to be done (" + keyCount + " keys) so why was the selector not triggered before this timeout?");
					}

					Set<SelectionKey> selKeys = selectorAccept.selectedKeys();
					Iterator<SelectionKey> selKeysIter = selKeys.iterator();
					long sTime = System.currentTimeMillis();
					while (selKeysIter.hasNext() && !bShutdown && !bCleaningUpListener) {
						socketChannel = null;
						SelectionKey selKey = selKeysIter.next();
						if (!selKey.isValid()) {
							// if the channel has already been closed, then accessing
							// isAcceptable() would throw a CancelledKeyException
							continue;
						}
						// Removed so the same key is not handled again after the next select.
						selKeysIter.remove();

						try {
							try {
								if (selKey.isAcceptable()) {
									ServerSocketChannel ssChannel = (ServerSocketChannel) selKey.channel();
									// On a non-blocking server channel, accept returns null when
									// no connection is pending.
									socketChannel = ssChannel.accept();

									if (null != socketChannel) {
										// The read thread registers the channel itself, because
										// register on selectorRead can block while another thread
										// is inside select on it.
										srt.listSC.add(socketChannel);
										// wake the read selector so it registers the new channel
										selectorRead.wakeup();
										continue;
									}
								}
							} catch (CancelledKeyException cke) {
								continue;
							} catch (Exception e) {
								if (!bShutdown && !bCleaningUpListener && XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "runTCP", 1343, 0, "Unexpected exception accepting the SocketChannel for SelectionKey " + selKey
											+ ".  valid=" + selKey.isValid() + " readable=" + selKey.isReadable() + " channel=" + selKey.channel() + ".");
								}
								continue;
							}
							
							// Reached only when the key was not acceptable or accept returned
							// null.
							if (XLog.isLoggable(XLog.SEVERE)) {
								// this should never happen!
								XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "runTCP", 1350, 0, "SelectionKey " + selKey
										+ " should already have been handled before getting to this point.  valid=" + selKey.isValid() + " readable=" + selKey.isReadable() + " channel="
										+ selKey.channel() + ".");
							}
						} catch (CancelledKeyException cke) {
						} catch (Exception e) {
							if (!bShutdown && !bCleaningUpListener && XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "runTCP", 1365, 0, "SocketChannel connection closed because of unexpected exception: "
										+ socketChannel, e);
							}
							closeConnection(selKey, socketChannel);
						}
					}
					// Logs when one batch of accepts took more than a second.
					if (1000L < System.currentTimeMillis() - sTime) {
						if (XLog.isLoggable(XLog.FINER)) {
							XLog.zIMPLfiner("com.pelrara.sync.servlet", "ConnectionListener", "runTCP", 1377, 0, "It took more than 1 second to process process " + keyCount + " keys (accept).");
						}
					}
				}
			}
		} catch (Throwable	t) {
			if (!bShutdown && !bCleaningUpListener && XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "runTCP", 1385, 0, "Unexpected exception with bShutdown=" + bShutdown + " bCleaningUpListener=" + bCleaningUpListener
						+ " bSocketWasOpened=" + bSocketWasOpened + ", selectorAccept=" + selectorAccept + ", selectorRead=" + selectorRead + ", and serverSocket=" + serverSocket, t);
			}
		}
	} finally {
		// This runs on the listener thread, so both final joins in cleanupListener are skipped.
		cleanupListener();
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionListener", "runTCP", 1395, 0, "host=" + hostAddr, "port=" + portno, "type=" + type);
		}
	}
}
/**
 * Closes the channel and cancels its key. If ConnectionManager holds a user and device mapping for
 * the channel, it removes the mapping and shuts down the matching Connection. Either argument may
 * be null; with a null channel only the key is cancelled.
 */
protected void closeConnection(SelectionKey selKey, SocketChannel socketChannel) {
	if (null != socketChannel) {
		try {
			socketChannel.close();
		} catch (IOException ioe) {
			if (!bShutdown && !bCleaningUpListener && XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "closeConnection", 1418, 0, ioe);
			}
		}
	}
	if (null != selKey) {
		selKey.cancel();
	}
	if (null == socketChannel) {
		return;
	}
	ConnectionUserDeviceAction cuda = ConnectionManager.getInstance().removeConnectionUserDeviceAction(socketChannel);
	if (null == cuda) {
		return;
	}
	Connection connection = ConnectionManager.getInstance().getConnection(cuda.action, cuda.userID, cuda.connectionKey);
	if (null != connection) {
		connection.shutdown(true);
	}
}
/**
 * Parses the user and device from a raw message. data[0] decides how many header bytes to skip;
 * then come a length byte and the UTF-8 user, and a length byte and the UTF-8 device. Example,
 * type 1 with user "ab" and device "x": the message has 17 bytes and dataIndexMax is 15. The
 * parser skips to index 10, where user length 2 gives bytes 11 to 12, and device length 1 at index
 * 13 gives byte 14. Any shortfall, an unknown type or a user that cannot be resolved returns null.
 */
protected ConnectionUserDeviceAction getConnectionUserDeviceActionFromMsg(byte[] data) {
	try {
		int len = 0;
		// Message Type (byte)
		int dataIndex = 1;
		// dataIndexMax is the index of the trailing CR, so no field may reach the two terminator
		// bytes.
		int dataIndexMax = data.length - 2;
		switch (data[0]) {
		case 1:
			if (9 > dataIndexMax - dataIndex) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionListener", "getConnectionUserDeviceActionFromMsg", 1474, 0, "Message not long enough");
				}
				return null;
			}
			dataIndex += 9;
			break;
		case 7:
			if (2 > dataIndexMax - dataIndex) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionListener", "getConnectionUserDeviceActionFromMsg", 1485, 0, "Message not long enough");
				}
				return null;
			}
			// A type 7 message may end after its header; if fewer than three bytes follow the type
			// byte, the fields are treated as absent, which is logged as normal rather than as a
			// warning.
			if ((3 > dataIndexMax - dataIndex)) {
				// userID and deviceID are optional for this message
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener", "getConnectionUserDeviceActionFromMsg", 1490, 0, "UserID and DeviceID are optional and were not specified");
				}
				return null;
			}
			dataIndex += 2;
			break;
		case 13:
			if (6 > dataIndexMax - dataIndex) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionListener", "getConnectionUserDeviceActionFromMsg", 1503, 0, "Message not long enough");
				}
				return null;
			}
			dataIndex += 6;
			break;
		case 23:
			if (3 > dataIndexMax - dataIndex) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionListener", "getConnectionUserDeviceActionFromMsg", 1516, 0, "Message not long enough");
				}
				return null;
			}
			{
				// The count is read as unsigned, 0 to 255; with a count of 2 the user length byte
				// sits at index 1 + 3 + 4 = 8.
				int cfCount = data[3] & 0xFF;
				
				// Same bound that the user length check below applies, so a short message counts
				// as having no user and device rather than as a warning.
				if (4 + 2*cfCount > dataIndexMax - dataIndex) {
					// userID and deviceID are optional for this message
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener", "getConnectionUserDeviceActionFromMsg", 1522, 0, "UserID and DeviceID are optional and were not specified");
					}
					return null;
				}
				dataIndex += 3;
				dataIndex += 2*cfCount;
			}
			break;
		default:
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener", "getConnectionUserDeviceActionFromMsg", 1531, 0, "Message not designed to have userID or deviceID");
			}
			return null;
		}

		if (1 > dataIndexMax - dataIndex) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionListener", "getConnectionUserDeviceActionFromMsg", 1540, 0, "User ID Length not complete");
			}
			return null;
		}
		// The length byte is read as unsigned, so a field can be 1 to 255 bytes long; zero is
		// rejected.
		len = data[dataIndex] & 0xFF; 
		++dataIndex;
		if ((1 > len) || (len > dataIndexMax - dataIndex)) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionListener", "getConnectionUserDeviceActionFromMsg", 1547, 0, "User ID not complete");
			}
			return null;
		}
		// The user is trimmed and then replaced by the CN that PushServer resolves; the device is
		// kept as sent, untrimmed.
		String userID = new String(data, dataIndex, len, "UTF-8").trim();
		String userCN = PushServer.getInstance().user2UserCN(userID);
		if (null == userCN || 1 > userCN.length()) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionListener", "getConnectionUserDeviceActionFromMsg", 1555, 0, "User ID (" + userID + ") could not be resolved to CN");
			}
			return null;
		}
		userID = userCN;
		dataIndex += len;

		if (1 > dataIndexMax - dataIndex) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionListener", "getConnectionUserDeviceActionFromMsg", 1564, 0, "Device ID Length not complete");
			}
			return null;
		}
		len = data[dataIndex] & 0xFF; 
		++dataIndex;
		if ((1 > len) || (len > dataIndexMax - dataIndex)) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionListener", "getConnectionUserDeviceActionFromMsg", 1571, 0, "Device ID not complete");
			}
			return null;
		}
		String deviceID = new String(data, dataIndex, len, "UTF-8");

		return new ConnectionUserDeviceAction(userID, deviceID, 2048L, "");
	} catch (Exception e) {
		// Any exception, for example from decoding or name resolution, is logged and treated as no
		// user.
		if (XLog.isLoggable(XLog.SEVERE)) {
			XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener", "getConnectionUserDeviceActionFromMsg", 1580, 0, e);
		}
		return null;
	}
}
/**
 * Stamps the receive time and routes by runtime type. Quit and config objects first get this
 * listener's type or address, server-to-server objects go to InterServerTransport with the
 * sender's address, and the rest go to WorkManager. Only the first matching instanceof branch
 * runs.
 */
protected void handleNTSSerializable(NTSServletSerializableBase obj, Socket socket) {
	obj.timeSocketReceived = System.currentTimeMillis();
	if (obj instanceof NTSServletQuitSerializable) {
		((NTSServletQuitSerializable) obj).setType(type);
		WorkManager.getInstance().handleWorkRequest(0L, obj);
	} else if (obj instanceof NTSServletConfigSerializable) {
		((NTSServletConfigSerializable) obj).setHostAddrPort(hostAddr, portno);
		WorkManager.getInstance().handleWorkRequest(0L, obj);
	} else if (obj instanceof NTSServerToServerSerializable) {
		if (null != socket) {
			((NTSServerToServerSerializable) obj).setRemoteAddr(socket.getInetAddress());
		}
		InterServerTransport.handleRequest(0L, obj);
	} else if (obj instanceof NTSServletRequestSerializable) {
		NTSServletRequestSerializable sReq = (NTSServletRequestSerializable) obj;
		XLog.setLoggingContext(sReq.userId, sReq.deviceId);
		// Marks the request as not tied to a registered TCP connection, unlike the requests that
		// SelectorReadThread builds.
		sReq.isConnectionRegistered = false;

		// When a send time exists and the request was not forwarded, two histograms are fed:
		// creation time, and transit delay with the creation time subtracted. Example: created at
		// 900, finished at 950, time 1000 and received at 1200 give 50 and 150.
		if (0L != sReq.time && !sReq.forwarded) {
			Stats.addToHistogram("IPC.DelayTime.", Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES, Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES_NAMES, (int) (System.currentTimeMillis() - sReq.time - (sReq.timeCreationFinished - sReq.timeCreated)));
			Stats.addToHistogram("HTTP.Request.DelayTime.", Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES, Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES_NAMES, (int) (sReq.timeCreationFinished - sReq.timeCreated));
		} else {
			// set the time, adjusted for the time that has already elapsed
			sReq.time = System.currentTimeMillis() - sReq.elapsedTime;
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener", "handleNTSSerializable", 1641, 0,
						"NTSServletRequestSerializable time was changed to " + sReq.time + " (" + new Date(sReq.time) + ") and adjusted for the already elapsed " + sReq.elapsedTime + "ms.");
			}
		}
		WorkManager.getInstance().handleWorkRequest(0L, sReq);
	} else if (obj instanceof NTSServletHttpRequestSerializable) {
		NTSServletHttpRequestSerializable ntssHttpReq = (NTSServletHttpRequestSerializable) obj;
		// Same two histograms as above, recorded without checking time or forwarded.
		Stats.addToHistogram("IPC.DelayTime.", Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES, Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES_NAMES,
				(int) (System.currentTimeMillis() - ntssHttpReq.time - (ntssHttpReq.timeCreationFinished - ntssHttpReq.timeCreated)));
		Stats.addToHistogram("HTTP.Request.DelayTime.", Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES, Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES_NAMES,
				(int) (ntssHttpReq.timeCreationFinished - ntssHttpReq.timeCreated));
		WorkManager.getInstance().handleWorkRequest(0L, ntssHttpReq);
	} else {
		WorkManager.getInstance().handleWorkRequest(0L, obj);
	}
}
/**
 * Dispatches a TCP request, splitting its body into one work request per CR LF terminated message
 * when its action is 2048. Example: the body "A\r\nB\r\n" gives two requests with bodies "A\r\n"
 * and "B\r\n" and returns 2. A body holding one message is sent as is and returns 1. Bytes after
 * the last CR LF are not dispatched.
 */
protected int handleRequests(NTSServletRequestSerializable sReq) {
	if ((null == sReq.body) || (1 > sReq.body.length) || (2048L != sReq.requestAction)) {
		WorkManager.getInstance().handleWorkRequest(0L, sReq);
		return 1;
	}
	int index = 0;
	int msgCount = 0;
	// split the body into separate requests at each CR/LF
	for (int i = 1; i < sReq.body.length; ++i) {
		if ((13 == sReq.body[i-1]) && (10 == sReq.body[i])) {
			// the whole body is a single message, so handle the request as is
			if ((0 == index) && (i+1 >= sReq.body.length)) {
				WorkManager.getInstance().handleWorkRequest(0L, sReq);
				return 1;
			}
			// Each part is a new request built from the original, with its own body and recomputed
			// values.
			NTSServletRequestSerializable newReq = new NTSServletRequestSerializable((null == hostAddr ? "localhost" : hostAddr.getHostAddress()), portno, sReq); 
			// A length of i - index + 1 keeps the CR LF with each part.
			newReq.body = new byte[i-index+1];
			System.arraycopy(sReq.body, index, newReq.body, 0, newReq.body.length);			
			newReq.calculateValues();

			++msgCount;
			WorkManager.getInstance().handleWorkRequest(0L, newReq);

			index = i+1;
		}
	}
	return msgCount;
}
/**
 * Closes a socket and ignores every IOException; a null socket is ignored. Plain sockets have both
 * directions shut down first. SSLSocket throws UnsupportedOperationException from shutdownInput
 * and shutdownOutput, so for it only close is called.
 */
protected void shutdownSocket(Socket socket) {
	if (null == socket) {
		return;
	}

	if (!(socket instanceof SSLSocket)) {
		try {
			socket.shutdownInput();
		} catch (IOException ioe) {
			// ignore
		}
		try {
			socket.shutdownOutput();
		} catch (IOException ioe) {
			// ignore
		}
	}
	try {
		socket.close();
	} catch (IOException ioe) {
		// ignore
	}
}
/**
 * Sends a log configuration message when logging properties change, outside the servlet
 * environment. An event with a null old value is always forwarded.
 */
public void propertyChange(PropertyChangeEvent evt) {
	if (XLogManager.getInstance().isServletEnv()) {
		// do not send a Log.config table
		return;
	}
	if ((null != evt) && (null != evt.getOldValue()) && (evt.getOldValue().equals(evt.getNewValue()))) {
		// nothing changed
		return;
	}
	Log.sendLogSerializable(Log.generateLogConfigChangedSerializable());
}
/**
 * Thread for one accepted socket in HTTP mode. It reads serialized objects one at a time and
 * passes each to handleNTSSerializable until the socket closes, a stop flag is set, or a quit
 * object arrives.
 */
public class CLWorker extends Thread implements HandshakeCompletedListener {
	protected final Socket socket;
	/**
	 * The socket's remote port, kept as text for log lines.
	 */
	private final String socketPortNum;
	// this is used when trying to forcefully shutdown a worker that has issued a quit
	protected boolean bShutdownListenerWorker = false;
	
	/**
	 * Worker for each NTS Worker.
	 */
	public CLWorker(Socket _socket) {
		super();
		socket = _socket;
		if (null == socket) {
			socketPortNum = "null";
		} else {
			socketPortNum = Integer.toString(socket.getPort());
			// The handshake listener is added only when FINEST logging is on at construction;
			// turning it on later does not affect existing workers.
			if (XLog.isLoggable(Level.FINEST) && (socket instanceof SSLSocket)) {
				((SSLSocket) socket).addHandshakeCompletedListener(this);
			}
		}
	}
	/**
	 * shutdown the worker.
	 */
	public void shutdown() {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "shutdown", 1858, 0, "host=" + hostAddr, "port=" + portno, "type=" + type, "socketPortNum=" + socketPortNum);
		}

		// The flag is tested and set under the worker's monitor, so only the first call closes the
		// socket and leaves the list; later calls return at once.
		synchronized(this) {
			if (bShutdownListenerWorker) {
				// already shutdown, so don't really shutdown
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "shutdown", 1865, 0, "host=" + hostAddr, "port=" + portno, "type=" + type, "socketPortNum=" + socketPortNum,
							"already shutdown");
				}
				return;
			}			
			bShutdownListenerWorker = true;
		}

		// Closing the socket makes a readObject blocked in run throw, so run ends; the catch
		// blocks there stay quiet because the flag is set first.
		shutdownSocket(socket);

		synchronized(listenerThreads) {		
			listenerThreads.remove(this);
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "shutdown", 1880, 0, "host=" + hostAddr, "port=" + portno, "type=" + type, "socketPortNum=" + socketPortNum);
		}
	}
	public void run() {
		ObjectInputStream ois = null;
		try {
		StringBuilder threadName = new StringBuilder("CLW(");
		threadName.append(portno);
		if (null != hostAddr) {
			threadName.append(':').append(hostAddr);
		}
		threadName.append(")_");
		threadName.append(null == socket ? "null" : socket.getPort());
		threadName.append('_');
		threadName.append(System.currentTimeMillis());
		ThreadNamer.generateThreadName(threadName);
		setName(threadName.toString());

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "run", 1907, 0, "host=" + hostAddr, "port=" + portno, "type=" + type, socketPortNum);
		}

		if (bShutdown || bCleaningUpListener || bShutdownListenerWorker) {
			// already shutdown or cleaning up their listener, so don't really run
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "run", 1911, 0, "already shutdown, cleaning up the listener or shutting down this listener worker, so don't really run()");
			}
			return;
		}
		
		Object obj = null;
			// Socket state is checked on every pass because shutdown may close the socket from
			// another thread.
			while (!bShutdown && !bCleaningUpListener && !bShutdownListenerWorker && (null != socket) && (!socket.isClosed()) && (socket.isBound())) {
				// A new ObjectInputStream is created for each object and reads a fresh stream
				// header each time, so the sender must write a new header before every object.
				ois = new ObjectInputStream(socket.getInputStream());
				obj = ois.readObject(); // this will read until it's recreated an "Object"
				handleNTSSerializable((NTSServletSerializableBase) obj, socket);

				XLog.clearLoggingContext();
				if (obj instanceof NTSServletQuitSerializable) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "run", 1941, 0, "Quit message for sender's whole process, so shutting down");
					}	
					// A quit object stops this worker after it has been passed on; the loop test
					// then fails on bShutdownListenerWorker.
					shutdown();
				}
			}
		} catch (ClassNotFoundException cnfe) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "run", 1948, 0, cnfe);
			}
		} catch (StreamCorruptedException sce) {
			// Socket errors after this worker's own shutdown are expected and not logged; the same
			// rule applies in the catch blocks below.
			if (!bShutdownListenerWorker) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "run", 1955, 0, "Receiver must have forcefully closed the socket: " + sce);
				}
			}
		} catch (EOFException eofe) {
			if (!bShutdownListenerWorker) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "run", 1963, 0, "Receiver must have closed the socket: " + eofe);
				}
			}
		} catch (SocketException se) {
			if (!bShutdownListenerWorker) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "run", 1971, 0, "Receiver must have closed the socket: " + se);
				}
			}
		} catch (SSLException ssle) {
			if (!bShutdownListenerWorker) {
				if (ssle.getCause() instanceof SocketException) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "run", 1980, 0, "Receiver must have closed the socket: " + ssle);
					}
				} else {
					// Other SSL failures are logged with the remote IP; if that IP belongs to a
					// known server, two more messages name that server and state this side's
					// NTS_SSL setting.
					InetSocketAddress socketAddr = (InetSocketAddress) socket.getRemoteSocketAddress();
					String remoteIP = socketAddr.getAddress().getHostAddress();
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "run", 1987, 0, MsgResource.getMessage("NTS_SSL_EXCEPTION_IN", remoteIP), ssle);
					}
					// check if the remote server is a Traveler server and find the name
					for (TravelerServerInfo tsi : TravelerServerInfo.getServers()) {
						if (tsi.getIp().equals(remoteIP)) {
							String msgKey = Configuration.NTS_SSL.getBoolean() ? "NTS_SSL_LOCAL_IS_SSL" : "NTS_SSL_LOCAL_IS_NOT_SSL";
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "run", 1995, 0, MsgResource.getMessage(msgKey));
							}
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "run", 1996, 0, MsgResource.getMessage("NTS_SSL_REMOTE_SERVER_INCOMPATIBLE", tsi.getName()));
							}
							break;
						}
					}
				}
			}
		} catch (IOException ioe) {
			if (!bShutdownListenerWorker) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "run", 2008, 0, ioe);
				}
			}
		} finally {
			if (null != ois) {
				try {
					ois.close();
				} catch (IOException e) {
				} finally {
					ois = null;
				}
			}
			// Makes sure the socket is closed and the worker removed from listenerThreads on any
			// exit, unless shutdown has already done so.
			if (!bShutdownListenerWorker) {
				shutdown();
			}
			Dispatch.destroyDispatchThreadData();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "run", 2036, 0, "host=" + hostAddr, "port=" + portno, "type=" + type, "socketPortNum=" + socketPortNum);
			}
		}
	}
	/**
	 * Logs the subject of the peer's first certificate; an unverified peer is only logged.
	 */
	public void handshakeCompleted(HandshakeCompletedEvent event)  {
		try {
			X509Certificate cert = (X509Certificate)event.getPeerCertificates()[0];
			String peer = cert.getSubjectDN().getName();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "handshakeCompleted", 2047, 0, "SSL handshake completed with " + peer);
			}
		} catch (SSLPeerUnverifiedException pue) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionListener$CLWorker", "handshakeCompleted", 2051, 0, "SSL handshake failed, peer unverified");
			}
		}
	}
}
}

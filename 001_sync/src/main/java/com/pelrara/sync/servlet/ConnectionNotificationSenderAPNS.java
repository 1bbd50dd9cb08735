/*
 * Sends push notifications through APNS. Messages enter a delay queue via sendMessage. When each
 * is due, the queue runnable hands it to a pooled SendMessageRunnable, which checks the listener,
 * the provider ID and its enable state before calling the subclass's sendMessageRunnableImpl.
 * getInstance lazily creates one ConnectionNotificationSenderAPNSHTTP2, which owns the queue
 * runnable. startup must run before sendMessage, which otherwise returns false, and shutdown stops
 * the queue (and through it the subclass's services) before joining child threads. Most other
 * methods map a numeric provider ID to its settings, which printStatus combines into a
 * per-provider report, and listenerCleanup strips the manufacturer address from a listener.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.SyncMLLogger;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.alerts.AlertConstants;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * The ConnectionNotificationSenderAPNS manages the connection with Apple Push Notification Service (APNS).
 */
public abstract class ConnectionNotificationSenderAPNS {
	
	// The instance should always be obtained using getInstance()
	
	public static final String THREAD_NAME_CREATE_SERVICES = "PushCreateServiceAPNSHTTP2"; //$NON-NLS-1$
	/**
	 * Prefix for the name of each StopServicesAPNSThread, which appends the current time string
	 * when the thread starts running.
	 */
	public static final String THREAD_NAME_STOP_SERVICES = "PushStopServicesAPNSHTTP2"; //$NON-NLS-1$
	public static final String THREAD_NAME_SEND = "PushSendAPNSHTTP2"; //$NON-NLS-1$
	
	/**
	 * Fixed certificate file names used by getKeystore for provider IDs 200, 201, 210, 211, 220
	 * and 221. Each is joined to the configured data directory when that provider's keystore
	 * override setting is empty.
	 */
	private static final String PUSH_APNS_APPLE_TODO_PRODUCTION_CERTIFICATE_FILENAME = "PushAPNSAppleToDoProduction.p12"; //$NON-NLS-1$
	private static final String PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_CERTIFICATE_FILENAME = "PushAPNSAppleToDoProductionSandbox.p12"; //$NON-NLS-1$
	private static final String PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_CERTIFICATE_FILENAME = "PushAPNSAppleVerseIBMProduction.p12"; //$NON-NLS-1$
	private static final String PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_CERTIFICATE_FILENAME = "PushAPNSAppleVerseIBMProductionSandbox.p12"; //$NON-NLS-1$
	private static final String PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_CERTIFICATE_FILENAME = "PushAPNSAppleVerseCitrixProduction.p12"; //$NON-NLS-1$
	private static final String PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_CERTIFICATE_FILENAME = "PushAPNSAppleVerseCitrixProductionSandbox.p12"; //$NON-NLS-1$
	
	// ******************************************
	// ********** Instance Data Begin ***********
	// ******************************************
	
	// Notification messages that have not reached the expiration time have to wait in the queue
	NotificationDelayQueueRunnable notificationMessageDelayQueueRunnable = null;
	
	// Child threads to wait on during shutdown are stored in this List.
	final List<Thread> listChildThreads = new ArrayList<Thread>();
	
	/**
	 * Read only by startup. It stays false unless setJunitDisabled changes it, so normal runs hand
	 * the queue runnable to the thread pool.
	 */
	boolean isJunitDisabled = false;
	
	// ******************************************
	// *********** Instance Data End ************
	// ******************************************
	
	// ********************************************
	// ********** Singleton Pattern Begin *********
	// ********************************************
	
	// Singleton pattern
	private static final Object LOCK_INSTANCE = new Object(); 
	/**
	 * Holds the single sender. It is written only inside the LOCK_INSTANCE block and never reset,
	 * so every later getInstance call returns the same object.
	 */
	private static ConnectionNotificationSenderAPNS instance = null;
	// A protected constructor avoids accidental instantiation
	protected ConnectionNotificationSenderAPNS() { }
	// Double-checked locking
	public static ConnectionNotificationSenderAPNS getInstance() {
		// Fast path: once the instance exists, callers return without taking the lock.
		if (null != instance)
			return instance;
		synchronized (LOCK_INSTANCE) {
			// Checked again under the lock because another thread may have created the instance
			// between the first check and acquiring the lock. Without this a second sender, with
			// its own delay queue, could be built.
			if (null != instance)
				return instance;
			// ConnectionNotificationSenderAPNSHTTP2 assumed
			instance = new ConnectionNotificationSenderAPNSHTTP2();
			return instance;
		}
	}
	
	// ********************************************
	// *********** Singleton Pattern End **********
	// ********************************************
	
	// *********************************
	// ********** Abstract Begin *******
	// *********************************
	
	protected abstract void printStatusDescription(AbstractAddinCommand tellCmd);
	/**
	 * Subclass hooks. printStatus asks isProviderIdActive to tell a live connection from an idle
	 * one, and SendMessageRunnable calls sendMessageRunnableImpl only after all its checks pass.
	 * stopServicesImpl runs on a StopServicesAPNSThread each time the delay queue runnable is shut
	 * down.
	 */
	protected abstract boolean isProviderIdActive(short providerId);
	protected abstract void sendMessageRunnableImpl(NTSServletResponseSerializable sRes, Listener listener);
	protected abstract void stopServicesImpl();
	
	// Optional
	protected boolean usesFeedbackService() { return false; }
	// Optional, in minutes
	protected int getMinFeedbackInterval() { return 1440; }
	// Optional
	protected void feedbackAlarmCallbackImpl() { }
	
	// *********************************
	// ********** Abstract End *********
	// *********************************
	
	// ********************************************
	// ********** Startup/Shutdown Begin **********
	// ********************************************
	
	// When set, startup() does not hand the delay queue runnable to the thread pool (used by JUnit tests).
	public void setJunitDisabled(boolean isJunitDisabled) {
		this.isJunitDisabled = isJunitDisabled;
	}
	
	/**
	 * Builds a fresh delay queue runnable on every call. A previous one is first shut down with a
	 * 10000 ms budget, and that shutdown also runs stopServicesImpl, so calling startup again
	 * restarts the subclass's services as well as the queue.
	 */
	public void startup() {
		final String methodName = "startup"; //$NON-NLS-1$
		if (XLog.isLoggable(XLog.FINEST)) 
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNS", methodName, 111, 0); //$NON-NLS-1$ //$NON-NLS-2$
		
		// **** notificationMessageDelayQueueRunnable ****
		if (null != notificationMessageDelayQueueRunnable)
			notificationMessageDelayQueueRunnable.shutdown(10000L);
		// sendMessage and printStatus test this field for null, so once it is set the sender
		// counts as started.
		notificationMessageDelayQueueRunnable = new NotificationDelayQueueRunnable();
		// Start the delay queue before it is handed to the thread pool
		notificationMessageDelayQueueRunnable.startup();
		
		// With the flag set the runnable is never run on a pool thread, so this class never calls
		// its run(), which is what renames the thread and arms the feedback alarm.
		if (!isJunitDisabled)
			ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DELQ, null, null, "APNS", null, false, notificationMessageDelayQueueRunnable, null, null);
		
		if (XLog.isLoggable(XLog.FINEST)) 
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNS", methodName, 123, 0); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Shuts down the ConnectionNotificationSenderAPNS and waits for its child threads
	 * @param msTimeToWait how many milliseconds to wait for shutdown
	 */
	public void shutdown(final long msTimeToWait) {
		final String methodName = "shutdown"; //$NON-NLS-1$
		if (XLog.isLoggable(XLog.FINEST)) 
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNS", methodName, 128, 0, "Wait up to " + msTimeToWait + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		// Elapsed time is measured from here, so every later wait comes out of the one
		// msTimeToWait budget instead of each wait getting a full budget.
		final long timeStart = System.currentTimeMillis();
		long timeRemaining = msTimeToWait;
		
		// Shutdown notificationMessageDelayQueueRunnable, half msTimeToWait
		if (null != notificationMessageDelayQueueRunnable) {
			// The queue gets half the budget, and its own shutdown gives the stop-services thread
			// half of that again, at least 1000 ms. Example: msTimeToWait 10000 gives the queue
			// 5000 and the stop-services join 2500, spent as three one-second joins.
			notificationMessageDelayQueueRunnable.shutdown(timeRemaining / 2);
			// Clearing the field makes sendMessage return false and printStatus skip its
			// per-provider report from now on.
			notificationMessageDelayQueueRunnable = null;
		}

		// The child threads are copied under the list's lock and joined outside it, so the lock is
		// not held for the length of the joins.
		List<Thread> listThreadToWaitOn = new ArrayList<Thread>();
		synchronized (listChildThreads) {
			listThreadToWaitOn.addAll(listChildThreads);
		}
		for (final Thread t : listThreadToWaitOn) {
			// Recomputed for each thread from the shared start time, so later threads get only
			// what is left of the budget.
			timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
			try {
				// Each join waits half the remaining budget but never less than 1000 ms, even once
				// the budget is spent. Example: a 10000 ms budget with 4000 ms elapsed gives 3000
				// ms. With 12000 ms elapsed the remainder is -2000 and the wait is 1000 ms, so the
				// total time can exceed msTimeToWait.
				final long time = Math.max(1000, timeRemaining / 2);
				if (XLog.isLoggable(XLog.FINEST)) {
					final String message = "Waiting up to " + time + "ms for " + t + " to finish"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNS", methodName, 148, 0, message); //$NON-NLS-1$ //$NON-NLS-2$
				}
				t.join(time);
			} catch (InterruptedException e) {
				// An interrupt ends the whole wait loop, and the threads after this one are not
				// joined.
				break;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) 
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNS", methodName, 156, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$  //$NON-NLS-5$ //$NON-NLS-6$
	}
	
	// ********************************************
	// *********** Startup/Shutdown End ***********
	// ********************************************
	
	boolean isProviderIdValid(final short providerId) {
		// A provider ID counts as valid when AlertConstants has a name string for it. This is
		// separate from getEnabled, which SendMessageRunnable checks next.
		return (null != AlertConstants.getProviderIdString(providerId));
	}
	
	// ********************************************
	// ******* Provider ID Specfic Begin **********
	// ********************************************
	
	public String getKeystore(final short providerId) {
		// Returns the p12 path for a provider. IDs 200 to 221 use their override setting when it
		// is non-empty, else the fixed file name under the data directory. IDs 300, 302, 600 and
		// 602 have no built-in file name and resolve their setting by a file lookup. Any other ID
		// gives null, which isKeyStoreValid treats as a missing name.
		switch (providerId) {
		case 200: {
			String p12FileName = Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_KEYSTORE_OVERRIDE.getString();
			// Only an empty override falls back to the fixed name. A non-empty override is
			// returned as is even if no file exists there, leaving that check to isKeyStoreValid.
			if (p12FileName.isEmpty())
				p12FileName = Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + PUSH_APNS_APPLE_TODO_PRODUCTION_CERTIFICATE_FILENAME; //$NON-NLS-1$
			return p12FileName;
		}
		case 201: {
			String p12FileName = Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_KEYSTORE_OVERRIDE.getString();
			if (p12FileName.isEmpty())
				p12FileName = Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_CERTIFICATE_FILENAME; //$NON-NLS-1$
			return p12FileName;
		}
		case 220: {
			String p12FileName = Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_KEYSTORE_OVERRIDE.getString();
			if (p12FileName.isEmpty())
				p12FileName = Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_CERTIFICATE_FILENAME; //$NON-NLS-1$
			return p12FileName;
		}
		case 221: {
			String p12FileName = Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_KEYSTORE_OVERRIDE.getString();
			if (p12FileName.isEmpty())
				p12FileName = Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_CERTIFICATE_FILENAME; //$NON-NLS-1$
			return p12FileName;
		}
		case 210: {
			String p12FileName = Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_KEYSTORE_OVERRIDE.getString();
			if (p12FileName.isEmpty())
				p12FileName = Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_CERTIFICATE_FILENAME; //$NON-NLS-1$
			return p12FileName;
		}
		case 211: {
			String p12FileName = Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_KEYSTORE_OVERRIDE.getString();
			if (p12FileName.isEmpty())
				p12FileName = Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_CERTIFICATE_FILENAME; //$NON-NLS-1$
			return p12FileName;
		}
		case 300: {
			String p12FileName = Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_KEYSTORE.getString();
			// An empty setting is returned as is, so isKeyStoreValid then reports that no
			// certificate file name is configured.
			if (p12FileName.isEmpty()) {
				return p12FileName;
			}
			// A name that exists as given, absolute or relative to the working directory, wins;
			// otherwise it is tried under the data directory. Example: "push.p12" found only under
			// that directory comes back as the directory plus "/push.p12". Found nowhere,
			// "push.p12" is returned unchanged and fails isKeyStoreValid.
			File f = new File(p12FileName);
			if (f.exists()) {
				return p12FileName;
			}
			else {
				//Try to append the LOCAL DIR to the name
				f = new File(Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString(), p12FileName);
				if (f.exists()) {
					return Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + p12FileName;
				}
			}
			return p12FileName;
		}
		case 302: {
			String p12FileName = Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_KEYSTORE.getString();
			if (p12FileName.isEmpty()) {
				return p12FileName;
			}
			// Same resolution as provider 300: the name as given if that file exists, else under
			// the data directory if it exists there, else the configured name unchanged.
			File f = new File(p12FileName);
			if (f.exists()) {
				return p12FileName;
			}
			else {
				//Try to append the LOCAL DIR to the name
				f = new File(Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString(), p12FileName);
				if (f.exists()) {
					return Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + p12FileName;
				}
			}
			return p12FileName;
		}
		case 600: {
			String p12FileName = Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_KEYSTORE.getString();
			if (p12FileName.isEmpty()) {
				return p12FileName;
			}
			// Same three-step resolution as providers 300 and 302, applied to this provider's
			// keystore setting.
			File f = new File(p12FileName);
			if (f.exists()) {
				return p12FileName;
			}
			else {
				//Try to append the LOCAL DIR to the name
				f = new File(Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString(), p12FileName);
				if (f.exists()) {
					return Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + p12FileName;
				}
			}
			return p12FileName;
		}
		case 602: {
			String p12FileName = Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_KEYSTORE.getString();
			if (p12FileName.isEmpty()) {
				return p12FileName;
			}
			// Same three-step resolution again. An unresolved name is returned unchanged, so the
			// existence check in isKeyStoreValid is what reports it.
			File f = new File(p12FileName);
			if (f.exists()) {
				return p12FileName;
			}
			else {
				//Try to append the LOCAL DIR to the name
				f = new File(Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString(), p12FileName);
				if (f.exists()) {
					return Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + p12FileName;
				}
			}
			return p12FileName;
		}
		default:
			return null;
		}
	}
	
	/**
	 * @param p12FileName the value returned by getKeystore(providerId)
	 * @param isLogError true to log an error
	 * @return true if the specified provider's APNS certificate (p12) file exists
	 */
	public boolean isKeyStoreValid(final short providerId, final String p12FileName, final boolean isLogError) {
		// Only the name and the file's existence are checked. Whether the file opens as PKCS#12,
		// and whether the password fits, shows up later when getBundleId or the status report
		// loads it.
		if ((null == p12FileName) || p12FileName.isEmpty()) {
			// providerId is used only to fill in the server, port and enabling setting name in the
			// logged message, which points to the provider whose setting is missing.
			if (isLogError && XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", //$NON-NLS-1$
						"ConnectionNotificationSenderAPNS", //$NON-NLS-1$
						"isKeyStoreValid", //$NON-NLS-1$
						354, 0,
						"NTS_PUSH_APNS_NO_CERTIFICATE_FILE_NAME", //$NON-NLS-1$
						getServer(providerId), 
						Integer.valueOf(getServerPort(providerId)), 
						getEnabledNotesIniParameterName(providerId));
			}
			return false;
		}
		File p12File = new File(p12FileName);
		// A name that does not resolve to an existing file fails the same way, with the file path
		// added to the logged details.
		if (!p12File.exists()) {
			if (isLogError && XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", //$NON-NLS-1$
						"ConnectionNotificationSenderAPNS", //$NON-NLS-1$
						"isKeyStoreValid", //$NON-NLS-1$
						365, 0,
						"NTS_PUSH_APNS_NO_CERTIFICATE", //$NON-NLS-1$
						p12File,
						getServer(providerId), 
						Integer.valueOf(getServerPort(providerId)), 
						getEnabledNotesIniParameterName(providerId));
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the configured keystore password, which may be empty; getBundleId and printStatus
	 * then fall back to getKeystorePasswordDefault. Unknown IDs give null.
	 */
	public String getKeystorePassword(final short providerId) {
		switch (providerId) {
		case 200:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_KEYSTORE_PASSWORD_OVERRIDE.getString();
		case 201:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_KEYSTORE_PASSWORD_OVERRIDE.getString();
		case 220:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_KEYSTORE_PASSWORD_OVERRIDE.getString();
		case 221:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_KEYSTORE_PASSWORD_OVERRIDE.getString();
		case 210:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_KEYSTORE_PASSWORD_OVERRIDE.getString();
		case 211:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_KEYSTORE_PASSWORD_OVERRIDE.getString();
		case 300:
			return Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_KEYSTORE_PASSWORD.getString();
		case 302:
			return Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_KEYSTORE_PASSWORD.getString();
		case 600:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_KEYSTORE_PASSWORD.getString();
		case 602:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_KEYSTORE_PASSWORD.getString();
		default:
			return null;
		}
	}
	
	/**
	 * Built-in fallback passwords exist only for IDs 200, 201, 210, 211, 220 and 221. For the
	 * other IDs null is returned, and the keystore is then loaded with a null password.
	 */
	public String getKeystorePasswordDefault(final short providerId) {
		switch (providerId) {
		case 200:
		case 201:
			return "<KEYSTORE_PASSWORD>"; //$NON-NLS-1$
		case 210:
		case 211:
			return "<KEYSTORE_PASSWORD>"; //$NON-NLS-1$
		case 220:
		case 221:
			return "<VERSE_KEYSTORE_PASSWORD>"; //$NON-NLS-1$
		default:
			return null;
		}
	}
	
	/**
	 * Unknown IDs give null here, while the numeric getters below fall back to provider 200's
	 * settings instead.
	 */
	public String getServer(final short providerId) {
		switch (providerId) {
		case 200:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SERVER.getString();
		case 201:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_SERVER.getString();
		case 220:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SERVER.getString();
		case 221:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_SERVER.getString();
		case 210:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SERVER.getString();
		case 211:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_SERVER.getString();
		case 300:
			return Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_SERVER.getString();
		case 302:
			return Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_SERVER.getString();
		case 600:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_SERVER.getString();
		case 602:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_SERVER.getString();
		default:
			return null;
		}
	}
	
	/**
	 * IDs without a case of their own, which here include 300 and 302 as well as unknown IDs, use
	 * provider 200's connection count.
	 */
	public int getServerConnections(final short providerId) {
		switch (providerId) {
		case 200:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SERVER_CONNECTIONS.getInt();
		case 201:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_SERVER_CONNECTIONS.getInt();
		case 220:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SERVER_CONNECTIONS.getInt();
		case 221:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_SERVER_CONNECTIONS.getInt();
		case 210:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SERVER_CONNECTIONS.getInt();
		case 211:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_SERVER_CONNECTIONS.getInt();
		case 600:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_SERVER_CONNECTIONS.getInt();
		case 602:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_SERVER_CONNECTIONS.getInt();
		default:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SERVER_CONNECTIONS.getInt();
		}
	}
	
	/**
	 * Unknown IDs fall back to provider 200's port. isKeyStoreValid and printStatus show this
	 * value in their messages.
	 */
	public int getServerPort(final short providerId) {
		switch (providerId) {
		case 200:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SERVER_PORT.getInt();
		case 201:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_SERVER_PORT.getInt();
		case 220:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SERVER_PORT.getInt();
		case 221:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_SERVER_PORT.getInt();
		case 210:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SERVER_PORT.getInt();
		case 211:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_SERVER_PORT.getInt();
		case 300:
			return Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_SERVER_PORT.getInt();
		case 302:
			return Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_SERVER_PORT.getInt();
		case 600:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_SERVER_PORT.getInt();
		case 602:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_SERVER_PORT.getInt();
		default:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SERVER_PORT.getInt();
		}
	}
	
	/**
	 * Unknown IDs fall back to provider 200's timeout. The unit is whatever the configuration
	 * setting holds.
	 */
	public int getConnectionTimeout(final short providerId) {
		switch (providerId) {
		case 200:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_CONNECTION_TIMEOUT.getInt();
		case 201:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_CONNECTION_TIMEOUT.getInt();
		case 220:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_CONNECTION_TIMEOUT.getInt();
		case 221:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_CONNECTION_TIMEOUT.getInt();
		case 210:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_CONNECTION_TIMEOUT.getInt();
		case 211:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_CONNECTION_TIMEOUT.getInt();
		case 300:
			return Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_CONNECTION_TIMEOUT.getInt();
		case 302:
			return Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_CONNECTION_TIMEOUT.getInt();
		case 600:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_CONNECTION_TIMEOUT.getInt();
		case 602:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_CONNECTION_TIMEOUT.getInt();
		default:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_CONNECTION_TIMEOUT.getInt();
		}
	}
	
	/**
	 * Unknown IDs fall back to provider 200's hostname verification flag rather than to false.
	 */
	public boolean getHostnameVerification(final short providerId) {
		switch (providerId) {
		case 200:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_HOSTNAME_VERIFICATION.getBoolean();
		case 201:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_HOSTNAME_VERIFICATION.getBoolean();
		case 220:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_HOSTNAME_VERIFICATION.getBoolean();
		case 221:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_HOSTNAME_VERIFICATION.getBoolean();
		case 210:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_HOSTNAME_VERIFICATION.getBoolean();
		case 211:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_HOSTNAME_VERIFICATION.getBoolean();
		case 300:
			return Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_HOSTNAME_VERIFICATION.getBoolean();
		case 302:
			return Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_HOSTNAME_VERIFICATION.getBoolean();
		case 600:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_HOSTNAME_VERIFICATION.getBoolean();
		case 602:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_HOSTNAME_VERIFICATION.getBoolean();
		default:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_HOSTNAME_VERIFICATION.getBoolean();
		}
	}
	
	/**
	 * Unknown IDs give null. printStatus shows proxy details only when this returns a non-empty
	 * string.
	 */
	public String getProxyServer(final short providerId) {
		switch (providerId) {
		case 200:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_SERVER.getString();
		case 201:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_SERVER.getString();
		case 220:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_SERVER.getString();
		case 221:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_SERVER.getString();
		case 210:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_SERVER.getString();
		case 211:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_SERVER.getString();
		case 300:
			return Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_SERVER.getString();
		case 302:
			return Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_SERVER.getString();
		case 600:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_SERVER.getString();
		case 602:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_SERVER.getString();
		default:
			return null;
		}
	}
	
	/**
	 * Unknown IDs fall back to provider 200's proxy port. printStatus reads this only after
	 * getProxyServer returns a non-empty name.
	 */
	public int getProxyPort(final short providerId) {
		switch (providerId) {
		case 200:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_PORT.getInt();
		case 201:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_PORT.getInt();
		case 220:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_PORT.getInt();
		case 221:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_PORT.getInt();
		case 210:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_PORT.getInt();
		case 211:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_PORT.getInt();
		case 300:
			return Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_PORT.getInt();
		case 302:
			return Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_PORT.getInt();
		case 600:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_PORT.getInt();
		case 602:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_PORT.getInt();
		default:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_PORT.getInt();
		}
	}
	
	/**
	 * Unlike the other getters, this switch has no default, so typeStr stays null for unknown IDs
	 * and getProxyType maps that to null.
	 */
	public String getProxyTypeString(final short providerId) {
		String typeStr = null;
		switch (providerId) {
		case 200:
			typeStr = Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_TYPE.getString();
			break;
		case 201:
			typeStr = Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_TYPE.getString();
			break;
		case 220:
			typeStr = Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_TYPE.getString();
			break;
		case 221:
			typeStr = Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_TYPE.getString();
			break;
		case 210:
			typeStr = Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_TYPE.getString();
			break;
		case 211:
			typeStr = Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_TYPE.getString();
			break;
		case 300:
			typeStr = Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_TYPE.getString();
			break;
		case 302:
			typeStr = Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_TYPE.getString();
			break;
		case 600:
			typeStr = Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_TYPE.getString();
			break;
		case 602:
			typeStr = Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_TYPE.getString();
			break;
		} // switch (providerId)
		return typeStr;
	}
	
	/**
	 * @param providerId
	 * @return the proxy type; otherwise null if there's no or an unknown proxy type for the providerId
	 */
	public Proxy.Type getProxyType(final short providerId) {
		// Matching ignores case, so "http", "Http" and "HTTP" all give Proxy.Type.HTTP. An empty
		// or unrecognized string falls through to null, the same result as having no setting.
		String typeStr = getProxyTypeString(providerId);
		if (null == typeStr) {
			return null;
		}
		else if ("DIRECT".equalsIgnoreCase(typeStr)) { //$NON-NLS-1$
			return Proxy.Type.DIRECT;
		}
		else if ("HTTP".equalsIgnoreCase(typeStr)) { //$NON-NLS-1$
			return Proxy.Type.HTTP;
		}
		else if ("SOCKS".equalsIgnoreCase(typeStr)) { //$NON-NLS-1$
			return Proxy.Type.SOCKS;
		}
		return null;
	}
	
	/**
	 * Proxy credentials are looked up per provider, and this getter and getProxyPassword return
	 * null for unknown IDs.
	 */
	public String getProxyUser(final short providerId) {
		switch (providerId) {
		case 200:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_USER.getString();
		case 201:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_USER.getString();
		case 220:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_USER.getString();
		case 221:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_USER.getString();
		case 210:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_USER.getString();
		case 211:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_USER.getString();
		case 300:
			return Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_USER.getString();
		case 302:
			return Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_USER.getString();
		case 600:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_USER.getString();
		case 602:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_USER.getString();
		default:
			return null;
		}
	}
	
	public String getProxyPassword(final short providerId) {
		switch (providerId) {
		case 200:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_PASSWORD.getString();
		case 201:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_PASSWORD.getString();
		case 220:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_PASSWORD.getString();
		case 221:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_PASSWORD.getString();
		case 210:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_PASSWORD.getString();
		case 211:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_PASSWORD.getString();
		case 300:
			return Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_PASSWORD.getString();
		case 302:
			return Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_PASSWORD.getString();
		case 600:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_PASSWORD.getString();
		case 602:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_PASSWORD.getString();
		default:
			return null;
		}
	}
	
	/**
	 * The return after the switch gives provider 200's retry count to every ID without a case.
	 */
	public int getMaxRetries(final short providerId) {
		switch (providerId) {
		case 200:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_MAX_RETRIES.getInt();
		case 201:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_MAX_RETRIES.getInt();
		case 220:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_MAX_RETRIES.getInt();
		case 221:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_MAX_RETRIES.getInt();
		case 210:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_MAX_RETRIES.getInt();
		case 211:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_MAX_RETRIES.getInt();
		case 300:
			return Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_MAX_RETRIES.getInt();
		case 302:
			return Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_MAX_RETRIES.getInt();
		case 600:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_MAX_RETRIES.getInt();
		case 602:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_MAX_RETRIES.getInt();
		}
		return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_MAX_RETRIES.getInt();
	}
	
	/**
	 * @param providerId
	 * @return true if sending push notification messages for the specified provider ID is enabled
	 */
	public boolean getEnabled(final short providerId, final String userId) {
		// IDs 200, 210 and 220 are gated per user by Gatekeeper, so one provider can be on for one
		// user and off for another. The remaining IDs read one global setting and ignore userId.
		// printStatus passes null as userId, and unknown IDs are disabled.
		switch (providerId) {
		case 200:
			return Gatekeeper.APNS_PUSH_APPLE_TODO_PRODUCTION.isFeatureEnabled(userId);
		case 210:
			return Gatekeeper.APNS_PUSH_APPLE_VERSE_CITRIX_PRODUCTION.isFeatureEnabled(userId);
		case 220:
			return Gatekeeper.APNS_PUSH_APPLE_VERSE_IBM_PRODUCTION.isFeatureEnabled(userId);
		case 201:
			return Configuration.NTS_PUSH_ENABLE_APNS_APPLE_TODO_PRODUCTION_SANDBOX.getBoolean();
		case 211:
			return Configuration.NTS_PUSH_ENABLE_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX.getBoolean();
		case 221:
			return Configuration.NTS_PUSH_ENABLE_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX.getBoolean();
		case 302:
			return Configuration.NTS_PUSH_ENABLE_APNS_MAAS360_DEVELOPMENT.getBoolean();
		case 300:
			return Configuration.NTS_PUSH_ENABLE_APNS_MAAS360_PRODUCTION.getBoolean();
		case 602:
			return Configuration.NTS_PUSH_ENABLE_APNS_THIRD_PARTY_DEVELOPMENT.getBoolean();
		case 600:
			return Configuration.NTS_PUSH_ENABLE_APNS_THIRD_PARTY_PRODUCTION.getBoolean();
		default:
			return false;
		}
	}
	
	/**
	 * Gives the setting name shown in logs and status lines to say where a provider is enabled.
	 * For 200, 210 and 220 it depends on the install check in Configuration, returning either the
	 * Gatekeeper feature's SaaS name or the configuration setting's ini name. Unknown IDs give
	 * null, which printStatus then leaves out.
	 */
	public String getEnabledNotesIniParameterName(final short providerId) {
		switch (providerId) {
		case 200:
			if (Configuration.isInstallLotusLive())
				return Gatekeeper.APNS_PUSH_APPLE_TODO_PRODUCTION.getSaaSName();
			else
				return Configuration.NTS_PUSH_ENABLE_APNS_APPLE_TODO_PRODUCTION.getNotesIniName();
		case 201:
			return Configuration.NTS_PUSH_ENABLE_APNS_APPLE_TODO_PRODUCTION_SANDBOX.getNotesIniName();
		case 220:
			if (Configuration.isInstallLotusLive())
				return Gatekeeper.APNS_PUSH_APPLE_VERSE_IBM_PRODUCTION.getSaaSName();
			else
				return Configuration.NTS_PUSH_ENABLE_APNS_APPLE_VERSE_IBM_PRODUCTION.getNotesIniName();
		case 221:
			return Configuration.NTS_PUSH_ENABLE_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX.getNotesIniName();
		case 210:
			if (Configuration.isInstallLotusLive())
				return Gatekeeper.APNS_PUSH_APPLE_VERSE_CITRIX_PRODUCTION.getSaaSName();
			else
				return Configuration.NTS_PUSH_ENABLE_APNS_APPLE_VERSE_CITRIX_PRODUCTION.getNotesIniName();
		case 211:
			return Configuration.NTS_PUSH_ENABLE_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX.getNotesIniName();
		case 302:
			return Configuration.NTS_PUSH_ENABLE_APNS_MAAS360_DEVELOPMENT.getNotesIniName();
		case 300:
			return Configuration.NTS_PUSH_ENABLE_APNS_MAAS360_PRODUCTION.getNotesIniName();
		case 602:
			return Configuration.NTS_PUSH_ENABLE_APNS_THIRD_PARTY_DEVELOPMENT.getNotesIniName();
		case 600:
			return Configuration.NTS_PUSH_ENABLE_APNS_THIRD_PARTY_PRODUCTION.getNotesIniName();
		default:
			return null;
		}
	}
	
	/**
	 * Statistic key per provider; unknown IDs give null.
	 */
	public String getStatName(final short providerId) {
		switch (providerId) {
		case 200:
			return "Push.Sent.Manufacturer.APNS.Apple.ToDo.Production"; //$NON-NLS-1$
		case 201:
			return "Push.Sent.Manufacturer.APNS.Apple.ToDo.ProductionSandbox"; //$NON-NLS-1$
		case 210:
			return "Push.Sent.Manufacturer.APNS.Apple.Verse.Citrix.Production"; //$NON-NLS-1$
		case 211:
			return "Push.Sent.Manufacturer.APNS.Apple.Verse.Citrix.ProductionSandbox"; //$NON-NLS-1$
		case 220:
			return "Push.Sent.Manufacturer.APNS.Apple.Verse.IBM.Production"; //$NON-NLS-1$
		case 221:
			return "Push.Sent.Manufacturer.APNS.Apple.Verse.IBM.ProductionSandbox"; //$NON-NLS-1$
		case 302:
			return "Push.Sent.Manufacturer.APNS.MaaS360.Development"; //$NON-NLS-1$
		case 300:
			return "Push.Sent.Manufacturer.APNS.MaaS360.Production"; //$NON-NLS-1$
		case 602:
			return "Push.Sent.Manufacturer.APNS.ThirdParty.Development"; //$NON-NLS-1$
		case 600:
			return "Push.Sent.Manufacturer.APNS.ThirdParty.Production"; //$NON-NLS-1$
		default:
			return null;
		}
	}

	/**
	 * Unlike the other lookups this never returns null. An unknown ID yields the text followed by
	 * the number, so 999 gives "Unknown Provider ID 999".
	 */
	public String getProviderIdDescription(final short providerId) {
		switch (providerId) {
		case 200:
			return "To Do Production"; //$NON-NLS-1$
		case 201:
			return "To Do Production Sandbox"; //$NON-NLS-1$
		case 210:
			return "Verse for Citrix Production"; //$NON-NLS-1$
		case 211:
			return "Verse for Citrix Production Sandbox"; //$NON-NLS-1$
		case 220:
			return "Verse Production"; //$NON-NLS-1$
		case 221:
			return "Verse Production Sandbox"; //$NON-NLS-1$
		case 302:
			return "MaaS360 Development"; //$NON-NLS-1$
		case 300:
			return "MaaS360 Production"; //$NON-NLS-1$
		case 602:
			return "Third Party Development"; //$NON-NLS-1$
		case 600:
			return "Third Party Production"; //$NON-NLS-1$
		default:
			return "Unknown Provider ID " + providerId; //$NON-NLS-1$
		}
	}

	/**
	 * Unknown IDs reach the return after the switch and give null. Known IDs may give an empty
	 * string, which getBundleId treats as unset.
	 */
	public String getBundleIdOverride(final short providerId) {
		switch (providerId) {
		case 200:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_BUNDLEID_OVERRIDE.getString();
		case 201:
			return Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_BUNDLEID_OVERRIDE.getString();
		case 210:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_BUNDLEID_OVERRIDE.getString();
		case 211:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_BUNDLEID_OVERRIDE.getString();
		case 220:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_BUNDLEID_OVERRIDE.getString();
		case 221:
			return Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_BUNDLEID_OVERRIDE.getString();
		case 300:
			return Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_BUNDLEID_OVERRIDE.getString();
		case 302:
			return Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_BUNDLEID_OVERRIDE.getString();
		case 600:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_BUNDLEID_OVERRIDE.getString();
		case 602:
			return Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_BUNDLEID_OVERRIDE.getString();
		} // switch (providerId)
		return null;
	}

	/**
	 * @param providerId
	 * @return the configured bundle Id override if set; otherwise the uid of the
	 * certificate's subject, or null if it could not be loaded from the p12 file
	 */
	public String getBundleId(final short providerId) {
		// User can specify bundleId here in event it can't be loaded from the certificate file
		final String bundleIdOverride = getBundleIdOverride(providerId);
		// A non-empty override returns before any file access, so a bundle ID can be supplied even
		// when the keystore is missing or cannot be opened.
		if ((null != bundleIdOverride) && !bundleIdOverride.isEmpty())
			return bundleIdOverride;
		
		final String p12FileName = getKeystore(providerId);
		// Passing true logs a severe error when the file name is empty or the file is absent. The
		// method then returns null without trying to open anything.
		if (!isKeyStoreValid(providerId, p12FileName, true))
			return null;
		
		String certPassword = getKeystorePassword(providerId);
		if ((null == certPassword) || certPassword.isEmpty())
			certPassword = getKeystorePasswordDefault(providerId);

		String rv = null;

		// try-with-resources closes the stream on every path, including when load throws for a
		// wrong password or a damaged file.
		try (FileInputStream fis = new FileInputStream(new File(p12FileName))) {
			KeyStore keyStore = KeyStore.getInstance("pkcs12"); //$NON-NLS-1$
			// A null password is passed as a null char array rather than an empty one. This
			// happens for providers with neither a configured nor a built-in password.
			keyStore.load(fis, null == certPassword ? null : certPassword.toCharArray());
			Enumeration<String> aliases = keyStore.aliases();

			// Aliases are scanned in the keystore's order until one certificate's subject yields a
			// uid; later certificates are not examined.
			while ((null == rv) && aliases.hasMoreElements()) {
				X509Certificate certificate = (X509Certificate) keyStore.getCertificate(aliases.nextElement());
				X500Principal subject = certificate.getSubjectX500Principal();
				// The subject's string form is split on commas and each part on equals signs.
				// Example: "UID=abc, CN=def, O=ghi" splits into "UID=abc", " CN=def" and " O=ghi".
				// The first part trims and splits into "UID" and "abc", the name matches ignoring
				// case, and rv becomes "abc".
				String[] subjectArray = subject.toString().split(","); //$NON-NLS-1$
				for (String s : subjectArray) {
					String[] str = s.trim().split("="); //$NON-NLS-1$
					// At least two parts are required, so a fragment without an equals sign is
					// skipped. If the value holds further equals signs, only the text up to the
					// next one is kept.
					if (2 <= str.length && "uid".equalsIgnoreCase(str[0].trim())) { //$NON-NLS-1$
						rv = str[1].trim();
						break;
					}
				}
			}
		} catch (Exception e) {
			// Any exception, such as from a wrong password or from an alias without a certificate,
			// is logged here. rv then holds whatever was found before the failure, normally null.
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNS", "getBundleId", 982, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"Could not get the bundle Id (subject's uid) from " + p12FileName, e); //$NON-NLS-1$
		}
		return rv;
	}

	// ********************************************
	// ********* Provider ID Specfic End **********
	// ********************************************
	
	public void printStatus(final AbstractAddinCommand tellCmd) {
		// Writes a header and the subclass's own description, then, if started, a per-provider
		// report, the certificate dates and the delay queue's status. Output is flushed after each
		// section.
		tellCmd.printMessage("########## Connection Notification Sender APNS (" + new Date() + ") ##########"); //$NON-NLS-1$ //$NON-NLS-2$
		printStatusDescription(tellCmd);
		tellCmd.flushOutputStream();

		// Everything below is skipped when startup has not run or shutdown has cleared the queue
		// runnable, so a stopped sender prints only the header and the subclass description.
		if (null != notificationMessageDelayQueueRunnable) {
			// The ten provider IDs reported; their order here is the print order within each pass.
			final short[] providerIdArr = { AlertConstants.PROVIDER_ID_APNS_APPLE_TODO_PRODUCTION, AlertConstants.PROVIDER_ID_APNS_APPLE_TODO_PRODUCTION_SANDBOX, AlertConstants.PROVIDER_ID_APNS_APPLE_VERSE_CITRIX_PRODUCTION, AlertConstants.PROVIDER_ID_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX, AlertConstants.PROVIDER_ID_APNS_APPLE_VERSE_IBM_PRODUCTION, AlertConstants.PROVIDER_ID_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX, AlertConstants.PROVIDER_ID_APNS_MAAS360_DEVELOPMENT, AlertConstants.PROVIDER_ID_APNS_MAAS360_PRODUCTION, AlertConstants.PROVIDER_ID_APNS_THIRD_PARTY_DEVELOPMENT, AlertConstants.PROVIDER_ID_APNS_THIRD_PARTY_PRODUCTION };
			// Pass 0 prints enabled providers and pass 1 disabled ones. The condition below prints
			// each provider only in the pass matching its enable state as read in that pass.
			for (int pass = 0; pass < 2; pass++) {
				tellCmd.printMessage(""); //$NON-NLS-1$
				tellCmd.printMessage("-- " + (0 == pass ? "Enabled" : "Disabled") + " (" + new Date() + ") --"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				for (final short providerId : providerIdArr) {
					// A null user ID is passed, so for 200, 210 and 220 the state shown is
					// whatever Gatekeeper returns with no user.
					final boolean isEnabled = getEnabled(providerId, null);
					// false suppresses error logging, since a missing file is reported in the
					// status line instead.
					final boolean isKeyStoreValid = isKeyStoreValid(providerId, getKeystore(providerId), false);
					final String notesIniName = getEnabledNotesIniParameterName(providerId);
					StringBuilder sb = new StringBuilder(512);
					if ((isEnabled && (0 == pass)) || (!isEnabled && (1 == pass))) {
						sb.append(getProviderIdDescription(providerId));
						// An enabled provider whose keystore file is missing is reported as
						// misconfigured, and the connection details are skipped. A disabled
						// provider with a missing file goes to the else branch and is listed as
						// having no connection.
						if (isEnabled && !isKeyStoreValid) {
							sb.append(": Enabled"); //$NON-NLS-1$
							if (null != notesIniName)
								sb.append(" via ").append(notesIniName); //$NON-NLS-1$
							sb.append(" but misconfigured because file \"").append(getKeystore(providerId)).append("\" does not exist"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						else {
							final boolean isProviderIdActive = isProviderIdActive(providerId);
							// Example: enabled and active with a proxy gives "<description>:
							// Connection to <server> on port <port> via proxy server <proxy> on
							// port <proxyPort> is active and is enabled via <setting>". Enabled
							// but inactive gives "<description>: No connection to <server> on port
							// <port>, but it is enabled via <setting>".
							if (isEnabled && isProviderIdActive)
								sb.append(": Connection to "); //$NON-NLS-1$
							else
								sb.append(": No connection to "); //$NON-NLS-1$
							sb.append(getServer(providerId));
							sb.append(" on port ").append(getServerPort(providerId)); //$NON-NLS-1$
							final String proxyServer = getProxyServer(providerId);
							if ((null != proxyServer) && !proxyServer.isEmpty()) {
								sb.append(" via proxy server ").append(proxyServer); //$NON-NLS-1$
								sb.append(" on port ").append(getProxyPort(providerId)); //$NON-NLS-1$
							}
							if (isEnabled) {
								if (!isProviderIdActive)
									sb.append(", but it is enabled"); //$NON-NLS-1$
								else {
									sb.append(" is active"); //$NON-NLS-1$
									// " and is enabled" is added only when a setting name exists,
									// because that name completes the phrase further down.
									if (null != notesIniName)
										sb.append(" and is enabled"); //$NON-NLS-1$
								}
							}
							else {
								sb.append(" because it is disabled"); //$NON-NLS-1$
							}
							if (null != notesIniName)
								sb.append(" via ").append(notesIniName); //$NON-NLS-1$
						}
						tellCmd.printMessage(sb.toString());
					}
				}
			}
			
			tellCmd.printMessage(""); //$NON-NLS-1$
			tellCmd.printMessage("-- Certificate Validity Dates (" + new Date() + ") --"); //$NON-NLS-1$ //$NON-NLS-2$
			tellCmd.flushOutputStream();
			// Certificate dates use the same password fallback as getBundleId. Providers with no
			// file name, or whose file is missing, print nothing.
			for (final short providerId : providerIdArr) {
				String certPassword = getKeystorePassword(providerId);
				if ((null == certPassword) || certPassword.isEmpty())
					certPassword = getKeystorePasswordDefault(providerId);
				printStatusCertificateValidityDates(tellCmd, getProviderIdDescription(providerId), getKeystore(providerId), certPassword);
			}
			
			tellCmd.printMessage(""); //$NON-NLS-1$
			tellCmd.flushOutputStream();
			notificationMessageDelayQueueRunnable.printStatus(tellCmd);
		} // if (null != notificationMessageDelayQueueRunnable)
	}
	
	/**
	 * Prints the notBefore and notAfter dates. Nothing is printed when the name is empty, the file
	 * is absent, or the keystore has no aliases.
	 */
	private void printStatusCertificateValidityDates(final AbstractAddinCommand tellCmd, final String providerIdDescription, final String keyStoreName, final String password) {
		if ((null == keyStoreName) || keyStoreName.isEmpty())
			return;
		File f = new File(keyStoreName);
		if (!f.exists())
			return;
		FileInputStream fis = null;
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12"); //$NON-NLS-1$
			fis = new FileInputStream(keyStoreName);
			// A wrong password or an unreadable file throws here. The error is both logged and
			// printed to the command's output, so the report names the file that failed.
			keyStore.load(fis, null == password ? null : password.toCharArray());
			// Only the first certificate is reported
			for (final Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
				final String alias = aliases.nextElement();
				final X509Certificate certificate = (X509Certificate)keyStore.getCertificate(alias);
				tellCmd.printMessage(providerIdDescription + ": " + f.getAbsolutePath() + " is valid from " + certificate.getNotBefore() + " to " + certificate.getNotAfter() + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				break;
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNS", //$NON-NLS-1$ //$NON-NLS-2$
						"printStatusCertificateValidityDates", 1162, 0, //$NON-NLS-1$
						"Failed to access APNS certificate file " + f.getAbsolutePath(), ex); //$NON-NLS-1$
			tellCmd.printMessage("Failed to access APNS certificate file " + f.getAbsolutePath()); //$NON-NLS-1$
		}
		finally {
			// The stream is closed by hand, and a close failure is ignored because the dates have
			// already been printed or the error reported.
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * @return false if the sender has not been started
	 * @see #startup()
	 */
	public boolean sendMessage(long timeFromNow, final NTSServletResponseSerializable sRes) {
		// A null queue runnable means startup has not run or shutdown has; the message is then
		// dropped and false returned, so callers can tell it was not queued.
		if (null == notificationMessageDelayQueueRunnable)
			return false;
		// The queue holds the message until its delay has passed, then passes it to
		// processDequeuedObject.
		return notificationMessageDelayQueueRunnable.enqueueObject(timeFromNow, sRes);
	}
	
	// ********************************************
	// ********* Useful Inner Classes Begin *******
	// ********************************************
	
	final class NotificationDelayQueueRunnable extends DelayQueueDequeueRunnable implements WallClock.Alarmable {

		/**
		 * Set by alarmShutdown. Once true, alarmCallback stops re-arming the feedback alarm after
		 * its current run.
		 */
		private boolean bShutdown = false;

		public NotificationDelayQueueRunnable() {
			super("APNS-DelQ");
		}

		@Override
		public void shutdown(long msTimeToWait) {
			// Stopping the subclass's services runs on its own thread, so a stopServicesImpl that
			// hangs delays shutdown only by the join budget. If that thread has not finished, it
			// is left running.
			StopServicesAPNSThread ssapnst = new StopServicesAPNSThread();
			ssapnst.start();
			// The join budget is half of msTimeToWait, at least 1000 ms, spent in one-second
			// joins. Example: 5000 gives 2500, and the loop runs three times (2500, 1500, 500
			// remaining) for at most about 3000 ms. Once the thread ends, each join returns at
			// once, so the rest of the loop passes quickly.
			long joinTimeRemaining = Math.max(1000, msTimeToWait / 2);
			while (0 < joinTimeRemaining) {
				try {
					ssapnst.join(1000);
					joinTimeRemaining -= 1000;
				} catch (InterruptedException e) {
					break;
				}
			}
			// The feedback alarm is disarmed before the base queue stops, so a callback already
			// running does not schedule another.
			this.alarmShutdown();
			super.shutdown(msTimeToWait);
		}

		@Override
		public void run() {
			// The suffix marks the pool thread running this queue in thread names seen in logs and
			// dumps.
			Thread.currentThread().setName(Thread.currentThread().getName() + "[APNS]");
			// Calling alarmCallback directly does the first feedback check and arms the recurring
			// alarm before control passes to the base run().
			this.alarmCallback();
			super.run();
		}

		@Override
		public void processDequeuedObject(Object obj) {
			// The queue hands back plain Objects. Entries enqueued through sendMessage are
			// NTSServletResponseSerializable, so the cast holds for messages from that path.
			final NTSServletResponseSerializable sRes = (NTSServletResponseSerializable) obj;

			// A null entry is logged and skipped, and the queue thread carries on with the next
			// message.
			if (null == sRes) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.servlet", //$NON-NLS-1$
						"ConnectionNotificationSenderAPNS$NotificationDelayQueueRunnable", "processDequeuedObject", //$NON-NLS-1$ //$NON-NLS-2$
						1292, 0, "NTSServletResponseSerializable was null and never should be"); //$NON-NLS-1$
				return;
			}

			// Each message gets its own runnable on a push pool thread tagged with that message's
			// user and device.
			SendMessageRunnable smr = new SendMessageRunnable(sRes);
			// When this thread kicks off the child SendMessageRunnable, the
			// notificationMessageDelayQueueRunnable immediately returns to
			// the queue to wait for the next message
			ThreadPool.getInstance().run(
				ThreadPool.THREAD_TYPE_PUSH,
				sRes.userId,
				sRes.deviceId,
				"Send APNS message",
				null,
				false,
				smr,
				null, null);
		}

		@Override
		public void alarmCallback() {
			// Senders whose usesFeedbackService returns false, as the base default does, never arm
			// the alarm, so this callback then runs only once, from run().
			if (!ConnectionNotificationSenderAPNS.this.usesFeedbackService()) {
				// No feedback service, so no alarm is needed
				return;
			}
			// The finally block re-arms the alarm even if the feedback work throws, so one failure
			// does not end the periodic schedule.
			try {
				ConnectionNotificationSenderAPNS.this.feedbackAlarmCallbackImpl();
			} finally {
				// Use a short delay (in seconds) until loading has completed
				if (!bShutdown) {
					// The delay is getMinFeedbackInterval() times 60 once loading has completed,
					// else 10. With the default of 1440 minutes this is 86400 seconds, one day.
					WallClock.getInstance().addAlarm("APNSFeedback", //$NON-NLS-1$
							MainTaskUtil.loadCompleted ? ConnectionNotificationSenderAPNS.this.getMinFeedbackInterval() * 60 : 10, this);
				}
			}
		}

		@Override
		public void alarmShutdown() {
			bShutdown = true;
		}
	}

	// Abstraction to reduce if statement clutter
	protected void logMessage(final NTSServletResponseSerializable sRes) {
		// Logs only when sRes is non-null, logging is on for that user, the user is not
		// "Anonymous" in any letter case, and the response targets a specific device.
		if (null != sRes && SyncMLLogger.isLogging(sRes.userId) && !"Anonymous".equalsIgnoreCase(sRes.userId)
				&& sRes.isDeviceIdSpecific) {
			// Compute the derived values before logging
			sRes.calculateValues();

			SyncMLLogger.log(sRes.userId, sRes.deviceId, sRes.logKey, "", false, SyncMLLogger.DOCUMENT_TYPE_SYNCML, null, null, sRes, true);
		}
	}

	/**
	 * Removes the manufacturer push address from a device's listener and resets its provider ID to
	 * 200; manufacturerAddress is used only in the log message. With no stored record for the user
	 * and device, the passed listener is changed and saved straight to the store. Otherwise the
	 * stored record is changed and handed to PushServer.setListener.
	 */
	void listenerCleanup(final Listener listener, final String manufacturerAddress) {
		final Listener existingListener = ListenerStore.getInstance().getRecord(listener.getUserID(),
				listener.getDeviceName());
		if (null == existingListener) {
			final DeviceType devType = listener.getDeviceTypeFromUserCacheManager();
			// Statistics are decremented under the old notification type and incremented after the
			// change, so the counts move from the old type to the new one without double counting.
			listener.decStatTypes(devType);
			// Clear the manufacturer notification bit; fall back to type 4 if nothing remains
			byte newNotificationType = (byte) (listener.getNotificationType() & ~PushConstants.TYPE_MANUFACTURER);
			if (PushConstants.TYPE_NONE == newNotificationType)
				newNotificationType = PushConstants.TYPE_HTTP;
			listener.setNotificationType(newNotificationType);
			listener.setManufacturerAddress(null);
			listener.setManufacturerProviderId(AlertConstants.PROVIDER_ID_APNS_APPLE_TODO_PRODUCTION);
			listener.incStatTypes(devType);
			// The record is saved to ListenerStore directly only in this branch; the other branch
			// goes through PushServer.setListener.
			ListenerStore.getInstance().saveRecord(listener);
			if (XLog.isLoggable(XLog.FINEST)) {
				final String message = "Removed manufacturer address " + manufacturerAddress + " from database only listener: " + //$NON-NLS-1$ //$NON-NLS-2$
					listener.toString(true);
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNS", "listenerCleanup", 1364, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					message);
			}
		} else {
			// Dirty bits are sampled before the edits, so setListener receives true only when
			// these edits changed them.
			final int existingDirtyBits = existingListener.getDirtyBits();
			final DeviceType devType = existingListener.getDeviceTypeFromUserCacheManager();
			existingListener.decStatTypes(devType);
			// Same bit clearing and fallback as the branch above, applied to the stored listener.
			byte newNotificationType = (byte) (existingListener.getNotificationType() & ~PushConstants.TYPE_MANUFACTURER);
			if (PushConstants.TYPE_NONE == newNotificationType)
				newNotificationType = PushConstants.TYPE_HTTP;
			existingListener.setNotificationType(newNotificationType);
			existingListener.setManufacturerAddress(null);
			existingListener.setManufacturerProviderId(AlertConstants.PROVIDER_ID_APNS_APPLE_TODO_PRODUCTION);
			existingListener.incStatTypes(devType);
			PushServer.getInstance().setListener(existingListener, "removed manufacturer address from listener",
					existingDirtyBits != existingListener.getDirtyBits());
			if (XLog.isLoggable(XLog.FINEST)) {
				final String message = "Removed manufacturer address " + manufacturerAddress + " from existing listener: " + //$NON-NLS-1$ //$NON-NLS-2$
					 existingListener.toString(true);
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNS", "listenerCleanup", 1386, 0, message); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}
	
	/**
	 * Runs on a push pool thread for one message. Each guard returns early and logs at its own
	 * level, and the finally block logs the elapsed time on every exit path, including an
	 * exception from sendMessageRunnableImpl.
	 */
	protected class SendMessageRunnable implements Runnable {

		protected final NTSServletResponseSerializable sRes;

		public SendMessageRunnable(final NTSServletResponseSerializable sRes) {
			this.sRes = sRes;
		}

		@Override
		public void run() {
			final long timeStart = System.currentTimeMillis();
			try {
				if (null == sRes) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.servlet", //$NON-NLS-1$
								"ConnectionNotificationSenderAPNS$SendMessageRunnable", "run", 1416, 0, //$NON-NLS-1$ //$NON-NLS-2$
								"NTSServletResponseSerializable was null and never should be"); //$NON-NLS-1$
					return;
				}

				// A pending server quit drops the message before the listener store is consulted.
				if (Dispatch.isQuitRequested()) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.servlet", //$NON-NLS-1$
								"ConnectionNotificationSenderAPNS$SendMessageRunnable", "run", 1421, 0, "Quit requested"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					return;
				}

				// If a listener for this device record doesn't exist, then get
				// the heck out of here
				final Listener listener = ListenerStore.getInstance().getRecord(sRes.userId, sRes.deviceId);
				// With no stored listener for this user and device nothing is sent. The listener
				// found here is the one passed to sendMessageRunnableImpl.
				if (null == listener) {
					if (XLog.isLoggable(XLog.FINE)) {
						final String message = "No listener exists for user " + sRes.userId + " and device " + sRes.deviceId + //$NON-NLS-1$ //$NON-NLS-2$
							", so no APNS push message will be sent"; //$NON-NLS-1$
						XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNS$SendMessageRunnable", //$NON-NLS-1$ //$NON-NLS-2$
								"run", 1427, 0, //$NON-NLS-1$
								message);
					}
					return;
				}

				// If the providerId is invalid, then get the heck out of here
				if (!ConnectionNotificationSenderAPNS.this.isProviderIdValid((short) sRes.manufacturerProviderId)) {
					if (XLog.isLoggable(XLog.WARNING)) {
						final String message = "Provider Id " + sRes.manufacturerProviderId + //$NON-NLS-1$ 
							" is invalid, so no APNS push message will be sent for user " + sRes.userId + " and device " + //$NON-NLS-1$ //$NON-NLS-2$
							sRes.deviceId;
						XLog.zIMPLwarning("com.pelrara.sync.servlet", //$NON-NLS-1$
								"ConnectionNotificationSenderAPNS$SendMessageRunnable", "run", 1433, 0, //$NON-NLS-1$ //$NON-NLS-2$
								message);
					}
					return;
				}
				// If the providerId is disabled, then get the heck out of here
				if (!ConnectionNotificationSenderAPNS.this.getEnabled((short) sRes.manufacturerProviderId, sRes.userId)) {
					if (XLog.isLoggable(XLog.FINER)) {
						final String message = "Provider Id " + sRes.manufacturerProviderId + //$NON-NLS-1$ 
							" is disabled, so no APNS push message will be sent for user " + sRes.userId + " and device " + //$NON-NLS-1$ //$NON-NLS-2$
							sRes.deviceId;
						XLog.zIMPLfiner("com.pelrara.sync.servlet", //$NON-NLS-1$
								"ConnectionNotificationSenderAPNS$SendMessageRunnable", "run", 1440, 0, //$NON-NLS-1$ //$NON-NLS-2$
								message);
					}
					return;
				}

				// Reached only when every check above has passed; the subclass does the actual
				// send.
				sendMessageRunnableImpl(sRes, listener);
			}
			finally {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.servlet", //$NON-NLS-1$
							"ConnectionNotificationSenderAPNS$SendMessageRunnable", "run", 1450, 0, //$NON-NLS-1$ //$NON-NLS-2$
							"Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");  //$NON-NLS-1$//$NON-NLS-2$
				}
			}
		}

	}

	/**
	 * Runs stopServicesImpl once and ends. Any exception is logged rather than propagated, so a
	 * failure while stopping does not escape this thread.
	 */
	protected class StopServicesAPNSThread extends Thread {
		
		@Override
		public void run() {
			// The time suffix gives each stop-services thread a distinct name across repeated
			// shutdowns.
			setName(THREAD_NAME_STOP_SERVICES + "_" + StringUtil.getCurrentTimeString(true)); //$NON-NLS-1$
			final long timeStart = System.currentTimeMillis();
			try {
				stopServicesImpl();
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNS$StopServicesAPNSThread", "run", 1475, 0, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			} finally {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNS$StopServicesAPNSThread", "run", 1479, 0, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
		}
		
	}

	// ********************************************
	// ********** Useful Inner Classes End ********
	// ********************************************

}

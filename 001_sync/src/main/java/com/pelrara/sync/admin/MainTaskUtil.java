package com.pelrara.sync.admin;

import com.pelrara.sync.caf.admin.CAFAdmin;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import lotus.notes.internal.MessageQueue;

/**
 * These are static goodies for the main task that I use in he AdminHandler and AdminTask during my
 * explorations of the Main task codespace.
 * <P>
 * TODO: Where should some of these live? Maybe in separate classes, maybe static inner classes, maybe
 * another package called static utilities...
 */
public final class MainTaskUtil {
	/** Utility uses only - no instances! */
	private MainTaskUtil() {
	}

	/** Did initialize */
	public static boolean started = false;
	
	public static boolean alreadyStarted = false;
	
	public static boolean restartNeeded = false;

	/** Have we gotten to End Initialize yet? */
	public static boolean loadCompleted = false;

	/** Did user request halt/unload/shutdown? */
	public static boolean stopRequested = false;
	
	/** Did we quit accepting messages? */
	public static boolean quitCompleted = false;
	
	/** The System time at which TST first started. */
	public static long startTime = System.currentTimeMillis();

	/** save off the system times in millis when last loaded. */
	static long loadCompletedTime = 0;
	
	/** trustedServer configuration parameter supported */
	public static boolean trustedServerSupported = false;
	

	public static boolean runningJunit = false;
	
    public static String localDirectoryDatabaseName = "names.nsf";
	
	/** Name of the main thread */
	public static final String THREAD_NAME_MAIN = "main";

	
	/**
	 * Time units in milliseconds, except ONE_HOUR_IN_SECONDS; ONE_DAY is 24 * ONE_HOUR, so
	 * 86400000.
	 */
	public static final long ONE_SECOND = 1000;
	public static final long ONE_MINUTE = 60000;
	public static final long ONE_HOUR = 3600000;
	public static final long ONE_HOUR_IN_SECONDS = 3600;
	public static final long ONE_DAY = 86400000;

	/**
	 * Step count shown as the "N" in "X of N steps remain"; keep it in line with the starting
	 * value of the Initialized.State stat.
	 */
	public static final int INITIALIZE_STATE_MAX = 41;
	
	// These good ol' C constants in Java again...
	public static final int MQ_MAX_MSGSIZE = 256;
	public static final int MQ_WAIT_FOR_MSG = 1;
	public static final int MQ_OPEN_DO_NOT_CREATE = 0;
	public static final int MQ_OPEN_CREATE = 1;
	public static final int ERR_MQ_TIMEOUT = 1119;
	public static final int PKG_MISC = 1024;
	/**
	 * Error codes are a package base plus an offset, e.g. ERR_NO_SUCH_MQ = 1024 + 98 = 1122.
	 */
	public static final int ERR_NO_SUCH_MQ = PKG_MISC + 98;
	public static final int ERR_MQ_QUITTING = PKG_MISC + 102;
	/**
	 * PKG_SERVER6 = 9216 + 3136 = 12352, so ERR_HELP_RESTART_TASK = 12378.
	 */
	public static final int PKG_SERVER6 = 9216 + 3136;
	public static final int ERR_HELP_RESTART_TASK = PKG_SERVER6 + 26;

	/** A reusable message queue ... */
	static MessageQueue msgQueue = null;
	/** The task ID which the message queue was created with ... */
	static int taskID = 0;


// IF YOU CHANGE ANYTHING HERE, YOU MUST CHANGE package.properties NTS_Display_Name #################	
// IF YOU CHANGE ANYTHING HERE, YOU MUST CHANGE package.properties NTS_Display_Name #################	
	/** Addin and display names; defaults until loaded from the message resources. */
	static String addinName = "TRAVELER";
	static String displayName = "TRAVELER";
// IF YOU CHANGE ANYTHING HERE, YOU MUST CHANGE package.properties NTS_Display_Name #################	
// IF YOU CHANGE ANYTHING HERE, YOU MUST CHANGE package.properties NTS_Display_Name #################
	
	static CAFAdmin adminForCAF = null;
	static TSSAdminWrapper adminForTSS = null;
	static int notesIniSequenceNumber = -1;
	
	/** Name of the last coverage file generated */
	static String emmaCoverageFilename = null;


	static {
		// If a message lookup throws, the names set before the failure remain and the class still
		// loads; addinName may already be updated while displayName keeps its default.
		try {
			addinName = MsgResource.getMessage("NTS_AddinName");
			// The trailing ": " lets the display name be used directly as a console prefix.
			displayName = MsgResource.getMessage("NTS_Display_Name") + ": ";
		} catch (Exception x) {
			System.err.println("Error at Main Task Startup " + x.toString());
			x.printStackTrace();
		}
	}

	
	public static long getStartTime() {
		return startTime;
	}

	public static long getDaysRun() {
		// Whole days only, truncated: 47 hours of uptime gives 1.
		return (System.currentTimeMillis() - startTime) / ONE_DAY;
	}

	public static long getHoursRun() {
		return (System.currentTimeMillis() - startTime) / ONE_HOUR;
	}

	public static long getMinutesRun() {
		return (System.currentTimeMillis() - startTime) / ONE_MINUTE;
	}

	public static long getSecondsRun() {
		return (System.currentTimeMillis() - startTime) / ONE_SECOND;
	}

	public static long getMillisRun() {
		return (System.currentTimeMillis() - startTime);
	}

	/**
	 * Days have no larger unit to wrap into, so this is the same value as getDaysRun.
	 */
	public static long getDaysRunModulo() {
		return (System.currentTimeMillis() - startTime) / ONE_DAY;
	}

	public static long getHoursRunModulo() {
		// Hours past the last full day: 50 hours of uptime gives 2, shown with the day count for
		// "2 days 2 hours".
		return ((System.currentTimeMillis() - startTime) / ONE_HOUR) % 24;
	}

	public static long getMinutesRunModulo() {
		return ((System.currentTimeMillis() - startTime) / ONE_MINUTE) % 60;
	}

	public static long getSecondsRunModulo() {
		return ((System.currentTimeMillis() - startTime) / ONE_SECOND) % 60;
	}

	public static long getMillisRunModulo() {
		// Milliseconds past the last whole second, 0 to 999.
		return ((System.currentTimeMillis() - startTime)) % ONE_SECOND;
	}

	public static long getLoadCompletedTime() {
		return loadCompletedTime;
	}
	
	/**
	 * These are statuts messages seen on the domino console when running "show task".<br>
	 * Example:   <Name> 617) Active, up 0 days 20 hours 34 minutes, Push Users Online=108/158, DSync Reqs=17, PSync Reqs=200 (and 0 min ago)
	 * @return A formatted status string for the server console.
	 */
	public static String getStatusMessage(final String msgId) {
		// Totals are summed over every sync status postfix, so the counts cover all result codes,
		// not only successes.
		StringBuilder msg = new StringBuilder(256);
		long usersTotal = Stats.getStat("Push.Users.Total").getLongValue();
		long usersOnline = Stats.getStat("Push.Users.Online").getLongValue();
		int dsCountTotal = 0;
		int psCountTotal = 0;
		long[] dsCount = new long[Stats.SYNC_STATUS_POSTFIXES.length];
		long[] psCount = new long[Stats.SYNC_STATUS_POSTFIXES.length];

		for (int i = 0; i < (Stats.SYNC_STATUS_POSTFIXES.length); i++) {
			int rc = Stats.SYNC_STATUS_POSTFIXES[i];
			dsCount[i] = Stats.getStat("DeviceSync.Count." + rc).getLongValue();
			// The long counts are added into int totals and so can overflow on very large stat
			// values.
			dsCountTotal += dsCount[i];
			psCount[i] = Stats.getStat("PrimeSync.Count." + rc).getLongValue();
			psCountTotal += psCount[i];
		}
		
		Object objects[] = { usersOnline,
			usersTotal,
			dsCountTotal,
			psCountTotal };

		// A null msgId gives the default active-status text followed by the NTS_ADMN_805 counters.
		if ((null == msgId) || ("NTS_ADMN_803".equals(msgId))) {
			msg.append(MsgResource.getMessage("NTS_ADMN_803", objects)).append(' ');
			msg.append(MsgResource.getMessage("NTS_ADMN_805", objects));
		} else if (msgId.startsWith(MsgResource.getMessage("NTS_ADMN_800"))) {
			// Initialization progress message, shown as is
			msg.append(msgId);
		} else if (msgId.startsWith("NTS_")) {
			// Any other resource key is formatted with the same four counters: online users, total
			// users, device syncs, prime syncs.
			msg.append(MsgResource.getMessage(msgId, objects));
		} else {
			// Free text is shown as given, with the standard counters appended.
			msg.append(msgId).append(' ').append(MsgResource.getMessage("NTS_ADMN_805", objects));
		}

		return msg.toString();
	}

	
	public static void updateStatus(final String msgId) {
		// Under JUnit there is no MainTask to update, so the status is only logged.
		if (runningJunit) {
			if (XLog.isLoggable(XLog.FINE) ) {
				XLog.zIMPLfine("com.pelrara.sync.admin","MainTaskUtil","updateStatus",240,0,"JUnit Updating Domino Status with '"+getStatusMessage(msgId)+"'");
			}
		} else {
			MainTask mainTask = MainTask.getInstance();
			mainTask.updateStatus(msgId, false);
		}
	}

	/**
	 * This is like the updateStatus routine a few lines above, but
	 * adds the message as it gets called, and the name of the method which called me.
	 * <p>
	 * It also attempts to keep track of the changes during initialization.
	 * 
	 * @param additionalData Any data you want to put as part of the message on the server console when TST is doing <code>show task</code>
	 * @param bDecrementCount TRUE if you want to decrement the initialization count.
	 */
	public static void setInitializationStatusMessage(final String additionalData, boolean bDecrementCount) {
		StackTraceElement stackEltOrig = null;
		StackTraceElement stackEltPrev = null; // previous, that is, the one before the one whose method name
												// equals this method.
		StackTraceElement[] stackElts = Thread.currentThread().getStackTrace();
		// Finds this method's own frame; the next frame is its caller, whose file, method and line
		// go in the message. If this method is the last frame, no location is added.
		for (int i = 0; i < stackElts.length; i++) {
			stackEltOrig = stackElts[i];
			if ("setInitializationStatusMessage".equalsIgnoreCase(stackEltOrig.getMethodName())
			&&				  (i < (stackElts.length - 1))) {
				stackEltPrev = stackElts[i + 1];
				break;
			} else {
				stackEltOrig = null;
			}
		}

		// Format a message "NTS_ADMN_800 X of N steps remain.(additionalData) At XXX.YYY#ll"
		StringBuilder msg = new StringBuilder(MsgResource.getMessage("NTS_ADMN_800"));
		// '... x of N steps remain.'
		msg.append(' ').append(Stats.getStat("Initialized.State").getLongValue()).append(" of ");
		msg.append(INITIALIZE_STATE_MAX).append(" steps remain.");
		// '...(additionalData)'
		if (null != additionalData) {
			msg.append('(').append(additionalData).append(')');
		}
		// '... At XXX.YYY#LINE'
		if (null != stackEltPrev) {
			String location = stackEltPrev.getFileName() + '.' + stackEltPrev.getMethodName() + '#' + stackEltPrev.getLineNumber();
			msg.append(" At ").append(location);
			// The last location is kept as a stat, so it is still visible after the console status
			// changes.
			Stats.setStat("Initialized.Location", location);
		}

		if (bDecrementCount) {
			// The decrement runs after the message is built, so the change shows only in the next
			// status message.
			Stats.dec("Initialized.State", true);
		}
		
		if (XLog.isLoggable(XLog.FINE) ) {
			XLog.zIMPLfine("com.pelrara.sync.admin","MainTaskUtil","setInitializationStatusMessage",292,0, "Current Initialized.State is "+Stats.getStat("Initialized.State").getLongValue()+" for location "+Stats.getStat("Initialized.Location")+" msg="+msg);
		}

		MainTaskUtil.updateStatus(msg.toString());

	}
	

	/**
	 * Sleeps for the requested number of milliseconds in one second intervals, stopping early if quit is requested.
	 * @param msecs
	 * @return true if the full time was slept without interruption
	 */
	public static boolean sleep(int msecs)	{
		
		boolean completedNormally = false;
		int iRemaining = msecs;
		try {
			while (iRemaining > 0 && Dispatch.isQuitRequested() == false) {
				// Sleeps in steps of at most a second so a quit request is noticed within about
				// one second.
				Thread.sleep(Math.min(1000, iRemaining));
				// Subtracts a full second even on a shorter last step; iRemaining only ends at or
				// below zero.
				iRemaining -= 1000;
			}
			// False when quit stopped the loop early; an interrupt also leaves it false.
			completedNormally = (iRemaining <= 0);
		} catch (InterruptedException e) {}
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin","MainTaskUtil","sleep",322,0,
					"completedNormally="+completedNormally+", quit requested="+Dispatch.isQuitRequested());
		}

		return completedNormally;
	}

}

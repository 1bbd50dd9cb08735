package com.pelrara.sync.logging;

import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.servlet.ConnectionHTTPSender;
import com.pelrara.sync.servlet.ConnectionManager;
import com.pelrara.sync.servlet.NTSServletRemoteLogSerializable;
import com.pelrara.sync.tprm.TPRHandlerExit;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.IAlreadyLogged;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.NotesException;

import org.slf4j.LoggerFactory;

/**
 * Top level class with static methods for all Notes Traveler Server logging.
 * 
 */
public final class XLog {

	//
	// STATIC MEMBERS FOR LOG LEVELS
	//

	/**
	 * Primary (main) debug tracing. Recommended that calls using
	 * {@link #FINE} are guarded by a
	 * {@code XLog.isLoggable(XLog.FINE)} test, as shown in the following
	 * example:
	 * 
	 * <blockquote><code>
	 * if (XLog.isLoggable(XLog.FINE)) { <br>
	 * &nbsp;&nbsp; XLog.fine(Thread.currentThread().getName() + and so on); <br>
	 * }
	 * </code></blockquote>
	 */
	public final static Level FINE = Level.FINE;

	/**
	 * Secondary method-level entry and exit debug tracing. Recommended that
	 * calls using {@link #FINER} are guarded by a
	 * {@code XLog.isLoggable(XLog.FINER)} test, as shown in the following
	 * example:
	 * 
	 * <blockquote><code>
	 * if (XLog.isLoggable(XLog.FINER)) { <br>
	 * &nbsp;&nbsp; XLog.finer(Thread.currentThread().getName() + and so on); <br>
	 * }
	 * </code></blockquote>
	 */
	public final static Level FINER = Level.FINER;

	/**
	 * Tertiary method-level entry and exit debug tracing. Recommended that calls
	 * using {@link #FINEST} are guarded by a
	 * {@code XLog.isLoggable(XLog.FINEST)} test, as shown in the following
	 * example:
	 * 
	 * <blockquote><code>
	 * if (XLog.isLoggable(XLog.FINEST)) { <br>
	 * &nbsp;&nbsp; XLog.finest(Thread.currentThread().getName() + and so on); <br>
	 * }
	 * </code></blockquote>
	 */
	public final static Level FINEST = Level.FINEST;

	/**
	 * Usage statistics. Non-translated.
	 */
	public final static Level USAGE = Level.INFO;

	/**
	 * Severe errors. Translated.
	 */
	public final static Level SEVERE = Level.SEVERE;

	/**
	 * Warnings. Translated.
	 */
	public final static Level WARNING = Level.WARNING;

	/**
	 * Informational messages. Translated.
	 */
	public final static Level INFO = Level.INFO;


	private static final String UNKNOWN = "?";

	private static final ThreadLocal<UserLoggingContext> logContext = new ThreadLocal<UserLoggingContext>() {
	
		@Override protected UserLoggingContext initialValue() {
	
			return new UserLoggingContext();
		}
	};

	// - Messages

	private static ResourceBundle messageBundle = null;

	// - Other

	private static XLogManager xlm = null;
	private static Logger xlogger = null;
	/**
	 * This is the frame index of the caller in calculateUnknowns. Adding a wrapper layer between a
	 * public method and calculateUnknowns means raising this value.
	 */
	private static final int STACK_OFFSET = 2;

	// - For stats in STATS.INI

	private static int errorCount = 0;
	private static int warningCount = 0;
	private static final Object LOCK_COUNTS = new Object();

	private static List<XLogRecord> listQueuedRecords = Collections.synchronizedList(new ArrayList<XLogRecord>());
	
	/** Initially set to false, set to true once listQueuedRecords are logged to the Domino console */
	private static boolean areQueuedRecordsLoggedToConsole = false;

	static {

		try {

			messageBundle = ResourceBundle.getBundle("NTSMessages");
		}
		catch (MissingResourceException mre) {

			messageBundle = null;
			System.err.println("Resource bundle NTSMessages not found");
		}
	}

	/**
	 * Constructor. For internal use only.
	 * 
	 */
	private XLog() {}

	/**
	 * Initialize logging during startup.
	 * 
	 */
	public static void initialize() {
		
		long count = 0;
		
		// Holding the list's monitor blocks other threads that drain or iterate the queue while
		// the logger is switched. flush() re-enters this lock safely because Java monitors are
		// reentrant.
		synchronized (listQueuedRecords) {
			
			// xlogger is assigned only after the queue has drained. Until then isInitialized()
			// stays false, so concurrent doLog calls keep queuing rather than writing ahead of
			// older records.
			xlm = XLogManager.getInstance();		
			Logger _xlogger = xlm.getActivityLogger();
			
			// Log the records that were queued up prior to XLog initialization
			count += processListQueuedRecords(_xlogger);

			// Publishing the logger is the last step. From this point doLog writes directly.
			xlogger = _xlogger;
		}
		
		// This runs after the lock is released. It goes through the normal path, now that it is
		// initialized.
		exiting("Number of Queued Records = " + count);
	}

	/**
	 * Uninitialize logging during shutdown.
	 * 
	 */
	public static void uninitialize() {

		// After this call, records are queued again until the next initialize().
		xlogger = null;
	}

	/**
	 * Reinitialize logging for admin Quiesce.
	 * 
	 */
	public static void reinitialize() {

		initialize();
	}

	/**
	 * Gets whether XLog is initialized for direct logging. During the first
	 * stage while the server is starting up, records that are generated prior
	 * to initialization are queued. This value will change to true in the
	 * {@link #initialize()} method. During shutdown, it is set to false
	 * in {@link #uninitialize()}.
	 * 
	 * @return true if XLog is initialized for direct logging; otherwise, false
	 *         if queuing is being used.
	 */
	public static boolean isInitialized() {

		return (null != xlogger);
	} // End XLog.isInitialized()

	/**
	 * Flush out any queued records.
	 * 
	 * @param logErrIfPendingRecords If records are pending, then optionally
	 *            log an error message with count of records to be flushed out.
	 */
	public static void flush(boolean logErrIfPendingRecords) {

		// Check to see if there are records pending
		
		synchronized (listQueuedRecords) {

			if (!listQueuedRecords.isEmpty()) {

				if (logErrIfPendingRecords) {
					
					// When not yet initialized, error(msg) is itself queued. It is then flushed
					// together with the pending records by the initialize() below.
					String msg = listQueuedRecords.size() + " records are pending to be logged, so they will be logged now.";
					System.err.println(msg);
					error(msg);				
				}

				// Call initialize which will in turn flush/log these records
				
				initialize();
			}
		}
	} // End XLog.flush()

	/**
	 * Helper for {@link #initialize()} and {@link #doLog(XLogRecord)}.
	 * 
	 * @param _xlogger
	 * @return Number of records processed
	 */
	private static int processListQueuedRecords(Logger _xlogger) {

		// Process list of queued records

		int retryCount = 100;

		// Records are copied out under the lock and logged outside it. A slow handler therefore
		// never blocks threads that are adding to the queue.
		List<XLogRecord> _listQueuedRecords = new ArrayList<XLogRecord>();

		int recordCount = 0;

		// Each pass drains whatever arrived while the previous batch was logging. The loop is
		// capped at 100 passes, so a producer that never stops cannot keep it spinning forever.
		while (0 < retryCount) {

			try {

				// Store _listQueuedRecords and clear listQueuedRecords
				
				synchronized (listQueuedRecords) {

					if (listQueuedRecords.isEmpty()) {

						// After processing, bail if no more records

						break;
					}
					else {

						// Save records and clear queued list to establish new queue

						_listQueuedRecords.addAll(listQueuedRecords);
						listQueuedRecords.clear();
					}
				}

				// Process list of queued records
				
				for (XLogRecord xlr : _listQueuedRecords) {

					// Before initialization isLoggable() always returns true, so at that stage
					// every queued record passes this check.
					if (isLoggable(xlr.getLevel())) {

						_xlogger.log(xlr);
					}
				}
				
				recordCount += _listQueuedRecords.size();
				_listQueuedRecords.clear();
			}
			catch (Exception e) {

				e.printStackTrace();
			}
			finally {

				retryCount--;
			}
		}

		// In case we exited before processing entire list, issue a message
		if (1 > retryCount) {
			System.err.println("XLog.processListQueuedRecords() failed to process all the queued records within the allowed number of retries, so there may be records that were not logged.");
			new Exception("failed to process all the queued records within the allowed number of retries").printStackTrace();
		}
		
		return recordCount;
	} // End XLog.processListQueuedRecords(Logger)

	
	/**
	 * Helper for {@link #doLog(XLogRecord)}
	 * 
	 * Since the ACTIVITY.LOG is not initialized yet, we will log the queued XLogRecords to the Domino console.
	 * On the first call all queued records are written, afterwards only the given record.
	 * 
	 * @param xlr the record to be logged
	 */
	private static void logQueuedRecordToDominoConsole(XLogRecord xlr) {
		
		// The queue already holds xlr, since doLog adds it before calling here. The first call
		// therefore prints xlr along with all earlier records, and later calls print just xlr.
		if (!areQueuedRecordsLoggedToConsole) {
			
			// process list of queued records
			areQueuedRecordsLoggedToConsole = true;
			
			synchronized (listQueuedRecords) {
				for (XLogRecord _xlr : listQueuedRecords) {
					logRecordToDominoConsole(_xlr);
				}
			}
		} else {
			
			logRecordToDominoConsole(xlr);
		}
	} // End XLog.logQueuedRecordToDominoConsole(XLogRecord)
	
	
	private static void logRecordToDominoConsole(XLogRecord xlr) {
		
		// The console takes the text in pieces of at most 240 characters. A 500-character record
		// prints as 0-240, 240-480 and 480-500. An empty record prints nothing.
		final int truncationMinimum = 240;
		String xlrString = (new ActivityFormatter()).format(xlr);
		int length = xlrString.length();
		
		// Chunk up the logging string and print it to the console in pieces.
		for (int i=0; i < length; i+=truncationMinimum) {
			MainTask.getInstance().consoleMessage(xlrString.substring(i, Math.min(length, i + truncationMinimum)), false);
		}
	} // End XLog.logRecordToDominoConsole(XLogRecord)

	
	/**
	 * Log a record using the activity logger, or queue it if logging is not
	 * initialized yet.
	 * 
	 * @param xlr the record to be logged
	 */
	public static void doLog(XLogRecord xlr) {

		// Records are queued before the check and then the check is repeated. This catches the
		// case where initialize() finished between the two checks, so the record is not left
		// stranded in the queue.
		if (!isInitialized()) {

			// Queue xlr for subsequent processing

			listQueuedRecords.add(xlr);

			// If initialization completed in the meantime, then re-synch
	
			if (isInitialized()) {

				// Log the queued records

				processListQueuedRecords(xlogger);
			}
			else {

				if (Configuration.NTS_INTERNAL_LOG_QUEUED_RECORDS_PRIOR_TO_XLOG_INIT.getBoolean()) {

					// Dump the record to the Domino console, in order to obtain logging information at a very early stage
					logQueuedRecordToDominoConsole(xlr);
				}
			}
		} // End if not initialize

		else {

			try {

				xlogger.log(xlr);
			}
			catch (Exception e) {

				// Queue record only if not initialized anymore

				if (!isInitialized()) {

					listQueuedRecords.add(xlr);
				}

				// Otherwise problem indicated, so merely log to console.

				else {

					System.err.println("Exception encountered trying to log this record: " + xlr.getMessage());
					e.printStackTrace();
				}
			}
		}
	} // End XLog.doLog(XLogRecord)

	/**
	 * Helper method that does all the work for the user interface methods.
	 * 
	 * @param level Level of operation in question.
	 * @param srcPackage package of caller
	 * @param srcClass class of caller (not FQ)
	 * @param srcMethod method of caller
	 * @param srcLine line of caller
	 * @param domStatus status from OS call, zero if not applicable
	 * @param text message to be logged.
	 * @param parms list of parms (if any, else null)
	 * @param thrown if an error, the exception
	 */
	protected static void doLog(Level level, String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus, String text, Object[] parms, Throwable thrown) {

		// a workable errorCode
		int workingErrorCode = domStatus;
		
		// An exception that was already logged ends the call here, before any counters or stats
		// change, so it is counted only once.
		if (thrown instanceof IAlreadyLogged && ((IAlreadyLogged) thrown).isAlreadyLogged()) {

            return;
        }

		// The comparison is by reference against the JDK level constants. A custom Level with the
		// same value is not counted.
		if (Level.SEVERE == level) {

			synchronized (LOCK_COUNTS) {

				errorCount++;
			}
		}
		else if (Level.WARNING == level) {

			synchronized (LOCK_COUNTS) {

				warningCount++;
			}
		}

		String userName = logContext.get().getLabel();

		// Set up the XLR inside the servlet or non-attached embedded variant

		XLogRecord xlr;

		// If xlm is not set yet, the system property decides whether this is a servlet
		// environment.
		if ((null != xlm) && xlm.isServletEnv() ||
		    ((null == xlm) && Boolean.parseBoolean(System.getProperty("com.pelrara.sync.logging.config.env.servlet", "false")))) {

			// In a servlet environment, add line, thread and user to the method field
	
			xlr = new XLogRecord(level, text, srcPackage, srcClass, srcMethod + "#" + srcLine + " (Traveler " + Thread.currentThread().getName() + " " + ((null == userName) ? "*system" : userName) + ")",
					srcLine);

			// Also pass the text on to the OSGi logger at the matching level

			org.slf4j.Logger osgiLogger = LoggerFactory.getLogger("");
		
			if (null != osgiLogger) {
				
				if (FINE.equals(level)) {

					osgiLogger.debug(text);
				}
				else if (INFO.equals(level)) {

					osgiLogger.info(text);
				}
				else if (WARNING.equals(level)) {

					osgiLogger.warn(text);
				}
				else if (FINER.equals(level)) {

					osgiLogger.debug(text);
				}
				else if (FINEST.equals(level)) {

					osgiLogger.trace(text);
				}
				else if (!SEVERE.equals(level)) {
	
					osgiLogger.info(text);
				}
			}
		}
		else {

			xlr = new XLogRecord(level, text, srcPackage, srcClass, srcMethod, srcLine);
		}

		xlr.setLabel(userName);

		if (thrown != null) {

			xlr.setThrown(truncateThrowable(thrown));
		}

		if (Level.SEVERE == level) {

			// Strip the "[identifier]" suffix from the user label

			if (null != userName) {

				// The index must be greater than 0. A label such as "[abc]", which has only an
				// identifier, is kept whole rather than becoming empty.
				int endOfNameIndex = userName.indexOf('[');

				if (endOfNameIndex > 0) {

					userName = userName.substring(0, endOfNameIndex);
				}
			}

			// Update Stats.ini server statistics for errors

			Stats.inc("Errors");

			if (!Configuration.isInstallLotusLive()) {
				
				// per-user error counts are skipped for LotusLive installs
				Stats.inc("Errors." + StringUtil.getDisplayNameFromCanonicalAddress((null == userName ? "*system" : userName), true, Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
			}

			if (null != thrown) {
				// Update Stats.ini with exception counts
				String errorName = thrown.getClass().getSimpleName();

				// errorName is extended with the error code for CA and Notes exceptions
				try {

					if (thrown instanceof com.pelrara.sync.dca.CAException) {

						CAException caEx = (CAException) thrown;
						errorName = thrown.getClass().getSimpleName() + "." + Status.errorCode2Text(caEx.getCaErrorCode());

						// use different error code in this atypical case
						if ((0 == workingErrorCode) && (1 != caEx.getCaErrorCode())) {
	
							workingErrorCode = caEx.getCaErrorCode();
						}
					}
					else if (thrown instanceof NotesException) {

						NotesException notesEx = (NotesException) thrown;
						// A Notes id always overrides domStatus and is shown in hex. For example,
						// id 4000 gives "NotesException.fa0".
						errorName = thrown.getClass().getSimpleName() + "." + Integer.toHexString(notesEx.id);

						// ensure this is set
						workingErrorCode = notesEx.id;
					}
				}
				catch (Exception thrownIgnored) {

					// keep default errorName
				}

				Stats.inc("ErrorType." + errorName);
			}

			// initialize as non-error case
			String statMethod = srcMethod;
			int statLine = srcLine;

			if (null != thrown) {

				// iterate through stack, use 1st frame in com.pelrara.sync
				StackTraceElement[] stacks = thrown.getStackTrace();

				for (StackTraceElement stack : stacks) {

					// The first frame from this code base is used, so stats point at the code that
					// failed rather than at library frames.
					if (stack.toString().startsWith("com.pelrara.sync")) {

						// initialize from first 'viable' stack level
						statMethod = stack.getFileName() + "." + stack.getMethodName();
						statLine = stack.getLineNumber();
						break;
					}
				}
			}

			StringBuffer sbStatName = new StringBuffer("ErrorWhere.");
			// For example, class XLog, method tpr, line 1251 and status 31 give
			// "ErrorWhere.XLog.tpr#1251#0x1f".
			sbStatName.append(srcClass).append('.').append(statMethod).append('#').append(statLine);

			if (0 != workingErrorCode) {

				sbStatName.append("#0x").append(Integer.toHexString(workingErrorCode));
			}

			// add in #CustomerId#PersonId
			if ("CNotesDb.cpp".equalsIgnoreCase(srcClass)) {

	        	String personId = Dispatch.getDispatchThreadData().getSaaSPersonId();
	        	String customerId = Dispatch.getDispatchThreadData().getSaaSCustomerId();

	        	if ((null != personId) && (null != customerId)) {

	        		sbStatName.append('#').append(customerId).append('#').append(personId);
	        	}
			}
			
			Stats.inc(sbStatName.toString());
		} // endif is SEVERE

		xlr.setParameters(parms);

		// Only levels above FINE are translated: INFO, WARNING and SEVERE. FINE, FINER and FINEST
		// text is logged as given.
		if ((text != null && level.intValue() > Level.FINE.intValue()) && (messageBundle != null)) {

			// Set up for normal resource bundle message processing

			xlr.setResourceBundle(messageBundle);
			
			// Handle a text that is not defined as a key in the bundle
			
			if (null != parms) {
				
				// For text that is not a bundle key, the parameters are appended inline. For
				// example, "abc" with {5, "x"} becomes "abc 0=5 1=x".
				if ((0 < parms.length) && !messageBundle.containsKey(text)) {
					
					// Append the parameters to the text
					
					StringBuilder sb = new StringBuilder(1024);
					
					sb.append(text);
					
					for (int k = 0; k < parms.length; k++) {
						
						sb.append(' ').append(k).append('=').append(parms[k]);
					}
					
					xlr.setMessage(sb.toString());
				}
			}
		}

		doLog(xlr);
	} // End XLog.doLog(Level, String, String, String, int, int, String, Object[], Throwable)

	/**
	 * Generate a new Throwable containing the old Throwable's data but with a
	 * truncated message string. Keep the same cause (truncated if it's also a
	 * Throwable) and similarly keep the same stack trace.
	 * 
	 * @param thrown The throwable to examine.
	 * @return The original throwable if no truncation was necessary,
	 *         otherwise, a new throwable with limited message string size.
	 */
	protected static Throwable truncateThrowable(Throwable thrown) {

		String message;

		// NotesException is read through toString() rather than getMessage(), so the text logged
		// here is whatever its toString() returns.
		if (thrown instanceof NotesException) {

			message = thrown.toString();
		}
		else {

			message = thrown.getMessage();
		}

		if (message != null) {

			// If no server configuration, fall back to default of 20K.

			int maxSize = (null == xlm) ? 20000 : xlm.getMaxTraceRecordSize();

			if (message.length() > maxSize) {

				StringBuilder newMessage = new StringBuilder(maxSize + 100);
				newMessage.append(thrown.getClass().getName()).append(": ");

				if (thrown instanceof NotesException) {

					newMessage.append("ID=").append(((NotesException)thrown).id).append(' ');
				}

				newMessage.append(message.substring(0, maxSize / 2));
				newMessage.append("\n...\n");
				newMessage.append(message.substring(message.length() - (maxSize / 2)));
				newMessage.append("\nTrace buffer exceeds limit. Middle of buffer was truncated from its original size (")
						.append(message.length()).append(" bytes).");

				// The replacement is a plain Throwable. The original class name survives only in
				// the message prefix.
				Throwable newThrowable = new Throwable(newMessage.toString());

				if (thrown.getStackTrace() != null) {

					newThrowable.setStackTrace(thrown.getStackTrace());
				}

				Throwable cause = thrown.getCause();

				// A cause is re-truncated only when the outer message was too long. Otherwise the
				// original chain is returned untouched.
				if (cause != null) {

					newThrowable.initCause(truncateThrowable(cause));
				}

				thrown = newThrowable;
			}
		}

		return thrown;
	} // End XLog.truncateThrowable(Throwable)

	// - Entry and exit

	/**
	 * Log the entry point to a method at Level.FINEST.
	 * 
	 * @param parms the value of the parameters passed to the method.
	 */
	public static void entering(Object... parms) {

		if (!isLoggable(FINEST)) { return; }

		StringBuilder msg = new StringBuilder("ENTRY");

		if (parms != null) {

			for (int i = 0; i < parms.length; i++) {

				msg.append(" [{").append(i).append("}]");
			}
		}

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);

		doLog(FINEST, unknowns[0], unknowns[1], unknowns[2], line, 0, msg.toString(), parms, null);
	} // End XLog.entering(Object...)

	/**
	 * Log an exit point from a method at Level.FINEST.
	 * 
	 * @param parms the value of the parameters being returned from a method.
	 */
	public static void exiting(Object... parms) {

		if (!isLoggable(FINEST)) { return; }

		StringBuilder msg = new StringBuilder("EXITING");

		if (parms != null) {
			
			for (int i = 0; i < parms.length; i++) {
				
				msg.append(" [{").append(i).append("}]");
			}
		}
		
		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);

		doLog(FINEST, unknowns[0], unknowns[1], unknowns[2], line, 0, msg.toString(), parms, null);
	} // End XLog.exiting(Object...)

	/**
	 * Log a message of a high level priority.
	 * 
	 * @param key A translation key corresponding to a message resource.
	 * @param parms arguments to be filled in during message translation.
	 */
	public static void error(String key, Object... parms) {

		if (!isLoggable(SEVERE)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(SEVERE, unknowns[0], unknowns[1], unknowns[2], line, 0, key, parms, null);
	} // End XLog.error(String,Object...)

	/**
	 * Log a message of the specified level and a corresponding exception
	 * object.
	 * 
	 * @param key A translation key corresponding to a message resource.
	 * @param thrown the exception.
	 * @param parms arguments to be filled in during message translation.
	 */
	public static void error(String key, Throwable thrown, Object... parms) {

		if (!isLoggable(SEVERE)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(SEVERE, unknowns[0], unknowns[1], unknowns[2], line, 0, key, parms, thrown);
	} // End XLog.error(String,Throwable,Object...)

	/**
	 * Log a message and supply Throwable info for a more detailed trace dump.
	 * Assumes no parameters in throwable object.
	 * 
	 * @param text message to be logged.
	 * @param thrown if an error, the exception.
	 */
	public static void error(String text, Throwable thrown) {

		if (!isLoggable(SEVERE)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(SEVERE, unknowns[0], unknowns[1], unknowns[2], line, 0, text, null, thrown);
	} // End XLog.error(String,Throwable)

	/**
	 * Log an exception for a more detailed trace dump. Assumes no parameters in
	 * Throwable object. If an English message is desired, then extract it via
	 * {@code thrown.getLocalizedMessage(Locale.US)} before calling.
	 * 
	 * @param thrown if an error, the exception.
	 */
	public static void error(Throwable thrown) {

		if (!isLoggable(SEVERE)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(SEVERE, unknowns[0], unknowns[1], unknowns[2], line, 0, "", null, thrown);
	} // End XLog.error(Throwable)

	/**
	 * Log a message of the warning level and a corresponding exception object.
	 * 
	 * @param key A translation key corresponding to a message resource.
	 * @param thrown the exception.
	 * @param parms arguments to be filled in during message translation.
	 */
	public static void warning(String key, Throwable thrown, Object... parms) {

		if (!isLoggable(WARNING)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(WARNING, unknowns[0], unknowns[1], unknowns[2], line, 0, key, parms, thrown);
	} // End XLog.warning(String,Throwable,Object...)

	/**
	 * Log a warning message, using a message resource to encode key and input
	 * parameters.
	 * 
	 * @param key A translation key corresponding to a message resource.
	 * @param parms arguments to be filled in during message translation.
	 */
	public static void warning(String key, Object... parms) {

		if (!isLoggable(WARNING)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(WARNING, unknowns[0], unknowns[1], unknowns[2], line, 0, key, parms, null);
	} // End XLog.warning(String,Object...)

	/**
	 * Log a message and supply Throwable info for a more detailed trace dump.
	 * Assumes no parameters in throwable object.
	 * 
	 * @param text message to be logged.
	 * @param thrown if an error, the exception.
	 */
	public static void warning(String text, Throwable thrown) {

		if (!isLoggable(WARNING)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(WARNING, unknowns[0], unknowns[1], unknowns[2], line, 0, text, null, thrown);
	} // End XLog.warning(String,Throwable)

	/**
	 * Log an exception for a more detailed trace dump. Assumes no parameters in
	 * Throwable object. If an English message is desired, then extract it via
	 * {@code thrown.getLocalizedMessage(Locale.US)} before calling.
	 * 
	 * @param thrown if an error, the exception.
	 */
	public static void warning(Throwable thrown) {

		if (!isLoggable(WARNING)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(WARNING, unknowns[0], unknowns[1], unknowns[2], line, 0, "", null, thrown);
	} // End XLog.warning(Throwable)

	/**
	 * Log a message of the informational level.
	 * 
	 * @param key A translation key corresponding to a message resource.
	 * @param parms arguments to be filled in during message translation.
	 */
	public static void info(String key, Object... parms) {

		if (!isLoggable(INFO)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(INFO, unknowns[0], unknowns[1], unknowns[2], line, 0, key, parms, null);
	} // End XLog.info(String,Object...)

	/**
	 * Log a message with exception object.
	 * 
	 * @param key A translation key corresponding to a message resource.
	 * @param thrown the exception.
	 * @param parms arguments to be filled in during message translation.
	 */
	public static void info(String key, Throwable thrown, Object... parms) {

		if (!isLoggable(INFO)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(INFO, unknowns[0], unknowns[1], unknowns[2], line, 0, key, parms, thrown);
	} // End XLog.info(String,Throwable,Object...)

	/**
	 * Log a message of the informational level.
	 * 
	 * @param text the string to be logged.
	 * @param thrown the exception.
	 */
	public static void info(String text, Throwable thrown) {

		if (!isLoggable(INFO)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(INFO, unknowns[0], unknowns[1], unknowns[2], line, 0, text, null, thrown);
	} // End XLog.info(String,Throwable)

	/**
	 * Log an exception for a more detailed trace dump. If an English message is
	 * desired in this instance then extract via
	 * {@code thrown.getLocalizedMessage(Locale.US)} before logging.
	 * 
	 * @param thrown if an error, the exception.
	 */
	public static void info(Throwable thrown) {

		if (!isLoggable(INFO)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(INFO, unknowns[0], unknowns[1], unknowns[2], line, 0, "", null, thrown);
	} // End XLog.info(Throwable)

	// - Fine

	/**
	 * Log a debugging message. See description of {@link #FINE} for more
	 * information.
	 * 
	 * @param text the string to be logged.
	 */
	public static void fine(String text) {

		if (!isLoggable(FINE)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(FINE, unknowns[0], unknowns[1], unknowns[2], line, 0, text, null, null);
	} // End XLog.fine(String)

	/**
	 * Log a debugging message and a corresponding exception object. See
	 * description of {@link #FINE} for more information.
	 * 
	 * @param text the string to be logged.
	 * @param thrown the exception.
	 */
	public static void fine(String text, Throwable thrown) {

		if (!isLoggable(FINE)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(FINE, unknowns[0], unknowns[1], unknowns[2], line, 0, text, null, thrown);
	} // End XLog.fine(String, Throwable)

	/**
	 * Log an exception for detailed tracing. If an English message is desired
	 * in this instance then extracted via
	 * {@code thrown.getLocalizedMessage(Locale.US)} before calling. See also
	 * description of {@link #FINE} for more information.
	 * 
	 * @param thrown the exception.
	 */
	public static void fine(Throwable thrown) {

		if (!isLoggable(FINE)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(FINE, unknowns[0], unknowns[1], unknowns[2], line, 0, "", null, thrown);
	} // End XLog.fine(Throwable)

	/**
	 * Log a debugging message. See description of {@link #FINER} for more
	 * information.
	 * 
	 * @param text the string to be logged.
	 */
	public static void finer(String text) {

		if (!isLoggable(FINER)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(FINER, unknowns[0], unknowns[1], unknowns[2], line, 0, text, null, null);
	} // End XLog.finer(String)

	/**
	 * Log a debugging message and a corresponding exception object. See
	 * description of {@link #FINER} for more information.
	 * 
	 * @param text the string to be logged.
	 * @param thrown the exception.
	 */
	public static void finer(String text, Throwable thrown) {

		if (!isLoggable(FINER)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(FINER, unknowns[0], unknowns[1], unknowns[2], line, 0, text, null, thrown);
	} // End XLog.finer(String,Throwable)

	/**
	 * Log an exception for detailed tracing. If an English message is desired
	 * in this instance then extracted via
	 * {@code thrown.getLocalizedMessage(Locale.US)} before calling. See also
	 * description of {@link #FINER} for more information.
	 * 
	 * @param thrown the exception.
	 */
	public static void finer(Throwable thrown) {

		if (!isLoggable(FINER)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(FINER, unknowns[0], unknowns[1], unknowns[2], line, 0, "", null, thrown);
	} // End XLog.finer(Throwable)

	// - Finest

	/**
	 * Log a debugging message. See description of {@link #FINEST} for more
	 * information.
	 * 
	 * @param text the string to be logged.
	 */
	public static void finest(String text) {

		if (!isLoggable(FINEST)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(FINEST, unknowns[0], unknowns[1], unknowns[2], line, 0, text, null, null);
	} // End XLog.finest(String)

	/**
	 * Log a debugging message and a corresponding exception object. See
	 * description of {@link #FINEST} for more information.
	 * 
	 * @param text the string to be logged.
	 * @param thrown the exception.
	 */
	public static void finest(String text, Throwable thrown) {

		if (!isLoggable(FINEST)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(FINEST, unknowns[0], unknowns[1], unknowns[2], line, 0, text, null, thrown);
	} // End XLog.finest(String,Throwable)

	/**
	 * Log an exception for detailed tracing. If an English message is desired
	 * in this instance then extract via
	 * {@code thrown.getLocalizedMessage(Locale.US)} before calling. See also
	 * description of {@link #FINEST} for more information.
	 * 
	 * @param thrown the exception.
	 */
	public static void finest(Throwable thrown) {

		if (!isLoggable(FINEST)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);
		
		doLog(FINEST, unknowns[0], unknowns[1], unknowns[2], line, 0, "", null, thrown);
	} // End XLog.finest(Throwable)

	/**
	 * Log a debugging message under the given class and method names. See
	 * description of {@link #FINEST} for more information.
	 * 
	 * @param srcClass the name of the class logging the message.
	 * @param srcMethod the name of the method logging the message.
	 * @param text the string to be logged.
	 */
	public static void finest(String srcClass, String srcMethod, String text) {

		if (!isLoggable(FINEST)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);

		doLog(FINEST, unknowns[0], srcClass, srcMethod, line, 0, text, null, null);
	} // End XLog.finest(String,String,String)

	/**
	 * Log a debugging message and a corresponding exception object under the
	 * given class and method names. See description of {@link #FINEST} for
	 * more information.
	 * 
	 * @param srcClass the name of the class logging the message.
	 * @param srcMethod the name of the method logging the message.
	 * @param text the string to be logged.
	 * @param thrown the exception.
	 */
	public static void finest(String srcClass, String srcMethod, String text, Throwable thrown) {

		if (!isLoggable(FINEST)) { return; }

		String[] unknowns = new String[3];
		int line = calculateUnknowns(unknowns);

		doLog(FINEST, unknowns[0], srcClass, srcMethod, line, 0, text, null, thrown);
	} // End XLog.finest(String,String,String,Throwable)

	// - Others

	/**
	 * Log a usage statistics record. In a servlet environment the record is
	 * sent to the Traveler server instead of being logged locally.
	 * 
	 * @param usageRecord The usage statistics record. The label is set from
	 *            the current logging context.
	 */
	public static void usage(XLogUsageRecord usageRecord) {

		// Add on user label from the current log context

		if (null != usageRecord) {

			usageRecord.setLabel(logContext.get().getLabel());

			if ((null != xlm) && xlm.isServletEnv()) {

				int port = Configuration.NTS_PORT_TRAVELER.getInt();
				String ip = Configuration.NTS_HOST_IP_ADDR.getString();

				// Get the sender for host + port

				ConnectionHTTPSender sender = ConnectionManager.getInstance().getConnectionHTTPSender(ip, port);

				// Forward serialized XLR
				
				if (sender != null) {

					// If no sender is available, the record is dropped without being logged
					// locally.
					sender.sendMessage(new NTSServletRemoteLogSerializable(usageRecord), false);
				}
			}
			else {

				doLog(usageRecord);
			}
		}
	} // End XLog.usage(XLogUsageRecord)

	/**
	 * Generate an audit log record.
	 * 
	 * @param auditRecord just accepts record and stores with level of USAGE.
	 */
	public static void audit(XLogAuditRecord auditRecord) {

		usage(auditRecord);
	} // End XLog.audit()

	/**
	 * Call the TPR exit with a received trouble report file.
	 * 
	 * @param userId
	 * @param smtpEmailAddress
	 * @param deviceId
	 * @param deviceType
	 * @param clientVersionDevice
	 * @param clientVersionServer
	 * @param tprFile - trouble report file
	 * @param message
	 */
	public static void tpr(String userId, String smtpEmailAddress, String deviceId, DeviceType deviceType,
							String clientVersionDevice, String clientVersionServer, File tprFile, String message)
	{
		// Do nothing if TPR is disabled
		if (Configuration.NTS_TPR_ENABLED.getBoolean()) {

			final String TPR_CLASS_NAME = Configuration.NTS_TPR_RECEIVED_CLASS.getString();

			// Do nothing if TPR class name is not set
			if ((null != TPR_CLASS_NAME) && !TPR_CLASS_NAME.isEmpty()) {

				try {

					Class<?> tprClass = Class.forName(TPR_CLASS_NAME);
					TPRHandlerExit tprExit = (TPRHandlerExit) tprClass.newInstance();

					tprExit.problemReportReceived(userId, smtpEmailAddress, deviceId, deviceType.getSpecificDeviceType(),
							clientVersionDevice, clientVersionServer, tprFile, message);
				}
				catch (Throwable ex) {
					String msg = MsgResource.getMessage("NTS_TPR_001", TPR_CLASS_NAME, ex.toString());
					if (isLoggable(SEVERE)) {
						// The source location is fixed by hand here because calculateUnknowns
						// would report a wrong frame from this path.
						zIMPLerror("com.pelrara.sync.logging", "XLog", "tpr", 1251, 0, msg, ex);
					}
				}
			}
		}

	} // End of XLog.tpr()

	/**
	 * Check whether a logging level should be logged.
	 * 
	 * @param level the level to check.
	 * @return true if and only if the level should be logged.
	 */
	public static boolean isLoggable(Level level) {
		
		// Before initialization there is no level to compare against, so everything is accepted
		// and queued. Filtering happens when the queue is drained.
		if (!isInitialized()) { return true; /* Bias for safety to limit loss of FINE and etc initial messages */ }
		
		// -1 means this thread has no per-user override, so the server-wide level applies.
		if (-1 == logContext.get().getOverrideLogLevel()) {
		
			return (level.intValue() >= xlm.logLevel.intValue());
		}
		else {
			
			return (level.intValue() >= logContext.get().getOverrideLogLevel());
		}
	} // End XLog.isLoggable(java.util.logging.Level)
	
	/**
	 * Restore the logging context and set the user label to the specified
	 * UserLoggingContext.
	 * 
	 * @param loggingContext
	 */
    public static void restoreLoggingContext(UserLoggingContext loggingContext) {
	
    	if (null == loggingContext) { return; }

    	// The flag is true, so the saved identifier replaces the current one.
    	setLoggingContext(loggingContext.getUserId(), loggingContext.getIdentifier());
    }

    
    /**
     * Set the user label to the specified userId. XLog only.
     * 
     * @param userId
     * 
     * @see #setLoggingContext(String, String)
     */
	public static void setLoggingContext(String userId) {

		// The identifier is passed as null with the replace flag false. The thread's existing
		// identifier is kept if the user is unchanged.
		setLoggingContext(userId, null, false);
	}

	/**
	 * Set the user label to the specified userId and identifier (e.g. session
	 * Id) XLog only.
	 * 
	 * @param userId
	 * @param identifier
	 * 
	 * @see #restoreLoggingContext(UserLoggingContext)
	 */
	public static void setLoggingContext(String userId, String identifier) {
		
		setLoggingContext(userId, identifier, true);
	}
	
	private static void setLoggingContext(String userId, String identifier, boolean isReplaceIdentifier)
	{
		UserLoggingContext context = logContext.get();
	
		if (context != null) {

			// don't do anything if the user Id's are the same
			String existingUserId = context.getUserId();
			if (null != existingUserId) {

				// When the user is the same and the identifier is not being replaced, the call
				// exits early and the existing identifier is kept. When it is being replaced, the
				// call exits only if both identifiers are equal and non-null.
				if (existingUserId.equals(userId)) {

					if (isReplaceIdentifier) {
						// User is the same so check if identifier is the same
						String existingIdentifier = context.getIdentifier();
						if (null != existingIdentifier) {

							if (existingIdentifier.equals(identifier)) {

								return;
							}
						}
					}
					else {
						
						return;
					}

				}
			}

			// Convert to a more friendly form
			String _userId = userId;

			if (null != _userId) {
	
				try {
	
					// handle either !! or primary mail address
					int indexBangBang = _userId.indexOf("!!");
	
					if (-1 == indexBangBang) {
	
						// no !!, just handle sender
						_userId = StringUtil.removeInternetDomain(StringUtil.getDisplayNameFromCanonicalAddress(_userId, true, true));
					}
					else {
	
						// handle both sender and rcpt
						_userId = StringUtil.removeInternetDomain(StringUtil.getDisplayNameFromCanonicalAddress(_userId.substring(0, indexBangBang), true, true)) +
								"!!" +
								StringUtil.removeInternetDomain(StringUtil.getDisplayNameFromCanonicalAddress(_userId.substring(indexBangBang + "!!".length()), true, true));
					}
				}
				catch (Exception parseIgnored) {
	
					// ignore and use userId unparsed
					_userId = userId;
				}
			}

			// The raw userId is stored for comparisons and for the override lookup. Only the label
			// uses the shortened form.
			context.setUserId(userId);
			context.setIdentifier(identifier);
			
			// The label takes the form "[id]", "name[id]" or "name", and may be null. doLog strips
			// the "[id]" suffix again for SEVERE stats.
			if (_userId == null && identifier != null) {
				
				context.setLabel("[" + identifier + "]");
			}
			else if (_userId != null && identifier != null) {
					
				context.setLabel(_userId + "[" + identifier + "]");
			}
			else {
				
				context.setLabel(_userId);
			}

			// Set the override log level if there is one
	
			Level override = null;
	
			if (null != xlm) {
	
				XLogUserContext xluc = xlm.getUserContext(userId);
	
				if (null != xluc) {
	
					override = xluc.level;
				}
			}

			// -1 is the sentinel that isLoggable checks to mean no override.
			context.setOverrideLogLevel((null == override) ? -1 : override.intValue());
		} // endif context != null
	} // End XLog.setLoggingContext(String, String, boolean)
	
	/**
	 * Retrieve the currently active logging context.
	 * 
	 * @return <b>context</b> - Current active logging context. This object
	 *         should not be modified by the caller.
	 */
	public static UserLoggingContext getLoggingContext() {

		return logContext.get();
	} // End XLog.getLoggingContext()

	/**
	 * Retrieve a copy of the currently active logging context. Safer.
	 * 
	 * @return <b>context</b> - Copy of the currently active logging context. Can be
	 *         safely modified by the caller without impacting any of the state
	 *         of the original active logging context.
	 */
	public static UserLoggingContext getLoggingContextCopy() {

		UserLoggingContext ulc = logContext.get();

		if (null == ulc) {

			return null;
		}
		else {

			UserLoggingContext ulcCopy = new UserLoggingContext();
			ulcCopy.setAll(ulc);
			return ulcCopy;
		}
	} // End XLog.getLoggingContextCopy()

	/**
	 * Clear the user logging context of the current thread.
	 * 
	 */
	public static void clearLoggingContext() {

		UserLoggingContext context = logContext.get();

		if (context != null) {
			
			context.clear();
		}
	} // End XLog.clearLoggingContext()


	// The following methods are for internal Notes use.

	/**
	 * Log the entry point to a method at Level.FINEST. For internal Notes use.
	 * 
	 * @param parms the value of the parameters passed to the method.
	 */
	public static void zIMPLentering(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			Object... parms) {

		StringBuilder msg = new StringBuilder("ENTRY");

		if (parms != null) {
			
			for (int i = 0; i < parms.length; i++) {

				msg.append(" [{").append(i).append("}]");
			}			
		}

		doLog(FINEST, srcPackage, srcClass, srcMethod, srcLine, domStatus, msg.toString(), parms, null);
	} // End XLog.zIMPLentering(String, String, String, int, int, Object...)

	/**
	 * Log a message of a high level priority. For internal Notes use.
	 * 
	 * @param key A translation key corresponding to a message resource.
	 * @param thrown the exception.
	 * @param parms arguments to be filled in during message translation.
	 */
	public static void zIMPLerror(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			String key, Throwable thrown, Object... parms) {

		doLog(SEVERE, srcPackage, srcClass, srcMethod, srcLine, domStatus, key, parms, thrown);
	} // End XLog.zIMPLerror(String, String, String, int, int, String, Throwable, Object...)

	/**
	 * Log a message of a high level priority. For internal Notes use.
	 * 
	 * @param key A translation key corresponding to a message resource.
	 * @param parms arguments to be filled in during message translation.
	 */
	public static void zIMPLerror(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			String key, Object... parms) {

		doLog(SEVERE, srcPackage, srcClass, srcMethod, srcLine, domStatus, key, parms, null);
	} // End XLog.zIMPLerror(String, String, String, int, int, String, Object...)

	/**
	 * Log a message and supply Throwable info for a more detailed trace dump.
	 * For internal Notes use.
	 * 
	 * @param text message to be logged.
	 * @param thrown if an error, the exception.
	 */
	public static void zIMPLerror(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			String text, Throwable thrown) {

		doLog(SEVERE, srcPackage, srcClass, srcMethod, srcLine, domStatus, text, null, thrown);
	} // End XLog.zIMPLerror(String, String, String, int, int, String, Throwable)

	/**
	 * Log an exception for a more detailed trace dump. For internal Notes use.
	 * 
	 * @param thrown if an error, the exception.
	 */
	public static void zIMPLerror(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			Throwable thrown) {

		doLog(SEVERE, srcPackage, srcClass, srcMethod, srcLine, domStatus, "", null, thrown);
	} // End XLog.zIMPLerror(String, String, String, int, int, Throwable)

	/**
	 * Log an exit point from a method at Level.FINEST. For internal Notes use.
	 * 
	 * @param parms the value of the parameters being returned from a method.
	 */
	public static void zIMPLexiting(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			Object... parms) {

		StringBuilder msg = new StringBuilder("EXITING");

		if (parms != null) {

			for (int i = 0; i < parms.length; i++) {

				msg.append(" [{").append(i).append("}]");
			}			
		}

		doLog(FINEST, srcPackage, srcClass, srcMethod, srcLine, domStatus, msg.toString(), parms, null);
	} // End XLog.zIMPLexiting(String, String, String, int, int, Object...)

	/**
	 * Log a debugging message. See description of {@link #FINE} for more
	 * information. For internal Notes use.
	 * 
	 * @param text the string to be logged.
	 */
	public static void zIMPLfine(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			String text) {

		doLog(FINE, srcPackage, srcClass, srcMethod, srcLine, domStatus, text, null, null);
	} // End XLog.zIMPLfine(String, String, String, int, int, String)

	/**
	 * Log a debugging message and a corresponding exception object. See
	 * description of {@link #FINE} for more information. For internal Notes
	 * use.
	 * 
	 * @param text the string to be logged.
	 * @param thrown the exception.
	 */
	public static void zIMPLfine(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			String text, Throwable thrown) {

		doLog(FINE, srcPackage, srcClass, srcMethod, srcLine, domStatus, text, null, thrown);
	} // End XLog.zIMPLfine(String, String, String, int, int, String, Throwable)

	/**
	 * Log an exception for detailed tracing. See also description of
	 * {@link #FINE} for more information. For internal Notes use.
	 * 
	 * @param thrown the exception.
	 */
	public static void zIMPLfine(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			Throwable thrown) {

		doLog(FINE, srcPackage, srcClass, srcMethod, srcLine, domStatus, "", null, thrown);
	} // End XLog.zIMPLfine(String, String, String, int, int, Throwable)

	/**
	 * Log a debugging message. See description of {@link #FINER} for more
	 * information. For internal Notes use.
	 * 
	 * @param text the string to be logged.
	 */
	public static void zIMPLfiner(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			String text) {

		doLog(FINER, srcPackage, srcClass, srcMethod, srcLine, domStatus, text, null, null);
	} // End XLog.zIMPLfiner(String, String, String, int, int, String)

	/**
	 * Log a debugging message and a corresponding exception object. See
	 * description of {@link #FINER} for more information. For internal Notes
	 * use.
	 * 
	 * @param text the string to be logged.
	 * @param thrown the exception.
	 */
	public static void zIMPLfiner(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			String text, Throwable thrown) {

		doLog(FINER, srcPackage, srcClass, srcMethod, srcLine, domStatus, text, null, thrown);
	} // End XLog.zIMPLfiner(String, String, String, int, int, String,Throwable)

	/**
	 * Log an exception for detailed tracing. See also description of
	 * {@link #FINER} for more information. For internal Notes use.
	 * 
	 * @param thrown the exception.
	 */
	public static void zIMPLfiner(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			Throwable thrown) {

		doLog(FINER, srcPackage, srcClass, srcMethod, srcLine, domStatus, "", null, thrown);
	} // End XLog.zIMPLfiner(String, String, String, int, int, Throwable)

	/**
	 * Log a debugging message. See description of {@link #FINEST} for more
	 * information. For internal Notes use.
	 * 
	 * @param text the string to be logged.
	 */
	public static void zIMPLfinest(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			String text) {

		doLog(FINEST, srcPackage, srcClass, srcMethod, srcLine, domStatus, text, null, null);
	} // End XLog.zIMPLfinest(String, String, String, int, int, String)

	/**
	 * Log a debugging message and a corresponding exception object. See
	 * description of {@link #FINEST} for more information. For internal Notes
	 * use.
	 * 
	 * @param text the string to be logged.
	 * @param thrown the exception.
	 */
	public static void zIMPLfinest(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			String text, Throwable thrown) {

		doLog(FINEST, srcPackage, srcClass, srcMethod, srcLine, domStatus, text, null, thrown);
	} // End XLog.zIMPLfinest(String, String, String, int, int, String, Throwable)

	/**
	 * Log an exception for detailed tracing. See also description of
	 * {@link #FINEST} for more information. For internal Notes use.
	 * 
	 * @param thrown the exception.
	 */
	public static void zIMPLfinest(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			Throwable thrown) {

		doLog(FINEST, srcPackage, srcClass, srcMethod, srcLine, domStatus, "", null, thrown);
	} // End XLog.zIMPLfinest(String, String, String, int, int, Throwable)

	/**
	 * Log a message of the informational level. For internal Notes use.
	 * 
	 * @param key A translation key corresponding to a message resource.
	 * @param parms arguments to be filled in during message translation.
	 */
	public static void zIMPLinfo(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			String key, Object... parms) {

		doLog(INFO, srcPackage, srcClass, srcMethod, srcLine, domStatus, key, parms, null);
	} // End XLog.zIMPLinfo(String, String, String, int, int, String, Object...)

	/**
	 * Log a message of the informational level. For internal Notes use.
	 * 
	 * @param text the string to be logged.
	 * @param thrown the exception.
	 */
	public static void zIMPLinfo(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			String text, Throwable thrown) {

		doLog(INFO, srcPackage, srcClass, srcMethod, srcLine, domStatus, text, null, thrown);
	} // End XLog.zIMPLinfo(String, String, String, int, int, String, Throwable)

	/**
	 * Log an exception for detailed tracing. For internal Notes use.
	 * 
	 * @param thrown the exception.
	 */
	public static void zIMPLinfo(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			Throwable thrown) {

		doLog(INFO, srcPackage, srcClass, srcMethod, srcLine, domStatus, "", null, thrown);
	} // End XLog.zIMPLinfo(String, String, String, int, int, Throwable)

	/**
	 * Log a message of the warning level. For internal Notes use.
	 * 
	 * @param key A translation key corresponding to a message resource.
	 * @param parms arguments to be filled in during message translation.
	 */
	public static void zIMPLwarning(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			String key, Object... parms) {

		doLog(WARNING, srcPackage, srcClass, srcMethod, srcLine, domStatus, key, parms, null);
	} // End XLog.zIMPLwarning(String, String, String, int, int, String, Object...)

	/**
	 * Log a warning message and a corresponding exception object. For internal
	 * Notes use.
	 * 
	 * @param text the string to be logged.
	 * @param thrown the exception.
	 */
	public static void zIMPLwarning(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			String text, Throwable thrown) {

		doLog(WARNING, srcPackage, srcClass, srcMethod, srcLine, domStatus, text, null, thrown);
	} // End XLog.zIMPLwarning(String, String, String, int, int, String, Throwable)

	/**
	 * Log an exception for detailed tracing. For internal Notes use.
	 * 
	 * @param thrown the exception.
	 */
	public static void zIMPLwarning(String srcPackage, String srcClass, String srcMethod, int srcLine, int domStatus,
			Throwable thrown) {

		doLog(WARNING, srcPackage, srcClass, srcMethod, srcLine, domStatus, "", null, thrown);
	} // End XLog.zIMPLwarning(String, String, String, int, int, Throwable)

	/**
	 * Determine package, short class name and method of the caller of the
	 * public logging method from the current stack trace.
	 * 
	 * @param values receives package, class and method name
	 * @return line number, or 0 if unknown
	 */
	private static int calculateUnknowns(String[] values) {

		// STACK_OFFSET counts frames from here: 0 is this method, 1 is the public XLog method and
		// 2 is its caller. So this must be called straight from a public logging method, or the
		// wrong frame is reported.
		int result = 0;
		// A new exception is the cheapest way to get the current stack without throwing anything.
		final StackTraceElement[]  elements = new Exception().getStackTrace();
		
		if ((null != elements) && (elements.length > STACK_OFFSET)) {
			
			String packageName = elements[STACK_OFFSET].getClassName();

			String classShortName = UNKNOWN;
			
			if (null == packageName) {
				
				packageName = UNKNOWN;
			}
			else {
								
				StringBuilder sb = new StringBuilder(packageName);
				
				// Splits at the last dot, so "com.pelrara.sync.Foo" gives package "com.pelrara.sync"
				// and class "Foo". A name with no dot keeps the whole name as the package and "?"
				// as the class.
				for (int k = sb.length() - 1; (k >= 0); k--) {
					
					if ('.' == sb.charAt(k)) {
						
						classShortName = sb.substring(k + 1);
						packageName = sb.substring(0, k);
						
						break;
					}
				}
			}
			
			values[0] = packageName;
			values[1] = classShortName;
			values[2] = elements[STACK_OFFSET].getMethodName();
			
			result = elements[STACK_OFFSET].getLineNumber();
		}
		else {
			
			values[0] = UNKNOWN;
			values[1] = UNKNOWN;
			values[2] = UNKNOWN;
		}
		
		return result; 
	} // End XLog.calculateUnknowns(String[])

	/**
	 * Get the current error count for use in Stats.ini
	 * 
	 * @return Error count.
	 */
	public static int getErrorCount() {

		synchronized (LOCK_COUNTS) {

			return errorCount;
		}
	} // End XLog.getErrorCount()

	/**
	 * set the error count
	 * @param count Error count.
	 */
	public static void setErrorCount(int count) {

		synchronized (LOCK_COUNTS) {
			errorCount = count;
		}
	} // End XLog.setErrorCount()
		
	
	/**
	 * Get the current warning count for use in Stats.ini
	 * 
	 * @return Warning count.
	 */
	public static int getWarningCount() {

		synchronized (LOCK_COUNTS) {

			return warningCount;
		}
	} // End XLog.getWarningCount()

} // End class XLog (final)

package com.pelrara.sync.admin.status;

import com.pelrara.sync.logging.XLog;

/**
 * 
 * Enum containing all the possible status check conditions.
 * Enums from this class are used throughout the status checks to refer to the status condition being tested.
 * 
 * Think of each of these as a reference to the status condition being checked
 */
public enum StatusID {
    /**
     * Constants declared without a Destination use the no-argument constructor and so are written
     * only to the log.
     */
    NTS_STATUS_DB_UNFILLED_PAGES,
    /** Percentage of data drive storage in use  */
    NTS_STATUS_DRIVE_CAPACITY_PCT(Destination.LOG_AND_CONSOLE),
    /** Gigabytes of remaining data drive storage */
    NTS_STATUS_DRIVE_CAPACITY_GIG(Destination.LOG_AND_CONSOLE),
    /** Whether or not the SSL cert is expired */
    NTS_STATUS_SSL_CERT_EXPIRED(Destination.LOG_AND_CONSOLE),
    /** Whether or not the SSL cert is valid yet (start date passed) */
    NTS_STATUS_SSL_CERT_NOT_YET_VALID(Destination.LOG_AND_CONSOLE),
    /** Whether or not the APNS certificate is going to expire soon */
    NTS_STATUS_APNS_CERTIFICATE_EXPIRATION(Destination.LOG_AND_CONSOLE),
    /** Whether or not the APNS certificate has expired */
    NTS_STATUS_APNS_CERTIFICATE_EXPIRED(Destination.LOG_AND_CONSOLE),
    /** Whether or not the error count has increased since last time checked */
    NTS_STATUS_SERVER_ERROR_COUNT,
    /** Whether or not a thread in the HTTP server has been hung for X minutes */
    NTS_STATUS_SERVER_HUNG_THREAD,
    /** Whether or not HTTP is running in the server */
    NTS_STATUS_SERVER_HTTP_NOT_RUNNING(Destination.LOG_AND_CONSOLE),
    /** Percentage of HTTP threads free in the HTTP server */
    NTS_STATUS_SERVER_HTTP_THREADS_USAGE_CURRENT,
    /** Percentage of peak HTTP threads free in the HTTP server (highest percentage free since last restart) */
    NTS_STATUS_SERVER_HTTP_THREADS_USAGE_PEAK,
    /** If the free HTTP threads has been low recently */
    NTS_STATUS_SERVER_HTTP_THREAD_CURRENT_WARNING(Destination.CONSOLE_ONLY),
    /** If the peak HTTP threads used is low */
    NTS_STATUS_SERVER_HTTP_THREAD_PEAK_WARNING(Destination.CONSOLE_ONLY),
    /** Whether or not the database is up */
    NTS_STATUS_SERVER_DB_OPEN_SERVER,
    /** Whether or not the database connection can be made */
    NTS_STATUS_SERVER_DB_CONN_BAD_USER_OR_PASSWORD(Destination.LOG_AND_CONSOLE),
    /** Whether or not an unexpected database connection error occurred */
    NTS_STATUS_SERVER_DB_CONN_FAILURE(Destination.LOG_AND_CONSOLE),
    /** Longest running unfinished database transaction */
    NTS_STATUS_SERVER_DB_LONG_RUNNING_TRANSACTION,
    /** Whether the JDBC object class for Microsoft SQL Server is correct for database minor version **/
    NTS_STATUS_SERVER_DB_MSSQL_JDBC_DRIVER_MISMATCH,
    /** Delay, in milliseconds, in retrieving data from the Domino server **/
    NTS_STATUS_SERVER_IPC_DELAY,
    /** ds framework responded with a 503 (otherwise runtime problems occurred) */
    NTS_STATUS_SERVER_DS_FAILURE_503,
    /** ds framework responded with some failure other than a 503 */
    NTS_STATUS_SERVER_DS_FAILURE_NOT_503,
    /** Percentage of Java CPU used */
    NTS_STATUS_SERVER_CPU_PCT,
    /** Native memory used as a percent of physical memory */
    NTS_STATUS_SERVER_MEMORY_NATIVE,
    /** Java memory used as a percent of available space to allocate memory */
    NTS_STATUS_SERVER_MEMORY_JAVA,
    /** Whether a HADR failover maybe in progress **/
    NTS_STATUS_SERVER_DISASTER_RECOVERY(Destination.LOG_AND_CONSOLE),
    /** Is the preferred external URL not set */
	NTS_STATUS_SERVER_EXTERNAL_URL_NOT_SET(Destination.LOG_AND_CONSOLE),
	/** Is the preferred external URL set to a badly formed value */
	NTS_STATUS_SERVER_EXTERNAL_URL_INVALID(Destination.LOG_AND_CONSOLE), 
	/** Is the preferred external URL using a scheme other than https */
	NTS_STATUS_SERVER_EXTERNAL_URL_NOT_HTTPS(Destination.LOG_AND_CONSOLE),
    /** Whether or not we can detect that the NTS.log4j priority is set at FINEST */
    NTS_STATUS_LOG_FINEST_ENABLED(Destination.LOG_AND_CONSOLE),
    /** Whether no other HADR servers are alive **/
    NTS_STATUS_HADR_NO_OTHER_SERVERS_ALIVE(Destination.LOG_AND_CONSOLE),
	/** Whether at all peers are running the same version of Traveler **/
    NTS_STATUS_HADR_TRAVELER_VERSIONS_NOT_MATCH(Destination.LOG_AND_CONSOLE),
	/** Whether at all of our HADR peers are reachable over HTTP **/
    NTS_STATUS_HADR_NO_OTHER_SERVERS_REACHABLE(Destination.LOG_AND_CONSOLE),
    /** Whether we can open the database and run a statement */
    NTS_STATUS_SERVER_DB_ACCESS,
    /** Does the version of Domino fall outside of the range of known compatible versions? */
    NTS_STATUS_DOMINO_VERSION_UNSUPPORTED,
    /** Is the version of Domino not the one expected */
    NTS_STATUS_DOMINO_VERSION_UNEXPECTED,
    /** Number of trash failures when running the sweep */
    NTS_STATUS_TRASH_FAILURES_COUNT,
    /** Fail if Traveler version does not match what is stored in the database */
    NTS_STATUS_TRAVELER_INSTANCE_VERSION_UNEXPECTED,
    /** Check that the push table has the primary key */
    NTS_STATUS_PUSH_TABLE_MISSING_PRIMARY_KEY(Destination.LOG_AND_CONSOLE),
    /** Check that the guidmap table has the primary key */
    NTS_STATUS_GUIDMAP_TABLE_MISSING_PRIMARY_KEY(Destination.LOG_AND_CONSOLE),
    /** Is there a table with missing PK or UNIQUE indexes **/
    NTS_STATUS_TS_FIELD_NAME_TABLE_MISSING_UNIQUE_INDEX(Destination.LOG_AND_CONSOLE),
    /** Check DB time differences when new users, etc... **/
    NTS_STATUS_DB_TIME_DIFFERENCE_OUTSIDE_WARNING_THRESHOLD(Destination.LOG_AND_CONSOLE),
    /** Check that the tsfilters table has the primary key */
    NTS_STATUS_TSFILTERS_TABLE_MISSING_PRIMARY_KEY(Destination.LOG_AND_CONSOLE),
    /** Check that the replicas table has the primary key */
    NTS_STATUS_REPLICAS_TABLE_MISSING_PRIMARY_KEY(Destination.LOG_AND_CONSOLE),
    /** Check that we are not running low on available unique ids */
    NTS_STATUS_SERVER_LOW_ON_UNIQUE_IDS,
    /** Check that we are not running low on server ids */
    NTS_STATUS_SERVER_LOW_ON_SERVER_IDS,
    /** Check that the server is on the trusted list */
    NTS_STATUS_NOT_TRUSTED_SERVER,
    /** Delay in handling HTTP requests */
    NTS_STATUS_HTTP_REQUEST_DELAY,
    /** Check DST law status and see if it has been changed */
    NTS_STATUS_DSTLAW;

	/**
	 * Where the status should be written
	 */
	enum Destination {
		/** Status written only to the log */
		LOG_ONLY, // default
		/** Status written to the log and the console */
		LOG_AND_CONSOLE,
		/** Status written only to the console and no the log file - should not be used with most checks that run repeatedly*/
		CONSOLE_ONLY
	}

	/**
	 * Fixed per constant when the enum is initialized; it never changes afterwards, so both
	 * isWriteTo methods always give the same answer for a given constant.
	 */
	private final Destination destination;

	/** Constructor with default destination */
	StatusID() {
		// LOG_ONLY is the default for any constant declared without an argument, such as
		// NTS_STATUS_SERVER_ERROR_COUNT.
		this.destination = Destination.LOG_ONLY;
	}
	/** Constructor with configured destination */
	StatusID(Destination destination) {
		// Takes the value as given; a null argument would make both isWriteToConsole and
		// isWriteToConsoleOnly return false, because equals is called on the constant rather than
		// on the field.
		this.destination = destination;
	}

	/** true iff the status condition should be written to the console */
	public boolean isWriteToConsole() {
		// Calling equals on the constants keeps this null-safe. LOG_ONLY is the only value that
		// returns false.
		return Destination.LOG_AND_CONSOLE.equals(destination) || Destination.CONSOLE_ONLY.equals(destination);
	}
	/** true iff the status condition should be written to the console only and not to the NTS.log file */
	public boolean isWriteToConsoleOnly() {
		// True only for CONSOLE_ONLY. Such a status is shown on the console but not written to the
		// log.
		return Destination.CONSOLE_ONLY.equals(destination);
	}

	/** Resolves a status ID from a filter, with or without a level prefix; null if not recognized */
	public static StatusID getIDFromFilter(String filter) {
		// A filter may carry a level prefix such as "R-" or "Y-". The prefix is detected first so
		// that it can be stripped before the name lookup.
		StatusLevel level = StatusLevel.getLevelFromFilter(filter);
		// For "Y-NTS_STATUS_DSTLAW" the level is YELLOW, its prefix is two characters long, and
		// the name becomes "NTS_STATUS_DSTLAW". With no prefix, the filter is used whole.
		String name = level == null ? filter : filter.substring(level.getPrefix().length());
		try {
			// The match is exact and case-sensitive. A null name makes valueOf throw
			// NullPointerException, which the catch below does not handle.
			return StatusID.valueOf(name);
		} catch (IllegalArgumentException iae) {
			// An unknown name is logged only when SEVERE logging is enabled; the caller is not
			// given an exception.
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.status", "StatusID", "getIDFromFilter", 111, 0, "Unrecognized status ID: " + name, iae);
			}
		}
		// Null means the filter named no known status, whether or not it had a level prefix.
		return null;
	}
}

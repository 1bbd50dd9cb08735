/*
 * Wraps the native Notes search with timing, so any search slower than the warning threshold is
 * logged with its formula and try count while its results are still returned unchanged.
 * multiSearch uses the configured try count, while search makes a single attempt.
 * multiSearchForUNIDs returns the ids of the matching documents instead of a collection.
 * getTravelerNSF opens LotusTraveler.nsf through the per-thread dispatch data.
 */
package com.pelrara.sync.admin.dao.nsf;

import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.util.Set;

import lotus.domino.Database;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

public final class NsfUtils {

    /**
     * A search over three seconds is only logged at WARNING; nothing cuts it short.
     */
    private static final long WARN_THRESHOLD_MS = 3000; // 1000 milliseconds == 1 second

	private NsfUtils() {
		// make this class final with a private constructor
	}

	public static DocumentCollection multiSearch(Database database, String searchFormula)
		throws NotesException {
        return search(database,searchFormula,Configuration.NTS_SEARCH_TRY_COUNT.getInt());
    }

	public static DocumentCollection search(Database database, String searchFormula)
		throws NotesException {
        return search(database,searchFormula,1);
    }

	/**
	 * The measured time covers the whole native call made with the given try count.
	 */
	private static DocumentCollection search(Database database, String searchFormula, int tryCount)
	    	throws NotesException {
		long sTime = System.currentTimeMillis();
		DocumentCollection results = Dispatch.getNativeAccess().search(database, searchFormula, tryCount);
		long tTime = System.currentTimeMillis()-sTime;
		if (tTime>WARN_THRESHOLD_MS && XLog.isLoggable(XLog.WARNING)) {
			XLog.zIMPLwarning("com.pelrara.sync.admin.dao.nsf", "NsfUtils", "search", 76, 0,
				"search took over " + WARN_THRESHOLD_MS + "ms time: time[" + tTime + "]ms + searchFormula[" +
				searchFormula + "] tryCount[" + tryCount + "]");
		}
        return results;
	}

	/**
	 * Searches by server name and file path rather than through the open Database object and
	 * returns a set of document UNIDs; the measured time also includes the server name lookups.
	 */
	public static Set<String> multiSearchForUNIDs(Database database, String searchFormula)
		throws NotesException {
		long sTime = System.currentTimeMillis();
		String serverNameDB = database.getServer();
	    // if the database is on the local server, use the empty server name so this is a local query
	    String serverNameLocal = Dispatch.getDispatchThreadData().getNotesSessionEither().getServerName();
	    // The comparison ignores case; when the session reports no server name, the database's own
	    // server name is kept.
	    if (null != serverNameLocal && serverNameLocal.equalsIgnoreCase(serverNameDB)) {
	    	serverNameDB = "";
	    }
		Set<String> unids = Dispatch.getNativeAccess().search(serverNameDB, database.getFilePath(), searchFormula, Configuration.NTS_SEARCH_TRY_COUNT.getInt());
		long tTime = System.currentTimeMillis()-sTime;
		if (tTime>WARN_THRESHOLD_MS && XLog.isLoggable(XLog.WARNING)) {
			XLog.zIMPLwarning("com.pelrara.sync.admin.dao.nsf", "NsfUtils", "multiSearchForUNIDs", 108, 0,
				"search took over " + WARN_THRESHOLD_MS + "ms time: time[" + tTime + "]ms + searchFormula[" +
				searchFormula + "] tryCount[" + Configuration.NTS_SEARCH_TRY_COUNT.getInt() + "]");
		}
        return unids;
    }

	/**
	 * get travelerDB from dispatch
	 * @return travelerDB object
	 */
	public static Database getTravelerNSF() {
		final String methodName = "getTravelerNSF";
		Database ltDB = null;
		try {
			ltDB = Dispatch.getDispatchThreadData().getDatabaseNoFailover("", "LotusTraveler.nsf", true);
			if (null == ltDB && XLog.isLoggable(XLog.SEVERE)) {
				// Log that the database could not be opened
				XLog.zIMPLerror("com.pelrara.sync.admin.dao.nsf", "NsfUtils", methodName, 128, 0,
					"Unable to initialize " + "LotusTraveler.nsf" + " database");
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.dao.nsf", "NsfUtils", methodName, 133, 0, e);
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.dao.nsf","NsfUtils", methodName, 135,
					0, "LotusTraveler.nsf" + " Initialized");
		}

		// The result is null when the database could not be obtained, and the exit trace is
		// written either way, so callers must check for null.
		return ltDB;
	}

}

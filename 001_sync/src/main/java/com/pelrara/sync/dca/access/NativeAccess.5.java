package com.pelrara.sync.dca.access;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.NoticeManager;
import com.pelrara.sync.dca.events.NoticeObject;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.push.ServerDBsInfo;
import com.pelrara.sync.util.BannedDocManager;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.StatValue;
import com.pelrara.sync.util.Stats;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

public class NativeAccess implements IDominoConstants
{
	private static boolean initialized = false;

	public long getChangedDbs(ServerDBsInfo serverDBsInfo, Set<String> changes) throws CAException
	{
		if (!isInitialized()) {
			String errorMsg = MsgResource.getMessage("SERVER_SHUTTING_DOWN");
			CAException caEx = new CAException((short) 713,
				(short) 37, errorMsg, "ServerDBsInfo=" + serverDBsInfo);
			caEx.setCaErrorType((short) 2);
			throw caEx;
		}

		// The native call is asked for changes since the stored timestamp minus a configured
		// offset, so a positive offset widens the window and re-reports recent changes rather than
		// missing any.
		final long sinceTime = serverDBsInfo.getTimestamp() - Configuration.NTS_DEBUG_PRIMESYNC_CHANGE_DB_OFFSET_MSEC.getLong();

		final boolean backLevel = serverDBsInfo.isBackLevelServer();
        	
		final ChangedDBsInfo changedDBinfo = new ChangedDBsInfo(changes);

		// The millisecond time is split for the native call; for example 1700000012345 becomes
		// sinceSec 1700000012 and sinceMilliSecs 345. Casting the seconds to int overflows once
		// the value passes Integer.MAX_VALUE seconds.
		final int sinceSec = (int)(sinceTime / 1000);
		final int sinceMilliSecs = (int)(sinceTime % 1000);

		int status = 0;
        	
		try
		{
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();

			// An empty server name is passed only when both the SaaS mail server setting and the
			// local-search feature are on; otherwise the server from serverDBsInfo is used.
			final String serverName = (Configuration.isSaasMailServer()
							&& Gatekeeper.PUSH_MONITOR_SEARCH_LOCAL_DBS.isFeatureEnabled())
												? ""
												: serverDBsInfo.getServer();
        
			// The watched list is sent only when the server supports it and a list exists;
			// otherwise null with length 0 is passed.
			if (serverDBsInfo.supportsWatchedList() &&
				null != serverDBsInfo.getByteWatchedList())
			{
				byte [] bytesWatched = serverDBsInfo.getByteWatchedList();

				status = jniGetChangedDbs(serverName,
						  bytesWatched, bytesWatched.length,
						  sinceSec, sinceMilliSecs,
						  backLevel, changedDBinfo);
			}
			else
				status = jniGetChangedDbs(serverName,
						  null, 0,
						  sinceSec, sinceMilliSecs,
						  backLevel, changedDBinfo);
        
			// Only the masked status is compared below, so the codes 413, 2055, 4744 and 6 must be
			// the values after this masking.
			status = RAWBLK(status);
        
			if (0 != status)
			{
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "getChangedDbs", 2973, 0,
							 "jniGetChangedDbs returned bad status of 0x" + Integer.toHexString(status) + "  " + serverDBsInfo);

				// Any status not mapped below is either thrown as a CAException or returned
				// negated, so callers can tell a failure (negative) from a since-time (positive).
				int rc = -1 * status;

				// Codes 413, 4744 and 6 map to the distinct results -5, -7 and -6; 2055 maps to -5
				// only while the process is quitting and otherwise falls through to the throwing
				// branch.
				if (413 == status ||
				    (2055 == status && processShouldQuit(true)))
				{
					rc = -5;
				}
				else if (4744 == status)
				{
					rc = -7;
				}
				else if (6 == status)
				{
					rc = -6;
				}
				else
				{
					NotesException notesEx = new NotesException();
					notesEx.id = status;
				
					final StringBuilder statusMsg = new StringBuilder();
					statusMsg.append("Error connecting to server '");
					statusMsg.append(serverName).append("' Status(0x");
					statusMsg.append(Integer.toHexString(status));
					if (MainTaskUtil.started)
						statusMsg.append(")=").append(MainTask.getInstance().getStatusMessage(status));
					else
						statusMsg.append(')');
					notesEx.text = statusMsg.toString();

					CAException caEx = new CAException((short) 713, Status.getErrorCodeBasedOffDominoStatus(notesEx.id),
							       notesEx.toString(), "Error connecting to the server " + serverDBsInfo, notesEx);
					caEx.setCaErrorType((short) 2);
					throw caEx;
				}

				return rc;
			}
        
			// The back-level flag is only ever raised here, never cleared; it is copied back only
			// when the native side found a back-level server the caller did not yet know about.
			if (changedDBinfo.isBackLevelServer() && !backLevel)
				serverDBsInfo.setBackLevelServer(changedDBinfo.isBackLevelServer());
		}
		catch (CAException caEx)
		{
			// CAExceptions are rethrown as is so that the generic catch below does not swallow
			// them.
			throw caEx;
		}
		catch (Exception ex)
		{
			// Any other exception is logged and not rethrown, and the method then returns whatever
			// since-time the info object holds.
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "getChangedDbs", 3026, 0, ex);
		}
	   
		// On success the result is the new since-time reported by the native side, for use as the
		// next call's starting point.
		return changedDBinfo.getNewSinceTime();
	}

	protected native int     jniGetChangedDbs(String serverName, byte [] watchedList, int watchedListLen, int sinceSecs, int sinceMsecs, boolean backLevel, ChangedDBsInfo changedDBinfo);


	/**
	 * Update the statistic value for the given statistic.
	 *
	 * @param facility The facility that is acting on the statistic.
	 * @param stat The name of the statistic.
	 * @param operator Specifies what to do.
	 * @param v The value to use in the operation.
	 * @return status code
	 */
	public int statUpdate(String facility, String stat, short operator, StatValue v)
	{
		// If MainTask is not running and the thread is not in HTTP, the stat is dropped and this
		// default status is returned.
		int rc = 2053;

		Dispatch.getDispatchThreadData().ensureNotesThreadInited();

		// The && binds tighter than ||, so in HTTP the update goes to MainTask even when it has
		// not started or has already quit.
		if (MainTaskUtil.started && !MainTaskUtil.quitCompleted ||
			Dispatch.isInHTTP())
		{
			rc = MainTask.getInstance().statUpdate(facility, stat, operator, v);
		}
		else
		{
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "statUpdate", 3082, 0, "Can't update stat " + facility + "." + stat + "=" + v + " because MainTask is not running (started="+MainTaskUtil.started+", quitCompleted="+MainTaskUtil.quitCompleted+").");
		}

		return rc;
	}

	/**
	 * Process the traveler statistics for the given statistics.
	 * 
	 * @param cmd
	 *            The statistics command passed to native code.
	 * @param facility
	 *            The facility of the statistics.
	 * @param stat
	 *            The stat name of the statistics.
	 * @param stats
	 *            A Map of the stats information
	 * @return the native result, or -1 if not initialized.
	 */
	public int processTravelerStats(int cmd, String facility, String stat, final Map<String, String> stats)
	{
		int retCode = -1;
		if (isInitialized()) 
		{
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			retCode = jniProcessTravelerStats(cmd, facility, stat, stats);
		}
		return (retCode);
	}

	private native int     jniProcessTravelerStats(int cmd, String facility, String stat, final Map<String, String> stats);
 
	/**
	 * Present a C error to the ZIMPL interface.
	 *
	 * Called by native code.
	 */
	public static void LogError(String C_FILE, String cFunc, int lineno,
				    int status, int severity,
				    String hint, Object... data)
	{
		final String C_PACKAGE = "com.pelrara.sync.dca.access";
		try
		{
			String C_FUNCT = fixFunctionName(cFunc);
			if ((0==severity) || (1==severity) || (2==severity))
			{
				if ((null!=hint) && (0 < hint.length()))
				{
					if ((0==severity) && XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, hint, data);
					}
					else if ((1==severity) && XLog.isLoggable(XLog.WARNING))
					{
						XLog.zIMPLwarning(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, hint, data);
					}
					else if ((2==severity) && XLog.isLoggable(XLog.INFO))
					{
						XLog.zIMPLinfo(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, hint, data);
					}
				}
				else
				{
					// data is the varargs array, so toString gives the array's identity string
					// rather than its elements.
					String zData = (null==data) ? "" : data.toString();
					if ((0==severity) && XLog.isLoggable(XLog.SEVERE))
					{
						boolean onceLogged = false;
						if (null != data)
						{
							// obj holds the array itself, which is never a Throwable, so this
							// branch cannot log a throwable passed as the single vararg.
							Object obj = data;
							if (obj instanceof Throwable)
							{
								Throwable throwable = (Throwable)obj;
								XLog.zIMPLerror(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, throwable);
								onceLogged = true;
							}
						}
						if (!onceLogged)
							XLog.zIMPLerror(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, zData);
					}
					else if ((1==severity) && XLog.isLoggable(XLog.WARNING))
					{
						XLog.zIMPLwarning(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, zData);
					}
					else if ((2==severity) && XLog.isLoggable(XLog.INFO))
					{
						XLog.zIMPLinfo(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, zData);
					}
				}
			}
			else
			{
				String zData = (null==data) ? "" : data.toString();
				if((3==severity) && XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, zData);
				}
				else if((4==severity) && XLog.isLoggable(XLog.FINER))
				{
					XLog.zIMPLfiner(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, zData);
				}
				else if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, zData);
				}
			}
		}
		catch (Exception ex)
		{
			// Errors are printed and not rethrown, because this method is called from native code.
			ex.printStackTrace();
		}
	}

	/**
	 * Write data to the trace log.
	 *
	 * Called by native code when it traces some data.
	 */
	public static void Trace(String C_FILE, String C_FUNC, int lineno,
				 int status, int severity,
				 Object data)
	{
		final String C_PACKAGE = "com.pelrara.sync.dca.access";
		try
		{
			String C_FUNCT = fixFunctionName(C_FUNC);

			Throwable throwable = null;
			// Only severities 0 to 2 pass the Throwable on to the logger; finer levels log just
			// its string form.
			if (data instanceof Throwable)
				throwable = (Throwable)data;

			if ((0==severity) && XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror(C_PACKAGE, C_FILE, C_FUNCT, lineno, status,
								  null==data ? "null" : data.toString(), throwable);
			}
			else if ((1==severity) && XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning(C_PACKAGE, C_FILE, C_FUNCT, lineno, status,
								    null==data ? "null" : data.toString(), throwable);
			}
			else if ((2==severity) && XLog.isLoggable(XLog.INFO))
			{
				XLog.zIMPLinfo(C_PACKAGE, C_FILE, C_FUNCT, lineno, status,
								 null==data ? "null" : data.toString(), throwable);
			}
			else if ((3==severity) && XLog.isLoggable(XLog.FINE))
			{
				XLog.zIMPLfine(C_PACKAGE, C_FILE, C_FUNCT, lineno, status,
								 null==data ? "null" : data.toString());
			}
			else if ((4==severity) && XLog.isLoggable(XLog.FINER))
			{
				XLog.zIMPLfiner(C_PACKAGE, C_FILE, C_FUNCT, lineno, status,
								  null==data ? "null" : data.toString());
			}
			else if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest(C_PACKAGE, C_FILE, C_FUNCT, lineno, status,
								   null==data ? "null" : data.toString());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Write the database open time to the statistics.
	 *
	 * Update the database open time histogram of the server.
	 */
	public static void setDBOpenStat(String serverName, int dbOpenTime_sec)
	{
		DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();

		Stats.addToServerHistogram("DCA.C.DB_OPEN.Time.Histogram.",
					   Dispatch.fixServerName(serverName),
					   (null==dbInfo) ? null : dbInfo.getTravelerUser(),
					   dbOpenTime_sec);
	}

	 /**
         * @return the trace level derived from the native activity level
         */
        public int refreshTraceLevel()
        {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLentering("com.pelrara.sync.dca.access", "NativeAccess", "refreshTraceLevel", 3316, 0);

			// Each lower activity level gives a higher trace level: below FINER gives 5, and
			// SEVERE or above gives 0.
			int traceLevel = 0;

            int activityLevel = XLogManager.getInstance().getNativeActivityLevel().intValue();
            if (activityLevel < XLog.FINER.intValue())
                traceLevel = 5;
            else if (activityLevel < XLog.FINE.intValue())
				traceLevel = 4;
            else if (activityLevel < XLog.INFO.intValue())
                traceLevel = 3;
            else if (activityLevel < XLog.WARNING.intValue())
                traceLevel = 2;
            else if (activityLevel < XLog.SEVERE.intValue())
				traceLevel = 1;

			// The native side is told of the level only after initialization, but the computed
			// level is returned either way.
			if (initialized)
			{
				Dispatch.getDispatchThreadData().ensureJNIThreadInited();
				jniTraceControl(traceLevel);
			}

            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "refreshTraceLevel", 3348, 0, traceLevel);

            return traceLevel;
        }

		/**
         * Stop the tracing on the C side of the world.
         */
        public void stopTracing()
        {
			if (initialized)
			{
				Dispatch.getDispatchThreadData().ensureJNIThreadInited();
				jniStopTracing();
			}
        }

	/**
	 * Remove the method signature from the JNI function name.
	 *
	 * Modify the name if it is a standard JNI name.
	 */
	 protected static String fixFunctionName(String origFN)
        {
            String retFunc = origFN;

            if (null != retFunc)
            {
                if (retFunc.startsWith("Java_com_pelrara_sync_dca_access_NativeAccess_"))
                {
                    retFunc = retFunc.substring("Java_com_pelrara_sync_dca_access_NativeAccess_".length());
                }

                int start = retFunc.indexOf("::");
                // Checking for a position greater than zero means a "::" or "(" at index 0 is left
                // in place.
                if (start > 0)
                {
                    retFunc = retFunc.substring(start+2);
                }

                int end = retFunc.indexOf('(');
                if (end > 0)
                {
                    retFunc = retFunc.substring(0, end);
                }
            }

            return retFunc;
        }

	public Document getProfileDoc(String server,
				      Database database,
				      String profileName,
				      String profileUser,
				      boolean create) throws CAException, CanceledSyncException
	{
		Document document = null;
		if (isInitialized())
		{
			try
			{
				Dispatch.getDispatchThreadData().ensureJNISessionStarted();

				// The cache key is folded to lower case with a fixed locale, so lookups do not
				// depend on case or on the default locale.
				String key = (server + database.getFilePath() + profileName + profileUser).toLowerCase(Locale.ENGLISH);
				int noteIdCached = ProfileNoteIdCacheManager.getInstance().get(key);
				int noteId = noteIdCached;
				// Zero means no note id. With create false, a zero from the native lookup means
				// the profile is absent and null is returned.
				if (0 == noteId)
				{
					noteId = jniGetProfileDocNoteId(getUniqueToken(), server, database.getFilePath(),
									profileName, profileUser, create);
					if (0 == noteId && !create)
						return null;
					if (0 != noteId)
						ProfileNoteIdCacheManager.getInstance().add(key, noteId);
				}

				// retry a bounded number of times when a cached note id no longer points at a valid profile
				int maxCount = 10;
				while (0 < maxCount)
				{
					maxCount--;
					if (0 != noteId)
					{
						document = database.getDocumentByID(Integer.toHexString(noteId));
						// Under JUnit, any valid, non-deleted document is accepted even if it is
						// not a profile.
						if (null != document && document.isValid()
							&& (document.isProfile() || MainTaskUtil.runningJunit) && !document.isDeleted())
						{
							return document;
						}

						// The stale cache entry is dropped before the lookup is retried.
						ProfileNoteIdCacheManager.getInstance().remove(key);

						// A fresh native lookup is made only when the id came from the cache; an
						// id just fetched from native code is not looked up again.
						if (0 != noteIdCached)
						{
							int noteIdNew = jniGetProfileDocNoteId(getUniqueToken(), server, database.getFilePath(),
											       profileName, profileUser, create);
							if (0 == noteIdNew && !create)
								return null;
							// A different live id replaces the cached one, the unused document is
							// recycled, and the loop tries again, at most 10 times in all.
							if (0 != noteIdNew && noteId != noteIdNew)
							{
								if (XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "getProfileDoc", 3480, 0,
											 "noteId was " + Integer.toHexString(noteId) + " but now we found "
											 + Integer.toHexString(noteIdNew) + " for " + key + ", so retrying with "
											 + Integer.toHexString(noteIdNew));
								ProfileNoteIdCacheManager.getInstance().add(key, noteIdNew);
								noteId = noteIdNew;
								if (null != document)
								{
									ContentStore.recycleDominoObject(document);
									document = null;
								}
								continue;
							}
						}

						// noteId is nonzero inside this branch, so this check never returns here.
						if (0 == noteId && !create)
							return null;

						String debugInfo = "Not found and could not be created: Invalid DOC=" + document
							+ ", Profile Name=" + profileName + ", Profile User=" + profileUser + ", create="
							+ create + ", noteIdCached=" + Integer.toHexString(noteIdCached) + ", noteId="
							+ Integer.toHexString(noteId) + ", server=" + server + ", database.getServer()="
							+ database.getServer() + ", database.getFilePath()=" + database.getFilePath()
							+ ", this=" + toString();
						throw new CAException((short) 112, (short) 2, "", debugInfo);
					}

					// This is reached only when noteId is zero, meaning the native side neither
					// found nor created the profile.
					if (0 == noteId && 0 == noteIdCached && create)
					{
						String debugInfo = "Not cached, not found, and could not be created: Invalid DOC=" + document
							+ ", Profile Name=" + profileName + ", Profile User=" + profileUser + ", create="
							+ create + ", noteIdCached=" + Integer.toHexString(noteIdCached) + ", noteId="
							+ Integer.toHexString(noteId) + ", server=" + server + ", database.getServer()="
							+ database.getServer() + ", database.getFilePath()=" + database.getFilePath()
							+ ", this=" + toString();
						throw new CAException((short) 112, (short) 2, "", debugInfo);
					}
					return document;
				}
				return document;
			}
			catch (NotesException notesEx)
			{
				String debugInfo = "Notes Exception, DOC=" + document + ", Profile Name=" + profileName
					+ ", Profile User=" + profileUser + ", create=" + create + ", server=" + server + ", this=" + toString();
				short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
				// Error code 36 marks a canceled sync and is raised as CanceledSyncException
				// instead of CAException.
				if (36 == errcode)
					throw new CanceledSyncException(debugInfo, notesEx);
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "getProfileDoc", 3536, 0, debugInfo, notesEx);
				throw new CAException((short) 112, errcode, notesEx.text, debugInfo, notesEx);
			}
		}
		return document;
	}
	 
	protected native int  jniGetProfileDocNoteId(String uniqueToken,
						     String serverName,
						     String filePath,
						     String profileName,
						     String profileUser,
						     boolean bCreateIfNew);
	
	public int isNoticeApplied(String server,
				   String database,
				   int nid,
				   String parentUNID)
	{
		int retCode = -1;
		if (isInitialized())
		{
			boolean doneMarkProcessing = false;
			try
			{
				// The document is marked as in processing before the native call, and the mark is
				// cleared in finally only if it was set.
				doneMarkProcessing = BannedDocManager.getInstance()
					.startProcesingDoc(parentUNID, 
					    -3, 
					    Dispatch.getDispatchThreadData().getCAFSession());
				
				Dispatch.getDispatchThreadData().ensureJNISessionStarted();

				// This call only asks whether the notice was applied: no option, no response,
				// record set to true and no send.
				retCode = jniProcessNotice(getUniqueToken(),
							   server,
							   database,
							   nid,
							   0,
							   "",
							   true,
							   false,
							   "",
							   "",
							   null,
					                   "",
							   "");
			}
			finally
			{
				if (doneMarkProcessing)
				{
					try
					{
						BannedDocManager.getInstance().endProcessingDoc(parentUNID, 
							Dispatch.getDispatchThreadData().getCAFSession());
					}
					catch (DBConnectionsAllUsedException dbc)
					{
						if (XLog.isLoggable(XLog.INFO))
						{
							XLog.zIMPLinfo("com.pelrara.sync.dca.access", "NativeAccess", "isNoticeApplied", 3588, 0,
								"Database Connections All Used Error marking the document processing of " +
								this + " as completed", dbc);
						}
					}
					catch (PersistenceException e)
					{
						if (XLog.isLoggable(XLog.SEVERE))
			 			{
							XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "isNoticeApplied", 3593, 0,
								"Persistence Error marking the document processing of " +
								this + " as completed", e);
						}
					}
				}
			}
		}
		return (retCode);
	}


	public int copyRichTextItem(String server,
				    String database,
				    int eventNoteID,
				    int noticeNoteID,
				    String richTextFieldName)
	{
		int retCode = -1;
		if (isInitialized()) 
		{
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();

			retCode = jniCopyRichTextItem(getUniqueToken(),
						      server,
						      database,
						      eventNoteID,
						      noticeNoteID,
						      richTextFieldName);
		}
		return retCode;
	}


	public int processNotice(String server,
				  String database,
				  int noticeNID,
				  String reponseRuleUNID,
				  int noticeOption,
				  String responseMsg,
				  boolean recordNotice,
				  boolean sendResponse,
				  String lang, // locale
					String trackingText)
	{
		// Status 413 is returned when the class is not initialized.
		int status = 413;
		if(isInitialized())
		{		
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();

			final DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();

			boolean clearAccessGate = false;
			
			boolean markedProcessingInDB = false;
			try
			{
				markedProcessingInDB = BannedDocManager.getInstance().startProcesingDoc(reponseRuleUNID, 
					-3, 
					Dispatch.getDispatchThreadData().getCAFSession());

				// Missing owner internet address or mail domain values are passed to native code
				// as empty strings, never null.
				final String iNetAddress = null != dbInfo.getMailOwnerInternetAddress()
										? dbInfo.getMailOwnerInternetAddress() : "";
				
				final String mailDomain = null != dbInfo.getMailOwnerMailDomain()
									? dbInfo.getMailOwnerMailDomain() : "";
				
				final boolean isEASdevice = ActionConstants.SyncProtocol.ACTIVESYNC.equals(
					Dispatch.getDispatchThreadData().getCAFSession().getProtocolType());

				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "processNotice", 3674, 0,
					      "INetAddress=" + iNetAddress + ", mailDomain=" + mailDomain + ", isEASdevice=" + isEASdevice);
				}

				NoticeObject noticeObj = null;
				// A NoticeObject is made only for ActiveSync devices; other protocols pass null to
				// the native call.
				if (isEASdevice)
				{
					noticeObj = new NoticeObject(dbInfo.getTravelerUser());

					if (Dispatch.getDispatchThreadData().getCAFSession().getTssDeviceType().isOutlookDevice())
					{
						 // For Outlook devices the notice is not sent on timeout.
						 noticeObj.setSendOnTimeout(false);
					}
				}

				NoticeManager.getInstance().accessGate(dbInfo.getTravelerUser()); // need mutex around this read/write pair
				// The gate is marked for closing only after accessGate returns, so finally never
				// closes a gate that was not opened.
				clearAccessGate = true;
					
				status = jniProcessNotice(getUniqueToken(),
										  server,
										  database,
										  noticeNID,
										  noticeOption,
										  responseMsg, 
										  recordNotice,
										  sendResponse,
										  iNetAddress,
										  mailDomain,
										  noticeObj,
										  lang,
										  trackingText);

				if (isEASdevice && null != noticeObj)
				{
					if (null != noticeObj.getNoticeToSendUNID())
					{
						CAFSession cafSession =  Dispatch.getDispatchThreadData().getCAFSession();
						// Apple EAS 16.x devices queue the notice with an explicit 0L argument;
						// other devices use the two-argument form.
						if (cafSession.isAppleEAS16xDevice())
						{
							NoticeManager.getInstance().addNotice(noticeObj, false, 0L);
						}
						else
						{
							NoticeManager.getInstance().addNotice(noticeObj, false);
						}
					}
				}


			}
			finally
			{
				// The gate is closed before the processing mark is cleared.
				if (clearAccessGate)
					NoticeManager.getInstance().closeGate(dbInfo.getTravelerUser());

				if (markedProcessingInDB)
				{
					try
					{
						BannedDocManager.getInstance().endProcessingDoc(reponseRuleUNID, 
							Dispatch.getDispatchThreadData().getCAFSession());
					}
					catch (DBConnectionsAllUsedException dbc)
					{
						if (XLog.isLoggable(XLog.INFO))
						{
							XLog.zIMPLinfo("com.pelrara.sync.dca.access", "NativeAccess", "processNotice", 3717, 0,
								"Database Connections All Used Error marking the document processing of " +
								this + " as completed", dbc);
						}
					}
					catch (PersistenceException e)
					{
						if (XLog.isLoggable(XLog.SEVERE))
			 			{
							XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "processNotice", 3722, 0,
								"Persistence Error marking the document processing of " +
								this + " as completed", e);
						}
					}
				}
			}
		}
		return status;
	}
}

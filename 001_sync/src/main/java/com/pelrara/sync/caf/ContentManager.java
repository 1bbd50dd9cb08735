package com.pelrara.sync.caf;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.caf.filters.GetDataItemsFilter;
import com.pelrara.sync.caf.filters.GetFilterInfo;
import com.pelrara.sync.caf.filters.OrderedResultsGetFilter;
import com.pelrara.sync.caf.filters.OrderedResultsPutFilter;
import com.pelrara.sync.caf.filters.PutFilterInfo;
import com.pelrara.sync.caf.filters.PutObjectsFilter;
import com.pelrara.sync.caf.monitors.AbstractBackEndManager;
import com.pelrara.sync.caf.monitors.AbstractBackEndMonitor;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.SelectLGUIDFromGUID;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeProcessor;
import com.pelrara.sync.util.RequeueSyncException;
import com.pelrara.sync.util.SessionInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ContentManager
 *
 * The entry point of the sync engine into the back end. Each call names a CAF session (by its
 * token) and a database URI; the content manager finds the session, runs the call on the
 * registered back-end monitor or manager, and wraps what goes in and what comes back in the
 * monitor's filter chains (GUID/LGUID mapping, attachments, ordered results).
 *
 * Calls made while the content manager is stopped (before startup or after shutdown) throw
 * ComponentStoppedException.
 */
public final class ContentManager {

	/**
	 * Volatile so that startup and shutdown on one thread are seen by calls running on other
	 * threads.
	 */
	private static volatile boolean started = false;

	public ContentManager() {
	}

	/**
	 * Starts the content manager: reads the special folder mappings from the configuration and
	 * accepts calls.
	 */
	public static void startup() {
		// The folder mappings are loaded before calls are accepted, so no call runs against an
		// empty mapping.
		MappedURI.setMappingFromConfiguration();
		started = true;
	}

	/**
	 * Stops the content manager; later calls throw ComponentStoppedException.
	 */
	public static void shutdown() {
		started = false;
	}

	private static void checkStarted() throws ComponentStoppedException {
		if (!started)
			throw new ComponentStoppedException("ContentManager is not started"); //$NON-NLS-1$
	}

	// ---------- Sessions -----------------------------------------------

	/**
	 * Starts the back end's session on a database for a CAF session.
	 *
	 * @param uri the database
	 * @param authToken the token passed to the back end, or null for the session token itself
	 * @param sessionToken the CAF session
	 * @return null when the back end started the session, otherwise the failure status
	 */
	public Status startSession(URI uri, AuthToken authToken, CAFSessionToken sessionToken) throws ComponentStoppedException {
		checkStarted();
		CAFSession session = CAFSessionManager.getInstance().getSession(sessionToken);
		if (session == null)
			return new Status(Status.TYPE_ERROR, Status.ERR_AUTHTOKEN_INVALID, "No session for " + sessionToken); //$NON-NLS-1$
		AbstractBackEndManager manager = BackEndRegistry.getInstance().lookupManager();
		if (manager == null)
			return new Status(Status.TYPE_ERROR, Status.ERR_NO_BACKEND_REGISTERED, "No back end manager registered"); //$NON-NLS-1$
		// With no explicit auth token, the CAF session token itself is what the back end sees.
		Status status = manager.startSession(uri, (authToken == null) ? sessionToken : authToken, session);
		// A null status from the back end counts as success, the same as an OK status.
		if ((status == null) || status.isOK())
			return null;
		return status;
	}

	/**
	 * Ends the back end's sessions on every database the CAF session holds a token for, and
	 * removes those tokens. Called when the CAF session is removed.
	 */
	public void endAllSessions(CAFSessionToken sessionToken) {
		CAFSession session = CAFSessionManager.getInstance().getSession(sessionToken);
		if (session == null)
			return;
		AbstractBackEndManager manager = BackEndRegistry.getInstance().lookupManager();
		// The URIs are copied first, so removeToken below never runs while the session's own
		// iterator is open.
		List<URI> uris = new ArrayList<URI>();
		for (Iterator<URI> i = session.getURIs(); i.hasNext();)
			uris.add(i.next());
		for (Iterator<URI> i = uris.iterator(); i.hasNext();) {
			URI uri = i.next();
			// With no manager registered, nothing is ended, but the tokens are still removed.
			if (manager != null) {
				try {
					manager.endSession(uri, sessionToken, session);
				} catch (RuntimeException e) {
					// One failing back end must not keep the other tokens from being removed.
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.caf", "ContentManager", "endAllSessions", 129, 0, "endSession failed for " + uri, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			}
			// Reached even when endSession threw, so the session never keeps a token for a
			// database it tried to end.
			session.removeToken(uri);
		}
	}

	public boolean doesSessionExist(CAFSessionToken sessionToken) {
		return (sessionToken != null) && (CAFSessionManager.getInstance().getSession(sessionToken) != null);
	}

	/**
	 * True when the token is a CAF session token whose session holds a token for the database.
	 */
	public boolean isTokenValid(AuthToken token, MappedURI uri) {
		// instanceof is also false for null, so a null token is simply not valid.
		if (!(token instanceof CAFSessionToken))
			return false;
		CAFSession session = CAFSessionManager.getInstance().getSession((CAFSessionToken) token);
		return (session != null) && (uri != null) && (session.getCAFToken(uri) != null);
	}

	/**
	 * True when the session may write to the database: its token for the database grants read
	 * and write access, or write access to the calendar only and the database is a calendar.
	 */
	public static boolean checkWriteAccess(AuthToken token, MappedURI uri) {
		if (!(token instanceof CAFSessionToken) || (uri == null))
			return false;
		CAFSession session = CAFSessionManager.getInstance().getSession((CAFSessionToken) token);
		if (session == null)
			return false;
		CAFToken cafToken = session.getCAFToken(uri);
		if (cafToken == null)
			return false;
		short accessType = cafToken.getAccessType();
		// Bit tests on the access type. Calendar-only write access grants writing only when the
		// database's information type is the event type; any other database needs AT_READWRITE.
		return ((accessType & CAFToken.AT_READWRITE) != 0)
			|| (((accessType & CAFToken.AT_WRITE_CALENDAR_ONLY) != 0) && (uri.getInformationType() == ActionConstants.FIELD_TYPE_EVENT_ID));
	}

	/**
	 * Validates the credential's access to a database with the back end manager.
	 *
	 * @param uri the database
	 * @param cred the user's credential
	 * @param token filled with the access type granted
	 * @param session the session asking
	 * @return the database information, with a null status when access was granted and the
	 *         failure status otherwise; null when the validation itself could not be run
	 */
	public ValidateDBInfo getDBInformation(URI uri, Credential cred, CAFToken token, CAFSession session) {
		AbstractBackEndManager manager = BackEndRegistry.getInstance().lookupManager();
		if (manager == null)
			return new ValidateDBInfo(new Status(Status.TYPE_ERROR, Status.ERR_NO_BACKEND_REGISTERED));
		ValidateDBInfo info;
		try {
			info = manager.validateDBAccess(uri, cred, session);
		} catch (CAFException e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.caf", "ContentManager", "getDBInformation", 196, 0, "validateDBAccess failed for " + uri, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return null;
		}
		if (info == null)
			return null;
		// Access is granted by an OK status with error code OK and an access type; the token gets
		// that access type and the status is cleared. Any other status is left for the caller.
		AuthStatus authStatus = info.getStatusAsAuthStatus();
		if ((authStatus != null) && authStatus.isOK() && (authStatus.getErrorCode() == Status.ERR_OK)
				&& (authStatus.getAccessType() != AuthStatus.AT_UNDEFINED)) {
			// The caller's token object is filled in place from a token built out of the status,
			// so references the caller already holds see the access type.
			new CAFToken(authStatus).copy(token);
			info.setStatus(null);
		}
		return info;
	}

	// ---------- Data ---------------------------------------------------

	/**
	 * Gets the changes of a database since a time, through the monitor's get-updates filters.
	 * A first sync (since is 0) of a prime sync counts against the limit of concurrent first
	 * syncs; when the limit is reached the sync is requeued.
	 *
	 * @param until set by the monitor to the time the next sync starts from
	 * @param earliestDateInterested the oldest date of the items wanted
	 * @param isFirstSyncStarted set when a first sync was started here; the caller must then
	 *        finish it with ChangeProcessor.finishFirstSync
	 * @exception RequeueSyncException when too many first syncs run
	 */
	public IEnumObject getUpdates(CAFSessionToken sessionToken, URI uri, Timestamp since, Timestamp until,
			Timestamp earliestDateInterested, AtomicBoolean isFirstSyncStarted) throws CAFException, PersistenceException {
		checkStarted();
		CAFSession session = getSession(sessionToken);
		MappedURI muri = getMappedURI(uri, sessionToken);
		AbstractBackEndMonitor monitor = getMonitor();
		// Unlike the other data calls, a failed account lookup here surfaces as the
		// PersistenceException this method declares, not as a ContentManagerException.
		GetFilterInfo gfi = new GetFilterInfo(this, sessionToken, muri, getDBInfo(muri, session), since, sessionToken);

		// A null since counts as a first sync, the same as a time of 0.
		boolean firstSync = (since == null) || (since.getTime() == 0);
		SessionInfo tssSession = session.getTSSSession();
		// Only first syncs of a prime sync count against the limit. Other first syncs, and
		// sessions without a sync session, go straight to the monitor.
		if (firstSync && (tssSession != null) && tssSession.isPrimeSync()) {
			if (!ChangeProcessor.getInstance().startFirstSync(tssSession.getLoginName(), getTypeName(muri.getInformationType())))
				throw new RequeueSyncException("First sync of " + muri.toStringDebug() + " for " + tssSession.getLoginName() //$NON-NLS-1$ //$NON-NLS-2$
					+ " has to wait for other first syncs to finish"); //$NON-NLS-1$
			// Set only after a slot was taken, and before the monitor runs. If getUpdates then
			// throws, the caller still knows to finish the first sync.
			isFirstSyncStarted.set(true);
		}

		IEnumObject changes = monitor.getUpdates(muri, since, until, session, firstSync, earliestDateInterested);
		return monitor.getGetUpdatesFilters(changes, gfi);
	}

	/**
	 * Puts changed items (SyncObjs) into a database. The result holds a Status for each item, in
	 * the order of the items.
	 */
	public IEnumObject putUpdates(CAFSessionToken sessionToken, URI uri, IEnumObject objects) throws CAFException {
		checkStarted();
		CAFSession session = getSession(sessionToken);
		MappedURI muri = getMappedURI(uri, sessionToken);
		AbstractBackEndMonitor monitor = getMonitor();
		BackendDBInfo dbi = getDBInfoWrapped(muri, session);
		PutFilterInfo pfi = new PutFilterInfo(this, sessionToken, muri, dbi, sessionToken);
		// The put filter marks each item with the user of the session's credential.
		pfi.setCredential(session.getCredential(muri));
		GetFilterInfo gfi = new GetFilterInfo(this, sessionToken, muri, dbi, null, sessionToken);

		// Items the put filter rejects come back as statuses at their position through the
		// ordered results; the others go to the back end.
		OrderedResultsPutFilter results = new OrderedResultsPutFilter(gfi);
		IEnumObject toPut = new PutObjectsFilter(monitor.getPutUpdatesObjectFilters(objects, pfi), pfi, results);
		IEnumObject statuses = monitor.putUpdates(muri, toPut, session);
		results.setEnumSource(monitor.getPutUpdatesStatusFilters(statuses, pfi));
		return results;
	}

	/**
	 * Deletes items from the database for good and removes their GUID mappings. The result holds
	 * a Status for each item.
	 */
	public IEnumObject hardDelete(CAFSessionToken sessionToken, URI uri, IEnumObject objects) throws CAFException {
		checkStarted();
		CAFSession session = getSession(sessionToken);
		MappedURI muri = getMappedURI(uri, sessionToken);
		// Hard delete goes through the back end manager, not the monitor, so it needs only a
		// registered manager.
		AbstractBackEndManager manager = BackEndRegistry.getInstance().lookupManager();
		if (manager == null)
			throw new ContentManagerException("No back end manager registered"); //$NON-NLS-1$
		PutFilterInfo pfi = new PutFilterInfo(this, sessionToken, muri, getDBInfoWrapped(muri, session), sessionToken);
		return manager.hardDelete(manager.getHardDeleteObjectFilters(objects, pfi));
	}

	/**
	 * Gets items of a database by their LGUIDs (Long or CGudRecordDetails), in the order asked.
	 * Items no longer mapped come back as deletes.
	 */
	public IEnumObject getDataItems(SessionInfo sessionInfo, CAFSessionToken sessionToken, URI uri, IEnumObject lguids) throws CAFException {
		checkStarted();
		CAFSession session = getSession(sessionToken);
		// The data item filters read the sync session through the CAF session.
		if ((sessionInfo != null) && (session.getTSSSession() == null))
			session.setTSSSession(sessionInfo);
		return getDataItems(session, sessionToken, uri, lguids, false);
	}

	/**
	 * Like getDataItems, with the items' full content (all attachments).
	 */
	public IEnumObject getFullDataItems(CAFSessionToken sessionToken, URI uri, IEnumObject lguids) throws CAFException {
		checkStarted();
		return getDataItems(getSession(sessionToken), sessionToken, uri, lguids, true);
	}

	private IEnumObject getDataItems(CAFSession session, CAFSessionToken sessionToken, URI uri, IEnumObject lguids,
			boolean fullItems) throws CAFException {
		MappedURI muri = getMappedURI(uri, sessionToken);
		AbstractBackEndMonitor monitor = getMonitor();
		BackendDBInfo dbi = getDBInfoWrapped(muri, session);
		PutFilterInfo pfi = new PutFilterInfo(this, sessionToken, muri, dbi, sessionToken);
		GetFilterInfo gfi = new GetFilterInfo(this, sessionToken, muri, dbi, null, sessionToken);

		// Same ordering as in putUpdates: the results exist before GetDataItemsFilter fills in
		// deletes for unmapped LGUIDs, and get the monitor's items last.
		OrderedResultsGetFilter results = new OrderedResultsGetFilter(gfi);
		IEnumObject requests = new GetDataItemsFilter(lguids, pfi, results);
		IEnumObject items = monitor.getDataItems(muri, requests, session, fullItems);
		results.setEnumSource(fullItems ? monitor.getGetFullDataItemsFilters(items, gfi) : monitor.getGetDataItemsFilters(items, gfi));
		return results;
	}

	/**
	 * Answers a meeting invitation.
	 *
	 * @param lguid the LGUID of the invitation
	 * @param guid the GUID of the invitation, or null when it is no longer mapped
	 */
	public Status handleMeetingResponse(MappedURI uri, CAFSessionToken sessionToken, long lguid, String guid,
			ActionConstants.MeetingResponse response, String instanceID, String comments, String proposedStart,
			String proposedEnd) throws CAFException {
		checkStarted();
		CAFSession session = getSession(sessionToken);
		MappedURI muri = getMappedURI(uri, sessionToken);
		Status status = getMonitor().handleMeetingResponse(muri, lguid, guid, session, response,
			instanceID, comments, proposedStart, proposedEnd);
		// The calendar entry that answers the invitation gets its LGUID as the calendar sync maps
		// entries (type -3, folder "Events"), so the device is told its calendar id.
		if (status.isOK() && (status.getGUID() != null) && (status.getLGUID() == 0)
				&& (response != ActionConstants.MeetingResponse.DECLINE)) {
			long accountId = getDBInfoWrapped(muri, session).getDatabaseUID();
			try {
				SelectLGUIDFromGUID.ResultRow row = SyncDataStore.getInstance().getLongFromGUID(status.getGUID(), accountId, -3);
				// An existing mapping is reused, so answering the same invitation again reports
				// the same LGUID. Otherwise a new server UID is mapped under the account with type
				// -3.
				long eventLguid = (row == null) ? ServerUIDManager.getUID() : row.lguid;
				if (row == null)
					SyncDataStore.getInstance().insertMappingData(status.getGUID(), -3, accountId, "Events", eventLguid); //$NON-NLS-1$
				status.setLGUID(eventLguid);
			} catch (PersistenceException e) {
				ContentManagerException cmEx = new ContentManagerException("No LGUID for calendar entry " + status.getGUID()); //$NON-NLS-1$
				cmEx.initCause(e);
				throw cmEx;
			}
		}
		return status;
	}

	// ---------- Usage --------------------------------------------------

	/**
	 * Notes in the usage record of the current request that a first sync of the type was refused
	 * because the named count of concurrent first syncs was reached.
	 *
	 * @param typeStr the type of the first sync
	 * @param counter the limit reached, "HTMO_Count" or "Total_Count"
	 */
	public static void updateConcurrentFirstSyncUsageText(String typeStr, String counter) {
		// For example, typeStr "Mail" and counter "Total_Count" append
		// "ConcurrentFirstSyncLimit_Mail_Total_Count".
		Dispatch.getDispatchThreadData().appendAdditionalUsageText("ConcurrentFirstSyncLimit_" + typeStr + "_" + counter); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// ---------- Helpers ------------------------------------------------

	private static CAFSession getSession(CAFSessionToken sessionToken) throws ContentManagerException {
		// A null token is rejected here, before the session manager is asked.
		CAFSession session = (sessionToken == null) ? null : CAFSessionManager.getInstance().getSession(sessionToken);
		if (session == null)
			throw new ContentManagerException("No session for " + sessionToken); //$NON-NLS-1$
		return session;
	}

	private static AbstractBackEndMonitor getMonitor() throws ContentManagerException {
		AbstractBackEndMonitor monitor = BackEndRegistry.getInstance().lookupBackEndMonitor();
		if (monitor == null)
			throw new ContentManagerException("No back end monitor registered"); //$NON-NLS-1$
		return monitor;
	}

	/**
	 * The URI as a MappedURI, which the monitors and filters work with; a plain URI keeps its
	 * address with no folder or type.
	 */
	private static MappedURI getMappedURI(URI uri, CAFSessionToken sessionToken) throws ContentManagerException {
		if (uri == null)
			throw new ContentManagerException("No database URI for " + sessionToken); //$NON-NLS-1$
		// A MappedURI is passed on as the same object; only a plain URI is wrapped.
		return (uri instanceof MappedURI) ? (MappedURI) uri : new MappedURI(uri);
	}

	/**
	 * The database information of the URI: the account the GUID mappings are kept under. The
	 * session's account is used, or the user's account looked up when the session has none.
	 */
	private static BackendDBInfo getDBInfo(MappedURI muri, CAFSession session) throws PersistenceException {
		// Database information already attached to the MappedURI wins over the session's account.
		if (muri.dbi != null)
			return muri.dbi;
		long accountId = session.getAccountID();
		// An account ID of 0 means the session has none. The lookup by user ID may throw
		// PersistenceException.
		if ((accountId == 0) && (session.getUserId() != null))
			accountId = UserCacheManager.getInstance().getAccountId(session.getUserId());
		return new BackendDBInfo(muri, accountId);
	}

	private static BackendDBInfo getDBInfoWrapped(MappedURI muri, CAFSession session) throws ContentManagerException {
		try {
			return getDBInfo(muri, session);
		} catch (PersistenceException e) {
			ContentManagerException cmEx = new ContentManagerException("Account of " + session.getUserId() + " not found"); //$NON-NLS-1$ //$NON-NLS-2$
			cmEx.initCause(e);
			throw cmEx;
		}
	}

	private static String getTypeName(int infoType) {
		switch (infoType) {
			case ActionConstants.FIELD_TYPE_EMAIL_ID: return "Mail"; //$NON-NLS-1$
			case ActionConstants.FIELD_TYPE_EVENT_ID: return "Calendar"; //$NON-NLS-1$
			case ActionConstants.FIELD_TYPE_CONTACT_ID: return "Contacts"; //$NON-NLS-1$
			case ActionConstants.FIELD_TYPE_TASK_ID: return "ToDo"; //$NON-NLS-1$
			case ActionConstants.FIELD_TYPE_NOTE_ID: return "Journal"; //$NON-NLS-1$
			case ActionConstants.FIELD_TYPE_FOLDER_ID: return "Folder"; //$NON-NLS-1$
			// An unknown type is named by its number, for example "7".
			default: return Integer.toString(infoType);
		}
	}
}

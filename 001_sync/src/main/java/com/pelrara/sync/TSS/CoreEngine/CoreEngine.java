/*
 * Runs one batch of device sync actions against the server record store and queues the replies on
 * the session's action manager. processAction picks a handler from the first action's type. Most
 * handlers run inside a TransactionManager transaction. After that CoreDB.commit finishes the
 * session's work, and any failure becomes an ActionException reply and a rollback in the finally
 * block. The inner RetrieveObject subclasses are callbacks that CoreDB feeds stored records into;
 * they turn each record into an insert, update, move or delete action, and they share the engine's
 * m_retrieveSize byte counter, which caps a reply. The static helpers at the end collect the
 * records that pass a device filter and mark their device mappings out of date, committing in
 * batches of DB_ITEM_BATCH.
 */
package com.pelrara.sync.TSS.CoreEngine;

import com.pelrara.sync.TSS.Action.ActionAckLastRecordMapSent;
import com.pelrara.sync.TSS.Action.ActionAckLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionAckLastRecordSentWithMsg;
import com.pelrara.sync.TSS.Action.ActionAlertSync;
import com.pelrara.sync.TSS.Action.ActionAlertSyncResponse;
import com.pelrara.sync.TSS.Action.ActionAllFolders;
import com.pelrara.sync.TSS.Action.ActionClearTaggedEmailRecordMaps;
import com.pelrara.sync.TSS.Action.ActionClearTaggedRecordMaps;
import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.Action.ActionCreateFakeDelete;
import com.pelrara.sync.TSS.Action.ActionDeleteRecord;
import com.pelrara.sync.TSS.Action.ActionDeleteTaggedEmailRecordMapsForSlowSync;
import com.pelrara.sync.TSS.Action.ActionDeleteTaggedRecordMapsForSlowSync;
import com.pelrara.sync.TSS.Action.ActionDeleteTaggedWithBitRecordMaps;
import com.pelrara.sync.TSS.Action.ActionException;
import com.pelrara.sync.TSS.Action.ActionFolderTypeMap;
import com.pelrara.sync.TSS.Action.ActionInsertRecord;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionMeetingResponse;
import com.pelrara.sync.TSS.Action.ActionMeetingResponseResult;
import com.pelrara.sync.TSS.Action.ActionMessage;
import com.pelrara.sync.TSS.Action.ActionMoveRecordFolder;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionPollAlertedSync;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.Action.ActionRecordCount;
import com.pelrara.sync.TSS.Action.ActionRemapDeviceRecordIDs;
import com.pelrara.sync.TSS.Action.ActionRetrieveBackup;
import com.pelrara.sync.TSS.Action.ActionRetrieveFolderByRole;
import com.pelrara.sync.TSS.Action.ActionRetrieveFolderTypeMap;
import com.pelrara.sync.TSS.Action.ActionRetrieveFolders;
import com.pelrara.sync.TSS.Action.ActionRetrieveFullItem;
import com.pelrara.sync.TSS.Action.ActionRetrievePrimeSyncCount;
import com.pelrara.sync.TSS.Action.ActionRetrieveRecords;
import com.pelrara.sync.TSS.Action.ActionRetrieveUpdateCount;
import com.pelrara.sync.TSS.Action.ActionSessionWasReapedResponse;
import com.pelrara.sync.TSS.Action.ActionTagAndClearEmailRecordMapsForSlowSync;
import com.pelrara.sync.TSS.Action.ActionTagRecordMapsForSlowSync;
import com.pelrara.sync.TSS.Action.ActionTriggerAlertSync;
import com.pelrara.sync.TSS.Action.ActionUpdateAndTagRecordMap;
import com.pelrara.sync.TSS.Action.ActionUpdateRecord;
import com.pelrara.sync.TSS.Action.ActionUpdateRecordMap;
import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.Action.UpdateDevicePreference;
import com.pelrara.sync.TSS.Action.UpdatePreference;
import com.pelrara.sync.TSS.AppSrv.ActionServerMgr;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.DBInt.AdminDB;
import com.pelrara.sync.TSS.DBInt.CoreDB;
import com.pelrara.sync.TSS.DBInt.SendActionExceptionException;
import com.pelrara.sync.TSS.DBInt.UpdateException;
import com.pelrara.sync.TSS.ExtRoutine.ExtRoutine;
import com.pelrara.sync.TSS.ExtRoutine.ExtRoutineException;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.Filters.EvaluateVal;
import com.pelrara.sync.TSS.Filters.FilterCacheEngine;
import com.pelrara.sync.TSS.Filters.FilterNode;
import com.pelrara.sync.TSS.TSSDataTypes.BaseMember;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.IRecordIDStringTooLongException;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.TSSDataTypes.TSSMember;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.TypeData.RecordCorruptedException;
import com.pelrara.sync.TSS.TypeData.UserRecord;
import com.pelrara.sync.TSS.TypeData.ValuePair;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.AssertionException;
import com.pelrara.sync.TSS.Util.ChangeCounter;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.CleanupGudTimestampCompletedDeletes;
import com.pelrara.sync.db.queries.GudSelectQueryForUnmappedRecords;
import com.pelrara.sync.db.queries.GudSelectRecordsInFolder;
import com.pelrara.sync.db.queries.GudSelectRecordsMappedNull;
import com.pelrara.sync.db.queries.GudSelectRecordsMappedNullInFolder;
import com.pelrara.sync.db.queries.InsertRecordMapping;
import com.pelrara.sync.db.queries.SelectChangeData;
import com.pelrara.sync.db.queries.SelectDeviceRecordToGudMapping;
import com.pelrara.sync.db.queries.SelectFolderGudRecIDByGudRecID;
import com.pelrara.sync.db.queries.SelectFullItemRecordInfo;
import com.pelrara.sync.db.queries.SelectGUDbyIDAccount;
import com.pelrara.sync.db.queries.SelectGudToDeviceRecordMapping;
import com.pelrara.sync.db.queries.SelectTsGudTimestampByRole;
import com.pelrara.sync.db.queries.UpdateRecordMappingForOutofDate;
import com.pelrara.sync.db.queries.UpdateRecordMappingForUpToDate;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.ActiveSyncConstants;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.InvalidArgumentException;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.RequeueSyncException;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Core engine.
 *
 */
public class CoreEngine {
	/**
	 * Marker exception with its own catch clause in processAction. That clause logs it at severe
	 * level and returns without queuing any reply for the device.
	 */
	private static final class HandledException extends Exception {
		private static final long serialVersionUID = 3256726190864609591L;
	}

	/**
	 * constant for the admin ID in the db
	 */
	public static final int ADMIN_OWNER = 1;

	/**
	 * global constant for the admin TSSAccountID.
	 **/
	public static final TSSAccountID ADMIN_ACCOUNTID = new TSSAccountID(ADMIN_OWNER);

	/**
	 * number of items to process in one transaction in sync processing.
	 **/
	public static final int DB_ITEM_BATCH = Configuration.NTS_DB_ITEM_BATCH.getIntRange(1, 5000);

	/**
	 * Action manager for the current action.
	 **/
	protected final ActionServerMgr actionMgr;

	/**
	 * session info for this active session.
	 **/
	protected final SessionInfo sessionInfo;

	/**
	 * store the current date/time for the duration of the work in order to sync times
	 **/
	protected final TSSDate date;

	/**
	 * The size of all the objects that have been retrieved to the device.
	 */
	protected int m_retrieveSize = 0;

	/**
	 * Constructor.
	 *
	 * @param _actionMgr the actionMgr
	 * @param _sessionInfo the current sessioninfo
	 **/
	protected CoreEngine(final ActionServerMgr _actionMgr, final SessionInfo _sessionInfo) {
		super();
		// One database timestamp is taken when the engine is built, and every record write and
		// delete this engine makes uses it, so all changes in one batch share the same server
		// time. The static entry points build a new engine per call, so this time and
		// m_retrieveSize start fresh for each batch.
		this.date = Heartbeat.getInstance().databaseTSSDate();
		this.actionMgr = _actionMgr;
		this.sessionInfo = _sessionInfo;
	}

	/**
	 * Process actions.
	 *
	 * @param action the action objects
	 * @param actionMgr the action manager
	 * @param sessionInfo the session info
	 * @throws IOException on io error
	 **/
	public static void processAction(final ActionObject[] action, final ActionServerMgr actionMgr,
			final SessionInfo sessionInfo) throws IOException {
		// A new engine per batch keeps date and the shared m_retrieveSize counter from leaking
		// between requests.
		final CoreEngine ce = new CoreEngine(actionMgr, sessionInfo);
		ce.processAction(action);
	}

	/**
	 * Process this action.
	 *
	 * @param action the action to process
	 * @throws IOException on io error
	 **/
	public void processAction(final ActionObject[] action) throws IOException {
		// Becomes true only after CoreDB.commit returns. The finally block reads it to decide
		// whether CoreDB.rollback must undo this session's work, so any exception before that
		// point, including one from the commit itself, leads to a rollback.
		boolean succeeded=false;
		// Needs at least one element in action; action[0] is read here for the log and again below
		// to pick the handler, so an empty array would fail with an index exception.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processAction", 205, 0,
					action[0].toString() + "(" + action.length + "), sessionInfo=" + this.sessionInfo);
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			for (int i = 1; i < action.length; i++) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processAction", 211, 0,
							"action[" + i + "]=" + action[i].toString());
				}
			}
		}

		// One slot per incoming action, indexed like action. Only processRecordAction fills it,
		// and only that path hands it to addToActionResponseList. Slots that no step sets stay
		// null.
		String[] ackFlags = new String[action.length]; // used for all record actions, set individually
		this.sessionInfo.setLastAccessTime();  // keep the session active

		try {

			// Must run before any handler so that a canceled or failed session writes nothing. The
			// exceptions it throws land in the matching catch clauses below, each of which queues
			// its own ActionException.
			checkForBackendIntegrity(); // check if we should even start sync processing

			// The branches from here up to the logout case run without the transaction opened
			// below. retrieveRecords opens its own short transaction for the time-sent update.
			if (action[0].getActionType() == ActionConstants.ACTION_TRIGGER_ALERT_SYNC) {
				triggerAlertSync(new ActionTriggerAlertSync(action[0]));
			}
			else if (action[0].getActionType() == ActionConstants.ACTION_TAG_RECORD_MAPS_FOR_SLOW_SYNC) {
				tagRecordMappings(new ActionTagRecordMapsForSlowSync(action[0]));
			}
			else if (action[0].getActionType() == ActionConstants.ACTION_TAG_AND_CLEAR_EMAIL_RECORD_MAPS_FOR_SLOW_SYNC) {
				tagAndClearEmailRecordMappings(new ActionTagAndClearEmailRecordMapsForSlowSync(action[0]));
			}
			else if (action[0].getActionType() == ActionConstants.ACTION_DELETE_TAGGED_EMAIL_RECORD_MAPS) {
				deleteTaggedEmailRecordMappings(new ActionDeleteTaggedEmailRecordMapsForSlowSync(action[0]));
			}
			else if (action[0].getActionType() == ActionConstants.ACTION_RETRIEVE_RECORDS) {
				retrieveRecords(new ActionRetrieveRecords(action[0]));
			}
			else if (action[0].getActionType() == ActionConstants.ACTION_ALERT_SYNC) {
				alertSync(new ActionAlertSync(action[0]));
			}
			else if (action[0].getActionType() == ActionConstants.ACTION_POLL_ALERTED_SYNC) {
				pollAlertedSync(new ActionPollAlertedSync(action[0]));
			}
			else if (action[0].getActionType() == ActionConstants.ACTION_LAST_RECORD_MAP_SENT) {
				// Takes no data from the action; it only reports the device record ids that
				// updateRecordMap could not find earlier in the session.
				lastRecordMapSent();
			}
			else if (action[0].getActionType() == ActionConstants.ACTION_RETRIEVE_UPDATE_COUNT) {
				retrieveUpdateCount(new ActionRetrieveUpdateCount(action[0]));
			}
			else if (action[0].getActionType() == ActionConstants.ACTION_LOGOUT) {
				// do nothing
			}
			// Start a transaction for the sync processing
			else {

				// A single transaction spans the handler chosen below. If the handler throws, the
				// commit after the chain is skipped and the finally block's rollbackTransaction
				// discards the work.
				TransactionManager.startTransaction();

				if (action[0].getActionType() == ActionConstants.ACTION_RETRIEVE_FOLDERS) {
					retrieveFolders(this.actionMgr, new ActionRetrieveFolders(action[0]));
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_RETRIEVE_BACKUP) {
					retrieveBackup(this.actionMgr, new ActionRetrieveBackup(action[0]), this.sessionInfo);
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_DELETE_RECORD) {
					// On a closed session the batch is dropped silently. No ack flags are set and
					// no response list is built, because only processRecordAction calls
					// addToActionResponseList.
					if (this.sessionInfo.sessionWasClosed()) {
						// do not process any more items on this session.
					}
					else {
						// Handles every element of action, not just action[0]. A batch routed here
						// by its first type may mix inserts, updates and deletes; any other type
						// reaches an assertion failure inside.
						processRecordAction(action, ackFlags);
					}
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_ACK_LAST_RECORD_SENT) {
					ackLastRecordSent(new ActionAckLastRecordSent(action[0]));
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_LAST_RECORD_SENT) {
					lastRecordSent();
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_UPDATE_RECORD_MAP) {
					updateRecordMap(new ActionUpdateRecordMap(action[0]));
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_INSERT_RECORD) {
					if (this.sessionInfo.sessionWasClosed()) {
						// do not process any more items on this session.
					}
					else {
						processRecordAction(action, ackFlags);
					}
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_UPDATE_RECORD) {
					if (this.sessionInfo.sessionWasClosed()) {
						// do not process any more items on this session.
					}
					else {
						processRecordAction(action, ackFlags);
					}
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_UPDATE_AND_TAG_RECORD) {
					updateAndTagRecordMap(new ActionUpdateAndTagRecordMap(action[0]));
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_CLEAR_TAGGED_RECORD_MAPS) {
					clearTaggedRecordMaps(new ActionClearTaggedRecordMaps(action[0]));
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_CLEAR_TAGGED_EMAIL_RECORD_MAPS) {
					clearTaggedEmailRecordMaps(new ActionClearTaggedEmailRecordMaps(action[0]));
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_DELETE_TAGGED_WITH_BIT) {
					deleteTaggedRecordMappingsWithBit(new ActionDeleteTaggedWithBitRecordMaps(action[0]));
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_DELETE_TAGGED_RECORD_MAPS_FOR_SLOW_SYNC) {
					deleteTaggedRecordMappings(new ActionDeleteTaggedRecordMapsForSlowSync(action[0]));
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_REMAP_DEVICE_RECORDIDS) {
					remapDeviceRecords(new ActionRemapDeviceRecordIDs(action[0]));
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_RETRIEVE_PRIMESYNC_COUNT) {
					retrievePrimeSyncCount(new ActionRetrievePrimeSyncCount(action[0]));
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_RETRIEVE_FULL_ITEM) {
					retrieveFullItem(new ActionRetrieveFullItem(action[0]));
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_MOVE_RECORD_FOLDER) {
					// Every element of the array is treated as a move, whatever its own type. A
					// failing move throws out, so later moves are not run and the transaction is
					// rolled back in finally.
					processMoveRecordAction(action);
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_RETRIEVE_FOLDER_TYPE_MAP) {
					returnRecordsForVirtualTypes(new ActionRetrieveFolderTypeMap(action[0]));
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_CREATE_FAKE_DELETE) {
					createFakeDelete(new ActionCreateFakeDelete(action[0]));
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_RETRIEVE_FOLDER_BY_ROLE) {
					retrieveFolderByRole(actionMgr, new ActionRetrieveFolderByRole(action[0]));
				}
				else if (action[0].getActionType() == ActionConstants.ACTION_MEETING_RESPONSE) {
					handleMeetingResponse(this.actionMgr, new ActionMeetingResponse(action[0]));
				}
				else {
					// Reached only for a type that no branch above matches, so the batch is not
					// silently ignored.
					Assertion.always("Unknown action type:" + action[0].getActionType());
				}

				// Runs only when the handler returned normally. Handlers that commit per record
				// still rely on this final commit for the transaction they reopened last.
				TransactionManager.commitTransaction(); // must commit the transaction

			} // end procesing w/ transactions

			// Runs for both the transactional and the non-transactional branches. succeeded is set
			// only after it returns, so a failure here still triggers CoreDB.rollback.
			CoreDB.commit(this.sessionInfo); // commit actions from this sync procesing
			succeeded=true;

			// Put the session back in the session manager if it is no longer there.
			if (SIServer.sessionMgr.lookupBySessionId(this.sessionInfo.getSessionID()) == null){
				final List<SessionInfo> sessions = SIServer.sessionMgr.lookup(this.sessionInfo.getLoginName(), this.sessionInfo.getDeviceID(),
						this.sessionInfo.getOperationKey());
				if (sessions == null || sessions.isEmpty()) {
					// Refreshing the access time before setupSession keeps the re-registered
					// session from looking idle right away.
					this.sessionInfo.setLastAccessTime();
					SIServer.sessionMgr.setupSession(this.sessionInfo);
				}
			}
		}
		catch (RequeueSyncException e) {
			// Each catch clause below ends in return. The finally block still runs, so the
			// transaction is rolled back and, because succeeded is still false, CoreDB.rollback
			// undoes the session's work.
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processAction", 358, 0,
						"Sync was canceled and should be requeued.");
			}

			// Every reply in these catch clauses is guarded by a null check on actionMgr; with a
			// null manager the failure is only logged.
			if (actionMgr != null) {

				// The reply codes differ by exception type: -48 and 207 for a requeue, -49 and 208
				// for a stop, 0 and 205 when the component stops, and the exception's own message
				// id for SendActionExceptionException.
				actionMgr.add(new ActionException(-48, null, 207, e.getMessage()));
			}
			return;
		}
		catch (final CanceledSyncException canceledSyncEx) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processAction", 367, 0,
						"Sync was canceled and should be stopped.", canceledSyncEx);
			}
			if (actionMgr != null) {

				actionMgr.add(new ActionException(-49, null, 208, canceledSyncEx.getMessage()));
			}
			return;
		}
		catch (final ComponentStoppedException componentStopedEx) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processAction", 376, 0,
						"Component is stopping and sync should be stopped. ", componentStopedEx);
			}
			if (actionMgr != null) {

				actionMgr.add(new ActionException(0, null, 205, componentStopedEx.getMessage()));
			}
			return;
		}
		catch (final SendActionExceptionException e) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processAction", 385, 0,
						"Unexpected SendActionExceptionException for user=" + this.sessionInfo.getLoginName() + "#" + this.sessionInfo.getDeviceName(),
								e);
			}
			if (actionMgr != null) {

				// The message id travels inside the exception, so the code that threw it picks the
				// code the device gets back; checkForBackendIntegrity uses this to pass on the
				// session's fatal-operation message.
				actionMgr.add(new ActionException(0, null, e.getMessageID(), e.getMessage()));
			}
			return;
		}
		catch (final ExtRoutineException ex) {
			// ExtRoutineException, SocketException, IRecordIDStringTooLongException and
			// HandledException are only logged; none of them queues an ActionException.
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processAction", 394, 0, ex);
			}
			return;
		}
		catch (final SocketException ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processAction", 398, 0, ex);
			}
			return;
		}
		catch (final IRecordIDStringTooLongException ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				// The record-id error message includes the first action, plus the login and device
				// names, with placeholders if sessionInfo is null.
				XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processAction", 402, 0,
						"[" + new Date() + "] RecordID string to long error: user=" +
						(this.sessionInfo == null? "anonymous" : this.sessionInfo.getLoginName()) + " ;device=" +
						(this.sessionInfo == null? "unknown" : this.sessionInfo.getDeviceName()) + " ;action=" +
						action[0], ex);
			}
			return;
		}
		catch (final CoreEngine.HandledException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processAction", 410, 0, e);
			}
			return;
		}
		catch (final AssertionException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processAction", 414, 0,
						"Unexpected AssertionException for user=" + this.sessionInfo.getLoginName() + "#" + this.sessionInfo.getDeviceName(), e);
			}
			if (actionMgr != null) {
				// AssertionException and DBConnectionsAllUsedException both answer with the same
				// one-argument ActionException(209).
				actionMgr.add(new ActionException(209));
			}
			return;
		}
		catch (final DBConnectionsAllUsedException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processAction", 425, 0,
						"Unexpected DBConnectionsAllUsedException for user=" + this.sessionInfo.getLoginName() + "#" + this.sessionInfo.getDeviceName(), e);
			}
			if (actionMgr != null) {
				actionMgr.add(new ActionException(209));
			}
			return;
		}
		catch (final Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processAction", 434, 0,
						"Unexpected Exception for user=" + this.sessionInfo.getLoginName() + "#" + this.sessionInfo.getDeviceName(), e);
			}
			// For any other exception a reply is sent only when the first action is an update of
			// the device meta info type. Every other failure returns with no ActionException
			// queued.
			if (actionMgr != null) {
				if(ActionConstants.ACTION_UPDATE_RECORD == action[0].getActionType()) {
					if(ActionConstants.FIELD_TYPE_DEVICE_META_INFO_ID == action[0].getInfoTypeID()) {
						actionMgr.add(new ActionException(209));
					}
				}
			}
			return;
		}
		finally {
			// Runs on every exit path, success included, so any transaction a handler left open is
			// closed. The session-level CoreDB.rollback runs only when the CoreDB.commit step was
			// not reached.
			TransactionManager.rollbackTransaction();
			if(!succeeded) {
				CoreDB.rollback(this.sessionInfo);
			}
		}
	} // end processAction

	private void createFakeDelete(final ActionCreateFakeDelete ao) throws PersistenceException {
		// Also called by remapDeviceRecords to queue deletes for records that could not be
		// remapped.
		this.sessionInfo.getCoreDB().createFakeDelete(ao, this.sessionInfo);
	}

	/**
	 * Passes the device's reply to CoreDB, which acts on the meeting and returns a Status carrying
	 * the event's GUID. For a successful reply that is not a decline, the device also needs a
	 * record id for the event, so an existing mapping is reused or a new one is created. The
	 * result action is always queued, with a null id when no mapping applies.
	 */
	private void handleMeetingResponse(final ActionServerMgr amgr, final ActionMeetingResponse amr)
			throws PersistenceException, InvalidArgumentException {

		// Stays null for a failed status, for a decline, and for error code 42 when no mapping
		// exists.
		String deviceRecordId = null;

		final Status retval = this.sessionInfo.getCoreDB().handleMeetingResponse(this.sessionInfo, this.sessionInfo.getAccountIDLong(),
				this.sessionInfo.getDeviceID().getValue(), amr.getRequestID(), amr.getUserResponse(), amr.getInstanceID(),
				amr.getComments(), amr.getProposedStartTime(), amr.getProposedEndTime());

		// The user's response string is turned back into the enum, so only DECLINE is excluded.
		// Every other accepted response keeps or creates a device mapping.
		if (retval.isOK()
				&& ActionConstants.MeetingResponse.stringToMeetingResponse(amr.getUserResponse()) != ActionConstants.MeetingResponse.DECLINE) {

			// Looks up the existing device mapping by account, the event's LGUID and this device.
			// The first row wins if several come back.
			final SelectGudToDeviceRecordMapping.ResultRow[] rr = SelectGudToDeviceRecordMapping.getArray(
					this.sessionInfo.getAccountIDLong(), retval.getLGUID(), this.sessionInfo.getDeviceID().getValue());
			if (rr != null && rr.length > 0) {
				// a mapping already exists, use its device record id
				deviceRecordId = rr[0].deviceRecId;
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "handleMeetingResponse", 493, 0,
							"deviceRecordId="+deviceRecordId);
				}
			}
			else {
				// With no mapping and an error code other than 42, a mapping is inserted. It uses
				// the decimal GUID as the device record id, the Event type's field id, and zeros
				// for the time fields.
				if (retval.getErrorCode() != 42)  {
					// no mapping yet, so insert one using the GUID as device record id
					InsertRecordMapping.execute(this.sessionInfo.getAccountIDLong(), retval.getLGUID(),
							this.sessionInfo.getDeviceID().getValue(), Long.toString(retval.getLGUID()), 0L, 0L, null, 0,
							CoreDB.getFieldID("Event").getValue(), 0L);
					// The reply id matches the inserted mapping: for example, LGUID 12345 is
					// mapped and returned as "12345".
					deviceRecordId = Long.toString(retval.getLGUID());
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "handleMeetingResponse", 508, 0,
								"inserted deviceRecordId="+retval.getLGUID());
					}
				}
			}

		}

		// send response
		amgr.addAfterCommit(new ActionMeetingResponseResult(retval, deviceRecordId));
	}

	/**
	 * Look up the folder with the requested role and send back its record id.
	 *
	 * @param _actionMgr the action manager
	 * @param aroli the input action object
	 * @throws PersistenceException on db error
	 **/
	private void retrieveFolderByRole(final ActionServerMgr _actionMgr, final ActionRetrieveFolderByRole aroli)
			throws PersistenceException {

		final int folderRoleId;
		// The requested role decides below between a list lookup that prunes duplicates and a
		// single-row lookup.
		folderRoleId = aroli.getRole();

		// Roles 1 to 5 use the list query, because several rows can exist while deletes from other
		// devices are still pending. Any other role takes a single row directly.
		if (2 == folderRoleId ||
				1 == folderRoleId ||
				4 == folderRoleId ||
				3 == folderRoleId ||
				5 == folderRoleId) {

			final List<SelectTsGudTimestampByRole.ResultRow> rrList = SelectTsGudTimestampByRole.getArrayList(this.sessionInfo.getAccountID().getValue(),
					OreDB.getFieldID("Folder").getValue(), folderRoleId);

			// The duplicate check is skipped only when the list is empty and the role is 5, so a
			// missing role-5 folder does not log the warning that an empty list for roles 1 to 4
			// does.
			if (!rrList.isEmpty()|| 5 != folderRoleId) {
				checkFoldersForOneOnly(rrList, this.sessionInfo, folderRoleId);
			}

			// checkFoldersForOneOnly may have emptied the list by removing deleted rows. For
			// example, two rows both marked deleted leave nothing, and the device gets the
			// not-found message. If several live rows remain, the first is used.
			if (rrList.isEmpty()) {
				_actionMgr.add(new ActionMessage(1, 1, null).getActionObject());
			}
			else {
				// Reply code 5 carries the folder's GUD record id as a decimal string; code 1 with
				// value 1 and no text is the not-found reply.
				_actionMgr.add(new ActionMessage(5, 0, Long.toString(rrList.get(0).gudRecordId)).getActionObject());
			}
		}
		else {

			// Roles outside 1 to 5 expect at most one row and send its id without any deleted-row
			// pruning.
			final SelectTsGudTimestampByRole.ResultRow rr = SelectTsGudTimestampByRole.getOneRow(this.sessionInfo.getAccountIDLong(),
					OreDB.getFieldID("Folder").getValue(),
					folderRoleId);

			if (rr == null) {
				_actionMgr.add(new ActionMessage(1, 1, null).getActionObject());
			}
			else {
				_actionMgr.add(new ActionMessage(5, 0, Long.toString(rr.gudRecordId)).getActionObject());
			}
		}
	}

	/**
	 * Check that the list has exactly one row. If not, rows marked as deleted are removed from the list
	 * and the result is logged.
	 *
	 * @param rrList list of rr
	 * @param sessionInfo the session info
	 * @param folderRoleId the role ID for the folder
	 **/
	public static void checkFoldersForOneOnly(final List<SelectTsGudTimestampByRole.ResultRow> rrList,
			final SessionInfo sessionInfo, final int folderRoleId) {
		// A null list is logged together with a fresh Exception so the stack trace shows the
		// caller, and nothing else is done.
		if (null == rrList) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "checkFoldersForOneOnly", 585, 0,
						"rrList should never be null", new Exception("check the caller"));
			}
			return;
		}
		// Changes the caller's list in place. Deleted rows are removed only when the size is not
		// exactly 1, so a single row is kept even if it is marked deleted. Example: 3 rows with 2
		// deleted leaves 1 row and a fine-level note; 3 rows with 1 deleted leaves 2 rows and a
		// warning that reports 3 found and 2 live.
		if (1 != rrList.size()) {
			// The size before pruning is kept so the log can report both the original and the
			// remaining count.
			final int count = rrList.size();

			if (0 != count) {
				final Iterator<SelectTsGudTimestampByRole.ResultRow> iter = rrList.iterator();
				while (iter.hasNext()) {
					final SelectTsGudTimestampByRole.ResultRow rr = iter.next();
					// A row counts as deleted when CoreDB.isLogicalDel accepts its tsLogicalDel
					// value.
					if (CoreDB.isLogicalDel(rr.tsLogicalDel)) {
						iter.remove();
					}
				}
			}
			if (1 == rrList.size()) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "checkFoldersForOneOnly", 609, 0,
							"We were expecting there to be one and only one " +
							ActionConversion.folderRoleIdtoFolderRoleString(folderRoleId) + " folder and there were " + count +
							".  However, all but one is marked as deleted which could be normal if there are multiple devices and not all of the " +
							"devices have synced the deletes yet, so we will just use the one not deleted entry here.");
				}
			}
			else {
				// A placeholder login name keeps the advice text readable when the static caller
				// passes no session.
				String loginName = "<user>";
				if (null != sessionInfo) {
					loginName = sessionInfo.getLoginName();
				}
				// An empty list also arrives here, so a missing folder of roles 1 to 4 logs this
				// warning with a count of 0.
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "checkFoldersForOneOnly", 621, 0,
							"There should always be one and only one " + ActionConversion.folderRoleIdtoFolderRoleString(folderRoleId)
							+ " folder and there were " + count + " of which " + rrList.size()
							+ " are not marked for deletion.  To resolve this issue, you may try removing the accounts from all the mobile devices, tell traveler dump " + loginName
							+ ", tell traveler reset * " + loginName + ", running fixup on the user's mail nsf, and reinstalling the accounts on all the mobile devices.");
				}
			}
		}
	}

	/**
	 * delete tagged record mappings with a specified high bit.
	 *
	 * @param action action object
	 * @throws PersistenceException on db error
	 **/
	private void deleteTaggedRecordMappingsWithBit(final ActionDeleteTaggedWithBitRecordMaps action) throws PersistenceException {
		// The high bit comes straight from the action; mappings of this account and device tagged
		// with it are removed.
		CoreDB.deleteTaggedRecordMappingsWithBitForActiveSync(this.sessionInfo.getTargetAccount(),
				this.sessionInfo.getDeviceID(), action.getHighBit());
		// The fixed confirmation text is queued through addAfterCommit.
		final ActionMessage msg = new ActionMessage("deleteTaggedRecordMappingsWithBit ok");
		this.actionMgr.addAfterCommit(msg);
	}

	/**
	 * clear tagged email record maps for the specified folder.
	 *
	 * @param action action object
	 * @throws PersistenceException on db error
	 **/
	private void clearTaggedEmailRecordMaps(final ActionClearTaggedEmailRecordMaps action) throws PersistenceException {
		// look up the GUD mapping for the folder's device record ID
		final SelectDeviceRecordToGudMapping.ResultRow rr = SelectDeviceRecordToGudMapping.getOneRow(
				this.sessionInfo.getTargetAccount().getValue(), this.sessionInfo.getDeviceID().getValue(), action.getFolder());

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "clearTaggedEmailRecordMaps", 654, 0,
					action.getFolder(), rr);
		}

		// If we don't match a folder, then use the folder key itself as the id
		final long id = null != rr ? rr.gudRecId : Long.parseLong(action.getFolder());

		// The id is the folder's GUD record id when the device folder id has a mapping. Otherwise
		// the folder string itself is parsed as a long, so an unmapped, non-numeric folder makes
		// Long.parseLong throw NumberFormatException out of this method.
		final int numberCleared = CoreDB.clearTaggedEmailRecordMappings(this.sessionInfo.getTargetAccount(),
				this.sessionInfo.getDeviceID(),
				id, this.sessionInfo);

		// return the number of email maps cleared
		final ActionMessage msg = new ActionMessage(5, numberCleared, "clearTaggedRecordMaps ok");

		// The reply carries the number of email mappings cleared as its value, with code 5.
		this.actionMgr.addAfterCommit(msg);
	}

	/**
	 * Runs outside the transaction that processAction opens, and its confirmation goes through add
	 * rather than addAfterCommit. The folder key is resolved the same way as in
	 * clearTaggedEmailRecordMaps.
	 */
	private void tagAndClearEmailRecordMappings(final ActionTagAndClearEmailRecordMapsForSlowSync action) throws PersistenceException {

		// see if we can find this key as an alternate folder id
		final SelectDeviceRecordToGudMapping.ResultRow rr = SelectDeviceRecordToGudMapping.getOneRow(this.sessionInfo.getTargetAccount().getValue(),
				this.sessionInfo.getDeviceID().getValue() , action.getFolder());

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "tagAndClearEmailRecordMappings", 674, 0,
					action.getFolder(), rr);
		}

		// If we don't match a folder, then use the folder key itself as the id
		final long id = null != rr ? rr.gudRecId : Long.parseLong(action.getFolder());

		// Tags and clears in one CoreDB call for the resolved folder id; an unparsable, unmapped
		// folder key has already failed above.
		CoreDB.tagAndClearEmailRecordMappings(this.sessionInfo.getTargetAccount(),
				this.sessionInfo.getDeviceID(), this.sessionInfo, id);

		final ActionMessage msg = new ActionMessage("tagEmailRecordMappings ok");
		this.actionMgr.add(msg);
	}

	/**
	 * Also runs outside processAction's transaction. It uses the same folder resolution, and the
	 * reply reports how many mappings were deleted.
	 */
	private void deleteTaggedEmailRecordMappings(final ActionDeleteTaggedEmailRecordMapsForSlowSync action)
			throws PersistenceException {

		// see if we can find this key as an alternate folder id
		final SelectDeviceRecordToGudMapping.ResultRow rr = SelectDeviceRecordToGudMapping.getOneRow(this.sessionInfo.getTargetAccount().getValue(),
				this.sessionInfo.getDeviceID().getValue() , action.getFolder());

		// If we don't match a folder, then use the folder key itself as the id
		final long id = null != rr ? rr.gudRecId : Long.parseLong(action.getFolder());

		// The row count returned by CoreDB goes straight into the reply's value field.
		final int retval= CoreDB.deleteTaggedEmailRecordMappings(this.sessionInfo.getTargetAccount(),
				this.sessionInfo.getDeviceID(), id);

		// return the number of email maps deleted
		final ActionMessage msg = new ActionMessage(5, retval, "deleteTaggedEmailRecordMappings ok");
		this.actionMgr.add(msg);
	}

	/**
	 * Update device record IDs and tag the record mappings.
	 *
	 * @param updateTagMap input action object
	 * @throws PersistenceException on db error
	 **/
	private void updateAndTagRecordMap(final ActionUpdateAndTagRecordMap updateTagMap) throws PersistenceException {
		final DeviceID deviceID = this.sessionInfo.getDeviceID();
		final TSSAccountID accountID = this.sessionInfo.getTargetAccount();
		// Each record is updated on its own. A count other than 1 is only logged at finest level,
		// so missing or duplicate mappings do not fail the batch or change the confirmation.
		for (int i = 0; i < updateTagMap.getRecordCount(); i++) {
			// Each call takes the GUD id, the new and old device record ids, and that record's own
			// high bit, all by index i.
			final int count = this.sessionInfo.getCoreDB().updateAndTagRecordMap(
					updateTagMap.getGUDRecordID(i), updateTagMap.getDeviceRecordID(i),
					updateTagMap.getOldDeviceRecordID(i), deviceID, accountID, updateTagMap.getHighBit(i),
					this.sessionInfo);
			if (1 != count) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "updateAndTagRecordMap", 716, 0,
							"count="+count);
				}
			}
		}

		final ActionMessage msg = new ActionMessage("updateAndTagRecordMap ok");
		// One confirmation for the whole action, however many rows actually changed.
		this.actionMgr.addAfterCommit(msg);
	}

	/**
	 * clear tagged record maps for the specified info type and high bit.
	 *
	 * @param action action object
	 * @throws PersistenceException on db error
	 **/
	private void clearTaggedRecordMaps(final ActionClearTaggedRecordMaps action) throws PersistenceException {
		// Clears tags for the action's info type and high bit only, scoped to the target account
		// and device.
		CoreDB.clearTaggedRecordMappings(this.sessionInfo.getTargetAccount(),
				this.sessionInfo.getDeviceID(),
				action.getInfoTypeID(),
				action.getHighBit(),
				this.sessionInfo);
		final ActionMessage msg = new ActionMessage("clearTaggedRecordMaps ok");
		this.actionMgr.addAfterCommit(msg);
	}

	/**
	 * process move record actions.
	 *
	 * @param action the action to process
	 * @throws IRecordIDStringTooLongException on error
	 * @throws Exception on error
	 **/
	private void processMoveRecordAction(final ActionObject[] action) throws IRecordIDStringTooLongException, Exception {
		for (final ActionObject element : action) {
			// Each element is wrapped as a move action, whatever type it carries.
			moveRecordFolder(new ActionMoveRecordFolder(element));
		}
	}

	/**
	 * Process insert, update and delete record actions in batches and set an ack flag per action.
	 *
	 * @param action the action to process
	 * @param ackFlags Array populated with error info in case of action processing errors
	 * @throws RecordCorruptedException upon receiving corrupted data from device
	 * @throws IOException on io error
	 * @throws PersistenceException on db error
	 **/
	private void processRecordAction(final ActionObject[] action, final String ackFlags[])
			throws RecordCorruptedException, IOException, PersistenceException {
		// first and length walk action in consecutive batches; each batch covers action[first] to
		// action[first+length-1].
		int first; // index for the batch inside the array
		int length=0; // current length for the batch
		ActionRecord[] actionRecords;

		// updates, originalRecords and the four id arrays are parallel arrays indexed like
		// actionRecords within a batch.
		UpdateRecord updates[]; // updates for batches
		UserRecord originalRecords[]; // original records for updates
		TSSAccountID effectiveAccountIDs[];
		DeviceRecordID deviceRecordIDs[];
		FieldID infoTypeIDs[];
		FieldID folderIDs[];
		boolean abortItem;

		// mark the session as doing updates
		this.sessionInfo.setSyncIsUpdate(true);

		// calculateBatchLength always returns at least 1 while first is below action.length, so
		// the loop always advances and ends.
		for (first = 0; first < action.length; first+= length) { // advance first by result of previous iteration
			// The batching setting is read again for each batch.
			length= calculateBatchLength(action, Configuration.NTS_INTERNAL_BATCH_UPDATES.getBoolean(), first);

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processRecordAction", 769, 0,
						"Batch processing updates length=" + length);
			}
			actionRecords= new ActionRecord[length];
			updates= new UpdateRecord[length];

			// convert actions to ActionRecords and set up the updates
			for (int i= 0; i < length; i++) {
				// Only inserts and updates get an ActionRecord and an UpdateRecord. A delete, or
				// any other type, leaves both slots null and is handled only by the switch on the
				// raw action further down.
				final ActionObject ao= action[first+i];
				switch (ao.getActionType()) {
				case ActionConstants.ACTION_INSERT_RECORD:
					actionRecords[i] = new ActionInsertRecord(ao);
					break;
				case ActionConstants.ACTION_UPDATE_RECORD:
					actionRecords[i] = new ActionUpdateRecord(ao);
					break;
				default:
					continue;
				}

				// A null result marks the item as terminated, and every later pass skips null
				// slots.
				updates[i]= UpdateRecord.setupUpdate(actionRecords[i], this.sessionInfo, this.date);
			}

			effectiveAccountIDs= new TSSAccountID[length];
			deviceRecordIDs= new DeviceRecordID[length];
			infoTypeIDs= new FieldID[length];
			folderIDs= new FieldID[length];
			// Fills the account, device record, type and folder arrays from each update, ready for
			// the bulk lookup of stored records.
			UpdateRecord.setupUpdateFields(updates, actionRecords, effectiveAccountIDs, deviceRecordIDs, infoTypeIDs, folderIDs);

			originalRecords= new UserRecord[length]; // original records for updates

			// Loads the stored versions of the batch's records into originalRecords. A false
			// result means none of them is processed.
			final boolean acceptableRecs = UpdateRecord.getUserRecs(updates, actionRecords, effectiveAccountIDs, deviceRecordIDs,
					infoTypeIDs, folderIDs, this.sessionInfo, originalRecords);
			if (!acceptableRecs) {

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processRecordAction", 807, 0,
							"Unable to getUserRecs, returning not found for these records");
				}
				// Every item in the batch, deletes included, is acked "U" and skipped.
				for (int i= 0; i < length; i++) {
					ackFlags[first+i] = "U";
				}
			}
			else {
				// First pass: each live update is applied against its original record. A failure
				// nulls the slot and acks "E", so one bad record only drops itself from the later
				// passes.
				for (int i= 0; i < length; i++) {
					try {
						if (updates[i] != null) { // not terminated
							updates[i].processUpdate(actionRecords[i], this.sessionInfo, false, originalRecords[i]);
							// The value of the batch item's !syncml-devinf10 field is passed to
							// the session after each successful update.
							this.sessionInfo.notifyDevInfMeta(actionRecords[i].findFieldValue("!syncml-devinf10"), false);
						}
					}
					catch (final RecordCorruptedException e) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processRecordAction", 828, 0,
									e.toString());
						}
						// A corrupted record is only logged at finest level; other exceptions
						// below are logged at severe level. Both end the same way.
						updates[i] = null;
						ackFlags[first+i] = "E";
					}
					catch (final Exception e) { // includes most runtime exceptions
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processRecordAction", 834, 0,
									"CoreEngine unexpected error using UpdateRecord.processUpdate e=" + e + ";user=" +
									this.sessionInfo.getLoginName(), e);
						}
						updates[i] = null;
						ackFlags[first+i] = "E";
					}
				}
				// Second pass: each remaining update is checked against the rest of the batch at
				// index i. A failure nulls the slot but leaves its ack flag unset.
				for (int i= 0; i < length; i++) {
					try {
						if (updates[i] != null) { // not terminated
							updates[i].removeDuplicatesFromBatch(updates, i, actionRecords, this.sessionInfo);
						}
					}
					catch (final Exception e) { // includes most runtime exceptions
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processRecordAction", 851, 0,
									"CoreEngine unexpected error using UpdateRecord.removeDuplicatesFromBatch e=" + e + ";user=" +
									this.sessionInfo.getLoginName(), e);
						}
						updates[i] = null;
					}
				}

				// One list of duplicate candidates per batch slot, filled only when duplicate
				// checking runs; otherwise every entry stays null.
				@SuppressWarnings("unchecked")
				final List<UserRecord> dupCandidates[] = new List[length];

				abortItem = false;

				// Whether to check duplicates depends on the first slot only. If updates[0] is
				// null, for example because the batch starts with a delete or a terminated update,
				// no duplicate check runs for any item of the batch.
				if (length > 0 && updates[0] != null && DuplicateChecker.isDuplicateCheckerEnabled(
						OreDB.fieldIdToScaType(updates[0].getInfoTypeID()), this.sessionInfo.getDCR(), this.sessionInfo.isSlowOrResumeSync())) {
					// The returned flag aborts the whole batch when true.
					abortItem= UpdateRecord.getDupCandidates(updates, dupCandidates, effectiveAccountIDs, infoTypeIDs, folderIDs,
							this.sessionInfo);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processRecordAction", 869, 0,
								"DUP candidates " + dupCandidates.length); // count the array, not just non-null elements
					}
				}

				// On abort every slot in the batch gets an empty flag, and no item goes through
				// deleteRecord or finishUpdate.
				if (abortItem) {
					for (int i= 0; i < length; i++) {
						ackFlags[first+i] = "";
					}
				}
				else {

					// Third pass: each item is finished and committed on its own, so a failure
					// rolls back only that item's work.
					for (int i= 0; i < length; i++) {
						switch (action[first+i].getActionType()) {
						case ActionConstants.ACTION_DELETE_RECORD: {
							try {
								final ActionDeleteRecord ad = new ActionDeleteRecord(action[first+i]);
								// deleteRecord returns the ack flag itself: "R", "D", "F" or an
								// empty string.
								ackFlags[first+i] = deleteRecord(ad);

								// The per-item commit makes the delete permanent before the next
								// item runs.
								TransactionManager.commitTransaction();
							}
							catch (final SendActionExceptionException e) {

								// Only SendActionExceptionException is caught here; a
								// PersistenceException from deleteRecord leaves this method and
								// fails the whole action in processAction.
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processRecordAction", 931, 0,
											"an exception has occured this record. Rolling back the transaction.", e);
								}

								TransactionManager.rollbackTransaction();
								// The item is acked "F", and a new transaction is started so later
								// items and the final commit have one to work in. If no connection
								// is free, that is logged at info level and processing goes on.
								ackFlags[first+i] = "F";

								try {
									TransactionManager.startTransaction();
								}
								catch (final DBConnectionsAllUsedException dce) {
									if (XLog.isLoggable(XLog.INFO)) {
										XLog.zIMPLinfo("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processRecordAction", 940, 0, e);
									}
								}
							}
							break;
						}
						case ActionConstants.ACTION_INSERT_RECORD:
						case ActionConstants.ACTION_UPDATE_RECORD: {
							if (updates[i] != null) { // not terminated
								try {

									try {
										// dupCandidates[i] is null whenever duplicate checking did
										// not run for the batch.
										ackFlags[first+i] = updates[i].finishUpdate(actionRecords[i], this.sessionInfo, dupCandidates[i]);

										TransactionManager.commitTransaction();
									}
									catch (final SendActionExceptionException e) {
										// Skips the severe log when the thrower already logged the
										// failure, so it is not reported twice.
										if (!e.isAlreadyLogged()) {
											if (XLog.isLoggable(XLog.SEVERE)) {
												XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processRecordAction", 903, 0,
														"NTS_CORE_001", e.getMessage());
											}
										}

										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processRecordAction", 905, 0,
													"Error inserting of updating a record to the Domino backend. Rolling back the transaction.", e);
										}
										// After rollback the item is acked "F", and a new
										// transaction is opened for the items that follow.
										TransactionManager.rollbackTransaction();
										ackFlags[first+i] = "F";

										// must start the transaction again for further actions
										TransactionManager.startTransaction();
									}
								}
								catch (final DBConnectionsAllUsedException e) {
									// Reached when no database connection is free, either during
									// the item's work or while reopening the transaction. The
									// item's flag keeps whatever was set before.
									if (XLog.isLoggable(XLog.INFO)) {
										XLog.zIMPLinfo("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processRecordAction", 915, 0,
												"Error inserting of updating a record to the Domino backend. Rolling back the transaction.", e);
									}
									TransactionManager.rollbackTransaction();
								}
							}
							break;
						}
						default: {
							// Any type other than insert, update or delete inside a record batch,
							// such as a move, ends here.
							Assertion.failure(null);
						}
						}
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "processRecordAction", 948, 0,
									"Record passes hybrid one-way synchronization");
						}
					}
				}
			}
		} // end for(first)
		// Pairs each action with its ack flag by index and queues the pairs on the manager's
		// response list.
		if (this.actionMgr != null) {

			// populate the response list
			this.actionMgr.addToActionResponseList(action, ackFlags);

		}
	} // end processRecordAction()

	/**
	 * determine the length for the next record update batch. A batch ends before the first record ID that
	 * already occurs in it.
	 *
	 * @param action update actions
	 * @param m_batchmode whether to batch updates
	 * @param first first in the batch.
	 * @return length for the next batch
	 **/
	private final int calculateBatchLength(final ActionObject[] action, final boolean m_batchmode, final int first) {
		// Without batch mode every batch is a single action. In batch mode the batch grows until
		// the array ends or a record id repeats, so no batch holds two actions for the same
		// record. Example with ids A, B, A, C starting at 0: the first batch has length 2 and
		// stops before the second A; the next starts at 2 and covers A, C.
		int length;
		if (!m_batchmode) {
			length = 1;
		}
		else {
			final Set<String> conflictTable= new HashSet<String>();

			for (length = 0; ;length++) {
				if (first+length >= action.length) {
					break;
				}
				// Set.add returns false for an id already in this batch, which ends the batch
				// before that action.
				if (!conflictTable.add(action[first+length].getRecordID())) {
					break;
				}
			}
		}

		return length;
	}

	/**
	 * quick check to make sure the sync should go on.
	 *
	 * @throws SendActionExceptionException when a fatal operation is set on the session
	 **/
	private void checkForBackendIntegrity() throws SendActionExceptionException {
		// The checks run in a fixed order: requeue, then stop, then fatal operation. The first two
		// throw exceptions this method does not declare, so by Java's rules they are unchecked
		// exceptions.
		if (this.sessionInfo.getSyncCanceledForRequeue()) {
			throw new RequeueSyncException("Sync canceled to be requeued");
		}
		if (this.sessionInfo.getSyncCanceled()) {
			throw new CanceledSyncException("Sync canceled to be stopped");
		}
		if (this.sessionInfo.getFatalOperation() != null) {
			// The session's fatal-operation message becomes the exception text, which
			// processAction sends back with the exception's message id.
			throw new SendActionExceptionException(this.sessionInfo.getFatalOperation().getMessage());
		}
	}

	/**
	 * Update the record mappings with the sent time.
	 *
	 * @param updateRecordMap the record map update action
	 * @throws PersistenceException on db error
	 **/
	protected void updateRecordMap(final ActionUpdateRecordMap updateRecordMap) throws PersistenceException {
		// For each record, the type and folder are looked up and the mapping's sync time is set to
		// the time sent. Records that have no stored entry, or whose update touches no rows, are
		// remembered in the session. lastRecordMapSent later reports them.
		final DeviceID deviceID = this.sessionInfo.getDeviceID();
		final TSSAccountID accountID = this.sessionInfo.getTargetAccount();
		for (int i = 0; i < updateRecordMap.getRecordCount(); i++) {
			// The rejection flag applies to the whole action, so when it is set every record in it
			// is written with a null device record id.
			DeviceRecordID drid = updateRecordMap.getDeviceRecordID(i);
			// a rejected record gets no device record ID
			if (updateRecordMap.isRejectedByDeviceFilter())
				drid = new DeviceRecordID(null);
			// A missing GUD record skips the update and goes straight to the unfound list.
			final SelectGUDbyIDAccount.ResultRow r = CoreDB.fetchTypeFolderByRecordID(accountID, updateRecordMap.getGUDRecordID(i));
			if (r != null){
				final FieldID typeFieldID = new FieldID(r.tsTypeFieldId);
				final FieldID folderFieldID = new FieldID(r.tsFolderFieldId);
				final int count = this.sessionInfo.getCoreDB().updateTimeSyncWithTimeSent(updateRecordMap.getGUDRecordID(i),
						deviceID,
						drid,
						accountID,
						typeFieldID,
						folderFieldID);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "updateRecordMap", 1042, 0, "count="+count);
				}

				// remember the device record ID when no mapping was updated
				if (0 ==count) {
					// Zero updated rows means no mapping matched this device record.
					this.sessionInfo.addUnfoundRecordMapping(drid);
				}
			}
			else {
				this.sessionInfo.addUnfoundRecordMapping(drid);
			}
		}
	}

	/**
	 * Send back the acks of the queued responses.
	 *
	 * @throws PersistenceException on db error
	 **/
	private void lastRecordSent() throws PersistenceException {
		// The five response lists are normalized first, then sent through addAfterCommit as
		// parallel ids, types, folders, flags and messages, and then cleared at once so the next
		// batch starts with empty lists.
		this.sessionInfo.normalizeResponseCollections();
		this.actionMgr.addAfterCommit(new ActionAckLastRecordSentWithMsg(this.sessionInfo.getResponseListIDs(),
				this.sessionInfo.getResponseListTypes(),
				this.sessionInfo.getResponseListFolders(),
				this.sessionInfo.getResponseListFlags(),
				this.sessionInfo.getResponseListMessages()));

		// now we should clear the list of queued acks
		this.sessionInfo.clearResponseList();
	}

	/**
	 * Acknowledgment of the records sent.
	 *
	 * @param ao input action object
	 * @throws PersistenceException on error
	 **/
	private void ackLastRecordSent(final ActionAckLastRecordSent ao) throws PersistenceException {
		// Set when any acknowledged record reports that a delete was completed. It triggers one
		// cleanup after the loop.
		boolean regenCID = false;

		// Walks the acknowledged ids from last to first.
		for (int idNum = ao.getRecordIDCount()-1; idNum >= 0 ; --idNum) {
			String infoTypeString;

			// The type list may be shorter than the id list. A missing entry throws
			// ArrayIndexOutOfBoundsException and becomes an empty type, which maps to field id 0
			// below.
			try {
				infoTypeString = ao.getRecordType(idNum);
			}
			catch (final ArrayIndexOutOfBoundsException e) {
				// not all records need to have a type
				infoTypeString = "";
			}

			final DeviceRecordID drid = ao.getRecordID(idNum);

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "ackLastRecordSent", 1092, 0,
						"      type=" + infoTypeString + ";deviceID=" + this.sessionInfo.getDeviceID() + ";deviceRecordID=" + drid);
			}

			final FieldID infoTypeID;
			if (infoTypeString.length() == 0) {
				infoTypeID = new FieldID(0L);
			}
			else {
				infoTypeID = CoreDB.getFieldID(infoTypeString);
			}

			// The flags passed are: 1 or 0 for a device-filter rejection, whether the filter map
			// has exactly one device, and whether this ack confirms a delete. The true flag passed
			// among them is the same for every record. The boolean result feeds regenCID.
			final boolean deleteFlag = this.sessionInfo.getCoreDB().updateSyncTime(
					this.sessionInfo.getTargetAccount(),
					drid, this.sessionInfo.getDeviceID(),
					ao.isRejectedByDeviceFilter(idNum) ? 1 : 0,
							infoTypeID.getValue(),
							true,
							this.sessionInfo.getDeviceFilterMap().getNumberOfDevices() == 1,
							ao.isAckOfSuccesfulDelete(idNum));

			// Accumulates with OR: for three acks where only the second returns true, cleanup
			// still runs once.
			regenCID |= deleteFlag;

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "ackLastRecordSent", 1109, 0,
						"**** CoreEngine.ackLastRecordSent idNum=" + idNum + "deleteFlag:" + deleteFlag);
			}
		}
		if (regenCID) { // if there was at least one delete, clean up the completed deletes
			// Clears completed deletes for the whole target account, not just this device's
			// records.
			CleanupGudTimestampCompletedDeletes.execute(this.sessionInfo.getTargetAccount().getValue());
		}
	}


	/**
	 * Supply a list of folders for a data type.
	 *
	 * @param _actionMgr the action manager
	 * @param ao the retrieved action
	 **/
	public void retrieveFolders(final ActionServerMgr _actionMgr, final ActionRetrieveFolders ao) {
		final String type = ao.getInfoType();
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "retrieveFolders", 1136, 0, type);
		}
		// The reply starts empty with folder "*" and type "" when no type was given; the branches
		// below fill it.
		final ActionAllFolders response = new ActionAllFolders("*", type == null ? "" : type);

		// A null type, and any type not listed below, gets an empty folder list instead of an
		// error.
		if (type == null) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "retrieveFolders", 1141, 0,
						"retrieveFolders called with null type.");
			}
		}
		else if (type.equals("EMail")) {

			response.addFolder("Inbox");
			response.addFolder("Outbox");
			response.addFolder("Drafts");
		}
		else if (type.equals("Contact")) {
			// Contact and PrivateGroup both get the localized personal folder name from
			// MsgResource; EMail, Task and Event use fixed names.
			response.addFolder(MsgResource.getMessage("FolderPersonal"));
		}
		else if (type.equals("PrivateGroup")) {
			response.addFolder(MsgResource.getMessage("FolderPersonal"));
		}
		else if (type.equals("Task")) {

			response.addFolder("Tasks");
		}
		else if (type.equals("Event")) {

			response.addFolder("Events");
		}
		else if (type.equals("Note")) {

			response.addFolder(MsgResource.getMessage("FolderNotes"));
		}
		_actionMgr.add(response);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "retrieveFolders", 1170, 0, response);
		}
	}

	/**
	 * Send the lastRecordMapSent and the records that couldn't be found in the mapping
	 *
	 */
	private void lastRecordMapSent() {
		final ActionAckLastRecordMapSent aALRMPS = new ActionAckLastRecordMapSent();

		// The list is built by updateRecordMap during the session and is not cleared here, so
		// repeated calls report the same ids again.
		final List<String> v_UnfoundRecordMapping = this.sessionInfo.getUnfoundRecordMapping();
		if (v_UnfoundRecordMapping != null) {
			for (int i = 0; i < v_UnfoundRecordMapping.size(); i++) {
				aALRMPS.addUnfoundRecordMapping(new DeviceRecordID(v_UnfoundRecordMapping.get(i).toString()));
			}
		}
		this.actionMgr.add(aALRMPS);
	}

	/**
	 * add device record mappings for sync multi devices support.
	 *
	 * @param ao the input action
	 * @param deviceID the device ID
	 * @param gudRecordID the GUD record id
	 * @param sessionInfo the session info
	 * @throws PersistenceException on error
	 **/
	protected static void addDeviceSyncRecordMappings(final ActionRecord ao, final String deviceID, final GUDRecordID gudRecordID,
			final SessionInfo sessionInfo) throws PersistenceException {
		// Returns a two-element array: the device record id, which may be null, and the mapping
		// time, which must not be null because it is shifted below.
		final Object[] mappingResult = AdminDB.gudToDeviceRecordMapping(sessionInfo.getTargetAccount(), new DeviceID(deviceID),
				gudRecordID);
		DeviceRecordID deviceRecordID = (DeviceRecordID)mappingResult[0];
		final TSSDate time = (TSSDate)mappingResult[1];
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "addDeviceSyncRecordMappings", 1207, 0,
					"deviceID=" + deviceID + ", time=" +
					time.getTime() + ", ao.getModTime().getTime()=" + ao.getModTime().getTime() + ", and sessionInfo.getTimeDifference=" +
					sessionInfo.getTimeDifference());
		}

		if (deviceRecordID == null) {
			// A missing mapping is sent as an empty device record id rather than being skipped.
			deviceRecordID = new DeviceRecordID("");
		}
		// The stored time is shifted by the session's time difference before it goes to the
		// device, the same shift used for record mod times.
		ao.addDeviceRecordMapping(deviceID, deviceRecordID.toString(),
				time.increase(sessionInfo.getTimeDifference()));

	}

	/**
	 * retrieve records.
	 *
	 * @param action input action.
	 * @throws PersistenceException on error
	 **/
	private void retrieveRecords(final ActionRetrieveRecords action) throws PersistenceException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "retrieveRecords", 1226, 0,
					"hasMaxObjSize=" + action.hasMaxObjSize(), "getMaxObjSize=" + action.getMaxObjSize(),
					"getSyncMaxObjSize="+action.getSyncMaxObjSize(), "doNotRetrieve="+action.doNotRetrieve());
		}

		// Size limits are stored on the session and on ExtRoutine before the do-not-retrieve
		// check, so they take effect even when nothing is sent now.
		if(action.hasMaxObjSize()) {
			long maxObjSize = action.getMaxObjSize();
			this.sessionInfo.setSyncMLMaxObjSize(maxObjSize);
			ExtRoutine.get().setDeviceMaxObjectSize(this.sessionInfo.getSessionID(), maxObjSize);
		}
		if(action.hasSyncMaxObjSize()) {
			long syncMaxObjSize = action.getSyncMaxObjSize();
			this.sessionInfo.setSyncMLSyncMaxObjSize(action.getInfoType(), syncMaxObjSize);
		}
		// do-not-retrieve flag, used for synchronizing without transferring records
		if (action.doNotRetrieve()) {
			// The shared ActionLastRecordSent.ACTION instance answers at once, and no records are
			// read or marked sent.
			this.actionMgr.add(ActionLastRecordSent.ACTION);
			return;
		}

		if(Configuration.NTS_INTERNAL_CLEAR_BUSY_ON_RETRIEVE.getBoolean()) {
			this.sessionInfo.setSyncIsUpdate(false);
		}

		// The folder is normalized through UpdateContact.folderChange before any lookup.
		final String folder = UpdateContact.folderChange(action.getFolder());
		final String type = action.getInfoType();

		final TSSAccountID accountID = this.sessionInfo.getTargetAccount();

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "retrieveRecords", 1254, 0,
					"retrieve Records : " + type + " / " + action.getFolder());
		}

		/*
		 * Tells the device whether there are more records to retrieve and whether another sync is active.
		 */
		final ActionLastRecordSent actionLastRecordSent = new ActionLastRecordSent();
		// True when any session of this login is marked as doing updates; processRecordAction sets
		// that mark with setSyncIsUpdate(true).
		final boolean otherSyncActive = SIServer.sessionMgr.accountHasSessionDoingUpdates(this.sessionInfo.getLoginName());
		actionLastRecordSent.setOtherSyncActive(otherSyncActive);

		// The retrieve object gets the session buffer size minus 4, the action's record count and
		// size limits, and its field list.
		final RetrieveRecordsObjectVO rVO = new RetrieveRecordsObjectVO(accountID, this.sessionInfo.getDeviceID(), action,
				this.sessionInfo.getBufferSize()-4,
				action.getMaxRecordCount(),
				action.getMaxRecordSize(),
				action.getFields());
		final RetrieveObject rRO = RetrieveObjectFactory.incarnateRetrieveObject(this,rVO);
		// A search value of -1 means the flag is absent, so only a device that sends it skips
		// retrieval while another sync is active.
		final boolean checkActiveSync = action.getSearchValue("RetrieveRecords flag to check for active sync") != -1;


		// When the preference handler takes over for this type, it returns here without a
		// last-record reply and without updating any sync times.
		if (this.sessionInfo.getCoreDB().handleRetrievePreference(
				this.actionMgr, this.sessionInfo, type)) {
			return;
		}

		this.sessionInfo.setServerSendsRecords(true);

		final boolean returnOrderByMod = action.getReturnOrderByMod();
		// If another session is writing and the device asked for the check, no records are read.
		// The reply still goes out, reporting the other active sync and the retrieve object's
		// pending state.
		if (otherSyncActive && checkActiveSync) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "retrieveRecords", 1274, 0,
						"Skipping retrieve because sync is active");
			}
		}
		else {
			this.sessionInfo.getCoreDB().retrieveRecords(accountID, this.sessionInfo.getDeviceID(), folder, type, null, rRO, true, false,
											null, returnOrderByMod, this.sessionInfo);
		}

		// hasMorePending becomes true once another() refused a record because a count or size
		// limit was reached.
		actionLastRecordSent.setMoreRecordsPending(rRO.hasMorePending());
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "retrieveRecords", 1283, 0,
					"actionLastRecordSent.getMoreRecordsPending=" + actionLastRecordSent.getMoreRecordsPending() + " and actionLastRecordSent.getSyncActive=" +
					actionLastRecordSent.getOtherSyncActive());
		}

		this.actionMgr.add(actionLastRecordSent);

		// This route runs outside processAction's transaction, so it opens its own transaction to
		// record sync times. The device synchronization time is written only once per session,
		// guarded by syncTimeUpdated. A shortage of connections is only logged, and the finally
		// block rolls back anything not committed.
		try {
			TransactionManager.startTransaction();

			if(!this.sessionInfo.syncTimeUpdated()) {
				this.sessionInfo.setSyncTimeUpdated(true);
				CoreDB.updateDeviceSynchronizationTime(this.sessionInfo.getTargetAccount(),
						this.sessionInfo.getDeviceID(),
						this.sessionInfo.getLoginName(),
						this.sessionInfo.getDeviceName());
			}
			// Writes the time sent for every record the retrieve object put into its dates map.
			rRO.updateTimeSent();
			TransactionManager.commitTransaction(); // must commit this retrieve
		}
		catch (final DBConnectionsAllUsedException e){
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "retrieveRecords", 1303, 0, e);
			}
		}
		finally{
			TransactionManager.rollbackTransaction();
		}
	}

	/**
	 * retrieve backup of records.
	 *
	 * @param actionMgr the action manager
	 * @param action the retrieved action
	 * @param sessionInfo the session info
	 * @throws PersistenceException on db error
	 **/
	public static void retrieveBackup(final ActionServerMgr actionMgr, final ActionRetrieveBackup action, final SessionInfo sessionInfo) throws PersistenceException {
		// Builds a second engine for the backup, with its own date and size counter, even when
		// processAction already holds one for the same session.
		final CoreEngine ce = new CoreEngine(actionMgr, sessionInfo);
		ce.retrieveBackup(action);
	}

	private void retrieveBackup(final ActionRetrieveBackup action) throws PersistenceException {
		String folder = UpdateContact.folderChange(action.getFolder());
		// A null folder or type fails these assertions before any lookup.
		Assertion.isNotNull(folder); // sanity check
		final String type = action.getInfoType();
		Assertion.isNotNull(type); // sanity check

		final TSSAccountID accountID = this.sessionInfo.getTargetAccount();
		final DeviceRecordID searchDeviceRecordID = action.getSearchDeviceRecordID();
		final DeviceID deviceID = this.sessionInfo.getDeviceID();
		final String searchLogin = action.getSearchLogin();

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "retrieveBackup", 1345, 0,
					"searchDeviceRecordID=" + searchDeviceRecordID + ";folder=" + folder + ";type=" + type);
		}

		// As in retrieveRecords, a handled preference type returns without the last-record reply.
		if (this.sessionInfo.getCoreDB().handleRetrievePreference(this.actionMgr, this.sessionInfo, type)) {
			return;
		}

		// Unlike retrieveRecords, the type is passed to CoreDB as a FieldID.
		final FieldID infoTypeID = CoreDB.getFieldID(type);

		folder = UpdateContact.folderChange(folder);

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "retrieveBackup", 1352, 0,
					"Folder=" + folder + ";AccountId=" + accountID.getValue() +
					";DeviceId=" + deviceID.getValue());
		}

		// The backup object gets only the action, account, device, count limit and fields.
		// RetrieveBackupObject checks only the record count, through another(true).
		final RetrieveRecordsObjectVO rVO = new RetrieveRecordsObjectVO();
		rVO.setAction(action);
		rVO.setAccount(this.sessionInfo.getTargetAccount());
		rVO.setDevice(deviceID);
		rVO.setMaxCount(action.getMaxRecordCount());
		rVO.setFields(action.getFields());

		final RetrieveBackupObject rbo = new RetrieveBackupObject(rVO);

		// Passes the search device record id and search login from the action.
		this.sessionInfo.getCoreDB().retrieveRecords(accountID, deviceID, folder, infoTypeID, searchDeviceRecordID,
				rbo,
				false, true, searchLogin, false, this.sessionInfo);

		final ActionLastRecordSent actionLastRecordSent = new ActionLastRecordSent();
		actionLastRecordSent.setMoreRecordsPending(rbo.hasMorePending());
		actionLastRecordSent.setOtherSyncActive(
				SIServer.sessionMgr.accountHasSessionDoingUpdates(this.sessionInfo.getLoginName()));

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "retrieveBackup", 1367, 0,
					"actionLastRecordSent.getMoreRecordsPending=" + actionLastRecordSent.getMoreRecordsPending() +
					";actionLastRecordSent.getSyncActive=" + actionLastRecordSent.getOtherSyncActive());
		}

		this.actionMgr.add(actionLastRecordSent);

		// Runs inside processAction's transaction, which commits the time-sent updates together
		// with the rest of the action.
		rbo.updateTimeSent();
	}

	/**
	 * get recorded update information.
	 *
	 * @param action the action data
	 **/
	private void retrieveUpdateCount(final ActionRetrieveUpdateCount action) {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "retrieveUpdateCount", 1381, 0,
					action.getInfoType());
		}

		// The count is whatever the session recorded for this type, for example through
		// setNOCIfZero in tagRecordMappings.
		final long recordCount = this.sessionInfo.getNOC(action.getInfoType());

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "retrieveUpdateCount", 1386, 0,
					"Record count " + recordCount);
		}

		// Negative counts are sent as 0, and the insert, update and delete counts are always 0
		// here.
		this.actionMgr.add(
				new ActionRecordCount(
						this.sessionInfo.getDeviceName(),
						"*",
						action.getInfoType(),
						(recordCount < 0L ? 0L : recordCount), 0, 0, 0)
		);
	}

	/**
	 * A numeric folder equal to the inbox id maps to "4", one equal to the trash id maps to "1",
	 * and any other number is returned unchanged. The inbox check comes first. Example: folder
	 * "987" with inbox id 987 gives "4"; folder "555" gives "555".
	 */
	private String getEASMappedCollectionIdForFolder(final String folder, final long gudRecordIdInbox, final long gudRecordIdTrash) {
		try {
			final long folderId = Long.parseLong(folder);
			if (gudRecordIdInbox == folderId){
				return "4";
			}
			if (gudRecordIdTrash == folderId){
				return "1";
			}
			return folder;
		}
		catch (final NumberFormatException nfe) {
			// A non-numeric folder is logged and treated like the inbox.
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "getEASMappedCollectionIdForFolder", 1416, 0, nfe);
			}
			// if the folder is not a number, map it to the Inbox collection
			return "4";
		}
	}

	/**
	 * retrieve count for number of records for prime sync support.
	 *
	 * @param action data about the action
	 * @throws PersistenceException on db error
	 **/
	protected void retrievePrimeSyncCount(final ActionRetrievePrimeSyncCount action)
			throws PersistenceException {
		final String folder = UpdateContact.folderChange(action.getFolder());
		// Iterates the session's change counters for the requested type and folder.
		final Iterator<ChangeCounter> it = this.sessionInfo.getPrimeSyncCountsIterator(action.getInfoType(), folder);
		final DeviceFilters df = this.sessionInfo.getDeviceFilterMap();
		// A copy of the filter's device list is made, so removing reported devices does not change
		// the filter map.
		final List<DeviceID> deviceIDList = new ArrayList<DeviceID>(df.getDeviceIDList());

		// The two folder ids are fetched lazily, only when an EMail counter for an ActiveSync
		// device appears. A value of 0 means not fetched yet or not found, so a missing folder is
		// looked up again for each such counter.
		long gudRecordIdInbox = 0L;
		long gudRecordIdTrash = 0L;
		final boolean isTrashEnabled = Gatekeeper.TRASH_SYNC.isFeatureEnabled( this.sessionInfo.getLoginName());
		while (it.hasNext()) {
			final ChangeCounter ccounter = it.next();
			String mappedFolder = folder;
			// For EAS devices, map mail folders to their collection ids
			if ("EMail".equals(action.getInfoType())) {
				// ActiveSync devices get collection ids through getEASMappedCollectionIdForFolder;
				// other devices get the counter's own folder. Types other than EMail keep the
				// normalized request folder.
				if (df.isActiveSyncDevice(ccounter.getDeviceName())){

					if (0L == gudRecordIdInbox) {
						final List<SelectTsGudTimestampByRole.ResultRow> rrList = SelectTsGudTimestampByRole.getArrayList(
								this.sessionInfo.getAccountID().getValue(),
								OreDB.getFieldID("Folder").getValue(), 1L);
						checkFoldersForOneOnly(rrList, this.sessionInfo, 1);
						if (!rrList.isEmpty()) {
							gudRecordIdInbox = rrList.get(0).gudRecordId;
						}
					}
					// The role-5 folder is looked up only when trash sync is enabled for this
					// login; otherwise its id stays 0 and never matches.
					if (0L == gudRecordIdTrash && isTrashEnabled){
						final List<SelectTsGudTimestampByRole.ResultRow> rrList = SelectTsGudTimestampByRole.getArrayList(
								this.sessionInfo.getAccountID().getValue(),
								OreDB.getFieldID("Folder").getValue(), 5L);
						checkFoldersForOneOnly(rrList, this.sessionInfo, 5);
						if (!rrList.isEmpty()) {
							gudRecordIdTrash = rrList.get(0).gudRecordId;
						}
					}
					mappedFolder = getEASMappedCollectionIdForFolder(ccounter.getFolder(), gudRecordIdInbox, gudRecordIdTrash);

				}
				else{
					mappedFolder = ccounter.getFolder();
				}
			}
			this.actionMgr.add(new ActionRecordCount(ccounter.getDeviceName(), mappedFolder, action.getInfoType(),
					ccounter.getRecordCnt(), ccounter.getInsertCnt(), ccounter.getUpdateCnt(), ccounter.getDeleteCnt(),
					ccounter.getStatusFlagsCnt()));

			//remove device from dev list
			final DeviceID thisDevID = df.getDeviceIDFromDeviceName(ccounter.getDeviceName());
			if (thisDevID != null) {
				deviceIDList.remove(thisDevID);
			}
		}

		// send an empty count for each remaining device in the filter's device list
		final Iterator<DeviceID> leftOvers = deviceIDList.iterator();
		while (leftOvers.hasNext()) {
			// Each remaining device gets a zero count under the request folder, never a mapped
			// collection id, and then a last-record reply closes the series.
			final String deviceName = df.getDeviceNameFromDeviceID(leftOvers.next());
			this.actionMgr.add(new ActionRecordCount(deviceName, folder, action.getInfoType(), 0L, 0, 0, 0, 0));
		}
		this.actionMgr.add(new ActionLastRecordSent());
	}

	/**
	 * convert tss event server to client.
	 *
	 * @param value the input value pair
	 * @param sessionInfo the session info
	 * @return null on error, converted value pair
	 **/
	public static ValuePair translateTSSEventServerToClient(final ValuePair value, final SessionInfo sessionInfo) {
		// Returns null for a missing pair or value; RetrieveRecordsObjectNoFilter skips a field
		// when it gets null back.
		if (value == null || value.getValue() == null) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "translateTSSEventServerToClient", 1528, 0,
						"ValuePair is null");
			}
			return null;
		}

		// Parses the stored value into an event using the session's calendar.
		final TSSEvent tssEvent= value.getValue().getTSSEvent(sessionInfo.getCalendar());

		final List<BaseMember> interaV= tssEvent.getAttendees();
		// With no attendee list the original pair is returned unchanged.
		if (interaV == null) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "translateTSSEventServerToClient", 1537, 0,
						"No Attendees");
			}
			return value;
		}

		final List<TSSMember> tssV= new ArrayList<TSSMember>();

		Object attendee;
		for (final Iterator<BaseMember> interaIterator = interaV.iterator() ; interaIterator.hasNext() ; ) {
			attendee = interaIterator.next();
			// Only TSSMember attendees are copied; any other BaseMember in the list is dropped
			// from the result.
			if (attendee instanceof TSSMember) {
				final TSSMember intera_mem = (TSSMember)attendee;

				final TSSMember tss_mem = new TSSMember(intera_mem);

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "translateTSSEventServerToClient", 1549, 0,
							"TSS Member=" + tss_mem + ";Device Record Id For Current member=" +
							(tss_mem.getDeviceRecordID() == null ? null : tss_mem.getDeviceRecordID().getValue()));
				}

				tssV.add(tss_mem);
			}
		}

		// The event's attendees are cleared and the copies added back, so the event ends with just
		// the TSSMember copies.
		tssEvent.cleanupAttendees();

		for (final Object element : tssV) {
			final TSSMember tss_mem = (TSSMember) element;
			tssEvent.addAttendee(tss_mem);
		}

		// Re-wraps the changed event, keeping the device mod time, field id and device id of the
		// input pair, with 0 as the last byte.
		final ValuePair new_value = new ValuePair(
				new RawValue(tssEvent),
				value.getModTimeInDevice(),
				value.getGUDFieldID(),
				value.getDeviceID(), (byte) 0);

		return new_value;
	}

	/**
	 * convert tss event client to server.
	 *
	 * @param value the input value pair
	 * @param oldValue the input value pair
	 * @param sessionInfo the session info
	 * @return converted value pair
	 **/
	public static ValuePair translateTSSEventClientToServer(final ValuePair value, final ValuePair oldValue, final SessionInfo sessionInfo) {
		final TSSEvent tssEvent = value.getValue().getTSSEvent(sessionInfo.getCalendar());

		TSSEvent oldEvent = null;

		// The old event is parsed only when event merging is turned on and an old value exists;
		// otherwise mergeEvents gets null as its old event.
		if (Configuration.NTS_INTERNAL_MERGE_EVENTS.getBoolean() && oldValue != null) {
			oldEvent = oldValue.getValue().getTSSEvent(sessionInfo.getCalendar());
		}
		final List<BaseMember> tssV= tssEvent.getAttendees();

		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "translateTSSEventClientToServer", 1581, 0,
					"tssEvent.getAttendees()="+tssV+" and oldEvent.getAttendees()="+(oldEvent == null ? null : oldEvent.getAttendees()));
		}

		// DuplicateChecker builds the stored event from the old and new versions.
		final TSSEvent newEvent = DuplicateChecker.mergeEvents(oldEvent, tssEvent, sessionInfo);

		final ValuePair new_value = new ValuePair(
				new RawValue(newEvent),
				value.getModTimeInDevice(),
				value.getGUDFieldID(),
				value.getDeviceID(), (byte) 0);

		return new_value;
	}

	/**
	 * convert tss task server to client.
	 *
	 * @param value the input value pair
	 * @param sessionInfo the session info
	 * @return converted value pair
	 **/
	public static ValuePair translateTSSTaskServerToClient(final ValuePair value, final SessionInfo sessionInfo) {

		// The task is parsed and re-wrapped without other changes, which rebuilds the raw value
		// from the parsed event.
		final TSSEvent tssEvent= value.getValue().getTSSEvent(sessionInfo.getCalendar());

		final ValuePair new_value = new ValuePair(
				new RawValue(tssEvent),
				value.getModTimeInDevice(),
				value.getGUDFieldID(),
				value.getDeviceID(), (byte) 0);

		return new_value;
	}

	/**
	 * convert tss task client to server.
	 *
	 * @param value the input value pair
	 * @param oldValue the input value pair
	 * @param sessionInfo the session info
	 * @return converted value pair
	 **/
	public static ValuePair translateTSSTaskClientToServer(final ValuePair value, final ValuePair oldValue, final SessionInfo sessionInfo) {
		final Calendar cal = sessionInfo.getCalendar();
		final TSSEvent tssEvent= value.getValue().getTSSEvent(cal);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "translateTSSTaskClientToServer", 1609, 0,
					"tssEvent:"+tssEvent.getDebuggingDump());
		}

		TSSEvent oldEvent = null;

		// Same merge rule as for events: merging needs the configuration switch and a non-null old
		// value.
		if (Configuration.NTS_INTERNAL_MERGE_EVENTS.getBoolean() && oldValue != null) {
			oldEvent = oldValue.getValue().getTSSEvent(sessionInfo.getCalendar());
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "translateTSSTaskClientToServer", 1614, 0,
						"oldEvent debugging dump:"+oldEvent.getDebuggingDump());
			}

		}

		final TSSEvent newEvent = DuplicateChecker.mergeEvents(oldEvent, tssEvent, sessionInfo);

		return new ValuePair(
				new RawValue(newEvent),
				value.getModTimeInDevice(),
				value.getGUDFieldID(),
				value.getDeviceID(), (byte) 0);
	}

	/**
	 * Returns false when the device filter already flagged the delete, because deleteRecord tests
	 * that case on its own. Otherwise the device preference decides: for type "Contact" the key
	 * read is "!sync_SyncServerSoftDelContact", and only the value "1" returns true.
	 */
	private boolean checkForDeviceDeleteFilter(final ActionDeleteRecord ao){
		if(ao.isDeletedByDeviceFilter())
			return false;
		final UpdateDevicePreference devPref = this.sessionInfo.getUpdateDevicePreference();

		if(devPref == null)
			return false;
		return devPref.getFieldValue("!sync_SyncServerSoftDel" + ao.getInfoType()).equals("1");
	}

	/**
	 * delete record.
	 *
	 * @param ao the action
	 * @return the ack flag for the record
	 * @throws PersistenceException on error
	 **/
	private String deleteRecord(final ActionDeleteRecord ao) throws PersistenceException {
		final String folderName = UpdateContact.folderChange(ao.getFolder());
		final FieldID folderID = CoreDB.getFieldID(folderName);
		final String infoType = ao.getInfoType();
		final FieldID infoTypeID = CoreDB.getFieldID(infoType);
		final TSSAccountID accountID = this.sessionInfo.getTargetAccount();

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "deleteRecord", 1664, 0,
					"folderName=" + folderName + ";type=" + infoType + ";ao.getDeviceRecordID()=" + ao.getDeviceRecordID() + ";deviceID=" + this.sessionInfo.getDeviceID());
		}
		// For a delete flagged by the device filter, or covered by the soft-delete preference,
		// nothing is deleted on the server. The mapping's sync time is updated with the rejected
		// flag set, and the device is acked "R".
		if(ao.isDeletedByDeviceFilter() || checkForDeviceDeleteFilter(ao)){
			this.sessionInfo.getCoreDB().updateSyncTime(accountID,
					ao.getDeviceRecordID(),
					this.sessionInfo.getDeviceID(),
					1, infoTypeID.getValue(), false,
					this.sessionInfo.getDeviceFilterMap().getNumberOfDevices()==1,true);
			return "R";
		}
		// The mapping is looked up under the session's own account id, while the delete itself
		// uses the target account.
		final GUDRecordID gudRecID = AdminDB.deviceRecordToGudMapping(this.sessionInfo.getAccountID(),
				this.sessionInfo.getDeviceID(), ao.getDeviceRecordID(), infoTypeID.getValue());
		if (gudRecID == null) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "deleteRecord", 1682, 0,
						"Gud Mapping for Delete Request is not present, therefore ignoring the delete");
			}
			// No mapping means nothing to delete, so the request is ignored and acked "D".
			return "D";
		}

		// The trash guard applies only when the install check in this condition holds, the item is
		// email, and the honor-trash-delete feature is enabled for the login.
		if (Configuration.isInstallLotusLive() &&
				ActionConstants.FIELD_TYPE_EMAIL_ID == ao.getInfoTypeID() &&
					Gatekeeper.HONOR_TRASH_DELETE_SETTING.isFeatureEnabled( this.sessionInfo.getLoginName()) ) {

			// We need the trash folder ID for comparison
			long gudRecordIdTrash = 0L;

			// Without trash sync the trash id stays 0, so the guard below is skipped and the
			// delete goes ahead.
			if (Gatekeeper.TRASH_SYNC.isFeatureEnabled( this.sessionInfo.getLoginName())) {
				final List<SelectTsGudTimestampByRole.ResultRow> rrList = SelectTsGudTimestampByRole.getArrayList(
						this.sessionInfo.getAccountID().getValue(),
						OreDB.getFieldID("Folder").getValue(), 5L);
				checkFoldersForOneOnly(rrList, this.sessionInfo, 5);
				if (!rrList.isEmpty()) {
					gudRecordIdTrash = rrList.get(0).gudRecordId;
				}
			}
			if (0L != gudRecordIdTrash) {
				// Get folder mapping row to determine folder ID
				final SelectFolderGudRecIDByGudRecID.ResultRow rr = SelectFolderGudRecIDByGudRecID.getOneRow(
						this.sessionInfo.getAccountID().getValue(),
						gudRecID.getValue());
				// Only a record whose folder is the role-5 folder is checked against the
				// customer's empty-trash setting.
				if (null != rr && gudRecordIdTrash == rr.tsFolderGudRecordId) {
					String customerId = null;
					// The customer id comes from the dispatch thread's database info when that is
					// set; otherwise it is looked up by login name.
					final DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
					if (null != dbInfo && dbInfo.isSet()) {
						customerId = dbInfo.getSaaSCustomerId();
					}
					else {
						customerId = DominoUtil.getSAASCustomerId( this.sessionInfo.getLoginName());
					}
					if (null != customerId) {
						// If the user may not empty the trash, mark the record out of date instead of deleting it
						if (!NativeAccess.getInstance().getSaaSUserCanEmptyTrash(customerId)) {
							// When the customer may not empty the trash, the mapping is marked out
							// of date and the record is kept. The device gets an empty flag, as
							// for a normal delete, and a stats counter counts the blocked delete.
							UpdateRecordMappingForOutofDate.execute(this.sessionInfo.getAccountIDLong(),
									gudRecID.getValue(),
									this.sessionInfo.getDeviceID().getValue());

							Stats.inc("Mail.ToServer.Delete.Trash.Prevented");
							return "";
						}
					}
					else if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "deleteRecord", 1744, 0,
								"Unable to check " + Gatekeeper.HONOR_TRASH_DELETE_SETTING.getSaaSName() +
								" to determine if the user is allowed to delete record " +
								ao.getDeviceRecordID() + " of type " + infoType + " because the customer id lookup of " +
								this.sessionInfo.getLoginName() + " failed");
					}
				}
			}
		}

		try {
			// The device mod time is shifted back by the session time difference, the reverse of
			// the increase applied when records are sent. The engine's batch date is passed as the
			// current time.
			CoreDB.deleteInteraUserRec(this.sessionInfo.getTargetAccount(),
					gudRecID,
					ao.getRecordModTime().decrease(this.sessionInfo.getTimeDifference()), this.date,
					infoTypeID,
					folderID,
					null,
					this.sessionInfo.getDeviceID(),
					this.sessionInfo,
					0);
		}
		catch (final UpdateException ex){
			// An UpdateException acks the delete as "F"; other persistence failures propagate to
			// the caller.
			return "F";
		}
		// Deleting the preference record, where folder and type both have the name Preference,
		// rewrites a default preference with device record id 0 and TSSDATE0. A failure there is
		// logged, and the delete is still acked with an empty flag.
		if (OreDB.fieldIDToFieldName(folderID).equals("Preference") && OreDB.fieldIDToFieldName(infoTypeID).equals("Preference")) {
			// the preference record has been removed, so reset it
			final UpdatePreference up = new UpdatePreference(new DeviceRecordID(0L), TSSDate.TSSDATE0);
			try {
				UpdateRecord.updatePreferenceRecord(up, this.sessionInfo, false, this.date);
			}
			catch (final Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "deleteRecord", 1776, 0,
							"CoreEngine unexpected error using UpdateRecord.updateRecord e=" + e + ";user=" +
							this.sessionInfo.getLoginName(), e);
				}
			}
		}

		return "";
	}

	/**
	 * return records for a set of given device record IDs.
	 *
	 * @param ao the requested action object
	 * @throws PersistenceException on SQL error
	 **/
	private void returnRecordsForVirtualTypes(final ActionRetrieveFolderTypeMap ao)
			throws PersistenceException {
		final TSSAccountID accountID = this.sessionInfo.getTargetAccount();
		final Collection<RawValue> deviceRecordIDs = ao.getDeviceRecordIds();
		final List<RawValue> infotypes = ao.getPossibleInfoTypes();

		Iterator<RawValue> enumeration;
		DeviceRecordID deviceRecordID;

		// One accumulator is passed through every fetch call and reassigned each time, so the
		// device gets a single reply covering all requested ids.
		ActionFolderTypeMap aftm = new ActionFolderTypeMap();
		enumeration = deviceRecordIDs.iterator();
		while (enumeration.hasNext()) {
			deviceRecordID= new DeviceRecordID((enumeration.next()).toString());
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "returnRecordsForVirtualTypes", 1800, 0,
						"deviceRecordID="+deviceRecordID);
			}

			aftm = CoreDB.fetchRecordsForVirtualTypes(accountID, infotypes, deviceRecordID, this.sessionInfo, aftm);
		}

		this.actionMgr.add(aftm);
	}

	/**
	 * move a record to a folder.
	 *
	 * @param action input action to move records
	 * @throws IRecordIDStringTooLongException when the record id is too long
	 * @throws Exception for all other errors
	 **/
	private void moveRecordFolder(final ActionMoveRecordFolder action) throws IRecordIDStringTooLongException, Exception {
		// An empty folder is only logged; the move is still attempted.
		if(action.getFolder().equals(""))
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "moveRecordFolder", 1818, 0, "ErrorFolderEmpty");
			}
		final DeviceRecordID dstFolderId = action.getDstFolderDevRecordID();
		final DeviceRecordID devRecId = action.getDeviceRecordID();
		final String info = action.getInfoType();

		final FieldID infoID = CoreDB.getFieldID(info);
		final TSSAccountID acctId = this.sessionInfo.getTargetAccount();
		// The action manager is passed in, so CoreDB queues any reply for the move itself.
		CoreDB.moveRecordFolder(this.actionMgr, this.sessionInfo,
				acctId, info, infoID,
				action.getDstFolderLGUID(), dstFolderId,
				devRecId, this.date);
	}

	private void tagRecordMappings(final ActionTagRecordMapsForSlowSync action) throws PersistenceException {

		// Tags one type at a time, and the thread-unbound check is repeated around each one.
		for (int i= 0; i < action.getCount(); i++) {

			final String infoTypeString = action.getSearchType(i);

			final FieldID typeID = CoreDB.getFieldID(infoTypeString);

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "tagRecordMappings", 1843, 0,
						"infoTypeString=" + infoTypeString + " and typeID=" + typeID);
			}

			// An already-unbound thread skips tagging; otherwise the state is checked again after
			// the tag so a mid-type unbind stops the remaining types.
			boolean isDSUnbound = ThreadPool.getInstance().isThreadUnbound();
			if (!isDSUnbound) {
				final int count = CoreDB.tagRecordMappings(this.sessionInfo.getTargetAccount(), this.sessionInfo.getDeviceID(),
						typeID, this.sessionInfo, infoTypeString, action.getHighBit());
				// A positive count seeds the session's update count for this type only if none is
				// recorded yet.
				if (count > 0) {
					this.sessionInfo.setNOCIfZero(infoTypeString, count);
				}
				isDSUnbound = ThreadPool.getInstance().isThreadUnbound();
			}

			// Aborting stops any further types and increments two stats counters. The ok message
			// is still sent afterwards.
			if (isDSUnbound){
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "tagRecordMappings", 1865, 0,
							"DS thread has been unbound while processing type " + infoTypeString+ ", so aborting any additional tagging of record mapping records");
				}
				Stats.inc("DeviceSync.AbortedSyncs.Total");
				Stats.inc("DeviceSync.AbortedSyncs.TagRecordMappings." + infoTypeString);
				break;
			}
		}

		final ActionMessage msg = new ActionMessage("tagRecordMappings ok");
		this.actionMgr.add(msg);
	}

	private void deleteTaggedRecordMappings(final ActionDeleteTaggedRecordMapsForSlowSync action) throws PersistenceException {

		// The high bit is derived from the info type through eHighBit rather than taken from the
		// action.
		CoreDB.deleteTaggedRecordMappingsWithBitForSyncML(this.sessionInfo.getTargetAccount(),
				this.sessionInfo.getDeviceID(),
				action.getInfoTypeID(),
				ActiveSyncConstants.eHighBit.infoIDToAddHighBit(action.getInfoTypeID()).toInt());

		final ActionMessage msg = new ActionMessage("deleteTaggedRecordMappings ok");
		this.actionMgr.addAfterCommit(msg);
	}

	/**
	 * remap device record IDs.
	 *
	 * @param ao the action that holds the pairs of old and new device record IDs
	 * @throws PersistenceException on db error
	 **/
	protected void remapDeviceRecords(final ActionRemapDeviceRecordIDs ao) throws PersistenceException {

		// Three parallel lists hold, per pair, the old id, the type and the folder. remapResults
		// holds the flag, and together they form the ack.
		final List<DeviceRecordID> oldDeviceIDs = new ArrayList<DeviceRecordID>(ao.getFieldCount());
		final List<String> types = new ArrayList<String>(ao.getFieldCount());
		final List<String> folders = new ArrayList<String>(ao.getFieldCount());
		final List<String> remapResults = new ArrayList<String>(); // return flags for re-mapping action

		final DeviceID deviceID = this.sessionInfo.getDeviceID();

		for (int i = 0; i < ao.getFieldCount(); i++) {
			final DeviceRecordID oldDeviceRecordID = new DeviceRecordID(ao.firstElementAt(i).toString());

			final DeviceRecordID newDeviceRecordID = new DeviceRecordID(ao.secondElementAt(i).toString());
			oldDeviceIDs.add(oldDeviceRecordID);
			types.add(ao.getInfoType());
			folders.add(ao.getFolder());

			int count=0;

			try {
				// Tries each listed info type until a remap changes rows. count holds the last
				// attempt's result, and with no listed types it stays 0.
				for (int j=0; j<ao.getMultipleInfoTypeCount(); j++) {
					count = CoreDB.remapDeviceRecordIDs(this.sessionInfo.getTargetAccount(),
							deviceID, newDeviceRecordID, oldDeviceRecordID,
							CoreDB.getFieldID(ao.getMultipleInfoType(j)),
							ao.shouldSetRecordOOD());
					if(count > 0) {
						// stop as soon as we find a mapping that works
						break;
					}
				}
			}
			catch (final Exception e) {
				// Any failure while remapping acks the pair "F" and skips the fake delete.
				remapResults.add("F");
				continue;
			}

			try {
				// If we did not find a record to remap, create a fake delete to remove the record from the device.
				if (count == 0) {
					// When nothing could be remapped, a fake delete for the new device id, with
					// high bit 0, is created so the device drops a record the server does not
					// know.
					final ActionCreateFakeDelete afake = new ActionCreateFakeDelete(ao.getFolder(), ao.getInfoType());
					afake.addRecordMapping(newDeviceRecordID.getValue(), 0);
					createFakeDelete(afake);
				}
				else {
					if (ao.shouldCreateFakeDeletes()) {
						// After a successful remap, an optional fake delete is created for the old
						// id prefixed with "X" and marked as already sent; old id "17" becomes
						// "X17".
						final ActionCreateFakeDelete afake = new ActionCreateFakeDelete(ao.getFolder(), ao.getInfoType());
						afake.addRecordMapping("X" + oldDeviceRecordID.getValue(), ao.getHighBit());
						afake.setDeleteWasSent(true);
						createFakeDelete(afake);
					}

				}
				// An empty flag means the remap and any fake delete succeeded; a failure in the
				// fake-delete step gives "E".
				remapResults.add("");
			}
			catch (final Exception e) {
				remapResults.add("E");
			}
		}

		// The ack lists the old ids with their flags and goes out through addAfterCommit.
		this.actionMgr.addAfterCommit(new ActionAckLastRecordSent(oldDeviceIDs, types, folders, remapResults, null));
	}

	/**
	 * send back the result of an alert sync.
	 *
	 * @param ao input action object.
	 * @throws IOException on error
	 * @throws PersistenceException on db error
	 **/
	private void triggerAlertSync(final ActionTriggerAlertSync ao) throws IOException, PersistenceException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "triggerAlertSync", 1969, 0);
		}
		// Wraps CoreDB's alert-sync result for the type and normalized folder in the reply.
		this.actionMgr.add(new ActionAlertSyncResponse(this.sessionInfo.getCoreDB().alertSync(
				ao.getInfoType(), UpdateContact.folderChange(ao.getFolder()), this.sessionInfo)));
	}

	/**
	 * initiate two way sync.
	 *
	 * @param ao input action object.
	 **/
	private void alertSync(final ActionAlertSync ao) {
		final int syncDirectionStart = ao.getSyncDirection();
		// The preferred direction is read before adjustment so the log can show the client,
		// preferred and adjusted values.
		final String preferredSyncDirectionStart = this.sessionInfo.getPreferedSyncDirection();

		this.sessionInfo.adjustSyncDirectionIfNeeded(syncDirectionStart);

		// The alerted sync is keyed as the type, a slash and the normalized folder, with the
		// action's timeout.
		this.sessionInfo.addAlertedSync(ao.getInfoType() + "/" + UpdateContact.folderChange(ao.getFolder()),
				ao.getTimeout());

		if (ao.isRefresh()) {
			this.sessionInfo.setRefresh();
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "alertSync", 1989, 0,
					"Sync directions: " + "Client=" + syncDirectionStart + ", " +
					"Preferred=" + preferredSyncDirectionStart + ", and " +
					"Adjusted=" + this.sessionInfo.getPreferedSyncDirection() + ".  " +
					"Refresh=" + this.sessionInfo.isRefresh() + ".");
		}
		// The slow-or-resume mark is only ever set here, never cleared.
		if(ao.isSlowSyncOrResume()){
			this.sessionInfo.setSlowOrResumeSync(true);
		}

		// A closed session gets the reaped reply in place of the normal alert response.
		if (this.sessionInfo.sessionWasClosed()) {
			this.actionMgr.add(new ActionSessionWasReapedResponse());
		}
		else {
			this.actionMgr.add(new ActionAlertSyncResponse(false));
		}

	}

	/**
	 * retrieve full copy of an item.
	 *
	 * @param anAO the action
	 * @throws PersistenceException on db error
	 */
	private void retrieveFullItem(final ActionRetrieveFullItem anAO)
			throws PersistenceException

	{
		// Only the first row of the query is used, and it is copied before it is handed to CoreDB.
		final FieldID folderID = CoreDB.getFieldID(anAO.getFolder());
		final FieldID infoTypeID = CoreDB
			.getFieldID(anAO.getInfoType());
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "retrieveFullItem", 2019, 0,
				"Account id = " + this.sessionInfo.getAccountIDLong() +
				", Device id = " + this.sessionInfo.getDeviceID().getValue() +
				", drid = " + anAO.getDeviceRecordID() +
				", folder id = " + folderID.getValue() +
				", and info type = " + infoTypeID.getValue());
		}
		final SelectFullItemRecordInfo q = new SelectFullItemRecordInfo(
			this.sessionInfo.getAccountIDLong(),
			this.sessionInfo.getDeviceID().getValue(),
			anAO.getDeviceRecordID().toString());
		q.execute();
		final SelectFullItemRecordInfo.ResultRow r = q.nextRow();
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "retrieveFullItem", 2028, 0, "ResultRow = " + r);
		}

		try
		{
			// With no row nothing is retrieved, but the last-record reply is still sent.
			if (r != null)
			{
				final ArrayList<SelectFullItemRecordInfo.ResultRow> mappedRecord = new ArrayList<SelectFullItemRecordInfo.ResultRow>();
				mappedRecord.add(r.copy());

				final RetrieveObject roForMapped = new RetrieveFullItemObject(
					this.sessionInfo.getAccountID(),
					this.sessionInfo.getDeviceID());
				this.sessionInfo.getCoreDB()
					.retrieveFullRecords(mappedRecord,
						roForMapped, folderID,
						infoTypeID, this.sessionInfo);
				// Writes the time sent for the record placed in the dates map by
				// RetrieveFullItemObject.
				roForMapped.updateTimeSent();
			}
			// Whether or not an item was pulled back, send back the retrieve complete action.
			this.actionMgr.add(new ActionLastRecordSent());
		}
		catch (final Exception e)
		{
			// Any failure inside the try becomes SendActionExceptionException, which processAction
			// turns into an ActionException reply. A failure in the query above is not wrapped.
			throw new SendActionExceptionException(
				"Fail retrieving full item", e);
		}
	}

	private void pollAlertedSync(final ActionPollAlertedSync ao) {
		// Wraps CoreDB's poll result for the type, the normalized folder and the timeout in the
		// reply.
		this.actionMgr.add(new ActionAlertSyncResponse(this.sessionInfo.getCoreDB()
				.pollAlertedSync(ao.getInfoType(), UpdateContact.folderChange(ao.getFolder()), ao.getTimeout(),
						this.sessionInfo)));
	}

	/**
	 * Retrieve callback that builds device actions from stored records and writes each one's byte
	 * cost through actionMgr.setNumberOfBytesWritten. Unlike RetrieveRecordsObject, it sends a
	 * device-filter delete when a record on the device has a short value. It also stops only when
	 * more is pending and the size limit is reached.
	 */
	public final class RetrieveRecordsObjectNoFilter extends RetrieveObject {
		private final ActionRetrieveRecords action;
		private final int bufferSize;
		/**
		 * Counts records actually queued for the device. another() checks it against maxCount.
		 */
		int m_countThatPassedFilters;
		private final Set<String> m_insertsThatFailedFilters = Collections.synchronizedSet(new HashSet<String>());
		private final Set<String> m_updatesThatFailedFilters = Collections.synchronizedSet(new HashSet<String>());
		final Collection<FieldID> fields;
		private int count;
		final int maxCount;
		final int maxSize;
		private long startTime = Long.MAX_VALUE;

		/**
		 * Field names from the request become field ids. A name whose lookup fails is logged and
		 * dropped. An empty or missing list leaves fields null, which means every field is sent.
		 */
		public RetrieveRecordsObjectNoFilter(final RetrieveRecordsObjectVO aVO) {
			super(aVO.getAccount(), aVO.getDevice());
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObjectNoFilter", "<init>",
						2089, 0, "DeviceID = " + device);
			}
			this.action = (ActionRetrieveRecords) aVO.getAction();
			this.bufferSize = aVO.getBufferSize();
			this.maxCount = aVO.getMaxCount();
			this.maxSize = aVO.getMaxSize();
			if (aVO.getFields() != null && aVO.getFields().size() > 0) {
				this.fields = new HashSet<FieldID>();
				final Iterator<String> i = aVO.getFields().iterator();
				while (i.hasNext()) {
					try {
						this.fields.add(CoreDB.getFieldID(i.next()));
					}
					catch (final DBConnectionsAllUsedException e) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObjectNoFilter",
									"<init>", 2105, 0, e);
						}
					}
					catch (final PersistenceException e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObjectNoFilter",
									"<init>", 2109, 0, e);
						}
					}
				}
			}
			else {
				this.fields = null;
			}
		}

		@Override
		public Set<String> getFilteredInsertRecords() {
			return this.m_insertsThatFailedFilters;
		}

		@Override
		public Set<String> getFilteredUpdateRecords() {
			return this.m_updatesThatFailedFilters;
		}

		/**
		 * Rejected inserts are the pairs in the action whose first string is
		 * "!dont_send_this_insert"; the second string is the id.
		 */
		@Override
		public Set<String> getRejectedInsertRecords() {
			final Set<String> rejectedInsertRecords = new HashSet<String>();
			for (int i = 0; i < this.action.getRejectedRecordCount(); i++) {
				if (this.action.firstStringAt(i).equals("!dont_send_this_insert")) {
					rejectedInsertRecords.add(this.action.secondStringAt(i));
				}
			}
			return rejectedInsertRecords;
		}

		@Override
		public Set<String> getRejectedUpdateRecords() {
			final Set<String> rejectedUpdateRecords = new HashSet<String>();
			for (int i = 0; i < this.action.getRejectedRecordCount(); i++) {
				if (this.action.firstStringAt(i).equals("!dont_send_this_update")) {
					rejectedUpdateRecords.add(this.action.secondStringAt(i));
				}
			}
			return rejectedUpdateRecords;
		}

		/**
		 * The size counter lives on the enclosing engine, so every retrieve object of the same
		 * engine adds to and reads one running total.
		 */
		private int getSizeCount() {
			return CoreEngine.this.m_retrieveSize;
		}

		private void addSizeCount(final int size) {
			CoreEngine.this.m_retrieveSize = size + CoreEngine.this.m_retrieveSize;
		}

		@Override
		public boolean exceededMaxSize() {
			return getSizeCount() >= this.maxSize;
		}

		@Override
		public int getMaxRecordCount() {
			return this.maxCount;
		}

		@Override
		public int getCount() {
			return this.count;
		}

		/**
		 * Exceptions for one record are logged and swallowed so the rest of the retrieval
		 * continues. The return value tells the caller whether to feed more records.
		 */
		@Override
		public boolean addUserRec(final UserRecord userRec) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObjectNoFilter",
						"addUserRec", 2190, 0, "recID=" + userRec.getRecordID().getValue());
			}
			try {
				addSizeCount(handleRetrieveRecords(userRec));
			}
			catch (final IOException e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObjectNoFilter",
							"addUserRec", 2197, 0,
							"RetrieveObject.addUserRec() IOException for record " + userRec.getRecordID().getValue()
							+ ";e=" + e + "; AccountID=" + userRec.getOwnerID(), e);
				}
			}
			catch (final Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObjectNoFilter",
							"addUserRec", 2202, 0,
							"RetrieveObject.addUserRec() Exception for record " + userRec.getRecordID().getValue()
							+ ";e=" + e + "; AccountID=" + userRec.getOwnerID(), e);
				}
			}
			// Stops only when more is pending and the shared size has reached maxSize. Example:
			// maxSize 1000, size 1200 and morePending true give false; with morePending false it
			// keeps going.
			final boolean rv = !morePending || getSizeCount() < this.maxSize;
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObjectNoFilter",
						"addUserRec", 2207, 0, "recID=" + userRec.getRecordID().getValue(),
						"morePending=" + morePending, "count=" + this.count, "maxCount=" + this.maxCount,
						"getSizeCount=" + getSizeCount(), "maxSize=" + this.maxSize, "rv=" + rv);
			}
			return rv;
		}

		/**
		 * Returns the byte cost the action manager reports for this record, which addUserRec adds
		 * to the shared size.
		 */
		private int handleRetrieveRecords(final UserRecord gudRec) throws IOException, PersistenceException {
			final Long recID = gudRec.getRecordID().getValue();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObjectNoFilter",
						"handleRetrieveRecords", 2224, 0, "recID=" + recID, "folder=" + gudRec.getFolder(),
						"infotype=" + gudRec.getInfoType(), "isDeleted=" + gudRec.isDeleted(),
						"isInDevice=" + gudRec.isInDevice());
			}
			// A deleted record still on the device becomes a delete with the adjusted device time
			// when capacity allows, and its GUD time is stored for the time-sent update. A deleted
			// record not on the device sends nothing and counts as 10 bytes.
			if (gudRec.isDeleted()) {
				if (gudRec.isInDevice()) {
					// When another() refuses, 0 bytes are reported and the delete is left for a
					// later retrieval.
					if (!another(false)) {
						CoreEngine.this.actionMgr.setNumberOfBytesWritten(0);
						return CoreEngine.this.actionMgr.getNumberOfBytesWritten();
					}
					this.m_countThatPassedFilters++;
					CoreEngine.this.actionMgr.add(new ActionDeleteRecord(gudRec.getDeviceRecordID(),
							gudRec.getModTimeInDevice().increase(CoreEngine.this.sessionInfo.getTimeDifference()),
							gudRec.getFolder(), gudRec.getInfoType()), this.bufferSize);
					dates.put(gudRec.getRecordID(), new Object[] {gudRec.getModTimeInGud(), null});
				}
				CoreEngine.this.actionMgr.setNumberOfBytesWritten(10);
				return CoreEngine.this.actionMgr.getNumberOfBytesWritten();
			}
			// A record with no device copy yet is sent as an insert.
			final boolean insert = !gudRec.isInDevice();
			DeviceRecordID folderRecID = gudRec.getFolderDeviceRecordID();
			boolean folderInDevice = true;
			// A folder that is not on the device is named by its server record id, and the action
			// is told that the folder is not on the device.
			if (folderRecID == null) {
				folderRecID = new DeviceRecordID(gudRec.getFolderRecordID().toString());
				folderInDevice = false;
			}
			ActionRecord ao;
			if (insert) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObjectNoFilter",
							"handleRetrieveRecords", 2269, 0,
							"folderRecID=" + folderRecID + ", folderInDevice=" + folderInDevice
							+ ", make insert folder=" + gudRec.getFolder() + " and gudRecordID=" + gudRec.getRecordID());
				}
				ao = new ActionInsertRecord(gudRec.getRecordID(),
						gudRec.getModTimeInDevice().increase(CoreEngine.this.sessionInfo.getTimeDifference()),
						gudRec.getFolder(), gudRec.getInfoType(), folderRecID, folderInDevice);
			}
			else {
				// A record on the device that has a short value is sent as a delete marked as
				// coming from the device filter. Its mapping is updated with flag 1 and it counts
				// as 10 bytes. This path increments the passed count without calling another().
				if (gudRec.getShortValue() != null && gudRec.isInDevice()) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObjectNoFilter",
								"handleRetrieveRecords", 2277, 0,
								"folderRecID=" + folderRecID + ", folderInDevice=" + folderInDevice + ", send sftdel");
					}
					this.m_countThatPassedFilters++;
					final ActionDeleteRecord adr = new ActionDeleteRecord(gudRec.getDeviceRecordID(), CoreEngine.this.date,
							gudRec.getFolder(), gudRec.getInfoType());
					adr.deletedByDeviceFilter();
					CoreEngine.this.actionMgr.add(adr);
					dates.put(gudRec.getRecordID(), new Object[] {gudRec.getModTimeInGud(), null});
					CoreDB.updateMap(gudRec.getRecordID(), CoreEngine.this.sessionInfo.getDeviceID(),
							gudRec.getDeviceRecordID(), gudRec.getModTimeInGud(),
							CoreEngine.this.sessionInfo.getTargetAccount(), CoreEngine.this.sessionInfo, 1,
							gudRec.getInfoTypeID().getValue(), gudRec.getFolderRecordID().getValue());
					CoreEngine.this.actionMgr.setNumberOfBytesWritten(10);
					return CoreEngine.this.actionMgr.getNumberOfBytesWritten();
				}
				if (gudRec.isMoved()) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObjectNoFilter",
								"handleRetrieveRecords", 2302, 0,
								"folderRecID=" + folderRecID + ", folderInDevice=" + folderInDevice
								+ ", make move to folder " + gudRec.getFolder() + " and gudRecordID="
								+ gudRec.getRecordID());
					}
					// A moved record becomes a move action to the folder's id, with the byte count
					// preset to 10.
					ao = new ActionMoveRecordFolder(gudRec.getDeviceRecordID(),
							gudRec.getModTimeInDevice().increase(CoreEngine.this.sessionInfo.getTimeDifference()),
							gudRec.getInfoType(), folderRecID.toString(), folderInDevice);
					CoreEngine.this.actionMgr.setNumberOfBytesWritten(10);
				}
				else {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObjectNoFilter",
								"handleRetrieveRecords", 2311, 0,
								"folderRecID=" + folderRecID + ", folderInDevice=" + folderInDevice + ", make update");
					}
					ao = new ActionUpdateRecord(gudRec.getDeviceRecordID(),
							gudRec.getModTimeInDevice().increase(CoreEngine.this.sessionInfo.getTimeDifference()),
							gudRec.getFolder(), gudRec.getInfoType(), folderRecID, folderInDevice);
				}
			}
			// The session's device id is used only in the log below.
			final DeviceID deviceID = CoreEngine.this.actionMgr.getSession().getDeviceID();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObjectNoFilter",
						"handleRetrieveRecords", 2318, 0,
						"Retrieve record with deviceID=" + deviceID + ", ModTimeInGud=" + gudRec.getModTimeInGud()
						+ ", ModTimeInDevice (unadjusted)=" + gudRec.getModTimeInDevice()
						+ ", and ModTimeInDevice (adjusted)="
						+ gudRec.getModTimeInDevice().increase(CoreEngine.this.sessionInfo.getTimeDifference()));
			}
			boolean wantToSend = false;
			boolean sawUID = false;
			final boolean returnAllFields = this.action.getReturnAllFields();
			// Transforms run before the value pairs are read, because they may change them, and
			// their remembered state is stored in dates further down.
			CoreEngine.this.sessionInfo.getTransformationProcessor().processTransforms(gudRec, false);
			// Folder records and moves are always sent, even when no selected field is present.
			if (ActionConversion.oldToNewType(gudRec.getInfoType()) == ActionConstants.FIELD_TYPE_FOLDER_ID || gudRec.isMoved()) {
				wantToSend = true;
			}
			for (final Object element : gudRec.getValuePairs().values()) {
				ValuePair value = (ValuePair) element;
				final FieldID devFieldID;
				// Sends every field when all fields are requested or no field list was given;
				// otherwise only fields in the list are sent.
				if (returnAllFields) {
					devFieldID = value.getGUDFieldID();
				}
				else if (this.fields != null) {
					devFieldID = this.fields.contains(value.getGUDFieldID()) ? value.getGUDFieldID() : null;
				}
				else {
					devFieldID = value.getGUDFieldID();
				}
				// Records whether a field with SCA id -265 exists, so one can be added later if
				// missing.
				if (value.getSCAField() == -265) {
					sawUID = true;
				}
				if (devFieldID != null) {
					wantToSend = true;
					// Event fields with SCA id -61 and task fields with SCA id -62 are converted
					// to the client form before being added.
					if (ActionConversion.oldToNewType(gudRec.getInfoType()) == ActionConstants.FIELD_TYPE_EVENT_ID && value.getSCAField() == -61) {
						value = translateTSSEventServerToClient(value, CoreEngine.this.sessionInfo);
					}
					else if (ActionConversion.oldToNewType(gudRec.getInfoType()) == ActionConstants.FIELD_TYPE_TASK_ID && value.getSCAField() == -62) {
						value = translateTSSTaskServerToClient(value, CoreEngine.this.sessionInfo);
					}
					if (value == null) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObjectNoFilter",
									"handleRetrieveRecords", 2380, 0, "value == null");
						}
						continue;
					}
					final RawValue r = value.getValue();
					// Empty contact fields are left out of inserts; updates keep them.
					if (insert && ActionConversion.oldToNewType(gudRec.getInfoType()) == ActionConstants.FIELD_TYPE_CONTACT_ID && r.getLength() == 0) {
						continue;
					}
					ao.addFieldPair(OreDB.fieldIDToFieldName(devFieldID), r);
					final UserRecord.FieldOptionsVO fieldOpt = gudRec.getFieldOption(value.getGUDFieldID());
					if (fieldOpt != null) {
						// When the record has options for a field, its charset and encoding are
						// added as elements 5 and 6.
						ao.addElementAt(5, new RawValue(fieldOpt.getCharset()));
						ao.addElementAt(6, new RawValue(fieldOpt.getEncoding()));
					}
					continue;
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObjectNoFilter",
							"handleRetrieveRecords", 2406, 0, "skipped adding this one to ao because no devFieldID ");
				}
			}
			// Nothing to send: the mapping is updated with the record's GUD mod time and flag 1,
			// using a null device id for an insert, so the record is not offered again until it
			// changes.
			if (!wantToSend) {
				CoreDB.updateMap(gudRec.getRecordID(), CoreEngine.this.sessionInfo.getDeviceID(),
						insert ? new DeviceRecordID(null) : gudRec.getDeviceRecordID(), gudRec.getModTimeInGud(),
						CoreEngine.this.sessionInfo.getTargetAccount(), CoreEngine.this.sessionInfo, 1,
						gudRec.getInfoTypeID().getValue(), gudRec.getFolderRecordID().getValue());
			}
			else if (another(false)) {
				// Adds one mapping for each device listed in the sync set, until the list returns
				// null.
				for (int index = 0; ; index++) {
					final String syncDeviceID = this.action.getDevicesInSync(index);
					if (null == syncDeviceID) {
						if (!sawUID && returnAllFields) {
							// With all fields requested and no -265 field seen, one is added as
							// the record id plus "@tss"; record 42 gives "42@tss".
							ao.addFieldPair(-265, new RawValue(gudRec.getRecordID().toString() + "@tss"));
							ao.addElementAt(5, new RawValue(""));
							ao.addElementAt(6, new RawValue(""));
						}
						// Stores the GUD time and the transform state so updateTimeSent can mark
						// this record sent.
						dates.put(gudRec.getRecordID(),
								new Object[] {gudRec.getModTimeInGud(),
								CoreEngine.this.sessionInfo.getTransformationProcessor().getTransformRemember()});
						this.m_countThatPassedFilters++;
						// The object size is taken from the record's value-pair lengths and
						// becomes the byte count returned to addUserRec.
						ao.setObjectSize(gudRec.getValuePairLengths());
						CoreEngine.this.actionMgr.add(ao, this.bufferSize);
						CoreEngine.this.actionMgr.setNumberOfBytesWritten(ao.getObjectSize());
						break;
					}
					addDeviceSyncRecordMappings(ao, syncDeviceID, gudRec.getRecordID(), CoreEngine.this.sessionInfo);
				}
			}
			return CoreEngine.this.actionMgr.getNumberOfBytesWritten();
		}

		/**
		 * Backup mode limits only the number of records. Normal mode also stops at maxCount passed
		 * records or when the shared size reaches maxSize. Example: maxCount 50 with 50 passed
		 * returns false and sets morePending. A true result increments count.
		 */
		boolean another(final boolean calledFromRetrieveBackup) {
			if (calledFromRetrieveBackup) {
				if (this.count >= this.maxCount) {
					morePending = true;
					return false;
				}
			}
			else if (this.m_countThatPassedFilters >= this.maxCount || getSizeCount() >= this.maxSize) {
				morePending = true;
				return false;
			}
			this.count++;
			return true;
		}

		@Override
		public boolean exceededTimeLimit(final DeviceType devType) {
			// The limit is the SyncML device timeout scaled by the configured percentage, added to
			// the start time. For example, a 60000 ms timeout at 80 percent expires 48000 ms after
			// setStartTime.
			return System.currentTimeMillis() > DeviceType.getDeviceTimeOutLimit(devType,
					ActionConstants.SyncProtocol.SYNCML) * Configuration.NTS_SYNCML_SHORTCIRCUIT_PERCENTAGE.getInt()
					/ 100L + this.startTime;
		}

		@Override
		public void setStartTime(final long time) {
			this.startTime = time;
		}
	}

	/**
	 * Default retrieve callback. It builds insert, update, move and delete actions, and records
	 * which inserts and updates had no field to send. RetrieveBackupObject extends it for backups.
	 */
	public class RetrieveRecordsObject extends RetrieveObject {
		private final ActionRetrieveRecords action;
		private final int bufferSize;
		final Collection<FieldID> fields;
		boolean m_morePending;
		int count;
		final int maxCount;
		final int maxSize;
		int m_countThatPassedFilters;
		private final Set<String> m_insertsThatFailedFilters = Collections.synchronizedSet(new HashSet<String>());
		private final Set<String> m_updatesThatFailedFilters = Collections.synchronizedSet(new HashSet<String>());

		protected RetrieveRecordsObject(final RetrieveRecordsObjectVO aVO) {
			super(aVO.getAccount(), aVO.getDevice());
			// Any action that is not an ActionRetrieveRecords leaves action null. The getters that
			// read action are overridden in RetrieveBackupObject.
			if (aVO.getAction() instanceof ActionRetrieveRecords) {
				this.action = (ActionRetrieveRecords) aVO.getAction();
			}
			else {
				this.action = null;
			}
			this.bufferSize = aVO.getBufferSize();
			this.maxCount = aVO.getMaxCount();
			this.maxSize = aVO.getMaxSize();
			if (aVO.getFields() != null && aVO.getFields().size() > 0) {
				this.fields = new HashSet<FieldID>();
				final Iterator<String> i = aVO.getFields().iterator();
				while (i.hasNext()) {
					try {
						this.fields.add(CoreDB.getFieldID(i.next()));
					}
					catch (final DBConnectionsAllUsedException e) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObject", "<init>",
									2548, 0, e);
						}
					}
					catch (final PersistenceException e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObject", "<init>",
									2552, 0, e);
						}
					}
				}
			}
			else {
				this.fields = null;
			}
			// Ids the session rejected are added to the action as don't-send inserts, so they
			// appear in getRejectedInsertRecords from then on.
			addRejectedInsertRecords(CoreEngine.this.sessionInfo.getRejectedIDList());
		}

		private int getSizeCount() {
			return CoreEngine.this.m_retrieveSize;
		}

		private void addSizeCount(final int size) {
			CoreEngine.this.m_retrieveSize = size + CoreEngine.this.m_retrieveSize;
		}

		@Override
		public boolean addUserRec(final UserRecord userRec) {
			try {
				addSizeCount(handleRetrieveRecords(userRec));
			}
			catch (final IOException e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObject", "addUserRec",
							2591, 0,
							"RetrieveObject.addUserRec() IOException for record " + userRec.getRecordID().getValue()
							+ ";e=" + e + "; AccountID=" + userRec.getOwnerID(), e);
				}
			}
			catch (final Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObject", "addUserRec",
							2596, 0,
							"RetrieveObject.addUserRec() Exception for record " + userRec.getRecordID().getValue()
							+ ";e=" + e + "; AccountID=" + userRec.getOwnerID(), e);
				}
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObject", "addUserRec",
						2599, 0,
						"morePending=" + this.m_morePending + ",count=" + this.count + ",maxCount=" + this.maxCount + ",getSizeCount="
						+ getSizeCount() + ",maxSize=" + this.maxSize + ",m_countThatPassedFilters="
						+ this.m_countThatPassedFilters);
			}
			// Continues unless all three hold: more is pending, the passed count reached maxCount,
			// and the shared size reached maxSize. Example: pending, 50 of 50 passed, size 300 of
			// 1000 returns true.
			return !this.m_morePending || this.m_countThatPassedFilters < this.maxCount || getSizeCount() < this.maxSize;
		}

		@Override
		public boolean exceededMaxSize() {
			return getSizeCount() >= this.maxSize;
		}

		@Override
		public int getMaxRecordCount() {
			return this.maxCount;
		}

		@Override
		public int getCount() {
			return this.count;
		}

		@Override
		public int getCountThatPassedFilters() {
			return this.m_countThatPassedFilters;
		}

		@Override
		public Set<String> getRejectedInsertRecords() {
			final Set<String> rejectedInsertRecords = new HashSet<String>();
			if (this.action.getRejectedRecordCount() > 0) {
				for (int i = 0; i < this.action.getRejectedRecordCount(); i++) {
					if (this.action.firstStringAt(i).equals("!dont_send_this_insert")) {
						rejectedInsertRecords.add(this.action.secondStringAt(i));
					}
				}
			}
			return rejectedInsertRecords;
		}

		@Override
		public Set<String> getRejectedUpdateRecords() {
			final Set<String> rejectedUpdateRecords = new HashSet<String>();
			for (int i = 0; i < this.action.getRejectedRecordCount(); i++) {
				if (this.action.firstStringAt(i).equals("!dont_send_this_update")) {
					rejectedUpdateRecords.add(this.action.secondStringAt(i));
				}
			}
			return rejectedUpdateRecords;
		}

		/**
		 * Adds only ids not yet in the rejected set, so an id is never added to the action twice.
		 */
		public final void addRejectedInsertRecords(final List<Long> newLGUIDs) {
			final Set<String> rejected = getRejectedInsertRecords();
			final Iterator<Long> iter = newLGUIDs.iterator();
			while (iter.hasNext()) {
				final String lguid = iter.next().toString();
				if (!rejected.contains(lguid)) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObject",
								"addRejectedInsertRecords", 2711, 0,
								"Adding " + lguid + " to not be retrieved. (Didn't pass filters)");
					}
					this.action.addDontSendThisInsert(lguid);
				}
			}
		}

		@Override
		public Set<String> getFilteredInsertRecords() {
			return this.m_insertsThatFailedFilters;
		}

		@Override
		public Set<String> getFilteredUpdateRecords() {
			return this.m_updatesThatFailedFilters;
		}

		/**
		 * Same limits as the other another(): count only for backups; otherwise the passed count
		 * or the shared size.
		 */
		boolean another(final boolean calledFromRetrieveBackup) {
			if (calledFromRetrieveBackup) {
				if (this.count >= this.maxCount) {
					this.m_morePending = true;
					return false;
				}
			}
			else if (this.m_countThatPassedFilters >= this.maxCount || getSizeCount() >= this.maxSize) {
				this.m_morePending = true;
				return false;
			}
			this.count++;
			return true;
		}

		private int handleRetrieveRecords(final UserRecord gudRec) throws IOException, PersistenceException {
			final Long recID = gudRec.getRecordID().getValue();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObject",
						"handleRetrieveRecords", 2783, 0,
						"adding record update for folder=" + gudRec.getFolder() + ", infotype=" + gudRec.getInfoType()
						+ ", recID=" + recID + ",  gudRec.getRecordID()=" + gudRec.getRecordID() + ", session deviceId="
						+ CoreEngine.this.actionMgr.getSession().getDeviceID() + ", gudRec.isDeleted()="
						+ gudRec.isDeleted() + ", and gudRec.isInDevice()=" + gudRec.isInDevice());
			}
			// Deleted records still on the device become deletes when capacity allows. Unlike the
			// no-filter variant, no dates entry is made and no fixed byte count is set.
			if (gudRec.isDeleted()) {
				if (gudRec.isInDevice()) {
					if (!another(false)) {
						return CoreEngine.this.actionMgr.getNumberOfBytesWritten();
					}
					CoreEngine.this.actionMgr.add(new ActionDeleteRecord(gudRec.getDeviceRecordID(),
							gudRec.getModTimeInDevice().increase(CoreEngine.this.sessionInfo.getTimeDifference()),
							gudRec.getFolder(), gudRec.getInfoType()), this.bufferSize);
					this.m_countThatPassedFilters++;
				}
				return CoreEngine.this.actionMgr.getNumberOfBytesWritten();
			}
			final boolean insert = !gudRec.isInDevice();
			DeviceRecordID folderRecID = gudRec.getFolderDeviceRecordID();
			boolean folderInDevice = true;
			if (folderRecID == null) {
				folderRecID = new DeviceRecordID(gudRec.getFolderRecordID().toString());
				folderInDevice = false;
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObject",
						"handleRetrieveRecords", 2815, 0,
						"folderRecID = " + folderRecID.toString() + " and folderInDevice = " + folderInDevice);
			}
			ActionRecord ao;
			if (insert) {
				ao = new ActionInsertRecord(gudRec.getRecordID(),
						gudRec.getModTimeInDevice().increase(CoreEngine.this.sessionInfo.getTimeDifference()),
						gudRec.getFolder(), gudRec.getInfoType(), folderRecID, folderInDevice);
			}
			else if (gudRec.isMoved()) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObject",
							"handleRetrieveRecords", 2824, 0,
							"make move gudRec.getFolder() = " + gudRec.getFolder() + " gudRecordID = "
							+ gudRec.getRecordID());
				}
				ao = new ActionMoveRecordFolder(gudRec.getDeviceRecordID(),
						gudRec.getModTimeInDevice().increase(CoreEngine.this.sessionInfo.getTimeDifference()),
						gudRec.getInfoType(), folderRecID.toString(), folderInDevice);
			}
			else {
				ao = new ActionUpdateRecord(gudRec.getDeviceRecordID(),
						gudRec.getModTimeInDevice().increase(CoreEngine.this.sessionInfo.getTimeDifference()),
						gudRec.getFolder(), gudRec.getInfoType(), folderRecID, folderInDevice);
			}
			final DeviceID deviceID = CoreEngine.this.actionMgr.getSession().getDeviceID();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObject",
						"handleRetrieveRecords", 2837, 0,
						"Retrieve record deviceID=" + deviceID + ", ModTimeInDevice (unadjusted)="
						+ gudRec.getModTimeInDevice() + ", and ModTimeInDevice (adjusted)="
						+ gudRec.getModTimeInDevice().increase(CoreEngine.this.sessionInfo.getTimeDifference()));
			}
			boolean wantToSend = false;
			boolean sawUID = false;
			// A true getReturnAllFields overrides the requested field list.
			final boolean returnAllFields = this.action.getReturnAllFields();
			CoreEngine.this.sessionInfo.getTransformationProcessor().processTransforms(gudRec, false);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObject",
						"handleRetrieveRecords", 2847, 0, "gudRec value =" + gudRec.toString());
			}
			// Folders and moved records are sent even without any selected field.
			if (ActionConversion.oldToNewType(gudRec.getInfoType()) == ActionConstants.FIELD_TYPE_FOLDER_ID || gudRec.isMoved()) {
				wantToSend = true;
			}
			for (final Object element : gudRec.getValuePairs().values()) {
				ValuePair value = (ValuePair) element;
				final FieldID devFieldID;
				if (returnAllFields) {
					devFieldID = value.getGUDFieldID();
				}
				else if (this.fields != null) {
					devFieldID = this.fields.contains(value.getGUDFieldID()) ? value.getGUDFieldID() : null;
				}
				else {
					devFieldID = value.getGUDFieldID();
				}
				if (value.getSCAField() == -265) {
					sawUID = true;
				}
				if (devFieldID != null) {
					// Any selected field makes the record worth sending.
					wantToSend = wantToSend || insert || value.getModTimeInDevice().after(gudRec.getTimeSyncInDevice());
					wantToSend = true;
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObject",
								"handleRetrieveRecords", 2887, 0, "valueSCAFields=" + value.getSCAField());
					}
					if (ActionConversion.oldToNewType(gudRec.getInfoType()) == ActionConstants.FIELD_TYPE_EVENT_ID && value.getSCAField() == -61) {
						value = translateTSSEventServerToClient(value, CoreEngine.this.sessionInfo);
					}
					else if (ActionConversion.oldToNewType(gudRec.getInfoType()) == ActionConstants.FIELD_TYPE_TASK_ID && value.getSCAField() == -62) {
						value = translateTSSTaskServerToClient(value, CoreEngine.this.sessionInfo);
					}
					final RawValue r = value.getValue();
					// Empty contact fields are dropped from inserts only.
					if (insert && ActionConversion.oldToNewType(gudRec.getInfoType()) == ActionConstants.FIELD_TYPE_CONTACT_ID
							&& value.getValue().getLength() == 0) {
						continue;
					}
					ao.addFieldPair(OreDB.fieldIDToFieldName(devFieldID), r);
					final UserRecord.FieldOptionsVO fieldOpt = gudRec.getFieldOption(value.getGUDFieldID());
					if (fieldOpt != null) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObject",
									"handleRetrieveRecords", 2915, 0,
									"charset=" + fieldOpt.getCharset() + " and encoding=" + fieldOpt.getEncoding());
						}
						ao.addElementAt(5, new RawValue(fieldOpt.getCharset()));
						ao.addElementAt(6, new RawValue(fieldOpt.getEncoding()));
					}
					continue;
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObject",
							"handleRetrieveRecords", 2922, 0, "skipped adding this one to ao because no devFieldID ");
				}
			}
			// A record with no selected field has its mapping marked synced. An insert is then
			// recorded by GUD id, and an update by device record id, in the sets returned by
			// getFilteredInsertRecords and getFilteredUpdateRecords.
			if (!wantToSend) {
				CoreDB.updateMap(gudRec.getRecordID(), CoreEngine.this.sessionInfo.getDeviceID(),
						insert ? new DeviceRecordID(null) : gudRec.getDeviceRecordID(), gudRec.getModTimeInGud(),
						CoreEngine.this.sessionInfo.getTargetAccount(), CoreEngine.this.sessionInfo, 1,
						gudRec.getInfoTypeID().getValue(), gudRec.getFolderRecordID().getValue());
				if (insert) {
					this.m_insertsThatFailedFilters.add(gudRec.getRecordID().toString());
				}
				else {
					this.m_updatesThatFailedFilters.add(gudRec.getDeviceRecordID().toString());
				}
			}
			else if (another(false)) {
				// Mappings for every device listed in the sync set are attached before the action
				// is queued.
				for (int index = 0; ; index++) {
					final String syncDeviceID = this.action.getDevicesInSync(index);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveRecordsObject",
								"handleRetrieveRecords", 2950, 0,
								"gudRec.getModTimeInGud()=" + gudRec.getModTimeInGud()
								+ ", gudRec.getModTimeInDevice()=" + gudRec.getModTimeInDevice() + ", index=" + index
								+ ", and syncDeviceID=" + syncDeviceID);
					}
					if (syncDeviceID == null) {
						if (!sawUID && returnAllFields) {
							ao.addFieldPair(-265, new RawValue(gudRec.getRecordID().toString() + "@tss"));
							ao.addElementAt(5, new RawValue(""));
							ao.addElementAt(6, new RawValue(""));
						}
						// The GUD time and transform state are stored for updateTimeSent.
						dates.put(gudRec.getRecordID(),
								new Object[] {gudRec.getModTimeInGud(),
								CoreEngine.this.sessionInfo.getTransformationProcessor().getTransformRemember()});
						CoreEngine.this.actionMgr.add(ao, this.bufferSize);
						this.m_countThatPassedFilters++;
						break;
					}
					addDeviceSyncRecordMappings(ao, syncDeviceID, gudRec.getRecordID(), CoreEngine.this.sessionInfo);
				}
			}
			return CoreEngine.this.actionMgr.getNumberOfBytesWritten();
		}
	}

	/**
	 * Callback for a full-item request. Each record is sent as an update carrying every field,
	 * with the GUD record id as its device record id and no folder id.
	 */
	private final class RetrieveFullItemObject extends RetrieveObject
	{
		public RetrieveFullItemObject(final TSSAccountID acc,
			final DeviceID dev)
		{
			super(acc, dev);
		}

		@Override
		public int getCount()
		{
			// Always reports 0, so no count limit applies to full-item retrieval.
			return 0;
		}

		/**
		 * add this record and its fields to an update action and send it to the device.
		 */
		@Override
		public boolean addUserRec(final UserRecord userRec)
		{
			boolean state = true;
			try
			{
				final Map<String, RawValue> m = new HashMap<String, RawValue>();
				final Map<FieldID, ValuePair> userRecordMap = userRec
					.getValuePairs();
				final Iterator<ValuePair> i = userRecordMap.values().iterator();
				while (i.hasNext())
				{
					final ValuePair vp = i.next();
					m.put(vp.getSCAFieldValue(), vp.getValue());
				}
				// Transforms run with the flag set to true, unlike the normal retrieve path, which
				// passes false.
				CoreEngine.this.sessionInfo.getTransformationProcessor().processTransforms(
						userRec, true);

				@SuppressWarnings("deprecation")
				final ActionUpdateRecord ao = new ActionUpdateRecord(
						new DeviceRecordID( userRec.getRecordID().toString()),
						userRec.getModTimeInDevice().increase(
								CoreEngine.this.sessionInfo.getTimeDifference()),
								userRec.getFolder(), userRec.getInfoType(),
								null, false);
				// The GUD time and the record's own transform-remember array are stored for
				// updateTimeSent.
				this.dates.put(userRec.getRecordID(),  new Object [] {userRec
						.getModTimeInGud(), userRec.getTransformRememberArray()});

				// Every field is sent; event and task values are converted to the client form
				// first.
				for (final Object element : userRec.getValuePairs().values()) {
					ValuePair value = (ValuePair) element;
					final FieldID devFieldID = value.getGUDFieldID();

					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveFullItemObject",
								"addUserRec", 3046, 0, "valueSCAFields=" + value.getSCAField());
					}

					if (ActionConversion.oldToNewType(userRec.getInfoType()) == ActionConstants.FIELD_TYPE_EVENT_ID &&
							value.getSCAField() == -61) {
						value = translateTSSEventServerToClient(value,  CoreEngine.this.sessionInfo);
					}
					else if (ActionConversion.oldToNewType(userRec.getInfoType()) == ActionConstants.FIELD_TYPE_TASK_ID &&
							value.getSCAField() == -62) {
						value = translateTSSTaskServerToClient(value,  CoreEngine.this.sessionInfo);
					}
					ao.addFieldPair(OreDB.fieldIDToFieldName(devFieldID), value.getValue());
				}
				CoreEngine.this.actionMgr.add(ao);
			}
			catch (final Exception e)
			{
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveFullItemObject", "addUserRec",
							3064, 0, e);
				}
				// A failure returns false after logging. The queued action, if any, stays queued.
				state = false;
			}
			return state;
		}
	}

	/**
	 * Collects the records that pass the filter, both mapped ones with no device id and unmapped
	 * ones, and then marks each out of date for the device. Each successful mark counts as one
	 * pending insert for the prime-sync counts. Errors are logged and not rethrown.
	 */
	public static void iterateThroughAllRecordsForFilter(
			final DeviceID deviceID,
			final String deviceName,
			final SessionInfo sessionInfo,
			final String filter,
			final FilterNode filterNode,
			final String folderName,
			final String typeName) {
		final Calendar cal = sessionInfo.getCalendar();

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "iterateThroughAllRecordsForFilter", 3088, 0,
					"filter="+filter,
					"folderName="+folderName,
					"typeName="+typeName);
		}

		try {
			final FieldID infoTypeID = CoreDB.getFieldID(typeName);
			// The SCA type id decides below whether folder change data is written and whether
			// email folder checks apply.
			final int infoTypeSCAID = ValuePair.gudFieldIDToSCAIDforType(infoTypeID);
			// Rows are gathered first and updated afterwards, so the updates never change a result
			// set that is still being read.
			final ArrayList<GudSelect.ResultRow> recordsToBeMarkedAsOutOfDate = new ArrayList<GudSelect.ResultRow>();

			// Select mapped records that passed the filter
			queryForMappedNull(deviceID, sessionInfo, infoTypeID, recordsToBeMarkedAsOutOfDate, infoTypeSCAID, filterNode, cal);

			// Select records that are not in the mapping table for this device
			queryForUnmapped(deviceID, sessionInfo, infoTypeID, recordsToBeMarkedAsOutOfDate,
					infoTypeSCAID,
					filterNode, cal);

			// Mark each record out of date, committing every DB_ITEM_BATCH records
			TransactionManager.startTransaction();

			// Commits after every DB_ITEM_BATCH records except after the last one, which the final
			// commit covers. Example with 100 and 250 records: commits after 100 and 200, then
			// once more for the last 50.
			int iteration=0;
			for (final GudSelect.ResultRow r : recordsToBeMarkedAsOutOfDate) {

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "iterateThroughAllRecordsForFilter", 3109, 0,
							"mark as out of date:" + r.tsGudRecordId + "," + r.mDeviceRecordId);
				}

				// Folder records pass the change data chosen by queryForUnmapped; other types pass
				// 0.
				final int count=CoreDB.updateMap(new GUDRecordID(r.tsGudRecordId),
						deviceID,
						new DeviceRecordID(r.mDeviceRecordId),
						TSSDate.TSSDATE0,
						sessionInfo.getTargetAccount(),
						sessionInfo, (ActionConstants.FIELD_TYPE_FOLDER_ID == infoTypeSCAID) ? r.mChangeData : 0,
								r.tsTypeFieldId, r.tsFolderGudRecordId);
				// A mark that changed rows counts as an insert. EMail in a folder that is not
				// syncing is skipped. EMail is counted under its folder's GUD id, and other types
				// under folderName.
				if(count>0) {
					// a mail item in a folder that is not syncing is not counted
					if (ActionConstants.FIELD_TYPE_EMAIL_ID == infoTypeSCAID &&
							!UserCacheManager.getInstance().getCachedFolderSyncing(r.tsFolderGudRecordId, deviceID, sessionInfo, 0L)) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "iterateThroughAllRecordsForFilter", 3127, 0,
									"Item is not in folder that is syncing:" + r.tsGudRecordId + "," + r.mDeviceRecordId);
						}
					}
					else {
						sessionInfo.incInsertCnt(deviceName, typeName,
								"EMail".equals(typeName) ? Long.toString(r.tsFolderGudRecordId) : folderName,
										(int)r.tsCache1, 1);
					}
				}
				else {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "iterateThroughAllRecordsForFilter", 3132, 0,
								"Updatemap Failed, therefore InsertCnt not incremented:" + r.tsGudRecordId + "," + r.mDeviceRecordId);
					}
				}
				iteration++;

				if(iteration != recordsToBeMarkedAsOutOfDate.size() &&
						iteration % DB_ITEM_BATCH == 0) {
					TransactionManager.commitTransaction();
					TransactionManager.startTransaction();
				}
			}

			TransactionManager.commitTransaction();
		}
		catch (final DBConnectionsAllUsedException e) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "iterateThroughAllRecordsForFilter", 3148, 0, e);
			}
		}
		catch (final PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "iterateThroughAllRecordsForFilter", 3152, 0, e);
			}
		}
		finally{
			TransactionManager.rollbackTransaction();
		}
	}

	/**
	 * Marks the folder's filtered records out of date and returns the number of mapping rows
	 * changed. It opens no transaction of its own, and a PersistenceException returns 0.
	 */
	public static int iterateThroughAllRecordsInFolderForFilter(
			final DeviceID deviceID,
			final SessionInfo sessionInfo,
			final FieldID infoTypeID,
			final FilterNode filterNode,
			final long folderLGUID) {
		final long timeStart=System.currentTimeMillis();
		int count=0;
		try {
			final SelectChangeData.ResultRow rr = SelectChangeData.getOneRow(
					sessionInfo.getAccountIDLong(),
					folderLGUID, deviceID.getValue());
			// A folder whose change data is already 3 is skipped and 0 is returned.
			if (rr != null && rr.tsChangeData == 3) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "iterateThroughAllRecordsInFolderForFilter", 3187, 0,
							"Folder is already marked for synchronization, therefore no need to perform iterateThroughAll");
				}
				return count;
			}
			// Drops the cached folder-syncing flags for this login before marking.
			UserCacheManager.getInstance().clearCachedFolderSyncing(sessionInfo.getLoginName());
			final int infoTypeSCAID = ValuePair.gudFieldIDToSCAIDforType(infoTypeID);
			final List<GudSelect.ResultRow> recordsToBeMarkedAsOutOfDate = new ArrayList<GudSelect.ResultRow>();

			// Select mapped records in this folder that passed the filter
			queryForMappedNullInFolder(deviceID, sessionInfo, infoTypeID,
					recordsToBeMarkedAsOutOfDate,
					infoTypeSCAID, filterNode, sessionInfo.getCalendar(), folderLGUID);

			for (final GudSelect.ResultRow r : recordsToBeMarkedAsOutOfDate) {
				// Rows from queryForMappedNullInFolder carry change data 1, which is used only
				// when the type is the folder type.
				count += CoreDB.updateMap(new GUDRecordID(r.tsGudRecordId),
						deviceID,
						new DeviceRecordID(r.mDeviceRecordId),
						TSSDate.TSSDATE0,
						sessionInfo.getTargetAccount(),
						sessionInfo, (ActionConstants.FIELD_TYPE_FOLDER_ID == infoTypeSCAID) ? r.mChangeData : 0,
								r.tsTypeFieldId, r.tsFolderGudRecordId);
			}
			return count;
		}
		catch (final PersistenceException e) {
			return 0;
		}
		finally{
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "iterateThroughAllRecordsInFolderForFilter", 3223, 0,
						"count="+count, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
			}
		}
	}

	/**
	 * Adds copies of the device's mapped records with no device id to the list, but only those
	 * that pass the filter. A null evaluation counts as passing; only a non-null false result
	 * skips a row.
	 */
	private static void queryForMappedNull (
			final DeviceID deviceID, final SessionInfo sessionInfo,
			final FieldID infoTypeID,
			final List<GudSelect.ResultRow> recordsToBeMarkedAsOutOfDate, final int infoTypeSCAID,
			final FilterNode filterNode, final Calendar cal) throws PersistenceException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "queryForMappedNull", 3247, 0,
					"accountid="+sessionInfo.getAccountIDLong(),
					"typeid="+infoTypeID.getValue(),
					"deviceid="+deviceID.getValue());
		}
		// Rows come from a cursor; nextRow returns null after the last one.
		final GudSelectRecordsMappedNull q = new GudSelectRecordsMappedNull(deviceID.getValue(),infoTypeID.getValue());
		q.execute();

		// We need the device name for evaluating filters
		String deviceName = UserCacheManager.getInstance().getDeviceNameCached(
				sessionInfo.getLoginName(), sessionInfo.getAccountIDLong(), deviceID.getValue());

		for (GudSelect.ResultRow r = q.nextRow(); r != null; r = q.nextRow()) {
			// the filter keeps evaluation state, so reset it for each item
			if (filterNode != null) {
				filterNode.clean();
			}

			final EvaluateVal val = FilterCacheEngine.evaluateStrategicGenericFilter(sessionInfo, deviceName, infoTypeSCAID, filterNode,
					r, cal);
			if (val != null && !val.isResp()) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "queryForMappedNull", 3274, 0,
							"Item did not pass filter.  PassesFilter=" + val + ", r=" + r);
				}
				continue;
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "queryForMappedNull", 3269, 0,
						"Item passed filter, so marking as OOD.  PassesFilter=" + val + ", r=" + r);
			}

			// Don't execute the update yet or we're changing the set of results beneath the feet of our iterator
			recordsToBeMarkedAsOutOfDate.add(r.copy());
		}
	}

	private static void queryForMappedNullInFolder (
			final DeviceID deviceID, final SessionInfo sessionInfo,
			final FieldID infoTypeID,
			final List<GudSelect.ResultRow> recordsToBeMarkedAsOutOfDate, final int infoTypeSCAID,
			final FilterNode filterNode, final Calendar cal,
			final long folderLGUID) throws PersistenceException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "queryForMappedNullInFolder", 3302, 0,
					"accountid="+sessionInfo.getAccountIDLong(),
					"typeid="+infoTypeID.getValue(),
					"deviceid="+deviceID.getValue());
		}
		// This query returns a fully loaded list rather than a cursor.
		List<GudSelectRecordsMappedNullInFolder.ResultRow> rr = GudSelectRecordsMappedNullInFolder.getArrayList(deviceID.getValue(),
				infoTypeID.getValue(),folderLGUID);

		// We need the device name for evaluating filters
		String deviceName = UserCacheManager.getInstance().getDeviceNameCached(
				sessionInfo.getLoginName(), sessionInfo.getAccountIDLong(), deviceID.getValue());
		for (GudSelectRecordsMappedNullInFolder.ResultRow r : rr) {
			if (filterNode != null) {
				filterNode.clean();
			}
			final EvaluateVal val = FilterCacheEngine.evaluateStrategicGenericFilter(sessionInfo, deviceName, infoTypeSCAID, filterNode,
					r, cal);
			if (val != null && !val.isResp()) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "queryForMappedNullInFolder", 3330, 0,
							"Item did not pass filter.  PassesFilter=" + val + ", r=" + r);
				}
				continue;
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "queryForMappedNullInFolder", 3324, 0,
						"Item passed filter, so marking as OOD.  PassesFilter=" + val + ", r=" + r);
			}

			// Don't execute the update yet or we're changing the set of results beneath the feet of our iterator
			r.mChangeData=1;
			recordsToBeMarkedAsOutOfDate.add(r.copy());
		}
	}

	/**
	 * Adds filtered unmapped records to the list. For the folder type it also picks change data 3
	 * or 0 for each row from the device type and the row's tsCache1.
	 */
	private static void queryForUnmapped(
			final DeviceID deviceID, final SessionInfo sessionInfo,
			final FieldID infoTypeID,
			final List<GudSelect.ResultRow> recordsToBeNullMappedOOD, final int infoTypeSCAID,
			final FilterNode filterNode, final Calendar cal)
			throws PersistenceException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "queryForUnmapped", 3352, 0,
					"accountid="+sessionInfo.getAccountIDLong(),
					"typeid="+infoTypeID.getValue(),
					"deviceid="+deviceID.getValue());
		}
		final GudSelectQueryForUnmappedRecords q = new GudSelectQueryForUnmappedRecords(sessionInfo.getAccountIDLong(),
				infoTypeID.getValue(), deviceID.getValue());

		q.execute();

		// We need the device name for evaluating filters
		final String deviceName = UserCacheManager.getInstance().getDeviceNameCached(
				sessionInfo.getLoginName(), sessionInfo.getAccountIDLong(), deviceID.getValue());

		DeviceType devType = null;

		// The device type is needed only for folder records. A lookup failure is logged at info
		// level, and the fallback below builds a type from the device filters.
		if (ActionConstants.FIELD_TYPE_FOLDER_ID == infoTypeSCAID) {
			try{
				devType = UserCacheManager.getInstance().getDeviceTypeCached(
						sessionInfo.getLoginName(), sessionInfo.getAccountIDLong(), deviceName);
			}
			catch (final PersistenceException e ) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "queryForUnmapped", 3372, 0,
							"Unable to get the DeviceType from the DB", e);
				}
			}

			// fall back to a device type derived from the device filters
			if (null == devType || devType.isUnrecognizedDevice()) {
				final DeviceFilters devFilters = sessionInfo.getDeviceFilterMap();
				// The fallback type gets 2 when the filters list the device as ActiveSync and 1
				// otherwise, and carries only the device name.
				devType = new DeviceType(null, null, null, deviceName, null,
						null != devFilters && devFilters.isActiveSyncDevice(deviceName) ? 2 : 1);
			}
		}

		for (GudSelect.ResultRow r = q.nextRow(); r != null; r = q.nextRow()) {
			// the filter keeps evaluation state, so reset it for each item
			if (filterNode != null) {
				filterNode.clean();
			}

			final EvaluateVal val = FilterCacheEngine.evaluateStrategicGenericFilter(sessionInfo, deviceName, infoTypeSCAID, filterNode,
					r, cal);

			if (ActionConstants.FIELD_TYPE_FOLDER_ID == infoTypeSCAID) {
				// Folder rows get change data 3 when the device type passes either of its two
				// checks, or when tsCache1 is 1, 2 or 5; otherwise 0. The value is set before the
				// filter test, but only rows that pass are kept.
				if (null != devType && (devType.isActiveSyncDevice() || devType.isOutlookSyncMLDevice())
						|| r.tsCache1 == 1L || r.tsCache1 == 2L || r.tsCache1 == 5L) {
					r.mChangeData=3;
				}
				else {
					r.mChangeData=0;
				}
			}
			else {
				// Non-folder records always get change data 1.
				r.mChangeData=1;
			}

			if (val != null && !val.isResp()) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "queryForUnmapped", 3433, 0,
							"Item did not pass filter.  PassesFilter=" + val + ", r=" + r);
				}
				continue;
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "queryForUnmapped", 3424, 0,
						"Item passed filter, so marking as OOD.  PassesFilter=" + val + ", r=" + r);
			}

			// Don't execute the update yet or we're changing the set of results beneath the feet of our iterator
			recordsToBeNullMappedOOD.add(r.copy());
		}
	}

	/**
	 * retrieve object for backup retrieval; sends every record as an insert without filtering.
	 */
	private final class RetrieveBackupObject extends RetrieveRecordsObject {

		/**
		 * Typed reference to the backup action, used to read the devices in the sync set.
		 */
		private final ActionRetrieveBackup action;

		public RetrieveBackupObject(final RetrieveRecordsObjectVO aVO) {
			super(aVO);
			this.action = (ActionRetrieveBackup) aVO.getAction();
		}

		/**
		 * No filter retrieve.
		 */
		@Override
		public boolean addUserRec(final UserRecord userRec) {
			// Exceptions are logged and retrieval continues. It stops once more is pending and
			// count has reached maxCount.
			try {
				handleRetrieveBackup(userRec);
			}
			catch (final Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveBackupObject", "addUserRec", 3475, 0,
							"RetrieveObject.addUserRec() "
							+ "Exception for record " + userRec.getRecordID().getValue()
							+ ";e=" + e + "; AccountID=" + userRec.getOwnerID(), e);
				}
			}
			return !this.m_morePending || this.count < this.maxCount;
		}

		/**
		 * simplified version of handleRetrieveRecords for backup retrieval.
		 *
		 * @param gudRec currently processing
		 * @throws PersistenceException on error
		 **/
		private void handleRetrieveBackup(final UserRecord gudRec) throws PersistenceException {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveBackupObject", "handleRetrieveBackup", 3492, 0,
						gudRec.getInfoType(), gudRec.getRecordID());
			}
			// Stays null for device preference and device meta info records, which skip transforms
			// and get no dates entry.
			byte[] truncateRemember = null;

			if (!"Devicepreference".equals(gudRec.getInfoType())
				&& !"Devicemetainfo".equals(gudRec.getInfoType())) {
				CoreEngine.this.sessionInfo.getTransformationProcessor().processTransforms(gudRec, false);

				truncateRemember = CoreEngine.this.sessionInfo.getTransformationProcessor().getTransformRemember();
			}

			// Backups expect no deleted records; a deleted one fails this assertion.
			Assertion.t(!gudRec.isDeleted(), "Record has been deleted");

			// Every backup record is sent as an insert, with the adjusted device time and no
			// folder id.
			final ActionInsertRecord ao = new ActionInsertRecord(
					gudRec.getRecordID(),
					gudRec.getModTimeInDevice().increase(CoreEngine.this.sessionInfo.getTimeDifference()),
					gudRec.getFolder(), gudRec.getInfoType(),
					null, false);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveBackupObject", "handleRetrieveBackup", 3514, 0,
						"Adding to dates Map GUDID = "+gudRec.getRecordID() + " + truncate string = " +truncateRemember);
			}

			if (!"Devicepreference".equals(gudRec.getInfoType())
					&& !"Devicemetainfo".equals(gudRec.getInfoType())) {
				this.dates.put(gudRec.getRecordID(), new Object [] {gudRec.getModTimeInGud(), truncateRemember} );
			}

			final Map<String, RawValue> fieldValues = new HashMap<String, RawValue>(20);
			for (final Object element : gudRec.getValuePairs().values()) {
				ValuePair value = (ValuePair) element;
				// A !syncml-devinf10 field is passed to the session whether or not it is later
				// selected.
				if(value.getSCAFieldValue().equals("!syncml-devinf10"))
					CoreEngine.this.sessionInfo.notifyDevInfMeta(value.getValue(), false);
				final FieldID devFieldID;
				// Only a non-null field list limits which fields are sent; backups have no
				// return-all switch.
				if (this.fields != null) {
					devFieldID = this.fields.contains(value.getGUDFieldID()) ? value.getGUDFieldID() : null;
				}
				else {
					devFieldID = value.getGUDFieldID();
				}
				if (devFieldID == null) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveBackupObject",
								"handleRetrieveBackup", 3546, 0, "Didn't find field "+value.getSCAFieldValue());
					}
				}
				if (devFieldID != null) {
					if (ActionConversion.oldToNewType(gudRec.getInfoType()) == ActionConstants.FIELD_TYPE_EVENT_ID &&
							value.getSCAField() == -61) {
						value = translateTSSEventServerToClient(value, CoreEngine.this.sessionInfo);
					}
					else if (ValuePair.gudFieldIDToSCAIDforType(gudRec.getInfoTypeID()) == ActionConstants.FIELD_TYPE_TASK_ID &&
							ValuePair.gudFieldIDToSCAIDforField(value.getGUDFieldID()) == -62) {
						value = translateTSSTaskServerToClient(value, CoreEngine.this.sessionInfo);
					}

					final String fieldName = OreDB.fieldIDToFieldName(devFieldID);
					final RawValue r = value.getValue();
					ao.addFieldPair(fieldName, r);
					fieldValues.put(fieldName, r);
				}
			}

			// Set up device sync record mappings
			for(int index = 0;; index++){
				final String syncDeviceID = this.action.getDevicesInSync(index);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine$RetrieveBackupObject",
							"handleRetrieveBackup", 3581, 0, "index="+index+";syncDeviceID="+syncDeviceID);
				}
				if(syncDeviceID == null)
					break;
				addDeviceSyncRecordMappings(ao, syncDeviceID, gudRec.getRecordID(), CoreEngine.this.sessionInfo);
			}
			// The action is built first and queued only if another(true) allows it; otherwise it
			// is dropped and morePending is set.
			if(another(true))
				CoreEngine.this.actionMgr.add(ao);
		}

		@Override
		public Set<String> getRejectedUpdateRecords() {
			// Backups report no rejected updates or inserts, so nothing is filtered out by those
			// lists.
			return new HashSet<String>();
		}

		@Override
		public Set<String> getRejectedInsertRecords() {
			return new HashSet<String>();
		}
	} //end RetrieveBackupObject


	/**
	 * mark all mapped records of a folder as out of date.
	 *
	 * @param deviceID the device ID
	 * @param sessionInfo the session
	 * @param infoTypeID the info type id
	 * @param folderLGUID the folder LGUID
	 * @return number of rows affected
	 **/
	public static int markAllMappedRecordsOOD(final DeviceID deviceID, final SessionInfo sessionInfo, final FieldID infoTypeID, final long folderLGUID) {
		// Runs only when the folder has no change-data row or its value is 3. Records never synced
		// to the device are marked up to date with their GUD time. Records with a device id are
		// marked out of date. Other rows are left alone. Returns the total rows changed, or 0 on
		// any database error.
		try {
			final SelectChangeData.ResultRow rr = SelectChangeData.getOneRow(
					sessionInfo.getAccountIDLong(),
					folderLGUID, deviceID.getValue());

			// Any stored change data other than 3 means the folder is not marked for sync, so
			// nothing is changed.
			if (rr != null && rr.tsChangeData != 3) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "markAllMappedRecordsOOD", 3628, 0,
							"Folder is already not marked for synchronization, therefore no need to perform iterateThroughAll");
				}
				return 0;
			}
			final GudSelectRecordsInFolder.ResultRow[] rrs = GudSelectRecordsInFolder.getArray(deviceID.getValue(),
					infoTypeID.getValue(), folderLGUID);
			int cnt=0;
			for(final GudSelectRecordsInFolder.ResultRow r : rrs) {
				// No device id and no sync time means the record never reached the device, so its
				// mapping is set up to date rather than out of date.
				if (r.mDeviceRecordId == null && r.mTimeSyncInDevice == 0L) {
					cnt += UpdateRecordMappingForUpToDate.execute(r.tsModTimeInGud,
							r.tsFolderGudRecordId,
							sessionInfo.getAccountIDLong(),
							r.tsGudRecordId,
							deviceID.getValue());
				}
				else if (r.mDeviceRecordId != null) {
					cnt += UpdateRecordMappingForOutofDate.execute(sessionInfo.getAccountIDLong(), r.tsGudRecordId, deviceID.getValue());
				}
			}
			return cnt;
		}
		catch (final DBConnectionsAllUsedException e) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "markAllMappedRecordsOOD", 3660, 0, e);
			}
			return 0;
		}
		catch (final PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "CoreEngine", "markAllMappedRecordsOOD", 3665, 0, e);
			}
			return 0;
		}
	}
}

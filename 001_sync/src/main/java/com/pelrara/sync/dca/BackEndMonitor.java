package com.pelrara.sync.dca;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.CompanionDevice;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.CAFSessionManager;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.filters.FromLongGUIDFilter;
import com.pelrara.sync.caf.filters.GetActiveSyncAttachmentsFilter;
import com.pelrara.sync.caf.filters.GetAndroidAttachmentsFilter;
import com.pelrara.sync.caf.filters.GetDataItemsObjectsFilter;
import com.pelrara.sync.caf.filters.GetFilterInfo;
import com.pelrara.sync.caf.filters.GetFullAndroidAttachmentsFilter;
import com.pelrara.sync.caf.filters.MoveStatusFilter;
import com.pelrara.sync.caf.filters.PutFilterInfo;
import com.pelrara.sync.caf.filters.ToLongGUIDFilter;
import com.pelrara.sync.caf.monitors.AbstractBackEndMonitor;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.dca.fieldmap.ConverterInfo;
import com.pelrara.sync.util.ISyncConstants;
import java.util.Random;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFNestedException;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.SyncTypeNotConfiguredException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.util.EmptyEnum;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.ModDocContainer;
import com.pelrara.sync.dca.access.ModDocInfo;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.access.SyncObjStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeProcessor;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.MasterMonitor;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.DominoDeviceProfileAccess;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Date;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.View;
import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.DBInt.CoreDB;
import com.pelrara.sync.TSS.ExtRoutine.IBM.CAFExtraStatistics;
import com.pelrara.sync.TSS.ExtRoutine.IBM.IBMSpecific;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.db.queries.EventExists;
import com.pelrara.sync.db.queries.GetInviteeStatus;
import com.pelrara.sync.db.queries.GetPurgeDate;
import com.pelrara.sync.db.queries.InviteeStatusUpdate;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.events.CalendarEvent;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.dca.events.InviteeStatus;
import com.pelrara.sync.dca.events.NoticeManager;
import com.pelrara.sync.dca.events.NoticeObject;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.TSS.CoreEngine.CoreEngine;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.filters.GetDataItemsInfo;
import com.pelrara.sync.db.queries.SelectGUIDFromAccountIdLGUID;
import com.pelrara.sync.db.queries.SelectTsGudTimestampByRole;
import com.pelrara.sync.dca.access.DominoServerPingInfo;
import com.pelrara.sync.dca.fieldmap.Converter;
import com.pelrara.sync.util.BannedDocManager;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;
import java.util.ArrayList;
import java.util.Locale;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.SelectFolderTypeforGuid;
import com.pelrara.sync.db.queries.SelectLGUIDFromGUID;
import com.pelrara.sync.caf.ForceDeleteStatus;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.db.queries.SelectModTimeInBE;
import com.pelrara.sync.dca.access.ACLMgr;
import com.pelrara.sync.dca.template.MailFinalize;
import com.pelrara.sync.caf.util.SimpleProducerConsumer;
import com.pelrara.sync.dca.events.NoticeAction;
import com.pelrara.sync.dca.events.NoticeEvent;
import com.pelrara.sync.db.queries.DeleteInvInfo;
import com.pelrara.sync.dca.fieldmap.ConverterRegistry;
import com.pelrara.sync.util.DevProfileConstants;
import java.util.Arrays;
import java.util.Calendar;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.DeleteGudTimestampByID;
import com.pelrara.sync.db.queries.DeleteGuidMappingWhereAccountIdLGUID;
import com.pelrara.sync.db.queries.DeleteRecordMappingByGUDRecordID;
import com.pelrara.sync.db.queries.NullFolderMappingsByUser;
import com.pelrara.sync.db.queries.NullFolderNamesByUser;
import com.pelrara.sync.db.queries.SelectGUIDAndLGUIDFromFolderInSyncOrder;
import com.pelrara.sync.db.queries.UpdateEmailRecordMappingSetOODAndFolder;
import com.pelrara.sync.db.queries.UpdateFolderNameForEmails;
import com.pelrara.sync.db.queries.UpdateGudTimestampFolderId;
import com.pelrara.sync.db.queries.UpdateMappingRemapLong;

/**
 * Chooses which filters handle data item and status requests, based on the device
 * and protocol of the current session.
 */
public class BackEndMonitor extends AbstractBackEndMonitor implements IDominoConstants {
    private int numberOfItems = 5;
    static final String crlf = ISyncConstants.CRLF;
    public boolean standalone_debugging = false;
    static final Random rand = new Random(System.currentTimeMillis());
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final BackEndMonitor self_instance = new BackEndMonitor();
    private static ConverterInfo emailConverterInfo = null;
    private boolean deleteButPending = false;

    public static class FolderlessEmail implements Cloneable {
        public String folder;
        public String guid;
        public long lguid;
        public long accountId;
    }

    public static class NamelessFolder implements Cloneable {
        public String guid;
        public long lguid;
        public long accountId;
    }

    public static BackEndMonitor getInstance() {
        return self_instance;
    }

    @Override
    public IEnumObject getGetDataItemsFilters(IEnumObject guids, GetFilterInfo fi) throws ComponentStoppedException {
        IEnumObject result;

        CAFSession session = CAFSessionManager.getInstance().getSession(fi.getCafSessionToken());

        // Checked before the protocol so these SyncML devices get the Android attachment chain
        // rather than the superclass filters.
        if (session.getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian()) {
            // Filters wrap inside out: GUIDs become long GUIDs, then data item objects are
            // fetched, then attachments are handled.
            result = new GetAndroidAttachmentsFilter(new GetDataItemsObjectsFilter(new ToLongGUIDFilter(guids, fi), fi), fi);
        } else if (ActionConstants.SyncProtocol.SYNCML.equals(session.getProtocolType())) {
            result = super.getGetDataItemsFilters(guids, fi);
        } else {
            {
            	result = new GetActiveSyncAttachmentsFilter(new GetDataItemsObjectsFilter(new ToLongGUIDFilter(guids, fi), fi), fi);
            }
        }

        return result;
    }

    @Override
    public IEnumObject getGetFullDataItemsFilters(IEnumObject guids, GetFilterInfo fi) {
        IEnumObject result;

        CAFSession session = CAFSessionManager.getInstance().getSession(fi.getCafSessionToken());

        // The first branch applies to SyncML devices other than Windows Mobile and Symbian, and to
        // any device that supports attachment streaming, so both get full attachments through
        // GetFullAndroidAttachmentsFilter. Order matters: a streaming-capable SyncML session must
        // match here before the plain SyncML branch.
        if (session.getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian() || CompanionDevice.supportsAttachmentStreaming(session.getTssDeviceType(), session.getUserAgent(), session.getProtocolType())) {
        	result = new GetFullAndroidAttachmentsFilter(new GetDataItemsObjectsFilter(new ToLongGUIDFilter(guids, fi), fi), fi);
        } else if (null != session.getUserAgent() && session.getUserAgent().startsWith("TravelerCompanion")) {
            result = new GetActiveSyncAttachmentsFilter(new GetDataItemsObjectsFilter(new ToLongGUIDFilter(guids, fi), fi), fi);
        } else if (ActionConstants.SyncProtocol.SYNCML.equals(session.getProtocolType())) {
            result = super.getGetFullDataItemsFilters(guids, fi);
        } else {
        	result = new GetActiveSyncAttachmentsFilter(new GetDataItemsObjectsFilter(new ToLongGUIDFilter(guids, fi), fi), fi);
        }

        return result;
    }

    @Override
    public IEnumObject getPutUpdatesStatusFilters(IEnumObject stats, PutFilterInfo fi) throws ComponentStoppedException {
        IEnumObject result;

        result = new MoveStatusFilter(stats, fi);
        // The move status filter runs first in the chain, and the superclass filters then wrap its
        // output.
        result = super.getPutUpdatesStatusFilters(result, fi);

        return result;
    }
    
    @Override
    public IEnumObject getPutUpdatesObjectFilters(IEnumObject guids, PutFilterInfo fi) {
        // Update objects only need their long GUIDs turned back into GUIDs; no superclass filters
        // are added.
        return new FromLongGUIDFilter(guids, fi);
    }

	/**
	 * Retrieves objects to be synced, the objects are returned in the enumeration.
	 *
	 * @param backendDB MappedURI
	 * @param outSyncAnchorLastNextValue Timestamp
	 * @param outSyncNext Timestamp
	 * @param cafSession CAFSession
	 * @param firstSync boolean
	 * @param earliestDateInterested Timestamp
	 * @return IEnumObject
	 * @exception CAFException Thrown when the changes cannot be retrieved.
	 */
	@Override
	public IEnumObject getUpdates(MappedURI backendDB, Timestamp outSyncAnchorLastNextValue, Timestamp outSyncNext, CAFSession cafSession, boolean firstSync, Timestamp earliestDateInterested) throws CAFException {

		ContentStore cs = null;
		Thread thread = Thread.currentThread();
		String origThreadName = thread.getName();
		int infoTypeRequested = 0;
		int retDocCount=0;
		int skipDocCount=0;
		DominoDBInfo dbInfo = null;

		try {

			// Verify processing is is required to continue
			if (Dispatch.isQuitRequested(false)) {
				throw new CanceledSyncException(MsgResource.getMessage("NTS_ADMN_009", Long.valueOf(Stats.getStat("PID").getLongValue())) + " detected by BackendMonitor.getUpdates");
			}

			// Get database information for processing
			dbInfo = Dispatch.getDispatchThreadData().getDbInfo();

			String folderName = backendDB.getFolderName();

			infoTypeRequested = backendDB.getInformationType();

			// A null earliestDateInterested is passed on as 0.
			long longEarliestInterested = (null == earliestDateInterested) ? 0 : earliestDateInterested.getTime();

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates",
				346, 0,"infoType="+infoTypeRequested+"; firstSync="+firstSync+" startdate("+outSyncAnchorLastNextValue.getTime()+")="+outSyncAnchorLastNextValue+" EarliestDate("+longEarliestInterested+")="+earliestDateInterested);
			}

			// outSyncNext must not be null because it is set later to report the next anchor. The
			// check comes after dbInfo is read but before the database is opened.
			if (null == outSyncNext) {
				CAFException cafEx = new CAFException("outSyncNext was null");
				cafEx.setComponentName("DCA.BackEndMonitor.getUpdatesT");
				throw cafEx;
			}

			cs = new ContentStore(cafSession);
			MappedURI uri = new MappedURI(backendDB);
			cs.setURI(uri);

			NativeAccess access = Dispatch.getNativeAccess();

			BackEndMonitorEnum changes = new BackEndMonitorEnum(cafSession);
			changes.setFirstSync(firstSync);
			BackEndMonitorFilter filter = new BackEndMonitorFilter();

			Credential cred = cafSession.getCredential(backendDB);

			SyncObjStore syncObjStore = BackEndManager.getSyncObjStore(cafSession);

			// The canonical name is looked up only once per store. The credential is then switched
			// to it so the change list is read for the matching user.
			if (syncObjStore.getCanonicalName() == null) {
				// Obtain Canonical username from the user preferences
				syncObjStore.setCanonicalName(cafSession.getUserPreference(cred.getUsername()));
				syncObjStore.setUserName(cred.getUsername());
			}

			// Use the canonical name in the credential so that the change list is read for the correct user.
			if (syncObjStore.getCanonicalName() != null) {
				cred.setCredentials(syncObjStore.getCanonicalName(), cred.getPassword());
			}

			boolean processingEmail = false;

			try {
				processingEmail = (infoTypeRequested == ActionConstants.FIELD_TYPE_EMAIL_ID) ;

				cs.open(dbInfo.getServer(), dbInfo.getPath(), cred);

				cs.setReplica(dbInfo);

				changes.setContentStore(cs);
			} catch (CAException ex) {
				ex.appendCatchInfo((short) 501, null);
				ex.setCaErrorType((short) 2);
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates",
						436, 0,ex);
				}

				String msg = MsgResource.getMessage("ESM_DCA_503",backendDB,cred.getUsername(),ex.toString());
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates",
							439, 0,msg,ex);
				}

				cs = null;
				throw new CAFNestedException("getUpdates::open database", ex);
			}

			// Init the filter class for later use

			filter.init();

			filter.setTimeFilter( outSyncAnchorLastNextValue );
			filter.setEarliestDateInterested(earliestDateInterested);
			filter.setFolderNamesFilter(folderName);
			filter.setInfoTypeLookup(infoTypeRequested);

			changes.setFilter(filter);

			boolean folderExist = true;
			if (processingEmail) {
				// Mark the folders as processed when the Inbox is requested
				if(syncObjStore.getProcessedFolders() == false) {
					if(folderName !=null ){
						if(folderName.equals("Inbox"))
						{
							String[] allFolderNames=new String[1];
							allFolderNames[0]= "($Inbox)";

							syncObjStore.setProcessedFolders(true);
						}
					}

				}//end of outer if
			} // end of if processing email

			try {
				if ( access != null )
				{
					if (access.isInitialized()) {
						// Use native access to get list of modified GUIDs
						DispatchThreadData dispThreadData = Dispatch.getDispatchThreadData();
						ModDocContainer modDocContainer = dispThreadData.getModDocContainer();

						if (null != modDocContainer) {
							// A cached container from an earlier call on this thread is reused
							// only if it matches this request; it is rebuilt when a first sync
							// asks for another info type, when the first-sync flag differs, or
							// when its start anchor is later than this filter's last sync anchor,
							// because it could then miss changes.
							if ( (firstSync && (modDocContainer.getInfoType() != infoTypeRequested)) || (firstSync != modDocContainer.isFirstSync()) || (modDocContainer.getStartAnchor()  > filter.getSyncAnchorLast())) {
								modDocContainer = null;
							}
						}

						if (modDocContainer == null) {
							boolean usingConstantFolderUNIDs = false;
							// Determine if the account uses constant folderUNIDs or if it should be converted to use them.
							// If FeatureGatekeeper was turned on, this will migrate to using Constant FolderUNIDs and 
							// update the account as long as the account has no "move" in progress and
							// the limit of concurrent migrations has not been exceeded. 
							try {
								UserCacheManager.AccountIdCached acctId = UserCacheManager.getInstance().getAccountIdCached(dbInfo.getTravelerUser());
								usingConstantFolderUNIDs = acctId.hasConstantFolderUNIDs();
								// An account switches to constant folder UNIDs only when the
								// feature is on for the user. On a first folder sync (-27) it is
								// just marked, since the account has no data yet. Otherwise it is
								// migrated only when no move is in progress and the migration
								// counter could be raised.
								if (!usingConstantFolderUNIDs && 
										Gatekeeper.FOLDER_USE_CONSTANT_FOLDER_UNIDS.isFeatureEnabled(dbInfo.getTravelerUser())) 
								{
									if (firstSync && (ActionConstants.FIELD_TYPE_FOLDER_ID == infoTypeRequested)) {
										// Sync account has no data, so mark it to use Constant UNID format
										acctId.setHasConstantFolderUNIDs(true);
										usingConstantFolderUNIDs = true;
									}
									else if (!acctId.isMoveInProgress() && Dispatch.incConstantUNIDsMigrationCount() && 
											Gatekeeper.FOLDER_USE_CONSTANT_FOLDER_UNIDS_MIGRATION.isFeatureEnabled(dbInfo.getTravelerUser())) 
									{
										if (migrateToConstantUNIDs(acctId.accountId)) {
											acctId.setHasConstantFolderUNIDs(true);
											usingConstantFolderUNIDs = true;
										}
										// The counter is lowered whether the migration worked or
										// not. It is not lowered if migrateToConstantUNIDs throws,
										// because no finally block guards it.
										Dispatch.decConstantUNIDsMigrationCount();
									}
								}
							}
							catch (PersistenceException e) 
							{
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates", 
											555, 0, e);
								}

							}

							// The container is built with the same anchor, first-sync flag, info
							// type and earliest time that are checked above, so a later call can
							// decide whether to reuse it.
							modDocContainer = new ModDocContainer(backendDB,cs, filter.getSyncAnchorLast(), firstSync, infoTypeRequested, longEarliestInterested, usingConstantFolderUNIDs);

							int status = access.getModifiedDocList(modDocContainer, dbInfo.getServer(), dbInfo.getPath(), syncObjStore.getCanonicalName(), filter.getSyncAnchorLast(), infoTypeRequested, firstSync, dbInfo.isDelegate());

							// Verify processing is is still required to continue
							if (Dispatch.isQuitRequested(false)) {
								throw new ComponentStoppedException(MsgResource.getMessage("NTS_ADMN_009", Long.valueOf(Stats.getStat("PID").getLongValue())) + " detected by BackendMonitor.getUpdates");
							}
							
							// A status of 413 ends the sync as canceled. Any other non-zero status
							// restarts monitoring of the user (disable, then enable) before
							// failing, so a later sync builds a fresh list.
							if (413 == status) {
								throw new CanceledSyncException("Sync canceled. Code="+Integer.toHexString(status)+". MDC="+modDocContainer);
							} else if (0 != status) {
								// Internal error was encountered processing the list so restart monitoring of the user.
								MasterMonitor.getInstance().disable(dbInfo.getTravelerUser(), false, false);
								MasterMonitor.getInstance().enable(dbInfo.getTravelerUser());
								throw new CAFNestedException("Problem getting changes "+"status("+Integer.toHexString(status)+")="+ Dispatch.getNativeAccess().getAPIErrorString(status) + " MDC="+modDocContainer);
							}

							// Now do some processing after the getModifiedDocList
							// 1) If account not check for null folders, do so and update the account
							// 2) If not firstsync, then handle migration of any delayed
							// scans for changes to folders (SoftDeletions, JunkMail, Groups)
							try {
								UserCacheManager.AccountIdCached acctId = UserCacheManager.getInstance().getAccountIdCached(dbInfo.getTravelerUser());

								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates", 588, 0, "acctIdCacheRcd="+acctId);
								}
								// Only one caller at a time may run the null-folder check, through
								// the Dispatch counter. The account flag is cleared only when the
								// check returns normally, so a failed check is tried again on a
								// later sync.
								if (acctId.isCheckForNullFolder()) {
									if (Dispatch.incCheckNullFolders()) {
										try {
											checkForNullFolders(acctId,modDocContainer, cs);
											acctId.setCheckForNullFolders(false);
										}
										finally {
											Dispatch.decCheckNullFolders();
										}
									}
								}
								// On a normal sync, the trash, junk and personal-groups scans
								// follow their gatekeeper switches. Turning a feature on scans
								// that folder once and stores the result. Turning it off clears
								// the flag, so switching it on again scans the folder again.
								if (!firstSync) {
									boolean isTrashSyncEnabled = Gatekeeper.TRASH_SYNC.isFeatureEnabled(dbInfo, dbInfo.getTravelerUser());
									if (isTrashSyncEnabled && !acctId.hasMigratedTrashFolder()) {
										boolean bMigrated = getFolderUpdates("($SoftDeletions)", cs, dbInfo, modDocContainer);
										acctId.setHasMigratedTrashFolder(bMigrated);
										Stats.inc("DCA.Trash.Enable.Count");
									}
									else if (!isTrashSyncEnabled && acctId.hasMigratedTrashFolder()) {
										acctId.setHasMigratedTrashFolder(false);
										Stats.inc("DCA.Trash.Disable.Count");
									}
									boolean isJunkSyncEnabled = Gatekeeper.JUNK_SYNC.isFeatureEnabled(dbInfo.getTravelerUser());
									if (isJunkSyncEnabled && !acctId.hasMigratedJunkFolder()) {
										boolean bMigrated = getFolderUpdates("($JunkMail)", cs, dbInfo, modDocContainer);
										acctId.setHasMigratedJunkFolder(bMigrated);
										Stats.inc("DCA.Junk.Enable.Count");
									}
									else if (!isJunkSyncEnabled && acctId.hasMigratedJunkFolder()) {
										acctId.setHasMigratedJunkFolder(false);
										Stats.inc("DCA.Junk.Disable.Count");
									}

									// The groups scan also needs the Dispatch group counter.
									// Cached sync data is cleared after either change of the
									// groups setting.
									if (!acctId.hasMigratedGroups() && Gatekeeper.CONTACT_PERSONAL_GROUPS.isFeatureEnabled(dbInfo, dbInfo.getTravelerUser()) && Dispatch.incGroupCount()) {
										try {
											boolean bMigrated = getFolderUpdates("(Groups)", cs, dbInfo, modDocContainer);
											acctId.setHasMigratedGroups(bMigrated);
											// Clear cached sync data of the user
											UserCacheManager.getInstance().clearSyncData(dbInfo.getTravelerUser());
											Stats.inc("DCA.Groups.Enable.Count");
										}
										finally {
											Dispatch.decGroupCount();
										}
									}
									else if (acctId.hasMigratedGroups() && !Gatekeeper.CONTACT_PERSONAL_GROUPS.isFeatureEnabled(dbInfo, dbInfo.getTravelerUser())) {
										acctId.setHasMigratedGroups(false);
										UserCacheManager.getInstance().clearSyncData(dbInfo.getTravelerUser());
										Stats.inc("DCA.Groups.Disable.Count");
									}
								}
								else if (ActionConstants.FIELD_TYPE_FOLDER_ID == infoTypeRequested) {
									// If doing initial full sync of folders just mark the monitored folders as migrated
									if (!acctId.hasMigratedTrashFolder() && Gatekeeper.TRASH_SYNC.isFeatureEnabled(dbInfo, dbInfo.getTravelerUser())) {
										acctId.setHasMigratedTrashFolder(true);
									}
									if (!acctId.hasMigratedJunkFolder() && Gatekeeper.JUNK_SYNC.isFeatureEnabled(dbInfo.getTravelerUser())) {
										acctId.setHasMigratedJunkFolder(true);
									}

								}
							}
							catch (DBConnectionsAllUsedException e) {
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", 
											"getUpdates", 686, 0, e);
								}
							}
							catch (PersistenceException e) {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", 
											"getUpdates", 690, 0, e);
								}
							}
							// The container is stored on the thread data only after these steps,
							// so a later call can reuse it.
							modDocContainer.setInfoType(infoTypeRequested);

							folderExist = modDocContainer.getFolderExist();

							List<ModDocInfo> modDocList = modDocContainer.getModDocList();

							dispThreadData.setModDocContainer(modDocContainer);

							// Only the -28 entries are walked here. They are profile documents,
							// whose name is read from field -401.
							modDocList = modDocContainer.getAllDocsByInfoType(-28);

							for (int i=0; i<modDocList.size();i++) {
								// Verify processing is is required to continue
								if (Dispatch.isQuitRequested(false)) {
									throw new ComponentStoppedException(MsgResource.getMessage("NTS_ADMN_009", Long.valueOf(Stats.getStat("PID").getLongValue())) + " detected by BackendMonitor.getUpdates");
								}
								ModDocInfo mdi = modDocList.get(i);
								// Append the account id & unid to thread name so that the thread name reflects the doc that is 
								// being processed, then restore thread name.
								try {
									// The thread name carries the document UNID and the account ID
									// while each document is handled. The finally block puts the
									// name back even if handling fails.
									thread.setName(origThreadName + "[" + mdi.getUNID() + "][" + cafSession.getAccountID() + "]");
									Map<Integer, Object> fieldMap = mdi.getFieldMappings();
									String profileName = (String) fieldMap.get(-401);
									// A changed traveler policy profile clears the user's cache
									// and queues the user again.
									if ((null != profileName) && (profileName.indexOf("travelerprofile_") >= 0)) {
										if (XLog.isLoggable(XLog.FINER)) {
											XLog.zIMPLfiner("com.pelrara.sync.dca", "BackEndMonitor", 
													"getUpdates", 725, 0, "Traveler Policy profile (travelerprofile) has been modified so clearing old cache settings and requeueing for a new PrimeSync.");
										}
										UserCacheManager.getInstance().clear(cs.getActingUserName());
										ChangeProcessor.getInstance().submitChange(cs.getActingUserName());
									}
									// If the out of office profile has been modified, update all devices' serviceability flags to true in domino devices profile associated with this user
									else if ((null != profileName) && ((profileName.contains("outofofficeprofile")) && (!profileName.contains("inotesoutofofficeprofile")))) {
										DominoDeviceProfileAccess ddProfileAccess = null;
										try {
											ddProfileAccess = new DominoDeviceProfileAccess(dbInfo); 
											Set<String> deviceSet = ListenerStore.getInstance().getDevices(cs.getActingUserName());
											Iterator<String> deviceItr = deviceSet.iterator();  	
									  	while (deviceItr.hasNext()) {
									  	    String deviceID = deviceItr.next();
									  	    ddProfileAccess.updateServiceabilityFlags(deviceID, cafSession.getTssDeviceType() , (byte) 1);	// serviceable = true
									    }
										} catch (Exception ne) {
											// Problem updating the profile, just log the exception
											if (XLog.isLoggable(XLog.SEVERE)) {
												XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", 
														"getUpdates", 755, 0, ne);
											}
										}
									} // end else if (profileName = out of office
								}
								finally {
									thread.setName(origThreadName);
								}
							}

							// Verify processing is is still required to continue
							if (Dispatch.isQuitRequested(false)) {
								throw new ComponentStoppedException(MsgResource.getMessage("NTS_ADMN_009", Long.valueOf(Stats.getStat("PID").getLongValue())) + " detected by BackendMonitor.getUpdates mdc="+modDocContainer);
							}
						} // if (modDocContainer == null)

						// Whether the container was reused or rebuilt, the caller's outSyncNext is
						// moved to the container's until-anchor, so the next call starts where
						// this list ends.
						outSyncNext.setTime(modDocContainer.getUntilAnchor());

						if (firstSync && (ActionConstants.FIELD_TYPE_FOLDER_ID == infoTypeRequested)) {
							// Add a dummy Outbox folder on the initial folder sync
							int dummmyModifedTimeSecs = (int)(((modDocContainer.getUntilAnchor() != 0) ? modDocContainer.getUntilAnchor() : System.currentTimeMillis()) / 1000);
							int dummmyModifedTimeMSecs = 0;
							ModDocInfo outbox = modDocContainer.add(11111, "OutboxUNID", -27, false, false, false, true, false, dummmyModifedTimeSecs, dummmyModifedTimeMSecs, "", false, null, null, null );		
							outbox.putItem(-302,"Outbox");
							outbox.putItem(-303,"Outbox");
						}

						// The last sync anchor is stored under the server name followed by the
						// database name, and it is saved before the results are converted.
						syncObjStore.setSyncAnchorLast(cs.getServerName() + cs.getDatabaseName(), modDocContainer.getUntilAnchor());

						// call function to process results
						int[] returnedCounts = convertMDI2SyncObjs(modDocContainer,  cs, infoTypeRequested, earliestDateInterested);
						retDocCount += returnedCounts[0];
						skipDocCount += returnedCounts[1];

						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates",
             808, 0, "Filter Information - "+filter.toString());
						}
					} // if (access.isinitialized)
				} // if (access...
			} // try
			catch (ComponentStoppedException componentStoppedException) {
				throw componentStoppedException;
			}
			catch (CAException caEx) {
				caEx.appendCatchInfo((short) 501, null);
				caEx.setCaErrorType((short) 2);
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates",
						841, 0, MsgResource.getMessage("ESM_DCA_504", cs.getDatabase(),filter.toString(),caEx.getMessage()),caEx);
				}

				cs = null;
				// Task code 310 means no configuration mapping exists for this info type. It
				// becomes SyncTypeNotConfiguredException so the caller can tell it apart from
				// other failures.
				if (caEx.getCaTaskCode() == 310) {
					throw new SyncTypeNotConfiguredException("No configuration mapping available: " + caEx.getDebugInfo(), infoTypeRequested, caEx);
				}
				throw new CAFNestedException("getUpdates::get modified GUIDs", caEx);
			}

			// Get out of here (return changes) only if folderExist == true ; if false and infoTypeRequested == Email then
			// code below should return empty Enum.
			if (folderExist || (infoTypeRequested != ActionConstants.FIELD_TYPE_EMAIL_ID)) {
				return changes;
			}
			else {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates",
							875, 0, "Email Folder("+folderName+") is removed");
				}
				retDocCount=0;
				return new com.pelrara.sync.caf.util.EmptyEnum();
			}
		} // end of outer try
		finally {
			// The original thread name is restored on every exit, including exceptions.
			thread.setName(origThreadName);
			if (XLog.isLoggable(XLog.FINER)) {
				XLog.zIMPLfiner("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates", 
				885, 0, "Returned documents Count= " +retDocCount + (((skipDocCount>0) ? " Skipped Documents="+skipDocCount: "")) + " for infoType(" +infoTypeRequested + ")=" + ActionConstants.infoTypeToString(infoTypeRequested));
			}
		}/// end of finally
	}

    /**
     * Method get documents in a view and add them to ModDocContainer
     * 
     * @param viewName
     * @param thisCs
     * @param dbInfo
     * @param mdc
     * 
     * @return access success status
     */
    private boolean getFolderUpdates( String viewName, ContentStore thisCs, DominoDBInfo dbInfo, ModDocContainer mdc ) {
        boolean bMigrated = false;
        Database db = null;
        View view = null;

        long sTime = System.currentTimeMillis();
        int count = 0;
        try{
            // if we don't have db open, open the db
            if ( !thisCs.isOpen() ) {
                thisCs.open( dbInfo.getServer(), dbInfo.getPath() );
            }

            db = thisCs.getDatabase();
            if ( null != db ) {
                view = db.getView(viewName);
                if ( null != view ) {
                    Document doc = null;
                    //Load only the top level document in case of Group folder
                    if("(Groups)".equalsIgnoreCase(viewName) == false){
                        // For any view other than (Groups) only the folder item is added here,
                        // built from the view with a null document.
                        buildMDI(null, view, thisCs, mdc, false);
                    }

                    //Expand the group folder
                    if("(Groups)".equalsIgnoreCase(viewName)){
                        if (XLog.isLoggable(XLog.FINEST)){
                            XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "getFolderUpdates" , 929, 0, "View.count="+view.getEntryCount());
                        }
                        // Walk the view one document at a time, each member becoming its own item,
                        // while the folder itself gets no item of its own.
                        for ( doc = view.getFirstDocument(); doc != null; ) {
                            ContentStore.addDominoObject(doc);
                            buildMDI(doc, view, thisCs, mdc, false);
                            // Fetch the next document before recycling the current one, because
                            // the current handle is still needed as the cursor for
                            // getNextDocument.
                            Document tempDoc = doc;
                            doc = view.getNextDocument(doc);
                            ContentStore.recycleDominoObject( tempDoc );
                            tempDoc = null;
                            count++;
                        }
                    }
                    ContentStore.recycleDominoObject( view );
                    view = null;
                }

                // True whenever the database opened, even when the view was not found, so a
                // missing view still counts as migrated.
                bMigrated = true;
            }
        } catch ( Exception ex ) {
            if (XLog.isLoggable(XLog.FINE)){
                XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "getFolderUpdates" , 950, 0, "Exception on getting documents for "+viewName , ex);
            }
        }
        finally{
            if (XLog.isLoggable(XLog.FINE)){
                XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "getFolderUpdates" , 954, 0, "Migrated="+bMigrated +", View="+viewName+", Added Documents="+count+", Delta time "+(System.currentTimeMillis() - sTime));
            }
        }
        return bMigrated;
    }

    /**
     * Build modified document item and add it to modified document container
     * 
     * @param doc
     * @param view
     * @param thisCS
     * @param mdc
     * @param bIsFolderMove
     * 
     * @return ModDocInfo object
     */
    private ModDocInfo buildMDI(Document doc, View view, ContentStore thisCS, ModDocContainer mdc, boolean bIsFolderMove) {
        ModDocInfo mdi = null;

        if ( null == view || null == mdc ) {
            return mdi;
        }

        try {
            // set defaults
            int docInfoType        = ActionConstants.FIELD_TYPE_EMAIL_ID;
            int noteID            = 11111;
            String unid            = "";
            boolean isDeleted       = false;
            boolean isSoftDelete    = false;
            boolean isUnread        = false;
            boolean isModDocChange  = !bIsFolderMove;
            boolean isUnreadOnlyChange = false;
            int modifiedTimeSec     = 0;
            int modifiedTimeMSec    = 0;
            String docForm          = "";
            String currentFolderUNID= null;
            String removeFolderUNID = null;

            // A null document means the item stands for the folder itself, not for a document
            // inside it.
            if ( null == doc ) { /* folder item is null */
                docInfoType        = ActionConstants.FIELD_TYPE_FOLDER_ID;

                //If using constant folder UNIDs, do a lookup to retrieve the constant UNID.
                if(mdc.getUseConstantFolderUNIDs()){
                    unid = thisCS.getConstantFolderUNID(view.getName());
                }

                //Use Domino UNID for the folder if a constant UNID was not found OR if the user preference is to use Domino UNID
                if((unid.isEmpty())){
                    unid = view.getUniversalID();
                }

                // A folder has no modification date of its own here, so the current time in whole
                // seconds is used, with milliseconds left at zero.
                modifiedTimeSec    = (int)(System.currentTimeMillis() / 1000);
                modifiedTimeMSec    = 0;
            } else {
                noteID            = ContentStore.getIntNoteId( doc );
                unid               = doc.getUniversalID();
                isSoftDelete    = doc.isDeleted();
                Date modDate    = thisCS.getLastModified( doc );
                // Split the epoch milliseconds into seconds and remainder, e.g. 1700000000123
                // gives 1700000000 and 123.
                modifiedTimeSec    = (int)(modDate.getTime()/1000);
                modifiedTimeMSec    = (int)(modDate.getTime()%1000);
                docForm            = doc.getItemValueString("Form");

                // Documents whose Form is not Group get the containing folder's UNID; a Group
                // document keeps it null and is typed -2.
                if( !"Group".equalsIgnoreCase(docForm) ){

                    //If using constant folder UNIDs, do a lookup to retrieve the constant UNID.
                    if(mdc.getUseConstantFolderUNIDs()){
                        currentFolderUNID = thisCS.getConstantFolderUNID(view.getName());
                    }

                    //Use Domino UNID for the folder if a constant UNID was not found OR if the user preference is to use Domino UNID
                    if(null == currentFolderUNID || (currentFolderUNID.isEmpty())){
                        currentFolderUNID = view.getUniversalID();
                    }
                } else {
                    //It is a contact group
                    docInfoType = ActionConstants.FIELD_TYPE_CONTACT_ID;
                }
            }

            if (XLog.isLoggable(XLog.FINEST)){
                XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "buildMDI" , 1030, 0,
                        "Adding MDI noteId=" + noteID +
                        ", unid=" + unid +
                        ", infoType=" + docInfoType +
                        ", isDeleteStub=" + isDeleted+
                        ",isSoftDelete=" + isSoftDelete +
                        ", isUnread=" + isUnread +
                        ", modDocChange=" + isModDocChange +
                        ", isUnreadOnlyChange=" + isUnreadOnlyChange +
                        ", modDate=" + ((long)modifiedTimeSec*1000 + modifiedTimeMSec) +
                        ", Form=" + docForm +
                        ", currentFolderUNID='"+currentFolderUNID+"'");
            }

            // Every path that reaches this point adds exactly one item, whatever its type.
            mdi = mdc.add(noteID, unid, docInfoType, isDeleted, isSoftDelete, isUnread, isModDocChange,
                    isUnreadOnlyChange, modifiedTimeSec, modifiedTimeMSec, docForm, bIsFolderMove, currentFolderUNID,
                    removeFolderUNID, null);

            if ( null == doc ) {
                // folder name
                mdi.putItem( -302, view.getName() );
            } else if ( ActionConstants.FIELD_TYPE_EMAIL_ID == docInfoType ) {
                // subject
                mdi.putItem( -242, thisCS.getFieldAsString( doc, "Subject" ) );

                // "2" is the value used when the document has no Importance field.
                String importance = "2";
                if (thisCS.hasField( doc, "Importance" ) ) {
                    importance = thisCS.getFieldAsString( doc, "Importance" );
                }
                // importance
                mdi.putItem( -251, importance );

                long receivedDate = 0;
                if ( thisCS.hasField( doc, "DeliveredDate" ) ) {
                    Date date = thisCS.getFieldAsDate( doc, "DeliveredDate" );
                    if ( null != date ) {
                        // Epoch seconds; a date at the epoch itself also gives 0 and so counts as
                        // missing.
                        receivedDate = date.getTime() / 1000;
                    }
                }
                // PostedDate is only consulted when DeliveredDate is missing, null or gives 0.
                if ( 0 == receivedDate && thisCS.hasField( doc, "PostedDate" ) ) {
                    Date date = thisCS.getFieldAsDate( doc, "PostedDate" );
                    if ( null != date ) {
                        receivedDate = date.getTime() / 1000;
                    }
                }

                // The received date item is left out entirely rather than written as 0.
                if ( 0 != receivedDate ) {
                    // received date
                    mdi.putItem( -245, Long.toString(receivedDate) );
                }

                // Principal takes precedence over From; an empty Principal falls back to From.
                String from = null;
                if ( thisCS.hasField( doc, "Principal" ) ) {
                    from = thisCS.getFieldAsString( doc, "Principal" );
                }

                if ( (null == from || from.isEmpty()) && thisCS.hasField(doc, "From")) {
                    from = thisCS.getFieldAsString( doc, "From" );
                }

                if ( null != from && !from.isEmpty() ) {
                    // sender
                    mdi.putItem( -240, from );
                }
            } else if ( ActionConstants.FIELD_TYPE_CONTACT_ID == docInfoType ) {
                // contact group list name
                mdi.putItem( -310, thisCS.getFieldAsString( doc, "ListName" ) );
            }
        } catch ( CAException caEx ) {
            if (XLog.isLoggable(XLog.SEVERE)){
                XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "buildMDI" , 1107, 0, caEx);
            }
        } catch ( NotesException notesEx ) {
            if (XLog.isLoggable(XLog.SEVERE)){
                XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "buildMDI" , 1111, 0, notesEx);
            }
        }
        return mdi;
    }

	/**
	 * Converts the modified documents of one info type into sync objects and stores them in the
	 * session's SyncObjStore. Returns two counts: { documents added to the store, documents
	 * skipped }. Documents that fail with an ordinary exception are logged and counted in neither.
	 */
	protected int[] convertMDI2SyncObjs(ModDocContainer modDocContainer, ContentStore cs, int infoType,
			Timestamp earliestDateInterested) throws CAFException
	{

		List<ModDocInfo> modDocList = modDocContainer.getAllDocsByInfoType(infoType);

		// The original name is kept so the per-document tag added below can be removed in the
		// finally block.
		Thread thread = Thread.currentThread();
		String originalThreadName = thread.getName();
		
		if (XLog.isLoggable(XLog.FINER))
		{
			int docCount = modDocList.size();
			/*
			 * Larger batches only log the document count; small batches also list each document.
			 */
			if (docCount > 10)
			{
				if (XLog.isLoggable(XLog.FINER))
				{
					XLog.zIMPLfiner("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1143, 0,
							"Working documents count=" + docCount + ", infoType=" + infoType + ", docContainer="
									+ modDocContainer.toString());
				}
			}
			else
			{
				StringBuilder sb = new StringBuilder(256);
				for (int i = 0; i < modDocList.size(); i++)
				{
					sb.append("\nmodDocInfos[" + i + "] = " + modDocList.get(i));
				}

				if (XLog.isLoggable(XLog.FINER))
				{
					XLog.zIMPLfiner("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1153, 0,
							"Working documents count=" + docCount + ", infoType=" + infoType + ", docContainer="
									+ modDocContainer.toString() + sb.toString());
				}
			}
		}

		int skipDocCount = 0;
		int retDocCount = 0;

		SyncObjStore syncObjStore = BackEndManager.getSyncObjStore(cs.getCafSession());

		Entry entry = null;
		SyncObjWithDate syncObjWithDate = null;
		
		CAFSession cafSession = cs.getCafSession();

		for (int i = 0; i < modDocList.size(); i++)
		{
			// This is checked before every document, so a quit request stops the batch within one
			// document.
			if (Dispatch.isQuitRequested(false))
			{
				throw new CanceledSyncException(MsgResource.getMessage("NTS_ADMN_009", Stats.getStat("PID")
						.getLongValue())
						+ " detected by BackendMonitor.convertMDI2SyncObjs mdc=" + modDocContainer);
			}

			// The session access time is refreshed on documents 0, 10, 20 and so on, so a long
			// batch keeps the session current without touching it for every document.
			if ((i % 10) == 0)
			{
				if (null != cafSession)
					cafSession.setLastAccessTime();
			}
			ModDocInfo modDocInfo = modDocList.get(i);

			try
			{
				// tag the thread name with the document being processed
				thread.setName(originalThreadName + "[" + modDocInfo.getUNID() + "]["
						+ cafSession.getAccountID() + "]");
				
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1185, 0,
							"Processing entry(" + i + ") Unid=" + modDocInfo.getUNID());
				}

				// Only this info type goes through notice, invitee status and ghost handling.
				// Every other type goes straight to sync object conversion.
				if(ActionConstants.FIELD_TYPE_EMAIL_ID == infoType)
				{
					String parentUNID = modDocInfo.getApptUNID();
					// write ghost doc if needed
					if (null != parentUNID && !parentUNID.isEmpty() )
					{
						Document notice = cs.getDocumentByGUID(modDocInfo.getUNID());
						String noticeType = cs.getFieldAsString(notice, "NoticeType");
						String form = cs.getFieldAsString(notice, "Form");
						String csFlags = cs.getFieldAsString(notice, "$CSFlags");

						if( "Notice".equalsIgnoreCase(form)
								&&
						    ( (csFlags != null && csFlags.indexOf("w")!= -1)
								     || "I".equalsIgnoreCase(noticeType)
								     || cs.hasField(notice, "ILNT_GhostUNID")
							)             )
						{
							boolean bFirstSync = modDocContainer.isFirstSync();
						    DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
							// Invitee status is recorded only for reply notices (A, D, P, R, T)
							// outside a first sync, only on notices without a ghost UNID, and only
							// when the feature is enabled for the acting user.
							if( !bFirstSync
								&& ! cs.hasField(notice, "ILNT_GhostUNID")
								&& (
									"A".equalsIgnoreCase(noticeType) ||
								    "D".equalsIgnoreCase(noticeType) ||
								    "P".equalsIgnoreCase(noticeType) ||
								    "R".equalsIgnoreCase(noticeType) ||
								    "T".equalsIgnoreCase(noticeType)
									)
								&& Gatekeeper.INVITEE_STATUS.isFeatureEnabled(cs.getActingUserName()) )
							{
								NoticeObject replyNoticeObject = new NoticeObject(dbInfo.getTravelerUser(), NoticeObject.NoticeType.syncEvent, parentUNID);
								NoticeManager.getInstance().addNotice(replyNoticeObject, false);
								
								// Calculate and update the invitee status only if the parent event exists in DB.
								if(0 < EventExists.getOneRow(parentUNID).eventCount)
								{
									// Get the invitee status map from DB.
									Map<String, InviteeStatus> inviteeMap = InviteeStatus.getJavaObject(GetInviteeStatus.getOneRow(parentUNID).statusMap);

									// Get the principal of the sender and its status
									String principal = cs.hasField(notice, "Principal") ? cs.getFieldAsString(notice, "Principal") : "";
									// The name is normalized so the lookup matches the keys
									// already stored in the invitee map.
									String normalizedName =  StringUtil.normalizeAddressForComparisons(principal);
									// A sender not yet in the map gets a fresh status. It is added
									// to the map only when needsUpdate turns true.
									InviteeStatus statusObj = inviteeMap.containsKey(normalizedName) ? inviteeMap.get(normalizedName) : new InviteeStatus();
	
									// Update the entry for the sender
									boolean needsUpdate = false;
	
									// For logs only
									StringBuilder logSB = new StringBuilder(300);
									logSB.append("Processing notice for invitee status: User ").append(normalizedName);
	
									// noticeType cannot be null here because it matched one of the
									// letters above, so charAt(0) is defined.
									byte status = InviteeStatus.getStatus(noticeType.charAt(0));
									Integer seqNum = cs.getFieldAsInteger(notice, "SequenceNum");
									String rescheduleWhich = cs.getFieldAsString(notice, "RescheduleWhich");
									// In case of a counter, rescheduleWhich field may not exist
									boolean isForAllInstances = "1".equals(rescheduleWhich);
	
									if(null != rescheduleWhich && !rescheduleWhich.isEmpty())
									{
										if ("0".equals(rescheduleWhich))
										{
											Value tempDates = cs.getField(notice, "RescheduleStartDateTimes");
											int size = null != tempDates ? tempDates.getValueCount() : 0;
											// A single-instance notice that lists more than one
											// date, for example two, is applied to all instances.
											if (size > 1)
											{
												if (XLog.isLoggable(XLog.FINEST))
												{
													XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1267, 0,
															"Invitee status: Processing single instance notice as all instances since there are more than one dates listed");
												}
												isForAllInstances = true;
											}
											else
											{
												logSB.append(" marked a single instance of meeting ");
												// If counter, add the dummy entry.
												if (20 == status)
												{
													if (XLog.isLoggable(XLog.FINEST))
													{
														XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1278, 0,
																"Invitee status: Counter detected, setting null key status.");
													}
													// put returns the previous value, so an update is
													// needed only when no null-key entry existed before.
													needsUpdate = null == inviteeMap.put(null, new InviteeStatus(status, Integer.valueOf(0)));
												}
											}
										}
										else if (!isForAllInstances)
										{
											logSB.append(" marked some instances of meeting ");
										}
	
										if(isForAllInstances)
										{
											logSB.append(" marked all instances of meeting ");
											needsUpdate = statusObj.updateInviteeStatus(status, seqNum);
										}
										else
										{
											Value temp = cs.getField(notice, "RescheduleStartDateTimes");
											List<Date> instanceDates = null != temp ? temp.getValues() : null;
											temp = cs.getField(notice, "RescheduleInstanceDates");
											List<Date> originalDates = null != temp ? temp.getValues() : null;
											needsUpdate = statusObj.updateInviteeStatusExceptions(status, seqNum, instanceDates, originalDates);
										}
									}
									else
									{
										logSB.append(" marked the only instance of meeting ");
										// The null-key put below does not affect needsUpdate. It
										// is saved only if the sender's own status changed.
										needsUpdate = statusObj.updateInviteeStatus(status, seqNum);
										// If counter, add the dummy entry.
										if(20 == status)
											inviteeMap.put(null, new InviteeStatus(status, Integer.valueOf(0)));
									}
	
									logSB.append(parentUNID).append(" as ")
											.append(InviteeStatus.getStatusString(status))
											.append(" (seq# ").append(seqNum.toString()).append(')');
	
									// Anything to put in the inviteeMap...
									if(needsUpdate)
									{
										// Get the parent event for purge date
										Document parentDoc = cs.getDocumentByGUID(parentUNID);
										// The purge time is taken from the first source that gives
										// one: $NoPurge, then the last RepeatInstanceDates value,
										// then EndDateTime, then the purge date already stored.
										Date purgeDate = cs.getFieldAsDate(parentDoc, "$NoPurge");
										long purgeTime = 0;
										if (null != purgeDate)
											purgeTime = purgeDate.getTime();
										else
										{
											// Compute it from RepeatInstanceDates.
											Value repeatDates = cs.getField(parentDoc, "RepeatInstanceDates");
											// If RepeatInstanceDates has values, EndDateTime is
											// not consulted, even when the list yields no date.
											if(null != repeatDates && repeatDates.size() > 0)
											{
												List<Date> dateList = repeatDates.getValues();
												if(dateList != null && !dateList.isEmpty())
												{
													if(XLog.isLoggable(XLog.FINEST))
														XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1335, 0, "$NoPurge was not found, using RepeatInstanceDates as invitee status purge date.");
													purgeTime = dateList.get(dateList.size()-1).getTime();
												}
											}
											else
											{
												// Compute it from EndDateTime.
												Date endDate = cs.getFieldAsDate(parentDoc, "EndDateTime");
												if(null != endDate)
												{
													if(XLog.isLoggable(XLog.FINEST))
														XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1346, 0, "$NoPurge was not found, using EndDateTime as invitee status purge date.");
													purgeTime = endDate.getTime();
												}
											}
											// A zero result from every field source falls back to
											// the purge date already in the database.
											if (0 == purgeTime)
											{
												if(XLog.isLoggable(XLog.FINEST))
													XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1355, 0, "$NoPurge and EndDateTime were not found, using old invitee status purge date.");
												// Fall back to the stored purge date.
												purgeTime = GetPurgeDate.getOneRow(parentUNID).purgeDate;
											}
										}
										// Update the in-memory map with the processed object.
										inviteeMap.put(normalizedName, statusObj);
										// Update DB
										try
										{
											// A failed write is only logged. The notice still
											// counts as handled and the loop continues.
											InviteeStatusUpdate.execute(InviteeStatus.getByteArray(inviteeMap), purgeTime, parentUNID);
											logSB.append(". DB updated successfully");
										}
										catch(Exception e)
										{
											if(XLog.isLoggable(XLog.WARNING))
												XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1370, 0, "InviteeStatusUpdate failed for apptunid = " + parentUNID, e);
										}
									}
									if(XLog.isLoggable(XLog.FINEST))
										XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1373, 0, logSB.toString());
								}
							}
							else if ("U".equalsIgnoreCase(noticeType)
								|| "E".equalsIgnoreCase(noticeType)
								|| "I".equalsIgnoreCase(noticeType)
								|| "N".equalsIgnoreCase(noticeType)
								|| "S".equalsIgnoreCase(noticeType)
								|| "L".equalsIgnoreCase(noticeType)
								|| "C".equalsIgnoreCase(noticeType)
								|| ("R".equalsIgnoreCase(noticeType)
										&& ! cs.hasField(notice, "ILNT_ResyncNotice") // ignore for internal resync notices
										&& ! cs.hasField(notice, "ILNT_Action") //  ignore action notices
										&& ! cs.hasField(notice, "ILNT_OODNotice")
										&& ( Gatekeeper.CALENDAR_IOS_GHOSTING.isFeatureEnabled()
											  || Gatekeeper.CALENDAR_SYNCML_GHOSTING.isFeatureEnabled() )
									)
								)
							{
							    try
							    {
								    // We'll use this variable later on to determine if ghost doc may need updating
							    	// if we are dealing with a declined event.
									Document parentDoc = null;
						    		// A notice that is its own parent skips the parent lookup, so
						    		// parentDoc stays null.
						    		if ( ! parentUNID.equals( cs.getGUID(notice)))
						    		{
						    			parentDoc = cs.getDocumentByGUID(parentUNID);
						    			if( null == parentDoc || parentDoc.isDeleted() )
						    			{
						    				// No parent document in DB, ignore.
						    				parentDoc = null;
						    			}
						    			else if (EventUtil.isCancelAll(notice, cs, true))
						    			{
						    				String parentForm = cs.getFieldAsString(parentDoc, "Form");
						    		    	if ("Notice".equalsIgnoreCase(parentForm))
						    		    	{//Mark parent Notice as out of date
						    			    	if(XLog.isLoggable(XLog.FINE))
						    			    		XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1417, 0, "Marking notice " + parentUNID + " out of date because it has been cancelled");
						    			    	// The second argument is true for cancellation. The
						    			    	// all-instance change below passes false.
						    			    	CalendarEvent.markNoticeOOD(cs, parentDoc, true, null, null, false, true);
						    		    	}
						    		    	//Mark any cancelled occurrence Notice as out of date
						    	    		EventUtil.markCancelledEventNoticesOOD(parentDoc, notice, cs);
						    			}
						    			else if(!cs.hasField(parentDoc, "ILNT_OODNotice")
						    					&& (!EventUtil.isRepeating(parentDoc, cs) || "1".equals(cs.getFieldAsString(notice, "RescheduleWhich" )) )
						    					&& !"R".equalsIgnoreCase(noticeType)
					    					)
					    		    	{ // If this was just a single instance change, then no OOD needing to be set on parent, however do set parent out of date if this was a all instance change
					    		    		CalendarEvent.markNoticeOOD(cs, parentDoc, false, null, null, false, true);
					    			    	if(XLog.isLoggable(XLog.FINEST))
					    			    		XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1429, 0, "Marked event parent " + parentUNID + "out of date because of later all instance notice." );
					    		    	}
						    		}
				   		    		// update any master events that need re-processing
						    		String ghostDocUNID = null;
				    				// The return value is the number of rows marked for
				    				// reprocessing. Zero makes the code try the ghost document
				    				// instead.
				    				int numUpdates = CoreDB.setItemOOD(dbInfo.getTravelerUser(), parentUNID, (byte)-3);
						    		if( ( ! cs.hasField(notice, "ILNT_GhostUNID")
						    			|| "R".equalsIgnoreCase(noticeType))
						    			&& Gatekeeper.CALENDAR_SYNCML_GHOSTING.isFeatureEnabled(cs.getActingUserName()))
					    		    {// create a master doc ghost
						    			// The ghost UNID is kept for the fallback update below. It
						    			// stays null when ghosting does not apply.
						    			ghostDocUNID = createGhostDocIfNeeded(notice, cs, parentUNID, numUpdates, syncObjStore, parentDoc);
					    		    }
						    		boolean eventInDeclinedState = false;
						    		if(null != parentDoc) // open and need to recycle parent document
						    		{
						    			// The declined state is read before the parent is
						    			// recycled. parentDoc must not be used after the recycle.
						    			eventInDeclinedState = "R".equals(cs.getFieldAsString(parentDoc, "NoticeType")); 
							    		// possibly release memory associated with parent document
						    			ContentStore.recycleDominoObject(parentDoc);
						    		}
						    		if(0 == numUpdates)
				    				{// No updates happened previously, maybe we can update the corresponding ghost document instead for reprocessing data.
				    					if(null != ghostDocUNID)
				    					{
				    						numUpdates = CoreDB.setItemOOD(dbInfo.getTravelerUser(), ghostDocUNID, (byte)-3);
				    						if(0 < numUpdates)
				    						{
				    							if(XLog.isLoggable(XLog.FINEST))
				    							{
				    								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1466, 0, "resync event ghost "+ghostDocUNID );
				    							}
				    						}
				    						else
				    						{
				    							if(XLog.isLoggable(XLog.FINEST))
				    							{
				    								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1470, 0, "unable to find event ghost "+ghostDocUNID+" to set OOD");
				    							}
				    							// Internal out-of-date notices are skipped here, so
				    							// touching the ghost does not start a further round
				    							// of reprocessing.
				    							if( eventInDeclinedState && ! cs.hasField(notice, "ILNT_OODNotice"))
				    							{// touch the ghost document of the declined event so that it gets reprocessed
				    								Document existingGhost = cs.getDocumentByGUID(ghostDocUNID);
				    								if(null != existingGhost)
				    								{
													    // Writing the current time in milliseconds changes
													    // the ghost document, so it is picked up again as
													    // modified.
													    existingGhost.replaceItemValue("ILNT_ResyncNotice", new Date().getTime());
				    									cs.updateDocument(existingGhost);
				    									cs.closeDocument(existingGhost);
						    							if(XLog.isLoggable(XLog.FINEST))
						    							{
						    								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1482, 0, "Touched ghost doc for declined event.");
						    							}
				    								}
				    							}
				    						}
				    					}
				    				}
						    		else
						    		{
						    			if(XLog.isLoggable(XLog.FINEST))
						    			{
						    				XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1490, 0, "resync event "+ parentUNID );
						    			}
						    		}
				    				if(0 < numUpdates)
				    				{
				    					// update the session statistics
				    					SessionInfo sessInfo = cs.getCafSession().getTSSSession();
			    						if(null != sessInfo)
			    						{	// Online fix event fixup count
			    							// Sessions for this device name count the fixup in the
			    							// session stats container. All others use the extra
			    							// statistics object.
			    							if( "primesync".equals(sessInfo.getDeviceName()))
			    							{// use the session stats container
				    							cs.getCafSession().stats.incrementAction(ActionConstants.ACTION_UPDATE_RECORD, ActionConversion.newToOldType(ActionConstants.FIELD_TYPE_EVENT_ID), false);
			    							}
			    							else
			    							{// use new CAFExtraStatistics object.
			    					            CAFExtraStatistics xStat = (CAFExtraStatistics)IBMSpecific.findBySessionId(sessInfo.getSessionID());
				    							if( null != xStat)
			    					            {
			    					                xStat.incrementStat("SD_EVENT_MOD");
			    					            }
			    							}
			    				    		
			    				    		// Must iterate on all device connected to this session, and add update count
			    				    		DeviceFilters filters = sessInfo.getDeviceFilterMap();
			    							List<DeviceID> devices = filters.getDeviceIDList();
			    							// Each device on the session gets one update added to
			    							// its Event counter.
			    							for(DeviceID device : devices)
											{
			    								sessInfo.incUpdateCnt(filters.getDeviceNameFromDeviceID(device),
			    										"Event",
			    										"Events",
			    										0,
			    										1,
			    										false);
											}
			    						}
				    				}
							    }
							    catch( Exception ood)
							    {
							    	if(XLog.isLoggable(XLog.FINE))
							    	{
							    		XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1528, 0, "Exception on OOD call", ood);
							    	}
							    }
							}
						}
						// The notice is closed here, after both notice branches, whichever of them
						// ran.
						cs.closeDocument(notice);
					}

					DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
			        // Fixup runs only when there is no database info or the user is not a
			        // delegate. A true result skips the document entirely.
			        if( null == dbInfo || !dbInfo.isDelegate())// not for delegates
			        {
						if(modDocInfo.fixup(cs, earliestDateInterested))
						{// try to fix up bad documents, skip them when requested
							skipDocCount++;
							continue;
						}
			        }
				}

				// This is reset on every document, so a result left from the previous document
				// cannot block the full-document path below.
				syncObjWithDate = null;
				if (modDocInfo.isSummaryProcessAvailable())
				{
					// A null result means summary processing failed and the whole document is read
					// next. A result with a null GUID is counted as skipped.
					syncObjWithDate = getEntryFromMDI(cs, modDocInfo, modDocContainer.isFirstSync());
					if (null != syncObjWithDate && null != syncObjWithDate.getSyncObj())
					{
						if (null != syncObjWithDate.getSyncObj().getGUID())
						{
							syncObjStore.put(syncObjWithDate);
							retDocCount++;
						} else
						{
							if (XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1561, 0,
										"Skipping syncObj has null GUID, not adding it to the syncObjStore syncObj= "
												+ syncObjWithDate.getSyncObj());
							}
							skipDocCount++;
						}
					}
				}

				/*
				 * We were unable to process it from the summary. Let's try the whole document
				 */
				if (null == syncObjWithDate)
				{

					try
					{
						// Error code 41 is skipped quietly. Any other CAException is rethrown and
						// caught by the generic handler below.
						entry = Entry.createEntry(modDocInfo, modDocList, cs, syncObjStore);
					} catch (CAException caEx)
					{
						// banned document
						if (41 == caEx.getCaErrorCode())
						{
							if (XLog.isLoggable(XLog.INFO))
							{
								XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1584, 0,
										"Trying to process a banned document " + modDocInfo.getUNID()
												+ ", modDocInfo=" + modDocInfo, caEx);
							}
							skipDocCount++;
							continue;
						}
						throw caEx;
					}

					// A null entry has nothing to convert and counts as skipped.
					if (null == entry)
					{
						skipDocCount++;
					} else
					{
						// An invalid entry is closed but counted neither as skipped nor as
						// returned.
						if (entry.isValid())
						{
							entry.setSessionInfo(syncObjStore);

							syncObjWithDate = getEntry(entry, modDocInfo, infoType,
									null);
							if (null != syncObjWithDate && null != syncObjWithDate.getSyncObj())
							{
								if (null != syncObjWithDate.getSyncObj().getGUID())
								{
									syncObjStore.put(syncObjWithDate);
									retDocCount++;
								} else if (XLog.isLoggable(XLog.FINEST))
								{
									XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1610, 0,
											"syncObj has null GUID, not adding it to the syncObjStore syncObj= "
													+ syncObjWithDate.getSyncObj());
								}
							}
						}
						// The entry is nulled after closing, so the exception handler cannot close
						// or dump it a second time.
						entry.close();
						entry = null;
					}
				}
			} catch (CanceledSyncException canceledSyncEx)
			{
				throw canceledSyncEx;
			} catch (Exception ex)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1630, 0, ex);
				}

				if (XLog.isLoggable(XLog.WARNING))
				{
					XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1631, 0, "modDocInfo = "
							+ modDocInfo);
				}
				try
				{
					// Only an entry that was still open when the exception happened is dumped and
					// closed.
					if (null != entry)
					{
						if (null != entry.getMasterDoc())
						{
							if (XLog.isLoggable(XLog.WARNING))
							{
								XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1638, 0,
										"dumping master doc " + entry.getMasterDoc().getUniversalID());
							}
							if (XLog.isLoggable(XLog.WARNING))
							{
								XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1639, 0,
										DominoConfig.dumpDocumentToString(entry.getMasterDoc()));
							}
						}
						if (null != entry.getSlaveDocs())
						{
							for (Document slaveDoc : entry.getSlaveDocs())
							{
								if (XLog.isLoggable(XLog.WARNING))
								{
									XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1645, 0,
											"dumping slave doc " + slaveDoc.getUniversalID());
								}
								if (XLog.isLoggable(XLog.WARNING))
								{
									XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1646, 0,
											DominoConfig.dumpDocumentToString(slaveDoc));
								}
							}
						}
						entry.close();
						entry = null;
					}
				} catch (NotesException nex)
				{
					// cleanup failures are ignored
				}
			} finally {
				// The name change is per document, so it is undone even on continue or exception.
				// Otherwise later work on this thread would carry a stale UNID.
				thread.setName(originalThreadName);
			}

		}

		// The database key is the server name joined directly to the database name, with no
		// separator.
		syncObjStore.addDatabase(cs.getServerName() + cs.getDatabaseName());
		
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1666, 0,
					"Finish Building SyncObjStore for User return " + "Returned Documents count=" + retDocCount
							+ " Skipped Documents=" + skipDocCount);
		}

		return new int[] { retDocCount, skipDocCount };
	}

    /**
     * Given an iteration of guids make an iteration of data objects.
     * The data objects are retrieved lazily, as the enumeration is read.
     * @param backendDB the database the records will come from
     * @param guids an IEnumObject that will give me DataItem guids
     * @return an enumeration of data objects
     */
    @Override
    public IEnumObject getDataItems(final MappedURI backendDB, final IEnumObject guids,
        final CAFSession cafSession, final boolean doFullRetrieve) throws CAFException {

        return new IEnumObject() {

            public int Next(Object collection[]) throws CAFException {
                
                //Be responsive to QUIT requests before getting the next object
                if (Dispatch.isQuitRequested(false)) {
                    
                       throw new CanceledSyncException(MsgResource.getMessage("NTS_ADMN_009", Long.valueOf(Stats.getStat("PID").getLongValue()))+" detected by BackendMonitor.getDataItems#Next");
                    
                }
                

                // At most collection.length guids are requested. Only the count that guids.Next
                // reports is filled in, so slots past the returned count keep their old contents.
                Object guidobjs[] = new Object[collection.length];
                int last = guids.Next(guidobjs);
                int maxi = Math.min(collection.length, last);

                // A new content store is opened on every call to Next, meaning once per batch and
                // not once per item.
                ContentStore cs = new ContentStore(cafSession);
                cs.setURI(backendDB);
                Credential cred = cafSession.getCredential(backendDB);
                SyncObjStore syncObjStore = BackEndManager.getSyncObjStore(cafSession);
                // If the sync store has a canonical name, it replaces the user name on the
                // credential. The password is kept. The credential object returned by the session
                // is changed in place.
                if (syncObjStore != null) {
                    String cname = syncObjStore.getCanonicalName();
                    if (cname != null) {
                        cred.setCredentials(cname, cred.getPassword());
                    }
                }
                
                try {
                	DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
                    cs.open(dbInfo.getServer(), dbInfo.getPath(), cred);

                    //Set the replica before any document is processed.
                    cs.setReplica(dbInfo);
                } catch (CAException caEx) {

                    caEx.appendCatchInfo((short) 501, null);
                    caEx.setCaErrorType((short) 2);

                    Object[] msgInfo = {backendDB, cred.getUsername(), caEx.getMessage()};

                    // 36: the credentials were not authenticated
                    if (36 == caEx.getCaErrorCode()) {
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "Next", 1743, 0, "ESM_DCA_503", caEx, msgInfo);
                        }
                    } else {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "Next", 1747, 0, "ESM_DCA_503", caEx, msgInfo);
                        }

                    }

                    // The open failure is wrapped in a nested exception so the whole batch fails.
                    // No item in the batch is processed.
                    CAFNestedException cafNestedEx = new CAFNestedException("read::open database", caEx);

                    // Marks the open failure as already logged.
                    cafNestedEx.setAlreadyLogged(true);

                    throw cafNestedEx;
                }
       
                for (int i=0;i<maxi;i++) {
                	
                    // The session's access time is refreshed for each item, so a long batch keeps
                    // the session in use.
                    cafSession.setLastAccessTime();
                    GetDataItemsInfo gdii = (GetDataItemsInfo) guidobjs[i];
                    // The delete flag is checked before the ignore flag, so a guid with both flags
                    // set becomes a delete.
                    if (gdii.getDoDelete()) {
                        collection[i] = SyncObj.generateDelete(backendDB, gdii.getGuid(), gdii.getLguid());
                    } else if (gdii.getDoIgnore()) {

                        SyncObj so = SyncObj.generateIgnore(backendDB, gdii.getGuid(), gdii.getLguid());
                        collection[i] = so;
                    } else {
                        String guid = gdii.getGuid();
                        SyncObj so = getDataItem(backendDB, gdii, cafSession, cs, doFullRetrieve);
                        if (so != null) {
                            collection[i] = so;
                        } else {
                            // No data could be retrieved, generate delete
                            collection[i] = SyncObj.generateDelete(backendDB, guid, gdii.getLguid());
                        }


                    }

                }

                // The return value is the smaller of the buffer size and the guid count returned
                // by guids.Next. This can be zero or negative if that call returns such a value.
                return maxi;
            }
        }; 
    }

    /**
     *
     * @param backendDB the database the records will come from
     * @param gdii info and parms relating to the data item currently being processed
     * @return an SyncObj
     * @throws CAFException - If there is a trouble getting the data
     */
    public SyncObj getDataItem(final MappedURI backendDB, final GetDataItemsInfo gdii, final CAFSession cafSession, final ContentStore cs, final boolean doFullRetrieve) throws CAFException {

    	String itemGUID = gdii.getGuid();
    	long lguid = gdii.getLguid();
        long lFilterDate = gdii.getFilterDate();
        
        Thread thread = Thread.currentThread();
        String originalThreadName = thread.getName();
        
        // The thread name gets the document guid and account id appended so that log lines written
        // while this item is processed can be traced to it. The finally block puts the original
        // name back, including when an exception is thrown or the method returns early.
        thread.setName(originalThreadName+"["+itemGUID+"]"+"["+cafSession.getAccountID()+"]");
        
        // Simple infotype lookup before everything is done. No objects are really being used yet.
        
        int infoTypeLookup = backendDB.getInformationType();

        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "getDataItem", 1808, 0, "Retrieving Document " + itemGUID + " lguid="+lguid+" doFullRetrieve="+doFullRetrieve+" infoType="+infoTypeLookup);
        }



        SyncObj syncObj = null;
       Entry currentEntry = null;


       boolean isDocMarkedAsProcessingInDB = false;

       try {
           //Mark the document as being processed.
    	   isDocMarkedAsProcessingInDB = BannedDocManager.getInstance().startProcesingDoc(itemGUID, infoTypeLookup, cafSession);
    	   
           //Folder details are returned before any entry is opened.
	        if(ActionConstants.FIELD_TYPE_FOLDER_ID == infoTypeLookup){
	        	return buildFolderSyncObj(backendDB, itemGUID, cafSession);
	        }
	        
	        //Flag Outlook devices in the native access layer.
	        if( cafSession.getTssDeviceType().isOutlookDevice()){
	        	Dispatch.getNativeAccess().SetOutlookDevice( cs.getServerName(), cs.getDatabaseName());
	        }
	        
	        //Without a full retrieve, mail may be synced as summary data only.
	        if( !doFullRetrieve && ActionConstants.FIELD_TYPE_EMAIL_ID == infoTypeLookup && shouldSyncSummaryOnly( cs, lFilterDate)){
	        	syncObj = createMailSummarySyncObj(itemGUID, cs);

	        }
           

	        if (syncObj == null) {
	        	 currentEntry = new Entry(itemGUID, cs);
	        	 currentEntry.setFullRetrieve(doFullRetrieve);
	        	 
	        	 SyncObjWithDate temp = getEntry(currentEntry, null, infoTypeLookup, itemGUID); 
	        	 if ( null != temp) {
	        		 syncObj = temp.getSyncObj();
	        	 }
	        }
        } catch (CanceledSyncException canceledSyncEx) {
            // Cancellation is rethrown as it is, so a quit request is not turned into an ignore, a
            // logged warning or a reachability check.
            throw canceledSyncEx;
        } catch (CAException caEx) {
        	// 41: the document is banned
        	if (41 == caEx.getCaErrorCode()) {
        		if (XLog.isLoggable(XLog.INFO)) {
                	XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "getDataItem", 1877, 0, "Trying to process a banned document "+ itemGUID+ ".", caEx);
                }
        		
        		syncObj = new SyncObj();
        		syncObj.setDatabaseURI(backendDB);
        		syncObj.setUserID(cafSession.getCredential(backendDB).getUsername());
        		syncObj.setGUID(itemGUID);
                syncObj.setIgnore(true);
                return syncObj;
        	}
            // Check the ping value to see if the replica is reachable
            DominoServerPingInfo pingInfo = DominoServerPingInfo.getReachable(cs.getServerName());

            // Not reachable: report that the replica is not responding.
            if (!pingInfo.isReachable()) {

                String msg = MsgResource.getDeviceMessage(
                        "NTS_ADDIN_MAIL_REPLICAS_IS_NOT_REACHABLE", Locale.US, cs.getServerName(), Integer.toHexString(pingInfo.getStatus()),
                        Dispatch.getNativeAccess().getAPIErrorString(pingInfo.getStatus()));

                CAException msdEx = new CAException(caEx.getCaTaskCode(), (short) 37, msg, caEx);
                msdEx.setCaErrorType((short) 3);

                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "getDataItem", 1898, 0, msdEx);
                }

                // Marked as already logged, so callers do not log the same failure again.
                msdEx.setAlreadyLogged(true);
                throw msdEx;
            } else {

                // On a reachable server the failure is only logged, and syncObj is returned as it
                // stands, which may be null. The enumerator in getDataItems turns a null result
                // into a delete for that guid.
                caEx.appendCatchInfo((short) 509, "");
                caEx.setCaErrorType((short) 2);

                String templateInfo = null;
                String docFormInfo = null;

                if (currentEntry != null) {
                    caEx.appendDebugInfo(currentEntry.toString());

                    if (null != currentEntry.getConverterInfo()) {
                        templateInfo = currentEntry.getConverterInfo().getTemplateName();
                        docFormInfo = currentEntry.getConverterInfo().getDocFormName();
                    }
                }

                // Code 29 is logged with the template and form names of the entry's converter
                // info. These names are null if no entry was opened or it had no converter info.
                if (caEx.getCaErrorCode() == 29) {
                    caEx.setCaErrorType((short) 3);
                    caEx.setCaErrorCode((short) 29);

                    Object[] msgInfo = {templateInfo, docFormInfo};

                    if (XLog.isLoggable(XLog.WARNING)) {
                        XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "getDataItem", 1941, 0, MsgResource.getMessage("ESM_DCA_501", msgInfo), caEx);
                    }

                } else {

                    Object[] msgInfo = {itemGUID, cs.getDatabase(), Status.errorCode2Text(caEx.getCaErrorCode())};

                    if (XLog.isLoggable(XLog.WARNING)) {
                        XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "getDataItem", 1926, 0, MsgResource.getMessage("ESM_DCA_502", msgInfo), caEx);
                    }
                }

            }

        } finally {
        	// Release the processing mark on the document.
        	if(isDocMarkedAsProcessingInDB){
        		// The processing mark is released only if startProcesingDoc reported that it set
        		// one. Database failures here are logged and not rethrown, so they cannot replace
        		// the result or exception already leaving the try block.
        		try{		
        			BannedDocManager.getInstance().endProcessingDoc(itemGUID, cafSession);
        		}catch(DBConnectionsAllUsedException dbc){
        			if (XLog.isLoggable(XLog.INFO)) {
        				XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "getDataItem", 1954, 0, "Database Connections All Used Error marking the document processing of " + itemGUID + " as completed",dbc);
        			}
        		}catch(PersistenceException e){
        			if (XLog.isLoggable(XLog.SEVERE)) {
        				XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "getDataItem", 1959, 0, "Persistence Error marking the document processing of " + itemGUID + " as completed",e);
        			}
        		}
        	}
            // The entry is closed on every path out of the method. It is non-null only once the
            // summary path has not produced a result.
            if( null != currentEntry) {
                currentEntry.close();
                currentEntry = null;
            }

	//Restore thread name
     thread.setName(originalThreadName);
        }
        return syncObj;
    }



    /**
     * Starts the BackEndMonitor and reads the configured number of items.
     * @throws CAFException if an error occurs
     * @throws ComponentNotStartedException if the component did not start
     */
    @Override
    public void startup() throws CAFException, ComponentNotStartedException {
        super.startup();
        MainTaskUtil.setInitializationStatusMessage(null, true);

        // The number of items is read from configuration at startup and replaces the default of 5.
        numberOfItems = Configuration.NTS_BACKENDMONITOR_NUMBER_OF_ITEMS.getInt();
    }

    public SyncObjWithDate getEntry(final Entry currentEntry, final ModDocInfo mdi, final int infoType, final String activeGUID) throws CAException {  

        // An entry with a null guid and no master document has nothing to export, so null is
        // returned.
        if (currentEntry.isNullGuid() && null == currentEntry.getMasterDoc()) {
        	return null;
        }
        
        //For infotypes -3 and -4, an active GUID that does not match the master document
        //refers to a child event whose reference has to be deleted.
        boolean deleteReferenceToChildEvent = false;
        try{
	        if(null != activeGUID && (infoType == ActionConstants.FIELD_TYPE_EVENT_ID  ||
	        						  infoType == ActionConstants.FIELD_TYPE_TASK_ID)){
	        	// Any failure while resolving the master document's guid is swallowed. The flag
	        	// then stays false and the entry is treated as the event itself.
	        	if(!activeGUID.equals(currentEntry.getContentStoreContext().getGUID(currentEntry.getMasterDoc()))){
	        		deleteReferenceToChildEvent = true;
	        	}
	        }
        } catch(CAException caEx) {
        	//Exceptions from this check are ignored.
        	if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "getEntry", 2038, 0, "Ignoring Documenet does not exist b/c of Exception " + caEx, caEx);
            }
        }
        
        // A folder move applies only to mail with a change record. It is exported as a delete and
        // not converted.
        boolean isFolderMove = null != mdi && mdi.isFolderMoveChange() && infoType == ActionConstants.FIELD_TYPE_EMAIL_ID ;
        Converter converter = null;

        if (!currentEntry.isDeleted() && !isFolderMove && !deleteReferenceToChildEvent 
            && infoType != ActionConstants.FIELD_TYPE_FOLDER_ID){

        	ConverterInfo converterInfo = currentEntry.getConverterInfo();
            // Without converter info the document cannot be exported, so null is returned. Callers
            // treat that the same as no data.
            if(null == converterInfo) {
            	return null;
            }
            converter = new Converter(converterInfo);
            
        }

        ActionDataObj actionData = new ActionDataObj();
        actionData.setFieldNamesList(new ArrayList<>());
        actionData.setFieldValuesList(new ArrayList<>());
        actionData.setFieldOptionsList(new ArrayList<>());

        SyncObj syncObj = new SyncObj();
        syncObj.setDatabaseURI(currentEntry.getContentStoreContext().getURI());
        syncObj.setUserID(currentEntry.getContentStoreContext().getActingUserName());
        
        syncObj.setGUID( activeGUID == null ? currentEntry.getGUID() : activeGUID);

        long realModDate=0; 
        long modTime=0; 
        
        if(null != mdi)
        {
        	syncObj.setTypeOfChange(mdi.isModDocChange(), mdi.isUnreadStateChange(), mdi.isFolderMoveChange(), mdi.getDeleted());
        	//Use the entry's last modified date, falling back to the date of the change record.
        	realModDate = currentEntry.getLastModifiedAsLong();
        	if (realModDate==0)
        		realModDate = mdi.getLastModifiedDate();
        	modTime = realModDate;
        }
        else
        {
        	realModDate = currentEntry.getRealLastModified().getTime();
        	modTime = currentEntry.getLastModified().getTime();
        }

        syncObj.setTimestamp(new Timestamp(modTime));
        
        syncObj.setData(actionData);

        if (null != mdi) {
            Map<Integer, Object> fieldMap = mdi.getFieldMappings();
            if (null != fieldMap) {
                for (Integer key : fieldMap.keySet()) {
                    // Each mapped field value is cast to String. A value of another type would
                    // throw ClassCastException.
                    RawValue pval = new RawValue((String) fieldMap.get(key));
                    syncObj.getData().addFieldValue(key.intValue(), pval);
                }
            }
        }
        

        
        if (!currentEntry.isDeleted() && !deleteReferenceToChildEvent) {

                    if (isFolderMove) {  // a folder move is sent as a delete
                    		syncObj.setActionType(IActionTypes.ACTIONTYPE_DELETE);
                    		// need to send infotype
                    		if (currentEntry.getInfoType() == ActionConstants.FIELD_TYPE_EVENT_ID) {
                    			syncObj.setInformationType(ActionConstants.FIELD_TYPE_EMAIL_ID);
                    		} else {
                    			syncObj.setInformationType(currentEntry.getInfoType());
                    		}
                    } else {

                    	syncObj.setActionType(IActionTypes.ACTIONTYPE_UPDATE);

                        // for folder entries, we want to fill in the infoType separately
                        if (infoType == ActionConstants.FIELD_TYPE_FOLDER_ID) {
                            syncObj.setInformationType(infoType);
                            
                            // get folder name
                            String dominoFolderNamePath = currentEntry.getMainFolderName();
                            
                            if (dominoFolderNamePath != null) {
                            	// convert domino to caf folder
                                String cafFolderName = BackEndMonitorFilter.dom2cafFolderName(dominoFolderNamePath);
                                syncObj.setParentFolderName(cafFolderName);
                                // The converted folder name is used as both the parent folder name
                                // and the parent folder guid.
                                syncObj.setParentFolderGuid(cafFolderName);
                            }
                        } else if (null != converter) {//If converterinfo cannot be retrieved from datastore then don't convert anything
                            
                        	syncObj.setInformationType(converter.getConverterInfo().getInfoType());

                            // Only the converter fills in the fields here. If converter is null,
                            // the object carries only its header and any mapped fields.
                            converter.exportDoc(currentEntry, syncObj);
                        }
                    }
        } 
        else  // needs to be a delete
        {
            syncObj.setActionType(IActionTypes.ACTIONTYPE_DELETE);

            // need to send infotype
            syncObj.setInformationType(currentEntry.getInfoType());
            String dominoFolderNamePath = currentEntry.getMainFolderName();
            
            if (dominoFolderNamePath != null) {
            	String cafFolderName = BackEndMonitorFilter.dom2cafFolderName(dominoFolderNamePath);
                syncObj.setParentFolderName(cafFolderName);
                //The folder name also serves as the parent guid
                syncObj.setParentFolderGuid(cafFolderName);
            }
        }

        boolean needsProcessing = false;
        if (null != mdi) {
            needsProcessing = mdi.isNeedsProcessing();
        }


        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.dca", "BackEndMonitor", "getEntry", 2243, 0, "Normal Exit", currentEntry);
        }
        
        // needsProcessing is false when there is no change record.
        return new SyncObjWithDate(syncObj, realModDate, needsProcessing, currentEntry.isCompoundEntry());
    }



    /**
     *
     * @param cs the content store whose session is looked up
     * @return unid of domino trash folder or null if not found
     */
    private String getTrashFolderUNID(final ContentStore cs) {
        // The trash folder guid is cached on the session after the first successful lookup. A null
        // result is not cached, so it is looked up again next time.
        String rv = cs.getCafSession().getTrashUNID();
        if (null != rv) {
        	return rv;
        }
        try {
            List<SelectTsGudTimestampByRole.ResultRow> rrList =
                    SelectTsGudTimestampByRole.getArrayList(cs.getCafSession().getAccountID(), OreDB.getFieldID("Folder").getValue(), 5L);  // 5 = trash folder of domino

            // The check runs only on a non-empty list. The first row is then used.
            if (!rrList.isEmpty()) {
                CoreEngine.checkFoldersForOneOnly(rrList, cs.getCafSession().getTSSSession(), 5);
            }

            if (rrList.isEmpty()) {
                return null;
            }

            SelectGUIDFromAccountIdLGUID.ResultRow r2 = SelectGUIDFromAccountIdLGUID.getOneRow(cs.getCafSession().getAccountID(), rrList.get(0).gudRecordId);
            if (r2 == null) {
                return null;
            }
            cs.getCafSession().setTrashUNID(r2.guid);
            return r2.guid;
        } catch (DBConnectionsAllUsedException e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "getTrashFolderUNID", 2282, 0, e);
            }
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "getTrashFolderUNID", 2286, 0, e);
            }
        }

        return null;
    }


	public SyncObjWithDate getEntryFromMDI(ContentStore contentStore, ModDocInfo mdi, boolean bIsFirstSync) {
		if (null == mdi)
			return null;
		SyncObj syncObj = null;
		if ( 
        	// we have an entry that might be in the trash folder
			ActionConstants.FIELD_TYPE_EMAIL_ID == mdi.getInfoType() &&
			//and the modification does not have something to do with
			!mdi.isUnreadStateChange() && 
			!mdi.isFolderMoveChange() &&
			!mdi.isSoftDeleted() &&
			//has a folder
			mdi.hasCurrentFolderUNID() &&
			//does not have a folder to remove from (would have to be something else)
			!mdi.hasRemoveFolderUNID())  
		{
			try {
				// Looks up the local folder record for the item's current folder; only a "Trash"
				// match, or a "Sent Items" or "Drafts" match, changes the MDI.
				SelectLGUIDFromGUID.ResultRow r1 = SelectLGUIDFromGUID.getOneRow(contentStore.getCafSession().getAccountID(), mdi.getCurrentFolderUNID(), ActionConstants.FIELD_TYPE_FOLDER_ID );
			
				if ( null != r1 )
				{
					if ( r1.folder.equals("Trash") )
					{
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2325,0,"Detected non deleted item in trash, this must be a restore");					
						//this item is not supposed to be in the trash
						StringBuilder dominoCurrentFolderUNID = new StringBuilder();
						// A non-deleted item sitting in Trash is treated as a restore; the real
						// folder found natively becomes the current folder and the change is
						// marked as a folder move.
						boolean wasFound = Dispatch.getNativeAccess().findFolderForNoteId(contentStore.getServerName(), contentStore.getDatabaseName(), mdi.getNoteID(), dominoCurrentFolderUNID);
		
						if ( wasFound ) {
							//we have cached the folder the item is really supposed to be in, given to caf as the current folder
							mdi.setCurrentFolderUNID(dominoCurrentFolderUNID.toString());
							mdi.setFolderMoveChange(true);
						}
					} else if ( r1.folder.equals("Sent Items") || r1.folder.equals("Drafts")   ) {
						MappedURI uri = new MappedURI(contentStore.getURI());
						SelectFolderTypeforGuid.ResultRow r2 = SyncDataStore.getInstance().getFolderTypeForSyncObj(uri, contentStore.getCafSession().getAccountID(),  mdi.getUNID() );
						String trashUNID = getTrashFolderUNID(contentStore);
						// The item counts as restored only when the saved CAF folder for it equals
						// the trash folder UNID; the trash then becomes the remove-from folder.
						if ( ( null != r2 ) && ( null != r2.folder )  && r2.folder.equals(trashUNID) ) { 
							if (XLog.isLoggable(XLog.FINEST))
								XLog.zIMPLfinest("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2347,0,"Detected item needing restored to sent or drafts");
							//item originally came from sent or drafts they are now being set back to sent or drafts
	                    	mdi.setRemoveFolderUNID(trashUNID);
	                    	mdi.setFolderMoveChange(true);
						}
					} 
				}
			} catch (DBConnectionsAllUsedException e) {
				// not enough connections to do the trash check but continue without checking
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2356,0,e);
			} catch (PersistenceException e) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2360,0,e);
			}
		}

		//Remember this value if this mode doc the result of a first synch and  
		//it is a folder move.  We will use it so we do not use the wrong 
		//current folder value below
		boolean isFolderMove = mdi.isFolderMoveChange();
		
		ActionDataObj actionData = new ActionDataObj();
		actionData.setFieldNamesList(new ArrayList());
		actionData.setFieldValuesList(new ArrayList());
		actionData.setFieldOptionsList(new ArrayList());
		syncObj = new SyncObj();
		syncObj.setDatabaseURI(contentStore.getURI());
        syncObj.setUserID(contentStore.getActingUserName());
		syncObj.setGUID(mdi.getUNID());
        	syncObj.setTypeOfChange(mdi.isModDocChange(), mdi.isUnreadStateChange(), mdi.isFolderMoveChange(), mdi.getDeleted());
		syncObj.setForm(mdi.getForm());
		syncObj.setInformationType(mdi.getInfoType());
		syncObj.setTimestamp(new Timestamp(mdi.getLastModifiedDate()));
		syncObj.setData(actionData);

		StringBuilder parentFolderUnid = new StringBuilder() ;
		StringBuilder parentFolderName = new StringBuilder();
		//Always set parent folder on creates 
		if ( ActionConstants.FIELD_TYPE_EMAIL_ID == mdi.getInfoType() ) { //calendar mail
			syncObj.setParentFolderName(mdi.getCurrentFolderUNID());
			//There is a derived value field that correlates to unread state.
			//The value is the opposite (so younger brother processing is easier)
			//For example if a meeting note is unread the CalUnread derived value 
			//field will have a value of 0 or false.
			syncObj.getData().addFieldValue(-247, new RawValue(!mdi.isUnread()));
		}
		// isFolderMove was captured before the SyncObj was built, so a move flagged by the trash
		// or Sent Items/Drafts restore check above is handled here as a move, while a deleted item
		// never is.
		if ( isFolderMove && (!mdi.isDeleted())) {
			syncObj.setSourceFolderName(mdi.getRemovedFromFolderUNID());
			syncObj.setDestinationFolderName(mdi.getCurrentFolderUNID());
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2419,0,"Folder move: Destination folder is "+mdi.getCurrentFolderUNID() +", Source folder is "+mdi.getRemovedFromFolderUNID() );
			//test for move from or to $Alarms view and make it appear to ESM as a delete
			{
				String syncSrcFolder = mdi.getRemovedFromFolderUNID();
				String syncDestFolder = mdi.getCurrentFolderUNID();
				String alarmsUNID = contentStore.get$AlarmUNID();
				boolean bRemovingFromAlarmFolder = (null != syncSrcFolder) && 
													(syncSrcFolder.length() > 0) &&
													syncSrcFolder.equalsIgnoreCase(alarmsUNID);
				boolean bMovingToAlarmFolder = (null != syncDestFolder) && 
													(syncDestFolder.length() > 0) &&
													syncDestFolder.equalsIgnoreCase(alarmsUNID);
				boolean bNeedToSetDestinationFolder = true;
				if (bRemovingFromAlarmFolder) {
					//Moving from the $Alarms folder to nothing.
					if ((null == syncDestFolder) || ("".equals(syncDestFolder))) {
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2444,0,"Folder move from $Alarms view. $Alarms view UNID="+alarmsUNID);
						//unsetting remove from folder
						mdi.setRemoveFolderUNID(null);
						syncObj.setSourceFolderName("");

					}
				}
				if (bMovingToAlarmFolder) {
					//Moving from some folder to the $Alarms folder.
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2455,0,"Folder move to $Alarms view. $Alarms view UNID="+alarmsUNID);
					//When they do this in lotusSync they remove the note from the device
					//unsetting remove from folder and set to root
					mdi.setCurrentFolderUNID(null);
					syncDestFolder = "";
					syncObj.setDestinationFolderName(syncDestFolder);
					syncObj.setParentFolderName(syncDestFolder);
					// Only when there is also a remove-from folder does the block below skip the
					// destination lookup, since that case is turned into a delete next.
					bNeedToSetDestinationFolder = (!mdi.hasRemoveFolderUNID());

				} 
				// A remove-from-folder with no current folder is turned into a delete: the current
				// folder falls back to the removed-from folder and the change type is rebuilt with
				// deleted set to true, overriding the type set earlier.
				if (mdi.hasRemoveFolderUNID() && !mdi.hasCurrentFolderUNID()) {
					mdi.setCurrentFolderUNID(mdi.getRemovedFromFolderUNID());	
					//if we have a move checker that is set to let move be deletes we need to 
					//set a destination folder unid so that the currently not on device check doesn't
					//think the move is invalid 
					syncObj.setDestinationFolderName(String.valueOf(-100));
					syncObj.setParentFolderName("");
					syncObj.setParentFolderGuid("");                    	

					bNeedToSetDestinationFolder = false;
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2476,0,"Remove from folder changed to a delete.");
					syncObj.setTypeOfChange(mdi.isModDocChange(), 
											mdi.isUnreadStateChange(), 
											mdi.isFolderMoveChange(), 
											true);
				}
	
				//For first syncs we must not set the destination folder even if it is missing.
				//When we do we can give the client a move for a new  note when they have never
				//sent us a create.  This will cause the server to refuse to process the move 
				//and if we ever get a create which we need to the server will refuse to add it.
				//This will stall the device processing forever on the server (still trying and failing).
				//So calendar entries may get duplicated and todos and contacts can be missing on the
				//server but we will process what we know about. Any items not included will cause the
				//server to fail the checkEntries processing on the changes for the item and
				//the item will be marked deleted and delta set will be refreshed.  So items
				//that we don't do a first time sync for will show up at the next logon.
				//So for these we skip getting a folder UNID above. 

				if (bIsFirstSync) {
					//force the whole block to fail so nothing is set for this folder move
					bNeedToSetDestinationFolder = false;
				}

				// Runs only when the destination is still null or empty; the saved CAF folder for
				// this GUID wins, and the native folder lookup by note ID is used only when CAF
				// has none.
				if (bNeedToSetDestinationFolder && ((null == syncDestFolder) || ("".equals(syncDestFolder)))) {
					//get the value from caf, or else from domino
					try {
						MappedURI uri = new MappedURI(contentStore.getURI());
						SelectFolderTypeforGuid.ResultRow rr = SyncDataStore.getInstance().getFolderTypeForSyncObj(uri, contentStore.getCafSession().getAccountID(),  syncObj.getGUID() );

						String overrideFolder = null;
						if ((null != rr) && (null != rr.folder) && (rr.folder.length() > 0)) {
							overrideFolder = rr.folder;
							if (XLog.isLoggable(XLog.FINEST))
								XLog.zIMPLfinest("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2500,0,"Got destination from caf ="+overrideFolder);
						} else {
							StringBuilder folderUNID = new StringBuilder();
							boolean wasFound = Dispatch.getNativeAccess().findFolderForNoteId(contentStore.getServerName(), contentStore.getDatabaseName(), mdi.getNoteID(), folderUNID);
							if (wasFound) {
								overrideFolder = folderUNID.toString();	
								if (XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2511,0,"Got destination from Domino ="+overrideFolder);
							}
						}
						rr = null;
						if ( null != overrideFolder ) {
							syncObj.setDestinationFolderName(overrideFolder);
							syncObj.setParentFolderName(overrideFolder);
							syncObj.setParentFolderGuid(overrideFolder);
							//note that we set this value to null
							mdi.setCurrentFolderUNID(null);
							if (XLog.isLoggable(XLog.FINE))
								XLog.zIMPLfine("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2524,0,"Modified folder move to use override folder info instead of from $Alarms view. Current folder= '"+overrideFolder+"', removeFromFolder='"+syncSrcFolder+"', destinationFolder='"+syncDestFolder+"'\nmodified MDI="+mdi);
						} else {
							if (XLog.isLoggable(XLog.FINE))
								XLog.zIMPLfine("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2531,0,"No folder move override value available for MDI="+mdi);
						}
					} catch (DBConnectionsAllUsedException e) {
						// not enough connections to do the folder override ID check but continue without checking
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2536,0,e);
					} catch (PersistenceException e) {
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2540,0,e);
					}
				}
			}
		} 

		Map<Integer, Object> fieldMap = mdi.getFieldMappings();
		Set<Integer> set = fieldMap.keySet();
		Iterator<Integer> iter = set.iterator();
		while(iter.hasNext()){
			try{
				Integer key = iter.next() ;
				// The cast runs before any key is checked, so every mapped value must be a String
				// or null; a ClassCastException here is not caught by the NumberFormatException
				// handler and escapes the method.
				RawValue pval = new RawValue((String)fieldMap.get(key));

				if(key.intValue() == -301){
					String unid = fieldMap.get(key).toString();
					// An empty folder UNID aborts the whole entry and returns null rather than a
					// SyncObj without a parent.
					if(unid.length() == 0){
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2563,0,"Error building SyncObj"  +
							" no FolderUNID from ModDocInfo " +
							"Now trying to slow way MDI=" + mdi);
						return null;
					}
					syncObj.setParentFolderGuid(unid);
				} else if(key.intValue() == -302) {
					String completeFolderName = (String)fieldMap.get(key);
					parentFolderName.setLength(0);
					parentFolderUnid.setLength(0);
					String currentFolderName = contentStore.getChildFolderName(completeFolderName,parentFolderUnid,parentFolderName);
					// A folder whose parent resolves to its own UNID is moved to the root by
					// clearing the parent name and UNID.
					if (parentFolderUnid.toString().equalsIgnoreCase(mdi.getUNID())) {
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2579,0,"The parent folder("+parentFolderName+", UNID="+parentFolderUnid+") is the same as the child folder.  Setting folder to root level. mdi="+mdi);
						parentFolderName.setLength(0);
						parentFolderUnid.setLength(0);
					}
					pval = new RawValue(currentFolderName);         
					syncObj.setParentFolderName(currentFolderName);
					syncObj.getData().addFieldValue(-301, new RawValue(parentFolderUnid.toString()));
					syncObj.setParentFolderGuid(parentFolderUnid.toString());
					// The folder role is added only once, so a role already present is kept.
					if( syncObj.getData().getFieldValue(-303) == null )
					{
						syncObj.getData().addFieldValue(-303, 
								new RawValue(BackEndMonitorFilter.getFolderRole(completeFolderName)));
					}
				} else if(key.intValue() == -251) {
					String priority = (String)fieldMap.get(key);
					// Priority is inverted: "1" becomes "3", "3" becomes "1", and anything else,
					// including null, becomes "2".
					if("1".equals(priority)) {
						pval = new RawValue("3");
					} else if("3".equals(priority)) {
						pval = new RawValue("1");
					}else{
						pval = new RawValue("2");
					}              			
				} else if(key.intValue() == -240) {               		
					String from = (String)fieldMap.get(key);
					pval = new RawValue(from);
					String form = mdi.getForm();
					// Router-generated reports show a localized mail router sender instead of the
					// stored From value.
					if(null != form && ("Delivery Report".equalsIgnoreCase(form) || "NonDelivery Report".equalsIgnoreCase(form) 
							|| "Trace Report".equalsIgnoreCase(form) || "Quota Report".equalsIgnoreCase(form))){
						pval = new RawValue(MsgResource.getDeviceMessage("ESM_DCA_MAIL_ROUTER",contentStore.getCafSession().getLocale()));
					}
				}   			    

				// Every key, including the rewritten ones, is stored with its final value; -302
				// stores the short child folder name.
				syncObj.getData().addFieldValue(key.intValue(),pval);        	        			    	
			}catch(NumberFormatException numEx){
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2641,0," Error building SyncObj from" + 
					" ModDocInfo " +
					"Now trying to slow way MDI=" + mdi,numEx);
				// Any NumberFormatException drops the whole entry and returns null.
				return null;
			}
		} //while iter.hasNext    	    	
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2651,0,"Normal Exit "+mdi);
		 
		return new SyncObjWithDate(syncObj, mdi.getLastModifiedDate(), mdi.isNeedsProcessing(),false);
	}

	/**
	 * Returns true if the given action is an update of an item
	 * whose parent folder is the Inbox.
	 */
	private static boolean isUnreadUpdateAction(SyncObj syncObj) {
		// Throws NullPointerException if the parent folder name is null.
		return syncObj.getActionType() == IActionTypes.ACTIONTYPE_UPDATE &&
		syncObj.getParentFolderName().equals("Inbox"); 
	}

	/**
	 * Determines the read state of the item from its "EMail Read" field
	 * ('1' or a boolean true means read); items in the Outbox are always read.
	 * If unreadData is null it will call the setDocRead method
	 * or else it will add an UnreadEntry to the list
	 */
	private void updateUnreadInfo(ContentStore cs, SyncObj syncObj, 
			int noteId, List<UnreadEntry> unreadData, SyncObjStore sos) {

		// Note ID 0 is rejected and logged, with no read state written or queued.
		if (0 == noteId){
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca",
					"BackEndMonitor","updateUnreadInfo",2676,0,
					"Zero NoteId Passed syncObj=" + syncObj);
			return;
		}					
		RawValue rawvalue = syncObj.getData().getFieldValue("EMail Read");
		Boolean bRead = null;
		// Items headed for or in the Outbox are always marked read, whatever the "EMail Read"
		// field holds.
		if(syncObj.getDestinationFolderName().equalsIgnoreCase("OutboxUNID") ||
			syncObj.getParentFolderName().equalsIgnoreCase("Outbox")){
			bRead = true;
		} else {
			if( null != rawvalue ){
				// Data type 7 is read as a boolean; any other type is read as text, and only "1"
				// counts as read.
				if(rawvalue.getDataType() == 7){ 
					bRead = rawvalue.toBoolean(); 
				} else {
					bRead = rawvalue.toString().equalsIgnoreCase("1") ;
				}					
			}
		}

		// With no "EMail Read" value and no Outbox match, the read state is left unknown and
		// nothing is written.
		if ( null != bRead) {
			if ( null == unreadData ) {
				NativeAccess access = Dispatch.getNativeAccess();
				// With no batch list the read state is written straight away, but only when native
				// access exists and is initialized; otherwise it is silently dropped.
				if( (null != access) && 
						access.isInitialized()) {
					access.setDocRead(
							 cs.getServerName() 
							,cs.getDatabaseName()
							,sos.getCanonicalName()
							,noteId
							,bRead);
				}					
			} else {
				unreadData.add(new UnreadEntry(noteId, bRead.booleanValue()));
			}
		}
	}
	/**
	 * Takes data from the device and places it on the server
	 */
	public Status putEntry(ContentStore cs, SyncObj syncObj, MappedURI backendDB, List<UnreadEntry> unreadData, SyncObjStore sos, CAFSession cafSession)
	{
		// Without a SyncObj or ContentStore nothing can be done; both return type 2 with error 0
		// before any access check.
		if (null == syncObj)
		{
			return new Status((short) 2, (short) 0, "SyncObj was null");
		}
		if (null == cs)
		{
			return new Status((short) 2, (short) 0, "Content store was null");
		}
		Status status = null;
		Entry currentEntry = null;
		
        DispatchThreadData dtData = Dispatch.getDispatchThreadData();
        ACLMgr acl = dtData.getACLMgr(cs.getDatabase());
        // ACL checks only apply when the user lacks read/write access. Then create (1), update (2)
        // and delete (4) each need their specific right. Other action types fall through
        // unchecked.
        if (acl != null && !acl.hasReadWriteAccess())
		{
        	String invalidOperation = null;
        	switch (syncObj.getActionType()) 
        	{
            	case IActionTypes.ACTIONTYPE_CREATE:
        		// A denied create comes back as a ForceDeleteStatus with a new server UID. If UID
        		// allocation fails, status stays null and the create proceeds past this check.
        		if (!acl.hasCreateAccess() || !acl.hasUpdateAccess())
        		{
            		try 
            		{
						status = new ForceDeleteStatus((short) 1,
								(short) 1);
						status.setLGUID(ServerUIDManager.getUID());
					} 
            		catch (PersistenceException e) {
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 2780, 0, e);
					}
        		}
        		invalidOperation = "create";
        		break;
        		
            	case IActionTypes.ACTIONTYPE_UPDATE:
            		if (!acl.hasUpdateAccess())
            		{
                		status = new Status((short) 3, (short) 102);
                		status.setLGUID(syncObj.getLGUID());
            		}
            		invalidOperation = "update";
            		break;
        		
            	case IActionTypes.ACTIONTYPE_DELETE:    
            		if (!acl.hasDeleteAccess())
            		{
                		status = new Status((short) 3, (short) 102);
                		status.setLGUID(syncObj.getLGUID());
                		status.setGUID(syncObj.getGUID());
            		}
            		invalidOperation = "delete";
            		break;
        	}     	
        	// Only a denied operation returns early. The status is marked already logged so the
        	// caller does not log it again.
        	if (invalidOperation != null && status != null)
        	{
	    		if (XLog.isLoggable(XLog.SEVERE))
	    			XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 2810, 0,
	    				"Document(" + syncObj.getGUID() + ") Subject of '" + syncObj.getNameField() + "' could not be synchronized from the device to the server mail database as ACL permissions for this user insufficient for this " + invalidOperation + " operation.");
    			status.setActionType(syncObj.getActionType());
    			status.setAlreadyLogged(true);
    			return(status);
        	}
		}
		
        // When over quota, changes that only move, change read state or delete are still accepted.
        // An empty change type is also let through when its action is a move (16) or a delete (4).
        // Everything else is rejected with type 2, error 17.
        if (cs.isOverQuota() && 
       		!syncObj.isMoveReadOnly() && !syncObj.isMoveOnly() &&
       		!syncObj.isReadOnlyChange() && !syncObj.isDelete() && 
        	(!syncObj.isChangeTypeEmpty() || 
        	 (syncObj.getActionType() != IActionTypes.ACTIONTYPE_MOVE &&
        	  syncObj.getActionType() != IActionTypes.ACTIONTYPE_DELETE)))        	  
        {
			status = new Status( (short) 2, (short) 17);
    		String userMsg = MsgResource.getDeviceMessage("ESM_WEB_020", cafSession.getLocale(), syncObj.getNameField());
			status.setUserMessage(userMsg);
			status.setAlreadyLogged(true);
    		if (XLog.isLoggable(XLog.FINE))
    			XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 2830, 0, userMsg);
			return (status);        	
        }
		
		short statustype =  1;
		short statuserror = 1;
		String templateName = null;
		int infoTypeLookup = syncObj.getInformationType();
		String syncGUID = syncObj.getGUID();
		try
		{
			cs.setDefaultFolder( syncObj.getParentFolderName() );
			
			// Since we have some objects that modify calendar or mail event as they occure
			// on the backend, we set this flag which is used when inducing the change to 
			// make sure that the returned events also have the events processed in the databases.
			if ( infoTypeLookup == ActionConstants.FIELD_TYPE_EVENT_ID)
			{
				sos.setProcessedEvents(true);
			}
			// we need to separate the move logic. 
			if ((syncObj.getActionType() == IActionTypes.ACTIONTYPE_MOVE) ||
				((syncObj.getActionType() == IActionTypes.ACTIONTYPE_UPDATE) &&
					!syncObj.isReadOnlyChange() &&
				    (syncObj.getSourceFolderName() != null) &&
					(syncObj.getDestinationFolderName() != null) &&
					(syncObj.getSourceFolderName().length() > 0) &&
					(syncObj.getDestinationFolderName().length() > 0) &&
					// if the folders are equal that's another form of update, rather than a move
					!syncObj.getSourceFolderName().equals(syncObj.getDestinationFolderName())))
			{				
				Status moveStatus = cs.moveDocumentToFolder(cs, syncObj, backendDB);
				// A successful mail move (information type -26) into the Outbox also runs
				// MailFinalize on the moved document. The result is wrapped as a ForceDeleteStatus
				// carrying any user message from the entry.
				if (1 == moveStatus.getType() 
						&& syncObj.getActionType() == IActionTypes.ACTIONTYPE_MOVE
						&& syncObj.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID
						&& (syncObj.getDestinationFolderName().equalsIgnoreCase("OutboxUNID") 
						 || syncObj.getParentFolderName().equalsIgnoreCase("Outbox"))) 
				{
					try {
						Entry entry = new Entry( syncObj.getGUID(), cs);
						entry.setSessionInfo(sos);
						MailFinalize mf = new MailFinalize();
						mf.importDoc(syncObj, entry);
						moveStatus = new ForceDeleteStatus(moveStatus);
						moveStatus.setUserMessage(entry.getUserErrorMessage());
					} catch (CAException ex) {
						ex.appendCatchInfo((short) 810, "");
						ex.appendDebugInfo(cs.toString());
						
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 2899, 0, "ESM_DCA_803", 
									cs.getDatabaseName(), cs.getActingUserName(), ex.toString());
						// A finalize failure keeps the move's status type but overrides its error
						// code, so the device still learns that the move happened.
						moveStatus.setErrorCode((short) 23);
					}
				}
				
				// Pure moves always return the move status here. Updates continue only when the
				// move did not return type 2.
				if ( syncObj.getActionType() == IActionTypes.ACTIONTYPE_MOVE || 
					 2 == moveStatus.getType())
				{
					return moveStatus;                   
				}			
			}

			// Folder objects (-27) are handled entirely in this block and always return from it,
			// so they never reach the Entry and Converter path.
			if (infoTypeLookup == ActionConstants.FIELD_TYPE_FOLDER_ID)
			{
				ActionDataObj data = syncObj.getData();
                String newFolderName = data.getFieldValueAsString(-302);
				String folderUNID = "";
				status = new Status((short) 1, (short) 1);
				status.setActionType( syncObj.getActionType() );
				
				String role = data.getFieldValueAsString(-303);

				// A folder whose role is Outbox is mapped onto the fixed "OutboxUNID" GUID instead
				// of creating or renaming anything in the database.
				if ( null != role && role.equalsIgnoreCase("Outbox") )
				{
					status.setLGUID( syncObj.getLGUID() );
					((MappedURI)syncObj.getDatabaseURI()).setFolderName(syncObj.getParentFolderName());
					status.setGUID("OutboxUNID", syncObj.getDatabaseURI());
					
					return (status);
				}
				
				Date lastModifiedDate = null;
				try 
				{
					if (syncObj.getActionType() == IActionTypes.ACTIONTYPE_CREATE )
					{
						// don't allow any folder creates if it maps to the Outbox directly
						if ("OutboxUNID".equals(syncObj.getParentFolderGuid()))
						{
							status.setType((short) 2);
							status.setErrorCode((short) 5);
							status.setErrorDesc("Attempting to create a subfolder of the Outbox, which is not allowed.");
							return status;
						}
						folderUNID = cs.createFolder(syncObj.getParentFolderGuid(), newFolderName);	

						status.setLGUID( syncObj.getLGUID() );
						((MappedURI)syncObj.getDatabaseURI()).setFolderName(newFolderName);
						status.setGUID( folderUNID, syncObj.getDatabaseURI() );
						Document document =  cs.getDocumentByGUID(folderUNID);
						if (null != document)
						{
							lastModifiedDate = cs.getLastModified(document);
							cs.closeDocument(document);
						}
					}
					else if (syncObj.getActionType() == IActionTypes.ACTIONTYPE_UPDATE)	// Folder Update
					{
						// determine the folder corresponding to the GUID to be updated
						folderUNID = syncObj.getGUID();
						String currentFolderName = cs.getFolderNameFromUNID(folderUNID);
						
						// no parent & special folder or hidden folder 
						if ( (syncObj.getParentFolderGuid().isEmpty() && (ContentStore.isSpecialFolder(currentFolderName) ||
								ContentStore.isHiddenFolder(currentFolderName)))
						     ||
						     (null == newFolderName || newFolderName.isEmpty()) )
						{
							status.setType((short) 2);
							if (null == newFolderName || newFolderName.isEmpty())
							{
								status.setErrorCode((short) 34);
								status.setErrorDesc("Folder Document for GUID=" + syncObj.getGUID() + " cannot be renamed to the null string"); 
							}
							else
							{
								status.setErrorCode((short) 5);
								status.setErrorDesc("Folder Document for GUID=" + syncObj.getGUID() + " is special or hidden: " + currentFolderName);
							}
							// can't rename or can't update null folder
							return status;
						}
						
						// folder created a subfolder of a folder
						// concatenate it's name to the fully qualified name
						StringBuilder sbNewFullFolderName = new StringBuilder(256);
						// A parent with no resolvable name adds no separator, so the folder
						// becomes top level. For example, parent "Projects" and name "Q1" give
						// "Projects\Q1".
						if (!syncObj.getParentFolderGuid().isEmpty())
						{
							sbNewFullFolderName.append( cs.getFolderNameFromUNID(syncObj.getParentFolderGuid()));
							if (sbNewFullFolderName.length() > 0)
							{
								sbNewFullFolderName.append('\\');
							}	
						}
						sbNewFullFolderName.append(newFolderName);
						String newFullFolderName = sbNewFullFolderName.toString();

						// Native renameFolder is tried first. On a non-zero result the title
						// fields of the folder document are rewritten directly instead.
						if (!newFullFolderName.equals(currentFolderName))
						{
							DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
							int domStatus = Dispatch.getNativeAccess().renameFolder(dbInfo.getServer(),
									dbInfo.getPath(), folderUNID, newFullFolderName);
							if (0 == domStatus)
							{
								Document document =  cs.getDocumentByGUID(syncObj.getGUID());
								if (null != document)
								{
									lastModifiedDate = cs.getLastModified(document);
									cs.closeDocument(document);
								}
							} 
							else
							{
								Document document =  cs.getDocumentByGUID(syncObj.getGUID());
								if (null != document)
								{
									cs.setField(document, "$TITLE", newFullFolderName);
									cs.setField(document, "$Name", newFullFolderName);
									cs.updateDocument(document);
									lastModifiedDate = cs.getLastModified(document);
									cs.closeDocument(document);
	
									status.setLGUID( syncObj.getLGUID() );
									((MappedURI)syncObj.getDatabaseURI()).setFolderName(newFolderName);
									status.setGUID( folderUNID, syncObj.getDatabaseURI() );
								} else
								{
									status.setType((short) 2);
									status.setErrorCode((short) 2);
									status.setErrorDesc("Folder Document for GUID=" + syncObj.getGUID() + " does not exist"); 
									// Wrapping in ForceDeleteStatus happens after the error fields
									// are set, so they carry over into the returned status.
									status = new ForceDeleteStatus( status );
								}
							}
						}
					}
					else if (syncObj.getActionType() == IActionTypes.ACTIONTYPE_DELETE)
					{
						cs.deleteDocument(cs.getDocumentByGUID(syncObj.getGUID()));
					}
				} catch (CAException caEx)
				{
					status.setType((short) 2);
					status.setErrorCode(caEx.getCaErrorCode());
					status.setErrorDesc(caEx.getInfoStr());
				}
				// The device timestamp is used whenever no backend modification time could be
				// read, including after a CAException.
				status.setLastModifiedTime((lastModifiedDate == null)?syncObj.getTimestamp():new Timestamp(lastModifiedDate.getTime()));
				return (status);
			}
			
			// This bit put in to support the parsing the CnS stuff from the notes
			// database Cal items having the proper flags set etc.
			if (cafSession.getTssDeviceType().isOutlookDevice() ||
					cafSession.isAppleEAS16xDevice()) {
				DominoCnS calHandler = CalendarHelper.getHandler(cafSession.getTssDeviceType());
				calHandler.init(syncObj, cs, cafSession);
				status = calHandler.processCnSChangeFromDevice();
				if (status != null) {
					return status;
				}
			}

			// get current entry
			if (syncObj.getActionType() == IActionTypes.ACTIONTYPE_UPDATE)
			{
				currentEntry = new Entry(syncGUID, cs);
				// An update to a document already deleted on the server is answered with a
				// ForceDeleteStatus, so the device drops its copy.
				if (currentEntry.isDeleted())
				{
					status = new ForceDeleteStatus((short) 1,
							(short) 2);
					status.setActionType( syncObj.getActionType() );
					status.setLGUID(syncObj.getLGUID());
					return status;
				}
			}
			else if (syncObj.getActionType() == IActionTypes.ACTIONTYPE_CREATE)
			{
				currentEntry = new Entry(cs, infoTypeLookup, false);
			}
			else if (syncObj.getActionType() == IActionTypes.ACTIONTYPE_DELETE)
			{
				currentEntry = new Entry(syncGUID, cs);
			}
			else
			{
				status = new Status((short) 2, (short) 2);
				status.setActionType( syncObj.getActionType() );
				status.setLGUID(syncObj.getLGUID());
				return status;
			}

			if (syncObj.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID)
			{
				currentEntry.setMainFolderName(ContentStore.deviceFolderToCAFFolder(cs.getFolderNameFromUNID(syncObj.getParentFolderGuid())));
			}

			//	prepare entry for update
			currentEntry.setSessionInfo(sos);            	

			// Check the type of the SyncObj vs the form of the doc before processing it
			// when deleting from the device, we don't know what kind of doc it is. We need to make sure 
        	// that the infotype is the same as the type of the doc.
			boolean needsProcessing = false;
			// For non-creates, the document's form must be one of the forms valid for the
			// information type. "Group" documents always match. Otherwise the change is skipped
			// and only a fresh modified time is reported.
			if (syncObj.getActionType() != IActionTypes.ACTIONTYPE_CREATE) {
				Entry tempentry = new Entry(cs, infoTypeLookup, false);
	            String[] validForms = tempentry.getConverterInfo().getAllFormNames();

	            String actualForm = currentEntry.getDocFormName();	            
	            if(validForms == null || actualForm == null){
	            	// do nothing
				}else{
					for(int i = 0; i< validForms.length && !needsProcessing; i++){
						if(( validForms[i] != null && validForms[i].equals(actualForm)) || "Group".equalsIgnoreCase(actualForm)){
							needsProcessing = true;
						}
					}
				}
				
				// mail objects are processed unless the document is an appointment or task
				if (ActionConstants.FIELD_TYPE_EMAIL_ID == infoTypeLookup && 
						(null == actualForm ||
						 !("Appointment".equalsIgnoreCase(actualForm) || 
						   "Task".equalsIgnoreCase(actualForm) ||
						   "ILNT_Appointment".equalsIgnoreCase(actualForm))))
				{
					needsProcessing = true;
				}

				if(!needsProcessing && XLog.isLoggable(XLog.FINEST)){
					StringBuilder strbuf = new StringBuilder();
					if(validForms != null){
						for(int i=0; i < validForms.length; i++){
							if(validForms[i] != null){
								strbuf.append(validForms[i]).append(", ");
							}
						}
					}
					if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3183, 0, 
						"Infotype of Delete SyncObj does not match form of document. SyncObj will be ignored. Infotype is "+ 
						infoTypeLookup + ", Actual Document Form is " + actualForm + ", Valid Forms would be: " + strbuf);
				}
			}else{
				needsProcessing = true;
			}

			Date lastModifiedDate = null;
			if(needsProcessing){
				// A read-only document is never modified by the change. A delete only re-saves it,
				// and other actions mark the entry for resync so the device gets the server copy
				// back.
				if (cs.isDocReadOnly(currentEntry.getProcessedDoc()))
				{
					lastModifiedDate = currentEntry.getLastModified();
					if (IActionTypes.ACTIONTYPE_DELETE == syncObj.getActionType())
						cs.updateDocument(currentEntry.getProcessedDoc());
					else
						currentEntry.setResync();
				}
				else if (syncObj.getActionType() == IActionTypes.ACTIONTYPE_DELETE)
				{
					lastModifiedDate = new Date();
					if (!currentEntry.isDeleted())
					{
						ConverterInfo converterInfo = currentEntry.getConverterInfo();
						String eventType = cs.getFieldAsString(currentEntry.getMasterDoc(), "AppointmentType");

						// For a calendar converter, an event whose AppointmentType is "3" may be
						// answered with a cancel notice or an invitee update instead of a real
						// delete.
						if (converterInfo != null &&
								(converterInfo.getInfoType() == ActionConstants.FIELD_TYPE_EVENT_ID) &&
								(eventType != null) && eventType.equals("3"))
						{
							// check if this is an active sync meeting, and check if we want
							// to send a cancel notice to the organizer. If we send a cancel
							// notice due to this check, we do not delete the document.
							// Similarly, check if this is a SyncML device in attendee mode
							// and the attendee just wants to remove the meeting
							if (checkActiveSyncMeeting(currentEntry, syncObj, cs, cafSession.getProtocolType()) ||
								checkSyncMLInviteeUpdate(currentEntry, syncObj, cs)) 
							{
								cs.updateDocument(currentEntry.getProcessedDoc());
							}
							else
							{	
								// the converter applies the delete to the meeting document
								Converter converter = new Converter(converterInfo);
								converter.importDoc(syncObj, currentEntry);
							}
						}
						// for Outlook SyncML devices a deleted notice is only removed from the Inbox
						else if (cafSession.getTssDeviceType().isOutlookSyncMLDevice() && 
								"Notice".equals(cs.getFieldAsString(currentEntry.getMasterDoc(), "Form")))
						{
							try {					
								currentEntry.getMasterDoc().removeFromFolder("($Inbox)");
							} catch (NotesException e) {
								if (XLog.isLoggable(XLog.FINE))
									XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3269, 0, "Unable to remove the deleted notice from the folder.", e);
							}
						}
						else if (cs.emailDeleteAllowed(syncObj, currentEntry))
						{
							// Mail is not deleted permanently when ActiveSync deletes it outside Trash
							// or when the SyncML device does not support Trash sync
							boolean permDelete = true;
							if (ActionConstants.FIELD_TYPE_EMAIL_ID == syncObj.getInformationType())
							{	
								ActionConstants.SyncProtocol protocol = cs.getCafSession().getProtocolType();
	
								if ((protocol == ActionConstants.SyncProtocol.ACTIVESYNC && !"Trash".equalsIgnoreCase(syncObj.getParentFolderName())) ||
									(protocol == ActionConstants.SyncProtocol.SYNCML && !cs.getCafSession().supportsTrashSync())) 
								{					
									permDelete = false;
								}
							}

							lastModifiedDate = currentEntry.delete(permDelete);
						}
					}
				}
				else
				{	
					// A null GUID imports nothing and only stamps the current time.
					if (Entry.isNullGuid(syncGUID))
					{
						lastModifiedDate = new Date();
					}
					else	// update or create
					{
						// initialize converter object
						Converter converter = new Converter( currentEntry.getConverterInfo() );
						
						// if this is a deleted message from the device we need
						// to update our unread info as well as avoid doing the import
						if (isUnreadUpdateAction(syncObj) && "Notice".equalsIgnoreCase(currentEntry.getDocFormName()))
						{
							updateUnreadInfo(cs, syncObj, currentEntry.getNoteID(), unreadData, sos); 
							// we haven't touched the backend, so the backend modified time doesn't get changed
							// also make sure we have a minimal modified time
							lastModifiedDate = syncObj.getTimestamp();
							try {
								SelectModTimeInBE.ResultRow rr = SelectModTimeInBE.getOneRow(cs.getCafSession().getAccountID(), syncObj.getLGUID());						
								if (rr != null) {
									lastModifiedDate = new Date(rr.tsModTimeInBe);
								} else {
									// since we didn't modify the document forcing
									// a resync will get the server and device back into step
									currentEntry.setResync();
								}
							} catch (Exception ex) {
								if (XLog.isLoggable(XLog.FINE))
									XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3356, 0, 
										"Problem getting the BackEnd Modified time from the data base forcing a resync of the time Cafsession=" + 
										cs.getCafSession() + " SyncObj=" + syncObj);
								currentEntry.setResync();
							}
						}
						else
						{
							// lookup to determine which version of the mail to access.
							boolean lookForMatch = IActionTypes.ACTIONTYPE_CREATE == syncObj.getActionType();
							if (!lookForMatch)
							{
								// If the outbox directly contains the unid, we perform the lookup for match.
								if (syncObj.getDestinationFolderName().equalsIgnoreCase("OutboxUNID") ||
										 syncObj.getParentFolderName().equalsIgnoreCase("Outbox"))
								{
									lookForMatch = true;									
								}
								// For an Update to a draft that contains either of these fields
								else if (IActionTypes.ACTIONTYPE_UPDATE == syncObj.getActionType() && 
									syncObj.getParentFolderName().equalsIgnoreCase("Drafts") &&
									(syncObj.getData().containsField(-284) ||
									 syncObj.getData().containsField(-285))) 
								{	
									lookForMatch = true;
								}
							}
																
							if (lookForMatch)
							{
								converter.lookForMatch(syncObj, currentEntry, cafSession);
							}
						
							//	if a match was found for the entry, we don't need to import anything.
							if( currentEntry.isDeleted() )
							lastModifiedDate = new Date();
							else if (ActionConstants.FIELD_TYPE_EVENT_ID == infoTypeLookup && 
									(checkActiveSyncMeeting(currentEntry, syncObj, cs, cafSession.getProtocolType()) ||
									checkSyncMLInviteeUpdate(currentEntry, syncObj, cs)))
							{
								lastModifiedDate = syncObj.getTimestamp();
								currentEntry.setResync();
							}
							else
							{
								converter.importDoc(syncObj, currentEntry);
								if (!currentEntry.isDeleted())
								{
									lastModifiedDate = currentEntry.update();

									//[if we are going to use Mail Send, let it update unread]
									if (!currentEntry.getUseMailSend())
										updateUnreadInfo(cs, syncObj, currentEntry.getNoteID(), unreadData, sos);
								}
								else
								{
									lastModifiedDate = syncObj.getTimestamp();
								}
							}
						}
					}
				}

				//	if the converter marked the entry as needing a resync, record this temporarily in the status.
				if( currentEntry.needsResync() )
				{
					statustype = 3;
					statuserror = 102;
				}
			}else{
				lastModifiedDate = new Date();
			}
			status = currentEntry.getStatusObject( statustype, statuserror, syncObj );
		
			// lastModifiedDate is set on every branch above, so it is never null here.
			status.setLastModifiedTime(new Timestamp(lastModifiedDate.getTime()));
			
           	if (XLog.isLoggable(XLog.FINEST))
           		XLog.zIMPLexiting("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3464, 0, 
           				"Normal Exit LastModifiedTime=" + lastModifiedDate.getTime() + currentEntry.toString());

            // release the entry
            currentEntry.close();
            currentEntry = null;
		} 
		catch (CAException caEx) 
		{
			// Error 29 is reported as type 3 and all other errors as type 2. Error 29 is logged as
			// a warning, the rest as severe.
			if (29 == caEx.getCaErrorCode())
	        	caEx.setCaErrorType((short) 3);
	        else
	        	caEx.setCaErrorType((short) 2);

            if (!caEx.isAlreadyLogged())
            {
				caEx.appendCatchInfo((short) 806, "");
				caEx.appendDebugInfo(syncObj.toString());

                if (29 == caEx.getCaErrorCode())
                {
                    Object msgInfo[] = {templateName, infoTypeLookup};
                	if (XLog.isLoggable(XLog.WARNING))
                		XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3501, 0, 
                				MsgResource.getMessage("ESM_DCA_801", msgInfo), caEx);
                }
                else
                {
                	Object msgInfo[] = {backendDB, Status.errorCode2Text(caEx.getCaErrorCode())};
                	if (XLog.isLoggable(XLog.SEVERE))
                		XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3511, 0, 
                				MsgResource.getMessage("ESM_DCA_802", msgInfo), caEx);
                }
            }
            else
            {
                //	no reason to reprint the logging records.
    			if (XLog.isLoggable(XLog.INFO))
    				XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3516, 0, 
    					"Problem processing SyncObj look at previous log record to see error " + syncObj);
            }

            if (currentEntry != null) {

				// When a create fails, the partly built document is deleted. A failure to delete
				// is only logged, so the error status below is still returned.
				if (syncObj.getActionType() == IActionTypes.ACTIONTYPE_CREATE) {
					try {
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3529, 0, "deleting " + currentEntry.getMasterDoc());
						cs.deleteDocument(
								currentEntry.getMasterDoc(), true,
								true);
					} catch (Exception ex) {
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3534, 0, "deleteDocument", ex);
					}
				}
				currentEntry.close();
			}
            
            status = new Status( caEx.getCaErrorType(), caEx.getCaErrorCode() );
            status.setLGUID( syncObj.getLGUID() );
            status.setActionType( syncObj.getActionType() );
            status.setErrorDesc( caEx.getInfoStr() );
			status.setAlreadyLogged(true);

			// Set a detailed user message
			if (null != caEx.getNotesException())
			{
				String msg = caEx.getMessage();
				if (null != msg && msg.length() > 0) 
				{
		    		String userMsg = MsgResource.getDeviceMessage("ESM_DEVICE_108", cafSession.getLocale(), syncObj.getNameField(), msg);
					status.setUserMessage(userMsg);
				}
			}
		}
		return (status);
	}

    /**
     * Puts the changed SyncObjs into the back end and returns a Status for each of them.
     */
        @Override
		public IEnumObject putUpdates(MappedURI backendDB, IEnumObject changedItemsEnum, CAFSession cafSession) throws CAFException {
        SimpleProducerConsumer results = new SimpleProducerConsumer();
        if (Dispatch.isQuitRequested(false)) {
            throw new CanceledSyncException(MsgResource.getMessage("NTS_ADMN_009", Stats.getStat("PID").getLongValue()) + " detected by BackendMonitor.putUpdates");
        }

        SyncObj syncObj = null;
        ContentStore cs = null;

        SyncObjStore sos = BackEndManager.getSyncObjStore(cafSession);
        DominoDBInfo dbInfo = null;

        cafSession.setLastAccessTime();
        dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
        Credential cred = cafSession.getCredential(backendDB);
        // When the sync store already knows the canonical user name, it replaces the login name in
        // the credential. Otherwise the store remembers the user's preferred name for later calls.
        if (sos != null) {
            String cname = sos.getCanonicalName();
            if (cname != null) {
                cred.setCredentials(cname, cred.getPassword());
            } else {
                sos.setCanonicalName(cafSession.getUserPreference(cred.getUsername()));
            }
        }

        ArrayList<UnreadEntry> unreadData = null;
        // With a null backendDB no shared store is opened, and every item takes the per-item open
        // path below.
        if (backendDB != null) {
            unreadData = new ArrayList<UnreadEntry>();
            cs = new ContentStore(cafSession);
            try {
                cs.setURI(backendDB);
                cs.open(dbInfo.getServer(), dbInfo.getPath(), cred);
            } catch (CAException ex) {
                ex.appendCatchInfo((short) 810, "");
                ex.appendDebugInfo(cs.toString());

                String msg = MsgResource.getMessage("ESM_DCA_803", dbInfo.getServer() + "!!" + dbInfo.getPath(), cred.getUsername(), ex.getInfoStr());
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "putUpdates", 3637, 0, msg, ex);
                }

                // Without the shared store no items are written. The empty, completed queue tells
                // the caller that nothing was processed.
                results.setComplete();
                return results;
            }

        }

        // Items are pulled from the enumeration in batches of at most numberOfItems (5); Next
        // returns how many slots of this reused array it filled, and 0 ends the loop.
        Object[] chunk = new Object[numberOfItems];
        int dataCount = 0;
	
        while ((dataCount = changedItemsEnum.Next(chunk)) > 0 ) {
	   
		    for (int i = 0; i < dataCount; i++) {
		        
		        // device has to be able to hang up if someone does something major in the server (take down server)
		        if (Dispatch.isQuitRequested(false)) {
		            throw new ComponentStoppedException(MsgResource.getMessage("NTS_ADMN_009", Stats.getStat("PID").getLongValue()) + " detected by BackendMonitor.putUpdates");
		        }
		        
		        if (chunk[i] == null) {
		            continue;
		        }
		
		        Status status = null; 
		        short lastError = 0;
		        
		        syncObj = (SyncObj) chunk[i];
		        try {
		            ContentStore syncObjCs = null;
		
		            // no shared store could be opened, so open one for this SyncObj
		            if (cs == null) {
		                try {
			    
		                    syncObjCs = new ContentStore(cafSession);
		                    syncObjCs.setURI(backendDB);
		                    syncObjCs.open(dbInfo.getServer(), dbInfo.getPath(), cred);
		
		                } catch (CAException ex) {
		                    ex.appendCatchInfo((short) 810, "");
		                    ex.appendDebugInfo("ContentStore=" + syncObjCs);
		                    if (XLog.isLoggable(XLog.SEVERE)) {
		                        XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "putUpdates", 3711, 0, ex);
		                    }
		
		                    Object[] msgInfo = new Object[] { backendDB, cred.getUsername(), ex.toString() };
		                    if (XLog.isLoggable(XLog.SEVERE)) {
		                        XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "putUpdates", 3717, 0, "ESM_DCA_803", msgInfo);
		                    }
		
		                    // The open failure code is kept so that the error Status built below
		                    // reports why the item was skipped.
		                    lastError = ex.getCaErrorCode();
		                    syncObjCs = null;
		                }// end of catch
		            }

		            if (cs != null) {  
		                status = putEntry(cs,syncObj,backendDB,unreadData,sos,cafSession);
		            } else if (syncObjCs != null) {
		                status = putEntry(syncObjCs,syncObj,backendDB,unreadData,sos,cafSession);
		                syncObjCs = null;
		            } else {
		                status = new Status((short) 2, lastError);
		                status.setLGUID(syncObj.getLGUID());
		                status.setActionType(syncObj.getActionType());
		            }	
		
		        } catch (CanceledSyncException cse) {
		            // Cancellation is rethrown on purpose, so the broad catch below cannot turn it
		            // into a per-item error status.
		            throw cse;  // pass it on up so we still hang up
		        } catch (Exception ex) {
		            if (XLog.isLoggable(XLog.SEVERE)) {
		                XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "putUpdates", 3769, 0, "processing " + syncObj.getDatabaseURI(), ex);
		            }
		            // Any other failure is confined to this one item, and the loop goes on with
		            // the rest of the batch.
		            status = new Status((short) 2, (short)0, ex.getMessage());
		            status.setLGUID(syncObj.getLGUID());
		            status.setActionType(syncObj.getActionType());
		        }
		
		        results.push_back(status);
	       
		    } // end of inner for loop
	    
        }// end of outer while loop

        // Unread marks gathered by putEntry are pushed in one call after all items are written,
        // and only when the shared store was opened, because the server and database names come
        // from cs.
        if (unreadData != null && !unreadData.isEmpty() && null != cs && null != sos) {
            NativeAccess access = Dispatch.getNativeAccess();
            if (access != null && access.isInitialized()) {
                access.setDocReadArray(cs.getServerName(), cs.getDatabaseName(), sos.getCanonicalName(), unreadData);
            }
        }

        results.setComplete();
        return results;
    }
    
    
    // builds a folder SyncObj for the given folder GUID, or null if its folder name is unknown
    private SyncObj buildFolderSyncObj(MappedURI mappedURI, String itemGUID, CAFSession cafSession) {
		        try {
		            ActionDataObj actionData = new ActionDataObj();
		            String username = cafSession.getCredential(mappedURI).getUsername();
		
		            actionData.setFieldNamesList(new ArrayList<Object>());
		            actionData.setFieldValuesList(new ArrayList<Object>());
		            actionData.setFieldOptionsList(new ArrayList<Object>());
		
		            SyncObj syncObj = new SyncObj();
		            syncObj.setDatabaseURI(mappedURI);
		            syncObj.setUserID(username);
		            syncObj.setGUID(itemGUID);
		            syncObj.setTypeOfChange(true, false, false, false);
		            // A zero timestamp is used because the object is built here and does not come
		            // from a device change time.
		            syncObj.setTimestamp(new Timestamp(0L));
		            syncObj.setData(actionData);
		            syncObj.setActionType(IActionTypes.ACTIONTYPE_UPDATE);
		            syncObj.setInformationType(ActionConstants.FIELD_TYPE_FOLDER_ID);
		
		            SelectFolderTypeforGuid.ResultRow rr;
		            rr = SyncDataStore.getInstance().getFolderTypeForSyncObj(mappedURI, cafSession.getAccountID(), itemGUID);
		
		            if (rr == null || rr.folder == null || rr.folder.isEmpty()) {
		                if (XLog.isLoggable(XLog.FINE)) {
		                    XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "buildFolderSyncObj", 3861, 0, " Error:  ignoring change Can't find the folderName from our database itemGUID=" + itemGUID + " syncObj=" + syncObj);
		                }
		                return null;
		            } else {
		                // set our Parent Folder Name
		                syncObj.setParentFolderName(rr.folder);               
		
		                // create the folderType they are expecting.
		                if (syncObj.getData().getFieldValue(-303) == null) {
		                    syncObj.getData().addFieldValue(-303, new RawValue(BackEndMonitorFilter.getFolderRole(rr.folder)));
		                    syncObj.getData().addFieldValue(-302, new RawValue(rr.folder));
		                }
		            }
		            return syncObj;
		        } catch (Exception ex) {
		            if (XLog.isLoggable(XLog.SEVERE)) {
		                XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "buildFolderSyncObj", 3871, 0, ex);
		            }
    	}
        return null;
    }

    
    @Override
	public Status handleMeetingResponse(MappedURI mtdb, long lguid, String guid, CAFSession session,
			ActionConstants.MeetingResponse mr, String instanceID, String comments, String propStart, String propEnd) {

		Status rc = new Status();
		if (guid == null) {
			// the persistence is gone.  Check the NoticeManager.
			NoticeObject removeObj = new NoticeObject(session.getUserId(),
					NoticeObject.NoticeType.meetingResponseCorrelator);
			removeObj.setNoticeCorrelationLGUID(lguid);
			// The notice is removed while it is looked up, so a second response with the same
			// lguid finds nothing and fails.
			NoticeObject notice = NoticeManager.getInstance().removeNotice(removeObj);
			if (notice != null){
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.dca", "BackEndMonitor", "handleMeetingResponse", 3922, 0, "Found notice in NoticeManager for lguid=" + lguid + ", Event UNID=" + notice.getEventUNID());
				}
				rc.setGUID(notice.getEventUNID());
				rc.setType((short) 1);
			} else {
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.dca", "BackEndMonitor", "handleMeetingResponse", 3929, 0, "No notice found for MeetingResponse so returning error, lguid=" + lguid);
				}
				rc.setType((short) 2);
			}
			return rc;			
		} 
		
		
		NoticeAction processAction = new NoticeAction(false);
		ContentStore cs = new ContentStore(session);
		DominoDBInfo dbInfo;
		dbInfo = Dispatch.getDispatchThreadData().getDbInfo();		
		Credential cred = session.getCredential(mtdb);
		boolean hasCounter = false;

		MappedURI uri = new MappedURI(mtdb);
		cs.setURI(uri);
		try {
			cs.open(dbInfo.getServer(), dbInfo.getPath(), cred);
		} catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
    			XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "handleMeetingResponse", 3952, 0, "Unable to open database " + dbInfo.getPath() + " on server " + dbInfo.getServer(), ex);
            }
	    	rc.setType((short) 2);
	    	return rc;
		} 

		// The default covers responses that are none of the three handled kinds, which are treated
		// as tentative.
		int action = 11;
		int icalAction = 0;
		if (mr.equals(ActionConstants.MeetingResponse.ACCEPT)) {
			action = 9;
			icalAction = 1;
		} else if (mr.equals(ActionConstants.MeetingResponse.TENTATIVE)) {
			action = 11;
			icalAction = 0;
			//if both proposeStart and proposeEnd contains "T", it should be a counter
			if(propStart.contains("T") && propEnd.contains("T")){
				hasCounter = true;
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "handleMeetingResponse", 3971, 0, "hasCounter is true");
				}
			}			
		} else if (mr.equals(ActionConstants.MeetingResponse.DECLINE)) {
			action = 12;
			icalAction = -1;
		}
		
		String eventGUID = null;
		if(hasCounter){
			// A counter takes precedence over instance handling, so instanceID is passed along
			// rather than branched on.
			eventGUID = NoticeEvent.handleCounter(cs, guid, instanceID, null == comments ? "" : comments, propStart, propEnd);
		} else if (null != instanceID && !instanceID.isEmpty()) {
			eventGUID = processAction.processASInstanceID(icalAction, cs, guid, instanceID, rc, null == comments ? "" : comments);
		} else {
            eventGUID = processAction.processNoticeAction(action, cs, guid, null == comments ? "" : comments, rc, null);
		}
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "handleMeetingResponse", 3995, 0, "returned GUID="+eventGUID);
		}
		 		
		rc.setGUID(eventGUID);
		// A returned id of exactly 32 characters is taken as a full document GUID and counts as
		// success; null or any other length is reported as a failure.
		if (null!=eventGUID && 32==eventGUID.length()) {
			// in this case the each update is actually the full GUID of the response document.
			rc.setType((short) 1);
			// For a forced-add device, a successful response (error code 0 or 1) is turned into
			// code 42 so that the device adds the event again as a new item.
			if(cs.getCafSession().isAppleEASForceAddDevice() && (0 == rc.getErrorCode() || 1 == rc.getErrorCode())) {
			    rc.setErrorCode((short) 42);
	            if (XLog.isLoggable(XLog.FINE)) {
	                XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "handleMeetingResponse", 4010, 0, "Setting ERR_OK_REPLACE_GHOST status to force add to device.");
	            }
			}
		} else {
			rc.setType((short) 2);
		}
		return rc;
	}

	/**
	 * Returns true when a device change to an ActiveSync meeting must not be applied. It may
	 * notify the owner, or flag the entry for attendee or chair handling. Errors are logged and
	 * give false.
	 */
	private boolean checkActiveSyncMeeting(Entry currentEntry, SyncObj syncObj, ContentStore cs, ActionConstants.SyncProtocol type) {

	    if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLentering("com.pelrara.sync.dca", "BackEndMonitor", "checkActiveSyncMeeting", 4044, 0, "ActionType="+syncObj.getActionTypeString(), "Protocol="+type);
	    }
	    boolean rc = false;
	    try {
	        boolean isWinASDevice = cs.getCafSession().getTssDeviceType().isWindowsActiveSyncDevice();
	        if (ActionConstants.SyncProtocol.ACTIVESYNC.equals(type) && (null != currentEntry.getMasterDoc())) {
	            // An invitee's copy ("3" appointment type) changed or deleted from the device is
	            // rejected, unless invitations are allowed, and the owner is sent a meeting
	            // message.
	            if (!Configuration.NTS_AS_ALLOW_INVITATIONS.getBoolean() && ( IActionTypes.ACTIONTYPE_UPDATE == syncObj.getActionType() || IActionTypes.ACTIONTYPE_DELETE == syncObj.getActionType())
	                    && "3".equals(cs.getFieldAsString(currentEntry.getMasterDoc(), "AppointmentType"))) {
	                //meeting updated from device as an invitee
	                rc = true;
	                if (XLog.isLoggable(XLog.FINEST)) {
	                    XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkActiveSyncMeeting", 4058, 0, "AS meeting from device. Action type = "+syncObj.getActionTypeString());
	                }
	                cs.sendMeetingMsg(cs.getFieldAsString(currentEntry.getProcessedDoc(), "Subject"), 
	                        Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN(), (short) 0, cs.getCafSession().getLocale(), null);
	            } else if (IActionTypes.ACTIONTYPE_CREATE == syncObj.getActionType() && "3".equals(cs.getFieldAsString(currentEntry.getMasterDoc(), "AppointmentType"))) {
	                String chairInExistingDoc = cs.getFieldAsString(currentEntry.getMasterDoc(), "Chair");
	                boolean ownerIsOrganizer = EventUtil.isChairCompare(chairInExistingDoc, Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN());
	                if (!ownerIsOrganizer) {
	                    // Action 1 on an invitee's copy where the owner is not the chair is
	                    // refused.
	                    rc=true; // this is a modification to responders doc.
	                }
	            } else if (isWinASDevice && IActionTypes.ACTIONTYPE_DELETE == syncObj.getActionType()) {
	                String chairInExistingDoc = cs.getFieldAsString(currentEntry.getMasterDoc(), "Chair");
	                boolean ownerIsOrganizer = EventUtil.isChairCompare(chairInExistingDoc, Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN());
	                // Windows devices may not delete a meeting that the owner chairs.
	                if (ownerIsOrganizer) {
	                    rc = true;
	                    if (XLog.isLoggable(XLog.FINEST)) {
	                        XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkActiveSyncMeeting", 4083, 0, "Delete for Windows ActiveSync meeting as chair from device rejected.");
	                    }
	                    cs.sendMeetingMsg(cs.getFieldAsString(currentEntry.getProcessedDoc(), "Subject"), 
	                            Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN(), (short) 0, cs.getCafSession().getLocale(), null);
	                }
	            } else if (IActionTypes.ACTIONTYPE_UPDATE == syncObj.getActionType() && "3".equals(cs.getFieldAsString(currentEntry.getMasterDoc(), "AppointmentType"))) {
	                String chairInExistingDoc = cs.getFieldAsString(currentEntry.getMasterDoc(), "Chair");
	                boolean ownerIsOrganizer = EventUtil.isChairCompare(chairInExistingDoc, Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN());
	                boolean isRepeating = EventUtil.isRepeating(currentEntry.getMasterDoc(),cs);
	                // A change by the chair on a non-Windows device goes through. Only a repeating
	                // meeting on this one device type is marked for a later resync.
	                if (ownerIsOrganizer && !isWinASDevice) {
	                    if (isRepeating && cs.getCafSession().getTssDeviceType().isMaaS360Device()) {
		                    if (XLog.isLoggable(XLog.FINEST)) {
		                        XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkActiveSyncMeeting", 4105, 0,
		                        		"Repeating event was changed by chair, so setting chair change to true to resync later");
		                    }
		                    currentEntry.setRepeatingChairChange(true);
	                    }
	                } else {
	                    // Every other case, including Windows devices, is flagged as an
	                    // attendee-side change.
	                    currentEntry.setASAttendeeChange(true);
	                }
	            }
	        }
	    } catch (Exception meetEx) {
	        if (XLog.isLoggable(XLog.WARNING)) {
	            XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "checkActiveSyncMeeting", 4113, 0, "Error checking whether meeting update from device.", meetEx);
	        }
	    }
	    return rc;
	}

    /**
     * Returns the UNID of the event's existing or newly created ghost, or null when there is no
     * event, no ghost was needed, or creation failed. Every exception is logged and swallowed, so
     * the caller only sees the return value.
     */
    private String createGhostDocIfNeeded(Document notice, ContentStore cs, String apptunid, int onDevice, SyncObjStore syncObjStore,
            Document parentDoc) {

        Document event = null;
        String createdGhostUNID = null;
        String inputNoticeType = "";
        String rescheduleWhich = "";
        String ghostPendingUNID = null;

        try {

            /*
             * Creates a ghost doc for the event if it doesn't already exist and the
             * event is not on the calendar. An invalid or deleted existing ghost has
             * its linkage removed from the event first.
             */
            boolean onCalendar = true;

            // grab the event we're processing, will either be the notice input, or
            // the parent document
            if (!apptunid.equals(cs.getGUID(notice))) {
                event = parentDoc;
                // if processing a child, get the notice type of the child document for
                // further comparison..
                inputNoticeType = cs.getFieldAsString(notice, "NoticeType");
                rescheduleWhich = cs.getFieldAsString(notice, "RescheduleWhich");
            } else {
                event = notice;
            }

            // A missing or deleted event ends processing, and no ghost UNID is returned.
            if (null == event || cs.isDeleted(event)) {
                {
                    if (XLog.isLoggable(XLog.FINEST)) {

                        XLog.zIMPLexiting("com.pelrara.sync.dca", "BackEndMonitor", "createGhostDocIfNeeded", 4285,
                                0, "No parent document found.", apptunid);
                    }
                }
                return null;
            }

            ghostPendingUNID = syncObjStore.getUnid(EventUtil.getGhostDocDBKey(apptunid));

            createdGhostUNID = cs.getFieldAsString(event, "ILNT_GhostUNID");

            // fall back to the ghost UNID recorded in the store so another ghost doc
            // is not created
            if (null == createdGhostUNID && null != ghostPendingUNID) {
                createdGhostUNID = ghostPendingUNID;
            }

            if (null != createdGhostUNID) {
                // if ghost is null, invalid, or deleted, need to remove it from
                // deleted item registry and from the parent doc
                Document existingGhost = cs.getDocumentByGUID(createdGhostUNID);
                // A "D" (deleted) notice on the event also forces removal of an otherwise valid
                // ghost.
                if (null == existingGhost || !existingGhost.isValid() || cs.isDeleted(existingGhost)
                        || !cs.hasField(existingGhost, "ILNT_GhostInviteUNID")
                        || "D".equalsIgnoreCase(cs.getFieldAsString(event, "NoticeType"))) {
                    try {
                        // wipe out the reference to ghost doc from the existing
                        // document
                        if (cs.hasField(event, "ILNT_GhostUNID")) {
                            cs.removeField(event, "ILNT_GhostUNID");
                            deleteButPending = true;
                            cs.updateDocument(event);
                        }
                        
                        // remove the item from the deleted-item-registry
                        if (null!=ghostPendingUNID){
                            try {
                                DeleteInvInfo.execute(cs.getCafSession().getAccountID(), EventUtil.getGhostDocDBKey(apptunid));
                            }
                            catch (DBConnectionsAllUsedException e) {
                                if (XLog.isLoggable(XLog.INFO)) {
                                    XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "createGhostDocIfNeeded", 4209, 0, e);
                                }
                            }
                            catch (PersistenceException e) {
                                if (XLog.isLoggable(XLog.SEVERE)) {
                                    XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "createGhostDocIfNeeded", 4213, 0, e);
                                }
                            }
                        }

                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "createGhostDocIfNeeded", 4217,
                                    0, "Removing linkage from parent for ghost document " + createdGhostUNID);
                        }

                        // Cleared before the delete is attempted, so a failed delete, which the
                        // empty catch swallows, still leaves this call treating the event as
                        // having no ghost.
                        createdGhostUNID = null;
                        // delete the ghost because it is invalid or null
                        cs.deleteDocument(existingGhost, true, false);

                    } catch (Exception e) {
                    }
                }
                // Runs whether or not the ghost was deleted above, and also when the lookup
                // returned null.
                cs.closeDocument(existingGhost);
            }
            // If this is a local ics invitation generated by notes, don't create an
            // initial ghost/location note.
            if (!Configuration.NTS_CALENDAR_INITIAL_GHOST_NOTES_ICS.getBoolean() 
                    && EventUtil.isInvitationICSGeneratedByNotes(cs, event)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "createGhostDocIfNeeded", 4235, 0, "Skipping initial ghosting for ICS Invitation created by Notes");
                }
            // if at this point there is no ghost and it's not a deleted notice then
            // determine if it's a candidate for ghosting
            } else if (null == createdGhostUNID && !"D".equalsIgnoreCase(cs.getFieldAsString(event, "NoticeType"))) {
                Date purgeDate = cs.getFieldAsDate(event, "$NoPurge");
                // only events not purged within the last two days
                if (null == purgeDate || purgeDate.getTime() > System.currentTimeMillis()
                        - 172800000L) {
                    boolean isRepeating = EventUtil.isRepeating(event, cs);

                    // Ghosting is only considered for repeating events when onDevice is 0. A
                    // repeating event with a nonzero onDevice stays on the calendar.
                    if (isRepeating && 0 == onDevice) {
                        // No ghost for repeating meetings when the notice is an S
                        // notice with rescheduleWhich 1, when ILNT_Action is Cancel,
                        // or when it is an Appointment with a busy priority that is
                        // not an I or L notice.

                        if ("S".equalsIgnoreCase(inputNoticeType) && "1".equals(rescheduleWhich)
                                || "CANCEL".equalsIgnoreCase(cs.getFieldAsString(event, "ILNT_Action"))) {
                            onCalendar = true;
                        } else if ("Appointment".equalsIgnoreCase(cs.getFieldAsString(event, "Form"))) {
                            if ("I".equalsIgnoreCase(inputNoticeType) || "L".equalsIgnoreCase(inputNoticeType)
                                    || null == cs.getFieldAsString(event, "$BusyPriority")) {
                                onCalendar = false;

                            }
                        } else {
                            onCalendar = false;
                        }
                    } else if (!isRepeating) {

                        if (("Appointment".equalsIgnoreCase(cs.getFieldAsString(event, "Form")))
                                && (cs.hasField(event, "CalendarDateTime"))) {
                            // already on the calendar
                        } else if ("R".equalsIgnoreCase(cs.getFieldAsString(event, "NoticeType"))
                                && !("U".equalsIgnoreCase(inputNoticeType)
                                        && cs.getFieldAsInteger(notice, "SequenceNum") > cs
                                        .getFieldAsInteger(event, "SequenceNum")
                                        || "I".equalsIgnoreCase(inputNoticeType) || "L"
                                        .equalsIgnoreCase(inputNoticeType))) {
                            // an R notice that is neither a newer update nor an invite
                        } else {
                            onCalendar = false;
                        }

                    }
                }
            }

            // A ghost is created only when the event is judged off the calendar and no ghost UNID
            // is pending in the store, or when linkage to a stale ghost was removed earlier.
            // deleteButPending is an instance field rather than a local, and nothing shown resets
            // it to false once it is set.
            if (!onCalendar && (null == ghostPendingUNID || deleteButPending)) {

                // create ghost doc
                Document ghostDoc = cs.createDocument();
                event.copyAllItems(ghostDoc, true);

                // this needs to be the ghost form
                cs.setField(ghostDoc, "Form", "ILNT_Appointment");

                // remove fields that are only valid on synclog 
                cs.removeField(ghostDoc, "$Orig");
                cs.removeField(ghostDoc, "$Ref");

                // Both ghost links are read from the event before ApptUNID is dropped from the
                // ghost's copy. The ghost keeps the link under ILNT_ names instead of ApptUNID.
                cs.setField(ghostDoc, "ILNT_GhostInviteUNID", cs.getField(event, "ApptUNID"));
                cs.setField(ghostDoc, "ILNT_ApptUNID", cs.getField(event, "ApptUNID"));
                cs.removeField(ghostDoc, "ApptUNID");

                // use end date of event and compute new end dates
                if (EventUtil.isRepeating(event, cs)) {
                    // use repeatdates for instances & start dates

                    if (!cs.hasField(ghostDoc, "RepeatInstanceDates"))
                        cs.copyField(event, ghostDoc, "RepeatDates", "RepeatInstanceDates");

                    cs.copyField(event, ghostDoc, "RepeatDates", "ILNT_CalendarDateTime");

                    // shift the end dates by the event's duration
                    Date endDateTime = cs.getFieldAsDate(ghostDoc, "EndDateTime");
                    Date startDateTime = cs.getFieldAsDate(ghostDoc, "STARTDATETIME");
                    // Duration of the first occurrence, applied to every repeat start. For
                    // example, a start at 10:00 and an end at 11:30 give 5400000 ms, so each
                    // repeat date gets an end 90 minutes later.
                    long timeDiff = endDateTime.getTime() - startDateTime.getTime();

                    Value newEndDates = cs.getField(ghostDoc, "ILNT_CalendarDateTime");

                    Date tempDate = null;
                    // Each value is assumed to be a Date. The list is changed in place and then
                    // written back as EndDateTime.
                    for (int i = 0; i < newEndDates.size(); i++) {
                        tempDate = (Date) newEndDates.getValueAt(i);
                        tempDate = new Date(tempDate.getTime() + timeDiff);
                        newEndDates.setValueAt(tempDate, i);
                    }

                    // write the new end dates into the end datetime
                    cs.setField(ghostDoc, "EndDateTime", newEndDates);
                    // overwrite the existing starting date
                    cs.removeField(ghostDoc, "STARTDATETIME");
                    // STARTDATETIME is replaced only after the duration above has been computed
                    // from its old value. Swapping these steps would make the duration come from
                    // the repeat dates instead.
                    cs.copyField(event, ghostDoc, "RepeatDates", "STARTDATETIME");
                } else {
                    cs.copyField(event, ghostDoc, "STARTDATETIME", "ILNT_CalendarDateTime");
                }
                // Change the notice type, to A so we won't mix it up with the place
                // holder note type R
                cs.setField(ghostDoc, "NoticeType", "A");
                cs.removeField(ghostDoc, "CalendarDateTime");
                // ExcludeFromView is set to A, D and S on the ghost.
                cs.setField(ghostDoc, "ExcludeFromView", new ArrayList(Arrays.asList("A", "D", "S")));

                // wipe out selected view column icons
                cs.removeField(ghostDoc, "_ViewIcon");
                cs.removeField(ghostDoc, "_ViewIcon2");

                cs.updateDocument(ghostDoc);
                createdGhostUNID = cs.getGUID(ghostDoc);
                // Records the new ghost under the event's key, so later calls see it as pending
                // through the fallback above even before the event is linked.
                syncObjStore.putUnid(EventUtil.getGhostDocDBKey(apptunid), createdGhostUNID);

                // as we're handling everything by using the unids, remove the doc
                // from the ($Inbox)
                cs.removeDocumentFromFolder(ghostDoc, "($Inbox)");
                // mark as read
                Dispatch
                        .getNativeAccess()
                        .setDocRead(cs.getServerName(), cs.getDatabaseName(), cs.getActingUserName(),
                                ContentStore.getIntNoteId(ghostDoc), true);

                cs.closeDocument(ghostDoc);

            }
        } catch (Exception errBuild) {

            if (XLog.isLoggable(XLog.FINE)) {

                XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "createGhostDocIfNeeded", 4351, 0,
                        "unable to create ghostdocument.", errBuild);
            }

        }
        
        if (XLog.isLoggable(XLog.FINEST)) {

            XLog.zIMPLexiting("com.pelrara.sync.dca", "BackEndMonitor", "createGhostDocIfNeeded", 4354, 0,
                    createdGhostUNID, apptunid);
        }
        return createdGhostUNID;

    }

    /**
     * Returns true for a deletion of a meeting the mail owner does not chair, or for any action on
     * a ghost doc. Only SyncML Android or Apple devices and AppointmentType "3" are considered.
     * Any exception is logged and gives false.
     */
    private boolean checkSyncMLInviteeUpdate(Entry currentEntry, SyncObj syncObj, ContentStore cs){

        if (XLog.isLoggable(XLog.FINEST)) {

            XLog.zIMPLentering("com.pelrara.sync.dca", "BackEndMonitor", "checkSyncMLInviteeUpdate", 4376, 0, "ActionType=" + syncObj.getActionTypeString());
        }
        // Scenarios:
        //  1.  Chair updating a ghost doc 
        //  2.  Invitee accepting or declining an invitation.
        //  3.  Chair cancels the meeting.
        boolean rc = false;
        try {
            // SyncML indicated by device type being android or apple
            if (cs.getCafSession().getTssDeviceType().isSyncMLDeviceAndroidOrApple()){
                // Must be a meeting
                if ("3".equals(cs.getFieldAsString(currentEntry.getMasterDoc(), "AppointmentType"))){
                    // See if we have a ghost doc, first scenario is chair updating the ghost doc properties
                    if (!cs.hasField(currentEntry.getMasterDoc(), "ILNT_GhostInviteUNID")){
                        // Compare the chair field with mail owner here...
                        // They will be different if the invitee is responding OR the chair cancels an existing meeting
                        String chairInExistingDoc = cs.getFieldAsString(currentEntry.getMasterDoc(), "Chair");
                        boolean ownerIsOrganizer = EventUtil.isChairCompare(chairInExistingDoc,
                                            Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN());

                        // when the owner is not the chair, a change is flagged as an attendee change
                        // and a deletion with a chair is processed
                        if (!ownerIsOrganizer){
                            // An action type of 2 on a meeting the owner does not chair only flags
                            // the entry as an attendee change and leaves rc false.
                            if (IActionTypes.ACTIONTYPE_UPDATE == syncObj.getActionType()){
                                currentEntry.setASAttendeeChange(true);
                            } else if (IActionTypes.ACTIONTYPE_DELETE == syncObj.getActionType() && null != chairInExistingDoc){
                                rc = true;
                            }
                        }
                        
                    } else {                   
                        // Scenario is Ghost doc being updated
                        // Remove the location field if this is a deletion
                        if (IActionTypes.ACTIONTYPE_DELETE == syncObj.getActionType()){
                            // For a deletion of a ghost, the ghost's ILNT_CalendarDateTime field
                            // is dropped from the master document.
                            cs.removeField(currentEntry.getMasterDoc(), "ILNT_CalendarDateTime");
                        }
                        rc = true;
                    }
                }
            }
        } catch (Exception meetEx){
            // log the error and return false
            if (XLog.isLoggable(XLog.WARNING)) {

                XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "checkSyncMLInviteeUpdate", 4416, 0, "Error checking type of scenario.", meetEx);
            }
        }
        return rc;

    }
    
    /**
     * Creates a summary sync object for mail and retrieves the summary data fields.
     * 
     * @param itemGUID The {@link String} GUID of the item to create the summary sync object for
     * @param cs The {@link ContentStore} of the device for loading mail summary fields from
     * @return New summary sync object {@link SyncObj} with fields loaded, or {@code null} if
     *      the document could not be exported
     * @throws CAException 
     */
    private SyncObj createMailSummarySyncObj(final String itemGUID, ContentStore cs)
            throws CAException {

        SyncObj syncObj = new SyncObj();
        ActionDataObj actionData = new ActionDataObj();
        
        syncObj.setInformationType(ActionConstants.FIELD_TYPE_EMAIL_ID);
        syncObj.setGUID(itemGUID);
        syncObj.setData(actionData);

        // Summary sync objects are always adds
        syncObj.setActionType(IActionTypes.ACTIONTYPE_UPDATE);

        // This static field is filled once from the first store's design template. Every later
        // call on any instance reuses it, whatever template that store has.
        if (null == emailConverterInfo) {
            emailConverterInfo = ConverterRegistry.getConverterInfo(cs.getDesignTemplateName(), "Memo");
        }

        // The Converter loads the field data for the summary
        Converter converter = new Converter(emailConverterInfo);
        
        // On a failed export, the native note is released and null is returned instead of a sync
        // object.
        if (converter.exportDocGeneric(syncObj, null, itemGUID, cs)) {

            try {
                // Load the common mail properties for the item
                MailFinalize.exportCommonMailProperties(syncObj, null, itemGUID, null, cs);

                actionData.setFieldValue(-292, new RawValue(itemGUID));
                Stats.inc("DeviceSync.Document.ToDevice.Summary.Mail", cs.getCafSession().getTssDeviceType());
                
                boolean isDraft = syncObj.isSummarySyncedDraft();                
                // Drafts release the native note here, while non-drafts leave it open on the
                // success path.
                if (isDraft) {
                    // Release the native note
                    NativeAccess nAccess = Dispatch.getNativeAccess();
                    if (null != nAccess) {
                        nAccess.closeNote(cs.getServerName(), cs.getDatabaseName());
                    }
                }
                return syncObj;
            } catch (CAException ex) {
                // A CAException keeps its type and gets catch info 304 plus the sync object's
                // text. Any other exception is wrapped into a new CAException with the same code.
                ex.appendCatchInfo((short) 304, null /*src*/);
                StringBuilder debugInfo = new StringBuilder(100);
                debugInfo.append(" syncOBj:").append(syncObj);
                ex.appendDebugInfo(debugInfo.toString());
                throw ex;              
            } catch (Exception ex) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    
                    XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "createMailSummarySyncObj", 4497, 0, ex.toString() + " syncOBj:" + syncObj, ex);
                }                
                throw new CAException((short) 304, (short) 0, ex.toString(), ex);               
            }
        } else {
            NativeAccess nAccess = Dispatch.getNativeAccess();
            if (null != nAccess) {
                nAccess.closeNote(cs.getServerName(), cs.getDatabaseName());
            }
        }
        return null;
    }

    /**
     * Checks whether only the summary of an item should be synced. A debug override can enable
     * summary sync; otherwise the feature and the device preference must be enabled. Then the
     * item's date must lie at or before the configured number of days back from now.
     * 
     * @param cs The {@link ContentStore} for processing the notice
     * @param receivedDate The date of the document in seconds, or -1 for all documents
     * 
     * @return Whether to sync only the summary for the item
     *  
     * @throws CAException
     */
    private boolean shouldSyncSummaryOnly(ContentStore cs, long receivedDate) throws CAException {
        // Any failure, including a non-numeric limit or max, is logged and treated as "sync in
        // full".
        try {
            // Read debug config. override features if on
            String strSummarySyncEnabled = Configuration.NTS_DEBUG_SUMMARY_SYNC_ENABLE.getString();
            // A non-empty debug value overrides both the gatekeeper feature check and the device
            // preference.
            boolean isDebugSummarySyncEnabledSet = null != strSummarySyncEnabled 
                    && !strSummarySyncEnabled.isEmpty();
            
            // If no debug override of summary sync then check the feature
            if (!isDebugSummarySyncEnabledSet && !Gatekeeper.SUMMARY_SYNC.
                    isFeatureEnabled(cs.getActingUserName())) {
                return false;
            }  
            CAFSession cafSession = cs.getCafSession();
            
            if (null == cafSession) {
                return false;
            }
    
            // If no debug override of summary sync then look up enabled device pref
           if ((isDebugSummarySyncEnabledSet && !"1".equals(strSummarySyncEnabled))
                    || (!isDebugSummarySyncEnabledSet && !"1".
                            equals(cafSession.getDevicePreference(DevProfileConstants.SummarySyncEnable[0])))) {
                return false;
            } 
            
            // If date of document is 'all' then sync the summary for all documents
            if (-1 == receivedDate) {
                return true;
            }
            
            // Read debug config. limit for summary sync days
            String strSummarySyncLimit = Configuration.NTS_SUMMARY_SYNC_LIMIT_OVERRIDE.getString();
            String strSummarySyncMax = "";
            
            // If limit is not debug override then read the possible max and limit
            if (null == strSummarySyncLimit || strSummarySyncLimit.isEmpty()) {
                strSummarySyncLimit = cafSession.getDevicePreference(DevProfileConstants.SummarySyncLimit[0]);    
                strSummarySyncMax = Configuration.NTS_SUMMARY_SYNC_MAX_OVERRIDE.getString();
            }
            
            // No limit configured
            if (null == strSummarySyncLimit || strSummarySyncLimit.isEmpty()) {
                return false;
            }     

            Calendar cal = Calendar.getInstance();
            // A missing or empty max becomes 0, which means no cap.
            int summaryMax = null != strSummarySyncMax && !strSummarySyncMax.isEmpty() ? Integer.parseInt(strSummarySyncMax): 0;
            int limitToUse = Integer.parseInt(strSummarySyncLimit);
            
            // Cap the limit of days at the possible max            
            if (summaryMax > 0 && limitToUse > summaryMax) {
                limitToUse = summaryMax;
            }
            
            cal.add(Calendar.DATE, -limitToUse);
            // receivedDate is in seconds while Calendar yields milliseconds, hence the division by
            // 1000. For example, with a limit of 30 days, only items received at or before the
            // moment 30 days ago get summary-only sync; newer items sync in full.
            return receivedDate <= cal.getTime().getTime() / 1000L;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "shouldSyncSummaryOnly", 4581, 0, e);
            }
            
            return false;
        }
    }

	/**
	 * This data migration renames a number of special folders to have fixed 
	 * unique identifiers across all Domino mail databases. Duplicate folder records
	 * for the same special folder are merged into the first one found.
	 *  
	 * @param accountID the account whose folder records are migrated
	 * @return false if the migration failed and was rolled back
	 */
	private boolean migrateToConstantUNIDs(long accountID) 
	{
		// Parallel arrays, one entry per special folder
		String[] specialFolders  = new String[]{ "Inbox",      "Drafts",      "Sent Items",      "Trash",      "Junk"   };
		// The three arrays are read by the same index, so they must stay the same length and in
		// matching order. The Junk entry uses role -1, unlike the others.
		int[]    roles           = new int[]   {  1, 2, 3, 5, -1 };
		String[] constantUNIDs   = new String[]{"InboxUNID","DraftsUNID","SentUNID","TrashUNID","JunkUNID"};
		
		boolean isSuccess = true;
		// This is declared outside the loop so the cancel message can name the constant UNID of
		// the folder being processed when the failure happened.
		String constantUNID = null;
		try
		{
			// All changes run in one transaction
			TransactionManager.startTransaction();
			
			// Every special folder is migrated inside the same transaction, so a failure on any
			// one of them rolls back all of them.
			for(int f=0; f<specialFolders.length; f++)
			{
				String folder = specialFolders[f];
				constantUNID = constantUNIDs[f];
				int role = roles[f];
				
				List<SelectGUIDAndLGUIDFromFolderInSyncOrder.ResultRow> rrFolders = 
					SelectGUIDAndLGUIDFromFolderInSyncOrder.getArrayList(accountID, ActionConstants.FIELD_TYPE_FOLDER_ID, folder, role);
				
				if(XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "migrateToConstantUNIDs", 4632 /* LOCATIONINFO */, 0, "AccountID "+accountID+" has "+rrFolders.size()+" "+folder+" folders:");
				}

				// -1 marks that no primary has been chosen yet. Real LGUIDs are expected to be
				// non-negative.
				long primaryLGUID = -1l;
				// Try this folder for each LGUID
				for(SelectGUIDAndLGUIDFromFolderInSyncOrder.ResultRow rr: rrFolders)
				{
					if(XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "migrateToConstantUNIDs", 4637 /* LOCATIONINFO */, 0, "folder GUID="+rr.guid+" LGUID="+rr.lguid);
					}

					// Rows come back in sync order, so the first row listed becomes the primary
					// record that any duplicates are merged into.
					if(primaryLGUID  < 0)  // First one is primary
					{
						primaryLGUID = rr.lguid;
						
						// Primary LGUID gets new name and unid
						UpdateMappingRemapLong.execute(primaryLGUID, constantUNID, ActionConstants.FIELD_TYPE_FOLDER_ID, folder, accountID, rr.guid);
					}
					
					// Point emails of this folder at the constant UNID
					UpdateFolderNameForEmails.execute(constantUNID, accountID, rr.guid);
					
					// For the primary row this is false, so the merge and delete steps only run
					// for the duplicates.
					if(rr.lguid != primaryLGUID ) // Copy over secondary folders to the primary one
					{
						// Change LGUIDs
						UpdateGudTimestampFolderId.execute(primaryLGUID, accountID, rr.lguid);
						UpdateEmailRecordMappingSetOODAndFolder.execute(primaryLGUID, accountID, rr.lguid);
						// Remove the secondary folder record
						DeleteRecordMappingByGUDRecordID.execute(accountID, rr.lguid);
						DeleteGudTimestampByID.execute(accountID, rr.lguid);
						DeleteGuidMappingWhereAccountIdLGUID.execute(accountID, rr.lguid);
					}
				}
			}
			TransactionManager.commitTransaction();
		} 
		catch(PersistenceException persistenceEx)
		{
			// A duplicate key cancels the sync
			if ( persistenceEx.isDuplicateKeyException() )
			{
				CanceledSyncException cancelSyncEx = new CanceledSyncException(
						"Canceling sync because of " + persistenceEx.getMessage() 
						+ " for accountId(" + accountID
						+ ") InfoType(" + -27 
						+ ") Domino Unid(" + constantUNID + ")", persistenceEx);

				if(XLog.isLoggable(XLog.FINE)) 
				{
					XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "migrateToConstantUNIDs", 4686 /* LOCATIONINFO */, 0, persistenceEx);
				}
				// A duplicate key is not treated as a plain failure. It ends the whole sync
				// instead of returning false.
				TransactionManager.rollbackTransaction();
				throw cancelSyncEx;
			}
			else // Some other error
			{
				isSuccess = false;

				if(XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "migrateToConstantUNIDs", 4691 /* LOCATIONINFO */, 0, persistenceEx);
				}
				// Rolling back here discards the changes for every folder, not just the one that
				// failed.
				TransactionManager.rollbackTransaction();
			}
		}// End of catch(PersistenceException persistenceEx)
		
		// This is true when the commit ran. It is false only for a persistence error that is not a
		// duplicate key.
		return isSuccess;
	}

	/**
	 * This routine finds any folder records that have a null name along with any messages 
	 * whose folder is missing, and queues renames, moves or deletes for them.
	 */
	public void checkForNullFolders(UserCacheManager.AccountIdCached acctId, 
							 		ModDocContainer modDocContainer, 
									ContentStore cs)
	{
		DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
		CAFSession cafSession = cs.getCafSession();
		// One counter is shared by both loops, so the refresh every tenth record carries on from
		// the first loop into the second.
		int i = 0;
		
		try
		{
			// First we check all folder records that have no name
			List<NullFolderNamesByUser.ResultRow> namelessFolders = 
				NullFolderNamesByUser.getArrayList(acctId.accountId);
			
			if(null != namelessFolders)
			{
				for(NullFolderNamesByUser.ResultRow namelessFolder : namelessFolders)
				{
					if(null!=cafSession)
					{
						// Refresh the session's access time every 10 records so it does not time out
						i++;
						if(i >= 10)
						{
							cafSession.setLastAccessTime();
							i = 0;
						}
					}
					try
					{
						boolean deleteFolder = false; 
						// Try to load the folder by its unique identifier (GUID)
						Document folderDoc = cs.getDocumentByGUID(namelessFolder.guid);
						// The note ID is read before the null check because the delete queued
						// below also uses it when the document is missing.
						int noteId = ContentStore.getIntNoteId(folderDoc);

						if(null != folderDoc)
						{
							String title = folderDoc.getItemValueString("$TITLE");
							
							// Drop everything from the first '|' on
							if(null != title)
							{
								int index = title.indexOf('|');
								// A title that begins with '|' becomes empty here, so it falls
								// into the "no usable title" branch.
								if(index>=0)
								{
									title = title.substring(0, index);
								}
							}

							if(XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4749 /* LOCATIONINFO */, 0, "Folder '"+namelessFolder.guid+"' has Domino title '"+title+"'");
							}

							// Records whose title is null, empty or only whitespace get neither a
							// rename nor a delete, so they will show up again on the next check.
							if(null == title || title.isEmpty() || title.trim().isEmpty())
							{
								// No usable title: leave the record as it is
							}
							else if(ContentStore.isHiddenFolder(title)) // Protect system navigator folders 
							{
								// A nameless record that points at a hidden folder is deleted
								// rather than renamed.
								deleteFolder = true;
							}
							else
							{
								// Folder record has no name: rename it to its Domino title
								String newFolderName = BackEndMonitorFilter.dom2cafFolderName(title);
								// The timestamp is in whole seconds since the epoch, cut down to
								// an int.
								ModDocInfo mdi = modDocContainer.add(noteId, namelessFolder.guid, ActionConstants.FIELD_TYPE_FOLDER_ID, false, false, false, true, false, (int)(System.currentTimeMillis() / 1000), 0, null, false, null, null, null);
								mdi.putItem(-302, newFolderName);

								if(XLog.isLoggable(XLog.FINEST))
								{
									XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4773 /* LOCATIONINFO */, 0, "Created a rename for folder record "+namelessFolder.guid+" to '"+newFolderName+"' since it has a null name. Here is MDI: "+mdi);
								}
							}
							// Only a loaded document is recycled. The not-found branch has nothing
							// to release.
							ContentStore.recycleDominoObject(folderDoc);
						}
						else
						{
							if(XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4781 /* LOCATIONINFO */, 0, "Folder '"+namelessFolder.guid+"' not found in user's database");
							}
							deleteFolder = true;
						}
						
						// This is reached both for hidden folders and for folders missing from the
						// database.
						if(deleteFolder)
						{
							// Queue a delete for the folder record
							ModDocInfo mdi = modDocContainer.add(noteId, namelessFolder.guid, ActionConstants.FIELD_TYPE_FOLDER_ID, true, false, false, false, false, (int)(System.currentTimeMillis() / 1000), 0, null, false, null, null, null);
							if(XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4791 /* LOCATIONINFO */, 0, "Created a delete for folder record "+namelessFolder.guid+" since it has a null name. Here is MDI: "+mdi);
							}
						}
					}
					catch(CAException CaEx)
					{
						if(XLog.isLoggable(XLog.FINEST))
						{
							XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4800 /* LOCATIONINFO */, 0, CaEx);
						}
					}
					catch(NotesException notesEx)
					{
						if(XLog.isLoggable(XLog.FINEST))
						{
							XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4804 /* LOCATIONINFO */, 0, notesEx);
						}
					}
				}
			}
			
			///////////////////////////////////////////////////////////////////////////////////
			///////////////////////////////////////////////////////////////////////////////////
			// Now second, find any messages whose folder mapping is missing and move or delete them
			List<NullFolderMappingsByUser.ResultRow> results = null;
				
			results = NullFolderMappingsByUser.getArrayList(acctId.accountId);
			// The sync writes a mail's folder mapping only when it differs from the cached one: drop the cache
			SyncDataStore.getInstance().clearCacheForAccount(acctId.accountId);
				
			if(null != results)
			{
				Document folderDoc = null;
				View view = null;
				
				try
				{
					// Starting with an empty string means the first email always triggers a folder
					// lookup.
					String currentFolder = "";
						
					for(NullFolderMappingsByUser.ResultRow email: results)
					{
						if(null!=cafSession)
						{
							// Refresh the session's access time every 10 records so it does not time out
							i++;
							if(i >= 10)
							{
								cafSession.setLastAccessTime();
								i = 0;
							}
						}
								
						if(XLog.isLoggable(XLog.FINE))
						{
							XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4829 /* LOCATIONINFO */, 0, "Account "+acctId+" has email UNID="+email.guid+" with folder="+email.folder);
						}
								
						// Try to load the email by its unique identifier (GUID)
						int noteId = 0;
						Document emailDoc = cs.getDocumentByGUID(email.guid);
						if(null != emailDoc)
						{
							noteId = ContentStore.getIntNoteId(emailDoc);
									
							// Look up the folder again only when it differs from the previous one
							if(null == email.folder || email.folder.isEmpty() || !currentFolder.equalsIgnoreCase(email.folder))
							{
								// The handles for the previous folder are released before new ones
								// are loaded. The view is only recycled inside this branch.
								if(null!= folderDoc)
								{
									folderDoc.recycle();
									folderDoc = null;
									if(null!=view)
									{
										view.recycle();
										view = null;
									}
								}
										
								currentFolder = "";
								if(null != email.folder)
								{
									// Get the email's folder from the database
									currentFolder = email.folder.trim();
									folderDoc = cs.getDocumentByGUID(currentFolder);
								}
										
								if(null == folderDoc)
								{
									// email.folder was not found. Ask the native layer which folder holds this note
									if(XLog.isLoggable(XLog.FINEST))
									{
										XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4866 /* LOCATIONINFO */, 0, "email.folder '"+email.folder+"' was not found");
									}
											
									// The native lookup writes the folder UNID into this builder
									// and returns whether it found one.
									StringBuilder sbFolderUnid = new StringBuilder();
									NativeAccess access = Dispatch.getNativeAccess();
									boolean bFoundFolder = access.findFolderForNoteId( 
											dbInfo.getServer(), 
											dbInfo.getPath(), 
											noteId, 
											sbFolderUnid);
											
									if(bFoundFolder)
									{
										// Load the folder found by the native lookup
										currentFolder = sbFolderUnid.toString();
										folderDoc = cs.getDocumentByGUID(currentFolder);
												
										if(null == folderDoc)
										{
											if(XLog.isLoggable(XLog.FINEST))
											{
												XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4878 /* LOCATIONINFO */, 0, "folder with UNID '"+currentFolder+"' was not found");
											}
										}
									}
									else
									{
										if(XLog.isLoggable(XLog.FINEST))
										{
											XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4883 /* LOCATIONINFO */, 0, "folder for email with noteId '"+Integer.toString(noteId, 16)+"' was not found");
										}
									}
								}
												
								if(null != folderDoc)
								{
									String title = folderDoc.getItemValueString( "$TITLE" );

									int index = title.indexOf('|');
									// Unlike the first loop, a '|' in position 0 is not cut off,
									// so a title such as "|x" is kept whole.
									if(index > 0)
									{
										title = title.substring(0, index);
									}
											
									// For a hidden folder no view is loaded, so the email is
									// queued for deletion below.
									if(ContentStore.isHiddenFolder(title))
									{
										// Protect system navigator folders
										if(XLog.isLoggable(XLog.FINEST))
										{
											XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4898 /* LOCATIONINFO */, 0, "view with title '"+title+"' is hidden");
										}
									}
									else if(title.isEmpty())
									{
										if(XLog.isLoggable(XLog.SEVERE))
										{
											XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4905 /* LOCATIONINFO */, 0, "Error in mail file: folder '"+currentFolder+"' exists but has no title." );
										}
										ContentStore.recycleDominoObject(emailDoc);
										// Stop checking the remaining emails
										break;
									}
									else
									{
										// Get its view object
										view = cs.getDatabase().getView(title);
										if(null == view)
										{
											if(XLog.isLoggable(XLog.FINEST))
											{
												XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4914 /* LOCATIONINFO */, 0, "view with title '"+title+"' was not found");
											}
										}
									}
								}
							}
						}
						else
						{
							if(XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4922 /* LOCATIONINFO */, 0, "email with UNID '"+email.guid+"' was not found");
							}
						}
								
						// The view may still be the one loaded for an earlier email when this
						// email's folder matched it.
						if(null != emailDoc && null != view)
						{
							if(XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4928 /* LOCATIONINFO */, 0, "Moving email to folder="+view.getName());
							}

							buildMDI(emailDoc, view, cs, modDocContainer, true);

							// Mark the email out of date
							CoreDB.setItemOOD(acctId.accountId, email.guid, ActionConstants.FIELD_TYPE_EMAIL_ID);
						} 
						else
						{
							// Email or its folder view not found: queue a delete
							ModDocInfo mdi = modDocContainer.add(noteId, email.guid, ActionConstants.FIELD_TYPE_EMAIL_ID, true, false, false, false, false, (int)(System.currentTimeMillis() / 1000), 0, "Memo", false, email.folder, null, null);
							if(XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4938 /* LOCATIONINFO */, 0, "Created a delete for record "+email.guid+" since folder '"+email.folder+"' could not be found. Here is MDI "+mdi);
							}
						}
						// Release the handle
						ContentStore.recycleDominoObject(emailDoc);
					}
					// This is counted only when the loop ends without an exception, including when
					// it ends through the break.
					Stats.inc("DB.Folders.Check.Repair.User.Total");
				}
				catch(CAException CaEx)
				{
					if(XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4949 /* LOCATIONINFO */, 0, CaEx );
					}
				}
				catch(NotesException notesEx)
				{
					if(XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4953 /* LOCATIONINFO */, 0, notesEx );
					}
				}
				finally
				{
					// The folder and view handles are released whether the loop finished, broke
					// out early or threw.
					try 
					{
						if(null!= folderDoc)
						{
							folderDoc.recycle();
							folderDoc = null;
							if(null!=view)
							{
								view.recycle();
								view = null;
							}
						}
					}
					catch (NotesException notesEx )
					{
						if(XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4972 /* LOCATIONINFO */, 0, notesEx );
						}
					}
				}
			}
		}
		catch (PersistenceException pEx)
		{
			if(XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4980 /* LOCATIONINFO */, 0, pEx );
			}
		}
	}
}

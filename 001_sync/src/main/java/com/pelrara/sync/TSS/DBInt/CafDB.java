/*
 * Connects the sync engine's GUD tables to a content manager so that device changes reach the
 * server and server changes reach each device. Device inserts, updates, deletes and moves become
 * SyncObj batches sent through putUpdates or hardDelete, and the returned Status objects decide
 * which GUD and record-mapping rows are written, marked for delete or flagged out of date.
 * startSession opens one content-manager session per type and folder URI. When asked to, it also
 * pulls server changes with getUpdates, applies each one through dinkySync, then runs the data
 * reaper and AFS promotion. Retrieval selects out-of-date rows, caches them per query key, fetches
 * their content with getDataItems and fills a RetrieveObject package by package. Instance state
 * ties these paths together: the session key sets that commit() promotes, the result cache, and
 * the sets of mapped, acknowledged, ungettable and out-of-date record IDs.
 */
package com.pelrara.sync.TSS.DBInt;

import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.TypeData.UserRecord;
import com.pelrara.sync.TSS.TypeData.ValuePair;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.ContentManager;
import com.pelrara.sync.caf.ForceDeleteStatus;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.DeleteRecordMappingGudRecordIdIfFake;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.SessionInfo;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.util.EnumOnEnumerator;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.UpdateGudRecordBackendTimestamp;
import com.pelrara.sync.util.Base64;
import java.util.ArrayList;
import java.util.Collection;
import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.CoreEngine.RetrieveObject;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.util.EnumMinusCached;
import com.pelrara.sync.caf.util.EnumWithCacheIterator;
import com.pelrara.sync.db.queries.SelectDeviceRecordID;
import com.pelrara.sync.db.queries.SelectDeviceRecordIDChangeData;
import com.pelrara.sync.dca.CGudRecordDetails;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.db.queries.SelectDeviceRecordToGudMapping;
import com.pelrara.sync.TSS.Action.ActionConstants.SyncProtocol;
import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSManager;
import com.pelrara.sync.TSS.AdaptiveInitialSync.AISManager;
import com.pelrara.sync.TSS.AdaptiveInitialSync.AISState;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.Filters.FilterCacheEngine;
import com.pelrara.sync.TSS.Filters.FilterCacheEngine.Bounds;
import com.pelrara.sync.TSS.Filters.FilterNode;
import com.pelrara.sync.db.GudSelect.ResultRow;
import java.util.Locale;
import com.pelrara.sync.TSS.Filters.EvaluateVal;
import com.pelrara.sync.TSS.Filters.FilterCachedObject;
import com.pelrara.sync.TSS.TSSDataTypes.IRecordIDStringTooLongException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.queries.GudSelectOODEmailsInAllFolders;
import com.pelrara.sync.db.queries.GudSelectOODEmailsInFolderFetchFirst;
import com.pelrara.sync.db.queries.GudSelectOODPimRecords;
import com.pelrara.sync.db.queries.GudSelectOODPimRecordsOrderByGudRec;
import com.pelrara.sync.db.queries.GudSelectSoftDeletesForType;
import com.pelrara.sync.db.queries.GudSelectSoftDeletesInFolder;
import java.util.Calendar;
import java.util.Date;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.db.queries.CleanupGudTimestampCompletedDeletesForGudRecordID;
import com.pelrara.sync.db.queries.DeleteGudTimestampByID;
import com.pelrara.sync.db.queries.DeleteRecordMappingByGUDRecordIDAndDevice;
import com.pelrara.sync.db.queries.InsertGudTimestamp;
import com.pelrara.sync.db.queries.InsertRecordMapping;
import com.pelrara.sync.db.queries.SelectDevicesOOD;
import com.pelrara.sync.db.queries.SelectModTimeInBE;
import com.pelrara.sync.db.queries.UpdateGudTimestamp;
import com.pelrara.sync.db.queries.UpdateRecordMapping;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteMove;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.db.queries.ClearRecordMappingTaggedForSlowSync;
import com.pelrara.sync.db.queries.SelectDevicesWithGudRecord;
import com.pelrara.sync.db.queries.UpdateGudTimestampForDelete;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteData;
import com.pelrara.sync.servlet.ActiveSyncConstants;
import com.pelrara.sync.util.ConfigurationPatternCache;
import java.util.regex.Pattern;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.db.queries.SelectDeviceRecordIDChangeDataDeviceSyncTimestamp;
import com.pelrara.sync.db.queries.SelectLGUIDFromGUID;
import com.pelrara.sync.db.queries.UpdateChangeDataInDevice;
import com.pelrara.sync.db.queries.UpdateRecordMappingForUpToDate;
import com.pelrara.sync.db.queries.UpdateTimeSyncChangeDataInDevice;
import com.pelrara.sync.db.queries.UpdateTimeSyncChangeDataRecordMappingInDevice;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteDataMove;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteDataRead;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteDataReadMove;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteRead;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteReadMove;
import com.pelrara.sync.db.queries.UpdateTimeSyncRecordMappingInDevice;
import com.pelrara.sync.push.alerts.AlertData;
import com.pelrara.sync.push.alerts.AlertManager;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.Util.SessionNotFoundException;
import com.pelrara.sync.caf.SyncTypeNotConfiguredException;
import com.pelrara.sync.caf.SyncTypeNotSupportedException;
import com.pelrara.sync.db.queries.InsertSyncTimestampFolder;
import com.pelrara.sync.db.queries.SelectSyncTimestampFolder;
import com.pelrara.sync.db.queries.UpdateSyncTimestampFolder;
import com.pelrara.sync.push.ChangeProcessor;
import com.pelrara.sync.util.RequeueSyncException;
import java.util.concurrent.atomic.AtomicBoolean;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.DominoDeviceProfileAccess;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionMgr;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.UpdateDevicePreference;
import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSState;
import com.pelrara.sync.caf.util.EnumDeletes;
import com.pelrara.sync.db.queries.SelectAdaptiveFilterSyncMails;
import com.pelrara.sync.db.queries.SelectDataReapRecords;
import com.pelrara.sync.db.queries.SelectFoldersSyncing;
import com.pelrara.sync.db.queries.SelectOneAdaptiveFilterSyncMailsRemaining;
import com.pelrara.sync.db.queries.UpdateEmailRecordMappingSetOODForAFS;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionException;
import com.pelrara.sync.TSS.AppSrv.ActionServerMgr;
import com.pelrara.sync.db.queries.GudSelectValuesForMoveUndo;
import com.pelrara.sync.db.queries.GudSelectValuesForReadOnlyChange;
import com.pelrara.sync.db.queries.SelectChangeData;
import com.pelrara.sync.db.queries.UpdateRecordMappingFolderGudRec;
import com.pelrara.sync.TSS.CoreEngine.CoreEngine;
import com.pelrara.sync.db.queries.SelectFullItemRecordInfo;
import com.pelrara.sync.db.queries.SelectTsGudTimestampByRole;
import com.pelrara.sync.TSS.Action.ActionCreateFakeDelete;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.SelectGUIDFromAccountIdLGUID;
import com.pelrara.sync.db.queries.UpdateAndTagRecordMapping;
import java.util.NoSuchElementException;

/**
 * One instance carries its own session bookkeeping and caches, and shares the static content
 * manager with every other instance. Most public entry points call startSession themselves before
 * they talk to the content manager, so a caller does not have to open a session first.
 */
public class CafDB extends CoreDB {

    private static final String LIMIT_NAME_AIS             = "AIS";
    private static final String LIMIT_NAME_USER_LIMIT      = "UserLimit";
    private static final String LIMIT_NAME_USER_ACCUMULATED= "UserAccumulated";
    private static final String LIMIT_NAME_DEVICE_FILTER   = "DeviceFilter";
    /**
     * A single static ContentManager serves all instances. Calls are told apart only by the
     * cafToken and the MappedURI passed with each call.
     */
    private static final ContentManager m_CM                   = new ContentManager();

    /**
     * Stays null when the no-argument constructor is used. Otherwise it is built from the session
     * string and passed to every content-manager call and to each MappedURI that startSession
     * creates.
     */
    protected final CAFSessionToken cafToken;
    /**
     * Holds the keys (uri text followed by "./type/folder") whose getUpdates pass has been
     * committed. While a key is in this set, startSession does not pull updates again for it
     * unless a forced pass is requested.
     */
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
    /**
     *  Sessions started via a start session call.  
     */
    private final Set<String> startedSessions = Collections.synchronizedSet(new HashSet<String>());
    /**
     * startedSessions that are not committed.  
     */
    private final Set<String> uncommittedSessions = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Holds the keys for which a forced getUpdates pass on the first retrieve has been committed.
     * startSession uses it so that each key is forced at most once until the instance is
     * discarded.
     */
    private final Set<String> getUpdatesForcedOn1stRetr = Collections.synchronizedSet(new HashSet<String>());  
    /**
     * Holds forced-pass keys that are still waiting for commit(). That call moves them into
     * getUpdatesForcedOn1stRetr.
     */
    private final Set<String> uncommittedGetUpdatesForcedOn1stRetr = Collections.synchronizedSet(new HashSet<String>());  
    
    /**
     * Holds the LGUIDs that getDataItems failed to return during a regular retrieve. Both retrieve
     * paths skip these rows from then on unless the row is logically deleted, so an item the
     * server keeps refusing does not block every package.
     */
    private final Set<Long> ungettableLGUIDs = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Copied from the session in retrieveRecords. makeUserRecord empties a field that carries
     * option flag 5 only while this is true.
     */
    private boolean  serverSends = false;

	/**
	 * Maps an "infoType/folder" key to the monitor object of a pending alertSync run. A key that
	 * is present means its asynchronous dinky sync has not finished yet, and pollAlertedSync waits
	 * on the mapped object.
	 */
	final Map<String, Object> asynchronousStartSessionFlags = new HashMap<String, Object>();
	/**
	 * Holds the alertSync runnables that were held back because another key was already pending.
	 * Each finishing runnable queues the first one of these to the thread pool.
	 */
	final LinkedList<Runnable> waitingStartSessionRunnables = new LinkedList<Runnable>();
	
    // cached results of gud selects, keyed by key string
    private final Map<String, List<GudSelect.ResultRow>[]> gudSelectResultCache = Collections.synchronizedMap(new HashMap<String, List<GudSelect.ResultRow>[]>());
    /**
     * Holds the GUD record IDs reported through updateTimeSyncWithTimeSent. retrieveOODRecords
     * drops cached rows for these IDs, because their mapping has already been written.
     */
    private final Set<Long> mappedLGUIDS = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Holds the device record IDs reported through updateSyncTime, meaning the device has
     * acknowledged them. Cached retrieve rows carrying one of these IDs are removed on the next
     * pass.
     */
    private final Set<String> ackedDeviceRecordIDs = Collections.synchronizedSet(new HashSet<String>());
    /**
	 * when this flag is set to true, check again for outbox folder to see, if it needs force refresh
	 */
    private boolean hadUpdateOnOutbox = false;
    // Cached gudRecordId of the Trash folder (looked up by role 5); 0 until it has been found.
    private long gudRecordIdTrash = 0L;
    /*
	 * folder to forced folder refresh
	 */
    private final Map<String, Boolean> needToForceFolderRetrieveOnOutboxSync = Collections.synchronizedMap(new HashMap<String, Boolean>(3));

    /**
     * Tracks the record ids of records that are out of date.
     */
    private final Set<GUDRecordID> outOfDateLGUIDs;

    // fields that are kept blank on the server and whose changes are managed here
    private static Set<FieldID> s_contactsExtraBlankFieldsSet = null;
    /**
     * Built together with the contacts set by initializeExtraBlankFieldSets, and only on the first
     * call to getExtraBlankFields.
     */
    private static Set<FieldID> s_emailExtraBlankFieldsSet = null;

    static {
        // Runs once when the class loads. It logs at FINEST and leaves both blank-field sets
        // unset, so their field IDs are looked up lazily on first use, after the field tables can
        // be read.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "<init>", 222, 0, "Finished Starting CAF Admin...");
        }
        // Both sets start as null. A null contacts set is the signal that
        // initializeExtraBlankFieldSets still has to build them.
        s_contactsExtraBlankFieldsSet = null;
        s_emailExtraBlankFieldsSet = null;
    }
  
  /**
  Constructor
  <P>
  */
  public CafDB()
  {
      // Outbox and Sent items always start as not-yet-forced. checkAndUpdateFolderState flips each
      // entry to TRUE exactly once after an Outbox change, and Inbox joins the map only when the
      // configuration flag is on.
      needToForceFolderRetrieveOnOutboxSync.put("Outbox", Boolean.FALSE);
      needToForceFolderRetrieveOnOutboxSync.put("Sent items", Boolean.FALSE);
      if (Configuration.NTS_TSS_FORCE_INBOX_RETRIEVE_ON_OUTBOX_SYNC.getBoolean()){
          needToForceFolderRetrieveOnOutboxSync.put("Inbox", Boolean.FALSE);
      }
      // The set is synchronized because insert, update, move and meeting-response paths all add to
      // it, and the base class queries and removes entries.
      this.outOfDateLGUIDs = Collections.synchronizedSet(new HashSet<GUDRecordID>());
      // With no session token, every content-manager call from this instance passes null as the
      // token.
      cafToken = null;
  }

  /**
   * Associates a CAF session token with the given session.
   * @param sess
   */
  public CafDB(String sess)
  {
      // Same folder seeding as the no-argument constructor, so outbox-triggered forcing behaves
      // the same for session-bound instances.
      needToForceFolderRetrieveOnOutboxSync.put("Outbox", Boolean.FALSE);
      needToForceFolderRetrieveOnOutboxSync.put("Sent items", Boolean.FALSE);
      if (Configuration.NTS_TSS_FORCE_INBOX_RETRIEVE_ON_OUTBOX_SYNC.getBoolean()){
          needToForceFolderRetrieveOnOutboxSync.put("Inbox", Boolean.FALSE);
      }
      this.outOfDateLGUIDs = Collections.synchronizedSet(new HashSet<GUDRecordID>());
      // The token is built once here and reused for every content-manager call this instance
      // makes.
      cafToken = new CAFSessionToken(sess);
  }

  /**
   * instantiate the static blank fields sets the first time they are needed.
   */
  private static void initializeExtraBlankFieldSets() throws PersistenceException {
      // The contacts set is published last, from a fully built temporary set, so a non-null value
      // means this method has already run to the end. If a getFieldID call throws before that
      // point, the contacts set stays null and the next call rebuilds both sets.
      if (s_contactsExtraBlankFieldsSet != null) {
          return;
      } // else
      
      // Each name is turned into a FieldID through CoreDB.getFieldID, which can throw
      // PersistenceException. The resulting set lists the email fields that getExtraBlankFields
      // reports for the email type.
      s_emailExtraBlankFieldsSet = new HashSet<FieldID>();
      s_emailExtraBlankFieldsSet.add(CoreDB.getFieldID("!Attachment"));
      s_emailExtraBlankFieldsSet.add(CoreDB.getFieldID("EMail CC"));
      s_emailExtraBlankFieldsSet.add(CoreDB.getFieldID("EMail BCC"));
      s_emailExtraBlankFieldsSet.add(CoreDB.getFieldID("EMail To"));
      s_emailExtraBlankFieldsSet.add(CoreDB.getFieldID("EMail From"));
      s_emailExtraBlankFieldsSet.add(CoreDB.getFieldID("EMail Subject"));
      s_emailExtraBlankFieldsSet.add(CoreDB.getFieldID("EMail Text"));
      s_emailExtraBlankFieldsSet.add(CoreDB.getFieldID("Email Html Text"));
      s_emailExtraBlankFieldsSet.add(CoreDB.getFieldID("EMail Orig Date"));
      s_emailExtraBlankFieldsSet.add(CoreDB.getFieldID("EMail Sensitivity"));
      s_emailExtraBlankFieldsSet.add(CoreDB.getFieldID("EMail Expires Date"));
      s_emailExtraBlankFieldsSet.add(CoreDB.getFieldID("EMail In-Reply-To"));
      s_emailExtraBlankFieldsSet.add(CoreDB.getFieldID("EMail Priority"));

      // The contacts fields are collected in a local set and assigned only at the end, so no
      // caller sees a half-filled contacts set. Names added twice collapse into one entry, because
      // the target is a HashSet.
      Set<FieldID> temp = new HashSet<FieldID>();      
      temp.add(CoreDB.getFieldID("Company"));
      temp.add(CoreDB.getFieldID("Work Phone"));
      temp.add(CoreDB.getFieldID("Home Phone"));
      temp.add(CoreDB.getFieldID("E-Mail"));
      temp.add(CoreDB.getFieldID("Department"));
      temp.add(CoreDB.getFieldID("Position"));
      temp.add(CoreDB.getFieldID("Address"));
      temp.add(CoreDB.getFieldID("City"));
      temp.add(CoreDB.getFieldID("State"));
      temp.add(CoreDB.getFieldID("ZipCode"));
      temp.add(CoreDB.getFieldID("Country"));
      temp.add(CoreDB.getFieldID("Work Phone"));
      temp.add(CoreDB.getFieldID("Home Phone"));
      temp.add(CoreDB.getFieldID("Fax"));
      temp.add(CoreDB.getFieldID("Work Fax"));
      temp.add(CoreDB.getFieldID("Home Fax"));
      temp.add(CoreDB.getFieldID("Mobile Phone"));
      temp.add(CoreDB.getFieldID("Cell Phone"));
      temp.add(CoreDB.getFieldID("Car Phone"));
      temp.add(CoreDB.getFieldID("Pager"));
      temp.add(CoreDB.getFieldID("E-Mail"));
      temp.add(CoreDB.getFieldID("E-Mail2"));
      temp.add(CoreDB.getFieldID("Url"));
      temp.add(CoreDB.getFieldID("Notes"));
      temp.add(CoreDB.getFieldID("Organization"));      
      // Assigning this field marks initialization as complete for the check at the top of the
      // method.
      s_contactsExtraBlankFieldsSet = temp;      
  }
  

  /**
   * overrides getExtraBlankFields to special case the handling of blank-able
   * fields for email and contacts.
   */
  @Override
  public final Set<FieldID> getExtraBlankFields(int typeID) throws PersistenceException {  
      // The sets are built on demand here, so a field-table read failure surfaces to the caller as
      // PersistenceException instead of failing class loading.
      initializeExtraBlankFieldSets();
      
      // Email and contact types get the sets built in this class. Every other type falls back to
      // the CoreDB answer.
      switch (typeID) {
              case ActionConstants.FIELD_TYPE_EMAIL_ID:
                  return s_emailExtraBlankFieldsSet;
              case ActionConstants.FIELD_TYPE_CONTACT_ID:
                  return s_contactsExtraBlankFieldsSet;
              default:
                  return super.getExtraBlankFields(typeID);
      }
  }  
    
  
    /**
     * Converts a timestamp to a TSSDate in seconds.
     * @param date
     * @return
     */
    private TSSDate toTSSDate(Timestamp date)
    {
        // Integer division drops the milliseconds. For example, 1 700 000 000 999 ms becomes 1 700
        // 000 000 seconds.
        return new TSSDate(date.getTime() / 1000);
    }
    
    /**
     * updateGudTimestamp
     * @param accountId
     * @param typeFieldID
     * @param folderFieldID
     * @param modTimeInGud
     * @param modTimeInDevice
     * @param modTimeInBE
     * @param logicalDel
     * @param hashcode
     * @param shortValue
     * @param gudRecordId
     * @param values
     * @param optionValues
     * @param sessionInfo
     * @param deleteFlag
     * @param oldRecord
     * @param gudCaches
     * @param folderGudRecordId
     */
    @Override
    protected final int updateGudTimestamp(TSSAccountID accountId,
        FieldID typeFieldID,
        FieldID folderFieldID,
        TSSDate modTimeInGud,
        TSSDate modTimeInDevice,
        long modTimeInBE,
        int logicalDel,
        int hashcode,
        byte []shortValue,
        long gudRecordId,
        List<ValuePair> values,
        List<String[]> optionValues,
        SessionInfo sessionInfo,
        boolean deleteFlag,
        UserRecord oldRecord,
        long[] gudCaches,
        long folderGudRecordId
        ) throws PersistenceException  {

        // Set when a status is a ForceDeleteStatus, or on the update path when the error code is
        // 2. The GUD row is then marked deleted after the status loop.
        boolean markForDelete = false;
        // Cleared when a status has error code 103. The non-delete path then skips the base-class
        // GUD update, so the stored row stays as it was.
        boolean updateFolder = true;
        
        // The folder name is needed only for the Outbox check and for logging.
        String folder = OreDB.fieldIDToFieldName(folderFieldID);
      
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 551, 0,
                    "Applying update gudRecordId " + gudRecordId + " in folder " +folder + " with folderGudRecordId "+folderGudRecordId );
        }
        // Only an exact "Outbox" match counts here (insertGudTimestamp compares without case). The
        // flag makes later retrieves of the tracked folders force one getUpdates pass each.
        if ("Outbox".equals(folder)){
            this.hadUpdateOnOutbox = true;
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 557, 0, "hasUpdateOnOutbox = "+this.hadUpdateOnOutbox);
        }
        
        // when the user is uploading information, get updates are not requested
        MappedURI uri = sessionInfo.isSyncFromDeviceToServer()? startSession(accountId, typeFieldID,  folderFieldID, false, false, sessionInfo) : startSession(accountId, typeFieldID, folderFieldID, getDoGetUpdates(sessionInfo), false, sessionInfo);
        // A null uri means MappedURI rejected the type as not supported. The change is then stored
        // only through the base class, with deleteFlag passed as false.
        if (uri == null){
            return super.updateGudTimestamp(accountId, typeFieldID, folderFieldID,
              modTimeInGud, modTimeInDevice, modTimeInBE, logicalDel, hashcode, shortValue,
              gudRecordId, values, optionValues, sessionInfo, false, oldRecord, gudCaches, folderGudRecordId);
        }
        
        
        // The return value stays 0 on the deleteFlag path and whenever updateFolder is cleared.
        // Only the base-class update at the end of the update path sets it.
        int numUpdates = 0;
        long lguid = 0;
        // With deleteFlag set, the values are sent as a new item (action type 1). A fresh GUD row
        // is then inserted under the LGUID taken from the status, instead of updating gudRecordId.
        if (deleteFlag) {
            try{
                // makeSyncObj asserts that modTimeInDevice is not null, so callers must always
                // supply a device time here.
                SyncObj adobj = makeSyncObj(values, optionValues, (short) 1, typeFieldID, folderFieldID , modTimeInDevice, null);
                IEnumObject src = oneItemEnum(adobj);
                IEnumObject eo = null;
                try {
                    // A CAFException is wrapped in UpdateException. The catch further down logs it
                    // and rethrows it.
                    eo = m_CM.putUpdates(cafToken, uri, src);
                }
                catch (CAFException e) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 595, 0, "Fail to putUpdates on Caf");
                    }
                    throw new UpdateException("Fail to putUpdates on Caf", e);
                }
                // EnumIterator reads the returned statuses in batches of up to 15. A CAFException
                // while reading turns into SessionNotFoundException, which the generic catch below
                // swallows.
                Iterator<?> i = new CafDB.EnumIterator(eo);       
                while( i.hasNext() ) {
                    final  Status s = (Status)i.next();
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 602, 0, "Update status = " + s);
                    }
                    // A status with error code 102 puts the original record in the out-of-date
                    // set, so the base class sends the server's copy back to the device.
                    if (s.getErrorCode()==102) {
                        addOutOfDateGudRecordIDs(new GUDRecordID(gudRecordId));                        
                    } else if (s.getErrorCode() == 103) {
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 609, 0, "No changes acted on in this calendar sync - do not update database");                        
                        updateFolder = false;
                    }
                    // User messages are collected from every status before it is checked, so a
                    // failing status still reports its message.
                    sessionInfo.addUserMessage(s.getUserMessage());
                    // On this path any status that is not OK aborts the call, including error code
                    // 2, which the update path tolerates.
                    if (!s.isOK()) {
                        throw new SendActionExceptionException("Caf !Status.isOK() for putUpdates", s.isAlreadyLogged());
                    } else {
                        // Each OK status overwrites lguid and modTimeInBE, so with several
                        // statuses the last one wins. A missing mod time becomes 0.
                        lguid = s.getLGUID();
                        modTimeInBE = s.getLastModifiedTime() != null ? s.getLastModifiedTime().getTime() : 0;                

                        // After a forced delete, the GUD row under the status LGUID is marked
                        // deleted at once, and the insert below is skipped through markForDelete.
                        if (s instanceof ForceDeleteStatus) {
                            markForDelete = true;                                
                            addOutOfDateGudRecordIDs(new GUDRecordID(gudRecordId));                        
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 626, 0,
                                "ForceDeleteStatus so getting rid of fake guid that was created. (since not needed, we are in delete/mod conflict.");
                            updateGudTimestampForDelete(accountId, new GUDRecordID(s.getLGUID()), TSSDate.TSSDATE0, modTimeInGud, typeFieldID, folderFieldID, true, sessionInfo, false);
                        }
                        // Extra statuses describe other records that the backend changed along
                        // with this one. Their backend times are stored and they may be
                        // re-evaluated for other devices.
                        if (s.getExtraStatus() != null) updateGudRecordFromExtraStatus(sessionInfo, s.getExtraStatus());
                    }
                }                
            
                // a forced delete already removed the fake gud record, so only insert one otherwise
                if (!markForDelete) {
                    // Serializes the values into the short-value bytes stored with the new GUD
                    // row.
                    byte buf[] = this.getSerializeForGud(values, typeFieldID);
                    // Calls the base-class insert directly, so this class's override does not send
                    // the item to the content manager a second time. The new row is keyed by the
                    // LGUID from the status.
                    long insertGudID = super.insertGudTimestamp(accountId, lguid, typeFieldID, folderFieldID,
                                                                modTimeInGud, modTimeInDevice, 0, false, buf, 0, sessionInfo, values, optionValues, gudCaches, 0L, null);
                    // Every device filter is evaluated, since no device is excluded. Action type
                    // and type of change are both 2, and the server-to-device flag is false.
                    evaluateItemForEachFilterExcept(typeFieldID, OreDB.fieldIDToFieldName(typeFieldID),folderFieldID, new GUDRecordID(insertGudID), sessionInfo, gudCaches,
                            modTimeInGud.getTime(), (short) 2, (short) 2, null,
                            adobj.getParentFolderLguid(), adobj.getLGUID(), null, false, false, null);
                }

            } catch (SendActionExceptionException e) {
                // Rethrown unchanged so that the caller sees the original status failure and its
                // alreadyLogged flag.
                throw e;
                 
            } catch (UpdateException e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 666, 0, "UpdateException will be rethrown.", e);
                }
                throw e;
            }
            catch( CanceledSyncException cse)         {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 671, 0, cse);
                }
            }
            catch(Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 675, 0, e);
                }
            }
        } else {
            
            try{                                
                // Builds an action type 2 SyncObj with LGUID gudRecordId. With the
                // only-changed-fields setting on, only values that differ from oldRecord are sent.
                SyncObj adobj = generateUpdateSyncObject(values, optionValues, gudRecordId, typeFieldID, folderFieldID, modTimeInDevice, oldRecord);
                IEnumObject src = oneItemEnum(adobj);
                IEnumObject eo = null;
                if (src != null) {
                    try {
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 690, 0, "putUpdate for lguid="+gudRecordId);
                        // Only one item is sent per call, so the status loop normally handles a
                        // single status plus any extra statuses.
                        eo = m_CM.putUpdates(cafToken, uri, src);
                    }
                    catch (CAFException e) {
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 695, 0, "Fail to putUpdates on Caf");
                        throw new UpdateException("Fail to putUpdates on Caf", e);
                    }
                    Iterator<?> i = new CafDB.EnumIterator(eo);       
                    while( i.hasNext() ) {
                        final  Status s = (Status)i.next();
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 702, 0, "Update status = " + s);
                        // If the stored record was already out of date, it is flagged again
                        // whatever the status code, so the device receives the server's merged
                        // version.
                        if (oldRecord != null && oldRecord.getOutOfDate()) {
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 705, 0, "Update to a outofdate record, send update to device");
                            addOutOfDateGudRecordIDs(new GUDRecordID(gudRecordId));
                        } else if (s.getErrorCode()==102) {
                            addOutOfDateGudRecordIDs(new GUDRecordID(gudRecordId));
                        } else if (s.getErrorCode() == 103) {
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 717, 0, "No changes acted on in this calendar sync - do not update database");                            
                            updateFolder = false;
                        }
                        sessionInfo.addUserMessage(s.getUserMessage());
                        if (!s.isOK()) {
                            // Error code 2 is the only failure tolerated here. It turns into a
                            // delete of the local record instead of an exception.
                            if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 724, 0, "Update failed  - status " + s);
                            
                            if (2 != s.getErrorCode()) {
                                throw new SendActionExceptionException("Caf !Status.isOK() for putUpdates. s=" + s, s.isAlreadyLogged());
                            }                        
                            markForDelete = true;
                        }
                        // The LGUID is taken even from a failed status with code 2, and
                        // ForceDeleteStatus below flags that LGUID as out of date.
                        lguid = s.getLGUID();
                        
                        // a status without a mod time falls back to 0, which may cause a resync to the client
                        if (s.getLastModifiedTime() != null ) {
                            modTimeInBE = s.getLastModifiedTime().getTime();
                        } else {
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 749, 0, "Status:"+s+" doesn't have mod time, defaulting to 0.  This may cause the item to be resynced back down to the client." );
                            modTimeInBE = 0;
                        }                        

                        // Unlike the delete path, a forced delete here only sets flags. The GUD
                        // row is marked deleted once, after the loop.
                        if (s instanceof ForceDeleteStatus) {                                
                            markForDelete = true;
                            addOutOfDateGudRecordIDs(new GUDRecordID(lguid));                            
                        }
                        // A device-side move shows up as a parent folder that differs from the
                        // stored one. Other devices then get their mappings updated, with the mod
                        // time in seconds, for example 1 700 000 000 123 ms becomes 1 700 000 000.
                        if (oldRecord != null && oldRecord.getFolderRecordID().getValue() != adobj.getParentFolderLguid()) {
                            // the item was moved to another folder on the device
                            updateMapsForMoveForOtherDevices(s.getLGUID(), oldRecord.getFolderRecordID().getValue(), modTimeInBE / 1000, 
                                                             sessionInfo, typeFieldID, folderFieldID, adobj.getParentFolderLguid(), modTimeInBE);
                            
                        }
                        // Extra statuses are applied after the main status, so their backend times
                        // are written on top of anything the main update changed.
                        if (s.getExtraStatus() != null) updateGudRecordFromExtraStatus(sessionInfo, s.getExtraStatus());
                    }
                }
            } catch (UpdateException e) {
                // Content-manager failures that were wrapped as UpdateException are logged at
                // SEVERE and rethrown to the caller.
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 779, 0, "UpdateException will be rethrown.", e);
                }
                throw e;
            }
            catch( CanceledSyncException cse)         {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 784, 0, cse);
                }
            }
            catch(Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 788, 0, e);
                }
    		}
            
            // Runs the base-class update with a null short value and deleteFlag false. The count
            // it returns becomes the method's result.
            if (updateFolder) {
                numUpdates = super.updateGudTimestamp(accountId, typeFieldID, folderFieldID,
                                                      modTimeInGud, modTimeInDevice, modTimeInBE, logicalDel, hashcode, null ,
                                                      gudRecordId, values, optionValues, sessionInfo, false, oldRecord, gudCaches, folderGudRecordId);                                                      
            }
            
            
        }

        // The local row is marked deleted through this class's override with doPutUpdates false.
        // Because a uri exists here, that override also sends a hardDelete for the record.
        if (markForDelete) {
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 801, 0, "ForceDeleteStatus was returned so marking for delete");                                                        
            updateGudTimestampForDelete(accountId, new GUDRecordID(gudRecordId), TSSDate.TSSDATE0, modTimeInGud, typeFieldID, folderFieldID, true, sessionInfo, false);                
            try {
                // Removes the record mapping only if it is a fake mapping. Running out of database
                // connections is logged at INFO and otherwise ignored here.
                DeleteRecordMappingGudRecordIdIfFake.execute(accountId.getValue(), gudRecordId);
            } catch (DBConnectionsAllUsedException e) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 810, 0, e);
                }
            }
        }
        
        return numUpdates;
        
    }

	/**
	 * Called for every status that carries extra statuses. Each extra status must have a
	 * last-modified time, because the time is read without a null check.
	 */
	private void updateGudRecordFromExtraStatus(final SessionInfo sessionInfo, List<Status> extraStatusList)
			throws PersistenceException {
		for (Status so : extraStatusList) {
			// Stores the backend time in milliseconds for the extra record's GUD row.
			UpdateGudRecordBackendTimestamp.execute(so.getLastModifiedTime().getTime(),
					sessionInfo.getAccountIDLong(), so.getLGUID());
			// Re-evaluation is only needed when the status asks for it and the user has more than
			// one device. The current device is excluded because it caused the change.
			if (so.getExtraStatusSyncsToOtherDevices() && sessionInfo.getDeviceFilterMap().getNumberOfDevices() > 1) {
				final DeviceID thisDevice = sessionInfo.getDeviceID();
				GudSelect gs = new GudSelect();
				// The mask passed to select chooses which row columns are filled. The code below
				// reads the type, folder, GUD IDs and the three cache columns.
				gs.select(491544L);
				gs.whereAccountId(sessionInfo.getAccountIDLong());
				gs.whereGudRecordId(so.getLGUID());
				// Forces the primary-key index of the GUD timestamp table, since the lookup is by
				// account and record ID.
				gs.useIndexForTable(0, "@derbyconstraintgs(PK_TS_GUD_TSTAMP)");
				gs.execute();
				GudSelect.ResultRow r = gs.nextRow();
				// If the extra record has no GUD row, no filter evaluation happens, but its
				// backend time has already been written above.
				if (r != null) {
					// The three cache columns go into an array in the same order that
					// evaluateItemForEachFilterExcept and FilterCachedObject read them.
					final long[] gudCaches = new long[3];
					gudCaches[0] = r.tsCache1;
					gudCaches[1] = r.tsCache2;
					gudCaches[2] = r.tsCache3;
					// Re-evaluate the item for the other devices' filters in write mode.
					evaluateItemForEachFilterExcept(new FieldID(r.tsTypeFieldId),
							OreDB.fieldIDToFieldName(new FieldID(r.tsTypeFieldId)), new FieldID(r.tsFolderFieldId),
							new GUDRecordID(so.getLGUID()), sessionInfo, gudCaches, so.getLastModifiedTime().getTime(),
							(short) 2, (short) 2, thisDevice,
							r.tsFolderGudRecordId, r.tsGudRecordId, null, true, false, null);
				}
			}
		}
	}

	/**
	 * Returns the GUD record ID under which the item was stored. This is the LGUID from the last
	 * status, or the incoming seq when no status changed it.
	 */
	@Override
	protected final long insertGudTimestamp(TSSAccountID accountID, long seq, FieldID typeFieldID,
			FieldID folderFieldID, TSSDate modTimeInGud, TSSDate modTimeInDevice, long modTimeInBE, boolean short_value,
			byte[] buf, int hashcode, SessionInfo sessionInfo, List<ValuePair> values, List<String[]> optionValues,
			long[] gudCaches, long folderGudRecID, boolean[] forceDelete) throws PersistenceException {
		// Set only for Outbox items when the session says the local insert should be skipped. The
		// item is then sent to the server but gets no local GUD row.
		boolean skipGudInsert = false;
		// Types without an SCA id are neither sent nor stored, and the method returns 0.
		if (ValuePair.gudFieldIDToSCAIDforType(typeFieldID) == -1) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 908, 0,
						"typeFieldID=" + OreDB.fieldIDToFieldName(typeFieldID));
			return 0;
		}
		final String folder = OreDB.fieldIDToFieldName(folderFieldID);
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 913, 0,
					"typeFieldID=" + OreDB.fieldIDToFieldName(typeFieldID) + ", folder=" + folder);
		// The comparison ignores case here, so "outbox" also sets hadUpdateOnOutbox.
		if ("Outbox".equalsIgnoreCase(folder)) {
			hadUpdateOnOutbox = true;
			skipGudInsert = sessionInfo.shouldGudInsertBeSkipped(ValuePair.gudFieldIDToSCAIDforType(typeFieldID),
					folder);
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 921, 0,
						"hadUpdateOnOutbox=" + hadUpdateOnOutbox + ", skipGudInsert=" + skipGudInsert);
		}
		boolean markForDelete = false;
		// Set only when a ForceDeleteStatus belongs to a create action. The new row is then marked
		// deleted through the base class without another content-manager call.
		boolean forceDeleteCreateStatus = false;
		// Updates are pulled only when the sync is not device-to-server and getDoGetUpdates allows
		// it, the same rule that updateGudTimestamp spells out as two calls.
		final MappedURI uri = startSession(accountID, typeFieldID, folderFieldID,
				!sessionInfo.isSyncFromDeviceToServer() && getDoGetUpdates(sessionInfo), false, sessionInfo);
		// A null uri means the type is not supported by the content manager. The item is stored
		// locally with a backend time of 0.
		if (uri == null) {
			return super.insertGudTimestamp(accountID, seq, typeFieldID, folderFieldID, modTimeInGud, modTimeInDevice,
					0, short_value, buf, hashcode, sessionInfo, values, optionValues, gudCaches, folderGudRecID,
					forceDelete);
		}
		try {
			IEnumObject src = generateInsertSyncObject(values, optionValues, typeFieldID, folderFieldID,
					modTimeInDevice);
			IEnumObject eo = null;
			try {
				// Commit any open transaction before calling the content manager.
				if (TransactionManager.isTransactionStarted())
					TransactionManager.commitTransaction();
				eo = m_CM.putUpdates(cafToken, uri, src);
			} catch (CanceledSyncException canceledSyncEx) {
				throw canceledSyncEx;
			} catch (CAFException e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 960, 0,
							"Fail to putUpdates on Caf");
				// Wrapped so that the outer catch logs the failure and rethrows it as
				// UpdateException.
				throw new UpdateException("Fail to putUpdates on Caf", e);
			}
			Iterator<?> i = new EnumIterator(eo);
			while (i.hasNext()) {
				Status s = (Status) i.next();
				// Error code 102 flags the newly assigned LGUID as out of date, so the device
				// receives the server's version of its own insert.
				if (s.getErrorCode() == 102)
					addOutOfDateGudRecordIDs(new GUDRecordID(s.getLGUID()));
				sessionInfo.addUserMessage(s.getUserMessage());
				if (!s.isOK()) {
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 976, 0,
								"Insert failed  - status " + s);
					// Any failure other than error code 2 aborts the insert. Code 2 instead stores
					// the row and then marks it for delete.
					if (2 != s.getErrorCode()) {
						throw new SendActionExceptionException(s.getErrorCodeAsText(), s.isAlreadyLogged());
					} else {
						markForDelete = true;
					}
				}
				// The status LGUID replaces seq and becomes both the stored GUD record ID and the
				// return value. For example, seq 0 with status LGUID 5123 stores and returns 5123.
				seq = s.getLGUID();
				// A missing last-modified time is stored as a backend time of 0.
				modTimeInBE = s.getLastModifiedTime() != null ? s.getLastModifiedTime().getTime() : 0L;
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 988, 0,
							"gud id 1=" + seq + ".  Insert STATUS : " + s + ", skipGudInsert=" + skipGudInsert);
				if (s instanceof ForceDeleteStatus) {
					// The backend asked for the item to be deleted.
					if (s.getActionType() == IActionTypes.ACTIONTYPE_CREATE)
						forceDeleteCreateStatus = true;
					markForDelete = true;
					// When the local insert is skipped there is no row to flag, so the out-of-date
					// mark is left out.
					if (!skipGudInsert)
						addOutOfDateGudRecordIDs(new GUDRecordID(s.getLGUID()));
					// Reports the forced delete to the caller through the one-element array, when
					// the caller supplied one.
					if (forceDelete != null)
						forceDelete[0] = true;
				}
				// Extra statuses are applied for every status, before the local row itself is
				// inserted.
				if (s.getExtraStatus() != null)
					updateGudRecordFromExtraStatus(sessionInfo, s.getExtraStatus());
			}
		} catch (CanceledSyncException canceledSyncException) {
			throw canceledSyncException;
		} catch (SendActionExceptionException e) {
			throw e;
		} catch (UpdateException e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 1025, 0,
						"UpdateException will be rethrown.", e);
			throw e;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 1030, 0, e);
		}
		// The base-class insert runs with the real backend time and a null buffer, after every
		// status has been read.
		if (!skipGudInsert) {
			super.insertGudTimestamp(accountID, seq, typeFieldID, folderFieldID, modTimeInGud, modTimeInDevice,
					modTimeInBE, false, null, hashcode, sessionInfo, values, optionValues, gudCaches, folderGudRecID,
					forceDelete);
			// A forced delete on create goes through the base method, so the content manager is
			// not asked again. Other deletes use this class's override, which also sends a
			// hardDelete.
			if (forceDeleteCreateStatus) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 1042, 0,
							"ForceDeleteStatus was returned on create, so marking for delete");
				super.updateGudTimestampForDelete(accountID, new GUDRecordID(seq), TSSDate.TSSDATE0, modTimeInGud,
						typeFieldID, folderFieldID, true, sessionInfo, false);
			} else if (markForDelete) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 1048, 0,
							"Marking for delete");
				updateGudTimestampForDelete(accountID, new GUDRecordID(seq), TSSDate.TSSDATE0, modTimeInGud, typeFieldID,
						folderFieldID, true, sessionInfo, false);
				try {
					// Unlike updateGudTimestamp, running out of connections here is rethrown after
					// logging.
					DeleteRecordMappingGudRecordIdIfFake.execute(accountID.getValue(), seq);
				} catch (DBConnectionsAllUsedException e) {
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 1057, 0, e);
					throw e;
				}
			}
		}
		return seq;
	}

	/**
	 * Each row of ids is {GUDRecordID, uri, type FieldID, folder FieldID}. CafDelete chooses
	 * hardDelete over putUpdates, and the result is true when any status has error code 102.
	 */
	protected boolean doDelete(Object[][] ids, URI uri, boolean CafDelete, SessionInfo sessionInfo) {
		boolean resyncNeeded = false;
		try {
			// Every row becomes an empty delete SyncObj (action type 4), so all rows go to the
			// content manager in one call.
			IEnumObject src = generateDeleteSyncObject(ids);
			try {
				Iterator<?> i;
				if (CafDelete) {
					IEnumObject eo = m_CM.hardDelete(cafToken, uri, src);
					i = new EnumIterator(eo);
				} else {
					IEnumObject eo = m_CM.putUpdates(cafToken, uri, src);
					i = new EnumIterator(eo);
				}
				while (i.hasNext()) {
					Status s = (Status) i.next();
					sessionInfo.addUserMessage(s.getUserMessage());
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "doDelete", 1099, 0,
								"Error code sent down " + s.getErrorCode());
					// Error code 102 asks for a resync and does not throw. Code 2 is ignored, and
					// any other non-OK status aborts the batch.
					if (s.getErrorCode() == 102)
						resyncNeeded = true;
					else if (!s.isOK() && s.getErrorCode() != 2)
						throw new SendActionExceptionException("Caf !Status.isOK() for hardDelete");
				}
			} catch (CAFException e) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "doDelete", 1112, 0,
							"Fail to putUpdates on Caf", e);
				throw new UpdateException("Fail to putUpdates on Caf", e);
			}
		} catch (CanceledSyncException canceledSyncException) {
			throw canceledSyncException;
		} catch (UpdateException e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "doDelete", 1122, 0, e);
			throw e;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "doDelete", 1127, 0, e);
		}
		return resyncNeeded;
	}

	@Override
	protected final void updateGudTimestampForDelete(TSSAccountID accountId, GUDRecordID gUDID, TSSDate modTimeInDevice,
			TSSDate modTimeInGud, FieldID type, FieldID folder, boolean update, SessionInfo sessionInfo,
			boolean doPutUpdates) throws PersistenceException {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestampForDelete", 1158, 0);
		boolean isResyncNeeded = false;
		// The same session rule as updateGudTimestamp: updates are never pulled while the device
		// is pushing its own changes.
		final MappedURI uri = sessionInfo.isSyncFromDeviceToServer()
				? startSession(accountId, type, folder, false, false, sessionInfo)
				: startSession(accountId, type, folder, getDoGetUpdates(sessionInfo), false, sessionInfo);
		// When no uri is available, nothing is sent to the content manager and only the local
		// delete below runs.
		if (uri != null) {
			// With doPutUpdates the delete is sent as an update and may report a conflict.
			// Otherwise it is a hardDelete whose result is ignored.
			if (doPutUpdates) {
				isResyncNeeded = doDelete(new Object[][] { { gUDID, uri, type, folder } }, uri, false, sessionInfo);
				if (isResyncNeeded) {
					// On a conflict the record is flagged out of date instead of being deleted, so
					// the device receives the server copy.
					addOutOfDateGudRecordIDs(gUDID);
				}
			} else {
				doDelete(new Object[][] { { gUDID, uri, type, folder } }, uri, true, sessionInfo);
			}
		}
		// The local GUD delete is skipped only when the content manager reported code 102, so a
		// conflicting record keeps its row.
		if (!isResyncNeeded)
			super.updateGudTimestampForDelete(accountId, gUDID, modTimeInDevice, modTimeInGud, type, folder, update,
					sessionInfo, doPutUpdates);
	}

	@Override
	public final int updateTimeSyncWithTimeSent(GUDRecordID gudRecordID, DeviceID deviceID, DeviceRecordID drid,
			TSSAccountID accountID, FieldID type, FieldID folder) throws PersistenceException {
		// Records the ID so that retrieveOODRecords drops it from the cached result lists on its
		// next pass.
		mappedLGUIDS.add(gudRecordID.getValue());
		return super.updateTimeSyncWithTimeSent(gudRecordID, deviceID, drid, accountID, type, folder);
	}

	@Override
	public final boolean updateSyncTime(TSSAccountID accountId, DeviceRecordID deviceRecordID, DeviceID deviceID,
			int rejectedByDeviceFilter, long typeID, boolean noAssert, boolean onlyOneDevice, boolean succesfulDelete)
			throws PersistenceException {
		// Records the acknowledged device record ID, which makes cached retrieve rows carrying it
		// be removed on the next pass.
		ackedDeviceRecordIDs.add(deviceRecordID.getValue());
		return super.updateSyncTime(accountId, deviceRecordID, deviceID, rejectedByDeviceFilter, typeID, noAssert,
				onlyOneDevice, succesfulDelete);
	}

	/**
	 * Turns value pairs into an ActionDataObj with three parallel lists: field keys, raw values
	 * and charset/encoding strings. Index i of optionValues belongs to pair i.
	 */
	private SyncObj makeSyncObj(List<ValuePair> pairs, List<String[]> optionValues, short type, FieldID infoType,
			FieldID folder, TSSDate modTimeInDevice, UserRecord oldRecord) {
		// A field key is the numeric SCA field when it is not 0, otherwise the pair's SCA field
		// value.
		List<Comparable> fields = new ArrayList<Comparable>();
		List<RawValue> values = new ArrayList<RawValue>();
		List<String> option = new ArrayList<String>();
		long folderLguid = 0;
		String folderName = null;
		boolean readOrReadMoveStatusOnly = false;
		for (int i = 0; i < pairs.size(); i++) {
			ValuePair vp = pairs.get(i);
			// A list of fewer than three pairs that contains field -247 is treated as a read-only
			// (or read-and-move) change. For example, the pairs [-247, -301] qualify.
			if (pairs.size() < 3 && vp.getSCAField() == -247)
				readOrReadMoveStatusOnly = true;
			// The value of field -301 becomes the parent folder LGUID unless the server has moved
			// the item, and the value of field -302 becomes the parent folder name.
			if (vp.getSCAField() == -301) {
				folderLguid = vp.getValue().toLong();
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "makeSyncObj", 1284, 0,
							"found folder unid from list of value pairs. folderLguid = " + folderLguid);
				}
			} else if (vp.getSCAField() == -302) {
				folderName = vp.getValue().toString();
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "makeSyncObj", 1289, 0,
							"found folder name from list of value pairs. folderName = " + folderName);
				}
			}
			if (vp.getSCAField() != 0)
				fields.add(vp.getSCAField());
			else
				fields.add(vp.getSCAFieldValue());
			// The value of field -265 is base64-encoded before sending. makeUserRecord reverses
			// this with guessToUnbase64 on the way back.
			if (vp.getSCAField() == -265) {
				values.add(new RawValue(Base64.encode(vp.getValue().getByteValue()).getBytes()));
			} else
				values.add(vp.getValue());

			// Option strings are built only for indexes that optionValues covers.
			// {"UTF-8","base64"} becomes "UTF-8/base64", two empty parts give "", and a malformed
			// entry that throws also gives "".
			if (i < optionValues.size()) {
				String[] item = optionValues.get(i);
				try {
					if (item[0].equals("") && item[1].equals(""))
						option.add("");
					else
						option.add(item[0] + "/" + item[1]);
				} catch (Exception e) {
					option.add("");
				}
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "makeSyncObj", 1328, 0,
							"Field = " + vp.getSCAFieldValue() + " [" + item[0] + "/" + item[1] + "]");
			}
		}

		// Copies of the three lists go into the data object, so later changes to the local lists
		// do not reach the SyncObj.
		ActionDataObj adObj = new ActionDataObj();
		adObj.setFieldNamesList(new ArrayList<>(fields));
		adObj.setFieldValuesList(new ArrayList<>(values));
		adObj.setCharsetEncodingFieldList(new ArrayList<>(option));

		SyncObj syncObj = new SyncObj();
		// The device time must be present, because it becomes the SyncObj timestamp.
		Assertion.isNotNull(modTimeInDevice);
		syncObj.setTimestamp(new Timestamp(modTimeInDevice.getTimeMillis()));
		syncObj.setData(adObj);
		syncObj.setActionType(type);
		// The information type is the SCA type mapped from the type field ID.
		syncObj.setInformationType(OreDB.fieldIdToScaType(infoType));
		// A folder name found among the values is the parent folder name. For folder-type objects
		// it is also the folder's own name.
		if (folderName != null) {
			if (ActionConstants.FIELD_TYPE_FOLDER_ID == syncObj.getInformationType()) {
				syncObj.setFolderName(folderName);
			}
			syncObj.setParentFolderName(folderName);
		} else {
			// No folder name among the values: use the folder's field name.
			syncObj.setParentFolderName(OreDB.fieldIDToFieldName(folder));
		}

		// If the server has moved the item, use the server's folder instead of the client's.
		if (null != oldRecord && oldRecord.isMoved()
				&& oldRecord.getFolderRecordID().getValue() != folderLguid) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "makeSyncObj", 1365, 0,
						"Server has moved the item, so ignore the client folder (" + folderLguid
								+ ") and use the server folder (" + oldRecord.getFolderRecordID().getValue() + ").");
			folderLguid = oldRecord.getFolderRecordID().getValue();
		}
		syncObj.setParentFolderLguid(folderLguid);

		// Read-only changes set the second flag of setTypeOfChange and updates (type 2) set the
		// first. Inserts and deletes leave the type of change unset.
		if (readOrReadMoveStatusOnly) {
			syncObj.setTypeOfChange(false, true, false, false);
		} else if (type == 2)
			syncObj.setTypeOfChange(true, false, false, false);

		return syncObj;
	}

	/**
	 * Wraps one object, which may be null, in an enumeration for content-manager calls that take
	 * batches.
	 */
	private final IEnumObject oneItemEnum(Object o) {
		Collection<Object> c = new ArrayList<Object>();
		c.add(o);
		return new EnumOnEnumerator(c.iterator());
	}

	/**
	 * Inserts are sent as action type 1 with no old record, so no server-side move correction
	 * applies.
	 */
	private final IEnumObject generateInsertSyncObject(List<ValuePair> values, List<String[]> optionValues,
			FieldID infoType, FieldID folder, TSSDate modTimeInDevice) {
		SyncObj adobj = makeSyncObj(values, optionValues, (short) 1, infoType, folder, modTimeInDevice,
				null);
		return oneItemEnum(adobj);
	}

	/**
	 * Returns null when the only-changed-fields setting is on and no value differs from oldRecord.
	 */
	private final SyncObj generateUpdateSyncObject(List<ValuePair> values, 
	        List<String[]> optionValues, long gudID, FieldID infoType, 
	        FieldID folder, TSSDate modTimeInDevice, UserRecord oldRecord) {
        // Without an old record every value is sent, even when the setting is on.
        if (Configuration.NTS_INTERNAL_CAFDB_PUTUPDATES_ONLY_CHANGED_FIELDS.getBoolean() &&
                oldRecord != null) {
            Map<FieldID,ValuePair> oldValues = oldRecord.getValuePairs();
            List<ValuePair> changedValues = new ArrayList<ValuePair>();
            Iterator<ValuePair> i = values.iterator();
            while (i.hasNext()) {
                ValuePair vp = i.next();
                // Pairs are matched by GUD field ID. A field missing from the old record, or with
                // a value that is not equal, counts as changed.
                ValuePair oldVp = oldValues.get(vp.getGUDFieldID());
                if (oldVp == null || !oldVp.getValue().equals(vp.getValue())) {
                    changedValues.add(vp);
                }
            }
            if (changedValues.isEmpty()) {
                return null;
            }
            // Only the changed pairs go on to makeSyncObj, which still reads optionValues by the
            // new list's indexes.
            values = changedValues;
        }
        SyncObj syncObj = makeSyncObj(values, optionValues, 
                (short) 2, infoType, 
                folder, modTimeInDevice, oldRecord);
        // The LGUID tells the content manager which existing item the update belongs to.
        syncObj.setLGUID(gudID);
        return syncObj;
    }

    /**
     * Each id row becomes a delete SyncObj (action type 4) with no values and a timestamp of a new
     * TSSDate. The type and folder come from row slots 2 and 3.
     */
    private final IEnumObject generateDeleteSyncObject(Object[][] ids) {
        ArrayList<Object> syncObjects = new ArrayList<Object>();
        for (Object[] element : ids) {
            SyncObj syncObj = makeSyncObj(new ArrayList<ValuePair>(), new ArrayList<String[]>(), 
                    (short) 4, (FieldID)element[2], (FieldID)element[3], 
                    new TSSDate(), null);
            // Slot 0 of each row must be a GUDRecordID, because its value becomes the SyncObj
            // LGUID.
            syncObj.setLGUID(((GUDRecordID)element[0]).getValue());
            syncObjects.add(syncObj);
        } 
        return new EnumOnEnumerator(syncObjects.iterator()); 
    }

    /**
     * A shape check only. The length must be a multiple of 4, every byte must be in the base64
     * alphabet, and '=' may appear only as one or two trailing bytes. For example, "QUI=" passes
     * and "QQ=A" fails.
     */
    private static boolean isBase64EncodedGuess(byte[] b) {
        if (0 != (b.length%4)) {
            return false;
        }
        for (int i=0; i<b.length; i++) {
            if ('+' == b[i]) {
                continue;
            }
            if ('/' == b[i]) {
                continue;
            }
            if (b[i] >= '0' && b[i] <= '9') {
                continue;
            }
            if (b[i] >= 'A' && b[i] <='Z') {
                continue;
            }
            if (b[i] >= 'a' && b[i] <='z') {
                continue;
            }
            if ('=' == b[i]) {
                // For "QQ==" the first '=' is at index 2 == length-2 and the next byte is '=', so
                // the check returns true. In "Q=Q=" the '=' at index 1 is not in the last two
                // places, so it returns false.
                if (i >= b.length - 2) {
                    // on the 2nd to last, only == is valid;
                    // on the last, a single = is valid
                    return (i == b.length - 2) ? b[i+1]=='=': true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    /** Decodes one base64 character to its 6-bit value. */
    private static int fromb64(int i) {
        if (i == '+') {
            return 62;
        }
        if (i == '/') {
            return 63;
        }
        // Relies on ASCII order: '+' and '/' are handled first, then everything up to '9' counts
        // as a digit, then upper case, then lower case. For example, 'Q' gives 16 and 'a' gives
        // 26.
        if (i <= '9') {
            return i-'0'+52; // - '0' gives a value between 0 and 9, digits come after the letters
        }
        if (i <= 'Z') {
            return i-'A'; // - 'A'  gives a value between 0 and 25
        }
        return i-'a'+26;  // - 'a' gives a value between 0 and 25, 26 gets us to after the caps
    }

    /**
     * Decodes the value only when the RawValue allows it and the bytes look like base64. Anything
     * else comes back as the same RawValue object.
     */
    protected static RawValue guessToUnbase64(RawValue raw) {
        byte[] b64 = raw.getByteValue();
        if (!raw.couldBeB64Encoded() || !isBase64EncodedGuess(b64)) {
            return raw;
        }
        // these are the b64 encoded bytes, need to decode them to binary bytes.
        int blocks = b64.length/4;
        int len = blocks*3;
        if (b64[b64.length-1]=='=') {len--;}
        if (b64[b64.length-2]=='=') {len--;}
        
        // Worked example: "QUJD" gives the 6-bit values 16, 20, 9, 3, and the bytes 65, 66, 67,
        // that is "ABC". The casts drop the high bits left by the shifts.
        byte bytes[] = new byte[len];
        for (int i=0; i<blocks; i++) {
            int b1 = fromb64(b64[i*4]);
            int b2 = fromb64(b64[i*4+1]);
            int b3 = fromb64(b64[i*4+2]);
            int b4 = fromb64(b64[i*4+3]);
            
            bytes[i*3] = (byte) ((b1<<2)|(b2>>4));
            // The bounds checks keep padding positions from being written, so the value fromb64
            // gives for '=' never reaches the output.
            if (i*3+1<bytes.length) {
                bytes[i*3+1] = (byte) ((b2<<4)|(b3>>2));
            }
            if (i*3+2<bytes.length) {
                bytes[i*3+2] = (byte) ((b3<<6)|(b4));
            }
        }
        return new RawValue(bytes);
    }

    /** Translate the list of field option flags sent from the client.
     *   
     *  Items that are not Short values are skipped.
     * @param fieldsList list of the OptionFlag Objects.    
     * @return list of the translated Field Options VO object, or null if the list is null or empty
     */
    private List<UserRecord.FieldOptionsVO> translateFieldsOptions(Collection<?> fieldsList) {
        // Stays null for a null or empty list, and makeUserRecord then attaches no field options.
        ArrayList<UserRecord.FieldOptionsVO> fieldOptions = null;
	    
	    if(fieldsList != null && !fieldsList.isEmpty()){
	        // create list
	        fieldOptions = new ArrayList<UserRecord.FieldOptionsVO>(fieldsList.size());
	        // scroll the client list and create the server List
	        Iterator<?> iter = fieldsList.iterator();
	        while(iter.hasNext()){
	        	Object item = iter.next();
	        	// Flags 1, 2, 4, 5 and 6 are kept as they are and any other Short becomes option
	        	// 0. For example, Short 3 becomes 0.
	        	if (item instanceof Short) {
		        	// unknown flags map to an option of type 0
                    switch ((Short)item) {
                    case 5:
                        {
                            fieldOptions.add(new UserRecord.FieldOptionsVO((short) 5));
                        }
                        break;
                        
                    case 1:
                        {
                            fieldOptions.add(new UserRecord.FieldOptionsVO((short) 1));
                        }
                        break;
                        
                    case 2:
                        {
                            fieldOptions.add(new UserRecord.FieldOptionsVO((short) 2));
                        }
                        break;
                        
                    case 4:
                        {
                            fieldOptions.add(new UserRecord.FieldOptionsVO((short) 4));
                        }
                        break;
                        
                    case 6:
                        {
                            fieldOptions.add(new UserRecord.FieldOptionsVO((short) 6));
                        }
                        break;
                        
                    default:
                        {
                            fieldOptions.add(new UserRecord.FieldOptionsVO((short) 0));
                        }
                    }
	        	} 
	            
	        }
	    }
	    return fieldOptions;
	}

    /**
     * Builds the engine's UserRecord from a SyncObj returned by the content manager. Fields,
     * options and charsets are joined by list index, and null is returned when the SyncObj is null
     * or any step throws.
     */
    protected UserRecord makeUserRecord(TSSAccountID account, SyncObj so, DeviceRecordID drid,
            FieldID type, FieldID folder, TSSDate timeSyncInDevice,
            TSSDate modTimeInGud, GUDRecordID folderGudId, DeviceRecordID folderDrid) {
        
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1669, 0,
                "AccountID=" + account, "GUID=" + (null == so ? "null" : so.getGUID()),
                "ActionType="
                        + (null == so ? "null" : SyncObj.getActionTypeString(so.getActionType())),
                "DevRecId=" + drid, "FieldType=" + type, "FolderFolder=" + folder,
                "timeSyncInDevice=" + timeSyncInDevice, "modTimeInGud=" + modTimeInGud,
                "FolderGudRedId=" + folderGudId, "FolderDevRecId=" + folderDrid);
        
        // Callers must cope with a null result. The error is logged with a stack trace that points
        // to the caller.
        if (null == so) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1675, 0,
                        "SyncObj should never be null here.  Check the caller.",
                        new Exception("NULL SyncObj - check the caller") );
            return null;
        }
        
        ActionDataObj ado = so.getData();
        List<Object> names = ado.getFieldNamesList();
        List<Object> values = ado.getFieldValuesList();
        
        // The record ID is the SyncObj LGUID, not the device record ID.
        GUDRecordID gudId = new GUDRecordID(so.getLGUID());
        
        try {
            // The SyncObj timestamp becomes the device mod time, in whole seconds.
            TSSDate modTimeInDevice = toTSSDate(so.getTimestamp());
            // Only an action type of delete marks the record deleted, and its values are still
            // copied below.
            boolean deleted = (so.getActionType() == IActionTypes.ACTIONTYPE_DELETE);
            
            UserRecord ur = new UserRecord(gudId, modTimeInDevice, modTimeInGud, deleted,
                    timeSyncInDevice, drid, null, folder, type, account, folderGudId, folderDrid);
            
            // Folder and email records take their folder name from the SyncObj parent folder name,
            // in place of the folder passed in.
            if (ValuePair.gudFieldIDToSCAIDforType(type) == ActionConstants.FIELD_TYPE_FOLDER_ID ||
                ValuePair.gudFieldIDToSCAIDforType(type) == ActionConstants.FIELD_TYPE_EMAIL_ID) {
                ur.setFolder(so.getParentFolderName());
            }
            
            // Index i of this list holds the "charset/encoding" string for field i, in the format
            // makeSyncObj produces.
            List<Object> charset = ado.getCharsetEncodingFieldList();
            
            List<UserRecord.FieldOptionsVO> options = translateFieldsOptions(ado.getFieldOptionsList());
            
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1699, 0,
                    "names size=" + names.size() + ", charset size=" + charset.size()
                            + ", and Field Options from CAF=" + options);
            
            // Names and values are parallel lists, so the value at index i belongs to the name at
            // index i.
            for (int i = 0; i < names.size(); i++) {
                Object o = names.get(i);
                
                // -265 is the UID field, whose value may arrive base64 encoded
                if (o instanceof Integer && ((Integer)o).intValue() == -265) {
                    
                        RawValue uidValue = (RawValue)values.get(i); 
                        // An empty UID is logged and left out, so the record has no UID pair at
                        // all.
                        if(uidValue.getByteValue().length == 0){
                            if (XLog.isLoggable(XLog.SEVERE))
                                XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1709, 0, "empty UID field value");
                        }else{   
                                
                            if (XLog.isLoggable(XLog.FINEST))
                                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1713, 0, "FIELD_UID_ID: " + values.get(i).toString());
                            try {
                                // The UID is decoded only if it looks like base64. Its field ID is
                                // the old-style ID mapped from -265.
                                ValuePair pair = new ValuePair(guessToUnbase64((RawValue)values.get(i)),
                                                     TSSDate.TSSDATE0,
                                                     getFieldID(ActionConversion.newToOldFieldID(-265)),
                                                     new DeviceID(0L), 
                                                     (byte) 0 
                                                    );
                                ur.addValuePairs(pair);
                                
        			            // Option flag 5 empties the field only while serverSends is true.
        			            // A second, empty pair for the same field is added and the option
        			            // is attached to that pair.
        			            if(options != null && i < options.size()){
        					            if((options.get(i)).getOptionFlag() == 5 && serverSends){
                                            if (XLog.isLoggable(XLog.FINEST))
                                                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1725, 0, 
                                                        "Empty the field " + pair.getGUDFieldID().getValue() + " because of the Option flag.");
        						            				
                                            pair = new ValuePair(new RawValue(""),
                                                         TSSDate.TSSDATE0,
                                                         getFieldID(ActionConversion.newToOldFieldID(-265)),
                                                         new DeviceID(0L), 
                                                         (byte) 0);
                                            ur.addValuePairs(pair);
        					           
        					            }
                                        ur.addFieldOption(pair.getGUDFieldID(),options.get(i));
        			            }
        			            // Charset and encoding are attached only when the parallel charset
        			            // list reaches index i.
        			            if(i < charset.size()){
        			            	makeCharsetAndEncoding(ur, pair.getGUDFieldID(), ((String)charset.get(i)));
        			            }
                            } catch (Exception e) {
                                if (XLog.isLoggable(XLog.SEVERE))
                                    XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1742, 0,
                                        "an error occur while decoding from base64. The UID value will not be set", e);
                                
                            } 
                            }
                        
                } else {
                    // Numeric names are mapped through ActionConversion.newToOldFieldID before the
                    // field ID lookup. String names are looked up directly.
                    ValuePair pair = new ValuePair((RawValue)values.get(i),
                                         TSSDate.TSSDATE0,
                                         (o instanceof Integer) ? getFieldID(ActionConversion.newToOldFieldID(((Integer)o).intValue())) : getFieldID((String)o),
                                         new DeviceID(0L), 
                                         (byte) 0 
                                         );
                    
                    ur.addValuePairs(pair);                    
                    
                    // The same option-flag-5 rule as for the UID: the empty pair replaces the
                    // value sent to the device only while serverSends is true.
                    if(options != null && i < options.size()){                        
                        if((options.get(i)).getOptionFlag() == 5 && serverSends){
                            if (XLog.isLoggable(XLog.FINEST))
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1756, 0, 
                                    "Empty the field " + pair.getGUDFieldID().getValue() + " because of the Option flag");
                            
                            pair = new ValuePair(new RawValue(""),
                                         TSSDate.TSSDATE0,
                                         (o instanceof Integer) ? getFieldID(ActionConversion.newToOldFieldID(((Integer)o).intValue())) : getFieldID((String)o),
                                         new DeviceID(0L), 
                                         (byte) 0 );
                            ur.addValuePairs(pair);                                                    
                        }
                        ur.addFieldOption(pair.getGUDFieldID(),options.get(i));
                    }
                    if(i < charset.size()){
                    	makeCharsetAndEncoding(ur, pair.getGUDFieldID(), ((String)charset.get(i)));
                    }
                }
            }
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1771, 0, ur);
            return ur;
        } catch (Exception e) {
            Assertion.except(e);
            return null;
        }
    }

    /**
     * Splits at the first '/': "UTF-8/base64" gives charset "UTF-8" and encoding "base64". A
     * string without a slash sets both to "". The field option for fieldID must already exist on
     * the record.
     */
    private void makeCharsetAndEncoding(UserRecord userRecord, FieldID fieldID, String str){
    	int slashIndex = str.indexOf('/');
    	
    	if (slashIndex > -1) {
    		userRecord.getFieldOption(fieldID).setCharset(str.substring(0, slashIndex));
    		userRecord.getFieldOption(fieldID).setEncoding(str.substring(slashIndex+1));
        } else {
        	userRecord.getFieldOption(fieldID).setCharset("");
        	userRecord.getFieldOption(fieldID).setEncoding("");
        }
    }

    /**
     * Fills ro in a fixed order: soft deletes, then deletes, then content for the map's LGUIDs
     * from getDataItems. It stops as soon as ro refuses a record, and it caches unsent content for
     * the next package.
     */
    protected void putResultRowsIntoRetrieveObject(RetrieveObject ro,
                                                   Map<Long, GudSelect.ResultRow> map,
                                                   List<CGudRecordDetails> lguidsDetails,
                                                   Collection<GudSelect.ResultRow> deleted,
                                                   Collection<GudSelect.ResultRow> softDeletes,
                                                   TSSAccountID account,
                                                   FieldID type,
                                                   FieldID folder,
                                                   DeviceID deviceId,
                                                   URI uri,
                                                   SessionInfo sessionInfo,
                                                   boolean partOfRegularRetrieve,
                                                   long inboxRecId,
                                                   long parentFolderGudId) {

        // Every collection must be non-null, even when it is empty.
        Assertion.t(ro != null, "ro is null");
        Assertion.t(map != null, "map is null");
        Assertion.t(lguidsDetails != null, "lguids is null");
        Assertion.t(deleted != null, "deleted is null");
        Assertion.t(softDeletes != null, "softDeletes is null");

        try {
            // Soft-delete rows carry a non-null short value, which retrieveOODRecords or
            // getSoftDeletes set to a one-byte array. They become records that are not deleted,
            // with both times from tsModTimeInGud.
            for (final GudSelect.ResultRow r: softDeletes) {
                // Each loop checks for an unbound thread or a requested quit before every item.
                // Once that happens, the rest of the package is abandoned.
                if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) // Stop when the thread is unbound or a quit is requested
                    break;

                final GUDRecordID gid = new GUDRecordID(r.tsGudRecordId);
                final GUDRecordID fgid = new GUDRecordID(r.tsFolderGudRecordId);
                final DeviceRecordID folderDeviceRecordId;

                // A folder GUD ID of 0 means the record has no folder to map, so the folder device
                // record ID stays null.
                if (fgid.getValue() != 0) {
                    // Element 0 of the returned array is the folder's device record ID, and it may
                    // be null when the device has no mapping for the folder.
                    final Object[] temp = AdminDB.gudToDeviceRecordMapping(account, deviceId, fgid);
                    folderDeviceRecordId = (DeviceRecordID)temp[0];
                    if (null == folderDeviceRecordId) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1867, 0,
                                    "folderGudRecordID = " + fgid.getValue());
                        }
                    } else if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1871, 0,
                                "folderGudRecordID = " + fgid.getValue() + ", folderDeviceRecordID = "
                                        + folderDeviceRecordId.toString());
                    }
                } else {
                    folderDeviceRecordId = null;
                }

                final DeviceRecordID drid = new DeviceRecordID(r.mDeviceRecordId);

                // Soft deletes keep their dates and are not marked as deleted.
                final UserRecord softDeleteRecord;
                softDeleteRecord = new UserRecord(gid, new TSSDate(r.tsModTimeInGud),
                                new TSSDate(r.tsModTimeInGud), false, new TSSDate(r.tsModTimeInDevice),
                                drid, null, folder, type, account, fgid, folderDeviceRecordId);


                softDeleteRecord.setShortValue(r.tsShortValue);

                // A false result means the package is full. The remaining soft deletes are not
                // sent in this package.
                if (!ro.addUserRec(softDeleteRecord)) {
                    return; // The retrieve object takes no more records.
                }
            }/* end foreach soft deletes */

            // ** DELETES **
            for (final GudSelect.ResultRow r: deleted) {
                if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) // Stop when the thread is unbound or a quit is requested
                    break;

                final GUDRecordID gid = new GUDRecordID(r.tsGudRecordId);
                final GUDRecordID fgid = new GUDRecordID(r.tsFolderGudRecordId);
                final DeviceRecordID folderDeviceRecordId;

                if (fgid.getValue() != 0) {
                    final Object[] temp = AdminDB.gudToDeviceRecordMapping(account, deviceId, fgid);
                    folderDeviceRecordId = (DeviceRecordID)temp[0];
                    if (null == folderDeviceRecordId) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1905, 0,
                                    "folderGudRecordID = " + fgid.getValue());
                        }
                    } else if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1909, 0,
                                "folderGudRecordID = " + fgid.getValue() + ", folderDeviceRecordID = "
                                        + folderDeviceRecordId.toString());
                    }
                } else {
                    folderDeviceRecordId = null;
                }

                final DeviceRecordID drid = new DeviceRecordID(r.mDeviceRecordId);

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1914, 0, "Remember string:" + r.mRemember);
                }

                // Note that the Deleted UserRecs have these two fields set to TSSDate.TSSDATE0.
                final UserRecord deleteRecord;
                // Deleted records use date 0 for the device and sync times and pass the row's
                // remember string.
                deleteRecord = new UserRecord(gid, TSSDate.TSSDATE0,
                                new TSSDate(r.tsModTimeInGud), true, TSSDate.TSSDATE0, drid,
                                folder, type, account, r.mRemember, fgid, folderDeviceRecordId);

                if (!ro.addUserRec(deleteRecord)) {
                    return; // The retrieve object takes no more records.
                }
            }/* end foreach deletes */

            // Content is fetched only when at least one live record is left after the deletes.
            if (!map.isEmpty()) {
                // At this point, we have the GUDs.  Now we have to go to the CM to get the CAF content.
                if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) // Stop when the thread is unbound or a quit is requested
                    return;

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1926, 0, "lguid " + lguidsDetails);
                }

                // The details list goes to getDataItems wrapped in EnumMinusCached together with
                // the session.
                final IEnumObject eo = m_CM.getDataItems(sessionInfo, cafToken, uri, new EnumMinusCached(lguidsDetails.iterator(), sessionInfo));

                // Collects every LGUID that was added to ro. After the loop, map keys that are not
                // in this set are recorded as ungettable.
                final Set<Long> gottenObjs = new HashSet<>();

                // Folder record mapping rows, keyed by folder GUD record ID.
                final Map<Long, SelectDeviceRecordIDChangeData.ResultRow> mapFolderGudRecId2TsRecordMappingDetails = new HashMap<>();

                // We use the WithCache iterator because we have to deal with the case where
                // we've filled up our message and still have some items left over to put in.
                final EnumWithCacheIterator cachedIterator = new EnumWithCacheIterator(eo, sessionInfo, lguidsDetails.iterator());

                while (cachedIterator.hasNext()) {
                    SyncObj so;
                    if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) // Stop when the thread is unbound or a quit is requested
                        break;

                    so = (SyncObj)cachedIterator.next();

                    if (so == null) {
                        // Ignore this item without setting it to up-to-date, so it is asked for again in later syncs.
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1942, 0,
                                    "Item returned from GetDataItems is null.  Ignore this item for now, but we will reask about this item in later syncs.");
                        }
                        // This item is not sent, so reduce the NOC.
                        sessionInfo.reduceNOC(OreDB.fieldIDToFieldName(type));
                        continue;
                    }

                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1947, 0, "Processing:" + so.getLGUID());
                    }

                    // The map is keyed by LGUID. An item returned without a matching row is
                    // skipped and left out of gottenObjs.
                    final GudSelect.ResultRow r = map.get(so.getLGUID());

                    if (r == null) {
                        // No result row for this LGUID: skip it.
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1951, 0,
                                    "r==null, so.getLGUID()=" + so.getLGUID() + ",lguids=" + lguidsDetails + ",map=" + map);
                        }
                        continue;
                    }

                    DeviceRecordID drid = null;
                    // A null or empty device record ID means the device does not hold the item
                    // yet.
                    if (r.mDeviceRecordId != null && r.mDeviceRecordId.length() > 0) {
                        drid = new DeviceRecordID(r.mDeviceRecordId);
                    }

                    // Here is where we process the action type.  If the action type is 4, this is a DELETE.
                    if (so.getActionType() == IActionTypes.ACTIONTYPE_DELETE) {
                        // Event deletes for items the device already holds are not sent to devices
                        // for which isOutlookEASDevice is true. Their NOC is still reduced.
                        if (OreDB.fieldIdToScaType(type) == ActionConstants.FIELD_TYPE_EVENT_ID
                                && drid != null
                                && sessionInfo.getDeviceType().isOutlookEASDevice()) {
                            // Deletes of these items are not sent to Outlook EAS devices.
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1967, 0, "skipping delete for outlook event");
                            }
                            sessionInfo.reduceNOC(OreDB.fieldIDToFieldName(type));
                        } else {
                            if (XLog.isLoggable(XLog.FINE)) {
                                XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1972, 0,
                                        "Delete SyncObj returned for getDataItems.  Marking this item with LGUID " + so.getLGUID() + " to be deleted.");
                            }
                            // The server-side delete is applied to every device's mapping and to
                            // the GUD row, using the database clock in seconds and the SyncObj
                            // time.
                            dinkySyncDeleteItem(account, so, null, OreDB.fieldIDToFieldName(type), type, null, folder,
                                    sessionInfo, uri, Heartbeat.getInstance().databaseTimeMillis() / 1000,
                                    toTSSDate(so.getTimestamp()).getTime());

                            final GUDRecordID folderGudRecordId = new GUDRecordID(r.tsFolderGudRecordId);
                            final DeviceRecordID folderDeviceRecordId;

                            // Folder mapping is looked up only when no specific parent folder was
                            // requested (-1) and the record has a folder.
                            if (parentFolderGudId != -1 || folderGudRecordId.getValue() == 0)
                                folderDeviceRecordId = null; // do not need folder-mapping
                            else { // need folder-mapping
                                final SelectDeviceRecordID.ResultRow deviceRecordRow = SelectDeviceRecordID.getOneRow(account.getValue(),
                                        folderGudRecordId.getValue(), deviceId.getValue());
                                if (deviceRecordRow != null && deviceRecordRow.deviceRecId != null) {
                                    folderDeviceRecordId = new DeviceRecordID(deviceRecordRow.deviceRecId);
                                } else
                                    folderDeviceRecordId = null;
                            }

                            // Make a delete UserRec and mark as deleted.
                            final UserRecord folderDeleteRecord;
                            // In the delete case, we don't know the times when the items used to exist, so we have to use the date0.
                            folderDeleteRecord = new UserRecord(
                                    new GUDRecordID(so.getLGUID()),
                                    TSSDate.TSSDATE0, // created isn't known, so pass date0.
                                    new TSSDate(r.tsModTimeInGud),
                                    true,
                                    TSSDate.TSSDATE0, drid, folder, type, account, r.mRemember, folderGudRecordId,
                                    folderDeviceRecordId);

                            if (!ro.addUserRec(folderDeleteRecord))
                                return;
                        }

                        // Reduce the NOC for items without a device record ID.
                        if (drid == null) {
                            sessionInfo.reduceNOC(OreDB.fieldIDToFieldName(type));
                        }
                        continue;
                    }

                    // An ignored item is marked up to date for this device, keeping its device
                    // record ID when present, and nothing is sent.
                    if (so.getIgnore()) {
                        // Ignore this item for this device and set it up to date in the record mapping.
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 2017, 0,
                                    "Ignore this SyncObj for this device since the ignore flag is set; Set up to date and null in the record mapping.");
                        }

                        updateRecordMappingSetUpToDate(
                                so.getActionType(),
                                r.tsModTimeInGud,
                                new GUDRecordID(r.tsGudRecordId),
                                sessionInfo.getAccountIDLong(),
                                deviceId,
                                (r.mDeviceRecordId != null && !r.mDeviceRecordId.isEmpty()) ? r.mDeviceRecordId : null,
                                r.tsTypeFieldId,
                                r.tsFolderGudRecordId);

                        continue;
                    }

                    long soTimeInBe = so.getTimestamp().getTime();

                    // If it is a contact item and the timestamp stored in CM is
                    // more recent than the timestamp in the DB, we update the DB entry with the one from the CM.
                    if (so.getInformationType() == ActionConstants.FIELD_TYPE_CONTACT_ID
                            && soTimeInBe > r.tsModTimeInBe)
                    {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 2033, 0,
                                    "Updating contact backend mod time. tsModTimeInBe=" + r.tsModTimeInBe + ", syncObj time in BE=" + soTimeInBe);
                        }
                        UpdateGudRecordBackendTimestamp.execute(soTimeInBe, account.getValue(), r.tsGudRecordId);
                    }

                    final GUDRecordID folderGudRecordId = new GUDRecordID(r.tsFolderGudRecordId);
                    final DeviceRecordID folderDeviceRecordId;
                    boolean bFolderIsSyncing = true;

                    // The same rule as for deletes: folder mapping only for an all-folder retrieve
                    // of a record that has a folder.
                    if (-1 != parentFolderGudId || 0 == folderGudRecordId.getValue())
                        folderDeviceRecordId = null; // do not need folder-mapping
                    else { // need folder-mapping
                        final SelectDeviceRecordIDChangeData.ResultRow rr = getDeviceFolderRecordIDAndChangeData(
                                mapFolderGudRecId2TsRecordMappingDetails, account, deviceId,
                                folderGudRecordId.getValue());

                        if (null != rr) {
                            if (null != (rr.deviceRecId)) {
                                folderDeviceRecordId = new DeviceRecordID(rr.deviceRecId);
                            } else {
                                folderDeviceRecordId = null;
                            }

                            // A tsChangeData of 3 is what counts as syncing here. With no mapping
                            // row the folder stays syncing and has no device record ID.
                            bFolderIsSyncing = (3 == rr.tsChangeData);
                        } else folderDeviceRecordId = null;

                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 2058, 0,
                                    "folder luid:" + folderDeviceRecordId + " syncing=" + bFolderIsSyncing);
                        }
                    }

                    // Builds the full record with the row's sync time and GUD time.
                    final UserRecord userRec = makeUserRecord(
                            account,
                            so,
                            drid,
                            type,
                            folder,
                            new TSSDate(r.mTimeSyncInDevice),
                            new TSSDate(r.tsModTimeInGud),
                            folderGudRecordId, folderDeviceRecordId);
                    if (so.getInformationType() == ActionConstants.FIELD_TYPE_FOLDER_ID)
                    {
                        // Mail folders carry their role as a value pair.
                        String role="Custom";
                        // tsCache1 holds the folder role: 1 to 5 map to Inbox, Drafts, Sent,
                        // Outbox and Trash, and anything else is Custom.
                        if (r.tsCache1 == 1) role="Inbox";
                        else if (r.tsCache1 == 2) role="Drafts";
                        else if (r.tsCache1 == 3) role="Sent";
                        else if (r.tsCache1 == 4) role="Outbox";
                        else if (r.tsCache1 == 5) {
                            if (!sessionInfo.supportsTrashSync()) {
                                // A skipped Trash folder is not added to gottenObjs, so on a
                                // regular retrieve it ends up in ungettableLGUIDs.
                                continue; // skip trash (not supported)
                            }
                            role="Trash";
                        }

                        final ValuePair vp = new ValuePair(new RawValue(role), new TSSDate(r.mTimeSyncInDevice),
                                "!Folder_Role", deviceId, (byte)0);
                        userRec.addValuePairs(vp);

                        // A record-mapping change value of 3 also adds the "!Folder_Selected"
                        // pair.
                        if (r.mChangeData == 3) // mark the folder as selected
                        {
                            final ValuePair vp2 = new ValuePair(new RawValue("selected"), new TSSDate(r.mTimeSyncInDevice),
                                    "!Folder_Selected", deviceId, (byte)0);
                            userRec.addValuePairs(vp2);
                        }
                    }

                    // An email in a folder that is not syncing gets a one-byte short value, the
                    // same marker that soft deletes use.
                    if (!bFolderIsSyncing && so.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID) {
                        // The folder is not syncing: send an empty short value.
                        userRec.setShortValue(new byte[1]);
                    } else
                        userRec.setShortValue(r.tsShortValue);

                    userRec.setTransformRememberArray(r.mRemember);

                    // When ro refuses the record, the iterator caches what is left for the next
                    // package, and this SyncObj is cached too so it is tried again first.
                    if (!ro.addUserRec(userRec)) {
                        cachedIterator.cacheRemaining(); // Cache the remaining items for the next package

                        // Keep track of the cached object in the session info.
                        sessionInfo.cachedSyncObj(so);

                        return;
                    } else {
                        // A sent item is removed from the session cache, so it will not be resent
                        // from the cache.
                        sessionInfo.removeCachedSyncObj(so.getLGUID());
                    }

                    // The item was added but the package is now too large. The rest is cached and
                    // this SyncObj is also recorded in the session cache.
                    if (ro.exceededMaxSize()) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 2134, 0,
                                    "ExceededMaxSize - Ending PutresultsRow for this package.");
                        }
                        cachedIterator.cacheRemaining(); // Cache the remaining items for the next package

                        // Keep track of the cached object in the session info.
                        sessionInfo.cachedSyncObj(so);

                        return;
                    }
                    gottenObjs.add(so.getLGUID());
                }

                // Every fetched item was consumed, so no cached SyncObj is carried into the next
                // package.
                sessionInfo.clearCachedSyncObj();

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 2143, 0, "map=" + map + " and gottenObjs=" + gottenObjs);
                }
                // Remember every LGUID that the CM did not return in this package.
                if (partOfRegularRetrieve
                        && !ThreadPool.getInstance().isThreadUnbound() && !Dispatch.isQuitRequested(false)) {
                    // Runs only when the loop was not cut short by a thread unbind or a quit. Map
                    // keys that were never returned become ungettable for this instance.
                    final Iterator<Long> mapKeyIterator = map.keySet().iterator();
                    while (mapKeyIterator.hasNext()) {
                        final Long id = mapKeyIterator.next();
                        if (gottenObjs.contains(id))
                            continue;
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 2154, 0, "getDataItems failed to return:" + id);
                        }
                        ungettableLGUIDs.add(id);
                    }
                }// end of conditional block
            }// end of if map.isNotEmpty
        } catch (ComponentStoppedException e) {
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 2162, 0, e);
            }
            final String msg = MsgResource.getMessage("SERVER_SHUTTING_DOWN"); //$NON-NLS-1$
            final SendActionExceptionException ex = new SendActionExceptionException(msg, e);
            ex.setAlreadyLogged(true);
            throw ex;
        } catch (final CanceledSyncException e) {
            throw e;
        } catch (final Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 2175, 0, e);
            }
            final String msg = MsgResource.getMessage("BACKEND_FAILURE"); //$NON-NLS-1$
            throw new SendActionExceptionException(msg, e);
        }
    }

    @Override
    public final void retrieveRecords(TSSAccountID accountId, DeviceID deviceId, String folder, FieldID type,
                                      DeviceRecordID searchDeviceRecordId, RetrieveObject rO, boolean useSyncTime,
                                      boolean retrieveBackup, String searchLogin, boolean retrieveDeletes,
                                      RecordIdentification[] searchRecords, boolean returnOrderByMod,
                                      SessionInfo sessionInfo) throws PersistenceException {
        // The shorter overload has no GUD-to-device record ID to search by, so it passes null.
        retrieveRecords(accountId, deviceId, folder, type, searchDeviceRecordId, rO, useSyncTime, retrieveBackup, searchLogin,
            retrieveDeletes, searchRecords, returnOrderByMod, sessionInfo, null);
    }

	@Override
	public final void retrieveRecords(final TSSAccountID accountId, final DeviceID deviceId,
		String folder, final FieldID type, final DeviceRecordID searchDeviceRecordId,
		final RetrieveObject retrieveObject, final boolean useSyncTime, final boolean retrieveBackup,
		final String searchLogin, final boolean retrieveDeletes,
		final RecordIdentification[] searchRecords, final boolean returnOrderByMod,
		SessionInfo sessionInfo, final DeviceRecordID gudRecDeviceRecID)
		throws PersistenceException
	{
		// A null type gives SCA type -253, and a null type then fails the email folder check
		// below.
		int scaType = (type != null) ? OreDB.fieldIdToScaType(type) : -253;
		serverSends = sessionInfo.isServerSendsRecords();
		// Searches for explicit records take a separate path and skip all the out-of-date logic
		// below.
		if (searchRecords != null)
		{
			this.handleSearchRecords(accountId, deviceId, retrieveObject,
				useSyncTime, retrieveBackup, searchLogin, retrieveDeletes, searchRecords, sessionInfo);
			return;
		}
		// A regular retrieve is a sync-time retrieve without backup, login search or record
		// search. Only such retrieves record ungettable LGUIDs.
		boolean partOfRegularRetrieve = (!retrieveBackup && (searchLogin == null)
			&& (searchDeviceRecordId == null) && useSyncTime);

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveRecords", 2271, 0, "folder=" + folder + ", type="
				+ type + ", and searchDeviceRecordId=" + searchDeviceRecordId);
		}
		// -1 means all folders. An email retrieve of one folder sets this to that folder's GUD
		// record ID.
		long folderGudRecordID = -1L;
		final FieldID folderFieldID;
		// For a specific folder of this type, resolve its GUD record id and then query across all folders ("*")
		if (!folder.equalsIgnoreCase("*")
			&& scaType == ActionConstants.FIELD_TYPE_EMAIL_ID)
		{
			// The device's folder ID is first mapped through the record mapping. If there is none
			// and the folder string is numeric, it is used as the GUD ID: "4711" gives 4711 and
			// "Inbox" gives -1.
			SelectDeviceRecordToGudMapping.ResultRow resultRow = SelectDeviceRecordToGudMapping
				.getOneRow(sessionInfo.getTargetAccount().getValue(),
					sessionInfo.getDeviceID().getValue(), folder);
			if (resultRow != null)
			{
				folderGudRecordID = resultRow.gudRecId;
			}
			else
			{
				try
				{
					folderGudRecordID = Long.parseLong(folder);
				}
				catch (NumberFormatException e)
				{
					folderGudRecordID = -1L;
				}
			}
			// The query then runs across all folders, and the folder GUD ID alone restricts it.
			folder = "*";
			folderFieldID = getFieldID("*");
		}
		else
		{
			folderFieldID = getFieldID(folder);
		}
		// Stays 0 in this method and is passed through as inboxRecId.
		long inboxFolderGudRecordID = 0L;

		// Copies are made so that the RetrieveObject's own sets are not changed. Records filtered
		// out earlier count as rejected too.
		Set<String> rejectedInsertRecords = new HashSet<String>(retrieveObject
			.getRejectedInsertRecords());
		Set<String> rejectedUpdateRecords = new HashSet<String>(retrieveObject
			.getRejectedUpdateRecords());
		rejectedInsertRecords.addAll(retrieveObject.getFilteredInsertRecords());
		rejectedUpdateRecords.addAll(retrieveObject.getFilteredUpdateRecords());

		if (((!rejectedInsertRecords.isEmpty()) || (!rejectedUpdateRecords.isEmpty()))
			&& XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveRecords", 2311, 0, "rejectedInserts="
				+ rejectedInsertRecords + " and rejectedUpdates=" + rejectedUpdateRecords);
		}
		boolean forceGetUpdatesOn1stRetr = false;
		// Forcing can only be triggered by a retrieve that is not looking for one specific device
		// record.
		if (searchDeviceRecordId == null)
		{
			if (checkAndUpdateFolderState(folder))
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveRecords", 2318, 0,
						"forcing getUpdatesOn1stRetrieve:" + folder);
				}
				forceGetUpdatesOn1stRetr = true;
			}
		}
		// Device meta info records are retrieved without a session
		if (OreDB.fieldIdToScaType(type) == ActionConstants.FIELD_TYPE_DEVICE_META_INFO_ID)
		{
			retrieveRecordsForDeviceMetaInfo(sessionInfo.getLoginName(), accountId, deviceId,
				folder, type, searchDeviceRecordId, retrieveObject);

			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog
					.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveRecords", 2335,
						0);
			}
			return;
		}

		// A forced pass is requested when the outbox check fired for this folder.
		MappedURI uri = startSession(accountId, type, folderFieldID,
			getDoGetUpdates(sessionInfo), forceGetUpdatesOn1stRetr, sessionInfo);

		// Without a uri the type is not supported and nothing is added to the retrieve object.
		if (uri == null)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveRecords", 2344, 0,
					"uri is null with searchLogin=" + searchLogin + ", and searchRecords="
						+ searchRecords);
			}
			return;
		}
		// A normal device retrieve uses the cached out-of-date lists. A search for a specific
		// device record, or a missing device ID, queries directly.
		if (searchDeviceRecordId == null && deviceId != null)
		{
			retrieveOODRecords(accountId, deviceId, folder, type, retrieveObject, useSyncTime,
				retrieveBackup, retrieveDeletes, returnOrderByMod, sessionInfo, scaType,
				partOfRegularRetrieve, folderGudRecordID, inboxFolderGudRecordID,
				rejectedInsertRecords, rejectedUpdateRecords, uri);
		}
		else
		{
			retrieveSpecificRecord(accountId, deviceId, folder, type, searchDeviceRecordId,
				retrieveObject, useSyncTime, retrieveBackup, retrieveDeletes, returnOrderByMod,
				sessionInfo, gudRecDeviceRecID, partOfRegularRetrieve, folderGudRecordID,
				inboxFolderGudRecordID, rejectedInsertRecords, rejectedUpdateRecords, uri);
		}
	}

   private void retrieveOODRecords(TSSAccountID accountId, DeviceID deviceId, String folder, FieldID type, RetrieveObject rO, boolean useSyncTime, boolean retrieveBackup, boolean retrieveDeletes, boolean returnOrderByMod, SessionInfo sessionInfo, int scaType, boolean partOfRegularRetrieve, long folderGudRecordID, long inboxFolderGudRecordID, Set<String> rejectedInsertRecords, Set<String> rejectedUpdateRecords, MappedURI uri) throws PersistenceException {
      // The map and the details list drive the content fetch, fieldLevelLguids holds read or
      // move-only rows, and softDelLguids and deleted hold rows sent without content. All are
      // cleared between rounds.
      Map<Long, ResultRow> map = new HashMap();
      List<CGudRecordDetails> lguidDetails = new ArrayList();
      List<ResultRow> fieldLevelLguids = new ArrayList();
      Collection<ResultRow> softDelLguids = new ArrayList();
      Collection<ResultRow> deleted = new ArrayList();
      boolean isASRetrieveLimitReached = false;
      int maxCount = rO.getMaxRecordCount();
      // Only 50 rows are inspected per call unless the protocol is SyncML, which is unlimited. A
      // larger maxCount raises the limit.
      int maxRecordsToInspect = 50;
      int recordsInspected = 0;
      String userName = sessionInfo.getLoginName();
      if (sessionInfo.getProtocolType() == SyncProtocol.SYNCML) {
         maxRecordsToInspect = Integer.MAX_VALUE;
      }

      // When maxCount reaches the inspect limit, the limit becomes maxCount+1: maxCount 100 gives
      // 101, while maxCount 20 keeps 50.
      if (maxCount >= maxRecordsToInspect) {
         maxRecordsToInspect = maxCount;
         if (maxCount < Integer.MAX_VALUE) {
            maxRecordsToInspect = maxCount + 1;
         }
      }

      // query results are cached per type, folder and retrieve flags
      String key = type.getValue() + ";" + folderGudRecordID + ";" + useSyncTime + retrieveBackup + retrieveDeletes + returnOrderByMod;
      if (XLog.isLoggable(XLog.FINEST)) {
         XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2434, 0, "key=" + key);
      }

      // Cached lists are reused on later packages of the same retrieve. Rows are removed from them
      // as the device acknowledges them.
      List<ResultRow>[] results = (List[])this.gudSelectResultCache.get(key);
      Iterator i;
      ResultRow r;
      if (results == null) {
         // An empty cache means a fresh retrieve, so mapping and acknowledgement notices left from
         // earlier are dropped.
         if (this.gudSelectResultCache.isEmpty()) {
            this.mappedLGUIDS.clear();
            this.ackedDeviceRecordIDs.clear();
         }

         results = new LinkedList[2];
         results[0] = new LinkedList();
         results[1] = new LinkedList();
         FilterNode fn;
         int emailrecs;
         Bounds _bds;
         Bounds bds;
         boolean skipEmailSoftDeletes;
         boolean skipSoftDeletes;
         switch(scaType) {
         case ActionConstants.FIELD_TYPE_FOLDER_ID:
            // Folders are fetched in record-ID order with no bounds and no fetch limit, and
            // FolderOrderer keeps parents ahead of children.
            this.getOutOfDateMapped(accountId, deviceId, type, useSyncTime, retrieveBackup, retrieveDeletes, false, (Bounds)null, results, true, sessionInfo, Integer.MAX_VALUE);
            break;
         case ActionConstants.FIELD_TYPE_EMAIL_ID:
            fn = sessionInfo.getDeviceFilterMap().getFilterNode(deviceId, "EMail", true);
            _bds = FilterCacheEngine.getBoundsForFilter(fn, sessionInfo.getCalendar(), sessionInfo);
            bds = DeviceFilters.getBoundsAdjustedForDeviceSyncTimeLimits(_bds, scaType, sessionInfo, sessionInfo.getDeviceFilterMap().getDeviceNameFromDeviceID(deviceId), userName, fn);
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2463, 0, "Bounds (email): " + bds);
            }

            // The email fetch is bounded by the device filter, adjusted for device sync time
            // limits, and fills both result lists.
            emailrecs = this.getOutOfDateMappedEmail(accountId, deviceId, type, useSyncTime, retrieveBackup, retrieveDeletes, returnOrderByMod, folder, folderGudRecordID, bds, sessionInfo, results, maxRecordsToInspect);
            // For one folder, having more email rows than maxCount makes this call report more
            // pending and stop after one round.
            isASRetrieveLimitReached = folderGudRecordID > 0L && emailrecs > maxCount;
            // For one folder whose results already exceed maxCount, soft deletes are not added, so
            // that the package is not crowded further.
            skipEmailSoftDeletes = folderGudRecordID > 0L && results[0].size() + results[1].size() > maxCount;
            if (bds != null && !skipEmailSoftDeletes) {
               this.getSoftDeletes(sessionInfo, accountId, deviceId, type, results, bds.startBoundGmt, folderGudRecordID);
            }
            break;
         case ActionConstants.FIELD_TYPE_NOTE_ID:
            // Notes use the plain filter bounds without the device sync-time adjustment, and soft
            // deletes are checked across all folders with folder 0.
            bds = FilterCacheEngine.getBoundsForFilter(sessionInfo.getDeviceFilterMap().getFilterNode(deviceId, "Note", false), sessionInfo.getCalendar(), sessionInfo);
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2517, 0, "Bounds (note): " + bds);
            }

            this.getOutOfDateMapped(accountId, deviceId, type, useSyncTime, retrieveBackup, retrieveDeletes, returnOrderByMod, bds, results, false, sessionInfo, maxRecordsToInspect);
            if (bds != null) {
               this.getSoftDeletes(sessionInfo, accountId, deviceId, type, results, bds.startBoundGmt, 0L);
            }
            break;
         case ActionConstants.FIELD_TYPE_EVENT_ID:
            fn = sessionInfo.getDeviceFilterMap().getFilterNode(deviceId, "Event", true);
            _bds = FilterCacheEngine.getBoundsForFilter(fn, sessionInfo.getCalendar(), sessionInfo);
            bds = DeviceFilters.getBoundsAdjustedForDeviceSyncTimeLimits(_bds, scaType, sessionInfo, sessionInfo.getDeviceFilterMap().getDeviceNameFromDeviceID(deviceId), userName, fn);
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2489, 0, "Bounds (event): " + bds);
            }

            this.getOutOfDateMapped(accountId, deviceId, type, useSyncTime, retrieveBackup, retrieveDeletes, returnOrderByMod, bds, results, false, sessionInfo, maxRecordsToInspect);
            // For devices accepted by isActiveSyncDevice, event soft deletes are skipped when the
            // results already exceed maxCount, and the call reports more pending.
            skipSoftDeletes = sessionInfo.getDeviceType().isActiveSyncDevice() && results[0].size() + results[1].size() > maxCount;
            if (bds != null) {
               if (!skipSoftDeletes) {
                  this.getSoftDeletes(sessionInfo, accountId, deviceId, type, results, bds.startBoundGmt, 0L);
               } else {
                  isASRetrieveLimitReached = true;
               }
            }
            break;
         default:
            // Other types have no bounds and no soft-delete pass.
            this.getOutOfDateMapped(accountId, deviceId, type, useSyncTime, retrieveBackup, retrieveDeletes, returnOrderByMod, (Bounds)null, results, false, sessionInfo, maxRecordsToInspect);
         }

         // Stored only after the first query for this key. The NOC is set once from the initial
         // total and then reduced as rows are dropped.
         this.gudSelectResultCache.put(key, results);
         sessionInfo.setNOC(OreDB.fieldIDToFieldName(type), results[0].size() + results[1].size());
      }

      boolean hitMaxCount = false;
      if (!this.mappedLGUIDS.isEmpty() || !this.ackedDeviceRecordIDs.isEmpty()) {
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2553, 0, "mappedLGUIDS=" + this.mappedLGUIDS + " and ackedDeviceRecordIDs=" + this.ackedDeviceRecordIDs);
         }
      }

      do {
         if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) {
            return;
         }

         // Read or move-only rows are handled first. They become field-level records with no
         // content fetch.
         i = results[1].iterator();

         while(i.hasNext()) {
            if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) {
               return;
            }

            r = (ResultRow)i.next();
            Long longGudId = r.tsGudRecordId;
            // Rows whose ID was mapped or whose device record ID was acknowledged are removed from
            // the cache, and the notice is used up. Other rows are taken once, because their ID is
            // added to rejectedInsertRecords.
            if (!this.mappedLGUIDS.contains(longGudId) && !this.ackedDeviceRecordIDs.contains(r.mDeviceRecordId)) {
               String stringGudId = String.valueOf(r.tsGudRecordId);
               if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2575, 0, "results[1] gid=" + r.tsGudRecordId + ", did=" + r.mDeviceRecordId + ", and tsLogicalDel=" + r.tsLogicalDel);
               }

               // A row is taken when it was not rejected or filtered and is not ungettable. An
               // ungettable row is still taken when it is logically deleted.
               if (!rejectedInsertRecords.contains(stringGudId) && (r.mDeviceRecordId == null || !rejectedUpdateRecords.contains(r.mDeviceRecordId)) && (!this.ungettableLGUIDs.contains(longGudId) || isLogicalDel(r.tsLogicalDel))) {
                  fieldLevelLguids.add(r.copy());
                  rejectedInsertRecords.add(stringGudId);
               }
               continue;
            }

            i.remove();
            this.mappedLGUIDS.remove(longGudId);
            this.ackedDeviceRecordIDs.remove(r.mDeviceRecordId);
         }

         if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) {
            return;
         }

         // Field-level rows go into ro before any full record of this round.
         this.fieldLevelChangeIntoRetrieveObject(rO, fieldLevelLguids, accountId, type, this.getFieldID(folder), deviceId, sessionInfo);
         if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) {
            return;
         }

         i = results[0].iterator();

         while(i.hasNext()) {
            if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) {
               return;
            }

            r = (ResultRow)i.next();
            Long longGudId = r.tsGudRecordId;
            if (!this.mappedLGUIDS.contains(longGudId) && !this.ackedDeviceRecordIDs.contains(r.mDeviceRecordId)) {
               String stringGudId = String.valueOf(r.tsGudRecordId);
               if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2620, 0, "gid=" + r.tsGudRecordId + ", did=" + r.mDeviceRecordId + ", and tsLogicalDel=" + r.tsLogicalDel);
               }

               if (!rejectedInsertRecords.contains(stringGudId) && (r.mDeviceRecordId == null || !rejectedUpdateRecords.contains(r.mDeviceRecordId)) && (!this.ungettableLGUIDs.contains(longGudId) || isLogicalDel(r.tsLogicalDel))) {
                  // Emails in the -100 folder are soft-deleted (one-byte short value) on devices
                  // that hold them. Otherwise they are dropped and the NOC is reduced.
                  if (scaType == ActionConstants.FIELD_TYPE_EMAIL_ID && r.tsFolderGudRecordId == -100L) {
                     if (r.mDeviceRecordId != null && r.mDeviceRecordId.length() > 0) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                           XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2636, 0, "soft-deleting this email because it resides in a folder not supported for current clients");
                        }

                        r.tsShortValue = new byte[1];
                     } else {
                        if (XLog.isLoggable(XLog.FINEST)) {
                           XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2642, 0, "skipping email, resides in a folder not supported for current clients");
                        }

                        sessionInfo.reduceNOC(OreDB.fieldIDToFieldName(type));
                        i.remove();
                        continue;
                     }
                  }

                  // Order of tests: a non-null short value means soft delete, a live row means
                  // content fetch, a logically deleted row held by the device means delete, and
                  // anything else is dropped.
                  if (r.tsShortValue != null) {
                     softDelLguids.add(r.copy());
                  } else if (!isLogicalDel(r.tsLogicalDel)) {
                     map.put(longGudId, r);
                     lguidDetails.add(new CGudRecordDetails(longGudId, r.tsCache3));
                  } else if (r.mDeviceRecordId != null && r.mDeviceRecordId.length() > 0) {
                     deleted.add(r.copy());
                  } else {
                     if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2667, 0, "Item is logical deleted and is not on the device");
                     }

                     sessionInfo.reduceNOC(OreDB.fieldIDToFieldName(type));
                     i.remove();
                  }

                  // Recorded even for dropped rows, so the next round does not consider them
                  // again.
                  rejectedInsertRecords.add(stringGudId);
                  // Only content and delete rows count toward maxCount. Soft deletes and
                  // field-level rows do not.
                  if (map.size() + deleted.size() >= maxCount) {
                     if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2674, 0, "hit max count:" + maxCount);
                     }

                     hitMaxCount = true;
                     break;
                  }
                  continue;
               }
               continue;
            }

            i.remove();
            this.mappedLGUIDS.remove(longGudId);
            this.ackedDeviceRecordIDs.remove(r.mDeviceRecordId);
         }

         // Adds this round's content and delete rows. The total is compared with
         // maxRecordsToInspect to stop retrying.
         recordsInspected += map.size() + deleted.size();
         if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) {
            return;
         }

         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2686, 0, "Retrieving LGUIDs");
         }

         // Starts the clock that exceededTimeLimit measures against for this round.
         rO.setStartTime(System.currentTimeMillis());
         this.putResultRowsIntoRetrieveObject(rO, map, lguidDetails, deleted, softDelLguids, accountId, type, this.getFieldID(folder), deviceId, uri, sessionInfo, partOfRegularRetrieve, inboxFolderGudRecordID, folderGudRecordID);
         if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) {
            return;
         }

         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2698, 0, String.format("hit max count: %s, maxCount=%d, count=%d, recordsInspected=%d, maxRecordsToInspect=%d", hitMaxCount, maxCount, rO.getCountThatPassedFilters(), recordsInspected, maxRecordsToInspect));
         }

         // The loop stops on the email or event limit, when the rows ran out before maxCount, when
         // enough rows passed the filters, when the size or time limit is exceeded, or when the
         // inspect budget is used up.
         if (isASRetrieveLimitReached || !hitMaxCount || rO.getCountThatPassedFilters() >= maxCount || rO.exceededMaxSize() || rO.exceededTimeLimit(sessionInfo.getDeviceType()) || recordsInspected >= maxRecordsToInspect) {
            break;
         }

         // records were filtered out, so fetch again for the remaining count
         maxCount -= rO.getCountThatPassedFilters();
         hitMaxCount = false;
         map.clear();
         lguidDetails.clear();
         fieldLevelLguids.clear();
         softDelLguids.clear();
         deleted.clear();
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2743, 0, "records filtered out so re-retrieving, maxCount=" + maxCount + ", rejectedInsertRecords=" + rejectedInsertRecords + ", and rejectedUpdateRecords=" + rejectedUpdateRecords);
         }
      } while(true);

      // Everything available was sent, so AIS and AFS are told that this type is complete.
      // Otherwise the retrieve object is marked as having more pending.
      if (!isASRetrieveLimitReached && !hitMaxCount && !rO.exceededMaxSize() && !rO.exceededTimeLimit(sessionInfo.getDeviceType()) && recordsInspected < maxRecordsToInspect) {
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2712, 0, String.format("retrieved everything for device %d for type %d (%s) in folder %s (%d)", deviceId.getValue(), scaType, AISManager.translatedApplicationNameFromPimType(scaType, Locale.ENGLISH), folder, folderGudRecordID));
         }

         AISManager.getInstance().setSyncCompleted(accountId, userName, scaType);
         // Filter days are fetched only when AIS is enabled and in its normal state.
         if (AISManager.getInstance().isAISEnabled(userName, scaType) && AISState.NORMAL_STATE == AISManager.getInstance().getState(accountId, userName, scaType)) {
            AFSManager.getInstance().getFilterDays(accountId, userName, deviceId.getValue(), scaType);
         }

         AFSManager.getInstance().setSyncCompleted(accountId, userName, deviceId.getValue(), scaType);
      } else {
         rO.setMorePending();
      }
   }

    private void retrieveSpecificRecord(final TSSAccountID accountId, final DeviceID deviceId, final String folder, final FieldID type,
            final DeviceRecordID searchDeviceRecordId, final RetrieveObject retrieveObj, final boolean useSyncTime, final boolean retrieveBackup,
            final boolean retrieveDeletes, final boolean returnOrderByMod, final SessionInfo sessionInfo, final DeviceRecordID gudRecDeviceRecID,
            final boolean partOfRegularRetrieve, final long folderGudRecordID, final long inboxFolderGudRecordID, final Set<String> rejectedInsertRecords,
            final Set<String> rejectedUpdateRecords, final MappedURI uri) throws PersistenceException {
        // Unlike the out-of-date path, this path queries the database directly on every round and
        // caches nothing between calls.
        final Map<Long, GudSelect.ResultRow> map = new HashMap<Long, GudSelect.ResultRow>();
        final List<CGudRecordDetails> lguidsDetails = new ArrayList<CGudRecordDetails>();
        final Collection<GudSelect.ResultRow> softDelLguids = new ArrayList<GudSelect.ResultRow>();
        final Collection<GudSelect.ResultRow> deleted = new ArrayList<GudSelect.ResultRow>();
        boolean isASRetrieveLimitReached = false;

        int maxCount = retrieveObj.getMaxRecordCount();
        boolean hitMaxCount = false;
        while (true) {

            GudSelect query = new GudSelect();
            // The mask passed to select decides which row columns are filled for the checks below.
            query.select(294206L);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveSpecificRecord", 2803, 0, "deviceId = " + deviceId);
            }

            // given a search device record, that takes precedence
            if (searchDeviceRecordId != null) {
                try {
                    // When a GUD-to-device record ID is given, its numeric value is used as the
                    // GUD record ID. Otherwise the device record ID is looked up through the
                    // mapping columns.
                    if (gudRecDeviceRecID != null) {
                        query.whereAccountId(accountId.getValue());
                        query.whereGudRecordId(gudRecDeviceRecID.getLongValue());
                        query.whereTypeFieldId(type.getValue());
                        query.whereMDeviceId(deviceId.getValue());
                    } else {
                        query.whereMAccountId(accountId.getValue());
                        query.whereMDeviceId(deviceId.getValue());
                        query.whereMDeviceRecordId(searchDeviceRecordId.getValue());
                        query.whereTypeFieldId(type.getValue());
                    }
                } catch (IRecordIDStringTooLongException e) {
                    /*
                     * This should never happen because if search got one DeviceRecordID then must be good
                     */
                    Assertion.except(e);
                }
            } else {
                // Without a search record, all of this device's records of the type are
                // candidates.
                query.whereAccountId(accountId.getValue());
                query.whereTypeFieldId(type.getValue());
                query.whereMDeviceId(deviceId.getValue());
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveSpecificRecord", 2836, 0, "useSyncTime=" + useSyncTime + " and retrieveBackup=" + retrieveBackup);
            }
            // With useSyncTime only out-of-date rows are returned, and retrieveBackup without
            // retrieveDeletes excludes logically deleted rows.
            if (useSyncTime) {
                query.whereOutOfDate();
            }
            if (retrieveBackup && !retrieveDeletes) {
                query.whereNotLogicalDel();
            }
            // Get records ordered by modtime, newest first.
            if (returnOrderByMod) {
                query.orderByModTimeDesc();
            }
            query.execute();

            GudSelect.ResultRow r;
            while ((r = query.nextRow()) != null) {
                boolean rejectThisRecord = false;
                String stringGudId = String.valueOf(r.tsGudRecordId);
                Long longGudId = r.tsGudRecordId;

                // A row is skipped when it was rejected or filtered before, or when it is
                // ungettable and still live.
                if (rejectedInsertRecords.contains(stringGudId)
                        || (r.mDeviceRecordId != null && rejectedUpdateRecords.contains(r.mDeviceRecordId))
                        || (ungettableLGUIDs.contains(longGudId) && !isLogicalDel(r.tsLogicalDel))) {
                    rejectThisRecord = true;
                }

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveSpecificRecord", 2862, 0, "gid=" + r.tsGudRecordId + ", did=" + r.mDeviceRecordId + ", reject=" + rejectThisRecord + ", and tsLogicalDel=" + r.tsLogicalDel);
                }

                if (rejectThisRecord) {
                    continue;
                }

                // Live rows are fetched, logically deleted rows that the device holds are deleted,
                // and other deleted rows are skipped with the NOC reduced.
                if (!isLogicalDel(r.tsLogicalDel)) {
                    map.put(longGudId, r.copy());
                    lguidsDetails.add(new CGudRecordDetails(longGudId, r.tsCache3));
                } else if (r.mDeviceRecordId != null && r.mDeviceRecordId.length() > 0) {
                    deleted.add(r.copy());
                } else {
                    /*
                     * Skip deleted records that are not mapped, and reduce the NOC for the type.
                     */
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveSpecificRecord", 2879, 0, "skipping fake mapped deleted record");
                    }
                    sessionInfo.reduceNOC(OreDB.fieldIDToFieldName(type));
                }

                // Marks the row as taken, so a repeat query in the next round skips it.
                rejectedInsertRecords.add(stringGudId);

                if ((map.size() + deleted.size()) >= maxCount) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveSpecificRecord", 2885, 0, "hit max count:" + maxCount);
                    }
                    hitMaxCount = true;
                    break;
                }

            }

            // Filters may reject records, so the loop may need to retrieve again.
            retrieveObj.setStartTime(System.currentTimeMillis());
            // softDelLguids is never filled on this path, so only deletes and content go into the
            // retrieve object.
            putResultRowsIntoRetrieveObject(retrieveObj, map, lguidsDetails, deleted, softDelLguids, accountId, type, getFieldID(folder), deviceId, uri, sessionInfo, partOfRegularRetrieve, inboxFolderGudRecordID, folderGudRecordID);

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveSpecificRecord", 2896, 0, "hit max count:" + hitMaxCount + ",count=" + retrieveObj.getCountThatPassedFilters());
            }

            // If we hit max count but fewer records passed the filters, some were
            // rejected by the filters, so re-retrieve from the database to find more
            // records that may pass the filters.
            if (hitMaxCount && retrieveObj.getCountThatPassedFilters() < maxCount && !retrieveObj.exceededMaxSize() && !retrieveObj.exceededTimeLimit(sessionInfo.getDeviceType())) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveSpecificRecord", 2907, 0, "records filtered out, reretrieving for more");
                }
                // For example, maxCount 10 with 4 rows passing asks the query for 6 more. The
                // cleared collections start empty for that round.
                maxCount -= retrieveObj.getCountThatPassedFilters();
                hitMaxCount = false;

                // Clear the collections for the next round.
                map.clear();
                lguidsDetails.clear();
                deleted.clear();

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveSpecificRecord", 2916, 0, "maxCount=" + maxCount + ", rejectedInsertRecords=" + rejectedInsertRecords + ", and rejectedUpdateRecords=" + rejectedUpdateRecords);
                }
            } else {
                // More is pending only when the count or a limit was hit. Running out of rows ends
                // the retrieve.
                if (hitMaxCount || retrieveObj.exceededMaxSize() || retrieveObj.exceededTimeLimit(sessionInfo.getDeviceType())) {
                    retrieveObj.setMorePending();
                }
                break;
            }
        }
    }

    protected int getOutOfDateMapped(final TSSAccountID accountId, final DeviceID deviceId, final FieldID type, final boolean useSyncTime, final boolean retrieveBackup,
            final boolean retrieveDeletes, final boolean returnOrderByMod, final FilterCacheEngine.Bounds bds, final List<GudSelect.ResultRow>[] results, final boolean returnOrderByRecID,
            final SessionInfo sInfo, int fetchLimitInput) throws PersistenceException {

        // A limit of zero or less means no fetch limit.
        final int fetchLimit = (fetchLimitInput <= 0) ? Integer.MAX_VALUE : fetchLimitInput;

        GudSelect.ResultRow[] rrs;
        // Ordered mode walks the fetched rows from last to first and holds children back until
        // their parent folder has been added.
        if (returnOrderByRecID) {
            final FolderOrderer fo = new FolderOrderer();
            rrs = GudSelectOODPimRecordsOrderByGudRec.getArray(deviceId.getValue(), type.getValue(), fetchLimit);

            for (int i = rrs.length - 1; i >= 0; i--) {
                handleAddRecordToResults(accountId, deviceId, type, bds, results, rrs[i], fo, sInfo);
            }

            if (XLog.isLoggable(XLog.FINER)) {
                XLog.zIMPLfiner("com.pelrara.sync.TSS.DBInt", "CafDB", "getOutOfDateMapped", 3086, 0, "Folder Ordering:" + fo.size());
            }

            // Whatever is still waiting, for example children whose parent was never fetched, is
            // released starting from the highest known ancestor.
            while (!fo.isEmpty()) {
                final List<GudSelect.ResultRow> r = fo.removeMostParent();
                addChained(results[0], fo, r);
            }

        } else {
            rrs = GudSelectOODPimRecords.getArray(deviceId.getValue(), type.getValue(), fetchLimit);

            for (final GudSelect.ResultRow r : rrs) {
                handleAddRecordToResults(accountId, deviceId, type, bds, results, r, null, sInfo);
            }
        }

        // Returns the number of rows fetched, which can be more than the number added to the
        // results.
        return rrs.length;
    }

    /**
     * Adds one out-of-date row to the results, keeping children after their parent folder.
     * 
     * @param fo
     *            the folder orderer obj, if null then ordering will not take place
     */
    private void handleAddRecordToResults(final TSSAccountID accountId, final DeviceID deviceId, final FieldID type, final FilterCacheEngine.Bounds bds, final List<GudSelect.ResultRow>[] results, final GudSelect.ResultRow r,
            final FolderOrderer fo, final SessionInfo sInfo) throws PersistenceException {

        // A live row older than the start bound is marked up to date for the device instead of
        // being sent. Its soft delete is left to getSoftDeletes.
        if (bds != null && r.tsCache3 != -1 && r.tsCache3 < bds.startBoundGmt && !isLogicalDel(r.tsLogicalDel)) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "handleAddRecordToResults", 3135, 0, "Item is OOD, but should be soft-deleted.");
            }

            updateRecordMappingSetUpToDate((short) 2, r.tsModTimeInGud, new GUDRecordID(r.tsGudRecordId), accountId.getValue(), deviceId, r.mDeviceRecordId, type.getValue(), r.tsFolderGudRecordId);

        } else if (r.mDeviceRecordId == null && isLogicalDel(r.tsLogicalDel)) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "handleAddRecordToResults", 3173, 0, "Item is not on the device and is logically deleted, ignoring");
            }
            cleanupDelete(deviceId, sInfo, r.tsGudRecordId);

        } else if (isLogicalDel(r.tsLogicalDel)) {
            // Deletes are put at the beginning of the list
            results[0].add(0, r.copy());

        } else if (fo != null) {
            // If it's a child and its parent has not been outputted yet, it needs to be sent later
            if (r.tsGudRecordId < r.tsFolderGudRecordId || fo.shouldWait(r.tsFolderGudRecordId)) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "handleAddRecordToResults", 3153, 0, "Child before parent:" + r);
                }
                fo.addWait(r);
            } else {
                // After a row is added, every row waiting on it (and, recursively, their waiters)
                // follows it at once.
                results[0].add(r.copy());
                final List<GudSelect.ResultRow> chainedr = fo.remove(r.tsGudRecordId);
                addChained(results[0], fo, chainedr);
            }
        } else {
            results[0].add(r.copy());
        }
    }

    /**
     * Appends a released chain and then recurses into each member's own waiters, so descendants
     * follow their ancestors. The recursion depth equals the folder nesting depth.
     */
    private void addChained(final List<GudSelect.ResultRow> list, final FolderOrderer fo, final List<GudSelect.ResultRow> chainedr) {
        if (chainedr == null) {
            return;
        }
        list.addAll(chainedr);
        for (final GudSelect.ResultRow r : chainedr) {
            final List<GudSelect.ResultRow> child = fo.remove(r.tsGudRecordId);
            addChained(list, fo, child);
        }
    }

    /**
     * Adds the OOD emails to results and returns how many were added.
     */
    protected int getOutOfDateMappedEmail(final TSSAccountID accountId, final DeviceID deviceId, final FieldID type, final boolean useSyncTime,
            final boolean retrieveBackup, final boolean retrieveDeletes, final boolean returnOrderByMod, final String folder, final long folderGudRecordID,
            final FilterCacheEngine.Bounds bds, final SessionInfo sInfo, final List<GudSelect.ResultRow>[] results, int fetchLimit) {
        try {
            // A positive folder GUD ID restricts the query to that folder. -1 (all folders) uses
            // the all-folders query.
            final boolean selectOneFolder = (folderGudRecordID > 0);
            int adds = 0;
            GudSelect.ResultRow[] rrs;

            if (fetchLimit <= 0) {
                fetchLimit = Integer.MAX_VALUE;
            }

            if (selectOneFolder) {
                // one folder
                rrs = GudSelectOODEmailsInFolderFetchFirst.getArray(deviceId.getValue(), type.getValue(), folderGudRecordID, fetchLimit);
            } else {
                // all folders
                rrs = GudSelectOODEmailsInAllFolders.getArray(deviceId.getValue(), type.getValue(), fetchLimit);
            }

            for (final GudSelect.ResultRow r : rrs) {
                // A live email older than the start bound is marked up to date rather than sent,
                // the same as for PIM records.
                if (bds != null && r.tsCache3 != -1 && r.tsCache3 < bds.startBoundGmt && !isLogicalDel(r.tsLogicalDel)) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "getOutOfDateMappedEmail", 3257, 0, "Item is OOD, but should be soft-deleted.");
                    }
                    updateRecordMappingSetUpToDate((short) 2, r.tsModTimeInGud, new GUDRecordID(r.tsGudRecordId), accountId.getValue(), deviceId, r.mDeviceRecordId, type.getValue(), r.tsFolderGudRecordId);
                } else if (r.mDeviceRecordId == null && !selectOneFolder && !isInSyncingFolder(r, sInfo)) {
                    // record in a folder that is not syncing is set up to date
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "getOutOfDateMappedEmail", 3266, 0, "Syncml record is OOD and in folder not syncing, set up to date");
                    }
                    updateRecordMappingSetUpToDate((short) 2, r.tsModTimeInGud, new GUDRecordID(r.tsGudRecordId), accountId.getValue(), deviceId, r.mDeviceRecordId, type.getValue(), r.tsFolderGudRecordId);
                } else if (r.mDeviceRecordId != null && !isLogicalDel(r.tsLogicalDel) && (isChangeTrue(r.mChangeRead) || isChangeTrue(r.mChangeMove)) && !isChangeTrue(r.mChangeData)) {
                    // This OOD record is just a read flag or move change; these go in the second output.
                    results[1].add(r.copy());
                    // adds counts only the rows added to either results list. Rows only marked up
                    // to date or cleaned up are not counted.
                    ++adds;
                } else if (r.mDeviceRecordId == null && isLogicalDel(r.tsLogicalDel)) {
                    // not on the device and logically deleted: only clean up
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "getOutOfDateMappedEmail", 3285, 0, "Item is not on the device, and is logically deleted.");
                    }

                    // Deleted emails the device never held are cleaned up, not added.
                    cleanupDelete(deviceId, sInfo, r.tsGudRecordId);
                } else {
                    results[0].add(r.copy());
                    ++adds;
                }
            }

            return adds;
        } catch (final DBConnectionsAllUsedException e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "getOutOfDateMappedEmail", 3293, 0, e);
            }
            return 0;
        } catch (final PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "getOutOfDateMappedEmail", 3298, 0, e);
            }
            return 0;
        }
    }

    private boolean isInSyncingFolder(final GudSelect.ResultRow r, final SessionInfo sInfo) {
        // Folder syncing state comes from the user cache for the session's own device.
        return UserCacheManager.getInstance().getCachedFolderSyncing(r.tsFolderGudRecordId, sInfo.getDeviceID(), sInfo, 0L);
    }

    protected final void getSoftDeletes(final SessionInfo sessionInfo, final TSSAccountID accountId, final DeviceID deviceId, final FieldID type,
            final List<GudSelect.ResultRow>[] results, final long currentTime, final long folderGudRecordID) throws PersistenceException {
        // The cache holds the last start bound checked per device and type. An unchanged bound
        // means the query ran already, and it is skipped.
        final long cachedTime = UserCacheManager.getInstance().getCachedSoftDeleteTime(sessionInfo, deviceId, type);

        if (cachedTime == currentTime) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "getSoftDeletes", 3348, 0, "DeviceID=" + deviceId, "FieldID=" + type, "Folder=" + folderGudRecordID, "Skipped because currentTime of " + currentTime + " which is " + new Date(currentTime * 1000L) + " has already been checked");
            }
            // This time has already been checked, so just skip out of here.
            return;
        }

        // The bound is cached before the query runs, so a failing query is not retried on the next
        // call with the same bound.
        UserCacheManager.getInstance().setCachedSoftDeleteTime(sessionInfo, deviceId, type, currentTime);

        GudSelect.ResultRow[] rrs;
        // A folder ID of 0 or more uses the in-folder query. The note and event callers pass 0,
        // and an all-folder email retrieve passes -1, which uses the per-type query.
        if (folderGudRecordID >= 0) {
            rrs = GudSelectSoftDeletesInFolder.getArray(accountId.getValue(), type.getValue(), folderGudRecordID, currentTime, deviceId.getValue());
        } else {
            rrs = GudSelectSoftDeletesForType.getArray(accountId.getValue(), type.getValue(), currentTime, deviceId.getValue());
        }

        int count = 0;
        for (final GudSelect.ResultRow r : rrs) {
            // Rows already logically deleted are left to the normal delete path.
            if (isLogicalDel(r.tsLogicalDel)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "getSoftDeletes", 3376, 0, "Ignoring item " + r.tsGudRecordId + " because it is already marked for hard deletion.");
                }
            } else if (r.mDeviceRecordId != null && r.mDeviceRecordId.length() > 0) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "getSoftDeletes", 3380, 0, "SoftDelete for item " + r.tsGudRecordId + ": " + r);
                }
                // The one-byte short value is the soft-delete marker that later code tests for.
                r.tsShortValue = new byte[1];
                results[0].add(r.copy());
                ++count;
            } else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "getSoftDeletes", 3391, 0, "Ignoring item " + r.tsGudRecordId + " for SoftDelete because it is not on the client.");
                }
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "getSoftDeletes", 3395, 0, "DeviceID=" + deviceId, "FieldID=" + type, "Folder=" + folderGudRecordID, "Count=" + count);
        }
    }

    /**
     * Email, note, task, event and contact items go through the filter engine, and other types
     * always pass. A null evaluation result also counts as passing.
     */
    protected static boolean evaluateFilterForDeviceWithCaches(final SessionInfo sessionInfo, final String deviceName, final int type, final FilterCachedObject fco,
            final FilterNode filter, final Calendar cal, final Date modtime) {
        final EvaluateVal retval;
        switch (type) {
            case ActionConstants.FIELD_TYPE_EMAIL_ID:
            case ActionConstants.FIELD_TYPE_NOTE_ID:
            case ActionConstants.FIELD_TYPE_TASK_ID:
            case ActionConstants.FIELD_TYPE_EVENT_ID:
            case ActionConstants.FIELD_TYPE_CONTACT_ID:
                retval = FilterCacheEngine.evaluateStrategicGenericFilter(sessionInfo, deviceName, type, filter, fco, modtime, cal);
                break;
            default:
                retval = new EvaluateVal(true);
                break;
        }
        return (retval == null || retval.isResp());
    }

	//syncs a single item: deletes, ignores, updates or inserts it and evaluates it against the filters
    protected void dinkySync(TSSAccountID accountId, SyncObj so, 
    		Collection<Object[]> deletes,
    		String typeString, FieldID type,
    		String folderString, FieldID folder, SessionInfo sessionInfo) throws PersistenceException
    {
    	// The SyncObj must carry a positive LGUID, because that is its GUD record ID.
    	Assertion.t(so.getLGUID() > 0, "Internal error");
    	
           // With this setting on, the type and folder come from the SyncObj itself and not from
           // the session being started.
           if (Configuration.NTS_INTERNAL_CAFDB_GETS_TYPE_AND_FOLDER_FROM_SYNC_OBJ.getBoolean()) 
           {
               type = OreDB.scaTypeToFieldId(so.getInformationType());
               folder = getFieldID(so.getParentFolderName());
           }
           
           URI uri = so.getDatabaseURI();
           // Both times are in seconds: the GUD time from the database clock and the device time
           // from the SyncObj.
           long modTimeInGud = Heartbeat.getInstance().databaseTimeMillis() / 1000;
           long modTimeInDevice = toTSSDate(so.getTimestamp()).getTime();
           if (XLog.isLoggable(XLog.FINEST))
           {
        	   XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3482, 0,
        			   "SyncObject ActionType=" + so.getActionTypeString());
           }
           // A delete from the server runs in its own transaction and returns, so nothing below
           // runs for it.
           if (so.getActionType() == IActionTypes.ACTIONTYPE_DELETE)           
           {
        	   TransactionManager.startTransaction();
           	
        	   try {
        		   dinkySyncDeleteItem(accountId,so,deletes,typeString,type,folderString,folder,sessionInfo,uri,modTimeInGud,modTimeInDevice);
        		   TransactionManager.commitTransaction();
        	   } catch (PersistenceException pe) {
        		   TransactionManager.rollbackTransaction();
        		   throw pe;
        	   }
        	   return;
           }
           // Built only to get the hash code and the filter cache values for the item.
           UserRecord ur = makeUserRecord(accountId,so,null,type,
        		   folder, new TSSDate(modTimeInDevice), new TSSDate(modTimeInGud), new GUDRecordID(so.getParentFolderLguid()), null);
           int hashcode = makeHashcode(ur);
           // Index 2 of the caches is compared with the reaper value below. The log prints it as
           // seconds.
           long[] gudCaches = FilterCacheEngine.calculateGudCacheValues(so.getInformationType(), ur.getValuePairs().values(), so.getTimestamp(), sessionInfo, so.getForm());
           long reaperValue = sessionInfo.getDeviceFilterMap().getReaperValue(so.getInformationType(), sessionInfo, sessionInfo.getCalendar(), true);
           // Email, note and event items older than the reaper value are treated as deletes, so
           // they leave every device.
           switch (so.getInformationType()) {
           	case ActionConstants.FIELD_TYPE_EMAIL_ID:
           	case ActionConstants.FIELD_TYPE_NOTE_ID:
           	case ActionConstants.FIELD_TYPE_EVENT_ID:
           		if (FilterCacheEngine.itemOlderThanReaper(gudCaches, reaperValue)) {
           			if (XLog.isLoggable(XLog.FINER))
           			{
           				XLog.zIMPLfiner("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3520, 0,
           						"Ignoring item "+ so.getLGUID() + " by doing a delete because the item (" + gudCaches[2] + " (" + new Date(gudCaches[2] * 1000) + 
         				")) is older than DataReaper value of " + reaperValue + " (" + new Date(reaperValue * 1000) + "." );
           			}
                   	TransactionManager.startTransaction();
                	try {
                		dinkySyncDeleteItem(accountId,so,deletes,typeString,type,folderString,folder,sessionInfo,uri,modTimeInGud,modTimeInDevice);
                		TransactionManager.commitTransaction();
                	} catch (PersistenceException pe) {
                		TransactionManager.rollbackTransaction();
                		throw pe;
                	}
               		//return so that it is not processed as a regular item
                   	return;
           		}
        		
        		break;
           }
           SelectModTimeInBE.ResultRow rr;
           //action type 1 is an add, which has no stored row yet
           if (so.getActionType() == IActionTypes.ACTIONTYPE_CREATE) {
        	   rr = null;
           } else {
        	   rr = SelectModTimeInBE.getOneRow(accountId.getValue(), so.getLGUID());
           }
           try {
        	   long soTimeInBe = so.getTimestamp().getTime();
               if (rr != null)
               {
                   long modTimeFromDB = rr.tsModTimeInBe;
                   if (XLog.isLoggable(XLog.FINEST))
                   {
                       XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3565, 0,
                           "LGUID=" + so.getLGUID() + ".  ModTimes so BE=" + soTimeInBe +
                               (0 ==  soTimeInBe ? "" : " (" + new Date(soTimeInBe) + ")") + " and db=" + modTimeFromDB +
                               (0 == modTimeFromDB ? "" : " (" + new Date(modTimeFromDB) + ")"));
                   }
                   
                   // The folder role comes from field -303 and is passed to the device counters.
                   String folderRole = so.getData().getFieldValueAsString(-303);
                   int folderRoleId = ActionConversion.folderRoleStringtoFolderRoleId(folderRole);
                   // The change is treated as this session's own put coming back when the stored
                   // time is 0 or within the ignore window. For example, window 5000 ms, stored 1
                   // 000 000, incoming 1 004 000. Emails also need no read-only change and no real
                   // move.
                   if (!so.isDelete() && (modTimeFromDB == 0 || modTimeFromDB + Configuration.NTS_PRIMESYNC_IGNORE_UPDATE_WINDOW_MSEC.getLong() >= soTimeInBe) &&
                       (so.getInformationType() != ActionConstants.FIELD_TYPE_EMAIL_ID || !so.isReadOnlyChange() && (rr.tsFolderGudRecordID == so.getParentFolderLguid() || !so.isMove())))
                   {
                       //the update comes from the previous sync: only push to the other devices,
                       //and store the mod time if the GUD has none yet
                       if (XLog.isLoggable(XLog.FINER))
                       {
                           XLog.zIMPLfiner("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3587, 0,
                               "Ignoring item "+ so.getLGUID() + " because it is putUpdates from the previous sync.  " +
                                   "Action type=" + so.getActionTypeString() +
                                   ", ModTime SyncObj BE=" + soTimeInBe + (0 == soTimeInBe ? "" : " (" + new Date(soTimeInBe) + ")") +
                                   ", ModTime DB=" + modTimeFromDB + (0 == modTimeFromDB ? "" : " (" + new Date(modTimeFromDB) + ")") + " and " +
                                   Configuration.NTS_PRIMESYNC_IGNORE_UPDATE_WINDOW_MSEC.getNotesIniName() + "=" +
                                   Configuration.NTS_PRIMESYNC_IGNORE_UPDATE_WINDOW_MSEC.getLong() + "ms.");
                       }
                       // Other devices are still counted for the item. Emails are counted under
                       // their parent folder's LGUID.
                       pushToOtherDevicesIfNeeded(sessionInfo, accountId.getValue(), so.getLGUID(), typeString,
                               "EMail".equals(typeString)?
                             		    Long.toString(so.getParentFolderLguid()) : folderString, rr.tsModTimeInGud, folderRoleId);
                       if(modTimeFromDB==0)
                       {
                		   UpdateGudTimestamp.execute(modTimeInGud, modTimeInDevice, soTimeInBe, 0, hashcode, null,
                				   gudCaches[0], gudCaches[1],
                				   gudCaches[2], so.getParentFolderLguid(), accountId.getValue(),
                				   so.getLGUID());
                       }
                       return;
                   }
                   else
                   if ((so.isMoveOnly() || so.isMoveReadOnly()) && rr.tsFolderGudRecordID == so.getParentFolderLguid())
                   {
                       //skip, since the item is already in this folder
                       //might contain a move + readchange
                       if (XLog.isLoggable(XLog.FINER))
                       {
                           XLog.zIMPLfiner("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3610, 0,
                               "Ignoring item "+ so.getLGUID() + " - item was moved to the same folder as previous sync with or without an unread change.");
                       }
                       pushToOtherDevicesIfNeeded(sessionInfo, accountId.getValue(), so.getLGUID(), typeString,
                              "EMail".equals(typeString)?
                            		    Long.toString(so.getParentFolderLguid()) : folderString, rr.tsModTimeInGud, folderRoleId);
                       return;
                   }
                   else
                   if (so.isReadOnlyChange())
                   {
                	   //Read Only Change
                       //only do a put update if the readCache value has changed
                       RawValue rw = so.getData().getFieldValue(-247);
                       if (rw != null && rw.toLong() == rr.tsCache2) {
                           if (XLog.isLoggable(XLog.FINER))
                           {
                               XLog.zIMPLfiner("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3625, 0,
                                   "Ignoring item "+ so.getLGUID() + " - read change only detected, but read mark is the same as previous sync (" +
                                   (0L == rr.tsCache2 ? "unread" : "read") + ").");
                           }
                                                              
                           // With the push-read-changes setting on, other devices are counted even
                           // though nothing is stored.
                           if (Configuration.NTS_PUSH_READ_CHANGES_IMMEDIATELY.getBoolean())
                           {
                               pushToOtherDevicesIfNeeded(sessionInfo, accountId.getValue(), so.getLGUID(), typeString,
                                       "EMail".equals(typeString)?
                               		    Long.toString(so.getParentFolderLguid()) : folderString , rr.tsModTimeInGud, folderRoleId);
                           }
                           return;
                       }
                   } 
                   else {
                	   //for a move only, keep the read status stored in the DB cache
                	   if (so.isMoveOnly()) {
                		   if (XLog.isLoggable(XLog.FINEST))
                		   {
                			   XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB","dinkySync", 3642, 0,
                					   "Move only, using DB cache for read status:" + rr.tsCache2);
                		   }
                		   gudCaches[1] = rr.tsCache2;
                		   
                	   }
                   }
              	   //in a transaction
            	   TransactionManager.startTransaction();
            	   // Runs before the GUD update so that it can still compare the old folder in rr
            	   // with the new parent folder.
            	   handleActiveSyncMoves(so, rr, gudCaches, type, folder, modTimeInGud, modTimeInDevice, sessionInfo);
                   // The GUD row gets the new times, hash code, caches and parent folder, with
                   // logical delete 0.
                   int count = UpdateGudTimestamp.execute(modTimeInGud, modTimeInDevice, soTimeInBe, 0, hashcode, null,
                           gudCaches[0], gudCaches[1],
                           gudCaches[2], so.getParentFolderLguid(), accountId.getValue(), so.getLGUID());

                   if (XLog.isLoggable(XLog.FINEST))
                   {
                       XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3659, 0,
                           "Dinky Update " + so.getLGUID() + " count=" + count);
                   }
               }
               else
               {                	   
            	   //in a transaction
            	   TransactionManager.startTransaction();
            	   if (XLog.isLoggable(XLog.FINEST))
            	   {
            		   XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3668, 0,
            				   "Dinky Insert " + so.getLGUID() + " modTimeInGud= " + modTimeInGud + " modTimeInDevice= " + modTimeInDevice);
            	   }
            	   try {
                       // The new row is inserted with the computed caches and the SyncObj's
                       // backend time.
                       InsertGudTimestamp.execute(accountId.getValue(), so.getLGUID(), type.getValue(), folder.getValue(),
                           modTimeInGud, modTimeInDevice, soTimeInBe, 0, null, hashcode,
                           gudCaches[0],
                           gudCaches[1],
                           gudCaches[2], so.getParentFolderLguid());
                   } catch (PersistenceException pe) {
                       // A duplicate key means the row already exists. The flow continues to
                       // filter evaluation as for an update.
                       if (pe.isDuplicateKeyException()) {
                           //not a problem
                       } else {
                           throw pe;
                       }
                   }
               }

               if (XLog.isLoggable(XLog.FINEST))
               {
                   XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3687, 0,
                       "Key = " + ur.getFolder() + ur.getInfoType() + ".  Is in device " + ur.getRecordID() + " : " + ur.isInDevice());
               }
               // Every device is evaluated, with none excluded and the server-to-device flag set,
               // and the SyncObj is passed so that push alerts can be sent.
               evaluateItemForEachFilterExcept(ur.getInfoTypeID(), ur.getInfoType(), ur.getFolderID(), ur.getRecordID(),sessionInfo,
            		   gudCaches,modTimeInGud,so.getActionType(),so.getTypeOfChange(), null, so.getParentFolderLguid(),
            		   so.getLGUID(),ur.getDeviceRecordID(),true,false,so);
               TransactionManager.commitTransaction();
           } catch (PersistenceException pe) {
        	   TransactionManager.rollbackTransaction();
        	   throw pe;
           }
    }

    /**
     * When the item's folder has changed, creates fake deletes in the previous folder
     * for the ActiveSync devices that need them.
     */
    private void handleActiveSyncMoves(SyncObj so, SelectModTimeInBE.ResultRow rr, long[] gudCaches, FieldID type, FieldID folder, long modTimeInGud, 
    		long modTimeInDevice, SessionInfo sessionInfo) throws PersistenceException {
    	if (XLog.isLoggable(XLog.FINEST))
    	{
    		XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CafDB", "handleActiveSyncMoves", 3734, 0,
    				"so.getParentFolderLguid()=" + so.getParentFolderLguid(), "rr.tsFolderGudRecordID=" +rr.tsFolderGudRecordID);
    	}
    	// Nothing happens unless the item's folder actually changed.
    	if (so.getParentFolderLguid() != rr.tsFolderGudRecordID)
    	{
    		for (Iterator<DeviceID> it = sessionInfo.getDeviceFilterMap().deviceIterator(); it.hasNext();) 
    		{            	
    			DeviceID next = it.next();
    			boolean gudTimestampExists = false;
    			String deviceName = sessionInfo.getDeviceFilterMap().getDeviceNameFromDeviceID(next);
    			// Only devices accepted by isActiveSyncDevice need fake deletes. For folder items,
    			// only such devices whose name starts with "Appl" are handled.
    			if (sessionInfo.getDeviceFilterMap().isActiveSyncDevice(deviceName)){
    				//If the infoType for the SyncObj is -27, only handle devices whose name is not null and starts with Appl.
    				if (so.getInformationType() == ActionConstants.FIELD_TYPE_FOLDER_ID && !(null !=deviceName && deviceName.startsWith("Appl"))) {
    					continue;
    				}
    				if (XLog.isLoggable(XLog.FINEST))
    	    			{
    	    				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "handleActiveSyncMoves", 3764, 0,
    	    						"For device " + deviceName + ", creating the fake delete if needed");
    	    			}
    				//active sync items
    				long soTimeInBe = so.getTimestamp().getTime();
    				// Each device is handled on its own. The fake delete is built for the old
    				// folder rr.tsFolderGudRecordID.
    				gudTimestampExists = createFakeDeleteIfNeeded(so.getLGUID(), so.getParentFolderLguid(),soTimeInBe, next, deviceName, rr.tsFolderGudRecordID, gudCaches, type, 
    						folder, modTimeInGud, modTimeInDevice,gudTimestampExists,sessionInfo);
    			}
    		}
    		if (XLog.isLoggable(XLog.FINEST)) {
    			XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "handleActiveSyncMoves", 3772, 0,
    					"so.getParentFolderLguid()=" + so.getParentFolderLguid(), "rr.tsFolderGudRecordID=" +rr.tsFolderGudRecordID);
    		}
    	}
    }

	/**
	 * Moved item is faked as a delete in its previous folder for an ActiveSync device requiring the delete
	 * @param sourceFolderLguid -representing previous folder value for this item
	 * @return true if a fake delete was created, otherwise the passed gudTimestampExists
	 * @throws PersistenceException
	 */
	private boolean createFakeDeleteIfNeeded(long lguid, long destinationFolderLguid,long modTimeInBE, DeviceID devID, String deviceName, 
			long sourceFolderLguid, long[] gudCaches,  FieldID type,
			FieldID folder, long modTimeInGud, long modTimeInDevice, boolean gudTimestampExists,
			SessionInfo sInfo) throws PersistenceException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CafDB", "createFakeDeleteIfNeeded", 3816, 0, 
					lguid, sourceFolderLguid, destinationFolderLguid);
		}
		// Returns true when this device held the item and a fake delete was made. Otherwise the
		// incoming value is returned.
		boolean retval = gudTimestampExists;
		
		// we need to know if we have an entry in the record mapping table for this device.
		// if there is, then we will insert the GUD entry only if it is not already present.
		GudSelect gs = new GudSelect();
		// The mask passed to select decides which mapping columns are filled. Only mDeviceRecordId
		// is read here.
		gs.select(2048L);
		gs.whereMAccountId(sInfo.getAccountIDLong());
		gs.whereMDeviceId(devID.getValue());
		gs.whereMGudRecordId(lguid);
		gs.execute();
		GudSelect.ResultRow gsResult = gs.nextRow();
		// The device holds the item, so it must see a delete in the old folder and the item as new
		// in the destination folder.
		if (gsResult != null && gsResult.mDeviceRecordId != null  && gsResult.mDeviceRecordId.length() > 0)
		{			
			retval = true;
			sInfo.incDeleteCnt(deviceName, "EMail", Long.toString(sourceFolderLguid), 1);
			// The new LGUID names the fake record that carries the old device record ID.
			long newLguid = ServerUIDManager.getUID();
			if (!gudTimestampExists) {
				// The fake GUD row is logically deleted (3) and sits in the source folder, so the
				// device is sent a delete for it.
				InsertGudTimestamp.execute(sInfo.getAccountIDLong(), newLguid, type.getValue(), folder.getValue(), 
						  modTimeInGud, modTimeInDevice, modTimeInBE, 3, null, 0, 
						  gudCaches[0],
						  gudCaches[1],
						  gudCaches[2],
						  sourceFolderLguid);
			}
			// The old device record ID moves to the fake record, so the device's copy is the one
			// deleted.
			InsertRecordMapping.execute(sInfo.getAccountIDLong(), newLguid, devID.getValue(), 
					gsResult.mDeviceRecordId, 0L, modTimeInGud, null, 1, 
					type.getValue(), sourceFolderLguid);
			// The real mapping loses its device record ID and time and points to the destination
			// folder, as for an item the device does not have yet.
			UpdateRecordMapping.execute(0L, 
					null, 0, 0,  0, 
					destinationFolderLguid, sInfo.getAccountIDLong(), lguid, devID.getValue());
		} else {
			//no need to do a move if item has not yet been communicated to the device
			if (gsResult != null)
			{
				//Update REC_MAP table to show that item has moved to another folder.
				UpdateTimeSyncInDeviceSetZeroForNoDeleteMove.execute(1, destinationFolderLguid, sInfo.getAccountIDLong(), lguid, devID.getValue());
				
				//remove old fake deletes mapped to the same device record id
				String deviceRecordID = destinationFolderLguid +":" + lguid;
				SelectDeviceRecordToGudMapping.ResultRow[] rows = SelectDeviceRecordToGudMapping.getArray(sInfo.getAccountIDLong(),devID.getValue(), deviceRecordID);
				for (int i = 0; i < rows.length; i++) {
					//Must check because since relation is devicerecordID->gudId, we might find ourself.
					if (rows[i].gudRecId != lguid) {
						if (XLog.isLoggable(XLog.FINEST))
		    			{
		    				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "createFakeDeleteIfNeeded", 3864, 0,
		    						"Remove old fake delete");
		    			}
						cleanupDelete(devID, sInfo, rows[i].gudRecId);
					}
				}
			}
		}
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "createFakeDeleteIfNeeded", 3870, 0, retval);
		}
		return retval;
	}

	private int cleanupDelete(DeviceID devID, SessionInfo sInfo, long gudRecId) throws PersistenceException {
		// Returns the number of mapping rows removed. The GUD row itself is deleted only when a
		// mapping existed and the user has a single device.
		int cnt = DeleteRecordMappingByGUDRecordIDAndDevice.execute(sInfo.getAccountIDLong(), gudRecId, devID.getValue());
		if (cnt > 0 && sInfo.getDeviceFilterMap().getNumberOfDevices() == 1) {
			// The phone knows about the item as it has a record mapping so remove the gud time stamp as well,
			// if we only have one device.
			DeleteGudTimestampByID.execute(sInfo.getAccountIDLong(), gudRecId);
		} else {
			// Otherwise only clean up the completed deletes for this record.
			CleanupGudTimestampCompletedDeletesForGudRecordID.execute(sInfo.getAccountIDLong(), gudRecId);
		}
		return cnt;
	}

	/**
	 * Counts the item as an insert or update for each other device that is out of date with it.
	 * @throws PersistenceException
	 */
	protected void pushToOtherDevicesIfNeeded(SessionInfo sessionInfo, long accountId, long gudId, String infoType, String folder, long tsModTimeInGud, int folderRoleId)
	  throws PersistenceException
	  {
		    // With one device there is no other device to count.
		    if (sessionInfo.getDeviceFilterMap().getNumberOfDevices() > 1)
		    {
		    	// Finds the devices whose sync time is older than tsModTimeInGud for this record.
		    	SelectDevicesOOD sd = new SelectDevicesOOD(accountId, gudId, tsModTimeInGud);
		    	sd.execute();
		    	
		    	SelectDevicesOOD.ResultRow rr;
		    	for (rr = sd.nextRow(); null != rr; rr = sd.nextRow())
		    	{
		    		 String deviceName = sessionInfo.getDeviceFilterMap().getDeviceNameFromDeviceID(new DeviceID(rr.tsDeviceId));
		    		
		    		if (XLog.isLoggable(XLog.FINEST))
		    		{
		    			XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "pushToOtherDevicesIfNeeded", 3936, 0,	
		    					String.format("Push to device %s[%d] b/c TS_TIME_SYNC_IN_DEVICE<%d", deviceName, rr.tsDeviceId, tsModTimeInGud));
		    		}
		    		if (null != deviceName)
		    		{
		    			// A device without a record ID counts as an insert, and one with a record
		    			// ID counts as an update.
		    			if (rr.tsDeviceRecId == null)
		    				sessionInfo.incInsertCnt(deviceName, infoType, folder, folderRoleId, 1);
		    			else
		    				sessionInfo.incUpdateCnt(deviceName, infoType, folder, folderRoleId, 1, false);
		    		}
		    	}
		
		    }
		    else
		    {
		    	if (XLog.isLoggable(XLog.FINEST))
		    	{
		    		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "pushToOtherDevicesIfNeeded", 3956, 0, "User only has one device");
		    	}
		    }
	  }

    private void dinkySyncDeleteItem(	TSSAccountID accountId,
                                      SyncObj so,
                                      Collection<Object[]> deletes,
                                      String typeString,
                                      FieldID icID,
                                      String folder,
                                      FieldID fID,
                                      SessionInfo sessionInfo,
                                      URI uri,
                                      long modTimeInGud,
                                      long modTimeInDevice)	throws PersistenceException {
		if (XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySyncDeleteItem", 3990, 0, "LGUID="+so.getLGUID());
		}

		// SCA type -27 is the folder type
		boolean isFolderDelete = ((null != icID) && icID.equals(OreDB.scaTypeToFieldId(ActionConstants.FIELD_TYPE_FOLDER_ID)));

		// Stays true while no device still holds the record
		boolean bAllDeleted = true;
  
		// Record the delete for the caller
    	if(deletes != null)
    		  deletes.add(new Object[]{new GUDRecordID(so.getLGUID()), uri, icID, fID});

    	// Walk every device that has a record mapping for this item
    	List<SelectDevicesWithGudRecord.ResultRow> results = SelectDevicesWithGudRecord.getArrayList(accountId.getValue(), so.getLGUID());
    	// Each device mapping of the item is examined in turn to decide whether the device still
    	// needs to be told about the delete.
    	for (Iterator<SelectDevicesWithGudRecord.ResultRow> it = results.iterator();it.hasNext(); ) {
			SelectDevicesWithGudRecord.ResultRow element = it.next();
			// A mapping without a device record ID, or one tagged with the soft-delete bit,
			// belongs to a device that does not show the item, so the mapping is simply removed.
			if ((null == element.deviceRecordId) ||
				element.deviceRecordId.isEmpty() ||
				ActiveSyncConstants.eHighBit.isSoftDeleteBit(element.tsTaggedForSS)){

				if (XLog.isLoggable(XLog.FINEST)){
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySyncDeleteItem", 4010, 0, "Removing record mapping for item with LGUID "+so.getLGUID()+
						" that was deleted and is not on device "+element.deviceID+
						" based on DeviceRecordId="+element.deviceRecordId+
						" and tsTaggedForSS bit="+element.tsTaggedForSS+
						" (isSoftDeleteBit="+ActiveSyncConstants.eHighBit.isSoftDeleteBit(element.tsTaggedForSS)+
						").");
				}
				
    			DeleteRecordMappingByGUDRecordIDAndDevice.execute(accountId.getValue(), so.getLGUID(), element.deviceID);

			}else{
				bAllDeleted = false;
								
				// Get the device name for this device ID
				String deviceName = sessionInfo.getDeviceFilterMap().getDeviceNameFromDeviceID(new DeviceID(element.deviceID));
				
				// The item is still on the device, so clear its tsTaggedForSS flag in the RecordMapping table
				if (element.tsTaggedForSS != 0){
					// A slow-sync tag is cleared so that the delete is sent normally.
					ClearRecordMappingTaggedForSlowSync.execute(accountId.getValue(), so.getLGUID(), element.deviceID);
				}
				
				// Reset the device sync time to 0
				if (element.tsTimeSyncInDevice != 0){
					// A non-zero sync time is reset to 0, which puts the mapping out of date, so
					// the delete goes down on the next sync.
					UpdateTimeSyncInDeviceSetZeroForNoDeleteData.execute(1, so.getParentFolderLguid(), accountId.getValue(), so.getLGUID(), element.deviceID);
				}
				
				// The device name must be valid for the session to be updated, so check that first
				if((null != deviceName) && !deviceName.isEmpty()){
					// Send push alerts
					if ("primesync".equals(sessionInfo.getDeviceName()) && (null != so)){
						sendPushAlerts(sessionInfo, null, deviceName, element.deviceID, so, element.deviceRecordId);
					}

					// Increment delete counters
					String _typeString = typeString;
					// A missing type name is derived from the type field ID, because the counters
					// need a name.
					if (((null == _typeString) || _typeString.isEmpty()) && (null != icID)){
						_typeString = OreDB.fieldIDToFieldName(icID);
					}

					// The _typeString must be valid for the session to be updated, so check that now
					if((null != _typeString) && !_typeString.isEmpty()){
						sessionInfo.incDeleteCnt(deviceName, _typeString, 
													("EMail".equals(_typeString)?Long.toString(so.getParentFolderLguid()):folder), 
													1);						
					}else{
						if (XLog.isLoggable(XLog.FINEST)){
							XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySyncDeleteItem", 4063, 0, 
								"typeString is null and could not be calculated from type "+icID+" for deviceID "+element.deviceID+", so the session delete counts cannot be incremented");
						}							
					}
				}else{
					if (XLog.isLoggable(XLog.FINEST)){
						XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySyncDeleteItem", 4076, 0, 
							"deviceName ("+deviceName+") is null or empty for deviceID "+element.deviceID+", so the session delete counts cannot be incremented and no push alerts were sent.");
					}							

				}
			}
		}
    	// The GUD row is removed only when no device still shows the item. Otherwise it is marked
    	// deleted with the given times.
    	if (bAllDeleted) {
    		DeleteGudTimestampByID.execute(accountId.getValue(), so.getLGUID());
    	} else {
    		UpdateGudTimestampForDelete.execute(modTimeInGud, modTimeInDevice, accountId.getValue(), so.getLGUID());
    	}
    	// For a folder delete, deleteItemsInFolder runs with the first device, to clean up the
    	// folder's items.
    	if (isFolderDelete) {
    		// Any device ID will do here: deleteItemsInFolder cleans up the folder's items for all devices.
    		Iterator<DeviceID> it = sessionInfo.getDeviceFilterMap().deviceIterator();
    		if (it.hasNext()) {
	    		DeviceID devID = it.next();
				if (XLog.isLoggable(XLog.FINER)){
					XLog.zIMPLfiner("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySyncDeleteItem", 4101, 0, 
		    			"Folder "+so.getLGUID()+" deleted, so calling deleteItemsInFolder() for device "+devID+" (but all devices will be done) to clean up the mails in the folder.");
				}
				deleteItemsInFolder(accountId, new GUDRecordID(so.getLGUID()), new TSSDate(modTimeInDevice), new TSSDate(modTimeInGud), icID, fID, so.getGUID(), devID, sessionInfo, 0);
    		}
    	}
	}

	/**
	 * Evaluates the item against the filter of every device except exceptDevice and updates its
	 * record mapping, session counts and push alerts to match.
	 */
    public static void evaluateItemForEachFilterExcept(FieldID infoTypeID, String infoType, FieldID folderID, GUDRecordID recordID, SessionInfo sessionInfo, long[] gudCaches, long modTimeInGud, short actionType, short typeOfChange, DeviceID exceptDevice, long lguidFolderParent, long lguidFolderSelf, DeviceRecordID deviceRecordID, boolean serverToDeviceFlow, boolean forceDelete, SyncObj so) {
		// Each device is evaluated on its own. Database failures for one device are logged and the
		// loop moves on.
		DeviceFilters devFilters = sessionInfo.getDeviceFilterMap();

    	Iterator<DeviceID> it = devFilters.deviceIterator();
    	
    	//create FilterCachedObject for this item.
    	 
    	FilterCachedObject fco = new FilterCachedObject(gudCaches);
    	// modTimeInGud is in seconds, so it is multiplied by 1000 for the Date.
    	Date modtime = new Date(1000*modTimeInGud); 
    	
    	String folder = OreDB.fieldIDToFieldName(folderID);
    	
        // Find out if this is a read type of change
        boolean readFlag = ( (typeOfChange & 1) == 1 );
        // Find out if this is a Move/Folder Change type of Change
        boolean moveFlag = ( (typeOfChange & 4) == 4 );
        // Find out if this is a Data type of Change
        boolean dataFlag = ( (typeOfChange & 2) == 2 );
        
        // typeOfChange bits: 1 read, 2 data, 4 move. For example, 5 sets readFlag and moveFlag.
        // isAlertSentToBoxer records whether a device with isBoxerDevice has already had an alert
        // in this call.
        boolean isAlertSentToBoxer = false;

    	// For every device apply filterNode.
    	while (it.hasNext()) {
    		DeviceID deviceID = it.next();
            // The excluded device is usually the one that made the change, so it is not marked out
            // of date for it.
            if ((exceptDevice != null) && exceptDevice.equals(deviceID)) {  // Skip the excepted device
				if (XLog.isLoggable(XLog.FINEST)){
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4173, 0, "Skipping evaluateForEach for Except Device ("+exceptDevice+")");
                }
                continue;
            }
    		String deviceName = devFilters.getDeviceNameFromDeviceID(deviceID);
    		FilterNode fn = devFilters.getFilterNode(deviceName, infoType, true);

			// A debug pause runs only when the delay is positive and both patterns are set. A null
			// or empty user or device name counts as matching its pattern.
			long testDelay = Configuration.NTS_DEBUG_DELAY_EVALUATEFILTER_TIME.getLong();
			if (	(testDelay > 0) && 
					!"".equals(Configuration.NTS_DEBUG_DELAY_EVALUATEFILTER_USER_ID_REGEX.getString()) && 
					!"".equals(Configuration.NTS_DEBUG_DELAY_EVALUATEFILTER_DEVICE_ID_REGEX.getString())){

				String userId = null;
				if (null != sessionInfo){
					userId = sessionInfo.getLoginName();
				}
				
				Pattern userIdRegExPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEBUG_DELAY_EVALUATEFILTER_USER_ID_REGEX, true);
				Pattern deviceIdRegExPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEBUG_DELAY_EVALUATEFILTER_DEVICE_ID_REGEX, true);
				if (((null == userId) || userId.isEmpty() || ((null != userIdRegExPattern) && userIdRegExPattern.matcher(userId).find())) && 
					((null == deviceName) || deviceName.isEmpty() || ((null != deviceIdRegExPattern) && deviceIdRegExPattern.matcher(deviceName).find()))){

					if (XLog.isLoggable(XLog.FINE)){
						XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4201, 0, "Sleeping for "+testDelay+"ms based on "+Configuration.NTS_DEBUG_DELAY_EVALUATEFILTER_TIME.getNotesIniName()+" for session "+sessionInfo.getSessionID()+" for user "+userId+" and device "+deviceName+"...");
					}
					
					try{
						Thread.sleep(testDelay);
					}catch(InterruptedException e){
						if (XLog.isLoggable(XLog.SEVERE)){
							XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4211, 0, e);
						}
					}finally{
						if (XLog.isLoggable(XLog.FINE)){
							XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4215, 0, "Finished sleeping "+testDelay+"ms based on "+Configuration.NTS_DEBUG_DELAY_EVALUATEFILTER_TIME.getNotesIniName()+" for session "+sessionInfo.getSessionID()+" for user "+userId+" and device "+deviceName+".");
						}						
					}
				}
			}

    		try{
    			// A passing item is marked out of date for the device and may trigger alerts. A
    			// failing item is either kept for update counting or marked up to date.
    			if (evaluateFilterForDeviceWithCaches(sessionInfo, deviceName, OreDB.fieldIdToScaType(infoTypeID), fco, fn, sessionInfo.getCalendar(), modtime)) {
    				// ActiveSync devices always count as folder syncing.
    				boolean folderSyncing;
    				// For devices accepted by isActiveSyncDevice the folder always counts as
    				// syncing, and the -100 parent never does.
    				if (devFilters.isActiveSyncDevice(deviceName)){
    					folderSyncing = true;
    				// Items under the virtual folder -100 are not folder syncing.
    				}else if (-100L == lguidFolderParent){
    					folderSyncing = false;
    				}else{
    					long lguidFolder = lguidFolderParent;
    					if ("Folder".equals(infoType)){
    						if (null != so){
            					// For a folder, use the LGUID of the folder itself, from the SyncObj when it is available.
        						lguidFolder = so.getLGUID();
    						}else if (0 != lguidFolderSelf){
            					// Otherwise fall back to the lguidFolderSelf parameter.
    							lguidFolder = lguidFolderSelf;
    						}else{
    	        				// Neither is given: log a warning and keep the LGUID of the parent folder.
    	    	                if (XLog.isLoggable(XLog.WARNING)){
    	    	                    XLog.zIMPLwarning("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4260, 0, 
    	    	                    	"For the folder, we need the LGUID of the folder itself and not the parent folder, "+
    	    	                    	"but we don't have the LGUID for the folder itself from the SyncObj or lguidFolderSelf parameter.",
    	    	                    	new Exception("Who called with a null SyncObj and zero lguidFolderSelf?"));
    	    	                }
    						}
    					}
    					// Email and folder items ask the user cache about the folder, except new
    					// folders, which always count as syncing. Every other type counts as
    					// syncing.
    					folderSyncing = (("EMail".equals(infoType)||"Folder".equals(infoType))?
    										(("Folder".equals(infoType) && (null != so) && (IActionTypes.ACTIONTYPE_CREATE == so.getActionType()))?true:UserCacheManager.getInstance().getCachedFolderSyncing(lguidFolder, deviceID, sessionInfo, gudCaches[0])):
    										true);
    				}
    				
			    	if (XLog.isLoggable(XLog.FINEST)){
			    		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4273, 0, "Passed filter.  Device ID:"+deviceID+" Device Name:"+deviceName+" FilterNode:"+fn+" FilterCachedObject:"+fco+" readFlag:"+readFlag+" moveFlag:"+moveFlag+" dataFlag:"+dataFlag+". folderSyncing="+folderSyncing+" and deviceRecordID="+deviceRecordID);
			    	}
					// Get the deviceRecordID for the current object if it exists
    				SelectDeviceRecordID.ResultRow rr =
    					SelectDeviceRecordID.getOneRow(sessionInfo.getAccountIDLong(), recordID.getValue(),
    					deviceID.getValue());
    				// A moved mail whose folder is not syncing but that is still on the device needs a soft-delete,
    				// so treat its folder as syncing.
    				if (moveFlag && !folderSyncing && "EMail".equals(infoType) && serverToDeviceFlow && (rr != null) && (rr.deviceRecId != null)) {
	    					folderSyncing = true;
	    					if (XLog.isLoggable(XLog.FINEST)){
	    						XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4286, 0, "Folder is not syncing, however it exists on the device, so a soft-delete needs to be sent");
	    					}
					}
    				// The device's record ID, when present, is passed so that
    				// updateRecordMappingSetOOD can tell a device that holds the item from one
    				// that does not.
    				updateRecordMappingSetOOD(actionType, infoType, recordID, folder, sessionInfo, readFlag, moveFlag, dataFlag, deviceID, deviceName, folderSyncing, gudCaches, (rr == null) ? null : rr.deviceRecId, lguidFolderParent, forceDelete, infoTypeID.getValue(), modTimeInGud);

    				// Send push alerts for changes made through primesync; without a SyncObj no alert is sent.
    				if ("primesync".equals(sessionInfo.getDeviceName()) && (null != so)){
                    	// The device type comes from the user cache. Failures are logged, and the
                    	// fallback below builds a type from the filter map.
                    	DeviceType devType = null;
                    	try{
                    		devType = UserCacheManager.getInstance().getDeviceTypeCached(sessionInfo.getLoginName(), sessionInfo.getAccountIDLong(), deviceName);
                    	}catch(PersistenceException e){
            	        	if (XLog.isLoggable(XLog.INFO)){
            	        		XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4304, 0, "Unable to get the DeviceType from the DB", e);
            	        	}
                    	}

                    	// Fall back when the device type is missing or unrecognized.
                		if ((null == devType) ||
                			devType.isUnrecognizedDevice()){
                			// Build a device type from the filter device map: 2 for ActiveSync devices, 1 otherwise.
                			devType = new DeviceType(null, null, null, deviceName, null,
                										((((null != devFilters) &&
                										  devFilters.isActiveSyncDevice(deviceName))
                										 ? 2 
                										 : 1)));
                		}
	
                    	// Every device that passes the filter gets an alert. The first device with
                    	// isBoxerDevice only sets isAlertSentToBoxer on the way.
                    	if (null != devType){
	                    	// The first boxer device alerted in this call is marked as such.
		                    if (!isAlertSentToBoxer &&
		                    	devType.isBoxerDevice()){
		                    	isAlertSentToBoxer = true;
		                    	
		                    	// Pass the DeviceRecordID, or the LGUID if the DeviceRecordID is missing.
		                        sendPushAlerts(sessionInfo, devType, deviceName, deviceID.getValue(), so, 
		                                       ((null != rr) && (null != rr.deviceRecId))
		                                       ? rr.deviceRecId
		                                       : Long.toString(so.getLGUID()));	                    		
		                    }else{
								// Send an alert to all of the other mobile clients as well
								sendPushAlerts(sessionInfo, devType, deviceName, deviceID.getValue(), so,
								  			   ((null != rr) && (null != rr.deviceRecId))
								               ? rr.deviceRecId
								               : Long.toString(so.getLGUID()));
							}
						}
					}
    			} else {
			    	if (XLog.isLoggable(XLog.FINEST)){
			    		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4339, 0, "Did not pass filter.  Device ID:"+deviceID+" Device Name:"+deviceName+" FilterNode:"+fn+" FilterCachedObject:"+fco+" readFlag:"+readFlag+" moveFlag:"+moveFlag+" dataFlag:"+dataFlag);
			    	}

					//
					// If this is not first sync and the item is still on the device, it still goes down,
					// so increase the update count.  Otherwise set the mapping up to date with no device record ID.
					//
					if(!sessionInfo.isFirstSync()){
						SelectDeviceRecordID.ResultRow rr = SelectDeviceRecordID.getOneRow(sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());

					    if ((null != rr) && (null != rr.deviceRecId)) {
					    	if (XLog.isLoggable(XLog.FINEST)){
					    		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4350, 0, 
					    			"Item that doesn't pass filter is still on the device.  " +
					    			"Therefore increment the updateCount to reflect that this item will still go down");
					    	}

							// Flagging this as read-only (read without data or move) lets the
							// counters tell read changes apart.
							sessionInfo.incUpdateCnt(deviceName, infoType, ("EMail".equals(infoType)?Long.toString(lguidFolderParent):folder), (int)gudCaches[0], 1, (readFlag && !dataFlag && !moveFlag));
							UpdateTimeSyncInDeviceSetZeroForNoDeleteData.execute(1, lguidFolderParent, sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());

						}else{
					    	if (XLog.isLoggable(XLog.FINEST)){
					    		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4361, 0, "Item that doesn't pass filter is not on device; set up to date and null");
					    	}

							updateRecordMappingSetUpToDate(actionType, modTimeInGud, recordID, sessionInfo.getAccountIDLong(), deviceID, null, infoTypeID.getValue(), lguidFolderParent);
						}
					}else{
				    	if (XLog.isLoggable(XLog.FINEST)){
				    		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4368, 0, "First Sync and doesn't pass filter; set up to date and null");
				    	}
						updateRecordMappingSetUpToDate(actionType, modTimeInGud, recordID, sessionInfo.getAccountIDLong(), deviceID, null, infoTypeID.getValue(), lguidFolderParent);
					}
    			}
    		}catch(DBConnectionsAllUsedException e) {
	    		if (XLog.isLoggable(XLog.INFO)){
	    			XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4376, 0, e);
    			}
    		}catch(PersistenceException e){
	    		if (XLog.isLoggable(XLog.SEVERE)){
	    			XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4380, 0, e);
    			}
    		}
		}
	}

	/**
	 * Any failure is logged and swallowed, so a failed alert never stops the sync. A null session,
	 * device name or SyncObj returns at once.
	 */
	private static void sendPushAlerts(final SessionInfo sessionInfo, final DeviceType devType, final String deviceName, final long deviceId,final SyncObj so,final String deviceRecordId) {
		if(null == sessionInfo){
			if(XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4399, 0, "sessionInfo is null and never should be.", new Exception("check the caller"));
			return;
		}
		if(null == deviceName){
			if(XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4405, 0, "deviceName is null and never should be.", new Exception("check the caller"));
			return;
		}
		if(null == so){
			if(XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4411, 0, "SyncObj is null and never should be.", new Exception("check the caller"));
			return;
		}
		try {
			String userName = sessionInfo.getLoginName();
			// Devices that take no alerts are skipped before any lookup work.
			if(!AlertManager.getInstance().isDeviceSendingAnyAlerts(userName, deviceName, devType)) return;
			AlertData ad = new AlertData();
			AlertData adSource = null; //second alert for the source folder

			// A create gives an add, a delete gives a delete, a move (bit 4) gives an add plus a
			// second delete alert for the source folder, and anything else gives an update.
			if(IActionTypes.ACTIONTYPE_CREATE == so.getActionType()){
				ad.setChangeAdd(true);

			} else if(IActionTypes.ACTIONTYPE_DELETE == so.getActionType()) {
				ad.setChangeDelete(true);

			} else if(4 == (4 & so.getTypeOfChange())) {
				ad.setChangeAdd(true);
				adSource = new AlertData();
				adSource.setChangeDelete(true);

			} else {	//every other change is treated as an update
				ad.setChangeUpdate(true);
			}

			//map the SyncObj data to the digest fields
			ad.setUnid(so.getGUID());
			if(null != adSource) adSource.setUnid(ad.getUnid());

			//lguid - prefer the device record ID over the server LGUID
			String lguidStr = null == deviceRecordId ? Long.toString(so.getLGUID()) : deviceRecordId;
			if(null == deviceRecordId && IActionTypes.ACTIONTYPE_CREATE != so.getActionType()) {
				try {
					SelectDeviceRecordID.ResultRow rr = SelectDeviceRecordID.getOneRow(sessionInfo.getAccountIDLong(), so.getLGUID(), deviceId);
					if(null != rr){
						lguidStr = rr.deviceRecId;
					}
				} catch(Exception e) {
					if(XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4481, 0, "Exception trying to get the device LGUID for server LGUID " + (lguidStr) + ".  The server LGUID will be used.", e);
				}
			}
			ad.setLguid(lguidStr);
			if(null != adSource) adSource.setLguid(ad.getLguid());

			ad.setSummary(so.getNameField());
			if(null != adSource) adSource.setSummary(ad.getSummary());

			ActionDataObj ado = so.getData();
			if(null != ado){
				// The abstract from field -306 is used unless field -288 holds "1".
				RawValue rvAbstract = ado.getFieldValue(-306);
				if(null != rvAbstract){
					RawValue rv = ado.getFieldValue(-288);
					if(null == rv || !"1".equals(rv.toString())){
						ad.setAbstract(rvAbstract.toString());
						if(null != adSource) adSource.setAbstract(ad.getAbstract());
					}
				}
			}

			//app ID and other artifacts specific to the app type
			if(ActionConstants.FIELD_TYPE_FOLDER_ID == so.getInformationType()){
				ad.setApplicationId(1);

			} else if(ActionConstants.FIELD_TYPE_EMAIL_ID == so.getInformationType()){
				if("Appointment".equalsIgnoreCase(so.getForm()) || "Notice".equalsIgnoreCase(so.getForm()) || "ILNT_Appointment".equalsIgnoreCase(so.getForm())
						){
					ad.setApplicationId(8);
				} else {
					ad.setApplicationId(2);
				}
				if(null != adSource) adSource.setApplicationId(ad.getApplicationId());
				if(null != ado){

					//sender
					ad.setSender(AddressCacheManager.decodeInternetAddressForIDN(ado.getFieldValueAsString(-240),true));
					if(null != adSource) adSource.setSender(ad.getSender());

					//conversation
					ad.setConversation(ado.getFieldValueAsString(-287));
					if(null != adSource) adSource.setConversation(ad.getConversation());
				}

				// The folder is looked up by UNID first and then by GUID and LGUID together.
				AlertManager.FolderInfo fi = AlertManager.getInstance().getFolderInfoByUNID(userName, so.getParentFolderGuid());
				if(null == fi){
					fi = AlertManager.getInstance().lookupFolderInfoByIDs(sessionInfo.getAccountIDLong(), userName, so.getParentFolderGuid(), so.getParentFolderLguid());
					if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4565, 0, "Full folder hierarchy for sync obj guid " + so.getParentFolderGuid() + " and lguid " + so.getParentFolderLguid() + " is " + (null == fi ? "null" : fi.getName()));
				}
				String folderName = null;
				int folderRole = 0;
				if(null != fi){
					folderName = fi.getName();
					folderRole = fi.getRole();
				}
				ad.setFolderName(folderName);
				ad.setFolderRole(folderRole);
				if(null != adSource){
					// The source folder is looked up by its name as a UNID first, then by its
					// LGUID. A zero source LGUID is first resolved from the GUID.
					long srcFolderLguid = 0L;
					//add the "source" folder information as well
					fi = AlertManager.getInstance().getFolderInfoByUNID(userName, so.getSourceFolderName());
					if(null == fi){
						srcFolderLguid = so.getSourceFolderLguid();
						if(0L == srcFolderLguid){
							//lookup the lguid for this guid
							SelectLGUIDFromGUID.ResultRow rr = SelectLGUIDFromGUID.getOneRow(sessionInfo.getAccountIDLong(), so.getSourceFolderName(), ActionConstants.FIELD_TYPE_FOLDER_ID);
							if(null != rr){
								srcFolderLguid = rr.lguid;
							}
						}
						if(0L != srcFolderLguid){
							fi = AlertManager.getInstance().lookupFolderInfoByIDs(sessionInfo.getAccountIDLong(),userName, so.getSourceFolderName(), srcFolderLguid);
						}
						if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4607, 0, "Full folder hierarchy for sync obj source folder guid " + so.getSourceFolderName() + " and lguid " + so.getSourceFolderLguid() + " (looked up and found to be " + srcFolderLguid + ") is " + (null == fi ? "null" : fi.getName()));
					}
					folderName = null;
					folderRole = 0;
					if(null != fi){
						folderName = fi.getName();
						folderRole = fi.getRole();
					}
					adSource.setFolderName(folderName);
					adSource.setFolderRole(folderRole);
				}


				//importance
				if(null != ado){

					// Field -251 is mapped as "3" to importance 1, "1" to 3, and anything else to
					// 2.
					String priority = ado.getFieldValueAsString(-251);
					if("3".equals(priority)){
						ad.setImportance(1);
					} else if("1".equals(priority)){
						ad.setImportance(3);
					} else {
						ad.setImportance(2);
					}
					if(null != adSource) adSource.setImportance(ad.getImportance());

					//read mark
					RawValue rw = ado.getFieldValue(-247);
					// Only the string "1" in field -247 marks the alert as read.
					ad.setRead(null != rw && "1".equals(rw.toString()));
					if(null != adSource) adSource.setRead(ad.isRead());
				}

			} else if(ActionConstants.FIELD_TYPE_EVENT_ID == so.getInformationType()){
				ad.setApplicationId(4);
			} else if(ActionConstants.FIELD_TYPE_CONTACT_ID == so.getInformationType()){
				ad.setApplicationId(16);
			} else if(ActionConstants.FIELD_TYPE_TASK_ID == so.getInformationType()){
				ad.setApplicationId(32);
				if(null != ado){
					// Task completion is read from the TSSEvent in field -62. Any parse failure
					// leaves it unset.
					RawValue value = ado.getFieldValue(-62);
					if(null != value && value.isByteArray()){
						try{
							TSSEvent myEvent = value.getTSSEvent(null);
							if(null != myEvent){
								ad.setComplete(myEvent.hasCompletedDate());
							}
						} catch(Exception e) {
							//the completion state is optional for the alert
						}

					}
				}
			} else if(ActionConstants.FIELD_TYPE_NOTE_ID == so.getInformationType()){
				ad.setApplicationId(64);
			} else if(ActionConstants.FIELD_TYPE_PROFILE_ID == so.getInformationType()){
				//Do Nothing as we don't want to send out alerts for this item change
				if (!XLog.isLoggable(XLog.FINEST)) {
					return;
				}
				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4691, 0, "Profile information type changes are not eligible for push alerts");
				return;

			} else {
				//unknown information type - don't send any alerts
				if (!XLog.isLoggable(XLog.FINE)){
					return;
				}
				XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4696, 0, "Unknown information type "+so.getInformationType()+" is not eligible for push alerts");
				return;

			}

			//ready to send the actual alert
			AlertManager.getInstance().sendAlert(userName, deviceName, devType, ad);
			if(null != adSource){
				//send the additional alert for the source folder
				AlertManager.getInstance().sendAlert(userName, deviceName, devType, adSource);
			}

		} catch (Exception e) {
			//never stop the sync progress for a failure in sending the push alert
			if(XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4708, 0, "Exception trying to build an AlertData object and send a push alert, so no alert will be sent", e);
		}

	}

	/**
	 * Writes the out-of-date state for one device after its filter passed, and counts the item as
	 * an insert or an update. cnt holds the number of mapping rows changed, and 0 leads to a new
	 * mapping row.
	 */
	private static void updateRecordMappingSetOOD(
			final short actionType,
			final String infoType,
			final GUDRecordID recordID,
			final String folder,
			final SessionInfo sessionInfo,

			final boolean readFlag,
			final boolean moveFlag,
			final boolean dataFlag,

			final DeviceID deviceID, 
			final String deviceName, 
			final boolean folderSyncing, 

			final long[] gudCaches,

			final String deviceRecordID,
			final long folderLguid,
			final boolean forceDelete,
			final long typeFieldId,
			final long modTimeInGud) throws PersistenceException {
		int cnt=0;
		DeviceType devType = null;
		// The device type is needed only for folders. An unknown type is rebuilt as 2 for devices
		// accepted by isActiveSyncDevice and 1 otherwise.
		if("Folder".equals(infoType)){
			try {
				devType = UserCacheManager.getInstance().getDeviceTypeCached(sessionInfo.getLoginName(), sessionInfo.getAccountIDLong(), deviceName);
			} catch (PersistenceException pe) {
				if(XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "updateRecordMappingSetOOD", 4756, 0, "Unable to get the DeviceType from the DB", pe);
			}
			if(null == devType || devType.isUnrecognizedDevice()){
				DeviceFilters devFilters = sessionInfo.getDeviceFilterMap();
				devType = new DeviceType(null, null, null, deviceName, null, null != devFilters && devFilters.isActiveSyncDevice(deviceName) ? 2 : 1);
			}
		}
		if("Folder".equals(infoType)){
			// Folders store change data 3 when syncing and 0 otherwise.
			int tsChangeData = folderSyncing ? 3 : 0;

			//system folders on ActiveSync devices keep the mod time
			if(((1L == gudCaches[0]) || (2L == gudCaches[0])|| (5L == gudCaches[0]) || (3L == gudCaches[0])) && null != devType && devType.isActiveSyncDevice()){
				if(IActionTypes.ACTIONTYPE_CREATE == actionType){
					cnt = UpdateTimeSyncChangeDataRecordMappingInDevice.execute(modTimeInGud, tsChangeData, Long.toString(recordID.getValue()), sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
				}else{
					cnt = UpdateTimeSyncChangeDataInDevice.execute(modTimeInGud,tsChangeData , sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
				}
			}else{
				cnt = UpdateTimeSyncChangeDataInDevice.execute(0L,tsChangeData , sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
			}
		}else if(!folderSyncing && deviceRecordID == null){
			cnt = UpdateRecordMappingForUpToDate.execute(modTimeInGud,folderLguid,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
		}else if(actionType != IActionTypes.ACTIONTYPE_CREATE){
			if(dataFlag){
				if(moveFlag){
					if(readFlag){
						cnt = UpdateTimeSyncInDeviceSetZeroForNoDeleteDataReadMove.execute(1,1,1,folderLguid,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					}else{
						cnt = UpdateTimeSyncInDeviceSetZeroForNoDeleteDataMove.execute(1,1,folderLguid,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					}
				}else{
					if(readFlag){
						cnt = UpdateTimeSyncInDeviceSetZeroForNoDeleteDataRead.execute(1,1,folderLguid,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					}else{
						cnt = UpdateTimeSyncInDeviceSetZeroForNoDeleteData.execute(1,folderLguid,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					}
				}
			}else{
				if(readFlag){
					if(moveFlag){
						cnt = UpdateTimeSyncInDeviceSetZeroForNoDeleteReadMove.execute(1,1,folderLguid,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					}else{
						cnt = UpdateTimeSyncInDeviceSetZeroForNoDeleteRead.execute(1,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					}
				}else{
					if(moveFlag){
						cnt = UpdateTimeSyncInDeviceSetZeroForNoDeleteMove.execute(1,folderLguid,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					}else{
						// With no flags set cnt stays 0, so the code below treats the mapping as
						// missing, the same as for creates.
						if(XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "updateRecordMappingSetOOD", 4857, 0, "No flags were set for:" + recordID.getValue());
					}
				}
			}
		}
		// tsChange is 3 only for folders, when the device type is an isActiveSyncDevice or
		// isOutlookSyncMLDevice type, or when the role is 1, 2 or 5.
		int tsChange = ("Folder".equals(infoType) && (null != devType && (devType.isActiveSyncDevice() || devType.isOutlookSyncMLDevice()) || (gudCaches[0]==1L) || (gudCaches[0]==2L) || (gudCaches[0]==5L))) ? 3 : 0;

		// No mapping row was changed. A forced delete needs none, and otherwise a new row without
		// a device record ID is inserted.
		if(cnt <= 0 ){
			if(forceDelete){
				if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateRecordMappingSetOOD", 4892, 0, "Item was force deleted, but does not exist on this device.  Therefore no need to add mapping, since was deleted");
			}else{
				if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateRecordMappingSetOOD", 4897, 0, "Item does not exist in the TS_RECORD_MAPPING.  Let's add a null-mapping for this device: ("+deviceID.getValue()+")");
				// On devices accepted by isActiveSyncDevice, the Trash folder (role 5) is inserted
				// as already synced, with its own LGUID as the device record ID.
				if("Folder".equals(infoType) && 5L == gudCaches[0] && null != devType && devType.isActiveSyncDevice()){
					if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateRecordMappingSetOOD", 4903, 0, "Adding EAS Trash folder as if the folder has already synced as the device already has a Trash folder");
					InsertRecordMapping.execute(sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue(), Long.toString(recordID.getValue()), modTimeInGud, modTimeInGud, null, tsChange, typeFieldId, folderLguid);
				} else {
					// Non-folder items in non-syncing folders get modTimeInGud as their sync time.
					// Everything else starts at 0.
					InsertRecordMapping.execute(sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue(),null, !"Folder".equals(infoType) && !folderSyncing ? modTimeInGud : 0L,0L, null, tsChange, typeFieldId, folderLguid);

				}
			}
			// Only syncing folders count as inserts for the device.
			if(folderSyncing){
				sessionInfo.incInsertCnt(deviceName, infoType, "EMail".equals(infoType) ? Long.toString(folderLguid) : folder, (int)gudCaches[0], 1);
			}
		}else if(folderSyncing || null != deviceRecordID || 3 == tsChange){
			//system folders are only updated on migration, so make their mapping match an insert
			if("Folder".equals(infoType) && (1L == gudCaches[0] || 2L == gudCaches[0] || 5L == gudCaches[0] || 3L == gudCaches[0])){
				if(XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "updateRecordMappingSetOOD", 4940, 0, "System folders shouldn't be updated except in the case of migration, but this appears to be a migration, so we want to make sure the " +
						"folder settings are correct as they would be if this was an Insert instead of an update.   Checking the existing folder with lguid " + recordID.getValue() + " and role " + gudCaches[0] + " (" + ActionConversion.folderRoleIdtoFolderRoleString((int)gudCaches[0]) + ") " +
						"for proper DeviceRecordId and changeData (" + tsChange + ") values");

				SelectDeviceRecordIDChangeDataDeviceSyncTimestamp.ResultRow rr = SelectDeviceRecordIDChangeDataDeviceSyncTimestamp.getOneRow(sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
				if(null != rr){
					// Change data is corrected when it disagrees with tsChange. The device record
					// ID is filled in only when it is missing and its sync time equals
					// modTimeInGud. For example, change 0 stored with tsChange 3 triggers the
					// change-data update.
					boolean isUpdateChangeData = (3 == tsChange && 3L != rr.mChangeData) || (0 == tsChange && 0L != rr.mChangeData);
					boolean isUpdateDeviceRecordId = null == rr.deviceRecId && 0L != rr.timeSyncInDevice && modTimeInGud == rr.timeSyncInDevice && null != devType && devType.isActiveSyncDevice();
					if(isUpdateChangeData && isUpdateDeviceRecordId){
						UpdateTimeSyncChangeDataRecordMappingInDevice.execute(modTimeInGud, tsChange, Long.toString(recordID.getValue()), sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					} else if(isUpdateChangeData){
						UpdateChangeDataInDevice.execute(tsChange,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					} else if(isUpdateDeviceRecordId){
						UpdateTimeSyncRecordMappingInDevice.execute(modTimeInGud, Long.toString(recordID.getValue()), sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					}
				}
			}

			sessionInfo.incUpdateCnt(deviceName, infoType, "EMail".equals(infoType) ? Long.toString(folderLguid) : folder, (int)gudCaches[0], 1, (readFlag && !dataFlag && !moveFlag));
		}

	}

    /**
     * Cache the updates for a session.
     * @param accountID account being synced
     * @param typeId type
     * @param folderId sub-folder under specified type location
     * @param doGetUpdates whether to doGetUpdates or not
     * @param forceGetUpdatesOn1stRetr whether to force getUpdates on the first retrieval
     * @param sessionInfo current session
     * @return session URI or null if sync type not supported by host
     * @exception SendActionExceptionException
     * @exception CanceledSyncException
     */
    protected synchronized MappedURI startSession(TSSAccountID accountID, FieldID typeId, FieldID folderId, boolean doGetUpdates, boolean forceGetUpdatesOn1stRetr, SessionInfo sessionInfo) throws CanceledSyncException {
        // Synchronized on the instance, so concurrent calls (including alertSync runnables) run
        // their getUpdates passes one at a time.
        MappedURI uri = null;
        String folder = OreDB.fieldIDToFieldName(folderId);
        String type = OreDB.fieldIDToFieldName(typeId);
        int oldType = ActionConversion.oldToNewType(type);
        String url = "./" + type + '/' + folder;
        try {
            // An unsupported type returns null, which callers treat as "no content manager for
            // this type". A type that is not configured throws.
            uri = new MappedURI(url, folder, oldType, cafToken);
        } catch (SyncTypeNotSupportedException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5058, 0, "Caf Sync Type Not support for " + url);
            } 
            return uri;
        } catch (SyncTypeNotConfiguredException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5066, 0, "Caf Sync Type Not Configured for " + url);
            } 
            throw new SendActionExceptionException("Caf sync type not configured for " + url, e);
        }

        // The key joins the uri's text and the relative url and names this session in all the key
        // sets.
        String urips = uri + url;
        // A pass starts when the key is neither committed nor pending, or when a forced pass is
        // asked for and none is committed or pending for the key.
        if (!sessions.contains(urips) && !uncommittedSessions.contains(urips) || 
            (forceGetUpdatesOn1stRetr && (!getUpdatesForcedOn1stRetr.contains(urips) &&
                                          !uncommittedGetUpdatesForcedOn1stRetr.contains(urips)))) {
            // The content-manager session is started once per key unless a pass is forced. A
            // non-null status aborts, while a stopping component is only logged and the key is
            // still marked started.
            if (!startedSessions.contains(urips) || (forceGetUpdatesOn1stRetr)) {
                try {
                    Object status = m_CM.startSession(uri, null, cafToken);
                    if (null != status) {
                        throw new SendActionExceptionException("Caf startSession returned " + status);
                    }
                } catch (ComponentStoppedException e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5090, 0, e);
                    }
                }
                startedSessions.add(urips);
            }
            // Without doGetUpdates the key is not recorded as pending, so a later call that asks
            // for updates still pulls them.
            if (doGetUpdates) {
                // Marked pending before the pull, so a nested call made while updates are applied
                // does not pull again.
                uncommittedSessions.add(urips);
                if (forceGetUpdatesOn1stRetr) {
                    uncommittedGetUpdatesForcedOn1stRetr.add(urips);
                }
                List<Object[]> deletes = new ArrayList<Object[]>();

                try {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5111, 0, "Do Dinky Sync (sessionID=" + sessionInfo.getSessionID() + "){");
                    }
                    // There is one anchor row per account and type. A missing row means this is a
                    // first sync.
                    SelectSyncTimestampFolder.ResultRow sync = SelectSyncTimestampFolder.getOneRow(accountID.getValue(), typeId.getValue());
                    
                    boolean syncTimestampFolderRowExistsInDB =  (null != sync);
                    if (null == sync) {
                    	sync = new SelectSyncTimestampFolder.ResultRow();
                    	sessionInfo.setFirstSync(true);
                    	if (XLog.isLoggable(XLog.FINEST)){
                    		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5121, 0, "This is a first sync");
                    	}
                    }
                    
                    /* 
                     * Update the profile sync anchors if they're not already set.
                     */
                    if (0 != sync.tsLastSyncTime) {
                        updateProfileSyncAnchorIfNotSet(sessionInfo, oldType);
                    }
                    
                    IEnumObject updates = null;
                    // getUpdates fills this timestamp, which becomes the basis of the anchor saved
                    // at the end.
                    Timestamp setTimestampNow = new Timestamp(0);

                    Timestamp earliestDateInterested = calculateEarliestDateInterested(accountID, typeId, oldType, type,sessionInfo, uri, sync, syncTimestampFolderRowExistsInDB);
                    
                    //if the first sync was started by getUpdates, ChangeProcessor.finishFirstSync
                    //must be called at the end of this block, even if there is an exception.
                    AtomicBoolean isFirstSyncStarted = new AtomicBoolean(false);
                    try {
                        try {
                            updates = m_CM.getUpdates(cafToken, uri, new Timestamp(sync.tsLastSyncTime), setTimestampNow, earliestDateInterested, isFirstSyncStarted);
                        } catch (SyncTypeNotConfiguredException niEx) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5149, 0, "SyncTypeNotConfiguredException thrown. " + url + " will be dropped.");
                            }
                            throw niEx;
                        } catch(RequeueSyncException rqunEx) {
                            SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID(), rqunEx);
                            throw rqunEx;
                        } catch (ComponentStoppedException stopEx) {
                            SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID(), stopEx);
                            throw stopEx;
                        } catch (CanceledSyncException canEx) {
                            SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID(), canEx);
                            throw canEx;
                        } catch (DBConnectionsAllUsedException dupEx) {
                            SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID(), dupEx);
                            throw dupEx;
                        } catch (Exception excp) {
                            SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID(), excp);
                            throw new SendActionExceptionException(206, excp);
                        }
        
                        // The anchor to save is computed from the pull time before any updates are
                        // applied, so changes made meanwhile are pulled again next time.
                        Timestamp endTimestampToSave = sessionInfo.calculateSaveTimestamp(setTimestampNow);
                        
                        SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID());
                        Iterator<?> evc = new EnumIterator(updates);
                        int count = 0;
                        // The session's access time is refreshed every 100 applied items, so long
                        // passes do not look idle.
                        final int UPDATE_SESSION_ACTIVE = 100;
                        
                        /* Perform Dinky Sync */
                        if (XLog.isLoggable(XLog.FINEST)) {
                        	XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5187, 0, "start dinky sync loop");
                        }
                        while (evc.hasNext()) {
                        	SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID());
                        	
                            SyncObj so = (SyncObj) evc.next();
                            dinkySync(accountID, so, deletes, type, typeId, folder, folderId, sessionInfo);
                            count++;
                            if (count % UPDATE_SESSION_ACTIVE == 0) {
                            	sessionInfo.setLastAccessTime();
                            }
                        }
                        /*
                         * Data reaper.
                        */
                        int atDeviceTypeId = ActionConversion.oldToNewType(type);
                        // Reaper deletes are applied through dinkySync like server deletes, and
                        // they are added to the same deletes list.
                        IEnumObject existingItems = generateDataReapDeletes(typeId.getValue(), atDeviceTypeId, folder, sessionInfo);
                        
                        if (null != existingItems) {
                            evc = new EnumIterator(existingItems);
                            
                            /* Perform Dinky Sync for Data Reaper */
                            if (XLog.isLoggable(XLog.FINEST)) {
                            	XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5207, 0, "start data reaper loop");
                            }
                            while (evc.hasNext()) {
                            	SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID());
                            	
                                SyncObj so = (SyncObj) evc.next();
                                dinkySync(accountID, so, deletes, type, typeId, folder, folderId, sessionInfo);
                                count++;
                                if (count % UPDATE_SESSION_ACTIVE == 0) {
                                	sessionInfo.setLastAccessTime();
                                }
                            }
                        }
                        
                        // Runs after the updates, so that promotion sees the current GUD state.
                        promoteForAFS(sessionInfo, folder, type);
                        
                        // Do the actual CAP deletion only after the sync timestamp has been saved.
                        if(!m_CM.doesSessionExist(cafToken)){ //don't update timestamp if the session is lost
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5230, 0, "session has been lost: not updating dinkysync timestamp: " + cafToken);
                            }
                        }
                        else {
                            /* Save session timestamp into the dinky sync table; update it if the row already exists. */
                            if(!syncTimestampFolderRowExistsInDB){
                            	// Both the anchor in milliseconds and its value divided by
                            	// 16777216 are stored.
                            	InsertSyncTimestampFolder.execute(endTimestampToSave.getTime(), endTimestampToSave.getTime()/16777216L, accountID.getValue(), typeId.getValue());
                            } else{
                            	UpdateSyncTimestampFolder.execute(endTimestampToSave.getTime(), endTimestampToSave.getTime()/16777216L, accountID.getValue(), typeId.getValue());
                            }
                            
                            // All deletes collected by dinkySync are sent as a single hardDelete
                            // batch.
                            doDelete(deletes.toArray(new Object[deletes.size()][]), uri, true, sessionInfo);
                            // On the very first pass the first-sync anchor is stored in the
                            // profile.
                            if (0 == sync.tsLastSyncTime) {
                            	//this is the very first time we synced this
                            	updateProfileSyncAnchor(sessionInfo, oldType, earliestDateInterested.getTime());
                            }
                        }
                    } finally {
                        if (isFirstSyncStarted.get()) {
                            ChangeProcessor.getInstance().finishFirstSync(sessionInfo.getLoginName());
                        }
                    }
                }  catch (DBConnectionsAllUsedException ex) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5264, 0, ex);
                    }
                } catch (PersistenceException ex) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5268, 0, ex);
                    }
                } catch (SyncTypeNotConfiguredException niEx) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5272, 0, "SyncTypeNotConfiguredException. Sync anchors for " +
                            url + " not updated."); 
                    }
                } catch (ComponentStoppedException sCXep){
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5276, 0, sCXep);
                    }
                } catch (SessionNotFoundException snfe) {
                    if (snfe.getCause() instanceof ComponentStoppedException) {
                    	if (XLog.isLoggable(XLog.WARNING)) { 
                    		XLog.zIMPLwarning("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5282,0, "Session has been removed most probably because server is coming down." , snfe);
                    	}
                    } else {
                    	if (XLog.isLoggable(XLog.SEVERE)) {
                    		XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5286,0, "Session has been removed most probably with etherealize", snfe);
                    	}
                    }
                    throw new SendActionExceptionException(10, snfe);                    
                } finally { 
                    // Any transaction that dinkySync left open is rolled back. Work it already
                    // committed stays.
                    TransactionManager.rollbackTransaction();
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5293, 0, "}Done Dinky Sync");
                    }
                }

            } 
            else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5098, 0, "doGetUpdates=" + doGetUpdates);
                }
            }
        }
        else {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5074, 0, "urips=" + urips);
            }
        }
        return uri;
    }

    private static void updateRecordMappingSetUpToDate(short action, long tsRecordMappingMaxChanged, GUDRecordID recordID, long tsAccountId,
            DeviceID deviceID, String deviceUniqueKey, long itemTypeId, long folderId)
            throws PersistenceException {
        int rows = 0;
        // A create (action 1) goes straight to the insert. Other actions update the mapping first
        // and insert only when no row matched.
        if (1 != action) { 
            /* Action type 1 skips the update and goes straight to the insert below */
            rows = UpdateRecordMapping.execute(tsRecordMappingMaxChanged, deviceUniqueKey, 0, 0, 1, folderId, tsAccountId, recordID.getValue(), deviceID.getValue());
        }
        if (rows <= 0) {
            //No mapping entry exists for this item and device: add a null-mapping.
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateRecordMappingSetUpToDate", 5020, 0, "Item does not exist in the TS_RECORD_MAPPING.  Let's add a null-mapping for this device: (" + deviceID.getValue() + ")");
            }
            // The new mapping has no device record ID, both times set to the given value, and
            // change value 1.
            InsertRecordMapping.execute(tsAccountId, recordID.getValue(), deviceID.getValue(), null, tsRecordMappingMaxChanged, tsRecordMappingMaxChanged, null, 1, itemTypeId, folderId);
        }
    }

    /**
     * Returns the earliest time in milliseconds that getUpdates should consider. AIS decides first
     * when enabled, and otherwise the device filter and any admin limit do.
     */
    private Timestamp calculateEarliestDateInterested(TSSAccountID accountId, FieldID typeId, int scaType, String type, SessionInfo sessionInfo, MappedURI mappedUri, SelectSyncTimestampFolder.ResultRow r, boolean syncTimestampFolderRowExistsInDB)
            throws PersistenceException
    {
        String method = "calculateEarliestDateInterested";
        Timestamp earliestDateInterested = null;
        String userName = sessionInfo.getLoginName();
        
        // Adaptive initial sync applies only when its gatekeeper is on for the user.
        if (Gatekeeper.ADAPTIVE_INITIAL_SYNC.isFeatureEnabled(userName))
        {
            if (AISManager.getInstance().promoteIfReady(accountId, userName, scaType))
            {
                if (XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5328, 0, "Promoted, so resetting the last anchor for first sync of " + type + ".");
                }
                // A promotion widens the window, so the anchor is reset and the next pull starts
                // from scratch.
                resetLastAnchorForFirstSync(r, syncTimestampFolderRowExistsInDB, accountId, typeId);
            }
            
            Date aisEarliestDateInterested = AISManager.getInstance().getEarliestInterestedTime(accountId, userName, scaType, sessionInfo);
            if (null != aisEarliestDateInterested)
            {
                earliestDateInterested = new Timestamp(aisEarliestDateInterested.getTime());
                if (0 == r.tsLastSyncTime)
                {
                    // The usage comment records the configured AIS days plus one.
                    updateUsageCommentForFirstSyncLimit(type, Configuration.NTS_AIS_INITIAL_FILTER_DAYS.getInt() + 1, "AIS");
                }
            }
        }
        
        if (null == earliestDateInterested)
        {
            // When a device filter now reaches further back, the anchor is reset, so that the
            // older items are pulled.
            if (dateFiltersGrownOlder(sessionInfo, type))
	        {
	            if (XLog.isLoggable(XLog.FINE))
	            {
	                XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5361, 0, "Date filter for " + mappedUri + " has expanded, so resetting the last anchor for first sync of " + type + ".");
	            }
	            resetLastAnchorForFirstSync(r, syncTimestampFolderRowExistsInDB, accountId, typeId);
	        }

	        // Start from the device's filter; an admin limit (or an accumulated
	        // first sync anchor) may narrow the window further below.
	        long filterLimit = sessionInfo.getDeviceFilterMap().getReaperValue(scaType, sessionInfo, sessionInfo.getCalendar(), false) * 1000L /* convert to millis */;
	        // Days the filter reaches back. For example, a filter limit exactly 30 days before the
	        // calendar time gives 30.
	        long filterLimitDays = (sessionInfo.getCalendar().getTimeInMillis() - filterLimit) / 86400000L; 
	        
	        // Stays 0 for types other than event and email, so the device filter limit alone
	        // decides.
	        long userLimit = 0;
	        if (ActionConstants.FIELD_TYPE_EVENT_ID == scaType)
	        {
    	        long firstSyncAnchorCalendar = getFirstSyncAnchorTime(sessionInfo, "FirstSyncAnchorCalendar");
    	        if (Gatekeeper.PRIME_SYNC_TIME_LIMITS_CALENDAR.isFeatureEnabled(userName) && 0 < Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getInt())
    	        {
		        	userLimit = AISManager.getInstance().generateEarliestDateInterested(sessionInfo.getPrefTimeZone(), Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getInt()).getTime();
		        	// A stored anchor earlier than the admin limit replaces it. For example, a
		        	// 14-day limit with an anchor 20 days back uses the anchor, named
		        	// "UserAccumulated".
		        	boolean isFirstSyncAnchorTimeLessThanAdminLimit = (-1 < firstSyncAnchorCalendar && firstSyncAnchorCalendar < userLimit);
		        	if (isFirstSyncAnchorTimeLessThanAdminLimit)
		        	{
		        	    userLimit = firstSyncAnchorCalendar;
		        	}
		        
			        // A larger time is a later start, so the admin limit is stricter than the
			        // device filter and is the one checked.
			        if (userLimit > filterLimit)
			        {
	    				if (XLog.isLoggable(XLog.FINEST))
	    				{
	    					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5391, 0, Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getNotesIniName()
	    						+ " user limit of " + Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getInt()
	    						+ " days is being applied as the device filter limit of "
	    						+ filterLimitDays
	    						+ " days is less restrictive");
	    				}
			            checkLimitTimes(accountId, typeId, type, sessionInfo, r, syncTimestampFolderRowExistsInDB, "FirstSyncAnchorCalendar", firstSyncAnchorCalendar, userLimit, (sessionInfo.getCalendar().getTimeInMillis() - userLimit) / 86400000L, (userLimit == firstSyncAnchorCalendar ? "UserAccumulated" : "UserLimit"), "admin user", "PrimeSync.Limit.User.Calendar");
			        }
			        else
			        {
        				if (isFirstSyncAnchorTimeLessThanAdminLimit)
        				{
            				if (XLog.isLoggable(XLog.FINEST))
	    					{
	    						XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5408, 0, Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getNotesIniName()
	    							+ " user limit of " + Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getInt()
	    							+ " days is not being applied because data has been allowed to accumulate for "
	    							+ (sessionInfo.getCalendar().getTimeInMillis() - userLimit) / 86400000L
	    							+ " days based on the device filter limit of "
	    							+ filterLimitDays
	    							+ " days");
	    					}
        				}
        				else if (XLog.isLoggable(XLog.FINEST))
	    				{
	    					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5416, 0, Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getNotesIniName()
	    						+ " user limit of " + Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getInt()
	    						+ " days is not being applied because the device filter limit of "
	    						+ filterLimitDays
	    						+ " days is equally or more restrictive");
	    				}
			        	
			            checkLimitTimes(accountId, typeId, type, sessionInfo, r, syncTimestampFolderRowExistsInDB, "FirstSyncAnchorCalendar", firstSyncAnchorCalendar, filterLimit, filterLimitDays, "DeviceFilter", "device filter", null);
			        }
    	        }
    	        else
    	        {
    	            checkLimitTimes(accountId, typeId, type, sessionInfo, r, syncTimestampFolderRowExistsInDB, "FirstSyncAnchorCalendar", firstSyncAnchorCalendar, filterLimit, filterLimitDays, "DeviceFilter", "device filter", null);
    	        }
	        }
	        else if (ActionConstants.FIELD_TYPE_EMAIL_ID == scaType)
	        {
	            // Email follows the same rules as calendar, with the mail anchor, the mail
	            // gatekeeper and the mail days setting.
	            long firstSyncAnchorMail = getFirstSyncAnchorTime(sessionInfo, "FirstSyncAnchorMail");
	            if (Gatekeeper.PRIME_SYNC_TIME_LIMITS_MAIL.isFeatureEnabled(userName) && 0 < Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getInt())
    	        {
		        	userLimit = AISManager.getInstance().generateEarliestDateInterested(sessionInfo.getPrefTimeZone(), Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getInt()).getTime();
		        	boolean isFirstSyncAnchorTimeLessThanAdminLimit = (-1 < firstSyncAnchorMail && firstSyncAnchorMail < userLimit);
		        	if (isFirstSyncAnchorTimeLessThanAdminLimit)
		        	{
		        	    userLimit = firstSyncAnchorMail;
		        	}
		        
			        if (userLimit > filterLimit)
			        {
	    				if (XLog.isLoggable(XLog.FINEST))
	    				{
	    					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5458, 0, Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getNotesIniName()
	    						+ " user limit of " + Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getInt()
	    						+ " days is being applied as the device filter limit of "
	    						+ filterLimitDays
	    						+ " days is less restrictive");
	    				}
			        	
			            checkLimitTimes(accountId, typeId, type, sessionInfo, r, syncTimestampFolderRowExistsInDB, "FirstSyncAnchorMail", firstSyncAnchorMail, userLimit, (sessionInfo.getCalendar().getTimeInMillis() - userLimit) / 86400000L, (userLimit == firstSyncAnchorMail ? "UserAccumulated" : "UserLimit"), "admin user", "PrimeSync.Limit.User.Mail");
			        }
			        else
			        {
        				if (isFirstSyncAnchorTimeLessThanAdminLimit)
        				{
            				if (XLog.isLoggable(XLog.FINEST))
	    					{
	    						XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5475, 0, Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getNotesIniName()
	    							+ " user limit of " + Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getInt()
	    							+ " days is not being applied because data has been allowed to accumulate for "
	    							+ (sessionInfo.getCalendar().getTimeInMillis() - userLimit) / 86400000L
	    							+ " days based on the device filter limit of "
	    							+ filterLimitDays
	    							+ " days");
	    					}
        				}
        				else if (XLog.isLoggable(XLog.FINEST))
	    				{
	    					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5483, 0, Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getNotesIniName()
	    						+ " user limit of " + Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getInt()
	    						+ " days is not being applied because the device filter limit of "
	    						+ filterLimitDays
	    						+ " days is equally or more restrictive");
	    				}

			            checkLimitTimes(accountId, typeId, type, sessionInfo, r, syncTimestampFolderRowExistsInDB, "FirstSyncAnchorMail", firstSyncAnchorMail, filterLimit, filterLimitDays, "DeviceFilter", "device filter", null);
			        }
    	        }
    	        else
    	        {
    	            checkLimitTimes(accountId, typeId, type, sessionInfo, r, syncTimestampFolderRowExistsInDB, "FirstSyncAnchorMail", firstSyncAnchorMail, filterLimit, filterLimitDays, "DeviceFilter", "device filter", null);
    	        }
	        }
	        // The later of the two limits wins. For example, a filter limit 30 days back and a
	        // user limit 14 days back give the 14-day time.
	        earliestDateInterested = new Timestamp(Math.max(userLimit, filterLimit));
        }

        return earliestDateInterested;
    }

    private long getFirstSyncAnchorTime(SessionInfo sessionInfo, String profileEntryName)
    {
        // Returns -1 when the preference is missing, empty, "-1" or not a number.
        long retVal = -1;
        String firstSyncAnchorTimeStr = sessionInfo.getUserPreference(profileEntryName);
        if (null != firstSyncAnchorTimeStr && !firstSyncAnchorTimeStr.isEmpty() && !"-1".equals(firstSyncAnchorTimeStr))
        {
            try 
            {
                retVal = Long.parseLong(firstSyncAnchorTimeStr);
            }
            catch (Exception e) 
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "getFirstSyncAnchorTime", 5533, 0, "First sync anchor time (" + buildAnchorTimeString(firstSyncAnchorTimeStr) + ") for " + profileEntryName
                            + " is invalid.", e);
                }
            }
        }
        return retVal;
    }

    private void checkLimitTimes(
            TSSAccountID accountId, 
            FieldID typeId, 
            String type, 
            SessionInfo sessionInfo,
            SelectSyncTimestampFolder.ResultRow r, 
            boolean syncTimestampFolderRowExistsInDB,
            String profileEntryName,
            long firstSyncAnchorTime,
            long limitTime,
            long limitDays,
            String limitName,
            String limitDescription,
            String limitStatName
        ) throws PersistenceException
    {
        String method = "checkLimitTimes";
        String firstSyncAnchorTimeStr = sessionInfo.getUserPreference(profileEntryName);
        // No usable anchor: the last anchor is reset, the stats are counted when a stat name is
        // given, and the limit is recorded in the usage text.
        if (0 > firstSyncAnchorTime)
        {
            if (XLog.isLoggable(XLog.FINE))
            {
                XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5568, 0, "First sync anchor time (" + buildAnchorTimeString(firstSyncAnchorTimeStr) + ") is not set or invalid, so resetting the last anchor for first sync of " + type + ".");
            }
            resetLastAnchorForFirstSync(r, syncTimestampFolderRowExistsInDB, accountId, typeId);
            
            if (null != limitStatName)
            {
                Stats.inc("PrimeSync.Limit.User.Total");
                Stats.inc(limitStatName);
            }
            updateUsageCommentForFirstSyncLimit(type, limitDays, limitName);
        }
        else if (firstSyncAnchorTime < limitTime)
        {
            if (Configuration.NTS_DEBUG_CAFDB_CHECK_LIMIT_TIMES.getBoolean())
            {
	            if (XLog.isLoggable(XLog.FINEST))
	            {
	                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5585, 0, "First sync anchor time (" + buildAnchorTimeString(firstSyncAnchorTimeStr) + ") is before the " + limitDescription + " limit time (" + buildAnchorTimeString(limitTime) + "), so the "
	                    + limitDescription + " limit can be used as-is without resetting the last anchor (" + buildAnchorTimeString(r.tsLastSyncTime) + ") for first sync of " + type + ".");
	            }
            }
            // The usage comment is written only on a first sync (anchor 0), for both the earlier
            // and the equal case.
            if (0 == r.tsLastSyncTime)
            {
                updateUsageCommentForFirstSyncLimit(type, limitDays, limitName);
            }
        }
        else if (firstSyncAnchorTime == limitTime)
        {
            if (Configuration.NTS_DEBUG_CAFDB_CHECK_LIMIT_TIMES.getBoolean())
            {
	            if (XLog.isLoggable(XLog.FINEST))
	            {
	                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5601, 0, "First sync anchor time (" + buildAnchorTimeString(firstSyncAnchorTimeStr) + ") is the same as the " + limitDescription + " limit time, so the "
	                    + limitDescription + " limit can be used as-is without resetting the last anchor (" + buildAnchorTimeString(r.tsLastSyncTime) + ") for first sync of " + type + ".");
	            }
            }
            if (0 == r.tsLastSyncTime)
            {
                updateUsageCommentForFirstSyncLimit(type, limitDays, limitName);
            }
        }
        else
        {
            if (XLog.isLoggable(XLog.FINE))
            {
                XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5614, 0, "First sync anchor time (" + buildAnchorTimeString(firstSyncAnchorTimeStr) + ") is after the " + limitDescription + " limit time (" + buildAnchorTimeString(limitTime) + "), so the "
                    + limitDescription + " limit has increased enough that we are resetting if non-zero the last anchor (" + buildAnchorTimeString(r.tsLastSyncTime) + ") for first sync of " + type + ".");
            }
            resetLastAnchorForFirstSync(r, syncTimestampFolderRowExistsInDB, accountId, typeId);
            if (null != limitStatName)
            {
                Stats.inc("PrimeSync.Limit.User.Total");
                Stats.inc(limitStatName);
            }
            updateUsageCommentForFirstSyncLimit(type, limitDays, limitName);
        }
    }

    /**
     * Turns a stored anchor string into its readable form for logs. null gives "null", "" stays
     * "", and text that is not a number gives "Invalid (text)".
     */
    private String buildAnchorTimeString(String timeStr)
    {
        if (null == timeStr)
        {
            return "null";
        }
        if (timeStr.isEmpty())
        {
            return timeStr;
        }
         
        try 
        {
            long time = Long.parseLong(timeStr);
            return buildAnchorTimeString(time);
        }
        catch (Exception e) 
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "buildAnchorTimeString", 5653, 0, "Anchor string is invalid: " + timeStr, e);
            }
            return "Invalid (" + timeStr + ")";    
        }
    }

    private String buildAnchorTimeString(long time)
    {
        StringBuilder sb = new StringBuilder(128);
        sb.append(time);
        // Positive times get the Date text in parentheses, and 0 or negative values are printed as
        // a plain number.
        if (0 < time)
        {
            sb.append(" (");
            sb.append(new Date(time));
            sb.append(')');
        }
        return sb.toString();
    }

    private void updateProfileSyncAnchorIfNotSet(SessionInfo sessionInfo, int scaType)
    {
        String method = "updateProfileSyncAnchorIfNotSet";
        String profileEntryName = null;
        // Only calendar and mail have first-sync anchors.
        if (ActionConstants.FIELD_TYPE_EVENT_ID == scaType)
        {
            profileEntryName = "FirstSyncAnchorCalendar";
        }
        else if (ActionConstants.FIELD_TYPE_EMAIL_ID == scaType)
        {
            profileEntryName = "FirstSyncAnchorMail";
        }
        else
        {
            return;
        }
        
        String firstSyncAnchorTimeStr = sessionInfo.getUserPreference(profileEntryName);
        // An anchor is written only when none is stored yet, on a pass that is not the first sync.
        if (null == firstSyncAnchorTimeStr || firstSyncAnchorTimeStr.isEmpty() || "-1".equals(firstSyncAnchorTimeStr))
        {
            long deviceFilterLimit = sessionInfo.getDeviceFilterMap().getReaperValue(scaType, sessionInfo, sessionInfo.getCalendar(), false) * 1000L /* convert to millis */;
            
            // A negative filter limit cannot serve as a start time, so the current time is stored
            // instead.
            if (0 > deviceFilterLimit)
            {
                // No usable device filter time, so use the current time instead.
                long time = System.currentTimeMillis();
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5724, 0, "First sync anchor time (" + buildAnchorTimeString(firstSyncAnchorTimeStr) + ") for " + profileEntryName
                        + " is not set or invalid and this is not a first sync, so we need to store the current sync anchor time in the profile for possible later usage.  "
                        + "However, we could not calculate an existing time, so the curent time (" + buildAnchorTimeString(time) + ") will be used instead.");
                }
    
                updateProfileSyncAnchor(sessionInfo, scaType, time);
            }
            else
            {
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5733, 0, "First sync anchor time (" + buildAnchorTimeString(firstSyncAnchorTimeStr) + ") for " + profileEntryName
                        + " is not set or invalid and this is not a first sync, so we need to store the current sync anchor time (" + buildAnchorTimeString(deviceFilterLimit) + ") in the profile for possible later usage.");
                }
    
                updateProfileSyncAnchor(sessionInfo, scaType, deviceFilterLimit);
            }
        }
    }

    private void updateProfileSyncAnchor(SessionInfo sessionInfo, int scaType, long time)
    {
        String method = "updateProfileSyncAnchor";
        String profileEntryName = null;
        if (ActionConstants.FIELD_TYPE_EVENT_ID == scaType)
        {
            profileEntryName = "FirstSyncAnchorCalendar";
        }
        else if (ActionConstants.FIELD_TYPE_EMAIL_ID == scaType)
        {
            profileEntryName = "FirstSyncAnchorMail";
        }
        else
        {
            return;
        }
        
        long firstSyncAnchorTime = getFirstSyncAnchorTime(sessionInfo, profileEntryName);
        // A stored anchor that is earlier is kept. For example, stored 100 and new 200 keeps 100,
        // while stored 300 and new 200 writes 200.
        if (-1 < firstSyncAnchorTime && firstSyncAnchorTime < time)
        {
            if (XLog.isLoggable(XLog.FINE))
            {
                XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5776, 0, "First sync anchor time (" + buildAnchorTimeString(firstSyncAnchorTime) + ") for " + profileEntryName
                        + " is less than the update sync anchor time (" + buildAnchorTimeString(time) + "), so the first sync anchor time will be preserved for possible later usage.");
            }
        }
        else
        {
            // Without dbInfo the profile document is not written, but the session and cached
            // preferences still are.
            DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
            if (null != dbInfo)
            {
                DominoDeviceProfileAccess profileReq = new DominoDeviceProfileAccess(dbInfo);
                profileReq.setUserProfileValue(profileEntryName, Long.toString(time));
            }
            
            sessionInfo.setUserPreference(profileEntryName, Long.toString(time));

            NTSPreferences prefs = UserCacheManager.getInstance().getPreferences(sessionInfo.getLoginName(), true);
            if (null != prefs)
            {
                Map<String, Object> userPrefs = prefs.getUserPreference();
                if (null != userPrefs)
                {
                    userPrefs.put(profileEntryName, Long.toString(time));
                }
            }
        }
    }

	private void updateUsageCommentForFirstSyncLimit(String type, long limit, String limiter) {
		String _type = type;
		if ("Event".equalsIgnoreCase(type)) {
			_type = "Calendar";
		} else if ("EMail".equalsIgnoreCase(type)) {
			_type = "Mail";
		}

		// For example, ("EMail", 30, "DeviceFilter") gives "FirstSyncLimit_Mail_30_DeviceFilter".
		// A limit above 16000 is written as "Unlimited".
		final String comment = "FirstSyncLimit_" + _type + "_" + ((16000L < limit) ? "Unlimited" : limit) + "_" + limiter;
		try {
			Dispatch.getDispatchThreadData().appendAdditionalUsageText(URLEncoder.encode(comment, "UTF-8") );
		} catch (UnsupportedEncodingException e) {
			Dispatch.getDispatchThreadData().appendAdditionalUsageText(comment);
		}
	}

	private void resetLastAnchorForFirstSync(SelectSyncTimestampFolder.ResultRow rr, boolean syncTimestampFolderRowExistsInDB, TSSAccountID accountId, FieldID typeId) throws PersistenceException {
		// A zero anchor is already a reset, so there is nothing to do. The database row is written
		// only when it exists.
		if (0 != rr.tsLastSyncTime) {
			rr.tsLastSyncTime = 0;
			if (syncTimestampFolderRowExistsInDB) {
				UpdateSyncTimestampFolder.execute(0, 0, accountId.getValue(), typeId.getValue() );
			}
		}
	}

	/**
	 * Check if one of the device date filters just grew older.
	 */
	protected boolean dateFiltersGrownOlder(final SessionInfo sessionInfo, final String typeName) {

		// This filter just gets applied to mail, calendar, and journal
		final int pimType = ActionConversion.oldToNewType(typeName);
		// Only mail, calendar and journal filters have date bounds to compare.
		if ((ActionConstants.FIELD_TYPE_EMAIL_ID != pimType) && (ActionConstants.FIELD_TYPE_EVENT_ID != pimType) && (ActionConstants.FIELD_TYPE_NOTE_ID != pimType)) {
			return false;
		}

		final DeviceFilters deviceFilters = sessionInfo.getDeviceFilterMap();

		final Calendar localTimeZoneCalendar = sessionInfo.getCalendar();
		long minimumRequestedBounds = Long.MAX_VALUE;
		for (Iterator<DeviceID> devices = deviceFilters.deviceIterator(); devices.hasNext();) {
			final String deviceName = deviceFilters.getDeviceNameFromDeviceID(devices.next());
			final String oldFilter = deviceFilters.getOldFilter(deviceName, typeName, false);
			final String newFilter = deviceFilters.getFilterString(deviceName, typeName, false);
			// Only devices whose filter changed add to the minimum. Missing bounds mean no start
			// limit and give Long.MIN_VALUE.
			if (FilterCacheEngine.isFilterChanged(newFilter, oldFilter)) {
				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dateFiltersGrownOlder",
						5902, 0,
						"Filter changed for device " + deviceName + " for type=" + typeName);
				final FilterNode newFilterNode = deviceFilters.getFilterNode(deviceName, typeName, false);
				FilterCacheEngine.Bounds newBounds = FilterCacheEngine.getBoundsForFilter(newFilterNode, localTimeZoneCalendar, sessionInfo);
				newBounds = DeviceFilters.getBoundsAdjustedForDeviceSyncTimeLimits(newBounds, pimType, sessionInfo, deviceName, sessionInfo.getLoginName(), newFilterNode);

				// no bounds means no start limit at all
				if (null == newBounds) {
					minimumRequestedBounds = Long.MIN_VALUE;
				} else {
					minimumRequestedBounds = Math.min(minimumRequestedBounds, newBounds.startBoundGmt);
				}
			}
		}

		// The result is true when any changed filter starts earlier than the earliest old filter.
		// For example, new 1000 and old 2000 give true.
		if (Long.MAX_VALUE != minimumRequestedBounds) {
			final long minOld = deviceFilters.getMinStartBoundOfOldFilters(sessionInfo, typeName, localTimeZoneCalendar, false);
			final boolean rv = (minimumRequestedBounds < minOld);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "dateFiltersGrownOlder", 5930, 0,
						rv, "old=" + minOld + " ("
								+ ((Long.MAX_VALUE == minOld) ? "MAX" : ((Long.MIN_VALUE == minOld) ? "MIN" : new Date(minOld * 1000))) + ")",
								"new=" + minimumRequestedBounds + " ("
								+ ((Long.MAX_VALUE == minimumRequestedBounds) ? "MAX" : ((Long.MIN_VALUE == minimumRequestedBounds) ? "MIN" : new Date(minimumRequestedBounds * 1000))) + ")");
			}
			return rv;
		}
		return false;
	}

	//*** data reaper stuff ***
	/**
	 * look for records over a certain age and generate reap deletes for them
	 * @throws PersistenceException
	 */
	protected IEnumObject generateDataReapDeletes(long typeFieldID, int infoType, String folderName, SessionInfo sessionInfo) throws PersistenceException {
		final Calendar cal = sessionInfo.getCalendar();
		final EnumDeletes retval = new EnumDeletes(infoType, folderName, new Timestamp(cal.getTimeInMillis()));

		// The reaper value is in seconds. A value of 0 or less turns reaping off and returns null.
		final long reaperValue = sessionInfo.getDeviceFilterMap().getReaperValue(infoType, sessionInfo, cal, false);

		if (0 < reaperValue) {
			final long cachedReaperValue = UserCacheManager.getInstance().getReaperValueForDataReap(sessionInfo, infoType);
			// Each reaper value is checked only once. An unchanged value returns null, so no reap
			// deletes are applied.
			if (cachedReaperValue == reaperValue) {
				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "generateDataReapDeletes",
						5963, 0,
						"Skipped data reap check for type " + infoType + " because reaperValue of " + reaperValue + " (" + new Date(reaperValue * 1000) + ") has already been checked");
				return (null);
			}

			final SelectDataReapRecords gs = new SelectDataReapRecords(sessionInfo.getAccountIDLong(), typeFieldID, reaperValue);
			gs.execute();
			final List<SelectDataReapRecords.ResultRow> results = gs.getResults();
			long countReapDeletes = 0;
			if (null != results) {
				for (final SelectDataReapRecords.ResultRow rr : results) {
					// Rows already logically deleted need no reap delete. LGUIDs of 0 or less are
					// purged directly from the GUD and fake mappings.
					if (CoreDB.isLogicalDel(rr.tsLogicalDel)) {
						if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "generateDataReapDeletes",
								5980, 0,
								rr.gudRecordID + " is already hard-deleted");
					} else if (0 < rr.gudRecordID) {
						if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "generateDataReapDeletes",
								5984, 0,
								"Generating reap delete for " + rr.gudRecordID + " in folder " + rr.parentGudRecordID);
						retval.addLguid(rr.gudRecordID, rr.parentGudRecordID);
						++countReapDeletes;
					} else {
						if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "generateDataReapDeletes",
								5992, 0,
								"Ignoring invalid LGUID " + rr.gudRecordID + " in folder " + rr.parentGudRecordID);
						DeleteGudTimestampByID.execute(sessionInfo.getAccountIDLong(), rr.gudRecordID);
						DeleteRecordMappingGudRecordIdIfFake.execute(sessionInfo.getAccountIDLong(), rr.gudRecordID);
					}
				}
			}
			// The value is cached after the query, so a failing query is repeated on the next
			// call.
			UserCacheManager.getInstance().setReaperValueForDataReap(sessionInfo, infoType, reaperValue);
			updateDataReapUsageText(infoType, countReapDeletes, cachedReaperValue, reaperValue);
			return (retval);
		}
		return (null);
	}

	/**
	 * add data about datareap action to usage data for the current action
	 * @param infoType data reaper type
	 * @param countReapDeletes number of deleted records
	 * @param timeOld previously checked reaper value, -1 if none
	 * @param timeNew current reaper value
	 */
	private void updateDataReapUsageText(final int infoType, final long countReapDeletes, long timeOld, long timeNew) {
		// Appends a usage entry such as "DataReap_Mail_3_(T_(D))", or
		// "DataReap_Mail_3_Old(O_(DO))_New(T_(D))" when an old value exists. Spaces in the dates
		// become underscores, and ';' separates entries.
		String typeStr = null;
		switch (infoType) {
		case ActionConstants.FIELD_TYPE_EVENT_ID:
			typeStr = "Calendar";
			break;
		case ActionConstants.FIELD_TYPE_CONTACT_ID:
			typeStr = "Contacts";
			break;
		case ActionConstants.FIELD_TYPE_EMAIL_ID:
			typeStr = "Mail";
			break;
		case ActionConstants.FIELD_TYPE_TASK_ID:
			typeStr = "ToDo";
			break;
		case ActionConstants.FIELD_TYPE_NOTE_ID:
			typeStr = "Journal";
			break;
		case ActionConstants.FIELD_TYPE_FOLDER_ID:
			typeStr = "Folder";
			break;
		default:
			typeStr = Integer.toString(infoType);
		}

		final StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
		if (0 < sbAdditionalUsageText.length()) sbAdditionalUsageText.append(';');
		sbAdditionalUsageText.append("DataReap_");
		sbAdditionalUsageText.append(typeStr);
		sbAdditionalUsageText.append('_');
		sbAdditionalUsageText.append(countReapDeletes);
		if ( -1 != timeOld ) {
			sbAdditionalUsageText.append("_Old(");
			sbAdditionalUsageText.append(timeOld);
			sbAdditionalUsageText.append("_(");
			sbAdditionalUsageText.append(new Date(timeOld * 1000).toString().replaceAll(" ", "_"));
			sbAdditionalUsageText.append("))_New(");
		} else {
			sbAdditionalUsageText.append("_(");
		}
		sbAdditionalUsageText.append(timeNew);
		sbAdditionalUsageText.append("_(");
		sbAdditionalUsageText.append(new Date(timeNew * 1000).toString().replaceAll(" ", "_"));
		sbAdditionalUsageText.append("))");
	}

	private static final void promoteForAFS(SessionInfo sessionInfo, final String folder, final String type) throws PersistenceException {
		// for each device due for promotion, mark the next range of records out of date so they get synced
		final TSSAccountID tssAccountId = sessionInfo.getAccountID();
		final int pimType = ActionConversion.oldToNewType(type);
		final DeviceFilters deviceFilters = sessionInfo.getDeviceFilterMap();
		for (Iterator<DeviceID> it = deviceFilters.deviceIterator(); it.hasNext(); ) {
			final DeviceID deviceID = it.next();
			final String deviceName = deviceFilters.getDeviceNameFromDeviceID(deviceID);

			// Only devices that AFS marks as due for the next promotion are handled.
			if (AFSState.PROMOTE_NEXT_PS_STATE == AFSManager.getInstance().getState(tssAccountId, sessionInfo.getLoginName(), deviceID.getValue(), pimType)) {
				final int filterDaysAFS = AFSManager.getInstance().getFilterDays(tssAccountId, sessionInfo.getLoginName(), deviceID.getValue(), pimType);

				final long accountId = tssAccountId.getValue();
				final long deviceId = deviceID.getValue();
				final long typeIdFolder = CoreDB.getFieldID("Folder").getValue();
				final List<SelectFoldersSyncing.ResultRow> listFoldersSyncing =
						SelectFoldersSyncing.getArrayList(accountId, deviceId, typeIdFolder , 3);

				// Devices accepted by isActiveSyncDevice get the type's add high bit on the
				// mapping, and other devices get 0.
				final int highBit = sessionInfo.getDeviceType().isActiveSyncDevice() ? ActiveSyncConstants.eHighBit.infoIDToAddHighBit(pimType).toInt() : 0;

				final FieldID typeFieldID;
				// Events use the Event type field, and every other type uses EMail.
				if (ActionConstants.FIELD_TYPE_EVENT_ID == pimType) {
					typeFieldID = CoreDB.getFieldID("Event");
				} else {
					typeFieldID = CoreDB.getFieldID("EMail");
				}

				// add 999 ms so that the end bound covers the whole last second
				final long timeAFSBegin =
						AISManager.getInstance().generateEarliestDateInterested(sessionInfo.getPrefTimeZone(), filterDaysAFS).getTime() / 1000;
				final long timeAFSEnd =
						(AISManager.getInstance().generateEarliestDateInterested(sessionInfo.getPrefTimeZone(), filterDaysAFS - Configuration.NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT.getInt()).getTime() + 999) / 1000;

				// Records in each syncing folder within the window are marked out of date for the
				// device and counted as inserts.
				for (SelectFoldersSyncing.ResultRow rr: listFoldersSyncing) {
					final List<SelectAdaptiveFilterSyncMails.ResultRow> listRecords =
							SelectAdaptiveFilterSyncMails.getArrayList(accountId, typeFieldID.getValue(), rr.gudRecordID, timeAFSBegin, timeAFSEnd);

					for (SelectAdaptiveFilterSyncMails.ResultRow rrRecord: listRecords) {
						final int count = UpdateEmailRecordMappingSetOODForAFS.execute(highBit, accountId, deviceId, rrRecord.gudRecordId);
						sessionInfo.incInsertCnt(deviceName, type, "EMail".equals(type) ? Long.toString(rr.gudRecordID) : folder, 0, count);
					}
				}

				NTSPreferences prefs = UserCacheManager.getInstance().getPreferences(sessionInfo.getLoginName(), true);
				if (null != prefs) {
					final Map<String, Object> devicePrefs = prefs.getDevicePreference(deviceName);

					// The device's real limit is read from the preference named by the type number
					// followed by "limit". Missing preferences give -1, which counts as unlimited.
					int filterDaysReal = (null == devicePrefs) ? -1 : Integer.parseInt((String) devicePrefs.get(Integer.toString(pimType) + "limit"));

					boolean isFinalPromotion = true;
					// With an unlimited filter the promotion is final only once no syncing folder
					// has a mail left outside the window.
					if (-1 == filterDaysReal) {
						// unlimited filter: final only once no folder has records left to promote
						for (SelectFoldersSyncing.ResultRow rr: listFoldersSyncing) {
							final List<SelectOneAdaptiveFilterSyncMailsRemaining.ResultRow> listMailsRemaining =
									SelectOneAdaptiveFilterSyncMailsRemaining.getArrayList(accountId, deviceId, typeFieldID.getValue(), rr.gudRecordID, 1);
							if (!listMailsRemaining.isEmpty()) {
								isFinalPromotion = false;
								break;
							}
						}

						filterDaysReal = Integer.MAX_VALUE;
					} else {
						// With a real limit the promotion is final once the AFS days exceed it.
						// For example, 35 AFS days with a 30-day limit is final.
						isFinalPromotion = (filterDaysAFS > filterDaysReal);
					}

					if (isFinalPromotion) {
						if (filterDaysAFS - Configuration.NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT.getInt() == filterDaysReal) {
							if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "promoteForAFS", 6203, 0, "pimType " + pimType + " for device " + deviceId + " which is deviceName " + deviceName + " was promoted to the full filter of " + filterDaysReal + ((Integer.MAX_VALUE == filterDaysReal) ? " (unlimited)" : "") + " days last time, but we didn't detect it then because it matched the next promotion level.");
						} else {
							if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "promoteForAFS", 6210, 0, "pimType " + pimType + " for device " + deviceId + " which is deviceName " + deviceName + " was promoted for the final time from " + (filterDaysAFS - Configuration.NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT.getInt()) + " to " + filterDaysReal + ((Integer.MAX_VALUE == filterDaysReal) ? " (unlimited)" : "") + " days.");
						}
					} else {
						if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "promoteForAFS", 6218, 0, "pimType " + pimType + " for device " + deviceId + " which is deviceName " + deviceName + " was promoted from " + (filterDaysAFS - Configuration.NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT.getInt()) + " to " + filterDaysAFS + " days.");
					}

					// Records completion only when preferences are available. Otherwise the device
					// stays due for promotion.
					AFSManager.getInstance().setPromotionCompleted(tssAccountId, sessionInfo.getLoginName(), deviceId, pimType, isFinalPromotion, filterDaysReal);
				}
			}
		}
	}

	/**
	 * Gets the {@link UserRecord} stored for the record of the given result row.
	 */
	@Override
	public final UserRecord getDuplicateCandidate(final GudSelect.ResultRow r, final FieldID type, final FieldID folder,
			final TSSAccountID effectiveAccountID, final SessionInfo sessionInfo) throws PersistenceException {

		// The GUD record ID stands in for both device record ID arguments.
		return getUserRec(effectiveAccountID, sessionInfo.getDeviceID(), new DeviceRecordID(r.tsGudRecordId), type, folder, sessionInfo, new DeviceRecordID(r.tsGudRecordId));
	}

	@Override
	public boolean handleRetrievePreference(final ActionMgr actionMgr, final SessionInfo sessionInfo, final String type) {
		// Only "Devicepreference" is handled here. It is answered with a deep copy of the
		// session's preference action, sent as an insert, followed by a last-record marker.
		if (!type.equals("Devicepreference")) {
			return super.handleRetrievePreference(actionMgr, sessionInfo, type);
		}

		final UpdateDevicePreference udp = new UpdateDevicePreference(sessionInfo.getUpdateDevicePreference().getActionObject().deeperCopy());
		final ActionObject ao = udp.getActionObject();
		ao.setActionType(ActionConstants.ACTION_INSERT_RECORD);
		actionMgr.add(ao);
		actionMgr.add(new ActionLastRecordSent());
		return (true);
	}

	/**
	 * Moves the record from its source folder to the destination folder on the server.
	 *
	 * @param  actionMgr     Collects action errors; may be null.
	 *
	 * @param  sessionInfo   Contains device information, high level db connection management, and identifies the device at other layers in this protocol adaptor.
	 *
	 * @param  acctId        The TSS account ID.
	 *
	 * @param  info          The type of the record, used in the response list.
	 *
	 * @param  infoID        The typeID corresponding to info.
	 *
	 * @param  dstFolderLGUID   The LGUID of the destination folder on the server.
	 *
	 * @param  dstFolderDevRecordID The device record id of the destination folder.
	 *
	 * @param  recordID      The device record id of the record to be moved
	 *
	 * @param date              The server time at which the record is moved.
	 *
	 */
	@Override
	protected void moveRecordFolder2(ActionServerMgr actionMgr, SessionInfo sessionInfo, TSSAccountID acctId, String info, FieldID infoID, String dstFolderLGUID, DeviceRecordID dstFolderDevRecordID, DeviceRecordID recordID, TSSDate date) throws Exception {

		boolean markForDelete = false;

		final long accountId = acctId.getValue();

		// The move is sent under the all-folders session of the item type.
		final FieldID folderID = CoreDB.getFieldID("*");

		GudSelect.ResultRow r = null;
		try {
			// The query may return several rows; pick the one of the item type
			GudSelect.ResultRow[] rrs = GudSelectValuesForReadOnlyChange.getArray(accountId, sessionInfo.getDeviceID().getValue(), recordID.getValue());
			for (GudSelect.ResultRow i: rrs) {
				if (i.tsTypeFieldId == infoID.getValue()) {
					r = i;
					break;
				}
			}
		} catch (final Exception ex) {
			if (actionMgr != null) actionMgr.add(new ActionException(8, recordID.getValue()));
			if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6333, 0, "Error trying to find the device record for a folder move", ex);
			throw ex;
		}

		if (null == r) {
			// For protocols other than ActiveSync a missing record is answered directly below. For
			// ActiveSync, an ID such as "40:7" is searched as GUD record 7 with no device record
			// ID.
			if (ActionConstants.SyncProtocol.ACTIVESYNC == sessionInfo.getProtocolType()) {
				// The device record ID was not found; this may be an undo of a previous move.  Take the GUD record ID
				// after the colon and look for its record with a NULL device record ID.
				try {
					String gudRecordID = recordID.getValue();
					int indexColon = gudRecordID.indexOf(':');
					if (-1 != indexColon) {
						gudRecordID = gudRecordID.substring(indexColon+1);
						long tsGudRecordId = Long.parseLong(gudRecordID);
						if (XLog.isLoggable(XLog.FINER)) XLog.zIMPLfiner("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6357, 0, "Could not find " + recordID.getValue() + ", so looking for a NULL device record ID for GUD Record ID " + gudRecordID + " in case this is an undo of a previous move");
						GudSelect.ResultRow[] rrs = GudSelectValuesForMoveUndo.getArray(accountId, sessionInfo.getDeviceID().getValue(), tsGudRecordId);
						for (GudSelect.ResultRow i: rrs) {
							if (i.tsTypeFieldId == infoID.getValue()) {
								r = i;
								break;
							}
						}
					}
				} catch (final Exception ex) {
					if (actionMgr != null) actionMgr.add(new ActionException(8, recordID.getValue()));
					if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6383, 0, "Error trying to find the NULL device record for a folder move", ex);
					throw ex;
				}

			}
		}

		// Looked up once per instance and then cached. 0 means no Trash folder was found.
		final long _trashGudRecordId = getTrashFolderGudRecordId(acctId,sessionInfo);

		// Moving a missing or deleted record into Trash is answered as success. Any other
		// destination gives "E".
		if (r == null || isLogicalDel(r.tsLogicalDel)) {	// Do not move a missing or deleted record.
			boolean isDestinationTrash = false;

			// A missing or deleted record moved to the trash is reported as a success, otherwise as an error.
			String rv = "E";
			if (0L != _trashGudRecordId) {
				// Either the destination GUD record ID or the destination device record ID may name the trash.
				if (
					(((null != dstFolderLGUID) && !dstFolderLGUID.isEmpty() && dstFolderLGUID.equals(String.valueOf(_trashGudRecordId))))
					||
					(dstFolderDevRecordID.getValue().equals(String.valueOf(_trashGudRecordId)))
				) {
					rv = "";
					Stats.inc("Mail.ToServer.Move.Trash.Success");
				}
			}
			sessionInfo.addResponseListItem(recordID, info, "*", rv);
			if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6408, 0, recordID);
			return;
		}

		boolean isDestinationTrash = false;
		try {
			if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6416, 0, "acctId="+acctId+", infoID="+infoID+", oldFolderRecID="+r.tsFolderGudRecordId+", dstFolderLGUID="+dstFolderLGUID+", dstFolderDevRecordID="+dstFolderDevRecordID);

			// No updates are pulled while the device's own move is applied.
			MappedURI uri = startSession(acctId, infoID, folderID, false, false, sessionInfo);

			// Set the client move action type and the source folder Lguid
			SyncObj syncObj = new SyncObj();
			syncObj.setActionType(IActionTypes.ACTIONTYPE_MOVE);
			syncObj.setInformationType(OreDB.fieldIdToScaType(infoID));
			syncObj.setSourceFolderLguid(r.tsFolderGudRecordId);
			syncObj.setLGUID(r.tsGudRecordId);

			// Find the destination folder Lguid, either given directly or mapped from the device record ID.
			GUDRecordID dstFolderLguid;

			final FieldID folderFieldID = OreDB.getFieldID("Folder");
			// A destination LGUID given as text is parsed. Otherwise the device's folder record ID
			// is mapped to a GUD ID.
			if (null != dstFolderLGUID && !dstFolderLGUID.isEmpty()) {
				dstFolderLguid = new GUDRecordID(Long.parseLong(dstFolderLGUID));
			} else {
				dstFolderLguid = AdminDB.deviceRecordToGudMapping(acctId, sessionInfo.getDeviceID(), dstFolderDevRecordID, folderFieldID.getValue());
			}

			if (dstFolderLguid == null) {
			    if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6441, 0, "Destination Folder (dstFolderLGUID=" + dstFolderLGUID + ", dstFolderDevRecordID=" + dstFolderDevRecordID + " and folderFieldID.getValue()=" + folderFieldID.getValue() + ") does not exist");
			    sessionInfo.addResponseListItem(recordID, info, "*", "E");
				return;
			}

			if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6434, 0, "dstFolderLguid = " + dstFolderLguid);

			syncObj.setParentFolderLguid(dstFolderLguid.getValue());

			isDestinationTrash = (0L != _trashGudRecordId) && (_trashGudRecordId == dstFolderLguid.getValue());

			// A move into the current folder only fixes the mapping's folder and is answered as
			// success.
			if (dstFolderLguid.getValue() == r.tsFolderGudRecordId) {
				if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6455, 0, "Returning destination folder == Source folder: " + r.tsFolderGudRecordId);
				UpdateRecordMappingFolderGudRec.execute(r.tsFolderGudRecordId, acctId.getValue(), r.tsGudRecordId, sessionInfo.getDeviceID().getValue());
				sessionInfo.addResponseListItem(recordID, info, "*", "");
				if (isDestinationTrash) {
					Stats.inc("Mail.ToServer.Move.Trash.Success");
				}
				return;
			}

			// See if the folder is being synced to the device (necessary only for SyncML devices)
			boolean bFolderIsSyncing = true;
			// Only SyncML devices check whether the destination folder syncs. Other devices always
			// count it as syncing.
			if (sessionInfo.getDeviceType().isSyncMLDevice()) {

                final SelectChangeData.ResultRow s = SelectChangeData.getOneRow(acctId.getValue(), dstFolderLguid.getValue(), sessionInfo.getDeviceID().getValue());
                if (s != null)
                    bFolderIsSyncing = (s.tsChangeData == 3);
			}

			/*
			* Call Content Manager
			*/
			IEnumObject ieObj = oneItemEnum(syncObj);
			IEnumObject res = m_CM.putUpdates(cafToken, uri, ieObj);

			// Get the result
			Iterator<?> i = new EnumIterator(res);
			// An empty status enumeration is answered with "F".
			if (!i.hasNext()) {
				sessionInfo.addResponseListItem(recordID, info, "*", "F");
				if (isDestinationTrash) {
					Stats.inc("Mail.ToServer.Move.Trash.Failure");
				}
				return;
			}

			Status status = (Status)i.next();
			sessionInfo.addUserMessage(status.getUserMessage());

	        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6496, 0, "status to move: " + status);

			// Item not found is reported to the device as a successful move.
			if (status.getErrorCode() == 2) {
				if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6502, 0, "Client-move was unsuccesful with Item Not Found.  Returning this as a successful move.");

				if (isDestinationTrash) {
					Stats.inc("Mail.ToServer.Move.Trash.Success");
				}
			} else {
				if (!status.isOK()) {
					sessionInfo.addResponseListItem(recordID, info, "*", "F");
					if (isDestinationTrash) {
						Stats.inc("Mail.ToServer.Move.Trash.Failure");
					}
					return;
				}

				// Mark the record as outside the current TS_GUD_TIMESTAMP records
				if (status.getErrorCode() == 102) {
					// a conflict does not mark the record for delete; only a ForceDeleteStatus does
					addOutOfDateGudRecordIDs(new GUDRecordID(r.tsGudRecordId));
				} else if((status instanceof ForceDeleteStatus)) {
					markForDelete = true;
					addOutOfDateGudRecordIDs(new GUDRecordID(r.tsGudRecordId));
				} else if (!bFolderIsSyncing) {
					addOutOfDateGudRecordIDs(new GUDRecordID(r.tsGudRecordId));
				}

				// Apply any extra status returned with the move to the GUD records.
				if (status.getExtraStatus() != null)
					updateGudRecordFromExtraStatus(sessionInfo, status.getExtraStatus());

				// The GUD row keeps its hash code and caches and gets the move date and the new
				// parent folder.
				long modTimeInBE = status.getLastModifiedTime() != null ? status.getLastModifiedTime().getTime() : 0l;
				int count = UpdateGudTimestamp.execute(date.getTime(), date.getTime(), modTimeInBE,
					0, r.tsHashcode, null, r.tsCache1, r.tsCache2, r.tsCache3, syncObj.getParentFolderLguid(),
					accountId, r.tsGudRecordId);
				// No matching GUD row turns into an exception with the status description, which
				// the catch below reports as ActionException 8.
				if (count == 0) 	{
					if (actionMgr != null) actionMgr.add(new ActionException(8, "Failed to update TS_GUD_TIMESTAMP"));
					if (isDestinationTrash) {
						Stats.inc("Mail.ToServer.Move.Trash.Failure");
					}

						throw new Exception(status.getErrorDesc());
				}
				// The device is up to date if it had synced the last change of the record in the GUD.
				boolean recordUpToDateInDevice = r.tsModTimeInGud <= r.mTimeSyncInDevice;
				if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6562, 0, "OldTimeSyncInDevice="+
					r.mTimeSyncInDevice + ",OldModTimeInGud=" + r.tsModTimeInGud + ",recordUpToDateInDevice="+recordUpToDateInDevice+", date = " + date.getTime() );
				// If the device was up to date, its sync time becomes the move date; otherwise the record stays out of date.
				updateMap(new GUDRecordID(r.tsGudRecordId), sessionInfo.getDeviceID(), recordID, (recordUpToDateInDevice ? date : new TSSDate()), new TSSAccountID(accountId), sessionInfo, (recordUpToDateInDevice ?0:1), infoID.getValue(), dstFolderLguid.getValue());

				// Other devices are then marked moved, or get fake deletes, as in the server-side
				// path.
				updateMapsForMoveForOtherDevices(r.tsGudRecordId,r.tsFolderGudRecordId,r.tsModTimeInGud,sessionInfo,infoID,folderID,dstFolderLguid.getValue(),modTimeInBE);
				if (isDestinationTrash) {
					Stats.inc("Mail.ToServer.Move.Trash.Success");
				}
			}
		} catch (Exception ex) {
			// Every failure adds ActionException 8 when an action manager is present, and it is
			// rethrown.
			if (actionMgr != null) actionMgr.add(new ActionException(8, recordID.getValue()));
			if (isDestinationTrash) {
				Stats.inc("Mail.ToServer.Move.Trash.Failure");
			}
						throw ex;
		}
		if (markForDelete) {
			if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6593, 0, "ForceDeleteStatus was returned so marking for delete");
			// A forced delete marks the GUD row deleted through this class's override, which also
			// hard-deletes it on the server.
			updateGudTimestampForDelete(new TSSAccountID(accountId), new GUDRecordID(r.tsGudRecordId), TSSDate.TSSDATE0, new TSSDate(), infoID, folderID, true, sessionInfo, false);

			// Remove the record mapping if the mapping is fake.
			DeleteRecordMappingGudRecordIdIfFake.execute(accountId, r.tsGudRecordId);
		}
		// Reached after a successful move, and also after error code 2.
		sessionInfo.addResponseListItem( recordID, info, "*", "");
	}

	/**
	 * This method updates other devices information for a move.
	 *
	 */

	private void updateMapsForMoveForOtherDevices(long gudRecord, long sourceFolderLguid, long tsModTimeInGud, SessionInfo sInfo, FieldID type, FieldID folder, long destinationFolderLguid, long modTimeInBE) throws PersistenceException {
			// The gud caches are all zero because fake GUD rows for moves do not need filter
			// values.
			final DeviceID syncingDevice = sInfo.getDeviceID();
			final DeviceFilters df = sInfo.getDeviceFilterMap();
			Iterator<DeviceID> it = df.deviceIterator();
			long[] gudCaches = {0L, 0L, 0L};
			while (it.hasNext()) {
				boolean gudTimestampExists = false;
				DeviceID nextDevice = it.next();
				// The device that made the move is skipped. Devices accepted by isActiveSyncDevice
				// get fake deletes, and the others get their mapping marked moved.
				if (!nextDevice.equals(syncingDevice)) {
					if (df.isActiveSyncDevice(nextDevice)) {
						gudTimestampExists = createFakeDeleteIfNeeded(gudRecord, destinationFolderLguid, modTimeInBE, nextDevice, df.getDeviceNameFromDeviceID(nextDevice), sourceFolderLguid, gudCaches, type, folder, tsModTimeInGud, 0L, gudTimestampExists, sInfo);
					} else {
						UpdateTimeSyncInDeviceSetZeroForNoDeleteMove.execute(1, destinationFolderLguid, sInfo.getAccountIDLong(), gudRecord, nextDevice.getValue());
					}
				}
			}
	}

	// ----------------------------------------------------------------------
	// S E S S I O N  M A N A G E M E N T
	// ----------------------------------------------------------------------


	@Override
	protected void commit() {
		// Locks the pending set so that keys added by a concurrent startSession are neither lost
		// nor half moved.
		synchronized (uncommittedSessions) {
			// Until this runs, pending keys already stop repeat pulls. After it, they stay blocked
			// for the life of the instance.
			sessions.addAll(uncommittedSessions);
			uncommittedSessions.clear();
			getUpdatesForcedOn1stRetr.addAll(uncommittedGetUpdatesForcedOn1stRetr);
			uncommittedGetUpdatesForcedOn1stRetr.clear();
		}
	}

	protected void addOutOfDateGudRecordIDs(GUDRecordID gudRecordID) {
		outOfDateLGUIDs.add(gudRecordID);
	}

	@Override
	protected boolean isGudRecordIDOutOfDate(GUDRecordID gudRecordID) {
		return outOfDateLGUIDs.contains(gudRecordID);
	}

	@Override
	protected boolean removeGudRecordIDOutOfDate(GUDRecordID gudRecordID) {
		return outOfDateLGUIDs.remove(gudRecordID);
	}

	@Override
	public final void retrieveFullRecords(
		Collection<SelectFullItemRecordInfo.ResultRow> gidsForMapped,
		RetrieveObject roForMapped,
		FieldID folderID, 
		FieldID infoTypeID,
		SessionInfo sessionInfo)
	throws PersistenceException
	{
		// No updates are pulled. The session only has to exist for the content fetch.
		URI uri = startSession(sessionInfo.getAccountID(), infoTypeID,
			folderID, false, false, sessionInfo);
		try
		{
			if (! gidsForMapped.isEmpty())
			{
				// Keyed by GUD record ID, so each returned SyncObj can be matched to its row.
				Map<Object, SelectFullItemRecordInfo.ResultRow> map = new HashMap<Object, SelectFullItemRecordInfo.ResultRow>();
				Iterator<SelectFullItemRecordInfo.ResultRow> i = gidsForMapped.iterator();
				while (i.hasNext())
				{
					SelectFullItemRecordInfo.ResultRow rec = i.next();
					map.put(rec.gudRecordID, rec);
				}
				
				IEnumObject eo = m_CM.getFullDataItems(cafToken, uri, new EnumOnEnumerator(map.keySet().iterator()));
				for (Iterator<?> i1 = new EnumIterator(eo); i1.hasNext(); )
				{
					// The session is checked before each item, so a removed session stops the
					// fetch.
					SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID());
					SyncObj so = (SyncObj)i1.next();
					if (so == null)
					{
						if (XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveFullRecords", 6744, 0, "Null item returned from GetDataItems.  Ignoring for now, but will retry later.");}
						continue;
					}
					if (XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveFullRecords", 6747, 0, "Processing SyncObj Unid="+so.getGUID()+", LGUID="+so.getLGUID()+" and Name="+so.getNameField());}
					SelectFullItemRecordInfo.ResultRow r = map
					.get(so.getLGUID());
					if (r == null)
					{
						if (XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveFullRecords", 6752, 0, "Item returned from GetDataItems whose LGUID ("+so.getLGUID()+") is different from asked one.");}
						continue;
					}
					DeviceRecordID drid = null;
					if ((r.deviceRecId != null) && (! r.deviceRecId.isEmpty()))
						drid = new DeviceRecordID(r.deviceRecId);
					// A delete returned for a mapped item marks its GUD row deleted and adds
					// nothing to the retrieve object.
					if (so.getActionType() == IActionTypes.ACTIONTYPE_DELETE)
					{
						if (XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveFullRecords", 6765, 0, "Delete SyncObj returned for getDataItems.  Marking this item with LGUID "+so.getLGUID()+" to be deleted.");}
						UpdateGudTimestampForDelete.execute(Heartbeat.getInstance().databaseTimeMillis()/1000L, 
							toTSSDate(so.getTimestamp()).getTime(), 
							sessionInfo.getAccountID().getValue(),
							so.getLGUID());
						continue;
					}
					UserRecord ur = makeUserRecord(sessionInfo.getAccountID(),
						so,
						drid,
						new FieldID(r.typeFieldID),
						new FieldID(r.folderFieldID),
						new TSSDate(r.timeSyncInDevice),
						new TSSDate(r.modTimeInGud),
						new GUDRecordID(r.folderGudRecordId),
						null);
					// Full records are sent without the short value.
					ur.setShortValue(null);
					// A full retrieve object ends the fetch. The remaining items are not cached.
					if (! roForMapped.addUserRec(ur))
						return;
				}
			}
		}
		catch (ComponentStoppedException e)
		{
			final String msg = MsgResource.getMessage("BACKEND_FAILURE");
			if (XLog.isLoggable(XLog.INFO)) {XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveFullRecords", 6786, 0, "ComponentStoppedException will be rethrown as a SendActionExceptionException with the message \""+msg+"\".", e);}
			throw new SendActionExceptionException(msg, e);
		}
		catch (CanceledSyncException e)
		{
			final String msg = MsgResource.getMessage("BACKEND_FAILURE");
			if (XLog.isLoggable(XLog.INFO)) {XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveFullRecords", 6793, 0, "CanceledSyncException will be rethrown as a SendActionExceptionException with the message \""+msg+"\".", e);}
			throw new SendActionExceptionException(msg, e);
		}
		catch (CAFException e)
		{
			final String msg = MsgResource.getMessage("BACKEND_FAILURE");
			if (XLog.isLoggable(XLog.SEVERE)) {XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveFullRecords", 6800, 0, "CAFException will be rethrown as a SendActionExceptionException with the message \""+msg+"\".", e);}
			throw new SendActionExceptionException(msg, e);
		}
	}

    /**
     * For Changed or Relative filter this method needs to get invoked in Retrieve DEVICE
     * for evaluation, recording of Original Hash Filter and setting of updatePrefs flag
     * and associated actions needed
     */
	void updatePreferencesForChangedOrRelativeFilter(SessionInfo sessionInfo, FieldID infoTypeID, String typeName, String folderName)
    {

		final UpdateDevicePreference devPref = sessionInfo.getUpdateDevicePreference();
		final DeviceFilters deviceFilters = sessionInfo.getDeviceFilterMap();

        // Without preferences there is nothing to update
    	if(devPref == null)
    	{
    		if(XLog.isLoggable(XLog.FINEST))
    			{XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "updatePreferencesForChangedOrRelativeFilter", 6823, 0, "Null preferences");}
    		return;
    	}

        //After all the records are retrieved, check to see if we're using
        //changed since or relative filter, and if so, update the preferences
        //record accordingly.
        final Calendar localTimeZoneCalendar = sessionInfo.getCalendar();
        final Iterator<DeviceID> devices = deviceFilters.deviceIterator();
        boolean needToUpdatePrefs = false;
        while (devices.hasNext())
        {
            DeviceID devID = devices.next();
            String deviceName = deviceFilters.getDeviceNameFromDeviceID(devID);

            String oldFilter = deviceFilters.getOldFilter(deviceName, typeName, false);
            String newFilter = deviceFilters.getFilterString(deviceName, typeName, false);
            FilterNode newFilterNode = deviceFilters.getFilterNode(deviceName, typeName, false);
            boolean filterChanged = FilterCacheEngine.isFilterChanged(newFilter, newFilterNode,
            									oldFilter, localTimeZoneCalendar,
            									OreDB.fieldIdToScaType(infoTypeID),sessionInfo);

            // A changed filter stores its new old-filter string right away and may trigger a pass
            // over every record of the type for the device.
            if (filterChanged)
            {
                if(XLog.isLoggable(XLog.FINER))
        			{XLog.zIMPLfiner("com.pelrara.sync.TSS.DBInt", "CafDB", "updatePreferencesForChangedOrRelativeFilter", 6844, 0, "Filters have changed for type "+typeName+" for folder "+folderName+" for device "+deviceName);}

                deviceFilters.setOldFilter(deviceName, typeName,
                    FilterCacheEngine.generateOldFilterString(newFilter, localTimeZoneCalendar), false);
                needToUpdatePrefs = true;

                // Don't process filters if this is the first sync.  We'll be sending all
                // the records anyway, so we must update the originalHash filter in the
                // database but don't do anything else.
                if (!sessionInfo.isFirstSync())
                {
	                //We need to process the filters before going to the next folder retrieve,
	                //so just iterate through all records of this type of this device
	                long timeStart = System.currentTimeMillis();
	
	                try{
	                	
	                	CoreEngine.iterateThroughAllRecordsForFilter(devID, deviceName, sessionInfo,
	                			newFilter, newFilterNode, folderName, typeName);

	                }catch(Exception e){

	    		        if(XLog.isLoggable(XLog.SEVERE)) {XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "updatePreferencesForChangedOrRelativeFilter", 6859, 0, "Filter Process Failure, preferences will not be saved so that this record type will be processed again.  Record type="+typeName+", folder="+folderName, e);}

	    		        // Mark the sync as fatal so that it ends and the filter is evaluated again in the next sync.
	    		        sessionInfo.setFatalOperation(new Throwable("Filter Process Failure"));

	    		        // Make needToUpdatePrefs false so that the oldFilter info is not stored,
	    				// thereby the above filter processing will happen again in the next sync.
	    		        needToUpdatePrefs = false;
	
	                }
	
	                if (XLog.isLoggable(XLog.FINEST))
	                    {XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updatePreferencesForChangedOrRelativeFilter", 6870, 0, "Done evaluating filters for device "+deviceName+" after "+(System.currentTimeMillis()-timeStart)+"ms");}
                }
            }
        }
        // Saved once for all devices, and only when no filter pass failed.
        if (needToUpdatePrefs)
        {
        	deviceFilters.saveOldFilters();
        }
    }

	@Override
    public boolean alertSync(String infoType, String folder, final SessionInfo sessionInfo)
    	throws PersistenceException
    {
    	final FieldID infoTypeID, folderID;
        infoTypeID = getFieldID(infoType);
        folderID = getFieldID(folder);

        final String key = infoType+"/"+folder;
        // A new monitor object per call. A later call for the same key replaces the flag that
        // pollAlertedSync looks up.
        final Object flag = new Object();
        synchronized (asynchronousStartSessionFlags)
        {
        	asynchronousStartSessionFlags.put(key, flag);
        }
		// Runs the getUpdates pass and the filter refresh on a pool thread. Failures are reported
		// through session flags, because nobody catches them.
		Runnable r = new Runnable()
		{
			@Override
			public void run() 
			{
				
				// Holding the instance monitor makes the runnable wait for, and exclude, other
				// synchronized work on this instance such as startSession.
				synchronized (CafDB.this)
				{
					if (XLog.isLoggable(XLog.FINEST))
						{XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "run", 6920, 0, "Start ASYNC DINKY SYNC on "+sessionInfo.getSessionID());}
					// Retrieve the info at the server
					try
					{
						startSession(sessionInfo.getAccountID(), infoTypeID, folderID, true, false, sessionInfo);
						updatePreferencesForChangedOrRelativeFilter(sessionInfo, infoTypeID, infoType, folder);
					} 
					catch (RequeueSyncException e)
					{
						if (XLog.isLoggable(XLog.FINE)) {XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "run", 6929, 0, "Sync was canceled to be requeued: "+e.toString());}
			    		sessionInfo.setSyncCanceledForRequeue(true);
					}
					catch (CanceledSyncException e)
					{
						if (XLog.isLoggable(XLog.FINE)) {XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "run", 6934, 0, "Sync was canceled: "+e.toString());}
			    		sessionInfo.setSyncCanceled(true);		
					}
					catch (Exception e)
					{
						if (XLog.isLoggable(XLog.WARNING)) {XLog.zIMPLwarning("com.pelrara.sync.TSS.DBInt", "CafDB", "run", 6939, 0, "Sync exception being treated as a backend failure.", e);}
			            // mark this sync as fatal so that no more operations will proceed on this session
			            sessionInfo.setFatalOperation(new Throwable("Backend failure."));
					}
	   
				}
				synchronized (asynchronousStartSessionFlags)
				{
					// After this key is removed, the next held-back runnable is queued, so passes
					// for different keys run one after another.
					asynchronousStartSessionFlags.remove(key);
			        // if there are more waiting dinky syncs, then schedule execution.
					if (! waitingStartSessionRunnables.isEmpty())
					{
						Runnable nextRunnable = waitingStartSessionRunnables.removeFirst();
						SIServer.queueThreadPoolWork(nextRunnable);
					}
				}
				synchronized (flag)
				{
					// Wakes any pollAlertedSync caller waiting on this key's flag.
					flag.notifyAll();
				}
				if (XLog.isLoggable(XLog.FINEST))
					{XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "run", 6958, 0, "Completing ASYNC DINKY SYNC on "+sessionInfo.getSessionID());}
			}
		};
		boolean result;
        synchronized (asynchronousStartSessionFlags)
        {
        	// If another key is already pending, the runnable waits in the list. Otherwise it is
        	// queued at once.
        	if (asynchronousStartSessionFlags.size() > 1)
        	{
        		waitingStartSessionRunnables.add(r);
        	}
        	else
        	{
        		SIServer.queueThreadPoolWork(r);
        	}
        	// Usually false, because the runnable has only just been queued. It is true only if
        	// the pass already finished.
        	result = ! asynchronousStartSessionFlags.containsKey(key);
        }
    	return result;
    }

	@Override
    public final boolean pollAlertedSync(String infoType, String folder, int timeout, SessionInfo sessionInfo)
    {
		if (XLog.isLoggable(XLog.FINEST))
			{XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CafDB", "pollAlertedSync", 6997, 0, sessionInfo.getSessionID());}
    	String key = infoType+"/"+folder;
    	Object flag;
        synchronized (asynchronousStartSessionFlags)
        {
        	flag = asynchronousStartSessionFlags.get(key);
        }
    	// A missing flag means no pass is pending for the key, so the caller may go on.
    	if (flag == null)
    		return true;
    	synchronized (flag)
    	{
    		try
    		{
    			// Waits up to the timeout in seconds plus 1 ms. For example, timeout 0 waits 1 ms
    			// rather than forever.
    			flag.wait(timeout*1000L+1L);
    		} catch (InterruptedException e)
    		{
				{if (XLog.isLoggable(XLog.SEVERE)) {XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "pollAlertedSync", 7016, 0, e);}}
            }
    	}
		if (XLog.isLoggable(XLog.FINEST))
			{XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "pollAlertedSync", 7019, 0, "Finished alerted sync : "+sessionInfo.getSessionID());}
    	boolean finished;
        synchronized (asynchronousStartSessionFlags)
        {
        	// Returns whether the pass finished. A timeout leaves the key present and returns
        	// false.
        	finished = ! asynchronousStartSessionFlags.containsKey(key);
        }
    	return finished;
    }

    /**
     * Check and update folder type flag which was marked to be forced refreshed
     * @param folder
     * @return true if the folder's flag was set by this call
     */
    private boolean checkAndUpdateFolderState( String folder )
    {    	
    	// Only an Outbox change enables forcing. Each tracked folder returns true once, and
    	// untracked folders never do.
    	if ( hadUpdateOnOutbox )
    	{    	
	    	synchronized (needToForceFolderRetrieveOnOutboxSync) {
	    		Boolean b = needToForceFolderRetrieveOnOutboxSync.get( folder );
	    		if ( null == b  || b.booleanValue() )
	    			return false;
	    		
	    		// For example, after an Outbox insert the first "Sent items" retrieve returns true
	    		// and the next one returns false.
	    		needToForceFolderRetrieveOnOutboxSync.put( folder, Boolean.TRUE );		// subsequent attempts to be blocked..
	    		return true;
			}
    	}
    	return false;
    }

    /**
     * Get the gudRecordId for Trash Folder
     * @return the cached gudRecordId, or 0 if none was found
     * @throws PersistenceException
     */
    private long getTrashFolderGudRecordId( TSSAccountID account, SessionInfo sessionInfo ) throws PersistenceException
    {    
    	
    	// A 0 result is not cached as "none", so the role-5 lookup repeats on every call until a
    	// Trash folder exists.
    	if ( 0 == gudRecordIdTrash )
    	{
            List<SelectTsGudTimestampByRole.ResultRow> rrList = 
            			SelectTsGudTimestampByRole.getArrayList(account.getValue(), OreDB.getFieldID("Folder").getValue(), 5L);
            // The helper is given the list before the first row is taken, for its own check on
            // duplicate role-5 folders.
            if( !rrList.isEmpty() )
            	CoreEngine.checkFoldersForOneOnly(rrList,sessionInfo, 5);

            if ( !rrList.isEmpty() )
            	gudRecordIdTrash = rrList.get(0).gudRecordId;
    	}    	    	
    	
    	return gudRecordIdTrash;
    }

    /**
     * Get Device Folder record id
     * @param mapFolderGudRecId2TsRecordMappingDetails a map containing DrId and ChangeData of folder records
     * @param account
     * @param deviceId
     * @param folderGudRecordId
     * @return the folder's mapping row, or null if none was found
     */
	private SelectDeviceRecordIDChangeData.ResultRow getDeviceFolderRecordIDAndChangeData( Map < Long, 
					com.pelrara.sync.db.queries.SelectDeviceRecordIDChangeData.ResultRow> mapFolderGudRecId2TsRecordMappingDetails, 
						TSSAccountID account, DeviceID deviceId, long folderGudRecordId )
	{		
		SelectDeviceRecordIDChangeData.ResultRow rr = null;
		try {
			// Only rows that have a device record ID are cached, so folders without one are
			// queried again for each item.
			rr = mapFolderGudRecId2TsRecordMappingDetails.get( folderGudRecordId );
			if ( null == rr )
				{
					rr = SelectDeviceRecordIDChangeData.getOneRow( account.getValue(), folderGudRecordId, deviceId.getValue() );
					if ( null != rr && null != rr.deviceRecId )
						mapFolderGudRecId2TsRecordMappingDetails.put(folderGudRecordId, rr);
					
				}
			
		} catch( Exception e )
		{
			// A lookup failure is logged and null is returned, so the folder counts as syncing and
			// has no device record ID.
			if(XLog.isLoggable(XLog.SEVERE)){XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "getDeviceFolderRecordIDAndChangeData", 7110, 0, e);}
		}
		
		return rr;
	}

    private void fieldLevelChangeIntoRetrieveObject(RetrieveObject ro, java.util.List<GudSelect.ResultRow> results,
            TSSAccountID account, FieldID type, FieldID folder, DeviceID deviceId, SessionInfo sessionInfo) {
        try {
            java.util.Map<Long, SelectDeviceRecordIDChangeData.ResultRow> mapFolderGudRecId2TsRecordMappingDetails = new java.util.HashMap<Long, SelectDeviceRecordIDChangeData.ResultRow>();

            // Rows come from results[1] of retrieveOODRecords: emails whose only change is a read
            // or a move.
            Iterator iterator = results.iterator();
            do {
                if(!iterator.hasNext())
                    return;

                GudSelect.ResultRow r = (GudSelect.ResultRow) iterator.next();

                GUDRecordID gid = new GUDRecordID(r.tsGudRecordId);
                DeviceRecordID drid = new DeviceRecordID(r.mDeviceRecordId);
                DeviceRecordID folderDeviceRecordId = null;
                boolean bFolderIsSyncing = true;
                
                // Folders 0 and -100 have no mapping to look up.
                if((0 != r.tsFolderGudRecordId) && (-100 != r.tsFolderGudRecordId))
                {
                	final com.pelrara.sync.db.queries.SelectDeviceRecordIDChangeData.ResultRow rr = getDeviceFolderRecordIDAndChangeData(mapFolderGudRecId2TsRecordMappingDetails, 
                			                                                                                                             account, 
                			                                                                                                             deviceId, 
                			                                                                                                             r.tsFolderGudRecordId);
                    if(null != rr)
                    {
                    	if(null != rr.deviceRecId)
                    		folderDeviceRecordId = new DeviceRecordID(rr.deviceRecId);
                    	bFolderIsSyncing = (3 == rr.tsChangeData);
                    }
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7154, 0, 
                                "gudRecordID=" + gid.getValue() + ", deviceRecordID=" + r.mDeviceRecordId 
                                + ", folderGudRecordID=" + r.tsFolderGudRecordId + ", folderDeviceRecordID=" + folderDeviceRecordId);
                }
                else
                {
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7160, 0, 
                                "gudRecordID=" + gid.getValue() + ", deviceRecordID=" + r.mDeviceRecordId);
                }

                // Built without content. Only flags and the value pairs below tell the device what
                // changed.
                UserRecord ur = new UserRecord(gid, new TSSDate(r.tsModTimeInGud), new TSSDate(r.tsModTimeInGud), false, new TSSDate(r.mTimeSyncInDevice), drid, folder, type, account, r.mRemember, new GUDRecordID(r.tsFolderGudRecordId), folderDeviceRecordId);

                // The -100 folder is always soft-deleted. The Trash folder is soft-deleted when
                // the session lacks trash sync or the account has not migrated its Trash folder.
                if(r.tsFolderGudRecordId == -100
                        || r.tsFolderGudRecordId == getTrashFolderGudRecordId(account, sessionInfo)
                        && (!sessionInfo.supportsTrashSync()
                        || !com.pelrara.sync.caf.UserCacheManager.getInstance().getAccountIdCached(sessionInfo.getLoginName()).hasMigratedTrashFolder()))
                {
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7173, 0, 
                        		"soft-deleting email, resides in a folder not supported for current client");

                    // Items in folders the client does not support (e.g. trash) are soft-deleted.
                    ur.setShortValue(new byte[1]);
                }
                else if(isChangeTrue(r.mChangeMove) && !bFolderIsSyncing)
                {
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7180, 0, 
                        		"soft-deleting email it's being moved to a folder that's not syncing.");

                    ur.setShortValue(new byte[1]);
                }
                else if(isChangeTrue(r.mChangeRead))
                {
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7189, 0, 
                                "read change only, read mark = " + r.tsCache2);

                    // Add the field changes explicitly so they are processed along with the record.
                    ValuePair pair = new ValuePair(new RawValue(r.tsCache2), TSSDate.TSSDATE0, 
                            getFieldID(ActionConversion.newToOldFieldID(-247)), deviceId, (byte) 0);
                    ur.addValuePairs(pair);

                    pair = new ValuePair(new RawValue(true), TSSDate.TSSDATE0, 
                            getFieldID(ActionConversion.newToOldFieldID(-268)), deviceId, (byte) 0);
                    ur.addValuePairs(pair);

                    ur.setMoved(false);
                }
                else if(isChangeTrue(r.mChangeMove))
                {
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7204, 0, 
                        		"change type is a move");
                    ur.setMoved(true);
                }
                // A full retrieve object stops the loop. Remaining rows stay cached for the next
                // package.
                if(!ro.addUserRec(ur))
                {
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7211, 0, 
                        		"failed to add user record to retrieve object");
                    return;
                }

                if(com.pelrara.sync.util.ThreadPool.getInstance().isThreadUnbound())
                {
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7217, 0, "DS thread unbound");
                    return;
                }
            } while(!com.pelrara.sync.dca.dispatch.Dispatch.isQuitRequested(false));

            if(XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7223, 0, "Quit requested");
        } catch(Exception e) {
            if(XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7230, 0, e);
        }
    }

	@Override
	public Status handleMeetingResponse(SessionInfo sessionInfo, 
			long accountID, 
			long deviceID, 
			String requestID, 
			String userResponse,
			String instanceID, 
			String comments, 
			String propStart, 
			String propEnd) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CafDB", "handleMeetingResponse", 7242, 0, 
					requestID,
					userResponse,
					instanceID);

		// Stays -1 when the request ID cannot be resolved, which gives Status(2, 2).
		long noticeGudRecId = -1;
		
		try {
			// First, map the request ID to a GUD record ID.

			SelectDeviceRecordToGudMapping.ResultRow rr =
				SelectDeviceRecordToGudMapping.getOneRow(accountID, deviceID, requestID);
			if (rr == null)
			{
				// If no mapping, take the part after ':' as the GUD record ID.
				
				int offset = requestID.indexOf(':');
				// Without a mapping, the part after ':' is used. "12:345" gives 345, while "12:"
				// or an ID without ':' gives Status(2, 2).
				if (offset == -1 || offset >= (requestID.length() - 1))
				{
					// Nope. Exit now.
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "handleMeetingResponse", 7280, 0, 
								"Unrecognized requestID=" + requestID);
					return new Status((short)2, (short)2);
				}

				// Split the requestID to get the second part (gudRecordID)

				String tempStr = requestID.substring(offset+1);
				try
				{
					noticeGudRecId = Long.parseLong(tempStr);
				}
				catch (NumberFormatException ex)
				{
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "handleMeetingResponse", 7268, 0, 
								"MeetingResonse RequestID not a number: " + tempStr);
				}
			}
			else
			{
				noticeGudRecId = rr.gudRecId;
			}

			if (noticeGudRecId == -1)
			{
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "handleMeetingResponse", 7280, 0, 
							"Unrecognized requestID=" + requestID);
				return new Status((short)2, (short)2);
			}

			String noticeGuid = null;
			// The GUID is optional. It stays null when the data store has no row for the LGUID.
			SelectGUIDFromAccountIdLGUID.ResultRow rr1 =
				SyncDataStore.getInstance().getGUIDFromLGuid(accountID, noticeGudRecId);
			if (rr1 != null)
				noticeGuid = rr1.guid;

			// Opens the all-folders email session, pulling updates when getDoGetUpdates allows it.
			MappedURI uri = startSession(new TSSAccountID(accountID), OreDB.getFieldID("EMail"), OreDB.getFieldID("*"), getDoGetUpdates(sessionInfo), false, sessionInfo);
			ActionConstants.MeetingResponse mr = ActionConstants.MeetingResponse.stringToMeetingResponse(userResponse);

			Status stat = m_CM.handleMeetingResponse(uri, cafToken, noticeGudRecId, noticeGuid, mr, 
					instanceID, comments, propStart, propEnd);
			// Code 102 marks the item out of date for the effective user, with type code -3.
			if(stat.getErrorCode() == 102) {
				// Mark the item as out of date.
				setItemOOD(Dispatch.getDispatchThreadData().getEffectiveUserName(), stat.getGUID(), -3);
			}
			return stat;
		} catch (CanceledSyncException cancelSyncEx) {
			throw cancelSyncEx;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "handleMeetingResponse", 7316, 0,
						userResponse, e);
			// Any other failure is logged and answered with Status(2, 28). Cancellation is
			// rethrown.
			return new Status((short)2, (short) 28);
		}		
	}

	/**
	 * Create a fake delete in our own database.
	 * A new LGUID is created for each device record and mapped to it, so the delete
	 * can be processed normally although the item is not on the server.
	 *
	 * We do this without talking to CAF.
	 */
	@Override
	public void createFakeDelete(ActionCreateFakeDelete ao, SessionInfo sInfo) throws PersistenceException
	{
		// Each device record ID gets its own new LGUID, fake GUD row and mapping, and none of this
		// reaches the content manager.
		for (int i = 0; i < ao.getRecordCount(); ++i)
		{
			boolean deleteWasSent = ao.getDeleteWasSent();
	    	long newLguid = ServerUIDManager.getUID();
            String devRecordID = ao.getDeviceRecordID(i);
            FieldID info = OreDB.scaTypeToFieldId(ao.getInfoTypeID());
            FieldID folder = OreDB.scaTypeToFieldId(ao.getFolderID());

        	long accountId = sInfo.getAccountIDLong();
            // The fake GUD row is logically deleted (3) and uses the constant 64060617599 for its
            // GUD and backend times, with zero caches.
            InsertGudTimestamp.execute(accountId, newLguid, info.getValue(), folder.getValue(), 64060617599L, 0, 64060617599L, 3, null, 0, 0, 0, 0, 0);
            // When the delete was already sent, the mapping's sync time is set to the same
            // constant. Otherwise it is 0.
            InsertRecordMapping.execute(sInfo.getAccountIDLong(), newLguid, sInfo.getDeviceID().getValue(), devRecordID, 0, (deleteWasSent ? 64060617599L : 0), null, 1, info.getValue(), 0);
			if (deleteWasSent)
	            UpdateAndTagRecordMapping.execute(ao.getHighBit(i), devRecordID, sInfo.getAccountIDLong(), newLguid, sInfo.getDeviceID().getValue());
	    }
	}

    //---------------------------------------------------------------------
    private final class FolderOrderer
    {
	    /**
	     * Maps a parent folder ID to the rows waiting for it. ConcurrentHashMap is used because
	     * removals can interleave with addWait.
	     */
	    private final Map<Long, java.util.List<GudSelect.ResultRow>> map = new java.util.concurrent.ConcurrentHashMap<Long, java.util.List<GudSelect.ResultRow>>();
	    /**
	     * Holds the IDs of the rows that are waiting. shouldWait tests a parent against it, so a
	     * child of a waiting folder waits as well.
	     */
	    private final Set<Long> blocked = Collections.synchronizedSet(new HashSet<Long>());
	    /**
	     * Maps a child to its parent, so that removeMostParent can climb to the top of a waiting
	     * chain.
	     */
	    private final Map<Long, Long> parents = new HashMap<Long, Long>();
	    
	    /** Constructor */
	    public FolderOrderer() {	    }
	    
	    /** Used to check if should wait */
	    public boolean shouldWait(long parentLguid) { return blocked.contains(parentLguid);   }
	    
	    /** Add a struct to the folder wait list */
	    public void addWait(GudSelect.ResultRow r) {
	        // The row is blocked by its own ID and filed under its parent folder ID.
	        blocked.add (r.tsGudRecordId);
	        parents.put (r.tsGudRecordId, r.tsFolderGudRecordId);
	        synchronized (map)	          
	        {
		        final java.util.List<GudSelect.ResultRow> existing = map.get(r.tsFolderGudRecordId);
		        if(existing == null) {
		            java.util.List<GudSelect.ResultRow> l = new LinkedList<GudSelect.ResultRow>();
		        	l.add(r);
		            map.put(r.tsFolderGudRecordId, l);
		        }  else
		        	existing.add(r);
	        }
	    }
	    
	    /** This folder has now been processed, so remove this and all the items from the blocked array */
	    public java.util.List<GudSelect.ResultRow> remove(long parentLguid)	    {
	        // Releases the rows waiting on parentLguid and unblocks them. Their parents entries
	        // remain.
	        final java.util.List<GudSelect.ResultRow> rrs = map.remove(parentLguid);
	        if(rrs != null) {
	        	for(GudSelect.ResultRow r: rrs)
	        		blocked.remove(r.tsGudRecordId );
	        }
	        return rrs;
	    }

	    /** are we all done yet? */
	    public boolean isEmpty() {	    return map.isEmpty();	    }
	    
	    /**
	      * Removes the entries waiting on the top-most known parent of the first waiting folder.
	      */
	    public java.util.List<GudSelect.ResultRow> removeMostParent() {            
            // Example: folder 10 waits on 20 and 20 waits on 30, which was never fetched. Starting
            // from key 20 the walk reaches 30, which has no parent, so 20 is released and then 10
            // through addChained.
            int maxIterCountRemaining = parents.size(); // this is done so we don't spin through this forever
            // Callers must check isEmpty first, because an empty map makes next() throw.
            Long firstone = map.keySet().iterator().next();            
            Long parent, original = firstone;
            while(true) {
                parent = parents.get(firstone);
                if(parent != null) { // get most parent
                    firstone = parent;
                    --maxIterCountRemaining;
                    // Stop at the root, on a cycle, or when the iteration budget is used up
                    if(0 == firstone || firstone.equals(original) || 0 >= maxIterCountRemaining)
                      break;
                } else {
                	break;
                }
            }
            return remove(firstone); 
	    }
	    
	    /** How many entries do we have */
	    public int size() {	    	    return blocked.size();	   }
    }

    /**
     * Adapts a content-manager enumeration to Iterator by reading up to 15 objects per Next call.
     * A null enumeration behaves as empty.
     */
    public static final class EnumIterator implements Iterator<Object>    {
        final com.pelrara.sync.caf.util.IEnumObject iEnumObject;
        final Object[] buffer;
        int position, size;

        /** Constructor */
        public EnumIterator(com.pelrara.sync.caf.util.IEnumObject ieo)
        {
            this.iEnumObject = ieo;
            buffer = new Object[15];
        }

        /** Get the next set of objects */
        private void fill()
        {
            // The buffer is refilled only when it has been fully read. A Next result of 0 ends the
            // iteration.
            if (position == size && iEnumObject != null) {
               try {
                   size = iEnumObject.Next(buffer);
               } catch (com.pelrara.sync.caf.CAFException e) {
                   // Enumeration failures become SessionNotFoundException, which unchecked callers
                   // pass upward.
                   throw new SessionNotFoundException(e.getMessage(), e);
               } catch (CanceledSyncException e) {
                   throw e;
               }
               position = 0;
            }
        }

        /** Does this list have another item */
        public boolean hasNext()
        {
            fill();
            return position < size;
        }

        /** get the next item from the list */
        public Object next()
        {
            fill();
            // next() refills before reading, so it works even without a prior hasNext call, and it
            // throws once the enumeration is exhausted.
            if (position >= size)
                throw new NoSuchElementException();
            return buffer[position++];
        }

        /** remove item, not implemented */
        public void remove()
        {
            // Items come from a remote enumeration and cannot be removed.
            throw new UnsupportedOperationException();
        }

        /** We do this to ensure the enumeration gets called until fill returns 0 */
        public void flush()
        {
            while (hasNext()) next();
        }

        /**
         * Replaces the session cache with every remaining SyncObj. Objects of other kinds are read
         * and dropped.
         */
        public void cacheRemaining(SessionInfo sInfo)
        {
            sInfo.clearCachedSyncObj();
            while (hasNext())
            {
                final Object next = next();
                if (next instanceof SyncObj)
                    sInfo.cachedSyncObj((SyncObj)next);
            }
        }
    }
}

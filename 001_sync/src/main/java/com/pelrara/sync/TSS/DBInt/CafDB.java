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

public class CafDB extends CoreDB {

    private static final String LIMIT_NAME_AIS             = "AIS";
    private static final String LIMIT_NAME_USER_LIMIT      = "UserLimit";
    private static final String LIMIT_NAME_USER_ACCUMULATED= "UserAccumulated";
    private static final String LIMIT_NAME_DEVICE_FILTER   = "DeviceFilter";
    private static final ContentManager m_CM                   = new ContentManager();

    protected final CAFSessionToken cafToken;
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
    /**
     *  Sessions started via a start session call.  
     */
    private final Set<String> startedSessions = Collections.synchronizedSet(new HashSet<String>());
    /**
     * startedSessions that are not committed.  
     */
    private final Set<String> uncommittedSessions = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> getUpdatesForcedOn1stRetr = Collections.synchronizedSet(new HashSet<String>());  
    private final Set<String> uncommittedGetUpdatesForcedOn1stRetr = Collections.synchronizedSet(new HashSet<String>());  
    
    private final Set<Long> ungettableLGUIDs = Collections.synchronizedSet(new HashSet<Long>());
    private boolean  serverSends = false;

	final Map<String, Object> asynchronousStartSessionFlags = new HashMap<String, Object>();
	final LinkedList<Runnable> waitingStartSessionRunnables = new LinkedList<Runnable>();
	
    // cached results of gud selects, keyed by key string
    private final Map<String, List<GudSelect.ResultRow>[]> gudSelectResultCache = Collections.synchronizedMap(new HashMap<String, List<GudSelect.ResultRow>[]>());
    private final Set<Long> mappedLGUIDS = Collections.synchronizedSet(new HashSet<Long>());
    private final Set<String> ackedDeviceRecordIDs = Collections.synchronizedSet(new HashSet<String>());
    private boolean hadUpdateOnOutbox = false;
    private long gudRecordIdTrash = 0L;
    private final Map<String, Boolean> needToForceFolderRetrieveOnOutboxSync = Collections.synchronizedMap(new HashMap<String, Boolean>(3));

    /**
     * Tracks the record ids of records that are out of date.
     */
    private final Set<GUDRecordID> outOfDateLGUIDs;

    // fields that are kept blank on the server and whose changes are managed here
    private static Set<FieldID> s_contactsExtraBlankFieldsSet = null;
    private static Set<FieldID> s_emailExtraBlankFieldsSet = null;

    static {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "<init>", 222, 0, "Finished Starting CAF Admin...");
        }
        s_contactsExtraBlankFieldsSet = null;
        s_emailExtraBlankFieldsSet = null;
    }
  
  /**
  Constructor
  <P>
  */
  public CafDB()
  {
      // Each constructor seeds the same folder keys with FALSE. Inbox is added only when the
      // configuration flag is set.
      needToForceFolderRetrieveOnOutboxSync.put("Outbox", Boolean.FALSE);
      needToForceFolderRetrieveOnOutboxSync.put("Sent items", Boolean.FALSE);
      if (Configuration.NTS_TSS_FORCE_INBOX_RETRIEVE_ON_OUTBOX_SYNC.getBoolean()){
          needToForceFolderRetrieveOnOutboxSync.put("Inbox", Boolean.FALSE);
      }
      this.outOfDateLGUIDs = Collections.synchronizedSet(new HashSet<GUDRecordID>());
      cafToken = null;
  }

  /**
   * Associates a CAF session token with the given session.
   * @param sess
   */
  public CafDB(String sess)
  {
      needToForceFolderRetrieveOnOutboxSync.put("Outbox", Boolean.FALSE);
      needToForceFolderRetrieveOnOutboxSync.put("Sent items", Boolean.FALSE);
      if (Configuration.NTS_TSS_FORCE_INBOX_RETRIEVE_ON_OUTBOX_SYNC.getBoolean()){
          needToForceFolderRetrieveOnOutboxSync.put("Inbox", Boolean.FALSE);
      }
      this.outOfDateLGUIDs = Collections.synchronizedSet(new HashSet<GUDRecordID>());
      cafToken = new CAFSessionToken(sess);
  }

  /**
   * instantiate the static blank fields sets the first time they are needed.
   */
  private static void initializeExtraBlankFieldSets() throws PersistenceException {
      // Initialization keys off the contacts set, which is assigned last, so a half-built state is
      // never seen as finished within one thread. The check and the assignments are not
      // synchronized, so concurrent first calls may each build the sets.
      if (s_contactsExtraBlankFieldsSet != null) {
          return;
      } // else
      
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
      // Work Phone, Home Phone and E-Mail are added twice. Being a Set, the duplicates collapse
      // and have no effect.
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
      s_contactsExtraBlankFieldsSet = temp;      
  }
  

  /**
   * overrides getExtraBlankFields to special case the handling of blank-able
   * fields for email and contacts.
   */
  @Override
  public final Set<FieldID> getExtraBlankFields(int typeID) throws PersistenceException {  
      initializeExtraBlankFieldSets();
      
      // Type -26 maps to the email set and -2 to the contacts set. Every other type falls through
      // to the base class.
      switch (typeID) {
              case -26:
                  return s_emailExtraBlankFieldsSet;
              case -2:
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
        // Milliseconds are truncated to whole seconds; for example, 1999 ms gives 1.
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

        boolean markForDelete = false;
        boolean updateFolder = true;
        
        String folder = OreDB.fieldIDToFieldName(folderFieldID);
      
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 551, 0,
                    "Applying update gudRecordId " + gudRecordId + " in folder " +folder + " with folderGudRecordId "+folderGudRecordId );
        }
        // Entering this branch only records that an Outbox item was updated in this instance. The
        // flag is never cleared here, so it stays true for every later call on the same CafDB.
        if ("Outbox".equals(folder)){
            this.hadUpdateOnOutbox = true;
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 557, 0, "hasUpdateOnOutbox = "+this.hadUpdateOnOutbox);
        }
        
        // when the user is uploading information, get updates are not requested
        MappedURI uri = sessionInfo.isSyncFromDeviceToServer()? startSession(accountId, typeFieldID,  folderFieldID, false, false, sessionInfo) : startSession(accountId, typeFieldID, folderFieldID, getDoGetUpdates(sessionInfo), false, sessionInfo);
        // A null URI means no CAF session is available for this folder. The update is then handled
        // entirely by the base class, with deleteFlag forced to false, so no CAF-specific handling
        // runs.
        if (uri == null){
            return super.updateGudTimestamp(accountId, typeFieldID, folderFieldID,
              modTimeInGud, modTimeInDevice, modTimeInBE, logicalDel, hashcode, shortValue,
              gudRecordId, values, optionValues, sessionInfo, false, oldRecord, gudCaches, folderGudRecordId);
        }
        
        
        int numUpdates = 0;
        long lguid = 0;
        // deleteFlag set means the record is new to the server. It is sent through putUpdates and
        // a fresh gud row is inserted. Otherwise it is an update of an existing record, and the
        // base class updates the existing row.
        if (deleteFlag) {
            try{
                // The short value 1 here and the pair of short 2 values passed to the filter
                // evaluation below are passed through without being interpreted in this method.
                SyncObj adobj = makeSyncObj(values, optionValues, (short) 1, typeFieldID, folderFieldID , modTimeInDevice, null);
                IEnumObject src = oneItemEnum(adobj);
                IEnumObject eo = null;
                try {
                    eo = m_CM.putUpdates(cafToken, uri, src);
                }
                catch (CAFException e) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 595, 0, "Fail to putUpdates on Caf");
                    }
                    throw new UpdateException("Fail to putUpdates on Caf", e);
                }
                Iterator<?> i = new CafDB.EnumIterator(eo);       
                while( i.hasNext() ) {
                    final  Status s = (Status)i.next();
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 602, 0, "Update status = " + s);
                    }
                    // Error code 102 queues the record as out of date so it is sent back to the
                    // device. Error code 103 means nothing changed, and it stops the folder
                    // timestamp update. The status is still checked with isOK afterwards, so
                    // either code can also throw.
                    if (s.getErrorCode()==102) {
                        addOutOfDateGudRecordIDs(new GUDRecordID(gudRecordId));                        
                    } else if (s.getErrorCode() == 103) {
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 609, 0, "No changes acted on in this calendar sync - do not update database");                        
                        updateFolder = false;
                    }
                    // The user message is recorded before the OK check, so a message attached to a
                    // failing status is kept even though the exception follows.
                    sessionInfo.addUserMessage(s.getUserMessage());
                    if (!s.isOK()) {
                        throw new SendActionExceptionException("Caf !Status.isOK() for putUpdates", s.isAlreadyLogged());
                    } else {
                        lguid = s.getLGUID();
                        // A status without a last-modified time gives a backend mod time of 0.
                        modTimeInBE = s.getLastModifiedTime() != null ? s.getLastModifiedTime().getTime() : 0;                

                        // A forced delete removes the gud record keyed by the status LGUID right
                        // away, which keeps the insert below from running. markForDelete also
                        // sends the original gudRecordId through the delete path at the end of the
                        // method.
                        if (s instanceof ForceDeleteStatus) {
                            markForDelete = true;                                
                            addOutOfDateGudRecordIDs(new GUDRecordID(gudRecordId));                        
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 626, 0,
                                "ForceDeleteStatus so getting rid of fake guid that was created. (since not needed, we are in delete/mod conflict.");
                            updateGudTimestampForDelete(accountId, new GUDRecordID(s.getLGUID()), TSSDate.TSSDATE0, modTimeInGud, typeFieldID, folderFieldID, true, sessionInfo, false);
                        }
                        if (s.getExtraStatus() != null) updateGudRecordFromExtraStatus(sessionInfo, s.getExtraStatus());
                    }
                }                
            
                // a forced delete already removed the fake gud record, so only insert one otherwise
                if (!markForDelete) {
                    // After the insert, the new record is run through every filter except one, so
                    // that filter membership reflects the new server item.
                    byte buf[] = this.getSerializeForGud(values, typeFieldID);
                    long insertGudID = super.insertGudTimestamp(accountId, lguid, typeFieldID, folderFieldID,
                                                                modTimeInGud, modTimeInDevice, 0, false, buf, 0, sessionInfo, values, optionValues, gudCaches, 0L, null);
                    evaluateItemForEachFilterExcept(typeFieldID, OreDB.fieldIDToFieldName(typeFieldID),folderFieldID, new GUDRecordID(insertGudID), sessionInfo, gudCaches,
                            modTimeInGud.getTime(), (short) 2, (short) 2, null,
                            adobj.getParentFolderLguid(), adobj.getLGUID(), null, false, false, null);
                }

            } catch (SendActionExceptionException e) {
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
                // The update object is built from the new values, the record id and the old
                // record. A null enumeration makes this path skip putUpdates entirely, while the
                // folder update below still runs.
                SyncObj adobj = generateUpdateSyncObject(values, optionValues, gudRecordId, typeFieldID, folderFieldID, modTimeInDevice, oldRecord);
                IEnumObject src = oneItemEnum(adobj);
                IEnumObject eo = null;
                if (src != null) {
                    try {
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 690, 0, "putUpdate for lguid="+gudRecordId);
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
                        // A record that was already out of date is queued for resend whatever the
                        // status says. This check runs before, and in place of, the 102 and 103
                        // checks.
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
                            if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 724, 0, "Update failed  - status " + s);
                            
                            // Error code 2 is the only failing status that does not throw. It
                            // marks the record for local deletion instead, and processing of the
                            // status continues.
                            if (2 != s.getErrorCode()) {
                                throw new SendActionExceptionException("Caf !Status.isOK() for putUpdates. s=" + s, s.isAlreadyLogged());
                            }                        
                            markForDelete = true;
                        }
                        // lguid is taken from the status even when it failed with code 2.
                        lguid = s.getLGUID();
                        
                        // a status without a mod time falls back to 0, which may cause a resync to the client
                        if (s.getLastModifiedTime() != null ) {
                            modTimeInBE = s.getLastModifiedTime().getTime();
                        } else {
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 749, 0, "Status:"+s+" doesn't have mod time, defaulting to 0.  This may cause the item to be resynced back down to the client." );
                            modTimeInBE = 0;
                        }                        

                        if (s instanceof ForceDeleteStatus) {                                
                            markForDelete = true;
                            // For a forced delete the out-of-date id comes from the status LGUID,
                            // not from the incoming gudRecordId as on the insert path.
                            addOutOfDateGudRecordIDs(new GUDRecordID(lguid));                            
                        }
                        // The item is treated as moved when the stored parent folder differs from
                        // the parent in the new sync object. The seconds argument is derived from
                        // milliseconds; for example, 1500000 ms becomes 1500.
                        if (oldRecord != null && oldRecord.getFolderRecordID().getValue() != adobj.getParentFolderLguid()) {
                            // the item was moved to another folder on the device
                            updateMapsForMoveForOtherDevices(s.getLGUID(), oldRecord.getFolderRecordID().getValue(), modTimeInBE / 1000, 
                                                             sessionInfo, typeFieldID, folderFieldID, adobj.getParentFolderLguid(), modTimeInBE);
                            
                        }
                        if (s.getExtraStatus() != null) updateGudRecordFromExtraStatus(sessionInfo, s.getExtraStatus());
                    }
                }
            } catch (UpdateException e) {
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
            
            // The base update gets a null short value and deleteFlag false. modTimeInBE is the
            // value set from the last status, or the value the caller passed if no status arrived.
            if (updateFolder) {
                numUpdates = super.updateGudTimestamp(accountId, typeFieldID, folderFieldID,
                                                      modTimeInGud, modTimeInDevice, modTimeInBE, logicalDel, hashcode, null ,
                                                      gudRecordId, values, optionValues, sessionInfo, false, oldRecord, gudCaches, folderGudRecordId);                                                      
            }
            
            
        }

        // Both paths reach this point. The gud record is first marked deleted, and then its
        // mapping row is dropped if it is a fake one. Running out of database connections only
        // skips the mapping removal and is logged.
        if (markForDelete) {
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 801, 0, "ForceDeleteStatus was returned so marking for delete");                                                        
            updateGudTimestampForDelete(accountId, new GUDRecordID(gudRecordId), TSSDate.TSSDATE0, modTimeInGud, typeFieldID, folderFieldID, true, sessionInfo, false);                
            try {
                DeleteRecordMappingGudRecordIdIfFake.execute(accountId.getValue(), gudRecordId);
            } catch (DBConnectionsAllUsedException e) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestamp", 810, 0, e);
                }
            }
        }
        
        // numUpdates is nonzero only when the base folder update ran on the update path. The
        // insert path always returns 0.
        return numUpdates;
        
    }
}

/*
 * Converts one device change (an ActionRecord) into an insert or update of the matching server
 * record, and reports a status code back for the device. setupUpdate and setupUpdateLocal derive
 * the account, folder, type and timestamps. getUserRecs loads the existing backend records in
 * batches. processUpdate classifies the record type, has mergeFields pick per field between device
 * and server values, and builds m_addValues and a duplicate hash. getDupCandidates,
 * removeDuplicatesFromBatch and removeDuplicate can turn an insert into an update of an equal
 * record. finishUpdate then writes through updateDataBase. Setting m_timeSyncInDevice to
 * TSSDate.TSSDATE0 marks the record to be sent back down to the device.
 */
package com.pelrara.sync.TSS.CoreEngine;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.Action.ActionInsertRecord;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.Action.ActionUpdateRecordMap;
import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.Action.UpdateDeviceMetaInfo;
import com.pelrara.sync.TSS.Action.UpdateDevicePreference;
import com.pelrara.sync.TSS.DBInt.AdminDB;
import com.pelrara.sync.TSS.DBInt.CafDB;
import com.pelrara.sync.TSS.DBInt.CoreDB;
import com.pelrara.sync.TSS.DBInt.UpdateException;
import com.pelrara.sync.TSS.Filters.FilterCacheEngine;
import com.pelrara.sync.TSS.Filters.FilterNode;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.IRecordIDStringTooLongException;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.TypeData.RecordCorruptedException;
import com.pelrara.sync.TSS.TypeData.UserRecord;
import com.pelrara.sync.TSS.TypeData.ValuePair;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.DuplicateResultVO;
import com.pelrara.sync.caf.transforms.TransformationProcessor;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.GudSelectValuesForReadOnlyChange;
import com.pelrara.sync.db.queries.SelectDeviceRecordID;
import com.pelrara.sync.db.queries.SelectGudToDeviceRecordMapping;
import com.pelrara.sync.db.queries.SelectTsGudTimestampByFolder;
import com.pelrara.sync.db.queries.SelectTsGudTimestampByRole;
import com.pelrara.sync.db.queries.UpdateRecordMappingForLock;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.SessionInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** This class represents one update record which consists of multiple fields. */

public final class UpdateRecord {
	/**
	 * Value pairs that updateDataBase will write. setupUpdateLocal creates the list, so it must
	 * run before mergeFields or processUpdate add to it. mergeFields fills it with winning device
	 * values and merged backend values, and processUpdate then removes and adds email reference
	 * and folder pairs.
	 */
	private List<ValuePair> m_addValues;

	/**
	 * Record modification time from the device, adjusted in setupUpdateLocal: a zero is replaced
	 * by coreEngineDate, otherwise the value is shifted by the session time difference and capped
	 * at coreEngineDate. mergeFields later replaces it with the latest time among the fields it
	 * keeps.
	 */
	private TSSDate m_modTimeInDevice;

	/**
	 * Server-side modification time. It starts at coreEngineDate, and updateDataBase raises it to
	 * m_modTimeInDevice whenever the device time is later.
	 */
	private TSSDate m_modTimeInGud;

	/**
	 * Sync time recorded for the device copy. It starts equal to m_modTimeInGud, and every path
	 * that must send the record back down sets it to TSSDate.TSSDATE0. updateDataBase keeps that
	 * zero and removes the record from the session's rejected ID list.
	 */
	private TSSDate m_timeSyncInDevice;

	/**
	 * True when the client sent a zero modification time. mergeFields then skips all conflict
	 * checks and takes every device field.
	 */
	private boolean m_modTimeInDeviceWasZero;
	
	/**
	 * Set by mergeFields when a device field is taken or a backend field outside the unchanged set
	 * is merged back. Passed to updateInteraUserRec on updates.
	 */
	private boolean anythingChanged;

	/**
	 * The engine's notion of "now" for this pass. Used for zero client times, for capping future
	 * client times, and as the initial server modification time.
	 */
	private final TSSDate coreEngineDate;

	/**
	 * Folder name after UpdateContact.folderChange. The value "Outbox" changes how updateDataBase
	 * treats updates, and isDuplicateCandidate compares it case-insensitively.
	 */
	private String m_folderName;

	/**
	 * Field ID of the folder name, or FieldID 0 when the folder name is empty.
	 */
	private FieldID m_folderID;

	/**
	 * Info type name from the action record, for example "EMail", which isEmailMetaOnlyChange and
	 * updateDataBase test for.
	 */
	private String m_infoTypeName;

	/**
	 * Field ID of the info type name. Together with the account and folder it keys most database
	 * lookups here.
	 */
	private FieldID m_infoTypeID;

	/**
	 * Existing server copy of the record, or null for an insert. processUpdate derives
	 * m_updateFlag and m_deleteFlag from it.
	 */
	private UserRecord m_backendRec;

	/**
	 * Server record ID. processUpdate copies it from the backend record. Duplicate handling may
	 * point it at another record, and finishUpdate replaces it with the ID that updateDataBase
	 * returns, or null when the write fails.
	 */
	private GUDRecordID m_GUDRecID;

	/**
	 * Type ID in SCA numbering. processUpdate derives it from m_infoTypeID and switches on it to
	 * set the type flags.
	 */
	private int m_Type_SCAID;

	// used to track what type this update is for
	private boolean m_eventFlag;

	// used to track what type this update is for
	private boolean m_taskFlag;

	/**
	 * Set by processUpdate for device preference records. It skips transforms in mergeFields and
	 * adds the preference bookkeeping in updateDataBase.
	 */
	private boolean m_devicePreferenceFlag;

	/**
	 * Set for email records. mergeFields lets a server delete win over an email update, and
	 * processUpdate rewrites the reply and forward reference fields.
	 */
	private boolean m_EMailTypeFlag = false;

	/**
	 * Set for device meta info, folder, file and preference types. mergeFields then skips undoing
	 * transforms.
	 */
	private boolean m_ignoreTruncation = false;
	
	/**
	 * Value of the !DEVID field captured in processUpdate for device preference records.
	 * updateDataBase uses it as the initial device name.
	 */
	private String m_dev_pref_deviceId;

	/**
	 * True when a server record already exists. removeDuplicate and removeDuplicatesFromBatch also
	 * set it when an insert is folded into an existing record, which makes updateDataBase update
	 * instead of insert.
	 */
	private boolean m_updateFlag;

	// The record is deleted on the backend,
	private boolean m_deleteFlag;

	// If an Update happened on the device and a delete occurred on the server
	private boolean m_modDelete_deleteWins = false;

	/**
	 * The following will be a list of existing GUD field records, which
	 * can include deleted records (in the case of Update)
	 */
	private Map<FieldID, ValuePair> m_GUDFields;
	
	/**
	 * Event or task decoded by processUpdate from the event or task field of the written values.
	 */
	private TSSEvent m_tssEvent;

	/**
	 * The session's target account, used as the key for every lookup and write in this class.
	 */
	private TSSAccountID m_effectiveAccountID;
	
	/**
	 * Server's previous value for the event or task field, kept when mergeFields takes the device
	 * value. processUpdate rewraps the written event pair only when this is non-null.
	 */
	private ValuePair m_oldEventTask;

	/**
	 * Device IDs of the record mapping entries. Index i here, in m_GUD2GUD_recordIDs and in
	 * m_GUD2GUD_times all describe one mapping, and updateDataBase writes each one through
	 * CoreDB.updateMap.
	 */
	private final List<DeviceID> m_GUD2GUD_deviceIDs = new ArrayList<DeviceID>();

	/**
	 * Device record IDs of the mapping entries, aligned by index with m_GUD2GUD_deviceIDs.
	 */
	private final List<String> m_GUD2GUD_recordIDs = new ArrayList<String>();

	/**
	 * Mapping times, aligned by index with the two lists above.
	 */
	private final List<TSSDate> m_GUD2GUD_times = new ArrayList<TSSDate>();
	/**
	 * When non-null, processUpdate removes this pair from m_addValues before the duplicate hash is
	 * computed.
	 */
	private ValuePair m_passwordValuePair;
	/**
	 * Pair chosen for each field ID in mergeFields. A field ID already present is skipped, so the
	 * first value wins. The map is also handed to DuplicateChecker.merge.
	 */
	private Map<FieldID, ValuePair> m_fieldsSeen;
 	
 	/**
 	 * Only the date is set here. The remaining state comes from setupUpdateLocal and
 	 * processUpdate, in that order.
 	 */
 	public UpdateRecord( TSSDate coreEngineDate ) {
 		this.coreEngineDate = coreEngineDate;
 	}
	/**
	 * Duplicate hash that processUpdate computes with DuplicateChecker.makeHashcode. It is
	 * compared with stored hashes in getDupCandidates and with other batch items in
	 * isDuplicateCandidate.
	 */
	public int m_hashcode;
    /**
     * True only after processUpdate computed m_hashcode. All duplicate handling returns early or
     * skips the item while it is false.
     */
    private boolean removeDuplicates;
    /**
     * Three filter cache values. They stay -1 until setGudCaches fills them from the read-only
     * email query in getUserRecs, and updateDataBase passes them to
     * FilterCacheEngine.calculateGudCacheValues.
     */
    private final long[] m_gudCaches = { -1L, -1L, -1L };
	/**
	 * True for device meta info records whose action record has thirdBooleanAt(0) set. mergeFields
	 * then merges the anchor values instead of replacing them.
	 */
	private boolean m_mergeAnchors = false;
	/**
	 * Set by mergeFields when an event field was rejected for an ActiveSync device. finishUpdate
	 * then returns "M" for an update.
	 */
	private boolean m_conflictSync = false;
	
	/**
	 * Server copy loaded or set during processing, or null for an insert.
	 */
	public UserRecord getUserRecord() {
		return m_backendRec;
	}
	
	/**
	 * updatePreferenceRecord - This method updates preference record after its creation from device 
	 * 
	 * @param ao
	 *            Represents the current element
	 * @return Returns the GUD record ID of the preference record
	 *             
	 */
	public static GUDRecordID updatePreferenceRecord(ActionRecord ao,SessionInfo sessionInfo,boolean fullBackup,
			TSSDate coreEngineDate) throws IOException, RecordCorruptedException, PersistenceException {
		// Runs the whole chain for one preference record on a fresh instance, so no state carries
		// over between calls.
		return new UpdateRecord(coreEngineDate).updatePreferenceRecordLocal(ao,sessionInfo,fullBackup);
	}

	/**
	 * Order matters: setup fixes the IDs and times, the mapping update runs before the backend
	 * record is read, processUpdate merges, then duplicates are removed (folder GUD ID 0) and the
	 * record is written. Returns updateDataBase's ID, which is null when nothing was written.
	 */
	private GUDRecordID updatePreferenceRecordLocal(ActionRecord ao,SessionInfo sessionInfo,boolean fullBackup)
			throws IOException, RecordCorruptedException, PersistenceException {
		setupUpdateLocal(ao,sessionInfo);

		// Touches the mapping row of this account, device and device record before getUserRec
		// reads the backend copy.
		UpdateRecordMappingForLock.execute( m_effectiveAccountID.getValue(), sessionInfo.getDeviceID().getValue(), ao.getDeviceRecordID().getValue());

		DeviceID deviceID = sessionInfo.getDeviceID();
		m_backendRec = sessionInfo.getCoreDB().getUserRec( m_effectiveAccountID, deviceID, ao
				.getDeviceRecordID(), m_infoTypeID, m_folderID, sessionInfo);

		processUpdate(ao, sessionInfo, fullBackup,m_backendRec);

		// Returns at once for updates, so it only acts when no backend record existed and a hash
		// was made.
		removeDuplicates(sessionInfo, ao, 0L);

		return updateDataBase(sessionInfo, ao);
	}
	
	/** Merge large numbers of fields from ActionRecord into ArrayList */
	private void mergeFields(SessionInfo sessionInfo,
							 ActionRecord actionRecord,
				final boolean fullBackup,
				final boolean outOfDate, final byte[] truncatorString) throws PersistenceException {
		// mergeFields decides, field by field, whether the device value or the server value is
		// written, merges back untouched backend fields, and sets the bounce and delete-wins
		// flags. With allowPartialUpdates on, device fields equal to the server value are skipped
		// and remembered in the unchanged set.
		final boolean allowPartialUpdates = Configuration.NTS_INTERNAL_CAFDB_PUTUPDATES_ONLY_CHANGED_FIELDS
				.getBoolean();
		
		try {
            // When the server has moved the record and its folder differs from the one the device
            // sent, the server folder replaces the device folder. Both sides are numeric server
            // folder IDs at this point, because processUpdateSetupParentFolderLGUID already
            // rewrote the action object's folder.
            if (null != m_backendRec && m_backendRec.isMoved()
                    && m_backendRec.getFolderRecordID().getValue() != actionRecord.getActionObject().
                            getFolderDevRecordID().getLongValue()) {
                if (XLog.isLoggable(XLog.FINEST)) {
                	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "mergeFields", 239, 0,
                		"Server has moved the item, so ignore the client folder ("
                                + actionRecord.getActionObject().getFolderDevRecordID().getLongValue()
                                + "), use the server folder (" + m_backendRec.getFolderRecordID().getValue()
                                + "), and bounce the record back to the client."); 
                }
                // use the server folder and bounce the change back to the client
                actionRecord.getActionObject().setFolderDevRecordID(new DeviceRecordID(
                                m_backendRec.getFolderRecordID().getValue()));   
                m_timeSyncInDevice = TSSDate.TSSDATE0;
            }
	    } catch (IRecordIDStringTooLongException e) {
            // A record ID string that is too long only gets logged. The device folder is left as
            // it was and merging continues.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "mergeFields", 251, 0, e);
            }
	    }

		Map<String, ValuePair> valuesToBeSent = null;

		final DeviceID deviceID = sessionInfo.getDeviceID();

		/* track the fields we've seen */

		m_fieldsSeen = new HashMap<FieldID, ValuePair>(1 + actionRecord.getFieldCount()); // 1+ to avoid resizing

		// Cleared so that an event or task value from an earlier merge is not reused.
		m_oldEventTask = null;

		// Raised to the time of every field that ends up kept. Example: device fields taken at
		// 10:00 and a server field kept at 10:05 give 10:05, which becomes m_modTimeInDevice at
		// the end.
		TSSDate maxDate = TSSDate.TSSDATE0;
        // Device fields by name. A name that occurs twice keeps its last value in this map.
        Map<String, RawValue> newRecord = new HashMap<String, RawValue>();
        for (int i = 0;i < actionRecord.getFieldCount();i++) {
            // device record mapping fields are kept apart for the GUD to GUD map
            if (actionRecord.getFieldNameID(i) == -65) {
                // The mapping's device ID is checked against the target account, and the returned
                // ID is stored with the record ID and time at the same index.
                DeviceID devID = AdminDB.validateDevice(actionRecord.getDeviceRecordMappingDeviceID(i),
                        sessionInfo.getTargetAccount()).deviceId;
                m_GUD2GUD_deviceIDs.add(devID);
                m_GUD2GUD_recordIDs.add(actionRecord.getDeviceRecordMappingRecordID(i));
                m_GUD2GUD_times.add(actionRecord.getDeviceRecordMappingTime(i));
            } else {
                newRecord.put(actionRecord.getFieldName(i), actionRecord.getFieldValue(i));
            }
        }

        // Server fields by field name, built from m_GUDFields, which may include values of a
        // deleted record.
        Map<String, RawValue> oldRecord = new HashMap<String, RawValue>();
        Iterator<Map.Entry<FieldID, ValuePair>> i = m_GUDFields.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<FieldID, ValuePair> me = i.next();
            String key = OreDB.fieldIDToFieldName(me.getKey());
            RawValue value = me.getValue().getValue();
            oldRecord.put(key, value);
        }
        
        // Read-only copy of the server values. It is what undoTransforms sees and what
        // allowPartialUpdates compares device values against.
        Map<String, RawValue> original = Collections.unmodifiableMap(new HashMap<String, RawValue>(oldRecord));
        // undoTransforms may rewrite newRecord in place. It reports through the one-element array
        // whether the record must also be bounced back.
        if (!m_devicePreferenceFlag && !m_ignoreTruncation) {
            TransformationProcessor transformationProcessor = sessionInfo.getTransformationProcessor();
            if (transformationProcessor != null) {
                boolean[] sendBackToClient = new boolean[1];
                transformationProcessor.undoTransforms(actionRecord, newRecord, original, sendBackToClient,
                        truncatorString);

                if (sendBackToClient[0]) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "mergeFields", 300, 0,
                                "bouncing record back to client: TransformationProcessor");
                    }
                    m_timeSyncInDevice = TSSDate.TSSDATE0;
                }
            }
        }
        
        // Names of device fields skipped as unchanged. They later stop those fields from raising
        // the modification time and decide which truncated contact email fields are re-added.
        Set<String> truncated = new HashSet<String>();

        // First pair per field name. Later pairs for a name go straight to m_addValues, and this
        // map is appended last at the end of the method. The extra five slots leave room for
        // merged backend fields.
        valuesToBeSent = new HashMap<String, ValuePair>(newRecord.size() + 5);

        for (Map.Entry<String, RawValue> element : newRecord.entrySet()) {
                String key = element.getKey();
                // Maps the field name to its field ID, which keys m_fieldsSeen and m_GUDFields.
                FieldID gudFieldID = OreDB.getFieldID(key);
                RawValue value = element.getValue();

                // check for duplicate fields, use first one
                if (m_fieldsSeen.containsKey(gudFieldID)) {
                    continue;
                }

                // compare old/new values for allowPartialUpdates optimization
                if (allowPartialUpdates && value.equals(original.get(key)) ) {
                    truncated.add(key);
                    continue;
                } 

                // if this is first update on a blank contact, simulate blank values
                ValuePair oldServerValuePair = m_GUDFields.get(gudFieldID); // get old value
                // On an update with no server value for this field, a blank placeholder with time
                // TSSDATE0 is used if the type lists the field as an extra blank field. This sends
                // it through the conflict checks below instead of the new-field path.
                if (oldServerValuePair == null && m_updateFlag) {
                        if( CoreDB.getCoreDB().getExtraBlankFields(m_Type_SCAID).contains(gudFieldID) ) {
                            oldServerValuePair = new ValuePair(
                                            new RawValue(""), TSSDate.TSSDATE0, gudFieldID, new DeviceID(),(byte)0);
                                if (XLog.isLoggable(XLog.FINEST)) {
                                	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "mergeFields", 333, 0,
                                            "adding blank original VP b/c it was an assumed blank field:" + gudFieldID.getValue());
                                }
                                
                        }else{
                                if (XLog.isLoggable(XLog.FINEST)) {
                                	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "mergeFields", 337, 0,
                                    "didn't find original pair gudFieldID=" + gudFieldID.getValue() +";m_Type_SCAID=" + m_Type_SCAID + ";key=" + key);
                                }
                        }

            }

                // The device candidate carries the adjusted device time and this session's device
                // ID.
                ValuePair newValuePair = new ValuePair(value, m_modTimeInDevice, gudFieldID, deviceID, (byte) 0);
                
                // if this is an Event or Task, translate the record from
                // TSS to GUD representation
                // and save it for later, when it's actually written to db
                
                if (m_eventFlag && ValuePair.gudFieldIDToSCAIDforField(gudFieldID) == -61) {
                    
                    // The event is converted to its server form using the old server value, before
                    // the conflict checks compare anything.
                    newValuePair = CoreEngine.translateTSSEventClientToServer( newValuePair, oldServerValuePair, sessionInfo);
                    
                } else if (m_taskFlag && ValuePair.gudFieldIDToSCAIDforField(gudFieldID) == -62) {
                    
                    newValuePair = CoreEngine.translateTSSTaskClientToServer( newValuePair, oldServerValuePair, sessionInfo);
                    
                }
                
                // per-field option flags of the backend record
                short option = 0;
                // Options come from the backend record only. Without one the option stays 0, so
                // neither server-wins (1) nor device-override (2) applies.
                if( m_backendRec != null ) {
                        UserRecord.FieldOptionsVO fieldOption = m_backendRec.getFieldOption( gudFieldID );
                        if( fieldOption != null )
                                option = fieldOption.getOptionFlag();
                }
                
                // test for whether we will write the field to the server
				boolean useNewField = false;
					// Conflict checks run only when the server has a value, no full push is under
					// way and the device sent a real time. Example without outOfDate, mode
					// "DeviceWins", option 0: neither condition below holds, so the device value
					// is taken. In any other mode, a server time of 10:05 against a device time of
					// 10:00 takes the device value only when option bit 2 is set.
					if (oldServerValuePair != null && !fullBackup && !m_modTimeInDeviceWasZero) {
						if (XLog.isLoggable(XLog.FINEST)) {
		                	XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "mergeFields", 372, 0, 
		                		outOfDate,
		                		sessionInfo.getSyncConflictResolution(),
		                		option);
						}
						// do conflict checking
						if ( outOfDate ) {
							// conflict resolution
		                	if( sessionInfo.getSyncConflictResolution().equals( "DeviceWins" ) ) {
		                		// device wins unless the field has a server-wins flag
		                		if( option != 1 ) {
		                    		// Option 1 exactly blocks this. Any other option value,
		                    		// including 3, still lets the device value through in
		                    		// DeviceWins mode.
		                    		useNewField = true;
		                    	}
		                	} else if( sessionInfo.getSyncConflictResolution().equals( "DeviceLoses" ) ) {
		                		// device loses unless the device has an overriding flag
		                		if( option == 2 ) {
		                    		// In DeviceLoses mode only option exactly 2 lets the device
		                    		// value through.
		                    		useNewField = true;
		                    	}
		                	} else if ( 
		                		oldServerValuePair.getModTimeInDevice().before( m_modTimeInDevice ) 
													&& option != 1 ) {
								// check regular conflict timestamps
							useNewField = true;
						}
						} else if ( (!oldServerValuePair.getModTimeInDevice().before( m_modTimeInDevice ) && 
										    !sessionInfo.getSyncConflictResolution().equals( "DeviceWins" ))
									|| (sessionInfo.getSyncConflictResolution().equals( "DeviceLoses" )
									 && (!sessionInfo.getDeviceType().isOutlookDevice() || !"!Event".equals(key)))) {
							 if (( option & 2 ) == 2) {
								// Bit 2 lets the device override even when the server value is as
								// new or newer.
								useNewField = true;
							 }
						} else {
							 // the device value wins unless the field is flagged to lose
							 useNewField = true;
							 if( (option & 1) == 1 ) {
								 useNewField = false;
							 }
						}
					} else {
						// new field, full push from the client, or no modtime from the client
						useNewField = true;
					}

				// see whether we really updated a field
				if (useNewField) {
					// update the modTime
					anythingChanged = true;
					// A taken device value counts as a change, and its time feeds the record's new
					// modification time.
					maxDate = maxDate.max(m_modTimeInDevice);
					
        					if (m_eventFlag && ValuePair.gudFieldIDToSCAIDforField(gudFieldID) == -61 ||
                    					m_taskFlag && ValuePair.gudFieldIDToSCAIDforField(gudFieldID) == -62) {
        					    // Keeps the prior server event or task so processUpdate knows to
        					    // rewrap the pair that will be written.
        					    m_oldEventTask = oldServerValuePair;
        					}
				}
				else {
					//also process old value pair if partial update
					if (oldServerValuePair == null) {
						// A rejected field with no server value is dropped completely and does not
						// enter m_fieldsSeen.
						continue;
					}
					
					// The server value is written back unchanged, its time counts toward maxDate,
					// and the record is bounced so the device gets the server value.
					newValuePair = oldServerValuePair;
					maxDate = maxDate.max(oldServerValuePair.getModTimeInDevice());
					if (XLog.isLoggable(XLog.FINEST)) {

		                XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "mergeFields", 454, 0,
		                        "bouncing record back to client: device loses");
		            }
					m_timeSyncInDevice = TSSDate.TSSDATE0;
					
					// Recomputed for every rejected field, so the last rejected field decides the
					// flag.
					m_conflictSync = (m_eventFlag && (ValuePair.gudFieldIDToSCAIDforField(gudFieldID) == -61) &&
							sessionInfo.getDeviceType().isActiveSyncDevice());
					// if the mod time forces us to reject the record force a Conflict-sync
					if (m_conflictSync) {
						// we do set the event/task only if it's a resync in fact
						Calendar cal = sessionInfo.getCalendar();
						// Only an event that carries an EAS16 recurrence ID is marked as a resync
						// event.
						TSSEvent tssEvent = newValuePair.getValue().getTSSEvent(cal);
						if (null != tssEvent.getEAS16RecurrenceID()) {
							tssEvent.setResyncEvent(true, true);
		                    if (XLog.isLoggable(XLog.FINEST)) {
		                    	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "mergeFields", 471, 0,
		                            "Conflict set resync event flag and ignore change");
		                    }
						}
					}
				}

				// Both taken and kept server pairs are recorded, so the merge loop below will not
				// add this field again.
				m_fieldsSeen.put(gudFieldID, newValuePair);

				// the first value per field name goes to valuesToBeSent, the rest is added directly
				
				if ((key != null) && (!valuesToBeSent.containsKey(key))) {
					// A null key, or a name already present, sends the pair to m_addValues
					// directly.
					valuesToBeSent.put(key, newValuePair);
				} else {
					// add new values
					m_addValues.add(newValuePair);
				}

			}

		// merge values, bounce down if there are values in backend record
		// not already seen, and an update or allowPartialUpdate happened. 
		if ( m_backendRec != null && (allowPartialUpdates || (actionRecord.getInfoTypeID() != ActionConstants.FIELD_TYPE_EMAIL_ID && m_updateFlag && !m_deleteFlag)) ) {

				// The block below runs only with a backend record, and either with partial updates
				// on, or for a non-email update of a record that is not deleted.
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "mergeFields", 498, 0,
						"Merge record");
				}

			// add device values back into record using their original field names
			 Iterator<ValuePair> values = m_backendRec.getValuePairs().values().iterator();
 			
			 // Each backend field not chosen above is added back, so fields the device did not
			 // send are kept in the written record.
			 while (values.hasNext()) {   	
	                ValuePair valuePair = values.next();
	                FieldID gudFieldID = valuePair.getGUDFieldID();
	                String fieldName = OreDB.fieldIDToFieldName(gudFieldID);

 				// A field already chosen is skipped. The anchors field, when anchor merging is on,
 				// first has the server's anchors merged into the device's copy.
 				if ( m_fieldsSeen.containsKey(gudFieldID) ) {
 				    if (m_mergeAnchors && "!syncml-anchors".equals(fieldName)) {
                            mergeDeviceAnchors(valuePair, valuesToBeSent, gudFieldID, deviceID);
 				    }
 				    continue;
                } 
				
				else if("!syncml-devinf10".equals(fieldName)) {
				    // The server's device info field is merged back only when valuesToBeSent
				    // already holds a device copy of it. Otherwise it is left out of the write.
				    if(!shouldMergeDevInf(valuesToBeSent)) {
				        continue;
				    }
				} 
				
				// bounce down email fields from the device payload that were truncated
				if (actionRecord.getInfoTypeID() == ActionConstants.FIELD_TYPE_CONTACT_ID 
								&& fieldName != null 
								&& (fieldName.startsWith("Email ") || fieldName.startsWith("E-Mail"))) {
					// For contacts, a server email field is re-added only if the device's copy was
					// skipped as unchanged. Other server email fields are left out of the write.
					if( truncated.contains(fieldName) ) {
						m_addValues.add( valuePair );
					}
				} else {	
	                // A backend pair goes into valuesToBeSent under its SCA field name if that
	                // name is free, otherwise into m_addValues.
	                if ( valuePair.getSCAFieldValue()!=null && (!valuesToBeSent.containsKey(valuePair.getSCAFieldValue())) ) {
								// first put value pair corresponding to the SCA field to the HashMap for later use
	                		valuesToBeSent.put( valuePair.getSCAFieldValue(), valuePair );
	    	           } else {	
	                        		m_addValues.add( valuePair );
	                	}
				}
            
                if (XLog.isLoggable(XLog.FINEST)) {

                	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "mergeFields", 540, 0,
                        		"truncated=" + truncated);
                }

                // update the modTime only if field changed
                if (truncated.contains(OreDB.fieldIDToFieldName(gudFieldID))) {
                    continue;
                }
                anythingChanged = true;
                maxDate = maxDate.max(valuePair.getModTimeInDevice());
            } 
		}

		// The record time becomes the latest kept field time, or TSSDATE0 if no field was kept.
		m_modTimeInDevice = maxDate;

		// if an update occurs on the device but a delete occurred on the server for an email or event,
		// the server delete wins
		if (m_updateFlag && m_deleteFlag && (m_EMailTypeFlag || m_eventFlag) ) {
			if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "mergeFields", 566, 0,
                        "Server delete wins over modify from the device for "
                                + (m_eventFlag ? "event." : "email.") + " Deleting device record.");
            }
			m_modDelete_deleteWins = true;
		}

		else if(  m_updateFlag && m_deleteFlag && !m_modDelete_deleteWins) {
			/** The item is deleted on the server, so bounce it 
			 * back down, thus, force an update to the device.
			 */
			if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "mergeFields", 575, 0,
                        "Delete on server, plus update on the device.  We'll need to bounce"
                                + "the record down to the device");
            }
			// Other deleted types still write the device values and send the record back down.
			m_timeSyncInDevice = TSSDate.TSSDATE0;
		}
		// valuesToBeSent is appended after the extra pairs, so the first pair per name comes last
		// in m_addValues.
		m_addValues.addAll(valuesToBeSent.values());
	}

    /**
     * Returns true only when valuesToBeSent already holds a device value for the device info
     * field.
     */
    private boolean shouldMergeDevInf(Map<String,ValuePair> valuesToBeSent) {
        ValuePair clientCopy = valuesToBeSent.get("!syncml-devinf10");
        
        if (XLog.isLoggable(XLog.FINEST)) {
        	XLog.zIMPLexiting("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "shouldMergeDevInf", 594, 0, clientCopy!=null);
        }
        return (clientCopy!=null);
    }
    /**
     * Merges the client's anchors into the server's anchors; client values win.
     */
    private void mergeDeviceAnchors(ValuePair valuePair, Map<String,ValuePair> valuesToBeSent, FieldID gudFieldID, DeviceID deviceID) {
        // The server's anchors are loaded first and the device's are put over them, so keys only
        // the server knows are kept. Example: server {a=1, b=2} and device {b=3} give {a=1, b=3}.
        // The merged pair gets time TSSDATE0. If serializing fails, valuesToBeSent keeps the
        // device copy.
        ValuePair clientCopy = valuesToBeSent.get("!syncml-anchors");

        Map<String,String> clientAnchorMap = new HashMap<String,String>();
        Map<String,String> serverAnchorMap = new HashMap<String,String>();
        
        UpdateDeviceMetaInfo.loadAnchors(clientCopy.getValue(), clientAnchorMap, null);
        UpdateDeviceMetaInfo.loadAnchors(valuePair.getValue(), serverAnchorMap, null);
        serverAnchorMap.putAll(clientAnchorMap);
        try {
            RawValue newValue = UpdateDeviceMetaInfo.serializeAnchors(serverAnchorMap);
            ValuePair newVp = new ValuePair(newValue, TSSDate.TSSDATE0, gudFieldID, deviceID, (byte) 0);
            valuesToBeSent.put("!syncml-anchors", newVp);
        } catch (IOException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
            	XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "mergeDeviceAnchors", 626, 0, "Unable to merge anchors, so the client's anchors will be used", e);
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
        	XLog.zIMPLexiting("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "mergeDeviceAnchors", 628, 0, "clientAnchorMap="+clientAnchorMap, 
        			"serverAnchorMap="+serverAnchorMap);
        }
    }

    /**
     * Field name to value. A repeated name keeps its last value. Used for the duplicate hash and
     * for duplicate comparison.
     */
    private static Map<String, RawValue> actionRecordToMap(ActionRecord ar) {
        Map<String, RawValue> ma = new HashMap<String, RawValue>();
        for (int i = 0; i < ar.getFieldCount(); i++) {
            ma.put(ar.getFieldName(i), ar.getFieldValue(i));
        }
        return ma;
    }
	/**
	 * Only for inserts with a hash. It reads the stored records that share the hash, lets
	 * removeDuplicate fold this insert into the first one that compares equal, and queues a device
	 * delete of that record's old device copy. After a match, m_updateFlag and m_GUDRecID make
	 * updateDataBase update that record.
	 */
	private void removeDuplicates(SessionInfo sessionInfo, ActionRecord actionRecord, long folderGudRecordId) throws RecordCorruptedException, PersistenceException {
		if (!removeDuplicates || m_updateFlag)
			return;

		List<UserRecord> dupV = new ArrayList<UserRecord>();

		CoreDB.getDuplicateKeyRec(dupV, m_effectiveAccountID,
				m_infoTypeID, m_folderID, m_hashcode);

        // A null ID means no match, or a match that has no mapping on this device, so nothing is
        // deleted on the device.
        DeviceRecordID oldDeviceRecordID = removeDuplicate(dupV, actionRecord, sessionInfo).getRecordID();
        
        if ( oldDeviceRecordID != null) {
        	sessionInfo.getCoreDB().insertDeleteRecord(m_effectiveAccountID,
                                     sessionInfo.getDeviceID(),
                                     m_infoTypeID, m_folderID,
		                             oldDeviceRecordID, folderGudRecordId);
        }
       
	}
/**
 * This method is used to get the specific field option from the Action Object
 * @param aName :  fieldname whose flag is to be found 
 * @param ar :     The actionobject on which the search is to be conducted
 * @return : returns the fieldoption Object 
 */
private Object getOptionFromAO(String aName,ActionRecord ar){   
    // Field names are read from the first column, and numeric ones are converted to old field
    // names. On the first name match with more than six columns, columns 5 and 6 are returned as
    // strings. When there is no match, too few columns or any exception, the result is null, which
    // updateDataBase replaces with two empty strings.
    try {
        for (int i = 0; i < ar.getFieldCount(); i++) {
            RawValue field = ar.firstElementAt(i);
            String fieldName = null;
            if(field.isNumber()) {
            	fieldName = ActionConversion.newToOldFieldID(field.toInt());
            } else {
            	fieldName =  field.toString();
            }
            if (aName.equals(fieldName)) {
                if (ar.numberOfColumns() > 6)
                    return new String[] { ar.getElementAt(5, i).toString(), ar.getElementAt(6, i).toString() };
            }
        }
    } catch (Exception e) {
        if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "getOptionFromAO", 709, 0, e);
        }
    }
    return null;
}

	/**
	 * updateDataBase - Writes the update or insert of this record to the database.
	 * 
	 * @param ao
	 *            Represents the current element
	 * @return the GUD record ID of the written record, or null
	 *             
	 */
	private GUDRecordID updateDataBase(SessionInfo sessionInfo,ActionRecord ao ) throws IOException, PersistenceException {
        // Stays null when the delete-wins path skips the write.
        GUDRecordID returnID = null;
        // Stays all -1 for types outside the five handled in the switch below.
        long[] gudCaches = new long[]{-1L, -1L, -1L};
		if (XLog.isLoggable(XLog.FINEST)) {
        	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 729, 0,
            		"m_modDelete_deleteWins=" + m_modDelete_deleteWins);
		}

        // a modify of a record in the Outbox keeps the existing record

        if (!m_modDelete_deleteWins && "Outbox".equalsIgnoreCase(m_folderName) 
               && m_updateFlag && sessionInfo.getCoreDB() instanceof CafDB) {
			if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 736, 0,
                        "keeping the existing Outbox record");
			}
            // A modify of an Outbox record in CafDB is handled like delete-wins: nothing is
            // written and finishUpdate reports "L".
            m_modDelete_deleteWins = true;
        }

        if (m_modDelete_deleteWins) {
            return returnID;
        }

		DeviceID deviceID = sessionInfo.getDeviceID();

		if (XLog.isLoggable(XLog.FINEST)) {
        	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 745, 0,
            		"deviceID=" + deviceID
            		+ ", ao.getDeviceRecordID()=" + ao.getDeviceRecordID()
            		+ ", m_modTimeInGud="
					+ m_modTimeInGud
            		+ ", m_modTimeInDevice="
					+ m_modTimeInDevice
            		+ ", m_timeSyncInDevice="
					+ m_timeSyncInDevice);
		}
        // make sure modTimeInGud is not earlier than modTimeInDevice
		if (m_modTimeInDevice.after(m_modTimeInGud)) {
			// Example: device 10:05 and server 10:00 give a server time of 10:05. The device sync
			// time follows to 10:05 unless it is TSSDATE0, so a pending bounce is kept.
			m_modTimeInGud = m_modTimeInDevice;

            if (!m_timeSyncInDevice.equals(TSSDate.TSSDATE0)) {
                m_timeSyncInDevice = m_modTimeInGud;
				if (XLog.isLoggable(XLog.FINEST)) {
                	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 758, 0,
                        		"m_modTimeInGud="
									+ m_modTimeInGud
                        		+ ", m_timeSyncInDevice="
									+ m_timeSyncInDevice);
                }
            }
			else {
				if (XLog.isLoggable(XLog.FINEST)) {
                	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 762, 0,
                        		"m_modTimeInGud="
									+ m_modTimeInGud);
				}
            }
		}

			// One option pair per pair in m_addValues, in the same order, so the two lists stay
			// aligned for the database write.
			ArrayList<String[]> fieldOptions = new ArrayList<String[]>(ao.getFieldCount());
 		    Iterator<ValuePair> iter = m_addValues.iterator(); 
    		
			while (iter.hasNext()) { 
    			ValuePair pair = iter.next();
    			String[] strAr = (String[]) getOptionFromAO(pair.getSCAFieldValue(),ao);
    			if ( strAr!=null) 
    				fieldOptions.add(strAr);
    			else
    				fieldOptions.add(new String[]{"",""});
    		} 
    		/** 
    		 * recompute the cache values for these record types
    		 */
        switch (ao.getInfoTypeID()) {
                case ActionConstants.FIELD_TYPE_EMAIL_ID:
                case ActionConstants.FIELD_TYPE_NOTE_ID:
                case ActionConstants.FIELD_TYPE_TASK_ID:
                case ActionConstants.FIELD_TYPE_EVENT_ID:
                case ActionConstants.FIELD_TYPE_CONTACT_ID:
                        // Only these five types get cache values recomputed, starting from the
                        // values getUserRecs may have stored with setGudCaches.
                        gudCaches = FilterCacheEngine.calculateGudCacheValues( ao, sessionInfo, m_gudCaches);
                        break;
                default:
                        break;
        }
        
        if (XLog.isLoggable(XLog.FINEST)) {
        	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 799, 0,
                "GudCaches:" + gudCaches[0] + " " + gudCaches[1] + " " + gudCaches[2]);
        }

        
        // The folder record ID string from the action object becomes the folder's server ID.
        // Without one, 0 is used.
        GUDRecordID folderGudRecID = null;
        if(ao.getActionObject() != null) {
            String folderLuid = ao.getActionObject().getFolderRecordID();
            if (folderLuid != null) {
                folderGudRecID = new GUDRecordID(folderLuid);
            }
        }
        if (folderGudRecID == null) {
            folderGudRecID = new GUDRecordID(0L);
        }
		
		// Out parameter of insertInteraUserRec, later passed to the filter evaluation.
		boolean[] forceDelete = {false};
        // A backend record or a duplicate match means update, which returns the known server ID.
        // Otherwise the insert returns the new ID.
        if (m_updateFlag) {
            // update database stuff
			sessionInfo.getCoreDB().updateInteraUserRec(m_effectiveAccountID,
            								  m_GUDRecID, deviceID,
                                              ao.getDeviceRecordID(),
                                              m_modTimeInDevice, m_modTimeInGud,
											  m_timeSyncInDevice, m_hashcode, m_addValues, fieldOptions,
                                              m_infoTypeID, m_folderID, m_deleteFlag, sessionInfo, anythingChanged, m_backendRec, 
                                              gudCaches, folderGudRecID);
        		returnID = m_GUDRecID;
        } else {
           returnID = sessionInfo.getCoreDB().insertInteraUserRec(m_effectiveAccountID,
                                                 deviceID,
                                                 ao.getDeviceRecordID(),
                                                 m_modTimeInDevice,
                                                 m_modTimeInGud, m_timeSyncInDevice, m_hashcode,
                                                 m_addValues,
                                                 fieldOptions, m_infoTypeID, m_folderID,
                                                 sessionInfo, folderGudRecID, gudCaches,
                                                 ao, forceDelete);
        }
		
		if (XLog.isLoggable(XLog.FINEST)) {
        	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 833, 0,
            		"m_timeSyncInDevice="
						+ m_timeSyncInDevice);
		}
		
		if (returnID != null) {
			if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 836, 0,
                    "m_backendRec.getRecordID()="
                        + returnID.getValue());
            }
			// Compares by reference, which matches the places above that assign TSSDate.TSSDATE0
			// itself. A bounced record is taken off the session's rejected ID list.
			if (m_timeSyncInDevice == TSSDate.TSSDATE0) {
				boolean had = sessionInfo.getRejectedIDList().remove(Long.valueOf(returnID.getValue()));
				if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 840, 0,
                        "Found entry = " + had);
                }
			}
		}
		
		if (m_devicePreferenceFlag) {
			if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 846, 0,
                    "returnID="
                        + returnID
                        + ", sessionInfo.m_uDP.getDeviceRecordID="
                        + (sessionInfo.isDevicePreferenceNull() ? "m_uDP==null"
                            : sessionInfo.getUpdateDevicePreference().getDeviceRecordID().toString()));
			}
			// The device preference held by the session learns the new server record ID.
			sessionInfo.updateDevicePreferenceDeviceRecordIDFromGUDID(returnID);
			if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 850, 0,
                    "sessionInfo.m_uDP.getDeviceRecordID="
                        + (sessionInfo.isDevicePreferenceNull() ? "m_uDP==null"
                            : sessionInfo.getUpdateDevicePreference().getDeviceRecordID().toString())
                        + ", sessionInfo=" + sessionInfo
                        + ", and updating device preference Sync Log");
			}
		}

		// update GUD to GUD map stuff

		for (int i = 0; i < m_GUD2GUD_deviceIDs.size(); i++) {
			// Writes each device record mapping collected in mergeFields. The 1 sits in the
			// position where processFolder passes its selected value.
			CoreDB.updateMap(returnID,
				 new DeviceID(m_GUD2GUD_deviceIDs.get(i).toString()),
				 new DeviceRecordID(m_GUD2GUD_recordIDs.get(i)),
				 m_GUD2GUD_times.get(i),
				 m_effectiveAccountID, sessionInfo,
					1, m_infoTypeID.getValue(), folderGudRecID.getValue());
		}

		if (XLog.isLoggable(XLog.FINEST)) {
        	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 863, 0,
            		"m_deletedFlag="
            				+ m_deleteFlag);
		}
			
		if (m_devicePreferenceFlag) {
			// Preference values are built from the new pairs first, then from the session's old
			// preference for labels not already set. !DEVNAME sets the device name and !Gud Device
			// Record ID is not stored as a value.
			HashMap<String,Object> devPrefValues = new HashMap<String,Object>();
			String deviceName = m_dev_pref_deviceId; // visible device name
			if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 868, 0,
                    "deviceName=" + deviceName);
            }
			for (Object element : m_addValues) {
				ValuePair valuePair = (ValuePair) element;
				String SCAFieldValue = valuePair.getSCAFieldValue();
				String value = valuePair.getValue().toString();
				if ( SCAFieldValue.equals("!DEVNAME") ) {
					deviceName = value;
					if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 877, 0,
                            "deviceName=" + deviceName);
                    }
				} else if( SCAFieldValue.equals("!Gud Device Record ID") ) {
					// don't put that to devPrefValues
				} else {
					devPrefValues.put(SCAFieldValue, value);
				}
			}
			UpdateDevicePreference oldUpdateDevicePreference = sessionInfo.getUpdateDevicePreference();
			String deviceRecordID = "";
			for (int i = 0;i < oldUpdateDevicePreference.getFieldCount();i++) {
				String label = oldUpdateDevicePreference.getFieldName(i);
				String value = oldUpdateDevicePreference.getFieldValue(i).toString();
				if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 892, 0,
                        "considering SCAFieldValue="
                            + label
                            + ";value="
                            + oldUpdateDevicePreference.getFieldValue(i));
                }
				if ( label.equals("!DEVNAME") ) {
					// Runs after the new pairs, so an old !DEVNAME replaces a device name taken
					// from the new pairs.
					deviceName = value;
					if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 896, 0,
                            "deviceName=" + deviceName);
                    }
				} else if( label.equals("!Gud Device Record ID") ) {
					// don't put that to devPrefValues
					deviceRecordID = oldUpdateDevicePreference.getDeviceRecordMappingRecordID(i);
				} else if( !devPrefValues.containsKey( label ) ) {
					if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 908, 0,
                            "adding SCAFieldValue="
                                + label
                                + ";value="
                                + oldUpdateDevicePreference.getFieldValue( i ).getByteValue());
                    }
					devPrefValues.put(label,value);
				}
			}
			if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 912, 0,
                    "deviceRecordID=" + deviceRecordID);
            }
			// Replaces the ID read in the loop with the session preference's own device record ID.
			deviceRecordID = oldUpdateDevicePreference.getDeviceRecordID().toString();
			if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "updateDataBase", 914, 0,
                    "deviceRecordID="
                        + deviceRecordID
                        + ", deviceName="
                        + deviceName
                        + ", m_dev_pref_deviceId="
                        + m_dev_pref_deviceId
                        + ", sessionInfo.devicename="
                        + sessionInfo.getDeviceName()
                        + ", and sessionInfo.deviceid="
                        + sessionInfo.getDeviceID());
            }
			sessionInfo.updateDevicePreferenceFromMap( devPrefValues, sessionInfo.getDeviceName(), new DeviceRecordID(deviceRecordID) );
		}   
        else if (ValuePair.gudFieldIDToSCAIDforType(m_infoTypeID) != ActionConstants.FIELD_TYPE_DEVICE_META_INFO_ID &&
                (!m_deleteFlag || !m_updateFlag))
        {
            // write the cache if appropriate
            boolean confirmedReadOnlyChange = false;
            // An EMail write of at most two pairs that includes SCA field -247 is passed as change
            // type 1. Any other write is passed as type 2. This branch is skipped for device meta
            // info and for updates of deleted records.
            if( "EMail".equals( m_infoTypeName ) && m_addValues.size() <= 2 ) {
                for( Iterator<ValuePair> i = m_addValues.iterator(); i.hasNext(); ) {
                    ValuePair vp = i.next();
                    if(vp.getSCAField() == -247) {
                        confirmedReadOnlyChange = true;
                        break;
                    }
                }
            }
            short changeType;
            if( confirmedReadOnlyChange ) {
                changeType = 1;
            } else {
                changeType = 2;
            }
            
            // Runs every filter against the written record. Server ID 0 is passed when no ID came
            // back.
            CafDB.evaluateItemForEachFilterExcept( m_infoTypeID, m_infoTypeName, m_folderID, returnID, sessionInfo, gudCaches, m_modTimeInGud.getTime(), 
					(short) 2, changeType, sessionInfo.getDeviceID(), folderGudRecID.getValue(), null == returnID ? 0L : returnID.getValue(), ao.getDeviceRecordID(), false, forceDelete[0], null );
        }
		return returnID;
	}
	
	/** Truncate String to at most 250 characters */
	public static String truncateString254(String str) {
		// Null becomes an empty string. The cap is 254 - 4 = 250 characters, so a 300-character
		// string keeps its first 250 and a 250-character one is returned whole.
		if (str == null) {
			return "";
		}
		if (str.length() <= (254-4)) return str;
		return str.substring(0,(254-4));
	}
	
	/** Prepare a record update for later processing in getDupCandidates().
	 * @throws PersistenceException */
	 protected static UpdateRecord setupUpdate(ActionRecord ao,
			 SessionInfo sessionInfo, TSSDate coreEngineDate)
			throws PersistenceException {
		 // Returns null when processFolder already handled a folder role record, so the caller
		 // must skip it.
		 UpdateRecord update = new UpdateRecord(coreEngineDate);
		 update.setupUpdateLocal(ao, sessionInfo);
		 if (update.processFolder(ao, sessionInfo)) {
			 return null;
		 } else {
			 return update;
		 }
	}
	
	/**
	 * Sets the IDs, times and an empty m_addValues. It must run before processUpdate, since
	 * mergeFields relies on these fields.
	 */
	public void setupUpdateLocal(ActionRecord ao,
			SessionInfo sessionInfo) throws PersistenceException {

		m_effectiveAccountID = sessionInfo.getTargetAccount();
		// The folder name goes through UpdateContact.folderChange. An empty result gives FieldID 0
		// instead of a lookup.
		m_folderName = UpdateContact.folderChange(ao.getFolder());
		if (!"".equals(m_folderName)) {
			m_folderID = CoreDB.getFieldID(m_folderName);
		} else {
			m_folderID = new FieldID(0L);
		}
		m_infoTypeName = ao.getInfoType();
		m_infoTypeID = CoreDB.getFieldID(m_infoTypeName);

		// Sized to the incoming field count. Merged backend fields may grow it later.
		m_addValues = new ArrayList<ValuePair>(ao.getFieldCount());
		
		m_modTimeInDevice = ao.getRecordModTime();
		
		if (XLog.isLoggable(XLog.FINEST)) {
        	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "setupUpdateLocal", 1035, 0,
            		"UpdateRecord.setupUpdateLocal original_recordModTime="
            				+ m_modTimeInDevice);
		}
		
		// A modtime of zero from the client means we set the modtime ourselves.
		
		m_modTimeInDeviceWasZero = m_modTimeInDevice.equals(TSSDate.TSSDATE0);
                if( m_modTimeInDeviceWasZero ) {
                        // A client without a modification time gets the engine time.
                        m_modTimeInDevice = coreEngineDate;
                } else {
                    // Some clients could send a modtime that is
                    // later than the server's current time.  In that case, 
                    // we need to roll the client's modtime back to now.
                    
                    m_modTimeInDevice = m_modTimeInDevice.decrease(sessionInfo.getTimeDifference());
                    
                    // Example: a device time of 12:00:30 with a 30-second session difference
                    // becomes 12:00:00. If that is still after the engine time of 11:59, it is
                    // capped to 11:59.
                    if (m_modTimeInDevice.after(coreEngineDate)) {
                    	if (XLog.isLoggable(XLog.FINEST)) {
                    		XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "setupUpdateLocal", 1046, 0,
                                    "UpdateRecord rolling time back to now");
                    	}
                        m_modTimeInDevice = coreEngineDate;
                    }
                }
		// Both server times start at now, so a record that is never bounced is synced as of its
		// server modification time.
		m_modTimeInGud = coreEngineDate;

		m_timeSyncInDevice = m_modTimeInGud;

		// Anchor merging is decided once here, before mergeFields reads it.
		if (ValuePair.gudFieldIDToSCAIDforType(m_infoTypeID) == ActionConstants.FIELD_TYPE_DEVICE_META_INFO_ID && ao.thirdBooleanAt(0)) {
		    m_mergeAnchors  = true;
		} else {
		    m_mergeAnchors = false;
		}

		if (XLog.isLoggable(XLog.FINEST)) {
        	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "setupUpdateLocal", 1063, 0,
            		"m_modTimeInDevice="
            			+ m_modTimeInDevice
            		+ ";m_modTimeInGud="
						+ m_modTimeInGud);
		}
	}
	
	/** Fill arrays for later use in retrieveRecords.
	 */
	protected static void setupUpdateFields(UpdateRecord[] updates,
			ActionRecord[] actionRecords, TSSAccountID[] effectiveAccountIDs,
			DeviceRecordID[] deviceRecordIDs, FieldID[] infoTypeIDs,
			FieldID[] folderIDs) {
		// All arrays must have the same length. Slots of null updates stay unset, and getUserRecs
		// skips those indexes.
		Assertion.t(updates.length == actionRecords.length &&
			   updates.length == effectiveAccountIDs.length &&
			   updates.length == deviceRecordIDs.length &&
			   updates.length == infoTypeIDs.length &&
			   updates.length == folderIDs.length,
			   "Invalid Params to setupUpdateFields method");
		for (int i = 0;i<updates.length;i++) {
			if (updates[i] == null) {
				continue;
			}
				
			effectiveAccountIDs[i] = updates[i].m_effectiveAccountID;
			deviceRecordIDs[i] = actionRecords[i].getDeviceRecordID();
			infoTypeIDs[i] = updates[i].m_infoTypeID;
			folderIDs[i] = updates[i].m_folderID;
		}
	}

	/** Get a set of records for a set of updates from the DB */
	protected static boolean getUserRecs(UpdateRecord[] updates,
			ActionRecord[] actionRecords, TSSAccountID[] effectiveAccountIDs,
			DeviceRecordID[] deviceRecordIDs, FieldID[] infoTypeIDs,
			FieldID[] folderIDs, SessionInfo sessionInfo,
			UserRecord[] originalRecords) throws PersistenceException {
		// A single-record batch that the session says should skip the insert returns true without
		// touching originalRecords.
		if (updates.length == 1 && // batch = 1
		    null != actionRecords[0] &&  // there is a record for now (it could be deleted in the meantime)
		    sessionInfo.shouldGudInsertBeSkipped( actionRecords[0].getInfoTypeID(), actionRecords[0].getFolder() )) {
            if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "getUserRecs", 1141, 0,
                        "Outbox folder sync detected - no need to get backend user recs.");
            }
            return true;
        }
		DeviceID devId = sessionInfo.getDeviceID();
		
        // Declared outside the run loop, so each retrieveRecords call gets the identifications of
        // this run and of all earlier runs.
        Collection<CoreDB.RecordIdentification> collection = new ArrayList<CoreDB.RecordIdentification>();
        
        // Splits the batch into runs of consecutive updates with the same account; null updates do
        // not end a run. Example: accounts A, A, B give runs [0,2) and [2,3).
        for (int end = 0;end < updates.length;) {
            TSSAccountID accId = null;
            int _end;

            for (_end = end;_end < updates.length;_end++) {
                if (updates[_end] == null) continue;
                if (accId == null) {
                    accId = effectiveAccountIDs[_end];
                } else if (!accId.equals(effectiveAccountIDs[_end])) break;
                if (deviceRecordIDs[_end] != null) {
                	collection.add(new CoreDB.RecordIdentification(infoTypeIDs[_end].getValue(),
                			  folderIDs[_end].getValue(), deviceRecordIDs[_end].getValue(), _end));
                }
            } // for (_end...
            // The next run starts where this run ended.
            end = _end;
            
            // A run without any non-null update, or a session without a device ID, loads nothing.
            if (accId == null || devId == null) continue;

            List<UserRecord> listUserRecords = new ArrayList<UserRecord>();
            // If incoming action record is an email item (and not a delete)
            // And the # of action fields is less than or equal to 4
            // Then this is a marking as read and/or toggle flagged request
            // Therefore, we can determine this change as a read-only change 
            // and be done with it.
            if(updates.length == 1 && isEmailMetaOnlyChange(updates[0], actionRecords[0])) {
                // we can short circuit this stuff, grabbing some particular fields from the DB.
                if (XLog.isLoggable(XLog.FINEST)) {
                	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "getUserRecs", 1182, 0,
                            "Email Unread/Read and/or Flagged only change (" + actionRecords[0].getFieldCount() +
                            " fields).  Don't retrieve from the backend.");
                }
                // Read and flag changes on email skip the full backend fetch. Only the server row
                // for this device record is read, and the one with the matching type is used.
                GudSelect.ResultRow r = null;
                GudSelect.ResultRow[] rrs = GudSelectValuesForReadOnlyChange.getArray(accId.getValue(), devId.getValue(), deviceRecordIDs[0].getValue());
                for (GudSelect.ResultRow i : rrs) {
                    if (i.tsTypeFieldId == infoTypeIDs[0].getValue()) {
                        r = i;
                        break;
                    }
                }
                if (r == null) {
                    if (XLog.isLoggable(XLog.FINE)) {
                    	XLog.zIMPLfine("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "getUserRecs", 1235, 0,
                            "GudSelect failed for attempt at not retrieving backend record for email read status change.");
                    }
                    // False tells the caller that the record could not be found this way.
                    return false;
                }

                try {
                	// Builds a UserRecord without field values from the row. Moved comes from
                	// mChangeMove == 1, out-of-date from a device sync time earlier than the
                	// server time, and the row's caches are stored on the update for
                	// updateDataBase.
                	originalRecords[0] = new UserRecord(new GUDRecordID(r.tsGudRecordId), 
                        		new TSSDate(r.tsModTimeInGud), new TSSDate(r.tsModTimeInGud), CoreDB.isLogicalDel(r.tsLogicalDel), new TSSDate(r.tsModTimeInDevice), 
                                    deviceRecordIDs[0], null, folderIDs[0], infoTypeIDs[0], 
                                    accId, new GUDRecordID(r.tsFolderGudRecordId), new DeviceRecordID(0L)); 
                	originalRecords[0].setMoved(1 == r.mChangeMove);
                	originalRecords[0].setOutOfDate(r.mTimeSyncInDevice < r.tsModTimeInGud);
                	updates[0].setGudCaches(r.tsCache1, r.tsCache2, r.tsCache3);
                	return true;
                } catch(Exception e) {
                	if (XLog.isLoggable(XLog.SEVERE)) {
                		XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "getUserRecs", 1226, 0, e);
                	}
                	// fall back to retrieving the records from the backend
                	originalRecords[0] = null;
                }
            }
            // Full path: loads every identified record for the account and device into
            // listUserRecords.
            sessionInfo.getCoreDB().retrieveRecords(accId, devId, null, null, null, new CoreDB.VectorRo(listUserRecords), 
            		false, true, null, true, collection.toArray(new CoreDB.RecordIdentification[collection.size()]), false, sessionInfo);
            
            // Each returned record is matched by type, folder and device record ID string, and
            // stored at the update's index. devId was checked non-null above, so objId is the
            // device record ID.
            for (UserRecord ur : listUserRecords) {
            	for (CoreDB.RecordIdentification r : collection) {
	                final Object objId = devId == null ? (Object)ur.getRecordID() : (Object)ur.getDeviceRecordID();
		
	                if ((objId != null) &&
	                    (r.typeId == ur.getInfoTypeID().getValue()) &&
	                    (r.folderId == ur.getFolderID().getValue()) &&
	                    r.recId.equals(objId.toString())) {
	                	originalRecords[r.index] = ur;
	                    continue;
	                }
                    if (XLog.isLoggable(XLog.FINE)) {
                    	XLog.zIMPLfine("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "getUserRecs", 1257, 0,
                            "getUserRecs:  Returned Record from backend does not correspond to update coming from client.");
                    }
	            }
	        }
		}
		return true;
	}

    public static boolean isEmailMetaOnlyChange(UpdateRecord update, ActionRecord actionRecord) {
        // True for a modify (never an insert) of an EMail record with at most four fields.
        // Example: a three-field flag change qualifies, while a five-field change goes through the
        // full fetch.
        return update.m_infoTypeName.equals("EMail") && actionRecord.getActionObject().getActionType() != ActionConstants.ACTION_INSERT_RECORD &&
        actionRecord.getFieldCount() <= 4;
    }
	
	/** Do the update processing which is done per update */
	public void processUpdate(ActionRecord ao,SessionInfo sessionInfo, boolean fullBackup, UserRecord backendRecord)
			throws IOException, RecordCorruptedException, PersistenceException {
		// Preferences are loaded before the update flag is derived, because
		// obtainPreferencesIfNeeded may set m_backendRec.
		m_backendRec = backendRecord;
		obtainPreferencesIfNeeded(ao,sessionInfo);

		m_updateFlag = m_backendRec != null;
		if (XLog.isLoggable(XLog.FINEST)) {
        	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processUpdate", 1307, 0,
                    "m_updateFlag=" + m_updateFlag + "; m_backendRec=" + m_backendRec);
		}
            // The delete flag stays true both for inserts and for deleted backend records. Only an
            // existing, undeleted record clears it, so code that tests both flags separates these
            // cases.
            m_deleteFlag = true;

            if(m_updateFlag && !m_backendRec.isDeleted()) {
                    m_deleteFlag = false;
            }

		if (m_updateFlag) {
				// For updates the existing field values become the comparison base in mergeFields.
				// Inserts get an empty map.
				m_GUDFields = m_backendRec.getValuePairs();
                m_GUDRecID = m_backendRec.getRecordID();
		} else {
			m_GUDFields = new HashMap<FieldID, ValuePair>(1);
		}

		/* type of change */
		m_Type_SCAID = ValuePair.gudFieldIDToSCAIDforType(m_infoTypeID);
        // At most one type flag is set here, and mergeFields and updateDataBase branch on it.
        switch (m_Type_SCAID) {
            case ActionConstants.FIELD_TYPE_DEVICE_META_INFO_ID:
            case ActionConstants.FIELD_TYPE_FOLDER_ID:
            case ActionConstants.FIELD_TYPE_FILE_ID:
            case ActionConstants.FIELD_TYPE_PREFERENCE_ID:
                    m_ignoreTruncation = true;
                    break;
            
            case ActionConstants.FIELD_TYPE_DEVICE_PREFERENCE_ID:
                m_devicePreferenceFlag = true;
                break;
            
            case ActionConstants.FIELD_TYPE_EMAIL_ID:
                m_EMailTypeFlag = true;
                break;
                
            case ActionConstants.FIELD_TYPE_NOTE_ID:
            case ActionConstants.FIELD_TYPE_CONTACT_ID:
                // nothing special to do for now.
                break;
                
            case ActionConstants.FIELD_TYPE_TASK_ID:
                m_taskFlag = true;
                break;
                
            case ActionConstants.FIELD_TYPE_EVENT_ID:
                m_eventFlag = true;
                break;
                
            default:
                // Types without a case are accepted; only the log differs for anything other than
                // the MIME info type.
                if (!m_infoTypeID.equals(SpecificFieldCache.getMIMETypeInfoType())) {
                    if( XLog.isLoggable(XLog.FINEST) ) {
                    	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processUpdate", 1357, 0,
                                "Unexpected type seen in UpdateRecord m_infoTypeID=" + m_infoTypeID);
                    }
                }
                break;
        }
		// create temporary fields
		
		if ( ao != null ) {
            // Check whether the device sent a new update about the same parent folder
            // in this case we should create a ValuePair for this case.
            processUpdateSetupParentFolderLGUID(ao, sessionInfo);

            // Email in the session's Outbox folder is always merged as a full push, with no
            // conflict checks.
            boolean outboxEmail = false;
            if( ao.getInfoTypeID() == ActionConstants.FIELD_TYPE_EMAIL_ID 
                    && sessionInfo.isOutboxFolder(ao.getActionObject().getFolderDevRecordID())) {   
                outboxEmail = true;
            }
            // Remembered transform data of the backend record. It is null for inserts.
            byte[] truncatorArray = m_backendRec == null ? null : m_backendRec.getTransformRememberArray();
            if(XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processUpdate", 1373, 0, "Truncator String  = " + truncatorArray);
            }
                        
            // Any of full backup, Outbox email, or a backend record whose device sync time equals
            // its server time makes mergeFields take every device field without conflict checks.
            mergeFields( sessionInfo,
                            ao,
                            fullBackup || outboxEmail || ((m_backendRec==null) ? false : m_backendRec.getTimeSyncInDevice().equals( m_backendRec.getModTimeInGud() )),
                            false, truncatorArray);
                }
        if (XLog.isLoggable(XLog.FINEST)) {
        	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processUpdate", 1381, 0, " ..... ADDING " + m_addValues.size() + " of " + m_infoTypeName + ", or " + m_Type_SCAID);
        }
        // Zero means no reference was found. The matching pair is added after the loop only for a
        // non-zero ID.
        long inReplyToRecID = 0L;
        long inSmartReplyToRecID = 0L;
        long inForwardToRecID = 0L;
        long inSmartForwardToRecID = 0L;
        // m_addValues is changed while this loop indexes it. Removing at ix shifts the next
        // element into slot ix, so ix is stepped back after each removal.
        for (int ix = 0; ix < m_addValues.size(); ix++) {
            ValuePair valuePair = m_addValues.get(ix);
            FieldID gudFieldID = valuePair.getGUDFieldID();
            FieldID interaFieldID = gudFieldID;


			if (interaFieldID != null) {
				// For device preference records, the !DEVID value is kept for the device name in
				// updateDataBase.
				if (m_Type_SCAID == ActionConstants.FIELD_TYPE_DEVICE_PREFERENCE_ID) {
					if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processUpdate", 1396, 0,
                            "in m_devicePreferenceFlag=true" + ";fieldID="
                                + interaFieldID + ";value=" + valuePair.getValue().toString());
					}
					if ( OreDB.fieldIDToFieldName(interaFieldID).equals("!DEVID") ) { // updated
						m_dev_pref_deviceId = valuePair.getValue().toString();
						if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processUpdate", 1401, 0,
									"m_dev_pref_deviceId=" + m_dev_pref_deviceId);
						}
					}
                                } else if (m_Type_SCAID == -1) {
					// For the type that obtainPreferencesIfNeeded loads as the preferences record,
					// field -91 carries a time zone, which is applied to the session only when a
					// backend record exists.
					if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processUpdate", 1406, 0, "in m_preferenceFlag=true");
					}
                    if (interaFieldID.equals(ValuePair.scaIDtoFieldIDforField(-91))) {
                        TimeZone newTimezone = valuePair.getValue().getTSSEvent(null).getPrefTimeZone();
                        if (m_backendRec != null) {
                            sessionInfo.setTimeZone(newTimezone);
                        }
                    }
                }
			}
            
            if ((!m_eventFlag) && (!m_taskFlag)) {
				// Email reference fields -254, -284, -277 and -285 hold device record IDs. Each
				// non-empty one is mapped to a server record ID and its pair is removed. If no
				// mapping exists, the ID stays 0 and no replacement is added. Empty values stay in
				// the list.
				if (m_EMailTypeFlag && valuePair.getSCAField() == -254) {
                    String inReplyToLuid = valuePair.getValue().toString();
                    if (inReplyToLuid != null && inReplyToLuid.length() > 0) {
                        GUDRecordID inReplyToLguid = null;
                        inReplyToLguid = AdminDB.deviceRecordToGudMapping(m_effectiveAccountID,
                                sessionInfo.getDeviceID(), new DeviceRecordID(inReplyToLuid),
                                m_infoTypeID.getValue());
                        if (inReplyToLguid != null) {
                            inReplyToRecID = inReplyToLguid.getValue();
                        }
						if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processUpdate", 1455, 0, "inReplyToLguid = " + inReplyToRecID);
						}
                        // The post-decrement makes the loop's increment revisit this index, where
                        // the next element now sits.
                        m_addValues.remove(ix--);
                    }
                }
				else if (m_EMailTypeFlag && valuePair.getSCAField() == -284) {
					String inSmartReplyToLuid = valuePair.getValue().toString();
					if (inSmartReplyToLuid != null && inSmartReplyToLuid.length() > 0) {
						GUDRecordID inSmartReplyToLguid = null;
                        inSmartReplyToLguid = AdminDB.deviceRecordToGudMapping(m_effectiveAccountID,
                                sessionInfo.getDeviceID(), new DeviceRecordID(inSmartReplyToLuid),
                                m_infoTypeID.getValue());
						if (inSmartReplyToLguid != null) {
							inSmartReplyToRecID = inSmartReplyToLguid.getValue();
						}
						if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processUpdate", 1475, 0, "inSmartReplyToLguid = " + inSmartReplyToRecID);
						}
						m_addValues.remove(ix--);
					}
				}
				else if (m_EMailTypeFlag && valuePair.getSCAField() == -277) {
					String inForwardToLuid = valuePair.getValue().toString();
					if (inForwardToLuid != null && inForwardToLuid.length() > 0) {
						GUDRecordID inForwardToLguid = AdminDB.deviceRecordToGudMapping(m_effectiveAccountID,
                                sessionInfo.getDeviceID(), new DeviceRecordID(inForwardToLuid),
                                m_infoTypeID.getValue());
						if (inForwardToLguid != null) {
							inForwardToRecID = inForwardToLguid.getValue();
						}
						if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processUpdate", 1490, 0, "inForwardToLguid = " + inForwardToRecID);
						}
						m_addValues.remove(ix--);
					}
				}
				else if (m_EMailTypeFlag && valuePair.getSCAField() == -285) {
					String inSmartForwardToLuid = valuePair.getValue().toString();
					if (inSmartForwardToLuid != null && inSmartForwardToLuid.length() > 0) {
						GUDRecordID inSmartForwardToLguid = AdminDB.deviceRecordToGudMapping(m_effectiveAccountID,
                                sessionInfo.getDeviceID(), new DeviceRecordID(inSmartForwardToLuid),
                                m_infoTypeID.getValue());
						if (inSmartForwardToLguid != null) {
							inSmartForwardToRecID = inSmartForwardToLguid.getValue();
						}
						if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processUpdate", 1505, 0, "inSmartForwardToLguid = " + inSmartForwardToRecID);
						}
						m_addValues.remove(ix--);
					}
				}
            }
			else
			{
				// For events and tasks the written value is decoded into m_tssEvent. An event
				// whose device value won in mergeFields has its pair replaced by one wrapping the
				// decoded event, with the same time, field and device.
				Calendar cal = sessionInfo.getCalendar();
				
				if (m_eventFlag && gudFieldID.equals(ValuePair.scaIDtoFieldIDforField(-61)))
				{
					m_tssEvent = valuePair.getValue().getTSSEvent(cal);
					if (m_oldEventTask != null)
					{
    					ValuePair last_elem = m_addValues.get(ix);
    					ValuePair new_value = new ValuePair(new RawValue(m_tssEvent), last_elem.getModTimeInDevice(), 
    					        last_elem.getGUDFieldID(), last_elem.getDeviceID(), (byte) 0);
    					m_addValues.set(ix, new_value);
					}
				}
				else if (m_taskFlag && gudFieldID.equals(ValuePair.scaIDtoFieldIDforField(-62)))
				{
					m_tssEvent = valuePair.getValue().getTSSEvent(cal);
				}
			}
        }
			
		// Server-side references are added under named email fields, stamped with the record's
		// device time.
		if (m_EMailTypeFlag && inReplyToRecID != 0L) {
			ValuePair newValuePair = new ValuePair(new RawValue(inReplyToRecID), m_modTimeInDevice,
					OreDB.fieldNameToFieldID("EMail In-Reply-To"), sessionInfo.getDeviceID(), (byte) 0);
			m_addValues.add(newValuePair);
		}
		
		if (m_EMailTypeFlag && inSmartReplyToRecID != 0L) {
			ValuePair newValuePair = new ValuePair(new RawValue(inSmartReplyToRecID), m_modTimeInDevice,
					OreDB.fieldNameToFieldID("EMail In-Smart-Reply-To"), sessionInfo.getDeviceID(), (byte) 0);
			m_addValues.add(newValuePair);
		}

		if (m_EMailTypeFlag && inForwardToRecID != 0L) {
			ValuePair newValuePair = new ValuePair(new RawValue(inForwardToRecID), m_modTimeInDevice,
					OreDB.fieldNameToFieldID("EMail In-Forward-To"), sessionInfo.getDeviceID(), (byte) 0);
			m_addValues.add(newValuePair);
		}
		
		if (m_EMailTypeFlag && inSmartForwardToRecID != 0L) {
			ValuePair newValuePair = new ValuePair(new RawValue(inSmartForwardToRecID), m_modTimeInDevice,
					OreDB.fieldNameToFieldID("EMail In-Smart-Forward-To"), sessionInfo.getDeviceID(), (byte) 0);
			m_addValues.add(newValuePair);
		}

		// Removed before hashing, so the password pair is not written.
		if (m_passwordValuePair != null) {
			m_addValues.remove(m_passwordValuePair);
		}
		
		try { 
			if( null != ao ) {
            	// The hash comes from all action record fields. Records for which the checker
            	// throws NoDuplicateMergingException keep removeDuplicates false and skip all
            	// duplicate handling.
            	m_hashcode = DuplicateChecker.makeHashcode(ActionConversion.oldToNewType(ao.getInfoType()), actionRecordToMap(ao));
            	removeDuplicates = true;
			}
		} catch (DuplicateChecker.NoDuplicateMergingException e) {
			// no duplicate checking for this record
		}
        if( XLog.isLoggable(XLog.FINEST) ) {
        	XLog.zIMPLexiting("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processUpdate", 1565, 0);
        }
	}
	
    /**
     * Adds a !FolderUNID pair with the server folder ID and rewrites the action object's folder to
     * that numeric ID. Without a device folder, the backend's folder is used and added only when
     * non-zero. A device folder is mapped through AdminDB, and an empty folder or "/" gives 0.
     * Email with no mapped folder is rejected, while other types get 0. This runs before
     * mergeFields, whose moved-record check compares this rewritten value.
     */
    private void processUpdateSetupParentFolderLGUID(ActionRecord ao, SessionInfo sessionInfo) throws RecordCorruptedException, PersistenceException {
        
    	if(ao.getActionObject() != null) {
            long folderRecID = 0L;
            String folderLuid = ao.getActionObject().getFolderRecordID();
			if (folderLuid == null && m_backendRec != null && m_backendRec.getFolderRecordID() != null) {
				// try guessing the folder Luid...
				folderRecID = m_backendRec.getFolderRecordID().getValue();
				if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processUpdateSetupParentFolderLGUID", 1594, 0,
                        "Folderluid from server-copy:" + folderRecID);
                }
				if (folderRecID != 0L) {
					FieldID folderGudID = OreDB.fieldNameToFieldID("!FolderUNID");
					ValuePair newValuePair = new ValuePair(new RawValue(folderRecID),
						m_modTimeInDevice, folderGudID, sessionInfo.getDeviceID(), (byte) 0);
					m_addValues.add(newValuePair);
				}
            } else if (folderLuid != null) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processUpdateSetupParentFolderLGUID", 1605, 0,
                        "Folderluid = " + folderLuid);
                }
                GUDRecordID folderLguid = null;
                if ((folderLuid.length() > 0) && (! "/".equals(folderLuid))) {
                    folderLguid = AdminDB.deviceRecordToGudMapping(m_effectiveAccountID,
                            sessionInfo.getDeviceID(), new DeviceRecordID(folderLuid),
                            ao.getInfoTypeID());
                	if (folderLguid != null) {
                	    folderRecID = folderLguid.getValue();
                	}
                }
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processUpdateSetupParentFolderLGUID", 1618, 0,
                        "folderLguid = " + folderRecID);
                }
        		if (folderRecID == 0L) {
        			if( m_EMailTypeFlag ) {
        				// without a folder mapping the email record cannot be placed, so reject it
            			if (XLog.isLoggable(XLog.FINER)) {
                            XLog.zIMPLfiner("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processUpdateSetupParentFolderLGUID", 1621, 0,
                                "No folder mapping found for this email record's parent folder. Rejecting the update");
                        }
            			// The exception carries m_GUDRecID, which is null for an insert.
            			throw new RecordCorruptedException(m_GUDRecID);
        			}
        		}
                FieldID folderGudID = OreDB.fieldNameToFieldID("!FolderUNID");
                ValuePair newValuePair = new ValuePair(new RawValue(folderRecID), m_modTimeInDevice,
                    folderGudID, sessionInfo.getDeviceID(), (byte) 0);
                m_addValues.add(newValuePair);
            }
            // Also runs when no folder is known at all, leaving folder ID 0 on the action object.
            ao.getActionObject().setFolderDevRecordID(new DeviceRecordID(folderRecID)); 
        }
    }

	/**
	 * Only for the preferences type with no backend copy. The server record of that type in the
	 * folder is found, the device record is mapped to it, and the record is then read again
	 * through the new mapping. When no row exists, the read is still tried and may return null.
	 */
	private void obtainPreferencesIfNeeded(ActionRecord ao,SessionInfo sessionInfo) throws PersistenceException
	{
			// without a backend copy of the preferences record, map and load the existing one
			if (m_backendRec == null &&
				ValuePair.gudFieldIDToSCAIDforType(m_infoTypeID) ==
				-1) {
			    SelectTsGudTimestampByFolder.ResultRow r = SelectTsGudTimestampByFolder.getOneRow( m_effectiveAccountID.getValue(), m_infoTypeID.getValue(), m_folderID.getValue() );
			    
			    // Read before the mapping update so that the same device record ID is used for
			    // both calls.
			    DeviceRecordID localID = ao.getDeviceRecordID();
			    if (r != null) {
			        CoreDB.updateMap(new GUDRecordID(r.gudRecordId), sessionInfo.getDeviceID(), ao.getDeviceRecordID(), m_timeSyncInDevice, 
			                m_effectiveAccountID, sessionInfo, 1, m_infoTypeID.getValue(), 0L);
			 }
			 m_backendRec = sessionInfo.getCoreDB().getUserRec(m_effectiveAccountID, 
			                                       sessionInfo.getDeviceID(),
			                                       localID, m_infoTypeID,
			                                       m_folderID, sessionInfo);

			if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "obtainPreferencesIfNeeded", 1660, 0,
                    "got Preferences record.");
            }
        }
    }
	
	/** Get a list of duplicate candidates for a set of updates.
	 * 
	 * @param  updates batch of updates that were published
	 * @param  dupVs list of duplicate candidates for each update
	 * @param  effectiveAccountIDs account ids for each update
	 * @param  infoTypeIDs InfoTypeIDs for each update
	 * @return true if the duplicate limit was hit
	 * @throws PersistenceException */
    static boolean getDupCandidates(UpdateRecord[] updates,
            List<UserRecord>[] dupVs,
            TSSAccountID[] effectiveAccountIDs,
            FieldID[] infoTypeIDs,
            FieldID[] folderIDs,
            SessionInfo sessionInfo) throws RecordCorruptedException, PersistenceException {
        // dupVs, account and type arrays must match the batch length. folderIDs is only read for
        // logging.
        Assertion.t(updates.length == dupVs.length,
			    "dupV has invalid size");
	    Assertion.t(updates.length == effectiveAccountIDs.length,
			    "accountIds has invalid size");
	    Assertion.t(updates.length == infoTypeIDs.length,
			    "infoTypeIds has invalid size");
		
        // Processes runs of inserts that share an account, with one query per run whose conditions
        // collect every (type, hash) pair of the run.
        for (int end = 0;end < updates.length;) {
            final int start = end;
            TSSAccountID accId = null;
            GudSelect q = new GudSelect();
            // Create the duplicate candidate query conditions
            // Q1: do we have a chance at deduping ?
            int _end = end;
            for (;_end < updates.length;_end++) {
                UpdateRecord u = updates[_end];
                if (XLog.isLoggable(XLog.FINEST)) {
                	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "getDupCandidates", 1694, 0,
                        "end="+_end+",u="+u+(u==null?"":",u.m_updateFlag="+u.m_updateFlag+",u.removeDuplicates="+u.removeDuplicates));
                }
                // Updates, items without a hash and null slots are skipped without ending the run,
                // and their dupVs stay null.
                if (u == null || u.m_updateFlag || !u.removeDuplicates) continue;
                // Q2: do we have several requests for the same account
                if (XLog.isLoggable(XLog.FINEST)) {
                	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "getDupCandidates", 1698, 0,
                        "accId="+accId+",effectiveAccountIDs[end]="+effectiveAccountIDs[_end]);
                }
                if (accId == null) {
		    accId = effectiveAccountIDs[_end];
                	}
                else if (!accId.equals(effectiveAccountIDs[_end])) {
                    break;
                }
                q.whereDuplicate(infoTypeIDs[_end].getValue(),
                		updates[_end].m_hashcode);
		// A list is created only for scanned inserts, and the match loop below uses that to skip
		// everything else.
		dupVs[_end] = new ArrayList<UserRecord>();
	    }
            // The next scan starts where this one ended, just as in getUserRecs.
            end = _end;
            // No eligible insert remained, so the scan is finished.
            if (accId == null) break; // no more dup candidates to lookup

            // Q3: do we have duplicates in the db
            
            q.select(1658L);
            // Restricts the run's query to the account and to records that are not logically
            // deleted.
            q.whereAccountId(accId.getValue());
            q.whereNotLogicalDel();
            q.execute();
            if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "getDupCandidates", 1723, 0,
                    "Looking for duplicates "+q);
            }
            // Each returned row is offered to every insert in the run with the same type and
            // either the same hash or a stored hash of 0. Rows without a server record ID are
            // ignored.
            for (GudSelect.ResultRow r;(r = q.nextRow()) != null;) {
                if (XLog.isLoggable(XLog.FINEST)) {
                	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "getDupCandidates", 1726, 0, "got " + r);
            	}
                if (XLog.isLoggable(XLog.FINEST)) {
                	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "getDupCandidates", 1727, 0,
                        "start="+start+",end="+end);
                }
		// The inner scan covers the updates from start up to the advanced end; dupVs[i] is null
		// for those that were not scanned, and those are skipped.
		for (int i = start;i < end;i++) { // loop on the updates
                    if (XLog.isLoggable(XLog.FINEST)) {
                    	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "getDupCandidates", 1730, 0,
                                "i="+i
                                +",dupVs[i]="+dupVs[i]
                                +",infoTypeIDs[i]="+infoTypeIDs[i]
                                +",folderIDs[i]="+folderIDs[i]
                                +",updates[i].m_hashcode="+updates[i].m_hashcode);
                    }
                    if (dupVs[i] == null
                        || infoTypeIDs[i].getValue() != r.tsTypeFieldId
                        || (updates[i].m_hashcode != r.tsHashcode
                        	&& r.tsHashcode != 0) 
                    	|| r.tsGudRecordId == 0L) {
                    	continue;
	}
	                if (XLog.isLoggable(XLog.FINEST)) {
	                    XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "getDupCandidates", 1735, 0,
	                        "Found duplicate");
	                  }
                    // Once the session counts more duplicates of this type than the configured
                    // limit for Apple ActiveSync devices, the method returns true at once and the
                    // remaining rows and runs are not examined.
                    if (sessionInfo.getDeviceType().isAppleActiveSyncDevice() && 
							sessionInfo.numDups(OreDB.fieldIDToFieldName(infoTypeIDs[i])) > Configuration.NTS_AS_IGNORE_DS_CONTACT_UPDATES_LIMIT.getInt()) {
	                	if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLexiting("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "getDupCandidates", 1741, 0,
                                "Hit limit (" + Configuration.NTS_AS_IGNORE_DS_CONTACT_UPDATES_LIMIT.getInt() + "), skipping this dupped item");
                        }           
	                	return true;
	                }
	                // A loaded candidate is appended, so an insert can collect several candidates
	                // from one query.
	                UserRecord ur = sessionInfo.getCoreDB().getDuplicateCandidate(r, 
		        				   infoTypeIDs[i], new FieldID(r.tsFolderFieldId),
		        				   effectiveAccountIDs[i], sessionInfo);
					if (ur != null) {
						dupVs[i].add(ur);
	                    if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "getDupCandidates", 1751, 0,
                                "Added " + ur);
                        }
					}
                }
            }
        }
		return false;
    }
	
    /**
     * Remove duplicate entries from DB of UserRecords
     * 
     * @param dupV
     * @param actionRecord
     * @param sessionInfo
     * @return the device record of the duplicate to delete on the device, if any
     * @throws PersistenceException
     */
    private DuplicateResultVO removeDuplicate(List<UserRecord> dupV, ActionRecord actionRecord,
            SessionInfo sessionInfo) throws PersistenceException {
        // An empty list gives a result with no record, no folder and no matched record.
        if (dupV.isEmpty()) {
            return new DuplicateResultVO(null, 0L, null);
        }
        final int type = ActionConversion.oldToNewType(actionRecord.getInfoType());
        final Map<String, RawValue> newMap = actionRecordToMap(actionRecord);
        if (XLog.isLoggable(XLog.FINEST)) {
        	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "removeDuplicate", 1780, 0,
                "actionRecord.getDeviceRecordID()=" + actionRecord.getDeviceRecordID());
        }
        // Candidates with the same device record ID as this record are skipped, and the first
        // candidate the DuplicateChecker reports equal wins.
        for (Iterator<UserRecord> i = dupV.iterator(); i.hasNext();) {
            UserRecord ur = i.next();
            if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "removeDuplicate", 1784, 0,
                    "ur.getRecordID()=" + ur.getRecordID());
            }
            Map<String, RawValue> oldMap = userRecordToMap(ur);
            if (actionRecord.getDeviceRecordID() != null
                && 
                ur.getDeviceRecordID() != null 
                && 
                actionRecord.getDeviceRecordID().getValue() != null 
                && 
                actionRecord.getDeviceRecordID().getValue().equals( ur.getDeviceRecordID().getValue() ) )
             {
	            	if (XLog.isLoggable(XLog.FINEST)) {
	                	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "removeDuplicate", 1817, 0,
	                        "Same deviceRecordID");
	                }
				continue;
			}
            if (sessionInfo.getDuplicateChecker().compare(sessionInfo.getDCR(), type, newMap, oldMap, sessionInfo.isSlowOrResumeSync())) {
                if (XLog.isLoggable(XLog.FINEST)) {
                	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "removeDuplicate", 1793, 0, "isDuplicate=true");
                }
				// The insert becomes an update of the duplicate, and the duplicate's values are
				// merged into m_addValues. A true result from merge bounces the record back to the
				// device.
				m_GUDRecID = ur.getRecordID();
                m_updateFlag = true;
                m_deleteFlag = false;
                if (sessionInfo.getDuplicateChecker().merge(type, ur.getValuePairs().values().iterator(), m_fieldsSeen,
                        m_addValues, sessionInfo)) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                    	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "removeDuplicate", 1800, 0,
                            "bouncing record back to client: DuplicateChecker");
                    }
                    m_timeSyncInDevice = TSSDate.TSSDATE0;
                }

                SelectGudToDeviceRecordMapping.ResultRow result = SelectGudToDeviceRecordMapping.getOneRow( sessionInfo.getTargetAccount().getValue(), ur.getRecordID().getValue(), sessionInfo.getDeviceID().getValue() );
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "removeDuplicate", 1806, 0, "result=" + result);
                }
                if (result == null) {
                    // A duplicate never mapped to this device has no device copy to delete.
                    return new DuplicateResultVO(null, 0L, ur);
                }
                if (XLog.isLoggable(XLog.FINEST)) {
                	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "removeDuplicate", 1811, 0,
                        "result.deviceRecId=" + result.deviceRecId);
                }
                // Returns the duplicate's device record ID and folder, so the caller can delete
                // the old copy on the device.
                return new DuplicateResultVO(new DeviceRecordID(result.deviceRecId), result.tsFolderGudRecordId, ur);
            }
        }
        return new DuplicateResultVO(null, 0L, null);
    }

    /** Does an item qualify as a candidate for being a duplicate for this item */
	private boolean isDuplicateCandidate(UpdateRecord[] batch, int index2) {
        // A candidate must be a non-null insert with the same hash, the same type and the same
        // folder name ignoring case. Example: two new contacts with equal hashes in "Contacts" and
        // "contacts" qualify.
        UpdateRecord u = batch[index2];
        if (u == null) return false;
		if (u.m_updateFlag) return false;
		if (u.m_hashcode != m_hashcode) return false; 
		if (u.m_Type_SCAID != m_Type_SCAID) return false;
		return u.m_folderName.equalsIgnoreCase(m_folderName);
	}

	/** Check if there are duplicates to this item in the batch of items to be processed,
	 * and if so, or-in the values to this item, and null out the duplicated item */
	protected void removeDuplicatesFromBatch(UpdateRecord[] batch, int index,
			 ActionRecord[] actionRecord, SessionInfo sessionInfo) throws PersistenceException {
		
		// Only inserts with a hash are checked, and the record must sit at the given index.
		if (m_updateFlag || !removeDuplicates) return;
		Assertion.t(batch[index] == this, "item at index is not this");
		
		List<GUDRecordID> duplicateIDs = new ArrayList<GUDRecordID>();
		
		Map<String, RawValue> newMap = null;
		int type = 0;
		// Earlier batch items are scanned from the nearest one backward, so each pair of items is
		// checked once.
		for (int i = index-1;i >= 0;--i) {
			if (!isDuplicateCandidate(batch, i)) continue;
			UpdateRecord u = batch[i];
			// The map and type of this record are built on the first candidate only.
			if (newMap == null) {
				newMap = actionRecordToMap(actionRecord[index]);
				type = ActionConversion.oldToNewType(m_infoTypeName);
			}
			Map<String, RawValue> oldMap = actionRecordToMap(actionRecord[i]);
            if (sessionInfo.getDuplicateChecker().compare(sessionInfo.getDCR(), type, newMap, oldMap, sessionInfo.isSlowOrResumeSync())) {
                // The earlier item's values are merged into this record's values.
                if (sessionInfo.getDuplicateChecker().merge(type, u.m_addValues.iterator(),
                        m_fieldsSeen, m_addValues, sessionInfo)) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                    	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "removeDuplicatesFromBatch", 1897, 0,
                            "bouncing record back to client: DuplicateChecker");
					}
                    m_timeSyncInDevice = TSSDate.TSSDATE0;
				}
                // If the earlier item already has a server ID, this record becomes an update of it
                // and its own previous ID is queued. Otherwise the earlier item is removed from
                // the batch.
                if (u.m_GUDRecID != null) {
					duplicateIDs.add(m_GUDRecID);
					m_GUDRecID = u.m_GUDRecID;
					m_updateFlag = true;
					m_deleteFlag = false;
				}
				else {
					batch[i] = null;
				}
			}
		}
		// Each queued record that has a copy on this device gets a device delete queued.
		for (GUDRecordID gudRecId : duplicateIDs) {
            SelectGudToDeviceRecordMapping.ResultRow result = SelectGudToDeviceRecordMapping.getOneRow( sessionInfo.getTargetAccount().getValue(), gudRecId.getValue(), sessionInfo.getDeviceID().getValue() );
            if (result != null) {
    	        DeviceRecordID devRecId = new DeviceRecordID(result.deviceRecId);
				sessionInfo.getCoreDB().insertDeleteRecord(
						m_effectiveAccountID, sessionInfo.getDeviceID(),
						m_infoTypeID, m_folderID,
						devRecId, result.tsFolderGudRecordId);
			}
				}
	}
	
	/** Finish the processing of an update, after the previous steps were done */
	protected String finishUpdate(ActionRecord ao, SessionInfo sessionInfo,
			 List<UserRecord> dupV) throws IOException, PersistenceException {
		// With no candidate list, no duplicate folding happens.
		DeviceRecordID oldDeviceRecordID = null;
		long oldFolderGudRecordID = 0L;
		if (dupV != null) {
        	DuplicateResultVO duplicateResult = removeDuplicate(dupV, ao, sessionInfo);
        	if (duplicateResult != null) {
 	       			oldDeviceRecordID = duplicateResult.getRecordID();
               		oldFolderGudRecordID = duplicateResult.getFolderGudRecordID();
                // Counts a duplicate for the type whenever a server ID is set after
                // removeDuplicate.
                if (m_GUDRecID != null) {
                	sessionInfo.incDups(ao.getInfoType());
            	}
		        }
		}
		try {
            // An UpdateException clears the ID, which makes the result "F" below.
            m_GUDRecID = updateDataBase(sessionInfo,ao);
		} catch (UpdateException ex) {
			if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "finishUpdate", 1962, 0,
                        "An error occurred while Updating record " + ao.toString());
	}
			m_GUDRecID = null;
		}	
        
        // The old device copy is deleted only after the write, and even if the write failed.
        if (oldDeviceRecordID != null) {
            sessionInfo.getCoreDB().insertDeleteRecord(
                                         m_effectiveAccountID,
                                         sessionInfo.getDeviceID(),
                                         m_infoTypeID, m_folderID,
                                         oldDeviceRecordID, oldFolderGudRecordID);
        }
	
		/** Return the L status code to the device.*/
		if (m_modDelete_deleteWins) {
			// Delete-wins, including the Outbox case, is reported before any failure check.
			return "L";
		}
		
		/** No record was written.  Treat it as a F (failed) record. */
		if (m_GUDRecID == null) {
			if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "finishUpdate", 1980, 0,
                        "Put status 510 for this record");
			}
				return "F";
	}
	
		// An existing or merged record reports "M" after a conflict sync and an empty code
		// otherwise. A new record reports "U".
		if (m_updateFlag) {
			if (m_conflictSync) {
				return "M";
			}
			return ""; // regular
		}
		else {
			return "U";
	}
	}
    
    /** Make action record to correlate the new GudRecID to the original
     * device record ID. */
    public ActionUpdateRecordMap makeActionUpdateRecordMap(ActionInsertRecord ao) {
    	// m_GUDRecID must be set, as after a successful finishUpdate, since its string becomes the
    	// device record ID of the mapping.
    	ActionUpdateRecordMap aurm = new ActionUpdateRecordMap(m_folderName, m_infoTypeName);
    	aurm.addRecordMapping(new DeviceRecordID(m_GUDRecID.toString()), ao
			.getGUDRecordID(), false);
    	return aurm;
    }
    
    /**
     * SCA field name to value for each backend pair. A repeated name keeps the last value visited.
     */
    public static Map<String, RawValue> userRecordToMap(UserRecord ur) {
            Map<String, RawValue> ma = new HashMap<String, RawValue>();
            for (Object element : ur.getValuePairs().values()) {
                    ValuePair vp = (ValuePair) element;
                    ma.put(vp.getSCAFieldValue(), vp.getValue());
            }
            return ma;
    }

    /**
     * Only for sessions without trash sync. It looks up the account's folders with role 5, the
     * role processFolder gives "Trash", lets checkFoldersForOneOnly check them, and marks the
     * first one unselected (0) for this device if it is mapped there. Database errors are only
     * logged.
     */
    private void unselectTrashIfDeviceDoesNotSupport(SessionInfo sessionInfo) {
        
        if (!sessionInfo.supportsTrashSync()) {
            
                try {

                            final List<SelectTsGudTimestampByRole.ResultRow> rrList;
                            {
                                final long accId = sessionInfo.getAccountID().getValue();
                                final long folderTypeId = OreDB.getFieldID( "Folder" ).getValue();
                                final long roleId = 5L;
                                rrList = SelectTsGudTimestampByRole.getArrayList( accId, folderTypeId, roleId );
                            }

        					if (!rrList.isEmpty()) {
            					// now, check to see whether I need to delete other folders or not.
            					CoreEngine.checkFoldersForOneOnly( rrList, sessionInfo, 5 );
                            }
                            if (!rrList.isEmpty()) {
                                
                                SelectDeviceRecordID.ResultRow rr = SelectDeviceRecordID.getOneRow(
                                        m_effectiveAccountID.getValue(), rrList.get(0).gudRecordId, sessionInfo.getDeviceID().getValue() );
                                if (rr != null) {
                                    // turn off the selection of the Trash folder (one the device never got keeps no sync time)
                                    final int selected = 0; 
                                    // When the device record ID is null, the mapping keeps sync
                                    // time TSSDATE0. Otherwise it gets this record's sync time.
                                    CoreDB.updateMap(new GUDRecordID(rrList.get(0).gudRecordId), sessionInfo.getDeviceID(), new DeviceRecordID(rr.deviceRecId), 
                                        null == rr.deviceRecId ? TSSDate.TSSDATE0 : m_timeSyncInDevice, m_effectiveAccountID, sessionInfo, selected, m_infoTypeID.getValue(), 0L);
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                     XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "unselectTrashIfDeviceDoesNotSupport", 2058, 0, "updated Trash folder to turn off selection");
                                    }
                                }
                            }
                   
                } catch (DBConnectionsAllUsedException e) { 
                        if (XLog.isLoggable(XLog.INFO)) {
                           XLog.zIMPLinfo("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "unselectTrashIfDeviceDoesNotSupport", 2064, 0, e);
                        }
                } catch (PersistenceException e) { 
                        if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "unselectTrashIfDeviceDoesNotSupport", 2068, 0, e);
                        }
                }
        }
    }

    /**
     * Also calls unselectTrashIfDeviceDoesNotSupport for every record, whatever its type.
     */
    private boolean processFolder(ActionRecord ao, SessionInfo sessionInfo) {
        boolean processed = false;
        unselectTrashIfDeviceDoesNotSupport(sessionInfo);
        // right now, Folder Type's are the only folder type that needs special processing
        if( ValuePair.gudFieldIDToSCAIDforType(m_infoTypeID) == ActionConstants.FIELD_TYPE_FOLDER_ID ) {
                // Fields are read in order, and the first point at which both a known role name
                // and a selected value have been seen triggers the work and ends the loop.
                // Example: role "Sent" and then !Folder_Selected 3 act once the second field is
                // read, giving role 3 and selected 3. An unknown role name leaves role at -1, so
                // nothing happens.
                int role = -1, selected = -1;
                try {
                        for (int i = 0; i < ao.getFieldCount(); i++ ) {
                                if ( ao.getFieldNameID(i) == -303 ) {
                                        String fieldValue = ao.getFieldValue(i).toString();
                                        if (fieldValue.equalsIgnoreCase("Inbox"))
                                        	role = 1;
                                        else if(fieldValue.equalsIgnoreCase("Drafts"))
                                        	role = 2;
                                        else if (fieldValue.equalsIgnoreCase("Sent"))
                                        	role = 3;
                                        else if (fieldValue.equalsIgnoreCase("Outbox"))
                                        	role = 4;
                                        else if(fieldValue.equalsIgnoreCase("Trash"))
                                            role = 5;

                                        if (XLog.isLoggable(XLog.FINEST)) {
                                        	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processFolder", 2127, 0, "Role=" + fieldValue + ", RoleId=" + role);
					}
                                } 
								else if ("!Folder_Selected".equals(ao.getFieldName(i))) {
                                        selected = ao.getFieldValue(i).toInt();
                                }
                                if (role > 0 && selected > -1) {
                                    SelectTsGudTimestampByRole.ResultRow r = null;
                                    if (5 == role
                                        || 1 == role
                                        || 4 == role
                                        || 3 == role
                                        || 2 == role) {
                                        final List<SelectTsGudTimestampByRole.ResultRow> rrList;
                                        {
                                            final long accId = sessionInfo.getAccountID().getValue();
                                            final long folderTypeId = OreDB.getFieldID( "Folder" ).getValue();
                                            final long roleId = role;
                                            rrList = SelectTsGudTimestampByRole.getArrayList( accId, folderTypeId, roleId );
                                        }

                                        // checkFoldersForOneOnly is skipped only for the Trash
                                        // role when no such folder exists.
                                        if (!rrList.isEmpty() || 5 != role) {
                                            // now, check to see whether I need to delete other folders or not.
                                            CoreEngine.checkFoldersForOneOnly( rrList, sessionInfo, role );
                                        }
                                        if (!rrList.isEmpty())
                                            r = rrList.get(0);

                                    } else {
                                        r = SelectTsGudTimestampByRole.getOneRow( m_effectiveAccountID.getValue(), m_infoTypeID.getValue(), role );
                                    }
                                    // special filtering handling for the Sent and Trash roles
					if (r != null) {
                                        // Sent or Trash folders with selected 3 have all their
                                        // email records run through the EMail filter node.
                                        if (((role == 3) ||
                                                (role == 5)) &&
                                            (selected == 3)) {
                                            // Retrieve the EMail type interfilter node 
                                            final FilterNode filterNode =  sessionInfo.getFilterNode( "EMail", true );
                                            // Get the email field id
                                            final FieldID emailFieldID = CoreDB.getFieldID( "EMail" );
                                            // Iterate through all the records in that folder and process them through the cache engine
                                            CoreEngine.iterateThroughAllRecordsInFolderForFilter( sessionInfo.getDeviceID(), sessionInfo, emailFieldID, filterNode, r.gudRecordId );
                                            }

					// Maps the device folder to the server folder with the device's selected
					// value.
					CoreDB.updateMap(new GUDRecordID(r.gudRecordId), sessionInfo.getDeviceID(), ao.getDeviceRecordID(), m_timeSyncInDevice, 
							m_effectiveAccountID, sessionInfo, selected, m_infoTypeID.getValue(), 0L);
										if (XLog.isLoggable(XLog.FINEST)) {
												XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processFolder", 2182, 0, "Updated map for folder with role = "+role+", gudRecID = " + r.gudRecordId + ", deviceRecID = " + ao.getDeviceRecordID());
										}
					} // if r != null
					// Returning true makes setupUpdate drop the record, even when no server folder
					// was found.
					processed = true;
									break; 
								}

                        }// for
                } catch (DBConnectionsAllUsedException e) { 
                        // Database failures are only logged. processed stays false if they happen
                        // before the role work finishes.
                        if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processFolder", 2194, 0, e);
                        }
                } catch (PersistenceException e) { 
                        if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processFolder", 2198, 0, e);
                        }
                }

        }// if folder type

        if( XLog.isLoggable(XLog.FINEST) ) {
        	XLog.zIMPLexiting("com.pelrara.sync.TSS.CoreEngine", "UpdateRecord", "processFolder", 2202, 0, processed);
        }

        return processed;
    }

    /**
     * Called by getUserRecs on the read-only email path, before updateDataBase uses the values.
     */
    public void setGudCaches(long tsCache1, long tsCache2, long tsCache3) {
        m_gudCaches[0] = tsCache1;
        m_gudCaches[1] = tsCache2;
        m_gudCaches[2] = tsCache3;
    }

    public long[] getGudCaches() {
        // Returns the array itself, so changes by the caller show in this record.
        return m_gudCaches;
    }

    public FieldID getInfoTypeID() {
        return m_infoTypeID;
    }
}

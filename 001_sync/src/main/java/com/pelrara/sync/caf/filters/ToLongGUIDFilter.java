/*
 * Takes chunks of Status and SyncObj items from the upstream source and gives each one a long id
 * (LGUID). The id is looked up in, or newly stored into, the GUID-to-LGUID mapping store reached
 * through _ps. Next keeps calling _source.Next until at least one item survives or the source
 * returns zero, packs the kept items at the front of the same chunk array, and returns how many
 * were kept. Statuses may get fresh ids, a forced-delete wrapper for duplicate creates, and ids
 * for their extra statuses. Sync objects get ids, stored-folder upkeep, a parent folder id through
 * setParentFolderForEmail and an entry in the session change history, and a configurable debug
 * sleep may run once before processing.
 */
package com.pelrara.sync.caf.filters;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.caf.AllowDuplicateStatus;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.ForceDeleteStatus;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.db.queries.SelectLGUIDFromGUID;
import com.pelrara.sync.dca.DominoChangeTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.DBConnectionsAllUsedException;

import java.util.Objects;
import java.util.regex.Pattern;

public class ToLongGUIDFilter extends AbstractFilter
{

	/** Used to prevent execution of sleep more than once
	 */
	private boolean testDelayDone = false;

	
	public ToLongGUIDFilter(IEnumObject psrc, AbstractFilterInfo gfi)
	{
		super(psrc, gfi);
	}

	/**
	 * Folder recorded when a status has no URI or a URI that is not a MappedURI, or when a sync
	 * object has no database URI.
	 */
	private static final String _defaultFolder="";
	
	/**
	 * Assigns LGUIDs to the statuses and sync objects delivered by the source,
	 * creating new GUID/LGUID mappings where needed.
	 */
	@Override
	public int Next(Object[] chunk) throws CAFException 
	{		
		if( XLog.isLoggable(XLog.FINEST) )
			XLog.zIMPLentering("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "Next", 71, 0);
		
		// The flag is set only in the finally block after a sleep, so when the delay is zero or
		// the ids do not pass, this check runs again on every call.
		if(!this.testDelayDone) {
    		String userId = null;
    		String deviceId = null;
    		if( null != session ) {
    			userId = session.getUserId();
    			deviceId = session.getDeviceId();
    		}
    		// The device id "primesync", compared ignoring case, selects the PS delay settings;
    		// any other value, including null, selects the DS settings.
    		boolean isPrimeSync = "primesync".equalsIgnoreCase(deviceId);	// Prime sync device
			long testDelay = isPrimeSync ? Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_PS_TIME.getLong() : Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_DS_TIME.getLong();	// Get the sleep delay (ms)
    		if(testDelay > 0) {
				// In order to limit the insertion of sleep in this filter to specific users or devices, a regular expression string configuration
				// value may be set.  Sleep is inserted when the userid and deviceid are each empty or matched by their pattern.  An empty
				// configuration value yields no pattern.
				Pattern userIdRegExPattern = "".equals(isPrimeSync ? Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_PS_USER_ID_REGEX.getString() : Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_DS_USER_ID_REGEX.getString()) ? null : ConfigurationPatternCache.getInstance().getPattern(isPrimeSync ? Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_PS_USER_ID_REGEX : Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_DS_USER_ID_REGEX, true);
				Pattern deviceIdRegExPattern = "".equals(isPrimeSync ? Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_PS_DEVICE_ID_REGEX.getString() : Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_DS_DEVICE_ID_REGEX.getString()) ? null : ConfigurationPatternCache.getInstance().getPattern(isPrimeSync ? Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_PS_DEVICE_ID_REGEX : Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_DS_DEVICE_ID_REGEX, true);
	    		// A null or empty id passes its test, while a non-empty id passes only if its
	    		// pattern exists and finds a match. With no pattern configured, a non-empty id
	    		// therefore blocks the sleep: user "abc" with no user pattern gives no sleep.
	    		if( (null == userId || userId.isEmpty() || (null != userIdRegExPattern && userIdRegExPattern.matcher(userId).find())) &&
	    			(null == deviceId || deviceId.isEmpty() || (null != deviceIdRegExPattern && deviceIdRegExPattern.matcher(deviceId).find())) ) {
	    			if( XLog.isLoggable(XLog.FINE) )
	    				XLog.zIMPLfine("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "Next", 109, 0, "Sleeping for " + testDelay + "ms based on " + (isPrimeSync ? Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_PS_TIME.getNotesIniName() : Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_DS_TIME.getNotesIniName()) + " for user " + userId + " and device " + deviceId + "...");
	    			try {
	    				Thread.sleep(testDelay);
	    			} catch( InterruptedException ie ) {
	    		        // The interruption is only logged, and the finally block still marks the
	    		        // delay as done.
	    		        if( XLog.isLoggable(XLog.SEVERE) ) 
	    					XLog.zIMPLerror("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "Next", 121, 0, ie);
	    			} finally {
	    				if( XLog.isLoggable(XLog.FINE) )
	    					XLog.zIMPLfine("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "Next", 125, 0, "Finished sleeping " + testDelay + "ms based on " + (isPrimeSync ? Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_PS_TIME.getNotesIniName() : Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_DS_TIME.getNotesIniName()) + " for user " + userId + " and device " + deviceId + ".");
	    				this.testDelayDone = true;
	    			}
	    		}
    		}
    	}
		String guid = null;
		String myFolder = null;
		SyncObj syncObj = null;
		Status statusObj = null;
		// infoType and myFolder keep their values from item to item, so a status whose URI is null
		// keeps the infoType of the previous status (email for the first).
		int infoType=ActionConstants.FIELD_TYPE_EMAIL_ID;
		int returnCount = 0;
		// A nonzero start lets the loop run once; after that count is what the source returned,
		// and zero ends the loop.
		int count = 1; // to make it start
		
		// returnCount is also the write index: kept items go to chunk[returnCount] while i reads
		// ahead, which works because returnCount never exceeds i. The outer loop repeats only
		// while nothing has been kept, so each new source call starts again at index 0.
		while(returnCount == 0 && count != 0){ // loop until something is returned or the source is exhausted
			count = _source.Next(chunk);
			for(int i = 0; i < count; i++){
				try 
				{
					if(chunk[i] instanceof Status) 
					{
						statusObj = (Status)chunk[i];
						// Only statuses without an LGUID are resolved here; numbered ones go
						// straight to extra-status handling and output.
						if( statusObj.getLGUID() == 0 ) {
							// An unnumbered delete is dropped from the output, since continue
							// skips the write-back below.
							if (statusObj.getActionType() == IActionTypes.ACTIONTYPE_DELETE) {
								continue;
							}
							guid = statusObj.getGUID();
							if(statusObj.getURI() == null)
								myFolder = _defaultFolder;
							else
							{
								myFolder = (statusObj.getURI() instanceof MappedURI) ? 
										((MappedURI)statusObj.getURI()).getFolderName() : 
										_defaultFolder;
								// A MappedURI supplies its own information type; any other URI
								// falls back to the database URI's type.
								infoType = (statusObj.getURI() instanceof MappedURI) ?
										((MappedURI)statusObj.getURI()).getInformationType() :
										_filterInfo.getDatabaseURI().getInformationType();
								/*
								 * if the normalized folder name is null, use the databaseURI folder name
								 * which must be the sync folder for the device
								 */
								if(myFolder != null)
								{
									myFolder = getNormalizedFolderName(myFolder);
								}
							}
							// Covers a MappedURI with no folder name and a null result from
							// getNormalizedFolderName.
							if(myFolder == null)
								myFolder = _filterInfo.getDatabaseURI().getFolderName();
							if( isNotEmpty(guid) ) {
								
								long newID = 0;
								// Lookup keyed by GUID, account id and information type; a null
								// row means no mapping, which leaves newID at 0.
								SelectLGUIDFromGUID.ResultRow strarr = _ps.getLongFromGUID(guid, getAccountId(), infoType);
								if(strarr != null){
									newID = strarr.lguid;

									// Outlook EAS devices: statuses mapped to a negative lguid are skipped
									if(null != session && null != session.getTssDeviceType() && session.getTssDeviceType().isOutlookEASDevice() && 
											newID < 0) {
										newID *= 1;
										continue;
									}
								}
								if( XLog.isLoggable(XLog.FINEST) )
									XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "Next", 207, 0, "Retrieved lguid:" + newID + " for GUID:" + guid);

								// Three cases. With no mapping, a forced-delete create gets a
								// fresh id and no stored mapping, while any other status gets a
								// fresh id and a stored mapping. With an existing mapping, a
								// create is handled as a duplicate.
								if( newID == 0 && statusObj instanceof ForceDeleteStatus && statusObj.getActionType() == IActionTypes.ACTIONTYPE_CREATE ) {
									long lguid = ServerUIDManager.getUID();
									statusObj.setLGUID(lguid);
									chunk[i] = statusObj;
								} else if( newID == 0 ) {
									long lguid = ServerUIDManager.getUID();
									_ps.insertMappingData(guid, infoType, _filterInfo.getDatabaseID(), myFolder, lguid);
									statusObj.setLGUID(lguid);
									chunk[i] = statusObj;
								} else if (statusObj.getActionType() == IActionTypes.ACTIONTYPE_CREATE ) {
									// For ActiveSync folder creates, statusObj is replaced by a
									// new error Status, and that object rather than the original
									// is what gets written out below.
									if( session.getProtocolType() == ActionConstants.SyncProtocol.ACTIVESYNC && infoType == ActionConstants.FIELD_TYPE_FOLDER_ID) {
										// ActiveSync add of an item that already exists: report an error to the device
										statusObj = new Status((short) 2, (short) 4, "Item already exists");
										if(XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "Next", 239, 0, "Create Sync Obj's GUID/Folder/DBID combo already exists, Returning error to device." + statusObj);
									} else if(null != session && null != session.getTssDeviceType() && session.getTssDeviceType().isOutlookEASDevice() && statusObj instanceof AllowDuplicateStatus){
										statusObj.setLGUID(newID);
										chunk[i] = statusObj;
									}else
									{
									//this is an add, but the guid-dbid combination already exists, so create a fake Lguid and fake GUID.
									long lguid = ServerUIDManager.getUID();
									// A fresh uid of 5001 gives the GUID "X5001", which is stored
									// mapped to 5001 and set on the status before it is wrapped.
									String fakeGUID = "X" + lguid;
									_ps.insertMappingData(fakeGUID, infoType, _filterInfo.getDatabaseID(), myFolder, lguid);
									statusObj.setLGUID(lguid);
									statusObj.setGUID(fakeGUID, statusObj.getURI());
									//Create a status that will force the delete of this
									statusObj = new ForceDeleteStatus(statusObj);
									if (XLog.isLoggable(XLog.FINE)) {
										XLog.zIMPLfine("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "Next", 267, 0,
												"Create Sync Obj's GUID/Folder/DBID combo already exists, Creating fake GUID in order to force delete of duplicate:" + statusObj);
									}
									}
								}
							}
						}
						if(statusObj.getExtraStatus() != null){
							for( Status extra: statusObj.getExtraStatus()){
								//only check for lguids that are not positive.
								if(extra.getLGUID() <= 0 && isNotEmpty(guid)){
									int xtraInfoType =extra.getInformationType(); 
									// Extra statuses are looked up by database id rather than
									// account id, using their own information type unless it is 0,
									// in which case the outer infoType is used.
									SelectLGUIDFromGUID.ResultRow strarr = _ps.getLongFromGUID(extra.getGUID(), _filterInfo.getDatabaseID(), xtraInfoType != 0 ? xtraInfoType : infoType);
									if( strarr != null ) {
										// A negative mapping on an Outlook EAS device leaves this
										// extra status's LGUID unchanged and moves on to the next
										// one.
										if(null != session && null != session.getTssDeviceType() && session.getTssDeviceType().isOutlookEASDevice() && strarr.lguid < 0) {
											continue;
										}
										extra.setLGUID(strarr.lguid);
									} else {
										if( XLog.isLoggable(XLog.FINER) )
											XLog.zIMPLfiner("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "Next", 303, 0, "ExtraStatus does not have a lguid mapping! " + extra);
									}
								}
							}
						}
						if( XLog.isLoggable(XLog.FINER) )
							XLog.zIMPLfiner("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "Next", 309, 0, "STATUS from domino LGUID=" + statusObj.getLGUID() + " GUID=" + statusObj.getGUID() + statusObj);
						//Make sure the status gets in there.
						chunk[returnCount++]=statusObj;
					} else if( chunk[i] instanceof SyncObj ) {
						syncObj = (SyncObj)chunk[i];
						// Numbered sync objects skip the lookup but still get parent folder
						// handling and a change history entry below.
						if( syncObj.getLGUID() == 0 ) {
							guid = null;
							if (syncObj.getParentFolderName() != null) {
								// Normalized before it is read into myFolder, so the comparison
								// and the stored value below use the normalized name.
								syncObj.setParentFolderName(getNormalizedFolderName(syncObj.getParentFolderName()));
							}
							if( syncObj.getDatabaseURI() == null ) {
								myFolder=_defaultFolder;
								infoType = syncObj.getInformationType();
							} else {
								myFolder = syncObj.getParentFolderName();
								infoType = syncObj.getInformationType();
							}
							guid = syncObj.getGUID();
							if( isNotEmpty(guid) ) {
								if( syncObj.getData() != null && (syncObj.getActionType() == IActionTypes.ACTIONTYPE_UPDATE || syncObj.getActionType() == IActionTypes.ACTIONTYPE_CREATE) ) {
									// Creates and updates carry their GUID into their data as the
									// Document_UNID field.
									syncObj.getData().setFieldValue("Document_UNID",new RawValue(guid));
								}
								long newID = 0;
								SelectLGUIDFromGUID.ResultRow strarr = _ps.getLongFromGUID(guid, getAccountId(), infoType);
								if(strarr != null)
									newID = strarr.lguid;
								// For an unknown GUID, deletes are dropped; anything else gets a
								// fresh LGUID and a stored mapping, and its action type becomes
								// create.
								if( newID == 0 ) {
	 								if( syncObj.getActionType() == IActionTypes.ACTIONTYPE_DELETE) {
	 									//let's not insert a mapping for something that is already deleted and we just don't care about.
	 									if( XLog.isLoggable(XLog.FINEST) )
	 										XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "Next", 363, 0, "DeleteSyncObj with GUID " + guid + " doesn't map to an LGUID, so filtering this item");
	 									continue;
	 								}
									// Events with no folder are stored under the folder "Events".
									if (isEmpty(myFolder) && syncObj.getInformationType() == ActionConstants.FIELD_TYPE_EVENT_ID) {
										myFolder = "Events";
									}
									newID = ServerUIDManager.getUID();
									_ps.insertMappingData(guid, syncObj.getInformationType(), _filterInfo.getDatabaseID(), myFolder, newID);
									syncObj.setLGUID(newID);
									syncObj.setActionType(IActionTypes.ACTIONTYPE_CREATE);
								} else {
									syncObj.setLGUID(newID);
	
									String folder = "";
									if(strarr != null)
										folder = strarr.folder;
									// Keep the stored folder in step with the folder the item is in now.
									if (((areFoldersDifferent(myFolder, folder) && syncObj.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID) || syncObj.getInformationType() == ActionConstants.FIELD_TYPE_FOLDER_ID) && 
										(syncObj.getActionType() == IActionTypes.ACTIONTYPE_UPDATE || syncObj.getActionType() == IActionTypes.ACTIONTYPE_MOVE)){
										// Reached for email updates or moves whose folder differs
										// from the stored one, and for every folder-type update or
										// move. Email that has changed folder without its move
										// flag gets that flag set here.
										if (!(syncObj.isMove()) && areFoldersDifferent(myFolder,folder) && syncObj.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID) {
											if (XLog.isLoggable(XLog.FINEST)) {
												XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "Next", 404, 0, "email" +
														" item has moved from folder " + folder + " to folder " + myFolder + ", but the move change isn't set, so set it now");
											}
											// Keeps the data, read and delete flags as they are
											// and turns on the move flag.
											syncObj.setTypeOfChange(syncObj.isDataChange(), syncObj.isReadChange(), true, syncObj.isDelete());
										}
										// Stores myFolder as the folder for this LGUID under the
										// account, so the next comparison sees the current folder.
										_ps.updateFolderName(getAccountId(), myFolder, newID);
	 								}else if (syncObj.getActionType() == IActionTypes.ACTIONTYPE_DELETE &&
	 										syncObj.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID &&
	 										isEmpty(syncObj.getParentFolderGuid()) && isNotEmpty(folder)) {
										// An email delete without a parent GUID takes the stored
										// folder value as its parent folder GUID.
										if (XLog.isLoggable(XLog.FINER)) XLog.zIMPLfiner("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "Next", 418, 0, "Email delete does not have Parent GUID.  However we know, and so will use:" + folder);
										syncObj.setParentFolderGuid(folder);
	 								}
								}
							}
						}
						
						// Resolve the parent folder LGUID, also when the LGUID was already set.
						if( syncObj.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID || syncObj.getInformationType() == ActionConstants.FIELD_TYPE_FOLDER_ID){
							// Runs for email and folder objects whether or not they were numbered
							// here; the infoType passed is used only in a log message.
							setParentFolderForEmail(syncObj, infoType);
						}
						
						if( XLog.isLoggable(XLog.FINE) )
							XLog.zIMPLfine("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "Next", 433, 0, "SYNCOBJ from domino " + syncObj);
						//Add the sync object into our context.
						if(null != session)
							session.addChangeHistory(syncObj, DominoChangeTracker.SyncDirection.server2Device);
						
						//Make sure the sync object gets in there.
						chunk[returnCount++]=syncObj;
					}
				} catch(Exception t) {
					if( XLog.isLoggable(XLog.SEVERE) )
						XLog.zIMPLerror("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "Next", 447, 0, t);
					// Any exception drops the item: its slot is nulled and returnCount does not
					// advance, so the rest of the chunk is still processed.
					chunk[i]=null;
				}
	    	}
		}
		if( XLog.isLoggable(XLog.FINEST) )
			XLog.zIMPLexiting("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "Next", 453, 0, "count="+count,"returnCount="+returnCount);
		
		// Zero comes back only when the source itself returned zero, because a chunk whose items
		// were all dropped causes another source call.
		return returnCount;
	}

	/**
	 * Sets the parent folder LGUID of email and folder objects, writing -100 when no parent folder
	 * id can be found for email.
	 */
	private void setParentFolderForEmail(SyncObj syncObj, int infoType) 
	{
		if (syncObj.getInformationType() == ActionConstants.FIELD_TYPE_FOLDER_ID) {
			// A folder listed as its own parent has its parent GUID cleared, so it takes the
			// no-GUID branch, which leaves a folder's parent LGUID unchanged.
			if (Objects.equals(syncObj.getGUID(), syncObj.getParentFolderGuid())) {
				syncObj.setParentFolderGuid("");
			}
		}
		String folderGuid = syncObj.getParentFolderGuid();
		// A move-only email with no destination folder name gets -100 whatever its parent GUID.
		if (syncObj.isMoveOnly() && syncObj.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID && !(isNotEmpty(syncObj.getDestinationFolderName()))) {
			syncObj.setParentFolderLguid(-100L);
		}else if (!isNotEmpty(folderGuid) || syncObj.getParentFolderLguid() > 0){
			if(syncObj.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID && syncObj.getParentFolderLguid() <= 0){
				syncObj.setParentFolderLguid(-100L);
			}
		}else{		
			long folderNewID = 0;
			try {
				// Folder mappings are looked up by database id with the folder information type; a
				// missing row or a zero LGUID leads to -100.
				SelectLGUIDFromGUID.ResultRow strarr = _ps.getLongFromGUID(folderGuid, _filterInfo.getDatabaseID(), ActionConstants.FIELD_TYPE_FOLDER_ID);
				if(strarr != null)
					folderNewID = strarr.lguid;
				if (folderNewID != 0) {
					syncObj.setParentFolderLguid(folderNewID);
				} else {
					if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "setParentFolderForEmail", 505, 0, 
							"No mapping for this Folder GUID - Removed from or not sent to device :" +
							folderGuid + ":" + infoType + ":" + _filterInfo.getDatabaseID());
					syncObj.setParentFolderLguid(-100L);
				}
			} catch (DBConnectionsAllUsedException e) {
				// On either database error the exception is logged and the parent LGUID keeps its
				// previous value.
				if( XLog.isLoggable(XLog.INFO) )
					XLog.zIMPLinfo("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "setParentFolderForEmail", 518, 0, e);
			} catch (PersistenceException e) {
				if( XLog.isLoggable(XLog.SEVERE) )
					XLog.zIMPLerror("com.pelrara.sync.caf.filters", "ToLongGUIDFilter", "setParentFolderForEmail", 522, 0, e);
			}
		}
	}

	/**
	 * Checks if Folder name is empty.
	 * 
	 * @param folderName
	 * @return Returns true if Folder name is null or empty, else false.
	 */
	private final boolean isEmpty (String folderName) {
		return !isNotEmpty (folderName);
	}

	/**
	 * Checks if Folder name is not empty.
	 * 
	 * @param folderName
	 * @return Returns true if Folder name is not empty, else false.
	 */
	private final boolean isNotEmpty (String folderName) {
		return ((null != folderName) && (folderName.length() > 0));
	}
	
	/**
	 * Checks if two folder names differ.
	 * 
	 * @param myFolder
	 * @param folderName
	 * @return Returns true if both names are set and not equal, else false.
	 */
	private final boolean areFoldersDifferent (String myFolder, String folderName) {
		// Null on either side counts as not different, so a missing stored folder never sets the
		// email move flag.
		return ((null != folderName) && (null != myFolder) && (!folderName.equals(myFolder)));
	}
}

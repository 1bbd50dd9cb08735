package com.pelrara.sync.dca;

import com.pelrara.sync.TSS.CoreEngine.CoreEngine;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFNestedException;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.filters.GetDataItemsInfo;
import com.pelrara.sync.caf.monitors.AbstractBackEndMonitor;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectGUIDFromAccountIdLGUID;
import com.pelrara.sync.db.queries.SelectTsGudTimestampByRole;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.DominoServerPingInfo;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.access.ModDocInfo;
import com.pelrara.sync.dca.access.SyncObjStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Converter;
import com.pelrara.sync.dca.fieldmap.ConverterInfo;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.BannedDocManager;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BackEndMonitor extends AbstractBackEndMonitor implements IDominoConstants {

    private int numberOfItems = 5;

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
	        if(-27 == infoTypeLookup){
	        	return buildFolderSyncObj(backendDB, itemGUID, cafSession);
	        }
	        
	        //Flag Outlook devices in the native access layer.
	        if( cafSession.getTssDeviceType().isOutlookDevice()){
	        	Dispatch.getNativeAccess().SetOutlookDevice( cs.getServerName(), cs.getDatabaseName());
	        }
	        
	        //Without a full retrieve, mail may be synced as summary data only.
	        if( !doFullRetrieve && -26 == infoTypeLookup && shouldSyncSummaryOnly( cs, lFilterDate)){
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
	        if(null != activeGUID && (infoType == -3  ||
	        						  infoType == -4)){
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
        boolean isFolderMove = null != mdi && mdi.isFolderMoveChange() && infoType == -26 ;
        Converter converter = null;

        if (!currentEntry.isDeleted() && !isFolderMove && !deleteReferenceToChildEvent 
            && infoType != -27){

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
                    		syncObj.setActionType((short) 4);
                    		// need to send infotype
                    		if (currentEntry.getInfoType() == -3) {
                    			syncObj.setInformationType(-26);
                    		} else {
                    			syncObj.setInformationType(currentEntry.getInfoType());
                    		}
                    } else {

                    	syncObj.setActionType((short) 2);

                        // for folder entries, we want to fill in the infoType separately
                        if (infoType == -27) {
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
            syncObj.setActionType((short) 4);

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

}

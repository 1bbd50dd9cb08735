/*
 * Translates device-side numeric ids (LGUIDs) in each chunk pulled from the source into server
 * GUIDs, using _ps lookups keyed by account id. SyncObj entries get their GUID, database URI and
 * parent folder filled in, and for moves their source and destination folders, with the
 * destination folder passed back to the store. Plain Long entries are replaced by the GUID string
 * they map to. A failure on one entry nulls that slot while the rest of the chunk is still
 * processed, and the count read from the source is returned unchanged.
 */
package com.pelrara.sync.caf.filters;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.queries.SelectGUIDFromAccountIdLGUID;
import com.pelrara.sync.dca.DominoChangeTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Stats;

/**
 *  Uses the value in the LongGuid from a put object and looks up the GUID.
 */
public final class FromLongGUIDFilter extends AbstractPutFilter {
    public FromLongGUIDFilter(IEnumObject psrc, PutFilterInfo pfi) {
        super(psrc, pfi);
    }


    @Override
    public int Next(Object chunk[]) throws CAFException {
        // Only the first count slots were filled by the source, and only those are rewritten, in
        // place.
        int count = _source.Next(chunk);
        for (int i = 0; i < count; i++) {
            try {
                if (chunk[i] instanceof SyncObj) {
                    SyncObj obj = (SyncObj) chunk[i];

                    long lguid = obj.getLGUID();
                    // Takes the folder stored for the object's LGUID and is used below to spot an
                    // email update that changed folder; it stays empty when lguid is 0 or nothing
                    // is stored.
                    String oldFolder = "";
                    if (lguid!=0) {
                        // A null row or null guid leaves the object with the GUID it arrived with.
                        SelectGUIDFromAccountIdLGUID.ResultRow strarr = _ps.getGUIDFromLGuid(getAccountId(), lguid);
                        if(null != strarr && null != strarr.guid) {
                            obj.setGUID(strarr.guid);
                        }

                        if  (_putFilterInfo.getAuthToken()!=null && _putFilterInfo.getAuthToken() instanceof CAFSessionToken
                                && obj.getActionType()==IActionTypes.ACTIONTYPE_MOVE && strarr!=null && strarr.folder!=null) {
                            obj.setDatabaseURI( new MappedURI(_putFilterInfo.getDatabaseURI()));
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "FromLongGUIDFilter", "Next", 99, 0, "CreatedMappedURI:" + obj.getDatabaseURI().toString());

                        }
                        else  {
                            obj.setDatabaseURI(new MappedURI(_putFilterInfo.getDatabaseURI()));
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "FromLongGUIDFilter", "Next", 104, 0, "CreatedRegularURI:" + obj.getDatabaseURI().toString());
                        }
                        if(null != strarr && null != strarr.folder){
                        	oldFolder = strarr.folder ;
                        }
                    }

                    long folderLguid = obj.getParentFolderLguid();
                    boolean isMoveAndUpdate = false; 
                    // A zero parent-folder LGUID skips the parent lookup, so isMoveAndUpdate stays
                    // false.
                    if(folderLguid != 0){
                    	SelectGUIDFromAccountIdLGUID.ResultRow strarr = _ps.getGUIDFromLGuid(getAccountId(), folderLguid);
                        if(strarr != null && null != strarr.guid){
                            obj.setParentFolderGuid(strarr.guid);
                            if(strarr.folder != null)
                                obj.setParentFolderName(strarr.folder);

                            // An email update counts as a move too when its stored folder differs
                            // from the new parent's GUID; for example, stored folder A and parent
                            // GUID B sets the flag.
                            if(obj.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID && obj.getActionType() == IActionTypes.ACTIONTYPE_UPDATE && 
                            		oldFolder != null && oldFolder.length() >0 && !strarr.guid.equals(oldFolder)){
                            	isMoveAndUpdate = true;
                            }
                            
                            if ( (obj.getActionType() == IActionTypes.ACTIONTYPE_MOVE) || (isMoveAndUpdate) ) {
                                obj.setDestinationFolderName(strarr.guid);
                                // Passes the destination folder GUID and the item's LGUID to the
                                // store. For an update this runs only when a parent GUID was
                                // found.
                                _ps.updateFolderName(getAccountId(), strarr.guid, lguid);
                            }
                        }
                    }
                    
                    // Only the email-update case sets its source folder here; plain moves take
                    // theirs from srcFolderLguid below.
                    if(isMoveAndUpdate){
                    	obj.setSourceFolderName(oldFolder);
                    	obj.setTypeOfChange(obj.isDataOnlyChange(), obj.isReadOnlyChange(), true, false);
                    }

                    if (obj.getActionType() == IActionTypes.ACTIONTYPE_MOVE) {
                        long srcFolderLguid = obj.getSourceFolderLguid();
                        if (srcFolderLguid!=0) {
                            SelectGUIDFromAccountIdLGUID.ResultRow strarr = _ps.getGUIDFromLGuid(getAccountId(), srcFolderLguid);
                            if( strarr!=null && null != strarr.guid) {
                                obj.setSourceFolderName(strarr.guid);
                            }
                        }
                    }

                    
                    if(XLog.isLoggable(XLog.FINE))
                    	XLog.zIMPLfine("com.pelrara.sync.caf.filters", "FromLongGUIDFilter", "Next", 179, 0, "SYNCOBJ to domino " + obj);
                    
                    // measure and log the occurrences where an object arrives with a time stamp that is in the far future
                    if(0 <= Configuration.NTS_STATS_SYNC_OBJECT_TIME_AHEAD_HISTOGRAM_THRESHOLD.getLong()) {
                    	// delta is how many ms the object's timestamp runs ahead of the server
                    	// clock. With a threshold of 1000, a timestamp 5000 ms ahead gives delta
                    	// 5000, which is logged and added to the histogram; a negative threshold
                    	// turns the check off.
                    	long delta = obj.getTimestamp().getTime() - System.currentTimeMillis() ;
                    	if(Configuration.NTS_STATS_SYNC_OBJECT_TIME_AHEAD_HISTOGRAM_THRESHOLD.getLong() <= delta) {
                    		
                            if ( XLog.isLoggable(XLog.FINEST))
                            	XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "FromLongGUIDFilter", "Next", 185, 0, "Timestamp of the sync object (" + obj.getTimestamp() +
                            			") is " + delta + "ms ahead of real clock time which exceeds the " + Configuration.NTS_STATS_SYNC_OBJECT_TIME_AHEAD_HISTOGRAM_THRESHOLD.getNotesIniName() + " threshold.");

	                    	// The (int) cast truncates deltas outside the int range.
	                    	Stats.addToHistogram("SyncObj.TimeAhead.Histogram.",
	                    			Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES, Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES_NAMES,
	                    			(int)delta);
                    	}
                    }


                    // Change history is recorded only when the constructor found a session.
                    if(null != session)
                    	session.addChangeHistory(obj, DominoChangeTracker.SyncDirection.device2server) ;

                    chunk[i] = obj;
                } else if (chunk[i] instanceof Long) {
                    // A bare Long is an LGUID; its slot becomes the mapped GUID, or null when no
                    // row exists.
                    long lguid = ((Long) chunk[i]).longValue();
                    SelectGUIDFromAccountIdLGUID.ResultRow strarr = _ps.getGUIDFromLGuid(getAccountId(), lguid);
                    chunk[i] = (strarr != null) ? strarr.guid : null;
                    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "FromLongGUIDFilter", "Next", 210, 0, "(Long)LGUID: " + lguid + " maps to (String)GUID: " + chunk[i]);
                }
                else {
                    // Entries of any other type stay in the slot unchanged.
                    if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.caf.filters", "FromLongGUIDFilter", "Next", 214, 0, "Error bad data in enumerator: " + chunk[i]);
                }
            } catch (Exception e) {
                // Nulling the slot keeps count unchanged, so callers get a null entry rather than
                // a shorter chunk.
                if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.caf.filters", "FromLongGUIDFilter", "Next",220,0,e);
                chunk[i] = null;
            }
        }
        return count;

    }
}

/*
 * Immutable record pairing a SyncObj with a modification time held as a long and two flags, all
 * fixed at construction.
 */
package com.pelrara.sync.dca;

import com.pelrara.sync.caf.SyncObj;

public class SyncObjWithDate
{
    private final SyncObj syncObj;
    private final long realModDate;
    private final boolean needsProcessing;
    private final boolean isCompoundEntry;
    
    /**
     * mustChange is stored as needsProcessing, and bIsCompoundEntry as isCompoundEntry.
     */
    public SyncObjWithDate(SyncObj obj,long date,boolean mustChange,boolean bIsCompoundEntry)
    {
        syncObj = obj;
        realModDate = date;
        needsProcessing = mustChange;
        isCompoundEntry = bIsCompoundEntry;
    }
    public SyncObj getSyncObj() {
        return syncObj;
    }
    public long getRealModDate() {
        return realModDate;
    }
    public boolean isNeedsProcessing() {
        return needsProcessing;
    }
    public boolean isCompoundEntry(){
    	return isCompoundEntry;
    }
    
    /**
     * Needs a non-null syncObj; appends the time and both flags after that object's own text.
     */
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder(60);
    	sb.append(syncObj.toString());
    	sb.append(" Modified Date  :");  //$NON-NLS-1$
    	sb.append(getRealModDate());
    	sb.append(" needs Processing  :");  //$NON-NLS-1$
    	sb.append(isNeedsProcessing());
    	sb.append(" isCompoundEntry  :");  //$NON-NLS-1$
    	sb.append(isCompoundEntry());
    	return sb.toString(); 
    }
}

/*
 * Builds the action that requests clearing tagged record maps for one info type, using a zero
 * record ID, the zero date and an empty folder. An optional high-bit value is stored as the first
 * element, and getHighBit reads it back.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.servlet.ActiveSyncConstants;

public class ActionClearTaggedRecordMaps extends ActionView {

	private static final long serialVersionUID = -3327920658398393023L;

    /**
     * Constructor a new instance.
     */
    public ActionClearTaggedRecordMaps( String infoType) {
        super( ActionConstants.ACTION_CLEAR_TAGGED_RECORD_MAPS, new DeviceRecordID(0L),
               TSSDate.TSSDATE0, "", infoType);
    }

    public ActionClearTaggedRecordMaps( ActiveSyncConstants.eHighBit highBit, String infoType) {
        this( infoType);
    	// The high bit becomes entry 0 of the first element list, which is where getHighBit reads
    	// it.
    	addFirstElement( highBit.toInt());
    }
    
    /** Constructor from an ActionObject (like one extracted from an ActionStream)  */
    public ActionClearTaggedRecordMaps( ActionObject ao) {
        super( ao); Assertion.isEqual( ao.getActionType(), ActionConstants.ACTION_CLEAR_TAGGED_RECORD_MAPS);
    }
    
    public final int getHighBit(){
    	// Entry 0 holds a value only when the action was built with the high-bit constructor, or
    	// the received action carries that element.
    	return firstIntAt(0);
    }
    
}

package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.Assertion;

import java.util.List;

public class ActionAckLastRecordSent extends ActionView {
	
	private static final long serialVersionUID = -684933957659044950L;

	public ActionAckLastRecordSent()
	{
		super( ActionConstants.ACTION_ACK_LAST_RECORD_SENT);
	}

	public ActionAckLastRecordSent(List<DeviceRecordID> recordIDs,
			List<String> recordTypes,List<String> folders,
			List<String> deviceFlags,List<String> serverMsgs) {
		this();
		// recordIDs sets the count; recordTypes and folders must be at least as long, and
		// deviceFlags and serverMsgs too when not null.
		for(int index = 0; index < recordIDs.size(); index++) {
			// if null is passed for deviceFlags, then add empty string to indicate each record was successfully processed
			addRecord( recordIDs.get(index), recordTypes.get(index), folders.get(index),
					   (deviceFlags == null) ? "" : deviceFlags.get(index));
			getActionObject().addElement( 6, new RawValue((serverMsgs == null) ? "" : serverMsgs.get(index)));
		}
	}

	public ActionAckLastRecordSent( ActionObject ao)
	{
		super(ao); Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_ACK_LAST_RECORD_SENT); 
	}
	
	public final void addRecord( DeviceRecordID recordID,String recordType, 
			                     String folder,String flag) 
	{
		addRecord( recordID, recordType,folder,flag,"");
	}
	
	private final void addRecord( DeviceRecordID recordID,String recordType, 
                                 String folder,String flag,String serverMsg)
	{
		// A null record ID is stored as null, but getRecordID then builds a DeviceRecordID from
		// that null string.
		addFirstElement( recordID != null ?  recordID.toString() : null);
		addSecondElement( recordType);
		addThirdElement( folder);

		// flag may be S (pass on a success process to delete on client)
		// or R (rejected -- don't store on client)
		addFourthElement( flag);
		
		// Element 5 keeps one entry per record; the message that getMessage returns is added to
		// element 6 by the constructors.
		getActionObject().addElement( 5, new RawValue(serverMsg));
	}
	
	public final int getRecordIDCount(){
		return getFirstCount();
	}

	public final DeviceRecordID getRecordID(int pos)
	{
		return new DeviceRecordID( firstStringAt( pos));
	}
	
	public final String getRecordType( int pos)
	{
		return secondStringAt( pos);
	}

	public final String getRecordFolder( int pos)
	{
		return thirdStringAt( pos);
	}
	public final String getMessage( int pos)
	{
		// Element 6 is filled by ActionAckLastRecordSentWithMsg, one entry per record.
		return stringAt( 6, pos);
	}	
	public final String getAckFlag( int pos) {
		// Returns null when no flags were stored at all, so the R and S checks below are false
		// rather than failing.
		if( getFourthCount() == 0 ) {
			return null;
		} else {
			return fourthStringAt( pos);
		}
	}
	
	public final boolean isRejectedByDeviceFilter( int pos) {
		return "R".equals( getAckFlag( pos));
	}
	
	public final boolean isAckOfSuccesfulDelete( int pos) {
		return "S".equals( getAckFlag( pos));
	}
}

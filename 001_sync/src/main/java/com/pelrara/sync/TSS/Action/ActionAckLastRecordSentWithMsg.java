package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.logging.XLog;

import java.util.List;

/**
 * Version of ActionAckLastRecordSent that includes optional Sync specific messages for the records
 *
 */
public class ActionAckLastRecordSentWithMsg extends ActionAckLastRecordSent
{
	
	private static final long serialVersionUID = 7444659229205995233L;

	public ActionAckLastRecordSentWithMsg( List<DeviceRecordID> recordIDs,List<String> recordTypes,List<String> folders, 
			                               List<String> deviceFlags,List<String> messages)
	{
		// Runs after the implicit default constructor, so the action type is -36 and the
		// four-argument addRecord leaves an empty element 5 entry per record.
		for( int n=0; n < recordIDs.size(); n++)
		{
			// if null is passed for deviceFlags, then add empty string to indicate each record was successfully processed
			addRecord( recordIDs.get(n), recordTypes.get(n), folders.get(n),
				(deviceFlags == null) ? "" : deviceFlags.get(n));
		
			// If messages is null or shorter than recordIDs, the exception is caught and an empty
			// message is stored, keeping element 6 aligned with the record positions.
			try { 
				getActionObject().addElement( 6, new RawValue(messages.get(n)));
				if (XLog.isLoggable(  XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "ActionAckLastRecordSentWithMsg", "<init>", 35, 
						0, "Added message : " + messages.get(n));
				
			} catch( Exception npe) { getActionObject().addElement( 6, new RawValue("")); }
			
		}
	}
	
}

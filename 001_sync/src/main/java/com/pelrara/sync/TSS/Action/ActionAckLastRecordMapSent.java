package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.Util.Assertion;

/**
 * <p><B>Purpose:</B><br>
 * Notify client for the unfound record map Id( new record map created) when try to update them in backup database
 * </p>
 */
public final class ActionAckLastRecordMapSent extends ActionView
{ 
	
	private static final long serialVersionUID = 5188774967888968132L;
	
	/**
	 * Default Constructor
	 */
	public ActionAckLastRecordMapSent()
	{
		// -41 is the action type the ActionObject constructor asserts on; both must stay equal.
		super(ActionConstants.ACTION_ACK_LAST_RECORD_MAP_SENT);
	}
	/** Constructor from an ActionObject (like one extracted from an ActionStream)  */
	public ActionAckLastRecordMapSent(ActionObject ao)
	{
		super( ao); Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_ACK_LAST_RECORD_MAP_SENT); }

	/**
	 * Each unfound ID is stored as its string form in the first element list, so the position
	 * passed to getUnfoundRecordMapping matches the order of these calls.
	 */
	public void addUnfoundRecordMapping( DeviceRecordID id)
	{
		addFirstElement( id.toString());
	}
	
	public DeviceRecordID getUnfoundRecordMapping( int pos)
	{
		return new DeviceRecordID( firstStringAt( pos));
	}
	
	public int getUnfoundRecordMappingCount()
	{
		return getFirstCount();
	}
}

package com.pelrara.sync.caf.transforms;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.UserRecord;
import com.pelrara.sync.TSS.TypeData.ValuePair;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.CAFSessionManager;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.devcap.DevCapCollection;
import com.pelrara.sync.caf.devcap.DeviceCapabilitiesWrapper;
import com.pelrara.sync.caf.devcap.DevicesCollection;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.SessionInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Applies per-device transforms (line merging, truncation) to record fields before they go to a
 * device, and reverses them on the way back; the remember bytes from the last forward pass are
 * kept for undoTransforms.
 */
public class TransformationProcessor {
	private final TruncatorMailSize mailTruncator;
	/**
	 * Reset to null on every processTransforms call, so it only ever reflects the most recent
	 * record; read it before processing the next one.
	 */
	private byte []transformRemember=null;
	protected DevCapCollection devCaps;
	private final long maxObjSize;
	private final CAFSession cafSession;
	private final SessionInfo tssSession;

	public TransformationProcessor(SessionInfo sessionInfo) {
		this(sessionInfo, CAFSessionManager.getInstance().getSession(new CAFSessionToken(sessionInfo.getSessionID())));
	}

	protected TransformationProcessor(SessionInfo sessionInfo, CAFSession _cafSession) {
		cafSession = _cafSession;
		tssSession = sessionInfo;
		mailTruncator = new TruncatorMailSize(sessionInfo);

		//Get the deviceCapabilities file to control the processing of by device type
		//if this fails for any reason, it will return null and we will just process
		//by generic device type
		this.devCaps = retrieveDevCapCollection(sessionInfo.getUserAgent());
		// Either a lookup failure or a missing wrapper ends here, so devCaps is never null after
		// construction and later calls need no null check.
		if (devCaps == null){
			devCaps = DevCapCollection.getGenericCapCollection(sessionInfo.getProtocolType());
		}
		maxObjSize = sessionInfo.getSyncMLMaxObjSize();

		if (XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLfinest("com.pelrara.sync.caf.transforms","TransformationProcessor","<init>",82,0, "useragent=" +
					sessionInfo.getUserAgent() + " devcaps:" + devCaps + " maxObj:"+ maxObjSize);
		}
	}

	/**
	 * given a UserRecord, apply various transformations to the contained content, if necessary
	 * @param urecord an object containing all the the user data.  this will be modified
	 * @param fullRetrieve if this is being sent to the client or used to store in the CIV/GUDtable
	 * 	    this could have an effect on the amount of data that can be sent back down to a device
	 * 		up or down
	 */
	public void processTransforms(UserRecord urecord, boolean fullRetrieve){
		// Cleared before the null check, so a null record also leaves no remember bytes from an
		// earlier record.
		transformRemember = null;
		if (urecord == null) return;

		int scaType = ActionConversion.oldToNewType(urecord.getInfoType());

		if (XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLentering("com.pelrara.sync.caf.transforms","TransformationProcessor","processTransforms",107,0,
					"RecordID="+urecord.getRecordID(),
					"DeviceRecordID="+urecord.getDeviceRecordID(),
					"type="+urecord.getInfoType(),
					"scaType="+scaType);
		}

		//convert from userRecord to a simple Map
		Map <String,RawValue>fields = new HashMap<String,RawValue>();
		Map <FieldID,ValuePair>userRecordMap = urecord.getValuePairs();

		Iterator <ValuePair>valueIter = userRecordMap.values().iterator();
		while (valueIter.hasNext()){
			ValuePair vp = valueIter.next();
			// Keyed by SCA field name; two value pairs with the same SCA name collapse to the last
			// one seen.
			fields.put(vp.getSCAFieldValue(),vp.getValue());
		}

		//do the transforms
		processTransforms(scaType,fields,fullRetrieve);

		//convert from simple Map to userRecord
		userRecordMap.clear();
		Iterator <Map.Entry<String,RawValue>>mapIter = fields.entrySet().iterator();
		while (mapIter.hasNext()){
			Map.Entry<String,RawValue>me = mapIter.next();
			String key = me.getKey();
			RawValue rv = me.getValue();
			ValuePair vp = new ValuePair(rv, TSSDate.TSSDATE0, key, new DeviceID(),(byte)0);
			userRecordMap.put(vp.getGUDFieldID(), vp);
		}
	}

	/** process case/item that is a userRecord
	 * @param scaType numeric id for the object
	 * @param userRecordMap simple Map containing the case/item details
	 * @param fullRetrieve see <code> processTransforms(UserRecord, boolean)<code>
	 */
	public void processTransforms(int scaType, Map <String,RawValue>userRecordMap, boolean fullRetrieve){

		// Any exception from a transform is logged and swallowed; the fields may then be partly
		// transformed and transformRemember may still be null.
		try{
			switch (scaType){
			case ActionConstants.FIELD_TYPE_EMAIL_ID:
				// HTML-capable clients keep the body separate and only have line breaks replaced;
				// others get the body parts merged, which undoTransforms reverses with
				// undoEmailBodyMerge.
				if(cafSession.supportsHtmlEmail())
				{
					MultiLineTransform.doEmailOneLineReplace(userRecordMap);
				} else
				{
					MultiLineTransform.doEmailBodyMerge(userRecordMap);
				}
				//truncate sizes
				int maxObj = getMaxObjSize("EMail");

				// Email is always passed to the truncator; the fullRetrieve flag and device caps
				// decide inside it how much is cut.
				transformRemember = mailTruncator.truncateEmail(userRecordMap, maxObj, fullRetrieve,devCaps);
				break;

			case ActionConstants.FIELD_TYPE_NOTE_ID:
				if (devCaps.supportsTruncation("Notes")){
					maxObj = getMaxObjSize("Note");
					transformRemember = mailTruncator.truncateNote(userRecordMap,maxObj, devCaps);
				}
				break;

			case ActionConstants.FIELD_TYPE_TASK_ID:
				// Summary line breaks are flattened only for devices that cannot show multiline
				// summaries; undoTransforms checks the same capability so both directions match.
				if (!devCaps.supportsMultiline("Task","Summary"))
					MultiLineTransform.processTSSEvent(userRecordMap, true);
				//truncate sizes
				if (devCaps.supportsTruncation("Task")){
					maxObj = getMaxObjSize("Task");
					transformRemember = mailTruncator.truncateTask(userRecordMap,maxObj, devCaps);
				}
				break;

			case ActionConstants.FIELD_TYPE_EVENT_ID:
				if (!devCaps.supportsMultiline("vcalendar","Summary"))
					MultiLineTransform.processTSSEvent(userRecordMap, true);
				//truncate sizes
				if (devCaps.supportsTruncation("vcalendar")){
					maxObj = getMaxObjSize("Event");
					transformRemember = mailTruncator.truncateEvent(userRecordMap,maxObj, devCaps);
				}
				break;

			case ActionConstants.FIELD_TYPE_CONTACT_ID:
				//truncate sizes
				if (devCaps.supportsTruncation("Contacts")){
					maxObj = getMaxObjSize("Contact");
					transformRemember = mailTruncator.truncateContact(userRecordMap,maxObj, devCaps);
				}
				break;

			default:
				break;
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)){
				XLog.zIMPLerror("com.pelrara.sync.caf.transforms","TransformationProcessor","processTransforms",218,0,e);
			}
		}
	}

	private int getMaxObjSize(String infoType) {
		// Clamps the session-wide long limit into int range; 0 means no session limit.
		int maxObj = maxObjSize > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) maxObjSize;

		long maxSync = tssSession.getSyncMLSyncMaxObjSize(infoType);
		// A positive per-type limit wins when it is stricter or when the session limit is 0.
		// Example: session 0 and type 4096 gives 4096; session 2000 and type 4096 stays 2000; type
		// 0 or negative is ignored.
		if ((maxObj > maxSync || maxObj == 0) && maxSync > 0) {
			maxObj = (int) maxSync;
		}
		return maxObj;
	}

	/**
	 * reverse the effects of processTransforms
	 * @param actionRecord this client action
	 * @param newFields this is the client provided information and may be damaged.  it is also
	 * 		MODIFIED
	 * @param originalFields this fields are from the SCAServer as they exist before the client
	 * 		action records was applied.  This will not be MODIFIED
	 * @param sendBackToClient this is set to true if the client has to be updated with newFields
	 * 		as part of the sync back to the device
	 * @param remember this was set during processTransforms
	 */
	public void undoTransforms(ActionRecord actionRecord, Map <String,RawValue>newFields,
			Map <String,RawValue>originalFields, boolean sendBackToClient[], byte []remember){

		// Reset first so the flag is false unless an untruncate step sets it.
		sendBackToClient[0]=false;
		// Built from the bytes that getTransformRemember returned after the forward pass; the log
		// below handles remember being null.
		TransformRememberObject tro = new TransformRememberObject(remember);

		if (XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLfinest("com.pelrara.sync.caf.transforms","TransformationProcessor","undoTransforms",266,0,
					"remember: " + remember + " with length " +
					(remember==null?-1:remember.length) + " bytes and TRO="+tro.toString());
		}

		int scaType = actionRecord.getInfoTypeID();
		undoTransforms(scaType, newFields, originalFields, sendBackToClient, tro);
	}

	/**
	 * @param scaType scatype
	 * @see TransformationProcessor#undoTransforms(ActionRecord, Map, Map, boolean[], byte[])
	 */
	public void undoTransforms(int scaType, Map <String,RawValue>newFields, Map <String,RawValue>originalFields, boolean sendBackToClient[], TransformRememberObject tro){
		switch(scaType){
		case ActionConstants.FIELD_TYPE_EMAIL_ID:
			// Mirrors the forward email path: only non-HTML clients had their body merged, so only
			// they are split back.
			if (!cafSession.supportsHtmlEmail()){
				MultiLineTransform.undoEmailBodyMerge(newFields,originalFields);
			}
			mailTruncator.untruncateEmail(newFields, originalFields, sendBackToClient, tro);

			break;

		case ActionConstants.FIELD_TYPE_CONTACT_ID:
			mailTruncator.untruncateContact(newFields, originalFields, sendBackToClient, tro);
			break;

		case ActionConstants.FIELD_TYPE_EVENT_ID:
			// Recomputed from current device caps; if the capability changed since the forward
			// pass, the undo will not match what was applied.
			if (!devCaps.supportsMultiline("vcalendar","Summary"))
				MultiLineTransform.processTSSEvent(newFields, false);
			mailTruncator.untruncateEvent(newFields, originalFields, sendBackToClient, tro);
			break;

		case ActionConstants.FIELD_TYPE_TASK_ID:
			if (!devCaps.supportsMultiline("Task","Summary"))
				MultiLineTransform.processTSSEvent(newFields, false);
			mailTruncator.untruncateTask(newFields, originalFields, sendBackToClient, tro);
			break;

		case ActionConstants.FIELD_TYPE_NOTE_ID:
			mailTruncator.untruncateNote(newFields, originalFields, sendBackToClient, tro);
			break;

		default:
			break;
		}
	}
	public byte[] getTransformRemember()
	{
		return transformRemember;
	}

	/**
	 * Returns null when a wrapper exists but knows no caps for this user agent; falls back to
	 * generic SyncML caps only when the wrapper is not started.
	 */
	public static DevCapCollection retrieveDevCapCollection(String userAgent){
		DevCapCollection devCaps = null;
		if (DeviceCapabilitiesWrapper.getInstance() == null) {
			//this is the hardcoded version, typically done because the DeviceCapabilitiesWrapper
			//component was not properly started
			//we will use  GENERIC device
			if (XLog.isLoggable(XLog.FINE)){
				XLog.zIMPLfine("com.pelrara.sync.caf.transforms","TransformationProcessor","retrieveDevCapCollection",355,0,
						"DeviceCapabilitiesWrapper Component was not properly" +
						"started!, using a hardcoded device capabilities scheme.");
			}
			devCaps = DevCapCollection.getGenericCapCollection(ActionConstants.SyncProtocol.SYNCML);
		}else{
			DevicesCollection devColl = DeviceCapabilitiesWrapper.getInstance().getDevCollection();
			if ( null != devColl )
				devCaps = devColl.getDeviceCapsForUserAgent(userAgent);
			if (devCaps == null){
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.caf.transforms","TransformationProcessor","retrieveDevCapCollection",370,0,
							"No custom capability information is present for device:"+ userAgent);
				}
			}
		}
		return devCaps;
	}
}

package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionClearTaggedRecordMaps;
import com.pelrara.sync.TSS.Action.ActionDeleteRecord;
import com.pelrara.sync.TSS.Action.ActionDeleteTaggedWithBitRecordMaps;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.ActionRemapDeviceRecordIDs;
import com.pelrara.sync.TSS.Action.ActionRetrieveRecords;
import com.pelrara.sync.TSS.Action.ActionTagRecordMapsForSlowSync;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.Action.UpdateEvent;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.ConvertTSSActiveSyncContact;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.ConvertTSSActiveSyncEvent;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.ActiveSyncConstants.eHighBit;
import com.pelrara.sync.util.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.w3c.dom.Element;

/**
 * This class has all the ActiveSync sync protocol
 */
public class ActiveSyncSyncSession extends SyncSessionCommon implements ActionProcessor {
	protected HTTPActionMgr amgr = null;
	protected NTSServletRequestSerializable req = null;
	int activeSyncVersion = 0;
	protected List<eHighBit> listeHighBitsCompletedNonEmail = Collections.synchronizedList(new ArrayList<eHighBit>());

	final class SyncCollectionResults {
		boolean abortResponse = false;
		boolean getChanges = false;
		int changesD2S = 0;
		int changesS2D = 0;
		boolean mustSendBody = false;
	}

    /**
     * handlePIMSync
     * 
     * This method processes the calendar and/or contact service for ActiveSync.
     * 
     * @param parentCollection Element
     * @param syncCollection Element
     * @param slowSyncService boolean
     * @param resumeSyncService boolean
     * @param deviceSync_FolderID String
     * @param deviceSync_OptionElement Map<String, List<String>>
     * @param eInfoTypeID int
     * @param folderFilter String
     * @param syncFromDevice boolean
     * @param ignoreServerChanges Set<String>
     * @param mtu int
     * @param mcr int
     * @param forceMoreAvail boolean
     * @param teMoreAvailable Element
     * @param   folderSlowSyncOccurring boolean
	 * @param   syncCollectionResults SyncCollectionResults
	 * @return  count of changes processed
     * @throws IOException 
     */
	private int handlePIMSync(Element parentCollection,
									Element syncCollection,
									boolean slowSyncService,
									boolean resumeSyncService,
									String deviceSync_FolderID, 
									Map<String, List<String>> deviceSync_OptionElement,
									int eInfoTypeID,
									String folderFilter,
									boolean syncFromDevice,
									Set<String> ignoreServerChanges,
									int mtu,
									int mcr,
									boolean forceMoreAvail,
									Element teMoreAvailable,
									boolean folderSlowSyncOccurring,
									SyncCollectionResults syncCollectionResults) throws IOException
	{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5149, 0,
				"collectionId="+deviceSync_FolderID, "slowSync="+slowSyncService, "resumeSync="+resumeSyncService, "getChanges="+syncFromDevice,
				"windowSizeGlobal="+mtu, "retrieveCount="+mcr, "forceMoreAvailable="+forceMoreAvail, "moreAvailable="+teMoreAvailable,
				"folderSlowSyncOccuring=" + folderSlowSyncOccurring);
		}
		// Counts only records handed on for conversion, including those that failed conversion or
		// got an X-prefixed ID; ignored server changes are not counted.
		int countChanges = 0;
		boolean isMoreAvailableAlreadyRemoved = false;
		// The add high bit for this info type is used for tagging, deleting and clearing record
		// maps, so all three steps act on the same set.
		eHighBit ehb = eHighBit.infoIDToAddHighBit(eInfoTypeID);
		
		if ( slowSyncService )
		{
			// Tag all of the record maps for the slow sync
			amgr.sendAction(new ActionTagRecordMapsForSlowSync("*", folderFilter, ehb).getActionObject());
			ActionObject ao = receiveAction();
			int rc = ao.getActionType();
			// Any result other than -11 aborts the response, and every later step checks
			// abortResponse before it runs.
			if ( rc != -11 )
			{
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5166, 0,
							"Failure to tag record maps for slow sync, so going to abort: "+ao);
				}
				syncCollectionResults.abortResponse = true;
			}
		}
		if ( syncCollectionResults.abortResponse == false )
		{
			// A slow or resumed sync removes the tagged record maps; a normal sync only clears
			// their tags, limited to folderFilter.
			if ( slowSyncService || resumeSyncService )
			{
				// Remove all record maps tagged with the bit
				amgr.sendAction(new ActionDeleteTaggedWithBitRecordMaps(ehb).getActionObject());
				ActionObject ao = receiveAction();
				int rc = ao.getActionType();
				if ( rc != -11 )
				{
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5180, 0,
								"Failure to delete tagged with bit record maps, so going to abort: "+ao);
					}
					syncCollectionResults.abortResponse = true;
				}
			}
			else
			{
				amgr.sendAction(new ActionClearTaggedRecordMaps(ehb, folderFilter).getActionObject());
				ActionObject ao = receiveAction();
				int rc = ao.getActionType();
				if ( rc != -11 )
				{
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5191, 0,
								"Failure to clear tagged record maps, so going to abort: "+ao);
					}
					syncCollectionResults.abortResponse = true;
				}
			}
		}
		if ( syncCollectionResults.abortResponse == false )
		{
			// Server changes are fetched only when the device asked for them, MoreAvailable is not
			// being forced, and no folder slow sync is under way.
			if ( !forceMoreAvail && syncFromDevice && !folderSlowSyncOccurring )
			{
				updatePushFlags(deviceSync_FolderID, false);
				
				// -3 is the calendar info type
				if ( eInfoTypeID == -3 )
					updateCalendarSyncOptions(deviceSync_OptionElement);

				boolean ignoredChange = false; // set when a change is held back, so more data has to be reported as available
				ActionRetrieveRecords arr = new ActionRetrieveRecords("*",folderFilter);
				arr.addMaxReturnCount(mcr);
				arr.addMaxReturnSize(1048576);
				arr.setReturnAllFields();
				// Ordering by modification time depends only on this configuration flag.
				if ( Configuration.NTS_TSS_ORDER_BY_MOD_TIME.getBoolean() == true )
					arr.setReturnOrderByMod();
				amgr.add(arr); 

				List<String> itemsSentDevID = new LinkedList<String>();
				List<String> itemsSentOldDevID = new LinkedList<String>();
				List<String> itemsSentGudID = new LinkedList<String>();
				List<eHighBit> highBits = new LinkedList<eHighBit>();
				List<String> olds = new LinkedList<String>();
				List<String> news = new LinkedList<String>();

				ActionObject ao = receiveAction();
				String deviceRecordID = null;
				if ( !ao.isEndOfSequenceEx() )
				{
					while ( !ao.isEndOfSequenceEx() )
					{
						deviceRecordID = null;
						// An ID added here by an earlier collection in the same request, or by a
						// delete earlier in this loop, is skipped and not counted.
						if ( ignoreServerChanges.contains(ao.getDeviceRecordID().getValue()) )
						{
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5236, 0,
									"Ignoring Server change (so force more data is available): "+ao.getDeviceRecordID().getValue());
							}
							// A held-back change means the device has not seen everything yet, so
							// MoreAvailable is kept even when the server reports no more pending
							// records.
							ignoredChange = true; //only when filtered changes are returned do we have to force more data is available
						}
						else
						{
							countChanges++;
							
							// Convert the pim object from the ActionObject into the response
							try {
								deviceRecordID = handleRetrievedPIMObject(folderFilter, ao, syncCollection);
							}
							catch ( Exception e )
							{
								// On a conversion failure the raw device record ID stands in, so
								// the deleted-record and X-prefix checks below still have an ID to
								// work with.
								deviceRecordID = ao.getDeviceRecordID().getValue();
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5250, 0,
											deviceRecordID, e);
								}
							}
	
							// A deleted record is ignored if it is returned again
							if ( ao.getActionType() == -33 )
								ignoreServerChanges.add(deviceRecordID);
							
							// An X prefix marks a device record ID that has to be remapped
							if ( deviceRecordID != null && deviceRecordID.length()>0 && 'X' == deviceRecordID.charAt(0))
							{
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5266, 0,
										"Device Record ID starts with X, so force more data is available. deviceRecordID="+deviceRecordID);
								}
								// The X is stripped before remapping, and the empty entry in news
								// keeps olds and news the same length, pairing each old ID with
								// its replacement.
								olds.add(deviceRecordID.substring(1));
								news.add("");
								
								ignoredChange = true;
							}
							else
							{
								addToItemsSent(ao, ao.getDeviceRecordID().getValue(), itemsSentDevID, itemsSentOldDevID, itemsSentGudID, highBits, pimObjectToTagValue(ao, eInfoTypeID));
							}
						}
						ao = receiveAction();
					}
					if ( olds.isEmpty() == false )
					{
						// The remap is sent only after the whole retrieve sequence has been read,
						// so it never interleaves with records still arriving; it uses the change
						// high bit, not the add bit held in ehb.
						ActionRemapDeviceRecordIDs aremap = new ActionRemapDeviceRecordIDs(new TSSDate(), olds, news, "*", folderFilter, true, true);
						aremap.setHighBit(eHighBit.infoIDToChangeHighBit(eInfoTypeID).toInt());
						amgr.sendAction(aremap.getActionObject());
						receiveAction();
					}
					
					// Sent records are tagged only after the loop, so a record that failed
					// conversion is still tagged under its own device record ID and is not
					// retried.
					sendUpdateAndTagForRecords(itemsSentDevID, itemsSentOldDevID, itemsSentGudID, "*", folderFilter, highBits);
				}
				else
				{
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5294, 0,
							"No PIM changes");
					}
					// The isMoreAvailableAlreadyRemoved flag guards each removal, because removing
					// an element that is no longer a child of parentCollection throws a DOM
					// exception.
					if ( isMoreAvailableAlreadyRemoved == false && null != teMoreAvailable )
					{
						isMoreAvailableAlreadyRemoved = true;
						parentCollection.removeChild(teMoreAvailable);
					}
				}
				// This test runs on the action that ended the retrieve loop, or on the first
				// action when no records came back.
				if ( ao.getActionType() == -50 )
				{
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5306, 0,
								"Exception occurred, so stopping the sync");
					}
					// stop sync both to TSS and to device
					if ( isMoreAvailableAlreadyRemoved == false && null != teMoreAvailable )
					{
						isMoreAvailableAlreadyRemoved = true;
						parentCollection.removeChild(teMoreAvailable);
					}
				}
				else
				{
					// This action also carries whether the server still has records pending beyond
					// mcr or the 1048576-byte limit.
					ActionLastRecordSent last = new ActionLastRecordSent(ao);
					if ( last.getMoreRecordsPending() || ignoredChange )
					{
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5321, 0,
									"More data is available.  More records pending="+last.getMoreRecordsPending()+" and ignoredChange="+ignoredChange);
						}
						updatePushFlags(deviceSync_FolderID, true);
					}
					else
					{
						if ( isMoreAvailableAlreadyRemoved == false && null != teMoreAvailable )
						{
							isMoreAvailableAlreadyRemoved = true;
							parentCollection.removeChild(teMoreAvailable);
						}
					}
					
					// With a Retrieve Count of 1 and a larger global window size, the record
					// is sent this one last time. After this, clear the tags on the server
					// so it won't be sent again.
					if (mcr == 1 && mtu > 1) {
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5341, 0,
									"Global Retrieve Count is " + mtu + " and Collection Retrieve Count is " + mcr + ", so item " +  deviceRecordID + " might be causing a problem on the device and is now being sent this one last time.  " +
											"It will not be sent again regardless of whether or not the device receives it now.");
						}
						// This clears the tags set above, so the record sent now is not sent again
						// even if the device fails on it.
						amgr.add(new ActionClearTaggedRecordMaps(ehb, folderFilter));
						receiveAction();
					}
				}
			}
			else
			{
				// Without a fetch, MoreAvailable is dropped unless the caller forced it.
				if ( isMoreAvailableAlreadyRemoved == false )
				{ // don't send if we know we are full
					if ( !forceMoreAvail && null != teMoreAvailable )
					{
						isMoreAvailableAlreadyRemoved = true;
						parentCollection.removeChild(teMoreAvailable);
					}
				}
			}
		}

		// The high bit is recorded even when the response was aborted or nothing was fetched.
		listeHighBitsCompletedNonEmail.add(ehb);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5359, 0,
					"collectionId="+deviceSync_FolderID, "slowSync="+slowSyncService, "resumeSync="+resumeSyncService, "getChanges="+syncFromDevice,
					"retrieveCount="+mcr, "forceMoreAvailable="+forceMoreAvail, "moreAvailable="+teMoreAvailable,
					"folderSlowSyncOccuring=" + folderSlowSyncOccurring, "countChanges=" + countChanges);
		}
		return countChanges;
	}
	/**
	 * The tag value that will be saved for the transaction in the record map.
	 * 
	 * @return  The tag value
	 */
	private eHighBit pimObjectToTagValue(ActionObject ao, int eInfoTypeID)
	{
		if ( null != ao )
		{
			if (ao.getActionType() == -33 && new ActionDeleteRecord(ao).isDeletedByDeviceFilter())
				return eHighBit.infoIDToSoftDelHighBit(eInfoTypeID);
			
			if ( ao.getActionType() == -32 )
				return eHighBit.infoIDToAddHighBit(eInfoTypeID);
		}
		return eHighBit.infoIDToChangeHighBit(eInfoTypeID);
	}
	/**
	 * handleRetrievedPIMObject
	 * 
	 * This method creates a String that represents a PIM object
	 *
	 * @param sType String
	 * @param aoItem ActionObject
	 * @param commandsResponse - OUT - Element
	 * @return String
	 */
	private String handleRetrievedPIMObject( String sType , ActionObject aoItem, Element commandsResponse )
	{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleRetrievedPIMObject", 5399, 0,
					sType, aoItem.getActionType());
		}
		
		// Handle contact records. Convert to a ActiveSync Add,delete,update.
		if ( "Contact".equals(sType) )
		{
			// A -33 action becomes a delete command in commandsResponse; every other action type
			// is read as an update record.
			if(aoItem.getActionType() == -33 ){
				ActionDeleteRecord ads = new ActionDeleteRecord(aoItem);
				return ConvertTSSActiveSyncContact.toActiveSyncDeleteContact(ads,  commandsResponse);
	        }
			else{
				UpdateContact contact = new UpdateContact(aoItem);
				// The ActiveSync version and the device type decide how the contact is written
				// into the response.
				return ConvertTSSActiveSyncContact.toActiveSyncContact(contact, commandsResponse, activeSyncVersion, req.deviceType);
			}
		}
		else if ("Event".equals(sType))
		{
			if(aoItem.getActionType() == -33 ){
				ActionDeleteRecord ads = new ActionDeleteRecord(aoItem);
				return ConvertTSSActiveSyncEvent.toActiveSyncDeleteEvent(ads, commandsResponse);
 	       	}
			else{
				UpdateEvent event = new UpdateEvent(aoItem);
				return ConvertTSSActiveSyncEvent.toActiveSyncEvent(event,commandsResponse, activeSyncVersion, req.deviceType);
			}
		}
		else
		{
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleRetrievedPIMObject", 5423, 0,
						"Unknown type: "+sType);
			}
		}
		return null;
	}

}

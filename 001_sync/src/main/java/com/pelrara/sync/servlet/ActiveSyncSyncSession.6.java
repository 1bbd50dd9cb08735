package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.Action.ActionCreateFakeDelete;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.ActionRemapDeviceRecordIDs;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.Action.UpdateEvent;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.Event;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.mail.MessagingException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ActiveSyncSyncSession extends SyncSessionCommon implements
        ActionProcessor {

    protected HTTPActionMgr amgr = null;
    
    protected NTSServletRequestSerializable req = null;

    int activeSyncVersion = 0; 
    
    // Answers every command from the device with success, without applying it.
    private void handleIgnoreChangeFromDevice(Node commands, Element responses) {
    	for (int j = 0; j < commands.getChildNodes().getLength(); j++/* each command in commands */) {
        	Node node = commands.getChildNodes().item(j);
        	String nodeName  = node.getNodeName();
        	String serverId = null;
        	String clientId = null;
        	
        	for (int i = 0; i < node.getChildNodes().getLength(); i++/* each child node */) {
        		Node child = node.getChildNodes().item(i);
        		if ("ServerId".equals(child.getNodeName())) {
        			serverId = child.getTextContent();
        		} else if ("ClientId".equals(child.getNodeName())) {
        			clientId = child.getTextContent();
        		}        				
			}
			// The response uses the same command name as the request, so each reply matches the
			// device's own command.
			Element del = ActiveSyncDTD.DTD.makeSubelement(responses, nodeName,
					"AirSync:");

			// prefer ClientId, fall back to ServerId
			if (clientId != null) { 
				ActiveSyncDTD.DTD.makeSubelement(del, "ClientId",
						"AirSync:", clientId);
			} else if (serverId != null) {
				ActiveSyncDTD.DTD.makeSubelement(del, "ServerId",
						"AirSync:", serverId);
			} else {
	            if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleIgnoreChangeFromDevice", 3139, 0, "No serverId/clientid in client request");
			}
						
			ActiveSyncDTD.DTD.makeSubelement(del, "Status",
                       "AirSync:", "1");
    	}		
    }
    
    /**
     * Returns false for a type listed as ignored for every device ("*"), after clearing its push
     * change flags; otherwise returns getChanges unchanged.
     */
    private boolean handleIgnoreDBs(int infoTypeID, boolean getChanges) {
        if (isIgnoreDB(convertTypeToTypeString(infoTypeID), "*")) {
            PushServer.getInstance().clearChangeFlags(req.userId, req.deviceId, infoTypeID);
            if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleIgnoreDBs", 3160, 0, infoTypeID);
            getChanges = false;
        }
        return getChanges;
    }
    
	/**
	 * Keeps each converted event together with its command name (Add, Change or Delete), since the
	 * responses and duplicate checks depend on it.
	 */
	private class Pair {
		public UpdateEvent e;
		public String nn;
		
		public Pair(UpdateEvent event, String nodeName) {
			this.e = event;
			this.nn = nodeName;
		}
	}    
    
	private boolean handleEventChanges(String collectionId,
			Map<String, List<String>> options, Node commands,
			String infoString, Set<String> clientChanges, Element responses,
			DeviceType devType) throws IOException, MessagingException,
			ComponentStoppedException {
		List<Pair> events = new LinkedList<Pair>();
		List<String> setOutOfDate = new LinkedList<String>();
		List<String> forceDelete = new LinkedList<String>();
		boolean allMatches = false;
		// For EAS 16.0 and later, a batch of instance changes all aimed at one ServerId may be
		// flagged so that sendEvents passes it the ignore flag, and the Apple merge and
		// duplicate-delete steps are skipped.
		if (activeSyncVersion>=160 && Configuration.NTS_CALENDAR_IGNORE_AS_MULTI_INSTANCE_UPDATE.getBoolean()) {
			allMatches = checkForMultiEventInstancesUpdate(commands);
		}

		for (int i = 0; i < commands.getChildNodes().getLength()/* each command */; i++) {
			Node node = commands.getChildNodes().item(i);
			String nodeName = node.getNodeName();
			// Changes are, Add Delete & Change
			if ("Fetch".equals(nodeName)) {
				handleFetchCommandSync(node, responses, infoString,
						collectionId, options,
						false);
			} else if (
					("Change".equals(nodeName) || "Add".equals(nodeName))
					&& Configuration.NTS_AS_ALLOW_DS_CHANGES.getBoolean()
			) {
				UpdateEvent e = convertActiveSyncEvent(node);
				if (null != e)
					events.add(new Pair(e, nodeName));
			} else if (
					"Delete".equals(nodeName)
					&& Configuration.NTS_AS_ALLOW_DS_CHANGES.getBoolean()
					&& null != handleDeleteCommand(node, responses, infoString)
			) {
				UpdateEvent e = convertActiveSyncEvent(node);
				if (null != e)
					events.add(new Pair(e, nodeName));
			}
		}
		// Merging must run before sendEvents, because it removes pairs from the list and fills
		// setOutOfDate and forceDelete, which are then sent in that order.
		if (devType.isAppleActiveSyncDevice() && !allMatches) {
			if (!Configuration.NTS_AS_ALLOW_MEETING_SPLIT.getBoolean()) {
				mergeEventsIfNeeded(events, setOutOfDate, forceDelete,
						responses);
			}
			checkForDuplicateInstanceDeletes(events);
		}
		
		sendEvents(events, collectionId, clientChanges, responses, allMatches);
		setRecordsOutOfDate(setOutOfDate);
		sendForceDeletes(forceDelete);
		// True when any record was forced out of date or deleted; Apple devices with a specific
		// type of 415 or more always get false.
		boolean rv = forceDelete.size() + setOutOfDate.size() > 0;
		if (devType.isAppleActiveSyncDevice()
				&& devType.getSpecificDeviceType() >= 415) {
			rv = false;
		}
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.servlet",
					"ActiveSyncSyncSession", "handleEventChanges", 3277, 0,
					"device type=" + devType.getSpecificDeviceType(),
					"number force deletes=" + forceDelete.size(),
					"number out of dates=" + setOutOfDate.size(), "rv=" + rv);
		return rv;
	}    
    
	public boolean checkForMultiEventInstancesUpdate(Node commands) {
		boolean allMatches = false;
		try {
			String serverIdStr = null;
			boolean hasChange = false;
			if (commands.getChildNodes().getLength() > 1) {
				boolean includeDelete = Configuration.NTS_CALENDAR_IGNORE_AS_MULTI_INSTANCE_DELETE
						.getBoolean();
				for (int j = 0; j < commands.getChildNodes().getLength(); j++/* each command in commands */) {
					Node node = commands.getChildNodes().item(j);
					String nodeName = node.getNodeName();
					if ("Change".equals(nodeName)
							|| (includeDelete && "Delete"
									.equals(nodeName))) {
						if ("Change".equals(nodeName))
							hasChange = true;
						String idStr = null;
						for (int y = 0; y < node.getChildNodes().getLength(); y++/* each child node */) {
							Node item = node.getChildNodes().item(y);
							if ("ServerId".equals(item
									.getNodeName())) {
								for (int x = 0; x < node.getChildNodes()
										.getLength(); x++/* each child node */) {
									Node item2 = node.getChildNodes().item(x);
									if ("InstanceId"
											.equals(item2.getNodeName())) {
										// The InstanceId scan only confirms one exists; the
										// ServerId text, not the InstanceId, is what gets compared
										// across commands.
										idStr = item.getTextContent();
										break;
									}
								}
							}
						}
						// The first command sets the ServerId every later command must match; one
						// without an InstanceId, a different ServerId, or any other command type
						// ends the check with no match.
						if (j == 0) {
							if (idStr == null) {
								allMatches = false;
								break;
							}
							serverIdStr = idStr;
							allMatches = true;
						} else if (idStr != null && idStr.equals(serverIdStr)) {
							allMatches = true;
						} else {
							allMatches = false;
							break;
						}
					} else {
						allMatches = false;
						break;
					}
				}
			}
			// A batch of only deletes is never reported as a match: at least one Change is
			// required. A single command also never matches, since the scan needs more than one.
			if (allMatches && hasChange) {
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo(
							"com.pelrara.sync.servlet",
							"ActiveSyncSyncSession", "checkForMultiEventInstancesUpdate",
							3368, 0,
							"Ignoring multi-instance updates to same event.");
			} else {
				allMatches = false;
			}
		} catch (Exception ex) {
			allMatches = false;
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.servlet",
						"ActiveSyncSyncSession", "checkForMultiEventInstancesUpdate",
						3378, 0,
						"Error while checking for multi-instance update.", ex);
		}
		return allMatches;
	}    
    
	private void sendForceDeletes(List<String> forceDelete) throws IOException {
		// The mappings are tagged with the high bit for info ID -3; this runs even for an empty
		// list.
		ActionCreateFakeDelete ao = new ActionCreateFakeDelete("*", "Event");
		ao.addRecordMappings(
				forceDelete,
				ActiveSyncConstants.eHighBit
						.infoIDToChangeHighBit(-3)
						.toInt());
		amgr.sendAction(ao.getActionObject());
	}    
    
	private void setRecordsOutOfDate(List<String> setOutOfDate) throws IOException {
		ActionRemapDeviceRecordIDs aremap = new ActionRemapDeviceRecordIDs(
				new TSSDate(), setOutOfDate, setOutOfDate, "*", "Event", true);
		amgr.sendAction(aremap.getActionObject());
		// The action is sent and then a reply is awaited before returning, even when the list is
		// empty.
		receiveAction();
	}    

	protected void mergeEventsIfNeeded(List<Pair> events, List<String> setOutOfDate,
			List<String> forceDelete, Element responses) throws ComponentStoppedException  {		
		if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "mergeEventsIfNeeded", 3427, 0, events.size());		

	    // lookup possible merges
	    Calendar reuse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
	    Iterator<Pair> it = events.iterator();
	    while (it.hasNext()) {
	    	Pair p = it.next();
			boolean merged = false;
			for (Iterator<Pair> it2 = events.iterator(); it2.hasNext();) {
				Pair p2 = it2.next();
				// Only an action type -32 paired with a type -31 is a merge candidate; the same
				// list is walked twice, so each pair is checked against every other.
				if (p2.e.getActionType() == -31 && p.e.getActionType() == -32) {
			    	if (checkMerge(p.e, p2.e, reuse, this.req.deviceType)) {
			    		TSSEvent event = p2.e.getEventData(reuse);
			    		setOutOfDate.add(p2.e.getDeviceRecordID().toString());
				    	// For a non-meeting the merged update is kept and the paired -32 record is
				    	// answered with status 1 and force-deleted. For a meeting both records get
				    	// status 7, both are dropped, and a mail with type 2 is sent.
				    	if (!event.isMeeting()) {
				    		createResponse(p.nn, p.e.getDeviceRecordID().toString(), p.e.getDeviceRecordID().toString(), "1", responses);
					    	forceDelete.add(p.e.getDeviceRecordID().toString());
					    	it.remove();
					    	merged = true;
					    	break;
				    	} else {
				    		createResponse(p.nn, p.e.getDeviceRecordID().toString(), p.e.getDeviceRecordID().toString(), "7", responses);
				    		createResponse(p2.nn, p2.e.getDeviceRecordID().toString(), p2.e.getDeviceRecordID().toString(), "7", responses);
					    	forceDelete.add(p.e.getDeviceRecordID().toString());
					    	it.remove();
					    	// Removing p2 straight from the list is done only just before break,
					    	// so it2 is not used again after the change.
					    	events.remove(p2);
					    	merged = true;
					    	sendMailMsg(event.getSubject(), (short) 2);
					    	break;
				    	}
			    	}
			    	// This check runs even when checkMerge returned false, so two records both
			    	// marked to ignore resync updates still drop the -32 record with status 1.
			    	if (p2.e.getEventData(reuse).getResyncEventIgnoreUpdate() && p.e.getEventData(reuse).getResyncEventIgnoreUpdate()) {
			    		createResponse(p.nn, p.e.getDeviceRecordID().toString(), p.e.getDeviceRecordID().toString(), "1", responses);
				    	forceDelete.add(p.e.getDeviceRecordID().toString());
				    	it.remove();
				    	merged = true;
				    	break;
			    	}
				}
			}
			// A -32 record that was not merged may still be discarded as a duplicate meeting.
			if (!merged) {
				if (removeDuplicateMeetings(p, forceDelete, responses, reuse)) {
			    	it.remove();
				}
			}		
	    }
	    if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "mergeEventsIfNeeded", 3492, 0, events.size());
	}

	// Drops the second of two consecutive deletes of the same record when both are
	// EAS 16 instance-only deletes with the same start time; the first is kept.
	protected void checkForDuplicateInstanceDeletes(List<Pair> events) {
		try {
			if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "checkForDuplicateInstanceDeletes", 3514, 0, events.size());
			TSSEvent tssEvent_p;
			TSSEvent tssEvent_p2;
			Calendar reuse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		
			Iterator<Pair> it = events.iterator();
			while (it.hasNext()) {
				Pair p = it.next();
				if ("Delete".equals(p.nn)
				&& it.hasNext()) {
					Pair p2 = it.next();
					// Only neighbouring pairs are compared, and the iterator moves two places each
					// time, so a duplicate that lands across a pair boundary is kept.
					if ("Delete".equals(p2.nn)
					&& p.e.getDeviceRecordID().toString().equals(p2.e.getDeviceRecordID().toString())) {
			    		tssEvent_p = p.e.getEventData(reuse);
			    		tssEvent_p2 = p2.e.getEventData(reuse);
						if (tssEvent_p.getEAS16InstanceOnly() && tssEvent_p2.getEAS16InstanceOnly() 
								&& tssEvent_p.getStartDateTime().equals(tssEvent_p2.getStartDateTime())) {
							// it.remove() removes p2, the element last returned by next(), so the
							// first delete stays in the list.
							it.remove();
							if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "checkForDuplicateInstanceDeletes", 3532, 0, "duplicate delete instance removed/ignored");
						}
					}
				}
			}
			if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "checkForDuplicateInstanceDeletes", 3537, 0, events.size());
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "checkForDuplicateInstanceDeletes", 3541, 0, "Error check for duplicate instance deletes", ex);
		}
	}
	
	/**
	 * Returns the looked-up DominoDBInfo even when the user lookup fails with a non-zero status;
	 * returns null only when an exception is caught.
	 */
	private DominoDBInfo sendMailMsg(String subject, short type) {
		try {
			DominoDBInfo dbinfo = new DominoDBInfo();
			int status = Dispatch.getNativeAccess().lookupUser(req.userId, true, dbinfo, true, false, true, "EventUpdateRejected");
			if (status == 0) {
				ContentStore cs = new ContentStore();
				cs.open(dbinfo.getServer(), dbinfo.getPath());
				cs.sendMeetingMsg(subject, dbinfo.getMailOwnerCN(), type, req.userLocale, req.userAgent);
				return dbinfo;
			} else {
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "sendMailMsg", 3566, 0, "lookupUser failed for user " + req.userId + " with status " + status);	
				return dbinfo;
			}
		} catch (CanceledSyncException cse) {
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "sendMailMsg", 3572, 0, cse);
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "sendMailMsg", 3576, 0, "unable to send error mail msg", ex);
		}
		return null;
	}
	
	protected boolean removeDuplicateMeetings(Pair p, List<String> forceDelete, Element responses, Calendar cal) {
		TSSEvent tssEvent;
		boolean isDuplicate = false;
		// Only action type -32 records are checked. A "DELETE" alternate ID always marks a
		// duplicate; otherwise the UID rule depends on the ActiveSync version.
		if (p.e.getActionType() == -32) {
			tssEvent = p.e.getEventData(cal);
			if ("DELETE".equals(tssEvent.getAlternateEventID())) {
				isDuplicate = true;
			} else if (activeSyncVersion>=160){
				String clientUID = tssEvent.getUID();
				// On EAS 16.0 and later a UID counts only if it has exactly Event.ASuidLength
				// characters and contains the given hex marker. Older versions treat any UID at
				// all as a duplicate.
				isDuplicate = clientUID != null && clientUID.length()==Event.ASuidLength && clientUID.indexOf("646C6F747573")!=-1;
			} else {
				isDuplicate = tssEvent.getUID()!=null;
			}
			if (isDuplicate) {
				createResponse(p.nn, p.e.getDeviceRecordID().toString(), p.e.getDeviceRecordID().toString(), "1", responses);
		    	forceDelete.add(p.e.getDeviceRecordID().toString());
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "removeDuplicateMeetings", 3631, 0, "Duplicate meeting detected from device and removed. Meeting subject: " + tssEvent.getSubject());
				}
				if (XLog.isLoggable(XLog.FINEST)) 
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "removeDuplicateMeetings", 3632, 0, "UID for the event was " + tssEvent.getUID());
			}
		}
		return isDuplicate;
	}    
    
	protected static boolean checkMerge(UpdateEvent insertEvent, UpdateEvent updateEvent, Calendar cal, DeviceType devType) throws ComponentStoppedException {
	    TSSEvent ue = updateEvent.getEventData(cal);
	    TSSEvent ie = insertEvent.getEventData(cal);
		if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "checkMerge", 3656, 0, ue.getRecurringCount(), ie.getRecurringCount());
	    
	    // Merging is tried when both events repeat with the same rule count, and the first rules
	    // have the same interval and frequency, or when the update does not repeat but the insert
	    // does and both share a non-null subject.
	    if ((ue.getRecurringCount() > 0 && 
	    		ie.getRecurringCount() == ue.getRecurringCount() && 
	    		ue.getRecurring(0).getInterval() == ie.getRecurring(0).getInterval() &&
	    		ue.getRecurring(0).getFrequency() == ie.getRecurring(0).getFrequency())
	    	|| (null != ue.getSubject() && ue.getSubject().equals(ie.getSubject()) && ue.getRecurringCount() == 0 && ie.getRecurringCount() > 0)) {
	    	
	    	TSSEvent merged = null;
	        try {
	        	merged = EventUtil.mergeEvents(ue, ie, devType);        
			    if (null == merged) {
					if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "checkMerge", 3672, 0);
			    	return false;
			    }
		        // On success the update carries the merged event; the caller then marks the
		        // update's record out of date.
		        updateEvent.getFieldValue().setTSSEvent(merged);
		        return true;		        
	        } catch (ComponentStoppedException compStop) {
	        	// ComponentStoppedException is thrown again so a stopping component is not hidden
	        	// as a merge error; any other failure flags both events for resync and returns
	        	// false.
	        	throw compStop;
	        } catch (Exception ex) {
	        	if(XLog.isLoggable(XLog.SEVERE))XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "checkMerge", 3686, 0, "Merge error", ex);
	        	ie.setResyncEvent(true, true);
	        	ue.setResyncEvent(true, true);
	        }	        
	    }
	    return false;
	}
	
	private void sendEvents(List<Pair> events, String collectionId,
			Set<String> clientChanges, Element responses, boolean ignore) throws IOException {
		if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "sendEvents", 3710, 0, 1);
		
		for (Pair p: events) {
			// Only non-null device record IDs are added to clientChanges.
			String devRecId = sendUpdateEventToServer(p.nn, responses, collectionId, p.e, ignore);
			if (devRecId != null) clientChanges.add(devRecId);
		}

	}      
}
